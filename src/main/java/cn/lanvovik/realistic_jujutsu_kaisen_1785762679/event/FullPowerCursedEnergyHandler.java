/*
 * Gives a fixed set of strong entities a permanent FULL_POWER_CURSED_ENERGY effect and uses it to
 * shield them on the server. The tick handler keeps the effect infinite at amplifier 0 on
 * qualifying entities. The attack and hurt handlers act on any entity holding the effect: they
 * first resolve the real attacker through stored owner ids or a projectile's owner, then let
 * players and entities from the listed namespaces or packages through. For other attackers,
 * onLivingAttack cancels hits by chance or by a persistent counter, and onLivingHurt halves the
 * damage that gets through.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.util.JujutsuEntityCompat;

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
 * Full Power Cursed Energy。
 *
 * <ul>
 *   <li>指定实体常驻该效果（永久，amplifier 0）。</li>
 *   <li>持有者受到非玩家、且不来自 jujutsucraft / jujutsucrafts / 本 mod 的攻击时：
 *       30% 概率闪避，累计 4 次后下一次必定闪避；受到的伤害减半。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679")
public class FullPowerCursedEnergyHandler {

    /**
     * Compared against the registry namespace of the attacker's entity type in isExcludedOrigin.
     */
    private static final String NS_JUJUTSUCRAFT = "jujutsucraft";
    private static final String NS_JUJUTSUCRAFTS = "jujutsucrafts";

    /** Chance to dodge a qualifying attack. */
    private static final float DODGE_CHANCE = 0.3f;
    /** Multiplier applied to incoming damage from qualifying attackers. */
    private static final float DAMAGE_MULTIPLIER = 0.5f;

    /** After this many counted incoming attacks, the next attack is guaranteed dodged. */
    private static final int GUARANTEED_DODGE_AFTER_ATTACKS = 4;
    /**
     * Kept in the holder's persistent data, so one count is shared by every qualifying attacker.
     */
    private static final String KEY_DODGE_COUNTER = "rjjk_full_power_dodge_counter";

    private FullPowerCursedEnergyHandler() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        // This handler only adds the effect and never removes it, so an entity that stops
        // qualifying keeps whatever instance it has.
        if (!isFullPowerTarget(entity)) return;
        // Reapply when the effect is missing, not infinite, or not amplifier 0.
        MobEffectInstance current = entity.m_21124_(ModMobEffects.FULL_POWER_CURSED_ENERGY.get());
        if (current == null || current.m_19557_() != -1 || current.m_19564_() != 0) {
            entity.m_147215_(new MobEffectInstance(
                ModMobEffects.FULL_POWER_CURSED_ENERGY.get(), /* duration */ -1,
                /* amplifier */ 0, /* ambient */ false, /* visible */ true
            ), null);
        }
    }

    /**
     * 判断实体是否应常驻 FPCE：GojoSatoru / Sukuna / SukunaFushiguro / SukunaPerfect /
     * Takaba / TakabaLeader / SpecialGradeItadori，不区分玩家或 NPC。
     */
    private static boolean isFullPowerTarget(LivingEntity entity) {
        // Three of these checks are delegated to JujutsuEntityCompat, which decides what counts as
        // those types.
        return entity instanceof GojoSatoruEntity
            || entity instanceof SukunaEntity
            || entity instanceof SukunaFushiguroEntity
            || entity instanceof SukunaPerfectEntity
            || JujutsuEntityCompat.isTakaba(entity)
            || JujutsuEntityCompat.isTakabaLeader(entity)
            || JujutsuEntityCompat.isSpecialGradeItadori(entity);
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity target = event.getEntity();
        if (!target.m_21023_(ModMobEffects.FULL_POWER_CURSED_ENERGY.get())) return;

        // The owner is resolved before the player check, so a summon whose stored owner is a
        // player resolves to that player and its hit is let through.
        LivingEntity attacker = resolveAttacker(event.getSource());
        // 无生物攻击者，或攻击者为玩家 → 放行
        if (attacker == null || attacker instanceof Player) return;
        if (isExcludedOrigin(attacker)) return;

        // Counted attacks 1 to 4 each raise the counter and roll the chance; the fifth finds 4, is
        // always cancelled and resets to 0. Rolled dodges do not reset it, so every fifth counted
        // attack is dodged.
        int counter = target.getPersistentData().m_128451_(KEY_DODGE_COUNTER);
        if (counter >= GUARANTEED_DODGE_AFTER_ATTACKS) {
            target.getPersistentData().m_128405_(KEY_DODGE_COUNTER, 0);
            event.setCanceled(true);
            return;
        }

        target.getPersistentData().m_128405_(KEY_DODGE_COUNTER, counter + 1);
        // m_188501_ gives a float in [0, 1), so values below 0.3 mean about a 30% chance.
        if (target.m_217043_().m_188501_() < DODGE_CHANCE) {
            event.setCanceled(true);
        }
    }

    /**
     * FPCE 持有者受到非玩家伤害时：
     * <ul>
     *   <li>来自 jujutsucraft / jujutsucrafts / 本 mod 的攻击者 → 不处理；</li>
     *   <li>其他攻击者 → 伤害减半。</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity target = event.getEntity();
        if (!target.m_21023_(ModMobEffects.FULL_POWER_CURSED_ENERGY.get())) return;

        LivingEntity attacker = resolveAttacker(event.getSource());
        // 无生物攻击者，或攻击者为玩家 → 放行
        if (attacker == null || attacker instanceof Player) return;
        if (isExcludedOrigin(attacker)) return;

        // The filters match onLivingAttack's, and a cancelled attack never reaches this event, so
        // only hits that were not dodged are halved; for example, 40 becomes 20.
        event.setAmount(event.getAmount() * 0.5f);
    }

    /** 判断攻击源是否属于 jujutsucraft / jujutsucrafts 或本 mod（同类实体一律豁免）。 */
    private static boolean isExcludedOrigin(LivingEntity attacker) {
        // The registry namespace is checked first; if the type is unregistered or from another
        // namespace, the attacker class's package prefix decides.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(attacker.m_6095_());
        if (key != null) {
            String ns = key.m_135827_();
            if (NS_JUJUTSUCRAFT.equals(ns) || NS_JUJUTSUCRAFTS.equals(ns)
                || "realistic_jujutsu_kaisen_1785762679".equals(ns)) {
                return true;
            }
        }
        String className = attacker.getClass().getName();
        return className.startsWith("net.mcreator.jujutsucraft")
            || className.startsWith("net.mcreator.jujutsucrafts")
            || className.startsWith("cn.lanvovik.realistic_jujutsu_kaisen_1785762679");
    }

    /** 解析攻击源，返回真正的 LivingEntity 攻击者（投射物反查 owner）。 */
    private static LivingEntity resolveAttacker(DamageSource source) {
        // The causing entity is tried first; if it is living it may be a summon, so an owner that
        // resolves from its persistent data takes precedence.
        Entity direct = source.m_7639_();
        if (direct instanceof LivingEntity living) {
            // 召唤物：通过 PersistentData 的 MASTER_UUID / OWNER_UUID 反查主人
            LivingEntity owner = resolveOwnerFromPersistentData(living);
            if (owner != null) return owner;
            return living;
        }
        // A projectile counts only when its owner is living; any other source returns null, which
        // both handlers treat as let through.
        if (direct instanceof Projectile projectile
            && projectile.m_19749_() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    /** 从实体 PersistentData 解析 owner。 */
    private static LivingEntity resolveOwnerFromPersistentData(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // MASTER_UUID is tried before OWNER_UUID; a missing key reads as empty and is skipped, and
        // an id that does not resolve to a living entity falls through to the next key.
        String[] keys = {"MASTER_UUID", "OWNER_UUID"};
        for (String key : keys) {
            String uuid = data.m_128461_(key);
            if (!uuid.isEmpty()) {
                Entity resolved = GetEntityFromUUIDProcedure.execute(entity.m_9236_(), uuid);
                if (resolved instanceof LivingEntity living) return living;
            }
        }
        return null;
    }
}
