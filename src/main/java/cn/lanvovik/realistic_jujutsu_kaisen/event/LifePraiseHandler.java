/*
 * Implements the Life Praise skill in two parts. handleWheel decides, from the player's technique
 * variables, sneaking state and held items, whether a wheel selection is handed to
 * TechniqueDecideProcedure. cast and castEnhanced then run the effect. A cast heals the caster and
 * friendly entities by 10% of max HP, puts player casters on a 200-tick cooldown, and rewrites the
 * ground in a disc around the caster before scattering trees and plants on it. The enhanced cast
 * uses a wider, deeper disc and also damages non-friendly entities. isFriendly decides both who is
 * healed and who is hit, so changing it moves entities between those groups.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.block.LifePraiseFlowerBlock;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Life Praise (rjjk_life_praise, wheel slot 16, requires Natural Echo): heals the caster
 * and nearby allies and transforms the terrain around the caster.
 */
public final class LifePraiseHandler {
    private LifePraiseHandler() {}

    public static final double SKILL = 1416;
    public static final double WHEEL_SLOT = 16.0;
    /**
     * handleWheel acts only when the active technique, first or second depending on
     * SecondTechnique, equals this value.
     */
    private static final double HANAMI_TECHNIQUE = 14.0;
    private static final double COST = 1000.0;
    /** 10s cooldown (200 ticks). */
    private static final int COOLDOWN_TICKS = 200;

    /**
     * Block radius shared by healing, damage and terrain. A radius of 40 covers a disc of about
     * 5,000 columns, while ENHANCED_RADIUS 120 covers about 45,000.
     */
    private static final int RADIUS = 40;
    private static final int DEPTH = 3;

    // Enhanced activation
    private static final int ENHANCED_RADIUS = 120;
    private static final int ENHANCED_DEPTH = 9;
    private static final float METEOR_DAMAGE = 900.0F;
    /**
     * Example: a target with 500 max HP takes 900 + 500 × 0.2 = 1000 damage.
     */
    private static final float ENHANCED_EXTRA_HP_RATIO = 0.20F;

    /**
     * Returns true only when the selection was handed to TechniqueDecideProcedure. It requires a
     * server player with Natural Echo unlocked and an active technique of 14.
     */
    public static boolean handleWheel(Player player, JujutsucraftModVariables.PlayerVariables vars) {
        if (vars == null) return false;
        if (!(player instanceof ServerPlayer sp)) return false;
        if (!SkillUnlockHandler.isNaturalEchoUnlocked(sp)) return false;
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != HANAMI_TECHNIQUE) return false;
        double cur = vars.PlayerSelectCurseTechnique;
        String skillName = Component.m_237115_("jujutsu.technique.rjjk_life_praise").getString();

