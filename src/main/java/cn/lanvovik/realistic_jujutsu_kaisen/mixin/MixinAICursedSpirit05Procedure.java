/*
 * Runs after AICursedSpirit05Procedure.execute has stored its choice, so it can rewrite the skill
 * key in the same tick before anything else reads it. An entity that fails any guard keeps the
 * procedure's value untouched.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.PlagueGodEntity;

import net.mcreator.jujutsucraft.procedures.AICursedSpirit05Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 瘟疫之神技能平衡: 原 Proc 执行后, 若选出的技能是 {@code skill=2505/2506} 之一,
 * 则在两者之间随机重选, 使两种技能出现的概率相同。
 * <p>
 * 仅在有目标且 {@code cnt_x == 0} 时生效, 其它技能维持原版。
 */
@Mixin(value = AICursedSpirit05Procedure.class, remap = false)
public class MixinAICursedSpirit05Procedure {
    private static final double SKILL_TOMBSTONE = 2505.0;
    private static final double SKILL_BREATH = 2506.0;

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$rebalancePlagueGodTechnique(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof PlagueGodEntity)) return;
        if (entity.m_9236_().f_46443_) return;
        if (((Mob) entity).m_5448_() == null) return;
        if (entity.getPersistentData().m_128459_("cnt_x") != 0.0) return;

        double skill = entity.getPersistentData().m_128459_("skill");
        // The new pick ignores which of the two was chosen, so 2505 can stay 2505. Either way the
        // outcome is an even coin flip from m_217043_.
        if (skill == SKILL_TOMBSTONE || skill == SKILL_BREATH) {
            entity.getPersistentData().m_128347_("skill", ((LivingEntity) entity).m_217043_().m_188499_()
                    ? SKILL_TOMBSTONE : SKILL_BREATH);
        }
    }
}
