/*
 * Exercises three features in the aged test world: the Chicxulub Dagon's tide prayer on a living()
 * call, and Choso's continuous piercing blood called straight through inject(). The third is
 * Strongest Output Ryu's feast, his tripled strong punch and his cannon, which change as his value
 * falls. Each test writes player variables and persistent-data keys first, then reads back what
 * the handlers are expected to have written.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.StrongestOutputRyuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinAttackStrongPunchProcedure;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinCursedTechniqueChosoProcedure;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** Tide prayer and continuous piercing blood; Ishigori Ryu's feast, full power and cannon. */
class TideRyuHandlersTest extends AgedWorldTestBase {

    @Test
    void dagonPraysTheTideOnItsTargetAndHealsItsOwn() {
        // The Dagon stands at z 30 with the enemy at 50 and its own mob at 45, so the target and
        // the owned mob are in different places.
        ChicxulubDagonEntity dagon = spawn(ModEntities.CHICXULUB_DAGON.get(), 0, 64, 30);
        dagon.f_19797_ = 1; // between its aura pulses
        LivingEntity enemy = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 0, 64, 50);
        LivingEntity own = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 0, 64, 45);
        // own is tied to the Dagon by OWNER_UUID and set to 1. One living() call is expected to
        // kill the targeted enemy and raise own by 5% of its maximum: a maximum of 20 gives 1 + 1
        // = 2. It is also expected to store a cooldown of 200 under rjjk_tide_prayer_cd.
        own.getPersistentData().m_128359_("OWNER_UUID", dagon.m_20149_());
        own.m_21153_(1);
        ((Mob) dagon).m_6710_(enemy);
        living(dagon);
        assertFalse(enemy.m_6084_());
        assertEquals(1 + own.m_21233_() * 0.05F, own.m_21223_(), 1e-3);
        assertEquals(200, dagon.getPersistentData().m_128451_("rjjk_tide_prayer_cd"));
    }

    /**
     * Calls the mixin's rjjk$continuousPiercingBlood injection with the level, position 0, 64, 0
     * and the player, and returns whether it cancelled; true is the case where the blood keeps
     * firing.
     */
    private boolean piercingBlood() {
        return inject(MixinCursedTechniqueChosoProcedure.class, "rjjk$continuousPiercingBlood",
                level, 0.0, 64.0, 0.0, player).isCancelled();
    }

    @Test
    void piercingBloodKeepsFiringWhileSneakingWithEnergy() {
        // Technique 10, energy 100, skill 1007 and cnt1 21 set up the call; before the player flag
        // set next, which the test name ties to sneaking, nothing is cancelled.
        vars(player).PlayerCurseTechnique = 10;
        vars(player).PlayerCursePower = 100;
        player.getPersistentData().m_128347_("skill", 1007);
        player.getPersistentData().m_128347_("cnt1", 21);
        assertFalse(piercingBlood());
        player.m_20260_(true);
        assertTrue(piercingBlood());
        // One accepted call moves cnt1 from 21 to 25, sets Damage to 20 and adds CURSED_TECHNIQUE.
        assertEquals(25, player.getPersistentData().m_128459_("cnt1"));
        assertEquals(20, player.getPersistentData().m_128459_("Damage"));
        assertTrue(player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
        // With energy dropped from 100 to 4, the same call is no longer cancelled.
        vars(player).PlayerCursePower = 4;
        assertFalse(piercingBlood());
    }

    @Test
    void ryuFeastsBelowThirtyPercentTriplesOneStrongPunchAndFiresTheCannonAtTwenty() {
        StrongestOutputRyuEntity ryu = spawn(ModEntities.STRONGEST_OUTPUT_RYU.get(), 0, 64, 3);
        // At full value the first living() call gives an effect at amplifier 3. Setting 0.25 of
        // the maximum puts him under the thirty percent of the test name. The next call is then
        // expected to give FEAST at duration -1 and another effect at amplifier 59, and to reset
        // skill to 0.
        living(ryu);
        assertEquals(3, ryu.m_21124_(MobEffects.f_19606_).m_19564_());
        ryu.m_21153_(ryu.m_21233_() * 0.25F);
        living(ryu);
        assertEquals(-1, ryu.m_21124_(ModMobEffects.FEAST.get()).m_19557_());
        assertEquals(59, ryu.m_21124_(MobEffects.f_19600_).m_19564_());
        assertEquals(0, ryu.getPersistentData().m_128459_("skill"));

        LivingEntity target = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 0, 64, 5);
        target.m_21153_(target.m_21233_());
        float before = target.m_21223_();
        // plain records the loss from a hit of 2 while FEAST is held but no punch is marked. After
        // rjjk$markAttack2, the same hit of 2 must take more than twice plain. FEAST is spent on
        // that hit and is not given back by the next living() call.
        target.m_6469_(by(ryu), 2F);
        float plain = before - target.m_21223_();
        assertTrue(ryu.m_21023_(ModMobEffects.FEAST.get()));
        inject(MixinAttackStrongPunchProcedure.class, "rjjk$markAttack2", level, 0.0, 64.0, 3.0, ryu);
        // Set to 0 between the two hits so that the second is counted on its own against plain.
        target.f_19802_ = 0;
        before = target.m_21223_();
        target.m_6469_(by(ryu), 2F);
        assertTrue(before - target.m_21223_() > plain * 2);
        assertFalse(ryu.m_21023_(ModMobEffects.FEAST.get()));
        living(ryu);
        assertFalse(ryu.m_21023_(ModMobEffects.FEAST.get()));

        // 0.15 of the maximum crosses the twenty of the test name, so the cannon fires once and
        // rjjk_ryu_cannon_20 records it; CURSED_TECHNIQUE is then expected at duration
        // Integer.MAX_VALUE.
        ryu.m_21153_(ryu.m_21233_() * 0.15F);
        living(ryu);
        // Fired once (skill 1209; the skill then ends and its cooldown is set on the same tick).
        assertTrue(ryu.getPersistentData().m_128471_("rjjk_ryu_cannon_20"));
        assertEquals(Integer.MAX_VALUE, ryu.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()).m_19557_());
    }
}
