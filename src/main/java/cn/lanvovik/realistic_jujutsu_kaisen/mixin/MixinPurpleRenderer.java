/*
 * Runs after PurpleRenderer's own scale step and enlarges the pose uniformly when
 * GojoExpansionHandler marks the purple entity as a merge purple. All other purple entities keep
 * the renderer's usual scale.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.GojoExpansionHandler;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.jujutsucraft.client.renderer.PurpleRenderer;
import net.mcreator.jujutsucraft.entity.PurpleEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PurpleRenderer.class, remap = false)
public class MixinPurpleRenderer {

    /**
     * Multiplies on top of whatever scale the original method applied, so a base scale of 1.5 ends
     * at 3.0 on each axis.
     */
    private static final float BODY_SCALE = 2.0F;

    @Inject(method = "scale(Lnet/mcreator/jujutsucraft/entity/PurpleEntity;Lcom/mojang/blaze3d/vertex/PoseStack;F)V",
            at = @At("RETURN"), remap = false)
    private void rjjk$scaleMergePurple(PurpleEntity entity, PoseStack poseStack, float partialTicks, CallbackInfo ci) {
        // A null entity returns before GojoExpansionHandler is consulted.
        if (entity == null) {
            return;
        }
        if (!GojoExpansionHandler.isMergePurple(entity)) {
            return;
        }
        poseStack.m_85841_(BODY_SCALE, BODY_SCALE, BODY_SCALE);
    }
}
