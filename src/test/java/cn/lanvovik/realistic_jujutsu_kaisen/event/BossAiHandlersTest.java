/*
 * Ticks single bosses in the shared world and reads the chosen skill number, their effects and
 * their cooldown keys from persistent data to check each AI package. A skill of 0 means no cast,
 * and endCast returns a boss to that state between ticks so the next choice can be seen. Each boss
 * sits at its own x so that bosses and their foes from different tests do not meet. Health is set
 * straight to a fraction of max to cross each threshold.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.mcreator.jujutsucraft.entity.DaburaKarabaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;





import org.junit.jupiter.api.Test;

/** Boss AI packages (Dabura's awakening, the merger, the disasters' phase two, Haifu's thresholds, Itadori's ending rotation; Dark Jogo: NamedTechniqueHandlersTest). */
class BossAiHandlersTest extends SharedWorldTestBase {
    @Test
    void daburaAwakensOnceBelowFortyPercent() {
        // This Dabura is built with an EntityType made on the spot, not a registered one.
        LivingEntity dabura = add(new DaburaKarabaEntity(new EntityType<>(DaburaKarabaEntity::new, MobCategory.MONSTER, 1F, 2F, false, "dabura_karaba"), sp.level()), 0);
        // At 50% health nothing is cast; at 30% the skill becomes 4815 with CURSED_TECHNIQUE, and
        // the next tick adds WARRIOR_AWAKENING and two effects at amplifier 2.
        dabura.m_21153_(dabura.m_21233_() * 0.5F);
        tick(dabura);
        assertEquals(0, dabura.getPersistentData().m_128459_("skill"));
        dabura.m_21153_(dabura.m_21233_() * 0.3F);
        tick(dabura);
        assertEquals(4815, dabura.getPersistentData().m_128459_("skill"));
        assertTrue(dabura.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
        tick(dabura);
        assertTrue(dabura.m_21023_(ModMobEffects.WARRIOR_AWAKENING.get()));
        assertEquals(2, dabura.m_21124_(MobEffects.f_19598_).m_19564_());
        assertEquals(2, dabura.m_21124_(MobEffects.f_19596_).m_19564_());
    }

    @Test
    void mergerOpensItsDomainAndHealsOnlyInCombat() {
        Mob merger = add(JujutsucraftsModEntities.MERGER_CURSED_SPIRIT.get().m_20615_(sp.level()), 20);
        // Without a target the half-health merger holds only SIMPLE_DOMAIN; with one it opens a
        // 400-tick domain, gains REVERSE_CURSED_TECHNIQUE and records a cooldown until the current
        // game time plus 1000.
        merger.m_21153_(merger.m_21233_() * 0.5F);
        tick(merger);
        assertTrue(merger.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()));
        assertFalse(merger.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
        assertFalse(merger.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
        merger.m_6710_(add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 25));
        tick(merger);
        assertEquals(400, merger.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()).m_19557_());
        assertTrue(merger.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
        assertEquals(sp.level().m_46467_() + 1000, merger.getPersistentData().m_128454_("rjjk_merger_domain_cd_until"));
    }

    @Test
    void carbonHanamiEntersPhaseTwoAtAFifthAndCastsLifePraise() {
        LivingEntity hanami = add(ModEntities.CARBON_HANAMI.get().m_20615_(sp.level()), 100);
        LivingEntity enemy = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 103);
        // At 25% health there is no phase two; at 15%, below a fifth, phase two starts with a full
        // heal and the enemy 3 blocks away is killed.
        hanami.m_21153_(hanami.m_21233_() * 0.25F);
        tick(hanami);
        assertFalse(hanami.getPersistentData().m_128471_("rjjk_boss_phase2"));
        hanami.m_21153_(hanami.m_21233_() * 0.15F);
        tick(hanami);
        assertTrue(hanami.getPersistentData().m_128471_("rjjk_boss_phase2"));
        assertEquals(hanami.m_21233_(), hanami.m_21223_());
        assertFalse(enemy.m_6084_()); // the enhanced Life Praise strikes those around
    }

    static void endCast(LivingEntity e) {
        // Resets the skill to 0 and removes CURSED_TECHNIQUE, so the next tick starts with no cast
        // in progress.
        e.getPersistentData().m_128347_("skill", 0);
        e.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }

