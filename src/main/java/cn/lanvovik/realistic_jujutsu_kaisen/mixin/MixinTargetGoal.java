/*
 * Redirects the follow-distance call inside TargetGoal's canContinueToUse, so the range at which a
 * mob keeps its target is chosen per mob. Extended-aggro bosses get 200 blocks, story mobs get
 * their story distance, hypothetical-series mobs get 60, and all others the mob's follow-range
 * attribute. The checks run in that order, so a mob matching several uses the first match.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.StoryModeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 在 {@code canContinueToUse} 中替换跟随距离，
 * 为扩展仇恨 Boss、剧情生物与假想系列生物延长锁目标距离；其余生物沿用跟随距离属性。
 */
@Mixin(TargetGoal.class)
public abstract class MixinTargetGoal {

    /** 假想系列锁目标距离（方块数）。 */
    private static final double HYPOTHETICAL_LOCK_DISTANCE = 60.0D;
    /** 扩展仇恨 Boss 锁目标距离（方块数）。 */
    private static final double EXTENDED_LOCK_DISTANCE = 200.0D;

    /**
     * The goal's owning mob, shadowed from TargetGoal. Every check reads it rather than the
     * redirected receiver.
     */
    @Shadow
    @Final
    protected Mob f_26135_;

    @Redirect(
        method = "canContinueToUse",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/entity/ai/goal/target/TargetGoal;getFollowDistance()D"))
    private double rjjk$hypotheticalLockDistance(TargetGoal self) {
        // Reads the follow-range attribute directly instead of calling the replaced method. It is
        // returned only when no earlier branch matches.
        double original = this.f_26135_.m_21133_(Attributes.f_22277_);
        if (JujutsuEntityCompat.isExtendedAggroBoss(this.f_26135_)) {
            return EXTENDED_LOCK_DISTANCE;
        }
        if (StoryModeHandler.isStoryMob(this.f_26135_)) {
            return StoryModeHandler.storyLockDistance(this.f_26135_);
        }
        return JujutsuEntityCompat.isHypotheticalSeries(this.f_26135_)
                ? HYPOTHETICAL_LOCK_DISTANCE
                : original;
    }
}
