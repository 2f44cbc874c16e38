/*
 * Gives living entities that carry the Blue fist effect server-side behaviour through Forge living
 * events. Each tick, a holder that may use the fist shows particles at two computed fist
 * positions. It also drags targets toward a point in front of itself: a mob's current target,
 * non-player entities in a player's front cone, and any entity it has marked. Attack and hurt
 * events mark a victim by writing an owner UUID and an expiry game time into its persistent data,
 * which the knockback handler and the tick pull both read. The hurt event can also land one extra
 * hit, and a persistent flag lets the fist be removed and restored around the void state.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModParticles;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side Blue fist behaviors.
 * Each tick: particles around the wielder's fists and pull-to-front movement for targets.
 * On hit: marks the target for pulling and applies an extra hit.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class GojoBlueFistHandler {

    /**
     * Compared against both technique slots of the player's capability data in isGojo.
     */
    private static final double GOJO_TECHNIQUE = 2.0;
    /**
     * Duration given to every Blue fist effect instance this class creates.
     */
    private static final int INFINITE = -1;

    // hand particle emitters
    private static final int  HAND_SPARKLE_PER_FIST = 1;
    private static final int  HAND_SMOKE_PER_FIST   = 1;

    /**
     * Horizontal spread on x and z for both particle emitters; vertical spread is fixed at 0.03.
     */
    private static final double ORB_SPREAD = 0.06;

    // hands near chest (close comfortable range), below view center
    private static final double FIST_SIDE_GAP    = 0.20;
    private static final double FIST_FORWARD     = 0.55;   // forward (horizontal look)
    private static final double HAND_HEIGHT      = 0.85;   // above feet (chest)

    /**
     * Scaled by attackStrength; at 1.0 the fists sit 0.55+0.55=1.10 forward and 0.85+0.35=1.20 up,
     * and the side gap shrinks to 0.20*(1-0.70)=0.06.
     */
    private static final double SWING_FORWARD_LUNGE     = 0.55;
    private static final double SWING_HEIGHT_LIFT       = 0.35;  // rise toward face
    private static final double SWING_SIDE_CLOSE        = 0.70;  // fists converge toward center

    private static final double PULL_FRONT_DIST = 1.5;  // How far in front of the owner the target will be pulled
    private static final double PULL_STOP_DIST  = 1.8;  // The distance at which it is considered to have been successfully pulled
    private static final double PULL_MAX_DIST   = 14.0; // Beyond this distance the pull mark is released
    private static final double PULL_SPEED      = 0.45; // Pull speed
    /**
     * beginPull sets the expiry to the current game time plus this, and every qualifying attack or
     * hurt event pushes it forward again.
     */
    private static final int    PULL_TICKS      = 40;   // Tick duration of mark

    /**
     * Half-size of the box searched around a player each tick; the cone test then filters the
     * results by direction.
     */
    private static final double PULL_FRONT_RANGE = 9.0;
    /**
     * Compared with the dot product of two normalized horizontal vectors, so it acts as a cosine
     * threshold.
     */
    private static final double PULL_FRONT_DOT   = 0.2; // Front cone of about 78 degrees to each side

    /**
     * Game time of the last extra hit on a target, so at most one extra hit lands per target per
     * game tick.
     */
    private static final String EXTRA_LAST_KEY = "rjjk_blue_extra_last_gt";
    /**
     * Set when the fist is removed for the void, so the tick handler can give it back once the
     * void ends.
     */
    private static final String VOID_SUSPEND_KEY = "rjjk_blue_fist_void_suspended";
    /**
     * UUIDs of targets currently taking an extra hit; the attack and hurt handlers skip them, so
     * the nested damage call neither re-marks nor chains a second extra hit.
     */
    private static final Set<UUID> EXTRA_IN_FLIGHT = new HashSet<>();

    /**
     * Inclusive range of the attacker's "skill" value for which the hurt handler pulls but skips
     * the extra hit.
     */
    private static final double GOJO_TECHNIQUE_SKILL_MIN = 205.0;
    private static final double GOJO_TECHNIQUE_SKILL_MAX = 220.0;

    private GojoBlueFistHandler() {}

    // ---------------- API: Toggle Blue Fist ----------------

    public static void toggleBlueFist(ServerPlayer player) {
        // Dropping the suspend flag first stops the tick handler from re-adding the effect on its
        // own after this toggle.
        MobEffect blue = ModMobEffects.BLUE_FIST.get();
        player.getPersistentData().m_128473_(VOID_SUSPEND_KEY);

        // Removes the effect if present, otherwise adds it at amplifier 0; a message is sent in
        // both cases.
        if (player.m_21023_(blue)) {
            player.m_21195_(blue);
            player.m_5661_(Component.m_237115_("message.rjjk.blue_fist_off")
                    .m_130940_(net.minecraft.ChatFormatting.BLUE), true);
        } else {
            player.m_7292_(new MobEffectInstance(blue, INFINITE, 0, false, true, true));
            player.m_5661_(Component.m_237115_("message.rjjk.blue_fist_on")
                    .m_130940_(net.minecraft.ChatFormatting.BLUE), true);
        }
    }

    public static boolean isGojo(ServerPlayer player) {
        // One-element array because the lambda cannot assign a local; if the capability is absent
        // the result stays false.
        boolean[] result = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> {
                    if (vars.PlayerCurseTechnique == GOJO_TECHNIQUE
                            || vars.PlayerCurseTechnique2 == GOJO_TECHNIQUE) {
                        result[0] = true;
                    }
                });
        return result[0];
    }

    private static boolean hasBlueFist(LivingEntity entity) {
        return entity != null && entity.m_21023_(ModMobEffects.BLUE_FIST.get());
    }

    /**
     * Treats an amplifier of 99 or more on this vanilla effect as being inside the void; a lower
     * amplifier or no effect counts as outside.
     */
    private static boolean isInUnlimitedVoid(LivingEntity entity) {
        MobEffectInstance slowdown = entity.m_21124_(MobEffects.f_19597_);
        return slowdown != null && slowdown.m_19564_() >= 99;
    }

    /**
     * Players need the effect and the Gojo technique, other entities only the effect; a null
     * entity fails in hasBlueFist.
     */
    private static boolean canUseBlueFist(LivingEntity entity) {
        if (!hasBlueFist(entity)) {
            return false;
        }
        return !(entity instanceof ServerPlayer player) || isGojo(player);
    }

    // ---------------- Tick: suspension, particles, pulling ----------------

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Client-side ticks return, so effects, tags and motion change only on the server.
        if (entity.m_9236_().f_46443_) {
            return;
        }
        // Either effect strips the fist and clears the suspend flag, so the void restore cannot
        // bring it back; the tick ends here.
        if (entity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) {
            if (hasBlueFist(entity)) {
                entity.m_21195_(ModMobEffects.BLUE_FIST.get());
                if (entity instanceof ServerPlayer player) {
                    player.m_5661_(Component.m_237115_("message.rjjk.blue_fist_meltdown")
                            .m_130940_(net.minecraft.ChatFormatting.BLUE), true);
                }
            }
            entity.getPersistentData().m_128473_(VOID_SUSPEND_KEY);
            return;
        }

        // Suspend the fist while in Unlimited Void and restore it afterwards
        boolean inVoid = isInUnlimitedVoid(entity);
        // Runs every tick in the void but only acts while the effect is present; the flag then
        // stays set until the void ends.
        if (inVoid && hasBlueFist(entity)) {
            entity.m_21195_(ModMobEffects.BLUE_FIST.get());
            entity.getPersistentData().m_128379_(VOID_SUSPEND_KEY, true);
        }
        // On the first tick outside the void, the flag is consumed and the effect re-added.
        if (!inVoid && entity.getPersistentData().m_128471_(VOID_SUSPEND_KEY)) {
            entity.getPersistentData().m_128473_(VOID_SUSPEND_KEY);
            entity.m_147215_(new MobEffectInstance(ModMobEffects.BLUE_FIST.get(), INFINITE, 0, false, true, true), null);
        }

        // Checked after the restore, so the fist works again on the very tick it comes back.
        if (!canUseBlueFist(entity)) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Front-cone pulling runs before marked-target pulling; both set velocity outright, so a
        // target matched by both keeps the second value.
        spawnFistParticles(level, entity);
        pullFrontHostiles(level, entity);
        pullMarkedTargets(level, entity);
    }

    private static void spawnFistParticles(ServerLevel level, LivingEntity player) {
        // A look straight up or down leaves a near-zero horizontal vector, so the code falls back
        // to -z.
        Vec3 look = player.m_20252_(1.0F);
        Vec3 flatForward = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (flatForward.m_82556_() < 1.0e-4) {
            flatForward = new Vec3(0.0, 0.0, -1.0);
        } else {
            flatForward = flatForward.m_82541_();
        }
        // Rotates (x,0,z) to (-z,0,x); forward (0,0,-1) gives right (1,0,0).
        Vec3 right = new Vec3(-flatForward.f_82481_, 0.0, flatForward.f_82479_).m_82541_();

        // swing progress: 0=rest, 1=apex
        float attackStrength = player.m_21324_(0.0F);
        double forwardReach = FIST_FORWARD + attackStrength * SWING_FORWARD_LUNGE;
        double handHeight = HAND_HEIGHT + attackStrength * SWING_HEIGHT_LIFT;
        double sideGap = FIST_SIDE_GAP * (1.0 - attackStrength * SWING_SIDE_CLOSE);
        // The two fists bob in opposite phase with amplitude 0.035 and a period of 2π/0.30, about
        // 21 ticks.
        double bob = Math.sin(level.m_46467_() * 0.30) * 0.035;
        double bobOpposite = Math.sin(level.m_46467_() * 0.30 + Math.PI) * 0.035;

        // Feet position, plus forward times reach, plus hand height.
        Vec3 handCenter = player.m_20182_()
                .m_82549_(flatForward.m_82490_(forwardReach))
                .m_82520_(0.0, handHeight, 0.0);

        Vec3 leftFist = handCenter.m_82546_(right.m_82490_(sideGap))
                .m_82520_(0.0, bob, 0.0);
        Vec3 rightFist = handCenter.m_82549_(right.m_82490_(sideGap))
                .m_82520_(0.0, bobOpposite, 0.0);

        emitHandParticles(level, leftFist);
        emitHandParticles(level, rightFist);
    }

    private static void emitHandParticles(ServerLevel level, Vec3 fist) {
        // One smoke particle per fist per tick; the second emitter sits 0.04 higher with a larger
        // last argument.
        level.m_8767_((SimpleParticleType) ModParticles.BLUE_SMOKE.get(),
                fist.f_82479_, fist.f_82480_, fist.f_82481_,
                HAND_SMOKE_PER_FIST, ORB_SPREAD, 0.03, ORB_SPREAD, 0.01);
        level.m_8767_(ParticleTypes.f_123808_,
                fist.f_82479_, fist.f_82480_ + 0.04, fist.f_82481_,
                HAND_SPARKLE_PER_FIST, ORB_SPREAD, 0.03, ORB_SPREAD, 0.02);
    }

    // ---------------- Extra hit + pull ----------------

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // Null when neither entity of the source is living, and canUseBlueFist rejects null.
        LivingEntity attacker = resolveLiving(event.getSource());
        if (!canUseBlueFist(attacker)) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (target == attacker || !target.m_6084_()) {
            return;
        }
        // Player-versus-player hits are never marked.
        if (attacker instanceof Player && target instanceof Player) {
            return;
        }
        if (attacker instanceof ServerPlayer player && isOwnedSpirit(player, target)) {
            return;
        }
        // Skips targets in the middle of an extra hit, so the extra hit's own attack event does
        // not re-mark them.
        if (EXTRA_IN_FLIGHT.contains(target.m_20148_())) {
            return;
        }

        // Only marks the target here; the hurt handler marks again with the same values and may
        // add the extra hit.
        beginPull(attacker, target);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        LivingEntity attacker = resolveLiving(event.getSource());
        if (!canUseBlueFist(attacker)) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (target == attacker || !target.m_6084_()) {
            return;
        }
        if (attacker instanceof Player && target instanceof Player) {
            return;
        }
        if (attacker instanceof ServerPlayer player && isOwnedSpirit(player, target)) {
            return;
        }
        if (EXTRA_IN_FLIGHT.contains(target.m_20148_())) {
            return;
        }

        beginPull(attacker, target);

        // A skill value inside the range leaves just the pull.
        if (!isTechniqueSkill(attacker)) {
            applyExtraHitNow(attacker, target);
        }
    }

    private static boolean isTechniqueSkill(LivingEntity attacker) {
        double skill = attacker.getPersistentData().m_128459_("skill");
        return skill >= GOJO_TECHNIQUE_SKILL_MIN && skill <= GOJO_TECHNIQUE_SKILL_MAX;
    }

    private static void applyExtraHitNow(LivingEntity attacker, LivingEntity target) {
        // EXTRA_IN_FLIGHT guards against re-entering from the nested hurt call
        if (!EXTRA_IN_FLIGHT.add(target.m_20148_())) {
            return;
        }
        try {
            if (!target.m_6084_()) {
                return;
            }
            CompoundTag data = target.getPersistentData();
            long gt = target.m_9236_().m_46467_();
            // Same game time means an extra hit already landed this tick.
            if (data.m_128454_(EXTRA_LAST_KEY) == gt) {
                return;
            }
            data.m_128356_(EXTRA_LAST_KEY, gt);
            // Reset invulnerability ticks so the extra hit lands
            target.f_19802_ = 0;

            double atk = attacker.m_21133_(Attributes.f_22281_);
            DamageSource src = attacker instanceof Player playerAttacker
                    ? attacker.m_269291_().m_269075_(playerAttacker)
                    : attacker.m_269291_().m_269333_(attacker);
            // Damage equals the attribute value read into atk. This call runs the hurt event
            // again, and the EXTRA_IN_FLIGHT check stops that nested pass.
            target.m_6469_(src, (float) atk);
        } finally {
            // Runs even if the damage call throws, so a target never stays stuck in the set.
            EXTRA_IN_FLIGHT.remove(target.m_20148_());
        }
    }

    /** Blue-grabbed entities cannot be knocked back, only pulled. */
    @SubscribeEvent
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        LivingEntity target = event.getEntity();
        // Knockback is cancelled only while a mark from any owner is unexpired; an empty owner
        // string means no mark.
        if (target.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        String ownerUuid = data.m_128461_("rjjk_blue_pull_owner");
        if (ownerUuid.isEmpty()) {
            return;
        }
        if (data.m_128454_("rjjk_blue_pull_until") < target.m_9236_().m_46467_()) {
            return;
        }
        event.setCanceled(true);
    }

    private static LivingEntity resolveLiving(DamageSource source) {
        // The direct entity takes priority over the causing entity.
        if (source.m_7640_() instanceof LivingEntity direct) {
            return direct;
        }
        if (source.m_7639_() instanceof LivingEntity causing) {
            return causing;
        }
        return null;
    }

    private static void beginPull(LivingEntity owner, LivingEntity target) {
        // Overwrites any earlier owner, so the most recent attacker takes over the mark.
        target.getPersistentData().m_128356_("rjjk_blue_pull_until", target.m_9236_().m_46467_() + PULL_TICKS);
        target.getPersistentData().m_128359_("rjjk_blue_pull_owner", owner.m_20149_());
    }

    /** Mobs pull their current target; players pull non-player entities in the front cone. */
    private static void pullFrontHostiles(ServerLevel level, LivingEntity owner) {
        // A mob pulls only its current target and never enters the cone search.
        if (owner instanceof Mob mob) {
            LivingEntity target = mob.m_5448_();
            if (target != null && target != owner && target.m_6084_()) {
                pullToward(owner, target);
            }
            return;
        }
        if (owner instanceof ServerPlayer player) {
            Vec3 look = player.m_20252_(1.0F);
            Vec3 forward = new Vec3(look.f_82479_, 0.0, look.f_82481_);
            if (forward.m_82556_() < 1.0e-4) {
                forward = new Vec3(0.0, 0.0, -1.0);
            } else {
                forward = forward.m_82541_();
            }
            // Every living entity in the box is tested: the player, the dead, other players and
            // the player's own spirits are skipped, and so are targets below the cone threshold.
            List<LivingEntity> nearby = level.m_45976_(LivingEntity.class,
                    player.m_20191_().m_82377_(PULL_FRONT_RANGE, PULL_FRONT_RANGE, PULL_FRONT_RANGE));
            for (LivingEntity target : nearby) {
                if (target == player || !target.m_6084_() || target instanceof Player || isOwnedSpirit(player, target)) {
                    continue;
                }
                Vec3 to = new Vec3(target.m_20185_() - player.m_20185_(), 0.0, target.m_20189_() - player.m_20189_());
                // Uses only the horizontal offset; an entity at the same x and z is skipped before
                // normalizing.
                if (to.m_82556_() < 1.0e-4 || to.m_82541_().m_82526_(forward) < PULL_FRONT_DOT) {
                    continue;
                }
                pullToward(player, target);
            }
        }
    }

    private static void pullMarkedTargets(ServerLevel level, LivingEntity owner) {
        double r = PULL_MAX_DIST;
        // Marks outside this box are not cleared here, though knockback still checks their expiry.
        List<LivingEntity> nearby = level.m_45976_(LivingEntity.class, owner.m_20191_().m_82377_(r, r, r));
        for (LivingEntity target : nearby) {
            if (target == owner || !target.m_6084_()) {
                continue;
            }
            CompoundTag data = target.getPersistentData();
            // Only marks owned by this entity are pulled.
            if (!data.m_128461_("rjjk_blue_pull_owner").equals(owner.m_20149_())) {
                continue;
            }
            // Strictly less: with an expiry of 100, the target is pulled through tick 100 and its
            // mark is cleared at tick 101.
            if (data.m_128454_("rjjk_blue_pull_until") < level.m_46467_()) {
                data.m_128473_("rjjk_blue_pull_owner");
                data.m_128473_("rjjk_blue_pull_until");
                continue;
            }
            pullToward(owner, target);
        }
    }

    private static void pullToward(LivingEntity owner, LivingEntity target) {
        // Pull toward a point in front of the owner, not the owner's feet.
        Vec3 front = owner.m_20299_(1.0F).m_82549_(owner.m_20252_(1.0F).m_82490_(PULL_FRONT_DIST));
        Vec3 toFront = new Vec3(front.f_82479_ - target.m_20185_(), 0.0, front.f_82481_ - target.m_20189_());
        double dist = toFront.m_165924_();

        // Reaching within 1.8 or going beyond 14 clears the mark; for an unmarked front-cone
        // target this only removes absent keys.
        boolean giveUp = !target.m_6084_() || dist < PULL_STOP_DIST || dist > PULL_MAX_DIST;
        if (giveUp) {
            CompoundTag data = target.getPersistentData();
            data.m_128473_("rjjk_blue_pull_owner");
            data.m_128473_("rjjk_blue_pull_until");
            return;
        }

        Vec3 dir = toFront.m_82541_();
        // Because dist is at least 1.8 here, dist/3 is at least 0.6, so step works out to
        // PULL_SPEED.
        double step = Math.min(PULL_SPEED, dist / 3.0);
        double y = target.m_20184_().f_82480_;
        // Keeps the current vertical speed but caps a fall at -0.4 per tick.
        target.m_20334_(dir.f_82479_ * step, Math.max(y, -0.4), dir.f_82481_ * step);
        target.f_19864_ = true;
    }

    private static boolean isOwnedSpirit(ServerPlayer player, LivingEntity target) {
        CompoundTag tag = target.getPersistentData();
        // A spirit whose OWNER_UUID matches the player counts as owned.
        if (tag.m_128461_("OWNER_UUID").equals(player.m_20149_())) {
            return true;
        }
        double playerFriend = player.getPersistentData().m_128459_("friend_num");
        double tf = tag.m_128459_("friend_num");
        // Otherwise it must be tagged CursedSpirit and share the player's friend number; a zero
        // friend number on the player never matches.
        return playerFriend != 0.0 && tag.m_128471_("CursedSpirit") && tf == playerFriend;
    }
}
