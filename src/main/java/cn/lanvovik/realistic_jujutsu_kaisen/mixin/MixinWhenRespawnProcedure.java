/*
 * Runs on respawn, after WhenRespawnProcedure finishes, for a server player: clears
 * rjjk_guardian_slash, lets OkkotsuExpansionHandler reconcile copy state and removes
 * rjjk_incarnated. The stored rjjk_grade_level then selects a compensation. Grades 1 and 2 set
 * PlayerLevel and refill curse power from the same formula, with grade 2 adding a floor. A Maki
 * technique instead gets zero curse power and keeps its level. Both grade branches end in
 * RewardManager.refresh, and any other grade value gets only the resets.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 在 {@code WhenRespawnProcedure} 末尾重置部分 rjjk 标签，
 * 并按 {@code rjjk_grade_level} 重新套用等级对应的 {@code PlayerLevel} 与咒力上限。
 */
@Mixin(value = net.mcreator.jujutsucraft.procedures.WhenRespawnProcedure.class, remap = false)
public class MixinWhenRespawnProcedure {

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "execute",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL"),
            remap = false)
    private static void rjjk$reapplyGradeBuffs(net.minecraft.world.level.LevelAccessor world,
                                               double x, double y, double z,
                                               net.minecraft.world.entity.Entity entity,
                                               org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Only a ServerPlayer on a server level is handled; other entities pass through untouched.
        if (!(entity instanceof net.minecraft.server.level.ServerPlayer sp)) return;
        if (sp.m_9236_().f_46443_) return;

        // 重生时重置 rjjk_guardian_slash
        sp.getPersistentData().m_128379_("rjjk_guardian_slash", false);
        // Runs between the guardian-slash reset and the incarnation removal, before grade buffs
        // touch the capability.
        cn.lanvovik.realistic_jujutsu_kaisen.event.OkkotsuExpansionHandler
                .reconcileCopyStateOnTechniqueReset(sp);
        // 移除 rjjk_incarnated 标签
        sp.getPersistentData().m_128473_("rjjk_incarnated");

        int gradeLevel = sp.getPersistentData().m_128451_("rjjk_grade_level");
        if (gradeLevel == 1) {
            applyTopGradeBuffs(sp);
        } else if (gradeLevel == 2) {
            applyTranscendBuffs(sp);
        }
    }

    /** 等级 1 补偿：PlayerLevel 设为 25 并按自然公式重算咒力上限；真希术式则咒力清零。 */
    private static void applyTopGradeBuffs(net.minecraft.server.level.ServerPlayer sp) {
        // The Maki check comes first and returns early, so PlayerLevel is left unchanged for that
        // technique.
        if (cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager.isMakiTechnique(sp)) {
            applyMakiZeroCurse(sp);
            cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager.refresh(sp);
            return;
        }
        sp.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent((net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables v) -> {
                    // The level is assigned before the formula so the new value feeds it: round((2
                    // + 25) / 1.1) = round(24.55) = 25, so a former power of 100 gives a max of
                    // 2500.
                    v.PlayerLevel = 25;
                    double natural = v.PlayerCursePowerFormer * Math.round((2 + v.PlayerLevel) / 1.1);
                    v.PlayerCursePowerMAX = natural;
                    // Current power is refilled to the new max before syncPlayerVariables, so both
                    // values go out together.
                    v.PlayerCursePower = natural;
                    v.syncPlayerVariables(sp);
                });
        cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager.refresh(sp);
    }

    /** 等级 2 补偿：PlayerLevel 设为 30，自然公式结果不足下限时补到下限（乙骨术式 20000，其余 10000）。 */
    private static void applyTranscendBuffs(net.minecraft.server.level.ServerPlayer sp) {
        if (cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager.isMakiTechnique(sp)) {
            applyMakiZeroCurse(sp);
            cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager.refresh(sp);
            return;
        }
        sp.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent((net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables v) -> {
                    v.PlayerLevel = 30;
                    // round(32 / 1.1) = round(29.09) = 29. A former power of 100 gives 2900, which
                    // is raised to the 10000 floor; a former power of 400 gives 11600, which
                    // stays.
                    double natural = v.PlayerCursePowerFormer * Math.round((2 + v.PlayerLevel) / 1.1);
                    // 乙骨术式下限 20000，其余 10000
                    double floor = cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager
                            .isOkkotsuTechnique(sp) ? 20000D : 10000D;
                    double max = Math.max(natural, floor);
                    v.PlayerCursePowerMAX = max;
                    v.PlayerCursePower = max;
                    v.syncPlayerVariables(sp);
                });
        cn.lanvovik.realistic_jujutsu_kaisen.event.RewardManager.refresh(sp);
    }

    /**
     * Zeros both max and current curse power, leaving PlayerLevel untouched.
     */
    private static void applyMakiZeroCurse(net.minecraft.server.level.ServerPlayer sp) {
        sp.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent((net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables v) -> {
                    v.PlayerCursePowerMAX = 0D;
                    v.PlayerCursePower = 0D;
                    v.syncPlayerVariables(sp);
                });
    }
}
