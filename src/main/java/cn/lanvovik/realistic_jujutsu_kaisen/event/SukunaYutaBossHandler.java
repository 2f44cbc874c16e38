/*
 * Runs the boss on the server. On each living tick of a non-clone SukunaYutaUnstableEntity, it
 * updates the boss bar and finishes off nearby entities, but only while
 * SukunaYutaRule.isStrengthened holds for its level. A spawn intro, armed once by
 * onEntityJoinLevel through persistent-data keys, advances on every living tick regardless of that
 * rule. Boss bars live in BOSS_BARS keyed by entity UUID. They are created lazily on the first
 * qualifying tick and torn down on death, on leaving the level, or through forgetBossBar, which
 * also suppresses the UUID so later ticks do not recreate the bar. Delayed summons queued by
 * scheduleTearSummon count down at each server tick end, message the summoning player as the
 * seconds change, and then spawn the boss at the queued position.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * All state is static, so the bar map, the suppression set and the summon queue are shared by
 * every level and every boss on the server.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SukunaYutaBossHandler {

    public static final String BOSS_NAME = "两面宿傩´乙骨忧太";

    /** boss entity UUID -> boss event */
    private static final Map<UUID, ServerBossEvent> BOSS_BARS = new ConcurrentHashMap<>();

    /** Bosses whose boss bar stays hidden while they are still alive. */
    private static final Set<UUID> BOSS_BAR_SUPPRESSED = ConcurrentHashMap.newKeySet();

    /** Scheduled yuta tear summon tasks. */
    private static final List<TearSummon> TEAR_SUMMONS = new ArrayList<>();
    /**
     * Added to the target level's game time in scheduleTearSummon. With the countdown dividing by
     * 20, the first message sent reads 5.
     */
    private static final int TEAR_DELAY_TICKS = 100; // 5 seconds

    /**
     * Compared against the value of m_20280_ using its square (40,000), so players within 200
     * blocks are added to the bar and the rest of the level's players are removed.
     */
    private static final double BOSS_BAR_RADIUS = 200.0;
    /**
     * The counter draws frames for t = 0 to 119. The first tick that reads 120 ends spawning and
     * fires the final burst, and does so only once.
     */
    private static final int SPAWN_ANIM_TICKS = 120;
    /**
     * Set once when the boss is first added fresh. It both blocks re-arming in onEntityJoinLevel
     * and gates tickSpawnAnimation, so the intro never restarts.
     */
    private static final String SPAWN_ANIM_PLAYED_KEY = "rjjk_sukuna_spawn_anim_played";
    /**
     * The frame counter is kept in persistent data next to the played flag, so a boss reloaded
     * mid-intro picks up from its stored count.
     */
    private static final String SPAWN_ANIM_TICK_KEY = "rjjk_sukuna_spawn_anim_tick";

    // ----------------------------------------------------------------
    //  Event hooks
    // ----------------------------------------------------------------

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Returns when the level's f_46443_ flag is set; the same check opens onLivingDeath and
        // onEntityLeaveLevel.
        if (event.getEntity().m_9236_().f_46443_) return;

        if (event.getEntity() instanceof SukunaYutaUnstableEntity sukuna) {
            // Clones never get a bar, and neither the bar nor the executions run unless
            // SukunaYutaRule reports the level as strengthened; a spawn intro that began always
            // plays to its end.
            if (!sukuna.isClone() && sukuna.m_6084_() && SukunaYutaRule.isStrengthened(event.getEntity().m_9236_())) {
                tickBossBar(sukuna);
                executeNearbyUndead(sukuna);
            }
            tickSpawnAnimation(sukuna);
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Entities loaded from disk are skipped, so only freshly added bosses get armed here; a
        // reloaded boss that already holds the flag still continues in onLivingTick.
        if (event.getLevel().f_46443_ || event.loadedFromDisk()) return;

        if (event.getEntity() instanceof SukunaYutaUnstableEntity sukuna) {
            // The played flag makes arming a one-time step per entity, even if the same entity
            // raises a later join event.
            if (sukuna.getPersistentData().m_128471_(SPAWN_ANIM_PLAYED_KEY)) return;
            sukuna.getPersistentData().m_128379_(SPAWN_ANIM_PLAYED_KEY, true);
            sukuna.getPersistentData().m_128405_(SPAWN_ANIM_TICK_KEY, 0);
            // setSpawning(true) is cleared only by tickSpawnAnimation once the counter reaches
            // SPAWN_ANIM_TICKS.
            sukuna.setSpawning(true);
        }
    }

    /** Finishes off nearby living entities left with no health, sparing the boss's friends. */
    private static void executeNearbyUndead(SukunaYutaUnstableEntity sukuna) {
        if (!(sukuna.m_9236_() instanceof ServerLevel sl)) return;
        double r = 100.0;
        // Gathers what m_6249_ returns for the boss's m_20191_ box widened by r through m_82400_.
        // The predicate admits only LivingEntity, which the cast below relies on.
        for (Entity e : sl.m_6249_(sukuna, sukuna.m_20191_().m_82400_(r),
                entity -> entity instanceof LivingEntity)) {
            // Other bosses, clones included, are never executed.
            if (e == sukuna || e instanceof SukunaYutaUnstableEntity) continue;
            LivingEntity le = (LivingEntity) e;
            // friend_num is read as a double. A value of 0 means the boss has no group, and then
            // nobody is spared on that ground.
            double myFriend = sukuna.getPersistentData().m_128459_("friend_num");
            // An entity is spared if it shares the boss's nonzero friend_num, or if both m_21223_
            // and m_21233_ are positive. For example, an entity with m_21223_ 0 and m_21233_ 20 is
            // killed, while one with 5 and 20 is spared.
            if ((myFriend != 0 && le.getPersistentData().m_128459_("friend_num") == myFriend)
                    || (le.m_21223_() > 0.0F && le.m_21233_() > 0.0F)) continue;
            le.m_6074_();
            // m_146870_ follows only when m_213877_ still reports false after m_6074_, so an
            // entity that m_6074_ already took out is not handled twice.
            if (!le.m_213877_()) le.m_146870_();
        }
    }
    /**
     * Each living tick reads the counter, stores it plus one, and draws that frame from progress =
     * (t+1)/120 and theta = progress·2π. For example, t = 59 gives progress 0.5 and theta π, so
     * every ring has turned a fixed share of its sweep.
     */
    private static void tickSpawnAnimation(SukunaYutaUnstableEntity sukuna) {
        if (!(sukuna.m_9236_() instanceof ServerLevel sl)) return;
        // A boss that onEntityJoinLevel never armed draws nothing here.
        if (!sukuna.getPersistentData().m_128471_(SPAWN_ANIM_PLAYED_KEY)) return;

        int t = sukuna.getPersistentData().m_128451_(SPAWN_ANIM_TICK_KEY);
        // Once the counter reaches 120, every later tick returns here. The isSpawning check makes
        // the reset and the final burst happen only on the first such tick.
        if (t >= SPAWN_ANIM_TICKS) {
            if (sukuna.isSpawning()) {
                sukuna.setSpawning(false);
                finalSpawnExplosion(sl, sukuna);
            }
            return;
        }
        // The count is written back before drawing, so it reaches 120 after exactly 120 drawn
        // frames.
        sukuna.getPersistentData().m_128405_(SPAWN_ANIM_TICK_KEY, t + 1);

        float progress = (t + 1) / (float) SPAWN_ANIM_TICKS;
        double cx = sukuna.m_20185_(), cy = sukuna.m_20186_(), cz = sukuna.m_20189_();
        double theta = progress * Math.PI * 2.0;

        // The sound plays on the very first frame only.
        if (t == 0) {
            sl.m_6263_(null, cx, cy, cz, SoundEvents.f_11705_,
                    SoundSource.HOSTILE, 2.0F, 1.0F);
        }

        // Pentagram on the ground plus a rising ring around it
        drawPentagram(sl, cx, cz, cy, 2.6, theta);
        // 36 points spaced π/18 (10°) apart on radius 2.6. They turn at 1.5× theta, one and a half
        // turns over the intro, and rise from cy+0.4 to cy+2.6.
        for (int i = 0; i < 36; i++) {
            double ang = theta * 1.5 + i * Math.PI / 18.0;
            double fx = cx + Math.cos(ang) * 2.6;
            double fz = cz + Math.sin(ang) * 2.6;
            double fy = cy + 0.4 + progress * 2.2;
            sl.m_8767_(ParticleTypes.f_123744_, fx, fy, fz, 1, 0, 0.12, 0, 0.0);
        }

        // Counter-rotating ring around him
        for (int i = 0; i < 24; i++) {
            // 24 points spaced π/12 (15°) apart on radius 4. They turn the opposite way at 1.2×
            // theta and rise from cy+0.9 to cy+2.5.
            double ang = -theta * 1.2 + i * Math.PI / 12.0;
            double fx = cx + Math.cos(ang) * 4.0;
            double fz = cz + Math.sin(ang) * 4.0;
            double fy = cy + 0.9 + progress * 1.6;
            sl.m_8767_(ParticleTypes.f_123744_, fx, fy, fz, 1, 0, 0.15, 0, 0.0);
        }

        // Outer ring
        for (int i = 0; i < 16; i++) {
            // 16 points spaced π/8 (22.5°) apart on radius 5.4. They turn at theta's own rate and
            // rise from cy+1.4 to cy+2.4.
            double ang = theta + i * Math.PI / 8.0;
            double fx = cx + Math.cos(ang) * 5.4;
            double fz = cz + Math.sin(ang) * 5.4;
            double fy = cy + 1.4 + progress * 1.0;
            sl.m_8767_(ParticleTypes.f_123744_, fx, fy, fz, 1, 0, 0.18, 0, 0.0);
        }

        // Column of particles beneath him
        sl.m_8767_(ParticleTypes.f_123744_, cx, cy + 0.2, cz, 6,
                0.15, 0.6, 0.15, 0.0);
        drawWhirlwind(sl, cx, cy, cz, progress, theta);

        // Mix of crimson / pink dust
        if (t % 4 == 0) {
            // On every fourth frame (t = 0, 4, … 116), the level random picks one of the two
            // colours, giving 30 dust bursts over the intro.
            boolean red = sl.f_46441_.m_188499_();
            Vector3f col = red ? new Vector3f(1.0F, 0.1F, 0.1F)
                               : new Vector3f(0.95F, 0.45F, 0.8F);
            sl.m_8767_(new DustParticleOptions(col, 1.4F), cx, cy + 0.5, cz, 3,
                    0.6, 0.8, 0.6, 0.0);
        }
    }

    /** Vertical double-spiral whirlwind around the boss. */
    private static void drawWhirlwind(ServerLevel sl, double cx, double cy, double cz,
                                      float progress, double theta) {
        // Ten layers sit from cy+0.3 upward. Adding progress to the layer index lifts each layer
        // by up to 0.9, so layer 9 at progress 1 sits at cy+0.3+9 = cy+9.3. Each layer is offset
        // π/5 (36°) from the last, and its two strands turn in opposite directions.
        for (int r = 0; r < 10; r++) {
            double h = cy + 0.3 + (r + progress) / 10.0 * 9.0;
            double a1 = theta * 2.0 + r * (Math.PI / 5.0);
            double a2 = -theta * 1.8 - r * (Math.PI / 5.0);
            // The radius cycles 1.8, 2.4, 3.0 with r % 3, and the second strand uses 70% of it.
            double rr = 1.8 + (r % 3) * 0.6;
            double sx1 = cx + Math.cos(a1) * rr;
            double sz1 = cz + Math.sin(a1) * rr;
            double sx2 = cx + Math.cos(a2) * rr * 0.7;
            double sz2 = cz + Math.sin(a2) * rr * 0.7;
            sl.m_8767_(ParticleTypes.f_123744_, sx1, h, sz1, 1, 0, 0.25, 0, 0.0);
            sl.m_8767_(ParticleTypes.f_123762_, sx2, h, sz2, 1, 0, 0.35, 0, 0.0);
        }
    }

    /** Huge burst spreading 50 blocks around him at spawn end. */
    private static void finalSpawnExplosion(ServerLevel sl, SukunaYutaUnstableEntity sukuna) {
        // The centre sits half a block above m_20186_.
        double cx = sukuna.m_20185_(), cy = sukuna.m_20186_() + 0.5, cz = sukuna.m_20189_();
        // The player list is taken once and reused by both loops below.
        List<ServerPlayer> players = sl.m_6907_();

        sl.m_6263_(null, cx, cy, cz, SoundEvents.f_11913_,
                SoundSource.HOSTILE, 3.0F, 1.0F);
        sl.m_8767_(ParticleTypes.f_123812_, cx, cy, cz, 1, 0, 0, 0, 0);
        sl.m_8767_(ParticleTypes.f_123756_, cx, cy, cz, 80,
                1.5, 2.0, 1.5, 0.6);

        // 160 random points on a sphere of radius 50, sent with long-distance rendering
        int rays = 160;
        for (int i = 0; i < rays; i++) {
            // Points are spread evenly over the sphere: a uniform cosA in [-1, 1] sets the height
            // and sinA the horizontal radius. For example, cosA = 0.6 gives sinA = 0.8, a point 30
            // blocks up and 40 out.
            double phi = sl.f_46441_.m_188500_() * Math.PI * 2.0;
            // Full 360° horizontal + vertical coverage
            double cosA = sl.f_46441_.m_188500_() * 2.0 - 1.0; // -1 to 1
            // Math.max keeps a rounding-negative value out of the square root.
            double sinA = Math.sqrt(Math.max(0.0, 1.0 - cosA * cosA));
            double dist = 50.0;
            double fx = cx + Math.cos(phi) * sinA * dist;
            double fy = cy + cosA * dist;
            double fz = cz + Math.sin(phi) * sinA * dist;
            // Each point goes to every player in the level separately with the flag set to true,
            // so the 160 points mean 160 sends per player.
            for (ServerPlayer sp : players) {
                sl.m_8624_(sp, ParticleTypes.f_123744_, true,
                        fx, fy, fz, 1, 0, 0, 0, 0.0);
            }
        }

        // Also a few points scattered along the ground
        for (int i = 0; i < 60; i++) {
            // 60 points are placed at a random angle and a distance of 5 up to 50 blocks, all at
            // height cy.
            double ang = sl.f_46441_.m_188500_() * Math.PI * 2.0;
            double d = 5.0 + sl.f_46441_.m_188500_() * 45.0;
            double fx = cx + Math.cos(ang) * d;
            double fz = cz + Math.sin(ang) * d;
            for (ServerPlayer sp : players) {
                sl.m_8624_(sp, ParticleTypes.f_123744_, true,
                        fx, cy, fz, 1, 0, 0.3, 0, 0.0);
            }
        }
    }

    /** Draw a 5-pointed pentagram on a horizontal plane using particles. */
    private static void drawPentagram(ServerLevel sl, double cx, double cz,
                                      double cornerY, double radius, double theta) {
        double[][] pts = new double[5][2];
        for (int i = 0; i < 5; i++) {
            // The corners are 72° apart. The −π/2 shift puts corner 0 at angle −π/2 when theta is
            // 0, and the whole star turns with theta.
            double a = theta + i * (Math.PI * 2.0 / 5.0) - Math.PI / 2.0;
            pts[i][0] = cx + Math.cos(a) * radius;
            pts[i][1] = cz + Math.sin(a) * radius;
        }
        // Connect in star order 0-2-4-1-3-0
        int[] order = {0, 2, 4, 1, 3, 0};
        // Five edges, each sampled at fractions 0, 1/6 … 5/6. Each edge's end is the next edge's
        // start, so corners are drawn once and each frame emits 30 particles 0.08 above cornerY.
        for (int e = 0; e < order.length - 1; e++) {
            double x0 = pts[order[e]][0], z0 = pts[order[e]][1];
            double x1 = pts[order[e + 1]][0], z1 = pts[order[e + 1]][1];
            int steps = 6;
            for (int s = 0; s < steps; s++) {
                double f = (double) s / steps;
                double px = x0 + (x1 - x0) * f;
                double pz = z0 + (z1 - z0) * f;
                sl.m_8767_(ParticleTypes.f_123744_, px, cornerY + 0.08, pz,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Filtering to the END phase means the queue is walked once per server tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        tickTearSummons();
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        if (event.getEntity() instanceof SukunaYutaUnstableEntity sukuna) {
            // Clones never get a bar in tickBossBar, so only the real boss needs one removed.
            if (!sukuna.isClone()) {
                removeBossBar(sukuna);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        if (event.getEntity() instanceof SukunaYutaUnstableEntity sukuna) {
            // Death and leaving the level both remove the bar; whichever comes second finds no
            // entry and does nothing.
            if (!sukuna.isClone()) {
                removeBossBar(sukuna);
            }
        }
    }

    private static void removeBossBar(SukunaYutaUnstableEntity sukuna) {
        // Drops the map entry and calls m_7706_ on the bar. With no entry nothing happens, so
        // repeated calls do no harm.
        ServerBossEvent ev = BOSS_BARS.remove(sukuna.m_20148_());
        if (ev != null) ev.m_7706_();
    }

    public static void forgetBossBar(UUID uuid) {
        // Unlike removeBossBar, this also marks the UUID as suppressed, so later tickBossBar calls
        // remove the bar instead of recreating it. Nothing in this class ever removes a UUID from
        // the set.
        BOSS_BAR_SUPPRESSED.add(uuid);
        ServerBossEvent ev = BOSS_BARS.remove(uuid);
        if (ev != null) ev.m_7706_();
    }

    public static void dropYutaTear(LivingEntity slain) {
        // Outside a ServerLevel nothing drops; otherwise one YUTA_TEAR item is added at the slain
        // entity's position.
        if (!(slain.m_9236_() instanceof ServerLevel sl)) return;
        Vec3 pos = slain.m_20182_();
        ItemEntity tear = new ItemEntity(sl, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                new ItemStack(ModItems.YUTA_TEAR.get()));
        tear.m_32060_();
        sl.m_7967_(tear);
    }

    // ----------------------------------------------------------------
    //  BossBar handling
    // ----------------------------------------------------------------

    private static void tickBossBar(SukunaYutaUnstableEntity sukuna) {
        if (!(sukuna.m_9236_() instanceof ServerLevel sl)) return;

        // Either condition removes any bar and returns before computeIfAbsent can build a fresh
        // one.
        if (sukuna.m_213877_() || BOSS_BAR_SUPPRESSED.contains(sukuna.m_20148_())) {
            removeBossBar(sukuna);
            return;
        }

        // The bar is built on the first qualifying tick and reused afterwards, one per boss UUID.
        ServerBossEvent ev = BOSS_BARS.computeIfAbsent(sukuna.m_20148_(),
                u -> createBossEvent());

        // The ratio is m_21223_ over m_21233_, clamped to 0..1, and a non-positive maximum gives 0
        // instead of dividing by zero. For example, 150 of 300 shows the bar half full.
        float ratio = sukuna.m_21233_() > 0
                ? sukuna.m_21223_() / sukuna.m_21233_() : 0.0F;
        ev.m_142711_(Mth.m_14036_(ratio, 0.0F, 1.0F));

        // Membership is rechecked every tick, so players crossing the 200-block line join or leave
        // the bar as they move.
        for (ServerPlayer player : sl.m_6907_()) {
            if (sukuna.m_20280_(player) <= BOSS_BAR_RADIUS * BOSS_BAR_RADIUS) {
                ev.m_6543_(player);
            } else {
                ev.m_6539_(player);
            }
        }
    }

    private static ServerBossEvent createBossEvent() {
        // The title is two literal parts joined together, styled 0xFF4040 and 0xFF9AD5.
        Component name = Component.m_237113_("两面宿傩")
                .m_130948_(Style.f_131099_.m_178520_(0xFF4040))
                .m_7220_(Component.m_237113_("´乙骨忧太")
                        .m_130948_(Style.f_131099_.m_178520_(0xFF9AD5)));
        return new ServerBossEvent(name,
                BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.PROGRESS);
    }

    // ----------------------------------------------------------------
    //  Tear summon scheduling
    // ----------------------------------------------------------------

    public static void scheduleTearSummon(ServerLevel level, BlockPos pos, UUID playerUuid) {
        // The fire time is measured in the target level's game time. lastSentSecond starts at -1,
        // which no real countdown value equals, so the first tick always sends a message.
        long fire = level.m_46467_() + TEAR_DELAY_TICKS;
        // Locked on the list's monitor, as tickTearSummons also does.
        synchronized (TEAR_SUMMONS) {
            TEAR_SUMMONS.add(new TearSummon(level, pos, playerUuid, fire, -1));
        }
    }

    private static void tickTearSummons() {
        synchronized (TEAR_SUMMONS) {
            Iterator<TearSummon> it = TEAR_SUMMONS.iterator();
            while (it.hasNext()) {
                TearSummon ts = it.next();
                // Entries with no level, or whose level has f_46443_ set, are dropped without
                // firing.
                if (ts.level == null || ts.level.f_46443_) {
                    it.remove();
                    continue;
                }
                // Each entry uses its own level's clock, so summons in different levels count down
                // independently.
                long now = ts.level.m_46467_();
                if (now >= ts.fireGameTime) {
                    doTearSummon(ts);
                    it.remove();
                } else {
                    // The seconds left are rounded up: 100 or 81 ticks give 5, and 80 ticks give
                    // 4. A message goes out only when this whole-second figure changes.
                    int remaining = (int) Math.ceil((ts.fireGameTime - now) / 20.0);
                    if (remaining != ts.lastSentSecond) {
                        ts.lastSentSecond = remaining;
                        sendCountdown(ts, remaining);
                    }
                }
            }
        }
    }

    private static void sendCountdown(TearSummon ts, int remaining) {
        net.minecraft.server.MinecraftServer server = ts.level.m_7654_();
        // If m_7654_ or the UUID lookup gives null, only the message is skipped; the countdown and
        // the summon still go ahead.
        ServerPlayer player = server != null
                ? server.m_6846_().m_11259_(ts.playerUuid) : null;
        if (player == null) return;
        player.m_5661_(Component.m_237113_(
                "§c两面宿傩´乙骨忧 将会在§f" + remaining + "§c秒之后降临"), true);
    }

    private static void doTearSummon(TearSummon ts) {
        ServerLevel sl = ts.level;
        // m_6325_ gets chunk coordinates, pos >> 4, before the entity is placed. For example, x =
        // 37 gives 2 and x = -1 gives -1.
        sl.m_6325_(ts.pos.m_123341_() >> 4, ts.pos.m_123343_() >> 4);
        SukunaYutaUnstableEntity sukuna = new SukunaYutaUnstableEntity(
                ModEntities.SUKUNA_YUTA_UNSTABLE.get(), sl);
        // The boss is centred on the block with +0.5 on x and z, and both angle arguments are 0.
        sukuna.m_7678_(ts.pos.m_123341_() + 0.5, ts.pos.m_123342_(), ts.pos.m_123343_() + 0.5, 0.0F, 0.0F);
        sl.m_7967_(sukuna);

        // Thirty dust particles, each randomly red or pink, at a random height from 0.5 up to 1.5
        // above the block.
        for (int i = 0; i < 30; i++) {
            boolean red = sl.f_46441_.m_188499_();
            Vector3f col = red ? new Vector3f(1.0F, 0.1F, 0.1F) : new Vector3f(0.95F, 0.45F, 0.8F);
            sl.m_8767_(
                    new DustParticleOptions(col, 1.5F),
                    ts.pos.m_123341_() + 0.5,
                    ts.pos.m_123342_() + 0.5 + sl.f_46441_.m_188500_(),
                    ts.pos.m_123343_() + 0.5,
                    1,
                    sl.f_46441_.m_188583_() * 0.5,
                    0.3,
                    sl.f_46441_.m_188583_() * 0.5,
                    0.01
            );
        }
    }

    /**
     * Only lastSentSecond changes after construction, and tickTearSummons updates it while holding
     * the list lock.
     */
    private static final class TearSummon {
        final ServerLevel level;
        final BlockPos pos;
        final UUID playerUuid;
        final long fireGameTime;
        int lastSentSecond;

        TearSummon(ServerLevel level, BlockPos pos, UUID playerUuid,
                   long fireGameTime, int lastSentSecond) {
            this.level = level;
            this.pos = pos;
            this.playerUuid = playerUuid;
            this.fireGameTime = fireGameTime;
            this.lastSentSecond = lastSentSecond;
        }
    }
}
