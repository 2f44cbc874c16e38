/*
 * Implements technique 128, the Wushen technique. It lists the slot numbers with their names and
 * costs for the selection cycle, and it runs each slot's cast when an entity's skill value encodes
 * this technique. Forge event hooks close per-cast windows, drain cursed energy during Shura,
 * rewrite damage for kick and blast hits, and fire a slash burst when a sword victim dies. Casts
 * and hooks share state only through keys in each entity's persistent data. A cast writes a window
 * end time or a started flag, and onLivingHurt, onLivingTick and onLivingDeath read it and clear
 * it. The skill value is technique * 100 + slot, so 12806 is the fist, and the tick hook compares
 * the skill against such literal values.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.init.ModMobEffects;

import java.util.List;

import net.mcreator.jujutsucraft.entity.EntityImpactWaveEntity;
import net.mcreator.jujutsucraft.entity.EntitySlashEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AttackJumpProcedure;
import net.mcreator.jujutsucraft.procedures.AttackStrongProcedure;
import net.mcreator.jujutsucraft.procedures.ChargeParticleProcedure;
import net.mcreator.jujutsucraft.procedures.MahoragaCutTheWorldProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationEntity2Procedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.mcreator.jujutsucraft.procedures.SelectedArmorEquipProcedure;
import net.mcreator.jujutsucraft.procedures.SelectedProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueBluePunchProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.mcreator.jujutsucraft.procedures.WindScythe2Procedure;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModParticleTypes;
import net.mcreator.jujutsucrafts.procedures.ParticleGeneratorPProcedure;
import net.mcreator.jujutsucrafts.procedures.SkillLightningKickProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Wushen technique (id 128): slot catalog, cast dispatch and the tick / hurt / death
 * hooks its skills rely on.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679")
public class WushenTechniqueHandler {

    // ===== technique identity, slot indices =====
    public static final int TECHNIQUE_ID = 128;

    /**
     * Slots 0-2 are physical and cost nothing. dispatch returns false for them, so their casts are
     * left to other handling.
     */
    public static final int SELECT_LIGHT = 0;                          // basic attack 1
    public static final int SELECT_HEAVY = 1;                          // basic attack 2
    public static final int SELECT_COMBO = 2;                          // basic attack 3

    /**
     * Slot 3 has no entry in slotFor, so cycle steps over it like any number from 13 to 21.
     */
    public static final int SELECT_WIND = 4;                           // Wind Scythe
    public static final int SELECT_KICK = 5;                           // Great Kick — flame arrow on hit
    public static final int SELECT_FIST = 6;                           // Great Fist
    public static final int SELECT_SWIFT = 7;                          // Swift Blow — lightning streak
    public static final int SELECT_SHURA = 8;                          // Shura
    public static final int SELECT_BLAST = 9;                          // Great Blast — explosion on hit
    /**
     * The stage counts held ticks divided by SWORD_CHARGE_PER_STAGE, so a full charge takes 100
     * ticks of holding.
     */
    public static final int SELECT_SWORD = 10;                         // Mahoraga Sword — charged, Cut the World at stage 5
    public static final int SELECT_CLONE = 11;                         // Clone
    /**
     * This is the only slot marked passive, and it costs nothing.
     */
    public static final int SELECT_CLONE_CANCEL = 12;                  // Recall clones

    // ===== per-technique cost =====
    private static final double COST_WIND = 150.0;
    /**
     * Each cost is passed to TechniqueDecideProcedure as the slot cost when cycle binds the slot.
     * The charging itself happens in that procedure.
     */
    private static final double COST_KICK = 200.0;
    private static final double COST_FIST = 300.0;
    private static final double COST_SWIFT = 200.0;
    private static final double COST_BLAST = 1000.0;
    private static final double COST_SWORD = 1000.0;
    private static final double COST_CLONE = 1000.0;
    private static final double COST_SHURA = 1000.0;

    /**
     * KICK_BASE_DAMAGE replaces the hurt amount during the kick window, and RED_BASE_DAMAGE
     * replaces it on the first blast hit. SWORD_BASE_DAMAGE is scaled by the charge stage, for
     * example 89.6 * 1.3 = 116.48 at stage 3.
     */
    public static final float PURPLE_BASE_DAMAGE = 128.0f;
    public static final float SWORD_BASE_DAMAGE = 89.6f;
    public static final float OPEN_BASE_DAMAGE = 17.5f;
    public static final float KICK_BASE_DAMAGE = 22.75f;
    public static final float RED_BASE_DAMAGE = 40.0f;

    /**
     * The value is written into the caster's COOLDOWN_TICKS entry when a blast cast starts.
     */
    private static final int BLAST_COOLDOWN_TICKS = 200;   // 10 s
    /**
     * 1800 ticks / 20 = 90 s of the Shura effect, unless onLivingTick removes it earlier.
     */
    private static final int SHURA_DURATION_TICKS = 1800;   // 90 s
    /**
     * Example: 47 held ticks / 20 gives stage 2, and 130 held ticks gives 6, which is capped to 5.
     */
    private static final int SWORD_CHARGE_PER_STAGE = 20;
    private static final int SWORD_CHARGE_MAX_STAGE = 5;   // stage 5 + Cut the World advancement → world cut

    /**
     * At full stage, fireSword checks this advancement through SkillUnlockHandler.hasAdvancement
     * before it chooses the world cut.
     */
    private static final ResourceLocation CUT_THE_WORLD = new ResourceLocation("jujutsucraft", "skill_dismantle_cut_the_world");

    // ===== runtime state =====
    private static final String SHURA_DRAIN_TICK = "rjjk_wushen_shura_drain";
    /**
     * Holds the tick until which hits by this attacker are rewritten as kick hits. Each kick call
     * pushes it to now + 60.
     */
    private static final String KICK_HIT_UNTIL = "rjjk_wushen_kick_hit_until";
    /**
     * Makes only the first kick hit of a cast spawn the flame arrow. It is reset when a new cast
     * starts.
     */
    private static final String KICK_FLAME_DONE = "rjjk_wushen_kick_flame_done";
    /**
     * Stored on the caster when the sword fires. Hits before this tick tag the victim with
     * SWORD_VICTIM_KEY.
     */
    private static final String SWORD_UNTIL = "rjjk_wushen_sword_until";
    /**
     * Stored as a double, unlike the long windows. It reads 0 when the fist window is not open.
     */
    private static final String FIST_END = "rjjk_wushen_fist_end";
    /**
     * True from the first blast call until onLivingTick sees that the skill is no longer 12809. It
     * separates a new cast from later calls of the same cast.
     */
    private static final String BLAST_STARTED = "rjjk_wushen_blast_started";
    private static final String BLAST_HIT_UNTIL = "rjjk_wushen_blast_hit_until";
    private static final String SWORD_STARTED = "rjjk_wushen_sword_started";
    /**
     * Counts the calls made while the key is held. It is stored as an int and reset by
     * clearSwordState or by the tick hook.
     */
    private static final String SWORD_CHARGE = "rjjk_wushen_sword_charge";
    private static final String SWORD_CHARGE_STAGE = "rjjk_wushen_sword_stage";
    /**
     * Stored on the victim rather than the caster, and holds the attacker's id string for
     * onLivingDeath.
     */
    private static final String SWORD_VICTIM_KEY = "rjjk_wushen_sword_victim";
    /**
     * Ensures that each wind cast spawns its extra slash burst only once, however many times
     * executeWind runs.
     */
    private static final String WIND_BURST_KEY = "rjjk_wushen_wind_burst";

    /**
     * Holds only static members and hooks, so it is never instantiated.
     */
    private WushenTechniqueHandler() {
    }

    /**
     * Active technique, honouring second-technique mode; -999 when the player variables
     * capability is missing.
     */
    public static double effectiveTechnique(Player player) {
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return -999.0;
        // SecondTechnique chooses which of the two stored techniques counts. isWushen compares the
        // result exactly with 128.
        return vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
    }

    /** True when the active technique is Wushen. */
    public static boolean isWushen(Player player) {
        return effectiveTechnique(player) == TECHNIQUE_ID;
    }

    /** Steps the selected Wushen slot forward (backward while sneaking) and binds it. */
    public static boolean cycle(Entity entity) {
        // Returns false for non-players, a missing capability or another technique, so the caller
        // can fall back. Otherwise the result is true.
        if (!(entity instanceof Player player)) return false;
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return false;
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != TECHNIQUE_ID) return false;

        boolean backward = player.m_6144_();
        int select = (int) vars.PlayerSelectCurseTechnique;
        // With noChangeTechnique set, select does not move, and the loop rebinds the current slot
        // if it exists.
        if (!vars.noChangeTechnique) select += backward ? -1 : 1;

        // skip unused slot numbers; 22 slots cover the full loop
        for (int i = 0; i < 22; i++) {
            // Wraps in 0..21. Example, forward from slot 12: 13 through 21 give null, 22 wraps to
            // 0, and the light attack is bound on the tenth pass.
            if (select < 0) select = 21;
            else if (select > 21) select = 0;
            Slot slot = slotFor(select);
            if (slot != null) {
                // The argument order is passive and then physical, which is the reverse of the
                // Slot record's field order.
                TechniqueDecideProcedure.execute(entity, slot.passive, slot.physical,
                        slot.cost, TECHNIQUE_ID, select, slot.name);
                return true;
            }
            select += backward ? -1 : 1;
        }
        // The 22 passes visit every number from 0 to 21, so with the catalog as it stands the loop
        // returns before this line.
        return true;
    }

    /** Slot catalog; null for unused slot numbers. */
    private static Slot slotFor(int select) {
        // Builds a new Slot on each call, with its name resolved from a jujutsu.technique key at
        // that moment.
        return switch (select) {
            case SELECT_LIGHT -> new Slot(Component.m_237115_("jujutsu.technique.attack1").getString(), 0.0, true, false);
            case SELECT_HEAVY -> new Slot(Component.m_237115_("jujutsu.technique.attack2").getString(), 0.0, true, false);
            case SELECT_COMBO -> new Slot(Component.m_237115_("jujutsu.technique.attack3").getString(), 0.0, true, false);
            case SELECT_WIND -> new Slot(Component.m_237115_("jujutsu.technique.wushen_wind").getString(), COST_WIND, false, false);
            case SELECT_KICK -> new Slot(Component.m_237115_("jujutsu.technique.wushen_kick").getString(), COST_KICK, false, false);
            case SELECT_FIST -> new Slot(Component.m_237115_("jujutsu.technique.wushen_fist").getString(), COST_FIST, false, false);
            case SELECT_SWIFT -> new Slot(Component.m_237115_("jujutsu.technique.wushen_swift").getString(), COST_SWIFT, false, false);
            // Shura and Blast are flagged physical even though they have costs.
            case SELECT_SHURA -> new Slot(Component.m_237115_("jujutsu.technique.wushen_shura").getString(), COST_SHURA, true, false);
            case SELECT_BLAST -> new Slot(Component.m_237115_("jujutsu.technique.wushen_blast").getString(), COST_BLAST, true, false);
            case SELECT_SWORD -> new Slot(Component.m_237115_("jujutsu.technique.wushen_sword").getString(), COST_SWORD, false, false);
            case SELECT_CLONE -> new Slot(Component.m_237115_("jujutsu.technique.wushen_clone").getString(), COST_CLONE, false, false);
            case SELECT_CLONE_CANCEL -> new Slot(Component.m_237115_("jujutsu.technique.wushen_clone_recall").getString(), 0.0, true, true);
            default -> null;
        };
    }

    /**
     * Fields are in the order name, cost, physical, passive. cycle reads them by name, so
     * reordering them is harmless there.
     */
    private record Slot(String name, double cost, boolean physical, boolean passive) {
    }

    /** Sets Wushen as the player's technique and runs the upstream selection procedures. */
    public static void selectWushen(Player player, LevelAccessor world, double x, double y, double z) {
        // Only the first technique is set. With SecondTechnique on, isWushen still reads
        // PlayerCurseTechnique2 and can stay false. A missing capability skips this silently, and
        // the procedures below still run.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) capability;
            vars.PlayerCurseTechnique = TECHNIQUE_ID;
            vars.syncPlayerVariables(player);
        });
        SelectedProcedure.execute(world, x, y, z, player);
        // Passes the same ItemStack constant for all eight item arguments.
        SelectedArmorEquipProcedure.execute(player, ItemStack.f_41583_, ItemStack.f_41583_,
                ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_,
                ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_);
    }

    /**
     * Runs the Wushen skill encoded in the entity's "skill" value (technique * 100 + slot).
     * Returns true when the cast was handled here.
     */
    public static boolean dispatch(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Returning false lets the caller run its own handling for anything not cast here.
        if (entity == null || entity.m_9236_().m_5776_()) return false;
        double skill = entity.getPersistentData().m_128459_("skill");
        // Example: skill 12809.0 gives floor(128.09) = 128 and round(9.0) = 9. Rounding absorbs
        // values such as 12808.9999.
        int tech = (int) Math.floor(skill / 100.0);
        int select = (int) Math.round(skill % 100.0);
        if (tech != TECHNIQUE_ID) return false;
        // Slot 3 and numbers above 12 reach the default branch and also return false.
        if (select <= 2) return false; // basic attacks 0-2 are not handled here
        switch (select) {
            case SELECT_WIND -> executeWind(world, x, y, z, entity);
            case SELECT_KICK -> executeKick(world, x, y, z, entity);
            case SELECT_FIST -> executeFist(world, x, y, z, entity);
            case SELECT_SWIFT -> executeSwift(world, x, y, z, entity);
            case SELECT_SHURA -> executeShura(entity);
            case SELECT_BLAST -> executeBlast(world, x, y, z, entity);
            case SELECT_SWORD -> executeSword(world, entity);
            case SELECT_CLONE -> executeClone(world, entity);
            case SELECT_CLONE_CANCEL -> executeRecall(world, entity);
            default -> { return false; }
        }
        // Returns true on every call of a multi-tick cast. The cast stops matching only when
        // finish or an upstream procedure zeroes the skill.
        return true;
    }

    /**
     * Zeroing skill makes later dispatch calls stop matching. Removing CURSED_TECHNIQUE matters
     * because kick and swift treat that effect's absence as the end of the cast.
     */
    private static void finish(Entity entity) {
        entity.getPersistentData().m_128347_("skill", 0.0);
        if (entity instanceof LivingEntity living) living.m_21195_((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }

    /** True while the technique is disrupted (unstable or cancelled). */
    private static boolean isTechniqueMeltdown(LivingEntity le) {
        // Used by applyBlastHit. onLivingTick repeats the same two-effect test inline for Shura.
        return le.m_21023_((MobEffect) JujutsucraftModMobEffects.UNSTABLE.get())
                || le.m_21023_((MobEffect) JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
    }

    // ===== 4 Wind Scythe =====

    private static void executeWind(LevelAccessor world, double x, double y, double z, Entity entity) {
        // The upstream procedure runs on every call, while the burst is guarded by WIND_BURST_KEY
        // and so happens once per cast.
        CompoundTag d = entity.getPersistentData();
        WindScythe2Procedure.execute(world, x, y, z, entity);
        // one extra slash burst per cast
        if (!d.m_128471_(WIND_BURST_KEY) && world instanceof ServerLevel sl && entity instanceof LivingEntity le) {
            d.m_128379_(WIND_BURST_KEY, true);
            // 8 slashes with spread 2 give sideways offsets (i - 3.5) * 2, that is -7, -5, ..., 7,
            // at size multiplier 2 and speed 8.
            spawnSlashes(sl, le, 8, 2.0, 8.0, 2.0);
        }
        // The check comes after the procedure so that a cast ended on this call is finished and
        // re-armed at once. The tick hook re-arms the flag if the skill changes in some other way.
        if (d.m_128459_("skill") == 0.0) {
            finish(entity);
            d.m_128379_(WIND_BURST_KEY, false);
        }
    }

    // ===== 5 Great Kick =====
    // Hits within the kick window deal fixed damage; the first one per cast also spawns a flame arrow.

    private static void executeKick(LevelAccessor world, double x, double y, double z, Entity entity) {
        CompoundTag d = entity.getPersistentData();
        // The window uses the tick read here. onLivingHurt compares it with the attacker's tick at
        // hurt time.
        long now = entity.m_9236_().m_46467_();
        // An unset key reads 0, so the first kick ever also counts as a new cast.
        boolean newCast = d.m_128454_(KICK_HIT_UNTIL) <= now;
        // Each call extends the window, so hits stay rewritten for 60 ticks after the last kick
        // call.
        d.m_128356_(KICK_HIT_UNTIL, now + 60L);
        if (newCast) d.m_128379_(KICK_FLAME_DONE, false);
        SkillLightningKickProcedure.execute(world, x, y, z, entity);
        // kick over: close the hit window and finish
        if (entity instanceof LivingEntity le && !le.m_21023_((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            // Zeroing the window stops later hits from being rewritten as soon as the kick ends,
            // rather than 60 ticks later.
            d.m_128356_(KICK_HIT_UNTIL, 0L);
            finish(entity);
        }
    }

    // ===== 6 Great Fist =====

    private static void executeFist(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Only the first call of a cast finds FIST_END at 0. It sets the end to now + 20 and
        // zeroes COOLDOWN_TICKS. onLivingTick later finishes the cast and resets the key.
        if (entity.getPersistentData().m_128459_(FIST_END) <= 0.0) {
            entity.getPersistentData().m_128347_(FIST_END, (double) (entity.m_9236_().m_46467_() + 20));
            // clear the cooldown at the start of the 1-second window
            entity.getPersistentData().m_128347_("COOLDOWN_TICKS", 0.0);
        }
        AttackJumpProcedure.execute(world, x, y, z, entity);
        // Runs on every call, so the 40-tick boosts keep being refreshed while the fist cast
        // continues.
        if (entity instanceof LivingEntity le) applyAmberVisual(le);
    }

    private static void applyAmberVisual(LivingEntity living) {
        if (living.m_9236_().m_5776_()) return;
        // short strength and haste boost, with yellow sparks around the body
        int strengthAmp = Math.max(1, strengthAmp(living) / 4 + 1);
        living.m_147215_(new MobEffectInstance(MobEffects.f_19600_, 40, strengthAmp, false, false), null);
        living.m_147215_(new MobEffectInstance(MobEffects.f_19598_, 40, 0, false, false), null);
        if (living.m_9236_() instanceof ServerLevel sl) {
            double cx = living.m_20185_(), cy = living.m_20186_() + living.m_20206_() * 0.5, cz = living.m_20189_();
            // Six particles at mid-body, spread by 0.6 of the body width and height.
            sl.m_8767_((SimpleParticleType) JujutsucraftsModParticleTypes.PARTICLE_THUNDER_YELLOW.get(),
                    cx, cy, cz, 6, living.m_20205_() * 0.6, living.m_20206_() * 0.6, living.m_20205_() * 0.6, 0.05);
        }
    }

    // ===== 7 Swift Blow =====

    private static void executeSwift(LevelAccessor world, double x, double y, double z, Entity entity) {
        TechniqueBluePunchProcedure.execute(world, entity);
        spawnSugawara6Lightning(world, entity);
        // The cast is finished only once the CURSED_TECHNIQUE effect is gone. Until then each call
        // repeats the punch and the streak.
        if (entity instanceof LivingEntity living && !living.m_21023_((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) finish(entity);
    }

    /** Yellow lightning streak along the look direction; thunder sound while cnt1 <= 1. */
    private static void spawnSugawara6Lightning(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel sl)) return;
        Vec3 look = entity.m_20154_();
        // The origin is 2 blocks ahead along the look vector and 1 block up. The streak runs 30
        // look-lengths further from there.
        double ox = entity.m_20185_() + look.f_82479_ * 2.0;
        double oy = entity.m_20186_() + 1.0 + look.f_82480_ * 2.0;
        double oz = entity.m_20189_() + look.f_82481_ * 2.0;
        ParticleGeneratorPProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                entity, 4.0, 10.0, 5.0, Mth.m_216271_(sl.m_213780_(), 6, 12),
                ox, ox + look.f_82479_ * 30.0, oy, oy + look.f_82480_ * 30.0, oz, oz + look.f_82481_ * 30.0,
                "jujutsucrafts:particle_thunder_yellow_big");
        // cnt1 is not changed here, so the sound plays only while another part of the cast keeps
        // it at 1 or below.
        if (entity.getPersistentData().m_128459_("cnt1") <= 1.0) {
            sl.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.lightning_bolt.thunder")),
                    SoundSource.NEUTRAL, 0.5F, 2.0F);
        }
    }

    // ===== 8 Shura =====
    // After a 25-tick wind-up the caster receives the Shura effect, scaled by strength.

    private static void executeShura(Entity entity) {
        // Non-living entities cannot carry the effect, so their cast ends at once.
        if (!(entity instanceof LivingEntity le)) { finish(entity); return; }
        CompoundTag d = entity.getPersistentData();
        // cnt1 counts calls. Call 1 plays the sound and applies the wind-up effects, and call 26
        // is the first above 25, which grants Shura.
        d.m_128347_("cnt1", d.m_128459_("cnt1") + 1.0);
        if (d.m_128459_("cnt1") == 1.0) {
            if (le.m_9236_() instanceof ServerLevel sl) {
                sl.m_6263_(null, le.m_20185_(), le.m_20186_(), le.m_20189_(),
                        (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft:slow_motion_end")),
                        SoundSource.MASTER, 1.0F, 1.0F);
            }
            // blindness, night vision and heavy slowness during the wind-up
            le.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 35, 0, false, false));
            le.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 35, 0, false, false));
            // Slowness at amplifier 9 lasts 25 ticks, matching the wind-up length.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 9, false, false));
        }
        if (d.m_128459_("cnt1") > 25.0) {
            // Both cooldown effects are removed before Shura is granted.
            le.m_21195_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
            le.m_21195_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            // The amplifier follows the caster's current strength, capped at 9. For example,
            // amplifier 12 becomes 9.
            le.m_147215_(new MobEffectInstance((MobEffect) ModMobEffects.SHURA.get(),
                    SHURA_DURATION_TICKS, Math.min(strengthAmp(le), 9), false, false), null);
            finish(entity);
        }
    }

    /** Players under Shura take no knockback. */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // Only players are protected. Other living entities with Shura still take knockback.
        LivingEntity target = event.getEntity();
        if (target instanceof Player && target.m_21023_((MobEffect) ModMobEffects.SHURA.get()))
            event.setCanceled(true);
    }

    // ===== 9 Great Blast =====
    // The first hit within the blast window deals fixed damage and detonates on the victim.

    private static void executeBlast(LevelAccessor world, double x, double y, double z, Entity entity) {
        CompoundTag d = entity.getPersistentData();
        // later ticks of the same cast only continue the attack
        if (d.m_128471_(BLAST_STARTED)) {
            AttackStrongProcedure.execute(world, x, y, z, entity);
            return;
        }
        // This method never calls finish. BLAST_STARTED stays set until the tick hook sees that
        // the skill has left 12809.
        d.m_128379_(BLAST_STARTED, true);
        // The first hit in the next 60 ticks becomes the blast hit, and onLivingHurt closes the
        // window when it happens.
        d.m_128356_(BLAST_HIT_UNTIL, entity.m_9236_().m_46467_() + 60);
        // fixed 10 s cooldown
        if (entity instanceof LivingEntity le) le.m_21195_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
        // The combat cooldown effect is removed and the fixed 200-tick value is written, whatever
        // cooldown was set before.
        d.m_128347_("COOLDOWN_TICKS", (double) BLAST_COOLDOWN_TICKS);
        AttackStrongProcedure.execute(world, x, y, z, entity);
    }

    // ===== 10 Mahoraga Sword =====
    // Holding the key charges one stage per 20 ticks (up to 5); release fires. A full charge
    // with the Cut the World advancement performs the world cut instead.

    private static void executeSword(LevelAccessor world, Entity entity) {
        // Charging needs a ServerLevel and a living caster. Anything else finishes the cast
        // immediately.
        if (!(world instanceof ServerLevel sl) || !(entity instanceof LivingEntity le)) { finish(entity); return; }
        CompoundTag d = entity.getPersistentData();
        // The first call of a cast zeroes the counters so that a stale charge is not carried over.
        if (!d.m_128471_(SWORD_STARTED)) {
            d.m_128379_(SWORD_STARTED, true);
            d.m_128405_(SWORD_CHARGE, 0);
            d.m_128405_(SWORD_CHARGE_STAGE, 0);
        }
        // Only players can hold. Other casters fall through and fire on their first call at stage
        // 0.
        boolean holding = le instanceof Player p && p.getPersistentData().m_128471_("PRESS_Z");
        if (holding) {
            int charge = d.m_128451_(SWORD_CHARGE) + 1;
            d.m_128405_(SWORD_CHARGE, charge);
            // Example: charge 47 gives stage 2. Charge 100 and above gives stage 5.
            int stage = Math.min(charge / SWORD_CHARGE_PER_STAGE, SWORD_CHARGE_MAX_STAGE);
            d.m_128405_(SWORD_CHARGE_STAGE, stage);
            // charge particles, switching style at full stage
            ChargeParticleProcedure.execute(world, le, stage >= SWORD_CHARGE_MAX_STAGE ? 1.0 : 0.0);
            return;
        }
        // released -> fire at the accumulated stage, then reset the charge state
        fireSword(sl, le, d.m_128451_(SWORD_CHARGE_STAGE));
    }

    private static void fireSword(ServerLevel sl, LivingEntity le, int stage) {
        // The clamp keeps any stored stage between 0 and 5.
        int clamped = Math.min(Math.max(stage, 0), SWORD_CHARGE_MAX_STAGE);
        // Stage 5 without the advancement, or with a non-player caster, falls through to the
        // normal shot at multiplier 1.5.
        if (clamped >= SWORD_CHARGE_MAX_STAGE && le instanceof ServerPlayer sp
                && SkillUnlockHandler.hasAdvancement(sp, CUT_THE_WORLD)) {
            // The world cut sets no damage values and no SWORD_UNTIL, so its victims are not
            // tagged for the death follow-up.
            performWorldCut(sl, le);
            clearSwordState(le);
            return;
        }
        // Each stage adds 10 percent, from 1.0 at stage 0 up to 1.5 at stage 5.
        double mult = 1.0 + clamped * 0.1;
        // Hits within the next 60 ticks tag their victims, and onLivingDeath later uses that tag.
        le.getPersistentData().m_128356_(SWORD_UNTIL, sl.m_46467_() + 60L);
        // The damage values are written on the caster before the attack and the slashes that
        // follow.
        setAmmoDamage(le, SWORD_BASE_DAMAGE * mult, 16.0);
        RangeAttackProcedure.execute(sl, le.m_20185_(), le.m_20186_(), le.m_20189_(), le);
        // 16 slashes with spread 2 give offsets (i - 7.5) * 2, from -15 to 15.
        spawnSlashes(sl, le, 16, 1.5, 8.0, 2.0);
        clearSwordState(le);
    }

    private static void clearSwordState(LivingEntity le) {
        // Reset along with the tick hook's cleanup, so the next sword cast starts charging from
        // zero.
        CompoundTag d = le.getPersistentData();
        d.m_128379_(SWORD_STARTED, false);
        d.m_128405_(SWORD_CHARGE, 0);
        d.m_128405_(SWORD_CHARGE_STAGE, 0);
        finish(le);
    }

    // Runs the upstream world cut with cnt1 preset to 4, then resets cnt1.
    private static void performWorldCut(ServerLevel sl, LivingEntity le) {
        le.getPersistentData().m_128347_("cnt1", 4.0);
        MahoragaCutTheWorldProcedure.execute(sl, le.m_20185_(), le.m_20186_(), le.m_20189_(), le);
        le.getPersistentData().m_128347_("cnt1", 0.0);
    }

    // ===== 11 Clone =====
    // Spawns player clones tagged with the owner's UUID; the strength level sets how many.
    private static void executeClone(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel sl) || !(entity instanceof LivingEntity le)) { finish(entity); return; }
        // The level is the strength amplifier + 1, so a caster with no strength effect is at level
        // 1 and gets one clone.
        int strength = strengthLevel(le);
        // clones per cast and cap: 1 below level 30, 2 up to 44, 5 above
        int perCast, maxClones;
        if (strength < 30) { perCast = 1; maxClones = 1; }
        else if (strength <= 44) { perCast = 2; maxClones = 2; }
        else { perCast = 5; maxClones = 5; }

        // the cap counts clones the caster already owns, not only what one cast may add
        int room = maxClones - ownedClones(sl, le).size();
        int spawnCount = Math.min(perCast, Math.max(room, 0));
        for (int i = 0; i < spawnCount; i++) spawnClone(sl, le, i, spawnCount);
        // Finishes even when no clone could be spawned.
        finish(entity);
    }

    private static void spawnClone(ServerLevel sl, LivingEntity le, int index, int total) {
        EntityType<?> type = (EntityType<?>) JujutsucraftsModEntities.PLAYER_CLONE.get();
        // Clones are spaced evenly. Five clones sit at 0, 72, 144, 216 and 288 degrees, 1.5 blocks
        // out.
        double angle = Math.toRadians(360.0 / Math.max(total, 1) * index);
        double dist = total > 1 ? 1.5 : 0.0; // several clones ring the caster; a single one stands on him
        double px = le.m_20185_() + Math.cos(angle) * dist;
        double pz = le.m_20189_() + Math.sin(angle) * dist;
        Entity clone = type.m_262451_(sl, null, null,
                BlockPos.m_274561_(px, le.m_20186_(), pz), MobSpawnType.MOB_SUMMONED, false, false);
        // If the entity type cannot create the clone, that index is skipped and the others still
        // spawn.
        if (clone == null) return;
        // The clone takes the caster's position and both rotation angles.
        clone.m_7678_(px, le.m_20186_(), pz, le.m_146908_(), le.m_146909_());
        // This tag is what ownedClones matches, both for the cap and for recall.
        clone.getPersistentData().m_128359_("OWNER_UUID", le.m_20149_());
        clone.getPersistentData().m_128379_("Spawned", false);
        // clone records the owner's technique
        double tech = le instanceof Player p ? effectiveTechnique(p) : TECHNIQUE_ID;
        clone.getPersistentData().m_128347_("PlayerCurseTechnique", tech);
        sl.m_7967_(clone);
    }

    // ===== 12 Recall clones =====

    private static void executeRecall(LevelAccessor world, Entity entity) {
        if (world instanceof ServerLevel sl && entity instanceof LivingEntity le) {
            // Only clones within ownedClones' 256-block search are removed. Clones farther away
            // stay in the world.
            for (Entity c : ownedClones(sl, le)) c.m_146870_();
        }
        finish(entity);
    }

    /** Clones tagged with the owner's UUID within 256 blocks. */
    private static List<Entity> ownedClones(ServerLevel sl, LivingEntity owner) {
        // The search box is the owner's bounding box grown 256 blocks each way, filtered by clone
        // type and an exact OWNER_UUID match.
        final String ownerId = owner.m_20149_();
        return sl.m_6443_(Entity.class, owner.m_20191_().m_82400_(256.0),
                e -> e.m_6095_() == JujutsucraftsModEntities.PLAYER_CLONE.get()
                        && ownerId.equals(e.getPersistentData().m_128461_("OWNER_UUID")));
    }

    private static int strengthAmp(LivingEntity le) {
        // Returns 0 both with no strength effect and at amplifier 0, so callers cannot tell these
        // apart.
        MobEffectInstance strength = le.m_21124_(MobEffects.f_19600_);
        return strength != null ? strength.m_19564_() : 0;
    }

    private static int strengthLevel(LivingEntity le) {
        return strengthAmp(le) + 1;
    }

    // ===== shared technique mechanics =====

    /** Stores damage, range and knockback on the caster for the attack that follows. */
    private static void setAmmoDamage(LivingEntity le, double damage, double range) {
        // Overwrites any previous values on the caster. Knockback is always written as 1.0.
        le.getPersistentData().m_128347_("Damage", damage);
        le.getPersistentData().m_128347_("Range", range);
        le.getPersistentData().m_128347_("knockback", 1.0);
    }

    /**
     * Spawns a row of slash entities in front of the caster, spread sideways and flying
     * along the look direction with a small random yaw jitter.
     */
    private static void spawnSlashes(ServerLevel sl, LivingEntity le, int count, double sizeMult, double speed, double spread) {
        // The upstream size of the caster scales each slash's SIZE attribute.
        double range = ReturnEntitySizeProcedure.execute(le);
        Vec3 look = le.m_20154_();
        // The sideways axis is the cross product of the look vector and world up. Looking straight
        // up or down makes it near zero, so the x axis is used instead.
        Vec3 side = look.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        if (side.m_82556_() < 1.0E-4) side = new Vec3(1.0, 0.0, 0.0);
        for (int i = 0; i < count; i++) {
            // Offsets are centred on the caster. For example, count 4 with spread 1.5 gives -2.25,
            // -0.75, 0.75 and 2.25.
            double off = (i - (count - 1) / 2.0) * spread;
            // Each slash starts 2 blocks ahead, shifted sideways by its offset and raised 0.4 of
            // the caster's height.
            Vec3 pos = le.m_20182_().m_82549_(look.m_82490_(2.0)).m_82549_(side.m_82490_(off)).m_82520_(0.0, le.m_20206_() * 0.4, 0.0);
            Entity slash = ((EntityType<?>) JujutsucraftModEntities.ENTITY_SLASH.get())
                    .m_262451_(sl, null, null, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), MobSpawnType.MOB_SUMMONED, false, false);
            if (slash == null) continue;
            // The jitter is a random yaw of up to 11.25 degrees either way. The same value turns
            // both the slash's facing and its flight direction.
            float yawJitter = (sl.m_213780_().m_188501_() - 0.5f) * 22.5f;
            slash.m_146922_(le.m_146908_() + yawJitter);
            slash.m_146926_(le.m_146909_());
            SetRangedAmmoProcedure.execute(le, slash);
            if (slash instanceof Mob mob) mob.m_21557_(true);
            Vec3 dir = le.m_20154_().m_82524_((float) Math.toRadians(yawJitter));
            if (slash instanceof LivingEntity sle) {
                AttributeInstance size = sle.m_21051_((Attribute) JujutsucraftModAttributes.SIZE.get());
                // Example: sizeMult 2 with a caster size of 1 gives a SIZE of 3.
                if (size != null) size.m_22100_(1.5 * sizeMult * range);
            }
            // The power values and the initial motion both use the jittered direction times speed.
            slash.getPersistentData().m_128347_("x_power", dir.f_82479_ * speed);
            slash.getPersistentData().m_128347_("y_power", dir.f_82480_ * speed);
            slash.getPersistentData().m_128347_("z_power", dir.f_82481_ * speed);
            slash.m_20256_(dir.m_82490_(speed));
            if (slash instanceof EntitySlashEntity es)
                PlayAnimationEntity2Procedure.execute(es, "vertical" + (sl.m_213780_().m_188503_(5) + 1));
            sl.m_7967_(slash);
        }
    }

    /**
     * Flame arrow summoned at the victim, facing the caster's direction; its health scales
     * with the caster's strength.
     */
    private static void spawnOpenFlame(ServerLevel sl, LivingEntity caster, LivingEntity victim) {
        // The arrow is created at the victim's feet but takes the caster's yaw and pitch.
        Entity arrow = ((EntityType<?>) JujutsucraftModEntities.FLAME_ARROW.get())
                .m_262451_(sl, null, null, BlockPos.m_274561_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_()), MobSpawnType.MOB_SUMMONED, false, false);
        if (arrow == null) return;
        arrow.m_146922_(caster.m_146908_());
        arrow.m_146926_(caster.m_146909_());
        // Example: amplifier 4 gives 200 + 80 = 280. With no strength effect the value is 200.
        double hp = 200.0 + strengthAmp(caster) * 20.0; // 200 plus 20 per strength amplifier
        if (arrow instanceof LivingEntity articulated) {
            // All four body and head yaw fields get the caster's yaw, so the arrow faces that
            // direction from its first tick.
            articulated.f_20885_ = caster.m_146908_();
            articulated.f_20883_ = caster.m_146908_();
            articulated.f_20886_ = caster.m_146908_();
            articulated.f_20884_ = caster.m_146908_();
            AttributeInstance maxHealth = articulated.m_21051_(Attributes.f_22276_);
            // The maximum is raised before health is set, so the new health is not capped by the
            // old maximum.
            if (maxHealth != null) maxHealth.m_22100_(hp);
            articulated.m_21153_((float) hp);
        }
        SetRangedAmmoProcedure.execute(caster, arrow);
        if (arrow instanceof Mob mob) mob.m_21557_(true);
        sl.m_7967_(arrow);
    }

    /** Impact wave centred on the blast victim, owned by the caster. */
    private static void spawnShockwave(ServerLevel sl, LivingEntity owner, LivingEntity center) {
        // The wave is built directly and placed at the blast victim with the caster's yaw. It
        // takes mode 2, cnt6 -10, SIZE 6 and the caster's OWNER_UUID.
        EntityImpactWaveEntity wave = new EntityImpactWaveEntity((EntityType<EntityImpactWaveEntity>) JujutsucraftModEntities.ENTITY_IMPACT_WAVE.get(), sl);
        wave.m_7678_(center.m_20185_(), center.m_20186_(), center.m_20189_(), owner.m_146908_(), 0.0F);
        wave.m_20088_().m_135381_(EntityImpactWaveEntity.DATA_mode, 2);
        wave.getPersistentData().m_128347_("cnt6", -10.0);
        wave.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
        AttributeInstance size = wave.m_21051_((Attribute) JujutsucraftModAttributes.SIZE.get());
        if (size != null) size.m_22100_(6.0);
        sl.m_7967_(wave);
    }

    // ===== timed expiry bookkeeper =====

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity le = event.getEntity();
        // Every check below runs for every living entity on each tick of this hook.
        if (le.m_9236_().m_5776_()) return;
        // fist window close (skill 12806 = Wushen slot 6)
        double fistEnd = le.getPersistentData().m_128459_(FIST_END);
        // Hard-coded skill value 12806 is TECHNIQUE_ID * 100 + SELECT_FIST. It must change if
        // either constant changes. The window is reset once it expires or the skill changes; the
        // cast is only finished while the fist skill is still the active one.
        if (fistEnd > 0.0 && (le.m_9236_().m_46467_() >= fistEnd || le.getPersistentData().m_128459_("skill") != 12806.0)) {
            if (le.getPersistentData().m_128459_("skill") == 12806.0) finish(le);
            le.getPersistentData().m_128347_(FIST_END, 0.0);
        }
        // clear blast / sword state once the skill has changed
        if (le.getPersistentData().m_128471_(BLAST_STARTED) && le.getPersistentData().m_128459_("skill") != 12809.0)
            le.getPersistentData().m_128379_(BLAST_STARTED, false);
        if (le.getPersistentData().m_128471_(SWORD_STARTED) && le.getPersistentData().m_128459_("skill") != 12810.0) {
            le.getPersistentData().m_128379_(SWORD_STARTED, false);
            le.getPersistentData().m_128405_(SWORD_CHARGE, 0);
            le.getPersistentData().m_128405_(SWORD_CHARGE_STAGE, 0);
        }
        // wind burst window close
        if (le.getPersistentData().m_128471_(WIND_BURST_KEY) && le.getPersistentData().m_128459_("skill") != 12804.0)
            le.getPersistentData().m_128379_(WIND_BURST_KEY, false);
        // Shura ends when the technique is disrupted; otherwise it drains 10 cursed energy per second
        if (!le.m_21023_((MobEffect) ModMobEffects.SHURA.get())) return;
        // Same test as isTechniqueMeltdown: either effect removes Shura at once, with no drain or
        // heal.
        if (le.m_21023_((MobEffect) JujutsucraftModMobEffects.UNSTABLE.get())
                || le.m_21023_((MobEffect) JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) {
            le.m_21195_((MobEffect) ModMobEffects.SHURA.get());
            return;
        }
        // The counter only grows and is never reset, so the drain fires on ticks 20, 40, 60 and so
        // on of Shura time.
        le.getPersistentData().m_128405_(SHURA_DRAIN_TICK, le.getPersistentData().m_128451_(SHURA_DRAIN_TICK) + 1);
        if (le.getPersistentData().m_128451_(SHURA_DRAIN_TICK) % 20 != 0) return;
        // Only players pay the drain. Other entities keep Shura and still get the heal.
        if (le instanceof Player player) {
            JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            if (vars != null) {
                // With less than 10 power, Shura is removed and the heal below is skipped for that
                // second.
                if (vars.PlayerCursePower < 10.0) {
                    le.m_21195_((MobEffect) ModMobEffects.SHURA.get());
                    return;
                }
                vars.PlayerCursePower -= 10.0;
                vars.syncPlayerVariables(player);
            }
        }
        // with reverse cursed technique active, heal 2% of max health each second
        if (le.m_21023_((MobEffect) JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()) && le.m_21223_() < le.m_21233_())
            le.m_5634_(le.m_21233_() * 0.02F);
    }

    // ===== Kick / Blast hit handling =====

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Only hurts with a living attacker other than the victim itself are changed.
        Entity attacker = event.getSource().m_7639_();
        LivingEntity victim = event.getEntity();
        if (attacker instanceof LivingEntity le && le != victim) {
            long now = le.m_9236_().m_46467_();
            if (le.getPersistentData().m_128454_(KICK_HIT_UNTIL) > now) {
                // Every hit in the window is set to 22.75. Only the first one per cast spawns the
                // flame.
                event.setAmount(KICK_BASE_DAMAGE);
                if (!le.getPersistentData().m_128471_(KICK_FLAME_DONE)) {
                    le.getPersistentData().m_128379_(KICK_FLAME_DONE, true);
                    if (victim.m_9236_() instanceof ServerLevel sl) {
                        spawnOpenFlame(sl, le, victim);
                    }
                }
            }
            // Blast: only the first hit in the window counts
            if (le.getPersistentData().m_128454_(BLAST_HIT_UNTIL) > now) {
                // The window is zeroed before applyBlastHit. Its area hits return to this hook
                // with the same attacker and then find the window closed, so they cannot set off
                // another blast.
                le.getPersistentData().m_128356_(BLAST_HIT_UNTIL, 0L);
                event.setAmount(RED_BASE_DAMAGE);
                applyBlastHit(le, victim);
            }
        }
        // mark victims hit during the sword window for the on-death follow-up
        if (attacker instanceof LivingEntity le) {
            // The tag stays on the victim after the window and is overwritten by later sword hits
            // from any attacker.
            if (le.getPersistentData().m_128454_(SWORD_UNTIL) > le.m_9236_().m_46467_()) {
                event.getEntity().getPersistentData().m_128359_(SWORD_VICTIM_KEY, le.m_20149_());
            }
        }
    }

    /**
     * Launches the victim away from the caster. Unless the caster's technique is disrupted,
     * also detonates a non-destructive explosion on the victim, spawns an impact wave and
     * deals 40 damage to every living entity within 4 blocks of the victim.
     */
    private static void applyBlastHit(LivingEntity caster, LivingEntity victim) {
        // The push is horizontal, away from the caster.
        Vec3 dir = victim.m_20182_().m_82546_(caster.m_20182_());
        double horiz = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        // If the victim is directly above or below the caster, the direction comes from the
        // caster's yaw instead. Yaw 0 gives (0, 1), along positive z.
        double nx = horiz > 1.0E-4 ? dir.f_82479_ / horiz : -Math.sin(Math.toRadians(caster.m_146908_()));
        double nz = horiz > 1.0E-4 ? dir.f_82481_ / horiz : Math.cos(Math.toRadians(caster.m_146908_()));
        // Horizontal speed is 3.2 with a fixed upward 1.1.
        victim.m_20334_(nx * 3.2, 1.1, nz * 3.2);
        victim.f_19864_ = true;
        if (!(victim.m_9236_() instanceof ServerLevel sl)) return;
        // The push above still applies during a meltdown. Only the explosion, wave and area damage
        // are skipped.
        if (isTechniqueMeltdown(caster)) return;
        double vx = victim.m_20185_(), vy = victim.m_20186_() + victim.m_20206_() * 0.5, vz = victim.m_20189_();
        // Radius 6, with the explosion interaction set to NONE.
        sl.m_254849_(caster, vx, vy, vz, 6.0F, Level.ExplosionInteraction.NONE);
        sl.m_8767_(ParticleTypes.f_123812_, vx, vy, vz, 1, 0.0, 0.0, 0.0, 0.0);
        spawnShockwave(sl, caster, victim);
        DamageSource source = caster instanceof Player p ? p.m_269291_().m_269075_(p) : caster.m_269291_().m_269333_(caster);
        // The box is the victim's grown 4 blocks each way and excludes the caster. It includes the
        // victim, which therefore takes this 40 on top of the rewritten hit.
        for (LivingEntity target : sl.m_6443_(LivingEntity.class, victim.m_20191_().m_82400_(4.0), t -> t != caster && t.m_6084_())) {
            target.m_6469_(source, 40.0F);
        }
    }

    // ===== sword follow-up =====

    /** A victim marked by the sword releases a small slash burst from its attacker when it dies. */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity killed = event.getEntity();
        if (killed.m_9236_().m_5776_()) return;

        // An untagged entity reads an empty string and is ignored.
        String ownerId = killed.getPersistentData().m_128461_(SWORD_VICTIM_KEY);
        if (ownerId.isEmpty()) return;
        if (!(killed.m_9236_() instanceof ServerLevel sl)) return;
        // Only the first living entity within 128 blocks whose id matches is used. An owner
        // farther away gets no burst.
        Entity owner = sl.m_6443_(LivingEntity.class, killed.m_20191_().m_82400_(128.0),
                e -> e.m_20149_().equals(ownerId)).stream().findFirst().orElse(null);
        if (owner instanceof LivingEntity shooter) {
            // The damage is reset to the base 89.6, whatever stage fired the tagging shot.
            setAmmoDamage(shooter, SWORD_BASE_DAMAGE, 16.0);
            // Four slashes with spread 1.5 leave from the shooter along its own look, not from the
            // dead victim.
            spawnSlashes(sl, shooter, 4, 1.5, 8.0, 1.5);
        }
    }

}
