// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.IPlayerModel: only the members this mod calls.
package dev.kosmx.playerAnim.impl;

public interface IPlayerModel {
    void playerAnimator_prepForFirstPersonRender();
}
