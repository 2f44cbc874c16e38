/*
 * Starts chapters by sending ChapterStartPacket through the network channel, then reads the
 * effects on the server player: the active flag, the title, the mob-spawning switch, glass walls
 * around the starting block, a scoreboard team and the living entities. later advances time so the
 * timed story steps fire. One test plays the prologue to its end; the other covers which chapters
 * may start, and when.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChapterStartPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Story chapters start in order, set up their arena, run on player ticks and give their rewards. */
class StoryModeTest extends StoryWorldTestBase {

    /**
     * This is true when the block at p is Blocks.f_50375_, the block the arena walls are checked
     * for.
     */
    boolean glass(BlockPos p) { return level.m_8055_(p).m_60713_(Blocks.f_50375_); }

    /**
     * This returns the name of the scoreboard team holding the player's m_6302_ entry, or null
     * when the player is on no team.
     */
    String team() {
        var t = level.m_6188_().m_83500_(player.m_6302_());
        return t == null ? null : t.m_5758_();
    }

    /**
     * The stray MIWA_KASUMI near the anchor must already be dead right after the start. Walls are
     * probed at offsets (25, 0, 3) and (-4, 60, -25) from the anchor, and the first is probed
     * again after the end to confirm removal. The kill loop allows at most 40 rounds, each killing
     * everything alive and then advancing 300 ticks, and it stops once the story ends.
     */
    @Test
    void prologueSetsUpItsArenaRunsOnPlayerTicksAndGivesItsRewards() {
        Advancement grade4 = advancement("jujutsucraft", "sorcerer_grade_4", "sorcerer_grade_4_0");
        LivingEntity stray = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 5, 64, 5);
        BlockPos anchor = player.m_20183_();
        NetworkHandler.CHANNEL.sendToServer(new ChapterStartPacket(1));
        assertTrue(StoryModeHandler.isStoryActive(player));
        assertEquals("-序章-", title());
        assertFalse(spawning());
        assertFalse(stray.m_6084_());
        assertTrue(glass(anchor.m_7918_(25, 0, 3)) && glass(anchor.m_7918_(-4, 60, -25)));
        assertTrue(team().startsWith("rjjk_story_"));
        assertEquals(1, living().size()); // Megumi, waiting for the lines

        later(200); // the opening lines are due: the three spirits come
        assertEquals(4, living().size());
        for (int round = 0; round < 40 && StoryModeHandler.isStoryActive(player); round++) {
            living().forEach(this::kill); // spirits, the grade-2 curse, the possessed body...
            later(300);
        }
        assertFalse(StoryModeHandler.isStoryActive(player));
        assertTrue(StoryModeHandler.isPrologueDone(player));
        assertEquals("-序章-结束", title());
        assertEquals(2, count(player, JujutsucraftModItems.SUKUNA_FINGER.get()));
        assertTrue(done(grade4));
        assertTrue(spawning());
        assertFalse(glass(anchor.m_7918_(25, 0, 3)));
        assertNull(team());
    }

    /**
     * Chapter 2 is refused while chapter 1 is not done, and the locked key appears on the action
     * bar. With only rjjk_story_chapter7_done in the PlayerPersisted tag, both 9 and 10 are
     * refused; once rjjk_story_chapter8_done is added, 10 starts. A further start while 10 runs is
     * refused with the already-active key, and the title stays unchanged.
     */
    @Test
    void chaptersNeedTheOneBeforeAndNineAndTenNeedEight() {
        NetworkHandler.CHANNEL.sendToServer(new ChapterStartPacket(2));
        assertFalse(StoryModeHandler.isStoryActive(player));
        assertEquals("message.rjjk.story_chapter_locked", last(player.getActionBarMessages()));
        var persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128379_("rjjk_story_chapter7_done", true);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        NetworkHandler.CHANNEL.sendToServer(new ChapterStartPacket(9));
        NetworkHandler.CHANNEL.sendToServer(new ChapterStartPacket(10));
        assertFalse(StoryModeHandler.isStoryActive(player));
        persisted.m_128379_("rjjk_story_chapter8_done", true);
        NetworkHandler.CHANNEL.sendToServer(new ChapterStartPacket(10));
        assertTrue(StoryModeHandler.isStoryActive(player));
        assertEquals("-新宿决战·宿傩方-", title());
        NetworkHandler.CHANNEL.sendToServer(new ChapterStartPacket(1)); // busy: refused
        assertEquals("message.rjjk.story_already_active", last(player.getActionBarMessages()));
        assertEquals("-新宿决战·宿傩方-", title());
    }
}
