/*
 * Exercises several event handlers in one singleplayer world that is started once for the class
 * and stopped after all tests. Entities sit at separate x positions (100, 110, 120, 200, 300,
 * 400), so one test's area queries only find that test's entities. Living ticks come from posting
 * LivingTickEvent straight to the Forge bus rather than from running the world. Each test sets a
 * persistent-data flag or an effect on an entity, triggers the handler with a hit, an effect or a
 * tick, and then checks the outcome.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.mcreator.jujutsucraft.entity.CockroachesEntity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade04Entity;
import net.mcreator.jujutsucraft.entity.EntityBlackFlashEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.entity.EntityDismantleEntity;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The small mechanics (Kurourushi, health lock, brain death, dismantle net, black flash cleanup). */
class SmallMechanicsHandlersTest {
    /**
     * One world serves every test in the class: start creates it before the first test and stop
     * ends it after the last, so entities added by one test stay in the world for the others.
     */
    static StandInModLoader.Singleplayer sp;

    @BeforeAll static void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    @AfterAll static void stop() { sp.stop(); }

    /**
     * The position is set with m_6027_ to (x, 64, 0) before m_7967_ adds the entity to the server
     * level, so it joins the level at its test spot. The same entity is returned so it can be used
     * inline.
     */
    static <T extends Entity> T add(T e, double x) {
        e.m_6027_(x, 64, 0);
        sp.level().m_7967_(e);
        return e;
    }

    /**
     * Each call builds a new MIWA_KASUMI from its registered type. The entity is not yet placed;
     * callers pass it to add.
     */
    static Monster mob() { return JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()); }

    /**
     * Only the mod's listeners for the tick event run here, not the entity's own tick, so a test
     * controls exactly how many handler passes happen.
     */
    static void tick(LivingEntity e) { MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(e)); }

    /**
     * A new damage source is built from the server level on each call. It is used for every hit in
     * this class.
     */
    static DamageSource generic() { return sp.level().m_269111_().m_269264_(); }

    /**
     * The lock at 0.25 turns a 100-point hit into a floor of a quarter of m_21233_, and the direct
     * m_6667_ call must still leave the entity alive. Once rjjk_void_slash_bypass is set and
     * f_19802_ is reset to 0 before the repeat hit, the same 100 points get through and the entity
     * dies.
     */
    @Test
    void lockedHealthStopsAtTheFloorUnlessBypassed() {
        Monster target = add(mob(), 100);
        LockHealthHandler.setLockHealth(target, true, 0.25F);
        target.m_6469_(generic(), 100F);
        assertEquals(target.m_21233_() / 4, target.m_21223_(), 1e-4);
        target.m_6667_(generic());
        assertTrue(target.m_6084_());
        target.getPersistentData().m_128379_("rjjk_void_slash_bypass", true);
        target.f_19802_ = 0;
        target.m_6469_(generic(), 100F);
        assertFalse(target.m_6084_());
    }

    /**
     * FATIGUE appears for 3600 ticks as soon as BRAIN_DAMAGE is added, before any tick runs, and a
     * tick alone adds no f_19610_. Only after rjjk_brain_death is set does a tick raise
     * BRAIN_DAMAGE to amplifier 4 and add f_19610_ with a -1 duration, together with
     * CURSED_TECHNIQUE.
     */
    @Test
    void brainDeathFlagAndBrainDamageBringTheirDebuffs() {
        Monster target = add(mob(), 110);
        target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), 100, 0));
        assertEquals(3600, target.m_21124_(JujutsucraftModMobEffects.FATIGUE.get()).m_19557_());
        tick(target);
        assertNull(target.m_21124_(MobEffects.f_19610_));
        target.getPersistentData().m_128379_("rjjk_brain_death", true);
        tick(target);
        assertEquals(4, target.m_21124_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get()).m_19564_());
        assertEquals(-1, target.m_21124_(MobEffects.f_19610_).m_19557_());
        assertNotNull(target.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
    }

    /**
     * The owned cockroach at x 121 brings the count within 8 blocks of the grade-4 spirit to 3,
     * which means two extras arrive beside the one added. The ownerless one at 200 adds only
     * itself, so the count within 100 blocks is 4.
     */
    @Test
    void kurourushiCockroachesComeInThreesAndNoReviveDiesForGood() {
        CursedSpiritGrade04Entity tanjy = add(new CursedSpiritGrade04Entity(JujutsucraftModEntities.CURSED_SPIRIT_GRADE_04.get(), sp.level()), 120);
        CockroachesEntity roach = new CockroachesEntity(JujutsucraftModEntities.COCKROACHES.get(), sp.level());
        roach.getPersistentData().m_128359_("OWNER_UUID", tanjy.m_20149_());
        add(roach, 121);
        assertEquals(3, sp.level().m_6443_(CockroachesEntity.class, tanjy.m_20191_().m_82400_(8), c -> true).size());
        // A cockroach without an owner brings no extras.
        add(new CockroachesEntity(JujutsucraftModEntities.COCKROACHES.get(), sp.level()), 200);
        assertEquals(4, sp.level().m_6443_(CockroachesEntity.class, tanjy.m_20191_().m_82400_(100), c -> true).size());

        // On the client a Kurourushi back on its feet drops its death and hurt animation timers.
        CursedSpiritGrade04Entity seen = new CursedSpiritGrade04Entity(JujutsucraftModEntities.CURSED_SPIRIT_GRADE_04.get(), sp.client().f_91073_);
        // This entity is built on the client level and never added to it. The single posted tick
        // must reset both nonzero timers.
        seen.f_20919_ = 7;
        seen.f_20916_ = 5;
        tick(seen);
        assertEquals(0, seen.f_20919_);
        assertEquals(0, seen.f_20916_);

        // With rjjk_no_revive set, a 1000-point hit is final: the spirit stays dead and
        // KurourushiReviveHandler.KEY_DEATH_TICK is never written to its data.
        tanjy.getPersistentData().m_128379_("rjjk_no_revive", true);
        tanjy.m_6469_(generic(), 1000F);
        assertFalse(tanjy.m_6084_());
        assertFalse(tanjy.getPersistentData().m_128441_(KurourushiReviveHandler.KEY_DEATH_TICK));
    }

    /**
     * The dismantle at x 300 survives a tick beside the plain mob at 302, and is removed on the
     * next tick once that mob carries DIMENSIONAL_DISTORTION. The black flash survives at f_19797_
     * 20 and is removed at 21, so the cutoff is strictly above 20.
     */
    @Test
    void dismantleNearAnInfinityTargetIsRemovedAndOldBlackFlashesGo() {
        EntityDismantleEntity dismantle = add(new EntityDismantleEntity(JujutsucraftsModEntities.ENTITY_DISMANTLE.get(), sp.level()), 300);
        Monster plain = add(mob(), 302);
        tick(dismantle);
        assertFalse(dismantle.m_213877_());
        plain.m_7292_(new MobEffectInstance(ModMobEffects.DIMENSIONAL_DISTORTION.get(), 100, 0));
        tick(dismantle);
        assertTrue(dismantle.m_213877_());

        EntityBlackFlashEntity flash = add(new EntityBlackFlashEntity(new EntityType<>(EntityBlackFlashEntity::new, MobCategory.MISC, 1F, 1F, false, "entity_black_flash"), sp.level()), 400);
        flash.f_19797_ = 20;
        tick(flash);
        assertFalse(flash.m_213877_());
        flash.f_19797_ = 21;
        tick(flash);
        assertTrue(flash.m_213877_());
    }
}
