/*
 * GeckoLib-animated sword that keeps a float charge, capped at 2500, and a cooldown end time in
 * its stack NBT. The three release paths (autoRelease, main-hand right click and a melee hit) all
 * end in releaseOnto. It deals the whole charge as damage, clears the charge and starts a
 * 1800-tick cooldown. autoRelease finds its target with resolveReleaseTarget and right click with
 * findAimedTarget, and each path checks isCooling first. isCooling also deletes a cooldown key
 * that has run out. No method here adds to the charge; setStored is the public way to write it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.client.CurseReverseSwordItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 食咒之剑。
 * - 被动吸咒：持有者受伤时吸收一部分伤害转化为剑内储存值（至多 2500）。
 * - 满槽释放：达到上限后自动对目标造成等于储存值的伤害。
 * - 主动释放：右键或对实体攻击时，把存量全部释放到目标。
 * - 自动寻敌：自动释放时，锁定附近最适合的敌对生物。
 * - 释放冷却：每次释放后进入冷却（无法继续释放），待冷却结束后恢复。
 */
public class CurseReverseSwordItem extends SwordItem implements GeoItem {

    /**
     * NBT key for the charge, stored as a double and read back as a float.
     */
    public static final String KEY_STORED = "curse_reverse_stored";
    /**
     * Upper bound enforced by setStored: writing 3000 stores 2500.
     */
    public static final float MAX_STORED = 2500f;
    /**
     * NBT key holding the absolute game time, as a long, at which the cooldown ends.
     */
    public static final String KEY_COOLDOWN_UNTIL = "curse_reverse_cooldown_until";
    /** 释放后的冷却时长 —— 1800 tick = 90 秒 */
    public static final int COOLDOWN_TICKS = 1800;

    /**
     * The tier's own attack bonus is 0, so the sword's attack bonus is just the constructor's 5.
     * The repair ingredient is empty, so no material repairs it.
     */
    private static final Tier CURSED_TOOL_TIER = new Tier() {
        @Override public int m_6609_() { return 2000; }      // Durability
        @Override public float m_6624_() { return 8.0f; }  // Mining Efficiency
        @Override public float m_6631_() { return 0.0f; }   // Attack Damage
        @Override public int m_6604_() { return 3; }        // Harvest Level

        @Override
        public int m_6601_() {
            // Enchantability
            return 22;
        }

        @Override public Ingredient m_6282_() { return Ingredient.f_43901_; }
    };

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CurseReverseSwordItem() {
        // With the player's base attack speed of 4, the -2.6 leaves 1.4 attacks per second. The
        // stack size is 1.
        super(
                CURSED_TOOL_TIER,
                5,
                -2.6f,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()
        );
    }

    // ================= 存量读写 =================

