/*
 * Implements a wide-area fire technique for entities whose active technique is 4. handleWheel
 * reads the player's technique variables and sneak state to decide whether to hand slot 16 and its
 * cost to TechniqueDecideProcedure. cast and castEnhanced run only on a server level and share
 * castInternal, which first rewrites the terrain in a circle, then damages non-friendly living
 * entities within the same radius, then plays sound and particles. Only the normal cast puts a
 * cooldown on players; the enhanced cast triples radius and depth and doubles damage. isFriendly
 * decides who is spared.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * 炽日 (技法=4, 技能ID=416, WHEEL槽位=16, 消耗=1000)
 * 需解锁熔岩之灵。施放后改造范围内地形，并对范围内所有非友方目标造成 900 + 最大HP 10% 的伤害。
 *
 * - 普通施放：40格半径, 3格深，伤害倍率 1
 * - 强化施放：120格半径, 9格深，伤害倍率 2
 */
public final class BlazingSunHandler {

    public static final double SKILL = 416.0;
    /**
     * Passed to TechniqueDecideProcedure as the slot, and compared with the current selection when
     * technique changes are locked.
     */
    public static final double WHEEL_SLOT = 16.0;
    private static final double JOGO_TECHNIQUE = 4.0;
    private static final double COST = 1000.0;
    /**
     * 200 ticks is ten seconds at the standard 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 200;

    /** 40格半径 */
    private static final int RADIUS = 40;
    /** 地面替换深度3格 */
    private static final int DEPTH = 3;

    private static final int ENHANCED_RADIUS = 120;
    private static final int ENHANCED_DEPTH = 9;
    /**
     * Damage is (900 + 10% of the target's max HP) times the scale; a target with 200 max HP takes
     * 920 from a normal cast and 1840 from an enhanced one.
     */
    private static final float METEOR_DAMAGE = 900.0f;
    private static final float EXTRA_HP_RATIO = 0.10f;

    private BlazingSunHandler() {}

    public static boolean handleWheel(Player player, JujutsucraftModVariables.PlayerVariables vars) {
        // Returns false, so no selection happens, for null variables, a non-server player, a
        // locked skill or a different active technique.
        if (vars == null || !(player instanceof ServerPlayer sp)) return false;
        if (!SkillUnlockHandler.isMoltenSpiritUnlocked(sp)) return false;
        // The SecondTechnique flag picks which of the two technique fields is the active one.
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != JOGO_TECHNIQUE) return false;

        double cur = vars.PlayerSelectCurseTechnique;
        String name = Component.m_237115_("jujutsu.technique." + "rjjk_blazing_sun").getString();

        if (!vars.noChangeTechnique) {
            boolean sneak = player.m_6144_();
            // With changes allowed, selection 15 while not sneaking, or 20 while sneaking,
            // triggers slot 16; for example, 15 while sneaking returns false.
            if ((cur == 15.0 && !sneak) || (cur == 20.0 && sneak)) {
                TechniqueDecideProcedure.execute(player, false, false, COST, tech, WHEEL_SLOT, name);
                return true;
            }
            return false;
        }

