/*
 * Hooks MahoragaCutTheWorldProcedure.execute at three points that run in order within one call. At
 * the head it can advance a charge counter for a SukunaFushiguroEntity. Just before
 * RangeAttackProcedure is invoked, it multiplies the caster's Damage value and stamps
 * rjjk_cut_world_bypass_tick with the current game time. At the tail it removes that stamp, so the
 * stamp lives in the caster's persistent data only while the procedure body runs.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectHeianEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.MahoragaCutTheWorldProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 斩世：按施放者放大伤害，攻击前写入斩世穿透标记（rjjk_cut_world_bypass_tick），过程结束时清除。
 */
@Mixin(value = MahoragaCutTheWorldProcedure.class, remap = false)
public class MixinMahoragaCutTheWorldProcedure {

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$instantWorldCutForUnforgettable(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        /* 宿傩伏黑带有 BOND_UNFORGETTABLE 时，将 cnt1 推进到 4 以跳过前段蓄力 */
        if (entity instanceof SukunaFushiguroEntity sf
                && sf.m_21023_(ModMobEffects.BOND_UNFORGETTABLE.get())
                && sf.getPersistentData().m_128459_("cnt1") < 5.0) {
            // Only counters below 5 are touched. For example, 1 jumps to 4 and skips the earlier
            // stages, while 5 or more is left alone.
            sf.getPersistentData().m_128347_("cnt1", 4.0);
        }
    }

    /**
     * An INVOKE injection fires before each RangeAttackProcedure.execute call reached in the body,
     * so Damage is multiplied once per such call.
     */
    @Inject(method = "execute", at = @At(
            value = "INVOKE",
            target = "Lnet/mcreator/jujutsucraft/procedures/RangeAttackProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"),
            remap = false)
    private static void rjjk$boostWorldCutDamage(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null || world.m_5776_()) return;
        /* 在 RangeAttackProcedure 之前放大 Damage：
           - 宿傩 / 宿傩伏黑 / 宿傩完全体（平安形态除外）：×2
           - 魔虚罗：主人为宿傩伏黑时 ×2，否则 ×1.5 */
        double mult = 1.0;
        // SukunaPerfectHeianEntity is tested separately so that form gets no boost even though the
        // SukunaPerfectEntity test is checked first.
        if ((entity instanceof SukunaPerfectEntity && !(entity instanceof SukunaPerfectHeianEntity))
                || entity instanceof SukunaEntity || entity instanceof SukunaFushiguroEntity) {
            mult = 2.0;
        } else if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
            // The owner is resolved from the OWNER_UUID string on every call. If it is not a
            // SukunaFushiguroEntity, the factor is 1.5. Example: Damage 20 becomes 40 with that
            // owner and 30 otherwise.
            String ownerUUID = entity.getPersistentData().m_128461_("OWNER_UUID");
            Entity owner = GetEntityFromUUIDProcedure.execute(world, ownerUUID);
            mult = (owner instanceof SukunaFushiguroEntity) ? 2.0 : 1.5;
        }
        // mult stays 1.0 for any other caster, so its Damage is not rewritten.
        if (mult > 1.0) {
            entity.getPersistentData().m_128347_("Damage",
                    entity.getPersistentData().m_128459_("Damage") * mult);
        }
        /* 宿傩类（平安形态除外）写入当前游戏刻作为斩世穿透标记 */
        if (entity instanceof SukunaPerfectEntity && !(entity instanceof SukunaPerfectHeianEntity)) {
            entity.getPersistentData().m_128356_("rjjk_cut_world_bypass_tick", entity.m_9236_().m_46467_());
        }
        // Same stamp for the other two Sukuna types, again skipping the Heian form.
        if ((entity instanceof SukunaEntity || entity instanceof SukunaFushiguroEntity)
                && !(entity instanceof SukunaPerfectHeianEntity)) {
            entity.getPersistentData().m_128356_("rjjk_cut_world_bypass_tick", entity.m_9236_().m_46467_());
        }
        /* 魔虚罗同样写入穿透标记 */
        if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
            // Mahoraga gets the stamp whatever its owner is, unlike the damage factor above.
            entity.getPersistentData().m_128356_("rjjk_cut_world_bypass_tick", entity.m_9236_().m_46467_());
        }
    }

    /**
     * TAIL fires at the procedure's final return, so the stamp is removed after all range attacks
     * in this call have run.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$clearWorldCutBypass(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof SukunaPerfectEntity
                || entity instanceof SukunaEntity || entity instanceof SukunaFushiguroEntity
                || entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
            entity.getPersistentData().m_128473_("rjjk_cut_world_bypass_tick");
        }
    }

}
