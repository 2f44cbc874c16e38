/*
 * Hooks the start of the Sukuna technique dispatcher for wheel slots 10 and the dimension-slash
 * slot. When a slot's condition holds, it writes the technique info itself and returns true, which
 * cancels the original dispatch. Every other call, and a null player, goes through the original
 * dispatcher untouched.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BipolarStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.VoidDimensionalSlashHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.item.SukunaSkillBookItem;

import net.mcreator.jujutsucrafts.procedures.SukunaProcedure;
import net.mcreator.jujutsucrafts.procedures.TechniqueProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 在宿傩技能分发入口补充自定义技能：
 * <ul>
 *   <li>技能 {@code 10}：双极宝珠加持或拥有宿傩技能书进度时，设为 {@code dismantle4}。</li>
 *   <li>技能 {@code 16}：已由 {@link VoidDimensionalSlashHandler} 解锁时，设为维度斩。</li>
 * </ul>
 */
@Mixin(value = SukunaProcedure.class, remap = false)
public class MixinSukunaProcedure {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$enableNetworkDismantleForBipolar(Player player, int selected, CallbackInfoReturnable<Boolean> cir) {
        if (player == null) return;
        // Slot 10 accepts either condition. The skill-book advancement can only be checked on a
        // ServerPlayer, so for any other player only the bipolar check counts.
        if (selected == 10 && (BipolarStoneHandler.isBipolarPowered(player)
                || (player instanceof ServerPlayer sp && SukunaSkillBookItem.hasSkillBookAdvancement(sp)))) {
            // The translation key is resolved with getString before storing, so setInfo receives
            // display text rather than the key itself.
            TechniqueProcedure.setInfo(player, selected,
                Component.m_237115_("jujutsu.technique.dismantle4").getString(),
                300.0D, false, false);
            // Setting the return value cancels the original method. The explicit return keeps the
            // later slot check from running as well.
            cir.setReturnValue(true);
            return;
        }
        // This branch, unlike slot 10, needs a ServerPlayer and the unlock. Without both, the
        // original dispatcher handles the slot.
        if (selected == VoidDimensionalSlashHandler.WHEEL_SLOT && player instanceof ServerPlayer slashPlayer
                && VoidDimensionalSlashHandler.hasUnlocked(slashPlayer)) {
            TechniqueProcedure.setInfo(player, selected,
                Component.m_237115_("jujutsu.technique.rjjk_dimension_slash").getString(),
                10000.0D, false, false);
            cir.setReturnValue(true);
        }
    }
}
