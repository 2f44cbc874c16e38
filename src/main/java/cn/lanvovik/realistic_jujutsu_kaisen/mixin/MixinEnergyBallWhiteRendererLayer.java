/*
 * Swaps the texture of the energy-ball render layer for two kinds of ball, chosen per entity at
 * the head of the layer's render. Black balls get black_energy and blue balls get blue_energy. In
 * those cases the layer's own model is drawn once with the chosen texture, and the original render
 * is cancelled. Every other ball returns early and renders as before. The black test runs first,
 * so a ball named rjjk_blue_lingwan whose SIZE is 24 is drawn black.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.jujutsucraft.client.model.Modelrock_fragment;
import net.mcreator.jujutsucraft.entity.EnergyBallWhiteEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>能量球渲染层纹理替换: 黑色球用 {@code black_energy},蓝色球用 {@code blue_energy}。
 * 命中时取消原层渲染，用本模组的纹理重新绘制模型；其他能量球照常渲染。</p>
 */
@Mixin(targets = "net.mcreator.jujutsucraft.client.renderer.EnergyBallWhiteRenderer$1", remap = false)
public class MixinEnergyBallWhiteRendererLayer {

    private static final ResourceLocation RJJK_BLACK_ENERGY =
            new ResourceLocation("realistic_jujutsu_kaisen", "textures/entity/black_energy.png");
    private static final ResourceLocation RJJK_BLUE_ENERGY =
            new ResourceLocation("realistic_jujutsu_kaisen", "textures/entity/blue_energy.png");

	@Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/mcreator/jujutsucraft/entity/EnergyBallWhiteEntity;FFFFFF)V",
			at = @At("HEAD"), cancellable = true, remap = false)
	private void rjjk$blackLayerTexture(PoseStack poseStack, MultiBufferSource bufferSource, int light,
	                                    EnergyBallWhiteEntity entity, float limbSwing, float limbSwingAmount,
	                                    float partialTick, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (entity == null)
			return;

		ResourceLocation texture;
		if (isBlackBullet(entity))
			texture = RJJK_BLACK_ENERGY;
		else if (isBlueBullet(entity))
			texture = RJJK_BLUE_ENERGY;
		else
			return; // 其他能量球照常渲染

		// The mixin is merged into the anonymous layer class, so at runtime this is the layer
		// itself and can be cast to RenderLayer to reach its model.
		RenderLayer layer = (RenderLayer) (Object) this;
		Modelrock_fragment model = (Modelrock_fragment) (Object) layer.m_117386_();
		VertexConsumer vertexConsumer = bufferSource.m_6299_(
				RenderType.m_110458_(texture));
		// The four tint and alpha arguments are all 1.0, so the texture is drawn with its own
		// colors.
		model.m_7695_(poseStack, vertexConsumer, light,
				LivingEntityRenderer.m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
		// Cancelling only after drawing stops the original layer from drawing the same model a
		// second time with its own texture.
		ci.cancel();
	}

	/** 黑色球: 名字为 rjjk_black_lingwan,或 SIZE 属性为 24。 */
	private static boolean isBlackBullet(EnergyBallWhiteEntity entity) {
		if (entity.m_8077_() && "rjjk_black_lingwan".equals(entity.m_7770_().getString()))
			return true;
		AttributeInstance attr = entity.m_21051_(JujutsucraftModAttributes.SIZE.get());
		// Uses a tolerance of 0.01 instead of exact equality, so a SIZE of 24.005 counts as black
		// while 24.02 does not.
		return attr != null && Math.abs(attr.m_22135_() - 24) < 0.01;
	}

	/** 蓝色球: 名字为 rjjk_blue_lingwan 或 rjjk_small_lingwan。 */
	private static boolean isBlueBullet(EnergyBallWhiteEntity entity) {
		if (!entity.m_8077_())
			return false;
		String name = entity.m_7770_().getString();
		return "rjjk_blue_lingwan".equals(name) || "rjjk_small_lingwan".equals(name);
	}
}
