// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.PurpleRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.mcreator.jujutsucraft.client.model.Modelrock_fragment;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class PurpleRenderer extends MobRenderer<PurpleEntity, Modelrock_fragment<PurpleEntity>> {
    public PurpleRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelrock_fragment<>(), 0.5f);
    }

    @Override
    protected void m_7546_(PurpleEntity entity, PoseStack poseStack, float partialTicks) {
        scale(entity, poseStack, partialTicks);
    }

    /** Scales the pose before drawing (a mixin stacks its own scale at the return). */
    protected void scale(PurpleEntity entity, PoseStack poseStack, float partialTicks) {
    }

    @Override
    public ResourceLocation m_5478_(PurpleEntity entity) {
        return new ResourceLocation("jujutsucraft", "textures/entities/purple.png");
    }
}
