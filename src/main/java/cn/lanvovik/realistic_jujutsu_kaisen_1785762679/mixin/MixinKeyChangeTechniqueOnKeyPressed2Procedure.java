/*
 * Takes over technique selection for players whose playerCT equals TECHNIQUE_ISHIGORI (12.0) when
 * the selected slot is 7, 8 or 9. For each of these slots, it calls TechniqueDecideProcedure with
 * cost 250 and a translated display name, then cancels the original. Slot 9 is handled this way
 * only when SkillUnlockHandler reports Feast unlocked. Otherwise, and for all other entities,
 * techniques and slots, the original procedure runs unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.SkillUnlockHandler;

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

@Mixin(value = KeyChangeTechniqueOnKeyPressed2Procedure.class, remap = false)
public class MixinKeyChangeTechniqueOnKeyPressed2Procedure {

    private static final double TECHNIQUE_ISHIGORI = 12.0;
    private static final double SLOT_CONDENSED_IMPACT = 7.0;
    private static final double SLOT_IMPACT_SHIELD = 8.0;
    private static final double SLOT_ULTIMATE_CANNON = 9.0;
    private static final double COST = 250.0;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$selectCondensedImpact(LevelAccessor world, double x, double y, double z, Entity entity, double playerCT, double playerSelect, CallbackInfo ci) {
        if (!(entity instanceof Player)) return;
        if (playerCT != TECHNIQUE_ISHIGORI) return;

        if (playerSelect == SLOT_CONDENSED_IMPACT) {
            // All three branches pass the same flags, cost and technique, and differ only in the
            // slot number and translation key. The name is resolved to a plain string here before
            // being handed over.
            TechniqueDecideProcedure.execute(entity, false, false, COST, TECHNIQUE_ISHIGORI, SLOT_CONDENSED_IMPACT, Component.m_237115_("jujutsu.technique.condensed_impact").getString());
            ci.cancel();
        } else if (playerSelect == SLOT_IMPACT_SHIELD) {
            TechniqueDecideProcedure.execute(entity, false, false, COST, TECHNIQUE_ISHIGORI, SLOT_IMPACT_SHIELD, Component.m_237115_("jujutsu.technique.impact_shield").getString());
            ci.cancel();
        } else if (playerSelect == SLOT_ULTIMATE_CANNON
                && SkillUnlockHandler.isFeastUnlocked((Player) entity)) {
            TechniqueDecideProcedure.execute(entity, false, false, COST, TECHNIQUE_ISHIGORI, SLOT_ULTIMATE_CANNON, Component.m_237115_("jujutsu.technique.ultimate_cursed_cannon").getString());
            ci.cancel();
        }
    }
}
