/*
 * Intercepts HarmonyProcedure.execute at its head for two groups of slots and returns true in
 * place of the base method. For each handled slot it writes the translated technique name and the
 * value 2000.0 through TechniqueProcedure.setInfo. Slots 22 to 28 are handled only while
 * ChaosEvolutionHandler.isActive holds. Slots 15 to 19 need ChaosHarmonyHandler.isEligible, and
 * slots 18 and 19 also need WorldTuningHandler.isActive. In every other case no return value is
 * set and the base procedure runs as usual.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosEvolutionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosHarmonyHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.WorldTuningHandler;

import net.mcreator.jujutsucrafts.procedures.HarmonyProcedure;
import net.mcreator.jujutsucrafts.procedures.TechniqueProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = HarmonyProcedure.class, remap = false)
public class MixinHarmonyProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$chaosHarmonySkillSlots(Player player, int selected, CallbackInfoReturnable<Boolean> cir) {
        if (isChaosEvolutionSlot(selected)) {
            // An inactive player with an evolution slot returns here, straight to the base
            // procedure, without ever reaching the 15 to 19 branch.
            if (!ChaosEvolutionHandler.isActive(player)) return;

            String evoName = switch (selected) {
                case 22 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_world_barrier").getString();
                case 23 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_matter_evolution").getString();
                case 24 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_slash").getString();
                case 25 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_annihilation").getString();
                case 26 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_ascension").getString();
                case 27 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_stasis").getString();
                case 28 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_law").getString();
                // This default cannot be reached, because isChaosEvolutionSlot admits only 22 to
                // 28 and each of those has a case above.
                default -> "";
            };
            TechniqueProcedure.setInfo(player, selected, evoName,
                    2000.0, false, false);
            // Setting a return value on this cancellable callback ends execute early, so the base
            // procedure never handles these slots.
            cir.setReturnValue(true);
            return;
        }
        // Example: selected = 18 with an eligible player but no active world tuning passes this
        // line and the next, then returns at the stone check, leaving slot 18 to the base
        // procedure.
        if (selected != 15 && selected != 16 && selected != 17 && selected != 18 && selected != 19) return;
        if (!ChaosHarmonyHandler.isEligible(player)) return;
        boolean requiresStone = selected == 18 || selected == 19;
        if (requiresStone && !WorldTuningHandler.isActive(player)) return;
        String name = switch (selected) {
            case 15 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_pseudo").getString();
            case 16 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_teleport").getString();
            case 17 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_erase").getString();
            case 18 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_copy").getString();
            case 19 -> Component.m_237115_("jujutsu.technique.rjjk_chaos_idle_transfiguration").getString();
            default -> "";
        };
        TechniqueProcedure.setInfo(player, selected, name,
                2000.0, false, false);
        cir.setReturnValue(true);
    }

    /**
     * True only for 22 through 28; the order of the terms does not matter.
     */
    private static boolean isChaosEvolutionSlot(int selected) {
        return selected == 22 || selected == 23 || selected == 24 || selected == 25
                || selected == 26 || selected == 28 || selected == 27;
    }
}
