// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.animation.AnimationApplier: only the members this mod calls.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** A player's animation state. No animation is ever played here, so it stays inactive and transforms are the given defaults. */
public class AnimationApplier {
    private float tickDelta;
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;

    public void setTickDelta(float tickDelta) {
        this.tickDelta = tickDelta;
    }

    public boolean isActive() {
        // Fixed false here; playerAnimator reports whether its animation is playing.
        return false;
    }

    /** The transform of a body part; with no active animation, the value passed in. */
    public Vec3f get3DTransform(String modelName, TransformType type, Vec3f value0) {
        return value0;
    }

    public FirstPersonMode getFirstPersonMode() {
        return firstPersonMode;
    }

}
