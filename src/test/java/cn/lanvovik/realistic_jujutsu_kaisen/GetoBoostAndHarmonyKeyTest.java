/*
 * Drives a single-player game through the Forge event bus to check two behaviours. First, a
 * player's own cursed spirit gets stronger instead of hurt when he hits it, until his curse power
 * runs short. Second, a registered key mapping sets a persistent flag through a client tick. Each
 * test gets a fresh game from start(), which stop() shuts down. The tests read the player's
 * jujutsu state through vars().
 */
package cn.lanvovik.realistic_jujutsu_kaisen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosHarmonyKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosHarmonyHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The parts moved from the older copy run in the live mod as the loader joins them: Geto's boost of his own curse and the Chaos Harmony keys. */
class GetoBoostAndHarmonyKeyTest {
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        // Clearing first keeps packets left from an earlier test out of this game. The client-side
        // pending packets are then processed before the player is taken.
        PacketQueue.clear();
        game = StandInModLoader.startSingleplayer("MovedParts");
        PacketQueue.processPending(net.minecraftforge.fml.LogicalSide.CLIENT);
        player = game.player();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private JujutsucraftModVariables.PlayerVariables vars() {
        // Returns null when the capability is absent, so a test would then fail with a
        // NullPointerException rather than an assertion.
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    private static String last(List<Component> messages) {
        // Throws when no message has been sent; the newest message is the last element.
        return messages.get(messages.size() - 1).getString();
    }

    @Test
    void sneakHitBoostsOnlyHisOwnCurseUntilEnergyRunsShort() {
        vars().PlayerCurseTechnique = 18; // Geto: expansion defaults on
        vars().PlayerCursePower = 1500;
        player.m_20260_(true);
        player.m_21051_(Attributes.f_22281_).m_22100_(10.0);
        Mob curse = JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get().m_20615_(game.level());
        // Tagging the player's UUID as owner is what makes this spirit his own. The wild spirit
        // below has no such tag.
        curse.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        game.level().m_7967_(curse);
        double maxHp = curse.m_21233_();
        double armor = curse.m_21051_(Attributes.f_22284_).m_22115_();

        LivingAttackEvent hit = new LivingAttackEvent(curse, player.m_269291_().m_269075_(player), 1.0F);
        assertTrue(MinecraftForge.EVENT_BUS.post(hit), "the boost cancels the hit");
        assertEquals(maxHp + 80.0, curse.m_21233_(), 1e-6);
        assertEquals(1, curse.m_21124_(MobEffects.f_19600_).m_19564_());
        assertEquals(armor + 1.0, curse.m_21051_(Attributes.f_22284_).m_22115_(), 1e-6);
        assertEquals(1, curse.getPersistentData().m_128451_("rjjk_geto_boost_count"));
        // Power fell from 1500 to 500, so one boost cost 1000. It also added 80 max health, 1
        // armor and an effect at amplifier 1.
        assertEquals(500.0, vars().PlayerCursePower, 1e-6);

        // With only 500 power left the hit is still cancelled. Only the no-power message appears,
        // and the curse keeps the health and count from the first boost.
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(curse, player.m_269291_().m_269075_(player), 1.0F)));
        assertEquals("message.rjjk.geto_boost_no_power", last(player.getActionBarMessages()));
        assertEquals(maxHp + 80.0, curse.m_21233_(), 1e-6);
        assertEquals(1, curse.getPersistentData().m_128451_("rjjk_geto_boost_count"));

        Mob wild = JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get().m_20615_(game.level());
        game.level().m_7967_(wild);
        // Without the owner tag the event is not cancelled and no boost count is written.
        assertFalse(MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(wild, player.m_269291_().m_269075_(player), 1.0F)),
                "a sneak-hit on a curse that is not his own lands");
        assertEquals(0, wild.getPersistentData().m_128451_("rjjk_geto_boost_count"));
    }

    @Test
    void chaosHarmonyKeyIsRegisteredAndHReachesTheHandler() {
        KeyMapping toggle = ChaosHarmonyKeybinds.TOGGLE_PSEUDO_CREATIVE.get();
        assertTrue(StandInModLoader.load().keyMappings.contains(toggle));
        vars().PlayerCurseTechnique = 113; // Maruru
        // Technique 113 and grade 2 set up the player the handler expects before the key press.
        player.getPersistentData().m_128405_(RewardManager.GRADE_KEY, 2);

        toggle.press();
        toggle.release();
        // The flag is checked only after an end-phase client tick is posted, which is where the
        // press reaches the handler.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertTrue(player.getPersistentData().m_128471_(ChaosHarmonyHandler.PSEUDO_CREATIVE_KEY));
        assertTrue(player.m_150110_().f_35936_, "pseudo-creative lets the player fly");
        // m_90859_ returns false after the tick has handled the single press and release.
        assertFalse(toggle.m_90859_());
    }
}
