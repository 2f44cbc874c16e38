/*
 * Gives a player a one-time transformation and then runs a short smoke effect around them.
 * tryTransform turns the player away in order: when the Sukuna effect is missing, when a Sukuna
 * body chest item is already worn, or when the per-life flag is set. Otherwise it heals the
 * player, swaps the chest slot and sets both persistent-data keys. onLivingTick reads the smoke
 * counter every tick and spawns particles until the counter reaches zero. onPlayerClone clears
 * both keys after a death respawn, which is the only place the once-per-life flag is reset.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 受肉变身：回满血并装备两面宿傩的身体，随后在玩家周围持续释放白色烟雾粒子。
 * 粒子直接用 ServerLevel.sendParticles 发射，计时保存在玩家的 PersistentData 中。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class IncarnationTransformHandler {

    /**
     * Once-per-life flag. It is set by tryTransform and removed only by onPlayerClone after a
     * death.
     */
    public static final String INCARNATED_KEY = "rjjk_incarnated";

    /**
     * Remaining smoke ticks. It is set to SMOKE_DURATION_TICKS on a transform and lowered by one
     * on each living tick of the player.
     */
    private static final String SMOKE_TICKS_KEY = "rjjk_incarn_smoke_ticks";
    private static final int SMOKE_DURATION_TICKS = 60; // 3 秒

    private IncarnationTransformHandler() {}

    /** 尝试受肉变身。每次死亡重生之间只能使用一次。 */
    public static void tryTransform(ServerPlayer player) {
        // 必须持有两面宿傩 buff 才能使用该技能
        if (!player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
            // The effect check runs first, so a player without the effect gets this message even
            // when the other two checks would also fail.
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§4需要两面宿傩的诅咒(两面宿傩 buff)才能使用受肉变身"), true);
            return;
        }

        // 已装备两面宿傩的身体（含兼容层 cape_sukuna 的衣物）时不触发
        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        // Either chest item counts as already transformed, so both block the transformation.
        if (chest.m_150930_(JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get())
                || chest.m_150930_(JujutsucraftsModItems.CAPE_SUKUNA_CHESTPLATE.get())) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§4已经装备两面宿傩的身体, 无法使用受肉变身"), true);
            return;
        }

        // The flag survives until a death respawn, so a second call in the same life stops here.
        if (player.getPersistentData().m_128471_(INCARNATED_KEY)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§4本轮回已使用过受肉变身, 死亡重生后才能再次使用"), true);
            return;
        }

        // 回满血
        player.m_21153_(player.m_21233_());

        // 装备两面宿傩的身体
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get()));
        // `chest` still holds the stack read before the slot was replaced, so the old chest item
        // is given back. When m_36356_ returns false, it goes through m_36176_ instead.
        if (!player.m_36356_(chest)) player.m_36176_(chest, false);

        player.getPersistentData().m_128379_(INCARNATED_KEY, true);
        // Starts the 60-tick smoke countdown read by onLivingTick.
        player.getPersistentData().m_128405_(SMOKE_TICKS_KEY, SMOKE_DURATION_TICKS);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Only server players are handled, which matches tryTransform, the only place that sets
        // the counter.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        int ticks = player.getPersistentData().m_128451_(SMOKE_TICKS_KEY);
        // Zero or less means no smoke is pending, so most ticks end here.
        if (ticks <= 0) return;
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            double px = player.m_20185_();
            double py = player.m_20186_();
            double pz = player.m_20189_();
            // 烟雾覆盖玩家位置，略高于身体并向四周散布
            double halfW = player.m_20205_() * 0.5 + 0.5;
            double top = player.m_20206_() + 0.3;
            for (int i = 0; i < 24; i++) {
                double x = px + (player.m_217043_().m_188500_() * 2.0 - 1.0) * halfW;
                double y = py + player.m_217043_().m_188500_() * top;
                double z = pz + (player.m_217043_().m_188500_() * 2.0 - 1.0) * halfW;
                // Each of the 24 sample points gets one smoke particle and one white curse-power
                // particle, so 48 particles are sent per tick.
                serverLevel.m_8767_(ParticleTypes.f_123755_, x, y, z, 1, 0.1, 0.15, 0.1, 0.0);
                serverLevel.m_8767_(
                        net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(),
                        x, y, z, 1, 0.1, 0.2, 0.1, 0.0);
            }
        }
        // The decrement sits outside the ServerLevel branch, so the counter still runs down to 0
        // after 60 ticks even when no particles were sent.
        player.getPersistentData().m_128405_(SMOKE_TICKS_KEY, ticks - 1);
    }

    /** 死亡重生时清除受肉标记和烟雾计时。 */
    @SubscribeEvent
    public static void onPlayerClone(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        // Clones that are not from a death keep both keys, so the flag carries over.
        if (!event.isWasDeath()) return;
        net.minecraft.world.entity.player.Player newPlayer = event.getEntity();
        newPlayer.getPersistentData().m_128473_(INCARNATED_KEY);
        newPlayer.getPersistentData().m_128473_(SMOKE_TICKS_KEY);
    }
}
