/*
 * Cancels the simple-domain key procedure at its start in two cases: for non-player living
 * entities under the Guardian Slash action lock, and always for the four listed Toji and Maki
 * entity types. Players and all other entities run the procedure as usual.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.GuardianSlashHandler;

import net.mcreator.jujutsucraft.entity.FushiguroTojiBugEntity;
import net.mcreator.jujutsucraft.entity.FushiguroTojiEntity;
import net.mcreator.jujutsucraft.entity.ZeninMakiCullingGameEntity;
import net.mcreator.jujutsucraft.entity.ZeninMakiEntity;
import net.mcreator.jujutsucraft.procedures.KeySimpleDomainOnKeyPressedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks simple-domain activation for non-player entities while the Guardian Slash action lock is active,
 * and always for Fushiguro Toji and Zenin Maki entities.
 */
@Mixin(value = KeySimpleDomainOnKeyPressedProcedure.class, remap = false)
public class MixinKeySimpleDomainOnKeyPressedProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$preventSimpleDomainWhileActionLocked(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Null entities, and entities in a level with the f_46443_ flag set, return before either
        // check.
        if (entity == null || entity.m_9236_().f_46443_)
            return;

        // Players are excluded here, so the action lock never blocks a player's simple domain
        // through this check.
        if (!(entity instanceof Player) && entity instanceof LivingEntity living && GuardianSlashHandler.isActionLocked(living)) {
            ci.cancel();
        }
        // Fushiguro Toji (both variants), Zenin Maki, Culling Game Maki
        if (entity instanceof FushiguroTojiEntity || entity instanceof FushiguroTojiBugEntity
                || entity instanceof ZeninMakiEntity
                || entity instanceof ZeninMakiCullingGameEntity) {
            // This check runs even if the lock already cancelled; calling cancel a second time
            // changes nothing.
            ci.cancel();
        }
    }
}
