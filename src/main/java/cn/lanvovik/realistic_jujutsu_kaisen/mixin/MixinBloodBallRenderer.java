package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.client.renderer.BloodBallRenderer;
import net.mcreator.jujutsucraft.entity.BloodBallEntity;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * 瘟疫化血球。
 * 让 BloodBallEntity 的贴图由 NBT 标记决定：
 * <ul>
 *     <li>{@code rjjk_plague_ball=true} → 使用瘟疫血球贴图</li>
 *     <li>否则 → 保持 JJKC 默认的黑红血球贴图</li>
 * </ul>
 * 本类用 Mixin <strong>覆写</strong> 了 BloodBallRenderer 的 {@code getTextureLocation}.
 */
@Mixin(BloodBallRenderer.class)
public class MixinBloodBallRenderer {

    /**
     * 根据 {@code rjjk_plague_ball} NBT 标记, 在正常/瘟疫贴图之间做二选一.
     */
    @Overwrite(remap = false)
    public ResourceLocation getTextureLocation(BloodBallEntity entity) {
        // Only a true rjjk_plague_ball flag picks the plague texture; a null entity gets the
        // default.
        if (entity != null && entity.getPersistentData().m_128471_("rjjk_plague_ball")) {
            return new ResourceLocation("realistic_jujutsu_kaisen", "textures/entities/plague_blood_ball.png");
        }
        return new ResourceLocation("jujutsucraft", "textures/entities/tex_darkred.png");
    }
}
