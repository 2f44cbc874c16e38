/*
 * Runs the added-skill code by hand in a new world: each mixin handler is reached through
 * AgedWorldTestBase.inject, which appends a CallbackInfo to the target's arguments, and the
 * handler's result is read from whether that callback got cancelled. Casts are driven through the
 * player's persistent skill value and the vars technique fields. Their effects are checked on
 * nearby armor stands, blocks, the player's health and the selected technique.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinLingwanTechniqueDispatch;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinSelectTechnique2ButtonMessage;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinStartCursedTechniqueProcedure;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import net.mcreator.jujutsucraft.entity.EnergyBallWhiteEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * The independent cooldown refusing a cast, Lingwan bullets flying on the living tick, the
 * player casts of the wheel's added skills, and the Wushen, Lingwan and Flash buttons. Mixins are not woven here, so
 * a mixin's job is run by calling its injected method with the target's arguments, as the woven target would.
 */
class AddedSkillsHandlersTest extends NewWorldTestBase {
    private static final String NS = "realistic_jujutsu_kaisen";

    @Test
    void independentModeRefusesOnlyTheSkillStillCooling() {
        // With the rule at 3 and no cooldown effect yet, the first cast is allowed.
        level.m_46469_().m_46170_(JJKRGameRules.CURSED_TECHNIQUE_COOLDOWN).m_151489_(3, game.server());
        vars(player).PlayerCurseTechnique = 7;
        vars(player).PlayerSelectCurseTechnique = 3;
        assertFalse(startCast());
        // The base mod's cast puts on the shared cooldown, which mode 3 keeps for this skill alone.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 100, 0));
        assertTrue(startCast());
        // Skill 4 under the same cooldown effect is allowed, so only skill 3's cast is refused.
        vars(player).PlayerSelectCurseTechnique = 4;
        assertFalse(startCast());
    }

    /**
     * True when the mixin cancels, which means the cast is refused.
     */
    private boolean startCast() {
        return AgedWorldTestBase.inject(MixinStartCursedTechniqueProcedure.class, "rjjk$refuseCoolingSkill", level,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player).isCancelled();
    }

    @Test
    void spiritGunBulletFliesOnTheLivingTickAndBurstsOnAWall() throws Exception {
        // The wall block is 12 blocks ahead in z and 1.6 above the player's feet, with a stand 2
        // blocks in front of it and one block lower.
        BlockPos wall = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() + 1.6, player.m_20189_() + 12);
        level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
        ArmorStand stand = spawn(EntityType.f_20529_, wall.m_123341_() + 0.5, wall.m_123342_() - 1, wall.m_123343_() - 2);
        player.getPersistentData().m_128347_("skill", 12905);
        assertTrue(LingwanHandlersTest.techniqueTick(player));
        // The ball is taken from within 3 blocks of the player right after the cast.
        EnergyBallWhiteEntity ball = level.m_6443_(EnergyBallWhiteEntity.class, player.m_20191_().m_82400_(3), e -> true).get(0);
        double z = ball.m_20189_();
        tick(1);
        // More than 2 blocks along z after one tick; within five more ticks it is gone, the wall
        // block is air and the stand has taken damage.
        assertTrue(ball.m_20189_() > z + 2);
        tick(5);
        assertTrue(ball.m_213877_());
        assertTrue(level.m_8055_(wall).m_60795_());
        assertTrue(stand.m_21223_() < stand.m_21233_());
    }

    @Test
    void wheelSkillsCastForAPlayerWithTheirUnlockAndALockedOneIsCleared() {
        ArmorStand stand = spawn(EntityType.f_20529_, player.m_20185_(), player.m_20186_(), player.m_20189_() + 5);
        // Without infinite_possibility the slash is still dispatched and cancels, but the stand 5
        // blocks ahead survives.
        assertTrue(cast(VoidDimensionalSlashHandler.SKILL));
        assertTrue(stand.m_6084_());
        award(NS, "infinite_possibility");
        assertTrue(cast(VoidDimensionalSlashHandler.SKILL));
        assertFalse(stand.m_6084_());

        award(NS, "water_abyss_spirit");
        // Health 10 goes to 11 after Tide Prayer, then 10 goes to 12 after Life Praise, each after
        // its own advancement.
        player.m_21153_(10);
        assertTrue(cast(TidePrayerHandler.SKILL));
        assertEquals(11, player.m_21223_(), 1e-4);
        award(NS, "natural_spirit");
        player.m_21153_(10);
        assertTrue(cast(LifePraiseHandler.SKILL));
        assertEquals(12, player.m_21223_(), 1e-4);

        // With voodoo as the active boss stone, the curse burst starts green cursed fire for the
        // player.
        player.getPersistentData().m_128359_(BossStoneHandler.ACTIVE_KEY, "voodoo");
        assertTrue(cast(PlagueGodHandler.SKILL_CURSE_BURST));
        assertTrue(GreenCursedFireProcedure.isRunning(player));
    }

    /** Runs the skill on the technique tick; whatever the outcome the skill is cleared. True if it cancelled. */
    private boolean cast(double skill) {
        // The skill is put in persistent data, where the technique tick reads it; after the call
        // it must be back to 0.
        player.getPersistentData().m_128347_("skill", skill);
        boolean cancelled = AgedWorldTestBase.inject(MixinLingwanTechniqueDispatch.class, "rjjk$addedSkillsDispatch", level,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player).isCancelled();
        assertEquals(0, player.getPersistentData().m_128459_("skill"));
        return cancelled;
    }

    @Test
    void addedTechniqueButtonsSelectTheirTechniqueOnTheServer() {
        double[] techniques = {WushenTechniqueHandler.TECHNIQUE_ID, LingwanTechniqueHandler.TECHNIQUE_ID, SpeedForceHandler.TECHNIQUE_ID};
        // Button ids 5, 6 and 7 map in order to Wushen, Lingwan and Speed Force, indexed by id
        // minus 5.
        for (int id = 5; id <= 7; id++) {
            assertTrue(button(id));
            assertEquals(techniques[id - 5], vars(player).PlayerCurseTechnique);
        }
        // The base mod's own buttons are left to it.
        assertFalse(button(4));
        assertEquals(SpeedForceHandler.TECHNIQUE_ID, vars(player).PlayerCurseTechnique);
    }

    /**
     * Arguments after the id are 0, 64, 0 and an empty map, followed by the appended CallbackInfo.
     */
    private boolean button(int id) {
        return AgedWorldTestBase.inject(MixinSelectTechnique2ButtonMessage.class, "rjjk$selectAddedTechnique", player, id, 0, 64, 0, new HashMap<String, String>()).isCancelled();
    }
}
