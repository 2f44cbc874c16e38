package cn.lanvovik.realistic_jujutsu_kaisen.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanvovik.realistic_jujutsu_kaisen.client.BlackFlashAwakeningHud;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Paths the server starts (an effect) or whose client start cannot run here. */
class ServerPathsTest {
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;
    private ServerLevel level;
    private Minecraft client;

    @BeforeEach
    void start() {
        PacketQueue.clear(); // packets still in flight from an earlier game are dropped with its connection
        game = StandInModLoader.startSingleplayer("Server");
        KeyPathsTest.flush(); // the client handles the login packets (possession and expansion state)
        player = game.player();
        level = game.level();
        client = game.client();
    }

    @AfterEach
    void stop() {
        client.m_91152_(null);
        game.stop();
    }

    private JujutsucraftModVariables.PlayerVariables vars() {
        // Null when the player has no such capability; a test calling vars() then fails with a
        // NullPointerException.
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /** The key handler reads the mouse through GLFW (native), so the test sends what it would send. */
    @Test
    void quickTaijutsuCastsByMaskUnderTheRuleAndCooldown() {
        vars().PlayerCurseTechnique = 2;
        // Sent first with the rule still off, to show that the packet alone changes nothing.
        NetworkHandler.CHANNEL.sendToServer(new QuickTaijutsuPacket(3));
        assertEquals(0.0, player.getPersistentData().m_128459_("skill")); // the game rule is off by default
        level.m_46469_().m_46170_(JJKRGameRules.QUICK_TAIJUTSU).m_46246_(true, game.server());
        NetworkHandler.CHANNEL.sendToServer(new QuickTaijutsuPacket(3));
        assertEquals(202.0, player.getPersistentData().m_128459_("skill"));
        assertTrue(player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
        // The effect and skill are cleared so that the next packet's result shows only what that
        // packet did.
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        player.getPersistentData().m_128347_("skill", 0);
        NetworkHandler.CHANNEL.sendToServer(new QuickTaijutsuPacket(2));
        assertEquals(0.0, player.getPersistentData().m_128459_("skill")); // within the 3-tick cooldown
        // Three ticks end the cooldown; with fewer, the next packet is still ignored.
        for (int i = 0; i < 3; i++) game.server().tickServer();
        NetworkHandler.CHANNEL.sendToServer(new QuickTaijutsuPacket(2));
        assertEquals(201.0, player.getPersistentData().m_128459_("skill"));
    }

    @Test
    void blackFlashStackReachesTheHud() {
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 6000, 0)); // a Black Flash lands
        // The stack is set as soon as the effect is added, before any tick.
        assertEquals(1, player.getPersistentData().m_128451_("rjjk_bf_stack"));
        game.server().tickServer(); // the stack timer counts down: 299 of 300
        // Delivers the stack update to the client before the HUD renders.
        KeyPathsTest.flush();
        // This GuiGraphics records its fills, so the bar width can be checked.
        GuiGraphics g = new GuiGraphics();
        BlackFlashAwakeningHud.onRenderGui(new RenderGuiEvent.Post(client.m_91268_(), g, 0));
        assertTrue(g.fills().stream().anyMatch(f -> f.x2() - f.x1() == 159)); // 160 px * 299 / 300
    }
}
