package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucrafts.procedures.InumakiProcedure;
import net.mcreator.jujutsucrafts.procedures.TechniqueProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cursed Speech technique selection. For players with Cursed Speech unlocked, CT slots 5–9 become the
 * extra Cursed Speech techniques and slots 10–11 become Go Fire and Go Water.
 */
@Mixin(value = InumakiProcedure.class, remap = false)
public class MixinInumakiProcedure {

    /**
     * CT slots: 5=Death Word, 6=Never Hurt, 7=Paper, 8=Fall, 9=Far Away, 10=Go Fire, 11=Go Water.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$goFireWaterSlots(Player entity, int key, CallbackInfoReturnable<Boolean> cir) {
        if (entity == null)
            return;
        // Players without Cursed Speech unlocked get the original selection for every key,
        // including 10 and 11.
        if (!cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler.isCursedSpeechUserUnlocked(entity))
            return;

        // Only handle keys we intend to override; all others fall through to the original.
        String translationKey = switch (key) {
            case 5 -> "jujutsu.technique.rjjk_cs_death_word";
            case 6 -> "jujutsu.technique.rjjk_cs_never_hurt";
            case 7 -> "jujutsu.technique.rjjk_cs_paper";
            case 8 -> "jujutsu.technique.rjjk_cs_fall";
            case 9 -> "jujutsu.technique.rjjk_cs_far_away";
            default -> null;
        };
        // Keys 5–9 resolve here and return early, so the Go Fire / Go Water branch below only ever
        // sees other keys.
        if (translationKey != null) {
            // CE cost per CT slot 5–9.
            double cost = switch (key) {
                case 5 -> 400.0;
                case 6 -> 250.0;
                case 7 -> 500.0;
                case 8 -> 150.0;
                // Only key 9 can reach this default, because translationKey is non-null only for
                // keys 5–9.
                default -> 300.0; // far away
            };
            // The last two flags are passed as false for every override slot, and the translated
            // name is resolved on this side before it is handed over.
            TechniqueProcedure.setInfo(entity, key, Component.m_237115_(translationKey).getString(), cost, false, false);
            // Setting a return value at HEAD cancels the original, so it never runs for an
            // overridden key.
            cir.setReturnValue(true);
            return;
        }

        // Go Fire / Go Water (keys 10, 11)
        if (key == 10) {
            TechniqueProcedure.setInfo(entity, key, Component.m_237115_("jujutsu.technique.rjjk_cs_go_fire").getString(), 300.0, false, false);
            cir.setReturnValue(true);
        } else if (key == 11) {
            TechniqueProcedure.setInfo(entity, key, Component.m_237115_("jujutsu.technique.rjjk_cs_go_water").getString(), 200.0, false, false);
            // Any other key falls through with no return value set, so the original procedure
            // decides it.
            cir.setReturnValue(true);
        }
    }
}
