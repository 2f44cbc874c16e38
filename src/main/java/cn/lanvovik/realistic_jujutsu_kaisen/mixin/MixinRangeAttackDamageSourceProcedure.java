/*
 * Swaps the DamageSource built inside RangeAttackProcedure.execute so that hits tied to Sukuna use
 * this mod's damage types. The redirect receives the holder and direct entity from the original
 * construction and picks a type name. swapType then looks that name up in the
 * realistic_jujutsu_kaisen namespace of the level's damage type registry. If no such entry exists,
 * it falls back to the original holder.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BossAttributeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SukunaDokusonHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;

import java.util.Optional;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 技能命中伤害类型：
 * <ul>
 *   <li>恶技来源：void_slash。</li>
 *   <li>已复活的 {@link SukunaPerfectEntity} 施放：不稳定且未强化时用原版类型，不稳定时 mixed_slash；
 *       领域内技能 107 为 true_furnace，斩世界飞斩为 mixed_slash，领域内本体直接命中用原版类型，其余 void_slash。</li>
 *   <li>其它实体：原版类型。</li>
 * </ul>
 */
@Mixin(value = RangeAttackProcedure.class, remap = false)
public class MixinRangeAttackDamageSourceProcedure {

    /**
     * ordinal = 1 targets the second DamageSource construction in execute. With require = 0, a
     * changed call layout leaves the original construction in place.
     */
    @Redirect(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "NEW", target = "Lnet/minecraft/world/damagesource/DamageSource;", ordinal = 1),
            require = 0)
    private static DamageSource rjjk$swapSlashDamageSource(Holder<DamageType> holder, Entity directEntity) {
        // Without a direct entity there is no level to read a registry from, so the one-argument
        // constructor with the original holder is used.
        if (directEntity == null) {
            return new DamageSource(holder);
        }
        if (SukunaDokusonHandler.isEvilSkillSource(directEntity)) {
            return swapType(holder, directEntity, "void_slash");
        }
        // fromSukunaSystem needs both a resolved caster and its rjjk_sukuna_perfect_revived flag.
        // A caster without that flag keeps the original damage type.
        SukunaPerfectEntity caster = BossAttributeHandler.resolveSukunaPerfectSlashCaster(directEntity);
        boolean fromSukunaSystem = caster != null
                && caster.getPersistentData().m_128471_("rjjk_sukuna_perfect_revived");
        if (!fromSukunaSystem) {
            return new DamageSource(holder, directEntity);
        }

        // Order matters: this check must run before the plain unstable check, or every unstable
        // caster would get mixed_slash.
        if (BossAttributeHandler.isSukunaYutaUnstable(caster) && !SukunaYutaRule.isStrengthened(caster.m_9236_())) {
            return new DamageSource(holder, directEntity);
        }
        if (BossAttributeHandler.isSukunaYutaUnstable(caster)) {
            return swapType(holder, directEntity, "mixed_slash");
        }

        boolean inDomain = caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        boolean cutWorld = BossAttributeHandler.isSukunaPerfectCutWorldSlash(directEntity);
        // Skill 107 counts only while the caster has the domain expansion effect. Outside it, the
        // same skill falls through to the cut-world or default branch.
        boolean furnace = inDomain && caster.getPersistentData().m_128459_("skill") == 107.0D;

        String type;
        // Priority is furnace, then cut-world slash, then a direct Sukuna hit inside the domain,
        // then void_slash. For example, a cut-world slash with skill 107 cast inside the domain
        // still deals true_furnace.
        if (furnace) {
            type = "true_furnace";
        } else if (cutWorld) {
            type = "mixed_slash";
        } else if (directEntity instanceof SukunaPerfectEntity && inDomain) {
            return new DamageSource(holder, directEntity);
        } else {
            type = "void_slash";
        }
        return swapType(holder, directEntity, type);
    }

    private static DamageSource swapType(Holder<DamageType> holder, Entity directEntity, String type) {
        // The registry comes from the direct entity's level, so the lookup sees whatever damage
        // types that level's registry access holds.
        Registry<DamageType> registry = directEntity.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        Optional<Holder.Reference<DamageType>> optional = registry.m_203636_(
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("realistic_jujutsu_kaisen", type)));
        // A missing entry falls back to the original holder with the same direct entity instead of
        // failing.
        if (optional.isEmpty()) {
            return new DamageSource(holder, directEntity);
        }
        return new DamageSource(optional.get(), directEntity);
    }
}
