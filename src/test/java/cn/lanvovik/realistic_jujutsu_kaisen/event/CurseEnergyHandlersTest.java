package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinKenjakuChangeCTProcedure;
import net.mcreator.jujutsucrafts.procedures.KenjakuChangeCTProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Curse-energy bookkeeping: the natural maximum, the Kenjaku snapshot kept across a technique pick, and the logout snapshot. */
class CurseEnergyHandlersTest extends StoryWorldTestBase {

    @Test
    void losingAStonePowerFallsBackToTheNaturalMaximum() {
        vars(player).PlayerCurseTechnique = 5;
        vars(player).PlayerCursePowerFormer = 100;
        vars(player).PlayerLevel = 10;
        use(ModItems.OKKOTSU_BIPOLAR_STONE.get(), 32);
        assertEquals(70000, vars(player).PlayerCursePowerMAX);
        vars(player).PlayerCurseTechnique = 2; // no longer Sukuna or Okkotsu: the power goes
        tick(1);
        assertEquals(1100, vars(player).PlayerCursePowerMAX); // 100 x round((2 + 10) / 1.1)
        // The current pool drops with the maximum, to 1100.
        assertEquals(1100, vars(player).PlayerCursePower);

        player.getPersistentData().m_128405_(RewardManager.GRADE_KEY, 2); // transcend: never under the floor
        vars(player).PlayerCurseTechnique = 5;
        use(ModItems.OKKOTSU_BIPOLAR_STONE.get(), 32);
        vars(player).PlayerCurseTechnique = 2;
        tick(1);
        assertEquals(20000, vars(player).PlayerCursePowerMAX); // the second technique is still Okkotsu's: his floor
        vars(player).PlayerCurseTechnique2 = 2;
        RewardManager.resetCurseEnergyToNatural(player); // as the technique-switch mixin does
        // Neither technique is Okkotsu's now, so grade 2 falls to its own floor of 10000.
        assertEquals(10000, vars(player).PlayerCursePowerMAX);
    }

    @Test
    void curseEnergyLoggedOutWithComesBackAndHoldsForTheLoginWindow() {
        vars(player).PlayerCursePower = 777;
        vars(player).PlayerCursePowerMAX = 4321;
        tick(1);
        // The player leaves holding 777 of 4321.
        game.server().m_6846_().m_11286_(player);
        // The player's variables come back otherwise (how the base mod loads them is not rebuilt by the stand-ins).
        vars(player).PlayerCursePower = 1100;
        vars(player).PlayerCursePowerMAX = 1100;
        // On rejoin the logout snapshot overrides the 1100 the variables came back with.
        game.server().m_6846_().placeNewPlayer(player);
        assertEquals(777, vars(player).PlayerCursePower);
        assertEquals(4321, vars(player).PlayerCursePowerMAX);
        vars(player).PlayerCursePower = 4321; // a refill just after login is held back to the logout pool
        tick(1);
        assertEquals(777, vars(player).PlayerCursePower);
        // After 60 more ticks the hold has ended, so a new value is left as set.
        tick(60);
        vars(player).PlayerCursePower = 900; // the 60-tick window is over
        tick(1);
        assertEquals(900, vars(player).PlayerCursePower);
    }

    /** Runs the base mod's Kenjaku technique pick with this mod's HEAD and RETURN injections around it. */
    void kenjakuPick(Runnable pick) throws ReflectiveOperationException {
        Class<?>[] sig = {LevelAccessor.class, Entity.class, CallbackInfo.class};
        // Both hooks are static (invoked on null) and need setAccessible to be called from here.
        Method head = MixinKenjakuChangeCTProcedure.class.getDeclaredMethod("rjjk$snapshotBeforeKenjakuSwitch", sig);
        Method ret = MixinKenjakuChangeCTProcedure.class.getDeclaredMethod("rjjk$restoreAfterKenjakuSwitch", sig);
        head.setAccessible(true);
        ret.setAccessible(true);
        // Order matters: the HEAD snapshot, then the base procedure, then the player's pick, then
        // the RETURN restore, which must see the reset values.
        head.invoke(null, level, player, new CallbackInfo("execute", false));
        KenjakuChangeCTProcedure.execute(level, player);
        pick.run();
        ret.invoke(null, level, player, new CallbackInfo("execute", false));
    }

    @Test
    void kenjakuPickKeepsCurseEnergyLevelAndStrength() throws ReflectiveOperationException {
        vars(player).PlayerCurseTechnique = 40;
        vars(player).PlayerCursePower = 800;
        vars(player).PlayerCursePowerMAX = 5000;
        vars(player).PlayerLevel = 30;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 9));
        kenjakuPick(() -> { // the pick resets what the new technique would start from
            vars(player).PlayerCurseTechnique = 2;
            vars(player).PlayerCursePower = 0;
            vars(player).PlayerCursePowerMAX = 100;
            vars(player).PlayerLevel = 1;
            player.m_21195_(MobEffects.f_19600_);
        });
        // The new technique stays. Power, maximum, level and Strength amplifier 9 all come back
        // from the snapshot.
        assertEquals(2, vars(player).PlayerCurseTechnique);
        assertEquals(800, vars(player).PlayerCursePower);
        assertEquals(5000, vars(player).PlayerCursePowerMAX);
        assertEquals(30, vars(player).PlayerLevel);
        assertEquals(9, player.m_21124_(MobEffects.f_19600_).m_19564_());
        assertTrue(player.getPersistentData().m_128471_("rjjk_kj_pending")); // kept for the switch to finish

        kenjakuPick(() -> { }); // a pick that changed nothing leaves no snapshot behind
        assertFalse(player.getPersistentData().m_128471_("rjjk_kj_pending"));
    }
}
