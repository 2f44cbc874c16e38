/*
 * Takes over the demotion item's right-click for server players who are on the grade scale kept in
 * rjjk_grade_level. Each branch runs the same steps in the same order: write the new grade,
 * refresh rewards, shrink the stack by one, swing the hand, revoke the matching grade advancement,
 * run the respawn procedure, then cancel.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager;

import net.mcreator.jujutsucraft.procedures.Demotion1RightclickedProcedure;
import net.mcreator.jujutsucraft.procedures.WhenRespawnProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * RJJK 自定义等级使用降级物品：
 *  · rjjk_grade_level ≥ 2 → 降到 1，并撤销对应等级成就；
 *  · rjjk_grade_level == 1 → 降到 0，并撤销对应等级成就；
 * 以上两种情况都会消耗物品、挥手、执行重生处理并取消原版逻辑；等级为 0 时交由原版处理。
 */
@Mixin(value = Demotion1RightclickedProcedure.class, remap = false)
public class MixinDemotion1RightclickedProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$handleCustomGradeDerank(LevelAccessor world, double x, double y, double z,
                                                     Entity entity, ItemStack itemstack, CallbackInfo ci) {
        // Client calls and non-player entities return at once, so the original procedure handles
        // them unchanged.
        if (!(entity instanceof ServerPlayer player) || player.m_9236_().f_46443_) return;
        int grade = player.getPersistentData().m_128451_("rjjk_grade_level");
        // Any grade of 2 or more, for example 4, drops straight to 1 rather than by one step.
        if (grade >= 2) {
            // 2 级及以上直接降到 1 级
            player.getPersistentData().m_128405_("rjjk_grade_level", 1);
            // Refresh runs after the new grade is written, so it sees the lowered value.
            RewardManager.refresh(player);
            itemstack.m_41774_(1);
            if (entity instanceof LivingEntity living) living.m_21011_(InteractionHand.MAIN_HAND, true);
            RewardManager.revokeGradeAdvancement(player, 1);
            WhenRespawnProcedure.execute(world, x, y, z, entity);
            // Cancelling stops the original demotion from also acting on this same use of the
            // item.
            ci.cancel();
        } else if (grade == 1) {
            // 1 级降到 0 级
            player.getPersistentData().m_128405_("rjjk_grade_level", 0);
            RewardManager.refresh(player);
            itemstack.m_41774_(1);
            if (entity instanceof LivingEntity living) living.m_21011_(InteractionHand.MAIN_HAND, true);
            RewardManager.revokeGradeAdvancement(player, 0);
            WhenRespawnProcedure.execute(world, x, y, z, entity);
            ci.cancel();
        }
        // grade == 0：不拦截，继续走原版逻辑
    }
}
