/*
 * Checks four named-boss handlers by posting living tick and living hurt events straight onto the
 * Forge bus, without ticking the server. All tests share one singleplayer world, started once
 * before them and stopped after, so each test keeps its entities in its own x range around 0, 100,
 * 200 or 300. Results are read back from attributes, effects, health, blocks and persistent data
 * keys such as skill and the cooldown counters.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Named techniques: Blazing Sun from Dark Jogo, cursed speech, Uraume's domain, Tsukumo's star rage (Life Praise: BossAiHandlersTest). */
class NamedTechniqueHandlersTest {
    /**
     * Shared by every test and by the static helpers; set in start and stopped in stop.
     */
    static StandInModLoader.Singleplayer sp;

    @BeforeAll static void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    @AfterAll static void stop() { sp.stop(); }

    @Test
    void darkJogoCastsBlazingSunOnItsTargetThenWaits() {
        // A 7 by 7 floor of one block type at y 63 around the origin lets the test see the cast
        // change the block under Dark Jogo at (0, 63, 0).
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++)
            sp.level().m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        Mob jogo = ModEntities.DARK_JOGO.get().m_20615_(sp.level());
        jogo.m_6027_(0.5, 64, 0.5);
        sp.level().m_7967_(jogo);
        jogo.f_19797_ = 1; // off the lava-burn beat
        LivingEntity target = JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level());
        target.m_6027_(2.5, 64, 0.5);
        sp.level().m_7967_(target);
        // No target: no cast.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(jogo));
        assertEquals(Blocks.f_50069_, sp.level().m_8055_(new BlockPos(0, 63, 0)).m_60734_());
        // Health before any cast, the baseline for the damage check and for the restore later.
        float full = target.m_21223_();

        jogo.m_6710_(target);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(jogo));
        // A single cast sets a 200 tick cooldown, damages the target and changes the block under
        // the boss.
        assertEquals(200, jogo.getPersistentData().m_128451_("rjjk_blazing_sun_cd"));
        assertTrue(target.m_21223_() < full);
        assertNotEquals(Blocks.f_50069_, sp.level().m_8055_(new BlockPos(0, 63, 0)).m_60734_());
        // Health is restored and f_19802_ reset to 0, so any damage from the next tick would show;
        // unchanged health means the cooldown blocked a second cast.
        target.m_21153_(full);
        target.f_19802_ = 0;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(jogo));
        assertEquals(full, target.m_21223_()); // cooling down
    }

    /**
     * Places an entity at x, height 64, z 0 in the shared level and returns it, so a spawn and
     * placement fit in one expression.
     */
    static LivingEntity add(LivingEntity e, double x) {
        e.m_6027_(x, 64, 0);
        sp.level().m_7967_(e);
        return e;
    }

    /**
     * Posts a 10 point LivingHurtEvent with attacker as the damage source and returns the amount
     * after every listener has run; only the event is posted, so the victim's health is untouched.
     */
    static float hurtAmount(LivingEntity victim, LivingEntity attacker) {
        net.minecraftforge.event.entity.living.LivingHurtEvent e = new net.minecraftforge.event.entity.living.LivingHurtEvent(victim, sp.level().m_269111_().m_269333_(attacker), 10F);
        MinecraftForge.EVENT_BUS.post(e);
        return e.getAmount();
    }

    @Test
    void inumakisFarAwayWordHitsHalfAgainHarder() {
        LivingEntity inumaki = add(ModEntities.CURSED_SPEECH_INUMAKI.get().m_20615_(sp.level()), 100);
        LivingEntity target = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 103);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(inumaki));
        // One tick sets the base of f_22277_ to 150.
        assertEquals(150, inumaki.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_).m_22115_());
        float plain = hurtAmount(target, inumaki);
        // Setting skill to SKILL_FAR_AWAY must make the same 10 point hit come back 1.5 times the
        // plain amount, for example 10 becoming 15.
        inumaki.getPersistentData().m_128347_("skill", CursedSpeechInumakiHandler.SKILL_FAR_AWAY);
        assertEquals(plain * 1.5F, hurtAmount(target, inumaki), 1e-4);
    }

    @Test
    void uraumeOpensHerDomainWhenDesperateAndWaitsOutTheCooldown() {
        Mob uraume = (Mob) add(ModEntities.FUYU_URAUME.get().m_20615_(sp.level()), 200);
        LivingEntity target = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 205);
        uraume.m_6710_(target);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(uraume));
        assertNotEquals(FuyuUraumeHandler.SKILL_DOMAIN, uraume.getPersistentData().m_128459_("skill")); // her AI picks another skill
        // Resetting skill to 0 clears the AI's choice, so the next tick's result comes from the
        // low-health rule alone.
        uraume.getPersistentData().m_128347_("skill", 0);
        // At 40% of max health she counts as desperate, and the tick picks SKILL_DOMAIN and sets a
        // 1200 tick domain cooldown.
        uraume.m_21153_(uraume.m_21233_() * 0.4F);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(uraume));
        assertEquals(FuyuUraumeHandler.SKILL_DOMAIN, uraume.getPersistentData().m_128459_("skill"));
        assertEquals(1200, uraume.getPersistentData().m_128459_("rjjk_fuyu_domain_cd"));
    }

    @Test
    void tsukumoSwapsStarRageForReverseStarRageWhenHitAndBackWhenHitting() {
        LivingEntity tsukumo = add(ModEntities.HEAVENLY_TSUKUMO.get().m_20615_(sp.level()), 300);
        LivingEntity other = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 303);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(tsukumo));
        // The first tick marks her with rjjk_heavenly_init.
        assertTrue(tsukumo.getPersistentData().m_128471_("rjjk_heavenly_init"));
        // Being hit gives REVERSE_STAR_RAGE at amplifier 9; hitting back removes it and gives
        // STAR_RAGE at the same amplifier.
        hurtAmount(tsukumo, other);
        assertEquals(9, tsukumo.m_21124_(cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects.REVERSE_STAR_RAGE.get()).m_19564_());
        hurtAmount(other, tsukumo);
        assertFalse(tsukumo.m_21023_(cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects.REVERSE_STAR_RAGE.get()));
        assertEquals(9, tsukumo.m_21124_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.STAR_RAGE.get()).m_19564_());
    }
}
