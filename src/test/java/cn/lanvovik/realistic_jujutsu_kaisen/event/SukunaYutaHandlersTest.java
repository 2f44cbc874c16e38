/*
 * Checks the Sukuna·Yuta boss by spawning it, running its handling pass by pass and finding its
 * summons by owner UUID and marker. The boss first plays an intro without calling anyone; once it
 * has a target, it calls three summons a single time. Rika is then hurt by the boss and by a
 * caster to check friendly fire and technique copying. The last test posts a login event and reads
 * the strengthening game rule back.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The Sukuna·Yuta boss, its summons and its rule. */
class SukunaYutaHandlersTest extends AgedWorldTestBase {

    /**
     * Living entities within 16 blocks of the boss whose OWNER_UUID string equals the boss's UUID
     * and that carry SUMMON_MARKER; only these count as its summons.
     */
    private List<LivingEntity> summons(SukunaYutaUnstableEntity boss) {
        return level.m_6443_(LivingEntity.class, boss.m_20191_().m_82400_(16),
                e -> boss.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID"))
                        && e.getPersistentData().m_128471_(SukunaYutaRikaHandler.SUMMON_MARKER));
    }

    @Test
    void bossEntersWithItsIntroCallsItsThreeSummonsOnceAndHealsBelowHalf() {
        SukunaYutaUnstableEntity boss = spawn(ModEntities.SUKUNA_YUTA_UNSTABLE.get(), 0, 64, 5);
        // Right after spawning, the boss is in its intro.
        assertTrue(boss.isSpawning());
        // No target yet: nobody is called. The intro ends after its 120 ticks.
        for (int i = 0; i <= 120; i++) living(boss);
        assertTrue(summons(boss).isEmpty());
        assertFalse(boss.isSpawning());
        // A target 15 blocks away; the next pass calls exactly three summons.
        boss.m_6710_(spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 0, 64, 20));
        living(boss);
        List<LivingEntity> called = summons(boss);
        assertEquals(3, called.size());
        // Another pass still finds three, so the call does not repeat.
        living(boss);
        assertEquals(3, summons(boss).size());

        // The boss's own blows spare its summons.
        LivingEntity rika = called.stream().filter(e -> e instanceof Rika2Entity).findFirst().orElseThrow();
        float health = rika.m_21223_();
        rika.m_6469_(by(boss), 5F);
        assertEquals(health, rika.m_21223_());
        // Rika copies the technique that hurts her, the 4200s excepted.
        LivingEntity caster = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 0, 64, 10);
        // Strength amplifier 20 makes the caster's blow count; skill 4203 falls in the 4200s, so
        // Rika copies nothing and keeps 0.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 20));
        caster.getPersistentData().m_128347_("skill", 4203);
        rika.m_6469_(by(caster), 1F);
        assertEquals(0, rika.getPersistentData().m_128459_(SukunaYutaRikaHandler.COPIED_SKILL));
        caster.getPersistentData().m_128347_("skill", 215);
        // Zeroes Rika's invulnerability ticks from the last blow, so the second hit registers and
        // skill 215 is copied.
        rika.f_19802_ = 0;
        rika.m_6469_(by(caster), 1F);
        assertEquals(215, rika.getPersistentData().m_128459_(SukunaYutaRikaHandler.COPIED_SKILL));

        // A dead summon is not called back during its cooldown.
        rika.m_21153_(0);
        rika.m_6667_(generic());
        living(boss);
        // Of the three summons, only two are alive after the dead Rika is left uncalled.
        assertEquals(2, summons(boss).stream().filter(LivingEntity::m_6084_).count());

        // At 40% of maximum health, below half, the boss gives itself reverse cursed technique.
        boss.m_21153_(boss.m_21233_() * 0.4F);
        living(boss);
        assertTrue(boss.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
    }

    @Test
    void loginTurnsTheStrengtheningRuleBackOff() {
        // The rule is switched on before the login event, and the handler sets it back to false.
        level.m_46469_().m_46170_(SukunaYutaRule.SUKUNA_YUTA_STRENGTHEN).m_46246_(true, game.server());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertFalse(level.m_46469_().m_46207_(SukunaYutaRule.SUKUNA_YUTA_STRENGTHEN));
    }
}
