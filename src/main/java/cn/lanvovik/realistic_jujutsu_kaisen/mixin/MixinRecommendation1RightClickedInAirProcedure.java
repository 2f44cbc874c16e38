/*
 * Runs ahead of Recommendation1RightClickedInAirProcedure and, for a server player using
 * RECOMMENDATION_2, raises a custom grade counter kept in the player's persistent data under
 * "rjjk_grade_level". A step from 0 to 1 needs progress on the SPECIAL_GRADE advancement, and a
 * step from 1 to 2 needs nothing more. Each step grants the matching reward through RewardManager,
 * reruns WhenRespawnProcedure and cancels the base procedure. In every other case the base
 * procedure runs unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.Recommendation1RightClickedInAirProcedure;
import net.mcreator.jujutsucraft.procedures.WhenRespawnProcedure;
import net.minecraft.resources.ResourceLocation;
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
 * 特级咒术师晋升逻辑
 * 特级晋升需要拥有特级称号且不在一阶特级称号
 * 一阶特级晋升不需要拥有特级称号
 */
@Mixin(value = Recommendation1RightClickedInAirProcedure.class, remap = false)
public class MixinRecommendation1RightClickedInAirProcedure {

    private static final ResourceLocation SPECIAL_GRADE = new ResourceLocation("jujutsucraft", "sorcerer_grade_special");

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$addCustomGradeUpgrade(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (itemstack.m_41720_() != JujutsucraftModItems.RECOMMENDATION_2.get()) return;
        int grade = player.getPersistentData().m_128451_("rjjk_grade_level");

        // At level 2 or above nothing is changed and the base procedure runs as usual.
        if (grade >= 2) return;

        boolean hasSpecial = player.m_8960_().m_135996_(player.m_20194_().m_129889_().m_136041_(SPECIAL_GRADE)).m_8193_();

        // Worked cases: grade 0 with hasSpecial goes to 1; grade 1 goes to 2 whether or not
        // hasSpecial holds; grade 0 without it matches neither branch, so the base procedure runs.
        if (hasSpecial && grade < 1) {
            // The new level is stored before RewardManager and WhenRespawnProcedure are called, so
            // both run after the counter has changed.
            player.getPersistentData().m_128405_("rjjk_grade_level", 1);
            if (entity instanceof LivingEntity living) {
                living.m_21011_(InteractionHand.MAIN_HAND, true);
            }
            itemstack.m_41774_(1);

            RewardManager.grantGradeAdvancement(player, 1);
            WhenRespawnProcedure.execute(world, x, y, z, entity);
            // Cancelling keeps the base procedure from also acting on the same use.
            ci.cancel();
        } else if (grade == 1) {
            player.getPersistentData().m_128405_("rjjk_grade_level", 2);
            if (entity instanceof LivingEntity living) {
                living.m_21011_(InteractionHand.MAIN_HAND, true);
            }
            itemstack.m_41774_(1);

            RewardManager.grantGradeAdvancement(player, 2);
            WhenRespawnProcedure.execute(world, x, y, z, entity);
            ci.cancel();
        }
    }
}
