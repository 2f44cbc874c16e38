package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaCirnoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaTangEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.CurtainVeilEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.BossAttributeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SukunaFushiguroTransformHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TenShadowsTojiHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaAdaptationHandler;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade04Entity;
import net.mcreator.jujutsucraft.entity.EntityAwajiKnotEntity;
import net.mcreator.jujutsucraft.entity.EntityItemEntity;
import net.mcreator.jujutsucraft.entity.EntityJupiterEntity;
import net.mcreator.jujutsucraft.entity.EntityMalevolentShrine2Entity;
import net.mcreator.jujutsucraft.entity.EntityMalevolentShrineEntity;
import net.mcreator.jujutsucraft.entity.EntitySkullEntity;
import net.mcreator.jujutsucraft.entity.EntityUnlimitedVoidEntity;
import net.mcreator.jujutsucraft.entity.Gravestone4Entity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.mcreator.jujutsucraft.procedures.MalevolentShrineActiveProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.util.List;

/**
 * Mixin for MalevolentShrineActiveProcedure:
 * <ul>
 *   <li>{@code @Inject(HEAD)} guard: when the domain center stored on the caster
 *       ({@code x_pos_doma}/{@code y_pos_doma}/{@code z_pos_doma}) is all 0, cancel the whole
 *       procedure. Otherwise the original procedure runs untouched.</li>
 *   <li>{@code @Inject(TAIL)}: after the original procedure completes, sweep entities inside
 *       the domain radius and instakill targets whose strength level is at most
 *       {@code (casterStrength - casterWeakness) - 20}.</li>
 * </ul>
 */
