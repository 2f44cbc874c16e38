package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager;

import net.mcreator.jujutsucrafts.procedures.KenjakuChangeCTProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Snapshots the player's technique state before {@code KenjakuChangeCTProcedure} runs and restores it afterwards.
 */
@Mixin(value = KenjakuChangeCTProcedure.class, remap = false)
public class MixinKenjakuChangeCTProcedure {

    /** Snapshot before the technique switch. */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$snapshotBeforeKenjakuSwitch(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Server-side players only; the HEAD and RETURN hooks use the same guard so that each
        // snapshot is paired with its restore.
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_)
            return;
        RewardManager.snapshotKenjakuTechniqueSwitch(player);
    }

    /** After the switch: restore from the snapshot, then discard it if nothing changed. */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$restoreAfterKenjakuSwitch(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_)
            return;
        // Restore comes first, so the discard check compares the state after the restore.
        RewardManager.restoreKenjakuSwitchSnapshot(player);
        RewardManager.discardKenjakuSnapshotIfUnchanged(player);
    }
}
