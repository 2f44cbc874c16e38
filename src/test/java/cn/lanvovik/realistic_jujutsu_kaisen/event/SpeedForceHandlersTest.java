/*
 * Drives technique selections through the injected dispatch methods of two mixins. cast writes the
 * requested code into the player's skill value, then runs the named method via inject and returns
 * its CallbackInfo. A cancelled callback means the handler took over the selection; an uncancelled
 * one leaves it to the base procedure. Speed Force codes are 13000 plus a select constant and
 * Wushen codes are 12800 plus one. The assertions read back skill, effects, persistent flags,
 * advancements and nearby entities.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinSpeedForceDispatch;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinWushenTechniqueDispatch;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Speed Force and Wushen through the technique tick's dispatch mixins, Hell Sword included. */
class SpeedForceHandlersTest extends AgedWorldTestBase {

    /**
     * skill is written before inject runs because the dispatch is handed the player whose data
     * holds it. The handler may rewrite the value: it reads 0 after a refused selection or after a
     * mode is switched off. The level, the player's three coordinates and the player itself are
     * passed as the injected method's arguments.
     */
    private CallbackInfo cast(Class<?> mixin, String name, double skill) {
        player.getPersistentData().m_128347_("skill", skill);
        return inject(mixin, name, level, player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
    }

    /**
     * The code is 13000 plus select; a select of 1, for example, gives 13001.
     */
    private CallbackInfo speedForce(int select) {
        return cast(MixinSpeedForceDispatch.class, "rjjk$speedForceDispatch", 13000 + select);
    }

    /**
     * At the starting grade the heavy attack is not cancelled and skill keeps its value. With
     * GRADE_KEY at 1, SELECT_MODE cycles SPEED_FORCE through amplifier 0, then 1, then removes it
     * and resets skill to 0, so grade 1 reaches two tiers before the cycle wraps. The lightning
     * selection against a HAKARI_KINJI six blocks along z must be cancelled and must lower its
     * health.
     */
    @Test
    void speedForceModeCyclesUpToTheGradesTierAndTheLightningStrikes() {
        vars(player).PlayerCurseTechnique = SpeedForceHandler.TECHNIQUE_ID;
        // The plain attacks stay with the base procedure.
        assertFalse(speedForce(SpeedForceHandler.SELECT_HEAVY).isCancelled());
        assertEquals(13001, player.getPersistentData().m_128459_("skill"));

        player.getPersistentData().m_128405_(RewardManager.GRADE_KEY, 1);
        assertTrue(speedForce(SpeedForceHandler.SELECT_MODE).isCancelled());
        assertEquals(0, player.m_21124_(ModMobEffects.SPEED_FORCE.get()).m_19564_());
        speedForce(SpeedForceHandler.SELECT_MODE);
        assertEquals(1, player.m_21124_(ModMobEffects.SPEED_FORCE.get()).m_19564_());
        speedForce(SpeedForceHandler.SELECT_MODE);
        assertNull(player.m_21124_(ModMobEffects.SPEED_FORCE.get()));
        assertEquals(0, player.getPersistentData().m_128459_("skill"));

        LivingEntity target = spawn(JujutsucraftModEntities.HAKARI_KINJI.get(), 0, 64, 6);
        float before = target.m_21223_();
        assertTrue(speedForce(SpeedForceHandler.SELECT_LIGHTNING).isCancelled());
        assertTrue(target.m_21223_() < before);
    }

    /**
     * Setting the technique id and running one living pass grants speed_force_manifest. Before
     * mastery, SELECT_VIBRATION is cancelled, VIBRATION_KEY stays false and skill drops to 0.
     * After sorcerer_grade_special and a living pass grant speed_force_mastery, the same selection
     * turns VIBRATION_KEY on, and a 5-point hit then leaves health unchanged. Selecting it again
     * turns the key off and leaves BRAIN_FATIGUE on the player.
     */
    @Test
    void vibrationNeedsMasteryThenShieldsFromBlowsAndTheTickGrantsProgress() {
        vars(player).PlayerCurseTechnique = SpeedForceHandler.TECHNIQUE_ID;
        living(player);
        assertTrue(done(player, "realistic_jujutsu_kaisen", "speed_force_manifest"));
        // Locked: the capstone is refused and the skill cleared.
        assertTrue(speedForce(SpeedForceHandler.SELECT_VIBRATION).isCancelled());
        assertFalse(player.getPersistentData().m_128471_(SpeedForceHandler.VIBRATION_KEY));
        assertEquals(0, player.getPersistentData().m_128459_("skill"));

        award(player, "jujutsucraft", "sorcerer_grade_special");
        living(player);
        assertTrue(done(player, "realistic_jujutsu_kaisen", "speed_force_mastery"));
        speedForce(SpeedForceHandler.SELECT_VIBRATION);
        assertTrue(player.getPersistentData().m_128471_(SpeedForceHandler.VIBRATION_KEY));
        float health = player.m_21223_();
        player.m_6469_(by(spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 2, 64, 0)), 5F);
        assertEquals(health, player.m_21223_());
        speedForce(SpeedForceHandler.SELECT_VIBRATION);
        assertFalse(player.getPersistentData().m_128471_(SpeedForceHandler.VIBRATION_KEY));
        assertTrue(player.m_21023_(ModMobEffects.BRAIN_FATIGUE.get()));
    }

    /**
     * The code is 12800 plus select, sent through the Wushen dispatch mixin.
     */
    private CallbackInfo wushen(int select) {
        return cast(MixinWushenTechniqueDispatch.class, "rjjk$wushenDispatch", 12800 + select);
    }

    /**
     * HELL_SWORD toggles: the first selection adds it with a -1 duration and the second removes
     * it. Two SELECT_CLONE calls leave exactly one PLAYER_CLONE within 8 blocks, and its
     * OWNER_UUID is the player; SELECT_CLONE_CANCEL then removes it. SELECT_DOMAIN is refused at
     * this grade, which means cancelled with skill back at 0, while SELECT_COMBO passes through
     * uncancelled.
     */
    @Test
    void wushenTogglesHellSwordCallsAndRecallsClonesAndRefusesALockedDomain() {
        vars(player).PlayerCurseTechnique = WushenTechniqueHandler.TECHNIQUE_ID;
        assertTrue(wushen(WushenTechniqueHandler.SELECT_HELL_SWORD).isCancelled());
        assertEquals(-1, player.m_21124_(ModMobEffects.HELL_SWORD.get()).m_19557_());
        wushen(WushenTechniqueHandler.SELECT_HELL_SWORD);
        assertFalse(player.m_21023_(ModMobEffects.HELL_SWORD.get()));

        wushen(WushenTechniqueHandler.SELECT_CLONE);
        wushen(WushenTechniqueHandler.SELECT_CLONE);
        java.util.List<Entity> clones = level.m_6443_(Entity.class, player.m_20191_().m_82400_(8),
                e -> e.m_6095_() == JujutsucraftsModEntities.PLAYER_CLONE.get());
        assertEquals(1, clones.size());
        assertEquals(player.m_20149_(), clones.get(0).getPersistentData().m_128461_("OWNER_UUID"));
        wushen(WushenTechniqueHandler.SELECT_CLONE_CANCEL);
        assertTrue(clones.get(0).m_213877_());

        assertTrue(wushen(WushenTechniqueHandler.SELECT_DOMAIN).isCancelled());
        assertEquals(0, player.getPersistentData().m_128459_("skill"));
        assertFalse(wushen(WushenTechniqueHandler.SELECT_COMBO).isCancelled());
    }
}
