/*
 * Sends automation toggles through AutomationTogglePacket on the network channel and checks how
 * the server-side player reacts. Toggle 0 is auto reverse technique, which is refused until the
 * advancement is awarded, needs enough cursed energy and ties the reverse effect to the PRESS_M
 * persistent flag. After toggles 2, 1 and 7 are sent, an entity holding DOMAIN_EXPANSION within
 * range sets the quick-domain press flag. Toggle 1 with SUKUNA_EFFECT sets an extension deadline
 * only when the struck entity carries INFINITY_EFFECT.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanvovik.realistic_jujutsu_kaisen.network.AutomationTogglePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** The automation toggles, auto reverse technique when hurt, quick domain against an enemy domain. */
class AutomationHandlersTest extends NewWorldTestBase {

    @Test
    void autoReverseNeedsTheAdvancementAndStartsWhenHurt() {
        // This toggle is sent before the advancement is awarded, so it is refused: the flag stays
        // off and the locked message is the first action-bar line.
        NetworkHandler.CHANNEL.sendToServer(new AutomationTogglePacket(0, true));
        assertFalse(AutoReverseTechniqueHandler.isEnabled(player));
        assertEquals("jujutsu.message.rjjk_auto_reverse_locked", player.getActionBarMessages().get(0).getString());

        award("realistic_jujutsu_kaisen", "reverse_cursed_technique_3");
        NetworkHandler.CHANNEL.sendToServer(new AutomationTogglePacket(0, true));
        assertTrue(AutoReverseTechniqueHandler.isEnabled(player));
        // With former energy 200 and current energy 5 the hit below gives no reverse effect, while
        // current energy 50 lets the second hit start it.
        vars(player).PlayerCursePowerFormer = 200;
        vars(player).PlayerCursePower = 5;
        // Too little cursed energy: no reverse technique.
        player.m_6469_(player.m_269291_().m_269264_(), 1);
        assertNull(effect(player, JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));

        vars(player).PlayerCursePower = 50;
        tick(25);
        player.m_6469_(player.m_269291_().m_269264_(), 1);
        MobEffectInstance rct = effect(player, JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
        // The reverse effect lasts 80 ticks at amplifier 0 and sets PRESS_M with it; 81 ticks
        // later the effect is gone and PRESS_M is cleared, so the flag follows the effect's
        // lifetime.
        assertEquals(80, rct.m_19557_());
        assertEquals(0, rct.m_19564_());
        assertTrue(player.getPersistentData().m_128471_("PRESS_M"));
        tick(81);
        assertNull(effect(player, JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
        assertFalse(player.getPersistentData().m_128471_("PRESS_M"));
    }

    @Test
    void counterStartsAQuickDomainOnlyAgainstANearbyEnemyDomain() {
        NetworkHandler.CHANNEL.sendToServer(new AutomationTogglePacket(2, true));
        NetworkHandler.CHANNEL.sendToServer(new AutomationTogglePacket(1, true));
        NetworkHandler.CHANNEL.sendToServer(new AutomationTogglePacket(7, true));
        assertTrue(AutomationHandler.isEnabled(player, 2));
        assertTrue(AutomationHandler.isEnabled(player, 1));
        player.m_143403_(GameType.CREATIVE);
        // Technique 1 and selection 3 are set so the counter can be checked to leave the selected
        // technique at 3 when it fires.
        vars(player).PlayerCurseTechnique = 1;
        vars(player).PlayerSelectCurseTechnique = 3;

        // A domain 40 blocks away sets no press flag after 2 ticks, but one 20 blocks away sets it
        // after 1 tick, so the trigger range lies between these two distances.
        ArmorStand far = spawn(EntityType.f_20529_, player.m_20185_() + 40, player.m_20186_(), player.m_20189_());
        far.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1000, 0));
        tick(2);
        assertFalse(player.getPersistentData().m_128471_("rjjk_quick_domain_press_z"));

        ArmorStand near = spawn(EntityType.f_20529_, player.m_20185_() + 20, player.m_20186_(), player.m_20189_());
        near.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1000, 0));
        tick(1);
        assertTrue(player.getPersistentData().m_128471_("rjjk_quick_domain_press_z"));
        assertEquals(3, vars(player).PlayerSelectCurseTechnique);
        // Once the enemy domain ends, the hold is released after 60 ticks without a domain of its own.
        near.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        tick(61);
        assertFalse(player.getPersistentData().m_128471_("rjjk_quick_domain_press_z"));
    }

    @Test
    void extensionArmsOnAPhysicalHitAgainstInfinityOnly() {
        NetworkHandler.CHANNEL.sendToServer(new AutomationTogglePacket(1, true));
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 1000, 0));
        ArmorStand plain = spawn(EntityType.f_20529_, player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        ArmorStand infinite = spawn(EntityType.f_20529_, player.m_20185_() - 2, player.m_20186_(), player.m_20189_());
        infinite.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), 1000, 0));
        tick(5);
        // A hit on the stand without infinity leaves rjjk_auto_ext_until at 0 (an absent long key
        // reads as 0); the same hit on the infinity stand sets it to the current game time plus
        // 20.
        plain.m_6469_(player.m_269291_().m_269075_(player), 1);
        assertEquals(0, player.getPersistentData().m_128454_("rjjk_auto_ext_until"));
        infinite.m_6469_(player.m_269291_().m_269075_(player), 1);
        assertEquals(level.m_46467_() + 20, player.getPersistentData().m_128454_("rjjk_auto_ext_until"));
    }
}
