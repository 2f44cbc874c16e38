/*
 * For server players whose current skill equals PiercingBloodContinuousHandler.SKILL, each call
 * goes first to that handler. The original Choso procedure still runs unless the handler returns
 * true.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.PiercingBloodContinuousHandler;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueChosoProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 持续穿血：玩家技能 1007 时交由 {@link PiercingBloodContinuousHandler#tick} 处理，
 * 其返回 true 时取消原 {@code execute}。
 */
@Mixin(value = CursedTechniqueChosoProcedure.class, remap = false)
public class MixinCursedTechniqueChosoProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$continuousPiercingBlood(LevelAccessor world, double x, double y, double z,
                                                     Entity entity, CallbackInfo ci) {
        // Non-player and client-side entities always fall through to the original procedure.
        if (!(entity instanceof ServerPlayer player)) return;
        if (entity.getPersistentData().m_128459_("skill") != PiercingBloodContinuousHandler.SKILL) return;
        // When tick returns false the original execute goes on for this call.
        if (PiercingBloodContinuousHandler.tick(player)) {
            ci.cancel();
        }
    }
}
