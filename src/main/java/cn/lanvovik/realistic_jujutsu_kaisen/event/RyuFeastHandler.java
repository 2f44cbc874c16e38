/*
 * Gives Ryu a one-shot damage bonus at low health. The tick handler applies an endless FEAST
 * effect while health sits at or below 30% and no feast has been used in that window. The hurt
 * handler triples one hit from a Ryu carrying FEAST whose attack2 marker matches the current
 * m_46467_ value, then removes FEAST and marks the window used. Rising above the threshold clears
 * the mark.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.StrongestOutputRyuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 御馳走：
 *   1. 石流龙（StrongestOutputRyuEntity，或当前术式为 12 的玩家）血量 ≤ 30% 时挂 feast（无限时长）
 *   2. 攻击者带 feast 时若该 tick 正好执行了 attack2
 *      （通过 attacker 的 {@code rjjk_attack2_tick} 时戳判定），伤害 ×3，随后移除 feast
 *   3. 血量回升到阈值之上时重置已消费标记
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class RyuFeastHandler {

    private static final double ISHIGORI_TECHNIQUE = 12.0D;
    private static final float FEAST_THRESHOLD = 0.3F;
    private static final float FEAST_DAMAGE_MULTIPLIER = 3.0F;
    /** attack2 触发时所在 tick 的时间戳，用当前 tick 做 check */
    private static final String ATTACK2_TICK_KEY = "rjjk_attack2_tick";
    /** 本"血量低于 30%"窗口是否已消费 feast；阈值再次上穿才重置 */
    private static final String FEAST_USED_KEY = "rjjk_ryu_feast_used";

    private RyuFeastHandler() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        if (!isRyu(entity)) return;

        // A zero max health never counts as below. With max 200, health 60 counts and 61 does not.
        boolean below = entity.m_21233_() > 0 && entity.m_21223_() <= entity.m_21233_() * FEAST_THRESHOLD;
        if (!below) {
            if (entity.getPersistentData().m_128471_(FEAST_USED_KEY)) {
                entity.getPersistentData().m_128379_(FEAST_USED_KEY, false);
            }
            return;
        }
        // A used window blocks reapplication until health rises above the threshold and falls
        // again.
        if (entity.getPersistentData().m_128471_(FEAST_USED_KEY)) return;

        MobEffectInstance current = entity.m_21124_(ModMobEffects.FEAST.get());
        // The effect is applied when missing or when its duration is not -1, which replaces a
        // finite copy with the endless one.
        if (current == null || current.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(ModMobEffects.FEAST.get(), -1, 0, false, true), null);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof LivingEntity attackerLiving)) return;
        if (!isRyu(attackerLiving)) return;
        if (!attackerLiving.m_21023_(ModMobEffects.FEAST.get())) return;

        // 仅当 attacker 本 tick 执行过 attack2 才生效
        long marker = attackerLiving.getPersistentData().m_128454_(ATTACK2_TICK_KEY);
        // Hits whose marker differs from the current value are left unscaled and keep FEAST for a
        // later attack2.
        if (marker != attackerLiving.m_9236_().m_46467_()) return;

        // A 10-damage hit becomes 30.
        event.setAmount(event.getAmount() * FEAST_DAMAGE_MULTIPLIER);
        // 命中后立刻移除 feast，并标记本阈值窗口已消费
        attackerLiving.m_21195_(ModMobEffects.FEAST.get());
        attackerLiving.getPersistentData().m_128379_(FEAST_USED_KEY, true);
    }

    private static boolean isRyu(LivingEntity entity) {
        if (entity instanceof StrongestOutputRyuEntity) return true;
        if (entity instanceof Player player) {
            JujutsucraftModVariables.PlayerVariables vars = player.getCapability(
                    JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            if (vars == null) return false;
            // The active technique follows SecondTechnique, and only an exact 12.0 counts. Players
            // without the capability are never treated as Ryu.
            double active = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            return active == ISHIGORI_TECHNIQUE;
        }
        return false;
    }
}
