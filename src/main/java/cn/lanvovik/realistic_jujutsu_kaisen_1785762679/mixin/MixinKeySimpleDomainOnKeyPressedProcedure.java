/*
 * Stops the simple-domain key procedure, on the server, for two groups. The first is non-player
 * living entities that GuardianSlashHandler reports as action-locked. The second is the four Toji
 * and Maki entity types listed. Anything not matched runs the original procedure.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.GuardianSlashHandler;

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

@Mixin(value = KeySimpleDomainOnKeyPressedProcedure.class, remap = false)
public class MixinKeySimpleDomainOnKeyPressedProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$preventSimpleDomainWhileActionLocked(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Null entities and client-side calls pass through to the original procedure untouched.
        if (entity == null || entity.m_9236_().f_46443_) return;
        // Players are excluded here, so a player is never blocked by the action lock.
        if (!(entity instanceof Player) && entity instanceof LivingEntity living
                && GuardianSlashHandler.isActionLocked(living)) {
            // There is no return after cancelling; the type check below still runs, and cancelling
            // a second time changes nothing.
            ci.cancel();
        }
        // These entities never use simple domain
        if (entity instanceof FushiguroTojiEntity
                || entity instanceof FushiguroTojiBugEntity
                || entity instanceof ZeninMakiEntity
                || entity instanceof ZeninMakiCullingGameEntity) {
            ci.cancel();
        }
    }
}
