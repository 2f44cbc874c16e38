package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CurtainVeilEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.BrainDeathHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SukunaFushiguroTransformHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TenShadowsTojiHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaAdaptationHandler;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade04Entity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.mcreator.jujutsucraft.procedures.UnlimitedVoidActiveProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Extends Unlimited Void: enlarges the range for open-domain casters, skips execution without
 * a recorded domain center, and, with domain enhancement on, wears down targets inside the
 * domain according to their Strength level.
 */
@Mixin(value = UnlimitedVoidActiveProcedure.class, remap = false)
public class MixinUnlimitedVoidActiveProcedure {

    /**
     * Bipolar-powered players and Sukuna-Gojo count as open-domain casters while their
     * Domain Expansion amplifier is above zero.
     */
    private static boolean isOpenDomainVoidCaster(Entity entity) {
        if (!(entity instanceof LivingEntity le)) return false;
        boolean bipolar = le instanceof Player p && p.getPersistentData().m_128471_("rjjk_bipolar_powered");
        boolean isBoss = le instanceof SukunaGojoEntity;
        if (!bipolar && !isBoss) return false;
        MobEffectInstance de = le.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        return de != null && de.m_19564_() > 0;
    }

    /** Open-domain casters get nine times the vanilla range. */
    @ModifyVariable(method = "execute", at = @At("STORE"), name = "range", require = 0, remap = false)
    private static double rjjk$scaleVoidRange(double range, LevelAccessor world, Entity entity) {
        // Zero or negative range, client worlds and a null entity keep the vanilla value.
        if (range <= 0 || world.m_5776_() || entity == null) return range;
        return isOpenDomainVoidCaster(entity) ? range * 9.0 : range;
    }

