/*
 * Runs before the base infinity procedure for a ServerPlayer that GojoBlueFistHandler treats as
 * Gojo, with TechniqueExpansionHandler enabled and m_6144_() true. In that case it toggles blue
 * fist, writes 0.0 to the persistent skill value and cancels the base procedure. Any non-player
 * entity, and any player failing one of the three tests, gets the base infinity behaviour
 * unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.GojoBlueFistHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueExpansionHandler;

import net.mcreator.jujutsucraft.procedures.InfinityProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = InfinityProcedure.class, remap = false)
public class MixinInfinityProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$blueFistOnShiftInfinity(
            LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci
    ) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        if (GojoBlueFistHandler.isGojo(player) && TechniqueExpansionHandler.isEnabled(player) && player.m_6144_()) {
            GojoBlueFistHandler.toggleBlueFist(player);
            // The base procedure is cancelled right after, so writing 0.0 to skill is the only
            // update to it on this path.
            player.getPersistentData().m_128347_("skill", 0.0);
            ci.cancel();
        }
    }
}
