/*
 * Gives two boss entity classes their passives and abilities on the server through Forge events.
 * Each living tick re-asserts their fixed effects and removes two others. It also damages nearby
 * entities in a box every other tick and counts down a per-class ability cooldown kept in
 * persistent data. The hurt handler cancels certain damage types against them, then scales damage
 * they deal and take by whichever unique buff each holds.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class CarbonHanamiDagonHandler {

    private static final int RESISTANCE_AMPLIFIER = 3;
    private static final int DOMAIN_EXPANSION_LEVEL = 2;

    private static final float OCEAN_MIGHT_DAMAGE_BONUS = 1.25F;
    private static final float OCEAN_MIGHT_DAMAGE_REDUCTION = 0.75F;
    private static final float NATURAL_ECHO_DAMAGE_BONUS = 1.2F;
    private static final float NATURAL_ECHO_DAMAGE_REDUCTION = 0.7F;

    /** 光环伤害的间隔、范围与伤害 */
    private static final int AURA_INTERVAL_TICKS = 2;
    private static final double AURA_RADIUS = 10.0;
    private static final float AURA_DAMAGE = 100.0F;
    private static final TagKey<EntityType<?>> FRIENDLY_GROUP_TAG =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:group_1"));

    /** 生命颂扬（碳酸花火）/ 潮汐祈祷（汐鬼） */
    private static final String LIFE_PRAISE_CD = "rjjk_life_praise_cd";
    private static final int LIFE_PRAISE_COOLDOWN_TICKS = 200;
    private static final String TIDE_PRAYER_CD = "rjjk_tide_prayer_cd";
    private static final int TIDE_PRAYER_COOLDOWN_TICKS = 200;

    private static final String SKILL_ROTATION_KEY = "rjjk_carbon_hanami_skill_rot";
    /**
     * Skill numbers handed out in order by nextHanamiSkill; after the last one the cycle starts
     * again from the first.
     */
    private static final double[] HANAMI_SKILL_ROTATION = {1405, 1406, 1410, 1415};

    /** 按顺序循环返回下一个技能编号 */
    public static double nextHanamiSkill(LivingEntity entity) {
        // The rotation index lives in the entity's persistent data, so each entity keeps its own
        // place in the cycle.
        CompoundTag pd = entity.getPersistentData();
        // floorMod keeps the index within 0..3 even if the stored counter is negative or keeps
        // growing: a stored 5 gives index 1 (1406) and stores 6, and a stored -1 gives index 3
        // (1415).
        int idx = Math.floorMod(pd.m_128451_(SKILL_ROTATION_KEY), HANAMI_SKILL_ROTATION.length);
        pd.m_128405_(SKILL_ROTATION_KEY, idx + 1);
        return HANAMI_SKILL_ROTATION[idx];
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        boolean hanami = entity instanceof CarbonHanamiEntity;
        boolean dagon = entity instanceof ChicxulubDagonEntity;
        if (!hanami && !dagon)
            return;
        // Client-side copies are skipped so effects, damage and cooldowns are applied only by the
        // server.
        if (entity.m_9236_().f_46443_)
            return;

        MobEffectInstance resistance = entity.m_21124_(MobEffects.f_19606_);
        // The effect is re-added whenever it is missing or its amplifier or duration differ, so a
        // weaker or timed copy is replaced by the permanent level-3 one.
        if (resistance == null || resistance.m_19564_() != RESISTANCE_AMPLIFIER || resistance.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, RESISTANCE_AMPLIFIER, false, false), null);
        }

        // Each class gets its own permanent buff, and onLivingHurt reads the same buff to scale
        // damage, so removing it turns those multipliers off.
        MobEffect uniqueBuff = dagon ? ModMobEffects.OCEAN_MIGHT.get() : ModMobEffects.NATURAL_ECHO.get();
        if (!entity.m_21023_(uniqueBuff)) {
            entity.m_147215_(new MobEffectInstance(uniqueBuff, -1, 0, false, true), null);
        }

        // 领域展开效果固定为放大等级 1
        MobEffectInstance domain = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Re-applies the effect only when its amplifier is not 1, keeping the remaining duration,
        // so an already-correct effect is left alone each tick.
        if (domain != null && domain.m_19564_() != 1) {
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                    domain.m_19557_(), 1, false, false), null);
        }

        // 免疫脑损伤
        if (entity.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get())) {
            entity.m_21195_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
        }
        // 碳酸花火免疫中毒
        if (hanami && entity.m_21023_(MobEffects.f_19614_)) {
            entity.m_21195_(MobEffects.f_19614_);
        }

        // 光环伤害：半径 10，跳过 forge:group_1、咒灵操术友方，以及复活被动状态下的玩家
        if (entity.f_19797_ % AURA_INTERVAL_TICKS == 0) {
            // The search area is an axis-aligned box around the block position, not a sphere, so
            // targets near its corners lie farther than 10 blocks away.
            AABB box = new AABB(entity.m_20183_()).m_82400_(AURA_RADIUS);
            // The filter drops only the entity itself; the checks below then skip players while
            // the entity is in the revived passive state, entities tagged forge:group_1, and
            // allies according to JujutsuEntityCompat.
            for (LivingEntity target : entity.m_9236_().m_6443_(LivingEntity.class, box, t -> t != entity)) {
                if (RevivedBossHandler.isRevivedPassive(entity) && target instanceof Player)
                    continue;
                if (target.m_6095_().m_204039_(FRIENDLY_GROUP_TAG))
                    continue;
                if (JujutsuEntityCompat.isCursedSpiritManipulationFriendly(entity, target))
                    continue;
                // The two classes deal the same AURA_DAMAGE but through different damage sources.
                if (dagon) {
                    target.m_6469_(entity.m_269291_().m_269063_(), AURA_DAMAGE);
                } else {
                    target.m_6469_(entity.m_269291_().m_269425_(), AURA_DAMAGE);
                }
            }
        }

        // While this flag is set, neither ability below is cast and its cooldown does not count
        // down.
        boolean restricted = entity.getPersistentData().m_128471_("rjjk_war_restricted_boss");

        // 生命颂扬：每 200 tick，有攻击目标时释放
        if (hanami && !restricted) {
            int cd = entity.getPersistentData().m_128451_(LIFE_PRAISE_CD);
            // The cooldown drops by one per server tick, so a cast is followed by 200 ticks of
            // waiting before the next cast check can pass.
            if (cd > 0) {
                entity.getPersistentData().m_128405_(LIFE_PRAISE_CD, cd - 1);
            } else if (entity instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_().m_6084_()
                    && entity.getPersistentData().m_128459_("skill") == 0) {
                LifePraiseHandler.cast(entity);
                entity.getPersistentData().m_128405_(LIFE_PRAISE_CD, LIFE_PRAISE_COOLDOWN_TICKS);
            }
        }

        // 潮汐祈祷：每 200 tick，有攻击目标时释放
        if (dagon && !restricted) {
            int cd = entity.getPersistentData().m_128451_(TIDE_PRAYER_CD);
            if (cd > 0) {
                entity.getPersistentData().m_128405_(TIDE_PRAYER_CD, cd - 1);
            } else if (entity instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_().m_6084_()
                    && entity.getPersistentData().m_128459_("skill") == 0) {
                TidePrayerHandler.cast(entity);
                entity.getPersistentData().m_128405_(TIDE_PRAYER_CD, TIDE_PRAYER_COOLDOWN_TICKS);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_)
            return;

        LivingEntity victim = event.getEntity();
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity src ? src : null;

        // Listed damage types are cancelled outright for these bosses, so none of the multipliers
        // below apply to them.
        if ((victim instanceof CarbonHanamiEntity || victim instanceof ChicxulubDagonEntity)
                && (event.getSource().m_276093_(DamageTypes.f_268612_)
                        || (victim instanceof ChicxulubDagonEntity && event.getSource().m_276093_(DamageTypes.f_268722_))
                        || (victim instanceof CarbonHanamiEntity && event.getSource().m_276093_(DamageTypes.f_268515_)))) {
            event.setCanceled(true);
            return;
        }

        // The attacker's bonus is applied before the victim's reduction; because both multiply,
        // the order does not change the result. For example, a ChicxulubDagonEntity hitting a
        // CarbonHanamiEntity for 10 deals 10 × 1.25 = 12.5, then 12.5 × 0.7 = 8.75.
        if (attacker instanceof ChicxulubDagonEntity && attacker.m_21023_(ModMobEffects.OCEAN_MIGHT.get())) {
            event.setAmount(event.getAmount() * OCEAN_MIGHT_DAMAGE_BONUS);
        } else if (attacker instanceof CarbonHanamiEntity && attacker.m_21023_(ModMobEffects.NATURAL_ECHO.get())) {
            event.setAmount(event.getAmount() * NATURAL_ECHO_DAMAGE_BONUS);
        }

        // Reductions apply to any attacker, including the other boss or the victim's own class.
        if (victim instanceof ChicxulubDagonEntity && victim.m_21023_(ModMobEffects.OCEAN_MIGHT.get())) {
            event.setAmount(event.getAmount() * OCEAN_MIGHT_DAMAGE_REDUCTION);
        } else if (victim instanceof CarbonHanamiEntity && victim.m_21023_(ModMobEffects.NATURAL_ECHO.get())) {
            event.setAmount(event.getAmount() * NATURAL_ECHO_DAMAGE_REDUCTION);
        }
    }
}
