package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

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
 */
@Mixin(value = KeyChangeTechniqueOnKeyPressed2Procedure.class, remap = false)
public class MixinKeyChangeTechniqueOnKeyPressed2Procedure {

    private static final double TECHNIQUE_ISHIGORI = 12.0;
    private static final double SLOT_CONDENSED_IMPACT = 7.0;
    private static final double SLOT_IMPACT_SHIELD = 8.0;
    private static final double SLOT_ULTIMATE_CANNON = 9.0;
    private static final double COST = 250.0;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$selectCondensedImpact(LevelAccessor world, double x, double y, double z, Entity entity, double playerCT, double playerSelect, CallbackInfo ci) {
        if (!(entity instanceof Player))
            return;
        // The slot constants apply only to technique 12; any other technique passes straight
        // through.
        if (playerCT != TECHNIQUE_ISHIGORI)
            return;

        // Select technique: slot 7 → condensed_impact, slot 8 → impact_shield, slot 9 → ultimate_cursed_cannon.
        // The translated technique name is passed for display.
        if (playerSelect == SLOT_CONDENSED_IMPACT) {
            TechniqueDecideProcedure.execute(entity, false, false, COST, TECHNIQUE_ISHIGORI, SLOT_CONDENSED_IMPACT, Component.m_237115_("jujutsu.technique.condensed_impact").getString());
            ci.cancel();
        } else if (playerSelect == SLOT_IMPACT_SHIELD) {
            TechniqueDecideProcedure.execute(entity, false, false, COST, TECHNIQUE_ISHIGORI, SLOT_IMPACT_SHIELD, Component.m_237115_("jujutsu.technique.impact_shield").getString());
            ci.cancel();
        } else if (playerSelect == SLOT_ULTIMATE_CANNON && SkillUnlockHandler.isFeastUnlocked((Player) entity)) {
            TechniqueDecideProcedure.execute(entity, false, false, COST, TECHNIQUE_ISHIGORI, SLOT_ULTIMATE_CANNON, Component.m_237115_("jujutsu.technique.ultimate_cursed_cannon").getString());
            // Each handled slot cancels the original so that the selection is made only once.
            ci.cancel();
        }
    }
}
