/*
 * Runs after the base third-spear procedure returns and adds two large WOODEN_SPEAR_2 entities. It
 * acts for a CarbonHanamiEntity or an entity with natural echo unlocked, on a ServerLevel, on each
 * call where persistent cnt1 is above 20. Both spears use the owner's stored x_pos, y_pos and
 * z_pos, a random yaw and SetRangedAmmoProcedure. Each is scaled through SIZE and given an endless
 * MobEffects.f_19600_ at the owner's amplifier before being added to the level.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.HanamiSpear3Procedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HanamiSpear3Procedure.class, remap = false)
public class MixinHanamiSpear3Procedure {

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$carbonHanamiSpear3(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof CarbonHanamiEntity) && !SkillUnlockHandler.isNaturalEchoUnlocked(entity)) return;
        if (!(world instanceof ServerLevel serverLevel)) return;
        // A cnt1 of 20 or less returns; any higher value spawns the pair again on every call while
        // it stays above 20.
        if (entity.getPersistentData().m_128459_("cnt1") <= 20) return;

        // Spawn 2 large spears
        double size = 15.0 * (1.0 + entity.getPersistentData().m_128459_("cnt6") * 0.1);
        for (int i = 0; i < 2; i++) {
            rjjk$spawnSpear(serverLevel, entity, size);
        }
    }

    @Unique
    private static void rjjk$spawnSpear(ServerLevel serverLevel, Entity owner, double size) {
        // The stored position is read once per spear, so both spears share one block position and
        // differ only in yaw.
        double px = owner.getPersistentData().m_128459_("x_pos");
        double py = owner.getPersistentData().m_128459_("y_pos");
        double pz = owner.getPersistentData().m_128459_("z_pos");

        Entity spear = JujutsucraftModEntities.WOODEN_SPEAR_2.get()
                .m_20592_(serverLevel, (ItemStack) null, (Player) null, BlockPos.m_274561_(px, py, pz),
                        MobSpawnType.MOB_SUMMONED, false, false);
        // A null result skips just this spear; the second loop pass still tries its own spawn.
        if (spear == null) return;

        spear.m_146922_(serverLevel.f_46441_.m_188501_() * 360.0f);

        SetRangedAmmoProcedure.execute(owner, spear);

        if (spear instanceof LivingEntity le) {
            // SIZE is looked up and null-checked before its base value is set, because a spear may
            // not carry that attribute.
            if (le.m_21051_(JujutsucraftModAttributes.SIZE.get()) != null)
                le.m_21051_(JujutsucraftModAttributes.SIZE.get()).m_22100_(size);

            // amp stays 0 unless the owner is a LivingEntity with f_19600_, in which case the
            // spear copies that amplifier for Integer.MAX_VALUE ticks.
            int amp = 0;
            if (owner instanceof LivingEntity ol && ol.m_21023_(MobEffects.f_19600_))
                amp = ol.m_21124_(MobEffects.f_19600_).m_19564_();
            le.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, amp, false, false));
        }

        serverLevel.m_7967_(spear);
    }
}
