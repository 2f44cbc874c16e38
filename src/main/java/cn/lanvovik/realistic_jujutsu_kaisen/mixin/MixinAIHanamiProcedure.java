/*
 * Links two injections on AIHanamiProcedure.execute through the entity's persistent data. HEAD
 * saves the skill value under PREV_SKILL_KEY, and TAIL compares it with the value the procedure
 * left. The pair must run on the same call in this order, because TAIL trusts PREV_SKILL_KEY to
 * hold the value from just before this execution.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.CarbonHanamiDagonHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIHanamiProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 炭花御技能选择:
 * HEAD 注入记录本次执行前的 skill;
 * TAIL 注入中, 若原 Proc 本次从 0 新选出了非领域技能, 则改为
 * {@link CarbonHanamiDagonHandler#nextHanamiSkill} 给出的技能, 并重置冷却效果。
 */
@Mixin(value = AIHanamiProcedure.class, remap = false)
public class MixinAIHanamiProcedure {
    private static final String PREV_SKILL_KEY = "rjjk_carbon_prev_skill";
    private static final double DOMAIN_SKILL = 1420.0;
    private static final int SKILL_COOLDOWN_TICKS = 40;

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$markPrevSkill(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Only CarbonHanamiEntity gets the key; TAIL returns early for any other entity too.
        if (!(entity instanceof CarbonHanamiEntity)) return;
        entity.getPersistentData().m_128347_(PREV_SKILL_KEY, entity.getPersistentData().m_128459_("skill"));
    }

    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$forceHanamiSkill(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof CarbonHanamiEntity hanami)) return;
        CompoundTag pd = hanami.getPersistentData();
        double prev = pd.m_128459_(PREV_SKILL_KEY);
        double now = pd.m_128459_("skill");
        // prev == 0: 本次刚选出新技能; 领域技能不替换
        if (prev == 0 && now != 0 && now != DOMAIN_SKILL) {
            pd.m_128347_("skill", CarbonHanamiDagonHandler.nextHanamiSkill(hanami));
            // The old COOLDOWN_TIME is removed first so the new instance lasts exactly
            // SKILL_COOLDOWN_TICKS, whatever was left and however m_7292_ merges instances.
            hanami.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            hanami.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), SKILL_COOLDOWN_TICKS, 0, false, false));
        }
    }
}
