/*
 * Lets a held CurseReverseSwordItem soak up damage dealt to its holder, then release it as an
 * impact wave plus equal damage to nearby enemies. The stored amount and the cooldown end tick
 * live in the stack's tag, so this state follows the item rather than the holder. onLivingHurt
 * absorbs damage and calls release requiring an enemy; the two-argument release is for other
 * callers and fires even with no target. release gathers targets through findReleaseEnemies and
 * isValidEnemy, spawns the wave, deals damage, then zeroes the store and starts the cooldown.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.item.CurseReverseSwordItem;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.entity.EntityImpactWaveEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 咒逆剑的被动随伤之力逻辑：
 * 1. 持有者受伤时，优先把伤害吸入剑内（上限 2500），吸满且附近有敌人时触发释放。
 * 2. 释放：生成冲击波 + 对范围内敌人造成等于储量的伤害。
 * 3. 释放后进入 1800 tick 的冷却，冷却期间不吸收伤害。
 * 4. 受击吸满溢出部分会继续伤害持有者；释放不伤及持有者。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class CurseReverseSwordHandler {

    /** 被动随伤之力储量上限。 */
    public static final double MAX_STORED = 2500.0;
    /** 释放后的冷却时长（tick）。 */
    public static final long COOLDOWN_TICKS = 1800L;

    /**
     * Both keys are kept in the item stack's tag, not on the entity.
     */
    private static final String KEY_STORED = "curse_reverse_stored";
    private static final String KEY_COOLDOWN_UNTIL = "curse_reverse_cooldown_until";

    /** 释放时寻找敌人的搜索半径。 */
    private static final double RELEASE_RADIUS = 16.0;

    private CurseReverseSwordHandler() {}

    // ==================== 受伤吸收 ====================

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // A cancelled hurt event is neither absorbed nor counted.
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.m_9236_().f_46443_) return;

        ItemStack stack = victim.m_21205_();
        if (!(stack.m_41720_() instanceof CurseReverseSwordItem)) return;
        // While cooling, the hit passes through in full and nothing is stored.
        if (isCooling(stack, victim.m_9236_().m_46467_())) return;

        double stored = getStored(stack);
        // A store already full, such as one left by a release that found no enemy, tries to
        // release first. The hit is then returned unreduced whether or not the release fired.
        if (stored >= MAX_STORED) {
            release(victim, stack, true);
            return;
        }

        float amount = event.getAmount();
        if (amount <= 0.0F) return;

        // Example: with 2400 stored and a hit of 300, 100 is absorbed, 2500 is stored, the holder
        // takes 200, and the check below triggers a release.
        double absorb = Math.min(MAX_STORED - stored, amount);
        double newStored = stored + absorb;
        setStored(stack, newStored);
        event.setAmount((float) (amount - absorb));

        // The value is re-read after setStored clamps it.
        if (getStored(stack) >= MAX_STORED) {
            release(victim, stack, true);
        }
    }

    // ==================== 主动释放 ====================

    /**
     * 释放随伤之力：生成冲击波，对范围内敌人造成等于储量的伤害，然后清空储量并进入冷却。
     * 无敌人时仍会释放。服务端、未冷却且有储量时返回 true。
     */
    public static boolean release(LivingEntity holder, ItemStack stack) {
        return release(holder, stack, false);
    }

    /**
     * With requireEnemy true and no valid enemy, this returns false and the full store stays for a
     * later hit.
     */
    public static boolean release(LivingEntity holder, ItemStack stack, boolean requireEnemy) {
        if (holder == null || stack == null) return false;
        if (holder.m_9236_().f_46443_) return false;

        long now = holder.m_9236_().m_46467_();
        if (isCooling(stack, now)) return false;

        double stored = getStored(stack);
        // An empty store returns false before any wave or cooldown.
        if (stored <= 0.0) return false;

        List<LivingEntity> enemies = findReleaseEnemies(holder);
        if (requireEnemy && enemies.isEmpty()) return false;

        // 1. 生成冲击波（size 6）
        spawnShockwave(holder);

        // 2. 对目标造成伤害（无目标也会清空储量、进入冷却）
        if (!enemies.isEmpty()) {
            DamageSource source = damageSource(holder);
            // Each enemy takes the full stored amount; it is not split. With 2500 stored and three
            // enemies, each is hit for 2500.
            float damage = (float) stored;
            for (LivingEntity enemy : enemies) {
                enemy.m_6469_(source, damage);
            }
        }

        // 3. 消耗储量并进入冷却
        setStored(stack, 0.0);
        // The cooldown uses the tick read at the start of this call.
        applyCooldown(stack, now);
        return true;
    }

    /** 在持有者位置生成 size 6 的冲击波，并记录持有者 UUID。 */
    private static void spawnShockwave(LivingEntity holder) {
        Level level = holder.m_9236_();
        if (!(level instanceof ServerLevel)) return;
        EntityImpactWaveEntity wave = new EntityImpactWaveEntity(JujutsucraftModEntities.ENTITY_IMPACT_WAVE.get(), level);
        wave.m_7678_(holder.m_20185_(), holder.m_20186_(), holder.m_20189_(), holder.m_146908_(), 0f);
        wave.m_20088_().m_135381_(EntityImpactWaveEntity.DATA_mode, 2);
        wave.getPersistentData().m_128347_("cnt6", -10.0);
        wave.getPersistentData().m_128359_("OWNER_UUID", holder.m_20148_().toString());
        AttributeInstance sizeAttr = wave.m_21051_(JujutsucraftModAttributes.SIZE.get());
        if (sizeAttr != null) {
            sizeAttr.m_22100_(6.0);
        }
        level.m_7967_(wave);
    }

    // ==================== 冷却 / 储量 NBT ====================

    public static boolean isCooling(ItemStack stack, long gameTime) {
        // Example: released at tick 1000, the stack is cooling through tick 2799 and usable again
        // at 2800.
        return gameTime < stack.m_41784_().m_128454_(KEY_COOLDOWN_UNTIL);
    }

    /** 记录冷却结束时的游戏时间。 */
    private static void applyCooldown(ItemStack stack, long gameTime) {
        stack.m_41784_().m_128356_(KEY_COOLDOWN_UNTIL, gameTime + COOLDOWN_TICKS);
    }

    public static double getStored(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag counts as storing 0.
        return tag == null ? 0.0 : tag.m_128459_(KEY_STORED);
    }

    private static void setStored(ItemStack stack, double value) {
        // Stored values are clamped to the range 0 to MAX_STORED.
        stack.m_41784_().m_128347_(KEY_STORED, Math.max(0.0, Math.min(MAX_STORED, value)));
    }

    /**
     * Players and non-players get differently built sources, both made from the holder.
     */
    private static DamageSource damageSource(LivingEntity holder) {
        if (holder instanceof Player player) {
            return player.m_269291_().m_269075_(player);
        }
        return holder.m_269291_().m_269333_(holder);
    }

    // ==================== 目标寻敌 ====================

    /** 释放用：寻找潜在目标。 */
    private static List<LivingEntity> findReleaseEnemies(LivingEntity holder) {
        List<LivingEntity> result = new ArrayList<>();

        // A mob holder's current target is added before the box search, so it is hit even outside
        // RELEASE_RADIUS.
        if (holder instanceof Mob mob) {
            LivingEntity target = mob.m_5448_();
            if (isValidEnemy(holder, target) && !result.contains(target)) {
                result.add(target);
            }
        }

        // The search box is the holder's bounding box widened by RELEASE_RADIUS.
        AABB box = holder.m_20191_().m_82400_(RELEASE_RADIUS);
        List<LivingEntity> nearby = holder.m_9236_().m_45976_(LivingEntity.class, box);
        for (LivingEntity e : nearby) {
            // The contains check keeps the mob's own target from being added and hit twice.
            if (!result.contains(e) && isValidEnemy(holder, e)) {
                result.add(e);
            }
        }

        return result;
    }

    private static boolean isValidEnemy(LivingEntity holder, LivingEntity e) {
        // Excluding the holder means a release never damages its own wielder.
        if (e == null || e == holder || !e.m_6084_()) return false;
        // 玩家：只打敌对生物
        if (holder instanceof Player) {
            return e instanceof Monster;
        }
        // 生物：打玩家；其他生物仅当其以持有者为攻击目标
        if (e instanceof Player) return true;
        // A non-player mob is hit only while it targets the holder.
        if (e instanceof Mob mob && mob.m_5448_() == holder) return true;
        return false;
    }
}
