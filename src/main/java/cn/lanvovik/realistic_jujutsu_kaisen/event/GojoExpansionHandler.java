/*
 * Turns a fully charged Blue owned by a Gojo player with expansion enabled into a stationary,
 * high-health lingering Blue. Static maps keyed by UUID strings track that Blue, and it is
 * discarded after 500 of its own ticks, or loses its marker when expansion is off. A merge Red
 * made by spawnMergeRed is stepped toward its target Blue every living tick. Within 2.5 blocks
 * both vanish and a Purple appears at the Blue's spot, while the server tick sends the incantation
 * lines queued in INC_SCHEDULE. Public helpers carve a sphere of blocks sized from an entity's
 * BlockRange and BlockDamage and then clear nearby drops. The maps live only in memory, while the
 * markers sit in entity persistent data.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.entity.RedEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 五条术式展开。
 *
 * <ol>
 *   <li><b>出蓝残留</b>——展开开启后，出满（cnt6&gt;=5）的蓝停留 500 tick 后消失；关闭展开即清除残留标记。</li>
 *   <li><b>红蓝融合</b>——融合用的红飞向残留蓝，距离 &lt;= 2.5 时两者消失，在蓝的位置生成紫，并逐条发送诵唱。</li>
 *   <li><b>方块破坏</b>——按实体的 BlockRange / BlockDamage 把球形范围内方块替换为空气，并清除范围内掉落物。</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class GojoExpansionHandler {

    /** 五条的术式编号。 */
    private static final double GOJO_TECHNIQUE = 2.0;

    /** 蓝残留留存时长（tick），之后消失。 */
    private static final int LINGER_TICKS = 500;
    /** 标记「该蓝处于展开残留状态」的持久化键。 */
    private static final String BLUE_MARKER = "rjjk_gojo_blue_linger";
    /**
     * Used both as the max-health attribute base and as the current health given to a lingering
     * Blue.
     */
    private static final double LINGERING_BLUE_MAX_HEALTH = 3000.0;
    /** player UUID -> 残留蓝 UUID（避免多个残留蓝并存）。 */
    private static final Map<String, String> BLUE_BY_PLAYER = new HashMap<>();
    /** 残留蓝 UUID -> 开始残留时的 tick。 */
    private static final Map<String, Integer> BLUE_BIRTH_TICK = new HashMap<>();

    /** 合蓝红的融合标记与状态键。 */
    private static final String RED_MARKER = "rjjk_gojo_red_merge";
    /**
     * Holds the target Blue's UUID string in the merge Red's persistent data; onRedTick reads it
     * back every tick.
     */
    private static final String RED_TARGET = "rjjk_gojo_red_merge_target";
    /**
     * Blocks moved per tick by teleporting the Red along the unit vector toward its Blue.
     */
    private static final double MERGE_SPEED = 1.6;
    /**
     * Each 1.6 step is shorter than any distance above 2.5, so the Red never jumps past the Blue
     * before merging.
     */
    private static final double MERGE_RADIUS = 2.5;
    /** 合蓝红产生的紫的标记。 */
    public static final String MERGE_PURPLE_MARKER = "rjjk_gojo_merge_purple";
    /**
     * About 1.768.
     */
    public static final double MERGE_PURPLE_RANGE_MULT = 2.5 / Math.sqrt(2.0);
    public static final double MERGE_PURPLE_DESTROY_MULT = 2.0;
    public static final int RUPTURE_NET_DISTANCE = 10;

    /**
     * Five lines, sent one at a time: index 0 at the start tick, index k at start + 6k, the last
     * at start + 24.
     */
    private static final String[] INCANTATION =
            {"\u4e5d\u7eb2", "\u504f\u5149", "\u4e4c\u4e0e\u58f0\u660e", "\u8868\u91cc\u4e4b\u95f4", "\u865a\u5f0f\u00b7\u300c\u8308\u300d"};
    /** 诵唱逐条发送的间隔（tick）。 */
    private static final int INC_INTERVAL = 6;
    /** player UUID -> {开始tick, 已喊到第几条}，由 ServerTick 串行喊出。 */
    private static final Map<String, long[]> INC_SCHEDULE = new HashMap<>();

    private GojoExpansionHandler() {
    }

    // ==================== 识别 ====================

    public static boolean isGojo(ServerPlayer player) {
        // A one-slot array lets the lambda set the result; it stays false when the capability is
        // absent. Only PlayerCurseTechnique is compared, not the second technique slot.
        final boolean[] result = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> {
                    if (vars.PlayerCurseTechnique == GOJO_TECHNIQUE) {
                        result[0] = true;
                    }
                });
        return result[0];
    }

    // ==================== 环节 1：出蓝残留 ====================

    /** 该蓝实体是否为展开残留蓝。 */
    public static boolean isLingeringBlue(BlueEntity blue) {
        // A missing marker reads as false, so any Blue that was never converted is not lingering.
        return blue != null && blue.getPersistentData().m_128471_(BLUE_MARKER);
    }

    /** 是否合蓝紫实体。 */
    public static boolean isMergePurple(net.minecraft.world.entity.Entity e) {
        return e != null && e.getPersistentData().m_128471_(MERGE_PURPLE_MARKER);
    }

    /** 标签是否带合蓝紫标记。 */
    public static boolean isMergePurpleTag(net.minecraft.nbt.CompoundTag tag) {
        return tag != null && tag.m_128471_(MERGE_PURPLE_MARKER);
    }

    /** 清除范围内的掉落物与经验球。 */
    public static void clearDropsInRange(LevelAccessor world, double x, double y, double z, double range) {
        // Does nothing on a non-server level or when range is zero or negative.
        if (!(world instanceof ServerLevel sl) || range <= 0) return;
        Vec3 c = new Vec3(x, y, z);
        // The box is inflated by range on every axis, so the cleared region is a cube of side
        // 2·range, not a sphere.
        AABB box = new AABB(c, c).m_82400_(range);
        for (ItemEntity item : sl.m_45976_(ItemEntity.class, box)) {
            item.m_146870_();
        }
        for (ExperienceOrb orb : sl.m_45976_(ExperienceOrb.class, box)) {
            orb.m_146870_();
        }
    }

    /** 默认倍率 2.0。 */
    public static void replaceBlocksWithAir(LevelAccessor world, double x, double y, double z,
                                      net.minecraft.world.entity.Entity entity) {
        // Multiplier 2.0 doubles the entity's BlockRange.
        replaceBlocksWithAir(world, x, y, z, entity, 2.0);
    }

    public static void replaceBlocksWithAir(LevelAccessor world, double x, double y, double z,
                                      net.minecraft.world.entity.Entity entity, double rangeMult) {
        // Barriers are turned into domain holes unless a caller asks to keep them.
        replaceBlocksWithAir(world, x, y, z, entity, rangeMult, false);
    }

    /**
     * @param keepDomainBlocks 为 true 时保留领域屏障（jujutsucraft:barrier），不替换为领域空洞。
     */
    public static void replaceBlocksWithAir(LevelAccessor world, double x, double y, double z,
                                      net.minecraft.world.entity.Entity entity, double rangeMult,
                                      boolean keepDomainBlocks) {
        // No waffle pattern on this path.
        replaceBlocksWithAir(world, x, y, z, entity, rangeMult, keepDomainBlocks, false);
    }

    /**
     * 按实体的 BlockRange（乘以倍率）与 BlockDamage 把球形范围内的方块替换为空气，领域屏障改为领域空洞，
     * 最后清除范围内掉落物。
     *
     * @param checkerboard 为 true 时范围固定 10 格，并按华夫格在垂直于主运动方向的平面上保留部分方块。
     */
    public static void replaceBlocksWithAir(LevelAccessor world, double x, double y, double z,
                                      net.minecraft.world.entity.Entity entity, double rangeMult,
                                      boolean keepDomainBlocks, boolean checkerboard) {
        // Range and damage come from the entity's persistent data, so a null entity leaves nothing
        // to size the sphere with.
        if (!(world instanceof ServerLevel sl) || entity == null) return;
        var pd = entity.getPersistentData();
        double scaledRange = pd.m_128459_("BlockRange") * rangeMult;
        double blockDamage = pd.m_128459_("BlockDamage");
        // Any BlockRange below 1 gives a cube edge of 1; otherwise the edge is twice the scaled
        // range, e.g. BlockRange 3 at multiplier 2.0 gives scaledRange 6 and r 12.
        int r = (int) Math.round(scaledRange >= 1 ? scaledRange * 2 : 1);
        // In checkerboard mode the cube edge is fixed at 10 whatever BlockRange says. BlockDamage
        // still applies, and drop clearing still uses scaledRange.
        if (checkerboard) r = 10;
        if (r <= 0) return;
        // Stays -1 when no waffle is used, and is then never read.
        int depthAxis = checkerboard ? waffleDepthAxis(pd) : -1;
        // Radius is half the cube edge, e.g. r 12 gives radiusSq 36. The floor of 1 keeps the
        // center cell when r is 1.
        double radiusSq = Math.max(r * 0.5 * r * 0.5, 1.0);
        // Rounding the corner to r/2 below the center keeps the r-cell cube centered on (x, y, z).
        int xo = (int) Math.round(x - r * 0.5);
        int yo = (int) Math.round(y - r * 0.5);
        int zo = (int) Math.round(z - r * 0.5);
        TagKey<Block> barrierTag = BlockTags.create(new ResourceLocation("jujutsucraft:barrier"));
        Block domainHolePrototype = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("jujutsucraft:domain_hole"));
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int tx = 0; tx < r; tx++) {
            double dx = xo + tx - x;
            dx = dx * dx;
            for (int ty = 0; ty < r; ty++) {
                double dy = yo + ty - y;
                dy = dy * dy;
                // The squared x and y distances alone already exceed the radius here, so the whole
                // z column is skipped without checking it.
                if (dx + dy > radiusSq)
                    continue;
                for (int tz = 0; tz < r; tz++) {
                    double dz = zo + tz - z;
                    // Distance is measured to the integer block coordinate, not to the block's
                    // center.
                    if (dx + dy + dz * dz > radiusSq)
                        continue;
                    BlockPos tpos = BlockPos.m_274561_(xo + tx, yo + ty, zo + tz);
                    // Waffle-kept positions are skipped before any block state is read.
                    if (checkerboard && waffleKeep(tpos, depthAxis)) continue;
                    if (sl.m_46859_(tpos)) continue;
                    BlockState blockstate = sl.m_8055_(tpos);
                    // Barrier-tagged blocks never become air. They become domain holes, or stay as
                    // they are when keepDomainBlocks is set or domain_hole is not registered.
                    if (blockstate.m_204336_(barrierTag)) {
                        if (!keepDomainBlocks && domainHolePrototype != null) {
                            sl.m_7731_(tpos, domainHolePrototype.m_49966_(), 3);
                        }
                    } else {
                        // Waterlogged only when the block's state definition has a boolean
                        // property named waterlogged and this state has it set true.
                        boolean waterlogged = blockstate.m_60734_().m_49965_().m_61081_("waterlogged") instanceof BooleanProperty booleanProperty && blockstate.m_61143_(booleanProperty);
                        // Liquids and waterlogged blocks are cleared whatever BlockDamage is.
                        // Other blocks go only when their per-position value is non-negative and
                        // strictly below BlockDamage, so negative values are never removed.
                        if (blockstate.m_60734_() instanceof LiquidBlock || waterlogged
                                || blockstate.m_60800_(sl, tpos) >= 0 && blockstate.m_60800_(sl, tpos) < blockDamage) {
                            // Flag 3 is the usual neighbour update plus client sync.
                            sl.m_7731_(tpos, air, 3);
                        }
                    }
                }
            }
        }
        // Drops are cleared with the unscaled-by-two radius scaledRange, so the cleared box is
        // about half the cube edge on each side of the center.
        clearDropsInRange(world, x, y, z, scaledRange);
    }

    /** 取 x/y/z_power 绝对值最大的轴作为华夫格的纵深轴（0=x，1=y，2=z）。 */
    private static int waffleDepthAxis(CompoundTag pd) {
        // Ties go to x, then y; e.g. x_power -3 and y_power 3 give ax = ay = 3, so the depth axis
        // is x.
        double ax = Math.abs(pd.m_128459_("x_power"));
        double ay = Math.abs(pd.m_128459_("y_power"));
        double az = Math.abs(pd.m_128459_("z_power"));
        if (ax >= ay && ax >= az) return 0;
        if (ay >= az) return 1;
        return 2;
    }

    /** 垂直于纵深轴的两个坐标都为偶数时保留该方块。 */
    private static boolean waffleKeep(BlockPos pos, int depthAxis) {
        // This keeps one column in four along the depth axis, leaving a grid of pillars. With
        // depth x, (5, 2, 4) is kept and (5, 3, 4) is removed.
        boolean evenX = (pos.m_123341_() & 1) == 0;
        boolean evenY = (pos.m_123342_() & 1) == 0;
        boolean evenZ = (pos.m_123343_() & 1) == 0;
        switch (depthAxis) {
            case 0:
                return evenY && evenZ;
            case 1:
                return evenX && evenZ;
            default:
                return evenX && evenY;
        }
    }

    public static boolean isMergeRed(RedEntity red) {
        return red != null && red.getPersistentData().m_128471_(RED_MARKER);
    }

    /** 取玩家当前的残留蓝；已失效时清理登记并返回 null。 */
    public static BlueEntity getLingeringBlue(ServerPlayer player) {
        String uuid = BLUE_BY_PLAYER.get(player.m_20149_());
        if (uuid == null) return null;
        // Looked up by UUID in the level returned for the player, so a Blue that is not found
        // there counts as gone.
        Entity e = player.m_284548_().m_8791_(UUID.fromString(uuid));
        // The entity must still be a BlueEntity and pass the alive check.
        if (e instanceof BlueEntity b && b.m_6084_()) {
            return b;
        }
        // Removes a stale entry from both maps so the next call returns null at once.
        BLUE_BY_PLAYER.remove(player.m_20149_());
        BLUE_BIRTH_TICK.remove(uuid);
        return null;
    }

    private static void discardExisting(ServerPlayer player) {
        // Keeps at most one lingering Blue per player by discarding the previous one before a new
        // one is registered.
        BlueEntity old = getLingeringBlue(player);
        if (old != null) {
            old.m_146870_();
        }
    }

    /** 生成飞向残留蓝的融合红，并开始诵唱。 */
    public static void spawnMergeRed(ServerLevel level, ServerPlayer player, BlueEntity blue) {
        RedEntity red = new RedEntity(JujutsucraftModEntities.RED.get(), level);
        // Placed at the player's mid-height, facing the player's yaw and pitch.
        red.m_7678_(player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_(),
                player.m_146908_(), player.m_146909_());
        red.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        // cnt6 5.0 is the same value the Blue check treats as fully charged.
        red.getPersistentData().m_128347_("cnt6", 5.0);
        red.getPersistentData().m_128379_(RED_MARKER, true);
        red.getPersistentData().m_128359_(RED_TARGET, blue.m_20149_());
        // The same no-AI, no-gravity and persistence calls are made when a Blue turns lingering.
        red.m_21557_(true);
        red.m_20242_(true);
        red.m_21530_();
        level.m_7967_(red);
        // The schedule is keyed by player, so a second merge restarts that player's incantation
        // from the first line.
        startIncantation(blue, player);
    }

    private static void startIncantation(BlueEntity blue, ServerPlayer player) {
        // The start is the Blue's level game time, and -1 means no line has been sent yet.
        INC_SCHEDULE.put(player.m_20149_(), new long[]{blue.m_9236_().m_46467_(), -1L});
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        if (INC_SCHEDULE.isEmpty()) return;
        long gameTime = event.getServer().m_129783_().m_46467_();
        Iterator<Map.Entry<String, long[]>> it = INC_SCHEDULE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, long[]> entry = it.next();
            long[] state = entry.getValue();
            long start = state[0];
            long sent = state[1];
            // E.g. 13 ticks after the start, target is min(4, 13/6) = 2, so lines up to index 2
            // are due.
            long target = Math.min(INCANTATION.length - 1, (gameTime - start) / INC_INTERVAL);
            // Catches up on several lines at once if ticks were missed. A line due while the
            // player is offline counts as sent but is never delivered.
            while (sent < target) {
                sent++;
                ServerPlayer player = event.getServer().m_6846_().m_11259_(UUID.fromString(entry.getKey()));
                if (player != null) {
                    player.m_213846_(Component.m_237113_(INCANTATION[(int) sent]).m_130940_(ChatFormatting.LIGHT_PURPLE));
                }
            }
            // The entry is dropped once the last line is due, so no final progress write is
            // needed.
            if (target >= INCANTATION.length - 1) {
                it.remove();
                continue;
            }
            // The array is changed in place, so the map sees the new progress without a put.
            state[1] = sent;
        }
    }

    @SubscribeEvent
    public static void onBlueTick(LivingEvent.LivingTickEvent event) {
        // Client-side ticks are ignored.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof BlueEntity blue)) return;
        String owner = blue.getPersistentData().m_128461_("OWNER_UUID");
        // A Blue with no stored owner is never converted or expired.
        if (owner.isEmpty()) return;
        ServerPlayer player = blue.m_9236_().m_7654_() != null
                ? blue.m_9236_().m_7654_().m_6846_().m_11259_(UUID.fromString(owner)) : null;
        // While the owner is offline, neither conversion nor expiry is checked for this Blue.
        if (player == null) return;
        if (isGojo(player) && TechniqueExpansionHandler.isEnabled(player)) {
            if (!blue.getPersistentData().m_128471_(BLUE_MARKER)) {
                // 出满后转为残留蓝：停住、无 AI、无重力、高血量
                if (blue.getPersistentData().m_128459_("cnt6") >= 5.0) {
                    discardExisting(player);
                    blue.getPersistentData().m_128379_(BLUE_MARKER, true);
                    blue.m_21530_();
                    blue.m_21557_(true);
                    blue.m_20242_(true);
                    // Zeroing velocity together with no gravity keeps the Blue where it was when
                    // charging finished.
                    blue.m_20256_(Vec3.f_82478_);
                    AttributeInstance hpAttr = blue.m_21051_(Attributes.f_22276_);
                    if (hpAttr != null) {
                        // The max health is raised first so the following setHealth is not clamped
                        // to the old maximum.
                        hpAttr.m_22100_(LINGERING_BLUE_MAX_HEALTH);
                    }
                    blue.m_21153_((float) LINGERING_BLUE_MAX_HEALTH);
                    BLUE_BY_PLAYER.put(owner, blue.m_20149_());
                    // The birth time is the Blue's own tick count, not the level's game time.
                    BLUE_BIRTH_TICK.put(blue.m_20149_(), blue.f_19797_);
                }
                return;
            }
            int birth = BLUE_BIRTH_TICK.getOrDefault(blue.m_20149_(), blue.f_19797_);
            // E.g. marked at tick count 120, the Blue is discarded once its tick count reaches
            // 620.
            if (blue.f_19797_ - birth >= LINGER_TICKS) {
                blue.m_146870_();
                BLUE_BY_PLAYER.remove(owner);
                BLUE_BIRTH_TICK.remove(blue.m_20149_());
            }
            return;
        }
        // 展开已关闭：撤掉残留标记
        if (blue.getPersistentData().m_128471_(BLUE_MARKER)) {
            // Only the marker and the registration are removed; the Blue itself stays in the
            // world.
            blue.getPersistentData().m_128473_(BLUE_MARKER);
            BLUE_BY_PLAYER.remove(owner);
            BLUE_BIRTH_TICK.remove(blue.m_20149_());
        }
    }

    @SubscribeEvent
    public static void onRedTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof RedEntity red)) return;
        if (!isMergeRed(red)) return;
        String targetUuid = red.getPersistentData().m_128461_(RED_TARGET);
        // A merge Red with no target is discarded at once.
        if (targetUuid.isEmpty()) {
            red.m_146870_();
            return;
        }
        if (!(red.m_9236_() instanceof ServerLevel serverLevel)) return;
        Entity target = serverLevel.m_8791_(UUID.fromString(targetUuid));
        // If the target is gone or no longer alive, the Red is discarded and no Purple is made.
        if (!(target instanceof BlueEntity blue) || !blue.m_6084_()) {
            red.m_146870_();
            return;
        }
        Vec3 toBlue = blue.m_20182_().m_82546_(red.m_20182_());
        double dist = toBlue.m_82553_();
        if (dist > MERGE_RADIUS) {
            // Moves one 1.6 step along the normalized direction and keeps the Red's rotation.
            red.m_7678_(red.m_20185_() + toBlue.f_82479_ / dist * MERGE_SPEED,
                    red.m_20186_() + toBlue.f_82480_ / dist * MERGE_SPEED,
                    red.m_20189_() + toBlue.f_82481_ / dist * MERGE_SPEED, red.m_146908_(), red.m_146909_());
            return;
        }
        // 融合完成：蓝红消失，在蓝的位置生成紫
        double bx = blue.m_20185_();
        double by = blue.m_20186_();
        double bz = blue.m_20189_();
        String ownerUuid = red.getPersistentData().m_128461_("OWNER_UUID");
        Level world = red.m_9236_();
        blue.m_146870_();
        red.m_146870_();
        // If the owner is offline, both entities still vanish but no Purple spawns and the
        // player's state is left alone.
        ServerPlayer player = world.m_7654_() != null
                ? world.m_7654_().m_6846_().m_11259_(UUID.fromString(ownerUuid)) : null;
        if (player != null) {
            spawnPurpleInPlace(serverLevel, player, bx, by, bz);
            // Clears the skill value and the cursed-technique effect only when a Purple was
            // spawned.
            player.getPersistentData().m_128347_("skill", 0.0);
            player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        }
    }

    private static void spawnPurpleInPlace(ServerLevel level, ServerPlayer player, double x, double y, double z) {
        PurpleEntity purple = new PurpleEntity(JujutsucraftModEntities.PURPLE.get(), level);
        purple.m_7678_(x, y, z, 0.0F, 0.0F);
        SetRangedAmmoProcedure.execute(player, purple);
        purple.getPersistentData().m_128347_("cnt6", 6.0);
        purple.getPersistentData().m_128379_("explode", true);
        purple.getPersistentData().m_128379_("betrayal", true);
        // The size bump and the merge marker are applied only under this game rule, so
        // isMergePurple is true only for Purples made while it was on.
        if (JJKRGameRules.isDestructionEnhance(player.m_9236_())) {
            purple.getPersistentData().m_128347_("size", 2.0);
            purple.getPersistentData().m_128379_(MERGE_PURPLE_MARKER, true);
            AttributeInstance sizeAttr = purple.m_21051_(JujutsucraftModAttributes.SIZE.get());
            if (sizeAttr != null) {
                sizeAttr.m_22100_(2.0);
            }
        }
        // 血量随玩家力量等级提升
        int strAmp = player.m_21023_(MobEffects.f_19600_) ? player.m_21124_(MobEffects.f_19600_).m_19564_() : 0;
        double hp = 400.0 + strAmp * 40.0;
        AttributeInstance hpAttr = purple.m_21051_(Attributes.f_22276_);
        if (hpAttr != null) {
            hpAttr.m_22100_(hp);
        }
        // Current health is set after the max so it matches the raised maximum.
        purple.m_21153_((float) hp);
        level.m_7967_(purple);
    }
}