        // With changes locked, only a selection already equal to slot 16 triggers.
        if (cur == WHEEL_SLOT) {
            TechniqueDecideProcedure.execute(player, false, false, COST, tech, WHEEL_SLOT, name);
            return true;
        }
        return false;
    }

    public static void cast(LivingEntity caster) {
        if (caster.m_9236_().f_46443_) return;
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;

        if (caster instanceof Player) {
            // Removing the effect first means the new instance starts at a full 200 ticks instead
            // of being merged with any cooldown that is still running.
            caster.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                    COOLDOWN_TICKS, 0, false, false));
        }
        castInternal(level, caster, RADIUS, DEPTH, 1.0f);
    }

    /**
     * Unlike cast, this path applies no cooldown effect.
     */
    public static void castEnhanced(LivingEntity caster) {
        if (caster.m_9236_().f_46443_) return;
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        castInternal(level, caster, ENHANCED_RADIUS, ENHANCED_DEPTH, 2.0f);
    }

    private static void castInternal(ServerLevel level, LivingEntity caster, int radius, int depth,
                                     float damageScale) {
        // Terrain is rewritten before damage is dealt, and sound and particles come last.
        transformTerrain(level, caster, radius, depth);
        damageEnemies(level, caster, radius, damageScale);
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11874_, SoundSource.PLAYERS, 3.0f, 0.6f);
        // The particle spread scales with the radius: 20 blocks horizontally for a normal cast and
        // 60 for an enhanced one.
        level.m_8767_(ParticleTypes.f_123744_,
                caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.5, caster.m_20189_(),
                200, radius * 0.5, 4.0, radius * 0.5, 0.05);
        level.m_8767_(ParticleTypes.f_123756_,
                caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.5, caster.m_20189_(),
                120, radius * 0.4, 3.0, radius * 0.4, 0.1);
    }

    /**
     * 地形改造：圆形范围内，地表及其下方 depth 格替换为从方块表中随机选取的方块。
     */
    private static void transformTerrain(ServerLevel level, LivingEntity caster, int radius, int depth) {
        BlockPos center = caster.m_20183_();
        int cx = center.m_123341_();
        int cy = center.m_123342_();
        int cz = center.m_123343_();
        // Comparing squared distances avoids a square root; with radius 40, offset (24, 32) gives
        // 1600 and is included, while (25, 32) gives 1649 and is skipped.
        int radiusSq = radius * radius;
        RandomSource rand = level.f_46441_;

        // Each replacement below picks one of these four blocks independently and at random.
        Block[] craterBlocks = new Block[] {
                Blocks.f_50330_,
                Blocks.f_50450_,
                Blocks.f_49991_,
                Blocks.f_50134_,
        };

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z > radiusSq) continue;
                int wx = cx + x, wz = cz + z;
                BlockPos scan = new BlockPos(wx, cy, wz);
                // Columns that fail this level check at the caster's height are skipped entirely.
                if (!level.m_46805_(scan)) continue;

                // 找到原始地表
                int startY = Math.min(level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz) - 1, cy);
                // startY is the heightmap top minus one, capped at the caster's y, so the ground
                // search never starts above the caster.
                int groundY = TerrainSculptHelper.findGround(level, wx, wz, startY);
                BlockPos top = new BlockPos(wx, groundY, wz);

                // 替换地表植被
                TerrainSculptHelper.replaceFoliage(level, wx, wz, groundY,
                        craterBlocks[rand.m_188503_(craterBlocks.length)]);

                // 处理该列从扫描起点到地表以下 depth 格的其余方块
                TerrainSculptHelper.replaceColumnExtras(level, wx, wz, startY, groundY - depth,
                        craterBlocks[rand.m_188503_(craterBlocks.length)], true, false, true);

                // 地表向下 depth 格替换为随机方块
                for (int i = 0; i < depth; i++) {
                    // Offsets 0 to depth-1 count down from the surface; with groundY 64 and depth
                    // 3, blocks 64, 63 and 62 are tried. Air and protected blocks are left alone
                    // but still use up one step of depth.
                    BlockPos below = top.m_6625_(i);
                    // Stops at the world's minimum build height so no position below it is
                    // written.
                    if (below.m_123342_() < level.m_141937_()) break;
                    BlockState state = level.m_8055_(below);
                    if (state.m_60795_() || TerrainSculptHelper.isProtected(state)) continue;
                    Block fill = craterBlocks[rand.m_188503_(craterBlocks.length)];
                    level.m_7731_(below, fill.m_49966_(), 3);
                }
            }
        }
    }

    private static void damageEnemies(ServerLevel level, LivingEntity caster, int radius, float damageScale) {
        // The inflated box is only a cube pre-filter; the distance check below trims it to a
        // sphere, so a target at offset (r, r, 0) is inside the box but about 1.41·r away and is
        // skipped.
        AABB box = caster.m_20191_().m_82400_(radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                t -> t != caster && t.m_6084_() && !isFriendly(caster, t));

        for (LivingEntity target : targets) {
            if (target.m_20270_(caster) > radius) continue;
            float damage = (METEOR_DAMAGE + target.m_21233_() * EXTRA_HP_RATIO) * damageScale;
            // Clearing the invulnerability timer lets the hit land even if the target was damaged
            // moments earlier.
            target.f_19802_ = 0;
            target.m_6469_(caster.m_269291_().m_269425_(), damage);
        }
    }

    /**
     * Order matters: a cursed-spirit-manipulation match makes the target friendly even if it is
     * hostile, and explicit hostility then overrides every later friend check.
     */
    private static boolean isFriendly(LivingEntity caster, LivingEntity other) {
        // 术式操作能驯服的诅咒生物：视为友方
        if (JujutsuEntityCompat.isCursedSpiritManipulationFriendly(caster, other)) return true;
        // 明确敌对目标不视为友方
        if (JujutsuEntityCompat.isHostile(caster, other)) return false;

        double a = caster.getPersistentData().m_128459_("friend_num");
        double b = other.getPersistentData().m_128459_("friend_num");
        // A missing friend_num tag reads as 0, so requiring a non-zero value keeps two untagged
        // entities from counting as friends.
        if (a != 0 && a == b) return true;
        if (caster.m_7307_(other)) return true;
        if (other instanceof OwnableEntity ownable && ownable.m_269323_() == caster) return true;
        String ownerUuid = other.getPersistentData().m_128461_("OWNER_UUID");
        // A missing OWNER_UUID tag reads as an empty string and is skipped; otherwise it must
        // equal the caster's UUID string.
        if (!ownerUuid.isEmpty() && ownerUuid.equals(caster.m_20149_())) return true;
        // 同诅咒阵营（咒灵队友）默认不伤害
        return JujutsuEntityCompat.isSameCurseFaction(caster, other)
                || JujutsuEntityCompat.isCursedSpiritManipulationFriendly(caster, other);
    }
}
