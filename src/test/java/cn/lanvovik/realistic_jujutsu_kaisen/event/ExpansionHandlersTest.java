/*
 * Tests the technique expansion flag on a story world. Its default comes from the player's
 * techniques, an explicit choice made with a toggle packet overrides that default, login sends the
 * value to the client, and a clone keeps the explicit choice. The client's view is read after
 * pending client packets are processed, and relog removes and re-adds the player to trigger the
 * login sync.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.client.TechniqueExpansionClientState;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.TechniqueExpansionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.Test;

/** The technique expansion flag: default per technique, toggle, sync on login and clone. */
class ExpansionHandlersTest extends StoryWorldTestBase {

    /**
     * Processes pending client-side packets first, so the returned flag is the last value the
     * server sent.
     */
    boolean clientSees() {
        PacketQueue.processPending(LogicalSide.CLIENT);
        return TechniqueExpansionClientState.enabled;
    }

    /**
     * Removing and re-adding the player fires the login handling that sends the flag.
     */
    void relog(ServerPlayer p) {
        game.server().m_6846_().m_11286_(p);
        game.server().m_6846_().placeNewPlayer(p);
    }

    @Test
    void defaultFollowsTheTechniqueAndLoginSendsIt() {
        vars(player).PlayerCurseTechnique = 2;
        relog(player);
        assertFalse(clientSees()); // Gojo: off by default
        vars(player).PlayerCurseTechnique2 = 1;
        relog(player);
        assertTrue(clientSees()); // Sukuna, even as the second technique
        // No relog follows, so this check reads the server-side value directly.
        vars(player).PlayerCurseTechnique2 = 18;
        assertTrue(TechniqueExpansionHandler.isEnabled(player)); // Geto
        assertFalse(TechniqueExpansionHandler.isEnabled(game.client().f_91074_)); // never on the client side
        NetworkHandler.CHANNEL.sendToServer(new TechniqueExpansionPacket());
        // The toggle stores an explicit off that wins over Geto's default on, is sent to the
        // client and is announced on the action bar.
        assertFalse(TechniqueExpansionHandler.isEnabled(player)); // an explicit choice beats the default
        assertFalse(clientSees());
        assertEquals("message.rjjk.technique_expansion_off", last(player.getActionBarMessages()));
    }

    @Test
    void cloneKeepsAnExplicitChoiceOnly() {
        // A clone made with false starts with no stored choice under EXPANSION_KEY.
        ServerPlayer fresh = game.server().m_6846_().m_11236_(player, false);
        assertFalse(fresh.getPersistentData().m_128441_(TechniqueExpansionHandler.EXPANSION_KEY));
        vars(fresh).PlayerCurseTechnique = 1;
        assertTrue(TechniqueExpansionHandler.isEnabled(fresh)); // still the default
        NetworkHandler.CHANNEL.sendToServer(new TechniqueExpansionPacket());
        // A clone made with true keeps the choice toggled just before, so Sukuna's default on no
        // longer applies.
        ServerPlayer again = game.server().m_6846_().m_11236_(fresh, true);
        vars(again).PlayerCurseTechnique = 1;
        assertFalse(TechniqueExpansionHandler.isEnabled(again));
    }
}
