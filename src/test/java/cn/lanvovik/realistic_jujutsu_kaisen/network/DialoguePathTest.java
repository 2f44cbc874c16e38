/*
 * Checks that two hostile base-mod bosses start a dialogue chain, that its line reaches the
 * client, and that a kill gives the killer's lines in turn. Gojo and Sukuna are spawned 4 blocks
 * apart, and LivingTickEvent is posted straight onto the Forge bus instead of ticking the server,
 * so only the posted entity's handlers run. Lines are read from the rjjk_dialogue_text persistent
 * key, and the client side is checked through ClientSukunaDialogue's ACTIVE map. The game stops in
 * finally, so a failed assertion still shuts it down.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import cn.lanvovik.realistic_jujutsu_kaisen.client.ClientSukunaDialogue;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.Test;

/** Gojo and Sukuna facing each other speak; the line reaches the client as a DialoguePacket; a kill gives its lines. */
class DialoguePathTest {

    @Test
    void gojoFacingSukunaSpeaksTheFirstChainLineToTheClient() throws ReflectiveOperationException {
        // Packets left from an earlier game are dropped before this one starts.
        PacketQueue.clear();
        StandInModLoader.Singleplayer game = StandInModLoader.startSingleplayer("Dialogue");
        KeyPathsTest.flush();
        try {
            ServerLevel level = game.level();
            GojoSatoruEntity gojo = JujutsucraftModEntities.GOJO_SATORU.get().m_20615_(level);
            SukunaFushiguroEntity sukuna = JujutsucraftModEntities.SUKUNA_FUSHIGURO.get().m_20615_(level);
            gojo.m_6027_(0, 64, 0);
            // Four blocks apart, well inside the 10 blocks the chain needs.
            sukuna.m_6027_(4, 64, 0);
            level.m_7967_(gojo);
            level.m_7967_(sukuna);
            // Only Gojo targets at first; the two ticks after this show that one-sided hostility
            // starts nothing.
            gojo.m_6710_(sukuna);

            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(gojo));
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(gojo));
            assertFalse(gojo.getPersistentData().m_128441_("rjjk_dialogue_text"), "hostility must be mutual");

            sukuna.m_6710_(gojo);
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(gojo)); // the chain starts within 10 blocks
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(gojo)); // its first line is Gojo's
            assertEquals("事先声明，你才是挑战者", gojo.getPersistentData().m_128461_("rjjk_dialogue_text"));

            KeyPathsTest.flush();
            // Read by reflection and looked up by Gojo's entity id, so the test shows the packet
            // reached the client.
            Field active = ClientSukunaDialogue.class.getDeclaredField("ACTIVE");
            active.setAccessible(true);
            assertTrue(((Map<?, ?>) active.get(null)).containsKey(gojo.m_19879_()));

            // Sukuna's kill of Gojo: his first line at once, the second 40 ticks later on his tick.
            gojo.m_6469_(level.m_269111_().m_269333_(sukuna), 1e6F);
            assertEquals("令人愉悦，五条悟", sukuna.getPersistentData().m_128461_("rjjk_dialogue_text"));
            // Game time jumps 40 ticks at once, so only the one posted tick of Sukuna's runs
            // before the second line is checked.
            level.setGameTime(level.m_46467_() + 40);
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(sukuna));
            assertEquals("我大概一生都不会忘了你吧", sukuna.getPersistentData().m_128461_("rjjk_dialogue_text"));
        } finally {
            game.stop();
        }
    }
}
