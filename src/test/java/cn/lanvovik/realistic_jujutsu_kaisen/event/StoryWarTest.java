package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.WarStartPacket;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade04Entity;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Job 5: the despair war, human and cursed sides, each fought to its end; refused while a story runs. */
class StoryWarTest extends Handlers3Base {

    /** Kills whatever the war brings, a second at a time, until its team is gone; returns the seconds taken. */
    int fight(String team) {
        int seconds = 0;
        player.m_150110_().f_35934_ = true; // the bosses' area attacks would end the war by the player's death
        while (level.m_6188_().m_83489_(team) != null && seconds++ < 400) {
            tick(20);
            // Kurourushi (grade 4) revives through an interface its mixin adds, which is not applied here:
            // those are taken out of the world instead.
            living().forEach(e -> { if (e instanceof CursedSpiritGrade04Entity) e.m_146870_(); else kill(e); });
        }
        return seconds;
    }

    boolean wall(BlockPos anchor) { return level.m_8055_(anchor.m_7918_(35, 0, 0)).m_60713_(Blocks.f_50375_); }

    @Test
    void humanSideIsRefusedDuringAStoryThenFoughtToTheGojoBoss() {
        Advancement savior = advancement("realistic_jujutsu_kaisen", "humanity_savior", "reward");
        String team = "rjjk_war_" + player.m_20148_().toString().substring(0, 8);
        player.getPersistentData().m_128379_("rjjk_story_active", true);
        NetworkHandler.CHANNEL.sendToServer(new WarStartPacket(0));
        assertEquals("message.rjjk.war_story_conflict", last(player.getActionBarMessages()));
        assertNull(level.m_6188_().m_83489_(team));
        player.getPersistentData().m_128379_("rjjk_story_active", false);

        BlockPos anchor = player.m_20183_();
        NetworkHandler.CHANNEL.sendToServer(new WarStartPacket(0));
        assertEquals("-绝望战争-", title());
        assertTrue(wall(anchor));
        NetworkHandler.CHANNEL.sendToServer(new WarStartPacket(1));
        assertEquals("message.rjjk.war_already_active", last(player.getActionBarMessages()));
        assertTrue(fight(team) > 30); // the narration alone takes 18 s
        assertTrue(done(savior));
        assertFalse(wall(anchor));
        assertTrue(spawning());
    }

    @Test
    void cursedSideIsFoughtToYujisFall() {
        Advancement savior = advancement("realistic_jujutsu_kaisen", "cursed_world_savior", "reward");
        NetworkHandler.CHANNEL.sendToServer(new WarStartPacket(1));
        assertEquals("-绝望战争（咒灵方）-", title());
        fight("rjjk_war_spirit_" + player.m_20148_().toString().substring(0, 8));
        assertTrue(done(savior));
        assertEquals(player.m_7755_().getString() + "：你想要自由吗，一个属于咒灵世界的，真正的自由！",
                last(player.getSystemMessages()));
    }
}
