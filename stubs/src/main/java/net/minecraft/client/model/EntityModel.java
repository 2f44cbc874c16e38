// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.EntityModel: only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/**
 * The game's setupAnim is abstract.
 */
public class EntityModel<T extends Entity> extends Model {
    /** attackTime */
    public float f_102608_;

    /** setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch) */
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
    }
}
