/*
 * Stands in for one pass of the base mod's technique tick. It does this by calling the private
 * injector rjjk$lingwanDispatch through reflection with a fresh cancellable CallbackInfo. Tests
 * write skill and PRESS_Z into the player's persistent data, run one pass, and check whether the
 * call cancelled, whether skill was reset to 0, and which effect or entities appeared. Both tests
 * use the same session and player, started once for the class.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinLingwanTechniqueDispatch;
import net.mcreator.jujutsucraft.entity.EnergyBallWhiteEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The Lingwan technique runs from the base mod's cursed-technique tick, where the mod's mixin injects at
 * HEAD of CursedTechniqueOnPotionActiveTickProcedure.execute. Mixins are not applied here, so the test calls the
 * injected handler as the woven procedure would.
 */
class LingwanHandlersTest {
    /**
     * One session for the whole class, so the pellets spawned by the first test stay in the level.
     */
    static StandInModLoader.Singleplayer sp;

    @BeforeAll static void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    @AfterAll static void stop() { sp.stop(); }

    /**
     * Looks the method up by exact name and parameter list, so renaming it or changing its
     * signature fails every test here with NoSuchMethodException. The null receiver requires the
     * method to be static. The CallbackInfo is created cancellable, so a cancel by the handler is
     * recorded, and isCancelled is returned.
     */
    static boolean techniqueTick(Entity entity) throws Exception {
        Method m = MixinLingwanTechniqueDispatch.class.getDeclaredMethod("rjjk$lingwanDispatch",
                LevelAccessor.class, double.class, double.class, double.class, Entity.class, CallbackInfo.class);
        m.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("execute", true);
        m.invoke(null, entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity, ci);
        return ci.isCancelled();
    }

    @Test
    void lightBallChargesWhileHeldAndShotgunFiresTwentyPellets() throws Exception {
        ServerPlayer p = sp.player();
        // Skill 12906 with PRESS_Z held is handled (cancelled), but skill stays at 12906 and no
        // LING_GUANG_DAN is given yet.
        p.getPersistentData().m_128347_("skill", 12906);
        p.getPersistentData().m_128379_("PRESS_Z", true);
        assertTrue(techniqueTick(p));
        assertEquals(12906, p.getPersistentData().m_128459_("skill"));
        assertFalse(p.m_21023_(ModMobEffects.LING_GUANG_DAN.get()));
        // Releasing PRESS_Z on the next pass resets skill to 0 and grants LING_GUANG_DAN.
        p.getPersistentData().m_128379_("PRESS_Z", false);
        assertTrue(techniqueTick(p));
        assertEquals(0, p.getPersistentData().m_128459_("skill"));
        assertNotNull(p.m_21124_(ModMobEffects.LING_GUANG_DAN.get()));

        // One pass with 12907 must leave exactly 20 EnergyBallWhiteEntity within 5 blocks of the
        // player's box.
        p.getPersistentData().m_128347_("skill", 12907);
        assertTrue(techniqueTick(p));
        assertEquals(20, sp.level().m_6443_(EnergyBallWhiteEntity.class, p.m_20191_().m_82400_(5), e -> true).size());
    }

    @Test
    void plainAttacksOtherTechniquesAndALockedDomainAreNotRun() throws Exception {
        ServerPlayer p = sp.player();
        // 12901 and 206 return false, so the injector leaves them to the base procedure.
        p.getPersistentData().m_128347_("skill", 12901);
        assertFalse(techniqueTick(p));
        p.getPersistentData().m_128347_("skill", 206);
        assertFalse(techniqueTick(p));
        // The domain slot without the unlock is cleared and counted as handled.
        p.getPersistentData().m_128347_("skill", 12920);
        // 12920 without its unlock is cancelled and skill is cleared to 0.
        assertTrue(techniqueTick(p));
        assertEquals(0, p.getPersistentData().m_128459_("skill"));
    }
}
