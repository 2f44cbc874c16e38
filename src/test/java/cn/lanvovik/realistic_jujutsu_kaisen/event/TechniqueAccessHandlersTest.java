/*
 * Checks the technique-access and quick-taijutsu packets by sending them as the client does and
 * reading the player's skill value and flags just after. The skill value is the sign that a
 * request started something: it stays 0 when a stun, a running technique, a missing rule or
 * missing button bits, a cooldown or a seal blocks it. reset() clears both the skill and the
 * CURSED_TECHNIQUE effect, because either one left set makes the next request look already
 * running.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.QuickTaijutsuPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.TechniqueAccessPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

/** Technique access (passive and domain modes) and quick taijutsu, with the states that block them. */
class TechniqueAccessHandlersTest extends StoryWorldTestBase {

    /**
     * The skill number from the player's persistent data, read as a double.
     */
    double skill() { return player.getPersistentData().m_128459_("skill"); }

    void reset() {
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        player.getPersistentData().m_128347_("skill", 0);
    }

    /**
     * Sends the mode packet as a client would; the test's asserts read the server's result
     * straight after.
     */
    void access(int mode) { NetworkHandler.CHANNEL.sendToServer(new TechniqueAccessPacket(mode)); }

    void taijutsu(int buttons) { NetworkHandler.CHANNEL.sendToServer(new QuickTaijutsuPacket(buttons)); }

    @Test
    void passiveStartsOnceAndNotWhileBlockedAndTheDomainModeEndsAnOpenDomain() {
        // With technique 2 the passive mode starts skill 205 and adds CURSED_TECHNIQUE.
        vars(player).PlayerCurseTechnique = 2;
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), 100, 0));
        access(TechniqueAccessPacket.MODE_PASSIVE);
        assertEquals(0, skill()); // stunned
        player.m_21195_(JujutsucraftModMobEffects.STUN.get());
        access(TechniqueAccessPacket.MODE_PASSIVE);
        assertEquals(205, skill());
        assertTrue(player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
        // The skill is back at 0 but CURSED_TECHNIQUE stays, so the next request is still seen as
        // running.
        player.getPersistentData().m_128347_("skill", 0);
        access(TechniqueAccessPacket.MODE_PASSIVE); // a technique is still running
        assertEquals(0, skill());

        reset();
        access(TechniqueAccessPacket.MODE_DOMAIN); // survival, no mastery: no domain
        assertFalse(player.getPersistentData().m_128471_("rjjk_quick_domain_press_z"));
        // With the Sukuna effect, the domain mode sets the press flag.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 0));
        access(TechniqueAccessPacket.MODE_DOMAIN);
        assertTrue(player.getPersistentData().m_128471_("rjjk_quick_domain_press_z"));
        // An open DOMAIN_EXPANSION makes the same mode set the cancel flag and clear the press
        // flag.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 100, 0));
        access(TechniqueAccessPacket.MODE_DOMAIN); // with the domain open, the same mode cancels it
        assertTrue(player.getPersistentData().m_128471_("rjjk_quick_domain_cancel_z"));
        assertFalse(player.getPersistentData().m_128471_("rjjk_quick_domain_press_z"));
    }

    @Test
    void quickTaijutsuNeedsItsRuleTakesTheButtonsAsSlotAndCoolsDown() {
        vars(player).PlayerCurseTechnique = 12;
        taijutsu(3);
        assertEquals(0, skill()); // the game rule is off by default
        level.m_46469_().m_46170_(JJKRGameRules.QUICK_TAIJUTSU).m_46246_(true, game.server());
        taijutsu(4); // no button bit
        assertEquals(0, skill());
        taijutsu(3);
        // With technique 12 the results fit technique × 100 + (buttons − 1): buttons 3 gives 1202,
        // 2 gives 1201 and 1 gives 1200.
        assertEquals(1202, skill());
        reset();
        taijutsu(2);
        assertEquals(0, skill()); // three ticks of cooldown
        tick(3);
        taijutsu(2);
        assertEquals(1201, skill());
        reset();
        // Waiting three ticks clears the cooldown left by the last success, so only the seal is
        // tested next.
        tick(3);
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 100, 0));
        taijutsu(1);
        assertEquals(0, skill()); // technique sealed...
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get(), 100, 0));
        taijutsu(1);
        assertEquals(1200, skill()); // ...unless domain amplification is on
    }
}
