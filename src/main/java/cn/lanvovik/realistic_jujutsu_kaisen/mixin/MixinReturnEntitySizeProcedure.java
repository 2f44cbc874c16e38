/*
 * Scales the size value returned by ReturnEntitySizeProcedure for three kinds of entity, working
 * on the value after the procedure has computed it. Dismantle entities whose persistent data has
 * the "waffle" flag are checked first and take WAFFLE_WIDTH_MULT alone. Otherwise Dark Jogo
 * meteors take DARK_JOGO_RANGE_MULT, and merged purples take
 * GojoExpansionHandler.MERGE_PURPLE_RANGE_MULT.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.GojoExpansionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.DarkJogoMeteorUtil;

import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.mcreator.jujutsucrafts.entity.EntityDismantleEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 自定义实体判定箱
 */
@Mixin(value = ReturnEntitySizeProcedure.class, remap = false)
public class MixinReturnEntitySizeProcedure {

    /**
     * Equals about 1.430, so a returned size of 4.0 becomes about 5.72.
     */
    private static final double DARK_JOGO_RANGE_MULT = 1.5 / Math.sqrt(1.1);
    private static final double WAFFLE_WIDTH_MULT = 8.0;

    @Inject(method = "execute(Lnet/minecraft/world/entity/Entity;)D", at = @At("RETURN"), cancellable = true, remap = false)
    private static void rjjk$darkJogoMeteorRange(Entity entity, CallbackInfoReturnable<Double> cir) {
        //带waffle标记的解体实体扩大判定范围
        if (entity instanceof EntityDismantleEntity && entity.getPersistentData().m_128471_("waffle")) {
            // For example 2.0 becomes 16.0; the return that follows keeps the meteor and purple
            // factors from stacking on top.
            cir.setReturnValue(cir.getReturnValueD() * WAFFLE_WIDTH_MULT);
            return;
        }
        if (DarkJogoMeteorUtil.isDarkJogoMeteor(entity)) {
            double original = cir.getReturnValueD();
            cir.setReturnValue(original * DARK_JOGO_RANGE_MULT);
        } else if (GojoExpansionHandler.isMergePurple(entity)) {
            double original = cir.getReturnValueD();
            cir.setReturnValue(original * GojoExpansionHandler.MERGE_PURPLE_RANGE_MULT);
        }
    }
}
