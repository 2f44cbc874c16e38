/*
 * Preserves a player's curse power across the Kenjaku technique-change procedure. A HEAD hook
 * copies current and maximum curse power from the player-variables capability into two
 * persistent-data keys. A RETURN hook reads and deletes those keys, raises the capability values
 * back to at least the saved amounts, and syncs them. Both hooks return early for non-players and
 * on the client, so the pair only acts when the procedure runs on the server.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucrafts.procedures.KenjakuChangeCTProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KenjakuChangeCTProcedure.class, remap = false)
public class MixinKenjakuChangeCTProcedure {

    /**
     * These are temporary keys that live only between the two hooks of one call; the restore hook
     * removes them every time it gets past its player check.
     */
    private static final String K_POWER = "rjjk_kenjaku_techswitch_power";
    private static final String K_MAX = "rjjk_kenjaku_techswitch_max";

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$captureCurseBeforeKenjakuSwitch(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_) return;

        CompoundTag pd = player.getPersistentData();
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) cap;
            pd.m_128347_(K_POWER, vars.PlayerCursePower);
            pd.m_128347_(K_MAX, vars.PlayerCursePowerMAX);
        });
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$restoreCurseAfterKenjakuSwitch(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_) return;

        CompoundTag pd = player.getPersistentData();
        double power = pd.m_128459_(K_POWER);
        double max = pd.m_128459_(K_MAX);
        // The keys are removed before the power check, so a snapshot never carries over into a
        // later switch.
        pd.m_128473_(K_POWER);
        pd.m_128473_(K_MAX);
        // A saved power of zero or less skips the restore, and so does a key that was never
        // written, since it reads as 0.
        if (power <= 0) return;

        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) cap;
            // Values never go down: a saved 800/1000 and a post-switch 200/500 give max 1000 and
            // power 800. Power is then capped at the new max.
            double newMax = Math.max(vars.PlayerCursePowerMAX, max);
            vars.PlayerCursePowerMAX = newMax;
            vars.PlayerCursePower = Math.min(Math.max(vars.PlayerCursePower, power), newMax);
            vars.syncPlayerVariables(player);
        });
    }
}
