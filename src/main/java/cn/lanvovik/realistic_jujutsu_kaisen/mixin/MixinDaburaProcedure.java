/*
 * Hooks the start of DaburaProcedure.execute with a cancellable callback that returns a Boolean.
 * Only when both the selection and SubLightHandler.isUnlocked agree does it describe the slot
 * through TechniqueProcedure.setInfo and return true. Every other call runs the original procedure
 * untouched.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.SubLightHandler;

import net.mcreator.jujutsucrafts.procedures.DaburaProcedure;
import net.mcreator.jujutsucrafts.procedures.TechniqueProcedure;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shows Six-Eyes Sub-Light as DABURA selection 3 once it is unlocked, using the technique info helper.
 */
@Mixin(value = DaburaProcedure.class, remap = false)
public class MixinDaburaProcedure {

    private static final int SELECT_SUB_LIGHT = 3;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$subLightSlot(LevelAccessor world, Player player, int selected, CallbackInfoReturnable<Boolean> cir) {
        // Both conditions must hold. For example, selection 3 with a locked player returns here
        // and leaves the original procedure to describe slot 3.
        if (selected != SELECT_SUB_LIGHT || !SubLightHandler.isUnlocked(player)) {
            return;
        }
        // The name comes from SubLightHandler.displayName, so it can differ per player; the
        // remaining arguments are passed as fixed values.
        TechniqueProcedure.setInfo(player, selected, SubLightHandler.displayName(player), 0.0, false, false);
        // Setting the return value cancels the rest of execute, so the original code never handles
        // this selection.
        cir.setReturnValue(true);
    }
}
