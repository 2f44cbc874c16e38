/*
 * Calls the Dabura skill injection directly with a skill number and reads the returned callback
 * together with the player's persistent data and effects; the sky-boundary test spawns the king
 * and hurts it with melee and projectile damage sources. living(...) is called on an entity before
 * each check of its effects or health. Game time is moved forward instead of ticked through, so
 * the adaptation falls due in a single pass.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.UroTakakoKingEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.mixin.MixinDaburaSkillProcedure;
import net.mcreator.jujutsucraft.entity.EntityCrackEntity;
import net.mcreator.jujutsucraft.entity.FlameArrowEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Sub-light through the Dabura skill mixin, and the sky boundary with its adaptation. */
class SubLightSkyHandlersTest extends AgedWorldTestBase {

    /**
     * Runs rjjk$toggleSubLight with a cancellable callback at the fixed position (0, 64, 0) for
     * the player and the given skill; the callback shows whether the skill was taken over and what
     * it returned.
     */
    private CallbackInfoReturnable<Boolean> daburaSkill(int skill) {
        return inject(new CallbackInfoReturnable<>("execute", true), MixinDaburaSkillProcedure.class,
                "rjjk$toggleSubLight", level, 0.0, 64.0, 0.0, player, skill);
    }

    @Test
    void subLightTogglesOnlyWhenUnlockedAndBurnsStrengthAndWhatItTouches() {
        // Without the true_sublight advancement, skill 7103 is not taken over: the callback stays
        // uncancelled and the active flag is never set.
        player.getPersistentData().m_128347_("skill", 7103);
        assertFalse(daburaSkill(7103).isCancelled());
        assertFalse(player.getPersistentData().m_128471_(SubLightHandler.ACTIVE_KEY));

        // With the advancement, the same call returns true and sets the skill value back to 0.
        award(player, "realistic_jujutsu_kaisen", "true_sublight");
        assertTrue(daburaSkill(7103).getReturnValue());
        assertEquals(0, player.getPersistentData().m_128459_("skill"));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 39));
        // Miwa half a block away in +x, with the player moving that way, puts the mob where
        // sub-light touches it, so it must lose health.
        LivingEntity mob = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 0.5, 64, 0);
        player.m_20256_(new Vec3(0.5, 0, 0));
        living(player);
        // Sub-light is given with an endless duration (-1); one pass with strength amplifier 39
        // leaves the player at 0.8 of maximum health.
        assertEquals(-1, player.m_21124_(ModMobEffects.SUB_LIGHT.get()).m_19557_());
        // Strength level 40: a fifth of the maximum health each second.
        assertEquals(player.m_21233_() * 0.8F, player.m_21223_(), 1e-3);
        assertTrue(mob.m_21223_() < mob.m_21233_());

        // A second call turns sub-light off again, and after the next pass the effect is gone.
        daburaSkill(7103);
        living(player);
        assertNull(player.m_21124_(ModMobEffects.SUB_LIGHT.get()));
    }

    @Test
    void skyBoundaryReflectsMeleeBetraysProjectilesUntilMahoragaAdapts() {
        UroTakakoKingEntity king = spawn(ModEntities.URO_TAKAKO_KING.get(), 2, 64, 0);
        living(king);
        assertTrue(king.m_21023_(ModMobEffects.SKY_BOUNDARY.get()));
        float kingHealth = king.m_21223_();

        // Technique 16 is set on the player before any blow; the melee hit is reflected, so the
        // king keeps its health and the player is hurt instead.
        vars(player).PlayerCurseTechnique = 16;
        king.m_6469_(by(player), 6F);
        assertEquals(kingHealth, king.m_21223_());
        assertTrue(player.m_21223_() < player.m_21233_());
        // The defence crack: a crack entity and the range attack it sets up (projectile type 5).
        assertFalse(level.m_6443_(EntityCrackEntity.class, king.m_20191_().m_82400_(4), e -> true).isEmpty());
        assertEquals(5, king.getPersistentData().m_128459_("projectile_type"));

        // A flame arrow from a mob at x 10 is turned back: the king takes nothing, the king
        // becomes the arrow's owner, and it flies in +x, away from the king at x 2.
        LivingEntity archer = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 10, 64, 0);
        FlameArrowEntity arrow = spawn(JujutsucraftModEntities.FLAME_ARROW.get(), 3, 65, 0);
        arrow.m_5602_(archer);
        king.m_6469_(level.m_269111_().m_268998_(DamageTypes.f_268464_, arrow, archer), 6F);
        assertEquals(kingHealth, king.m_21223_());
        assertSame(king, arrow.m_19749_());
        assertTrue(arrow.m_20184_().f_82479_ > 0);
        // Only Mahoraga's wielder adapts.
        assertEquals(0L, archer.getPersistentData().m_128454_("rjjk_sky_boundary_adapt_start"));

        // Jumping 400 ticks ahead lets the player's adaptation complete on the next pass.
        level.setGameTime(level.m_46467_() + 400);
        living(player);
        assertTrue(SkyBoundaryAdaptationHandler.isSkyBoundaryAdapted(player));
        // Zeroes the king's invulnerability ticks left by the first blow, so the next one is not
        // dropped.
        king.f_19802_ = 0;
        // A strong boss ignores weak attackers: the wielder needs strength 10.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 9));
        // Adapted and with strength amplifier 9 (level 10), the player's blow now lands.
        king.m_6469_(by(player), 6F);
        assertTrue(king.m_21223_() < kingHealth);
    }
}
