/*
 * Replaces the Star Rage technique for players on the server. A sneaking player with Celestial
 * Body unlocked uses Reverse Star Rage. Otherwise a player who already has Reverse Star Rage has
 * it converted back to Star Rage. Either branch ends the cast and cancels the original procedure;
 * in every other case the original runs unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.HeavenlyTsukumoHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.TechniqueStarRageProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sneaking with Celestial Body unlocked uses Reverse Star Rage instead of Star Rage;
 * an active Reverse Star Rage is converted back to Star Rage instead of casting vanilla's.
 */
@Mixin(value = TechniqueStarRageProcedure.class, remap = false)
public class MixinTechniqueStarRageProcedure {

    /**
     * Injected at HEAD and cancellable, so either branch can stop the original procedure before it
     * runs.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$reverseStarRage(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player) || player.m_9236_().f_46443_) return;
        // This branch is checked first, so a sneaking, unlocked player gets Reverse Star Rage even
        // while it is already active.
        if (player.m_6144_() && SkillUnlockHandler.isCelestialBodyUnlocked(player)) {
            HeavenlyTsukumoHandler.useReverseStarRage(player);
            endCast(player);
            ci.cancel();
            return;
        }
        if (player.m_21023_(ModMobEffects.REVERSE_STAR_RAGE.get())) {
            HeavenlyTsukumoHandler.convertReverseToStar(player);
            endCast(player);
            ci.cancel();
        }
    }

    /**
     * Both branches end the same way: the skill value is reset to 0 and the Cursed Technique
     * effect is removed.
     */
    private static void endCast(Player player) {
        player.getPersistentData().m_128347_("skill", 0.0);
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }
}
