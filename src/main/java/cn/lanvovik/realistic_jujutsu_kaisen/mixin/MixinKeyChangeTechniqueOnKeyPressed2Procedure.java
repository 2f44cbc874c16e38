/*
 * Three HEAD injections on the technique key procedure can each claim the key press and cancel the
 * original. The first handles CT 12 slots 7 and 8, and slot 9 when Feast is unlocked, through
 * TechniqueDecideProcedure. The second offers the player's variables to nine handler wheels in
 * turn, and the third lets four handlers cycle the entity's own technique slots. Inside each
 * injection the || chain stops at the first handler that returns true, so the written order
 * decides which handler claims a press.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BlazingSunHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.FuyuUraumeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.HeavenlyTsukumoHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.LifePraiseHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.LingwanTechniqueHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.MicroSlashHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.PlagueGodHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SpeedForceHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueCopyHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TidePrayerHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.UroTakakoKingHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.VoidDimensionalSlashHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.WushenTechniqueHandler;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressed2Procedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Technique selection for CT=12: slot 7 = condensed impact, slot 8 = impact shield,
 * slot 9 = ultimate cursed cannon (requires Feast unlock). Cancels the original selection for these slots.
 * The handlers' wheel slots and the mod's own techniques' cycling are offered the key press the same way.
 */
@Mixin(value = KeyChangeTechniqueOnKeyPressed2Procedure.class, remap = false)
public class MixinKeyChangeTechniqueOnKeyPressed2Procedure {

    /**
     * The technique and slot constants are doubles because the procedure passes playerCT and
     * playerSelect as doubles, and the == comparisons below need exact whole-number values.
     */
    private static final double TECHNIQUE_ISHIGORI = 12.0;
    private static final double SLOT_CONDENSED_IMPACT = 7.0;
    private static final double SLOT_IMPACT_SHIELD = 8.0;
    private static final double SLOT_ULTIMATE_CANNON = 9.0;
    /**
     * All three slots use this one cost.
     */
    private static final double COST = 250.0;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$selectCondensedImpact(LevelAccessor world, double x, double y, double z, Entity entity, double playerCT, double playerSelect, CallbackInfo ci) {
        // Non-players fall through to the original selection.
        if (!(entity instanceof Player))
            return;
        // Any other CT returns at once, leaving slots 7 to 9 to the original procedure.
        if (playerCT != TECHNIQUE_ISHIGORI)
            return;

        // Select technique: slot 7 → condensed_impact, slot 8 → impact_shield, slot 9 → ultimate_cursed_cannon.
        // The translated technique name is passed for display.
        if (playerSelect == SLOT_CONDENSED_IMPACT) {
            // Each branch passes the same CT and cost with its own slot and translated name, then
            // cancels so the original selection does not also run for that slot.
            TechniqueDecideProcedure.execute(entity, false, false, COST, TECHNIQUE_ISHIGORI, SLOT_CONDENSED_IMPACT, Component.m_237115_("jujutsu.technique.condensed_impact").getString());
            ci.cancel();
        } else if (playerSelect == SLOT_IMPACT_SHIELD) {
            TechniqueDecideProcedure.execute(entity, false, false, COST, TECHNIQUE_ISHIGORI, SLOT_IMPACT_SHIELD, Component.m_237115_("jujutsu.technique.impact_shield").getString());
            ci.cancel();
        } else if (playerSelect == SLOT_ULTIMATE_CANNON && SkillUnlockHandler.isFeastUnlocked((Player) entity)) {
            TechniqueDecideProcedure.execute(entity, false, false, COST, TECHNIQUE_ISHIGORI, SLOT_ULTIMATE_CANNON, Component.m_237115_("jujutsu.technique.ultimate_cursed_cannon").getString());
            ci.cancel();
        }
    }

    /** Offers the player's variables to each handler's wheel slots; the one that takes the selection cancels the original. */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$handlerWheelSlots(LevelAccessor world, double x, double y, double z, Entity entity, double playerCT, double playerSelect, CallbackInfo ci) {
        if (!(entity instanceof Player player))
            return;
        // vars is null when the capability is absent, and each handleWheel receives it as it is.
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // The first handler that returns true ends the chain, so earlier handlers win when two
        // could claim the same press; if none claims it, the original runs.
        if (FuyuUraumeHandler.handleWheel(player, vars) || PlagueGodHandler.handleWheel(player, vars)
                || BlazingSunHandler.handleWheel(player, vars) || LifePraiseHandler.handleWheel(player, vars)
                || UroTakakoKingHandler.handleWheel(player, vars) || VoidDimensionalSlashHandler.handleWheel(player, vars)
                || TidePrayerHandler.handleWheel(player, vars) || MicroSlashHandler.handleWheel(player, vars)
                || HeavenlyTsukumoHandler.handleWheel(player, vars))
            ci.cancel();
    }

    /** The mod's own techniques (and Yuta's copied slot) cycle their slots themselves; a handled cycle cancels the original. */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$cycleOwnTechniques(LevelAccessor world, double x, double y, double z, Entity entity, double playerCT, double playerSelect, CallbackInfo ci) {
        // The same short-circuit rule applies: Wushen is tried first and TechniqueCopyHandler
        // last. The entity is passed without a type check, so each cycle can receive non-players
        // too.
        if (WushenTechniqueHandler.cycle(entity) || LingwanTechniqueHandler.cycle(entity)
                || SpeedForceHandler.cycle(entity) || TechniqueCopyHandler.cycle(entity))
            ci.cancel();
    }
}
