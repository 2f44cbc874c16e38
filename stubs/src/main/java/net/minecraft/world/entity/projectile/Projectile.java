// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    public void m_5602_(@Nullable Entity owner) { if (owner != null) { ownerUUID = owner.m_20148_(); cachedOwner = owner; } }
    @Nullable public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null && m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) return cachedOwner = sl.m_8791_(ownerUUID);
        return null;
    }
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        // The inaccuracy argument is ignored; the game adds random spread scaled by it before
        // applying the velocity.
        Vec3 v = new Vec3(x, y, z).m_82541_().m_82490_(velocity);
        m_20256_(v);
        double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        m_146922_((float) (Math.atan2(v.f_82479_, v.f_82481_) * 180.0 / Math.PI));
        m_146926_((float) (Math.atan2(v.f_82480_, h) * 180.0 / Math.PI));
        f_19859_ = m_146908_(); f_19860_ = m_146909_();
    }
    @Override protected void m_7380_(CompoundTag tag) { if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID); }
    @Override protected void m_7378_(CompoundTag tag) { if (tag.m_128403_("Owner")) { ownerUUID = tag.m_128342_("Owner"); cachedOwner = null; } }
}
