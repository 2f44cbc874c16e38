/*
 * Grants a permanent soul-perception effect to qualifying living entities, and cuts the damage
 * Mahito takes to a tenth unless an exception applies. On each server-side living tick, an entity
 * whose type carries the soul perception tag, or a server player who has completed the observation
 * advancement, gets an infinite effect with hidden particles but a shown icon. Mahito's hurt
 * handler runs at high priority. It skips the cut when he has the unstable or cancel-technique
 * effect, when another living entity with a domain expansion is close by, or when
 * canBypassMahitoReduction accepts the damage source. Holding the soul perception effect is one of
 * those bypasses, so the tick handler feeds the hurt handler.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 灵魂感知处理器。
 * 来源：jujutsucraft:observation_of_the_soul 进度，或实体类型标签 "forge:soul_perception"
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SoulPerceptionHandler {

    /**
     * Matches only entity types that data packs place in this entity-type tag; checked before the
     * advancement in shouldHaveSoulPerception.
     */
    private static final TagKey<EntityType<?>> SOUL_PERCEPTION_TAG =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "soul_perception"));

    private static final ResourceLocation OBSERVATION_ADVANCEMENT = new ResourceLocation("jujutsucraft", "observation_of_the_soul");

    /**
     * This is the fraction removed, not the fraction kept: a hit of 20 becomes 20 × (1 − 0.9) = 2.
     */
    private static final float MAHITO_DAMAGE_REDUCTION = 0.9f;

    private SoulPerceptionHandler() {
    }

    /**
     * 灵魂感知效果赋予逻辑
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();

        // The effect is only managed on the server; the client-side tick returns here.
        if (entity.m_9236_().f_46443_) return;
        if (!shouldHaveSoulPerception(entity)) return;

        MobEffectInstance current = entity.m_21124_(ModMobEffects.SOUL_PERCEPTION.get());
        // The effect is re-added when it is absent or its duration is finite (for example a timed
        // copy from elsewhere), so the entity ends up with the infinite (-1) one; an existing
        // infinite instance is left alone instead of being re-added every tick.
        if (current == null || current.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(
                    ModMobEffects.SOUL_PERCEPTION.get(), -1, 0, false, false, true
            ), null);
        }
    }

    /**
     * 真人受到伤害时触发，减免 90% 伤害。
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        // 确保 Mahito 是目标
        if (!(event.getEntity() instanceof MahitoEntity)) return;
        // As in the tick handler, damage is only adjusted on the server.
        if (event.getEntity().m_9236_().f_46443_) return;

        // 真人处于不稳定或术式取消状态时不减伤
        if (event.getEntity().m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || event.getEntity().m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) {
            return;
        }

        MahitoEntity mahito = (MahitoEntity) event.getEntity();
        // While another entity's domain covers him, Mahito takes full damage.
        if (isInsideOthersDomain(mahito)) return;

        // 攻击来源可绕过减伤时跳过
        if (canBypassMahitoReduction(event.getSource())) return;

        // Damage is scaled after all skip checks; for example 15 becomes 1.5.
        event.setAmount(event.getAmount() * (1.0f - MAHITO_DAMAGE_REDUCTION));
    }

    /**
     * 检查真人是否处于其他实体的领域展开范围内
     */
    private static boolean isInsideOthersDomain(MahitoEntity mahito) {
        // Without a server level there is no map data to read the radius from, so no domain is
        // reported.
        if (!(mahito.m_9236_() instanceof ServerLevel serverLevel)) return false;
        double domainRadius = JujutsucraftModVariables.MapVariables.get(serverLevel).DomainExpansionRadius;
        // A zero or negative stored radius falls back to 22 blocks, so the search reaches 28.
        if (domainRadius <= 0) {
            domainRadius = 22.0;
        }
        final double radius = domainRadius;
        // The box is Mahito's hitbox grown by radius + 6 on every side, and the squared-distance
        // test trims its corners to a sphere of the same reach: with radius 22, entities within 28
        // blocks (784 squared) count. Mahito himself is excluded, so his own domain never disables
        // his reduction.
        return !serverLevel.m_6443_(
                LivingEntity.class,
                mahito.m_20191_().m_82400_(radius + 6.0),
                e -> e != mahito
                        && e.m_6084_()
                        && e.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                        && e.m_20280_(mahito) <= (radius + 6.0) * (radius + 6.0)
        ).isEmpty();
    }

    /**
     * 攻击方拥有灵魂感知效果，或使用灵魂之刃攻击时，可绕过真人的减伤
     */
    public static boolean canBypassMahitoReduction(DamageSource source) {
        // A null source gives no bypass, so the reduction applies.
        if (source == null) return false;
        // This is the entity responsible for the damage, which for projectiles is the shooter
        // rather than the projectile itself.
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity le && le.m_21023_(ModMobEffects.SOUL_PERCEPTION.get())) {
            return true;
        }
        // Without soul perception, the decision falls to CursedToolEnhanceHandler's soul-blade
        // check.
        return CursedToolEnhanceHandler.isSoulBladeAttacker(source);
    }

    /**
     * 自然灵魂感知判定：实体类型带有 forge:soul_perception 标签，或玩家已完成 jujutsucraft:observation_of_the_soul 进度
     */
    private static boolean shouldHaveSoulPerception(LivingEntity entity) {
        // The tag is tested first because it covers non-players and needs no advancement lookup.
        if (entity.m_6095_().m_204039_(SOUL_PERCEPTION_TAG)) {
            return true;
        }
        return entity instanceof ServerPlayer player && hasObservationAdvancement(player);
    }

    private static boolean hasObservationAdvancement(ServerPlayer player) {
        // A cached flag in persistent data skips the lookup once the advancement has been seen as
        // done; nothing here clears it, so perception stays even if the advancement is later
        // revoked.
        if (player.getPersistentData().m_128471_("rjjk_soul_observation_unlocked")) return true;
        if (player.m_20194_() == null) return false;
        Advancement adv = player.m_20194_().m_129889_().m_136041_(OBSERVATION_ADVANCEMENT);
        // An advancement that is not loaded on this server means no perception.
        if (adv == null) return false;
        if (player.m_8960_().m_135996_(adv).m_8193_()) {
            // The result is cached so later ticks return at the first check.
            player.getPersistentData().m_128379_("rjjk_soul_observation_unlocked", true);
            return true;
        }
        return false;
    }
}
