/*
 * Freezes every falling block entity in place while ChaosEvolutionHandler reports stasis, by
 * cancelling its whole tick at the head. Once stasis ends, ticking resumes from the same position
 * and state.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosEvolutionHandler;

import net.minecraft.world.entity.item.FallingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 静止状态生效时跳过下落方块的 tick，使其冻结在原位。
 */
@Mixin(FallingBlockEntity.class)
public class MixinFallingBlockStasis {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void rjjk$freezeFallingBlock(CallbackInfo ci) {
        if (ChaosEvolutionHandler.isStasisActive()) {
            ci.cancel();
        }
    }
}
