/*
 * Covers what an active story session changes and how it ends. startPrologue opens chapter 1, and
 * assertEnded lists the marks that must be gone after an end. Tests start a session, then act on
 * it with damage, a stray far-off mob, the frozen flag, death, a respawn copy and a logout. They
 * check that it is torn down, or that on login it is rebuilt from the saved persistent data.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChapterStartPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ForceEndStoryPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.Test;

/** Story session safety (damage cap, pull-back, freezing, cleanup) and the resume on login. */
class StorySessionTest extends StoryWorldTestBase {

    /**
     * This relies on chapter 1 being startable with nothing done first; the assert stops the test
     * at once if the start is refused.
     */
    void startPrologue() {
        NetworkHandler.CHANNEL.sendToServer(new ChapterStartPacket(1));
        assertTrue(StoryModeHandler.isStoryActive(player));
    }

    /**
     * An ended session means all of these: no active story, the f_46134_ game rule true, p on no
     * scoreboard team, and no rjjk_story_session key in its persistent data.
     */
    void assertEnded(ServerPlayer p) {
        assertFalse(StoryModeHandler.isStoryActive(p));
        assertTrue(level.m_46469_().m_46207_(GameRules.f_46134_));
        assertNull(level.m_6188_().m_83500_(p.m_6302_()));
        assertFalse(p.getPersistentData().m_128441_("rjjk_story_session"));
    }

    /**
     * A 100-point hit is held to 5, leaving 15 of 20. Megumi moved to (40.5, -70.5) is back at
     * (23, -23) within 22 ticks: each horizontal axis is clamped on its own, since a radial clamp
     * of that 81-block offset would give x near 11.5. With rjjk_frozen set, one tick zeroes x and
     * z motion and leaves y at 0 or below. The force-end clears the flag, kills Megumi and lifts
     * the cap.
     */
    @Test
    void storyCapsDamagePullsMobsBackAndFreezesThePlayer() {
        player.m_6027_(0.5, 64, 0.5);
        startPrologue();
        player.m_6469_(generic(), 100F);
        assertEquals(15F, player.m_21223_(), 1e-4); // a quarter of 20 at most
        LivingEntity megumi = living().get(0);
        megumi.m_6027_(40.5, 64, -70.5);
        tick(22);
        assertEquals(23.0, megumi.m_20185_(), 1e-6); // clamped to 23 blocks from the anchor (0, 64, 0)
        assertEquals(-23.0, megumi.m_20189_(), 1e-6);
        player.getPersistentData().m_128379_("rjjk_frozen", true);
        player.m_20334_(0.4, -0.2, 0.3);
        tick(1);
        assertEquals(0.0, player.m_20184_().f_82479_);
        assertEquals(0.0, player.m_20184_().f_82481_);
        assertTrue(player.m_20184_().f_82480_ <= 0);
        NetworkHandler.CHANNEL.sendToServer(new ForceEndStoryPacket());
        assertEnded(player);
        assertFalse(player.getPersistentData().m_128471_("rjjk_frozen"));
        assertFalse(megumi.m_6084_());
        player.m_21153_(20F);
        player.m_6469_(generic(), 10F); // no session, no cap
        assertEquals(10F, player.m_21223_(), 1e-4);
    }

    /**
     * The entity 3 blocks from the player, of type EntityType.f_20529_, and the MIWA_KASUMI at
     * (300, 64, 300) both survive the start. f_46134_ is set false before the start and is still
     * false after the force-end, so the session puts back the value it found rather than forcing
     * true.
     */
    @Test
    void aStoryClearsOnlyTheHostilesAroundItAndGivesBackTheRuleItFound() {
        LivingEntity stand = spawn(EntityType.f_20529_, player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        LivingEntity far = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 300, 64, 300);
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, game.server());
        startPrologue();
        assertTrue(stand.m_6084_() && far.m_6084_());
        NetworkHandler.CHANNEL.sendToServer(new ForceEndStoryPacket());
        assertFalse(StoryModeHandler.isStoryActive(player));
        assertFalse(level.m_46469_().m_46207_(GameRules.f_46134_));
    }

    /**
     * Three ways out, each followed by assertEnded: the player's death, a respawn copy made by
     * m_11236_ (checked on the new player, which then replaces the field) and removal through
     * m_11286_. Health is set back to 20 after the death so the next start has a living player.
     */
    @Test
    void deathCloneAndLogoutEndTheSession() {
        startPrologue();
        kill(player);
        assertEnded(player);
        player.m_21153_(20F);
        startPrologue();
        ServerPlayer fresh = game.server().m_6846_().m_11236_(player, false);
        assertEnded(fresh);
        player = fresh;
        startPrologue();
        game.server().m_6846_().m_11286_(player);
        assertEnded(player);
    }

    /**
     * The memory crystal was already given once on the first login, with the grant key as the last
     * client message.
     */
    @Test
    void loginGivesTheCrystalOnceAndResumesTheSavedSession() {
        assertEquals(1, count(player, ModItems.MEMORY_CRYSTAL.get()));
        assertEquals("message.rjjk.story_crystal_grant", last(player.getClientMessages()));
        startPrologue();
        String team = level.m_6188_().m_83500_(player.m_6302_()).m_5758_();
        tick(1); // the session is saved with the player
        // This copy holds the session written during the tick; putting it back after removal
        // undoes the cleanup that removal does.
        CompoundTag saved = player.getPersistentData().m_6426_();
        game.server().m_6846_().m_11286_(player); // ...and the server stops without tidying
        player.getPersistentData().m_128391_(saved);

        // The login must resume the session: still one crystal, the resumed key, the story active
        // again on the same team, and the damage cap back in force.
        game.server().m_6846_().placeNewPlayer(player);
        assertEquals(1, count(player, ModItems.MEMORY_CRYSTAL.get()));
        assertEquals("message.rjjk.story_resumed", last(player.getClientMessages()));
        assertTrue(StoryModeHandler.isStoryActive(player));
        assertEquals(team, level.m_6188_().m_83500_(player.m_6302_()).m_5758_());
        player.m_6469_(generic(), 100F); // the resumed session caps damage again
        assertEquals(15F, player.m_21223_(), 1e-4);

        player.getPersistentData().m_128379_("rjjk_story_active", true);
        player.getPersistentData().m_128473_("rjjk_story_session");
        game.server().m_6846_().m_11286_(player);
        // The flag is set again after m_11286_, so the login finds rjjk_story_active with no
        // session tag behind it.
        player.getPersistentData().m_128379_("rjjk_story_active", true);
        game.server().m_6846_().placeNewPlayer(player); // nothing saved: the run ends cleanly
        assertFalse(StoryModeHandler.isStoryActive(player));
    }
}
