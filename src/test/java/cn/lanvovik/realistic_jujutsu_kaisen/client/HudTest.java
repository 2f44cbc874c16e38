package cn.lanvovik.realistic_jujutsu_kaisen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.network.StoryTitlePacket;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Fill;
import net.minecraft.client.gui.GuiGraphics.Text;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The HUDs draw on RenderGuiEvent.Post from the client state (window 427x240 gui-scaled).
 * Each frame is read back from the stand-in GuiGraphics.
 */
class HudTest {
    StandInModLoader.Singleplayer game;
    Minecraft client;
    LocalPlayer local;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("HudTest");
        client = game.client();
        local = client.f_91074_;
        // The HUD states are static and outlive a test, so they are cleared before and after each
        // one.
        clearHudState();
    }

    @AfterEach
    void stop() {
        clearHudState();
        client.m_91152_(null);
        game.stop();
    }

    private static void clearHudState() {
        TechniqueAccessClientState.resetDomainHold();
        SukunaPossessionClientState.possessed = false;
        // Max 1 rather than 0, and a 0 timer so the bar is not drawn.
        BlackFlashAwakeningHud.update(0, 0, 1, false);
        // An empty title with 0 ticks clears any title still showing.
        StoryTitleOverlay.handlePacket(new StoryTitlePacket("", 0));
    }

    /** One HUD frame as the game draws it: RenderGuiEvent.Post with a fresh GuiGraphics. */
    private GuiGraphics frame() {
        GuiGraphics g = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(client.m_91268_(), g, 0.0F));
        return g;
    }

    private static Text text(GuiGraphics g, String s) {
        return g.texts().stream().filter(t -> t.text().equals(s)).findFirst().orElse(null);
    }

    private static List<String> strings(GuiGraphics g) {
        return g.texts().stream().map(Text::text).toList();
    }

    private static Fill fill(int x1, int y1, int x2, int y2, int color) {
        // A plain fill has both colours the same; a fill with two different colours never equals
        // this.
        return new Fill(x1, y1, x2, y2, color, color);
    }

    /** The 140x8 bar at (143, 176) fills over 20 held ticks, labelled with the technique's domain. */
    @Test
    void techniqueAccessHudDrawsTheDomainHoldBar() {
        JujutsucraftModVariables.PlayerVariables vars =
                local.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // Technique 1 has a named domain.
        vars.PlayerCurseTechnique = 1;
        TechniqueAccessClientState.domainHoldTicks = 10;
        GuiGraphics g = frame();
        // 10 of 20 ticks fill half of 140, so the bar ends at 143 + 70 = 213.
        assertTrue(g.fills().contains(fill(143, 176, 213, 184, 0xFF7A2BC0)), g.fills().toString());
        Text label = text(g, "jujutsu.message.rjjk_domain_expand_named");
        // The label sits 12 above the bar.
        assertEquals(164, label.y());

        // With the domain already open the hold retracts it; a full hold brightens the bar.
        local.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200, 0), null);
        TechniqueAccessClientState.domainHoldTicks = 25;
        g = frame();
        // 25 ticks is over the 20 needed; the bar is capped at the full 140 wide (ends at 283).
        assertTrue(g.fills().contains(fill(143, 176, 283, 184, 0xFFFF6060)), g.fills().toString());
        assertTrue(strings(g).contains("jujutsu.message.rjjk_domain_cancel_named"));
        // A technique without a named domain gets the generic text.
        vars.PlayerCurseTechnique = 3;
        // Technique 3 has no named domain, so the text has no suffix.
        assertTrue(strings(frame()).contains("jujutsu.message.rjjk_domain_cancel"));

        TechniqueAccessClientState.domainHoldTicks = 0;
        g = frame();
        // At 0 ticks held neither the label nor the bar is drawn.
        assertTrue(strings(g).stream().noneMatch(s -> s.startsWith("jujutsu.message.rjjk_domain")));
        assertTrue(g.fills().stream().noneMatch(f -> f.x1() == 143 && f.y1() == 176));
    }

    /** The possessed body's health (rounded up) and armour in a panel at the top left. */
    @Test
    void possessStatusHudShowsHealthAndArmourWhilePossessed() {
        local.m_21153_(15.5F);
        local.m_21051_(Attributes.f_22284_).m_22100_(7.0D);
        // Before possession the health panel is not drawn at all.
        assertFalse(strings(frame()).stream().anyMatch(s -> s.startsWith("生命")));

        SukunaPossessionClientState.possessed = true;
        GuiGraphics g = frame();
        assertTrue(g.fills().contains(fill(4, 4, 224, 30, 0x99000000)), g.fills().toString());
        // 15.5 health rounds up to 16, out of a max of 20.
        Text hp = text(g, "生命: 16 / 20");
        Text armour = text(g, "护甲: 7");
        // Both lines are at x 7, 10 apart, inside the panel starting at (4, 4).
        assertEquals(List.of(7, 8, 7, 18), List.of(hp.x(), hp.y(), armour.x(), armour.y()));
    }

    /** The stack counter and the timer bar (160x9 at (133, 188)); awakened fills dark red with bolts. */
    @Test
    void blackFlashHudShowsStackTimerAndAwakening() {
        BlackFlashAwakeningHud.update(3, 30, 60, false);
        GuiGraphics g = frame();
        // 30 of 60 fills half of the 160 px bar: 133 + 80 = 213.
        assertTrue(g.fills().contains(fill(133, 188, 213, 197, 0xFFB01010)), g.fills().toString());
        Text stack = text(g, "3×");
        // The counter sits 17 px left of the bar and 1 px above it.
        assertEquals(List.of(116, 187, 0xFFFF8080), List.of(stack.x(), stack.y(), stack.color()));

        // A max of 0 is taken as 1 and the ratio is capped, so the bar is full.
        BlackFlashAwakeningHud.update(6, 60, 0, true);
        g = frame();
        assertTrue(g.fills().contains(fill(133, 188, 293, 197, 0xFF7A0505)), g.fills().toString());
        // The awakened counter uses a different colour from the plain one.
        assertEquals(0xFFFF4040, text(g, "6×").color());
        assertTrue(g.fills().stream().anyMatch(f -> f.color() == 0xFFFFE070), "the bolts");

        // A 0 timer hides the counter and the bar, even with 6 stacks and awakened.
        BlackFlashAwakeningHud.update(6, 0, 60, true);
        g = frame();
        assertTrue(strings(g).stream().noneMatch(s -> s.endsWith("×")));
        assertTrue(g.fills().stream().noneMatch(f -> f.y1() == 188));
    }

    /** The golden 80x6 second bar above the hotbar's left end while chaos_second_bar is on. */
    @Test
    void chaosEvolutionHudDrawsTheSecondBar() {
        // 80x6 from (122, 181) gives x2 202 and y2 187.
        Fill bar = fill(122, 181, 202, 187, 0xFFFFD700);
        assertFalse(frame().fills().contains(bar));
        // The client gets effects from the server's update packet, which force-adds them.
        local.m_147215_(new MobEffectInstance(ModMobEffects.CHAOS_SECOND_BAR.get(), 200, 0), null);
        GuiGraphics g = frame();
        assertTrue(g.fills().contains(bar), g.fills().toString());
        Text infinity = text(g, "∞");
        // The ∞ is 3 px right of the bar's end and 1 px above its top.
        assertEquals(List.of(205, 180), List.of(infinity.x(), infinity.y()));
        client.f_91066_.f_92062_ = true; // F1 hides the HUD
        try {
            assertFalse(frame().fills().contains(bar));
        } finally {
            // Turning F1 back off even if the check fails, so later tests still see the HUD.
            client.f_91066_.f_92062_ = false;
        }
    }

    /** The title is centred at a third of the screen height, scaled to fit, until it expires or is cleared. */
    @Test
    void storyTitleShowsUntilItExpiresOrIsCleared() {
        // A screen stays open while the client ticks, so the client tick does not poll GLFW.
        client.m_91152_(new Screen(Component.m_237113_("pause")) {});
        StoryTitleOverlay.handlePacket(new StoryTitlePacket("Shinjuku", 40));
        // A 40-tick title is still shown after one client tick.
        client.m_91398_();
        Text title = text(frame(), "Shinjuku");
        // 48 px wide, scale min(4, 427 / 80) = 4: left edge at 213.5 - 96, top at 240 / 3.
        assertEquals(List.of(117.5F, 80.0F), List.of(title.screenX(), title.screenY()));

        StoryTitleOverlay.handlePacket(new StoryTitlePacket("", 0));
        // With the title cleared, nothing at all is drawn.
        assertTrue(frame().texts().isEmpty());

        StoryTitleOverlay.handlePacket(new StoryTitlePacket("Culling Game", 0));
        // A 0-tick title shows until the next client tick, then goes.
        assertTrue(strings(frame()).contains("Culling Game"));
        client.m_91398_();
        assertFalse(strings(frame()).contains("Culling Game"));
    }
}
