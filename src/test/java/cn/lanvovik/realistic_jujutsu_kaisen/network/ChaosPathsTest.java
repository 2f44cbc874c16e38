/*
 * Drives the Chaos skills from server to client and back, with one singleplayer game per test. A
 * skill starts through a handler's handleMaruSkill with a skill id, or through a
 * ChaosHarmonyPacket sent over NetworkHandler.CHANNEL. The screen that opens on the client is then
 * clicked, typed into or pressed, and the server's answer is checked in system messages, the
 * inventory, persistent data or attributes. KeyPathsTest.flush follows each step that makes the
 * server send, so the client handles those packets before the next assertion. Every test begins
 * with technique 113, grade 2 and both the world-tuning and chaos-evolution flags set, and one
 * test clears world tuning to see the refusal.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosBlockSelectScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosHarmonyTeleportScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosLawScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosTransfigScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosEvolutionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosHarmonyHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager;
import cn.lanvovik.realistic_jujutsu_kaisen.event.WorldTuningHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Chaos skills open their screens from the server, and the screens answer the server.
 * The skills start where MixinMaruSkillProcedure hands them over (handleMaruSkill with the skill id), or through
 * ChaosHarmonyPacket, which the live tree registers but never sends.
 */
class ChaosPathsTest {
    /**
     * A new game per test; stop ends it after the screen is cleared.
     */
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;
    /**
     * The client of this game, whose current screen the tests read and click.
     */
    private Minecraft client;

