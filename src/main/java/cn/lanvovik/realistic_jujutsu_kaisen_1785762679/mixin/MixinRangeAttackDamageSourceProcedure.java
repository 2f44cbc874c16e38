/*
 * Redirects the second DamageSource construction in the range attack procedure so that slashes
 * from a revived perfect Sukuna caster use this mod's damage types. The caster is resolved from
 * the direct entity, and a type is chosen from its state. swapType then looks that type up and
 * falls back to the original holder if it is missing.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.BossAttributeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.util.SukunaYutaRule;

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

/** 范围攻击时，为复活后的完全体宿傩的斩击替换伤害类型 */
@Mixin(value = RangeAttackProcedure.class, remap = false)
public class MixinRangeAttackDamageSourceProcedure {

	@Redirect(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At(value = "NEW", target = "Lnet/minecraft/world/damagesource/DamageSource;", ordinal = 1), require = 0)
	private static DamageSource rjjk$swapSlashDamageSource(Holder<DamageType> holder, Entity directEntity) {
		// Without a direct entity, the source is built from the holder alone.
		if (directEntity == null) {
			return new DamageSource(holder);
		}
		SukunaPerfectEntity caster = BossAttributeHandler.resolveSukunaPerfectSlashCaster(directEntity);
		// Casters not tagged rjjk_sukuna_perfect_revived keep the original type, with the direct
		// entity attached.
		if (caster == null || !caster.getPersistentData().m_128471_("rjjk_sukuna_perfect_revived")) {
			return new DamageSource(holder, directEntity);
		}
		// An unstable Sukuna-Yuta caster changes type only while SukunaYutaRule reports its level
		// as strengthened, and then it always gets mixed_slash.
		if (BossAttributeHandler.isSukunaYutaUnstable(caster) && !SukunaYutaRule.isStrengthened(caster.m_9236_())) {
			return new DamageSource(holder, directEntity);
		}
		if (BossAttributeHandler.isSukunaYutaUnstable(caster)) {
			return swapType(holder, directEntity, "mixed_slash");
		}
		boolean inDomain = caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		boolean cutWorld = BossAttributeHandler.isSukunaPerfectCutWorldSlash(directEntity);
		// Furnace is checked first, so a cut world slash inside the domain with skill 107 still
		// becomes true_furnace.
		boolean furnace = inDomain && caster.getPersistentData().m_128459_("skill") == 107.0;
		String type;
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

	/**
	 * Looks up the key of that name in the mod namespace in the level's damage type registry; a
	 * missing entry falls back to the holder passed in.
	 */
	private static DamageSource swapType(Holder<DamageType> holder, Entity directEntity, String type) {
		Registry<DamageType> registry = directEntity.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
		Optional<Holder.Reference<DamageType>> optional = registry.m_203636_(
				ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("realistic_jujutsu_kaisen_1785762679", type)));
		if (optional.isEmpty()) {
			return new DamageSource(holder, directEntity);
		}
		return new DamageSource(optional.get(), directEntity);
	}
}
