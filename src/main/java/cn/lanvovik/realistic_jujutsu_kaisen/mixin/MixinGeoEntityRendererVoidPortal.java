/*
 * Replaces the texture of any GeckoLib-rendered living entity that has VOID_CUT with the
 * end-portal texture, returning it at the head of getTextureLocation before the renderer's normal
 * lookup. Entities without the effect, and animatables that are not living entities, keep their
 * own texture.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * <p>While {@link ModMobEffects#VOID_CUT} is active on a living entity, GeckoLib's
 * {@link GeoEntityRenderer#getTextureLocation(GeoAnimatable)} returns the vanilla end-portal
 * texture instead of the entity's own.</p>
 */
@Mixin(value = GeoEntityRenderer.class, remap = false)
public class MixinGeoEntityRendererVoidPortal {

	/**
	 * With no namespace given, the location resolves in the default minecraft namespace, pointing
	 * at the vanilla end-portal entity texture.
	 */
	private static final ResourceLocation END_PORTAL = new ResourceLocation("textures/entity/end_portal.png");

	@Inject(method = "getTextureLocation(Lsoftware/bernie/geckolib/core/animatable/GeoAnimatable;)Lnet/minecraft/resources/ResourceLocation;",
	        at = @At("HEAD"), cancellable = true, remap = false)
	private void rjjk$voidPortalTexture(GeoAnimatable animatable, CallbackInfoReturnable<ResourceLocation> cir) {
		if ((Object) animatable instanceof LivingEntity living && living.m_21023_(ModMobEffects.VOID_CUT.get()))
			cir.setReturnValue(END_PORTAL);
	}
}
