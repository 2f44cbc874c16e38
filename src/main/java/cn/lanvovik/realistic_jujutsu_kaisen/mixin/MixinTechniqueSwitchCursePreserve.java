/*
 * Wraps both technique-switch procedures, whose execute methods share one signature. Before the
 * switch runs, the player's curse power and its maximum are copied into two persistent keys. After
 * it returns, those keys are removed and curse energy is reset to its natural values. The record
 * therefore only exists while a switch is running, and client-side calls are ignored at both
 * points.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager;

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
 * Records the player's curse power and its maximum before a technique switch; after the
 * switch the record is cleared and curse energy is reset to its natural values.
 */
@Mixin(value = {
        SelectedProcedure.class,
        ChangeCursedTechniqueRightClickedInAirProcedure.class
}, remap = false)
public class MixinTechniqueSwitchCursePreserve {

    // Persistent-data key for the curse power recorded before a switch.
    private static final String K_POWER = "rjjk_techswitch_power";
    // Persistent-data key for the maximum curse power recorded before a switch.
    private static final String K_MAX = "rjjk_techswitch_max";

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$captureCurseBeforeSwitch(LevelAccessor world, double x, double y, double z,
                                                      Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_) return;
        CompoundTag pd = player.getPersistentData();
        // The capability may be absent, and then ifPresent writes no record.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> {
                    pd.m_128347_(K_POWER, vars.PlayerCursePower);
                    pd.m_128347_(K_MAX, vars.PlayerCursePowerMAX);
                });
    }

    // Runs at RETURN, after the switch procedure has finished changing the technique.
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$resetCurseAfterSwitch(LevelAccessor world, double x, double y, double z,
                                                   Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_) return;
        CompoundTag pd = player.getPersistentData();
        // The two keys are removed even if the capture step wrote nothing.
        pd.m_128473_(K_POWER);
        pd.m_128473_(K_MAX);

        // The reset runs after the keys are removed, so it always leaves the player with the
        // natural values.
        RewardManager.resetCurseEnergyToNatural(player);
    }
}
