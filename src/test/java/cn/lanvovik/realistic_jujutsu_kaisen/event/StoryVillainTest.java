/*
 * Drives the villain route through the packet that starts it, then reads what the server leaves
 * behind: the client's title, the player's scoreboard team, the mob-spawning rule and which story
 * entities are alive. Each stage is advanced by killing the single entity of each expected type
 * and then ticking once, so the next wave can appear; the order of kills and ticks follows the
 * route's stages. Both tests end on the clear-up after a win: the win title, no team and, in
 * chapter 1, spawning back on with nobody left.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.VillainStartPacket;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** The villain route, chapter 1 (exchange event) and chapter 2 (Shibuya). */
class StoryVillainTest extends StoryWorldTestBase {

    /**
     * Name of the team the player is on in the level's scoreboard, or null when there is none; a
     * started route gives a name beginning rjjk_villain_, and a refused start or a finished route
     * leaves null.
     */
    String team() {
        var t = level.m_6188_().m_83500_(player.m_6302_());
        return t == null ? null : t.m_5758_();
    }

    @Test
    void exchangeEventRunsItsWavesAndFallingToGojoStillWins() {
        NetworkHandler.CHANNEL.sendToServer(new VillainStartPacket(3)); // no such chapter
        assertNull(team());
        // Chapter 1 shows its title, puts the player on a villain team and switches spawning off,
        // which the end of the test sees switched back on.
        NetworkHandler.CHANNEL.sendToServer(new VillainStartPacket(1));
        assertEquals("-交流会-", title());
        assertTrue(team().startsWith("rjjk_villain_"));
        assertFalse(spawning());
        // A second start while a chapter runs is refused with an action-bar message and does not
        // replace the running chapter.
        NetworkHandler.CHANNEL.sendToServer(new VillainStartPacket(2));
        assertEquals("反派路线剧情已在进行中。", last(player.getActionBarMessages()));
        // Waits past the opening before the first wave; Kamo is then the only one of its type and
        // already targets the player.
        tick(81);
        LivingEntity kamo = one(JujutsucraftModEntities.KAMO_NORITOSHI.get());
        assertSame(player, ((net.minecraft.world.entity.Mob) kamo).m_5448_());
        kill(kamo);
        tick(1);
        kill(one(JujutsucraftModEntities.INUMAKI_TOGE.get()));
        kill(one(JujutsucraftModEntities.ZENIN_MAKI.get()));
        tick(1);
        LivingEntity hanami = one(JujutsucraftModEntities.HANAMI.get()); // the player's ally
        // Hanami shares the player's villain team, so the two are on one side.
        assertEquals(team(), level.m_6188_().m_83500_(hanami.m_6302_()).m_5758_());
        kill(one(JujutsucraftModEntities.TODO_AOI.get()));
        kill(one(JujutsucraftModEntities.ITADORI_YUJI.get()));
        tick(1);
        assertTrue(present(JujutsucraftModEntities.GOJO_SATORU.get()));
        kill(player); // beaten by Gojo: the route is won all the same
        assertTrue(player.m_6084_());
        assertEquals(player.m_21233_(), player.m_21223_());
        assertEquals("成功通关", title());
        assertNull(team());
        assertTrue(spawning());
        assertTrue(living().isEmpty());
    }

    @Test
    void shibuyaSealsGojoThenMahoragaComesWithToji() {
        NetworkHandler.CHANNEL.sendToServer(new VillainStartPacket(2));
        assertEquals("-涉谷篇-", title());
        tick(81);
        LivingEntity gojo = one(JujutsucraftModEntities.GOJO_SATORU.get());
        assertTrue(gojo.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
        assertEquals(1, count(player, JujutsucraftsModItems.PRISON_REALM.get()));
        kill(gojo);
        tick(1);
        kill(one(JujutsucraftModEntities.KUSAKABE_ATSUYA.get()));
        kill(one(JujutsucraftModEntities.PANDA_NORMAL.get()));
        tick(1);
        LivingEntity mahoraga = spawn(
                JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get(), 3, 64, 3);
        kill(one(JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get()));
        tick(1);
        assertTrue(present(JujutsucraftModEntities.FUSHIGURO_TOJI_BUG.get()));
        assertTrue(mahoraga.getPersistentData().m_128471_("rjjk_villain_mahoraga_scaled")); // taken over, scaled once
        kill(mahoraga);
        tick(1);
        assertEquals("成功通关", title());
        assertNull(team());
        assertFalse(present(JujutsucraftModEntities.NANAMI_KENTO.get()));
    }
}
