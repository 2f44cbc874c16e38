/*
 * Keeps cursed energy across a technique switch. At the head of either procedure's execute, it
 * saves the player's CursePower and CursePowerMAX into persistent data, and it merges them back
 * when the call returns. The two hooks share state only through two data keys, so the capture must
 * run before the restore within the same call.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeCursedTechniqueRightClickedInAirProcedure;
import net.mcreator.jujutsucraft.procedures.SelectedProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Switching cursed techniques must not destroy your energy.
 *
 * Around {@link SelectedProcedure} and {@link ChangeCursedTechniqueRightClickedInAirProcedure}, this mixin
 * snapshots the current CursePower/CursePowerMAX before the switch and restores them afterwards (never
 * lowering either value), so the energy is preserved.
 */
@Mixin(value = {SelectedProcedure.class, ChangeCursedTechniqueRightClickedInAirProcedure.class}, remap = false)
public class MixinTechniqueSwitchCursePreserve {

    // Scratch keys that hold a value only between the head hook and the return hook of one call.
    private static final String K_POWER = "rjjk_techswitch_power";
    private static final String K_MAX = "rjjk_techswitch_max";

    /** Snapshot current cursed-energy before the switch. */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$captureCurseBeforeSwitch(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Skips non-players and client-side calls, using the same guard as the restore hook.
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_) return;
        CompoundTag pd = player.getPersistentData();
        // Without the capability, no snapshot is written, and the restore then finds no saved
        // power.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) cap;
            pd.m_128347_(K_POWER, vars.PlayerCursePower);
            pd.m_128347_(K_MAX, vars.PlayerCursePowerMAX);
        });
    }

    /** Restore the pre-switch cursed-energy after the switch. */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$restoreCurseAfterSwitch(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_) return;
        CompoundTag pd = player.getPersistentData();
        double power = pd.m_128459_(K_POWER);
        double max = pd.m_128459_(K_MAX);
        // The keys are removed before any early exit, so a stale snapshot cannot carry into a
        // later switch.
        pd.m_128473_(K_POWER);
        pd.m_128473_(K_MAX);
        if (power <= 0) return; // nothing snapshot — don't resurrect a depleted pool
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) cap;
            double newMax = Math.max(vars.PlayerCursePowerMAX, max);
            vars.PlayerCursePowerMAX = newMax;
            // Example: the snapshot is 800 of 1000 and the switch leaves 200 of 600. newMax
            // becomes 1000 and power becomes min(max(200, 800), 1000) = 800.
            vars.PlayerCursePower = Math.min(Math.max(vars.PlayerCursePower, power), newMax);
            vars.syncPlayerVariables(player);
        });
    }
}
