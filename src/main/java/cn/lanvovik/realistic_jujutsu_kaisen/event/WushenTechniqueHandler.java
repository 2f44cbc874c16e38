/*
 * Implements technique 128: it cycles the selection wheel over the slots that slotFor allows,
 * decodes the persistent "skill" value (technique * 100 + slot) into one executor call per slot,
 * and reacts to living tick, hurt, attack, damage, death and knockback events. Executors and event
 * handlers share state only through entity persistent data. Executors open timed windows stored as
 * game-time deadlines, onLivingHurt turns open windows into damage overrides, and onLivingTick
 * clears per-cast flags once "skill" no longer names their slot. The ultimate blast runs
 * executeBlast, then beginUltimateCharge, then advanceUltimateCharge once per tick from
 * onLivingTick until finishUltimateCharge resolves it. Clone AI runs separately from onCloneTick.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaCirnoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaTangEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaAdaptationHandler;

import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.EntityImpactWaveEntity;
import net.mcreator.jujutsucraft.entity.EntitySlashEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AttackJumpProcedure;
import net.mcreator.jujutsucraft.procedures.AttackStrongProcedure;
import net.mcreator.jujutsucraft.procedures.ChargeParticleProcedure;
import net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationEntity2Procedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.mcreator.jujutsucraft.procedures.ReverseCursedTechniqueOnEffectActiveTickProcedure;
import net.mcreator.jujutsucraft.procedures.SelectedArmorEquipProcedure;
import net.mcreator.jujutsucraft.procedures.SelectedProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueBluePunchProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.mcreator.jujutsucraft.procedures.WindScythe2Procedure;
import net.mcreator.jujutsucrafts.entity.PlayerCloneEntity;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModParticleTypes;
import net.mcreator.jujutsucrafts.procedures.ParticleGeneratorPProcedure;
import net.mcreator.jujutsucrafts.procedures.SkillLightningKickProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Wushen technique (technique 128): slot selection, skill dispatch and the related combat events.
 *
 * <p>A running skill is stored in persistent data as {@code skill = technique * 100 + slot}.</p>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class WushenTechniqueHandler {

    /** The technique number owned by Wushen. */
    public static final int TECHNIQUE_ID = 128;

    // ------------------------------------------------------------------
    // Selection slots
    // ------------------------------------------------------------------
    public static final int SELECT_LIGHT = 0;
    /**
     * Slot numbers match the wheel position held in PlayerSelectCurseTechnique and the last two
     * digits of "skill". Numbers 3 and 14 to 19 have no case in slotFor, so cycle steps past them,
     * and dispatch returns false for them.
     */
    public static final int SELECT_HEAVY = 1;
    public static final int SELECT_COMBO = 2;
    public static final int SELECT_WIND = 4;
    public static final int SELECT_KICK = 5;
    public static final int SELECT_FIST = 6;
    public static final int SELECT_SWIFT = 7;
    public static final int SELECT_SHURA = 8;
    public static final int SELECT_BLAST = 9;
    public static final int SELECT_SWORD = 10;
    public static final int SELECT_CLONE = 11;
    public static final int SELECT_CLONE_CANCEL = 12;
    public static final int SELECT_HELL_SWORD = 13;
    /**
     * The two domain slots exclude each other on the wheel: slot 20 is offered only while
     * DOMAIN_EXPANSION is absent and the domain is unlocked, and slot 21 only while
     * DOMAIN_EXPANSION is present.
     */
    public static final int SELECT_DOMAIN = 20;
    public static final int SELECT_CANCEL_DOMAIN = 21;

    // ------------------------------------------------------------------
    // Balance constants
    // ------------------------------------------------------------------
    /** Domain id written to "select" before the barrier is created. */
    private static final double DOMAIN_TYPE = 46.0;

    // Costs
    private static final double COST_WIND = 150.0;
    /**
     * Costs reach TechniqueDecideProcedure through the Slot record when cycle lands on a slot. The
     * recall, Hell Sword, cancel-domain and the three attack slots pass 0 instead.
     */
    private static final double COST_KICK = 200.0;
    private static final double COST_FIST = 300.0;
    private static final double COST_SWIFT = 200.0;
    private static final double COST_BLAST = 1000.0;
    private static final double COST_SWORD = 1000.0;
    private static final double COST_CLONE = 1000.0;
    private static final double COST_SHURA = 1000.0;
    private static final double COST_DOMAIN = 1000.0;

    // Domain
    /** Ticks between laceration pulses inside the domain. */
    private static final int DOMAIN_HIT_INTERVAL = 40;
    /**
     * Laceration lasts 120 ticks, but pulses come every 40 ticks, so a target that stays inside
     * the domain is reapplied well before an earlier application runs out.
     */
    private static final int LACERATION_DURATION = 120;

    // Damage tuning
    public static final float PURPLE_BASE_DAMAGE = 128.0F;
    public static final float SWORD_BASE_DAMAGE = 44.8F;
    public static final float OPEN_BASE_DAMAGE = 17.5F;
    /**
     * During a kick window every hit by the caster is set to KICK_BASE_DAMAGE *
     * KICK_DAMAGE_MULTIPLIER = 22.75 * 15 = 341.25. This replaces the amount the hit would
     * otherwise have dealt.
     */
    public static final float KICK_BASE_DAMAGE = 22.75F;
    private static final float KICK_DAMAGE_MULTIPLIER = 15.0F;
    /** Multiplier on the next hit while the fist window is open. */
    private static final float FIST_DAMAGE_MULTIPLIER = 1.5F;
    /**
     * Normal blast damage is BLAST_BASE_DAMAGE scaled by blastMultiplier (1.0 to 1.5). The direct
     * hit on the victim multiplies that by 10, and each area hit around the victim multiplies it
     * by 20.
     */
    public static final float BLAST_BASE_DAMAGE = 89.6F;
    private static final float BLAST_DAMAGE_MULTIPLIER = 10.0F;
    private static final float BLAST_EXPLOSION_MULTIPLIER = 20.0F;
    /**
     * The ultimate blast skips the multiplier path: every target in its cylinder is hit for a flat
     * 10000, and onLivingDamageHighest restores that amount after any later reduction.
     */
    private static final float ULTIMATE_BLAST_DAMAGE = 10000.0F;
    private static final double ULTIMATE_BLAST_RANGE_MULTIPLIER = 1.0;
    /**
     * Length and radius describe a cylinder 100 blocks long and 20 wide in radius, starting at the
     * caster's mid-height. replaceChannelWithAir uses the same two numbers but rounds the ends of
     * the shape.
     */
    private static final double ULTIMATE_BLAST_LENGTH = 100.0;
    private static final double ULTIMATE_BLAST_RADIUS = 20.0;
    /** Charge time before the ultimate blast resolves. */
    private static final int ULTIMATE_CHARGE_TICKS = 60;
    /** Players below this fraction of max health cast the ultimate blast instead. */
    private static final float ULTIMATE_BLAST_HEALTH_THRESHOLD = 0.2F;
    /**
     * On a normal cast this value is written to COOLDOWN_TICKS; after a successful ultimate it is
     * the duration of COOLDOWN_TIME_COMBAT.
     */
    private static final int BLAST_COOLDOWN_TICKS = 200;
    /**
     * Shura can end before 1800 ticks. onLivingTick removes it when a player can no longer pay the
     * energy drain, or when the technique is UNSTABLE or cancelled.
     */
    private static final int SHURA_DURATION_TICKS = 1800;
    /**
     * A fixed modifier id lets the ensure and remove helpers find the single knockback modifier
     * Shura adds, instead of stacking copies.
     */
    private static final UUID SHURA_KNOCKBACK_RESIST_UUID =
            UUID.fromString("c4e7a910-2b6d-4f38-9a51-7d0e3c8b1f24");
    /** Sword charge: one stage per 20 held ticks, up to stage 5. */
    private static final int SWORD_CHARGE_PER_STAGE = 20;
    /**
     * Example: 47 held calls give 47 / 20 = 2 stages and a 1.2 damage multiplier. Any 100 or more
     * held calls reach the cap of 5.
     */
    private static final int SWORD_CHARGE_MAX_STAGE = 5;

    // Persistent-data keys.
    private static final String SWORD_ORIG_DMG_KEY = "rjjk_wushen_sword_orig_dmg";
    /**
     * Most of these keys are stored on the caster. SWORD_ORIG_DMG_KEY, ULTIMATE_ORIG_DMG_KEY and
     * SWORD_VICTIM_KEY are written on the victim, and the clone keys on the clone itself.
     */
    private static final String SHURA_DRAIN_TICK = "rjjk_wushen_shura_drain"; // drain-cadence tick counter
    /**
     * The long deadlines (kick, sword, blast hit, charge end) hold a game time. A window is open
     * while the stored value is greater than the current game time, so 0 or a missing key means
     * closed.
     */
    private static final String KICK_HIT_UNTIL = "rjjk_wushen_kick_hit_until";
    private static final String KICK_FLAME_DONE = "rjjk_wushen_kick_flame_done"; // one flame per cast
    public static final String SWORD_UNTIL = "rjjk_wushen_sword_until";
    /**
     * FIST_END is a double deadline. A value of 0 means no window, and onLivingHurt resets it to 0
     * as soon as the boosted hit lands.
     */
    private static final String FIST_END = "rjjk_wushen_fist_end";
    private static final String BLAST_STARTED = "rjjk_wushen_blast_started";
    private static final String BLAST_HIT_UNTIL = "rjjk_wushen_blast_hit_until";
    private static final String BLAST_ULTIMATE = "rjjk_wushen_blast_ultimate";
    private static final String ULTIMATE_CHARGING = "rjjk_wushen_ultimate_charging";
    private static final String ULTIMATE_CHARGE_END = "rjjk_wushen_ultimate_charge_end";
    private static final String ULTIMATE_SUCCESS = "rjjk_wushen_ultimate_success";
    private static final String ULTIMATE_ORIG_DMG_KEY = "rjjk_wushen_ultimate_orig_dmg";
    /**
     * ULTIMATE_LOCK_HP is the health floor held during the charge. ULTIMATE_LAST_TICK lets
     * advanceUltimateCharge run at most once per game time.
     */
    private static final String ULTIMATE_LOCK_HP = "rjjk_wushen_ultimate_lock_hp";
    private static final String ULTIMATE_LAST_TICK = "rjjk_wushen_ultimate_last_tick";
    private static final String SWORD_STARTED = "rjjk_wushen_sword_started"; // hold-to-charge state
    private static final String SWORD_CHARGE = "rjjk_wushen_sword_charge";
    private static final String SWORD_CHARGE_STAGE = "rjjk_wushen_sword_stage";
    /**
     * Holds the sword owner's UUID string on the victim, so onLivingDeath can find who fires the
     * follow-up burst.
     */
    private static final String SWORD_VICTIM_KEY = "rjjk_wushen_sword_victim";
    private static final String WIND_BURST_KEY = "rjjk_wushen_wind_burst";            // one-shot slash burst on cast
    private static final String CLONE_SKILL_CD = "rjjk_wushen_clone_skill_cd";         // clone-AI skill-use interval counter

    /** Period (ticks) between a clone's own skill uses. */
    private static final int CLONE_SKILL_INTERVAL = 80;

    /**
     * Set on clones spawned by non-player casters and on Cirno clones. onCloneTick discards such
     * clones when their owner is missing or dead.
     */
    private static final String NPC_CLONE_KEY = "rjjk_npc_clone";
    /** NPC clones farther than this from their owner are teleported back. */
    private static final double NPC_CLONE_TELEPORT_DISTANCE = 24.0D;
    /**
     * Raw skill values are written directly to a Cirno clone's "skill". One is picked at random
     * each time the clone's interval runs out.
     */
    private static final double[] CIRNO_CLONE_SKILLS = {206.0, 207.0, 215.0, 1209.0};
    /**
     * Marks a clone whose texture and NPC flag are already set, so driveCirnoClone does this only
     * once per clone.
     */
    private static final String CIRNO_CLONE_TEXTURED = "rjjk_cirno_clone_textured";

    private WushenTechniqueHandler() {
    }

    // ------------------------------------------------------------------
    // Technique / selection
    // ------------------------------------------------------------------

    /** Returns the technique currently in use (honouring the second-technique slot), or -999. */
    public static double effectiveTechnique(Player player) {
        // A player without a capability instance gets -999, which never equals TECHNIQUE_ID, so
        // isWushen answers false. SecondTechnique chooses which of the two technique fields
        // counts.
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return -999;
        return vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
    }

    public static boolean isWushen(Player player) {
        return effectiveTechnique(player) == TECHNIQUE_ID;
    }

    // ------------------------------------------------------------------
    // Selection wheel helpers
    // ------------------------------------------------------------------

    public static boolean cycle(Entity entity) {
        // Non-players and players not on technique 128 get false, leaving the key press to other
        // handlers. A Wushen player always gets true, whether or not a selectable slot was found.
        if (!(entity instanceof Player player)) return false;
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return false;
        double technique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (technique != TECHNIQUE_ID) return false;
        // The walk direction is -1 when m_6144_() is true and +1 otherwise.
        int step = player.m_6144_() ? -1 : 1;
        int select = (int) vars.PlayerSelectCurseTechnique;
        // With noChangeTechnique set, the current slot is checked first instead of moving on. If
        // that slot is no longer selectable, the loop still advances by step.
        if (!vars.noChangeTechnique) select += step;
        // Walk the 22 slot numbers (wrapping around) until a selectable one is found.
        for (int tried = 0; tried < 22; tried++) {
            if (select < 0) select = 21; else if (select > 21) select = 0;
            Slot sel = slotFor(player, select);
            if (sel != null) {
                // The record's fields are passed in the order passive, physical, cost, followed by
                // the technique id, the slot number and the display name.
                TechniqueDecideProcedure.execute(entity, sel.passive, sel.physical, sel.cost,
                        TECHNIQUE_ID, select, sel.name);
                return true;
            }
            select += step;
        }
        return true;
    }

    /**
     * Wheel metadata for one slot: translated display name, cost, and the physical and passive
     * flags handed to TechniqueDecideProcedure.
     */
    private record Slot(String name, double cost, boolean physical, boolean passive) {
    }

    /** Resolve a slot number to its engine cost/cast metadata, or null when not selectable. */
    private static Slot slotFor(LivingEntity entity, int select) {
        // A null result hides the slot from the wheel. Names are translated when the slot is
        // built, so the blast label reflects the caster's current health.
        return switch (select) {
            case SELECT_LIGHT, SELECT_HEAVY, SELECT_COMBO -> quickTaijutsuAttackSlot(entity, select);
            case SELECT_WIND ->
                    new Slot(Component.m_237115_("jujutsu.technique.wushen_wind").getString(), COST_WIND, false, false);
            case SELECT_KICK ->
                    new Slot(Component.m_237115_("jujutsu.technique.wushen_kick").getString(), COST_KICK, false, false);
            case SELECT_FIST ->
                    new Slot(Component.m_237115_("jujutsu.technique.wushen_fist").getString(), COST_FIST, false, false);
            case SELECT_SHURA -> new Slot(
                    Component.m_237115_("jujutsu.technique.wushen_shura").getString(), COST_SHURA, true, false);
            // The blast label switches to the ultimate name for a player under 20 percent health.
            // updateBlastDisplayName keeps the label current after selection.
            case SELECT_BLAST -> new Slot(blastSlotName(entity), COST_BLAST, true, false);
            case SELECT_SWIFT -> new Slot(
                    Component.m_237115_("jujutsu.technique.wushen_swift").getString(), COST_SWIFT, false, false);
            case SELECT_SWORD -> new Slot(
                    Component.m_237115_("jujutsu.technique.wushen_sword").getString(), COST_SWORD, false, false);
            case SELECT_CLONE -> new Slot(
                    Component.m_237115_("jujutsu.technique.wushen_clone").getString(), COST_CLONE, false, false);
            case SELECT_CLONE_CANCEL -> new Slot(
                    Component.m_237115_("jujutsu.technique.wushen_clone_recall").getString(), 0, true, true);
            case SELECT_HELL_SWORD -> new Slot(
                    Component.m_237115_("jujutsu.technique.wushen_hell_sword").getString(), 0, false, true);
            // The domain slot is null while DOMAIN_EXPANSION is active or while SkillUnlockHandler
            // reports the domain locked.
            case SELECT_DOMAIN -> entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) ? null :
                    SkillUnlockHandler.isDomainExpansionUnlocked(entity)
                            ? new Slot(Component.m_237115_("jujutsu.technique.wushen_domain").getString(), COST_DOMAIN, false, false)
                            : null;
            case SELECT_CANCEL_DOMAIN -> entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                    ? new Slot(Component.m_237115_("jujutsu.technique.cancel_domain").getString(), 0, true, true)
                    : null;
            default -> null;
        };
    }

    private static Slot quickTaijutsuAttackSlot(LivingEntity entity, int select) {
        // When the quick-taijutsu game rule is on, the three attack slots are hidden. Otherwise
        // slot 0 uses key jujutsu.technique.attack1, slot 1 attack2 and slot 2 attack3, all free
        // and physical.
        if (entity != null && JJKRGameRules.isQuickTaijutsu(entity.m_9236_())) {
            return null;
        }
        return new Slot(Component.m_237115_("jujutsu.technique.attack" + (select + 1)).getString(), 0, true, false);
    }

    /** Force the player onto Wushen and run the engine's selection procedures. */
    public static void selectWushen(Player player, LevelAccessor world, double x, double y, double z) {
        // Only the primary technique field is written. With SecondTechnique set,
        // effectiveTechnique keeps reporting PlayerCurseTechnique2.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(variables -> {
                    variables.PlayerCurseTechnique = TECHNIQUE_ID;
                    variables.syncPlayerVariables(player);
                });
        // The engine selection procedures run after the sync, with ItemStack.f_41583_ for all
        // eight stack arguments.
        SelectedProcedure.execute(world, x, y, z, player);
        SelectedArmorEquipProcedure.execute(player,
                ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_,
                ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_);
    }

    // ------------------------------------------------------------------
    // Skill dispatch
    // ------------------------------------------------------------------

    /** Returns true if the caster was a Wushen slot and the skill was fully handled here. */
    public static boolean dispatch(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Only server-side calls are handled. A false return leaves the skill to whatever else
        // processes it.
        if (entity == null || entity.m_9236_().m_5776_()) return false;
        double skill = entity.getPersistentData().m_128459_("skill");
        // Example: skill 12810 gives technique floor(12810 / 100) = 128 and slot round(12810 %
        // 100) = 10, the sword. Rounding makes a stored remainder such as 9.9999 count as slot 10.
        int technique = (int) Math.floor(skill / 100);
        int select = (int) Math.round(skill % 100);
        if (technique != TECHNIQUE_ID) return false;
        // Slots 0 to 2 (light, heavy, combo) are not handled here.
        if (select <= SELECT_COMBO) return false;
        // A domain cast without the unlock is consumed: the skill ends and true is returned, so
        // nothing else runs it.
        if (select == SELECT_DOMAIN && !SkillUnlockHandler.isDomainExpansionUnlocked(entity)) {
            finishToggle(entity);
            return true;
        }
        // Each executor runs again on every dispatch while "skill" stays set. Executors end the
        // skill themselves through finishToggle, some on the first call and some only after
        // counters, effects or windows run out.
        switch (select) {
            case SELECT_WIND      -> executeWind(world, x, y, z, entity);
            case SELECT_KICK      -> executeKick(world, x, y, z, entity);
            case SELECT_FIST      -> executeFist(world, x, y, z, entity);
            case SELECT_SWIFT     -> executeSwift(world, x, y, z, entity);
            case SELECT_SHURA     -> executeShura(entity);
            case SELECT_BLAST     -> executeBlast(world, x, y, z, entity);
            case SELECT_SWORD     -> executeSword(world, entity);
            case SELECT_CLONE      -> executeClone(world, entity);
            case SELECT_CLONE_CANCEL -> executeRecall(world, entity);
            case SELECT_HELL_SWORD   -> executeHellSword(entity);
            case SELECT_DOMAIN     -> executeDomain(world, x, y, z, entity);
            default               -> { return false; }
        }
        return true;
    }

    /** End the skill: reset "skill" and drop the cursed-technique effect. */
    private static void finishToggle(Entity entity) {
        // Zeroing "skill" stops further dispatch of this cast. It also lets onLivingTick clear the
        // sword, blast and wind flags, whose checks compare "skill" with their own slot.
        entity.getPersistentData().m_128347_("skill", 0);
        if (entity instanceof LivingEntity living) {
            living.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        }
    }

    private static double blastMultiplier(LivingEntity caster) {
        // cnt6 is clamped to 0..5, so the multiplier ranges from 1.0 to 1.5. Example: cnt6 = 3
        // gives 1.3, and cnt6 = 7 is clamped to 5 and gives 1.5.
        double validTaijutsu = Math.min(Math.max(caster.getPersistentData().m_128459_("cnt6"), 0.0D), 5.0D);
        return 1.0D + validTaijutsu * 0.1D;
    }

    private static float blastDamage(LivingEntity caster) {
        // Example: multiplier 1.3 gives 89.6 * 1.3 = 116.48. The direct hit then deals 1164.8, and
        // each area hit deals 2329.6.
        return (float) (BLAST_BASE_DAMAGE * blastMultiplier(caster));
    }

    private static boolean isUltimateBlastCondition(LivingEntity caster) {
        // Only players qualify, and the comparison is strict. Example: with max health 20 the
        // ultimate is chosen below 4 health, while exactly 4 still casts the normal blast.
        if (!(caster instanceof Player)) return false;
        return caster.m_21223_() < caster.m_21233_() * ULTIMATE_BLAST_HEALTH_THRESHOLD;
    }

    private static String blastSlotName(LivingEntity entity) {
        return (entity != null && isUltimateBlastCondition(entity)
                ? Component.m_237115_("jujutsu.technique.wushen_blast_ultimate")
                : Component.m_237115_("jujutsu.technique.wushen_blast")).getString();
    }

    private static void updateBlastDisplayName(LivingEntity living) {
        // Runs every tick from onLivingTick, but only for a Wushen player sitting on the blast
        // slot. It syncs only when the label actually changes, so crossing the 20 percent line
        // causes one sync.
        if (!(living instanceof Player player)) return;
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return;
        double technique = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (technique != TECHNIQUE_ID || (int) Math.round(vars.PlayerSelectCurseTechnique) != SELECT_BLAST) return;
        String desired = blastSlotName(living);
        if (!desired.equals(vars.PlayerSelectCurseTechniqueName)) {
            vars.PlayerSelectCurseTechniqueName = desired;
            vars.syncPlayerVariables(player);
        }
    }

    /** 30% base chance, +5% per Luck level. */
    private static double ultimateSuccessChance(LivingEntity living) {
        // luckLevel is the amplifier plus one. Example: amplifier 1 gives level 2, so the chance
        // is 0.3 + 0.1 = 0.4. The cap of 1.0 is reached at level 14.
        int luckLevel = 0;
        MobEffectInstance luck = living.m_21124_(MobEffects.f_19621_);
        if (luck != null) {
            luckLevel = luck.m_19564_() + 1;
        }
        return Math.min(1.0D, 0.3D + 0.05D * luckLevel);
    }

    // ---- Domain ----
    private static void executeDomain(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Non-server worlds and non-living casters end the skill at once. A caster already under
        // DOMAIN_EXPANSION also just ends it, so a second barrier is not created on top of the
        // first.
        if (!(world instanceof ServerLevel) || !(entity instanceof LivingEntity caster)) {
            finishToggle(entity);
            return;
        }
        CompoundTag data = entity.getPersistentData();
        if (caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            finishToggle(entity);
            return;
        }
        data.m_128347_("select", DOMAIN_TYPE);
        DomainExpansionCreateBarrierProcedure.execute(world, x, y, z, entity);
        // The barrier procedure is called on each dispatch. Once it has zeroed "skill" itself,
        // cnt3 is reset and the cursed-technique effect is dropped here.
        if (data.m_128459_("skill") == 0) {
            data.m_128347_("cnt3", 0);
            finishToggle(entity);
        }
    }

    /** While a Wushen player's domain is up, periodically lacerate everything inside it. */
    private static void applyDomainLaceration(LivingEntity caster) {
        // Only Wushen players with DOMAIN_EXPANSION on a server level pulse, and only when game
        // time is a multiple of 40. All such casters therefore pulse on the same ticks.
        if (!(caster instanceof Player player) || !isWushen(player)) return;
        if (!caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        if (level.m_46467_() % DOMAIN_HIT_INTERVAL != 0L) return;
        double cx = caster.getPersistentData().m_128459_("x_pos_doma");
        double cy = caster.getPersistentData().m_128459_("y_pos_doma");
        double cz = caster.getPersistentData().m_128459_("z_pos_doma");
        // Stored domain coordinates of exactly (0, 0, 0) are treated as unset and replaced by the
        // caster's own position.
        if (cx == 0.0 && cy == 0.0 && cz == 0.0) {
            cx = caster.m_20185_();
            cy = caster.m_20186_();
            cz = caster.m_20189_();
        }
        // The map-wide DomainExpansionRadius is used with a floor of 8. The query uses a box
        // rather than a sphere, so targets in its corners beyond the radius are still hit.
        double radius = Math.max(8.0, JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius);
        Vec3 center = new Vec3(cx, cy, cz);
        AABB box = new AABB(center, center).m_82400_(radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, e -> e != caster && e.m_6084_())) {
            // Skipped targets are players passing m_7500_ or m_5833_, targets with their own
            // domain, and targets with SIMPLE_DOMAIN. The caster and anything failing m_6084_ are
            // already excluded by the query filter.
            if (target instanceof Player p && (p.m_7500_() || p.m_5833_())
                    || target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                    || target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
                continue;
            }
            target.m_147215_(new MobEffectInstance(ModMobEffects.LACERATION.get(), LACERATION_DURATION, 0, false,
                    true), caster);
        }
    }

    private static boolean isTechniqueMeltdown(LivingEntity living) {
        // Either effect counts as a disrupted technique. applyBlastHit then skips the explosion
        // and area damage, and onLivingTick uses the same two effects to end Shura.
        return living.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || living.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
    }

    // ---- Wind ----
    private static void executeWind(LevelAccessor world, double x, double y, double z, Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // WindScythe2Procedure runs on every dispatch. The burst of 8 slashes (size 2, speed 8,
        // spacing 2) fires only on the first call, because WIND_BURST_KEY is set before the
        // slashes spawn.
        WindScythe2Procedure.execute(world, x, y, z, entity);
        if (!data.m_128471_(WIND_BURST_KEY) && world instanceof ServerLevel level
                && entity instanceof LivingEntity caster) {
            data.m_128379_(WIND_BURST_KEY, true);
            spawnSlashes(level, caster, 8, 2.0D, 8.0D, 2.0D);
        }
        // Once the procedure has ended the skill, the burst flag is cleared here. onLivingTick
        // also clears it if "skill" changes to anything else.
        if (data.m_128459_("skill") == 0) {
            finishToggle(entity);
            data.m_128379_(WIND_BURST_KEY, false);
        }
    }

    // ---- Kick ----
    private static void executeKick(LevelAccessor world, double x, double y, double z, Entity entity) {
        CompoundTag data = entity.getPersistentData();
        long now = entity.m_9236_().m_46467_();
        // Every call pushes the hit window to now + 60. KICK_FLAME_DONE is reset only when no
        // window was already open, so repeated calls during one kick still spawn a single flame.
        boolean activeWindowAlreadyExists = data.m_128454_(KICK_HIT_UNTIL) > now;
        data.m_128356_(KICK_HIT_UNTIL, now + 60L);
        if (!activeWindowAlreadyExists) data.m_128379_(KICK_FLAME_DONE, false);
        SkillLightningKickProcedure.execute(world, x, y, z, entity);
        // The skill lasts while CURSED_TECHNIQUE stays on the caster. Once the effect is gone, the
        // window is closed at once so later hits are not boosted.
        if (entity instanceof LivingEntity living
                && !living.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            data.m_128356_(KICK_HIT_UNTIL, 0L);
            finishToggle(entity);
        }
    }

    // ---- Fist ----
    private static void executeFist(LevelAccessor world, double x, double y, double z, Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // Open the ×1.5 window once; later ticks of the same skill must not extend it.
        if (data.m_128459_(FIST_END) <= 0) {
            // The window is 20 ticks from the first call, and COOLDOWN_TICKS is zeroed at the same
            // moment. onLivingHurt multiplies one hit by 1.5 and resets FIST_END. onLivingTick
            // ends the skill if the window runs out unused.
            data.m_128347_(FIST_END, entity.m_9236_().m_46467_() + 20.0);
            data.m_128347_("COOLDOWN_TICKS", 0);
        }
        // AttackJumpProcedure and the amber visual run on every call for as long as the fist skill
        // stays active.
        AttackJumpProcedure.execute(world, x, y, z, entity);
        if (entity instanceof LivingEntity living) {
            applyAmberVisual(living);
        }
    }

    /** Short Strength and Haste buffs plus yellow thunder particles around the body. */
    private static void applyAmberVisual(LivingEntity living) {
        if (living.m_9236_().m_5776_()) return;
        // The Strength amplifier is max(1, strengthAmp / 4 + 1) for 40 ticks. Example: with no
        // Strength it is 1, and with amplifier 9 it is 9 / 4 + 1 = 3 in integer division.
        living.m_147215_(new MobEffectInstance(MobEffects.f_19600_, 40, Math.max(1, strengthAmp(living) / 4 + 1), false, false), null);
        living.m_147215_(new MobEffectInstance(MobEffects.f_19598_, 40, 0, false, false), null);
        if (living.m_9236_() instanceof ServerLevel level) {
            // Six particles are centred at half height and spread by 0.6 of the body's width and
            // height.
            double bodyY = living.m_20186_() + living.m_20206_() * 0.5;
            level.m_8767_(JujutsucraftsModParticleTypes.PARTICLE_THUNDER_YELLOW.get(),
                    living.m_20185_(), bodyY, living.m_20189_(), 6, living.m_20205_() * 0.6,
                    living.m_20206_() * 0.6, living.m_20205_() * 0.6, 0.05);
        }
    }

    // ---- Swift ----
    private static void executeSwift(LevelAccessor world, double x, double y, double z, Entity entity) {
        // The punch procedure and the particle trail run on each call. The skill ends once
        // CURSED_TECHNIQUE is no longer on the caster.
        TechniqueBluePunchProcedure.execute(world, entity);
        spawnSugawara6Lightning(world, entity);
        if (entity instanceof LivingEntity living
                && !living.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            finishToggle(entity);
        }
    }

    /** Lightning particle trail along the look direction; thunder sound on the first ticks. */
    private static void spawnSugawara6Lightning(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level)) return;
        Vec3 look = entity.m_20154_();
        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        // The trail starts 2 blocks ahead along the look vector, 1 block above the feet, and
        // extends 30 blocks further in the same direction. Its count argument is random, drawn
        // with bounds 6 and 12.
        double xPos = x + look.f_82479_ * 2.0;
        double yPos = y + 1.0 + look.f_82480_ * 2.0;
        double zPos = z + look.f_82481_ * 2.0;
        ParticleGeneratorPProcedure.execute(world, x, y, z, entity, 4.0, 10.0, 5.0,
                Mth.m_216271_(level.m_213780_(), 6, 12), xPos, xPos + look.f_82479_ * 30.0, yPos,
                yPos + look.f_82480_ * 30.0, zPos, zPos + look.f_82481_ * 30.0,
                "jujutsucrafts:particle_thunder_yellow_big");
        // The thunder sound plays only while cnt1 is at most 1, not on every call.
        if (entity.getPersistentData().m_128459_("cnt1") <= 1.0) {
            level.m_6263_(null, x, y, z,
                    ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.lightning_bolt.thunder")),
                    SoundSource.NEUTRAL, 0.5F, 2.0F);
        }
    }

    // ---- Shura ----
    private static void executeShura(Entity entity) {
        // cnt1 counts dispatch calls. Call 1 plays the sound and applies three short effects. The
        // first call past 25 (call 26) grants SHURA and ends the skill.
        if (!(entity instanceof LivingEntity living)) { finishToggle(entity); return; }
        CompoundTag data = entity.getPersistentData();
        data.m_128347_("cnt1", data.m_128459_("cnt1") + 1);
        if (data.m_128459_("cnt1") == 1) {
            if (living.m_9236_() instanceof ServerLevel level) {
                level.m_6263_(null, living.m_20185_(), living.m_20186_(), living.m_20189_(),
                        ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft:slow_motion_end")),
                        SoundSource.MASTER, 1, 1);
            }
            living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 35, 0, false, false));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 35, 0, false, false));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 9, false, false));
        }
        if (data.m_128459_("cnt1") > 25) {
            living.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
            living.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            // Both cooldown effects are removed before SHURA is granted for 1800 ticks. Its
            // amplifier is the caster's current Strength amplifier, capped at 9.
            living.m_147215_(new MobEffectInstance(ModMobEffects.SHURA.get(), SHURA_DURATION_TICKS, Math.min(strengthAmp(living), 9), false, false), null);
            finishToggle(entity);
        }
    }

    /** Players under Shura take no knockback. */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        LivingEntity target = event.getEntity();
        if (target instanceof Player && target.m_21023_(ModMobEffects.SHURA.get())) {
            event.setCanceled(true);
        }
    }

    /** Cancel sudden upward or fast horizontal launches unless flying or swimming. */
    private static void suppressExternalLaunch(LivingEntity living) {
        // Entities passing m_21255_, m_20069_ or m_20077_ are left alone. Example: velocity (0,
        // 0.6, 0), or a horizontal length of 2, is zeroed; (1, 0.5, 1), with horizontal length
        // 1.41, is kept.
        if (living.m_21255_() || living.m_20069_() || living.m_20077_()) return;
        Vec3 velocity = living.m_20184_();
        if (velocity.f_82480_ <= 0.55 && velocity.m_165924_() <= 1.5) return;
        living.m_20256_(Vec3.f_82478_);
        living.f_19864_ = true;
    }

    // ---- Blast ----
    private static void executeBlast(LevelAccessor world, double x, double y, double z, Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // During an ultimate charge dispatch does nothing, because advanceUltimateCharge drives
        // the charge from onLivingTick. After the first call only AttackStrongProcedure repeats.
        if (data.m_128471_(ULTIMATE_CHARGING)) return;
        if (data.m_128471_(BLAST_STARTED)) {
            AttackStrongProcedure.execute(world, x, y, z, entity);
            return;
        }
        // BLAST_STARTED marks an ongoing cast. onLivingTick clears it once "skill" leaves the
        // blast slot, so the next cast takes this first-call path again.
        data.m_128379_(BLAST_STARTED, true);
        if (entity instanceof LivingEntity living) {
            living.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
            // Ultimate or normal is decided once, on the first call, and saved in BLAST_ULTIMATE
            // for the hurt handlers.
            boolean ultimate = isUltimateBlastCondition(living);
            data.m_128379_(BLAST_ULTIMATE, ultimate);
            if (ultimate && world instanceof ServerLevel level) {
                beginUltimateCharge(level, living);
                return;
            }
        }
        // Normal blast: onLivingHurt boosts only the caster's first hit within 60 ticks, then
        // closes the window.
        data.m_128356_(BLAST_HIT_UNTIL, entity.m_9236_().m_46467_() + 60L);
        data.m_128347_("COOLDOWN_TICKS", BLAST_COOLDOWN_TICKS);
        AttackStrongProcedure.execute(world, x, y, z, entity);
    }

    private static void beginUltimateCharge(ServerLevel level, LivingEntity caster) {
        // All charge state is stored on the caster: a deadline 60 ticks ahead, a last-tick marker
        // of -1 so the very next advance runs, and a health floor of at least 1.
        CompoundTag data = caster.getPersistentData();
        long now = level.m_46467_();
        data.m_128379_(ULTIMATE_CHARGING, true);
        data.m_128356_(ULTIMATE_CHARGE_END, now + ULTIMATE_CHARGE_TICKS);
        data.m_128356_(ULTIMATE_LAST_TICK, -1L);
        data.m_128350_(ULTIMATE_LOCK_HP, Math.max(caster.m_21223_(), 1.0F));
        // The outcome is rolled when the charge starts.
        data.m_128379_(ULTIMATE_SUCCESS, level.m_213780_().m_188500_() < ultimateSuccessChance(caster));
        caster.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
        // CURSED_TECHNIQUE with Integer.MAX_VALUE duration stays on the caster through the charge.
        // advanceUltimateCharge reapplies it if anything removes it.
        caster.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false), null);
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.lightning_bolt.thunder")),
                SoundSource.MASTER, 1.0F, 0.5F);
    }

    /** Once per game tick: hold the caster in place, keep health from dropping, and resolve at the end. */
    private static void advanceUltimateCharge(ServerLevel level, LivingEntity caster) {
        CompoundTag data = caster.getPersistentData();
        if (!data.m_128471_(ULTIMATE_CHARGING)) return;
        long now = level.m_46467_();
        // onLivingTick may reach this more than once for the same game time. The stored tick lets
        // the rest run at most once per game time.
        if (data.m_128454_(ULTIMATE_LAST_TICK) == now) return;
        data.m_128356_(ULTIMATE_LAST_TICK, now);
        // "skill" is rewritten as 12809 every tick, keeping the blast slot as the running skill
        // for the whole charge.
        data.m_128347_("skill", SELECT_BLAST + 100 * TECHNIQUE_ID);
        float lockHp = data.m_128457_(ULTIMATE_LOCK_HP);
        // Health lost since the last tick is restored to the value locked at charge start. Health
        // above that value is left alone.
        if (caster.m_21223_() < lockHp) {
            caster.m_21153_(lockHp);
        }
        if (!caster.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            caster.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                    Integer.MAX_VALUE, 0, false, false), null);
        }
        Vec3 velocity = caster.m_20184_();
        // Horizontal motion is stopped and vertical motion is clamped to at most 0, so the caster
        // can fall but cannot rise or drift.
        caster.m_20334_(0.0, Math.min(velocity.f_82480_, 0.0), 0.0);
        caster.f_19864_ = true;
        spawnUltimateChargeParticles(level, caster);
        // Example: a charge started at game time 1000 resolves on the first advance at or after
        // 1060.
        if (now < data.m_128454_(ULTIMATE_CHARGE_END)) return;
        finishUltimateCharge(level, caster);
    }

    /** On success fire the ultimate blast and leave the caster at 1 HP; on failure the caster dies. */
    private static void finishUltimateCharge(ServerLevel level, LivingEntity caster) {
        CompoundTag data = caster.getPersistentData();
        // All charge flags and the locked health are cleared before the outcome is applied.
        data.m_128379_(ULTIMATE_CHARGING, false);
        data.m_128379_(BLAST_STARTED, false);
        data.m_128473_(ULTIMATE_LOCK_HP);
        boolean success = data.m_128471_(ULTIMATE_SUCCESS);
        data.m_128379_(ULTIMATE_SUCCESS, false);
        // Failure ends the skill and then kills the caster through killIgnoringProtection,
        // whatever its current health.
        if (!success) {
            data.m_128379_(BLAST_ULTIMATE, false);
            finishToggle(caster);
            killIgnoringProtection(caster);
            return;
        }
        performUltimateBlast(level, caster);
        data.m_128379_(BLAST_ULTIMATE, false);
        // After a successful blast the caster is left at 1 health, with COOLDOWN_TIME_COMBAT for
        // 200 ticks.
        caster.m_21153_(1.0F);
        caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), BLAST_COOLDOWN_TICKS, 0,
                false, false));
        finishToggle(caster);
    }

    private static void killIgnoringProtection(LivingEntity target) {
        // Health is set to 0 first, then m_6667_ is called with the source from
        // m_269291_().m_287172_().
        target.m_21153_(0.0F);
        target.m_6667_(target.m_269291_().m_287172_());
    }

    /** Clear a cylinder along the look direction and hit every living entity inside it. */
    private static void performUltimateBlast(ServerLevel level, LivingEntity caster) {
        CompoundTag data = caster.getPersistentData();
        Vec3 look = caster.m_20154_();
        // A look vector of near-zero length falls back to m_20252_(1.0F). The result is
        // normalized, so the forward projection below is measured in blocks.
        if (look.m_82556_() < 1e-06) {
            look = caster.m_20252_(1.0F);
        }
        look = look.m_82541_();
        Vec3 origin = caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.5, 0.0);
        long now = level.m_46467_();
        // The 40-tick window with BLAST_ULTIMATE set makes onLivingHurt, onLivingAttackLowest and
        // onLivingDamageHighest treat the following hits as ultimate hits. The window is closed
        // again right after the loop.
        data.m_128356_(BLAST_HIT_UNTIL, now + 40L);
        data.m_128379_(BLAST_ULTIMATE, true);
        replaceChannelWithAir(level, origin, look);
        DamageSource source = MahoragaAdaptationHandler.curseDamage(caster);
        Vec3 end = origin.m_82549_(look.m_82490_(ULTIMATE_BLAST_LENGTH));
        // The query box is grown by 22, slightly more than the radius of 20. Each candidate is
        // then tested against the exact cylinder.
        AABB area = new AABB(origin, end).m_82400_(22.0);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, t -> t != caster && t.m_6084_())) {
            Vec3 rel = target.m_20182_().m_82546_(origin);
            // forward is the distance along the beam, and the perpendicular distance is the length
            // of rel minus its forward part. Example: a target 50 ahead and 15 to the side is hit;
            // one 25 to the side or 5 behind is skipped.
            double forward = rel.m_82526_(look);
            if (forward < 0.0 || forward > ULTIMATE_BLAST_LENGTH
                    || rel.m_82546_(look.m_82490_(forward)).m_82553_() > ULTIMATE_BLAST_RADIUS) {
                continue;
            }
            target.f_19802_ = 0;
            target.m_6469_(source, ULTIMATE_BLAST_DAMAGE);
        }
        data.m_128356_(BLAST_HIT_UNTIL, 0L);
    }

    /** Replace every breakable block within the blast radius of the blast segment with air. */
    private static void replaceChannelWithAir(ServerLevel level, Vec3 origin, Vec3 look) {
        // Blocks are cleared inside a capsule: each block centre's projection on the segment is
        // clamped to 0..1, which rounds the ends. Example: origin (0, 64, 0) looking along +X,
        // block (50, 70, 10) has offset (50.5, 6.5, 10.5), t = 0.505, closest point (50.5, 64, 0)
        // and squared distance 152.5, below 400, so it becomes air.
        Vec3 end = origin.m_82549_(look.m_82490_(ULTIMATE_BLAST_LENGTH));
        Vec3 segment = end.m_82546_(origin);
        double segmentLengthSqr = segment.m_82556_();
        double radiusSqr = ULTIMATE_BLAST_RADIUS * ULTIMATE_BLAST_RADIUS;
        AABB box = new AABB(origin, end).m_82400_(ULTIMATE_BLAST_RADIUS);
        int minX = Mth.m_14107_(box.f_82288_);
        int minZ = Mth.m_14107_(box.f_82290_);
        int maxX = Mth.m_14107_(box.f_82291_);
        int maxZ = Mth.m_14107_(box.f_82293_);
        // The vertical range is clamped to the level limits from m_141937_ and m_151558_, so
        // positions outside them are never visited.
        int minY = Math.max(level.m_141937_(), Mth.m_14107_(box.f_82289_));
        int maxY = Math.min(level.m_151558_() - 1, Mth.m_14107_(box.f_82292_));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    pos.m_122178_(x, y, z);
                    // Positions failing m_46749_, states passing m_60795_, and states with a
                    // negative m_60800_ value are left unchanged.
                    if (!level.m_46749_(pos)) continue;
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_() || state.m_60800_(level, pos) < 0.0F) continue;
                    Vec3 rel = new Vec3(x + 0.5 - origin.f_82479_, y + 0.5 - origin.f_82480_,
                            z + 0.5 - origin.f_82481_);
                    double t = segmentLengthSqr < 1e-06 ? 0.0
                            : Mth.m_14008_(rel.m_82526_(segment) / segmentLengthSqr, 0.0, 1.0);
                    Vec3 closest = origin.m_82549_(segment.m_82490_(t));
                    if (rel.m_82557_(closest) > radiusSqr) continue;
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    private static void spawnUltimateChargeParticles(ServerLevel level, LivingEntity caster) {
        double cx = caster.m_20185_();
        double cy = caster.m_20186_();
        double cz = caster.m_20189_();
        double halfWidth = caster.m_20205_() + 0.8;
        double halfHeight = caster.m_20206_() * 0.8;
        level.m_8767_(JujutsucraftsModParticleTypes.PARTICLE_THUNDER_YELLOW_MINI.get(), cx,
                cy + caster.m_20206_() * 0.5, cz, 8, halfWidth, halfHeight, halfWidth, 0.04);
        // Flames at the feet during the last 30 ticks of the charge.
        if (level.m_46467_() >= caster.getPersistentData().m_128454_(ULTIMATE_CHARGE_END) - 30L) {
            // With the 60-tick charge, the foot flames begin 30 ticks after the charge starts.
            level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_FLAME.get(), cx, cy + 0.1, cz, 3,
                    caster.m_20205_() * 0.5, 0.15, caster.m_20205_() * 0.5, 0.005);
        }
    }

    // ---- Sword ----
    private static void executeSword(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity caster)) {
            finishToggle(entity);
            return;
        }
        CompoundTag data = entity.getPersistentData();
        // Flawless skips the charge and fires at full stage.
        if (caster.m_21023_(ModMobEffects.FLAWLESS.get()) && !data.m_128471_(SWORD_STARTED)) {
            // A Flawless cast fires on the first call. fireSword then clears the state and ends
            // the skill, so it fires once per cast.
            data.m_128379_(SWORD_STARTED, true);
            fireSword(level, caster, SWORD_CHARGE_MAX_STAGE);
            return;
        }
        // The first non-Flawless call starts the charge and stage from zero.
        if (!data.m_128471_(SWORD_STARTED)) {
            data.m_128379_(SWORD_STARTED, true);
            data.m_128405_(SWORD_CHARGE, 0);
            data.m_128405_(SWORD_CHARGE_STAGE, 0);
        }
        // Charging continues while the player's PRESS_Z flag is true. Non-players never count as
        // holding, so they fire on their first call at stage 0.
        boolean holding = caster instanceof Player p && p.getPersistentData().m_128471_("PRESS_Z");
        if (holding) {
            int charge = data.m_128451_(SWORD_CHARGE) + 1;
            data.m_128405_(SWORD_CHARGE, charge);
            int stage = Math.min(charge / SWORD_CHARGE_PER_STAGE, SWORD_CHARGE_MAX_STAGE);
            data.m_128405_(SWORD_CHARGE_STAGE, stage);
            // ChargeParticleProcedure gets 1.0 at full stage and 0.0 before it.
            ChargeParticleProcedure.execute(world, caster, stage >= SWORD_CHARGE_MAX_STAGE ? 1.0 : 0.0);
            return;
        }
        // On release the stored stage is used. Example: 47 held calls fire at stage 2 for 44.8 *
        // 1.2 = 53.76 damage.
        fireSword(level, caster, data.m_128451_(SWORD_CHARGE_STAGE));
    }

    /** Fire the sword attack; each charge stage adds 10% damage. */
    private static void fireSword(ServerLevel level, LivingEntity caster, int stage) {
        // The stage is clamped to 0..5, so the multiplier runs from 1.0 to 1.5.
        int clamped = Math.min(Math.max(stage, 0), SWORD_CHARGE_MAX_STAGE);
        double multiplier = 1.0 + clamped * 0.1;
        long now = level.m_46467_();
        // The 60-tick sword window makes resolveSwordOwner accept this caster. onLivingHurt,
        // onLivingAttackLowest and onLivingDamageHighest then treat hits traced to it as sword
        // hits.
        caster.getPersistentData().m_128356_(SWORD_UNTIL, now + 60L);
        // Damage, Range and knockback are written before RangeAttackProcedure and the 16 slashes.
        // Each slash calls SetRangedAmmoProcedure with this caster.
        setAmmoDamage(caster, SWORD_BASE_DAMAGE * multiplier, 16.0);
        RangeAttackProcedure.execute(level, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), caster);
        spawnSlashes(level, caster, 16, 1.5, 16.0, 2.0);
        // Clearing the charge state also ends the skill through finishToggle.
        clearSwordState(caster);
    }

    private static void clearSwordState(LivingEntity caster) {
        CompoundTag data = caster.getPersistentData();
        data.m_128379_(SWORD_STARTED, false);
        data.m_128405_(SWORD_CHARGE, 0);
        data.m_128405_(SWORD_CHARGE_STAGE, 0);
        finishToggle(caster);
    }

    /** Follow the OWNER_UUID chain (up to 8 links) to a living entity with an active sword window. */
    private static LivingEntity resolveSwordOwner(DamageSource source) {
        // The walk starts from the m_7639_ entity and falls back to m_7640_ when that is null.
        if (source == null) return null;
        Entity current = source.m_7639_();
        if (current == null) {
            current = source.m_7640_();
        }
        // At most 8 entities are visited, following each one's OWNER_UUID string. Example: a slash
        // whose owner has SWORD_UNTIL in the future returns the owner on the second step. The walk
        // stops with null on an empty UUID, a non-server level, an owner that cannot be found, or
        // an entity naming itself. A malformed UUID returns null.
        for (int depth = 0; depth < 8 && current != null; depth++) {
            if (current instanceof LivingEntity living
                    && living.getPersistentData().m_128454_(SWORD_UNTIL) > living.m_9236_().m_46467_()) {
                return living;
            }
            String uuid = current.getPersistentData().m_128461_("OWNER_UUID");
            if (uuid.isEmpty() || !(current.m_9236_() instanceof ServerLevel serverLevel)) break;
            Entity owner;
            try {
                owner = serverLevel.m_8791_(UUID.fromString(uuid));
            } catch (IllegalArgumentException ex) {
                return null;
            }
            if (owner == null || owner == current) break;
            current = owner;
        }
        return null;
    }

    /**
     * Null entities count as having no window.
     */
    public static boolean hasActiveSwordWindow(Entity entity) {
        if (entity == null) return false;
        return entity.getPersistentData().m_128454_(SWORD_UNTIL) > entity.m_9236_().m_46467_();
    }

    /**
     * True while BLAST_ULTIMATE is set and the BLAST_HIT_UNTIL deadline lies ahead.
     * performUltimateBlast opens that deadline only around its own damage loop.
     */
    public static boolean hasActiveUltimateBlastWindow(Entity entity) {
        if (entity == null) return false;
        CompoundTag data = entity.getPersistentData();
        return data.m_128471_(BLAST_ULTIMATE)
                && data.m_128454_(BLAST_HIT_UNTIL) > entity.m_9236_().m_46467_();
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Order matters here: domain pulse and blast label first, then fist expiry, then
        // stale-flag cleanup, then the ultimate charge, and finally Shura upkeep. The Shura part
        // returns early in several places, so anything placed after it could be skipped.
        LivingEntity living = event.getEntity();
        if (living.m_9236_().m_5776_()) return;
        applyDomainLaceration(living);
        updateBlastDisplayName(living);

        // The fist window is cleared here once it expires. The skill is ended only while the fist
        // skill is still the active one.
        double fistEnd = living.getPersistentData().m_128459_(FIST_END);
        // An expired fist window ends the skill only while "skill" is still 12806, so a newer
        // skill is not cut off. The deadline is reset either way.
        if (fistEnd > 0 && living.m_9236_().m_46467_() >= fistEnd) {
            if (living.getPersistentData().m_128459_("skill") == SELECT_FIST + 100 * TECHNIQUE_ID) {
                finishToggle(living);
            }
            living.getPersistentData().m_128347_(FIST_END, 0);
        }
        // The three checks clear per-cast flags once "skill" is no longer the matching slot, for
        // example after finishToggle or when another skill replaced it. The sword check also
        // zeroes the charge and the stage.
        if (living.getPersistentData().m_128471_(BLAST_STARTED) && living.getPersistentData().m_128459_("skill")
                != SELECT_BLAST + 100 * TECHNIQUE_ID) {
            living.getPersistentData().m_128379_(BLAST_STARTED, false);
        }
        // This runs after the BLAST_STARTED check. advanceUltimateCharge rewrites "skill" to the
        // blast slot each tick, so that check normally keeps the flag during a charge.
        if (living.getPersistentData().m_128471_(ULTIMATE_CHARGING) && living.m_9236_() instanceof ServerLevel chargeLevel) {
            advanceUltimateCharge(chargeLevel, living);
        }
        if (living.getPersistentData().m_128471_(SWORD_STARTED) && living.getPersistentData().m_128459_("skill")
                != SELECT_SWORD + 100 * TECHNIQUE_ID) {
            living.getPersistentData().m_128379_(SWORD_STARTED, false);
            living.getPersistentData().m_128405_(SWORD_CHARGE, 0);
            living.getPersistentData().m_128405_(SWORD_CHARGE_STAGE, 0);
        }
        if (living.getPersistentData().m_128471_(WIND_BURST_KEY) && living.getPersistentData().m_128459_("skill")
                != SELECT_WIND + 100 * TECHNIQUE_ID) {
            living.getPersistentData().m_128379_(WIND_BURST_KEY, false);
        }

        // Without SHURA, the knockback modifier is removed every tick and the method returns.
        if (!living.m_21023_(ModMobEffects.SHURA.get())) {
            removeShuraKnockbackResistance(living);
            return;
        }

        // While the technique is neither UNSTABLE nor cancelled, Shura keeps the knockback
        // modifier, suppresses launches and counts ticks toward the energy drain.
        if (!living.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                && !living.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) {
            ensureShuraKnockbackResistance(living);
            suppressExternalLaunch(living);
            living.getPersistentData().m_128405_(SHURA_DRAIN_TICK, living.getPersistentData().m_128451_(SHURA_DRAIN_TICK) + 1);
            // Every 20 ticks a player pays 10 cursed energy; Shura ends when they can't.
            if (living.getPersistentData().m_128451_(SHURA_DRAIN_TICK) % 20 == 0) {
                // Example: a player with 25 energy pays at counts 20 and 40, leaving 5, and loses
                // SHURA at count 60. Non-players and players without the capability never pay.
                if (living instanceof Player shuraCaster) {
                    JujutsucraftModVariables.PlayerVariables vars = shuraCaster.getCapability(
                            JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
                    if (vars != null) {
                        if (vars.PlayerCursePower < 10.0) {
                            living.m_21195_(ModMobEffects.SHURA.get());
                            removeShuraKnockbackResistance(living);
                            return;
                        }
                        vars.PlayerCursePower -= 10.0;
                        vars.syncPlayerVariables(shuraCaster);
                    }
                }
            }
            // While SHURA and REVERSE_CURSED_TECHNIQUE are both on and health is below maximum,
            // the reverse-technique tick procedure is called from here every tick.
            if (living.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())
                    && living.m_21223_() < living.m_21233_()) {
                ReverseCursedTechniqueOnEffectActiveTickProcedure
                        .execute(living.m_9236_(), living.m_20185_(), living.m_20186_(), living.m_20189_(), living);
            }
            return;
        }

        // An unstable or cancelled technique ends Shura.
        living.m_21195_(ModMobEffects.SHURA.get());
        removeShuraKnockbackResistance(living);
    }

    // ------------------------------------------------------------------
    // Clones
    // ------------------------------------------------------------------

    private static void executeClone(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity caster)) {
            finishToggle(entity);
            return;
        }
        // The clone cap depends on the Strength level (amplifier + 1): below 30 gives one clone,
        // 30 to 44 gives two, and 45 or more gives five.
        int strengthLevel = strengthLevel(caster);
        int cloneCount;
        if (strengthLevel < 30) {
            cloneCount = 1;
        } else if (strengthLevel <= 44) {
            cloneCount = 2;
        } else {
            cloneCount = 5;
        }
        // Only top up to the strength-derived cap.
        int existingCloneCount = ownedClones(level, caster).size();
        // Example: level 35 with one clone already alive gives capacity 1, so one clone spawns.
        // With two or more alive nothing spawns, and the skill still ends.
        int capacity = cloneCount - existingCloneCount;
        int toSpawn = Math.min(cloneCount, Math.max(capacity, 0));
        // Ring positions are divided among the clones spawned in this call, not among the full
        // cap.
        for (int index = 0; index < toSpawn; index++) {
            spawnClone(level, caster, index, toSpawn);
        }
        finishToggle(entity);
    }

    private static void spawnClone(ServerLevel level, LivingEntity caster, int index, int totalCount) {
        // Fan the spawn points in a ring around the caster; a single clone spawns on the caster.
        EntityType<?> cloneType = JujutsucraftsModEntities.PLAYER_CLONE.get();
        // Example: five clones are placed 72 degrees apart at 1.5 blocks. A lone clone gets radius
        // 0 and spawns on the caster.
        double angle = Math.toRadians(360.0 / Math.max(totalCount, 1) * index);
        double radius = totalCount > 1 ? 1.5 : 0.0;
        double px = caster.m_20185_() + Math.cos(angle) * radius;
        double pz = caster.m_20189_() + Math.sin(angle) * radius;
        Entity clone = cloneType.m_262451_(level, null, null,
                BlockPos.m_274561_(px, caster.m_20186_(), pz), MobSpawnType.MOB_SUMMONED, false, false);
        // A failed spawn is skipped without a retry.
        if (clone == null) return;
        clone.m_7678_(px, caster.m_20186_(), pz, caster.m_146908_(), caster.m_146909_());
        // OWNER_UUID links the clone to its caster for ownedClones, onCloneTick and
        // resolveSwordOwner.
        clone.getPersistentData().m_128359_("OWNER_UUID", caster.m_20149_());
        clone.getPersistentData().m_128379_("Spawned", false);
        // Give the clone the caster's curse technique.
        double technique = (caster instanceof Player p) ? effectiveTechnique(p) : TECHNIQUE_ID;
        clone.getPersistentData().m_128347_("PlayerCurseTechnique", technique);
        // Clones of non-player casters get NPC_CLONE_KEY and a texture: baka_cirno for
        // BaishaCirnoEntity, haifu for any other caster.
        if (!(caster instanceof Player)) {
            clone.getPersistentData().m_128379_(NPC_CLONE_KEY, true);
            if (clone instanceof PlayerCloneEntity playerClone) {
                playerClone.setTexture(caster instanceof BaishaCirnoEntity ? "baka_cirno" : "haifu");
            }
        }
        level.m_7967_(clone);
    }

    private static void executeRecall(LevelAccessor world, Entity entity) {
        // Every clone found by ownedClones is removed. The skill ends whether or not any clones
        // were found.
        if (world instanceof ServerLevel level && entity instanceof LivingEntity caster) {
            for (Entity clone : ownedClones(level, caster)) clone.m_146870_();
        }
        finishToggle(entity);
    }

    /** Hell Sword: players toggle it through HellSwordHandler, other casters get an infinite effect. */
    private static void executeHellSword(Entity entity) {
        // Players go through HellSwordHandler.toggle, and other living casters get HELL_SWORD with
        // duration -1. The skill ends on the same call.
        if (entity instanceof Player player) {
            HellSwordHandler.toggle(player);
        } else if (entity instanceof LivingEntity living) {
            living.m_147215_(new MobEffectInstance(ModMobEffects.HELL_SWORD.get(),
                    -1, 0, false, false, true), null);
        }
        finishToggle(entity);
    }

    private static List<Entity> ownedClones(ServerLevel level, LivingEntity caster) {
        // Clones are matched by type and OWNER_UUID inside a box grown by 256 around the caster.
        // Clones farther away are neither counted toward the cap nor recalled.
        String ownerUuid = caster.m_20149_();
        AABB area = caster.m_20191_().m_82400_(256.0);
        return level.m_6443_(Entity.class, area,
                e -> e.m_6095_() == JujutsucraftsModEntities.PLAYER_CLONE.get()
                        && ownerUuid.equals(e.getPersistentData().m_128461_("OWNER_UUID")));
    }

    private static int strengthAmp(LivingEntity living) {
        MobEffectInstance strength = living.m_21124_(MobEffects.f_19600_);
        // Returns 0 both without Strength and with amplifier 0, so strengthLevel gives 1 in both
        // cases.
        return strength != null ? strength.m_19564_() : 0;
    }

    /** Convert the 0-based effect amplifier (0..n) to a user-facing level (I = 1, II = 2, ...). */
    private static int strengthLevel(LivingEntity living) {
        return strengthAmp(living) + 1;
    }

    private static void setAmmoDamage(LivingEntity caster, double damage, double range) {
        // These keys are set on the caster before the ranged procedures run; knockback is always
        // 1.0.
        caster.getPersistentData().m_128347_("Damage", damage);
        caster.getPersistentData().m_128347_("Range", range);
        caster.getPersistentData().m_128347_("knockback", 1.0);
    }

    /** Spawn a row of slash entities in front of the owner, spread sideways with a small random yaw. */
    private static void spawnSlashes(ServerLevel level, LivingEntity owner, int count, double sizeMult, double speed,
            double spread) {
        // Slashes are laid out in a row across the look direction. Example: 8 slashes with spread
        // 2 get offsets -7, -5, -3, -1, 1, 3, 5 and 7, each 2 blocks ahead at 0.4 of the owner's
        // height.
        double ownerSize = ReturnEntitySizeProcedure.execute(owner);
        Vec3 look = owner.m_20154_();
        Vec3 side = look.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        // Looking straight up or down makes the cross product near zero length, so the side axis
        // falls back to +X.
        if (side.m_82556_() < 0.0001) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        for (int i = 0; i < count; i++) {
            double offset = (i - (count - 1) / 2.0) * spread;
            Vec3 pos = owner.m_20182_().m_82549_(look.m_82490_(2.0)).m_82549_(side.m_82490_(offset))
                    .m_82520_(0.0, owner.m_20206_() * 0.4, 0.0);
            Entity slash = JujutsucraftModEntities.ENTITY_SLASH.get()
                    .m_262451_(level, null, null, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_),
                            MobSpawnType.MOB_SUMMONED, false, false);
            if (slash == null) continue;
            // The yaw jitter is uniform within plus or minus 11.25 degrees. The velocity direction
            // is the look vector turned by the same angle through m_82524_.
            float yawJitter = (level.m_213780_().m_188501_() - 0.5F) * 22.5F;
            slash.m_146922_(owner.m_146908_() + yawJitter);
            slash.m_146926_(owner.m_146909_());
            slash.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
            SetRangedAmmoProcedure.execute(owner, slash);
            if (slash instanceof Mob mob) {
                mob.m_21557_(true);
            }
            Vec3 direction = owner.m_20154_().m_82524_((float) Math.toRadians(yawJitter));
            if (slash instanceof LivingEntity livingSlash) {
                AttributeInstance size = livingSlash.m_21051_(JujutsucraftModAttributes.SIZE.get());
                if (size != null) {
                    // The size attribute base is 1.5 * sizeMult * the owner size from
                    // ReturnEntitySizeProcedure.
                    size.m_22100_(1.5 * sizeMult * ownerSize);
                }
            }
            // The x/y/z_power keys and the actual velocity both get direction * speed.
            slash.getPersistentData().m_128347_("x_power", direction.f_82479_ * speed);
            slash.getPersistentData().m_128347_("y_power", direction.f_82480_ * speed);
            slash.getPersistentData().m_128347_("z_power", direction.f_82481_ * speed);
            slash.m_20256_(direction.m_82490_(speed));
            if (slash instanceof EntitySlashEntity slashEntity) {
                // One of the animation names vertical1 to vertical5 is picked at random.
                PlayAnimationEntity2Procedure.execute(slashEntity, "vertical" + (level.m_213780_().m_188503_(5) + 1));
            }
            level.m_7967_(slash);
        }
    }

    /** Spawn a flame arrow at the victim; its health scales with the caster's Strength. */
    private static void spawnOpenFlame(ServerLevel level, LivingEntity caster, LivingEntity victim) {
        Entity arrow = JujutsucraftModEntities.FLAME_ARROW.get()
                .m_262451_(level, null, null,
                        BlockPos.m_274561_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_()), MobSpawnType.MOB_SUMMONED,
                        false, false);
        if (arrow == null) return;
        arrow.m_146922_(caster.m_146908_());
        arrow.m_146926_(caster.m_146909_());
        // Example: Strength amplifier 4 gives 200 + 80 = 280, used for both max and current
        // health.
        double health = 200.0 + strengthAmp(caster) * 20.0;
        if (arrow instanceof LivingEntity livingArrow) {
            // All four rotation fields take the caster's yaw, so the arrow shares the caster's
            // heading.
            livingArrow.f_20885_ = caster.m_146908_();
            livingArrow.f_20883_ = caster.m_146908_();
            livingArrow.f_20886_ = caster.m_146908_();
            livingArrow.f_20884_ = caster.m_146908_();
            AttributeInstance maxHealth = livingArrow.m_21051_(Attributes.f_22276_);
            if (maxHealth != null) {
                maxHealth.m_22100_(health);
            }
            livingArrow.m_21153_((float) health);
        }
        SetRangedAmmoProcedure.execute(caster, arrow);
        if (arrow instanceof Mob mob) {
            mob.m_21557_(true);
        }
        level.m_7967_(arrow);
    }

    private static void spawnShockwave(ServerLevel level, LivingEntity owner, LivingEntity center) {
        // Mode 2, cnt6 of -10 and size 6 are set before the wave is added. OWNER_UUID ties the
        // wave to the blast caster.
        EntityImpactWaveEntity wave = new EntityImpactWaveEntity(JujutsucraftModEntities.ENTITY_IMPACT_WAVE.get(), level);
        wave.m_7678_(center.m_20185_(), center.m_20186_(), center.m_20189_(), owner.m_146908_(), 0.0F);
        wave.m_20088_().m_135381_(EntityImpactWaveEntity.DATA_mode, 2);
        wave.getPersistentData().m_128347_("cnt6", -10.0);
        wave.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
        AttributeInstance size = wave.m_21051_(JujutsucraftModAttributes.SIZE.get());
        if (size != null) {
            size.m_22100_(6.0);
        }
        level.m_7967_(wave);
    }

    @SubscribeEvent
    public static void onCloneTick(LivingEvent.LivingTickEvent event) {
        // Handles each PlayerCloneEntity on the server. Peaceful difficulty discards it, and a
        // missing or malformed OWNER_UUID leaves it alone. An absent or dead owner discards only
        // clones carrying NPC_CLONE_KEY.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof PlayerCloneEntity clone) || !(clone.m_9236_() instanceof ServerLevel level)) return;
        if (level.m_46791_() == Difficulty.PEACEFUL) {
            clone.m_146870_();
            return;
        }
        String ownerId = clone.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerId.isEmpty()) return;
        Entity owner;
        try {
            owner = level.m_8791_(UUID.fromString(ownerId));
        } catch (IllegalArgumentException ex) {
            return;
        }
        if (owner == null || !owner.m_6084_()) {
            // NPC clones vanish without their owner.
            if (clone.getPersistentData().m_128471_(NPC_CLONE_KEY)) {
                clone.m_146870_();
            }
            return;
        }
        // Three owner kinds are handled: BaishaCirnoEntity, players (only while they are on
        // Wushen), and any other entity through driveNpcClone.
        if (owner instanceof BaishaCirnoEntity cirno) {
            driveCirnoClone(level, clone, cirno);
            return;
        }
        if (owner instanceof Player player) {
            if (!isWushen(player)) return;
            CompoundTag data = clone.getPersistentData();
            // The stored countdown drops by one per tick. A fresh clone starts at 0, so it acts on
            // its first tick and then every 80 ticks. The countdown resets even when the clone
            // already has CURSED_TECHNIQUE.
            int cooldown = data.m_128451_(CLONE_SKILL_CD) - 1;
            if (cooldown > 0) {
                data.m_128405_(CLONE_SKILL_CD, cooldown);
                return;
            }
            data.m_128405_(CLONE_SKILL_CD, CLONE_SKILL_INTERVAL);
            if (clone.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return;
            LivingEntity target = clone.m_5448_();
            if (target != null && target.m_6084_()) {
                // With a live target, one of six Wushen slots is chosen at random. It is written
                // as 12800 + slot together with CURSED_TECHNIQUE, the same encoding dispatch
                // decodes.
                int[] options = {SELECT_WIND, SELECT_KICK, SELECT_FIST, SELECT_SWIFT, SELECT_BLAST, SELECT_SWORD};
                int select = options[level.m_213780_().m_188503_(options.length)];
                ResetCounterProcedure.execute(clone);
                data.m_128347_("skill", 100.0 * TECHNIQUE_ID + select);
                clone.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                        Integer.MAX_VALUE, 0, false, false), null);
            }
            return;
        }
        driveNpcClone(level, clone, owner);
    }

    /** Keep an NPC-owned clone near its owner: teleport when far, path when moderately far. */
    private static void driveNpcClone(ServerLevel level, PlayerCloneEntity clone, Entity owner) {
        // Beyond 24 blocks the clone teleports and its navigation is stopped. Between 4 and 24
        // blocks a new path at speed 1.2 starts only when m_26571_ reports true. Clones in another
        // level are left alone.
        if (owner == null || !owner.m_6084_()) return;
        if (level.m_46791_() == Difficulty.PEACEFUL) {
            clone.m_146870_();
            return;
        }
        if (clone.m_9236_() != owner.m_9236_()) return;
        double distance = clone.m_20270_(owner);
        if (distance > NPC_CLONE_TELEPORT_DISTANCE) {
            clone.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
            clone.m_21573_().m_26573_();
        } else if (distance > 4.0 && clone.m_21573_().m_26571_()) {
            clone.m_21563_().m_24960_(owner, 10.0F, 10.0F);
            clone.m_21573_().m_5624_(owner, 1.2);
        }
    }

    /** Cirno clones follow their owner, share its target, and periodically cast one of Cirno's skills. */
    private static void driveCirnoClone(ServerLevel level, PlayerCloneEntity clone, BaishaCirnoEntity cirno) {
        // A dead Cirno or peaceful difficulty discards the clone.
        if (cirno == null || !cirno.m_6084_()) {
            clone.m_146870_();
            return;
        }
        if (level.m_46791_() == Difficulty.PEACEFUL) {
            clone.m_146870_();
            return;
        }
        CompoundTag data = clone.getPersistentData();
        // The texture and NPC flag are set once, on the clone's first handled tick.
        if (!data.m_128471_(CIRNO_CLONE_TEXTURED)) {
            data.m_128379_(CIRNO_CLONE_TEXTURED, true);
            clone.setTexture("baka_cirno");
            data.m_128379_(NPC_CLONE_KEY, true);
        }
        if (clone.m_9236_() == cirno.m_9236_()) {
            double distance = clone.m_20270_(cirno);
            if (distance > NPC_CLONE_TELEPORT_DISTANCE) {
                clone.m_6021_(cirno.m_20185_(), cirno.m_20186_(), cirno.m_20189_());
                clone.m_21573_().m_26573_();
            } else if (distance > 4.0 && clone.m_21573_().m_26571_()) {
                clone.m_21573_().m_5624_(cirno, 1.2);
            }
        }
        // The clone adopts Cirno's target unless that target is dead, is the clone itself, or is a
        // BaishaTangEntity.
        LivingEntity target = cirno.m_5448_();
        if (target != null && target.m_6084_() && target != clone && !(target instanceof BaishaTangEntity)) {
            clone.m_6710_(target);
        }
        // Same countdown as player clones. When it runs out, one of the CIRNO_CLONE_SKILLS values
        // is written directly as "skill" with an endless CURSED_TECHNIQUE.
        int cooldown = data.m_128451_(CLONE_SKILL_CD) - 1;
        if (cooldown > 0) {
            data.m_128405_(CLONE_SKILL_CD, cooldown);
            return;
        }
        data.m_128405_(CLONE_SKILL_CD, CLONE_SKILL_INTERVAL);
        if (clone.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return;
        if (target != null && target.m_6084_() && !(target instanceof BaishaTangEntity)) {
            double skill = CIRNO_CLONE_SKILLS[level.m_213780_().m_188503_(CIRNO_CLONE_SKILLS.length)];
            ResetCounterProcedure.execute(clone);
            data.m_128347_("skill", skill);
            clone.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                    Integer.MAX_VALUE, 0, false, false), null);
        }
    }

    private static void ensureShuraKnockbackResistance(LivingEntity living) {
        AttributeInstance attribute = living.m_21051_(Attributes.f_22278_);
        // Adds +1.0 knockback resistance once. The UUID lookup keeps repeated calls from adding
        // duplicates.
        if (attribute != null && attribute.m_22111_(SHURA_KNOCKBACK_RESIST_UUID) == null) {
            attribute.m_22118_(new AttributeModifier(SHURA_KNOCKBACK_RESIST_UUID, "rjjk_shura_knockback_resist", 1.0,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    private static void removeShuraKnockbackResistance(LivingEntity living) {
        AttributeInstance attribute = living.m_21051_(Attributes.f_22278_);
        // Removal is looked up by UUID, so calling this every tick without SHURA does nothing when
        // the modifier is absent.
        if (attribute != null && attribute.m_22111_(SHURA_KNOCKBACK_RESIST_UUID) != null) {
            attribute.m_22120_(SHURA_KNOCKBACK_RESIST_UUID);
        }
    }

    // ------------------------------------------------------------------
    // Damage events
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Adjustments happen in this order: a charging caster takes 0, sword hits are recorded,
        // then the attacker's kick, fist and blast windows rewrite the amount in turn. Example: a
        // hit during both a kick and a fist window deals 341.25 * 1.5 = 511.875.
        if (event.getEntity().m_9236_().m_5776_()) return;
        Entity attacker = event.getSource().m_7639_();
        LivingEntity victim = event.getEntity();
        // The caster takes no damage while charging the ultimate blast.
        if (victim.getPersistentData().m_128471_(ULTIMATE_CHARGING)) {
            event.setAmount(0.0F);
            return;
        }
        // For sword hits the victim loses f_19606_ and INFINITY_EFFECT. A positive amount is saved
        // so onLivingDamageHighest can put it back.
        if (resolveSwordOwner(event.getSource()) != null) {
            victim.m_21195_(MobEffects.f_19606_);
            victim.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
            if (event.getAmount() > 0.0F) {
                victim.getPersistentData().m_128350_(SWORD_ORIG_DMG_KEY, event.getAmount());
            }
        }
        // Self-inflicted hits never use the attacker windows.
        if (attacker instanceof LivingEntity livingAttacker && livingAttacker != victim) {
            long now = livingAttacker.m_9236_().m_46467_();
            CompoundTag data = livingAttacker.getPersistentData();
            if (data.m_128454_(KICK_HIT_UNTIL) > now) {
                event.setAmount(KICK_BASE_DAMAGE * KICK_DAMAGE_MULTIPLIER);
                // The first boosted hit of a kick window spawns a flame arrow at the victim; later
                // hits in the same window do not.
                if (!data.m_128471_(KICK_FLAME_DONE)) {
                    data.m_128379_(KICK_FLAME_DONE, true);
                    if (victim.m_9236_() instanceof ServerLevel level) {
                        spawnOpenFlame(level, livingAttacker, victim);
                    }
                }
            }
            if (data.m_128459_(FIST_END) > now) {
                event.setAmount(event.getAmount() * FIST_DAMAGE_MULTIPLIER);
                // The first hit consumes the fist boost.
                data.m_128347_(FIST_END, 0.0);
            }
            if (data.m_128454_(BLAST_HIT_UNTIL) > now) {
                // Ultimate hits keep the window open, so every target in the beam gets 10000. The
                // amount is also stored on the victim for onLivingDamageHighest.
                if (data.m_128471_(BLAST_ULTIMATE)) {
                    victim.m_21195_(MobEffects.f_19606_);
                    victim.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
                    victim.getPersistentData().m_128350_(ULTIMATE_ORIG_DMG_KEY, ULTIMATE_BLAST_DAMAGE);
                    event.setAmount(ULTIMATE_BLAST_DAMAGE);
                    applyUltimateBlastHit(livingAttacker, victim);
                } else {
                    // The normal window is closed before applyBlastHit, whose area damage
                    // re-enters this handler. With the window already closed, those area hits are
                    // not boosted again.
                    data.m_128356_(BLAST_HIT_UNTIL, 0L);
                    event.setAmount(blastDamage(livingAttacker) * BLAST_DAMAGE_MULTIPLIER);
                    applyBlastHit(livingAttacker, victim);
                }
            }
        }
        LivingEntity swordOwner = resolveSwordOwner(event.getSource());
        if (swordOwner != null) {
            // The sword owner's UUID is left on the victim for onLivingDeath.
            event.getEntity().getPersistentData().m_128359_(SWORD_VICTIM_KEY, swordOwner.m_20149_());
        }
    }

    /** Sword hits and ultimate blast hits go through even if another handler cancelled the attack. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingAttackLowest(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Running at LOWEST priority, this un-cancels attacks traced to an open sword window or
        // made during the ultimate window.
        if (resolveSwordOwner(event.getSource()) != null) {
            event.setCanceled(false);
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof LivingEntity livingAttacker
                && livingAttacker.getPersistentData().m_128454_(BLAST_HIT_UNTIL) > livingAttacker.m_9236_().m_46467_()
                && livingAttacker.getPersistentData().m_128471_(BLAST_ULTIMATE)) {
            event.setCanceled(false);
        }
    }

    /** Restore the damage recorded at hurt time so later reductions don't apply. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamageHighest(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        LivingEntity victim = event.getEntity();
        // Runs at HIGHEST priority. A stored ultimate amount is applied and removed first;
        // otherwise a sword hit gets back the amount recorded at hurt time. Each key is removed
        // when used, so one stored value affects one damage event.
        float ultimate = victim.getPersistentData().m_128457_(ULTIMATE_ORIG_DMG_KEY);
        if (ultimate > 0.0F) {
            victim.getPersistentData().m_128473_(ULTIMATE_ORIG_DMG_KEY);
            event.setAmount(ultimate);
            return;
        }
        if (resolveSwordOwner(event.getSource()) == null) return;
        float original = victim.getPersistentData().m_128457_(SWORD_ORIG_DMG_KEY);
        if (original <= 0.0F) return;
        victim.getPersistentData().m_128473_(SWORD_ORIG_DMG_KEY);
        event.setAmount(original);
    }

    /** Launch the victim away from the caster; unless the caster's technique is disrupted, also explode and hit nearby entities. */
    private static void applyBlastHit(LivingEntity caster, LivingEntity victim) {
        // The knockback direction is the horizontal vector from caster to victim. When they are
        // stacked vertically, the caster's yaw gives the direction. Example: a victim 3 east and 4
        // south gives (0.6, 0.8) and velocity (1.92, 1.1, 2.56).
        Vec3 direction = victim.m_20182_().m_82546_(caster.m_20182_());
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        double nx = horizontal > 0.0001 ? direction.f_82479_ / horizontal : -Math.sin(Math.toRadians(caster.m_146908_()));
        double nz = horizontal > 0.0001 ? direction.f_82481_ / horizontal : Math.cos(Math.toRadians(caster.m_146908_()));
        victim.m_20334_(nx * 3.2, 1.1, nz * 3.2);
        victim.f_19864_ = true;
        // Without a server level, or with a disrupted technique, only the launch is applied.
        if (!(victim.m_9236_() instanceof ServerLevel level) || isTechniqueMeltdown(caster)) return;
        double vx = victim.m_20185_();
        double vy = victim.m_20186_() + victim.m_20206_() * 0.5;
        double vz = victim.m_20189_();
        // An explosion of power 6 with ExplosionInteraction.NONE is followed by a particle and a
        // shockwave at the victim.
        level.m_254849_(caster, vx, vy, vz, 6.0F, Level.ExplosionInteraction.NONE);
        level.m_8767_(ParticleTypes.f_123812_, vx, vy, vz, 1, 0.0, 0.0, 0.0, 0.0);
        spawnShockwave(level, caster, victim);
        DamageSource source = MahoragaAdaptationHandler.curseDamage(caster);
        // Area damage covers everything within 6 of the victim's box except the caster, the victim
        // included, at twenty times blastDamage.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, victim.m_20191_().m_82400_(6.0),
                t -> t != caster && t.m_6084_())) {
            target.f_19802_ = 0;
            target.m_6469_(source, blastDamage(caster) * BLAST_EXPLOSION_MULTIPLIER);
        }
    }

    /**
     * Same launch as applyBlastHit, with three particles and no explosion, area damage or block
     * changes.
     */
    private static void applyUltimateBlastHit(LivingEntity caster, LivingEntity victim) {
        Vec3 direction = victim.m_20182_().m_82546_(caster.m_20182_());
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        double nx = horizontal > 0.0001 ? direction.f_82479_ / horizontal : -Math.sin(Math.toRadians(caster.m_146908_()));
        double nz = horizontal > 0.0001 ? direction.f_82481_ / horizontal : Math.cos(Math.toRadians(caster.m_146908_()));
        victim.m_20334_(nx * 3.2, 1.1, nz * 3.2);
        victim.f_19864_ = true;
        if (victim.m_9236_() instanceof ServerLevel level) {
            double vx = victim.m_20185_();
            double vy = victim.m_20186_() + victim.m_20206_() * 0.5;
            double vz = victim.m_20189_();
            level.m_8767_(ParticleTypes.f_123812_, vx, vy, vz, 3, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** When a sword victim dies, the owner releases a small follow-up slash burst. */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        // Only victims tagged by onLivingHurt count, and the owner must be a living entity within
        // 128 blocks.
        String ownerId = victim.getPersistentData().m_128461_(SWORD_VICTIM_KEY);
        if (ownerId.isEmpty() || !(victim.m_9236_() instanceof ServerLevel level)) return;
        Entity owner = level.m_6443_(LivingEntity.class, victim.m_20191_().m_82400_(128.0),
                e -> e.m_20149_().equals(ownerId)).stream().findFirst().orElse(null);
        if (owner instanceof LivingEntity caster) {
            // The owner's sword window is reopened for 60 ticks and the ammo reset to base damage
            // 44.8. Then four slashes with spacing 1.5 are fired, with no charge stage applied.
            caster.getPersistentData().m_128356_(SWORD_UNTIL, level.m_46467_() + 60L);
            setAmmoDamage(caster, SWORD_BASE_DAMAGE, 16.0);
            spawnSlashes(level, caster, 4, 1.5, 16.0, 1.5);
        }
    }

}
