/*
 * Runs a singleplayer game from StandInModLoader and checks that screen buttons and item uses
 * reach the server handler, and that the server's answer reaches the client. Each test calls start
 * with its own player name first. It then opens a screen through a keybind, an item use or a
 * server send, and presses that screen's buttons by index. KeyPathsTest.flush hands the queued
 * packets to the server and back. Assertions read the player's server-side data, game rules and
 * messages, the client's current screen, and the titles StoryTitleOverlay draws into a recording
 * GuiGraphics.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.client.AdvancedAutomationScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.AutomationKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.ChallengeModeSelectScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.ChapterSelectScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.CurtainKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.CurtainSettingsScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.MemoryModeSelectScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.StoryTitleOverlay;
import cn.lanvovik.realistic_jujutsu_kaisen.client.VillainModeSelectScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.WarSideSelectScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.event.AutomationHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.CurtainHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.StoryModeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Buttons pressed on open screens and items used reach the server handler, and its answer the client. */
class ScreenPathsTest {
    /**
     * Set by start and used by stop after every test.
     */
    private StandInModLoader.Singleplayer game;
    /**
     * The server side of the test's one player; assertions read its persistent data, messages and
     * level.
     */
    private ServerPlayer player;
    /**
     * The client whose current screen, f_91080_, the helpers read, press and render.
     */
    private Minecraft client;

    /** Each test has its own player, since the story, war and challenge sessions are kept per player. */
    private void start(String name) {
        PacketQueue.clear(); // packets still in flight from an earlier game are dropped with its connection
        game = StandInModLoader.startSingleplayer(name);
        KeyPathsTest.flush(); // the client handles the login packets (possession and expansion state)
        player = game.player();
        client = game.client();
    }

    /**
     * Runs after every test, so every test must call start before anything else.
     */
    @AfterEach
    void stop() {
        client.m_91152_(null);
        game.stop();
    }

    /**
     * Presses the child at the given index of the open screen and flushes the packets. It returns
     * whichever screen is open afterwards: null means the screen closed, and another type means
     * the answer opened a new screen. Indexes follow the order in which each screen adds its
     * widgets, so reordering a screen's buttons changes what these tests press.
     */
    private Screen press(int button) {
        Screen screen = client.f_91080_;
        ((Button) screen.m_6702_().get(button)).onPress();
        // The button's packet and any reply are handled only here, so the screen read next already
        // reflects both.
        KeyPathsTest.flush();
        return client.f_91080_;
    }

    /**
     * Flushes first, so a title the server sent has reached the client. It then renders the
     * overlay once into a new GuiGraphics and returns the drawn strings in order. An empty list
     * means no title is shown.
     */
    private List<String> titleShown() {
        KeyPathsTest.flush();
        GuiGraphics g = new GuiGraphics();
        StoryTitleOverlay.onRenderGui(new RenderGuiEvent.Post(client.m_91268_(), g, 0));
        return g.texts().stream().map(GuiGraphics.Text::text).toList();
    }

    /**
     * Text of the newest message; it throws on an empty list, so use it only where a message is
     * expected.
     */
    private static String last(List<Component> messages) {
        return messages.get(messages.size() - 1).getString();
    }

