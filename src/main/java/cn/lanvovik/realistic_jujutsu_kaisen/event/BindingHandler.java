/*
 * Implements five player vows identified by int ids and tracked in persistent NBT. applyBinding
 * validates a vow, records it, changes strength through applyPower, and turns the stored health
 * total into one max-health modifier. The END-phase tick handler keeps the work vow's day and
 * night strength and counts down the abandon vow until m_6074_ is called. The damage handler
 * scales damage by 1.5 while the attacker's countdown runs. After a death, the clone handler
 * clears every key, both effects and the modifier.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BindingHandler {

    private BindingHandler() {
    }

    // ========== 誓约类型常量 ==========
    public static final int BINDING_PUBLIC = 0;
    /**
     * The ids accepted by applyBinding. Any other value reaches the default branch and does
     * nothing.
     */
    public static final int BINDING_STRENGTH = 1;
    public static final int BINDING_LIFE = 2;
    public static final int BINDING_ABANDON = 3;
    public static final int BINDING_WORK = 4;

    // ========== NBT 键 ==========
    private static final String KEY_PUBLIC_USED = "rjjk_binding_public_used";
    private static final String KEY_ABANDON_USED = "rjjk_binding_abandon_used";
    /**
     * KEY_STRENGTH stores amplifier plus one, so 0 means no strength. KEY_HEALTH is a signed total
     * that moves in steps of 40. KEY_WORK_BASE holds a display level rather than an amplifier.
     */
    private static final String KEY_STRENGTH = "rjjk_binding_strength";
    private static final String KEY_HEALTH = "rjjk_binding_health";
    private static final String KEY_ABANDON_TICKS = "rjjk_binding_abandon_ticks";
    private static final String KEY_WORK_USED = "rjjk_binding_work_used";
    private static final String KEY_WORK_BASE = "rjjk_binding_work_base";
    /**
     * 标记位：是否已由誓约写入过力量覆盖。死亡重生时清除。
     */
    public static final String KEY_OVERRIDE = "rjjk_binding_override";

    // ========== 生命值修饰符 UUID（唯一标识，便于移除后重设） ==========
    private static final UUID HEALTH_MOD_UUID =
            UUID.fromString("f74f4c26-4a5b-4e08-8d9a-1c3b2d6e8a90");
    /**
     * 抛弃誓约持续时间 = 2分钟 = 2400 ticks，到期后 player.kill()。
     */
    private static final int ABANDON_DURATION = 2400;

    // ================== 应用誓约 ==================
    public static void applyBinding(ServerPlayer player, int binding) {
        // 故事模式下禁用誓约
        if (StoryModeHandler.isStoryActive(player)) {
            // Story mode rejects the vow before any NBT is read or written.
            player.m_5661_(Component.m_237115_("message.rjjk.binding_in_story"), true);
            return;
        }
        CompoundTag data = player.getPersistentData();

        switch (binding) {
            case BINDING_PUBLIC // ━━━━ 完全公开宣言 ━━━━
                    -> {
                // This once-per-life flag is cleared only by onPlayerClone after a death.
                if (data.m_128471_(KEY_PUBLIC_USED)) {
                    usedOncePerCycle(player, binding);
                    return;
                }
                data.m_128379_(KEY_PUBLIC_USED, true);
                // currentPowerAmp returns -1 without strength, so a first public vow yields
                // amplifier 0.
                applyPower(player, currentPowerAmp(player) + 1); // +1 力量
                player.m_147215_(new MobEffectInstance(MobEffects.f_19619_, -1, 0, false, false), null); // 发光
            }
            case BINDING_STRENGTH -> {
                // Current health must be at least 40. This vow can repeat: two uses bring
                // KEY_HEALTH to -80, which becomes a -80 modifier at the end of the method.
                if (player.m_21223_() < 40.0F) {
                    player.m_5661_(Component.m_237115_("message.rjjk.binding_need_health"), true);
                    return;
                }
                applyPower(player, currentPowerAmp(player) + 1); // +1 力量
                data.m_128405_(KEY_HEALTH, data.m_128451_(KEY_HEALTH) - 40); // -20心
            }
            case BINDING_LIFE -> {
                // Needs some strength. At amplifier 0, applyPower(-1) removes the effect and
                // stores KEY_STRENGTH 0. The max keeps the floor at -1.
                if (currentPowerAmp(player) < 0) {
                    player.m_5661_(Component.m_237115_("message.rjjk.binding_need_strength"), true);
                    return;
                }
                applyPower(player, Math.max(currentPowerAmp(player) - 1, -1)); // -1 力量
                data.m_128405_(KEY_HEALTH, data.m_128451_(KEY_HEALTH) + 40); // +20心
            }
            case BINDING_ABANDON // ━━━━ 抛弃 ━━━━
                    -> {
                if (data.m_128471_(KEY_ABANDON_USED)) {
                    usedOncePerCycle(player, binding);
                    return;
                }
                data.m_128379_(KEY_ABANDON_USED, true);
                // onPlayerTick decrements this value, so the player dies on the 2400th tick after
                // activation.
                data.m_128405_(KEY_ABANDON_TICKS, ABANDON_DURATION);
            }
            case BINDING_WORK // ━━━━ 工作（昼夜力量浮动） ━━━━
                    -> {
                if (data.m_128471_(KEY_WORK_USED)) {
                    usedOncePerCycle(player, binding);
                    return;
                }
                data.m_128379_(KEY_WORK_USED, true);
                // Stores the display level. With no strength, this stores 0, and applyWorkPower
                // then never changes anything.
                data.m_128405_(KEY_WORK_BASE, currentPowerAmp(player) + 1);
                // Set here directly because this branch does not call applyPower.
                data.m_128379_(KEY_OVERRIDE, true);
            }
            default -> {
                // Unknown ids return without touching the modifier or sending a message.
                return;
            }
        }

        // Runs after every accepted vow. It rebuilds the modifier from the stored total, so
        // repeating it has no further effect.
        applyHealthModifier(player);
        player.m_5661_(
                Component.m_237110_("message.rjjk.binding_success", new Object[]{bindingName(binding)}),
                true);
    }

    private static void usedOncePerCycle(ServerPlayer player, int binding) {
        player.m_5661_(
                Component.m_237110_("message.rjjk.binding_used_cycle", new Object[]{bindingName(binding)}),
                true);
    }

    private static String bindingName(int binding) {
        // Unknown ids fall back to the "public" translation key.
        String key = switch (binding) {
            case BINDING_PUBLIC -> "public";
            case BINDING_STRENGTH -> "strength";
            case BINDING_LIFE -> "life";
            case BINDING_ABANDON -> "abandon";
            case BINDING_WORK -> "work";
            default -> "public";
        };
        return Component.m_237115_("binding.realistic_jujutsu_kaisen." + key).getString();
    }

    // ================== 力量管理 ==================

    /**
     * 返回当前力量效果的 amplifier（MC 显示等级 = amplifier + 1）。
     * 无效果返回 -1。
     */
    private static int currentPowerAmp(Player player) {
        MobEffectInstance cur = player.m_21124_(MobEffects.f_19600_);
        return cur == null ? -1 : cur.m_19564_();
    }

    /**
     * 设置力量效果（无环境粒子：ambient=false, visible=false）并记录强度阶数。
     * @param amp MC amplifier（力量I=0, II=1, III=2, IV=3）。-1 = 清除力量效果。
     */
    private static void applyPower(Player player, int amp) {
        // While the work binding is active, its base level follows the change so the next tick keeps it.
        CompoundTag workData = player.getPersistentData();
        if (workData.m_128471_(KEY_WORK_USED)) {
            // The base shifts by the change from the current amplifier, read before removal.
            // Example: by day, base 4 gives amplifier 2. A strength vow calls applyPower(3), so
            // the base becomes 5, and the next day tick gives floor(4.5)=4, which is amplifier 3.
            workData.m_128405_(KEY_WORK_BASE, workData.m_128451_(KEY_WORK_BASE) + amp - currentPowerAmp(player));
        }
        // Removing the effect first means the new amplifier takes effect whether it is higher or
        // lower.
        player.m_21195_(MobEffects.f_19600_);
        if (amp >= 0) {
            player.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, amp, false, false), null);
        }
        // Amplifier -1 is stored as 0.
        player.getPersistentData().m_128405_(KEY_STRENGTH, amp + 1);
        // 标记已有誓约写入力量覆盖
        player.getPersistentData().m_128379_(KEY_OVERRIDE, true);
    }

    /** 按誓约记录的生命增减重新设置最大生命修饰符。 */
    private static void applyHealthModifier(Player player) {
        int health = player.getPersistentData().m_128451_(KEY_HEALTH);
        AttributeInstance attr = player.m_21051_(Attributes.f_22276_);
        if (attr == null) return;
        // 先移除再添加，避免重复叠加
        attr.m_22120_(HEALTH_MOD_UUID);
        // A total of zero leaves no modifier. For example, a strength vow then a life vow gives
        // -40 + 40 = 0.
        if (health != 0) {
            attr.m_22125_(new AttributeModifier(HEALTH_MOD_UUID, "rjjk_binding_health",
                    health, AttributeModifier.Operation.ADDITION));
        }
    }

    // ================== 玩家 Tick 事件 ==================
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Both the work adjustment and the countdown run only in the END phase and only while the
        // level's f_46443_ flag is false.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;
        CompoundTag data = player.getPersistentData();

        // --- 工作誓约：白天 ×0.9 / 夜晚 ×1.1 ---
        if (data.m_128471_(KEY_WORK_USED)) {
            applyWorkPower(player, data);
        }
        // --- 抛弃誓约倒计时 ---
        int ticks = data.m_128451_(KEY_ABANDON_TICKS);
        // A zero or negative value means no abandon countdown is running.
        if (ticks <= 0) return;

        // A stored value of 1 decrements to 0, which resets the key and calls m_6074_.
        if (--ticks <= 0) {
            data.m_128405_(KEY_ABANDON_TICKS, 0);
            player.m_6074_(); // 到期后死亡
        } else {
            data.m_128405_(KEY_ABANDON_TICKS, ticks);
        }
    }

    /**
     * 按昼夜调整力量：白天（一天的前 12000 ticks）等级 ×0.9，夜晚 ×1.1，向下取整。
     */
    private static void applyWorkPower(Player player, CompoundTag data) {
        int base = data.m_128451_(KEY_WORK_BASE);
        // A base of 0 or less leaves strength untouched.
        if (base <= 0) return;
        var level = player.m_9236_();
        long total = level.m_46468_();
        // m_46468_ modulo 24000 below 12000 counts as day.
        boolean day = (total % 24000L) < 12000L;
        // Base 4 gives floor(3.6)=3 by day, which is amplifier 2, and floor(4.4)=4 by night, which
        // is amplifier 3. Base 1 gives 0 by day, so strength is removed, and 1 by night, which is
        // amplifier 0.
        int targetLevel = day ? (int) Math.floor(base * 0.9) : (int) Math.floor(base * 1.1);
        int targetAmp = targetLevel - 1;
        MobEffectInstance cur = player.m_21124_(MobEffects.f_19600_);
        // The effect is rewritten only when it differs, so an unchanged permanent effect is not
        // re-added each tick.
        if (cur == null || cur.m_19564_() != targetAmp || cur.m_19557_() != -1) {
            player.m_21195_(MobEffects.f_19600_);
            if (targetAmp >= 0) {
                player.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, targetAmp, false, false), null);
            }
        }
    }

    // ================== 抛弃誓约：伤害加成 ×1.5 ==================
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Only damage whose m_7639_ source is a Player is affected. The multiplier applies to any
        // victim while the countdown is positive, for example 10 becomes 15.
        if (!(event.getSource().m_7639_() instanceof Player attacker)) return;
        CompoundTag data = attacker.getPersistentData();
        if (data.m_128451_(KEY_ABANDON_TICKS) > 0) {
            event.setAmount(event.getAmount() * 1.5f);
        }
    }

    // ================== 死亡复制事件：誓约失效（仅真死亡才触发） ==================
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return; // 仅真死亡触发，维度传送不触发

        Player player = event.getEntity();
        CompoundTag data = player.getPersistentData();

        // All eight keys are removed, so the next life starts with every vow unused and no work or
        // abandon state.
        data.m_128473_(KEY_PUBLIC_USED);
        data.m_128473_(KEY_ABANDON_USED);
        data.m_128473_(KEY_STRENGTH);
        data.m_128473_(KEY_HEALTH);
        data.m_128473_(KEY_ABANDON_TICKS);
        data.m_128473_(KEY_OVERRIDE);
        data.m_128473_(KEY_WORK_USED);
        data.m_128473_(KEY_WORK_BASE);

        // 清除力量与发光效果
        player.m_21195_(MobEffects.f_19600_);
        // Strength is removed here whatever its source, along with f_19619_.
        player.m_21195_(MobEffects.f_19619_);

        AttributeInstance attr = player.m_21051_(Attributes.f_22276_);
        // The fixed UUID removes the vow's max-health modifier from the cloned player.
        if (attr != null) attr.m_22120_(HEALTH_MOD_UUID);
    }

}
