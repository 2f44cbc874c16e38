/*
 * Enlarges rendered merge purple entities. After PurpleRenderer's scale method returns, the pose
 * stack is scaled uniformly by 1.5 when GojoExpansionHandler reports the entity as a merge.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.GojoExpansionHandler;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.jujutsucraft.client.renderer.PurpleRenderer;
import net.mcreator.jujutsucraft.entity.PurpleEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 虚式「茈」合并体（{@link cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.GojoExpansionHandler#isMergePurple}）
 * 渲染体型放大 1.5 倍。
 */
@Mixin(value = PurpleRenderer.class, remap = false)
public class MixinPurpleRenderer {

    private static final float BODY_SCALE = 1.5f;

    @Inject(method = "scale(Lnet/mcreator/jujutsucraft/entity/PurpleEntity;Lcom/mojang/blaze3d/vertex/PoseStack;F)V", at = @At("RETURN"), remap = false)
    private void rjjk$scaleMergePurple(PurpleEntity entity, PoseStack poseStack, float partialTicks, CallbackInfo ci) {
        // A null entity returns before the merge check.
        if (entity == null)
            return;
        if (!GojoExpansionHandler.isMergePurple(entity))
            return;
        // The factor multiplies whatever scale the renderer already applied; for example, an
        // existing 2.0 becomes 3.0.
        poseStack.m_85841_(BODY_SCALE, BODY_SCALE, BODY_SCALE);
    }
}