    public static float getStored(ItemStack stack) {
        // A missing tag or key reads as 0, so a fresh stack has no charge.
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(KEY_STORED)) return (float) tag.m_128459_(KEY_STORED);
        return 0f;
    }

    public static void setStored(ItemStack stack, float value) {
        // Clamps to 0..2500: -5 becomes 0 and 3000 becomes 2500.
        float clamped = Math.max(0f, Math.min(MAX_STORED, value));
        // A zero result removes the key instead of storing 0, and creates no tag if none exists.
        if (clamped <= 0f) {
            if (stack.m_41783_() != null) stack.m_41783_().m_128473_(KEY_STORED);
            return;
        }
        // Creates the tag if needed, since a positive charge must be saved.
        stack.m_41784_().m_128347_(KEY_STORED, clamped);
    }

    // ================= 冷却 =================

    public static boolean isCooling(ItemStack stack, Level level) {
        // Read with a side effect: an expired cooldown is deleted here.
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(KEY_COOLDOWN_UNTIL)) return false;
        long now = level.m_46467_();
        long until = tag.m_128454_(KEY_COOLDOWN_UNTIL);
        // The end tick itself already counts as free. A cooldown set at tick 1000 ends at 2800,
        // and at 2800 this returns false.
        if (now >= until) {
            tag.m_128473_(KEY_COOLDOWN_UNTIL);
            // If the cooldown key was the last entry, the empty tag is dropped as well, so the
            // stack carries no leftover NBT.
            if (tag.m_128456_()) stack.m_41751_(null);
            return false;
        }
        return true;
    }

    public static void applyCooldown(ItemStack stack, Level level) {
        // Overwrites any earlier end time, so the cooldown always becomes now + 1800.
        stack.m_41784_().m_128356_(KEY_COOLDOWN_UNTIL, level.m_46467_() + COOLDOWN_TICKS);
    }

    // ================= 释放核心 =================

    /**
     * 把储存量全部作为伤害打到目标上，并清零储存、进入冷却。
     * @return true 代表释放成功
     */
    private static boolean releaseOnto(ItemStack stack, LivingEntity holder, LivingEntity target) {
        // Fails before touching the charge or cooldown if there is no living target, as when a
        // target search found nothing.
        if (target == null || !target.m_6084_()) return false;

        float stored = getStored(stack);
        if (stored <= 0f) return false;

        Level level = holder.m_9236_();
        // On the client it returns false, so the damage, sound and state changes happen only on
        // the server.
        if (level.f_46443_) return false;

        // A player holder gives a player-attack source and any other holder a mob-attack source,
        // so the hit is credited to the holder.
        DamageSource src = holder instanceof Player p
                ? target.m_269291_().m_269075_(p)
                : target.m_269291_().m_269333_(holder);
        // Damage equals the whole charge, before reductions. The result of the hurt call is not
        // checked, so the charge below is spent whether or not the hit landed.
        target.m_6469_(src, stored);

        level.m_6263_(null,
                target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_12313_, SoundSource.PLAYERS, 1f, 1f);

        // The charge is cleared and the cooldown started only after the damage call, both on the
        // same stack.
        setStored(stack, 0f);
        applyCooldown(stack, holder.m_9236_());

        // Only server players get the action-bar message. The amount is truncated, so 1234.7 shows
        // as 1234.
        if (holder instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237110_(
                            "message.rjjk.curse_eater_release",
                            Component.m_237113_(String.valueOf((int) stored))),
                    true);
        }
        return true;
    }

    /**
     * 寻找应释放的目标：持有者本身是 Mob 且有存活的攻击目标时直接用它；
     * 否则在附近 8 格内优先选最近的正在攻击持有者的 Mob，再不济就锁定最近的怪物 (Monster)。
     */
    private static LivingEntity resolveReleaseTarget(LivingEntity holder) {
        // A mob holder's own living attack target wins at once, at any distance.
        if (holder instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return mob.m_5448_();
        }

        Level level = holder.m_9236_();
        // The box is the holder's bounds grown 8 blocks on every side, so corners reach farther
        // than 8. Spectators, dead entities and the holder are excluded.
        List<LivingEntity> near = level.m_6443_(LivingEntity.class,
                holder.m_20191_().m_82400_(8.0),
                e -> e != holder && e.m_6084_() && !e.m_5833_());

        LivingEntity attacker = null;
        double aBest = Double.MAX_VALUE;
        LivingEntity monster = null;
        double mBest = Double.MAX_VALUE;

        for (LivingEntity e : near) {
            // Squared distance, which is enough for finding the nearest.
            double d = holder.m_20280_(e);
            // 攻击持有者的
            if (e instanceof Mob m && m.m_5448_() == holder && d < aBest) { attacker = e; aBest = d; }
            // 最近的怪物
            if (e instanceof Monster && d < mBest) { monster = e; mBest = d; }
        }

        // The nearest mob targeting the holder beats a nearer Monster. If neither exists the
        // result is null, and releaseOnto rejects it.
        return attacker != null ? attacker : monster;
    }

    /**
     * 自动释放的入口：主手持有食咒之剑且未在冷却时，向解析出的目标释放全部存量。
     */
    public static void autoRelease(LivingEntity holder) {
        // Only the main hand is checked, so a sword held in the off hand never auto-releases.
        ItemStack stack = holder.m_21205_();
        if (!(stack.m_41720_() instanceof CurseReverseSwordItem)) return;
        // releaseOnto does not check the cooldown, so this guard is what blocks a release while
        // cooling. It also skips the target search.
        if (isCooling(stack, holder.m_9236_())) return;

        LivingEntity target = resolveReleaseTarget(holder);
        releaseOnto(stack, holder, target);
    }

    // ================= 交互 =================

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // 播放挥手动画
        player.m_21011_(hand, true);

        // Only the server and the main hand can release. Off-hand use and the client just pass.
        if (!level.f_46443_ && hand == InteractionHand.MAIN_HAND) {
            if (isCooling(stack, level)) {
                return InteractionResultHolder.m_19098_(stack);
            }
            float stored = getStored(stack);
            if (stored <= 0f) {
                return InteractionResultHolder.m_19098_(stack);
            }
            LivingEntity target = findAimedTarget(level, player);
            // Success only when releaseOnto actually fired. A missing target gives a pass and
            // keeps the charge.
            if (releaseOnto(stack, player, target)) {
                return InteractionResultHolder.m_19090_(stack);
            }
            return InteractionResultHolder.m_19098_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /** 右键时沿视线寻找最合适目标（距离 ÷ 方向点积 最小，需点积不低于 0.5） */
    private static LivingEntity findAimedTarget(Level level, Player player) {
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 look = player.m_20154_();

        // The box is the player's block grown 4 blocks each way, about 9×9×9. Players are filtered
        // out, so right click never releases onto another player.
        List<LivingEntity> list = level.m_6443_(LivingEntity.class,
                new AABB(player.m_20183_()).m_82400_(4.0),
                e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));

        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        for (LivingEntity e : list) {
            Vec3 dirTo = e.m_20299_(1.0f).m_82546_(eye);
            double dist = dirTo.m_82553_();
            // An entity whose eye sits on the player's eye is skipped, because a zero vector
            // cannot be normalized.
            if (dist < 0.0001) continue;
            double dot = dirTo.m_82541_().m_82526_(look);
            // The dot of unit vectors is the cosine of the angle, so 0.5 keeps targets within 60
            // degrees of the look direction.
            if (dot < 0.5) continue; // 必须处在视线偏转较小的区域
            // Dividing by the dot favors centered targets. A target 3 blocks dead ahead scores 3,
            // while one 2 blocks away at dot 0.5 scores 4, so the farther, centered one wins.
            double score = dist / dot;
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Checks the cooldown and charge before resetting invulnerability, so a plain hit with an
        // empty or cooling sword stays an ordinary hit.
        if (!target.m_9236_().f_46443_ && !isCooling(stack, attacker.m_9236_()) && getStored(stack) > 0f) {
            // The melee hit that triggered this call has just set the target's
            // hurt-invulnerability timer. Zeroing it lets the charge damage land in the same tick.
            target.f_19802_ = 0;
            releaseOnto(stack, attacker, target);
        }
        // The parent call runs either way, so normal durability wear applies whether or not a
        // release happened.
        return super.m_7579_(stack, target, attacker);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Both numbers are truncated, for example 1234/2500.
        int stored = (int) getStored(stack);
        tooltip.add(Component.m_237110_("item.rjjk.curse_eater_sword.tip",
                Component.m_237113_(stored + "/" + (int) MAX_STORED)));
        tooltip.add(Component.m_237115_("item.rjjk.curse_eater_sword.desc"));
    }

    // ================= GeckoLib =================

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Created on first request and reused, one renderer per item instance.
            private CurseReverseSwordItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new CurseReverseSwordItemRenderer();
                return renderer;
            }
        });
    }

    /**
     * No controllers are registered, so the model plays no animation.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
