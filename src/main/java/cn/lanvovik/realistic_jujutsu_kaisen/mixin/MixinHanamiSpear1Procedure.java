/*
 * Runs after the base first-spear procedure returns and adds nine WOODEN_SPEAR_2 entities. It acts
 * for a CarbonHanamiEntity or an entity with natural echo unlocked, on a ServerLevel, and only on
 * the call where persistent cnt2 equals -3.0. Each spear is placed at the owner's stored x_pos,
 * y_pos and z_pos and given a random yaw. It is then passed with its owner to
 * SetRangedAmmoProcedure, scaled through the SIZE attribute, given an endless MobEffects.f_19600_
 * at the owner's amplifier, and added to the level.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.HanamiSpear1Procedure;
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

@Mixin(value = HanamiSpear1Procedure.class, remap = false)
public class MixinHanamiSpear1Procedure {

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$carbonHanamiSpear1(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof CarbonHanamiEntity) && !SkillUnlockHandler.isNaturalEchoUnlocked(entity)) return;
        if (!(world instanceof ServerLevel serverLevel)) return;
        // cnt2 is compared exactly with -3.0, so the spears come on that single step and not on
        // the calls before or after it.
        if (entity.getPersistentData().m_128459_("cnt2") != -3.0) return;

        // Size grows by 20% per point of cnt6: cnt6 = 0 gives 2.5, and cnt6 = 3 gives 2.5 * 1.6 =
        // 4.0.
        double size = 2.5 * (1.0 + entity.getPersistentData().m_128459_("cnt6") * 0.2);

        // Spawn 9 spears at the stored position
        for (int i = 0; i < 9; i++) {
            rjjk$spawnSpear(serverLevel, entity, size);
        }
    }

    @Unique
    private static void rjjk$spawnSpear(ServerLevel serverLevel, Entity owner, double size) {
        // The position is reread from the owner's persistent data for each spear, so all nine
        // share one block position and differ only in yaw.
        double px = owner.getPersistentData().m_128459_("x_pos");
        double py = owner.getPersistentData().m_128459_("y_pos");
        double pz = owner.getPersistentData().m_128459_("z_pos");

        Entity spear = JujutsucraftModEntities.WOODEN_SPEAR_2.get()
                .m_20592_(serverLevel, (ItemStack) null, (Player) null, BlockPos.m_274561_(px, py, pz),
                        MobSpawnType.MOB_SUMMONED, false, false);
        // If m_20592_ yields null, only this spear is skipped; the loop still tries the remaining
        // ones.
        if (spear == null) return;

        spear.m_146922_(serverLevel.f_46441_.m_188501_() * 360.0f);

        SetRangedAmmoProcedure.execute(owner, spear);

        if (spear instanceof LivingEntity le) {
            // The SIZE attribute instance is null-checked because a spear may not carry it; when
            // present, its base value becomes size.
            if (le.m_21051_(JujutsucraftModAttributes.SIZE.get()) != null)
                le.m_21051_(JujutsucraftModAttributes.SIZE.get()).m_22100_(size);

            // amp stays 0 unless the owner is a LivingEntity with f_19600_, in which case the
            // spear copies that amplifier for a duration of Integer.MAX_VALUE.
            int amp = 0;
            if (owner instanceof LivingEntity ol && ol.m_21023_(MobEffects.f_19600_))
                amp = ol.m_21124_(MobEffects.f_19600_).m_19564_();
            le.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, amp, false, false));
        }

        // The spear is added only after yaw, ammo, size and effect are set, so it enters the level
        // fully configured.
        serverLevel.m_7967_(spear);
    }
}
