/*
 * Uses the world tuning stone with technique 113 and expects the handler to stay on. While it is
 * on, each tick refills energy to PlayerCursePowerMAX and zeroes its change, and a push leaves x
 * motion at 0. The state carries over to the player copy made through the server's player list.
 * Switching to another technique ends it on the next tick and clears both ability flags.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The world tuning stone: full energy, flight, no knockback, gone with the technique. */
class WorldTuningHandlersTest extends StoryWorldTestBase {

    @Test
    void tuningKeepsEnergyFullAllowsFlightAndStopsKnockbackUntilTheTechniqueGoes() {
        vars(player).PlayerCurseTechnique = 113;
        vars(player).PlayerCursePowerMAX = 3000;
        use(ModItems.WORLD_TUNING_STONE.get(), 33);
        assertTrue(WorldTuningHandler.isActive(player));
        assertTrue(player.m_150110_().f_35936_);
        // Energy set to 10 with a change of -5 is expected back at 3000 and 0 after one tick.
        vars(player).PlayerCursePower = 10;
        vars(player).PlayerCursePowerChange = -5;
        tick(1);
        assertEquals(3000, vars(player).PlayerCursePower);
        assertEquals(0, vars(player).PlayerCursePowerChange);
        player.m_147240_(2.0, 1.0, 0.0);
        assertEquals(0.0, player.m_20184_().f_82479_);

        ServerPlayer fresh = game.server().m_6846_().m_11236_(player, false);
        assertTrue(WorldTuningHandler.isActive(fresh)); // kept through death
        // Technique 2 together with the second flag set to true checks that ending clears both
        // flags, not only the one the stone set.
        vars(fresh).PlayerCurseTechnique = 2;
        fresh.m_150110_().f_35935_ = true;
        tick(1);
        assertFalse(WorldTuningHandler.isActive(fresh));
        assertFalse(fresh.m_150110_().f_35936_ || fresh.m_150110_().f_35935_);
        fresh.m_147240_(2.0, 1.0, 0.0);
        assertNotEquals(0.0, fresh.m_20184_().f_82479_);
    }
}
