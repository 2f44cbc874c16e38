package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.jujutsucraft.client.renderer.EnergyBallWhiteRenderer;
import net.mcreator.jujutsucraft.entity.EnergyBallWhiteEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Scales the white energy ball by its {@code SIZE} attribute (size / 4, at least 1) after the
 * renderer's own {@code scale}. Balls named {@code rjjk_small_lingwan} are shrunk further.</p>
 */
@Mixin(value = EnergyBallWhiteRenderer.class, remap = false)
public class MixinEnergyBallWhiteRenderer {

	/**
	 * Runs at RETURN, so this scale stacks on whatever the renderer's own scale call already
	 * applied to the pose stack.
	 */
	@Inject(method = "scale(Lnet/mcreator/jujutsucraft/entity/EnergyBallWhiteEntity;Lcom/mojang/blaze3d/vertex/PoseStack;F)V",
			at = @At("RETURN"), remap = false)
	private void rjjk$scaleUltimateCannon(EnergyBallWhiteEntity entity, PoseStack poseStack, float partialTicks, CallbackInfo ci) {
		if (entity == null)
			return;

		double size = 0;
		AttributeInstance attr = entity.m_21051_(JujutsucraftModAttributes.SIZE.get());
		if (attr != null)
			size = attr.m_22135_();

		// SIZE 24 gives 6x. SIZE 4 or below, or no attribute (size stays 0), gives 1, so this
		// never shrinks the ball by itself.
		float mult = (float) Math.max(size / 4.0, 1.0);

		// rjjk_small_lingwan 额外缩小到 0.4 倍
		if (entity.m_8077_() && "rjjk_small_lingwan".equals(entity.m_7770_().getString()))
			mult *= 0.4f;

		// Uniform scale. A small_lingwan ball with SIZE 24 ends at 6 * 0.4 = 2.4.
		poseStack.m_85841_(mult, mult, mult);
	}
}
