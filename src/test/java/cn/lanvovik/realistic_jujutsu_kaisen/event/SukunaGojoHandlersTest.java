/*
 * Checks the Sukuna·Gojo boss in its weak and strengthened forms, switched by the
 * SUKUNA_GOJO_STRENGTHEN game rule, by spawning it, running its handling and reading its
 * attributes, persistent data and the mobs around it. type(...) runs a command as the player at
 * permission level 4, so the strengthened boss's answer to a kill command shows in the player's
 * inventory, data and height. Both tests set the boss's tick count to 1 first, so its timed
 * lightning does not fire during the checks.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaGojoRule;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** The Sukuna·Gojo boss, weak and strengthened, its void dimensional slash, and the command backlash. */
class SukunaGojoHandlersTest extends AgedWorldTestBase {

    /**
     * Writes the boolean rule through the server; it must be set before the boss spawns for the
     * strengthened form to apply.
     */
    private void strengthen(boolean on) {
        level.m_46469_().m_46170_(SukunaGojoRule.SUKUNA_GOJO_STRENGTHEN).m_46246_(on, game.server());
    }

    /**
     * Executes a command line as the player at permission level 4 and returns the command's int
     * result.
     */
    private int type(String command) {
        return game.server().m_129892_().m_230957_(new CommandSourceStack(player, level, game.server(), 4), command);
    }

    /**
     * A plain Miwa mob at x on the boss's row (y 64, z 0), used as a slash target.
     */
    private LivingEntity mob(double x) { return spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), x, 64, 0); }

    @Test
    void weakBossLocksItsStatsCastsByHealthLocksBloodOnceAndSlashesAllRoundWhenHeld() {
        SukunaGojoEntity boss = spawn(ModEntities.SUKUNA_GOJO.get(), 10, 64, 0);
        boss.f_19797_ = 1; // between its purple lightning volleys (every 200 ticks)
        living(boss);
        // The weak boss pins the base values of two attributes, at 3000 and 50.
        assertEquals(3000, boss.m_21051_(Attributes.f_22276_).m_22115_());
        assertEquals(50, boss.m_21051_(Attributes.f_22284_).m_22115_());
        // At 85% of maximum health its cast is skill 107 with cnt6 at 5, so the technique picked
        // follows the health left.
        boss.m_21153_(boss.m_21233_() * 0.85F);
        living(boss);
        assertEquals(107, boss.getPersistentData().m_128459_("skill"));
        assertEquals(5, boss.getPersistentData().m_128459_("cnt6"));

        // A meltdown drops its dimensional distortion, so the lethal blow reaches the blood lock.
        boss.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 20, 0));
        // A 100000 blow leaves it alive at exactly 1 health, caught by the blood lock.
        boss.m_6469_(generic(), 100000F);
        assertTrue(boss.m_6084_());
        assertEquals(1F, boss.m_21223_());

        // The mob ten blocks from the boss and the player two blocks from it are both in reach of
        // the slash.
        LivingEntity behind = mob(20);
        player.m_6027_(12, 64, 0);
        // A Slowness effect at amplifier 100 holds the boss; it sheds the effect and answers with
        // the all-round slash.
        boss.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 100));
        living(boss);
        assertNull(boss.m_21124_(MobEffects.f_19597_));
        // All round, players spared; a plain mob does not outlive the fifteen blows.
        assertFalse(behind.m_6084_());
        assertTrue(behind.getPersistentData().m_128471_(VoidDimensionalSlashHandler.BYPASS_KEY));
        assertEquals(player.m_21233_(), player.m_21223_());
        // Weak: typed commands are left alone.
        player.m_150109_().m_36054_(new ItemStack(Items.f_42455_));
        type("/kill @e");
        assertFalse(player.m_150109_().m_7983_());
    }

    @Test
    void strengthenedBossSlashesItsTargetsConeAndPunishesAKillCommand() {
        strengthen(true);
        SukunaGojoEntity boss = spawn(ModEntities.SUKUNA_GOJO.get(), 10, 64, 0);
        // The mob at x 20 is the boss's target and the one at x 0 is on the other side, so only
        // the target's side falls inside the cone.
        LivingEntity ahead = mob(20), behind = mob(0);
        boss.m_6710_(ahead);
        boss.f_19797_ = 1;
        // Between storms: the first call of its lightning storm erases everything around.
        boss.getPersistentData().m_128347_("rjjk_gojo_storm_tick", 1);
        living(boss);
        // The target dies and carries VOID_CUT while the mob behind lives; 41 ticks later the
        // target is removed from the world.
        assertFalse(ahead.m_6084_());
        assertTrue(ahead.m_21023_(ModMobEffects.VOID_CUT.get()));
        assertTrue(behind.m_6084_());
        tick(41);
        assertTrue(ahead.m_213877_());

        // Against the strengthened boss, a typed /kill empties the player's inventory, sets the
        // void-prison flag and moves the player to y 8.
        player.m_150109_().m_36054_(new ItemStack(Items.f_42455_));
        type("/kill @e");
        assertTrue(player.m_150109_().m_7983_());
        assertTrue(player.getPersistentData().m_128471_("rjjk_gojo_void_prison"));
        assertEquals(8, player.m_20186_());
    }
}
