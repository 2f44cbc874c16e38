package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ImmortalThunderKashimoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Drives Kashimo's "Immortal Thunder".
 *
 *  - The boss, once Mythical Beast Amber is active or its health is at or below 70%, gains the
 *    infinite {@code immortal_thunder} effect and opens a storm at its position.
 *  - Holders of the effect deal +20% damage and get Flawless and Zone II during a real
 *    thunderstorm.
 *  - Each storm rains a barrage of 30 bolts every second and strikes every hostile in its 50-block
 *    dome every 60 ticks.
 *  - Holders inside a storm, or during a thunderstorm, survive fatal damage at 1 HP.
 *
 * {@link LivingEvent.LivingTickEvent} and {@link LivingHurtEvent} also fire on the logical client;
 * all state changes here are made server-side only.
 */
@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class ImmortalThunderKashimoHandler {

    /** Radius of a storm's dome in blocks. */
    public static final double STORM_RADIUS = 50.0;

    /** NBT flag set once the storm has been started for this entity. */
    private static final String STARTED_KEY = "rjjk_immortal_thunder_started";

    /** Amber gate: health fraction at or below which Immortal Thunder can be granted. */
    private static final double AMBER_THRESHOLD = 0.7;
    /** Ticks between strikes on every hostile in the dome. */
    private static final int LIGHTNING_INTERVAL = 60;
    /** Damage per lightning hit. */
    private static final float LIGHTNING_DAMAGE = 200f;

    /** Active storms (server-side), at most one per owner. */
    private static final List<Storm> STORMS = new ArrayList<>();

    /**
     * One storm per owner; position is fixed where it was opened and never follows the owner.
     * Removed from STORMS by onServerTick when its level is gone or the owner dies, unloads or
     * loses the effect.
     */
    private static final class Storm {
        final ResourceKey<Level> dim;
        final double x, y, z;
        final UUID owner;
        /** Players currently held in the thunderstorm weather (cleared when they leave / storm ends). */
        final Set<UUID> weatherPlayers = new HashSet<>();

        /**
         * Coordinates are the owner's position at grant time; dim ties all range checks to that
         * level only.
         */
        Storm(ResourceKey<Level> dim, double x, double y, double z, UUID owner) {
            this.dim = dim;
            this.x = x;
            this.y = y;
            this.z = z;
            this.owner = owner;
        }
    }

    private ImmortalThunderKashimoHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Equipment and the call below run only on the server side; client copies of the boss are
        // left untouched.
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof ImmortalThunderKashimoEntity boss) {
            boss.applyRequiredEquipment();
            boss.m_21530_();
        }
    }

    // =========================================================================
    // amber -> start the storm (server) + storm weather buff
    // =========================================================================

    @SuppressWarnings("removal")
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // The tick event also fires on the client, so everything below would otherwise run twice
        // and diverge from the server.
        if (event.getEntity().m_9236_().f_46443_) return; // server-only mutations (see class doc)
        LivingEntity entity = event.getEntity();

        // --- Boss specifics: follow range of 150 + amber->storm latch (server-only) ---
        if (entity instanceof ImmortalThunderKashimoEntity boss) {
            boss.applyRequiredEquipment();
            AttributeInstance follow = boss.m_21051_(Attributes.f_22277_);
            // Compared before setting so the base value is only written when it differs from 150,
            // not every tick.
            if (follow != null && follow.m_22115_() != 150d) {
                follow.m_22100_(150d);
            }
            // Order matters: maybeEnterAmber sets STARTED_KEY, which ensureImmortalThunder then
            // checks in the same tick, so the effect is re-asserted immediately on the latch tick.
            maybeEnterAmber(boss);
            ensureImmortalThunder(boss);
        }

        // --- The boss or any Immortal Thunder holder gets Flawless and Zone II during a real
        //     thunderstorm.
        if (!(entity instanceof ImmortalThunderKashimoEntity)
                && !entity.m_21023_(ModMobEffects.IMMORTAL_THUNDER.get())) {
            // not the effect holder and not the boss — nothing to do besides check player unlock
        } else {
            applyThunderWeatherBonus(entity);
        }

        // --- Holder standing inside a storm: cnt6 is held at 5 ---
        if (entity.m_21023_(ModMobEffects.IMMORTAL_THUNDER.get()) && insideStorm(entity)) {
            // Writes cnt6 every tick the holder is in a dome, so anything lowering it is
            // overwritten on the next tick; leaving the dome stops the write, not the value.
            CompoundTag td = entity.getPersistentData();
            td.m_128347_("cnt6", 5);
        }

        // --- Manual unlock: a PLAYER with the Immortal Thunder advancement who is in Mythical
        //     Beast Amber gets the effect and a storm. The guard keeps it from firing again
        //     while both the effect and a storm are held.
        if (entity instanceof Player player
                && (!entity.m_21023_(ModMobEffects.IMMORTAL_THUNDER.get()) || !hasStorm(entity))
                && entity.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())
                && SkillUnlockHandler.hasAdvancement(player, SkillUnlockHandler.IMMORTAL_THUNDER)) {
            // The effect-and-storm guard stops repeat grants, and grantImmortalThunder also refuses
            // a second storm for the same UUID.
            grantImmortalThunder(entity);
        }
    }

    /**
     * Boss health-based amber gate. Fires only once: the first time the boss has the amber effect
     * or its health is at or below 70%, the storm is granted and — when it was entered via the
     * health drop — amber is self-applied.
     *
     * The storm itself is granted through {@link #grantImmortalThunder}, shared with the
     * manual-unlock path for players.
     */
    private static void maybeEnterAmber(LivingEntity boss) {
        CompoundTag td = boss.getPersistentData();
        // Latch stored in persistent NBT, so the gate fires once per entity even across reloads.
        // A latched boss whose storm was dropped gets a new one at its current position.
        if (td.m_128471_(STARTED_KEY)) {
            if (!hasStorm(boss)) grantImmortalThunder(boss);
            return;
        }

        boolean amber = boss.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
        if (!amber) {
            float max = boss.m_21233_();
            // max <= 0 guards a zero or negative max health. Example: max 300 enters at 210 HP or
            // less; 210.1 HP stays out.
            if (max <= 0 || boss.m_21223_() > max * AMBER_THRESHOLD) return;
        }

        // Latch is set before applying effects so a failure later in this call cannot make the
        // gate fire again.
        td.m_128379_(STARTED_KEY, true);

        // Only self-apply amber if it isn't already active. Infinite duration.
        if (!amber) {
            // Duration -1 is infinite; ambient and visible flags false, icon true.
            boss.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get(), -1, 0, false, false, true), null);
        }

        grantImmortalThunder(boss);
    }

    /**
     * Keeps the boss's Immortal Thunder infinite once the storm has started, re-applying it when
     * it is missing or finite. The gate is latched in {@link #maybeEnterAmber}.
     */
    private static void ensureImmortalThunder(LivingEntity boss) {
        if (!boss.getPersistentData().m_128471_(STARTED_KEY)) return;
        MobEffectInstance cur = boss.m_21124_(ModMobEffects.IMMORTAL_THUNDER.get());
        // A finite instance (for example one replaced by a shorter application) is swapped back to
        // infinite, as is a removed one.
        if (cur == null || cur.m_19557_() != -1) {
            boss.m_147215_(new MobEffectInstance(
                    ModMobEffects.IMMORTAL_THUNDER.get(), -1, 0, false, false, true), null);
        }
    }

    /**
     * Grants the infinite {@link ModMobEffects#IMMORTAL_THUNDER} effect to a combatant and opens a
     * storm at their position — the path shared by the boss amber gate
     * ({@link #maybeEnterAmber}) and the manual-unlock path for players. Amber is not applied
     * here.
     *
     * Opens no second storm for a caster who already has one.
     */
    @SuppressWarnings("removal")
    private static void grantImmortalThunder(LivingEntity entity) {
        // Applied every call, even when a storm already exists for this caster; only the storm
        // creation is deduplicated.
        entity.m_147215_(new MobEffectInstance(
                ModMobEffects.IMMORTAL_THUNDER.get(), -1, 0, false, false, true), null);

        // Storms are only tracked for server levels; on the client only the effect is applied.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        // Don't open a second storm for a caster who already has one.
        UUID id = entity.m_20148_();
        // Linear scan; STORMS holds at most one entry per owner so this stays small.
        for (Storm s : STORMS) if (s.owner.equals(id)) return;
        STORMS.add(new Storm(level.m_46472_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), id));
    }

    /** True while an active storm is owned by the given entity. */
    private static boolean hasStorm(LivingEntity entity) {
        UUID id = entity.m_20148_();
        for (Storm s : STORMS) if (s.owner.equals(id)) return true;
        return false;
    }

    /**
     * Thunderstorm bonus for the caster.
     *
     * Keys off the actual weather of the caster's level, not the storm dome. Keeps Flawless
     * (amplifier 0) and Zone II up while it is thundering; the +20% outgoing damage is applied in
     * {@link #onLivingHurt}.
     */
    @SuppressWarnings("removal")
    private static void applyThunderWeatherBonus(LivingEntity entity) {
        // Uses the level's own thundering state, so the player-only dome weather packets do not
        // trigger this bonus.
        if (!entity.m_9236_().m_46470_()) return; // outside a real thunderstorm -> no bonus
        // Refresh the 100-tick Flawless once it is about to run out (infinite instances are left alone).
        MobEffectInstance flawless = entity.m_21124_(ModMobEffects.FLAWLESS.get());
        // Refreshed below 40 ticks remaining, so a 100-tick instance is renewed about every 60
        // ticks and never lapses while it thunders.
        if (flawless == null || (!flawless.m_267577_() && flawless.m_19557_() < 40)) {
            entity.m_147215_(new MobEffectInstance(
                    ModMobEffects.FLAWLESS.get(), 100, 0, false, false, true), null);
        }
        // Zone II while the thunderstorm holds.
        MobEffectInstance zone = entity.m_21124_(JujutsucraftModMobEffects.ZONE.get());
        // Only amplifier matters: a Zone at 2 or higher is left alone, so a stronger Zone is never
        // downgraded.
        if (zone == null || zone.m_19564_() < 2) {
            entity.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.ZONE.get(), 100, 2, false, false, true), null);
        }
    }

    // =========================================================================
    // +20% damage during a thunderstorm (boss + any storm holder)
    // =========================================================================

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Runs only server-side because setAmount changes real damage.
        if (event.getEntity().m_9236_().f_46443_) return; // server-only (mutating the amount)
        LivingEntity attacker = resolveAttacker(event.getSource());
        if (attacker == null) return;

        boolean immortal = attacker instanceof ImmortalThunderKashimoEntity
                || attacker.m_21023_(ModMobEffects.IMMORTAL_THUNDER.get());
        // Immortal Thunder holder (boss or unlocked player) attacking during a real thunderstorm.
        if (immortal && attacker.m_9236_().m_46470_()) {
            event.setAmount(event.getAmount() * 1.2f);
        }
    }

    /**
     * Resolves the living attacker from a damage source: the causing entity if it is living,
     * otherwise the direct entity if it is living, otherwise {@code null}.
     */
    private static LivingEntity resolveAttacker(DamageSource source) {
        // Causing entity wins over direct entity, so a projectile shot by a holder still counts
        // the shooter.
        if (source == null) return null;
        if (source.m_7639_() instanceof LivingEntity causing) {
            return causing;
        }
        if (source.m_7640_() instanceof LivingEntity direct) {
            return direct;
        }
        return null;
    }

    // =========================================================================
    // storm tick: weather, barrage and lightning
    // =========================================================================

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // END phase only, so each storm advances once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (STORMS.isEmpty()) return;
        MinecraftServer server = event.getServer();

        Iterator<Storm> it = STORMS.iterator();
        while (it.hasNext()) {
            Storm s = it.next();
            ServerLevel level = server.m_129880_(s.dim);
            // A storm whose dimension is no longer loaded is dropped silently without resetting
            // player weather.
            if (level == null) {
                it.remove();
                continue;
            }
            Entity owner = level.m_8791_(s.owner);
            // Storm (and its weather) ends when the owner is gone, dies or loses the effect.
            if (!(owner instanceof LivingEntity living)
                    || !living.m_6084_()
                    || !living.m_21023_(ModMobEffects.IMMORTAL_THUNDER.get())) {
                // Weather is reset before removal; removing first would lose weatherPlayers and
                // leave clients stuck in storm weather.
                clearWeather(level, s);
                it.remove();
                continue;
            }

            // Iterator removal above keeps the list consistent; tickStorm itself never changes
            // STORMS.
            tickStorm(level, s, living);
        }
    }

    private static void tickStorm(ServerLevel level, Storm s, LivingEntity owner) {
        // All cadences below key off level game time, so every storm in the same level fires on
        // the same ticks.
        long t = level.m_46467_();
        // Weather is refreshed every tick so players walking in or out are updated without delay.
        updateStormWeather(level, s);

        // Particles swirling in the 50-block dome every 10 ticks; the weather itself is sent
        // to players by updateStormWeather.
        if (t % 10L == 0L) {
            for (int i = 0; i < 30; i++) {
                double a = level.f_46441_.m_188500_() * Math.PI * 2;
                // sqrt of a uniform value spreads points evenly over the disc area instead of
                // crowding the centre.
                double rr = STORM_RADIUS * Math.sqrt(level.f_46441_.m_188500_());
                double px = s.x + Math.cos(a) * rr;
                double pz = s.z + Math.sin(a) * rr;
                double py = s.y + 8 + level.f_46441_.m_188500_() * 8;
                level.m_8767_(ParticleTypes.f_123761_, px, py, pz, 1, 0, -0.6, 0, 0.1);
                if (level.f_46441_.m_188503_(6) == 0) {
                    level.m_8767_(
                            JujutsucraftModParticleTypes.PARTICLE_THUNDER_BLUE_MINI.get(),
                            px, py, pz, 1, 0, 0, 0, 0);
                }
            }
        }

        // Rolling thunder every 40 ticks.
        if (t % 40L == 0L) {
            // Volume 6 lets the sound carry well beyond the normal attenuation range.
            level.m_6263_(null, s.x, s.y, s.z, SoundEvents.f_12090_,
                    SoundSource.WEATHER, 6.0F, 0.9F);
        }

        // Barrage of thunder: 30 bolts every second across the 50-block dome, each hitting the
        // hostiles near its ground point for 200 lightning damage.
        if (t % 20L == 0L) {
            for (int i = 0; i < 30; i++) {
                double a = level.f_46441_.m_188500_() * Math.PI * 2;
                double rr = STORM_RADIUS * Math.sqrt(level.f_46441_.m_188500_());
                double px = s.x + Math.cos(a) * rr;
                double pz = s.z + Math.sin(a) * rr;
                // Bolts land on the top surface ignoring leaves, but never below the storm's
                // centre height.
                int surface = level.m_6924_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        Mth.m_14107_(px), Mth.m_14107_(pz));
                // Example: centre y 64 and surface 70 gives 70; surface 50 gives 64.
                double py = Math.max(surface, s.y);
                barrageStrike(level, owner, px, py, pz);
            }
        }

        // Lightning: every 60 ticks, every hostile within the dome takes a 200-damage strike.
        if (t % LIGHTNING_INTERVAL == 0L) {
            // Box is only a broad cut; the distance check below trims its corners to a sphere.
            AABB box = new AABB(s.x - STORM_RADIUS, s.y - STORM_RADIUS, s.z - STORM_RADIUS,
                    s.x + STORM_RADIUS, s.y + STORM_RADIUS, s.z + STORM_RADIUS);
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                    e -> isHostile(owner, e));
            for (LivingEntity target : targets) {
                // The (long) cast truncates the radius before squaring; with 50.0 the bound is
                // 2500.
                if (target.m_20275_(s.x, s.y, s.z) > (long) STORM_RADIUS * STORM_RADIUS)
                    continue;
                spawnLightningStrike(level, target.m_20185_(), target.m_20186_(), target.m_20189_());
                // Invulnerability ticks are zeroed so strikes landing in the same tick are not
                // swallowed by hurt cooldown.
                target.f_19802_ = 0;
                // The owner is attached as the source, so friendly checks and kill credit go to
                // them.
                target.m_6469_(lightningSource(level, owner), LIGHTNING_DAMAGE);
            }
        }
    }

    /**
     * Sends the storm weather only to players currently inside the dome, without changing the
     * level's own weather, and resets it for players who have left.
     */
    private static void updateStormWeather(ServerLevel level, Storm s) {
        // The dome's horizontal radius, with a generous vertical span around the storm centre.
        double r = STORM_RADIUS;
        // Vertical span is 128 below and 256 above, but the filter below still uses a sphere of
        // radius 50 around the centre.
        AABB box = new AABB(s.x - r, s.y - 128, s.z - r, s.x + r, s.y + 256, s.z + r);
        Set<UUID> now = new HashSet<>();

        // Players inside the dome get the weather packets.
        for (ServerPlayer p : level.m_6443_(ServerPlayer.class, box,
                pl -> pl.m_20275_(s.x, s.y, s.z) <= (long) r * r)) {
            now.add(p.m_20148_());
            // Both rain level and thunder level are set to 1 for this player only; other players
            // and the level are unchanged.
            p.f_8906_.m_9829_(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.f_132160_, 1f));
            p.f_8906_.m_9829_(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.f_132161_, 1f));
        }

        // Reset only players we previously set but who are no longer in the dome.
        // Skipped entirely while the level is actually raining.
        if (!level.m_46471_()) {
            for (UUID u : s.weatherPlayers) {
                if (now.contains(u)) continue;
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(u);
                if (p != null) clearPlayerWeather(p);
            }
        }
        // weatherPlayers is replaced with this tick's set, so it holds exactly the players sent
        // storm weather last.
        s.weatherPlayers.clear();
        s.weatherPlayers.addAll(now);
    }

    /** Resets the weather for the storm's players when the storm ends. */
    private static void clearWeather(ServerLevel level, Storm s) {
        // Same rain guard as updateStormWeather.
        if (!level.m_46471_()) {
            for (UUID u : s.weatherPlayers) {
                // Players who logged out or are not found get no packet.
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(u);
                if (p != null) clearPlayerWeather(p);
            }
        }
        s.weatherPlayers.clear();
    }

    /** Sends both weather packets with level 0 to a player. */
    private static void clearPlayerWeather(ServerPlayer p) {
        p.f_8906_.m_9829_(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.f_132160_, 0f));
        p.f_8906_.m_9829_(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.f_132161_, 0f));
    }

    // =========================================================================
    // lightning strikes
    // =========================================================================

    /** "Barrage": small falling bolt from the sky to the strike point that deals
     * {@link #LIGHTNING_DAMAGE} to every hostile near the impact. */
    private static void barrageStrike(ServerLevel level, LivingEntity owner,
                                      double x, double y, double z) {
        // Falling streak: a short column of Blue particles converging on the strike point, plus a
        // tiny ground burst on impact.
        double top = y + 30.0;
        // steps+1 points, from 30 blocks above down to the impact.
        final int steps = 30;
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            double px = x + (level.f_46441_.m_188500_() - 0.5) * 0.6;
            double py = top + (y - top) * f;
            double pz = z + (level.f_46441_.m_188500_() - 0.5) * 0.6;
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_THUNDER_BLUE.get(),
                    px, py, pz, 1, 0.06, 0.06, 0.06, 0.0);
        }
        level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_THUNDER_BLUE_MINI.get(),
                x, y, z, 8, 0.3, 0.3, 0.3, 0.2);
        // Every hostile in the small cube around the impact takes the damage; self and friends
        // are filtered out by isHostile.
        AABB hit = new AABB(x - 2.5, y - 2.5, z - 2.5, x + 2.5, y + 2.5, z + 2.5);
        List<LivingEntity> victims = level.m_6443_(LivingEntity.class, hit,
                e -> isHostile(owner, e));
        for (LivingEntity v : victims) {
            // Cooldown reset so several bolts in the same tick each deal their 200 damage.
            v.f_19802_ = 0;
            v.m_6469_(lightningSource(level, owner), LIGHTNING_DAMAGE);
        }
    }

    /**
     * "Lightning": single heavy strike. Wider, denser streak than the barrage plus thunder sounds
     * and a visual-only vanilla bolt. Cosmetic only; the damage is dealt by the caller.
     */
    private static void spawnLightningStrike(ServerLevel level, double x, double y, double z) {
        // Heavy bolt: a wide Blue column from high up converging on the target, with a large
        // ground impact.
        double top = y + 30.0;
        // Same column as the barrage but with wider jitter and extra sparks on even steps.
        final int steps = 30;
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            double px = x + (level.f_46441_.m_188500_() - 0.5) * 0.8;
            double py = top + (y - top) * f;
            double pz = z + (level.f_46441_.m_188500_() - 0.5) * 0.8;
            // Dense core + mini sparks on every other step.
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_THUNDER_BLUE.get(),
                    px, py, pz, 1, 0.08, 0.08, 0.08, 0.0);
            if (i % 2 == 0) {
                level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_THUNDER_BLUE_MINI.get(),
                        px, py, pz, 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
        // Big ground impact burst.
        level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_THUNDER_BLUE.get(),
                x, y, z, 20, 0.3, 0.3, 0.3, 0.2);
        level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_THUNDER_BLUE_MINI.get(),
                x, y, z, 30, 0.4, 0.4, 0.4, 0.3);
        // Resolve the two registered sounds (thunder impact + electric shock) and play them.
        playBaseSound(level, x, y, z, "jujutsucraft:thunder_impact", 4.0F);
        playBaseSound(level, x, y, z, "jujutsucraft:electric_shock", 2.0F);
        // Visual-only vanilla bolt.
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // Entity creation can return null, so the bolt is skipped rather than spawned.
        if (bolt != null) {
            bolt.m_6027_(x, y, z);
            // Visual-only flag: the bolt neither damages nor sets fire.
            bolt.m_20874_(true);
            level.m_7967_(bolt);
        }
    }

    /** Resolve a base-mod sound by registry id and play it at the given position. */
    private static void playBaseSound(ServerLevel level, double x, double y, double z,
                                      String id, float volume) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS
                .getValue(new ResourceLocation(id));
        // Sounds missing from the registry are skipped without error.
        if (sound != null) {
            level.m_6263_(null, x, y, z, sound, SoundSource.WEATHER, volume, 1.0F);
        }
    }

    @SuppressWarnings("null")
    private static DamageSource lightningSource(ServerLevel level, LivingEntity owner) {
        // Looks up the lightning damage type from the level's registry at each hit; owner is both
        // causing and direct entity.
        Holder.Reference<DamageType> holder = level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268450_);
        return new DamageSource(holder, owner);
    }

    /**
     * A foe = living, alive, not self/player, and an {@link Enemy}.
     * A friend is anything sharing the same non-zero {@code friend_num} or any vanilla team/ally
     * ({@link LivingEntity#isAlliedTo}).
     */
    private static boolean isHostile(LivingEntity owner, LivingEntity e) {
        // Players are never targeted, whatever their team or friend_num.
        if (e == owner || !e.m_6084_() || (e instanceof Player))
            return false;
        // Only Enemy mobs count; passive or neutral mobs not implementing it are spared.
        if (!(e instanceof Enemy)) return false;
        return !isFriendly(owner, e);
    }

    /** Generic faction check: shared non-zero friend_num, or any vanilla alliance. */
    private static boolean isFriendly(LivingEntity a, LivingEntity b) {
        double fa = a.getPersistentData().m_128459_("friend_num");
        double fb = b.getPersistentData().m_128459_("friend_num");
        // A friend_num of 0 counts as no faction, so two entities with 0 are not friends through
        // this check.
        if (fa != 0 && fa == fb) return true;
        return a.m_7307_(b);
    }

    /** True while the entity stands in any active Immortal Thunder storm dome. */
    public static boolean insideStorm(LivingEntity entity) {
        for (Storm s : STORMS) {
            // Storms in other dimensions are ignored even at matching coordinates.
            if (!s.dim.equals(entity.m_9236_().m_46472_())) continue;
            // Spherical test with the same truncated 2500 bound used by the strikes.
            if (entity.m_20275_(s.x, s.y, s.z) <= (long) STORM_RADIUS * STORM_RADIUS) {
                return true;
            }
        }
        return false;
    }

    // =========================================================================
    // death: HP floors at 1 instead of dying
    // =========================================================================

    /**
     * Cancels the death and sets HP to 1 for the boss or any holder of immortal_thunder, as long
     * as they are inside a storm or it is thundering in their level.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        boolean immortalThunderBoss = entity instanceof ImmortalThunderKashimoEntity;
        if (!entity.m_21023_(ModMobEffects.IMMORTAL_THUNDER.get())
                && !immortalThunderBoss) return;
        // Either a dome in the same dimension or real thundering is enough to survive.
        if (!insideStorm(entity) && !entity.m_9236_().m_46470_()) return; // outside a storm and no thunderstorm -> die normally

        // Cancelling alone leaves HP at zero; it is set to 1 right after so the entity stays
        // alive.
        event.setCanceled(true);
        entity.m_21153_(1f);
    }

    /** Whether the entity currently has the {@code immortal_thunder} effect. */
    public static boolean hasImmortalThunder(LivingEntity entity) {
        return entity != null && entity.m_21023_(ModMobEffects.IMMORTAL_THUNDER.get());
    }

    /** True while it is thundering in the caster's level, independent of the storm dome. */
    public static boolean hasStormStrengthBonus(LivingEntity caster) {
        // Null caster gives false; checks only the level's own thundering state.
        return caster != null && caster.m_9236_().m_46470_();
    }
}
