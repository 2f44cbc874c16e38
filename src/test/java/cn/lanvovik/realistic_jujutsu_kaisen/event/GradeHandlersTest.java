/*
 * Drives special grades through boss kills, respawn and login in a story world. A kill counts only
 * when the damage source is credited to the player, and the grade rises only once the base mod's
 * sorcerer_grade_special criterion has been awarded. Each grade then fixes health, armor, strength
 * and curse-power values, which assertReward checks. After a respawn the grade is rebuilt from the
 * awarded advancements. A later login while holding the Sukuna effect at amplifier 19 replaces
 * those values with the finger tier.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.advancements.Advancement;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Special grades from boss kills (TopSpecialGradeHandler) and their rewards (RewardManager.refresh). */
class GradeHandlersTest extends StoryWorldTestBase {

    /**
     * Sets health to 0 and calls m_6667_ with a source credited to the player, so the death counts
     * as a player kill. The base class's kill() is used below for a death without that credit.
     */
    void killedByPlayer(LivingEntity e) {
        e.m_21153_(0);
        e.m_6667_(level.m_269111_().m_269075_(player));
    }

    /**
     * Compares the exact base values of f_22276_ and f_22284_ and the amplifier of f_19600_. For
     * grade 1 these are 180, 30 and 29.
     */
    void assertReward(ServerPlayer p, double hp, int strength, double armor) {
        assertEquals(hp, p.m_21051_(Attributes.f_22276_).m_22115_());
        assertEquals(armor, p.m_21051_(Attributes.f_22284_).m_22115_());
        assertEquals(strength, p.m_21124_(MobEffects.f_19600_).m_19564_());
    }

    @Test
    void bossKillsRaiseTheGradeWhichSurvivesDeathAndFingersCanOutrankIt() {
        Advancement parent = advancement("jujutsucraft", "sorcerer_grade_special", "c");
        Advancement top = advancement("realistic_jujutsu_kaisen", "top_special_grade_sorcerer", "reward");
        Advancement transcend = advancement("realistic_jujutsu_kaisen", "transcend_special_grade_sorcerer", "reward");
        // The first Jogo kill only sets rjjk_killed_jogo. Once the parent criterion is awarded, a
        // second Jogo kill gives grade 1 and the top advancement.
        killedByPlayer(spawn(JujutsucraftModEntities.JOGO.get(), 3, 64, 0));
        assertTrue(player.getPersistentData().m_128471_("rjjk_killed_jogo"));
        assertEquals(0, RewardManager.getGradeLevel(player)); // the base mod's special grade is still missing
        player.m_8960_().m_135988_(parent, "c");
        killedByPlayer(spawn(JujutsucraftModEntities.JOGO.get(), 3, 64, 0));
        assertEquals(1, RewardManager.getGradeLevel(player));
        assertTrue(done(top));
        assertReward(player, 180, 29, 30);
        assertEquals(180F, player.m_21223_()); // healed into the higher tier

        kill(spawn(JujutsucraftModEntities.SUKUNA.get(), 3, 64, 0)); // not by the player: no count
        assertEquals(1, RewardManager.getGradeLevel(player));
        // Grade 2 needs a Sukuna kill credited to the player. It gives 300 health, strength 49,
        // armor 35 and a curse-power maximum of 10000.
        killedByPlayer(spawn(JujutsucraftModEntities.SUKUNA.get(), 3, 64, 0));
        assertEquals(2, RewardManager.getGradeLevel(player));
        assertTrue(done(transcend));
        assertReward(player, 300, 49, 35);
        assertEquals(10000, vars(player).PlayerCursePowerMAX); // the transcend floor

        // m_11236_(player, false) yields a new ServerPlayer, and from here on every check reads
        // that object rather than the old one.
        ServerPlayer fresh = game.server().m_6846_().m_11236_(player, false); // respawn: data is gone...
        assertEquals(2, RewardManager.getGradeLevel(fresh)); // ...but the advancements bring the grade back
        assertReward(fresh, 300, 49, 35);

        // SUKUNA_EFFECT with amplifier 19 is the 20-finger case. Removing and re-placing the
        // player through the player list runs the login path, which raises the values to 500, 59
        // and 45 with curse power 40000.
        fresh.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 19));
        game.server().m_6846_().m_11286_(fresh);
        game.server().m_6846_().placeNewPlayer(fresh); // login reapplies: 20 fingers outrank the grade
        assertReward(fresh, 500, 59, 45);
        assertEquals(40000, vars(fresh).PlayerCursePowerMAX);
        assertEquals(20, fresh.getPersistentData().m_128451_(RewardManager.FINGER_LEVEL_KEY));
    }
}
