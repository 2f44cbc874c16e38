/*
 * Tests the curtain handler on a fresh world, driven mostly by packets sent from the client. A
 * settings packet stores a radius and a flag for the sender. A toggle packet starts a 60-tick
 * chant that ends by spawning a veil entity and a hollow shell of curtain barrier blocks around
 * the player. While any curtain is up, the mob-spawning game rule is switched off. A second toggle
 * cancels a chant still under way, or takes down a raised curtain and restores the rule once no
 * other curtain remains.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CurtainVeilEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;
import cn.lanvovik.realistic_jujutsu_kaisen.network.CurtainSettingsUpdatePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.CurtainTogglePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The curtain's chant, veil and barrier shell of the set radius; mob spawning off and restored. */
class CurtainHandlersTest extends NewWorldTestBase {

    /**
     * Collects every veil in a box 1000 blocks wide, which covers both players' curtains.
     */
    private List<CurtainVeilEntity> veils() {
        return level.m_6443_(CurtainVeilEntity.class, new AABB(-500, -100, -500, 500, 400, 500), e -> true);
    }

    @Test
    void chantRaisesTheVeilAndTogglingTakesItDown() {
        // A radius of 100 is cut down to 70.
        NetworkHandler.CHANNEL.sendToServer(new CurtainSettingsUpdatePacket(100, true));
        assertEquals(70, CurtainHandler.getRadius(player));
        NetworkHandler.CHANNEL.sendToServer(new CurtainSettingsUpdatePacket(6, false));
        // The shell is checked around the spot where the player stands when the chant begins.
        BlockPos centre = player.m_20183_();

        // A second toggle during the chant cancels it.
        NetworkHandler.CHANNEL.sendToServer(new CurtainTogglePacket());
        tick(10);
        NetworkHandler.CHANNEL.sendToServer(new CurtainTogglePacket());
        // 70 further ticks are longer than the chant, so a cancelled chant has had time to raise a
        // veil if it were going to.
        tick(70);
        assertTrue(veils().isEmpty());

        NetworkHandler.CHANNEL.sendToServer(new CurtainTogglePacket());
        // At 59 ticks the chant is not finished; its last three client messages are the three
        // chant lines in order.
        tick(59);
        assertTrue(veils().isEmpty());
        assertEquals(List.of("§5出自黑暗", "§5比黑暗更黑", "§5净化并祓除那污秽"),
                player.getClientMessages().stream().skip(player.getClientMessages().size() - 3).map(c -> c.getString()).toList());
        tick(1);
        assertEquals(1, veils().size());
        assertSame(ModBlocks.CURTAIN_BARRIER.get(), level.m_8055_(centre.m_7918_(6, 0, 0)).m_60734_());
        // (0, 5, 3) lies about 5.83 from the centre, still on the radius-6 shell, while (3, 0, 0)
        // inside and (8, 0, 0) outside stay air.
        assertSame(ModBlocks.CURTAIN_BARRIER.get(), level.m_8055_(centre.m_7918_(0, 5, 3)).m_60734_());
        assertTrue(level.m_8055_(centre.m_7918_(3, 0, 0)).m_60795_());
        assertTrue(level.m_8055_(centre.m_7918_(8, 0, 0)).m_60795_());
        assertFalse(level.m_46469_().m_46207_(GameRules.f_46134_));

        NetworkHandler.CHANNEL.sendToServer(new CurtainTogglePacket());
        tick(1);
        // Closing takes effect on the next tick: the veil and the barrier blocks are gone and
        // spawning is back.
        assertTrue(veils().isEmpty());
        assertTrue(level.m_8055_(centre.m_7918_(6, 0, 0)).m_60795_());
        assertTrue(level.m_46469_().m_46207_(GameRules.f_46134_));
    }

    @Test
    void spawningComesBackOnlyWhenTheLastOfTwoCurtainsCloses() {
        // The second player stands 100 blocks away, so the two shells do not overlap.
        ServerPlayer other = new ServerPlayer(game.server(), level, "Other", UUID.randomUUID());
        other.m_6027_(player.m_20185_() + 100, player.m_20186_(), player.m_20189_());
        game.server().m_6846_().placeNewPlayer(other);
        NetworkHandler.CHANNEL.sendToServer(new CurtainSettingsUpdatePacket(6, false));
        // The client channel sends packets only for the test player, so the other player's
        // settings and toggles call the handler directly.
        CurtainHandler.setSettings(other, 6, false); // the other player's own packets
        NetworkHandler.CHANNEL.sendToServer(new CurtainTogglePacket());
        tick(60);
        CurtainHandler.toggle(other);
        tick(60);
        NetworkHandler.CHANNEL.sendToServer(new CurtainTogglePacket());
        tick(1);
        // One curtain is still up, so spawning stays off.
        assertFalse(level.m_46469_().m_46207_(GameRules.f_46134_));
        CurtainHandler.toggle(other);
        tick(1);
        assertTrue(level.m_46469_().m_46207_(GameRules.f_46134_));
    }
}
