/*
 * Gives a fixed set of boss entities a permanent full-power effect, and uses that effect to soften
 * attacks from non-player attackers. onLivingTick reapplies the effect with infinite duration and
 * amplifier 0 whenever it is missing or differs. onLivingAttack and onLivingHurt both resolve the
 * real attacker through resolveAttacker. They ignore players, null attackers, and entities whose
 * type namespace or class package belongs to the listed mods. The attack handler may cancel a hit,
 * and the hurt handler halves what gets through; the dodge counter is kept in the target's
 * persistent data.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import net.mcreator.jujutsucraft.entity.DaburaKarabaEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 全力咒力（Full Power Cursed Energy）
 * 
 * 持有此效果的目标，面对「非玩家攻击者」（jujutsucraft / jujutsucrafts / 本模组实体除外）：
 * - 30% 概率闪避攻击
 * - 计数满 4 次后，下一次攻击必定闪避并重置计数
 * - 受到的伤害乘以 0.5
 * 
 * 指定实体始终持有此效果（无限时长）。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class FullPowerCursedEnergyHandler {

    /** 需要排除（不触发减伤 / 闪避）的命名空间：咒术实体 + 本模组 */
    private static final String NS_JUJUTSUCRAFT = "jujutsucraft";
    private static final String NS_JUJUTSUCRAFTS = "jujutsucrafts";

    /** 闪避概率 */
    private static final float DODGE_CHANCE = 0.30f;

    /** 伤害系数 */
    private static final float DAMAGE_MULTIPLIER = 0.5f;

    /** 触发“必定闪避”的攻击计数阈值 */
    private static final int GUARANTEED_DODGE_AFTER_ATTACKS = 4;

    /** 受击计数持久数据键 */
    private static final String KEY_DODGE_COUNTER = "rjjk_full_power_dodge_counter";

    private FullPowerCursedEnergyHandler() {}

    /**
     * 为指定实体强制保持无限时长、0 级的全力咒力效果。
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Only the server maintains the effect; the level's client flag skips client-side copies.
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity entity = event.getEntity();
        if (!isFullPowerTarget(entity)) return;

        MobEffectInstance current = entity.m_21124_(ModMobEffects.FULL_POWER_CURSED_ENERGY.get());
        // Duration -1 means infinite. A timed or amplified instance is replaced, while a matching
        // one is left alone so nothing is reapplied every tick.
        if (current == null || current.m_19557_() != -1 || current.m_19564_() != 0) {
            entity.m_147215_(new MobEffectInstance(
                    ModMobEffects.FULL_POWER_CURSED_ENERGY.get(), -1, 0, false, true), null);
        }
    }

    // -------------------- 判定工具 --------------------

    /**
     * 始终持有全力咒力的实体：
     * - GojoSatoruEntity
     * - SukunaEntity / SukunaFushiguroEntity / SukunaPerfectEntity
     * - JujutsuEntityCompat 判定的 Takaba / Takaba 首领
     * - DaburaKarabaEntity
     * - JujutsuEntityCompat 判定的特级虎杖
     */
    private static boolean isFullPowerTarget(LivingEntity entity) {
        // Takaba, the Takaba leader and special-grade Itadori are detected through
        // JujutsuEntityCompat rather than by class.
        return entity instanceof GojoSatoruEntity
                || entity instanceof SukunaEntity
                || entity instanceof SukunaFushiguroEntity
                || entity instanceof SukunaPerfectEntity
                || JujutsuEntityCompat.isTakaba(entity)
                || JujutsuEntityCompat.isTakabaLeader(entity)
                || entity instanceof DaburaKarabaEntity
                || JujutsuEntityCompat.isSpecialGradeItadori(entity);
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity target = event.getEntity();
        if (!target.m_21023_(ModMobEffects.FULL_POWER_CURSED_ENERGY.get())) return;

        // Damage with no causing entity resolves to null, so it is never counted or dodged.
        LivingEntity attacker = resolveAttacker(event.getSource());

        // 仅对非玩家、且不属于排除来源的攻击者计数并判定闪避
        if (attacker != null && !(attacker instanceof Player)) {
            if (isExcludedOrigin(attacker)) return;

            CompoundTag data = target.getPersistentData();
            // A missing key reads as 0, so a new target starts counting from zero.
            int counter = data.m_128451_(KEY_DODGE_COUNTER);

            // Worked sequence: attacks one to four raise the counter to 1, 2, 3 and 4, and each
            // dodges only on a 30% roll. The fifth attack sees 4, is cancelled outright, and
            // resets the counter to 0. The counter rises even when the random roll dodges.
            if (counter >= GUARANTEED_DODGE_AFTER_ATTACKS) {
                data.m_128405_(KEY_DODGE_COUNTER, 0);
                event.setCanceled(true);
                return;
            }

            data.m_128405_(KEY_DODGE_COUNTER, counter + 1);
            // nextFloat returns a value in [0, 1), so values below 0.30 give a 30% chance.
            if (target.m_217043_().m_188501_() < DODGE_CHANCE) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * 非玩家、非排除来源的攻击者造成的伤害减半。
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity target = event.getEntity();
        if (!target.m_21023_(ModMobEffects.FULL_POWER_CURSED_ENERGY.get())) return;

        LivingEntity attacker = resolveAttacker(event.getSource());
        if (attacker != null && !(attacker instanceof Player)) {
            if (isExcludedOrigin(attacker)) return;

            // A hit cancelled in onLivingAttack never reaches this handler; a hit that lands is
            // halved, for example 20 becomes 10.
            event.setAmount(event.getAmount() * DAMAGE_MULTIPLIER);
        }
    }

    /** 来源为 jujutsucraft / jujutsucrafts 的实体，或本模组内部实体 */
    private static boolean isExcludedOrigin(LivingEntity attacker) {
        // 通过 EntityType 注册名的命名空间判定
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(attacker.m_6095_());
        // The registry namespace is checked first; an unregistered type gives a null key and falls
        // through to the class-name check.
        if (key != null) {
            String ns = key.m_135827_();
            if (NS_JUJUTSUCRAFT.equals(ns) || NS_JUJUTSUCRAFTS.equals(ns)
                    || "realistic_jujutsu_kaisen".equals(ns)) {
                return true;
            }
        }
        // 回退：按类名包路径判定
        String className = attacker.getClass().getName();
        return className.startsWith("net.mcreator.jujutsucraft")
                || className.startsWith("net.mcreator.jujutsucrafts")
                || className.startsWith("cn.lanvovik.realistic_jujutsu_kaisen");
    }

    /**
     * 解析最终攻击者：
     * - 来源实体是 LivingEntity：优先经 MASTER_UUID / OWNER_UUID 解析其所有者，否则返回自身；
     * - 来源实体是投射物：返回其发射者（仅限 LivingEntity）；
     * - 其余情况返回 null。
     */
    private static LivingEntity resolveAttacker(DamageSource source) {
        // The source's entity is tried first as a living entity, then as a projectile; anything
        // else yields null.
        Entity direct = source.m_7639_();
        if (direct instanceof LivingEntity le) {
            LivingEntity owner = resolveOwnerFromPersistentData(le);
            // A living attacker with a resolvable MASTER_UUID or OWNER_UUID is replaced by that
            // owner, so summons are judged by whoever owns them.
            return owner != null ? owner : le;
        }
        if (direct instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            if (owner instanceof LivingEntity le) return le;
        }
        return null;
    }

    /**
     * 依次按 MASTER_UUID、OWNER_UUID 查找所有者，返回首个解析到的 LivingEntity。
     */
    private static LivingEntity resolveOwnerFromPersistentData(Entity start) {
        CompoundTag data = start.getPersistentData();
        // MASTER_UUID takes precedence over OWNER_UUID. A key whose entity cannot be found, or is
        // not living, is passed over.
        String[] keys = new String[]{"MASTER_UUID", "OWNER_UUID"};
        for (String key : keys) {
            String u = data.m_128461_(key);
            if (!u.isEmpty()) {
                Entity resolved = GetEntityFromUUIDProcedure.execute(start.m_9236_(), u);
                if (resolved instanceof LivingEntity le) return le;
            }
        }
        return null;
    }
}
