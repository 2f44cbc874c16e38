/*
 * Keeps a player in a powered state marked by a boolean in persistent data. applyBipolarPower sets
 * that flag, saves the original max-health and armor base values only the first time, and sets the
 * technique and curse energy. Each server tick for a flagged player, onLivingTick first forces the
 * second technique off and equal to the main one. It then checks that the active technique is 21,
 * 71 or 10: if so it re-imposes strength, armor, max health and full curse energy, and otherwise
 * it clears the flag and restores the saved attributes. switchTechnique cycles the three ids, and
 * onPlayerClone carries the flag and saved values across a death respawn.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyResetTechniqueOnKeyPressedProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 虎杖悠仁·达布拉特殊力量处理器
 * <p>
 * 状态标记保存在 persistentData 中。
 * 运行时自动保证：
 * 1) 力量效果（永久，放大量69）
 * 2) 强制护甲 50、最大生命值 2000
 * 3) 咒力上限不低于十万并保持回满
 * 4) 可在虎杖悠仁 / 达布拉 / 胀相 三种术式间切换
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class YujiDaburaStoneHandler {

    /** 存档字段名（统一用 bipolar_yuji_dabura） */
    public static final String POWERED_KEY = "rjjk_bipolar_yuji_dabura";

    // --- 受控术式 ---
    /** 术式 初始虎杖悠仁(21) */
    private static final double TECHNIQUE_ITADORI = 21.0;
    /** 术式 达布拉(71) */
    private static final double TECHNIQUE_DABURA = 71.0;
    /** 术式 胀相的赤血操术(10) */
    private static final double TECHNIQUE_CHOSO = 10.0;

    /** 力量效果放大量 */
    private static final int STRENGTH_AMPLIFIER = 69;

    /** 强制护甲值 */
    private static final double ARMOR = 50.0;

    /** 最大生命值 */
    private static final double MAX_HEALTH = 2000.0;

    /** 咒力上限 */
    private static final double CURSE_ENERGY = 100000;

    /** 持久化 key：原本最大生命值 */
    private static final String ORIG_HP_KEY = POWERED_KEY + "_orig_hp";

    /** 持久化 key：原本护甲值 */
    private static final String ORIG_ARMOR_KEY = POWERED_KEY + "_orig_armor";


    /**
     * The saved attribute keys travel with the flag so that a player who respawns and later loses
     * the power can still get the original values restored.
     */
    private static final String[] CLONE_KEYS = {
            POWERED_KEY,
            ORIG_HP_KEY,
            ORIG_ARMOR_KEY,
    };

    /**
     * Only static members; never instantiated.
     */
    private YujiDaburaStoneHandler() {}

    /**
     * 给予虎杖悠仁·达布拉力量
     * <p>
     * 存档 POWERED_KEY 与原本属性，确保玩家重载/重生保持该力量。
     * 力量效果、护甲、生命值与咒力由 Tick 循环自动维持。
     */
    public static void applyBipolarPower(Player player) {
        // Only the server side changes state; a client-side call returns with no effect.
        if (player.level().isClientSide) return;

        // 清除其他特殊状态互斥
        BipolarStoneHandler.clearBipolarPower(player);
        OkkotsuBipolarStoneHandler.clearBipolarPower(player);

        // The old flag is read before it is overwritten, so a repeat call on an already powered
        // player does not save the forced 2000/50 values as the "original" ones.
        boolean alreadyPowered = player.getPersistentData().getBoolean(POWERED_KEY);
        player.getPersistentData().putBoolean(POWERED_KEY, true);

        // 解锁相关技能
        SkillUnlockHandler.grant(player, SkillUnlockHandler.TRUE_SUBLIGHT);
        SkillUnlockHandler.grantAll(player, SkillUnlockHandler.SKILL_DISMANTLE_ITADORI);
        SkillUnlockHandler.grantAll(player, SkillUnlockHandler.SKILL_ITADORI_MODULO);

        // 保存原本最大生命值与护甲
        if (!alreadyPowered) saveOriginalAttributes(player);

        // 初始术式 & 咒力上限
        player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null
        ).ifPresent(cap -> {
            // Both slots get 21 and the second technique is turned off, so the next tick's
            // ensureYujiTechnique has nothing to correct and isEligible passes.
            cap.PlayerCurseTechnique = TECHNIQUE_ITADORI;
            cap.PlayerCurseTechnique2 = TECHNIQUE_ITADORI;
            cap.SecondTechnique = false;

            // 咒力上限
            cap.PlayerCursePowerMAX = CURSE_ENERGY;
            cap.PlayerCursePower = CURSE_ENERGY; // 设置咒力初始值为十万

            cap.syncPlayerVariables(player);
        });

        // Stats are applied at once instead of waiting for the next tick handler pass.
        applyStats(player);

    }

    // ==================== 技能切换 ====================

    /**
     * 按 虎杖悠仁(21) -> 达布拉(71) -> 胀相(10) -> 虎杖悠仁 的顺序循环切换术式
     */
    public static void switchTechnique(Player player) {
        if (player.level().isClientSide) return;
        // Players without the flag cannot cycle techniques.
        if (!player.getPersistentData().getBoolean(POWERED_KEY)) return;

        // One-element arrays let the lambda hand results out. If the capability is absent, both
        // stay false and the Itadori message is sent although nothing changed.
        boolean[] choso = {false}, dabura = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(cap -> {
                    double next;
                    // Exact double comparisons: any value other than 21 or 71, including 10, wraps
                    // to 21, so the cycle is 21 -> 71 -> 10 -> 21.
                    if (cap.PlayerCurseTechnique == TECHNIQUE_ITADORI) {
                        // 当前为虎杖悠仁 -> 切换为达布拉
                        next = TECHNIQUE_DABURA;
                    } else if (cap.PlayerCurseTechnique == TECHNIQUE_DABURA) {
                        // 当前为达布拉 -> 切换为胀相
                        next = TECHNIQUE_CHOSO;
                    } else {
                        // 回到虎杖悠仁
                        next = TECHNIQUE_ITADORI;
                    }

                    cap.PlayerCurseTechnique = next;
                    cap.SecondTechnique = false;
                    cap.PlayerCurseTechnique2 = next;

                    cap.syncPlayerVariables(player);
                    choso[0] = next == TECHNIQUE_CHOSO;
                    dabura[0] = next == TECHNIQUE_DABURA;
                });

        // Runs after the new id is stored, at the player's current position.
        KeyResetTechniqueOnKeyPressedProcedure.execute(
                player.level(),
                player.getX(),
                player.getY(),
                player.getZ(),
                player
        );

        player.sendSystemMessage(
                Component.literal(
                        choso[0] ? "§c已切换为赤血操术(胀相)术式"
                                        : (dabura[0] ? "§b已切换为达布拉术式" : "§f已切换为虎杖悠仁术式")
                )
        );
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Every other entity and every unflagged or client-side player stops at these three
        // checks.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.level().isClientSide) return;
        if (!player.getPersistentData().getBoolean(POWERED_KEY)) return;

        // This must run before isEligible: once SecondTechnique is false, eligibility depends only
        // on PlayerCurseTechnique.
        ensureYujiTechnique(player);

        // 术式合法性检测
        if (!isEligible(player)) {
            // If the technique is set elsewhere to, say, 5, the power is removed on that same tick
            // and the stats are not re-applied.
            removeBipolarPower(player);
            return;
        }

        // 维护属性
        applyStats(player);
    }

    /** 关闭第二术式，并保持第二术式与主术式一致 */
    private static void ensureYujiTechnique(Player player) {
        player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null
        ).ifPresent(cap -> {
            // Syncing happens only when a field actually changed, not on every tick.
            boolean dirty = false;
            if (cap.SecondTechnique) {
                cap.SecondTechnique = false;
                dirty = true;
            }
            if (cap.PlayerCurseTechnique2 != cap.PlayerCurseTechnique) {
                cap.PlayerCurseTechnique2 = cap.PlayerCurseTechnique;
                dirty = true;
            }
            if (dirty) cap.syncPlayerVariables(player);
        });
    }

    /** 检查当前术式是否合法（虎杖悠仁/达布拉/胀相） */
    private static boolean isEligible(Player player) {
        // Stays false when the capability is absent, which makes the tick handler remove the
        // power.
        boolean[] eligible = {false};
        player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null
        ).ifPresent(cap -> {
            // After ensureYujiTechnique this always reads the main slot, because SecondTechnique
            // has just been forced to false.
            double active = cap.SecondTechnique
                    ? cap.PlayerCurseTechnique2
                    : cap.PlayerCurseTechnique;
            eligible[0] = (active == TECHNIQUE_ITADORI)
                    || (active == TECHNIQUE_DABURA)
                    || (active == TECHNIQUE_CHOSO);
        });
        return eligible[0];
    }

    /** 仅在 Clone(isWasDeath=true) 时复制 Bipolar 字段 */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Non-death clones are skipped.
        if (!event.isWasDeath()) return;
        Player newPlayer = event.getEntity();
        Player old = event.getOriginal();
        CompoundTag src = old.getPersistentData();
        CompoundTag dst = newPlayer.getPersistentData();
        for (String key : CLONE_KEYS) {
            if (src.contains(key)) {
                // Keys missing on the old player are not written, so a player who was never
                // powered gets nothing.
                dst.put(key, src.get(key));
            }
        }
    }

    // ==================== 内部方法 ====================

    // 清除全部效果和属性加成
    private static void removeBipolarPower(Player player) {
        // Removing the flag first stops the tick handler from maintaining stats from the next tick
        // on.
        player.getPersistentData().remove(POWERED_KEY);

        // 移除力量效果
        player.removeEffect(MobEffects.DAMAGE_BOOST);

        SubLightHandler.clear(player);

        // 恢复原本最大生命值与护甲
        restoreOriginalAttributes(player);

        // 重置咒力上限为自然值
        RewardManager.resetCurseEnergyToNatural(player);

    }

    /** 静默清除（幂等） */
    public static void clearBipolarPower(Player player) {
        if (player.level().isClientSide) return;
        // Idempotent: an unflagged player is left untouched.
        if (player.getPersistentData().getBoolean(POWERED_KEY)) {
            removeBipolarPower(player);
        }
    }

    /**
     * Base values are stored, so modifiers from gear are not saved into them. A missing attribute
     * leaves its key unwritten.
     */
    private static void saveOriginalAttributes(Player player) {
        AttributeInstance hp = player.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);

        if (hp != null) {
            player.getPersistentData().putDouble(ORIG_HP_KEY, hp.getBaseValue());
        }
        if (armor != null) {
            player.getPersistentData().putDouble(ORIG_ARMOR_KEY, armor.getBaseValue());
        }
    }

    private static void restoreOriginalAttributes(Player player) {
        AttributeInstance hp = player.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);

        // An absent key reads as 0. A zero HP fails the > 0 test and is not applied. A zero armor
        // passes the >= 0 test and sets the armor base to 0.
        double origHp = player.getPersistentData().getDouble(ORIG_HP_KEY);
        double origArmor = player.getPersistentData().getDouble(ORIG_ARMOR_KEY);

        if (hp != null && origHp > 0) hp.setBaseValue(origHp);
        if (armor != null && origArmor >= 0) armor.setBaseValue(origArmor);

        // The saved values are discarded after use, so the next grant saves fresh ones.
        player.getPersistentData().remove(ORIG_HP_KEY);
        player.getPersistentData().remove(ORIG_ARMOR_KEY);
        // 恢复基础值后，将当前血量钳制到新的上限
        if (player.getMaxHealth() > 0 && player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /** 确保所有运行时状态维持正确 */
    private static void applyStats(Player player) {
        // 力量效果
        ensureEffect(player, MobEffects.DAMAGE_BOOST, STRENGTH_AMPLIFIER);

        // 强制护甲
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        // The base value is written only when it differs, to avoid an attribute update every tick.
        if (armor != null && armor.getBaseValue() != ARMOR) {
            armor.setBaseValue(ARMOR);
        }

        // 强制最大生命值 (force clamp)
        AttributeInstance hp = player.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null && hp.getBaseValue() != MAX_HEALTH) {
            hp.setBaseValue(MAX_HEALTH);
        }

        // 确保当前血量不超过最新上限
        if (player.getMaxHealth() > 0 && player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }

        // 咒力上限至少为 CURSE_ENERGY
        player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null
        ).ifPresent(cap -> {
            // The maximum is only raised, never lowered: 500 becomes 100000, while 150000 stays.
            if (cap.PlayerCursePowerMAX < CURSE_ENERGY) {
                cap.PlayerCursePowerMAX = CURSE_ENERGY;
            }
            // 咒力保持回满
            cap.PlayerCursePower = cap.PlayerCursePowerMAX;
            cap.syncPlayerVariables(player);
        });
    }

    /**
     * Re-adds the effect when it is missing, has another amplifier, or is not infinite (duration
     * -1). The new effect is not ambient and has hidden particles but a shown icon.
     */
    private static void ensureEffect(Player player, MobEffect effect, int amplifier) {
        MobEffectInstance current = player.getEffect(effect);
        if (current == null
                || current.getAmplifier() != amplifier
                || current.getDuration() != -1) {
            player.addEffect(new MobEffectInstance(effect, -1, amplifier, false, false, true), null);
        }
    }
}
