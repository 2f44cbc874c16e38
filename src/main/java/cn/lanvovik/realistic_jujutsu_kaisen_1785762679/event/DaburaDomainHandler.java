/*
 * Runs the sure-hit of a Dabura domain on the server. Each living tick, onLivingTick keeps only
 * entities that pass three checks: a Dabura NPC type, or a player whose active technique is 71;
 * DOMAIN_EXPANSION active; and a recorded domain centre. For those it calls applyDomainSureHit
 * every 60 world ticks. That method boxes the centre by the map's domain radius, filters the
 * entities inside, and passes each survivor to castDabura14. castDabura14 spawns a light beam if
 * none is near the target, swaps the caster's persistent skill, Damage and Range around
 * RangeAttackPProcedure, restores them, then applies two effects to the target.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucrafts.entity.DaburaKarabaChieftainEntity;
import net.mcreator.jujutsucrafts.entity.DaburaKarabaEntity;
import net.mcreator.jujutsucrafts.entity.EntityLightBeam2Entity;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.mcreator.jujutsucrafts.procedures.RangeAttackPProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Dabura 领域“必中”实现：
 * - 对领域范围内的目标，按固定频率释放 7107（Dabura14）；
 * - 排除友军、已展开领域/简易领域的目标，普通领域下还排除无咒力目标。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679")
public class DaburaDomainHandler {

    /** Dabura14 ID */
    private static final double SKILL_DABURA14 = 7107;

    /** Dabura 术式 ID */
    private static final double TECHNIQUE_DABURA = 71;

    /** 必中伤害 */
    private static final double DABURA14_DAMAGE = 20.0;

    /** 必中攻击检测半径 */
    private static final double DABURA14_RANGE = 5.0;

    /** 必中攻击间隔（tick） */
    private static final int HIT_INTERVAL_TICKS = 60;

    /** 必中附带效果持续时间 */
    private static final int BIND_DURATION = 40;

    /** 无咒力标签 */
    private static final TagKey<EntityType<?>> NO_CURSE_POWER =
        TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("forge:no_curse_power"));

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private DaburaDomainHandler() {}

    /**
     * Forge calls this for every living entity each tick, and the cheap checks come first, so most
     * entities return after the client-side or caster test.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();

        // 服务端专属
        if (entity.m_9236_().f_46443_) return;

        // 仅处理 Dabura 领域展开者
        if (!isDaburaDomainCaster(entity)) return;

        // 必须处于领域展开中
        if (!entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;

        // 通过 x_pos_doma 等判断领域中心
        double xCenter = entity.getPersistentData().m_128459_("x_pos_doma");
        double yCenter = entity.getPersistentData().m_128459_("y_pos_doma");
        double zCenter = entity.getPersistentData().m_128459_("z_pos_doma");

        // 仅在领域中心已记录后再执行必中逻辑
        if (xCenter == 0 && yCenter == 0 && zCenter == 0) return;

        // 固定间隔推进必中效果（每 60 tick）
        if (entity.m_9236_().m_46467_() % HIT_INTERVAL_TICKS != 0) return;

        // The gate above uses the level's game time rather than the entity's age, so every caster
        // in the level hits on the same ticks: game time 120 fires, while 121 through 179 do not.
        applyDomainSureHit(entity, xCenter, yCenter, zCenter);
    }

    /**
     * 判断实体是否为 Dabura 领域施术者：Dabura NPC，或当前术式为 Dabura 的玩家。
     */
    private static boolean isDaburaDomainCaster(LivingEntity entity) {
        // NPC：直接检查实体类型
        if (entity instanceof DaburaKarabaEntity || entity instanceof DaburaKarabaChieftainEntity) {
            return true;
        }
        // 玩家：检查当前术式是否为 Dabura
        if (entity instanceof Player player) {
            // A one-element array lets the lambda set the result, because locals it captures must
            // be effectively final; if the capability is absent the result stays false.
            final boolean[] match = {false};
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(cap -> {
                    // When SecondTechnique is set only the second slot decides, so a player
                    // holding Dabura only in the inactive slot is not a caster.
                    double active = cap.SecondTechnique
                        ? cap.PlayerCurseTechnique2
                        : cap.PlayerCurseTechnique;
                    if (active == TECHNIQUE_DABURA) {
                        match[0] = true;
                    }
                });
            return match[0];
        }
        return false;
    }

    /**
     * 领域必中主体逻辑。
     * 找到领域范围内所有符合条件的目标，对其释放 7107（Dabura14）。
     */
    private static void applyDomainSureHit(LivingEntity caster, double xCenter, double yCenter, double zCenter) {
        Level world = caster.m_9236_();
        MobEffectInstance domain = caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // With no DOMAIN_EXPANSION instance, amp falls back to 0, which the filter below treats as
        // a normal domain.
        int amp = domain != null ? domain.m_19564_() : 0;
        double mapRadius = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        // Any amplifier above 0 multiplies the map radius by 9; for example, a radius of 22 gives
        // a range of 22 at amplifier 0 and 198 at amplifier 1.
        double range = mapRadius * (amp > 0 ? 9.0 : 1.0);
        double friendNum = caster.getPersistentData().m_128459_("friend_num");
        Vec3 center = new Vec3(xCenter, yCenter, zCenter);
        // A zero-size box at the centre, grown by range on every axis, is a cube 2 × range wide,
        // so its corners reach past a sphere of that radius.
        AABB box = new AABB(center, center).m_82400_(range);

        // The predicate leaves out the caster, and each remaining entity must pass every skip
        // below before it is hit.
        for (LivingEntity target : world.m_6443_(LivingEntity.class, box, e -> e != caster)) {
            if (!target.m_6084_() || hasDomainName(target)) continue;
            if (target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) continue;
            if (target.getPersistentData().m_128459_("select") != 0) continue;
            if (target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) continue;
            // The no-cursed-energy skip applies only at amplifier 0; at a higher amplifier such
            // targets are hit too.
            if (amp == 0 && isZeroCursePower(target)) continue;
            double targetFriendNum = target.getPersistentData().m_128459_("friend_num");
            // A caster friend_num of 0 means no team, so only a non-zero match spares a target;
            // creative and spectator players are spared regardless.
            if ((friendNum != 0 && friendNum == targetFriendNum)
                || target instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;

            castDabura14(caster, target);
        }
    }

    /**
     * Matches any entity whose registry path contains "domain", so such entity types are never
     * hit; unregistered types return false.
     */
    private static boolean hasDomainName(Entity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key != null && key.m_135815_().contains("domain");
    }

    /**
     * Players count as having no cursed energy only when the capability exists and
     * PlayerCursePowerFormer is 0, and a missing capability reads as false; other entities depend
     * on the forge:no_curse_power type tag.
     */
    private static boolean isZeroCursePower(LivingEntity target) {
        if (target instanceof Player player) {
            return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(cap -> cap.PlayerCursePowerFormer == 0)
                .orElse(false);
        }
        return target.m_6095_().m_204039_(NO_CURSE_POWER);
    }

    private static void castDabura14(LivingEntity caster, LivingEntity target) {
        Level world = caster.m_9236_();
        // Only a server level is searched and spawned into, so on any other level neither the beam
        // nor the attack happens.
        if (!(world instanceof ServerLevel level)) return;

        // 目标附近尚无本施术者指向该目标的光束时，生成 entity_light_beam_2 并记录 TARGET_UUID。
        double tx = target.m_20185_();
        // The aim point is the target's mid-height, and it is used for both the beam position and
        // the range attack.
        double ty = target.m_20186_() + target.m_20206_() * 0.5;
        double tz = target.m_20189_();

        String ownerUuid = caster.m_20149_();
        // A beam counts only if both its OWNER_UUID and its TARGET_UUID match, inside a cube 6
        // blocks wide around the aim point, so each caster keeps at most one nearby beam per
        // target.
        boolean beamExists = !level.m_6443_(EntityLightBeam2Entity.class,
            new AABB(tx - 3, ty - 3, tz - 3, tx + 3, ty + 3, tz + 3),
            b -> ownerUuid.equals(b.getPersistentData().m_128461_("OWNER_UUID")) &&
                 target.m_20149_().equals(b.getPersistentData().m_128461_("TARGET_UUID"))).isEmpty();
        if (!beamExists) {
            EntityLightBeam2Entity beam = new EntityLightBeam2Entity(
                JujutsucraftsModEntities.ENTITY_LIGHT_BEAM_2.get(), level);
            beam.m_7678_(tx, ty, tz, caster.m_146908_(), caster.m_146909_());
            // SetRangedAmmoProcedure sets the beam up from the caster before TARGET_UUID is
            // written and the beam is added to the level.
            SetRangedAmmoProcedure.execute(caster, beam);
            beam.getPersistentData().m_128359_("TARGET_UUID", target.m_20149_());
            level.m_7967_(beam);
        }

        // 攻击前临时将 persistentData 的 skill/Damage/Range 替换为 7107 的预设值，击退置 0；
        // 攻击完成后立即还原。
        CompoundTag data = caster.getPersistentData();
        // A key that was never set reads as 0.0, so restoring afterwards writes 0.0 into it.
        double oldSkill = data.m_128459_("skill");
        double oldDamage = data.m_128459_("Damage");
        double oldRange = data.m_128459_("Range");
        data.m_128347_("skill", SKILL_DABURA14);
        data.m_128347_("Damage", DABURA14_DAMAGE);
        data.m_128347_("Range", DABURA14_RANGE);
        // These three keys are not restored below, so they keep these values after the attack.
        data.m_128347_("knockback", 0.0);
        data.m_128379_("attack", false);
        data.m_128379_("DomainAttack", true);

        // 释放 7107（Dabura14）：在目标位置执行范围攻击。
        RangeAttackPProcedure.execute(level, tx, ty, tz, caster);

        // 还原原始 skill/Damage/Range，防止影响其他攻击
        data.m_128347_("skill", oldSkill);
        data.m_128347_("Damage", oldDamage);
        data.m_128347_("Range", oldRange);

        // Both effects last 40 ticks, shorter than the 60-tick hit interval, leaving each target
        // 20 ticks without them between hits; the first is slowness at amplifier 10, the second
        // uses amplifier 200.
        target.m_147215_(new MobEffectInstance(MobEffects.f_19597_, BIND_DURATION, 10, true, true), null);
        target.m_147215_(new MobEffectInstance(MobEffects.f_19603_, BIND_DURATION, 200, true, true), null);
    }
}
