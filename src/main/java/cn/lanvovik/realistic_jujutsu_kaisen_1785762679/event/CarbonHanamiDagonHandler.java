/*
 * Gives two entity types, on the server, a set of forced effects and a damage aura, and scales the
 * damage they deal and take. The tick handler keeps each one's own passive effect present, and the
 * hurt handler grants the damage scaling only while that passive is active. So the two handlers
 * share state only through the effects: removing the passive pauses the scaling until the next
 * tick adds it back.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.util.JujutsuEntityCompat;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 碳素花美 (Carbon Hanami) / 脱氧镲独幸龙 (Chicxulub Dagon) 特殊事件逻辑
 *
 * 两者共有 (服务端每 tick):
 *   - 抗性提升IV (永久, Resistance IV MobEffect)
 *   - 已有领域展开时固定为 Lv 2
 *   - 无脑伤害豁免 (移除 BRAIN_DAMAGE)
 *   - 每 2 tick 对半径 10 内的非友方生物造成 100 伤害
 *
 * 碳素花美:
 *   - 特有被动：自然回声 (NATURAL_ECHO)
 *   - 伤害1.2倍 / 接受伤害0.7倍
 *
 * 脱氧镲独幸龙:
 *   - 特有被动：海洋之力 (OCEAN_MIGHT)
 *   - 伤害1.25倍 / 接受伤害0.75倍
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679")
public class CarbonHanamiDagonHandler {

    /**
     * The amplifier counts from zero, so 3 shows as level IV.
     */
    private static final int RESISTANCE_AMPLIFIER = 3;
    private static final int DOMAIN_EXPANSION_LEVEL = 2;
    private static final float OCEAN_MIGHT_DAMAGE_BONUS = 1.25f;
    private static final float OCEAN_MIGHT_DAMAGE_REDUCTION = 0.75f;
    private static final float NATURAL_ECHO_DAMAGE_BONUS = 1.2f;
    private static final float NATURAL_ECHO_DAMAGE_REDUCTION = 0.7f;
    private static final int AURA_INTERVAL_TICKS = 2;
    private static final double AURA_RADIUS = 10.0;
    private static final float AURA_DAMAGE = 100.0f;
    /**
     * Entity types in this tag are never hit by the aura.
     */
    private static final TagKey<EntityType<?>> FRIENDLY_GROUP_TAG =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:group_1"));

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        boolean hanami = entity instanceof CarbonHanamiEntity;
        boolean dagon = entity instanceof ChicxulubDagonEntity;
        if (!hanami && !dagon) return;
        // Returns on the client side, so effects and aura damage are applied only by the server.
        if (entity.m_9236_().f_46443_) return;

        MobEffectInstance resistance = entity.m_21124_(MobEffects.f_19606_);
        // Re-applies the effect when it is missing, at another level, or timed rather than endless
        // (-1). Applying it only then avoids replacing a matching effect every tick.
        if (resistance == null || resistance.m_19564_() != RESISTANCE_AMPLIFIER || resistance.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, RESISTANCE_AMPLIFIER, false, false), null);
        }

        MobEffect uniqueBuff = dagon ? ModMobEffects.OCEAN_MIGHT.get() : ModMobEffects.NATURAL_ECHO.get();
        if (!entity.m_21023_(uniqueBuff)) {
            entity.m_147215_(new MobEffectInstance(uniqueBuff, -1, 0, false, true), null);
        }

        MobEffectInstance domain = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Only corrects a domain effect that is already active and keeps its remaining duration.
        // Amplifier 2 - 1 = 1 shows as level 2. Nothing is added when no domain effect exists.
        if (domain != null && domain.m_19564_() != DOMAIN_EXPANSION_LEVEL - 1) {
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), domain.m_19557_(), DOMAIN_EXPANSION_LEVEL - 1, false, false), null);
        }

        if (entity.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get())) {
            entity.m_21195_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
        }

        // Runs the aura on ticks 0, 2, 4 and so on, so a target can take 100 damage every other
        // tick.
        if (entity.f_19797_ % AURA_INTERVAL_TICKS == 0) {
            // The block-sized box grows by 10 on every side, making a 21-block cube rather than a
            // sphere. Corner targets can therefore be farther than 10 away.
            AABB box = new AABB(entity.m_20183_()).m_82400_(AURA_RADIUS);
            for (LivingEntity target : entity.m_9236_().m_6443_(LivingEntity.class, box, t -> t != entity)) {
                if (target.m_6095_().m_204039_(FRIENDLY_GROUP_TAG)) continue;
                if (JujutsuEntityCompat.isCursedSpiritManipulationFriendly(entity, target)) continue;
                // Each type hits with a different damage source taken from its own damage sources.
                if (dagon) {
                    target.m_6469_(entity.m_269291_().m_269063_(), AURA_DAMAGE);
                } else {
                    target.m_6469_(entity.m_269291_().m_269425_(), AURA_DAMAGE);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        LivingEntity victim = event.getEntity();
        // The attacker is null when the causing entity is missing or not living, and then no
        // outgoing bonus applies.
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity src ? src : null;

        if (attacker instanceof ChicxulubDagonEntity && attacker.m_21023_(ModMobEffects.OCEAN_MIGHT.get())) {
            event.setAmount(event.getAmount() * OCEAN_MIGHT_DAMAGE_BONUS);
        } else if (attacker instanceof CarbonHanamiEntity && attacker.m_21023_(ModMobEffects.NATURAL_ECHO.get())) {
            event.setAmount(event.getAmount() * NATURAL_ECHO_DAMAGE_BONUS);
        }

        // Scaling runs after the outgoing bonus. When a Carbon Hanami hits a Chicxulub Dagon for
        // 100, the bonus gives 100 × 1.2 = 120, and the reduction then gives 120 × 0.75 = 90.
        if (victim instanceof ChicxulubDagonEntity && victim.m_21023_(ModMobEffects.OCEAN_MIGHT.get())) {
            event.setAmount(event.getAmount() * OCEAN_MIGHT_DAMAGE_REDUCTION);
        } else if (victim instanceof CarbonHanamiEntity && victim.m_21023_(ModMobEffects.NATURAL_ECHO.get())) {
            event.setAmount(event.getAmount() * NATURAL_ECHO_DAMAGE_REDUCTION);
        }
    }
}
