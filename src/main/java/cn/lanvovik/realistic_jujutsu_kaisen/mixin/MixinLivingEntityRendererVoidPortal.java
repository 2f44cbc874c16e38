/*
 * Swaps the render type of any living entity carrying VOID_CUT for one built from the end portal
 * texture, replacing whatever getRenderType would have chosen. The three boolean arguments are
 * ignored, so the swap applies whether the body is visible, translucent or outlined.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 实体带有 VOID_CUT 效果时，以末地传送门贴图替换其渲染类型。
 */
@Mixin(LivingEntityRenderer.class)
public class MixinLivingEntityRendererVoidPortal {

    /**
     * Built once and shared by every render call instead of being rebuilt each frame.
     */
    private static final ResourceLocation END_PORTAL =
            new ResourceLocation("textures/entity/end_portal.png");

    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true, remap = true)
    private void rjjk$voidPortalTexture(LivingEntity entity, boolean bodyVisible, boolean translucent, boolean outline,
                                        CallbackInfoReturnable<RenderType> cir) {
        if (entity != null && entity.m_21023_(ModMobEffects.VOID_CUT.get())) {
            // Setting the value at HEAD skips the renderer's own texture and type choice entirely
            // for these entities.
            cir.setReturnValue(RenderType.m_234338_(END_PORTAL));
        }
    }
}
