/*
 * Implements a water-themed area technique tied to one technique id. handleWheel decides whether a
 * server player's technique-wheel selection should commit this skill through
 * TechniqueDecideProcedure. cast and castEnhanced then perform it with a small or large radius and
 * depth. castInternal runs only on the server and works in a fixed order: heal the caster and
 * friendly entities, reset a player's cooldown, rewrite the terrain in a disc around the caster,
 * damage unfriendly entities, then play sound and particles. isFriendly is the single split
 * between the healed and the damaged sets, so changing it changes both.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class TidePrayerHandler {

    public static final double SKILL = 816.0;
    public static final double WHEEL_SLOT = 16.0;

    /**
     * Technique id that must be the active one, from the first or second slot, before the wheel
     * can select this skill.
     */
    private static final double DAGON_TECHNIQUE = 8.0;
    private static final double COST = 1000.0;
    private static final int COOLDOWN_TICKS = 200;
    private static final int RADIUS = 40;
    private static final int DEPTH = 3;
    private static final int ENHANCED_RADIUS = 120;
    private static final int ENHANCED_DEPTH = 9;
    private static final float HE_DAMAGE = 600.0F;
    /**
     * Used twice: as the heal fraction for the caster and allies, and as the max-health bonus in
     * normal damage.
     */
    private static final float EXTRA_HP_RATIO = 0.05F;
    private static final float METEOR_DAMAGE = 900.0F;
    private static final float ENHANCED_EXTRA_HP_RATIO = 0.20F;

    private TidePrayerHandler() {
    }

    /**
     * Returns true only after the selection has been handed to TechniqueDecideProcedure; false
     * means nothing was selected here.
     */
    public static boolean handleWheel(Player player, JujutsucraftModVariables.PlayerVariables vars) {
        if (vars == null || !(player instanceof ServerPlayer serverPlayer)) return false;
        if (!SkillUnlockHandler.isOceanMightUnlocked(serverPlayer)) return false;

        // The active id comes from the second technique when the SecondTechnique flag is set,
        // otherwise from the first.
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != DAGON_TECHNIQUE) return false;

        double cur = vars.PlayerSelectCurseTechnique;
        String name = Component.m_237115_("jujutsu.technique.rjjk_tide_prayer").getString();
        // With technique changes locked, the skill is only confirmed when the selection already
        // sits on slot 16.
        if (vars.noChangeTechnique) {
            if (cur != WHEEL_SLOT) return false;
            TechniqueDecideProcedure.execute(player, false, false, COST, tech, WHEEL_SLOT, name);
            return true;
        }

        boolean sneak = player.m_6144_();
        // Otherwise it is picked when the selection is at 10 (16 - 6) without sneaking, or at 20
        // (16 + 4) while sneaking; any other value returns false.
        if ((cur == WHEEL_SLOT - 6.0 && !sneak) || (cur == WHEEL_SLOT + 4.0 && sneak)) {
            TechniqueDecideProcedure.execute(player, false, false, COST, tech, WHEEL_SLOT, name);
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
        // Client-side calls stop here, so blocks, health and effects are only changed on the
        // server.
        if (caster.m_9236_().f_46443_) return;
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;

        // Heals the caster by 5% of max health, e.g. 20 max health restores 1.
        caster.m_5634_(caster.m_21233_() * EXTRA_HP_RATIO);
        healAllies(level, caster, radius);
        // Only players get the cooldown; removing it first means the player always ends with
        // exactly 200 ticks (10 s at 20 ticks per second), even if a longer one was running.
        if (caster instanceof Player) {
            caster.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            caster.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                    COOLDOWN_TICKS, 0, false, false));
        }

        transformTerrain(level, caster, radius, depth);
        damageEnemies(level, caster, radius, enhanced);

        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11767_, SoundSource.PLAYERS, 3.0F, 0.8F);
        // Particle spread scales with radius: 20 blocks horizontally for radius 40, 60 for radius
        // 120.
        level.m_8767_(ParticleTypes.f_123769_,
                caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.5, caster.m_20189_(),
                200, radius * 0.5, 4.0, radius * 0.5, 0.1);
        level.m_8767_(ParticleTypes.f_123795_,
                caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.5, caster.m_20189_(),
                120, radius * 0.4, 3.0, radius * 0.4, 0.1);
    }

    private static void healAllies(ServerLevel level, LivingEntity caster, int radius) {
        // The box grows by radius on every side, so its corners reach farther than radius; the
        // distance check below trims the set to a sphere.
        AABB box = caster.m_20191_().m_82400_(radius);
        for (LivingEntity ally : level.m_6443_(LivingEntity.class, box,
                t -> t != caster && t.m_6084_() && isFriendly(caster, t))) {
            // Example: an entity 30 blocks east and 30 north of the caster is about 42.4 away and
            // is skipped at radius 40.
            if (ally.m_20270_(caster) > radius) continue;
            ally.m_5634_(ally.m_21233_() * EXTRA_HP_RATIO);
            level.m_8767_(ParticleTypes.f_123750_,
                    ally.m_20185_(), ally.m_20186_() + ally.m_20206_() * 0.8, ally.m_20189_(),
                    3, 0.3, 0.3, 0.3, 0.0);
        }
    }

    private static void transformTerrain(ServerLevel level, LivingEntity caster, int radius, int depth) {
        BlockPos center = caster.m_20183_();
        int cx = center.m_123341_();
        int cy = center.m_123342_();
        int cz = center.m_123343_();
        RandomSource random = level.f_46441_;
        int radiusSqr = radius * radius;
        Block[] palette = new Block[]{Blocks.f_49990_, Blocks.f_50354_, Blocks.f_50377_, Blocks.f_50060_};

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only columns inside a disc are touched: at radius 40, offset (30, 27) gives 900
                // + 729 = 1629 > 1600 and is skipped.
                if (dx * dx + dz * dz > radiusSqr) continue;

                int wx = cx + dx;
                int wz = cz + dz;
                // Columns whose position is not loaded are skipped.
                if (!level.m_46805_(new BlockPos(wx, cy, wz))) continue;

                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
                // The ground search starts at the caster's height or just under the column's
                // highest motion-blocking non-leaf block, whichever is lower, so it never starts
                // above the caster's feet.
                int startY = Math.min(top - 1, cy);
                int groundY = TerrainSculptHelper.findGround(level, wx, wz, startY);
                BlockPos surface = new BlockPos(wx, groundY, wz);
                // Each helper call draws its own random block from the four-entry palette, so
                // foliage, column extras and each layer can differ.
                TerrainSculptHelper.replaceFoliage(level, wx, wz, groundY,
                        palette[random.m_188503_(palette.length)]);
                TerrainSculptHelper.replaceColumnExtras(level, wx, wz, startY, groundY - depth,
                        palette[random.m_188503_(palette.length)], false, true, true);

                // Replaces up to depth blocks from the ground downward; air and protected states
                // are left alone, and the loop stops below the minimum build height. Flag 3
                // updates neighbours and sends the change to clients.
                for (int d = 0; d < depth; d++) {
                    BlockPos pos = surface.m_6625_(d);
                    if (pos.m_123342_() < level.m_141937_()) break;
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_() || TerrainSculptHelper.isProtected(state)) continue;
                    level.m_7731_(pos, palette[random.m_188503_(palette.length)].m_49966_(), 3);
                }
            }
        }
    }

    private static void damageEnemies(ServerLevel level, LivingEntity caster, int radius, boolean enhanced) {
        AABB box = caster.m_20191_().m_82400_(radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                t -> t != caster && t.m_6084_() && !isFriendly(caster, t))) {
            if (target.m_20270_(caster) > radius) continue;
            // Example for 100 max health: normal gives 600 + 5 = 605, enhanced gives 900 + 20 =
            // 920.
            float damage = enhanced
                    ? METEOR_DAMAGE + target.m_21233_() * ENHANCED_EXTRA_HP_RATIO
                    : HE_DAMAGE + target.m_21233_() * EXTRA_HP_RATIO;
            // Zeroing the hurt-invulnerability timer lets this hit land even if the target was
            // damaged moments before.
            target.f_19802_ = 0;
            target.m_6469_(caster.m_269291_().m_269425_(), damage);
        }
    }

    /**
     * Checks run in order and the first decisive one wins: cursed-spirit manipulation friendship
     * overrides hostility, and hostility overrides every later tie.
     */
    private static boolean isFriendly(LivingEntity caster, LivingEntity other) {
        if (JujutsuEntityCompat.isCursedSpiritManipulationFriendly(caster, other)) return true;
        if (JujutsuEntityCompat.isHostile(caster, other)) return false;

        double casterFriendNum = caster.getPersistentData().m_128459_("friend_num");
        double otherFriendNum = other.getPersistentData().m_128459_("friend_num");
        // A missing key reads as 0, so 0 means no group and two ungrouped entities are not matched
        // by this rule.
        if (casterFriendNum != 0.0 && casterFriendNum == otherFriendNum) return true;

        if (caster.m_7307_(other)) return true;
        if (other instanceof OwnableEntity owned && owned.m_269323_() == caster) return true;

        String ownerUuid = other.getPersistentData().m_128461_("OWNER_UUID");
        // OWNER_UUID reads as an empty string when absent; a set value must equal the caster's
        // UUID text.
        if (!ownerUuid.isEmpty() && ownerUuid.equals(caster.m_20149_())) return true;

        // Last fallback: entities of the same curse faction count as friends.
        return JujutsuEntityCompat.isSameCurseFaction(caster, other)
                || JujutsuEntityCompat.isCursedSpiritManipulationFriendly(caster, other);
    }
}
