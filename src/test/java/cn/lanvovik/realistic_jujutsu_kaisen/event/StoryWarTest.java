package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinMobSetTarget;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.Woven;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.WarStartPacket;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade04Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The despair war, human and cursed sides, each fought to its end; refused while a story runs. */
class StoryWarTest extends StoryWorldTestBase {

    /**
     * Fights until the team is gone, waiting for no one in particular.
     */
    int fight(String team) { return fight(team, e -> false); }

    /** Kills whatever the war brings, a second at a time, until its team is gone or one of them is the one awaited; returns the seconds taken. */
    int fight(String team, java.util.function.Predicate<LivingEntity> awaited) {
        int seconds = 0;
        player.m_150110_().f_35934_ = true; // the bosses' area attacks would end the war by the player's death
        // The 400-second bound keeps a war that never ends from hanging the test. On timeout it
        // returns 401, because the failing check still counts.
        while (level.m_6188_().m_83489_(team) != null && seconds++ < 400) {
            tick(20);
            // Checked before the kills, so the awaited entity is left alive for the caller.
            if (living().stream().anyMatch(awaited)) break;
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
        // Human-side team: rjjk_war_ plus the first 8 characters of the player's UUID. The cursed
        // side uses rjjk_war_spirit_.
        String team = "rjjk_war_" + player.m_20148_().toString().substring(0, 8);
        // The active-story flag alone must make the war refuse to start and create no team.
        player.getPersistentData().m_128379_("rjjk_story_active", true);
        NetworkHandler.CHANNEL.sendToServer(new WarStartPacket(0));
        assertEquals("message.rjjk.war_story_conflict", last(player.getActionBarMessages()));
        assertNull(level.m_6188_().m_83489_(team));
        player.getPersistentData().m_128379_("rjjk_story_active", false);

        // Taken before the start. The wall is checked 35 blocks along x from here.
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
    void theFriendlySukunaLeavesThePlayersShikigamiAlone() {
        NetworkHandler.CHANNEL.sendToServer(new WarStartPacket(0));
        fight("rjjk_war_" + player.m_20148_().toString().substring(0, 8), e -> e.getPersistentData().m_128471_(WarModeHandler.GOJO_KEY));
        tick(101); // the friendly Sukuna comes 5 s after the Gojo boss
        LivingEntity sukuna = living().stream().filter(e -> e.getPersistentData().m_128471_(WarModeHandler.SUKUNA_PERFECT_KEY)).findFirst().orElseThrow();
        LivingEntity gojo = living().stream().filter(e -> e.getPersistentData().m_128471_(WarModeHandler.GOJO_KEY)).findFirst().orElseThrow();
        LivingEntity rika = spawn(JujutsucraftModEntities.RIKA_2.get(), 2, 64, 2);
        // Owned by the player's UUID string, so Rika counts as the player's shikigami.
        rika.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        // Targeting the player's shikigami is cancelled, while targeting the Gojo boss goes
        // through.
        assertTrue(setTarget(sukuna, rika));
        assertFalse(setTarget(sukuna, gojo));
    }

    /** The Mob.setTarget HEAD injection as woven into the mob; true if it cancelled. */
    static boolean setTarget(LivingEntity mob, LivingEntity target) {
        // The callback is made cancellable so the injection can cancel it. The result reports
        // whether it did.
        return Woven.call(new CallbackInfo("setTarget", true), mob, MixinMobSetTarget.class, "rjjk$blockSummonLockingOwner", target).isCancelled();
    }

    @Test
    void cursedSideIsFoughtToYujisFall() {
        Advancement savior = advancement("realistic_jujutsu_kaisen", "cursed_world_savior", "reward");
        NetworkHandler.CHANNEL.sendToServer(new WarStartPacket(1));
        assertEquals("-绝望战争（咒灵方）-", title());
        fight("rjjk_war_spirit_" + player.m_20148_().toString().substring(0, 8));
        assertTrue(done(savior));
        // The last system line is the player's own speech, prefixed with the player's name.
        assertEquals(player.m_7755_().getString() + "：你想要自由吗，一个属于咒灵世界的，真正的自由！",
                last(player.getSystemMessages()));
    }
}
