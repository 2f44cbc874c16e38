/*
 * Hooks the start of DaburaSkillProcedure.execute. It reduces the skill number to a selection, and
 * for an unlocked player on selection 3 it calls SubLightHandler.toggle, resets the player's
 * persistent "skill" value to 0.0 and returns true in place of the original body. Non-players and
 * locked players fall through to the original procedure.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.SubLightHandler;

import net.mcreator.jujutsucrafts.procedures.DaburaSkillProcedure;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Toggles Six-Eyes Sub-Light when the DABURA skill for selection 3 is used by a player who unlocked it.
 */
@Mixin(value = DaburaSkillProcedure.class, remap = false)
public class MixinDaburaSkillProcedure {

    private static final int SUB_LIGHT_SELECT = 3;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$toggleSubLight(LevelAccessor world, double x, double y, double z,
                                            LivingEntity livingEntity, int skill,
                                            CallbackInfoReturnable<Boolean> cir) {
        // The selection is the skill value modulo 7100. For example, 7103 gives 3 and continues,
        // while 7104 gives 4 and returns at once.
        if (skill % 7100 != SUB_LIGHT_SELECT) return;
        if (livingEntity instanceof Player player && SubLightHandler.isUnlocked(player)) {
            SubLightHandler.toggle(player);
            // Clear the pending skill after toggling.
            player.getPersistentData().m_128347_("skill", 0.0);
            // Returning a value cancels the original skill body, so toggling is the only effect of
            // this use.
            cir.setReturnValue(true);
        }
    }
}
