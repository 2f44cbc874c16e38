/*
 * After SkillRelativisticKickProcedure.execute finishes, applies three mob effects to a living
 * entity whose persistent "skill" value equals SUB_LIGHT_KICK_SKILL exactly. Null entities, levels
 * with f_46443_ set and non-living entities are skipped before the skill is checked.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucrafts.procedures.SkillRelativisticKickProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 子光速飞踢buff
 */
@Mixin(value = SkillRelativisticKickProcedure.class, remap = false)
public class MixinSkillRelativisticKickProcedure {

    /**
     * In ticks; at 20 ticks a second this is 80 seconds, shared by all three effects.
     */
    private static final int BUFF_DURATION = 1600;

    private static final double SUB_LIGHT_KICK_SKILL = 7119.0;

    /**
     * Injected at TAIL so the effects are added after the kick procedure's own work.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$applySubLightResidue(LevelAccessor world, double x, double y, double z,
                                                   Entity entity, CallbackInfo ci) {
        if (entity == null) {
            return;
        }

        Level level = entity.m_9236_();
        if (level.f_46443_) {
            return;
        }

        if (!(entity instanceof LivingEntity living)) return;

        double skill = living.getPersistentData().m_128459_("skill");
        // Compared with != on doubles, so only an exact stored value of 7119.0 qualifies.
        if (skill != SUB_LIGHT_KICK_SKILL) return;

        applyBuff(living);
    }

    private static void applyBuff(LivingEntity living) {
        // Each effect is built with ambient false and visible true, and the source entity passed
        // is null; the two MobEffects entries use amplifier 2, i.e. level III.
        living.m_147215_(new MobEffectInstance(
                ModMobEffects.SUB_LIGHT_RESIDUE.get(), BUFF_DURATION, 0, false, true), null);
        living.m_147215_(new MobEffectInstance(
                MobEffects.f_19596_, BUFF_DURATION, 2, false, true), null);
        living.m_147215_(new MobEffectInstance(
                MobEffects.f_19598_, BUFF_DURATION, 2, false, true), null);
    }
}