    @Test
    void haifuSpendsEachHealthThresholdSkillOnce() {
        Mob haifu = add(ModEntities.HAIFU.get().m_20615_(sp.level()), 300);
        haifu.m_6710_(add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 303));
        // After one tick at full health and an endCast, 45% health gives the three skills 12811,
        // 12813 and 12808 in that order, one per tick, and sets rjjk_haifu_used_clone.
        tick(haifu);
        endCast(haifu);
        haifu.m_21153_(haifu.m_21233_() * 0.45F);
        for (double expected : new double[] {12811, 12813, 12808}) {
            tick(haifu);
            assertEquals(expected, haifu.getPersistentData().m_128459_("skill"));
            assertTrue(haifu.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
            endCast(haifu);
        }
        assertTrue(haifu.getPersistentData().m_128471_("rjjk_haifu_used_clone"));
    }

    @Test
    void endingItadoriOpensHisDomainFirstThenRotatesOnCooldown() {
        Mob itadori = add(ModEntities.ITADORI_YUJI_ENDING.get().m_20615_(sp.level()), 400);
        // With no target the skill stays 0; with one, 2120 comes first, a cooldown then holds the
        // skill at 0, and clearing rjjk_ending_skill_cd lets the next tick pick 2110.
        tick(itadori);
        assertEquals(0, itadori.getPersistentData().m_128459_("skill")); // no target, no cast
        itadori.m_6710_(add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 405));
        tick(itadori);
        assertEquals(2120, itadori.getPersistentData().m_128459_("skill"));
        endCast(itadori);
        tick(itadori);
        assertEquals(0, itadori.getPersistentData().m_128459_("skill")); // cooling down
        itadori.getPersistentData().m_128356_("rjjk_ending_skill_cd", 0);
        tick(itadori);
        assertEquals(2110, itadori.getPersistentData().m_128459_("skill"));
    }

    @Test
    void barryAllenGetsHisStatsOnceAndCastsFromHisPoolEveryFourSeconds() {
        Mob barry = add(ModEntities.BARRY_ALLEN.get().m_20615_(sp.level()), 500);
        // The first tick sets 800 max health even with no target; with a target it casts a skill
        // in [13000, 13100) and sets the cooldown to the game time plus 80, four seconds at 20
        // ticks each, so the tick after endCast casts nothing.
        tick(barry);
        assertEquals(800, barry.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22115_());
        assertEquals(0, barry.getPersistentData().m_128459_("skill"));
        barry.m_6710_(add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 505));
        tick(barry);
        double skill = barry.getPersistentData().m_128459_("skill");
        assertTrue(skill >= 13000 && skill < 13100, "a Flash skill: " + skill);
        assertEquals(sp.level().m_46467_() + 80, barry.getPersistentData().m_128454_("rjjk_barry_cast_cd"));
        endCast(barry);
        tick(barry);
        assertEquals(0, barry.getPersistentData().m_128459_("skill"));
    }

    @Test
    void daburasDomainStrikesEveryoneInsideButThoseUnderASimpleDomain() {
        // The domain handler (like the boss drops) takes the jujutsucrafts add-on's Dabura.
        LivingEntity dabura = add(new net.mcreator.jujutsucrafts.entity.DaburaKarabaEntity(new EntityType<>(
                net.mcreator.jujutsucrafts.entity.DaburaKarabaEntity::new, MobCategory.MONSTER, 1F, 2F, false, "dabura_karaba"), sp.level()), 600);
        LivingEntity exposed = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 605);
        LivingEntity guarded = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 595);
        exposed.getPersistentData().m_128347_("friend_num", 1); // not Dabura's side
        guarded.m_7292_(new net.minecraft.world.effect.MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), 200, 0));
        dabura.getPersistentData().m_128347_("x_pos_doma", 600);
        dabura.getPersistentData().m_128347_("y_pos_doma", 64);
        dabura.getPersistentData().m_128347_("z_pos_doma", 0.5);
        tick(dabura);
        assertTrue(beamsAt(exposed).isEmpty()); // no domain open
        // With the domain open one tick places exactly one beam at the exposed foe and none at the
        // guarded one; before that, with no domain, there were none.
        dabura.m_147215_(new net.minecraft.world.effect.MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200, 0), null);
        tick(dabura);
        assertEquals(1, beamsAt(exposed).size());
        assertTrue(beamsAt(guarded).isEmpty());
    }

    /**
     * Beams are counted inside the entity's bounding box grown by 2 in every direction.
     */
    static java.util.List<net.mcreator.jujutsucrafts.entity.EntityLightBeam2Entity> beamsAt(LivingEntity e) {
        return sp.level().m_6443_(net.mcreator.jujutsucrafts.entity.EntityLightBeam2Entity.class, e.m_20191_().m_82400_(2), b -> true);
    }
}
