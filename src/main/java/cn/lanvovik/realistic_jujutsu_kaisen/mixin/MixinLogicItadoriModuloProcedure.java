/*
 * Forces LogicItadoriModuloProcedure.execute to return true for players whose persistent data
 * carries the rjjk_bipolar_yuji_dabura flag, skipping the procedure's own check. Every other
 * entity, including non-players, gets the original result.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucrafts.procedures.LogicItadoriModuloProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * LogicItadoriModuloProcedure：带有双极悠仁标记（rjjk_bipolar_yuji_dabura）的玩家始终通过判定。
 */
@Mixin(value = LogicItadoriModuloProcedure.class, remap = false)
public class MixinLogicItadoriModuloProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$forceModuloForRenbu(LevelAccessor world, Entity entity,
                                                 CallbackInfoReturnable<Boolean> cir) {
        // The pattern match also excludes null, since instanceof is false for a null entity.
        if (entity instanceof Player player && player.getPersistentData().m_128471_("rjjk_bipolar_yuji_dabura")) {
            cir.setReturnValue(true);
        }
    }
}
