/*
 * Keeps a hollow sphere of curtain barrier blocks around a stored centre, as a stationary,
 * invulnerable entity that lasts up to its lifetime. Centre, radius, owner and repair progress all
 * live in the entity's persistent data tag, which must hold a positive radius before anything
 * beyond the owner check happens. On the server each tick first checks the owner's curtain flag,
 * then pins the entity to the centre, repairs one horizontal slice of the shell every second tick
 * through repairLayer, calls the mob spawner procedure every twentieth tick when a game rule
 * allows it, and finally discards the entity once its age reaches the lifetime.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;

import java.util.UUID;

import net.mcreator.jujutsucrafts.procedures.MobSpawnerProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class CurtainVeilEntity extends Entity {

    /**
     * Persistent-data keys for the sphere centre and radius, read each tick as doubles; a missing
     * radius reads as zero and leaves the veil idle.
     */
    public static final String NBT_CX = "xPosVeil";
    public static final String NBT_CY = "yPosVeil";
    public static final String NBT_CZ = "zPosVeil";
    public static final String NBT_RADIUS = "VeilRadius";

    /**
     * Key holding the next slice offset for repairLayer, kept between ticks so repair resumes
     * where it stopped.
     */
    private static final String NBT_LAYER = "rjjk_veil_layer";
    /**
     * 12000 ticks, ten minutes at the standard 20 ticks per second, compared against the entity's
     * age.
     */
    private static final int LIFETIME = 20 * 60 * 10;

    public CurtainVeilEntity(EntityType<? extends CurtainVeilEntity> type, Level world) {
        super(type, world);
        // No physics, no gravity and invulnerability mean nothing moves or harms the veil between
        // the position resets in the tick.
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return; // Server authoritative
        }

        CompoundTag data = this.getPersistentData();
        if (m_9236_() instanceof ServerLevel sl && sl.m_7654_() != null) {
            String ownerUuidStr = data.m_128461_("OWNER_UUID");
            if (!ownerUuidStr.isEmpty()) {
                ServerPlayer owner = null;
                try {
                    // A malformed UUID string is swallowed and leaves owner null; an offline owner
                    // also gives null, and in both cases the veil keeps running.
                    owner = sl.m_7654_().m_6846_().m_11259_(UUID.fromString(ownerUuidStr));
                } catch (IllegalArgumentException ignored) {
                }
                if (owner != null) {
                    // If the player has a flag false => despawn
                    var ownerData = owner.getPersistentData();
                    // Only an explicitly stored false despawns the veil; an owner without the key
                    // counts as still active.
                    if (ownerData.m_128441_("rjjk_curtain_active") && !ownerData.m_128471_("rjjk_curtain_active")) {
                        this.m_146870_();
                        return;
                    }
                }
            }
        }

        double cx = data.m_128459_(NBT_CX);
        double cy = data.m_128459_(NBT_CY);
        double cz = data.m_128459_(NBT_CZ);
        double radius = data.m_128459_(NBT_RADIUS);
        // Everything below, including the lifetime check, runs only for a positive radius.
        if (radius <= 0) return;

        // Freeze entity in place (pure veil, no movement)
        this.m_20256_(Vec3.f_82478_);
        // Resets the position only when it has drifted from the stored centre.
        if (this.m_20185_() != cx || this.m_20186_() != cy || this.m_20189_() != cz) {
            this.m_6034_(cx, cy, cz);
        }

        // Incremental spherical shell repair every 2 ticks, one layer at a time.
        if (this.f_19797_ % 2 == 0 && this.m_9236_() instanceof ServerLevel sl) {
            repairLayer(sl, cx, cy, cz, radius);
        }

        // Mob spawner every 20 ticks
        if (this.f_19797_ % 20 == 0 && this.m_9236_() instanceof ServerLevel
                && this.m_9236_().m_46469_().m_46207_(GameRules.f_46134_)) {
            MobSpawnerProcedure.execute(this.m_9236_(), cx, cy, cz, radius);
        }

        if (this.f_19797_ >= LIFETIME) {
            this.m_146870_();
        }
    }

    private void repairLayer(ServerLevel level, double cx, double cy, double cz, double radius) {
        CompoundTag data = this.getPersistentData();
        // Example: radius 5 gives r 5, outer 25 and inner 16, so slice 0 fills cells such as
        // (4,0), (3,3) and (5,0) but skips (3,2) at 13; slices cycle through -5..5, eleven of
        // them, so a full pass takes 22 ticks.
        int r = (int) Math.ceil(radius);
        int layer = data.m_128451_(NBT_LAYER);
        // A missing key reads as 0, so a fresh veil starts at the middle slice; a value outside
        // -r..r, for example after the radius shrank, restarts at the bottom.
        if (layer < -r || layer > r) layer = -r;

        double outer = radius * radius;
        double inner = (radius - 1) * (radius - 1);
        int bx = (int) Math.floor(cx);
        int by = (int) Math.floor(cy);
        int bz = (int) Math.floor(cz);
        BlockState barrier = ModBlocks.CURTAIN_BARRIER.get().m_49966_();

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double dist = dx * dx + layer * layer + dz * dz;
                if (dist < inner || dist > outer) continue;
                BlockPos pos = new BlockPos(bx + dx, by + layer, bz + dz);
                // Cells outside the world's build height or in unloaded chunks are skipped rather
                // than forced.
                if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) continue;
                if (!level.m_46805_(pos)) continue;
                BlockState current = level.m_8055_(pos);
                if (current.m_60734_() == ModBlocks.CURTAIN_BARRIER.get()) continue;
                // Only air or replaceable blocks become barrier, so solid blocks in the shell band
                // stay; flag 3 updates neighbours and clients.
                if (current.m_60795_() || current.m_247087_()) {
                    level.m_7731_(pos, barrier, 3);
                }
            }
        }
        // Advances and wraps the slice, then stores it for the next call two ticks later.
        layer++;
        if (layer > r) layer = -r;
        data.m_128405_(NBT_LAYER, layer);
    }

    /**
     * No synced data and empty save hooks: the veil's state lives only in the persistent data tag.
     */
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    /**
     * Immune to every damage source, ignores kill, and cannot be pushed, picked, collided with or
     * attacked.
     */
    @Override public boolean m_6673_(DamageSource source) { return true; }
    @Override public void m_6074_() { }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6097_() { return false; }

    /**
     * Null gives false; otherwise an exact string match against the stored owner UUID text.
     */
    public boolean isOwner(String uuid) {
        return uuid != null && uuid.equals(this.getPersistentData().m_128461_("OWNER_UUID"));
    }
}
