/*
 * Checks the plague god and three NPC combat kits in a prepared world. Each test spawns the boss
 * at z 10 or 30, runs its handlers with living(...), then asserts on attribute bases, effects,
 * equipment, the persistent skill id and health. disease turns the smallpox effect into a readable
 * level, and hit delivers repeatable 1 point blows. The last two tests also check that a mob whose
 * OWNER_UUID names the boss does it no damage.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.PlagueGodEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.PsychicKevinEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiDaburaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.YusukeEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** The plague god and the NPC combat kits (Psychic Kevin, Yusuke, Dabura Yuji). */
class NpcKitsHandlersTest extends AgedWorldTestBase {

    /**
     * Returns the VIRUS_SMALLPOX amplifier, or -1 when there is none, so 0 means the first level
     * is present.
     */
    private int disease(LivingEntity e) {
        MobEffectInstance smallpox = e.m_21124_(ModMobEffects.VIRUS_SMALLPOX.get());
        return smallpox == null ? -1 : smallpox.m_19564_();
    }

    /**
     * Each round resets f_19802_ to 0 and refills health before the 1 point hit, so every hit is
     * handled on its own from full health.
     */
    private void hit(LivingEntity victim, LivingEntity attacker, int times) {
        for (int i = 0; i < times; i++) {
            victim.f_19802_ = 0;
            victim.m_21153_(victim.m_21233_());
            victim.m_6469_(by(attacker), 1F);
        }
    }

    @Test
    void plagueGodSpreadsItsDiseasesInBurstsAndItsHitsEscalateThemInItsDomain() {
        PlagueGodEntity boss = spawn(ModEntities.PLAGUE_GOD.get(), 0, 64, 30);
        LivingEntity victim = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 0, 64, 38);
        living(boss);
        // The first pass gives the boss endless DISASTER_BACTERIA and the victim, 8 blocks away,
        // disease level 0; the second pass leaves it at 0.
        assertEquals(-1, boss.m_21124_(ModMobEffects.DISASTER_BACTERIA.get()).m_19557_());
        assertEquals(0, disease(victim));
        living(boss);
        assertEquals(0, disease(victim));
        boss.f_19797_ = 1; // between bursts

        // Outside a domain, three hits leave the disease at 0; with DOMAIN_EXPANSION active, three
        // more raise it to 1.
        hit(victim, boss, 3);
        assertEquals(0, disease(victim));
        boss.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1000, 3));
        hit(victim, boss, 3);
        assertEquals(1, disease(victim));
        // The next pass lowers the domain's amplifier from 3 to 1.
        living(boss);
        assertEquals(1, boss.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()).m_19564_());
    }

    @Test
    void kevinArmsHimselfHuntsTheNearestPlayerOpensWithBlueFistAndIgnoresHisOwnSummons() {
        PsychicKevinEntity kevin = spawn(ModEntities.PSYCHIC_KEVIN.get(), 0, 64, 10);
        living(kevin);
        // One pass sets the f_22276_ base to 1200, grants SIX_EYES, equips the wheel helmet,
        // targets the singleplayer player and opens with skill 208 and BLUE_FIST.
        assertEquals(1200, kevin.m_21051_(Attributes.f_22276_).m_22115_());
        assertTrue(kevin.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get()));
        assertEquals(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get(), kevin.m_6844_(EquipmentSlot.HEAD).m_41720_());
        assertSame(player, kevin.m_5448_());
        assertEquals(208, kevin.getPersistentData().m_128459_("skill"));
        assertTrue(kevin.m_21023_(ModMobEffects.BLUE_FIST.get()));

        LivingEntity summon = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 0, 64, 12);
        summon.getPersistentData().m_128359_("OWNER_UUID", kevin.m_20149_());
        float health = kevin.m_21223_();
        // A 50 point hit from a mob owned by Kevin leaves his health unchanged.
        kevin.m_6469_(by(summon), 50F);
        assertEquals(health, kevin.m_21223_());
    }

    @Test
    void yusukeTakesItsStatsCastsFromItsPoolAndHealsWhenHurt() {
        YusukeEntity yusuke = spawn(ModEntities.YUSUKE.get(), 0, 64, 10);
        yusuke.m_6710_(player);
        living(yusuke);
        // One pass sets a base of 600, f_19600_ amplifier 25 and f_19606_ amplifier 3, and heals
        // Yusuke to the new maximum.
        assertEquals(600, yusuke.m_21051_(Attributes.f_22276_).m_22115_());
        assertEquals(25, yusuke.m_21124_(MobEffects.f_19600_).m_19564_());
        assertEquals(3, yusuke.m_21124_(MobEffects.f_19606_).m_19564_());
        assertEquals(yusuke.m_21233_(), yusuke.m_21223_());
        double skill = yusuke.getPersistentData().m_128459_("skill");
        // The skill is drawn from the ids 12900 to 12908, so any value in that range passes.
        assertTrue(skill >= 12900 && skill <= 12908, "skill " + skill);
        assertFalse(yusuke.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
        // At 10 health the next pass starts REVERSE_CURSED_TECHNIQUE for 60 ticks and sets
        // PRESS_M.
        yusuke.m_21153_(10);
        living(yusuke);
        assertEquals(60, yusuke.m_21124_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()).m_19557_());
        assertTrue(yusuke.getPersistentData().m_128471_("PRESS_M"));
    }

    @Test
    void daburaKeepsItsBuffsHealsBelowHalfAndSparesItself() {
        YujiDaburaEntity dabura = spawn(ModEntities.YUJI_DABURA.get(), 0, 64, 10);
        living(dabura);
        assertEquals(3, dabura.m_21124_(MobEffects.f_19606_).m_19564_());
        assertTrue(dabura.m_21023_(ModMobEffects.SUB_LIGHT.get()));
        // At 40% health, below half, the pass starts the reverse technique.
        dabura.m_21153_(dabura.m_21233_() * 0.4F);
        living(dabura);
        assertTrue(dabura.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
        // Meltdown strips its sub-light.
        dabura.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 100, 0));
        living(dabura);
        assertFalse(dabura.m_21023_(ModMobEffects.SUB_LIGHT.get()));

        LivingEntity summon = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 0, 64, 12);
        summon.getPersistentData().m_128359_("OWNER_UUID", dabura.m_20149_());
        float health = dabura.m_21223_();
        // As with Kevin, a 5 point hit from its own summon leaves its health unchanged.
        dabura.m_6469_(by(summon), 5F);
        assertEquals(health, dabura.m_21223_());
    }
}
