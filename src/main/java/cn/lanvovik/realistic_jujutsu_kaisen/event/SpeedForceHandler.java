/*
 * Turns a player's slot-cycle input into the slots of technique 130, runs the skill packed into
 * the persistent "skill" value, and keeps that technique's per-tick state going through Forge
 * events. Most executors act once and then call finish, which sets "skill" to zero. Rush, domain
 * and the charge phase of tornado and dash leave "skill" set, so each later dispatch call moves
 * them on. Longer effects (tornado, dash, lightning burst, clones, vibration, mode) keep
 * deadlines, counters and centers in the entity's persistent NBT, and onLivingTick's drivers read
 * that data on later ticks. Time-dilation marks written by markWorldSlow are read back through
 * shouldTimeDilate and shouldThrottleSpawning.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModParticles;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaAdaptationHandler;

import java.util.Optional;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DamageFixProcedure;
import net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure;
import net.mcreator.jujutsucraft.procedures.MahoragaCutTheWorldProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SelectedArmorEquipProcedure;
import net.mcreator.jujutsucraft.procedures.SelectedProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.mcreator.jujutsucrafts.entity.PlayerCloneEntity;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.mcreator.jujutsucrafts.procedures.TechniqueProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <p>Speed Force ({@code technique=130}, 神速力): slot cycling and skill dispatch for the technique.</p>
 *
 * <p>Cycle slots: 0/1/2 attacks; 3 mode 关→高速→极速→神速 (highest tier gated by grade); 4 blade; 5 lightning
 * (sneak = follow-up bolts); 6 rush; 7 tornado; 8 dash; 9 high-frequency vibration; 10 residue clones;
 * 20 domain expansion / 21 cancel domain. Slots 4, 8, 9 and 10 need the mastery advancement.</p>
 *
 * <p><b>大高频 / 脑疲劳:</b> vibration lasts at most 400 game ticks; while on, attacks that have an attacker are
 * cancelled and block breaking is blocked. Ending it applies 3600 ticks of brain fatigue. Falling to 1 hp or less
 * without fatigue starts vibration passively.</p>
 *
 * <p>While the mode is active, nearby non-player entities get time-dilation marks and nearby players without
 * Speed Force are slowed.</p>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SpeedForceHandler {

    /**
     * Matched against the player's effective technique, and also the hundreds part of the "skill"
     * value: 13004 means technique 130, slot 4.
     */
    public static final int TECHNIQUE_ID = 130;

    /**
     * Manifest is granted as soon as the player has this technique. Mastery opens slots 4, 8, 9
     * and 10 and the passive vibration in onLivingDamage.
     */
    private static final ResourceLocation ADV_MANIFEST = new ResourceLocation("realistic_jujutsu_kaisen", "speed_force_manifest");
    private static final ResourceLocation ADV_MASTERY =
            new ResourceLocation("realistic_jujutsu_kaisen", "speed_force_mastery");
    /** jujutsucraft's special-grade sorcerer advancement; required for mastery. */
    private static final ResourceLocation ADV_SPECIAL_GRADE = new ResourceLocation("jujutsucraft", "sorcerer_grade_special");

    /**
     * Each index is both the slot number the cycle lands on and the last two digits of the "skill"
     * value that dispatch decodes.
     */
    public static final int SELECT_LIGHT = 0, SELECT_HEAVY = 1, SELECT_COMBO = 2, SELECT_MODE = 3, SELECT_BLADE = 4,
            SELECT_LIGHTNING = 5, SELECT_RUSH = 6, SELECT_TORNADO = 7, SELECT_DASH = 8, SELECT_VIBRATION = 9,
            SELECT_RESIDUE = 10, SELECT_DOMAIN = 20, SELECT_CANCEL_DOMAIN = 21;
    private static final int SELECT_MAX = 10;
    /**
     * The cycle wraps between 0 and 21. Indices 11 to 19 have no slot in slotFor, so cycling steps
     * over them.
     */
    private static final int SELECT_CYCLE_MAX = SELECT_CANCEL_DOMAIN;
    private static final double DOMAIN_TYPE = 130.0;
    /** Ticks between sure-hit pulses of the domain. */
    private static final int DOMAIN_HIT_INTERVAL = 40;

    /**
     * Passed as the slot cost to TechniqueDecideProcedure. Attack, mode, vibration and
     * cancel-domain slots pass 0.
     */
    private static final double COST_BLADE = 500.0;
    private static final double COST_LIGHTNING = 300.0;
    private static final double COST_RUSH = 400.0;
    private static final double COST_TORNADO = 800.0;
    private static final double COST_DASH = 600.0;
    private static final double COST_RESIDUE = 700.0;
    private static final double COST_DOMAIN = 1000.0;

    /**
     * Mirrors "tier > 0" and is rewritten every tick by maintainFlashMode. Other players' copies
     * of this flag decide who gets slowed in isNearActiveSpeedForce.
     */
    public static final String ACTIVE_KEY = "rjjk_speed_force_active";
    /**
     * Stored tier: 0 is off, 1 to 3 are the named speeds. It is always clamped to the grade-based
     * maximum when read.
     */
    public static final String TIER_KEY = "rjjk_speed_force_tier";
    private static final int TIER_MAX = 3;
    /**
     * The on/off flag that the attack, block-break and damage handlers check. Only
     * maintainVibration applies the marker effect and no-clip that go with it.
     */
    public static final String VIBRATION_KEY = "rjjk_speed_force_vibration";
    /** Game-time deadline at which the vibration window ends. */
    private static final String VIB_UNTIL_KEY = "rjjk_sf_vib_until";
    /** Marks that gravity was turned off for vibration; gravity is restored and the flag cleared when it ends. */
    public static final String VIB_GRAV_KEY = "rjjk_sf_vib_nograv";
    /**
     * Set while the blade skill runs. maintainSpeedForceSystem clears it once "skill" is no longer
     * 13004. Damage whose direct or causing entity carries it is not cancelled by vibration.
     */
    private static final String BLADE_KEY = "rjjk_speed_force_blade";

    /**
     * LIGHTNING_END holds the game tick of the next queued bolt and LIGHTNING_LEFT holds how many
     * bolts remain.
     */
    private static final String LIGHTNING_END = "rjjk_sf_lightning_end", LIGHTNING_LEFT = "rjjk_sf_lightning_left";
    /**
     * Rush progress: hits left, and the target's UUID so the target can be looked up again on each
     * call.
     */
    private static final String RUSH_HITS = "rjjk_sf_rush_hits", RUSH_TARGET = "rjjk_sf_rush_target";
    /**
     * A tornado is stored on its caster as a fixed center, an end tick and an owner string, so
     * each caster has one tornado at a time and a new cast overwrites it.
     */
    private static final String TORNADO_X = "rjjk_sf_tornado_x", TORNADO_Y = "rjjk_sf_tornado_y", TORNADO_Z = "rjjk_sf_tornado_z",
            TORNADO_END = "rjjk_sf_tornado_end", TORNADO_OWNER = "rjjk_sf_tornado_owner";
    /**
     * Dash state: the damage and speed locked at release, the window end, a flat direction, and
     * the position at the previous tick, which seeds each tick's sweep.
     */
    private static final String DASH_DAMAGE = "rjjk_sf_dash_damage", DASH_UNTIL = "rjjk_sf_dash_until",
            DASH_SPEED_KEY = "rjjk_sf_dash_speed",
            DASH_DIR_X = "rjjk_sf_dash_dx", DASH_DIR_Y = "rjjk_sf_dash_dy", DASH_DIR_Z = "rjjk_sf_dash_dz", DASH_COOLDOWN = "rjjk_sf_dash_cd",
            DASH_LAST_X = "rjjk_sf_dash_lx", DASH_LAST_Y = "rjjk_sf_dash_ly", DASH_LAST_Z = "rjjk_sf_dash_lz";
    /**
     * Marks a residue clone. Its "OWNER_UUID" string ties it to the caster for counting, upkeep
     * and friend checks.
     */
    public static final String SF_CLONE_KEY = "rjjk_sf_clone";
    private static final String CLONE_END = "rjjk_sf_clone_end";

    /**
     * Written at tornado release. driveTornado falls back to TORNADO_RADIUS and TORNADO_DAMAGE
     * when they are absent.
     */
    private static final String TORNADO_RADIUS_KEY = "rjjk_sf_tornado_radius";
    private static final String TORNADO_DAMAGE_KEY = "rjjk_sf_tornado_damage";

    /** Time dilation: a marked entity is slowed until the "until" tick; the skip value is how many of every
     * {@link #SLOW_TICK_BASE} ticks are skipped. */
    public static final String DILATE_UNTIL_KEY = "rjjk_sf_dilate_until";
    /**
     * slowSkip only ever writes 3, 5 or 9 here.
     */
    public static final String DILATE_SKIP_KEY = "rjjk_sf_dilate_skip";
    /** Radius around an active user in which entities get dilation marks. */
    private static final double WORLD_RADIUS = 64.0;
    /** Ticks a dilation mark lasts; the active mode keeps refreshing it. */
    private static final int WORLD_MARK_DURATION = 20;
    /**
     * Example: skip 5 freezes a marked entity on 5 of every 10 game ticks, so it runs at half
     * speed.
     */
    private static final int SLOW_TICK_BASE = 10;

    /** Movement-speed modifier applied to players near an active Speed Force user. */
    private static final UUID PLAYER_SLOW_UUID = UUID.fromString("d9f6e3a4-5c7a-6b8b-1234-4e1d8f6a9c32");

    /**
     * One bolt fires at once. Sneaking queues 5 more, two ticks apart, for six bolts over about
     * ten ticks. Each bolt reaches up to 30 blocks.
     */
    private static final float LIGHTNING_DAMAGE = 40.0f;
    private static final double LIGHTNING_RANGE = 30.0;
    private static final int LIGHTNING_BURST = 6;
    private static final int LIGHTNING_INTERVAL = 2;

    /**
     * Hits land every other tick, so the 15 hits take about 30 ticks.
     */
    private static final float RUSH_DAMAGE = 25.0f;
    private static final int RUSH_TOTAL_HITS = 15;
    private static final double RUSH_RANGE = 32.0;

    /**
     * Full charge takes 100 held ticks. Radius goes from 6 at zero charge to 15 at full charge,
     * and the vortex lasts 160 ticks.
     */
    private static final float TORNADO_DAMAGE = 30.0f;
    private static final double TORNADO_RADIUS = 15.0;
    private static final double TORNADO_HEIGHT = 20.0;
    private static final int TORNADO_DURATION = 160;
    private static final int TORNADO_MAX_CHARGE = 100;

    /**
     * At most 2 clones per cast and 4 alive per owner. Each lasts 600 ticks and spawns 1.5 blocks
     * to the side.
     */
    private static final int CLONE_MAX = 4;
    private static final int CLONE_PER_CAST = 2;
    private static final int CLONE_DURATION = 600;
    private static final double CLONE_OFFSET = 1.5;

    /**
     * Charge caps at 200 ticks (10 seconds). At full charge speed is 6 × (1 + 10 × 0.5) = 36 per
     * tick and damage is doubled, for a 12-tick window.
     */
    private static final float DASH_BASE_DAMAGE = 60.0f;
    private static final int DASH_MAX_CHARGE = 200;
    private static final double DASH_SPEED = 6.0;
    private static final int DASH_WINDOW = 12;
    private static final double DASH_CHARGE_SPEED_BONUS = 0.5;

    /** Brain fatigue applied when vibration ends (3 min). */
    private static final int VIBRATION_FATIGUE_TICKS = 3600;
    /** Health the player is left at when vibration triggers passively. */
    private static final float VIBRATION_PASSIVE_HP = 1.0f;
    /** Maximum vibration duration in game ticks. */
    private static final int VIBRATION_DURATION = 400;

    private SpeedForceHandler() {
    }

    /**
     * Reads the second technique while the SecondTechnique flag is set. Without the capability it
     * returns -999, which never equals 130.
     */
    public static double effectiveTechnique(Player player) {
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return -999.0;
        return vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
    }

    public static boolean isFlash(Player player) {
        return effectiveTechnique(player) == TECHNIQUE_ID;
    }

    /**
     * Returns false when this is not a Speed Force player, so nothing is changed. It steps the
     * stored index once, then moves on in the same direction until slotFor offers a slot, and
     * hands that slot to TechniqueDecideProcedure. Example: going forward from 10 with domain
     * locked, 11 to 21 are all null, so it wraps to 0, or to 3 when quick-taijutsu hides slots 0
     * to 2.
     */
    public static boolean cycle(Entity entity) {
        if (!(entity instanceof Player player)) return false;
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return false;
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != TECHNIQUE_ID) return false;

        // Sneaking reverses the cycle direction.
        boolean backward = player.m_6144_();
        int select = (int) vars.PlayerSelectCurseTechnique;
        // With noChangeTechnique set, the current index is tried first. The loop still moves on if
        // that slot is unavailable.
        if (!vars.noChangeTechnique) select = select + (backward ? -1 : 1);
        // There are 22 indices (0 to 21), so 23 tries visit every one. Slot 3 always yields a
        // slot, so the loop always returns before it runs out.
        for (int i = 0; i < 23; i++) {
            if (select < 0) select = SELECT_CYCLE_MAX;
            else if (select > SELECT_CYCLE_MAX) select = 0;
            Slot slot = slotFor(player, select);
            if (slot != null) {
                // The argument order differs from the record order: passive, physical, cost, then
                // the technique id, the index and finally the name.
                TechniqueDecideProcedure.execute(entity, slot.passive, slot.physical, slot.cost, TECHNIQUE_ID, select, slot.name);
                return true;
            }
            select += backward ? -1 : 1;
        }
        return true;
    }

    /** Slot metadata for a select index, or null when the slot is unavailable. */
    private static Slot slotFor(LivingEntity entity, int select) {
        // A null result means the cycle skips the index. Entity may be null here, and the domain
        // cases guard for it.
        return switch (select) {
            case SELECT_LIGHT, SELECT_HEAVY, SELECT_COMBO -> quickTaijutsuAttackSlot(entity, select);
            case SELECT_MODE -> new Slot(modeName(entity), 0.0, false, true);
            case SELECT_BLADE -> capstone(entity)
                    ? new Slot(Component.m_237115_("jujutsu.technique.sf_blade").getString(), COST_BLADE, false, false)
                    : null;
            case SELECT_LIGHTNING -> new Slot(Component.m_237115_("jujutsu.technique.sf_lightning").getString(), COST_LIGHTNING, false, false);
            case SELECT_RUSH -> new Slot(Component.m_237115_("jujutsu.technique.sf_rush").getString(), COST_RUSH, true, false);
            case SELECT_TORNADO -> new Slot(Component.m_237115_("jujutsu.technique.sf_tornado").getString(), COST_TORNADO, false, false);
            case SELECT_DASH -> capstone(entity)
                    ? new Slot(Component.m_237115_("jujutsu.technique.sf_dash").getString(), COST_DASH, true, false)
                    : null;
            case SELECT_VIBRATION -> capstone(entity) ? new Slot(vibrationName(entity), 0.0, false, true) : null;
            case SELECT_RESIDUE -> capstone(entity)
                    ? new Slot(Component.m_237115_("jujutsu.technique.sf_residue").getString(), COST_RESIDUE, false, false)
                    : null;
            // Slot 20 is hidden while a domain is active or before domain expansion is unlocked.
            // Slot 21 appears only while the domain effect is on, so an unlocked player sees
            // exactly one of the two.
            case SELECT_DOMAIN -> entity != null && (entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                    || !SkillUnlockHandler.isDomainExpansionUnlocked(entity)) ? null
                    : new Slot(Component.m_237115_("jujutsu.technique.sf_domain").getString(), COST_DOMAIN, false, false);
            case SELECT_CANCEL_DOMAIN -> entity != null
                    && entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                    ? new Slot(Component.m_237115_("jujutsu.technique.cancel_domain").getString(), 0.0, true, true) : null;
            default -> null;
        };
    }

    /**
     * passive is true for mode, vibration and cancel domain. physical is true for the three
     * attacks, rush, dash and cancel domain.
     */
    private record Slot(String name, double cost, boolean physical, boolean passive) {
    }

    /** Players need the mastery unlock for the capstone slots; other entities always have them. */
    private static boolean capstone(LivingEntity entity) {
        // Non-players have no advancements to check, so any non-player caster gets the capstone
        // slots.
        if (entity instanceof Player player) {
            return isFlashSkillsUnlocked(player);
        }
        return true;
    }

    /** Creative players, or players holding the mastery advancement. */
    public static boolean isFlashSkillsUnlocked(Player player) {
        if (player.m_7500_()) return true;
        return SkillUnlockHandler.hasAdvancement(player, ADV_MASTERY);
    }

    /** Grants the manifest advancement once the player has Speed Force, and mastery once they are also special
     * grade. Each is granted only once. */
    private static void grantFlashProgress(Player player) {
        // Runs every tick from onLivingTick. The two "done" flags stop the grant from being called
        // again. Mastery also needs the special-grade advancement, so a player of lower grade gets
        // only the manifest.
        if (!(player instanceof ServerPlayer sp)) return;
        CompoundTag pd = player.getPersistentData();
        if (isFlash(player) && !pd.m_128471_("rjjk_sf_manifest_done")) {
            SkillUnlockHandler.grant(sp, ADV_MANIFEST);
            pd.m_128379_("rjjk_sf_manifest_done", true);
        }
        // Mastery is checked on its own, so the manifest and mastery can both be granted on the
        // same tick.
        if (!pd.m_128471_("rjjk_sf_mastery_done") && isFlash(player)
                && SkillUnlockHandler.hasAdvancement(sp, ADV_SPECIAL_GRADE)) {
            SkillUnlockHandler.grant(sp, ADV_MASTERY);
            pd.m_128379_("rjjk_sf_mastery_done", true);
        }
    }

    private static String modeName(LivingEntity entity) {
        // Non-players always show the off label, because tier is only stored for players.
        int tier = entity instanceof Player p ? currentTier(p) : 0;
        String base = Component.m_237115_("jujutsu.technique.sf_mode").getString();
        // The section-sign codes are chat colour codes: green for the active tier name, grey for
        // off.
        return base + (tier > 0 ? " §a" + tierName(tier) : " §7关");
    }

    private static String vibrationName(LivingEntity entity) {
        // Reads only the flag, not the marker effect, so the label changes on the toggle itself.
        boolean on = entity != null && entity.getPersistentData().m_128471_(VIBRATION_KEY);
        return Component.m_237115_("jujutsu.technique.sf_vibration").getString() + (on ? " §a开" : " §7关");
    }

    /**
     * Plain attack slots 0/1/2; hidden when the quick-taijutsu game rule is on.
     */
    private static Slot quickTaijutsuAttackSlot(LivingEntity entity, int select) {
        // When the game rule is on, slots 0 to 2 return null and the cycle skips them.
        if (entity != null && JJKRGameRules.isQuickTaijutsu(entity.m_9236_())) return null;
        // Example: select 1 uses the translation key jujutsu.technique.attack2.
        return new Slot(Component.m_237115_("jujutsu.technique.attack" + (select + 1)).getString(), 0.0, true, false);
    }

    /**
     * Sets the player's technique to Speed Force, syncs it, and runs jujutsucraft's selection procedures.
     */
    public static void selectFlash(Player player, LevelAccessor world,
                                   double x, double y, double z) {
        // Writes the primary technique field and syncs the capability before jujutsucraft's
        // selection procedures run.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.PlayerCurseTechnique = TECHNIQUE_ID;
            vars.syncPlayerVariables(player);
        });
        SelectedProcedure.execute(world, x, y, z, player);
        // Passes the empty item stack for all eight stack arguments.
        SelectedArmorEquipProcedure.execute(player, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_,
                ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_);
    }

    /** Returns true when this handler claims the skill ({@code skill} tech 130 with select 3..10 or 20). */
    public static boolean dispatch(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Runs only on the server. Returning false leaves the skill to other handlers.
        if (entity == null || entity.m_9236_().m_5776_()) return false;
        double skill = entity.getPersistentData().m_128459_("skill");
        // Decodes technique and slot. Example: 13007 gives floor(130.07) = 130 and round(7) = 7.
        // Rounding guards against fractional drift in the remainder.
        int tech = (int) Math.floor(skill / 100.0);
        int select = (int) Math.round(skill % 100.0);
        if (tech != TECHNIQUE_ID) return false;
        // Slots 0 to 2 are not claimed here.
        if (select <= SELECT_COMBO) return false;
        // A locked domain or capstone slot is still claimed: finish clears the skill so it does
        // not keep running.
        if (select == SELECT_DOMAIN && !SkillUnlockHandler.isDomainExpansionUnlocked(entity)) {
            finish(entity);
            return true;
        }
        if (entity instanceof Player player && !isFlashSkillsUnlocked(player)
                && (select == SELECT_BLADE || select == SELECT_DASH || select == SELECT_VIBRATION || select == SELECT_RESIDUE)) {
            finish(entity);
            return true;
        }
        switch (select) {
            case SELECT_MODE -> executeMode(entity);
            case SELECT_BLADE -> executeBlade(world, x, y, z, entity);
            case SELECT_LIGHTNING -> executeLightning(world, entity);
            case SELECT_RUSH -> executeRush(world, entity);
            case SELECT_TORNADO -> executeTornado(world, entity);
            case SELECT_DASH -> executeDash(world, entity);
            case SELECT_VIBRATION -> executeVibration(entity);
            case SELECT_RESIDUE -> executeResidue(world, entity);
            case SELECT_DOMAIN -> executeDomain(world, x, y, z, entity);
            // Indices with no executor, including 21 (cancel domain), are not claimed.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Sets "select" to 130 for the barrier procedure. If the procedure leaves "skill" at 0, cnt3
     * is reset and the effect is removed. Otherwise "skill" stays set and each further dispatch
     * calls the procedure again.
     */
    private static void executeDomain(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(world instanceof ServerLevel) || !(entity instanceof LivingEntity caster)) { finish(entity); return; }
        CompoundTag d = caster.getPersistentData();
        if (caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) { finish(entity); return; }
        d.m_128347_("select", TECHNIQUE_ID);
        DomainExpansionCreateBarrierProcedure.execute(world, x, y, z, entity);
        if (d.m_128459_("skill") == 0.0) {
            d.m_128347_("cnt3", 0.0);
            finish(entity);
        }
    }

    /** Domain sure-hit: every {@link #DOMAIN_HIT_INTERVAL} ticks, damage every living target inside the domain radius
     * (at least 8) with the strength-scaled 40 base. Creative/spectator players and targets with their own domain or
     * simple domain are spared. */
    private static void applyDomainSureHit(LivingEntity caster) {
        if (!caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        // Fires only on game ticks that are multiples of 40, so once every two seconds.
        if (level.m_46467_() % DOMAIN_HIT_INTERVAL != 0) return;

        double cx = caster.getPersistentData().m_128459_("x_pos_doma");
        double cy = caster.getPersistentData().m_128459_("y_pos_doma");
        double cz = caster.getPersistentData().m_128459_("z_pos_doma");
        // A stored center of exactly zero on all three axes counts as unset, and the caster's
        // current position is used instead.
        if (cx == 0.0 && cy == 0.0 && cz == 0.0) {
            cx = caster.m_20185_();
            cy = caster.m_20186_();
            cz = caster.m_20189_();
        }

        // The search box is a cube reaching radius blocks on each axis, so targets in its corners
        // are hit as well.
        double radius = Math.max(8.0, JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius);
        Vec3 center = new Vec3(cx, cy, cz);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                candidate -> candidate != caster && candidate.m_6084_())) {
            if (target instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            if (target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                    || target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
                continue;
            }
            // Clears the hurt cooldown so this pulse lands even if the target was hit moments ago.
            target.f_19802_ = 0;
            // Record the sure hit under skill key 13020 for Mahoraga adaptation.
            MahoragaAdaptationHandler.recordCustomSkill(target, 13020);
            // strengthDamage runs once per target, rewriting the caster's Damage tag each time.
            target.m_6469_(MahoragaAdaptationHandler.curseDamage(caster), strengthDamage(caster, 40.0));
            redGoldBurst(level, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 12, 1.2, 1.2);
        }
    }

    /** Ends the current skill: clears {@code skill} and removes the cursed-technique effect. */
    private static void finish(Entity entity) {
        // A "skill" of 0 is how dispatch and the blade check know that no skill is running.
        entity.getPersistentData().m_128347_("skill", 0.0);
        if (entity instanceof LivingEntity living) living.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }

    // --- mode (slot 3) -----------------------------------------------------------------------

    private static void executeMode(Entity entity) {
        // Steps 0 → 1 → … → max → 0. Example: grade 1 gives max 2, so presses go off, 高速, 极速, off.
        // The effect is removed and re-added with amplifier tier − 1 and infinite duration (-1).
        if (entity instanceof Player player) {
            CompoundTag d = player.getPersistentData();
            int tier = currentTier(player);
            int max = maxTier(player);
            tier = tier < max ? tier + 1 : 0;
            d.m_128405_(TIER_KEY, tier);
            d.m_128379_(ACTIVE_KEY, tier > 0);
            if (tier <= 0) {
                removeModeBuff(player);
            } else {
                player.m_21195_(ModMobEffects.SPEED_FORCE.get());
                player.m_147215_(new MobEffectInstance(ModMobEffects.SPEED_FORCE.get(), -1, tier - 1, false, false, true), null);
            }
            // Shown in the action bar, because the message is sent with the overlay flag set to
            // true.
            player.m_5661_(Component.m_237113_("§c神速力模式: " + (tier > 0 ? "§a" + tierName(tier) : "§7关闭")), true);
            refreshSlotDisplay(player, SELECT_MODE, modeName(player));
            finish(entity);
        } else {
            finish(entity);
        }
    }

    /**
     * A grade of 2 or higher unlocks tier 3, grade 1 allows tier 2, and any lower grade allows
     * tier 1 only.
     */
    private static int maxTier(Player player) {
        int grade = RewardManager.getGradeLevel(player);
        if (grade >= 2) return 3;
        if (grade >= 1) return 2;
        return 1;
    }

    /**
     * Clamps to [0, max]. Example: stored 3 with grade 0 reads as 1, and maintainFlashMode writes
     * the 1 back.
     */
    private static int currentTier(Player player) {
        int stored = player.getPersistentData().m_128451_(TIER_KEY);
        return Math.max(0, Math.min(stored, maxTier(player)));
    }

    private static String tierName(int tier) {
        return switch (tier) {
            case 2 -> "极速";
            case 3 -> "神速";
            // Covers tier 1. Tier 0 is never passed in, because callers check tier > 0 first.
            default -> "高速";
        };
    }

    /**
     * Removes both effects that maintainFlashMode keeps infinite.
     */
    private static void removeModeBuff(Player player) {
        player.m_21195_(ModMobEffects.SPEED_FORCE.get());
        player.m_21195_(MobEffects.f_19619_);
    }

    // --- capstone blade (slot 4): marks the caster and delegates to MahoragaCutTheWorldProcedure ---

    private static void executeBlade(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity caster)) { finish(entity); return; }
        CompoundTag d = entity.getPersistentData();
        // Only the first dispatch of a cast sets the flag and seeds cnt1 = 0 and cnt6 = 5. Later
        // dispatches keep those counters, so the delegated procedure advances across calls.
        if (!d.m_128471_(BLADE_KEY)) {
            d.m_128379_(BLADE_KEY, true);
            d.m_128347_("cnt1", 0.0);
            d.m_128347_("cnt6", 5.0);
        }
        MahoragaCutTheWorldProcedure.execute(world, x, y, z, entity);
        if (world instanceof ServerLevel level) {
            // Particles are spread around the caster's body, with width + 1.5 horizontally and 70%
            // of its height vertically.
            redGoldBurst(level, caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.6, caster.m_20189_(), 6, caster.m_20205_() + 1.5, caster.m_20206_() * 0.7);
        }
    }

    // --- lightning (slot 5, 高速·雷攻): custom raycast bolt ---

    private static void executeLightning(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity caster)) { finish(entity); return; }
        fireLightning(level, caster, strengthDamage(caster, LIGHTNING_DAMAGE));
        if (caster.m_6144_()) {
            // Sneaking queues the rest of the burst, one bolt every LIGHTNING_INTERVAL ticks.
            CompoundTag d = caster.getPersistentData();
            // The first queued bolt fires two ticks later. maintainSpeedForceSystem then fires the
            // remaining five and counts LIGHTNING_LEFT down.
            d.m_128356_(LIGHTNING_END, level.m_46467_() + LIGHTNING_INTERVAL);
            d.m_128405_(LIGHTNING_LEFT, LIGHTNING_BURST - 1);
        }
        finish(entity);
    }

    private static void fireLightning(ServerLevel level, LivingEntity caster, float damage) {
        // Raycasts against block colliders first, so a wall shortens the bolt and entities behind
        // the wall can't be picked.
        Vec3 start = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        Vec3 end = start.m_82549_(dir.m_82490_(LIGHTNING_RANGE));
        BlockHitResult bhr = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 hit = bhr.m_6662_() == HitResult.Type.MISS ? end : bhr.m_82450_();
        double maxDist = hit.m_82557_(start);
        LivingEntity target = null;
        // The best distance starts at the block hit's squared distance, so only entities in front
        // of that hit qualify. The nearest one to the eyes wins.
        double best = maxDist;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(LIGHTNING_RANGE + 2.0),
                candidate -> candidate != caster && candidate.m_6084_())) {
            // Each box is grown by 0.35 so that thin or barely-touched targets still register on
            // the ray.
            Optional<Vec3> clip = e.m_20191_().m_82400_(0.35).m_82371_(start, hit);
            if (clip.isEmpty()) continue;
            double d = clip.get().m_82557_(start);
            if (d < best) {
                best = d;
                target = e;
            }
        }
        // Without a target, the particle line ends at the block hit or at full range.
        Vec3 strike = target != null ? target.m_146892_() : hit;
        int steps = 24;
        // Draws 25 particles evenly from the eyes to the strike point.
        for (int i = 0; i <= steps; i++) {
            Vec3 p = start.m_82549_(strike.m_82546_(start).m_82490_((double) i / steps));
            level.m_8767_((SimpleParticleType) ModParticles.SPEED_FORCE_LIGHTNING.get(), p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
        }
        playPlayerAnimation(caster, -4.0, 0.0);
        if (target != null) {
            // Record the bolt under skill key 13005 for Mahoraga adaptation.
            MahoragaAdaptationHandler.recordCustomSkill(target, 13005);
            target.f_19802_ = 0;
            target.m_6469_(MahoragaAdaptationHandler.curseDamage(caster), damage);
        }
    }

    // --- rush (slot 6): teleports in front of the nearest non-player target and strikes it 15 times ---

    private static void executeRush(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity caster)) { finish(entity); return; }
        CompoundTag d = caster.getPersistentData();
        int hits = d.m_128451_(RUSH_HITS);
        // Only the first call of a rush chooses a target and teleports. Later calls find hits > 0
        // and go on with the stored target.
        if (hits <= 0) {
            LivingEntity nearest = nearestHostile(level, caster, RUSH_RANGE);
            if (nearest == null) {
                finish(entity);
                return;
            }
            hits = RUSH_TOTAL_HITS;
            d.m_128405_(RUSH_HITS, hits);
            d.m_128362_(RUSH_TARGET, nearest.m_20148_());
            teleportInFront(caster, nearest);
        }
        UUID tid = d.m_128403_(RUSH_TARGET) ? d.m_128342_(RUSH_TARGET) : null;
        // The target is looked up by UUID on each call. A target that is unloaded or dead resets
        // the counter and ends the rush early.
        LivingEntity target = tid != null && level.m_8791_(tid) instanceof LivingEntity le ? le : null;
        if (target == null || !target.m_6084_()) {
            d.m_128405_(RUSH_HITS, 0);
            finish(entity);
            return;
        }
        // Hits land on even values of the caster's tick counter, one every other call.
        if (caster.f_19797_ % 2 == 0) {
            // Squared distance 16 means more than 4 blocks away, which brings the caster back in
            // front of the target.
            if (caster.m_20280_(target) > 16.0) teleportInFront(caster, target);
            // One hit every other tick through RangeAttackProcedure at range 3.
            playPlayerAnimation(caster, 100.0, RUSH_TOTAL_HITS - hits);
            target.f_19802_ = 0;
            meleeStrike(level, caster, target, RUSH_DAMAGE);
            redGoldBurst(level, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 8, 1.0, 1.0);
            hits--;
            d.m_128405_(RUSH_HITS, hits);
        }
        // Once hits reach 0, the target is cleared and the rush ends.
        if (hits <= 0) {
            d.m_128473_(RUSH_TARGET);
            finish(entity);
        }
    }

    /**
     * Places the caster 1.2 blocks short of the target on the caster's side. When the two
     * positions coincide, it steps back along +Z instead.
     */
    private static void teleportInFront(LivingEntity caster, LivingEntity target) {
        Vec3 dir = target.m_20182_().m_82546_(caster.m_20182_());
        if (dir.m_82556_() < 1.0E-4) dir = new Vec3(0, 0, 1);
        dir = dir.m_82541_();
        Vec3 pos = target.m_20182_().m_82546_(dir.m_82490_(1.2));
        caster.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // Flags the caster as hurt-marked, as the other movement code here does after changing an
        // entity's motion.
        caster.f_19864_ = true;
    }

    private static LivingEntity nearestHostile(ServerLevel level, LivingEntity caster, double range) {
        LivingEntity best = null;
        // Uses squared distance and starts at range², so only entities within a true sphere of
        // range can win, even though the search box is a cube.
        double bestD = range * range;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(range),
                candidate -> candidate != caster && candidate.m_6084_() && isHostile(caster, candidate))) {
            double d = caster.m_20280_(e);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    private static boolean isHostile(LivingEntity caster, LivingEntity other) {
        // Any non-player other than the caster's own residue clones counts as hostile, players
        // never do, so rush and dash never pick or hit players or those clones.
        return !(other instanceof Player)
                && !(other.getPersistentData().m_128471_(SF_CLONE_KEY)
                && caster.m_20149_().equals(other.getPersistentData().m_128461_("OWNER_UUID")));
    }

    // --- tornado (slot 7, 极速·龙卷风): hold to charge, release to place a vortex that pulls and damages ---

    private static void executeTornado(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity caster)) { finish(entity); return; }
        CompoundTag d = caster.getPersistentData();
        // Only players can hold: PRESS_Z is read from their persistent data. A non-player caster
        // therefore places the tornado on its first call with whatever charge cnt1 holds.
        boolean holding = caster instanceof Player p && p.getPersistentData().m_128471_("PRESS_Z");
        if (holding && d.m_128459_("cnt1") < TORNADO_MAX_CHARGE) {
            d.m_128347_("cnt1", d.m_128459_("cnt1") + 1.0);
            if (caster.f_19797_ % 2 == 0) {
                redGoldBurst(level, caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.6, caster.m_20189_(), 4, caster.m_20205_() + 0.8, caster.m_20206_() * 0.6);
            }
            return;
        }
        // Example: 50 held ticks gives charge 0.5, radius 15 × 0.7 = 10.5 and damage 30 × 0.75 =
        // 22.5.
        double charge = Math.min(d.m_128459_("cnt1") / TORNADO_MAX_CHARGE, 1.0);
        double radius = TORNADO_RADIUS * (0.4 + charge * 0.6);
        double damage = TORNADO_DAMAGE * (0.5 + charge * 0.5);
        Vec3 center = caster.m_20182_();
        Vec3 look = caster.m_20154_();
        // The probe point lies 8 blocks along the look direction from the feet, but the block
        // check starts at the eyes. A block hit moves the center to the hit point.
        Vec3 probe = center.m_82549_(look.m_82490_(8.0));
        BlockHitResult bhr = level.m_45547_(new ClipContext(caster.m_146892_(), probe, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        center = bhr.m_6662_() != HitResult.Type.MISS ? bhr.m_82450_() : probe;
        d.m_128347_(TORNADO_X, center.f_82479_);
        d.m_128347_(TORNADO_Y, center.f_82480_);
        d.m_128347_(TORNADO_Z, center.f_82481_);
        d.m_128347_(TORNADO_RADIUS_KEY, radius);
        d.m_128347_(TORNADO_DAMAGE_KEY, damage);
        d.m_128356_(TORNADO_END, level.m_46467_() + TORNADO_DURATION);
        d.m_128359_(TORNADO_OWNER, caster.m_20149_());
        // Resetting cnt1 means the next tornado starts charging from zero.
        d.m_128347_("cnt1", 0.0);
        playPlayerAnimation(caster, -4.0, 0.0);
        finish(entity);
    }

    /** Per-tick driver for an active tornado: pull nearby enemies toward the center, damage those within 4 blocks
     * every 20 ticks, and draw a particle spiral. */
    private static void driveTornado(LivingEntity caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag d = caster.getPersistentData();
        long end = d.m_128454_(TORNADO_END);
        // An end tick of 0 means no tornado. A passed end tick is removed once, so later ticks
        // return straight away.
        if (end == 0L || level.m_46467_() >= end) {
            if (end != 0L) d.m_128473_(TORNADO_END);
            return;
        }
        Vec3 center = new Vec3(d.m_128459_(TORNADO_X), d.m_128459_(TORNADO_Y), d.m_128459_(TORNADO_Z));
        double radius = d.m_128441_(TORNADO_RADIUS_KEY) ? d.m_128459_(TORNADO_RADIUS_KEY) : TORNADO_RADIUS;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                candidate -> candidate != caster && candidate.m_6084_() && !isTornadoFriendly(caster, candidate))) {
            // Targets that adapted to key 13007 are not pulled. The damage pass below does not
            // check adaptation.
            if (MahoragaAdaptationHandler.hasAdaptedSkill(e, 13007)) continue;
            Vec3 to = center.m_82546_(e.m_20182_());
            // The pull is horizontal only. Velocity is set rather than added, so vertical motion
            // becomes 0.
            to = new Vec3(to.f_82479_, 0.0, to.f_82481_);
            double dist = to.m_82553_();
            // A target within 0.05 blocks of the center axis is held still, which avoids
            // normalising a near-zero vector.
            if (dist < 0.05) {
                e.m_20334_(0.0, 0.0, 0.0);
                e.f_19864_ = true;
                continue;
            }
            Vec3 dir = to.m_82541_();
            double edge = radius - 1.5;
            // Example radius 15: a target beyond 13.5 blocks is pulled at 0.95 per tick, and one
            // nearer in at 0.22.
            double pull = dist > edge ? 0.95 : 0.22;
            e.m_20334_(dir.f_82479_ * pull, 0.0, dir.f_82481_ * pull);
            e.f_19864_ = true;
        }
        // Two-armed particle spiral around the fixed center, widening with height.
        long now = level.m_46467_();
        // Twenty-one heights, two arms half a turn apart, three full turns from base to top. The
        // spiral widens from a quarter of the radius to the full radius and rotates 0.45 rad per
        // game tick.
        double spin = now * 0.45;
        for (double h = 0.0; h <= TORNADO_HEIGHT; h += 1.0) {
            double t = h / TORNADO_HEIGHT;
            double r = radius * (0.25 + t * 0.75);
            for (int k = 0; k < 2; k++) {
                double a = spin + t * Math.PI * 6.0 + k * Math.PI;
                double px = center.f_82479_ + Math.cos(a) * r;
                double pz = center.f_82481_ + Math.sin(a) * r;
                double py = center.f_82480_ + h;
                level.m_8767_((SimpleParticleType) ModParticles.SPEED_FORCE_LIGHTNING.get(), px, py, pz, 1, 0.06, 0.06, 0.06, 0.0);
            }
        }
        // Damage comes every 20 game ticks and only within 4 blocks of the center, whatever the
        // pull radius. The stored charge damage is scaled again by strengthDamage.
        if (level.m_46467_() % 20L == 0L) {
            for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(4.0),
                    candidate -> candidate != caster && candidate.m_6084_() && !isTornadoFriendly(caster, candidate))) {
                // Record the hit under skill key 13007 for Mahoraga adaptation.
                MahoragaAdaptationHandler.recordCustomSkill(e, 13007);
                e.f_19802_ = 0;
                e.m_6469_(MahoragaAdaptationHandler.curseDamage(caster), strengthDamage(caster,
                        d.m_128441_(TORNADO_DAMAGE_KEY) ? d.m_128459_(TORNADO_DAMAGE_KEY) : TORNADO_DAMAGE));
            }
        }
    }

    private static boolean isTornadoFriendly(LivingEntity caster, LivingEntity other) {
        // Entities whose OWNER_UUID matches the caster are spared. Unlike rush and dash, players
        // can be pulled and hit.
        return other.getPersistentData().m_128461_("OWNER_UUID").equals(caster.m_20149_());
    }

    // --- dash (slot 8, 神速·捷刻): hold to charge, release to dash along the flat look direction ---

    private static void executeDash(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity caster)) { finish(entity); return; }
        CompoundTag d = caster.getPersistentData();
        boolean holding = caster instanceof Player p && p.getPersistentData().m_128471_("PRESS_Z");
        if (holding && d.m_128459_("cnt1") < DASH_MAX_CHARGE) {
            d.m_128347_("cnt1", d.m_128459_("cnt1") + 1.0);
            if (caster.f_19797_ % 2 == 0) {
                redGoldBurst(level, caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.6, caster.m_20189_(), 4, 1.2, caster.m_20206_() * 0.6);
            }
            return;
        }
        // Example: 100 held ticks is 5 seconds, giving speed 6 × 3.5 = 21 and damage × 1.5.
        double chargeSeconds = Math.min(d.m_128459_("cnt1") / 20.0, 10.0);
        double dashSpeed = DASH_SPEED * (1.0 + chargeSeconds * 0.5);
        float damage = (float) (strengthDamage(caster, DASH_BASE_DAMAGE) * (1.0 + chargeSeconds * 0.1));
        Vec3 dir = caster.m_20154_();
        Vec3 flat = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        // Looking straight up or down leaves no horizontal direction, so the dash falls back to
        // +Z.
        if (flat.m_82556_() < 1.0E-4) flat = new Vec3(0, 0, 1);
        flat = flat.m_82541_();
        playPlayerAnimation(caster, -6.0, 0.0);
        // The current vertical velocity is kept, so a dash off a ledge still falls.
        caster.m_20334_(flat.f_82479_ * dashSpeed, caster.m_20184_().f_82480_, flat.f_82481_ * dashSpeed);
        caster.f_19864_ = true;
        d.m_128347_(DASH_DAMAGE, damage);
        d.m_128356_(DASH_UNTIL, level.m_46467_() + DASH_WINDOW);
        d.m_128347_(DASH_SPEED_KEY, dashSpeed);
        d.m_128347_(DASH_DIR_X, flat.f_82479_);
        d.m_128347_(DASH_DIR_Y, 0.0);
        d.m_128347_(DASH_DIR_Z, flat.f_82481_);
        // Storing the start position lets the first driveDash sweep cover the distance travelled
        // on the release tick.
        d.m_128347_(DASH_LAST_X, caster.m_20185_());
        d.m_128347_(DASH_LAST_Y, caster.m_20186_());
        d.m_128347_(DASH_LAST_Z, caster.m_20189_());
        d.m_128347_("cnt1", 0.0);
        finish(entity);
    }

    /** While a dash is live: carry the locked velocity, sweep enemies along the segment, and leave a red-gold after-image. */
    private static void driveDash(LivingEntity caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag d = caster.getPersistentData();
        long until = d.m_128454_(DASH_UNTIL);
        // At the end of the window, damage, speed and deadline are removed once. Later ticks
        // return straight away.
        if (until == 0L || level.m_46467_() >= until) {
            if (until != 0L) {
                d.m_128473_(DASH_UNTIL);
                d.m_128473_(DASH_DAMAGE);
                d.m_128473_(DASH_SPEED_KEY);
            }
            return;
        }
        double dx = d.m_128459_(DASH_DIR_X), dz = d.m_128459_(DASH_DIR_Z);
        double dashSpeed = d.m_128459_(DASH_SPEED_KEY);
        if (dashSpeed <= 0) dashSpeed = DASH_SPEED;
        // The locked horizontal velocity is re-applied every tick of the window, overriding
        // friction and input.
        caster.m_20334_(dx * dashSpeed, caster.m_20184_().f_82480_, dz * dashSpeed);
        caster.f_19864_ = true;
        float damage = (float) d.m_128459_(DASH_DAMAGE);
        Vec3 from = new Vec3(d.m_128459_(DASH_LAST_X), d.m_128459_(DASH_LAST_Y), d.m_128459_(DASH_LAST_Z));
        Vec3 to = caster.m_20182_();
        // A cheap box around the segment, grown by 2, collects candidates. segmentNearBox then
        // checks each one against its own box grown by 0.6.
        AABB sweep = new AABB(Math.min(from.f_82479_, to.f_82479_), Math.min(from.f_82480_, to.f_82480_), Math.min(from.f_82481_, to.f_82481_),
                Math.max(from.f_82479_, to.f_82479_), Math.max(from.f_82480_, to.f_82480_), Math.max(from.f_82481_, to.f_82481_)).m_82400_(2.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, sweep, candidate -> candidate != caster && candidate.m_6084_() && isHostile(caster, candidate))) {
            if (!segmentNearBox(from, to, e.m_20191_().m_82400_(0.6))) continue;
            // Record the hit under skill key 13008 for Mahoraga adaptation.
            MahoragaAdaptationHandler.recordCustomSkill(e, 13008);
            // The hurt cooldown is cleared before each hit, so a target that stays on the path can
            // be hit on every tick of the window.
            e.f_19802_ = 0;
            e.m_6469_(MahoragaAdaptationHandler.curseDamage(caster), damage);
        }
        d.m_128347_(DASH_LAST_X, caster.m_20185_());
        d.m_128347_(DASH_LAST_Y, caster.m_20186_());
        d.m_128347_(DASH_LAST_Z, caster.m_20189_());
        redGoldBurst(level, caster.m_20185_(), caster.m_20186_() + 0.6, caster.m_20189_(), 5, 1.0, 0.6);
    }

    private static boolean segmentNearBox(Vec3 a, Vec3 b, AABB box) {
        // A near-zero segment, such as a caster that did not move, falls back to a point-in-box
        // test.
        if (a.m_82557_(b) < 1.0E-6) return box.m_82390_(a);
        AABB span = new AABB(Math.min(a.f_82479_, b.f_82479_), Math.min(a.f_82480_, b.f_82480_), Math.min(a.f_82481_, b.f_82481_),
                Math.max(a.f_82479_, b.f_82479_), Math.max(a.f_82480_, b.f_82480_), Math.max(a.f_82481_, b.f_82481_));
        // Rejects boxes that do not overlap the segment's bounding box before the exact clip test.
        if (!span.m_82381_(box)) return false;
        return box.m_82390_(a) || box.m_82390_(b) || box.m_82371_(a, b).isPresent();
    }

    // --- vibration (slot 9, 大高频): toggles high-frequency vibration (no-clip, attacks with an attacker cancelled) ---

    private static void executeVibration(Entity entity) {
        if (entity instanceof Player player) {
            // on is the state before the toggle, so "!on" in the message below is the new state.
            boolean on = player.getPersistentData().m_128471_(VIBRATION_KEY);
            if (on) {
                endVibration(player);
            } else {
                // Brain fatigue only blocks turning vibration on. Turning it off is always
                // allowed.
                if (player.m_21023_(ModMobEffects.BRAIN_FATIGUE.get())) {
                    player.m_5661_(Component.m_237113_("§c大脑疲劳中§7 无法进入高频分子震动"), true);
                    finish(entity);
                    return;
                }
                startVibration(player);
            }
            player.m_5661_(Component.m_237113_("§c高频分子震动: " + (!on ? "§a开启" : "§7关闭")), true);
            refreshSlotDisplay(player, SELECT_VIBRATION, vibrationName(player));
            finish(entity);
        } else {
            finish(entity);
        }
    }

    /** Turns vibration on with a deadline {@link #VIBRATION_DURATION} ticks ahead. */
    private static void startVibration(Player player) {
        // Only sets the flag and deadline. The marker effect, no-clip and foot snapping start from
        // maintainVibration on the next tick.
        player.getPersistentData().m_128379_(VIBRATION_KEY, true);
        player.getPersistentData().m_128356_(VIB_UNTIL_KEY, player.m_9236_().m_46467_() + VIBRATION_DURATION);
    }

    /** Ends vibration, restores gravity/physics, and applies brain fatigue. */
    private static void endVibration(Player player) {
        player.getPersistentData().m_128379_(VIBRATION_KEY, false);
        player.getPersistentData().m_128473_(VIB_UNTIL_KEY);
        player.m_21195_(ModMobEffects.HIGH_FREQUENCY_VIBRATION.get());
        if (player.getPersistentData().m_128471_(VIB_GRAV_KEY)) {
            player.m_20242_(false);
            player.getPersistentData().m_128473_(VIB_GRAV_KEY);
        }
        // No-physics is left alone for spectators, who need it.
        if (!player.m_5833_()) player.f_19794_ = false;
        // 3600 ticks is the three minutes before vibration can be started again, by hand or
        // passively.
        player.m_7292_(new MobEffectInstance(ModMobEffects.BRAIN_FATIGUE.get(), VIBRATION_FATIGUE_TICKS, 0, false, true));
    }

    // --- residue (slot 10): spawns up to 2 clones per cast, 4 at most ---

    private static void executeResidue(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity caster)) { finish(entity); return; }
        int existing = countClones(level, caster);
        // Example: 3 clones alive gives min(2, 1) = 1. At 4 or more the value is 0 or negative, so
        // nothing spawns and the limit message is shown.
        int toSpawn = Math.min(CLONE_PER_CAST, CLONE_MAX - existing);
        for (int i = 0; i < toSpawn; i++) spawnClone(level, caster, i);
        if (toSpawn <= 0 && caster instanceof Player player) {
            player.m_5661_(Component.m_237113_("§c时间残留分身已达上限(" + CLONE_MAX + ")"), true);
        }
        playPlayerAnimation(caster, -2.0, 0.0);
        finish(entity);
    }

    private static int countClones(ServerLevel level, LivingEntity owner) {
        String ownerId = owner.m_20149_();
        int n = 0;
        // Counts matching clones in a box 512 blocks each way around the owner. Clones outside it
        // are not counted.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(512.0),
                candidate -> candidate.getPersistentData().m_128471_(SF_CLONE_KEY)
                        && ownerId.equals(candidate.getPersistentData().m_128461_("OWNER_UUID")))) {
            n++;
        }
        return n;
    }

    /** Spawns a clone beside the owner with half the owner's max health and armor and about half its strength. */
    private static void spawnClone(ServerLevel level, LivingEntity owner, int index) {
        PlayerCloneEntity clone = JujutsucraftsModEntities.PLAYER_CLONE.get().m_20615_(level);
        // Entity creation can return null, and then no clone is added.
        if (clone == null) return;
        // Index 0 goes 90° to one side of the owner's yaw and index 1 goes 90° to the other, each
        // 1.5 blocks away.
        double angle = Math.toRadians(owner.m_146908_() + (index == 0 ? 90.0 : -90.0));
        double x = owner.m_20185_() + Math.cos(angle) * CLONE_OFFSET;
        double z = owner.m_20189_() + Math.sin(angle) * CLONE_OFFSET;
        clone.m_7678_(x, owner.m_20186_(), z, owner.m_146908_(), 0.0f);
        clone.m_21816_(owner.m_20148_());
        CompoundTag d = clone.getPersistentData();
        d.m_128359_("OWNER_UUID", owner.m_20149_());
        d.m_128379_(SF_CLONE_KEY, true);
        d.m_128356_(CLONE_END, level.m_46467_() + CLONE_DURATION);
        AttributeInstance maxHealth = clone.m_21051_(Attributes.f_22276_);
        // Half the owner's max health, but never below 1.
        if (maxHealth != null) maxHealth.m_22100_(Math.max(1.0, owner.m_21233_() * 0.5));
        AttributeInstance armor = owner.m_21051_(Attributes.f_22284_);
        setBase(clone, Attributes.f_22284_, armor != null ? armor.m_22135_() * 0.5 : 0.0);
        // strengthLevel is amplifier + 1. Example: an owner with amplifier 9 (level 10) gives 10 /
        // 2 − 1 = 4, which is level 5. Owners with no strength or low strength still give
        // amplifier 0, so every clone gets at least level 1.
        int halfStrengthAmp = Math.max(0, strengthLevel(owner) / 2 - 1);
        clone.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, halfStrengthAmp, false, false, true), null);
        // Heals to the new max, which was set before this line.
        clone.m_21153_(clone.m_21233_());
        level.m_7967_(clone);
    }

    private static int strengthLevel(LivingEntity e) {
        MobEffectInstance s = e.m_21124_(MobEffects.f_19600_);
        // Returns 0 without the effect, so callers can treat 0 as none.
        return s != null ? s.m_19564_() + 1 : 0;
    }

    private static void setBase(LivingEntity e, net.minecraft.world.entity.ai.attributes.Attribute a, double v) {
        AttributeInstance ai = e.m_21051_(a);
        if (ai != null) ai.m_22100_(v);
    }

    /**
     * Per-clone upkeep: discard the clone once its lifetime ends, otherwise keep its strength effect infinite.
     */
    private static void maintainClone(LivingEntity clone) {
        if (!(clone.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag d = clone.getPersistentData();
        long end = d.m_128454_(CLONE_END);
        // A clone without a stored end tick is discarded at once, just like an expired one.
        if (end == 0L || level.m_46467_() >= end) {
            clone.m_146870_();
            return;
        }
        MobEffectInstance s = clone.m_21124_(MobEffects.f_19600_);
        // Restores an infinite duration while keeping the current amplifier, or amplifier 0 if the
        // effect was removed.
        if (s == null || s.m_19557_() != -1) {
            clone.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, s != null ? s.m_19564_() : 0, false, false, true), null);
        }
    }

    /** Ends vibration at its deadline, cleans up leftovers when it is off, and keeps the no-clip hover while on. */
    private static void maintainVibration(Player player) {
        if (player.getPersistentData().m_128471_(VIBRATION_KEY)) {
            long until = player.getPersistentData().m_128454_(VIB_UNTIL_KEY);
            // until == 0 means no deadline was stored; the vibration then stays until toggled off.
            if (until != 0L && player.m_9236_().m_46467_() >= until) {
                endVibration(player);
                player.m_5661_(Component.m_237113_("§c高频分子震动§7 持续时间结束"), true);
                refreshSlotDisplay(player, SELECT_VIBRATION, vibrationName(player));
                return;
            }
        }
        // While off, this runs every tick and removes any leftover marker, no-gravity flag or
        // no-physics state, even if something else set them.
        if (!player.getPersistentData().m_128471_(VIBRATION_KEY)) {
            if (player.m_21023_(ModMobEffects.HIGH_FREQUENCY_VIBRATION.get())) {
                player.m_21195_(ModMobEffects.HIGH_FREQUENCY_VIBRATION.get());
            }
            if (player.getPersistentData().m_128471_(VIB_GRAV_KEY)) {
                player.m_20242_(false);
                player.getPersistentData().m_128473_(VIB_GRAV_KEY);
            }
            if (!player.m_5833_() && player.f_19794_) player.f_19794_ = false;
            return;
        }
        // Spectators don't keep the vibration marker.
        if (player.m_5833_()) {
            player.m_21195_(ModMobEffects.HIGH_FREQUENCY_VIBRATION.get());
            return;
        }
        MobEffectInstance marker = player.m_21124_(ModMobEffects.HIGH_FREQUENCY_VIBRATION.get());
        // Re-applies the marker when it is missing or has a finite duration.
        if (marker == null || marker.m_19557_() != -1) {
            player.m_147215_(new MobEffectInstance(ModMobEffects.HIGH_FREQUENCY_VIBRATION.get(), -1, 0, false, true, true), null);
        }
        // No-physics lets the player pass through blocks. snapFeet keeps them from sinking into
        // the floor, and fall distance is reset so no fall damage builds up.
        player.f_19794_ = true;
        snapFeet(player);
        player.f_19789_ = 0.0f;
    }

    /**
     * With no-clip on, the feet can sink into the block below; raise the player to the top of that block's collision
     * shape and stop downward motion. Only raises, and only when there is a solid shape below.
     */
    public static void snapFeet(Player player) {
        // Samples the block 0.05 below the feet, so a player standing on a block's top face still
        // finds that block.
        BlockPos below = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() - 0.05, player.m_20189_());
        BlockState state = player.m_9236_().m_8055_(below);
        if (state.m_60795_()) return;
        VoxelShape shape = state.m_60812_(player.m_9236_(), below);
        if (shape.m_83281_()) return;
        // Example: a bottom slab at y = 64 has shape top 0.5, so a player at y = 64.3 is raised to
        // 64.5.
        double top = below.m_123342_() + shape.m_83297_(Direction.Axis.Y);
        if (player.m_20186_() < top) {
            player.m_6034_(player.m_20185_(), top, player.m_20189_());
            Vec3 v = player.m_20184_();
            // Only downward motion is cancelled. Sideways and upward motion are kept.
            if (v.f_82480_ < 0.0) player.m_20334_(v.f_82479_, 0.0, v.f_82481_);
        }
    }

    /**
     * While vibrating, attacks that have an attacker (direct or causing entity) are cancelled, except cut-the-world
     * damage and Speed Force blade damage. Attacks without an attacker go through.
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Runs only on the server side.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof Player player)
                || !player.getPersistentData().m_128471_(VIBRATION_KEY)) return;
        DamageSource source = event.getSource();
        // Fall, fire and other damage with no entity behind it is never cancelled.
        boolean hasAttacker = source.m_7639_() != null || source.m_7640_() != null;
        if (!hasAttacker) return;
        if (BossAttributeHandler.isCutWorldSource(source)) return;
        if (isSpeedForceBlade(source)) return;
        event.setCanceled(true);
    }

    /** A vibrating player cannot break blocks. */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Runs on whatever side fires the event. It only needs the flag.
        Player player = event.getPlayer();
        if (player != null && player.getPersistentData().m_128471_(VIBRATION_KEY)) {
            event.setCanceled(true);
        }
    }

    /** Damage that would leave an unlocked Speed Force player at 1 hp or less is cancelled and starts vibration,
     * unless the player is already vibrating or has brain fatigue. */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // Runs only on the server side.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof Player player) || !isFlash(player)) return;
        if (!isFlashSkillsUnlocked(player)) return;
        if (player.getPersistentData().m_128471_(VIBRATION_KEY)) return;
        if (player.m_21023_(ModMobEffects.BRAIN_FATIGUE.get())) return;
        // Leaves exactly 1 hp. Example: health 10 and damage 9 → 1 ≤ 1, so the damage is cancelled
        // and vibration starts. Damage 8 → 2, so the damage goes through.
        if (player.m_21223_() - event.getAmount() <= VIBRATION_PASSIVE_HP) {
            event.setCanceled(true);
            player.m_21153_(VIBRATION_PASSIVE_HP);
            startVibration(player);
            player.m_5661_(Component.m_237113_("§c高频分子震动§a被动开启"), true);
        }
    }

    /** True when the direct or causing entity of the source carries the Speed Force blade flag. */
    private static boolean isSpeedForceBlade(DamageSource source) {
        Entity direct = source.m_7640_();
        Entity owner = source.m_7639_();
        // Either side counts, so a projectile whose owner carries the blade flag is exempt too.
        return (direct != null && direct.getPersistentData().m_128471_(BLADE_KEY))
                || (owner != null && owner.getPersistentData().m_128471_(BLADE_KEY));
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Runs only on the server side.
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        // Players run mode, vibration, slow, progress and domain upkeep in that order. Mode runs
        // first so the tier and active flag are fresh before other players read them.
        if (entity instanceof Player player) {
            maintainFlashMode(player);
            maintainVibration(player);
            maintainPlayerSlow(player);
            grantFlashProgress(player);
            if (isFlash(player)) applyDomainSureHit(player);
        }
        // Runs for every living entity, so clones, tornadoes, dashes and lightning bursts of
        // non-player casters are driven too.
        maintainSpeedForceSystem(entity);
    }

    /** Keeps tier/active in sync, drops the mode under UNSTABLE or CANCEL_CURSED_TECHNIQUE, and otherwise keeps the
     * mode effects infinite and refreshes the time-dilation marks every 5 ticks. */
    private static void maintainFlashMode(Player player) {
        CompoundTag d = player.getPersistentData();
        int tier = currentTier(player);
        // Writes the clamped tier back, so a grade drop lowers the stored tier for good.
        if (d.m_128451_(TIER_KEY) != tier) d.m_128405_(TIER_KEY, tier);
        boolean active = tier > 0;
        d.m_128379_(ACTIVE_KEY, active);
        // Either effect turns the mode off completely. The player must pick the mode again to
        // restart it.
        if (active && (player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || player.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get()))) {
            d.m_128405_(TIER_KEY, 0);
            d.m_128473_(ACTIVE_KEY);
            removeModeBuff(player);
            refreshSlotDisplay(player, SELECT_MODE, modeName(player));
            return;
        }
        if (!active) return;
        ensureInfinite(player, ModMobEffects.SPEED_FORCE.get(), tier - 1);
        ensureInfinite(player, MobEffects.f_19619_, 0);
        // Marks last 20 ticks and are refreshed every 5, so nearby entities stay marked for as
        // long as the mode is on.
        if (player.f_19797_ % 5 == 0) markWorldSlow(player);
    }

    // --- time dilation: marked entities skip some ticks out of every 10 ---

    /** Marks every non-player entity within {@link #WORLD_RADIUS} for dilation with this player's skip value. */
    private static void markWorldSlow(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // A player whose tier is 0 gives skip 0 and marks nothing.
        int skip = slowSkip(player);
        if (skip <= 0) return;
        AABB box = player.m_20191_().m_82400_(WORLD_RADIUS);
        long until = level.m_46467_() + WORLD_MARK_DURATION;
        // Marks all nearby non-player entities, not just living ones. When several users overlap,
        // the last one to run overwrites the skip value.
        for (Entity other : level.m_6443_(Entity.class, box, candidate -> candidate != player && !(candidate instanceof Player))) {
            CompoundTag pd = other.getPersistentData();
            pd.m_128356_(DILATE_UNTIL_KEY, until);
            pd.m_128405_(DILATE_SKIP_KEY, skip);
        }
    }

    /** Ticks skipped out of every 10 for the player's current tier. */
    private static int slowSkip(Player player) {
        // Tier 1 skips 3 of 10 ticks, tier 2 skips 5 and tier 3 skips 9.
        return switch (currentTier(player)) {
            case 1 -> 3;
            case 2 -> 5;
            case 3 -> 9;
            default -> 0;
        };
    }

    /**
     * Whether this entity should skip the current tick. Players, entities with Speed Force, and Speed Force clones
     * are never slowed; entities with SUB_LIGHT resist skip values up to 5.
     */
    public static boolean shouldTimeDilate(Entity entity) {
        if (entity instanceof Player) return false;
        if (entity instanceof LivingEntity le && le.m_21023_(ModMobEffects.SPEED_FORCE.get())) return false;
        if (entity.getPersistentData().m_128471_("rjjk_sf_clone")) return false;
        CompoundTag pd = entity.getPersistentData();
        long until = pd.m_128454_(DILATE_UNTIL_KEY);
        // An entity that was never marked reads 0 and runs normally.
        if (until == 0L) return false;
        long now = entity.m_9236_().m_46467_();
        if (now >= until) return false;
        int skip = pd.m_128451_(DILATE_SKIP_KEY);
        if (skip <= 0) return false;
        // SUB_LIGHT protects against tiers 1 and 2 (skip 3 or 5) but not against tier 3 (skip 9).
        if (skip <= 5 && entity instanceof LivingEntity subLight
                && subLight.m_21023_(ModMobEffects.SUB_LIGHT.get())) return false;
        // Adding the entity id staggers which ticks each entity loses. Example: skip 3 and id 7:
        // at time 100, (107 mod 10) = 7, so the entity runs; at time 103, 0 < 3, so it skips.
        return Math.floorMod(now + entity.m_19879_(), (long) SLOW_TICK_BASE) < skip;
    }

    /**
     * A -50% movement-speed modifier while another player with the mode active is within 64 blocks, unless this
     * player has Speed Force or SUB_LIGHT; removed again when that no longer holds.
     */
    private static void maintainPlayerSlow(Player player) {
        // A player running the mode has the SPEED_FORCE effect and so is never slowed by others.
        boolean shouldSlow = !player.m_21023_(ModMobEffects.SPEED_FORCE.get())
                && !player.m_21023_(ModMobEffects.SUB_LIGHT.get())
                && isNearActiveSpeedForce(player);
        AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        // The fixed UUID means the modifier is added once and removed by id, so it never stacks.
        AttributeModifier existing = attr.m_22111_(PLAYER_SLOW_UUID);
        if (shouldSlow) {
            if (existing == null) {
                // MULTIPLY_TOTAL with -0.5 halves the final movement speed.
                attr.m_22118_(new AttributeModifier(PLAYER_SLOW_UUID, "rjjk_speed_force_player_slow",
                        -0.5, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        } else if (existing != null) {
            attr.m_22120_(PLAYER_SLOW_UUID);
        }
    }

    private static boolean isNearActiveSpeedForce(Player player) {
        // Compares squared distance with 64² = 4096 over every player in the same level.
        double r2 = 64.0 * 64.0;
        for (Player other : player.m_9236_().m_6907_()) {
            if (other == player) continue;
            if (!other.getPersistentData().m_128471_(ACTIVE_KEY)) continue;
            if (other.m_20280_(player) <= r2) return true;
        }
        return false;
    }

    /**
     * Whether mob spawning should be skipped this tick: uses the highest skip value of any player in the level and
     * blocks that many ticks out of every 10.
     */
    public static boolean shouldThrottleSpawning(ServerLevel level) {
        // Uses the highest skip of any player, taken from each player's clamped stored tier.
        int skip = 0;
        for (Player player : level.m_6907_()) {
            skip = Math.max(skip, slowSkip(player));
        }
        if (skip <= 0) return false;
        // Blocks the last skip ticks of each ten. Example: skip 5 blocks ticks where time mod 10
        // is 5 to 9.
        return Math.floorMod(level.m_46467_(), (long) SLOW_TICK_BASE) >= SLOW_TICK_BASE - skip;
    }

    private static void maintainSpeedForceSystem(LivingEntity entity) {
        CompoundTag d = entity.getPersistentData();
        // Clone upkeep runs before the rest, so an expired clone is discarded this tick.
        if (d.m_128471_(SF_CLONE_KEY)) maintainClone(entity);
        // 13004 is technique 130, slot 4. Any other "skill", including 0 after finish, drops the
        // blade flag.
        if (d.m_128471_(BLADE_KEY) && d.m_128459_("skill") != 13004.0) d.m_128473_(BLADE_KEY);
        if (d.m_128451_(LIGHTNING_LEFT) > 0 && entity.m_9236_() instanceof ServerLevel level) {
            long end = d.m_128454_(LIGHTNING_END);
            // Fires at most one queued bolt per tick. Each bolt sets the next one two ticks later
            // until the counter reaches 0.
            if (level.m_46467_() >= end) {
                fireLightning(level, entity, strengthDamage(entity, LIGHTNING_DAMAGE));
                d.m_128405_(LIGHTNING_LEFT, d.m_128451_(LIGHTNING_LEFT) - 1);
                d.m_128356_(LIGHTNING_END, level.m_46467_() + LIGHTNING_INTERVAL);
            }
        }
        // Both drivers return at once when no tornado or dash is stored.
        driveTornado(entity);
        driveDash(entity);
    }

    // --- shared helpers -----------------------------------------------------------------------

    /**
     * Writes the base damage to the caster's {@code Damage} tag, runs jujutsucraft's {@code DamageFixProcedure},
     * and returns the scaled value.
     */
    private static float strengthDamage(LivingEntity caster, double base) {
        // The caster's Damage and "attack" tags are overwritten as a side effect. The result is
        // whatever DamageFixProcedure leaves in Damage.
        CompoundTag d = caster.getPersistentData();
        d.m_128347_("Damage", base);
        d.m_128379_("attack", true);
        DamageFixProcedure.execute(caster);
        return (float) d.m_128459_("Damage");
    }

    /**
     * A melee-style strike through jujutsucraft's {@code RangeAttackProcedure} at the target's mid-height, with
     * range 3 and the given base damage.
     */
    private static void meleeStrike(ServerLevel level, LivingEntity caster, LivingEntity target, double base) {
        // Uses the caster's Damage, "attack" and Range tags as inputs to the procedure. The base
        // damage here is not put through strengthDamage first.
        CompoundTag d = caster.getPersistentData();
        d.m_128347_("Damage", base);
        d.m_128379_("attack", true);
        d.m_128347_("Range", 3.0);
        RangeAttackProcedure.execute(level,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), caster);
    }

    private static void redGoldBurst(ServerLevel level, double x, double y, double z, int count, double sx, double sy) {
        // The same spread is used for x and z, with vertical spread given separately, and particle
        // speed 0.02.
        level.m_8767_((SimpleParticleType) ModParticles.SPEED_FORCE_LIGHTNING.get(), x, y, z, count, sx, sy, sx, 0.02);
    }

    /** Sets the two animation attributes on a player and plays the animation; does nothing for non-players. */
    private static void playPlayerAnimation(LivingEntity caster, double anim1, double anim2) {
        // Both attributes are set before the procedure runs, so it reads the new values.
        if (!(caster instanceof Player)) return;
        AttributeInstance attr1 = caster.m_21051_(JujutsucraftModAttributes.ANIMATION_1.get());
        if (attr1 != null) attr1.m_22100_(anim1);
        AttributeInstance attr2 = caster.m_21051_(JujutsucraftModAttributes.ANIMATION_2.get());
        if (attr2 != null) attr2.m_22100_(anim2);
        PlayAnimationProcedure.execute(caster.m_9236_(), caster);
    }

    /**
     * Rewrites the displayed name of a slot on the server, with cost 0 and both flags false.
     */
    private static void refreshSlotDisplay(Player player, int select, String name) {
        // Returns on the client side, so only the server rewrites the slot.
        if (player == null || player.m_9236_().f_46443_) return;
        TechniqueProcedure.setInfo(player, select, name, 0.0, false, false);
    }

    private static void ensureInfinite(LivingEntity entity, MobEffect effect, int amplifier) {
        MobEffectInstance current = entity.m_21124_(effect);
        // Re-applies the effect when it is missing, has a different amplifier, or has a finite
        // duration.
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(effect, -1, amplifier, false, false, true), null);
        }
    }

    /** After death, clear the mode and vibration state and their effects on the respawned player. */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only respawn after death resets the state. Other clones, such as a dimension return,
        // keep mode and vibration.
        if (!event.isWasDeath()) return;
        Player newPlayer = event.getEntity();
        newPlayer.getPersistentData().m_128473_(ACTIVE_KEY);
        newPlayer.getPersistentData().m_128473_(TIER_KEY);
        newPlayer.getPersistentData().m_128473_(VIBRATION_KEY);
        newPlayer.getPersistentData().m_128473_(VIB_UNTIL_KEY);
        newPlayer.m_21195_(ModMobEffects.HIGH_FREQUENCY_VIBRATION.get());
        newPlayer.getPersistentData().m_128473_(VIB_GRAV_KEY);
        // Gravity and no-physics are reset directly, whether or not vibration had changed them.
        newPlayer.m_20242_(false);
        newPlayer.f_19794_ = false;
        removeModeBuff(newPlayer);
    }
}
