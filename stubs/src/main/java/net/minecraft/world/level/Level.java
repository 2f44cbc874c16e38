// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: only the members this mod calls.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.fml.LogicalSide;

/**
 * A level: its entities (by id and UUID), block states by position (air where nothing was set),
 * block entities, game rules, time, weather, random and border.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public final boolean f_46443_;
    /** The same flag under its Mojang name. */
    public final boolean isClientSide;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    /** The same random under its Mojang name. */
    public final RandomSource random = f_46441_;
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Scoreboard scoreboard = new Scoreboard();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime, dayTime;
    protected boolean raining, thundering;
    protected Difficulty difficulty = Difficulty.NORMAL;

    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = this.isClientSide = isClientSide;
    }

    // ---- identity, server, registries ----
    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return m_46472_(); }
    @Override public boolean m_5776_() { return f_46443_; }
    @Override public MinecraftServer m_7654_() { return null; }
    public RegistryAccess m_9598_() { return RegistryAccess.INSTANCE; }
    public DamageSources m_269111_() { return damageSources; }
    public GameRules m_46469_() { return gameRules; }
    public Scoreboard m_6188_() { return scoreboard; }
    public WorldBorder m_6857_() { return worldBorder; }
    @Override public RandomSource m_213780_() { return f_46441_; }
    @Override public Difficulty m_46791_() { return difficulty; }

    // ---- time and weather ----
    @Override public long m_46467_() { return gameTime; }
    @Override public long m_46468_() { return dayTime; }
    public long getDayTime() { return m_46468_(); }
    /**
     * Both read the flags from setWeather at once; the game compares rain and thunder levels that
     * change gradually over ticks.
     */
    public boolean m_46471_() { return raining; }
    public boolean m_46470_() { return raining && thundering; }
    /** Host method: the weather flags. */
    public void setWeather(boolean raining, boolean thundering) { this.raining = raining; this.thundering = thundering; }

    /** Host method: one game tick: time advances, block entities tick, then every entity not removed ticks. */
    public void tick() {
        LogicalSide side = f_46443_ ? LogicalSide.CLIENT : LogicalSide.SERVER;
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(side, TickEvent.Phase.START, this, () -> true));
        gameTime++;
        if (gameRules.m_46207_(GameRules.f_46140_)) dayTime++;
        // Block entities tick before entities here; the game's server level ticks entities first.
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.m_58901_() || !(be.m_58900_().m_60734_() instanceof EntityBlock eb)) continue;
            tickBlockEntity(eb, be);
        }
        // Passengers tick directly here; the game skips them in this loop and ticks them through
        // their vehicle.
        for (Entity e : entities()) if (!e.m_213877_()) e.m_8119_();
        entities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(side, TickEvent.Phase.END, this, () -> true));
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock eb, T be) {
        BlockEntityTicker<T> ticker = eb.m_142354_(this, be.m_58900_(), (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.m_58903_());
        if (ticker != null) ticker.m_155252_(this, be.m_58899_(), be.m_58900_(), be);
    }

    // ---- entities ----
    /** addFreshEntity: false when the entity is removed or already in the level. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_()) return false;
        synchronized (entitiesById) {
            Entity same = entitiesByUuid.get(entity.m_20148_());
            if (same != null && !same.m_213877_()) return false;
        }
        if (!onEntityJoin(entity)) return false;
        synchronized (entitiesById) {
            entitiesById.put(entity.m_19879_(), entity);
            entitiesByUuid.put(entity.m_20148_(), entity);
        }
        return true;
    }
    public boolean addFreshEntity(Entity entity) { return m_7967_(entity); }

    /** Before an entity is added: posts Forge's EntityJoinLevelEvent; a canceled event keeps it out. */
    protected boolean onEntityJoin(Entity entity) {
        return !MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
    }

    /** Host method: takes the entity out of this level's storage and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        boolean had;
        synchronized (entitiesById) {
            had = entitiesById.remove(entity.m_19879_(), entity);
            entitiesByUuid.remove(entity.m_20148_(), entity);
        }
        if (had) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Host method: the entities of this level not removed, in order of addition. */
    public List<Entity> entities() {
        List<Entity> out = new ArrayList<>();
        List<Entity> gone = new ArrayList<>();
        synchronized (entitiesById) {
            for (Iterator<Entity> it = entitiesById.values().iterator(); it.hasNext(); ) {
                Entity e = it.next();
                if (e.m_213877_()) {
                    it.remove();
                    entitiesByUuid.remove(e.m_20148_(), e);
                    gone.add(e);
                } else out.add(e);
            }
        }
        for (Entity e : gone) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        return out;
    }

    /** getEntity(int id) */
    public Entity m_6815_(int id) {
        synchronized (entitiesById) {
            Entity e = entitiesById.get(id);
            return e == null || e.m_213877_() ? null : e;
        }
    }
    /** Host lookup by UUID (ServerLevel.getEntity(UUID) answers from it). */
    protected Entity entityByUuid(UUID id) {
        synchronized (entitiesById) {
            Entity e = id == null ? null : entitiesByUuid.get(id);
            return e == null || e.m_213877_() ? null : e;
        }
    }

    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter == null || filter.test(t)) out.add(t);
            }
        }
        return out;
    }
    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities()) {
            if (e != except && e.m_20191_().m_82381_(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }
    @Override public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    // ---- blocks ----
    private static long key(BlockPos pos) { return pos.m_121878_(); }
    public boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }
    /**
     * Every dimension here spans heights -64 to 319; the game takes the range from the dimension
     * type, and the nether and end span 0 to 255.
     */
    @Override public int m_141937_() { return -64; }
    @Override public int m_151558_() { return 320; }

    @Override public BlockState m_8055_(BlockPos pos) {
        synchronized (blocks) {
            BlockState s = blocks.get(key(pos));
            // Positions outside the build height give plain air here, where the game gives void
            // air.
            return s != null ? s : Blocks.f_50016_.m_49966_();
        }
    }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    @Override public BlockEntity m_7702_(BlockPos pos) {
        synchronized (blocks) { return blockEntities.get(key(pos)); }
    }

    /**
     * The flags are ignored: no neighbour or shape updates, client notices, onPlace or onRemove
     * calls happen, which the game drives by these bits.
     */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        long k = key(pos);
        synchronized (blocks) {
            BlockState old = m_8055_(pos);
            if (old == state) return false;
            if (state.m_60795_()) blocks.remove(k); else blocks.put(k, state);
            BlockEntity be = blockEntities.get(k);
            if (be != null && old.m_60734_() != state.m_60734_()) {
                be.m_7651_();
                blockEntities.remove(k);
                be = null;
            }
            if (state.m_60734_() instanceof EntityBlock eb) {
                if (be == null) {
                    be = eb.m_142194_(pos.m_7949_(), state);
                    if (be != null) {
                        be.m_142339_(this);
                        blockEntities.put(k, be);
                    }
                } else be.m_155250_(state);
            }
        }
        return true;
    }
    /**
     * Always air here; the game sets the position's fluid as its block, so a waterlogged block
     * leaves water.
     */
    @Override public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }
    @Override public boolean m_46961_(BlockPos pos, boolean drop) {
        if (m_8055_(pos).m_60795_()) return false;
        // Nothing drops whatever the flag, and air replaces the block; the game drops resources
        // when asked, plays the break effect and leaves the fluid's block.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
    public boolean m_46805_(BlockPos pos) { return !m_151570_(pos); }
    /** getChunk(chunkX, chunkZ) */
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int chunkX, int chunkZ) { return new net.minecraft.world.level.chunk.LevelChunk(this, chunkX, chunkZ); }

    @Override public int m_6924_(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (type.m_64299_().test(m_8055_(p.m_122178_(x, y, z)))) return y + 1;
        }
        return m_141937_();
    }

    /** clip: walks the block cells along the ray and answers the first one the context stops at. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45693_(), to = ctx.m_45702_();
        Vec3 d = to.m_82546_(from);
        if (from.equals(to)) return BlockHitResult.m_82426_(to, Direction.m_122372_(d.x, d.y, d.z).m_122424_(), BlockPos.m_274446_(to));
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = d.x > 0 ? 1 : d.x < 0 ? -1 : 0, sy = d.y > 0 ? 1 : d.y < 0 ? -1 : 0, sz = d.z > 0 ? 1 : d.z < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.x), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.y), tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.z);
        double tmx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? (x + 1 - from.x) : (from.x - x));
        double tmy = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? (y + 1 - from.y) : (from.y - y));
        double tmz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? (z + 1 - from.z) : (from.z - z));
        Direction face = Direction.m_122372_(d.x, d.y, d.z).m_122424_();
        double t = 0.0;
        for (int guard = 0; guard < 10000; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_8055_(pos);
            if (ctx.blockStops(state) || ctx.fluidStops(state.m_60819_())) {
                // The hit point is where the ray enters the cell, and inside is true only for the
                // starting cell; the game clips the block and fluid shapes for both.
                return new BlockHitResult(from.m_82549_(d.m_82490_(t)), face, pos, guard == 0);
            }
            if (x == ex && y == ey && z == ez) break;
            if (tmx <= tmy && tmx <= tmz) {
                if (tmx > 1.0) break;
                t = tmx; tmx += tdx; x += sx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (tmy <= tmz) {
                if (tmy > 1.0) break;
                t = tmy; tmy += tdy; y += sy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                if (tmz > 1.0) break;
                t = tmz; tmz += tdz; z += sz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        // This miss faces along the ray; the game's miss faces the nearest direction of from minus
        // to.
        return BlockHitResult.m_82426_(to, Direction.m_122372_(d.x, d.y, d.z), BlockPos.m_274446_(to));
    }
    public BlockHitResult clip(ClipContext ctx) { return m_45547_(ctx); }

    // ---- explosions, sounds, particles (nothing is simulated or drawn) ----
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return m_255391_(source, x, y, z, radius, false, interaction);
    }
    public Explosion m_255391_(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // Every interaction but NONE gives DESTROY here; the game picks DESTROY or
        // DESTROY_WITH_DECAY from decay game rules and keeps blocks for MOB when mobGriefing is
        // off.
        return new Explosion(this, source, x, y, z, radius, fire, interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
    }
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]"; }
}
