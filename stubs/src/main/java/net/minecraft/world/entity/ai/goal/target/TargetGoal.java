// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.target.TargetGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class TargetGoal extends Goal {
    protected final Mob f_26135_;
    @Nullable protected LivingEntity f_26137_;

    public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }
    /**
     * mustSee and mustReach are ignored; the game uses them to drop unseen or unreachable targets.
     */
    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) { this.f_26135_ = mob; }

    @Override public boolean m_8045_() { return canContinueToUse(); }
    /** The game's canContinueToUse (the mod's mixin names it). */
    public boolean canContinueToUse() {
        LivingEntity target = f_26135_.m_5448_();
        if (target == null) target = f_26137_;
        // There is no canAttack or team check here, unlike the game.
        if (target == null || !target.m_6084_()) return false;
        double d = getFollowDistance();
        if (f_26135_.m_20280_(target) > d * d) return false;
        f_26135_.m_6710_(target);
        return true;
    }
    protected double m_7623_() { return f_26135_.m_21133_(Attributes.f_22277_); }
    protected double getFollowDistance() { return m_7623_(); }
    @Override public void m_8056_() { }
    @Override public void m_8041_() { f_26135_.m_6710_(null); f_26137_ = null; }
}