    @BeforeEach
    void start() {
        PacketQueue.clear(); // packets still in flight from an earlier game are dropped with its connection
        game = StandInModLoader.startSingleplayer("Chaos");
        KeyPathsTest.flush(); // the client handles the login packets (possession and expansion state)
        player = game.player();
        client = game.client();
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> vars.PlayerCurseTechnique = 113); // Maruru
        // Grade and both flags are set for every test;
        // idleTransfigurationIsRefusedWithoutWorldTuning clears the world-tuning flag on its own.
        player.getPersistentData().m_128405_(RewardManager.GRADE_KEY, 2);
        player.getPersistentData().m_128379_(WorldTuningHandler.ACTIVE_KEY, true);
        player.getPersistentData().m_128379_(ChaosEvolutionHandler.ACTIVE_KEY, true);
    }

    @AfterEach
    void stop() {
        // Passing null leaves no screen open when the game stops.
        client.m_91152_(null);
        game.stop();
    }

    /** Draws the screen with the mouse at (x, y), so list rows know they are hovered, then clicks there. */
    private void clickAt(int x, int y) {
        Screen screen = client.f_91080_;
        // Drawing first is needed because list rows decide hover from the last draw, as the doc
        // comment says; without it the click could miss the row.
        screen.m_88315_(new GuiGraphics(), x, y, 0);
        // The test fails here if nothing on the screen takes a click at that point.
        assertTrue(screen.m_6375_(x, y, 0));
        // The click's packet is answered by the server, and flush lets the client handle that
        // answer.
        KeyPathsTest.flush();
    }

    /**
     * Matches the visible label text exactly and takes the first match; a missing label fails the
     * test at the lookup itself.
     */
    private Button button(String label) {
        for (GuiEventListener child : client.f_91080_.m_6702_()) {
            if (child instanceof Button b && b.m_6035_().getString().equals(label)) return b;
        }
        throw new AssertionError("no button " + label);
    }

    private int midX() {
        // Half of the window width value, used as x for rows centred across the screen.
        return client.m_91268_().m_85445_() / 2;
    }

    @Test
    void harmonyTeleportScreenSendsTheChosenDimension() {
        ChaosHarmonyHandler.handleMaruSkill(player, 11316); // Harmony slot 16: teleport
        KeyPathsTest.flush();
        assertInstanceOf(ChaosHarmonyTeleportScreen.class, client.f_91080_);
        clickAt(midX(), 54); // the first dimension row
        // With no mob in sight the server replies by naming the dimension it got, so the message
        // proves the clicked row's dimension reached it.
        assertEquals("[混沌调和] minecraft:overworld 视线内没有可传送的非玩家生物",
                KeyPathsTest.last(player.getSystemMessages()));
    }

    @Test
    void matterEvolutionScreenGivesTheChosenItem() {
        ChaosEvolutionHandler.handleMaruSkill(player, 11323); // Evolution slot 23: matter evolution (give mode)
        KeyPathsTest.flush();
        Screen screen = assertInstanceOf(ChaosBlockSelectScreen.class, client.f_91080_);
        ((EditBox) screen.m_6702_().get(0)).m_94144_("memory_crystal");
        clickAt(midX(), 100); // the only row left
        // The screen closes once a row is picked, before the item check.
        assertNull(client.f_91080_);
        // The chosen item is expected in inventory slot 0, the first one.
        assertTrue(player.m_150109_().m_8020_(0).m_150930_(ModItems.MEMORY_CRYSTAL.get()));
    }

    @Test
    void chaosLawScreenTogglesARuleAndShowsTheServerMask() {
        player.m_20260_(true); // sneaking opens the rule screen
        ChaosEvolutionHandler.handleMaruSkill(player, 11328); // Evolution slot 28: chaos law
        KeyPathsTest.flush();
        assertInstanceOf(ChaosLawScreen.class, client.f_91080_);
        ((Button) client.f_91080_.m_6702_().get(2)).onPress();
        KeyPathsTest.flush();
        // The stored mask reads 4, which is a single bit set.
        assertEquals(4, player.getPersistentData().m_128451_("rjjk_chaos_law_rules"));
        MutableComponent label = (MutableComponent) ((Button) client.f_91080_.m_6702_().get(2)).m_6035_();
        // The label is rebuilt from the mask the server sent, and its second translation argument
        // reads as the on-state key.
        assertEquals("screen.realistic_jujutsu_kaisen.chaos_law.on", ((Component) label.translationArgs()[1]).getString());
    }

    @Test
    void stasisStateReachesTheClientAndIsLiftedAgain() {
        ChaosEvolutionHandler.handleMaruSkill(player, 11327); // Evolution slot 27: stasis
        KeyPathsTest.flush();
        // The first use turns stasis on, and the client sees it after flush.
        assertTrue(ChaosEvolutionHandler.isStasisActive());
        // Removing the cooldown effect the first use left lets the second use go through and lift
        // stasis again.
        player.m_21195_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME.get());
        ChaosEvolutionHandler.handleMaruSkill(player, 11327);
        KeyPathsTest.flush();
        assertFalse(ChaosEvolutionHandler.isStasisActive());
    }

    @Test
    void idleTransfigurationEditorAppliesTheEditedAttribute() {
        NetworkHandler.CHANNEL.sendToServer(new ChaosHarmonyPacket(4)); // Harmony action 4, no target in sight: self
        KeyPathsTest.flush();
        assertInstanceOf(ChaosTransfigScreen.class, client.f_91080_);
        button("+").onPress(); // max health, by the default step 0.1
        button("应用").onPress();
        // Worked number: the default max health of 20 plus one step of 0.1 gives 20.1 after
        // applying.
        assertEquals(20.1, player.m_21233_(), 1e-5);
    }

    @Test
    void idleTransfigurationIsRefusedWithoutWorldTuning() {
        player.getPersistentData().m_128379_(WorldTuningHandler.ACTIVE_KEY, false);
        NetworkHandler.CHANNEL.sendToServer(new ChaosHarmonyPacket(4));
        KeyPathsTest.flush();
        // No editor opens when the flag is false.
        assertNull(client.f_91080_);
        // Comparing the whole list shows the refusal is the only system message sent.
        assertEquals(List.of("[混沌调和:无为转变] 需要先吃下世界调律石才能使用这个技能。"),
                player.getSystemMessages().stream().map(c -> c.getString()).toList());
    }
}
