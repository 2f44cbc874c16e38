/*
 * Turns a numeric mode into a technique action. Mode 1 starts a domain expansion, or cancels one
 * that is already active. Mode 3 cancels through AutomationHandler. Mode 2 fires the held passive,
 * and every other value fires the plain passive. The passive path writes a skill code into
 * persistent data and applies CURSED_TECHNIQUE, while the domain path defers to
 * AutomationHandler's checks and triggers.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.TechniqueAccessNames;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class TechniqueAccessHandler {
    private TechniqueAccessHandler() {
    }

    /**
     * Any mode other than 1, 2 or 3, including 0 and negative values, falls through to the
     * non-holding passive.
     */
    public static void handle(ServerPlayer player, int mode) {
        if (mode == 1) {
            useDomainExpansion(player);
        } else if (mode == 3) {
            AutomationHandler.cancelDomainExpansion(player);
        } else if (mode == 2) {
            usePassiveSkill(player, true);
        } else {
            usePassiveSkill(player, false);
        }
    }

    private static void usePassiveSkill(ServerPlayer player, boolean holding) {
        CompoundTag data = player.getPersistentData();
        // The CURSED_TECHNIQUE effect or a nonzero skill value means a technique is already
        // running, so nothing new starts over it.
        if (player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) || data.m_128459_("skill") != 0) {
            return;
        }
        if (player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || player.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())
                || player.m_21023_(JujutsucraftModMobEffects.STUN.get())
                || player.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get())) {
            return;
        }

        int technique = (int) Math.round(AutomationHandler.effectiveTechnique(player));
        // A negative technique means nothing is started. A negative slot from the lookup is
        // replaced by 0 just below.
        if (technique < 0) {
            return;
        }
        int slot = holding ? TechniqueAccessNames.passiveHoldSlot(technique)
                : TechniqueAccessNames.passiveSlot(technique);
        if (slot < 0) {
            slot = 0;
        }

        ResetCounterProcedure.execute(player);
        // skill encodes technique × 100 + slot; for example, technique 7 in slot 3 gives 703.0.
        // The effect is then applied for Integer.MAX_VALUE ticks.
        data.m_128347_("skill", technique * 100.0 + slot);
        data.m_128347_("cnt3", 0);
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));

        String nameKey = TechniqueAccessNames.passiveNameKey(technique);
        if (nameKey != null) {
            player.m_5661_(Component.m_237115_(nameKey), true);
        }
    }

    private static void useDomainExpansion(ServerPlayer player) {
        // If DOMAIN_EXPANSION is already active, mode 1 cancels instead, so repeated presses
        // toggle the domain.
        if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            AutomationHandler.triggerDomainCancel(player);
            return;
        }
        if (!AutomationHandler.canUseDomainExpansion(player)) {
            return;
        }
        AutomationHandler.triggerDomainExpansion(player);
    }
}
