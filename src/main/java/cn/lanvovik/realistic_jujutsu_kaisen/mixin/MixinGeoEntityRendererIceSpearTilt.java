/*
 * Adds a pitch tilt to ice spears rendered through GeckoLib by rotating the pose stack after the
 * renderer's own rotations have run. The tilt is therefore applied on top of the orientation
 * already set up, and other entities are left unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.jujutsucraft.entity.IceSpearEntity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * <p>After GeckoLib's {@code applyRotations}, tilts ice spears by their interpolated pitch
 * around the X axis.</p>
 */
@Mixin(value = GeoEntityRenderer.class, remap = false)
public class MixinGeoEntityRendererIceSpearTilt {

	@Inject(method = "applyRotations(Lnet/minecraft/world/entity/Entity;Lcom/mojang/blaze3d/vertex/PoseStack;FFF)V",
	        at = @At("TAIL"), remap = false)
	private void rjjk$iceSpearTilt(Entity animatable,
	                               PoseStack poseStack,
	                               float ageInTicks, float rotationYaw, float partialTick, CallbackInfo ci) {
		if (!((Object) animatable instanceof IceSpearEntity))
			return;
		float pitch = Mth.m_14179_(partialTick, animatable.f_19860_, animatable.m_146909_());
		// The pitch is negated before the rotation, so a value of 15 rotates by -15 degrees;
		// exactly 0 skips the rotation entirely.
		if (pitch != 0.0f)
			poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
	}
}
