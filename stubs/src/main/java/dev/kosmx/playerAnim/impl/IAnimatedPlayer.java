// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.IAnimatedPlayer: only the members this mod calls.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

public interface IAnimatedPlayer {
    AnimationApplier playerAnimator_getAnimation();
}
