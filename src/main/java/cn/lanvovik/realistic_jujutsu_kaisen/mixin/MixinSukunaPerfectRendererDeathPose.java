/*
 * Makes the Sukuna renderer report a death rotation of zero for the unstable Yuta variant, so it
 * stays upright while dying. Every other Sukuna entity keeps the angle the renderer computed.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;

import net.mcreator.jujutsucraft.client.renderer.SukunaPerfectRenderer;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@code SukunaYutaUnstableEntity} 死亡时不倒地：
 * 将 {@link SukunaPerfectRenderer#getDeathMaxRotation} 的返回值压为 0°。
 */
@Mixin(value = SukunaPerfectRenderer.class, remap = false)
public class MixinSukunaPerfectRendererDeathPose {

    /**
     * Runs at RETURN, so the original calculation still happens first. Only the unstable subclass
     * has its result replaced with 0.
     */
    @Inject(method = "getDeathMaxRotation", at = @At("RETURN"), cancellable = true, remap = false)
    private void rjjk$standWhileDying(SukunaPerfectEntity entity, CallbackInfoReturnable<Float> cir) {
        if (entity instanceof SukunaYutaUnstableEntity) cir.setReturnValue(0.0F);
    }
}
