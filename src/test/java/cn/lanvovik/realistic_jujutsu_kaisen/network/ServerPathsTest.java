package cn.lanvovik.realistic_jujutsu_kaisen.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanvovik.realistic_jujutsu_kaisen.client.KashimoShojoDialogueScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.KashimoShojoStatusScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.OkkotsuCopyScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.BlackFlashAwakeningHud;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.KashimoShojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueExpansionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 4: paths the server starts (a hit, an interaction, an effect) or whose client start cannot run here. */
class ServerPathsTest {
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;
    private ServerLevel level;
    private Minecraft client;

    @BeforeEach
    void start() {
        PacketQueue.clear(); // packets still in flight from an earlier game are dropped with its connection
        game = StandInModLoader.startSingleplayer("I4Server");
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
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    private void clickAt(int x, int y) {
        client.f_91080_.m_88315_(new GuiGraphics(), x, y, 0);
        assertTrue(client.f_91080_.m_6375_(x, y, 0));
        KeyPathsTest.flush();
    }

    /** The key handler reads the mouse through GLFW (native), so the test sends what it would send. */
    @Test
    void quickTaijutsuCastsByMaskUnderTheRuleAndCooldown() {
        vars().PlayerCurseTechnique = 2;
        NetworkHandler.CHANNEL.sendToServer(new QuickTaijutsuPacket(3));
        assertEquals(0.0, player.getPersistentData().m_128459_("skill")); // the game rule is off by default
        level.m_46469_().m_46170_(JJKRGameRules.QUICK_TAIJUTSU).m_46246_(true, game.server());
        NetworkHandler.CHANNEL.sendToServer(new QuickTaijutsuPacket(3));
        assertEquals(202.0, player.getPersistentData().m_128459_("skill"));
        assertTrue(player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        player.getPersistentData().m_128347_("skill", 0);
        NetworkHandler.CHANNEL.sendToServer(new QuickTaijutsuPacket(2));
        assertEquals(0.0, player.getPersistentData().m_128459_("skill")); // within the 3-tick cooldown
        for (int i = 0; i < 3; i++) game.server().tickServer();
        NetworkHandler.CHANNEL.sendToServer(new QuickTaijutsuPacket(2));
        assertEquals(201.0, player.getPersistentData().m_128459_("skill"));
    }

    @Test
    void rightClickOnRikaOpensTheCopyMenuWhosePickCopies() {
        vars().PlayerCurseTechnique = 5;
        player.getPersistentData().m_128379_(TechniqueExpansionHandler.EXPANSION_KEY, true);
        Rika2Entity rika = JujutsucraftModEntities.RIKA_2.get().m_20615_(level);
        level.m_7967_(rika);
        PlayerInteractEvent.EntityInteract interact = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, rika);
        MinecraftForge.EVENT_BUS.post(interact);
        assertTrue(interact.isCanceled());
        KeyPathsTest.flush();
        assertInstanceOf(OkkotsuCopyScreen.class, client.f_91080_);
        clickAt(client.m_91268_().m_85445_() / 2, 78); // second row: Gojo (2)
        assertNull(client.f_91080_);
        assertEquals(2.0, vars().PlayerCurseTechnique);
        assertEquals(2.0, player.getPersistentData().m_128459_("rjjk_okkotsu_copy_active"));
        assertEquals("message.rjjk.okkotsu_copy_ok", KeyPathsTest.last(player.getActionBarMessages()));
    }

    @Test
    void lethalHitOnKashimoOffersTamingAndThePetsAmberCanBeToggled() {
        KashimoShojoEntity shojo = new KashimoShojoEntity(ModEntities.KASHIMO_SHOJO.get(), level);
        shojo.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        level.m_7967_(shojo);
        shojo.m_6469_(player.m_269291_().m_269075_(player), 100000f);
        assertEquals(1.0f, shojo.m_21223_());
        KeyPathsTest.flush();
        assertInstanceOf(KashimoShojoDialogueScreen.class, client.f_91080_);
        ((Button) client.f_91080_.m_6702_().get(1)).onPress(); // "follow me"
        assertTrue(shojo.m_213877_());
        KashimoShojoEntity pet = java.util.stream.StreamSupport.stream(level.m_8583_().spliterator(), false)
                .filter(e -> e instanceof KashimoShojoEntity k && k.isShojoPet()).map(e -> (KashimoShojoEntity) e)
                .findFirst().orElseThrow();
        assertEquals(player.m_20148_(), pet.getShojoOwner());

        player.m_20260_(true);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, pet));
        KeyPathsTest.flush();
        assertInstanceOf(KashimoShojoStatusScreen.class, client.f_91080_);
        boolean before = pet.isAmberHostileEnabled();
        ((Button) client.f_91080_.m_6702_().get(0)).onPress(); // amber button
        assertEquals(!before, pet.isAmberHostileEnabled());
    }

    @Test
    void blackFlashStackReachesTheHud() {
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 6000, 0)); // a Black Flash lands
        assertEquals(1, player.getPersistentData().m_128451_("rjjk_bf_stack"));
        game.server().tickServer(); // the stack timer counts down: 299 of 300
        KeyPathsTest.flush();
        GuiGraphics g = new GuiGraphics();
        BlackFlashAwakeningHud.onRenderGui(new RenderGuiEvent.Post(client.m_91268_(), g, 0));
        assertTrue(g.fills().stream().anyMatch(f -> f.x2() - f.x1() == 159)); // 160 px * 299 / 300
    }
}