    /**
     * Replaces every 350.0 literal in execute, not only the debuff duration; require = 0 lets
     * loading continue if none is found.
     */
    @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 350.0),
            require = 0, remap = false)
    private static double rjjk$voidDebuffDuration(double value) {
        return 340.0;
    }

    /** Skips execution when the domain center is still at 0/0/0, i.e. not recorded. */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$guardZeroDomainCenter(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null || world.m_5776_()) return;
        double xCenter = entity.getPersistentData().m_128459_("x_pos_doma");
        double yCenter = entity.getPersistentData().m_128459_("y_pos_doma");
        double zCenter = entity.getPersistentData().m_128459_("z_pos_doma");
        // Missing persistent-data doubles read as 0.0, so an unset center looks exactly like
        // 0/0/0.
        if (xCenter == 0.0 && yCenter == 0.0 && zCenter == 0.0) ci.cancel();
    }

    /**
     * While the caster's domain is active and not failed, applies void damage to every living
     * target inside the domain box that the domain may attack.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$applyVoidDamage(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null || world.m_5776_()) return;
        // Only active with the domain enhancement game rule.
        if (world instanceof Level level && !JJKRGameRules.isDomainEnhance(level)) return;
        if (!(entity instanceof LivingEntity caster)) return;
        if (caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) == null) return;
        if (entity.getPersistentData().m_128471_("Failed")) return;

        double xCenter = entity.getPersistentData().m_128459_("x_pos_doma");
        double yCenter = entity.getPersistentData().m_128459_("y_pos_doma");
        double zCenter = entity.getPersistentData().m_128459_("z_pos_doma");
        double mapRadius = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        // Same 9x factor as the range hook: 18 = 9 * 2. A radius of 16 gives 32 normally, 288 for
        // open casters.
        double range = isOpenDomainVoidCaster(caster) ? mapRadius * 18.0 : mapRadius * 2.0;
        Vec3 center = new Vec3(xCenter, yCenter, zCenter);
        // inflate grows each side by half the range, so the box is range wide; 32 gives a box from
        // -16 to +16.
        AABB domainBox = new AABB(center, center).m_82400_(range / 2.0);

        // Runs every time execute completes, so the per-target counters below advance once per
        // call.
        for (Entity target : world.m_6443_(Entity.class, domainBox, e -> true)) {
            if (target == entity || target instanceof CurtainVeilEntity) continue;
            if (!(target instanceof LivingEntity livingTarget)) continue;
            if (!LogicAttackDomainProcedure.execute(world, entity, target)) continue;
            applyVoidDamage(livingTarget);
        }
    }

    private static void applyVoidDamage(LivingEntity target) {
        // Targets already in brain death are left alone.
        if (target.getPersistentData().m_128471_("rjjk_brain_death")) return;

        // Mahoraga adapts after 200 ticks inside the void and heals fully.
        if (MahoragaAdaptationHandler.isMahoraga(target)) {
            if (MahoragaAdaptationHandler.isVoidAdapted(target)) return;
            int progress = target.getPersistentData().m_128451_("rjjk_mahoraga_void_ticks") + 1;
            target.getPersistentData().m_128405_("rjjk_mahoraga_void_ticks", progress);
            // Adaptation is stored as a flag, so it persists after the counter stops.
            if (progress >= MahoragaAdaptationHandler.VOID_ADAPT_TICKS) {
                target.getPersistentData().m_128379_("rjjk_mahoraga_void_adapted", true);
                target.m_21153_(target.m_21233_());
            }
            return;
        }
        int strengthLevel = getStrengthLevel(target);
        double maxHealth = target.m_21233_();

        // Strength amplifier 18 or lower, or no Strength at all, counts as weak.
        if (strengthLevel <= 19) {
            // Weak targets drop straight to 1 HP.
            if (target.m_21223_() > 1.0f) target.m_21153_(1.0f);
            checkBrainDeath(target);
            return;
        }

        // Stronger targets lose a share of their max health every 20 ticks, never below 1 HP.
        int interval = 20;
        // Levels 20-29 lose 10%, 30-47 lose 5%, and 48 and above lose 2% of max health per hit.
        // 100 max HP at level 35 loses 5 every 20 ticks.
        double damageFraction = strengthLevel <= 29 ? 0.10 : strengthLevel <= 47 ? 0.05 : 0.02;

        // The counter is shared across every void domain and never reset here.
        int tickCounter = target.getPersistentData().m_128451_("rjjk_void_tick");
        tickCounter++;
        target.getPersistentData().m_128405_("rjjk_void_tick", tickCounter);
        if (tickCounter % interval == 0 && target.m_21223_() > 1.0f) {
            float damage = (float)(maxHealth * damageFraction);
            target.m_21153_(Math.max(1.0f, target.m_21223_() - damage));
        }
        checkBrainDeath(target);
    }

    /** A target at 1 HP or less enters brain death once. */
    private static void checkBrainDeath(LivingEntity target) {
        // Non-final phases stay at 1 HP without the flag, so brain death can still apply once they
        // reach their last phase.
        if (isMultiPhaseNotFinal(target)) return;
        if (target.m_21223_() <= 1.0f && !target.getPersistentData().m_128471_("rjjk_brain_death")) {
            target.getPersistentData().m_128379_("rjjk_brain_death", true);
            BrainDeathHandler.applyVoidDebuffs(target);
        }
    }

    /** Multi-phase actors may only enter brain death in their final phase. */
    private static boolean isMultiPhaseNotFinal(LivingEntity target) {
        // Ten Shadows Toji is excluded from the phase rule and can be brain dead at any time.
        if (target instanceof SukunaFushiguroEntity sf && !TenShadowsTojiHandler.isTenShadowsToji(target)) {
            boolean finalPhase = SukunaFushiguroTransformHandler.isTransformed(sf)
                    && sf.getPersistentData().m_128471_("rjjk_perfect_attr_applied");
            return !finalPhase;
        }
        if (target instanceof CursedSpiritGrade04Entity) {
            return !target.getPersistentData().m_128471_("rjjk_kurourushi_revived");
        }
        return false;
    }

    private static int getStrengthLevel(LivingEntity entity) {
        MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
        return strength != null ? strength.m_19564_() + 1 : 0;
    }
}
