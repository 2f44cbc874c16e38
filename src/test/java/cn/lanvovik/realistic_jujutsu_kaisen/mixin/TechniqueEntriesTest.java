package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BossStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.MicroSlashHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueCopyHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.UroTakakoKingHandler;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The handlers' technique entries joined in the mixins of the base mod's technique key and technique tick.
 * Mixins are not woven here, so each test calls the injected method as the woven procedure would, and reads back
 * the slot selected, the technique cycled or the skill run, and the cancel state.
 */
class TechniqueEntriesTest {
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;
    private JujutsucraftModVariables.PlayerVariables vars;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("TechniqueEntriesTest");
        player = game.player();
        vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private void unlock(ResourceLocation... ids) {
        for (ResourceLocation id : ids) SkillUnlockHandler.grantAll(player, id);
    }

    /** Calls MixinKeyChangeTechniqueOnKeyPressed2Procedure's injection with the player's technique and slot; true if it cancelled. */
    private boolean keyChange(String injection) throws Exception {
        // The parameter list must match the injection's exactly: world, x, y, z, entity,
        // technique, slot and CallbackInfo.
        Method m = MixinKeyChangeTechniqueOnKeyPressed2Procedure.class.getDeclaredMethod(injection, LevelAccessor.class,
                double.class, double.class, double.class, Entity.class, double.class, double.class, CallbackInfo.class);
        m.setAccessible(true);
        // Cancellable, so the injection may cancel; Mixin's CallbackInfo throws on cancelling one
        // that is not.
        CallbackInfo ci = new CallbackInfo("execute", true);
        // Static injection, so no receiver; it reads the technique and slot passed here, which
        // wheel sets first.
        m.invoke(null, game.level(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player,
                vars.PlayerCurseTechnique, vars.PlayerSelectCurseTechnique, ci);
        return ci.isCancelled();
    }

    /** Selects technique and slot, presses the key once and returns the slot selected then (-1 when the original ran). */
    private double wheel(String injection, double technique, double slot) throws Exception {
        vars.PlayerCurseTechnique = technique;
        vars.PlayerSelectCurseTechnique = slot;
        // No slot is negative, so -1 cannot be confused with a slot the handler chose.
        return keyChange(injection) ? vars.PlayerSelectCurseTechnique : -1;
    }

    @Test
    void eachHandlerTakesItsWheelSlotAndLeavesTheRest() throws Exception {
        // Every advancement a slot is gated on, so the checks below test slot choice rather than
        // locking.
        unlock(SkillUnlockHandler.WINTER_ARRIVAL, SkillUnlockHandler.MOLTEN_SPIRIT, SkillUnlockHandler.NATURAL_ECHO,
                SkillUnlockHandler.MY_OWN_MASTER, SkillUnlockHandler.OCEAN_MIGHT, SkillUnlockHandler.CELESTIAL_BODY,
                new ResourceLocation("realistic_jujutsu_kaisen", "infinite_possibility"));
        // The voodoo boss stone and the bipolar flag are what the plague god and Sukuna slots are
        // gated on.
        player.getPersistentData().m_128359_(BossStoneHandler.ACTIVE_KEY, "voodoo");
        player.getPersistentData().m_128379_("rjjk_bipolar_powered", true);
        String w = "rjjk$handlerWheelSlots";
        assertEquals(26, wheel(w, 24, 2));   // Fuyu Uraume: ice blade rain after slot 2
        assertEquals(7, wheel(w, 25, 6));    // plague god (voodoo stone): curse burst
        assertEquals(16, wheel(w, 4, 15));   // blazing sun
        assertEquals(16, wheel(w, 14, 15));  // life praise
        assertEquals(5, wheel(w, 38, 2));    // Uro: sky boundary
        assertEquals(16, wheel(w, 1, 13));   // void dimensional slash
        assertEquals(16, wheel(w, 8, 10));   // tide prayer
        assertEquals(4, wheel(w, 1, 2));     // micro slash
        assertEquals(14, wheel(w, 9, 10));   // Tsukumo: super gravity smash
        assertEquals("jujutsu.technique.rjjk_super_gravity_smash", vars.PlayerSelectCurseTechniqueName);
        // A slot no handler takes goes on to the base mod's own selection.
        assertEquals(-1, wheel(w, 4, 3));
        // Not cancelled, so the slot stays as it was for the base mod to handle.
        assertEquals(3, vars.PlayerSelectCurseTechnique);
    }

    @Test
    void ownTechniquesCycleToTheirNextAvailableSlot() throws Exception {
        String c = "rjjk$cycleOwnTechniques";
        assertEquals(5, wheel(c, 128, 4));   // Wushen: wind -> kick
        // Lingwan: past the black gun, the locked domain and the absent cancel-domain wrap to slot 0.
        assertEquals(0, wheel(c, 129, 8));
        // Speed Force: the blade slot needs mastery, so the mode slot goes on to lightning.
        assertEquals(5, wheel(c, 130, 3));
        // Yuta's copied slot needs Rika at hand as well as the advancement: without her the base mod cycles.
        unlock(TechniqueCopyHandler.COPY_KURUSU_HANA);
        // The advancement alone is not enough: the key press is not cancelled.
        assertEquals(-1, wheel(c, 5, 7));
        assertEquals(7, vars.PlayerSelectCurseTechnique);
        // With his own Rika beside him, the copy is selected.
        net.minecraft.world.entity.Entity rika = net.mcreator.jujutsucraft.init.JujutsucraftModEntities.RIKA_2.get().m_20615_(game.level());
        // Two blocks from the player, so she counts as at hand.
        rika.m_6027_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        // Ties this Rika to the player, matched through the player's UUID string.
        rika.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        game.level().m_7967_(rika);
        assertEquals(8, wheel(c, 5, 7));
        // Selecting the copy also sets the cost origin to the copied technique's.
        assertEquals(TechniqueCopyHandler.COST_ORIGIN_KURUSU_HANA, vars.PlayerSelectCurseTechniqueCostOrgin);
    }

    @Test
    void addedSkillsRunOnTheTechniqueTick() throws Exception {
        unlock(SkillUnlockHandler.WINTER_ARRIVAL, SkillUnlockHandler.MY_OWN_MASTER);
        player.getPersistentData().m_128379_("rjjk_bipolar_powered", true);
        // Each added skill is run and cancels the base tick, which tick() checks resets skill to
        // 0.
        assertTrue(tick(2426));
        assertTrue(player.getPersistentData().m_128471_("rjjk_ice_blade_rain"));
        assertTrue(tick(3805));
        assertTrue(UroTakakoKingHandler.isSkyBoundaryActive(player));
        // Set after the two skills above, which do not depend on technique 1.
        vars.PlayerCurseTechnique = 1;   // micro slash stays on only for a Sukuna technique user
        assertTrue(tick(104));
        assertTrue(MicroSlashHandler.isActive(player));
        // A skill none of them owns is left to the base mod's tick.
        assertFalse(tick(2409));
        // Not cancelled, so the skill is left for the base mod unchanged.
        assertEquals(2409, player.getPersistentData().m_128459_("skill"));
    }

    /** Sets the running skill and calls MixinLingwanTechniqueDispatch's added-skills injection; true if it cancelled. */
    private boolean tick(double skill) throws Exception {
        // The running skill is kept as a double under "skill".
        player.getPersistentData().m_128347_("skill", skill);
        Method m = MixinLingwanTechniqueDispatch.class.getDeclaredMethod("rjjk$addedSkillsDispatch", LevelAccessor.class,
                double.class, double.class, double.class, Entity.class, CallbackInfo.class);
        m.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("execute", true);
        m.invoke(null, game.level(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ci);
        if (ci.isCancelled()) assertEquals(0, player.getPersistentData().m_128459_("skill"));
        return ci.isCancelled();
    }
}
