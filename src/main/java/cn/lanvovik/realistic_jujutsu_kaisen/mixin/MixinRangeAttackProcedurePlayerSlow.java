/*
 * At the head of RangeAttackProcedure.execute, removes slowness from a player using a range attack
 * on the server, unless that slowness has a high amplifier.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 玩家执行范围攻击时（服务端），清除等级低于 99 的缓慢效果。
 */
@Mixin(value = RangeAttackProcedure.class, remap = false)
public class MixinRangeAttackProcedurePlayerSlow {

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$playerSkillSlow(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player)) {
            return;
        }
        // Client-side calls return early, so removal happens only on the server level.
        if (world.m_5776_()) {
            return;
        }
        MobEffectInstance slow = player.m_21124_(MobEffects.f_19597_);
        if (slow == null) {
            return;
        }
        // The amplifier is zero-based, so amplifier 98 (level 99) is still removed and only 99 or
        // above is kept. For example, amplifier 3 is removed and amplifier 120 is kept.
        if (slow.m_19564_() >= 99) {
            return;
        }
        // Removes the whole effect instance, so any remaining duration is discarded as well.
        player.m_21195_(MobEffects.f_19597_);
    }
}
