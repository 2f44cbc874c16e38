/*
 * Shares one singleplayer session across all tests and runs the bond check by posting a
 * LivingTickEvent straight to the event bus. Each test places its entities on one line at y 64 and
 * z 0. It then reads BOND_BROTHERHOOD and FIRST_THREE_BOND amplifiers, the healing a bond gives,
 * and the dead count kept in persistent data.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bonds form between partners in range, heal, and change once partners die. */
class BondHandlersTest {
    /**
     * The static session keeps entities from earlier tests, so each test works at its own x
     * (around 0 to 40, and 300 to 306) so that they do not meet.
     */
    static StandInModLoader.Singleplayer sp;

    @BeforeAll static void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    @AfterAll static void stop() { sp.stop(); }

    static LivingEntity add(LivingEntity e, double x) {
        e.m_6027_(x, 64, 0);
        sp.level().m_7967_(e);
        return e;
    }

    @Test
    void brotherhoodFormsInRangeHealsAndOutlivesThePartner() {
        // Posting events does not move game time, so this check that the time is a multiple of 20
        // makes every posted tick below fall on a bond check.
        assertEquals(0, sp.level().m_46467_() % 20); // bonds are checked once a second
        LivingEntity choso = add(ModEntities.CHOSO_SHINJUKU.get().m_20615_(sp.level()), 0);
        // A Yuji 40 blocks away forms no bond; one at 10 blocks does, and heals Choso by 2% of
        // max, from half health to half plus max × 0.02.
        LivingEntity farYuji = add(JujutsucraftModEntities.ITADORI_YUJI_SHINJUKU.get().m_20615_(sp.level()), 40);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(choso));
        assertFalse(choso.m_21023_(ModMobEffects.BOND_BROTHERHOOD.get()));

        LivingEntity yuji = add(JujutsucraftModEntities.ITADORI_YUJI_SHINJUKU.get().m_20615_(sp.level()), 10);
        choso.m_21153_(choso.m_21233_() / 2);
        float hurt = choso.m_21223_();
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(choso));
        assertEquals(0, choso.m_21124_(ModMobEffects.BOND_BROTHERHOOD.get()).m_19564_());
        assertEquals(hurt + choso.m_21233_() * 0.02F, choso.m_21223_(), 1e-3);

        // Once both Yujis are dead the bond stays and rises to amplifier 1.
        yuji.m_6667_(sp.level().m_269111_().m_269264_());
        farYuji.m_6667_(sp.level().m_269111_().m_269264_());
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(choso));
        assertEquals(1, choso.m_21124_(ModMobEffects.BOND_BROTHERHOOD.get()).m_19564_());
    }

    @Test
    void theFirstThreeBondNeedsAllThreeAndPeaksWhenTwoHaveFallen() {
        LivingEntity yuji = add(JujutsucraftModEntities.ITADORI_YUJI.get().m_20615_(sp.level()), 300);
        LivingEntity megumi = add(JujutsucraftModEntities.FUSHIGURO_MEGUMI.get().m_20615_(sp.level()), 303);
        // Yuji and Megumi alone form no bond, and all three within 6 blocks give amplifier 0;
        // after two deaths rjjk_first_three_dead_count is 2 and the amplifier is 2.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(yuji));
        assertFalse(yuji.m_21023_(ModMobEffects.FIRST_THREE_BOND.get()));
        LivingEntity nobara = add(JujutsucraftModEntities.NOBARA_KUGISAKI.get().m_20615_(sp.level()), 306);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(yuji));
        assertEquals(0, yuji.m_21124_(ModMobEffects.FIRST_THREE_BOND.get()).m_19564_());
        nobara.m_6667_(sp.level().m_269111_().m_269264_());
        megumi.m_6667_(sp.level().m_269111_().m_269264_());
        assertEquals(2, yuji.getPersistentData().m_128451_("rjjk_first_three_dead_count"));
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(yuji));
        assertEquals(2, yuji.m_21124_(ModMobEffects.FIRST_THREE_BOND.get()).m_19564_());
    }
}