    /**
     * Puts a memory crystal in the client player's main hand and uses it. The mode screen opens
     * without a flush, as memoryCrystalStoryButtonListsTheChaptersAndForceEnds shows. Its buttons
     * as used here are 0 story, 1 villain route and 2 challenges.
     */
    private void useMemoryCrystal() {
        client.f_91074_.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MEMORY_CRYSTAL.get()));
        ModItems.MEMORY_CRYSTAL.get().m_7203_(client.f_91073_, client.f_91074_, InteractionHand.MAIN_HAND);
    }

    @Test
    void curtainSettingsScreenSavesClampedRadiusAndMobToggle() {
        start("Curtain");
        // Button indexes on this screen as used below: 0 mob toggle, 3 radius up, 4 Save.
        KeyPathsTest.click(CurtainKeybinds.SETTINGS.get());
        assertInstanceOf(CurtainSettingsScreen.class, client.f_91080_);
        press(0); // mob spawning: on -> off
        for (int i = 0; i < 12; i++) press(3); // + from 20, stops at 70
        assertNull(press(4)); // Save closes the screen
        // Both values are read from the server, so this checks what Save sent and not only the
        // screen's own state.
        assertEquals(70.0, CurtainHandler.getRadius(player));
        assertFalse(CurtainHandler.isMobSpawnOn(player));
    }

    @Test
    void abilityCurtainItemOpensTheSettingsWithTheServerValues() {
        start("CurtainItem");
        // The values are set on the server before the item use, so the radius label can only come
        // from the server's reply.
        CurtainHandler.setSettings(player, 35, true);
        client.f_91074_.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ABILITY_CURTAIN.get()));
        ModItems.ABILITY_CURTAIN.get().m_7203_(client.f_91073_, client.f_91074_, InteractionHand.MAIN_HAND);
        KeyPathsTest.flush();
        Screen screen = assertInstanceOf(CurtainSettingsScreen.class, client.f_91080_);
        // Child 2 is the radius label; getString gives the raw translation key here, followed by
        // the radius the server sent.
        assertEquals("screen.realistic_jujutsu_kaisen.curtain.radius: 35",
                ((Button) screen.m_6702_().get(2)).m_6035_().getString());
    }

    @Test
    void villainRouteScreenStartsTheChosenChapter() {
        start("Villain");
        useMemoryCrystal();
        assertInstanceOf(VillainModeSelectScreen.class, press(1));
        assertNull(press(0)); // exchange event, chapter 1
        assertTrue(player.m_9236_().m_6188_().m_83500_(player.m_6302_()).m_5758_().startsWith("rjjk_villain_"));
        assertEquals(List.of("-交流会-"), titleShown());
    }

    @Test
    void warSideScreenStartsTheWar() {
        start("War");
        useMemoryCrystal();
        // Challenge buttons as used in these tests: 0 night parade, 1 war side choice, 2 broken
        // world.
        assertInstanceOf(ChallengeModeSelectScreen.class, press(2));
        assertInstanceOf(WarSideSelectScreen.class, press(1));
        assertNull(press(1)); // the cursed spirit side
        // The expected name is the side prefix plus the first 8 characters of the player's
        // m_20148_ value as a string; one that prints as 1a2b3c4d-... gives
        // rjjk_war_spirit_1a2b3c4d.
        String team = "rjjk_war_spirit_" + player.m_20148_().toString().substring(0, 8);
        assertTrue(player.m_9236_().m_6188_().m_83489_(team) != null);
        assertEquals(List.of("-绝望战争（咒灵方）-"), titleShown());
    }

    @Test
    void chapterStartBeginsTheStoryAndShowsItsTitle() {
        start("Chapter");
        // Sending the chapter list from the server opens ChapterSelectScreen after the flush, with
        // no item used.
        StoryModeHandler.sendChapterList(player);
        KeyPathsTest.flush();
        ChapterSelectScreen screen = assertInstanceOf(ChapterSelectScreen.class, client.f_91080_);
        // The click picks its row from the last render's hover, so the render happens first at the
        // same point, x at half the gui width and y 50.
        screen.m_88315_(new GuiGraphics(), client.m_91268_().m_85445_() / 2, 50, 0); // hover the first row
        assertTrue(screen.m_6375_(client.m_91268_().m_85445_() / 2, 50, 0));
        // Checked before any flush; titleShown flushes next so the title packet arrives.
        assertTrue(StoryModeHandler.isStoryActive(player));
        assertEquals(List.of("-序章-"), titleShown());
    }

    @Test
    void memoryCrystalStoryButtonListsTheChaptersAndForceEnds() {
        start("Memory");
        useMemoryCrystal();
        assertInstanceOf(MemoryModeSelectScreen.class, client.f_91080_);
        press(0);
        assertInstanceOf(ChapterSelectScreen.class, client.f_91080_);
        // Marks a story as running in persistent data directly, so the force-end button has a
        // story to end.
        player.getPersistentData().m_128379_("rjjk_story_active", true);
        assertNull(press(1)); // force end (after the chapter list)
        assertFalse(StoryModeHandler.isStoryActive(player));
        // Compared as the raw translation key.
        assertEquals("message.rjjk.story_force_ended", last(player.getClientMessages()));
    }

    @Test
    void challengeScreenStartsNightParadeAndBrokenWorld() {
        start("Parade");
        useMemoryCrystal();
        press(2);
        assertNull(press(0)); // night parade
        // Starting the night parade leaves the game rule f_46134_ off on the player's level.
        assertFalse(player.m_284548_().m_46469_().m_46207_(GameRules.f_46134_));
        assertEquals(List.of("咒术回战正传-百鬼夜行"), titleShown());
        // The first start closed the screen, so the crystal is used again; titleShown then lists
        // only the broken world title.
        useMemoryCrystal();
        press(2);
        assertNull(press(2)); // broken world
        assertEquals(List.of("崩坏的世界-咒灵历10年"), titleShown());
    }

    @Test
    void automationScreenTogglesAndShowsTheServerState() {
        start("Automation");
        // A whole client tick as the game posts it (the new key handler is on the bus).
        KeyPathsTest.fresh(AutomationKeybinds.OPEN.get()).press();
        // Runs one client tick, in which the freshly pressed key reaches the key handler; the
        // flush after it brings the server's answer that opens the screen.
        client.m_91398_();
        KeyPathsTest.flush();
        Screen screen = assertInstanceOf(AdvancedAutomationScreen.class, client.f_91080_);
        press(2); // auto extension on
        assertTrue(player.getPersistentData().m_128471_(AutomationHandler.EXT_KEY));
        // After the accepted toggle, f_93623_ on button 2 reads false.
        assertFalse(((Button) screen.m_6702_().get(2)).f_93623_);
        press(0); // auto reverse on is refused without the high grade
        assertFalse(AutomationHandler.isEnabled(player, 0));
        assertEquals("jujutsu.message.rjjk_auto_reverse_locked", last(player.getActionBarMessages()));
        // The refused toggle leaves button 0 with f_93623_ true, unlike the accepted one on button
        // 2.
        assertTrue(((Button) screen.m_6702_().get(0)).f_93623_);
    }
}
