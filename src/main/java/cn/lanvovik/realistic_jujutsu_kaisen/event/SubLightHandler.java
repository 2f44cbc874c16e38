/*
 * Runs a toggleable sub-light state for players and its side effects, on the server only. A
 * player's on/off flag lives in persistent data under ACTIVE_KEY. On each living tick an active
 * player keeps two infinite effects, and every fifth tick nearby non-player entities get a
 * dilation deadline; other players in range are slowed, and any entity carrying the SUB_LIGHT
 * effect deals contact damage and pays a health cost set by its strength level. Damage traced to
 * an active player counts toward a Mahoraga adaptation flag that later exempts it from dilation,
 * and shouldTimeDilate and shouldThrottleSpawning are public queries over this stored state.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaAdaptationHandler;

import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.procedures.TechniqueProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SubLightHandler {

    /**
     * Persistent-data boolean holding the player's toggle; it only counts while the skill is also
     * unlocked, see isActive.
     */
    public static final String ACTIVE_KEY = "rjjk_sublight_active";

    /**
     * Stored on each target as the game time of its last contact hit, compared against
     * TOUCH_COOLDOWN_TICKS.
     */
    public static final String TOUCH_CD_KEY = "rjjk_sublight_touch_cd";

    /**
     * Game time until which a non-player entity counts as dilated; written by applyTimeDilation
     * and read by shouldTimeDilate.
     */
    public static final String DILATE_UNTIL_KEY = "rjjk_sublight_dilate_until";

    /**
     * Technique slot index passed to TechniqueProcedure.setInfo for the on/off label.
     */
    public static final int SELECT_SUB_LIGHT = 3;

    private static final float TOUCH_DAMAGE = 200F;

    /**
     * Minimum game-time gap between two contact hits on one target: with the last hit at 100, the
     * next can land at 110.
     */
    private static final int TOUCH_COOLDOWN_TICKS = 10;

    /**
     * Blocks added on each side of the attacker's bounding box when searching for contact targets.
     */
    private static final double TOUCH_INFLATE = 0.5;

    /**
     * Used both as the half-size of the dilation box and as the player-slow distance.
     */
    private static final double WORLD_SLOW_RADIUS = 64.0;

    private static final int WORLD_SLOW_REFRESH_INTERVAL = 5;

    /**
     * Marks last 20 ticks and an active player rewrites them every 5 ticks, so entities stay
     * marked while in range and lapse within a second of leaving it.
     */
    private static final int WORLD_SLOW_MARK_DURATION = 20;

    private static final long DILATION_TICK_MODULO = 5;


    /**
     * A fixed id lets setPlayerSlow find and remove its own movement-speed modifier without
     * touching any other modifier.
     */
    private static final UUID PLAYER_SLOW_UUID = UUID.fromString("a1d4c7e2-6b30-4f5a-9c81-7e2d0b4f6a53");

    /**
     * Applied as MULTIPLY_TOTAL, speed is multiplied by 1 + (-0.8) = 0.2, so a speed of 0.1
     * becomes 0.02.
     */
    private static final double PLAYER_SLOW_AMOUNT = -0.8;

    private static final String MAHORAGA_SUBLIGHT_HITS = "rjjk_mahoraga_sublight_hits";

    public static final String MAHORAGA_SUBLIGHT_ADAPTED = "rjjk_mahoraga_sublight_adapted";

    /**
     * Number of qualifying damage events before a Mahoraga is marked adapted.
     */
    private static final int MAHORAGA_SUBLIGHT_HITS_REQUIRED = 5;

    // ---------- 力量穿透：每秒打穿生命，不可抵御 ----------

    private static final String STRENGTH_PENALTY_CD_KEY = "rjjk_sublight_strength_cd";

    /**
     * Ticks between health deductions, one second at the normal 20 ticks per second.
     */
    private static final int STRENGTH_PENALTY_INTERVAL = 20;

    private SubLightHandler() {
    }

    public static boolean isUnlocked(Player player) {
        return SkillUnlockHandler.isSubLightUnlocked(player);
    }

    public static boolean isActive(Player player) {
        // A leftover true flag on a player who is no longer unlocked reads as inactive.
        return player != null && isUnlocked(player)
                && player.getPersistentData().m_128471_(ACTIVE_KEY);
    }


    public static String displayName(Player player) {
        return "§b亚光速: " + (isActive(player) ? "§a开启" : "§7关闭");
    }


    public static void refreshSlotDisplay(Player player) {
        if (player != null && !player.m_9236_().f_46443_) {
            TechniqueProcedure.setInfo(player, SELECT_SUB_LIGHT, displayName(player), 0, false, false);
        }
    }


    /**
     * Turning off strips both effects at once; turning on only sets the flag and leaves applying
     * the effects to the next tick's maintainPlayerSkill.
     */
    public static void toggle(Player player) {
        if (player == null || player.m_9236_().f_46443_) return;
        if (!isUnlocked(player)) {
            player.m_5661_(Component.m_237113_("§c尚未解锁亚光速: 需先吃下双极仁布石。"), true);
            return;
        }
        boolean now = !player.getPersistentData().m_128471_(ACTIVE_KEY);
        player.getPersistentData().m_128379_(ACTIVE_KEY, now);
        if (!now) {
            removeBuff(player);
        }
        player.m_5661_(Component.m_237113_("§b亚光速: " + (now ? "§a开启" : "§7关闭")), true);
        refreshSlotDisplay(player);
    }


    /**
     * Removes the flag outright and strips the effects but does not refresh the slot label, so
     * callers that need it updated call refreshSlotDisplay themselves.
     */
    public static void clear(Player player) {
        if (player == null) return;
        player.getPersistentData().m_128473_(ACTIVE_KEY);
        removeBuff(player);
    }

    private static void removeBuff(Player player) {
        player.m_21195_(ModMobEffects.SUB_LIGHT.get());
        player.m_21195_(MobEffects.f_19619_);
    }

    // ---------- Tick 总入口 ----------

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Server only, since both the player upkeep and the effect consequences change persistent
        // data and health.
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity entity = event.getEntity();


        if (entity instanceof Player player) {
            maintainPlayerSkill(player);
            maintainPlayerSlow(player);
        }


        // Any living entity carrying SUB_LIGHT, player or not, deals contact damage and pays the
        // strength cost.
        if (entity.m_21023_(ModMobEffects.SUB_LIGHT.get())) {
            applyTouchDamage(entity);
            applyStrengthPenalty(entity);
        }
    }

    /**
     * 力量穿透：带亚光速效果的实体会持续打穿自身生命（等级 = 力量效果等级 + 1）。
     * 等级 30~49：每1秒损失20%最大生命；
     * 等级 50~69：每1秒损失5%最大生命；
     * 等级 ≥70：完全不结算；
     * 等级 ≤29（含无力量效果）：直接击杀。
     * 创造/旁观、已死亡不结算；损失扣到0则击杀。
     */
    private static void applyStrengthPenalty(LivingEntity entity) {
        if (!entity.m_6084_()) return;
        if (entity instanceof Player p && (p.m_7500_() || p.m_5833_())) return;

        int level = strengthLevel(entity);
        if (level >= 70) return;
        if (level <= 29) { // 力量不足（含无力量效果）：立即消亡
            killBySubLight(entity);
            return;
        }

        // The stored next-allowed time gates deductions to one per 20 ticks; an entity with no
        // stored value reads 0 and is charged on its first tick.
        long now = entity.m_9236_().m_46467_();
        CompoundTag tag = entity.getPersistentData();
        if (now < tag.m_128454_(STRENGTH_PENALTY_CD_KEY)) return;
        tag.m_128356_(STRENGTH_PENALTY_CD_KEY, now + STRENGTH_PENALTY_INTERVAL);

        // Example: level 40, 100 max health and 50 current gives 50 - 20 = 30; at 15 current
        // health the result is -5 and the entity is killed.
        float percent = level <= 49 ? 0.20F : 0.05F;
        float remaining = entity.m_21223_() - entity.m_21233_() * percent;
        if (remaining <= 0) {
            killBySubLight(entity);
        } else {
            entity.m_21153_(remaining);
        }
    }

    private static int strengthLevel(LivingEntity entity) {
        MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
        // The amplifier is zero-based, so amplifier 29 is level 30; no strength effect gives 0,
        // which lands in the kill branch.
        return strength != null ? strength.m_19564_() + 1 : 0;
    }

    /**
     * Health is set to zero and the death handler is called directly, so no damage calculation is
     * involved; the alive check keeps an already dead entity from dying twice.
     */
    private static void killBySubLight(LivingEntity entity) {
        if (!entity.m_6084_()) return;
        entity.m_21153_(0F);
        entity.m_6667_(entity.m_269291_().m_287172_());
    }

    // ---------- 摩虎罗受亚光速伤害累计5次后适应 ----------

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (!MahoragaAdaptationHandler.isMahoraga(victim)) return;
        if (victim.getPersistentData().m_128471_(MAHORAGA_SUBLIGHT_ADAPTED)) return;
        // Damage with no active sub-light player behind it is ignored and leaves the count
        // unchanged.
        Player attacker = resolveSubLightPlayer(event.getSource());
        if (attacker == null) return;

        CompoundTag data = victim.getPersistentData();
        // The hit count goes up by one for each damage event whose source traces back to an active
        // sub-light player. Once it reaches 5 the adapted flag is set, and the adapted check
        // above stops all further counting.
        int hits = data.m_128451_(MAHORAGA_SUBLIGHT_HITS) + 1;
        if (hits >= MAHORAGA_SUBLIGHT_HITS_REQUIRED) {
            data.m_128379_(MAHORAGA_SUBLIGHT_ADAPTED, true);
        }
        // The count is still stored on the adapting hit, so it reads 5 once the flag is set.
        data.m_128405_(MAHORAGA_SUBLIGHT_HITS, hits);
    }

    /**
     * 解析伤害来源为开启亚光速的玩家：直接攻击者，或沿 OWNER_UUID 追溯主人，最多追溯4层；
     * 找不到则返回 null。
     */
    private static Player resolveSubLightPlayer(DamageSource source) {
        if (source == null) return null;
        // Prefers the causing entity and falls back to the direct entity when there is none.
        Entity e = source.m_7639_();
        if (e == null) {
            e = source.m_7640_();
        }
        // At most 4 entities are examined, the direct one plus 3 owners. This bounds the owner
        // chain, and the owner == e check stops a self-reference from looping.
        for (int i = 0; i < 4 && e != null; i++) {
            if (e instanceof Player player && isActive(player)) {
                return player;
            }
            // The owner link comes from the OWNER_UUID string in persistent data; a missing value
            // or a non-server level ends the search with null.
            String uuid = e.getPersistentData().m_128461_("OWNER_UUID");
            if (uuid.isEmpty() || !(e.m_9236_() instanceof ServerLevel level)) return null;
            Entity owner;
            try {
                owner = level.m_8791_(UUID.fromString(uuid));
            } catch (IllegalArgumentException ex) {
                return null;
            }
            if (owner == null || owner == e) return null;
            e = owner;
        }
        return null;
    }


    /**
     * Order matters: unlock is checked first, then meltdown, then the toggle, and only a player
     * passing all three gets the effects refreshed and the dilation pass.
     */
    private static void maintainPlayerSkill(Player player) {
        if (!isUnlocked(player)) {
            if (player.getPersistentData().m_128471_(ACTIVE_KEY)) {
                clear(player);
            }
            return;
        }


        // Meltdown clears the flag rather than suspending it, so the player must toggle again once
        // those effects end.
        if (isTechniqueMeltdown(player)) {
            if (player.getPersistentData().m_128471_(ACTIVE_KEY)) {
                clear(player);
                refreshSlotDisplay(player);
            }
            removeBuff(player);
            return;
        }

        if (!isActive(player)) {
            removeBuff(player);
            return;
        }

        // Reapplied only when missing or changed, so a finite or differently levelled instance is
        // replaced by an infinite one at amplifier 0.
        ensureInfinite(player, ModMobEffects.SUB_LIGHT.get(), 0);
        ensureInfinite(player, MobEffects.f_19619_, 0);


        // Uses the player's own tick count, so several active players may mark on different ticks;
        // the 20-tick mark outlasts the 5-tick gap.
        if ((player.f_19797_ % DILATION_TICK_MODULO) == 0) {
            applyTimeDilation(player);
        }
    }

    /**
     * 带有不稳定（UNSTABLE）或术式取消（CANCEL_CURSED_TECHNIQUE）效果即视为技术崩盘。
     */
    public static boolean isTechniqueMeltdown(LivingEntity entity) {
        return entity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
    }

    // ---------- 玩家移速减缓 ----------

    private static void maintainPlayerSlow(Player player) {
        // A player who has SUB_LIGHT themselves is never slowed, even next to another active
        // player.
        boolean shouldSlow = !player.m_21023_(ModMobEffects.SUB_LIGHT.get())
                && isNearActiveSubLight(player);
        setPlayerSlow(player, shouldSlow);
    }

    private static boolean isNearActiveSubLight(Player player) {
        // Squared distances avoid a square root: 64 blocks becomes 4096.
        double radiusSqr = WORLD_SLOW_RADIUS * WORLD_SLOW_RADIUS;
        for (Player other : player.m_9236_().m_6907_()) {
            if (other == player) continue;
            if (isActive(other) && other.m_20280_(player) <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * The UUID lookup makes adding and removing idempotent, so repeated ticks never stack copies
     * of the modifier.
     */
    private static void setPlayerSlow(Player player, boolean slow) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
        if (attr == null) return;

        AttributeModifier existing = attr.m_22111_(PLAYER_SLOW_UUID);
        if (slow) {
            if (existing == null) {
                attr.m_22118_(new AttributeModifier(PLAYER_SLOW_UUID, "rjjk_sublight_player_slow",
                        PLAYER_SLOW_AMOUNT, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        } else {
            if (existing != null) {
                attr.m_22120_(PLAYER_SLOW_UUID);
            }
        }
    }

    // ---------- 世界内规则：仅非玩家实体显著减缓（时间扭曲 + 节流生成） ----------

    private static void applyTimeDilation(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // The box is a cube grown by 64 on each side, not the sphere used for player slowing;
        // players are excluded because they are slowed by attribute instead.
        AABB box = player.m_20191_().m_82400_(WORLD_SLOW_RADIUS);
        List<LivingEntity> others = level.m_6443_(LivingEntity.class, box,
                e -> e != player && !(e instanceof Player));
        long until = level.m_46467_() + WORLD_SLOW_MARK_DURATION;
        for (LivingEntity other : others) {
            other.getPersistentData().m_128356_(DILATE_UNTIL_KEY, until);
        }
    }

    /**
     * 实体本 tick 是否应被时间扭曲跳过：标记有效期内每 5 tick 只放行一次。
     * 玩家、自身带亚光速效果者及已适应的摩虎罗豁免。
     */
    public static boolean shouldTimeDilate(Entity entity) {
        if (entity instanceof Player) return false;

        if (entity instanceof LivingEntity living
                && living.m_21023_(ModMobEffects.SUB_LIGHT.get())) {
            return false;
        }

        if (entity.getPersistentData().m_128471_(MAHORAGA_SUBLIGHT_ADAPTED)) return false;
        long until = entity.getPersistentData().m_128454_(DILATE_UNTIL_KEY);
        // An entity never marked reads 0 and is never skipped.
        if (until == 0) return false;
        long now = entity.m_9236_().m_46467_();
        if (now >= until) return false;

        // Adding the entity id staggers which tick each entity runs: with id 7 at time 13, (13 +
        // 7) % 5 = 0, so it runs then and is skipped on the next four ticks.
        return ((now + entity.m_19879_()) % DILATION_TICK_MODULO) != 0;
    }

    /**
     * 世界内是否有玩家开启亚光速。
     */
    public static boolean isWorldSlowActive(ServerLevel level) {
        for (Player player : level.m_6907_()) {
            if (isActive(player)) return true;
        }
        return false;
    }

    /**
     * True on four of every five ticks while any player is active, so spawning proceeds only when
     * game time is a multiple of 5.
     */
    public static boolean shouldThrottleSpawning(ServerLevel level) {
        return isWorldSlowActive(level)
                && (level.m_46467_() % WORLD_SLOW_REFRESH_INTERVAL) != 0;
    }

    // ---------- 接触伤害 200 ----------

    private static void applyTouchDamage(LivingEntity attacker) {
        if (!(attacker.m_9236_() instanceof ServerLevel level)) return;

        Vec3 move = attacker.m_20184_();
        // Squared horizontal speed above 0.01 (0.1 blocks per tick) or vertical speed above 0.05
        // counts as moving; a standing entity deals no contact damage.
        boolean moving = move.m_165925_() > 0.01 || Math.abs(move.f_82480_) > 0.05;
        if (!moving) return;

        AABB box = attacker.m_20191_().m_82400_(TOUCH_INFLATE);
        List<LivingEntity> hits = level.m_6443_(LivingEntity.class, box,
                t -> t != attacker && t.m_6084_() && t != attacker.m_20202_());

        long now = level.m_46467_();
        for (LivingEntity target : hits) {
            // The cooldown lives on the target, so two attackers together still land at most one
            // contact hit per 10 ticks; it is recorded before the hurt call, whatever that call's
            // outcome.
            long last = target.getPersistentData().m_128454_(TOUCH_CD_KEY);
            if (now - last < TOUCH_COOLDOWN_TICKS) continue;
            target.getPersistentData().m_128356_(TOUCH_CD_KEY, now);
            target.m_6469_(attacker.m_269291_().m_269333_(attacker), TOUCH_DAMAGE);
        }
    }

    private static void ensureInfinite(LivingEntity entity, MobEffect effect, int amplifier) {
        MobEffectInstance current = entity.m_21124_(effect);
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() != -1) {
            // Duration -1 makes the effect infinite; the flags make it non-ambient, hide its
            // particles and show its icon.
            entity.m_147215_(new MobEffectInstance(effect, -1, amplifier, false, false, true), null);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only a respawn after death resets the state, so a new player starts with sub-light off;
        // other clones return early untouched.
        if (!event.isWasDeath()) return;
        Player newPlayer = event.getEntity();
        newPlayer.getPersistentData().m_128473_(ACTIVE_KEY);
        removeBuff(newPlayer);
    }
}
