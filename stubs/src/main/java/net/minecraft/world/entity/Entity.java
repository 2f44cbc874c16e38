// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

public class Entity extends net.minecraftforge.common.capabilities.CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
    }

    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    private float yRot, xRot;
    public float f_19859_, f_19860_;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    /** tickCount; the Mojang-named field is kept equal to it at every tick. */
    public int f_19797_;
    public int tickCount;
    public int f_19802_;
    /** invulnerableTime and hurtMarked: Mojang-named mirrors of f_19802_ / f_19864_, reconciled at each tick like tickCount. */
    public int invulnerableTime;
    public boolean f_19864_;
    public boolean hurtMarked;
    public float f_19789_;
    public boolean f_19794_;
    protected boolean f_19861_;
    public boolean f_19862_;
    public boolean f_19863_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible, noGravity, invulnerable, silent, invisible, shiftKeyDown;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    private float width, height;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.width = type != null ? type.m_20678_() : 0.6F;
        this.height = type != null ? type.m_20679_() : 1.8F;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.gatherCapabilities();
    }

    // ---- identity ----
    public int m_19879_() { return id; }
    public UUID m_20148_() { return f_19820_; }
    public UUID getUUID() { return m_20148_(); }
    public String m_20149_() { return f_19820_.toString(); }
    public String getStringUUID() { return m_20149_(); }
    public void m_20084_(UUID uuid) { this.f_19820_ = uuid; }
    public EntityType<?> m_6095_() { return type; }
    public EntityType<?> getType() { return m_6095_(); }
    public Level m_9236_() { return level; }
    public Level level() { return m_9236_(); }
    @Nullable public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    @Nullable public MinecraftServer getServer() { return m_20194_(); }
    public RandomSource m_217043_() { return f_19796_; }
    public RandomSource getRandom() { return m_217043_(); }
    public SynchedEntityData m_20088_() { return f_19804_; }
    public SynchedEntityData getEntityData() { return m_20088_(); }
    public DamageSources m_269291_() { return level.m_269111_(); }
    public DamageSources damageSources() { return m_269291_(); }

    // ---- position ----
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public Vec3 position() { return m_20182_(); }
    public BlockPos m_20183_() { return new BlockPos(m_146903_(), m_146904_(), m_146907_()); }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146904_() { return (int) Math.floor(y); }
    public int m_146907_() { return (int) Math.floor(z); }
    public int getBlockX() { return m_146903_(); }
    public int getBlockY() { return m_146904_(); }
    public int getBlockZ() { return m_146907_(); }
    public float m_20192_() { return height * 0.85F; }
    public double m_20188_() { return y + m_20192_(); }
    public double getEyeY() { return m_20188_(); }
    public final Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    public final Vec3 getEyePosition() { return m_146892_(); }
    public Vec3 m_20299_(float partialTick) {
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick + m_20192_(), f_19856_ + (z - f_19856_) * partialTick);
    }
    public Vec3 getEyePosition(float partialTick) { return m_20299_(partialTick); }
    public void m_20343_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void m_6034_(double x, double y, double z) { m_20343_(x, y, z); }
    public void setPos(double x, double y, double z) { m_6034_(x, y, z); }
    public void m_6027_(double x, double y, double z) { m_20343_(x, y, z); f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z; }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) { m_6027_(x, y, z); m_146922_(yRot); m_146926_(xRot); f_19859_ = yRot; f_19860_ = xRot; }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { m_7678_(x, y, z, yRot, xRot); }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void m_146867_() { f_19854_ = x; f_19855_ = y; f_19856_ = z; f_19859_ = yRot; f_19860_ = xRot; }

    // ---- rotation ----
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public float getYRot() { return m_146908_(); }
    public float getXRot() { return m_146909_(); }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    public void setYRot(float yRot) { m_146922_(yRot); }
    public void setXRot(float xRot) { m_146926_(xRot); }
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.m_90377_(this);
        double dx = target.f_82479_ - from.f_82479_, dy = target.f_82480_ - from.f_82480_, dz = target.f_82481_ - from.f_82481_;
        double h = Math.sqrt(dx * dx + dz * dz);
        m_146926_(wrapDegrees((float) (-(Math.atan2(dy, h) * 180.0F / (float) Math.PI))));
        m_146922_(wrapDegrees((float) (Math.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F));
        f_19859_ = m_146908_(); f_19860_ = m_146909_();
    }
    private static float wrapDegrees(float v) { float f = v % 360.0F; if (f >= 180.0F) f -= 360.0F; if (f < -180.0F) f += 360.0F; return f; }
    public Vec3 m_20154_() { return m_20252_(1.0F); }
    public Vec3 getLookAngle() { return m_20154_(); }
    /**
     * partialTick is ignored here; the game interpolates between the previous and current rotation
     * first.
     */
    public Vec3 m_20252_(float partialTick) {
        float f = xRot * ((float) Math.PI / 180F), g = -yRot * ((float) Math.PI / 180F);
        double h = Math.cos(g), i = Math.sin(g), j = Math.cos(f), k = Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    // ---- motion ----
    public Vec3 m_20184_() { return deltaMovement; }
    public Vec3 getDeltaMovement() { return m_20184_(); }
    public void m_20256_(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(Vec3 v) { m_20256_(v); }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    public void setDeltaMovement(double x, double y, double z) { m_20334_(x, y, z); }

    // ---- size and box ----
    public float m_20205_() { return width; }
    public float m_20206_() { return height; }
    public float getBbWidth() { return m_20205_(); }
    public float getBbHeight() { return m_20206_(); }
    public void m_6210_() { if (type != null) { width = type.m_20678_(); height = type.m_20679_(); } }
    /**
     * Empty here; the game runs the target's enchantment hurt effects, such as thorns, and the
     * attacker's damage effects.
     */
    public void m_19970_(LivingEntity attacker, Entity target) { }
    public AABB m_20191_() { double w = width / 2.0; return new AABB(x - w, y, z - w, x + w, y + height, z + w); }
    public AABB getBoundingBox() { return m_20191_(); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }
    public double m_20280_(Entity e) { return m_20275_(e.m_20185_(), e.m_20186_(), e.m_20189_()); }
    public double distanceToSqr(Entity e) { return m_20280_(e); }
    public double m_20275_(double x, double y, double z) { double a = this.x - x, b = this.y - y, c = this.z - z; return a * a + b * b + c * c; }

    // ---- flags ----
    public void m_20242_(boolean b) { noGravity = b; }
    public void setNoGravity(boolean b) { m_20242_(b); }
    public void m_20331_(boolean b) { invulnerable = b; }
    public void setInvulnerable(boolean b) { m_20331_(b); }
    public boolean m_20147_() { return invulnerable; }
    public void m_20225_(boolean b) { silent = b; }
    public void m_6842_(boolean b) { invisible = b; }
    public boolean m_20145_() { return invisible; }
    /** setShiftKeyDown (the server sets it from the client's sneak input) */
    public void m_20260_(boolean b) { shiftKeyDown = b; }
    public boolean m_6144_() { return shiftKeyDown; }
    public boolean isShiftKeyDown() { return m_6144_(); }
    /**
     * Crouching follows the shift key here; the game's isCrouching checks the CROUCHING pose.
     */
    public boolean m_6047_() { return shiftKeyDown; }
    public boolean isCrouching() { return m_6047_(); }
    public boolean m_5833_() { return false; }
    /** isInWater / isInLava: the fluid in the block at the entity's feet. */
    public boolean m_20069_() { return level != null && level.m_6425_(m_20183_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_); }
    /**
     * Like isInWater above, reads only the fluid in the feet block; the game uses fluid heights
     * gathered over the bounding box each tick.
     */
    public boolean m_20077_() { return level != null && level.m_6425_(m_20183_()).m_205070_(net.minecraft.tags.FluidTags.f_13132_); }
    public boolean m_20096_() { return f_19861_; }
    /**
     * No fire protection reduction here; for living entities the game first shortens the time by
     * their fire protection.
     */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }
    public void m_20095_() { remainingFireTicks = 0; }
    /**
     * Always null; this stub has no riding, where the game returns the vehicle.
     */
    @Nullable public Entity m_20202_() { return null; }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_5829_() { return false; }
    public boolean m_6097_() { return true; }

    // ---- name ----
    public void m_6593_(@Nullable Component name) { customName = name; }
    public void setCustomName(@Nullable Component name) { m_6593_(name); }
    @Nullable public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }
    public void m_20340_(boolean b) { customNameVisible = b; }
    public Component m_7755_() { return customName != null ? customName : (type != null ? type.m_20676_() : Component.m_237113_("entity")); }
    public Component m_5446_() { return m_7755_(); }
    public String m_6302_() { return m_20149_(); }
    public void m_213846_(Component message) { }
    public void sendSystemMessage(Component message) { m_213846_(message); }
    /**
     * Always white here; the game uses the team's colour when it has one.
     */
    public int m_19876_() { return 16777215; }
    public int getTeamColor() { return m_19876_(); }
    @Nullable public net.minecraft.world.scores.Team m_5647_() { return level == null ? null : level.m_6188_().m_83500_(m_6302_()); }
    public boolean m_7307_(Entity other) { return other != null && m_20031_(other.m_5647_()); }
    public boolean m_20031_(@Nullable net.minecraft.world.scores.Team team) { net.minecraft.world.scores.Team own = m_5647_(); return own != null && own.m_83536_(team); }

    // ---- tags and data ----
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    // ---- removal ----
    public void m_142687_(RemovalReason reason) { m_142467_(reason); }
    public void remove(RemovalReason reason) { m_142687_(reason); }
    public void m_142467_(RemovalReason reason) { if (removalReason == null) removalReason = reason; invalidateCaps(); }
    public void setRemoved(RemovalReason reason) { m_142467_(reason); }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void discard() { m_146870_(); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public void kill() { m_6074_(); }
    public boolean m_213877_() { return removalReason != null; }
    public boolean isRemoved() { return m_213877_(); }
    /** spawnAtLocation: drops the stack as an item entity at the entity's position; null when empty or on a client. */
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        // The drop goes straight into the level; Forge first adds it to the captured drops list
        // when capture is active.
        if (stack.m_41619_() || m_9236_().f_46443_) return null;
        ItemEntity e = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack);
        e.m_32010_(10);
        m_9236_().m_7967_(e);
        return e;
    }
    public boolean m_6084_() { return !m_213877_(); }
    public boolean isAlive() { return m_6084_(); }

    // ---- damage ----
    public boolean m_6673_(DamageSource source) { return m_213877_() || invulnerable; }
    /**
     * The invulnerability check above ignores the source; the game lets bypassing damage types and
     * creative players through and also blocks fire for fire-immune entities.
     */
    public boolean m_6469_(DamageSource source, float amount) { if (m_6673_(source)) return false; f_19864_ = true; return false; }
    public boolean hurt(DamageSource source, float amount) { return m_6469_(source, amount); }

    // ---- ticking, saving, dimensions ----
    public void m_8119_() { m_6075_(); }
    public void tick() { m_8119_(); }
    /** Values the Mojang-named mirror fields had at the last sync: a change since then was written through the Mojang name. */
    private int syncedTickCount, syncedInvulnerableTime;
    private boolean syncedHurtMarked;
    /** Host method: takes over what was written through the Mojang-named mirror fields since the last push. */
    protected void pullMojangFields() {
        if (tickCount != syncedTickCount) f_19797_ = tickCount;
        if (invulnerableTime != syncedInvulnerableTime) f_19802_ = invulnerableTime;
        if (hurtMarked != syncedHurtMarked) f_19864_ = hurtMarked;
    }
    /** Host method: copies the SRG fields into their Mojang-named mirrors. */
    protected void pushMojangFields() {
        syncedTickCount = tickCount = f_19797_;
        syncedInvulnerableTime = invulnerableTime = f_19802_;
        syncedHurtMarked = hurtMarked = f_19864_;
    }
    public void m_6075_() {
        pullMojangFields();
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z; f_19859_ = yRot; f_19860_ = xRot;
        // Burning only counts down here; the game's base tick also deals fire damage every 20
        // ticks and lets fire-immune entities burn out faster.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (f_19802_ > 0) f_19802_--;
        f_19797_++;
        pushMojangFields();
    }
    protected void m_8097_() { }
    protected void m_7378_(CompoundTag tag) { }
    protected void m_7380_(CompoundTag tag) { }
    public CompoundTag m_20240_(CompoundTag tag) {
        // Position and rotation go under X, Y, Z, YRot and XRot; the game writes Pos and Rotation
        // lists and also saves motion, fire, air and fall distance.
        tag.m_128347_("X", x); tag.m_128347_("Y", y); tag.m_128347_("Z", z);
        tag.m_128350_("YRot", yRot); tag.m_128350_("XRot", xRot);
        tag.m_128362_("UUID", f_19820_);
        tag.m_128379_("NoGravity", noGravity); tag.m_128379_("Invulnerable", invulnerable);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        if (!tags.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (String t : tags) list.add(net.minecraft.nbt.StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        this.m_7380_(tag);
        return tag;
    }
    public void m_20258_(CompoundTag tag) {
        m_20343_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
        m_146922_(tag.m_128457_("YRot")); m_146926_(tag.m_128457_("XRot"));
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        noGravity = tag.m_128471_("NoGravity"); invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128425_("Tags", 9)) {
            tags.clear();
            for (net.minecraft.nbt.Tag t : tag.m_128437_("Tags", 8)) tags.add(t.m_7916_());
        }
        this.m_7378_(tag);
    }
    public void load(CompoundTag tag) { m_20258_(tag); }
    public void m_20361_(Entity other) { CompoundTag tag = other.m_20240_(new CompoundTag()); tag.m_128473_("Dimension"); m_20258_(tag); }
    /**
     * No teleporter is passed here; Forge's one-argument form passes the destination level's
     * portal forcer.
     */
    @Nullable public Entity m_5489_(ServerLevel destination) { return changeDimension(destination, (ITeleporter) null); }
    /**
     * Forge's changeDimension: the teleporter gives the portal info and places the entity; a player moves
     * itself, any other entity is copied into the destination (restoreFrom) and the original is removed.
     * The entity leaves the old level's store and joins the new one (EntityLeave/JoinLevelEvent).
     */
    @Nullable
    public Entity changeDimension(ServerLevel destination, @Nullable ITeleporter teleporter) {
        if (!(level instanceof ServerLevel from) || m_213877_()) return null;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, destination.m_46472_()))) return null;
        ITeleporter t = teleporter != null ? teleporter : new ITeleporter() { };
        PortalInfo info = t.getPortalInfo(this, destination, d -> new PortalInfo(m_20182_(), m_20184_(), yRot, xRot));
        if (info == null) return null;
        Entity result = t.placeEntity(this, from, destination, yRot, spawnPortal -> {
            Entity e = this instanceof net.minecraft.world.entity.player.Player || type == null ? null : type.m_20615_(destination);
            if (e == null) e = this;
            else e.m_20361_(this);
            e.m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, e.m_146909_());
            e.m_20256_(info.f_77677_);
            return e;
        });
        from.removeEntity(this);
        if (result == null) return null;
        if (result == this) this.level = destination;
        else m_142467_(RemovalReason.CHANGED_DIMENSION);
        destination.m_143334_(result);
        return result;
    }
}
