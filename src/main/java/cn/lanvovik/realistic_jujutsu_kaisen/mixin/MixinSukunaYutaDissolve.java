/*
 * Alters how the living-entity renderer draws the unstable Yuta Sukuna. One hook runs just before
 * render's first pose scale call and hides, shrinks or tints the model. A second hook at render's
 * return resets the shader color to white for every living entity, so a tint set for one entity
 * does not carry into the next.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@link SukunaYutaUnstableEntity} 的渲染表现：
 * <ul>
 *   <li><b>生成期间</b>：缩放为 0，不可见；</li>
 *   <li><b>解离</b>：身形按 (1&minus;p) 收缩（最小 0.01），并随 p 压低绿/蓝分量使颜色偏红。</li>
 * </ul>
 * <p>挂在 {@link LivingEntityRenderer#render} 的第一次 {@code PoseStack.scale} 调用前；
 * 方法返回时把着色重置为白，避免颜色泄漏到后续实体。</p>
 */
@Mixin(LivingEntityRenderer.class)
public class MixinSukunaYutaDissolve {

    @Inject(method = "render",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;scale(FFF)V", ordinal = 0),
            remap = true)
    private void rjjk$dissolve(LivingEntity entity, float pEntityYaw, float pPartialTicks,
                               PoseStack poseStack, MultiBufferSource pBuffer, int pPackedLight, CallbackInfo ci) {
        if (!(entity instanceof SukunaYutaUnstableEntity sy)) return;
        // Scaling to zero hides the model entirely. Returning skips the dissolve scaling and tint.
        if (sy.isSpawning()) {
            poseStack.m_85841_(0.0F, 0.0F, 0.0F);   // 生成期间暂不可见
            return;
        }
        float prog = sy.getDissolveProgress();
        // A progress of zero or less draws the entity at normal size and color.
        if (prog > 0.0F) {
            // Example: progress 0.4 gives scale 0.6. At progress 1 the 0.01 floor keeps the scale
            // above zero.
            float s = Math.max(0.01F, 1.0F - prog);
            poseStack.m_85841_(s, s, s);
            // Green and blue fall 1.3 times faster than the size shrinks: progress 0.4 gives 0.48.
            // They clamp to 0 from about progress 0.77 onward, leaving the model fully red.
            float gb = Mth.m_14036_(1.0F - prog * 1.3F, 0.0F, 1.0F);
            RenderSystem.setShaderColor(1.0F, gb, gb, 1.0F);
        }
    }

    @Inject(method = "render", at = @At("RETURN"), remap = true)
    private void rjjk$resetShaderColor(LivingEntity entity, float pEntityYaw, float pPartialTicks,
                                       PoseStack poseStack, MultiBufferSource pBuffer, int pPackedLight, CallbackInfo ci) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
