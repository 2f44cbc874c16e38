/*
 * Runs after the Naoya cursed spirit AI and sets a leftover nonzero skill back to 0 once the
 * entity no longer has the CURSED_TECHNIQUE effect.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.entity.ZeninNaoyaCursedSpiritEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIZeninNaoyaCursedSpirit1Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 禅院直哉咒灵 AI：防止 skill 卡在非 0 值。
 */
@Mixin(value = AIZeninNaoyaCursedSpirit1Procedure.class, remap = false)
public abstract class MixinAIZeninNaoyaCursedSpiritProcedure {

    /**
     * TAIL 注入：skill 非 0 但已没有 CURSED_TECHNIQUE 效果时，将 skill 清零。
     */
    @Inject(method = "execute",
            at = @At("TAIL"), remap = false)
    private static void rjjk$unstickNaoyaSpiritSkill(LevelAccessor world, double x, double y, double z,
                                                     Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ZeninNaoyaCursedSpiritEntity)) return;
        if (entity.m_9236_().f_46443_) return;

        // Because this runs at TAIL, it sees the skill value after the procedure's own updates,
        // but early returns inside execute skip it.
        double skill = entity.getPersistentData().m_128459_("skill");
        if (skill == 0) return; // 已空闲
        // 仍在施法，不干预
        if (entity instanceof LivingEntity le
                && le.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return;

        // Example: skill 5 with no CT becomes 0, while skill 5 with CT still active is left alone.
        entity.getPersistentData().m_128347_("skill", 0);
    }
}
