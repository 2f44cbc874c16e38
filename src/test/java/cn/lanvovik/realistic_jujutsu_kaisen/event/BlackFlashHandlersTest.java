/*
 * Drives Black Flash stacking by giving ZONE for 6000 ticks, and reads the result both on the
 * server (rjjk_bf_stack and the upgraded ZONE) and on the client HUD once pending client packets
 * have run. Seven flashes with 250-tick gaps awaken, a 300-tick gap restarts the count at 1, and
 * death clears both the stack and the bar. The meltdown repair packet trades the meltdown effects
 * for BRAIN_FATIGUE, which piles up until it becomes BRAIN_DAMAGE, and while that lasts repair is
 * refused.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.client.BlackFlashAwakeningHud;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.network.MeltdownRepairPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.Test;

/** Black Flash awakening and the meltdown repair. */
class BlackFlashHandlersTest extends NewWorldTestBase {

    /** A Black Flash as the base mod gives it: ZONE for 6000 ticks. */
    private void blackFlash() {
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 6000, 0));
    }

    /** The client's HUD bar as drawn now (the state came by BlackFlashStatePacket). */
    private List<GuiGraphics.Fill> hud() {
        // Pending client-side packets are handled first, so the HUD draws the state the server
        // sent last.
        PacketQueue.processPending(LogicalSide.CLIENT);
        GuiGraphics g = new GuiGraphics();
        // A new GuiGraphics records each fill the HUD draws; an empty list means that no bar was
        // drawn.
        BlackFlashAwakeningHud.onRenderGui(new RenderGuiEvent.Post(game.client().m_91268_(), g, 0));
        return g.fills();
    }

    private static boolean awakenedFill(List<GuiGraphics.Fill> fills) {
        // The awakened bar is recognised only by this fill colour, so a change to the HUD colour
        // must change it here too.
        return fills.stream().anyMatch(f -> f.color() == 0xFF7A0505);
    }

    @Test
    void sevenFlashesInsideTheWindowAwakenZoneAndDeathResets() {
        // A ZONE that is not the Black Flash's 6000 ticks is no stack.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 200, 0));
        assertEquals(0, player.getPersistentData().m_128451_("rjjk_bf_stack"));
        // Six flashes 250 ticks apart all count, and the seventh awakens; in
        // stacksLapseAfterTheWindow a 300-tick gap instead leaves a stack of 1.
        for (int i = 0; i < 6; i++) {
            blackFlash();
            tick(250);
        }
        assertFalse(hud().isEmpty());
        assertFalse(awakenedFill(hud()));
        blackFlash();
        assertTrue(awakenedFill(hud()));
        // Removing ZONE after the awakening and ticking once brings ZONE back at amplifier 2 with
        // between 3500 and 3600 ticks left.
        player.m_21195_(JujutsucraftModMobEffects.ZONE.get());
        tick(1);
        MobEffectInstance zone = effect(player, JujutsucraftModMobEffects.ZONE.get());
        assertEquals(2, zone.m_19564_());
        assertTrue(zone.m_19557_() > 3500 && zone.m_19557_() <= 3600);

        // Death clears both the drawn bar and the stored stack.
        player.m_6074_();
        assertTrue(hud().isEmpty());
        assertEquals(0, player.getPersistentData().m_128451_("rjjk_bf_stack"));
    }

    @Test
    void stacksLapseAfterTheWindow() {
        for (int i = 0; i < 6; i++) blackFlash();
        tick(300);
        blackFlash();
        assertFalse(awakenedFill(hud()));
        assertEquals(1, player.getPersistentData().m_128451_("rjjk_bf_stack"));
    }

    @Test
    void repairClearsMeltdownAndPilesFatigueIntoBrainDamage() {
        var fatigue = ModMobEffects.BRAIN_FATIGUE.get();
        // With no meltdown effect, repair gives no fatigue and sends one system message.
        NetworkHandler.CHANNEL.sendToServer(new MeltdownRepairPacket());
        assertNull(effect(player, fatigue));
        assertEquals(1, player.getSystemMessages().size());

        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 1000, 0));
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 1000, 0));
        NetworkHandler.CHANNEL.sendToServer(new MeltdownRepairPacket());
        assertNull(effect(player, JujutsucraftModMobEffects.UNSTABLE.get()));
        assertNull(effect(player, JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
        // The first repair gives 1600 ticks of fatigue and a flash brings it down to 1200; each
        // repair after that adds 1600, giving 2800 and then 4400. The next, which would make 6000,
        // instead removes the fatigue and gives BRAIN_DAMAGE of 6000 ticks at amplifier 2.
        assertEquals(1600, effect(player, fatigue).m_19557_());
        // A Black Flash takes 400 ticks of fatigue off.
        blackFlash();
        assertEquals(1200, effect(player, fatigue).m_19557_());

        for (int expected : new int[] {2800, 4400}) {
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get(), 1000, 0));
            NetworkHandler.CHANNEL.sendToServer(new MeltdownRepairPacket());
            assertEquals(expected, effect(player, fatigue).m_19557_());
        }
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get(), 1000, 0));
        NetworkHandler.CHANNEL.sendToServer(new MeltdownRepairPacket());
        assertNull(effect(player, fatigue));
        MobEffectInstance damage = effect(player, JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
        assertEquals(6000, damage.m_19557_());
        assertEquals(2, damage.m_19564_());

        // With brain damage, repair is refused and the meltdown stays.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 1000, 0));
        NetworkHandler.CHANNEL.sendToServer(new MeltdownRepairPacket());
        assertTrue(player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
    }
}
