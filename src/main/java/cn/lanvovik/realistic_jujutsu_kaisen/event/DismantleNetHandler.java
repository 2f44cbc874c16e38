/*
 * Runs on every living tick of a dismantle entity on the server, and removes the dismantle when it
 * gets near a non-allied target that carries an infinity-type effect. onLivingTick first sets the
 * no-physics flag on waffle-tagged dismantles. It then walks the owner chain through
 * isInfinityPiercingOwner and skips removal if that check passes, and only after that scans a box
 * around the dismantle. ownerOf and isInfinityPiercingOwner both follow OWNER_UUID strings in
 * persistent data for at most five entities, stopping at an empty string, an unresolved entity or
 * a self-reference.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucrafts.entity.EntityDismantleEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 每刻扫描存活的 {@link EntityDismantleEntity}：
 * 若附近有非己方、带任一无限类效果的目标，且攻击判定成立或目标足够接近，则移除该解体实体。
 * 施放者链上存在 {@link ModMobEffects#EVIL_OF_THIS_WORLD} 或两极石加持的玩家时不做处理（见 {@link #isInfinityPiercingOwner}）。
 * <p>
 * 仅服务端运行。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class DismantleNetHandler {
    /** 扫描半径下限。 */
    private static final double SCAN_RADIUS = 6.0;

    private DismantleNetHandler() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // The tick event fires for every living entity, so every other entity type leaves here at
        // once.
        if (!(event.getEntity() instanceof EntityDismantleEntity dismantle))
            return;
        // Client-side copies are skipped, because removal and the UUID lookups need a ServerLevel.
        if (!(dismantle.m_9236_() instanceof ServerLevel level))
            return;

        // 带 waffle 标记的解体无视碰撞
        if (dismantle.getPersistentData().m_128471_("waffle"))
            dismantle.f_19794_ = true;

        // 施放者能穿透无限时，解体不会被移除
        if (isInfinityPiercingOwner(dismantle, level))
            return;

        // The radius grows with the dismantle's width: width 1.0 gives max(6, 4) = 6, and width
        // 3.0 gives max(6, 8) = 8.
        double scan = Math.max(SCAN_RADIUS, dismantle.m_20205_() * 2.0 + 2.0);
        LivingEntity owner = ownerOf(dismantle, level);
        AABB box = dismantle.m_20191_().m_82400_(scan);
        // friend_num 相同视为同阵营
        double friendNum = dismantle.getPersistentData().m_128459_("friend_num");
        // Candidates are live living entities inside the dismantle's bounding box grown by scan on
        // every side, with the dismantle itself left out.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                t -> t.m_6084_() && t != dismantle)) {
            if (target == owner || (owner != null && target == owner)) {
                continue;
            }
            // A friend_num of 0 is also what an absent key reads as, so it means no team and skips
            // nobody.
            if (friendNum != 0.0 && friendNum == target.getPersistentData().m_128459_("friend_num")) {
                continue;
            }
            if (!hasInfinity(target))
                continue;
            // 攻击判定成立，或目标与解体足够接近
            if (LogicAttackProcedure.execute(level, dismantle, target)
                    || dismantle.m_20280_(target) <= scan * scan) {
                // The distance test compares squared distance with scan squared, so scan 6 allows
                // 36. A target in a corner of the box can fail this test, but the attack check can
                // still pass for it.
                dismantle.m_146870_();
                return; // 解体已移除；同 tick 不必继续扫描
            }
        }
    }

    /** 沿 persistentData 的 OWNER_UUID 向上追溯（最多 5 层），返回链上最后一个 LivingEntity。 */
    private static LivingEntity ownerOf(Entity dismantle, ServerLevel level) {
        LivingEntity last = null;
        Entity cur = dismantle;
        // At most five entities are visited, and a null or self-referencing owner ends the walk
        // early.
        for (int i = 0; i < 5 && cur != null; i++) {
            if (cur instanceof LivingEntity le)
                last = le;
            String u = cur.getPersistentData().m_128461_("OWNER_UUID");
            // An empty OWNER_UUID marks the top of the chain.
            if (u.isEmpty())
                break;
            Entity o = GetEntityFromUUIDProcedure.execute(level, u);
            if (o == null || o == cur)
                break;
            cur = o;
        }
        // When this is called from onLivingTick, the dismantle is itself a living entity, so with
        // no resolvable owner the result is the dismantle.
        return last;
    }

    /** 目标是否拥有任一无限类效果（无下限 / HIGH_LIMITLESS / 维度扭曲）。 */
    private static boolean hasInfinity(LivingEntity target) {
        return target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())
                || target.m_21023_(ModMobEffects.HIGH_LIMITLESS.get())
                || target.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get());
    }

    /**
     * 沿 OWNER_UUID 链（最多 5 层）检查：任一实体拥有 {@link ModMobEffects#EVIL_OF_THIS_WORLD}，
     * 或为两极石加持的玩家，即视为能穿透无限。
     */
    private static boolean isInfinityPiercingOwner(Entity dismantle, ServerLevel level) {
        Entity cur = dismantle;
        for (int i = 0; i < 5 && cur != null; i++) {
            // At each step, living entities are checked for the effect and players for the bipolar
            // stone state, before moving up to the owner.
            if (cur instanceof LivingEntity le && le.m_21023_(ModMobEffects.EVIL_OF_THIS_WORLD.get()))
                return true;
            if (cur instanceof Player p && BipolarStoneHandler.isBipolarPowered(p))
                return true;
            String u = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (u.isEmpty())
                break;
            Entity o = GetEntityFromUUIDProcedure.execute(level, u);
            if (o == null || o == cur)
                break;
            cur = o;
        }
        // This re-checks the entity the walk stopped on. It only finds something new when all five
        // steps were used, because the last entity reached was then never examined inside the
        // loop.
        return cur instanceof LivingEntity le && le.m_21023_(ModMobEffects.EVIL_OF_THIS_WORLD.get());
    }
}
