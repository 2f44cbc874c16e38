/*
 * Each living-entity tick, this handler looks for a Dabura domain caster. A caster is a Dabura
 * entity class, BaishaCirnoEntity, or a player whose active technique number is 71. The caster
 * must also hold the DOMAIN_EXPANSION effect and have a recorded domain center. Every 60 game
 * ticks, applyDomainSureHit gathers living entities in a box around that center and filters out
 * exempt, friendly or owned ones. It then calls castDabura14 for each remaining target.
 * castDabura14 spawns at most one tagged light beam per caster-target pair and briefly swaps the
 * caster's skill parameters to run the ranged attack procedure. It then restores three of those
 * parameters and applies a short effect to the target.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaCirnoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaTangEntity;

import net.mcreator.jujutsucraft.entity.EntityAwajiKnotEntity;
import net.mcreator.jujutsucraft.entity.EntityItemEntity;
import net.mcreator.jujutsucraft.entity.EntityJupiterEntity;
import net.mcreator.jujutsucraft.entity.Gravestone4Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class DaburaDomainHandler {

    /**
     * Written into the caster's "skill" value only for the duration of one RangeAttackPProcedure
     * call in castDabura14, then replaced by the caster's previous value.
     */
    private static final double SKILL_DABURA14 = 7107.0D;

    /**
     * Compared with the player's active technique slot in isDaburaDomainCaster.
     */
    private static final double TECHNIQUE_DABURA = 71.0D;

    private static final double DABURA14_DAMAGE = 20.0D;

    private static final double DABURA14_RANGE = 5.0D;

    /**
     * Hits fire only when the world's game time is an exact multiple of this, so every caster hits
     * on the same ticks: time 120 hits, 121 through 179 do not, 180 hits again.
     */
    private static final int HIT_INTERVAL_TICKS = 60;

    /**
     * Effect duration in ticks given to each hit target, shorter than the 60-tick gap between
     * hits.
     */
    private static final int BIND_DURATION = 40;

    /**
     * Stored on each spawned beam with the target's UUID so later hits can find the beam already
     * aimed at that target.
     */
    private static final String BEAM_TARGET_KEY = "rjjk_dabura14_beam_target";

    /**
     * Entity types in this tag count as having no curse power for non-player targets.
     */
    private static final TagKey<EntityType<?>> NO_CURSE_POWER =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:no_curse_power"));

    private DaburaDomainHandler() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        if (!isDaburaDomainCaster(entity)) {
            return;
        }
        if (!entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            return;
        }

        double xCenter = entity.getPersistentData().m_128459_("x_pos_doma");
        double yCenter = entity.getPersistentData().m_128459_("y_pos_doma");
        double zCenter = entity.getPersistentData().m_128459_("z_pos_doma");
        // No domain center recorded yet
        if (xCenter == 0.0D && yCenter == 0.0D && zCenter == 0.0D) {
            return;
        }

        // The other checks run every tick, but only this modulo lets a hit through, so a caster
        // that meets them all still acts once per 60 ticks.
        if (entity.m_9236_().m_46467_() % HIT_INTERVAL_TICKS != 0L) {
            return;
        }

        applyDomainSureHit(entity, xCenter, yCenter, zCenter);
    }

    /**
     * The caster's class is checked first. For players, SecondTechnique selects which of the two
     * technique slots is compared with 71. The one-element array lets the lambda record a match. A
     * player with no capability present stays false.
     */
    private static boolean isDaburaDomainCaster(LivingEntity entity) {
        if (entity instanceof DaburaKarabaEntity || entity instanceof DaburaKarabaChieftainEntity) {
            return true;
        }
        if (entity instanceof BaishaCirnoEntity) {
            return true;
        }
        if (entity instanceof Player player) {
            boolean[] match = { false };
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(v -> {
                        double active = v.SecondTechnique ? v.PlayerCurseTechnique2 : v.PlayerCurseTechnique;
                        if (active == TECHNIQUE_DABURA) {
                            match[0] = true;
                        }
                    });
            return match[0];
        }
        return false;
    }

    private static void applyDomainSureHit(LivingEntity caster, double xCenter, double yCenter, double zCenter) {
        Level world = caster.m_9236_();
        MobEffectInstance domain = caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // With no domain effect instance, amp falls back to 0, which keeps the smaller range and
        // the zero-curse-power exemption.
        int amp = domain != null ? domain.m_19564_() : 0;

        double mapRadius = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
        // Any amplifier above 0 multiplies the map's domain radius by nine: a radius of 16 gives a
        // range of 144, and amplifier 0 keeps 16.
        double range = mapRadius * (amp > 0 ? 9.0 : 1.0);

        // A friend_num of 0 means no group, so only two equal nonzero values exempt a target
        // below.
        double friendNum = caster.getPersistentData().m_128459_("friend_num");
        Vec3 center = new Vec3(xCenter, yCenter, zCenter);
        AABB box = new AABB(center, center).m_82400_(range);

        // The filters run in order and any match skips the target with no beam, attack or effect;
        // only entities passing all of them reach castDabura14.
        for (LivingEntity target : world.m_6443_(LivingEntity.class, box, e -> e != caster)) {
            if (!target.m_6084_()) continue;
            if (hasDomainName(target)) continue;
            if (isDomainDecoration(target)) continue;
            if (target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) continue;
            // Any nonzero "select" value exempts the target.
            if (target.getPersistentData().m_128459_("select") != 0.0D) continue;
            if (target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) continue;
            // Targets without curse power are spared only by an amplifier-0 domain; an amplified
            // domain hits them too.
            if (amp == 0 && isZeroCursePower(target)) continue;

            double targetFriendNum = target.getPersistentData().m_128459_("friend_num");
            if (friendNum != 0.0D && friendNum == targetFriendNum) continue;

            if (isDomainAlly(caster, target)) continue;

            if (target instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;

            castDabura14(caster, target);
        }
    }

    /**
     * True when the entity type's registry path contains "domain" anywhere; a type with no
     * registry key is never treated as a domain entity.
     */
    private static boolean hasDomainName(Entity entity) {
        var key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key != null && key.m_135815_().contains("domain");
    }

    /**
     * Four jujutsucraft classes always count as decorations. Any other entity counts only if both
     * persistent keys exist, m_20147_() is true, and it is a Mob for which m_21525_() is true.
     */
    private static boolean isDomainDecoration(LivingEntity entity) {
        if (entity instanceof EntityAwajiKnotEntity
                || entity instanceof Gravestone4Entity
                || entity instanceof EntityItemEntity
                || entity instanceof EntityJupiterEntity) {
            return true;
        }
        CompoundTag pd = entity.getPersistentData();
        return pd.m_128441_("NameRanged_ranged")
                && pd.m_128441_("OWNER_UUID")
                && entity.m_20147_()
                && entity instanceof Mob mob && mob.m_21525_();
    }

    /**
     * BaishaTangEntity and BaishaCirnoEntity are exempt whoever owns them; anything else is an
     * ally only through the owner chain.
     */
    private static boolean isDomainAlly(LivingEntity caster, LivingEntity target) {
        if (target instanceof BaishaTangEntity || target instanceof BaishaCirnoEntity) {
            return true;
        }
        return isSameOwnerChain(caster, target);
    }

    // Follows OWNER_UUID links up to five levels to see whether the caster owns the target
    private static boolean isSameOwnerChain(LivingEntity caster, Entity target) {
        // The walk gives up, returning false, on an empty OWNER_UUID, on an owner that cannot be
        // found, or on an entity that owns itself. Example: a target owned by a summon that the
        // caster owns reaches the caster on the third pass and returns true. After five passes,
        // the final comparison still catches a caster reached on the last step.
        Entity cur = target;
        for (int i = 0; i < 5 && cur != null; i++) {
            if (cur == caster) {
                return true;
            }
            String uuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (uuid.isEmpty()) {
                return false;
            }
            Entity owner = GetEntityFromUUIDProcedure.execute(caster.m_9236_(), uuid);
            if (owner == null || owner == cur) {
                return false;
            }
            cur = owner;
        }
        return cur == caster;
    }

    /**
     * Players are judged by PlayerCursePowerFormer being exactly 0, and a player without the
     * capability is not exempt; every other entity is judged by the NO_CURSE_POWER tag.
     */
    private static boolean isZeroCursePower(LivingEntity target) {
        if (target instanceof Player player) {
            return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(v -> {
                        return v.PlayerCursePowerFormer == 0.0D;
                    })
                    .orElse(false);
        }
        return target.m_6095_().m_204039_(NO_CURSE_POWER);
    }

    private static void castDabura14(LivingEntity caster, LivingEntity target) {
        Level world = caster.m_9236_();
        if (!(world instanceof ServerLevel level)) {
            return;
        }

        double tx = target.m_20185_();
        // The beam and the attack are aimed at the target's horizontal position at half its
        // m_20206_() height above m_20186_().
        double ty = target.m_20186_() + target.m_20206_() * 0.5;
        double tz = target.m_20189_();

        String ownerUuid = caster.m_20149_();
        // Looks for a light beam within 3 blocks on each axis of the aim point that carries both
        // this caster's UUID as OWNER_UUID and this target's UUID. If one is still there from an
        // earlier hit, no second beam is spawned.
        boolean beamExists = !level.m_6443_(EntityLightBeam2Entity.class,
                new AABB(tx - 3, ty - 3, tz - 3, tx + 3, ty + 3, tz + 3),
                b -> ownerUuid.equals(b.getPersistentData().m_128461_("OWNER_UUID"))
                        && target.m_20149_().equals(b.getPersistentData().m_128461_(BEAM_TARGET_KEY)))
                .isEmpty();

        if (!beamExists) {
            EntityLightBeam2Entity beam = new EntityLightBeam2Entity(
                    JujutsucraftsModEntities.ENTITY_LIGHT_BEAM_2.get(), level);
            beam.m_7678_(tx, ty, tz, caster.m_146908_(), caster.m_146909_());
            SetRangedAmmoProcedure.execute(caster, beam);
            // Without this tag the search above could never match and every 60-tick hit would add
            // another beam.
            beam.getPersistentData().m_128359_(BEAM_TARGET_KEY, target.m_20149_());
            level.m_7967_(beam);
        }

        // Only skill, Damage and Range are saved and put back; knockback, attack and DomainAttack
        // keep the values written below after the call.
        CompoundTag data = caster.getPersistentData();
        double oldSkill = data.m_128459_("skill");
        double oldDamage = data.m_128459_("Damage");
        double oldRange = data.m_128459_("Range");

        data.m_128347_("skill", SKILL_DABURA14);
        data.m_128347_("Damage", DABURA14_DAMAGE);
        data.m_128347_("Range", DABURA14_RANGE);
        data.m_128347_("knockback", 0.0);
        data.m_128379_("attack", false);
        data.m_128379_("DomainAttack", true);

        // The procedure reads the parameters just written, so they must be set before this call
        // and restored only after it.
        RangeAttackPProcedure.execute(level, tx, ty, tz, caster);

        // Restore the caster's own attack parameters
        data.m_128347_("skill", oldSkill);
        data.m_128347_("Damage", oldDamage);
        data.m_128347_("Range", oldRange);

        // Applied after the attack on every hit, for 40 ticks at amplifier 10.
        target.m_147215_(new MobEffectInstance(MobEffects.f_19597_, BIND_DURATION, 10, true, true), null);
    }
}
