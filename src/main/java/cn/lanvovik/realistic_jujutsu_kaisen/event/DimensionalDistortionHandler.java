/*
 * Grants and enforces, on the server, a damage-immunity state tied to the mod's dimensional
 * distortion effect. onLivingTick decides each tick whether an entity may keep the effect: only
 * ServerPlayer, SukunaGojoEntity and SukunaYutaUnstableEntity holders may, and players also need
 * the infinite_possibility advancement. It also suspends the effect in Unlimited Void or another's
 * domain, then runs the guards for health, attribute snapshots and harmful effects.
 * Highest-priority attack, hurt, damage and death handlers cancel or cap incoming harm through
 * blocksIncoming and capDamage, reflect attacks and move skill entities away. State lives in each
 * entity's persistent data under rjjk_dd_* keys, plus a static counter that marks removals made by
 * this class.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModParticles;
import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaAdaptationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mcreator.jujutsucraft.entity.BlackHoleEntity;
import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.entity.EntityAttackSlashEntity;
import net.mcreator.jujutsucraft.entity.EntitySlashEntity;
import net.mcreator.jujutsucraft.entity.ProjectileSlashEntity;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.entity.RedEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.item.InvertedSpearOfHeavenItem;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucrafts.item.CompleteInspoteSpearOfHeavenItem;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class DimensionalDistortionHandler {

    /**
     * Advancement id whose completion hasInfinitePossibility checks before a player may hold the
     * distortion.
     */
    private static final ResourceLocation INFINITE_POSSIBILITY = new ResourceLocation("realistic_jujutsu_kaisen", "infinite_possibility");

    /**
     * Compared for equality with either PlayerCurseTechnique slot in isMahoragaTechniquePlayer.
     */
    private static final double MAHORAGA_TECHNIQUE = 16.0;
    /**
     * Length of the adaptation counter. With ADAPT_PERCENTS the thresholds are 3600*25/100 = 900,
     * then 1800, 2700 and 3600 ticks, and each bit of ADAPT_MASK records one announced step.
     */
    private static final int ADAPT_TOTAL_TICKS = 3600;
    private static final int[] ADAPT_PERCENTS = {25, 50, 75, 100};
    /**
     * These keys live on the adapting attacker, not the victim: the active flag set by
     * recordAdaptation, the tick counter, the finished flag and the bitmask of announced
     * percentages.
     */
    private static final String ADAPT_ACTIVE = "rjjk_dd_adapt_active";
    private static final String ADAPT_TICKS = "rjjk_dd_adapt_ticks";
    private static final String ADAPT_DONE = "rjjk_dd_adapt_done";
    private static final String ADAPT_MASK = "rjjk_dd_adapt_mask";

    /**
     * Holds the game time of a tick on which an unblocked attack was let through; guardDataDamage
     * and shouldBlockSetHealth let health fall only on that same tick.
     */
    public static final String ALLOW_TICK_KEY = "rjjk_dd_allow_tick";
    /**
     * Health seen at the end of the previous guarded tick; guardDataDamage restores health to it
     * when health drops.
     */
    private static final String LAST_HEALTH_KEY = "rjjk_dd_last_health";
    /**
     * Share of protected max health allowed per hit: 40 max health gives a cap of 40 * 0.05 = 2.0.
     */
    private static final float DAMAGE_LIMIT_FRACTION = 0.05f;
    private static final String DAMAGE_LIMIT_KEY = "rjjk_dd_damage_limit";
    /**
     * Equals the key guardAttributes builds for max health, so protectedMaxHealth reads the
     * snapshot taken there.
     */
    private static final String MAX_HEALTH_SNAPSHOT_KEY = "rjjk_dd_attr_minecraft:generic.max_health";
    /**
     * Set while the distortion is taken away for Unlimited Void or a domain, so onLivingTick can
     * give it back afterwards.
     */
    private static final String VOID_SUSPEND_KEY = "rjjk_dd_void_suspended";

    /**
     * When this flag is set in persistent data, the teleport and dimension-travel handlers let a
     * distorted entity move.
     */
    public static final String ALLOW_TRAVEL_KEY = "rjjk_dd_allow_travel";

    /**
     * Nesting count of removals started by removeDistortion, shared by all entities; a depth
     * rather than a boolean keeps nested calls from clearing the mark early.
     */
    private static int internalRemovalDepth = 0;

    public static boolean isInternalRemoval() {
        return internalRemovalDepth > 0;
    }

    /**
     * Wraps the m_21195_ call in the counter so shouldBlockDistortionRemoval lets this removal
     * through; the finally block restores the count even if the call throws.
     */
    public static void removeDistortion(LivingEntity entity) {
        internalRemovalDepth++;
        try {
            entity.m_21195_(ModMobEffects.DIMENSIONAL_DISTORTION.get());
        } finally {
            internalRemovalDepth--;
        }
    }

    /**
     * Only these three types may keep the distortion; onLivingTick passes any other holder to
     * rejectDistortionHolder each tick.
     */
    private static boolean isAllowedDistortionHolder(LivingEntity entity) {
        return entity instanceof ServerPlayer
                || entity instanceof SukunaGojoEntity
                || entity instanceof SukunaYutaUnstableEntity;
    }

    /**
     * Strips the distortion and drops the attribute snapshots and the last-health baseline, so no
     * stale values are restored later. It then sends the entity to the level Level.f_46430_ at y
     * -200 with a downward velocity. If that level is missing or is already the current one, or
     * the move returns null or throws, the same position and velocity are applied in place. The
     * early return keeps the in-place branch from also acting on the old reference.
     */
    public static void rejectDistortionHolder(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return;
        removeDistortion(entity);
        CompoundTag data = entity.getPersistentData();
        for (String key : GUARDED_ATTRIBUTES) {
            data.m_128473_("rjjk_dd_attr_" + key);
        }
        data.m_128473_(LAST_HEALTH_KEY);
        if (entity.m_9236_() instanceof ServerLevel current) {
            ServerLevel end = current.m_7654_() == null ? null
                    : current.m_7654_().m_129880_(Level.f_46430_);
            if (end != null && end != current) {
                try {
                    Entity moved = entity.m_5489_(end);
                    if (moved != null) {
                        moved.m_20343_(moved.m_20185_(), -200.0, moved.m_20189_());
                        moved.m_20334_(0.0, -1.0, 0.0);
                        moved.f_19864_ = true;
                        return;
                    }
                } catch (Throwable ignored) {
                }
            }
            entity.m_20343_(entity.m_20185_(), -200.0, entity.m_20189_());
            entity.m_20334_(0.0, -1.0, 0.0);
            entity.f_19864_ = true;
        }
    }

    /**
     * Applies only when a caller's bulk removal would include the distortion, and then defers to
     * shouldBlockDistortionRemoval.
     */
    public static boolean shouldBlockAllEffectRemoval(LivingEntity self, boolean includeDistortion) {
        if (!includeDistortion) return false;
        return shouldBlockDistortionRemoval(self, ModMobEffects.DIMENSIONAL_DISTORTION.get());
    }

    /**
     * Returns true only for an outside attempt to remove an active distortion from a server-side
     * entity. That entity must not be in meltdown, not be inside another's domain and not carry
     * the rjjk_void_slash_bypass flag. Removals made through removeDistortion pass because of the
     * depth counter.
     */
    public static boolean shouldBlockDistortionRemoval(LivingEntity self, MobEffect effect) {
        if (effect != ModMobEffects.DIMENSIONAL_DISTORTION.get()) return false;
        if (self == null || self.m_9236_().f_46443_ || isInternalRemoval()) return false;
        if (!self.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) return false;
        if (hasMeltdown(self) || isInsideOthersDomain(self)) return false;
        if (self.getPersistentData().m_128471_("rjjk_void_slash_bypass")) return false;
        return true;
    }

    private DimensionalDistortionHandler() {
    }

    /**
     * Order matters here. Holder rejection and the meltdown check run before the void check, so an
     * effect already stripped is never recorded as suspended. The guards run last, so they see
     * this tick's final state of the effect.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();

        boolean distorted = entity.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get());

        if (distorted && !isAllowedDistortionHolder(entity)) {
            rejectDistortionHolder(entity);
            distorted = false;
        }

        if (distorted && hasMeltdown(entity)) {
            removeDistortion(entity);
            distorted = false;
        }

        CompoundTag suspendData = entity.getPersistentData();
        // The domain scan runs only for entities that hold the distortion or have it suspended,
        // because of the short-circuit; Unlimited Void is checked for every entity.
        boolean inVoid = isInUnlimitedVoid(entity)
                || ((distorted || suspendData.m_128471_(VOID_SUSPEND_KEY)) && isInsideOthersDomain(entity));
        // While in the void the effect is removed and the suspend flag is set. Once out, the flag
        // is cleared and non-players get an infinite distortion back, while players are handled by
        // the advancement branch below.
        if (inVoid) {
            if (distorted) {
                removeDistortion(entity);
                suspendData.m_128379_(VOID_SUSPEND_KEY, true);
                distorted = false;
            }
        } else if (suspendData.m_128471_(VOID_SUSPEND_KEY)) {
            suspendData.m_128473_(VOID_SUSPEND_KEY);
            if (!(entity instanceof ServerPlayer)) {
                ensureInfinite(entity, ModMobEffects.DIMENSIONAL_DISTORTION.get());
                distorted = true;
            }
        }

        // A player with the advancement keeps an infinite distortion only while their "infinity"
        // persistent flag is set and they are outside the void, and INFINITY_EFFECT goes through
        // m_21195_ first. A player without the advancement has any distortion removed.
        if (entity instanceof ServerPlayer player) {
            if (hasInfinitePossibility(player)) {
                if (player.getPersistentData().m_128471_("infinity") && !inVoid) {
                    player.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
                    ensureInfinite(player, ModMobEffects.DIMENSIONAL_DISTORTION.get());
                    distorted = true;
                } else {
                    removeDistortion(player);
                    distorted = false;
                }
            } else if (distorted) {
                removeDistortion(player);
                distorted = false;
            }
        } else {
            // Non-player holders have INFINITY_EFFECT passed to the same m_21195_ call each tick
            // they are distorted.
            if (distorted) {
                entity.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
            }
        }

        if (distorted || entity.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) {
            spawnVoidPortalParticles(entity);
        }

        guardDataDamage(entity);

        guardAttributes(entity);

        stripHarmfulEffects(entity);

        clearDeadFlag(entity);

        writeDamageLimitData(entity);

        tickAdaptation(entity);
    }

    /**
     * Attribute ids guarded while distorted. Each gets a snapshot under rjjk_dd_attr_ plus the id,
     * and rejectDistortionHolder and clearDeadFlag delete these snapshots.
     */
    private static final String[] GUARDED_ATTRIBUTES = {
            "minecraft:generic.max_health",
            "minecraft:generic.armor",
            "minecraft:generic.armor_toughness",
            "minecraft:generic.attack_damage",
            "minecraft:generic.attack_speed",
            "minecraft:generic.movement_speed",
            "minecraft:generic.knockback_resistance"
    };

    /**
     * The first guarded tick stores each attribute's m_22115_ value. Afterwards, a value more than
     * 1e-6 below that snapshot is written back with m_22100_. The snapshot is never raised: with
     * 20 saved, a drop to 19.5 is reset to 20, while a rise to 25 is kept and 20 stays stored.
     * Unregistered ids and attributes the entity lacks are skipped, and SukunaGojoEntity holders
     * are exempt.
     */
    private static void guardAttributes(LivingEntity entity) {
        if (!entity.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) return;
        if (entity instanceof SukunaGojoEntity) return;
        CompoundTag data = entity.getPersistentData();
        for (String key : GUARDED_ATTRIBUTES) {
            Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(key));
            if (attr == null) continue;
            AttributeInstance instance = entity.m_21051_(attr);
            if (instance == null) continue;
            String storage = "rjjk_dd_attr_" + key;
            double current = instance.m_22115_();
            if (data.m_128441_(storage)) {
                double saved = data.m_128459_(storage);
                if (current < saved - 1.0E-6) {
                    instance.m_22100_(saved);
                }
            } else {
                data.m_128347_(storage, current);
            }
            stripDetrimentalModifiers(instance);
        }
    }

    /**
     * Removes modifiers that lower a value: a negative ADDITION, and any multiply operation with a
     * negative amount, since multiply amounts add to a base of 1. For example a MULTIPLY_TOTAL of
     * -0.5 is removed, a 0.5 is kept.
     */
    private static void stripDetrimentalModifiers(AttributeInstance instance) {
        List<AttributeModifier> bad = new ArrayList<>();
        for (AttributeModifier modifier : instance.m_22122_()) {
            double amount = modifier.m_22218_();
            AttributeModifier.Operation op = modifier.m_22217_();
            if (op == AttributeModifier.Operation.ADDITION) {
                if (amount < 0) bad.add(modifier);
            } else {
                if (amount < 0) bad.add(modifier);
            }
        }
        for (AttributeModifier modifier : bad) {
            instance.m_22130_(modifier);
        }
    }

    /**
     * Effects are collected first and removed afterwards, so the removals do not alter the
     * collection being iterated. The five named effects are kept even when their category is
     * HARMFUL.
     */
    private static void stripHarmfulEffects(LivingEntity entity) {
        if (!isProtected(entity)) return;
        List<MobEffect> remove = new ArrayList<>();
        for (MobEffectInstance inst : entity.m_21221_().values()) {
            MobEffect effect = inst.m_19544_();
            if (effect.m_19483_() != MobEffectCategory.HARMFUL) continue;
            if (effect == JujutsucraftModMobEffects.UNSTABLE.get()
                    || effect == JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get()
                    || effect == JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()
                    || effect == JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()
                    || effect == JujutsucraftModMobEffects.ATTACKING.get()) continue;
            remove.add(effect);
        }
        for (MobEffect effect : remove) {
            entity.m_21195_(effect);
        }
    }

    /**
     * Without the distortion, only the attribute snapshots are cleared, so the next distortion
     * starts from fresh values. With it, the Dead and dead keys are removed from persistent data
     * every tick.
     */
    private static void clearDeadFlag(LivingEntity entity) {
        if (!entity.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) {
            CompoundTag absent = entity.getPersistentData();
            for (String key : GUARDED_ATTRIBUTES) {
                absent.m_128473_("rjjk_dd_attr_" + key);
            }
            return;
        }
        CompoundTag data = entity.getPersistentData();
        data.m_128473_("Dead");
        data.m_128473_("dead");
    }

    /**
     * Publishes the current per-hit cap each tick under DAMAGE_LIMIT_KEY, the same value capDamage
     * computes.
     */
    private static void writeDamageLimitData(LivingEntity entity) {
        if (!entity.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) return;
        entity.getPersistentData().m_128350_(DAMAGE_LIMIT_KEY, protectedMaxHealth(entity) * DAMAGE_LIMIT_FRACTION);
    }

    /**
     * Clamps one hit to 5% of protected max health and also stores the cap. With a snapshot of 40
     * and a hit of 100, the cap is 2.0 and 2.0 is returned, while a hit of 1.5 passes unchanged.
     * Non-positive amounts, victims without the distortion and bypass-flagged victims come back as
     * they were.
     */
    private static float capDamage(LivingEntity victim, float amount) {
        if (victim == null || amount <= 0) return amount;
        if (!victim.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) return amount;
        if (victim.getPersistentData().m_128471_("rjjk_void_slash_bypass")) return amount;
        float cap = protectedMaxHealth(victim) * DAMAGE_LIMIT_FRACTION;
        victim.getPersistentData().m_128350_(DAMAGE_LIMIT_KEY, cap);
        return amount > cap ? cap : amount;
    }

    /**
     * Takes the larger of the m_21233_ value and the max-health snapshot, so a lowered max does
     * not shrink the cap; with current 10 and snapshot 40, the result is 40.
     */
    private static float protectedMaxHealth(LivingEntity entity) {
        float max = entity.m_21233_();
        double saved = entity.getPersistentData().m_128459_(MAX_HEALTH_SNAPSHOT_KEY);
        if (saved > max) max = (float) saved;
        return max;
    }

    /**
     * Counts damage as self-inflicted when the direct or causing entity is the victim, or when
     * either one's OWNER_UUID chain leads to the victim, such as a summon the victim owns.
     */
    private static boolean isSelfInflicted(LivingEntity victim, DamageSource source) {
        if (source == null) return false;
        Entity direct = source.m_7640_();
        Entity causing = source.m_7639_();
        if (direct == victim || causing == victim) return true;
        if (causing != null && isSameOwnerChain(victim, causing)) return true;
        return direct != null && isSameOwnerChain(victim, direct);
    }

    /**
     * True for a server-side distorted entity that is neither in meltdown nor inside another's
     * domain. The death, set-health, effect-blocking and reflect checks all rely on it.
     */
    public static boolean isProtected(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return false;
        if (!entity.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) return false;
        if (hasMeltdown(entity)) return false;
        if (isInsideOthersDomain(entity)) return false;
        return true;
    }

    /**
     * Applies three Float.MAX_VALUE hits from different damage sources to an unprotected living
     * applier. It then calls m_21153_(0) and m_6074_, each only while m_6084_ still reports true.
     * Protected appliers and non-living entities are left alone.
     */
    public static void punishNegativeBuffApplier(net.minecraft.world.entity.Entity applier) {
        if (!(applier instanceof LivingEntity le) || le.m_9236_().f_46443_) return;
        if (isProtected(le)) return;
        le.m_6469_(le.m_269291_().m_269264_(), Float.MAX_VALUE);
        le.m_6469_(le.m_269291_().m_269425_(), Float.MAX_VALUE);
        le.m_6469_(le.m_269291_().m_269341_(), Float.MAX_VALUE);
        if (le.m_6084_()) le.m_21153_(0.0F);
        if (le.m_6084_()) le.m_6074_();
    }

    /**
     * Blocks a HARMFUL effect on a protected entity unless it is one of the three exempt effects,
     * or it comes from the entity itself or its owner chain. A foreign non-null source is also
     * punished, while a null source still has the effect blocked with no one punished.
     */
    public static boolean shouldBlockNegativeEffect(LivingEntity self, MobEffectInstance instance, net.minecraft.world.entity.Entity source) {
        if (instance == null) return false;
        if (!isProtected(self)) return false;
        MobEffect effect = instance.m_19544_();
        if (effect.m_19483_() != MobEffectCategory.HARMFUL) return false;
        if (effect == JujutsucraftModMobEffects.UNSTABLE.get()
                || effect == JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get()
                || effect == JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()) return false;
        if (source != null && (source == self || isSameOwnerChain(self, source))) return false;
        if (source != null) punishNegativeBuffApplier(source);
        return true;
    }

    /**
     * Hits the resolved attacker back with the blocked amount, at least 1.0, so a 0.4 hit comes
     * back as 1.0. f_19802_ is zeroed before the hit. Attackers that are protected themselves, or
     * that resolve to the victim, get nothing.
     */
    public static void reflectAttack(LivingEntity victim, DamageSource source, float amount) {
        if (victim == null || source == null || victim.m_9236_().f_46443_) return;
        LivingEntity attacker = resolveSourceAttacker(source);
        if (attacker == null || attacker == victim) return;
        if (isProtected(attacker)) return;
        attacker.f_19802_ = 0;
        attacker.m_6469_(voidSlashSource(victim), Math.max(amount, 1.0F));
    }

    /**
     * Builds a void_slash damage source from the registry, attributed to the entity passed in;
     * from reflectAttack that is the reflecting victim. If the type is not registered, it falls
     * back to the m_269341_ source.
     */
    private static DamageSource voidSlashSource(LivingEntity attacker) {
        Registry<DamageType> registry = attacker.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        Optional<Holder.Reference<DamageType>> holder = registry.m_203636_(
                ResourceKey.m_135785_(Registries.f_268580_,
                        new ResourceLocation("realistic_jujutsu_kaisen", "void_slash")));
        if (holder.isPresent()) return new DamageSource(holder.get(), attacker);
        return attacker.m_269291_().m_269341_();
    }

    /**
     * Starts from the causing entity, or the direct one if there is none, and swaps a projectile
     * for its living owner. It then follows OWNER_UUID for up to five hops. It returns the first
     * living entity that has no owner tag or whose owner is missing, non-living or itself; a
     * non-living entity met on the way yields null.
     */
    private static LivingEntity resolveSourceAttacker(DamageSource source) {
        net.minecraft.world.entity.Entity e = source.m_7639_();
        if (e == null) e = source.m_7640_();
        if (e == null) return null;
        if (e instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity owner) {
            e = owner;
        }
        for (int i = 0; i < 5 && e != null; i++) {
            if (!(e instanceof LivingEntity le)) return null;
            String uuid = le.getPersistentData().m_128461_("OWNER_UUID");
            if (uuid.isEmpty()) return le;
            net.minecraft.world.entity.Entity owner = GetEntityFromUUIDProcedure.execute(le.m_9236_(), uuid);
            if (!(owner instanceof LivingEntity) || owner == le) return le;
            e = owner;
        }
        return e instanceof LivingEntity le ? le : null;
    }

    /**
     * Walks OWNER_UUID links from source for up to five entities and reports whether the walk
     * reaches self. A summon owned by self gives true on the second step. An empty tag, an
     * unresolved owner or a self-owned entity ends the walk.
     */
    private static boolean isSameOwnerChain(LivingEntity self, net.minecraft.world.entity.Entity source) {
        net.minecraft.world.entity.Entity cur = source;
        for (int i = 0; i < 5 && cur != null; i++) {
            if (cur == self) return true;
            String uuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (uuid.isEmpty()) break;
            net.minecraft.world.entity.Entity owner = GetEntityFromUUIDProcedure.execute(self.m_9236_(), uuid);
            if (owner == null || owner == cur) break;
            cur = owner;
        }
        return cur == self;
    }

    /**
     * Undoes a health drop of more than 0.001 below the stored baseline; for example, baseline 20
     * and health 15 sets health back to 20. In meltdown, inside another's domain or on the allowed
     * tick, the baseline simply follows current health, so damage let through there sticks. A dead
     * or undistorted entity loses its baseline, and a stored value of zero or less never triggers
     * a restore.
     */
    private static void guardDataDamage(LivingEntity entity) {
        if (!entity.m_6084_() || !entity.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) {
            entity.getPersistentData().m_128473_(LAST_HEALTH_KEY);
            return;
        }
        CompoundTag data = entity.getPersistentData();
        long allow = data.m_128454_(ALLOW_TICK_KEY);
        if (hasMeltdown(entity) || isInsideOthersDomain(entity)
                || (allow != 0 && allow == entity.m_9236_().m_46467_())) {
            data.m_128350_(LAST_HEALTH_KEY, entity.m_21223_());
            return;
        }
        float last = data.m_128457_(LAST_HEALTH_KEY);
        float now = entity.m_21223_();
        if (last > 0 && now < last - 0.001f) {
            entity.m_21153_(last);
            now = last;
        }
        data.m_128350_(LAST_HEALTH_KEY, now);
    }

    /**
     * Picks one of five shapes at random per call and centres it half the entity's height above
     * its y. Half-width is at least 0.35 and height at least 0.6, so a 0.6-wide, 1.8-tall entity
     * gives 0.35, because the floor beats 0.3, and a centre 0.9 up.
     */
    private static void spawnVoidPortalParticles(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        double halfWidth = Math.max(0.35, entity.m_20205_() * 0.5);
        double height = Math.max(0.6, entity.m_20206_());
        SimpleParticleType[] shapes = {
                (SimpleParticleType) ModParticles.VOID_PORTAL.get(),
                (SimpleParticleType) ModParticles.VOID_DIAMOND.get(),
                (SimpleParticleType) ModParticles.VOID_TRIANGLE.get(),
                (SimpleParticleType) ModParticles.VOID_SQUARE.get(),
                (SimpleParticleType) ModParticles.VOID_SMOKE.get()
        };
        SimpleParticleType shape = shapes[level.f_46441_.m_188503_(shapes.length)];
        level.m_8767_(shape,
                entity.m_20185_(), entity.m_20186_() + height * 0.5, entity.m_20189_(),
                3, halfWidth, height * 0.5, halfWidth, 0.0);
    }

    /**
     * Decides whether a hit on a distorted victim is cancelled, with side effects: it refreshes
     * the attribute guards, and it removes the distortion for meltdown or a heaven-spear attacker.
     * Self-inflicted damage is blocked before meltdown is checked, so a victim in meltdown still
     * cannot hurt itself. Bypass-flagged victims and those inside another's domain take the hit.
     */
    public static boolean blocksIncoming(LivingEntity victim, DamageSource source) {
        if (victim.m_9236_().f_46443_) return false;
        if (!victim.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) return false;
        if (victim.getPersistentData().m_128471_("rjjk_void_slash_bypass")) return false;
        guardAttributes(victim);
        if (isSelfInflicted(victim, source)) return true;
        if (hasMeltdown(victim)) {
            removeDistortion(victim);
            return false;
        }
        if (isHeavenSpearAttacker(source)) {
            removeDistortion(victim);
            return false;
        }
        if (isInsideOthersDomain(victim)) return false;
        return true;
    }

    /**
     * Chooses who adapts. First choice is the causing entity (else the direct one, or a
     * projectile's living owner) if MahoragaAdaptationHandler reports it as Mahoraga. Otherwise it
     * is the ultimate owner, when that owner is a player with MAHORAGA_TECHNIQUE in either slot.
     */
    private static LivingEntity adaptationSubject(DamageSource source) {
        if (source == null) return null;

        net.minecraft.world.entity.Entity direct = source.m_7639_();
        if (direct == null) direct = source.m_7640_();
        if (direct instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity owner) {
            direct = owner;
        }
        if (direct instanceof LivingEntity le && MahoragaAdaptationHandler.isMahoraga(le)) {
            return le;
        }

        net.minecraft.world.entity.Entity ultimate = resolveUltimateOwner(source);
        if (ultimate instanceof Player player) {
            return isMahoragaTechniquePlayer(player) ? player : null;
        }
        return null;
    }

    /**
     * The one-element array lets the capability lambda report its result; a player without the
     * capability yields false.
     */
    private static boolean isMahoragaTechniquePlayer(Player player) {
        boolean[] result = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(variables -> {
                    if (variables.PlayerCurseTechnique == MAHORAGA_TECHNIQUE
                            || variables.PlayerCurseTechnique2 == MAHORAGA_TECHNIQUE) {
                        result[0] = true;
                    }
                });
        return result[0];
    }

    /**
     * Marks the attacker as adapting. It is called before the block decision, so blocked hits
     * count too, and it does nothing once ADAPT_DONE is set.
     */
    private static void recordAdaptation(LivingEntity victim, DamageSource source) {
        LivingEntity le = adaptationSubject(source);
        if (le == null) return;
        if (le.getPersistentData().m_128471_(ADAPT_DONE)) return;
        le.getPersistentData().m_128379_(ADAPT_ACTIVE, true);
    }

    /**
     * Runs on every entity's tick but acts only for an active, unfinished adapter. Ticks climb by
     * one to at most 3600, and each threshold whose bit is clear is announced once when reached.
     * At tick 900, bit 1 is set and 25% is announced; at 3600, bit 8 and ADAPT_DONE are set, which
     * stops further counting.
     */
    private static void tickAdaptation(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128471_(ADAPT_ACTIVE) || data.m_128471_(ADAPT_DONE)) return;
        int ticks = Math.min(data.m_128451_(ADAPT_TICKS) + 1, ADAPT_TOTAL_TICKS);
        data.m_128405_(ADAPT_TICKS, ticks);
        int mask = data.m_128451_(ADAPT_MASK);
        boolean changed = false;
        for (int i = 0; i < ADAPT_PERCENTS.length; i++) {
            int bit = 1 << i;
            if ((mask & bit) != 0) continue;
            int need = ADAPT_TOTAL_TICKS * ADAPT_PERCENTS[i] / 100;
            if (ticks >= need) {
                mask |= bit;
                changed = true;
                announceAdaptation(entity, ADAPT_PERCENTS[i]);
                if (ADAPT_PERCENTS[i] >= 100) data.m_128379_(ADAPT_DONE, true);
            }
        }
        if (changed) data.m_128405_(ADAPT_MASK, mask);
    }

    /**
     * A player adapter is sent the fixed message with the percentage. For any other adapter, its
     * display name is prefixed and the text goes to server players within its bounding box grown
     * by 48.
     */
    private static void announceAdaptation(LivingEntity adapter, int percent) {
        String msg = "适应进度 " + percent + "%";
        if (adapter instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237113_(msg), false);
            return;
        }
        if (adapter.m_9236_() instanceof ServerLevel sl) {
            String full = adapter.m_7755_().getString() + " " + msg;
            for (ServerPlayer p : sl.m_45976_(ServerPlayer.class, adapter.m_20191_().m_82400_(48.0))) {
                p.m_5661_(Component.m_237113_(full), false);
            }
        }
    }

    /**
     * Takes the causing entity when it is living, otherwise the direct one, and checks the stacks
     * from both m_21205_ and m_21206_ for either spear item.
     */
    private static boolean isHeavenSpearAttacker(DamageSource source) {
        if (source == null) return false;
        net.minecraft.world.entity.Entity e = source.m_7639_();
        if (!(e instanceof LivingEntity)) e = source.m_7640_();
        if (!(e instanceof LivingEntity attacker)) return false;
        return holdsHeavenSpear(attacker.m_21205_()) || holdsHeavenSpear(attacker.m_21206_());
    }

    private static boolean holdsHeavenSpear(ItemStack stack) {
        return stack.m_41720_() instanceof InvertedSpearOfHeavenItem
                || stack.m_41720_() instanceof CompleteInspoteSpearOfHeavenItem;
    }

    /**
     * NEUTRALIZATION counts as being inside a domain outright. Otherwise it looks for another live
     * entity with DOMAIN_EXPANSION within radius + 6 that is not owned through the victim's chain,
     * so domains of the victim's own summons are ignored. A non-positive map radius falls back to
     * 22, which gives a box grown by 28 and a squared limit of 784.
     */
    private static boolean isInsideOthersDomain(LivingEntity victim) {
        if (!(victim.m_9236_() instanceof ServerLevel level)) return false;
        if (victim.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())) return true;
        double radius = JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
        if (radius <= 0) radius = 22.0;
        double radiusSqr = (radius + 6.0) * (radius + 6.0);
        return !level.m_6443_(LivingEntity.class,
                victim.m_20191_().m_82400_(radius + 6.0),
                e -> e != victim && e.m_6084_()
                        && e.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                        && !isSameOwnerChain(victim, e)
                        && e.m_20280_(victim) <= radiusSqr).isEmpty();
    }

    /**
     * Works like resolveSourceAttacker, but with four hops and no null for non-living links; it
     * returns the last entity reached, whatever its type.
     */
    private static net.minecraft.world.entity.Entity resolveUltimateOwner(DamageSource source) {
        if (source == null) return null;
        net.minecraft.world.entity.Entity current = source.m_7639_();
        if (current == null) current = source.m_7640_();
        if (current == null) return null;
        if (current instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity) {
            current = proj.m_19749_();
        }
        for (int i = 0; i < 4; i++) {
            String ownerUuid = current.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) break;
            net.minecraft.world.entity.Entity owner = GetEntityFromUUIDProcedure.execute(current.m_9236_(), ownerUuid);
            if (!(owner instanceof LivingEntity) || owner == current) break;
            current = owner;
        }
        return current;
    }

    /**
     * Uses the direct entity if it is a skill entity, else the causing one if that is. It skips
     * players, the victim itself and anything in the victim's owner chain. The entity moves to the
     * level Level.f_46430_ when that differs from its own, then is placed at y -4000 with zero
     * velocity.
     */
    public static void teleportSkillEntityToEnd(DamageSource source, LivingEntity victim) {
        if (source == null) return;
        net.minecraft.world.entity.Entity direct = source.m_7640_();
        if (direct == null || !isSkillEffectEntity(direct)) {
            net.minecraft.world.entity.Entity causing = source.m_7639_();
            direct = (causing != null && isSkillEffectEntity(causing)) ? causing : null;
        }
        if (direct == null || direct == victim) return;
        if (direct instanceof Player) return;
        if (isSameOwnerChain(victim, direct)) return;
        if (!(direct.m_9236_() instanceof ServerLevel current)) return;
        ServerLevel end = current.m_7654_() == null ? null
                : current.m_7654_().m_129880_(Level.f_46430_);
        if (end != null && end != current) {
            try {
                // If the change returns a new entity, the position change below acts on it; if it
                // fails, the original reference is used.
                net.minecraft.world.entity.Entity moved = direct.m_5489_(end);
                if (moved != null) direct = moved;
            } catch (Throwable ignored) {
            }
        }
        direct.m_20343_(direct.m_20185_(), -4000.0, direct.m_20189_());
        direct.m_20334_(0.0, 0.0, 0.0);
        direct.f_19864_ = true;
    }

    private static final TagKey<EntityType<?>> NOT_LIVING_TAG =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:not_living"));
    private static final TagKey<EntityType<?>> RANGED_AMMO_TAG =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:ranged_ammo"));
    private static final TagKey<EntityType<?>> VANILLA_MOB_TAG =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:vanilla_mob"));

    /**
     * A skill entity is any projectile, any type tagged forge:not_living or forge:ranged_ammo but
     * not forge:vanilla_mob, or one of the listed technique classes.
     */
    private static boolean isSkillEffectEntity(net.minecraft.world.entity.Entity entity) {
        if (entity instanceof Projectile) return true;
        EntityType<?> type = entity.m_6095_();
        boolean nonLivingType = type.m_204039_(NOT_LIVING_TAG) || type.m_204039_(RANGED_AMMO_TAG);
        if (nonLivingType && !type.m_204039_(VANILLA_MOB_TAG)) return true;
        return entity instanceof BlueEntity
                || entity instanceof PurpleEntity
                || entity instanceof RedEntity
                || entity instanceof BlackHoleEntity
                || entity instanceof ProjectileSlashEntity
                || entity instanceof EntitySlashEntity
                || entity instanceof EntityAttackSlashEntity;
    }

    /**
     * Either of these two effects counts as meltdown. Meltdown strips the distortion in
     * onLivingTick and blocksIncoming and lifts every protection check.
     */
    public static boolean hasMeltdown(LivingEntity entity) {
        return entity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
    }

    // Slowness at amplifier 99 or above marks an entity held in Unlimited Void.
    private static boolean isInUnlimitedVoid(LivingEntity entity) {
        MobEffectInstance slow = entity.m_21124_(MobEffects.f_19597_);
        return slow != null && slow.m_19564_() >= 99;
    }

    /**
     * HIGHEST priority lets the cancellation happen before normal listeners see the hit. When the
     * hit is let through on a still-distorted victim, the game time is stored in ALLOW_TICK_KEY so
     * the health guards accept the drop this tick. If blocksIncoming removed the distortion, the
     * later hurt and damage handlers return early and apply no cap.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttackHighest(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (!victim.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) return;
        recordAdaptation(victim, event.getSource());
        if (blocksIncoming(victim, event.getSource())) {
            event.setCanceled(true);
            teleportSkillEntityToEnd(event.getSource(), victim);
            reflectAttack(victim, event.getSource(), event.getAmount());
        } else if (victim.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) {
            victim.getPersistentData().m_128356_(ALLOW_TICK_KEY, victim.m_9236_().m_46467_());
        }
    }

    /**
     * A hit not blocked here is cut to the per-hit cap, and the same pair of steps runs again at
     * the damage stage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurtHighest(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (!victim.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) return;
        if (blocksIncoming(victim, event.getSource())) {
            event.setCanceled(true);
        } else {
            event.setAmount(capDamage(victim, event.getAmount()));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamageHighest(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (!victim.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) return;
        if (blocksIncoming(victim, event.getSource())) {
            event.setCanceled(true);
        } else {
            event.setAmount(capDamage(victim, event.getAmount()));
        }
    }

    /**
     * Cancels death for a protected victim, refills health to the m_21233_ value and zeroes
     * f_20919_; SukunaGojoEntity and bypass-flagged victims die normally.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeathHighest(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (victim instanceof SukunaGojoEntity) return;
        if (victim.getPersistentData().m_128471_("rjjk_void_slash_bypass")) return;
        if (isProtected(victim)) {
            event.setCanceled(true);
            victim.m_21153_(victim.m_21233_());
            victim.f_20919_ = 0;
        }
    }

    /**
     * Both travel handlers keep a distorted entity in place unless ALLOW_TRAVEL_KEY is set;
     * non-living entities are never affected.
     */
    @SubscribeEvent
    public static void onEntityTeleport(EntityTeleportEvent event) {
        if (!(event.getEntity() instanceof LivingEntity le)) return;
        if (le.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())
                && !le.getPersistentData().m_128471_(ALLOW_TRAVEL_KEY)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof LivingEntity le)) return;
        if (le.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())
                && !le.getPersistentData().m_128471_(ALLOW_TRAVEL_KEY)) {
            event.setCanceled(true);
        }
    }

    /**
     * Public alias of blocksIncoming, with the same side effects.
     */
    public static boolean shouldBlockHurt(LivingEntity victim, DamageSource source) {
        return blocksIncoming(victim, source);
    }

    /**
     * Blocks only a health decrease on a protected, non-bypass victim, and lets it through on the
     * tick stored in ALLOW_TICK_KEY; equal or higher values always pass.
     */
    public static boolean shouldBlockSetHealth(LivingEntity victim, float newHealth) {
        if (victim.getPersistentData().m_128471_("rjjk_void_slash_bypass")) return false;
        if (!isProtected(victim)) return false;
        if (newHealth >= victim.m_21223_()) return false;
        long allow = victim.getPersistentData().m_128454_(ALLOW_TICK_KEY);
        if (allow != 0 && allow == victim.m_9236_().m_46467_()) return false;
        return true;
    }

    /**
     * False when there is no server or the advancement is not registered; otherwise it reports
     * whether the player completed it.
     */
    public static boolean hasInfinitePossibility(ServerPlayer player) {
        if (player.m_20194_() == null) return false;
        Advancement adv = player.m_20194_().m_129889_().m_136041_(INFINITE_POSSIBILITY);
        return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
    }

    /**
     * Reapplies the effect only when it is missing or its duration is not -1, so a call every tick
     * does not keep replacing the infinite instance. The new instance has duration -1, amplifier 0
     * and a null source.
     */
    private static void ensureInfinite(LivingEntity entity, MobEffect effect) {
        MobEffectInstance current = entity.m_21124_(effect);
        if (current == null || current.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(effect, -1, 0, false, false, true), null);
        }
    }
}