        // While technique changes are allowed, the skill is reached from slot numbers 15, 10 or
        // 20. Slot 15 works without sneaking, slot 10 works without sneaking and without the
        // Hanami hand in either hand, and slot 20 works only while sneaking. For example, slot 20
        // without sneaking returns false. Since && binds tighter than ||, each line of the
        // condition is one whole case.
        if (!vars.noChangeTechnique) {
            boolean sneaking = player.m_6144_();
            boolean legacyHanami = player.m_21205_().m_41720_() == JujutsucraftModItems.HANAMI_HAND.get()
                    || player.m_21206_().m_41720_() == JujutsucraftModItems.HANAMI_HAND.get();
            if (cur == 15.0 && !sneaking
                    || cur == 10.0 && !sneaking && !legacyHanami
                    || cur == 20.0 && sneaking) {
                TechniqueDecideProcedure.execute(player, false, false, COST, tech, WHEEL_SLOT, skillName);
                return true;
            }
            return false;
        }
        // With technique changes locked, only an exact selection of slot 16 triggers the skill.
        if (cur == WHEEL_SLOT) {
            TechniqueDecideProcedure.execute(player, false, false, COST, tech, WHEEL_SLOT, skillName);
            return true;
        }
        return false;
    }

    public static void cast(LivingEntity caster) {
        castInternal(caster, RADIUS, DEPTH, false);
    }

    public static void castEnhanced(LivingEntity caster) {
        castInternal(caster, ENHANCED_RADIUS, ENHANCED_DEPTH, true);
    }

    private static void castInternal(LivingEntity caster, int radius, int depth, boolean enhanced) {
        // Client-side levels stop here, so healing and world edits only happen once, on the
        // server.
        if (caster.m_9236_().f_46443_) return;

        // The caster's self-heal happens before the ServerLevel check, so it applies even if the
        // remaining steps are skipped.
        caster.m_5634_(caster.m_21233_() * 0.1f);

        if (caster.m_9236_() instanceof ServerLevel level) {
            healAllies(level, caster, radius);
            if (caster instanceof Player) {
                // The old cooldown effect is removed first, so the new one always restarts at
                // exactly 200 ticks whatever time remained.
                caster.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
                caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                        COOLDOWN_TICKS, 0, false, false));
            }
            transformTerrain(level, caster, radius, depth);
            if (enhanced) damageEnemies(level, caster, radius);

            level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                    SoundEvents.f_11756_, SoundSource.PLAYERS, 3.0f, 0.7f);
            // Particle spread grows with the radius: 20 blocks on x and z for a normal cast and 60
            // for an enhanced one.
            level.m_8767_(ParticleTypes.f_123748_,
                    caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.5, caster.m_20189_(),
                    200, radius * 0.5, 4.0, radius * 0.5, 0.1);
        }
    }

    /** Heal caster-friendly LivingEntities in range by 10% of their max HP. */
    private static void healAllies(ServerLevel level, LivingEntity caster, int radius) {
        AABB box = caster.m_20191_().m_82400_(radius);
        for (LivingEntity other : level.m_6443_(LivingEntity.class, box,
                e -> e != caster && e.m_6084_() && isFriendly(caster, e))) {
            // The query box is a cube, so this check trims its corners. An entity 40 blocks away
            // on both x and z is inside the box, but at about 56.6 blocks it is skipped.
            if (other.m_20270_(caster) > radius) continue;
            other.m_5634_(other.m_21233_() * 0.1f);
            level.m_8767_(ParticleTypes.f_123750_,
                    other.m_20185_(), other.m_20186_() + other.m_20206_() * 0.8, other.m_20189_(),
                    3, 0.3, 0.3, 0.3, 0.0);
        }
    }

    /** Enhanced: 900 meteor damage + 20% max HP on enemies in range. */
    private static void damageEnemies(ServerLevel level, LivingEntity caster, int radius) {
        AABB box = caster.m_20191_().m_82400_(radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                e -> e != caster && e.m_6084_() && !isFriendly(caster, e))) {
            if (target.m_20270_(caster) > radius) continue;
            float totalDamage = METEOR_DAMAGE + target.m_21233_() * ENHANCED_EXTRA_HP_RATIO;
            // This field is zeroed right before the hit, so the damage can land even on a target
            // that was hurt a moment earlier.
            target.f_19802_ = 0;
            target.m_6469_(caster.m_269291_().m_269425_(), totalDamage);
        }
    }

    /**
     * The first rule that matches decides the result. Cursed-spirit manipulation wins over
     * hostility, and hostility wins over every later rule. The later rules are a shared nonzero
     * friend_num, the caster's alliance check, ownership by the caster, an OWNER_UUID equal to the
     * caster's UUID string, and finally the same curse faction.
     */
    private static boolean isFriendly(LivingEntity caster, LivingEntity other) {
        // Cursed-spirit manipulation overrides hostility
        if (JujutsuEntityCompat.isCursedSpiritManipulationFriendly(caster, other)) return true;
        if (JujutsuEntityCompat.isHostile(caster, other)) return false;
        double fa = caster.getPersistentData().m_128459_("friend_num");
        double fb = other.getPersistentData().m_128459_("friend_num");
        // A friend_num of 0 counts as unset, so two untagged entities never match through this
        // rule.
        if (fa != 0 && fa == fb) return true;
        if (caster.m_7307_(other)) return true;
        if (other instanceof OwnableEntity own
                && own.m_269323_() == caster) return true;
        String ownerUuid = other.getPersistentData().m_128461_("OWNER_UUID");
        if (!ownerUuid.isEmpty() && ownerUuid.equals(caster.m_20149_())) return true;
        return JujutsuEntityCompat.isSameCurseFaction(caster, other)
                || JujutsuEntityCompat.isCursedSpiritManipulationFriendly(caster, other);
    }

    /**
     * In a circle around the caster: clears foliage, resurfaces the ground down to the given
     * depth, then scatters trees, vanilla flora and Life Praise plants on the new surface.
     */
    private static void transformTerrain(ServerLevel level, LivingEntity caster, int radius, int depth) {
        // Visits every column in the square around the caster and skips those outside the circle
        // or not loaded. Work grows with the radius squared, so an enhanced cast touches about
        // nine times as many columns.
        BlockPos center = caster.m_20183_();
        int cx = center.m_123341_();
        int cy = center.m_123342_();
        int cz = center.m_123343_();
        RandomSource random = level.f_46441_;
        int radiusSq = radius * radius;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radiusSq) continue;
                int x = cx + dx;
                int z = cz + dz;
                if (!level.m_46805_(new BlockPos(x, cy, z))) continue;

                int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Resurfacing never starts above the caster's own height. For example, a caster at
                // y 64 under a roof whose heightmap top is 80 starts at 64. In an open field with
                // a top of 64, a caster at y 70 starts at 63.
                int startY = Math.min(topY - 1, cy);
                int groundY = TerrainSculptHelper.findGround(level, x, z, startY);
                BlockPos surface = new BlockPos(x, groundY, z);
                TerrainSculptHelper.replaceFoliage(level, x, z, groundY, Blocks.f_50016_);
                TerrainSculptHelper.replaceColumnExtras(level, x, z, startY, groundY - depth,
                        Blocks.f_50440_, true, true, false);

                // Resurface the column below the surface
                for (int d = 0; d < depth; d++) {
                    BlockPos pos = surface.m_6625_(d);
                    if (pos.m_123342_() < level.m_141937_()) break;
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_() || TerrainSculptHelper.isProtected(state)) continue;
                    level.m_7731_(pos, Blocks.f_50440_.m_49966_(), 3);
                }

                BlockPos above = surface.m_7494_();
                // Planting needs an unprotected air block directly above the surface, so existing
                // blocks there are never replaced.
                if (TerrainSculptHelper.isProtected(level.m_8055_(above))) continue;
                if (!level.m_8055_(above).m_60795_()) continue;

                // The thresholds are cumulative. Below 0.008 (0.8%) a tree grows, up to 0.02 a
                // single vanilla block is placed, up to 0.14 a Life Praise flower with a random
                // variant from 0 to 11 appears, and up to 0.34 Life Praise grass appears. The
                // remaining 66% of columns get nothing.
                float roll = random.m_188501_();
                if (roll < 0.008f) {
                    buildTree(level, above, random);
                } else if (roll < 0.02f) {
                    level.m_7731_(above, Blocks.f_50268_.m_49966_(), 3);
                } else if (roll < 0.14f) {
                    level.m_7731_(above, ModBlocks.LIFE_PRAISE_FLOWER.get().m_49966_()
                            .m_61124_(LifePraiseFlowerBlock.VARIANT, random.m_188503_(12)), 3);
                } else if (roll < 0.34f) {
                    level.m_7731_(above, ModBlocks.LIFE_PRAISE_GRASS.get().m_49966_(), 3);
                }
            }
        }
    }

    /** Small vanilla-style tree: vertical trunk plus a simple canopy on top. */
    private static void buildTree(ServerLevel level, BlockPos base, RandomSource random) {
        boolean birch = random.m_188499_();
        Block log = birch ? Blocks.f_50001_ : Blocks.f_49999_;
        Block leaves = birch ? Blocks.f_50052_ : Blocks.f_50050_;
        // Trunk height is 4, 5 or 6 blocks. The trunk stops early at the first protected block.
        int height = 4 + random.m_188503_(3);
        for (int i = 0; i < height; i++) {
            BlockPos trunkPos = base.m_6630_(i);
            if (TerrainSculptHelper.isProtected(level.m_8055_(trunkPos))) break;
            level.m_7731_(trunkPos, log.m_49966_(), 3);
        }
        BlockPos top = base.m_6630_(height);
        // The canopy spans four layers, from two below the top position to one above it. The two
        // lower layers reach 2 blocks out and the upper two reach 1, and each layer skips its
        // corners. The center is skipped up to the top layer, which leaves the trunk positions
        // free.
        for (int dy = -2; dy <= 1; dy++) {
            int layerRadius = dy <= -1 ? 2 : 1;
            for (int dx = -layerRadius; dx <= layerRadius; dx++) {
                for (int dz = -layerRadius; dz <= layerRadius; dz++) {
                    if (dx == 0 && dz == 0 && dy <= 0) continue;
                    if (Math.abs(dx) == layerRadius && Math.abs(dz) == layerRadius) continue;
                    BlockPos leafPos = new BlockPos(top.m_123341_() + dx, top.m_123342_() + dy, top.m_123343_() + dz);
                    BlockState existing = level.m_8055_(leafPos);
                    // Leaves go only into air or one specific block type, so the canopy never
                    // overwrites other blocks. They are placed with a boolean leaves property set
                    // to true.
                    if (existing.m_60795_() || existing.m_60734_() == Blocks.f_50034_) {
                        level.m_7731_(leafPos, leaves.m_49966_().m_61124_(LeavesBlock.f_54419_, true), 3);
                    }
                }
            }
        }
    }
}
