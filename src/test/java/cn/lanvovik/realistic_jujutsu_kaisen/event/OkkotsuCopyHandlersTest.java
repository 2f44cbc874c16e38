/*
 * Exercises two ways for a player with curse technique 5 to take another technique. Interacting
 * with Rika opens a copy screen on the client only once the expansion flag is set. A click on that
 * screen sends a select packet, after which switch packets toggle between the copy and technique 5
 * until the revert option restores technique 5. The copy state must carry over to a new player
 * object from the player list. The second test checks that a hit from Kurusu Hana completes a copy
 * advancement only for technique 5, and that dispatch claims skill 508 but not 507.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.client.OkkotsuCopyScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.network.BipolarTechniqueSwitchPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.OkkotsuCopySelectPacket;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.advancements.Advancement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.Test;

/** Okkotsu copies a technique through Rika's menu (OkkotsuExpansionHandler) and Kurusu Hana's (TechniqueCopyHandler). */
class OkkotsuCopyHandlersTest extends StoryWorldTestBase {

    /**
     * Posts a main-hand interaction with target and returns the event, so callers can read whether
     * it was cancelled and with what result.
     */
    PlayerInteractEvent.EntityInteract interact(Entity target) {
        PlayerInteractEvent.EntityInteract e = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target);
        MinecraftForge.EVENT_BUS.post(e);
        return e;
    }

    /**
     * Sends the option id as the client would; the assertions that follow read its effect straight
     * after the call.
     */
    void select(double id) { NetworkHandler.CHANNEL.sendToServer(new OkkotsuCopySelectPacket(id)); }

    @Test
    void rikaOpensTheCopyMenuAndTheCopyIsSwitchedKeptAndReverted() {
        LivingEntity rika = spawn(JujutsucraftModEntities.RIKA_2.get(), 2, 64, 0);
        vars(player).PlayerCurseTechnique = 5;
        assertFalse(interact(rika).isCanceled()); // expansion is off for Okkotsu by default
        player.getPersistentData().m_128379_(TechniqueExpansionHandler.EXPANSION_KEY, true);
        PlayerInteractEvent.EntityInteract e = interact(rika);
        // With the flag set, the interaction is cancelled with SUCCESS, and the screen appears
        // only after pending client packets are processed.
        assertTrue(e.isCanceled());
        assertEquals(InteractionResult.SUCCESS, e.getCancellationResult());
        PacketQueue.processPending(LogicalSide.CLIENT);
        OkkotsuCopyScreen screen = assertInstanceOf(OkkotsuCopyScreen.class, game.client().f_91080_);

        select(9); // not on the menu
        assertEquals(5, vars(player).PlayerCurseTechnique);
        // The click lands at the horizontal centre of the window and y 78, on a screen rendered
        // once beforehand; it closes the screen and switches to technique 2.
        int x = game.client().m_91268_().m_85445_() / 2;
        screen.m_88315_(new GuiGraphics(), x, 78, 0);
        assertTrue(screen.m_6375_(x, 78, 0)); // second row: Gojo (2)
        assertNull(game.client().f_91080_);
        assertEquals(2, vars(player).PlayerCurseTechnique);
        assertEquals("message.rjjk.okkotsu_copy_ok", last(player.getActionBarMessages()));
        assertTrue(OkkotsuExpansionHandler.isOkkotsuCopyState(player));
        // Each switch packet toggles between the copied technique 2 and technique 5.
        NetworkHandler.CHANNEL.sendToServer(new BipolarTechniqueSwitchPacket());
        assertEquals(5, vars(player).PlayerCurseTechnique);
        assertEquals("§b已切回乙骨忧太术式", last(player.getActionBarMessages()));
        NetworkHandler.CHANNEL.sendToServer(new BipolarTechniqueSwitchPacket());
        assertEquals(2, vars(player).PlayerCurseTechnique);

        // The copy state must hold on the new ServerPlayer; the test then continues with it,
        // setting technique 2 and the expansion flag again before reverting.
        ServerPlayer fresh = game.server().m_6846_().m_11236_(player, false);
        assertTrue(OkkotsuExpansionHandler.isOkkotsuCopyState(fresh));
        player = fresh;
        vars(player).PlayerCurseTechnique = 2;
        player.getPersistentData().m_128379_(TechniqueExpansionHandler.EXPANSION_KEY, true);
        select(OkkotsuExpansionHandler.OPTION_REVERT);
        assertEquals(5, vars(player).PlayerCurseTechnique);
        assertFalse(OkkotsuExpansionHandler.isOkkotsuCopyState(player));
    }

    @Test
    void beingHitByKurusuHanaUnlocksHerTechniqueForOkkotsuOnly() {
        Advancement copy = advancement("realistic_jujutsu_kaisen", "skill_copy_kurusu_hana", "c");
        LivingEntity hana = spawn(JujutsucraftModEntities.KURUSU_HANA.get(), 2, 64, 0);
        player.m_6469_(level.m_269111_().m_269333_(hana), 1F);
        assertFalse(done(copy)); // not Okkotsu
        vars(player).PlayerCurseTechnique = 5;
        // Reset to 0 so the second hit from Hana is handled like the first.
        player.f_19802_ = 0;
        player.m_6469_(level.m_269111_().m_269333_(hana), 1F);
        assertTrue(done(copy));
        // Okkotsu's ninth slot goes to Jacob's ladder (MixinTechniqueCopyDispatch asks this at the head of his procedure).
        player.getPersistentData().m_128347_("skill", 508);
        // Skill 508 is claimed and dispatch returns true; 507 is not, and it returns false.
        assertTrue(TechniqueCopyHandler.dispatch(level, 0, 64, 0, player));
        player.getPersistentData().m_128347_("skill", 507);
        assertFalse(TechniqueCopyHandler.dispatch(level, 0, 64, 0, player));
    }
}
