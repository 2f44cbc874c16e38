/*
 * Strengthens the Open procedure for server-side players who pass both the Sukuna technique or
 * buff check and the enabled check in TechniqueExpansionHandler. At the head of execute, such a
 * player's cnt6 tag is set to 5.0 before the body reads it. Every 17.5 literal in execute is also
 * scaled by 1.5.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.TechniqueExpansionHandler;

import net.mcreator.jujutsucraft.procedures.OpenProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 「开」：强化状态下的玩家直接满蓄力，并将常量 17.5 放大 1.5 倍。
 */
@Mixin(value = OpenProcedure.class, remap = false)
public class MixinOpenProcedure {

    private static final double OPEN_POWER_MULT = 1.5;

    /**
     * Both conditions must hold; if either fails, the procedure runs unchanged.
     */
    private static boolean isStrengthenedOpen(ServerPlayer player) {
        return TechniqueExpansionHandler.hasSukunaTechniqueOrBuff(player)
                && TechniqueExpansionHandler.isEnabled(player);
    }

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$forceFullChargeOpen(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player && isStrengthenedOpen(player))
            entity.getPersistentData().m_128347_("cnt6", 5.0);
    }

    /**
     * Example: 17.5 * 1.5 = 26.25. Callers that are not ServerPlayer get 17.5 back.
     */
    @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 17.5), require = 0, remap = false)
    private static double rjjk$boostOpenWhenExpansion(double constant, LevelAccessor world, Entity entity) {
        if (entity instanceof ServerPlayer player && isStrengthenedOpen(player))
            return constant * OPEN_POWER_MULT;
        return constant;
    }
}
