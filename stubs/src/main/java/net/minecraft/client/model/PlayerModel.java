// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.PlayerModel: only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Player model. (playerAnimator's IPlayerModel is mixed in at run time in the game; not here, since the mod tests for it with a pattern.) */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {

    public PlayerModel(ModelPart root, boolean slim) {
        // slim is ignored here, unlike the game.
        super(root);
    }

}
