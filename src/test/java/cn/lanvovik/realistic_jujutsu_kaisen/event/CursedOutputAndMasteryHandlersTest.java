/*
 * Tests three server handlers on a fresh world from NewWorldTestBase: the cursed output percentage
 * a client sets by packet, which scales damage the player causes; cursed-energy mastery, which
 * adds up spent energy in persistent data, awards tiered advancements and then cuts each later
 * cost; and the cursed technique cooldown game rule, whose modes choose whose cooldown effects get
 * cleared. Each test changes state, advances the world with tick and then reads player variables,
 * persistent data, advancements or effects.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanvovik.realistic_jujutsu_kaisen.network.CursedOutputPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.Test;

/** Cursed output, cursed-energy mastery, the cooldown rule. */
class CursedOutputAndMasteryHandlersTest extends NewWorldTestBase {
    /**
     * Advancement namespace passed to done when checking the mastery tiers.
     */
    private static final String NS = "realistic_jujutsu_kaisen";

    /**
     * Returns the health lost to a single 10-point hit. Health is first reset to its maximum and
     * the invulnerability timer to zero, so every call starts alike and no earlier hit can swallow
     * this one; at 40 output a player hit returns 4.
     */
    private float hitLoss(ArmorStand target, net.minecraft.world.damagesource.DamageSource source) {
        target.m_21153_(target.m_21233_());
        target.f_19802_ = 0;
        float before = target.m_21223_();
        target.m_6469_(source, 10);
        return before - target.m_21223_();
    }

    @Test
    void cursedOutputScalesOutgoingDamageAndSurvivesDeath() {
        ArmorStand stand = spawn(EntityType.f_20529_, 2, 64, 0);
        // At the starting output the player's hit lands in full.
        assertEquals(10, hitLoss(stand, player.m_269291_().m_269075_(player)), 1e-4);
        // The packet carries a change rather than a new value: 100 minus 60 leaves 40.
        NetworkHandler.CHANNEL.sendToServer(new CursedOutputPacket(-60));
        assertEquals(40, CursedOutputHandler.getOutput(player));
        // 10 scaled by 40 percent gives 4.
        assertEquals(4, hitLoss(stand, player.m_269291_().m_269075_(player)), 1e-4);
        // Damage nobody caused is not the player's output.
        assertEquals(10, hitLoss(stand, player.m_269291_().m_269264_()), 1e-4);
        // Taking 500 from 40 would go below zero, but the output stops at a floor of 1.
        NetworkHandler.CHANNEL.sendToServer(new CursedOutputPacket(-500));
        assertEquals(1, CursedOutputHandler.getOutput(player));

        // Respawns the player; the new player object must still carry the stored output.
        ServerPlayer respawned = game.server().m_6846_().m_11236_(player, false);
        assertEquals(1, CursedOutputHandler.getOutput(respawned));
    }

    @Test
    void masteryCutsTheCostByTierAndAwardsAtTheThresholds() {
        var v = vars(player);
        // A gain is not spending, so it passes unchanged and nothing is added under SPENT_KEY.
        v.PlayerCursePowerChange = 5;
        tick(10);
        assertEquals(5, v.PlayerCursePowerChange);
        assertEquals(0, player.getPersistentData().m_128459_(CursedEnergyMasteryHandler.SPENT_KEY));

        // With no tier yet the full cost of 12000 passes; reaching 12000 spent awards tier i but
        // not tier ii.
        v.PlayerCursePowerChange = -12000;
        tick(10);
        assertEquals(-12000, v.PlayerCursePowerChange);
        assertTrue(done(NS, "cursed_energy_mastery_i"));
        assertFalse(done(NS, "cursed_energy_mastery_ii"));

        // Tier i takes 10 percent off, 45000 to 40500; the total of 52500 then awards tier ii.
        v.PlayerCursePowerChange = -45000;
        tick(10);
        assertEquals(-40500, v.PlayerCursePowerChange, 1e-6);
        assertTrue(done(NS, "cursed_energy_mastery_ii"));

        // Tier ii takes 20 percent off, 200000 to 160000, and the total of 212500 awards tier iii.
        v.PlayerCursePowerChange = -200000;
        tick(10);
        assertEquals(-160000, v.PlayerCursePowerChange, 1e-6);
        assertTrue(done(NS, "cursed_energy_mastery_iii"));
        // Tier iii takes 40 percent off, 100 to 60.
        v.PlayerCursePowerChange = -100;
        tick(10);
        assertEquals(-60, v.PlayerCursePowerChange, 1e-6);
        // The counter adds the reduced costs, not the requested ones.
        assertEquals(12000 + 40500 + 160000 + 60, player.getPersistentData().m_128459_(CursedEnergyMasteryHandler.SPENT_KEY), 1e-6);
    }

    /**
     * Sets the integer cooldown rule through the server so the handlers read the new mode on the
     * next tick.
     */
    private void setMode(int mode) {
        level.m_46469_().m_46170_(JJKRGameRules.CURSED_TECHNIQUE_COOLDOWN).m_151489_(mode, game.server());
    }

    /**
     * Gives four base-mod cooldown effects, each lasting 400 ticks, so every mode has each kind to
     * clear or keep.
     */
    private static void giveCooldowns(LivingEntity e) {
        for (MobEffect c : new MobEffect[] {JujutsucraftModMobEffects.COOLDOWN_TIME.get(), JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
                JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP.get(), JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get()}) {
            e.m_7292_(new MobEffectInstance(c, 400, 0));
        }
    }

    @Test
    void eachCooldownModeClearsItsOwnShare() {
        ArmorStand mob = spawn(EntityType.f_20529_, 3, 64, 0);
        MobEffect ct = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
        MobEffect back = JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP.get();
        MobEffect guard = JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get();

        // Mode 0 (default): nothing is cleared.
        giveCooldowns(player);
        giveCooldowns(mob);
        // Mode 0 leaves every cooldown in place.
        tick(1);
        assertNotNull(effect(player, ct));

        // Mode 1: players only; the guard cooldown stays.
        setMode(1);
        tick(1);
        assertNull(effect(player, ct));
        assertNull(effect(player, back));
        assertNotNull(effect(player, guard));
        // The armour stand is not a player, so mode 1 leaves its cooldown alone.
        assertNotNull(effect(mob, ct));

        // Mode 2: every living entity.
        setMode(2);
        tick(1);
        assertNull(effect(mob, ct));
        // Mode 2 also spares the guard cooldown, here on the stand.
        assertNotNull(effect(mob, guard));

        // Mode 3: each skill cools on its own (recorded as the shared cooldown is added), the shared one is cleared.
        setMode(3);
        // The technique number and the selected skill together identify the skill whose own
        // cooldown is recorded.
        vars(player).PlayerCurseTechnique = 7;
        vars(player).PlayerSelectCurseTechnique = 3;
        giveCooldowns(player);
        tick(1);
        assertNull(effect(player, ct));
        // The shared cooldown is gone, but skill 3 now cools on its own.
        assertTrue(IndependentCooldownHandler.isPlayerSkillCooling(player));
        vars(player).PlayerSelectCurseTechnique = 4;
        // Another selected skill is free, which shows the cooldown is kept per skill.
        assertFalse(IndependentCooldownHandler.isPlayerSkillCooling(player));
        // The back-step cooldown is untouched in mode 3.
        assertNotNull(effect(player, back));
        vars(player).PlayerSelectCurseTechnique = 3;
        // After the 400 ticks the effects were given for, skill 3 is free again.
        tick(400);
        assertFalse(IndependentCooldownHandler.isPlayerSkillCooling(player));
    }
}
