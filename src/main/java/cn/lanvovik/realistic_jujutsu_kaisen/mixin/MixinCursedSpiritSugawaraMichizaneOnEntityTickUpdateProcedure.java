/*
 * The Sugawara Michizane spirit's per-tick procedure is replaced with this mod's own. For any
 * non-null entity the original is cancelled. A living entity first runs the flying passive; on the
 * server it then keeps its base max health at 650, Strength amplifier 26 and Resistance amplifier
 * 3, and runs the skill picker. The picker reads and writes the persistent keys skill and cnt_x,
 * so it only picks a new skill while skill is 0.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIActiveProcedure;
import net.mcreator.jujutsucraft.procedures.CalculateAttackProcedure;
import net.mcreator.jujutsucraft.procedures.GetDistanceProcedure;
import net.mcreator.jujutsucraft.procedures.LogicConfilmDomainProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucrafts.procedures.AiFlyingPassiveProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucrafts.procedures.CursedSpiritSugawaraMichizaneOnEntityTickUpdateProcedure", remap = false)
public class MixinCursedSpiritSugawaraMichizaneOnEntityTickUpdateProcedure {

    /**
     * Target base value for the max-health attribute; it is written only when the base differs.
     */
    private static final double SUGAWARA_HP = 650.0;
    private static final int SUGAWARA_STRENGTH_AMPLIFIER = 26;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$replaceWithSugawaraAI(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // A null entity leaves the original procedure running; every other entity has it
        // cancelled, even when it is not living.
        if (entity == null) return;
        ci.cancel();

        if (!(entity instanceof LivingEntity le)) return;

        // The flying passive runs on both sides, before the server-only check below.
        AiFlyingPassiveProcedure.execute(world, x, y, z, entity);

        if (entity.m_9236_().f_46443_) return;

        // 强制血量 650（仅在被改动时写回, 避免每 tick 重置）
        AttributeInstance hp = le.m_21051_(Attributes.f_22276_);
        // Comparing first avoids re-setting the base value every tick.
        if (hp != null && hp.m_22115_() != SUGAWARA_HP) hp.m_22100_(SUGAWARA_HP);
        // Health is clamped so it never stays above a maximum that has just been lowered; a
        // maximum of 0 is skipped.
        if (le.m_21233_() > 0.0F && le.m_21223_() > le.m_21233_()) le.m_21153_(le.m_21233_());

        // 常驻力量效果 (amp 26)
        MobEffectInstance str = le.m_21124_(MobEffects.f_19600_);
        // The effect is reapplied only when missing or at another amplifier, so a stronger or
        // weaker Strength from elsewhere is replaced with 26.
        if (str == null || str.m_19564_() != SUGAWARA_STRENGTH_AMPLIFIER) {
            le.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, SUGAWARA_STRENGTH_AMPLIFIER, false, false));
        }

        // Resistance IV (amp 3): 抗 80% 伤害
        MobEffectInstance res = le.m_21124_(MobEffects.f_19606_);
        // Same rule for Resistance: any amplifier other than 3 is overwritten.
        if (res == null || res.m_19564_() != 3) {
            le.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, false, false));
        }

        runSugawaraAI(world, x, y, z, entity, le);
    }

    private static void runSugawaraAI(LevelAccessor world, double x, double y, double z, Entity entity, LivingEntity le) {
        // The shared active-AI procedure runs every server tick, before the check for a running
        // skill.
        AIActiveProcedure.execute(world, x, y, z, entity);

        double skill = entity.getPersistentData().m_128459_("skill");
        // A nonzero skill means a technique is already running, so the counter stays frozen until
        // it returns to 0.
        if (skill != 0.0) return;

        double cntx = entity.getPersistentData().m_128459_("cnt_x") + 1.0;
        entity.getPersistentData().m_128347_("cnt_x", cntx);
        // The counter goes 1 through 10 and returns each time; the 11th idle tick resets it to 0
        // and picks a skill, so an idle spirit picks once every 11 ticks.
        if (cntx <= 10.0) return;
        entity.getPersistentData().m_128347_("cnt_x", 0.0);

        Entity tempTarget = (entity instanceof Mob mob) ? mob.m_5448_() : null;
        // With no living target, CalculateAttackProcedure runs in place of a skill pick, and the
        // counter has already been reset.
        if (!(tempTarget instanceof LivingEntity)) {
            CalculateAttackProcedure.execute(world, entity);
            return;
        }

        ResetCounterProcedure.execute(entity);

        // 按距离与领域状态选择技能，技能 id = 8900 + chosen
        int chosen;
        double distance = GetDistanceProcedure.execute(entity);
        // One random draw drives both the domain roll and the mid-range split, so with the domain
        // active and r between 0.15 and 0.5 the mid range always picks 6.
        double r = Math.random();
        boolean domainActive = LogicConfilmDomainProcedure.execute(world, x, y, z, entity);

        // Example: domain inactive, distance 12 and r 0.7 give chosen 7, so skill becomes 8907;
        // distance 30 always gives 8915 unless the domain roll hits.
        if (domainActive && r < 0.15) {
            // 领域条件满足时 15% 概率
            chosen = 20;
        } else if (distance < 8.0) {
            // 贴身
            chosen = 5;
        } else if (distance < 24.0) {
            // 中距：两种技能各半
            chosen = (r < 0.5) ? 6 : 7;
        } else {
            // 远距
            chosen = 15;
        }

        // Writing a nonzero skill makes the early return above fire on later ticks until the skill
        // is reset.
        entity.getPersistentData().m_128347_("skill", 8900.0 + chosen);
        // The cursed technique effect is given the largest int duration, so it lasts until
        // something removes it.
        le.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
        // A 100-tick cooldown effect is added along with the skill.
        le.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 100, 0, false, false));
    }
}
