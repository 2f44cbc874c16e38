/*
 * Drives the Immortal Thunder and Mythical Beast Amber handlers by posting Forge events by hand on
 * one single-player server shared by all three tests. add() places each mob at its own x, so the
 * tests work on separate entities in the shared level. Weather is also shared: the first and third
 * tests switch a thunderstorm on and leave it on until stop() clears it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Immortal thunder survives death in a thunderstorm; mythical beast amber's bonuses come and go with the effect. */
class ThunderAmberHandlersTest {
    /**
     * Created once in start() and used by every test, so entities and weather set by one test stay
     * in the level for the others.
     */
    static StandInModLoader.Singleplayer sp;

    @BeforeAll static void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    /**
     * Clears the weather before stopping, since two tests turn a thunderstorm on and never turn it
     * off themselves.
     */
    @AfterAll static void stop() { sp.level().setWeather(false, false); sp.stop(); }

    /**
     * Places the entity at the given x with y 64 and z 0, adds it to the level and returns it for
     * chaining; the distinct x values keep each test's mobs apart, for example the boss at 5000
     * sits far from the mobs at 0 to 30.
     */
    static LivingEntity add(LivingEntity e, double x) {
        e.m_6027_(x, 64, 0);
        sp.level().m_7967_(e);
        return e;
    }

    @Test
    void immortalThunderCheatsDeathOnlyInAThunderstorm() {
        LivingEntity a = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 0);
        LivingEntity b = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 10);
        a.m_7292_(new MobEffectInstance(ModMobEffects.IMMORTAL_THUNDER.get(), 1000, 0));
        b.m_7292_(new MobEffectInstance(ModMobEffects.IMMORTAL_THUNDER.get(), 1000, 0));
        // Both Miwas hold the effect, and a takes a source from the level with an amount of 1e6 in
        // clear weather; it is expected to die, showing the effect alone does not save it.
        a.m_6469_(sp.level().m_269111_().m_269264_(), 1e6F);
        assertFalse(a.m_6084_());
        // b takes the same 1e6 only after the thunderstorm is set, and is expected to stay alive
        // with exactly 1.0 left.
        sp.level().setWeather(true, true);
        b.m_6469_(sp.level().m_269111_().m_269264_(), 1e6F);
        assertTrue(b.m_6084_());
        assertEquals(1F, b.m_21223_());
        // A holder that is not the boss keeps the Flawless the storm gives, without Sukuna armour.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(b));
        assertTrue(b.m_21023_(ModMobEffects.FLAWLESS.get()));
    }

    @Test
    void amberGivesKashimoHasteAndHealthAndAPlayerStrengthUntilItEnds() {
        LivingEntity kashimo = add(JujutsucraftModEntities.KASHIMO_HAJIME.get().m_20615_(sp.level()), 30);
        // base is read before Amber is applied: with a base of 100 the expected value is min(1024,
        // 300) = 300, and the 1024 cap applies only when base is above 824.
        double base = kashimo.m_21133_(Attributes.f_22276_);
        kashimo.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get(), 100, 0));
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(kashimo));
        // Duration -1 marks the granted effect as the unending one; it is checked below to be gone
        // once Amber ends.
        assertEquals(-1, kashimo.m_21124_(MobEffects.f_19598_).m_19557_());
        assertEquals(Math.min(1024, base + 200), kashimo.m_21133_(Attributes.f_22276_), 1e-6);
        // Removing Amber does not undo the bonuses by itself; they are expected to go on the next
        // posted tick, which must restore base exactly.
        kashimo.m_21195_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(kashimo));
        assertNull(kashimo.m_21124_(MobEffects.f_19598_));
        assertEquals(base, kashimo.m_21133_(Attributes.f_22276_), 1e-6);

        // A player without Strength has it while Amber lasts, and none after.
        LivingEntity player = sp.player();
        // The player follows the same pattern, with a different effect granted at duration -1 and
        // removed on the tick after Amber is removed.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get(), 100, 0));
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(player));
        assertEquals(-1, player.m_21124_(MobEffects.f_19600_).m_19557_());
        player.m_21195_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(player));
        assertNull(player.m_21124_(MobEffects.f_19600_));
    }

    @Test
    void immortalThunderKashimoRaisesAStormBelowSeventyPercentThatEndsWithHim() {
        // The boss is placed at x 5000, away from the other tests' mobs, with near 10 blocks from
        // it so that it falls inside the storm once the storm is raised.
        LivingEntity boss = add(cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities.IMMORTAL_THUNDER_KASHIMO.get().m_20615_(sp.level()), 5000);
        LivingEntity near = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 5010);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(boss));
        // At full value no Immortal Thunder is given. The value set next is 0.6 of the maximum,
        // under the seventy percent of the test name, and the next tick is expected to bring Amber
        // and an Immortal Thunder at duration -1.
        assertFalse(boss.m_21023_(ModMobEffects.IMMORTAL_THUNDER.get()));
        boss.m_21153_(boss.m_21233_() * 0.6F);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(boss));
        assertTrue(boss.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get()));
        assertEquals(-1, boss.m_21124_(ModMobEffects.IMMORTAL_THUNDER.get()).m_19557_());
        assertTrue(ImmortalThunderKashimoHandler.insideStorm(near));
        // Inside his storm he cannot die, thunderstorm or not.
        boss.m_6667_(sp.level().m_269111_().m_269264_());
        assertTrue(boss.m_6084_());
        // In a thunderstorm he keeps Flawless, though he wears no Sukuna armour.
        sp.level().setWeather(true, true);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(boss));
        assertTrue(boss.m_21023_(ModMobEffects.FLAWLESS.get()));

        // The boss is removed, then a server tick END event is posted by hand, after which
        // insideStorm(near) is expected to be false.
        boss.m_146870_();
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ServerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, () -> true, sp.server()));
        assertFalse(ImmortalThunderKashimoHandler.insideStorm(near));
    }
}
