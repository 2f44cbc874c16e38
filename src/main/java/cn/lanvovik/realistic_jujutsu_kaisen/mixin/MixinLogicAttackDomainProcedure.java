/*
 * Overrides the result of LogicAttackDomainProcedure.execute for particular targets. Summons are
 * always excluded, living entities tagged forge:bosses are always included, and every other case
 * falls through to the procedure's own logic.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BossAttributeHandler;

import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 领域攻击判定（LogicAttackDomainProcedure）：宿傩与悠仁的召唤体不受领域攻击；
 * 带 forge:bosses 标签的生物始终判定为可攻击，其余情形保持原判定。
 */
@Mixin(value = LogicAttackDomainProcedure.class, remap = false)
public class MixinLogicAttackDomainProcedure {

    /**
     * Tag key over entity types; which mobs belong to forge:bosses comes from tag data, not from
     * this class.
     */
    private static final TagKey<EntityType<?>> BOSSES = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("forge", "bosses"));

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$bossDomainLock(LevelAccessor world, Entity entity, Entity entityiterator,
                                            CallbackInfoReturnable<Boolean> cir) {
        // Null entities, an entity targeting itself, and calls where world.m_5776_() is true are
        // all left to the original procedure.
        if (world.m_5776_() || entity == null || entityiterator == null || entity == entityiterator) return;
        /* 召唤体不被领域攻击 */
        if (entityiterator instanceof LivingEntity le && BossAttributeHandler.isSukunaYutaSummon(le)) {
            cir.setReturnValue(false);
            return;
        }
        // Non-living targets stop here, so they never reach the tag lookup and keep the original
        // result.
        if (!(entityiterator instanceof LivingEntity)) return;
        if (entityiterator.m_6095_().m_204039_(BOSSES)) {
            // Only a true result is forced; untagged living targets keep whatever the procedure
            // computes.
            cir.setReturnValue(true);
        }
    }
}
