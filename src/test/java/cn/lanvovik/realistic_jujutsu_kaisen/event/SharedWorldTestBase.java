package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Shared setup of the tests that share one world per class and tick entities one by one. */
abstract class SharedWorldTestBase {
    /**
     * One singleplayer game for the whole class, started before and stopped after all tests.
     */
    static StandInModLoader.Singleplayer sp;

    @BeforeAll static void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    @AfterAll static void stop() { sp.stop(); }

    /**
     * Places the entity at x, 64, 0 and adds it; tests pick distinct x to keep entities apart.
     */
    static <T extends LivingEntity> T add(T e, double x) {
        e.m_6027_(x, 64, 0);
        sp.level().m_7967_(e);
        return e;
    }

    /**
     * Posts only the living tick event, so handlers run without the entity's own update.
     */
    static void tick(LivingEntity e) { MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(e)); }
}
