/*
 * Runs before AIIshigoriRyuProcedure.execute for any Mob. When it picks a skill itself, it writes
 * it to the persistent skill key, applies CURSED_TECHNIQUE and cancels the procedure; on every
 * other path the procedure runs normally. For base Ryu (IshigoriRyuEntity but not
 * StrongestOutputRyuEntity) it also counts rjjk_ryu_shield_cd down by one per call before any
 * early return, so the cooldown elapses even while a skill runs.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.StrongestOutputRyuEntity;

import net.mcreator.jujutsucraft.entity.IshigoriRyuEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIIshigoriRyuProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 石流龙技能选择: 无技能、无冷却且目标距离不小于 6 格时, 以一定概率自行选技能并取消原 Proc。
 * <ul>
 *   <li><b>基础石流龙:</b> 只会使用 1208, 且受 {@code rjjk_ryu_shield_cd} 冷却限制;</li>
 *   <li><b>最强出力石流龙:</b> 可使用 1209、1208 或 1207。</li>
 * </ul>
 */
@Mixin(value = AIIshigoriRyuProcedure.class, remap = false)
public class MixinAIIshigoriRyuProcedure {
    private static final double USE_CHANCE = 0.4;
    private static final double CANNON_CHANCE = 0.2;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$ishigoriUsesCondensedImpact(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;

        if (entity instanceof Mob mob) {
            CompoundTag d = entity.getPersistentData();
            boolean baseRyu = entity instanceof IshigoriRyuEntity
                    && !(entity instanceof StrongestOutputRyuEntity);

            // 基础石流龙的 1208 冷却计时
            if (baseRyu) {
                int shieldCd = d.m_128451_("rjjk_ryu_shield_cd");
                // The counter stops at 0, and nothing in this method raises it.
                if (shieldCd > 0) d.m_128405_("rjjk_ryu_shield_cd", shieldCd - 1);
            }

            // 已有技能在执行时不干涉
            if (d.m_128459_("skill") != 0) return;
            if (mob.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) return;
            if (!mob.m_6084_() || mob.m_5448_() == null) return;

            // 距离过近时交给原 Proc
            double dist = mob.m_20270_(mob.m_5448_());
            if (dist < 6.0) return;
            // Only 40% of calls that pass every guard go on.
            if (mob.m_217043_().m_188500_() >= USE_CHANCE) return;

            boolean strongest = entity instanceof StrongestOutputRyuEntity;
            // For the strongest variant, 0.4*0.2 = 8% of eligible calls choose 1209. The remaining
            // 32% split by coin flip, 16% each for 1208 and 1207.
            if (strongest && mob.m_217043_().m_188500_() < CANNON_CHANCE) {
                d.m_128347_("skill", 1209);
            } else {
                boolean useShield = mob.m_217043_().m_188499_();
                // 冷却中基础版不使用 1208
                if (useShield && baseRyu && d.m_128451_("rjjk_ryu_shield_cd") > 0) useShield = false;
                if (useShield) {
                    d.m_128347_("skill", 1208);
                } else {
                    // Base Ryu picks 1208 on 0.4*0.5 = 20% of eligible calls, and only while its
                    // cooldown is 0. Every other passing call returns here and the procedure runs.
                    if (baseRyu) return; // 基础版不使用 1207, 交给原 Proc
                    boolean multi = mob.m_217043_().m_188499_();
                    // rjjk_condensed_multi is only written alongside 1207 and holds that use's
                    // coin flip.
                    d.m_128379_("rjjk_condensed_multi", multi);
                    d.m_128347_("skill", 1207);
                }
            }

            // The effect, with Integer.MAX_VALUE duration and null source, is applied only when
            // f_46443_ is false. ci.cancel() runs either way.
            if (!mob.m_9236_().f_46443_) {
                mob.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                        Integer.MAX_VALUE, 0, false, false), null);
            }
            ci.cancel();
            return;
        }
    }
}
