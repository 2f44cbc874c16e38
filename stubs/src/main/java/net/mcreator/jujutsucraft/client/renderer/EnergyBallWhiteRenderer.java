// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.EnergyBallWhiteRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.mcreator.jujutsucraft.client.model.Modelrock_fragment;
import net.mcreator.jujutsucraft.entity.EnergyBallWhiteEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/** Renders the base mod's energy balls with a rock-fragment model and one extra layer (EnergyBallWhiteRenderer$1, a mixin target). */
public class EnergyBallWhiteRenderer extends MobRenderer<EnergyBallWhiteEntity, Modelrock_fragment<EnergyBallWhiteEntity>> {
    public EnergyBallWhiteRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelrock_fragment<>(), 0.5f);
        this.m_115326_(new RenderLayer<EnergyBallWhiteEntity, Modelrock_fragment<EnergyBallWhiteEntity>>(this) {
            @Override
            public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int light, EnergyBallWhiteEntity entity,
                    float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
                render(poseStack, bufferSource, light, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
            }

            /** Draws the layer (drawing does nothing here; a mixin swaps the texture at its head). */
            public void render(PoseStack poseStack, MultiBufferSource bufferSource, int light, EnergyBallWhiteEntity entity,
                    float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            }
        });
    }

    @Override
    protected void m_7546_(EnergyBallWhiteEntity entity, PoseStack poseStack, float partialTicks) {
        scale(entity, poseStack, partialTicks);
    }

    /** Scales the pose before drawing (a mixin stacks its own scale at the return). */
    protected void scale(EnergyBallWhiteEntity entity, PoseStack poseStack, float partialTicks) {
    }

    @Override
    public ResourceLocation m_5478_(EnergyBallWhiteEntity entity) {
        return new ResourceLocation("jujutsucraft", "textures/entities/energy_ball_white.png");
    }
}
