/*
 * Intercepts each call to MaruSkillProcedure.execute before it runs and picks out the Chaos
 * Harmony and Chaos Evolution skills by skill number alone. Matching calls are sent to their
 * handlers and the original procedure is skipped with a result of true. Every other skill number
 * passes through unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosEvolutionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosHarmonyHandler;

import net.mcreator.jujutsucrafts.procedures.MaruSkillProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes the "Chaos" Harmony and Evolution skills of MaruSkillProcedure to their handlers. */
@Mixin(value = MaruSkillProcedure.class, remap = false)
public class MixinMaruSkillProcedure {

    // Harmony skills: 15..19, Evolution skills: 22..28 (skill % 11300); the original procedure is skipped for them.
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$chaosHarmonySkills(LevelAccessor world, double x, double y, double z,
                                                LivingEntity livingEntity, int skill,
                                                CallbackInfoReturnable<Boolean> cir) {
        // Only the remainder matters, so 11315 and 22615 both give slot 15 (Harmony), and 11327
        // gives 27 (Evolution); a negative skill gives a negative remainder and matches neither
        // set.
        int slot = skill % 11300;
        boolean harmony = slot == 15 || slot == 16 || slot == 17 || slot == 18 || slot == 19;
        boolean evolution = slot == 22 || slot == 23 || slot == 24 || slot == 25 || slot == 26 || slot == 28 || slot == 27;
        if (!harmony && !evolution) return;

        if (livingEntity instanceof ServerPlayer sp) {
            if (evolution) {
                // Handlers receive the full skill number, not the slot.
                ChaosEvolutionHandler.handleMaruSkill(sp, skill);
            } else {
                ChaosHarmonyHandler.handleMaruSkill(sp, skill);
            }
        } else if (evolution) {
            // Non-player casters cannot use Evolution skills.
            ChaosEvolutionHandler.rejectNonPlayerCaster(livingEntity);
        }
        // Also reached when a non-player casts a Harmony skill and nothing handles it, so that
        // call is swallowed but still reports true.
        cir.setReturnValue(true);
    }
}
