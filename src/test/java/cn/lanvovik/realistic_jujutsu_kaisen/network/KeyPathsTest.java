/*
 * Drives the mod's keybindings through a started singleplayer game. A KeyMapping is pressed and
 * released, and then a client-tick END event is posted on the Forge bus, so the client key
 * handlers see the press and send packets on the channel. The server handles those packets, and
 * flush lets the client handle the replies. Each test checks the server side, such as persistent
 * data, effects, game mode, equipment and messages, and where state is synced it also checks the
 * client state classes. ChaosPathsTest and DialoguePathTest call flush and last from here, so
 * changing those helpers affects them too.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.client.BipolarTechniqueKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosMimicKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosMimicScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.FushiguroShikigamiKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.IncarnationTransformKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.BindingKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.BindingWheelScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.CursedOutputKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.CurtainKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.CurtainSettingsScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.MeltdownRepairKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.SukunaPossessionClientState;
import cn.lanvovik.realistic_jujutsu_kaisen.client.SukunaPossessionKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.TechniqueAccessClientState;
import cn.lanvovik.realistic_jujutsu_kaisen.client.TechniqueAccessHud;
import cn.lanvovik.realistic_jujutsu_kaisen.client.TechniqueAccessKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.client.TechniqueExpansionClientState;
import cn.lanvovik.realistic_jujutsu_kaisen.client.TechniqueExpansionKeybinds;
import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosEvolutionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosMimicHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SukunaPossessionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueExpansionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A key pressed and a client tick reach the server handler through the channel, and the answer the client. */
class KeyPathsTest {
    /**
     * A new game per test; stop clears its screen before ending it.
     */
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        PacketQueue.clear(); // packets still in flight from an earlier game are dropped with its connection
        game = StandInModLoader.startSingleplayer("Keys");
        flush(); // the client handles the login packets (possession and expansion state)
        player = game.player();
    }

    @AfterEach
    void stop() {
        // Passing null leaves no screen open when the game stops.
        game.client().m_91152_(null);
        game.stop();
    }

    /** The client tick's END phase, posted on the Forge bus as the game does: every client-tick handler gets it. */
    static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** The key with no clicks left over from elsewhere. */
    static KeyMapping fresh(KeyMapping key) {
        while (key.m_90859_()) key.release();
        // The loop releases once for each click still reported; this last release also covers the
        // case where the loop never ran, so the key is always up on return.
        key.release();
        return key;
    }

    static void click(KeyMapping key) {
        // One press and one release before the tick leave a single click for the handler while the
        // key is no longer held.
        fresh(key).press();
        key.release();
        tick();
        // Brings the server's answer to the client, so client state and screens can be checked
        // right after.
        flush();
    }

    /** The client handles the packets the server sent meanwhile, as at the start of its next tick. */
    static void flush() {
        // Only client-side pending packets are handled here.
        PacketQueue.processPending(LogicalSide.CLIENT);
    }

    static String last(List<Component> messages) {
        // Takes the newest message; an empty list makes get throw IndexOutOfBoundsException, which
        // fails the test.
        return messages.get(messages.size() - 1).getString();
    }

    JujutsucraftModVariables.PlayerVariables vars() {
        // The capability's variables, or null when the player has none.
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    @Test
    void cursedOutputKeysStepByFiveWithinOneToHundred() {
        KeyMapping down = fresh(CursedOutputKeybinds.DECREASE.get());
        down.press();
        // Two presses counted in one tick: from 100, two steps of 5 give 90.
        down.press();
        tick();
        assertEquals(90, player.getPersistentData().m_128451_("rjjk_cursed_output"));
        assertEquals("message.rjjk.cursed_output", last(player.getActionBarMessages()));
        KeyMapping up = fresh(CursedOutputKeybinds.INCREASE.get());
        // Three steps up from 90 would reach 105, but the value stops at 100, the top of the
        // range.
        for (int i = 0; i < 3; i++) up.press();
        tick();
        assertEquals(100, player.getPersistentData().m_128451_("rjjk_cursed_output"));
    }

    @Test
    void bindingWheelNumberKeySendsTheVow() {
        click(BindingKeybinds.BINDING.get());
        BindingWheelScreen wheel = assertInstanceOf(BindingWheelScreen.class, game.client().f_91080_);
        assertTrue(wheel.m_7933_(49, 0, 0)); // '1': public declaration
        assertNull(game.client().f_91080_);
        // The vow's first effect is at amplifier 0, with the second effect alongside it.
        assertEquals(0, player.m_21124_(MobEffects.f_19600_).m_19564_());
        assertTrue(player.m_21023_(MobEffects.f_19619_));
        assertEquals("message.rjjk.binding_success", last(player.getActionBarMessages()));
    }

    @Test
    void bindingIsRefusedDuringStoryMode() {
        player.getPersistentData().m_128379_("rjjk_story_active", true);
        click(BindingKeybinds.BINDING.get());
        // Assumes the wheel opened anyway; the refusal happens on the server when the vow arrives.
        game.client().f_91080_.m_7933_(49, 0, 0);
        assertFalse(player.m_21023_(MobEffects.f_19600_));
        assertFalse(player.getPersistentData().m_128471_("rjjk_binding_public_used"));
        assertEquals("message.rjjk.binding_in_story", last(player.getActionBarMessages()));
    }

    @Test
    void techniqueAccessMouseKeysSendAllFourModes() {
        // The hold counters are static client state, so values left from an earlier test are
        // cleared first.
        TechniqueAccessClientState.resetDomainHold();
        TechniqueAccessClientState.resetPassiveHold();
        player.m_143403_(GameType.CREATIVE);
        // Technique 2: its passive press gives skill 205 and the infinity message, checked below.
        vars().PlayerCurseTechnique = 2;
        KeyMapping domain = fresh(TechniqueAccessKeybinds.DOMAIN.get());
        domain.press();
        tick(); // mode 1: quick domain
        assertTrue(player.getPersistentData().m_128471_("rjjk_quick_domain_press_z"));
        assertTrue(TechniqueAccessClientState.domainCharging);
        GuiGraphics g = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(game.client().m_91268_(), g, 0));
        // The third fill drawn is the charge bar: 140 px / 20 ticks = 7 px for one tick.
        assertEquals(7, g.fills().get(2).x2() - g.fills().get(2).x1()); // 1 of 20 ticks of a 140 px bar
        domain.release();
        tick(); // mode 3: released early, cancel
        assertFalse(player.getPersistentData().m_128441_("rjjk_quick_domain_press_z"));
        // Releasing early also resets the client hold count.
        assertEquals(0, TechniqueAccessClientState.domainHoldTicks);

        click(TechniqueAccessKeybinds.PASSIVE.get()); // mode 0
        assertEquals(205.0, player.getPersistentData().m_128459_("skill"));
        assertEquals("jujutsu.technique.infinity", last(player.getActionBarMessages()));
        // The effect and skill left by the first passive use are cleared, so the held press below
        // is judged alone.
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        player.getPersistentData().m_128347_("skill", 0);
        // Technique 9, whose held passive gives skill 915.
        vars().PlayerCurseTechnique = 9;
        KeyMapping passive = fresh(TechniqueAccessKeybinds.PASSIVE.get());
        passive.press();
        // Ten ticks with the key down make it a hold; the release tick then sends the held mode.
        for (int i = 0; i < 10; i++) tick(); // mode 2: held
        passive.release();
        tick();
        assertEquals(915.0, player.getPersistentData().m_128459_("skill"));
    }

    @Test
    void sukunaPossessionKeyTogglesBodyAndClientLock() {
        // 1000 ticks of the Sukuna effect, not ambient and not visible, which the possession key
        // needs.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 1000, 0, false, false));
        click(SukunaPossessionKeybinds.POSSESS.get());
        assertTrue(player.getPersistentData().m_128471_(SukunaPossessionHandler.POSSESSED_KEY));
        assertEquals(GameType.SPECTATOR, player.f_8941_.m_9290_());
        assertTrue(SukunaPossessionClientState.possessed);
        // The second click undoes the first: the client lock lifts, the game mode goes back to
        // survival, and a cooldown effect follows.
        click(SukunaPossessionKeybinds.POSSESS.get());
        assertFalse(SukunaPossessionClientState.possessed);
        assertEquals(GameType.SURVIVAL, player.f_8941_.m_9290_());
        assertTrue(player.m_21023_(ModMobEffects.SUKUNA_COOLDOWN.get()));
    }

    @Test
    void techniqueExpansionKeyTogglesAndSyncsTheClient() {
        // One click sets the server flag and syncs it, so the client state reads enabled after
        // flush.
        click(TechniqueExpansionKeybinds.TOGGLE.get());
        assertTrue(player.getPersistentData().m_128471_(TechniqueExpansionHandler.EXPANSION_KEY));
        assertTrue(TechniqueExpansionClientState.enabled);
        assertEquals("message.rjjk.technique_expansion_on", last(player.getActionBarMessages()));
    }

    @Test
    void meltdownRepairNeedsTheKeyHeldFortyTicks() {
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 1000, 0, false, false));
        fresh(MeltdownRepairKeybinds.REPAIR.get());
        // A tick with the key up starts the count at 0, so the count below begins from a known
        // value.
        tick(); // key up: the hold count starts at 0
        MeltdownRepairKeybinds.REPAIR.get().press();
        // After 39 held ticks the repair has not yet happened.
        for (int i = 0; i < 39; i++) tick();
        assertTrue(player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
        // The 40th held tick completes the repair; the release after it comes too late to stop it.
        tick();
        MeltdownRepairKeybinds.REPAIR.get().release();
        assertFalse(player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
        // The repair leaves brain fatigue with a duration of 1600 ticks.
        assertEquals(1600, player.m_21124_(ModMobEffects.BRAIN_FATIGUE.get()).m_19557_());
    }

    @Test
    void curtainKeysToggleTheChantAndOpenTheSettings() {
        click(CurtainKeybinds.TOGGLE.get());
        // One toggle sets the curtain cast value to 60.
        assertEquals(60, player.getPersistentData().m_128451_("rjjk_curtain_cast"));
        click(CurtainKeybinds.SETTINGS.get());
        assertInstanceOf(CurtainSettingsScreen.class, game.client().f_91080_);
    }

    @Test
    void bipolarKeySwitchesTheTechnique() {
        // The flag lets the switch key act; the switch lands on technique 2 with a system message.
        player.getPersistentData().m_128379_("rjjk_bipolar_powered", true);
        click(BipolarTechniqueKeybinds.SWITCH_TECHNIQUE.get());
        assertEquals(2.0, vars().PlayerCurseTechnique);
        assertEquals("§b已切换为五条悟术式", last(player.getSystemMessages()));
    }

    @Test
    void chaosMimicKeyOpensTheScreenWhosePickMimics() {
        player.getPersistentData().m_128379_(ChaosEvolutionHandler.ACTIVE_KEY, true);
        click(ChaosMimicKeybinds.MIMIC.get());
        ChaosMimicScreen screen = assertInstanceOf(ChaosMimicScreen.class, game.client().f_91080_);
        ((Button) screen.m_6702_().get(0)).onPress();
        assertTrue(ChaosMimicHandler.isActive(player));
        assertTrue(last(player.getSystemMessages()).startsWith("§5[混沌:拟态] 已拟态为术式 "));
    }

    @Test
    void shikigamiKeyAsksForAnOwnedShikigami() {
        click(FushiguroShikigamiKeybinds.POSSESS.get());
        // With no shikigami owned, the key only replies with this action bar key.
        assertEquals("message.rjjk.shikigami_possess_no_shikigami", last(player.getActionBarMessages()));
    }

    @Test
    void incarnationKeyPutsOnSukunasBodyOncePerLife() {
        KeyMapping incarnate = IncarnationTransformKeybinds.INCARNATE.get();
        // Health 5 lets the later full-health check show that incarnating heals.
        player.m_21153_(5);
        click(incarnate);
        // Without the Sukuna effect the click does nothing, so the chest slot stays empty.
        assertTrue(player.m_6844_(EquipmentSlot.CHEST).m_41619_()); // no Sukuna's curse yet
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 1000, 0, false, false));
        // A uniform in the chest slot lets the test see it swapped for the body piece and moved
        // into the inventory.
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_CHESTPLATE.get()));
        click(incarnate);
        assertTrue(player.m_6844_(EquipmentSlot.CHEST).m_150930_(JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get()));
        assertTrue(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(JujutsucraftModItems.UNIFORM_NORMAL_CHESTPLATE.get())));
        // This flag stays set after incarnating and makes the third click below refuse.
        assertTrue(player.getPersistentData().m_128471_("rjjk_incarnated"));
        assertEquals(player.m_21233_(), player.m_21223_());

        // With the chest slot emptied, a further click must still put nothing on, and the action
        // bar says why.
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        click(incarnate);
        assertTrue(player.m_6844_(EquipmentSlot.CHEST).m_41619_());
        assertTrue(last(player.getActionBarMessages()).contains("死亡重生后"));
    }
}
