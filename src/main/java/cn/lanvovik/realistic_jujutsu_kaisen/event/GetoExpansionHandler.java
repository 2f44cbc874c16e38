/*
 * Turns a sneaking player's hit on their own non-player entity into a lasting stat boost instead
 * of damage, provided the player's technique value is 18 and TechniqueExpansionHandler.isEnabled
 * allows it. Checks run in a fixed order: ownership, then the attribute comparison, then the boost
 * count, then curse power. A failed ownership check lets the hit land. Any later failed check
 * cancels it with a message. Curse power is read before any change and deducted only after the
 * boost is applied, and the boost count lives in the target's persistent data.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 诅物 — 咒灵强化。
 *
 * <p>启用技巧扩展后，诅物潜行状态攻击自己的非玩家咒灵即可强化对方：
 * 消耗 1000 咒力，赋予其 +80 点最大生命、力量效果 +2 级、护甲 +1，
 * 并在持久化标签 {@code rjjk_geto_boost_count} 中记录强化次数。
 * 每个咒灵至多被强化 10 次；目标攻击力不低于诅物本人时不再强化。</p>
 *
 * <p>处理后取消 {@link LivingAttackEvent}，强化不伤害目标。</p>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class GetoExpansionHandler {

    private GetoExpansionHandler() {
    }

    /** 诅物的咒术技巧编号。 */
    private static final double GETO_TECHNIQUE = 18.0;

    /** 每次强化消耗的咒力。 */
    private static final double BOOST_CURSE_COST = 1000.0;

    /** 同一个咒灵最多可被强化的次数。 */
    private static final int MAX_BOOSTS = 10;

    /** 本次强化提升的最大生命值。 */
    private static final double BOOST_HP = 80.0;

    /** 本次强化力量效果的提升等级——每次点击 +2 级。 */
    private static final int BOOST_STRENGTH_LEVELS = 2;

    /** 本次强化护甲的提升。 */
    private static final double BOOST_ARMOR = 1.0;

    /** 目标上记录强化次数的持久化标签。 */
    private static final String BOOST_COUNT_KEY = "rjjk_geto_boost_count";

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_)
            return;
        // The pattern binding both filters out attacks whose source is not a ServerPlayer and
        // names the attacker for every later step.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player))
            return;
        if (!player.m_6144_())
            return; // 仅潜行攻击触发
        if (!isGeto(player))
            return; // 仅诅物
        if (!TechniqueExpansionHandler.isEnabled(player))
            return; // 需启用技巧扩展
        LivingEntity target = event.getEntity();
        if (target instanceof Player)
            return; // 仅非玩家目标

        // 必须是自己的咒灵
        if (!target.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_())) {
            // A target that is not the player's own is no boost, so the hit goes through.
            player.m_5661_(Component.m_237115_("message.rjjk.geto_boost_not_owned"), true);
            return;
        }

        // 不得超过主人的进攻力（攻击力属性比较）
        double targetAtk = target.m_21133_(Attributes.f_22281_);
        double playerAtk = player.m_21133_(Attributes.f_22281_);
        // Equality also refuses the boost, so a target at 10 against a player at 10 is rejected.
        if (targetAtk >= playerAtk) {
            player.m_5661_(Component.m_237115_("message.rjjk.geto_boost_maxed"), true);
            event.setCanceled(true);
            return;
        }

        // 强化次数上限
        int count = target.getPersistentData().m_128451_(BOOST_COUNT_KEY);
        // With the limit of 10, a target that has already been boosted 10 times is refused.
        if (count >= MAX_BOOSTS) {
            player.m_5661_(Component.m_237115_("message.rjjk.geto_boost_cap"), true);
            event.setCanceled(true);
            return;
        }

        // 检查咒力是否足够（≥ 1000）
        final boolean[] enough = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
            if (variables.PlayerCursePower >= BOOST_CURSE_COST)
                enough[0] = true;
        });
        if (!enough[0]) {
            player.m_5661_(Component.m_237115_("message.rjjk.geto_boost_no_power"), true);
            event.setCanceled(true);
            return;
        }

        // === 应用强化到目标 ===
        // 生命：+80 最大生命，并回复 80 点生命
        AttributeInstance hpAttr = target.m_21051_(Attributes.f_22276_);
        if (hpAttr != null)
            hpAttr.m_22100_(hpAttr.m_22115_() + BOOST_HP);
        target.m_21153_(target.m_21223_() + (float) BOOST_HP);

        // 力量：在现有力量等级基础上再 +2 级（向上堆叠，永久持续）
        MobEffectInstance curStrength = target.m_21124_(MobEffects.f_19600_);
        // Using -1 when no effect is present means the first boost gives amplifier 1. An existing
        // amplifier of 1 becomes 3.
        int curAmp = (curStrength != null) ? curStrength.m_19564_() : -1;
        target.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, curAmp + BOOST_STRENGTH_LEVELS, false, false,
                true), null);

        // 护甲：基础护甲值 +1
        AttributeInstance armAttr = target.m_21051_(Attributes.f_22284_);
        if (armAttr != null)
            armAttr.m_22100_(armAttr.m_22115_() + BOOST_ARMOR);

        // The stored count is the number of successful boosts. Storing 9 + 1 here makes the next
        // attempt stop at the limit check.
        target.getPersistentData().m_128405_(BOOST_COUNT_KEY, count + 1);

        // 扣除咒力 1000
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
            // The power check has already passed, so 1500 normally drops to 500. The clamp keeps
            // the value from going below zero, and the sync sends the new value out.
            variables.PlayerCursePower = Math.max(variables.PlayerCursePower - BOOST_CURSE_COST, 0.0);
            variables.syncPlayerVariables(player);
        });

        player.m_5661_(Component.m_237110_("message.rjjk.geto_boost_ok", count + 1), true);
        // Cancelling here stops the boosting hit from dealing damage, just as the refused checks
        // do.
        event.setCanceled(true);
    }

    /** 判定是否为诅物（咒术技巧 = {@link #GETO_TECHNIQUE}）。 */
    private static boolean isGeto(ServerPlayer player) {
        // This uses the same array-flag pattern as the power check, so a player without the
        // capability never counts as this technique.
        final boolean[] result = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
            if (v.PlayerCurseTechnique == GETO_TECHNIQUE)
                result[0] = true;
        });
        return result[0];
    }
}