@Mixin(value = MalevolentShrineActiveProcedure.class, remap = false)
public class MixinMalevolentShrineActiveProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$guardZeroDomainCenter(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Only runs on the logical server; the client copy of the procedure is left alone so the
        // cancel decision is made where the stored center lives.
        if (entity == null || world.m_5776_()) return;
        double xCenter = entity.getPersistentData().m_128459_("x_pos_doma");
        double yCenter = entity.getPersistentData().m_128459_("y_pos_doma");
        double zCenter = entity.getPersistentData().m_128459_("z_pos_doma");
        // An all-zero center is what an unset key reads as, so a caster with no recorded domain
        // never reaches the original procedure; a domain placed exactly at the world origin is
        // skipped too.
        if (xCenter == 0 && yCenter == 0 && zCenter == 0) {
            // No domain center recorded => skip entirely.
            ci.cancel();
        }
    }

    // Sweep the domain after the original procedure finishes and instakill
    // targets whose strength level is <= the caster threshold:
    //   kill if targetStrength <= max(0, Strength - Weakness) - 20
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$applyShrineInstakill(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null || world.m_5776_()) return;
        // The sweep only applies while the domain-enhance game rule is on; a non-Level accessor
        // skips this check and continues.
        if (world instanceof Level level && !JJKRGameRules.isDomainEnhance(level)) return;
        if (!(entity instanceof LivingEntity caster)) return;

        // Domain must actually be active (Failed=false), otherwise let the rest be handled natively.
        MobEffectInstance domainEffect = caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (domainEffect == null) return;
        // A failed expansion keeps the effect but must not instakill, so the persistent "Failed"
        // flag is checked as well as the effect.
        if (entity.getPersistentData().m_128471_("Failed")) return;

        int casterStrength = getStrengthLevel(caster);
        int casterWeakness = getWeaknessLevel(caster);
        // Clamped so heavy weakness cannot push the level negative; e.g. Strength 30 and Weakness
        // 5 give 25, threshold 5, killing targets with Strength level 5 or less (including no
        // Strength at all).
        int effectiveStrength = Math.max(0, casterStrength - casterWeakness);
        // Any caster below 20 effective levels yields a negative threshold and the sweep stops;
        // exactly 20 gives threshold 0, which kills only targets without Strength.
        int killThreshold = effectiveStrength - 20;
        // If the caster itself cannot reach the kill threshold, do nothing.
        if (killThreshold < 0) return;

        double xCenter = entity.getPersistentData().m_128459_("x_pos_doma");
        double yCenter = entity.getPersistentData().m_128459_("y_pos_doma");
        double zCenter = entity.getPersistentData().m_128459_("z_pos_doma");
        // Same zero-center rule as the head guard; the original procedure may have run and cleared
        // the center, so it is read again here.
        if (xCenter == 0 && yCenter == 0 && zCenter == 0) return;

        double mapRadius = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        int domainAmplifier = domainEffect.m_19564_();
        // A nonzero amplifier widens the scan ninefold; e.g. radius 22 gives 22 blocks at
        // amplifier 0 and 198 blocks at amplifier 1 or higher.
        double scanRange = mapRadius * (domainAmplifier > 0 ? 9 : 1);

        Vec3 center = new Vec3(xCenter, yCenter, zCenter);
        // A cube inflated by scanRange on every axis, so corners reach farther than a sphere of
        // that radius would.
        AABB domainBox = new AABB(center, center).m_82400_(scanRange);
        List<Entity> nearby = world.m_6443_(Entity.class, domainBox, e -> true);

        for (Entity target : nearby) {
            // The caster is in its own domain box and must never be swept.
            if (target == entity) continue;
            // Skip entities whose registry path contains "domain".
            if (rjjk$hasDomainName(target)) continue;
            // Skip domain structure entities.
            if (target instanceof CurtainVeilEntity) continue;
            if (target instanceof EntityMalevolentShrineEntity) continue;
            if (target instanceof EntityMalevolentShrine2Entity) continue;
            if (target instanceof EntitySkullEntity) continue;
            if (target instanceof EntityUnlimitedVoidEntity) continue;
            if (!(target instanceof LivingEntity livingTarget)) continue;

            // Checked after the LivingEntity cast because decorations are living entities that
            // would otherwise be killed.
            if (rjjk$isDomainDecoration(livingTarget)) continue;
            // Baisha entities are never killed by the sweep.
            if (target instanceof BaishaTangEntity) continue;
            if (target instanceof BaishaCirnoEntity) continue;

            // Skip targets the domain is not allowed to attack.
            if (!LogicAttackDomainProcedure.execute(world, entity, target)) continue;

            // Mahoraga is never instakilled: each sweep tick adds one to its adaptation counter
            // instead, and it always skips the strength test below.
            if (MahoragaAdaptationHandler.isMahoraga(livingTarget)) {
                if (MahoragaAdaptationHandler.isShrineAdapted(livingTarget)) continue;
                int progress = livingTarget.getPersistentData().m_128451_("rjjk_mahoraga_shrine_ticks") + 1;
                livingTarget.getPersistentData().m_128405_("rjjk_mahoraga_shrine_ticks", progress);
                // At 200 sweep ticks it becomes adapted and is healed to full once; later sweeps
                // skip it at the check above.
                if (progress >= MahoragaAdaptationHandler.SHRINE_ADAPT_TICKS) {
                    livingTarget.getPersistentData().m_128379_("rjjk_mahoraga_shrine_adapted", true);
                    livingTarget.m_21153_(livingTarget.m_21233_());
                }
                continue;
            }

            // Revived perfect Sukuna and Sukuna-Yuta summons are immune.
            if (livingTarget instanceof SukunaPerfectEntity
                    && livingTarget.getPersistentData().m_128471_("rjjk_sukuna_perfect_revived")) continue;
            if (BossAttributeHandler.isSukunaYutaSummon(livingTarget)) continue;

            // Sukuna Fushiguro (unless Ten Shadows Toji) is immune until transformed
            // with the perfect attributes applied.
            if (livingTarget instanceof SukunaFushiguroEntity
                    && !TenShadowsTojiHandler.isTenShadowsToji(
                    (SukunaFushiguroEntity) livingTarget)) {
                boolean transformed = SukunaFushiguroTransformHandler.isTransformed(
                        (SukunaFushiguroEntity) livingTarget);
                boolean finalApplied = livingTarget.getPersistentData().m_128471_("rjjk_perfect_attr_applied");
                // Both the transform and the perfect-attribute flag are required; either alone
                // keeps it immune.
                if (!(transformed && finalApplied)) continue;
            }
            // Grade 4 cursed spirits are immune unless revived as Kurourushi.
            if (livingTarget instanceof CursedSpiritGrade04Entity
                    && !livingTarget.getPersistentData().m_128471_("rjjk_kurourushi_revived")) continue;

            // The target's Weakness is ignored; only its raw Strength level is compared.
            int targetStrength = getStrengthLevel(livingTarget);
            if (targetStrength <= killThreshold) {
                // Instant kill: clear invulnerability frames first.
                livingTarget.f_19802_ = 0;
                livingTarget.m_6469_(livingTarget.m_269291_().m_287172_(), Float.MAX_VALUE);
                // Health is forced to zero afterwards in case the damage was reduced or cancelled.
                livingTarget.m_21153_(0.0F);
            }
        }
    }

    /** Determine whether an entity is a domain effect: ID path contains "domain". */
    private static boolean rjjk$hasDomainName(Entity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Matches any entity type whose path contains "domain", in any namespace; unregistered
        // types return false.
        return key != null && key.m_135815_().contains("domain");
    }

    /**
     * Is it a domain decoration that must not be killed: one of the decoration entity types,
     * or an invulnerable, no-AI ranged summon with an owner.
     */
    private static boolean rjjk$isDomainDecoration(LivingEntity entity) {
        if (entity instanceof EntityAwajiKnotEntity
                || entity instanceof Gravestone4Entity
                || entity instanceof EntityItemEntity
                || entity instanceof EntityJupiterEntity) return true;
        CompoundTag pd = entity.getPersistentData();
        // All four conditions are needed, so an ordinary summon that has AI or can be hurt is
        // still swept.
        return pd.m_128441_("NameRanged_ranged") && pd.m_128441_("OWNER_UUID")
                && entity.m_20147_() && entity instanceof Mob mob && mob.m_21525_();
    }

    /** Number of strength levels if amplifier=0 -> 1, if 7 -> 8, if no effect 0. */
    private static int getStrengthLevel(LivingEntity entity) {
        MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
        // Amplifier is zero-based, so the level is amplifier + 1; no effect gives 0, which still
        // counts as at or below a threshold of 0.
        return strength != null ? strength.m_19564_() + 1 : 0;
    }

    private static int getWeaknessLevel(LivingEntity entity) {
        MobEffectInstance weakness = entity.m_21124_(MobEffects.f_19613_);
        return weakness != null ? weakness.m_19564_() + 1 : 0;
    }
}
