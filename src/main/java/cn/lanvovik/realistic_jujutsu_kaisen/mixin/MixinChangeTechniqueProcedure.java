/*
 * Intercepts the technique-change procedure at its start and may force its boolean result,
 * checking conditions in a fixed order in which the first match wins. When nothing matches, no
 * value is set and the original procedure computes the result.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BipolarStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosMimicHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.item.SukunaSkillBookItem;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;

import net.mcreator.jujutsucrafts.procedures.ChangeTechniqueProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 改写 ChangeTechniqueProcedure 的返回值：
 * <ul>
 *     <li>快速徒手格斗开启且 Select=0-2：返回 true</li>
 *     <li>混沌模仿激活、双极石生效、或 CT=1·Select=10 且拥有技能书进度：返回 false</li>
 * </ul>
 */
@Mixin(value = ChangeTechniqueProcedure.class, remap = false)
public class MixinChangeTechniqueProcedure {

    /**
     * The quick-taijutsu rule is tested before the player check, so it applies to any entity with
     * Select 0 to 2 while the game rule is on.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$bypassGateForBipolarPlayer(LevelAccessor world, double x, double y, double z,
                                                          Entity entity, double playerCT, double playerSelect,
                                                          CallbackInfoReturnable<Boolean> cir) {
        // 快速徒手格斗：Select 0-2
        if (playerSelect >= 0 && playerSelect <= 2 && JJKRGameRules.isQuickTaijutsu(entity.m_9236_())) {
            cir.setReturnValue(true);
            return;
        }

        if (entity instanceof Player player) {
            // Chaos mimic is checked ahead of the bipolar stone, and both force false.
            if (ChaosMimicHandler.isActive(player)) {
                cir.setReturnValue(false);
                return;
            }

            // 双极石生效：任何 CT/Select 都放行
            if (BipolarStoneHandler.isBipolarPowered(player)) {
                cir.setReturnValue(false);
                return;
            }

            // CT=1·Select=10：拥有技能书进度时放行
            if (playerCT == 1 && playerSelect == 10 && player instanceof ServerPlayer sp && SukunaSkillBookItem.hasSkillBookAdvancement(sp)) {
                // Only a ServerPlayer can pass this check, so for any other player this case falls
                // through to the original procedure.
                cir.setReturnValue(false);
                return;
            }
        }
    }
}
