/*
 * Runs technique 129 on the server: it picks the technique's slots, runs the selected move when
 * the shared "skill" value names it, flies its energy-ball bullets, and applies its passive
 * effects through Forge living-tick and living-hurt events. cycle and slotFor step the player's
 * selected slot through the moves that are available and pass the choice to
 * TechniqueDecideProcedure; dispatch then decodes "skill" and calls one execute method. The
 * execute methods share state in the caster's persistent data: the charge counters cnt5 and cnt6,
 * the STARTED flag and the fist window HIT_UNTIL. They end with finish once the move completes,
 * and return early without it while a charge or a multi-call move is still running, so a later
 * dispatch call carries on from the stored counters. Bullets are ENERGY_BALL_WHITE entities tagged
 * with BULLET_KEY, and onLivingTick drives them through tickBullet until they hit something,
 * detonate in explodeBullet, or pass 80 blocks.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.YusukeEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;
import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaAdaptationHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChargeParticleProcedure;
import net.mcreator.jujutsucraft.procedures.DamageFixProcedure;
import net.mcreator.jujutsucraft.procedures.DivergentFistProcedure;
import net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SelectedArmorEquipProcedure;
import net.mcreator.jujutsucraft.procedures.SelectedProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for this mod id, so onLivingTick and onLivingHurt run for
 * every living entity; the public static methods are entry points for other code.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class LingwanTechniqueHandler {
    /**
     * Compared against the player's effective technique and against the hundreds part of "skill",
     * so "skill" values 12900 to 12999 belong to this technique.
     */
    public static final int TECHNIQUE_ID = 129;
    /**
     * Slot numbers are stored in PlayerSelectCurseTechnique and in the last two digits of "skill".
     * Slots 0 to 2 are the basic attacks, 3 to 8 are the moves, and 20 and 21 are the domain pair;
     * 9 to 19 have no slot and are skipped when cycling.
     */
    public static final int SELECT_LIGHT = 0;
    public static final int SELECT_HEAVY = 1;
    public static final int SELECT_COMBO = 2;
    public static final int SELECT_YUSUKE_FIST = 3;
    public static final int SELECT_IRON_HEAD = 4;
    public static final int SELECT_SPIRIT_GUN = 5;
    public static final int SELECT_LIGHT_BALL = 6;
    public static final int SELECT_SHOTGUN = 7;
    public static final int SELECT_BLACK_GUN = 8;
    public static final int SELECT_DOMAIN = 20;
    public static final int SELECT_CANCEL_DOMAIN = 21;
    /**
     * Upper bound for cycling: select wraps from above this value back to 0, and from below 0 up
     * to this value.
     */
    private static final int SELECT_MAX = SELECT_CANCEL_DOMAIN;

    /**
     * Written to the caster's "select" key before DomainExpansionCreateBarrierProcedure runs.
     */
    private static final double DOMAIN_TYPE = 44;
    /**
     * Costs passed to TechniqueDecideProcedure when a slot is chosen; the basic attacks and the
     * domain cancel cost 0.
     */
    private static final double COST_YUSUKE_FIST = 50;
    private static final double COST_IRON_HEAD = 50;
    private static final double COST_SPIRIT_GUN = 200;
    private static final double COST_LIGHT_BALL = 300;
    private static final double COST_SHOTGUN = 500;
    private static final double COST_BLACK_GUN = 1_000;
    private static final double COST_DOMAIN = 1_000;
    /**
     * Game-time ticks between soul-damage pulses while the domain is up.
     */
    private static final int DOMAIN_HIT_INTERVAL = 40;

    private static final float HEAVY_BASE_DAMAGE = 11f;
    /**
     * Fixed damage for any hit landed inside the fist window, scaled in onLivingHurt by 1 + cnt6 ×
     * 0.1.
     */
    private static final float YUSUKE_FIST_DAMAGE = 214.49998f;
    private static final float IRON_HEAD_DAMAGE = 13.5f;
    /**
     * Base damages before the charge multiplier and strengthScaledDamage are applied; a spirit gun
     * fired while m_6144_ is true uses the BIG value.
     */
    private static final float SPIRIT_GUN_DAMAGE = 20f;
    private static final float SPIRIT_GUN_BIG_DAMAGE = 24f;
    private static final float SHOTGUN_DAMAGE = 20f;
    private static final float BLACK_GUN_DAMAGE = 48f;
    /**
     * Blocks travelled per tick by the black gun and by the small spirit gun, stored as the
     * bullet's x/y/z_power.
     */
    private static final double BLACK_GUN_SPEED = 2.4D;
    private static final double BLACK_GUN_SIZE = 24.0D;
    /**
     * Block-break radii used in explodeBullet; the black gun's blast is capped at
     * BLACK_GUN_BLAST_RADIUS, and the blocks it breaks while passing through use
     * BLACK_GUN_PIERCE_RADIUS.
     */
    private static final int SPIRIT_GUN_BREAK_RADIUS = 2;
    private static final int SHOTGUN_BREAK_RADIUS = 2;
    private static final int BLACK_GUN_BLAST_RADIUS = 6;
    private static final int BLACK_GUN_PIERCE_RADIUS = 2;
    /**
     * Duration in ticks of the SOUL_DAMAGE applied both by hits and by the domain.
     */
    private static final int SOUL_LOSS_DURATION = 200;

    /**
     * Persistent-data keys on the caster: STARTED marks that a charge has been set up, and
     * HIT_UNTIL is the game time at which the fist window ends.
     */
    private static final String STARTED = "rjjk_lingwan_started";
    private static final String HIT_UNTIL = "rjjk_lingwan_hit_until";
    private static final String DASH_END = "rjjk_lingwan_dash_end";
    private static final String DASH_DONE = "rjjk_lingwan_dash_done";
    /**
     * Marks an entity as a bullet. Its value is the bullet type (1 spirit gun, 2 shotgun pellet, 3
     * black gun), and any value above 0 makes isLingwanBullet true.
     */
    public static final String BULLET_KEY = "rjjk_lingwan_bullet";
    public static final String BLACK_BULLET_NAME = "rjjk_black_lingwan";
    public static final String SMALL_BULLET_NAME = "rjjk_small_lingwan";
    public static final String SPIRIT_GUN_BULLET_NAME = "rjjk_blue_lingwan";
    /**
     * Keys holding the muzzle position, used to measure how far a bullet has flown.
     */
    private static final String BULLET_SPAWN_X = "rjjk_lingwan_bx";
    private static final String BULLET_SPAWN_Y = "rjjk_lingwan_by";
    private static final String BULLET_SPAWN_Z = "rjjk_lingwan_bz";
    private static final int LIGHT_BALL_DURATION = 600;
    /**
     * Distance from the muzzle at which a bullet detonates where it is.
     */
    private static final double BULLET_MAX_DIST = 80;

    private LingwanTechniqueHandler() {
    }

    /**
     * Returns PlayerCurseTechnique2 when SecondTechnique is set and PlayerCurseTechnique
     * otherwise. It returns -999 when the player has no variables capability, a value that matches
     * no technique id.
     */
    public static double effectiveTechnique(Player player) {
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return -999;
        return vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
    }

    public static boolean isLingwan(Player player) {
        return effectiveTechnique(player) == (double) TECHNIQUE_ID;
    }

    /**
     * Moves the selected slot for a player using this technique and reports the new slot through
     * TechniqueDecideProcedure. Returns false only when the entity is not such a player or has no
     * capability; otherwise it returns true, even when no slot was found.
     */
    public static boolean cycle(Entity entity) {
        if (!(entity instanceof Player player)) return false;
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return false;
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != (double) TECHNIQUE_ID) return false;

        // When m_6144_ is true the slot moves down instead of up.
        boolean backward = player.m_6144_();
        int select = (int) vars.PlayerSelectCurseTechnique;
        // With noChangeTechnique set, the current slot is kept and only checked again for
        // availability.
        if (!vars.noChangeTechnique) select += backward ? -1 : 1;
        // Skip over unavailable slots, wrapping around at both ends
        for (int i = 0; i < SELECT_MAX + 2; i++) {
            // SELECT_MAX + 2 = 23 passes cover all 22 values from 0 to 21 at least once. Example:
            // moving forward from 8, values 9 to 19 give null. Then 20 is chosen if the domain is
            // unlocked and not active, 21 if the domain is active, and otherwise select wraps to
            // 0, or on to 3 when quick taijutsu hides 0 to 2.
            if (select < 0) select = SELECT_MAX;
            else if (select > SELECT_MAX) select = 0;
            Slot slot = slotFor(player, select);
            if (slot != null) {
                // The slot's flags are passed in passive, physical order, which is the reverse of
                // the order the record declares them in.
                TechniqueDecideProcedure.execute(entity, slot.passive, slot.physical, slot.cost, TECHNIQUE_ID, select, slot.name);
                return true;
            }
            select += backward ? -1 : 1;
        }
        // Reached only when no value from 0 to 21 produced a slot, so nothing is sent.
        return true;
    }

    /**
     * Builds the slot for a select value, or returns null when that value is not available to this
     * entity right now. Domain (20) needs domain expansion to be unlocked and no active
     * DOMAIN_EXPANSION effect; cancel (21) is offered only while that effect is active, so at most
     * one of the two can be selected at a time.
     */
    private static Slot slotFor(LivingEntity entity, int select) {
        return switch (select) {
            case SELECT_LIGHT, SELECT_HEAVY, SELECT_COMBO -> quickTaijutsuAttackSlot(entity, select);
            case SELECT_YUSUKE_FIST -> new Slot(Component.m_237115_("jujutsu.technique.lingwan_yusuke_fist").getString(), COST_YUSUKE_FIST, true, false);
            case SELECT_IRON_HEAD -> new Slot(Component.m_237115_("jujutsu.technique.lingwan_iron_head").getString(), COST_IRON_HEAD, true, false);
            case SELECT_SPIRIT_GUN -> new Slot(Component.m_237115_("jujutsu.technique.lingwan_spirit_gun").getString(), COST_SPIRIT_GUN, false, false);
            case SELECT_LIGHT_BALL -> new Slot(Component.m_237115_("jujutsu.technique.lingwan_light_ball").getString(), COST_LIGHT_BALL, false, false);
            case SELECT_SHOTGUN -> new Slot(Component.m_237115_("jujutsu.technique.lingwan_shotgun").getString(), COST_SHOTGUN, false, false);
            case SELECT_BLACK_GUN -> new Slot(Component.m_237115_("jujutsu.technique.lingwan_black_gun").getString(), COST_BLACK_GUN, false, false);
            case SELECT_DOMAIN -> entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) || !SkillUnlockHandler.isDomainExpansionUnlocked(entity) ? null
                    : new Slot(Component.m_237115_("jujutsu.technique.lingwan_domain").getString(), COST_DOMAIN, false, false);
            case SELECT_CANCEL_DOMAIN -> entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) ? new Slot(Component.m_237115_("jujutsu.technique.cancel_domain").getString(), 0, true, true) : null;
            default -> null;
        };
    }

    /**
     * The basic attack slots 0 to 2 vanish when the quick-taijutsu game rule is on in the entity's
     * level. Otherwise their name key is attack1 to attack3 (select + 1), and they cost nothing.
     */
    private static Slot quickTaijutsuAttackSlot(LivingEntity entity, int select) {
        if (entity != null && JJKRGameRules.isQuickTaijutsu(entity.m_9236_())) return null;
        return new Slot(Component.m_237115_("jujutsu.technique.attack" + (select + 1)).getString(), 0, true, false);
    }

    /**
     * Sets this as the player's primary technique (PlayerCurseTechnique, not the second one) and
     * syncs the variables. It then runs the selection and armor-equip procedures, passing
     * ItemStack.f_41583_ for all eight stacks.
     */
    public static void selectLingwan(Player player, LevelAccessor world, double x, double y, double z) {
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.PlayerCurseTechnique = TECHNIQUE_ID;
            vars.syncPlayerVariables(player);
        });
        SelectedProcedure.execute(world, x, y, z, player);
        SelectedArmorEquipProcedure.execute(player, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_);
    }

    /**
     * Runs the selected move when the caster's "skill" names this technique. Returns true when the
     * move was handled here, and false when the level reports m_5776_, when "skill" belongs to
     * another technique, or when it names a basic attack slot.
     */
    public static boolean dispatch(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) return false;
        // "skill" encodes technique * 100 + selected slot
        double skill = entity.getPersistentData().m_128459_("skill");
        int tech = (int) Math.floor(skill / 100.0);
        // Example: skill 12905 gives tech = floor(129.05) = 129 and select = round(5.0) = 5, the
        // spirit gun. Rounding absorbs floating-point error in the remainder.
        int select = (int) Math.round(skill % 100.0);
        if (tech != TECHNIQUE_ID) return false;
        // Slots 0 to 2 are not run here; the caller handles them.
        if (select <= SELECT_COMBO) return false;
        // A locked domain is cleared at once, so the skill does not stay pending.
        if ((select == SELECT_DOMAIN) && !SkillUnlockHandler.isDomainExpansionUnlocked(entity)) {
            finish(entity);
            return true;
        }
        switch (select) {
            case SELECT_YUSUKE_FIST -> executeYusukeFist(world, x, y, z, entity);
            case SELECT_IRON_HEAD -> executeIronHead(world, entity);
            case SELECT_SPIRIT_GUN -> executeSpiritGun(world, entity);
            case SELECT_LIGHT_BALL -> executeLightBall(entity);
            case SELECT_SHOTGUN -> executeShotgun(world, entity);
            case SELECT_BLACK_GUN -> executeBlackGun(world, entity);
            case SELECT_DOMAIN -> executeDomain(world, x, y, z, entity);
            // Select values with no move here, 9 to 19 or 21, fall through and report false.
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends the current move: clears "skill", both charge counters, this handler's flags and the
     * fist window, and removes CURSED_TECHNIQUE from a living entity. Every execute method calls
     * it when its preconditions fail and when the move completes.
     */
    private static void finish(Entity entity) {
        CompoundTag d = entity.getPersistentData();
        d.m_128347_("skill", 0);
        d.m_128347_("cnt6", 0);
        d.m_128347_("cnt5", 0);
        d.m_128379_(STARTED, false);
        d.m_128379_(DASH_DONE, false);
        d.m_128356_(HIT_UNTIL, 0);
        d.m_128356_(DASH_END, 0);
        if (entity instanceof LivingEntity living) {
            living.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        }
    }

    // Returns -1 while the charge key is still held, otherwise the damage multiplier
    private static double chargeMultiplier(LivingEntity caster) {
        // Charge for the physical moves: while PRESS_Z is held, cnt6 rises by 0.125 per call and
        // caps at 5 after 40 calls. At the cap PRESS_Z is cleared, so the next call releases. The
        // multiplier is 1 + cnt6 × 0.2, so a full charge gives 2.0 and an immediate release gives
        // 1.0. A caster that is not a player never holds and releases at once.
        CompoundTag d = caster.getPersistentData();
        // The first call of a move resets cnt6, so charge left over from an earlier move does not
        // carry over.
        if (!d.m_128471_(STARTED)) {
            d.m_128379_(STARTED, true);
            d.m_128347_("cnt6", 0);
        }
        boolean holding = caster instanceof Player p && p.getPersistentData().m_128471_("PRESS_Z");
        if (holding) {
            double c = Math.min(d.m_128459_("cnt6") + 0.125, 5);
            d.m_128347_("cnt6", c);
            ChargeParticleProcedure.execute(caster.m_9236_(), caster, c >= 5 ? 10 : 0);
            if (c >= 5) {
                d.m_128379_("PRESS_Z", false);
            }
            return -1;
        }
        return 1 + d.m_128459_("cnt6") * 0.2;
    }

    // Returns -1 while the charge key is still held, otherwise the damage multiplier
    private static double techniqueChargeMultiplier(LivingEntity caster) {
        // Charge for the projectile moves: cnt5 counts held calls, and every 20th call adds 1 to
        // cnt6, which jumps to 5 on reaching 3. So 20 calls give 1.1, 40 give 1.2 and 60 give the
        // full 1 + 5 × 0.1 = 1.5. Unlike chargeMultiplier, this does not clear PRESS_Z at full
        // charge, so it keeps returning -1 until the key is released.
        CompoundTag d = caster.getPersistentData();
        if (!d.m_128471_(STARTED)) {
            d.m_128379_(STARTED, true);
            d.m_128347_("cnt5", 0);
            d.m_128347_("cnt6", 0);
        }
        boolean holding = caster instanceof Player p && p.getPersistentData().m_128471_("PRESS_Z");
        if (holding) {
            double c = d.m_128459_("cnt6");
            if (c < 5) {
                double sub = d.m_128459_("cnt5") + 1;
                if (sub >= 20) {
                    sub = 0;
                    c += 1;
                    // Jumping to 5 stops further counting through the c < 5 test and switches the
                    // particles to full-charge mode.
                    if (c >= 3) {
                        c = 5;
                    }
                    d.m_128347_("cnt6", c);
                }
                d.m_128347_("cnt5", sub);
            }
            ChargeParticleProcedure.execute(caster.m_9236_(), caster, c >= 5 ? 1 : 0);
            return -1;
        }
        return 1 + d.m_128459_("cnt6") * 0.1;
    }

    /**
     * Scales a base damage through DamageFixProcedure. The base is written to the caster's
     * "Damage" key with "attack" forced true for the call, and the "Damage" value the procedure
     * leaves is read back. The previous "attack" flag is restored, but "Damage" keeps the scaled
     * value.
     */
    private static float strengthScaledDamage(LivingEntity caster, double baseDamage) {
        CompoundTag d = caster.getPersistentData();
        d.m_128347_("Damage", baseDamage);
        boolean prevAttack = d.m_128471_("attack");
        d.m_128379_("attack", true);
        DamageFixProcedure.execute(caster);
        d.m_128379_("attack", prevAttack);
        return (float) d.m_128459_("Damage");
    }

    /**
     * Fist move: each call opens a hit window 30 ticks past the current game time and runs
     * DivergentFistProcedure. The move ends when, after that call, cnt7 reads 1 or "skill" reads
     * 0; until then "skill" stays set and each call pushes the window forward.
     */
    private static void executeYusukeFist(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(world instanceof ServerLevel) || !(entity instanceof LivingEntity caster)) {
            finish(entity);
            return;
        }

        CompoundTag d = caster.getPersistentData();
        d.m_128356_(HIT_UNTIL, caster.m_9236_().m_46467_() + 30L);
        DivergentFistProcedure.execute(world, x, y, z, entity);

        if (d.m_128459_("cnt7") == 1 || d.m_128459_("skill") == 0) {
            // Closing the window here stops onLivingHurt from overriding later hits.
            d.m_128356_(HIT_UNTIL, 0);
            finish(entity);
        }
    }

    /**
     * Iron head: waits for chargeMultiplier to release, then dashes and headbutts for
     * IRON_HEAD_DAMAGE × multiplier passed through strengthScaledDamage. At full charge that is
     * 13.5 × 2.0 = 27 before strength scaling.
     */
    private static void executeIronHead(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity caster)) {
            finish(entity);
            return;
        }

        double mult = chargeMultiplier(caster);
        // Still charging: return without finish, so "skill" and the counters survive for the next
        // call.
        if (mult < 0) return;
        dashAndHeadbutt(level, caster, strengthScaledDamage(caster, IRON_HEAD_DAMAGE * mult));
        finish(entity);
    }

    /**
     * Moves the caster up to 3 blocks along its horizontal look in 0.25-block steps (12 steps).
     * Each step ray-casts at half body height and the dash stops before the first solid block. It
     * then damages every living entity other than the caster in a box ahead of its head.
     */
    private static void dashAndHeadbutt(ServerLevel level, LivingEntity caster, float damage) {
        Vec3 look = caster.m_20154_();
        Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves no horizontal component, so the dash falls back to
        // +Z.
        if (dir.m_82556_() < 1.0E-6) dir = new Vec3(0, 0, 1);
        dir = dir.m_82541_();

        double total = 3;
        double step = 0.25;
        for (double travelled = 0; travelled < total; travelled += step) {
            Vec3 next = caster.m_20182_().m_82549_(dir.m_82490_(step));
            BlockHitResult blockHit = level.m_45547_(new ClipContext(
                    caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0),
                    next.m_82520_(0, caster.m_20206_() * 0.5, 0),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    caster));
            if (blockHit.m_6662_() != HitResult.Type.MISS) break;
            // Only X and Z change; Y and rotation are kept.
            caster.m_7678_(next.f_82479_, caster.m_20186_(), next.f_82481_, caster.m_146908_(), caster.m_146909_());
        }
        if (caster instanceof Player) caster.m_6021_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_());
        caster.f_19864_ = true;

        // Hit box: a point at 0.9 of the caster's height, one block ahead, grown by 1.2 in every
        // direction (2.4 wide) and stretched one more block along the dash direction.
        Vec3 head = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.9, 0).m_82549_(dir.m_82490_(1));
        AABB box = new AABB(head, head).m_82400_(1.2).m_82369_(dir.m_82490_(1));
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, t -> t != caster && t.m_6084_())) {
            target.f_19802_ = 0;
            target.m_6469_(MahoragaAdaptationHandler.curseDamage(caster), damage);
        }
    }

    /**
     * Spirit gun: when m_6144_ is true at release it fires the big shot (24 base, speed 0.55, size
     * 8, range 6); otherwise it fires the small one (20 base, speed 2.4, size 1, range 5). Both
     * are type 1 bullets. Example: a big shot at full charge gives 24 × 1.5 = 36 before strength
     * scaling.
     */
    private static void executeSpiritGun(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity caster)) {
            finish(entity);
            return;
        }

        double mult = techniqueChargeMultiplier(caster);
        if (mult < 0) return;
        boolean big = caster.m_6144_();
        float damage = strengthScaledDamage(caster, (big ? SPIRIT_GUN_BIG_DAMAGE : SPIRIT_GUN_DAMAGE) * mult);
        // The small shot reuses BLACK_GUN_SPEED.
        double speed = big ? 0.55 : BLACK_GUN_SPEED;
        double size = big ? 8 : 1;
        int type = 1;
        spawnBullet(level, caster, damage, speed, size, type, big ? 6 : 5);
        finish(entity);
    }

    /**
     * Light ball: after the charge, grants LING_GUANG_DAN for 600 ticks with amplifier
     * round(cnt6), capped at 5; the multiplier itself only decides when to release. Example:
     * released after 20 held calls, cnt6 is 2.5 and Math.round gives amplifier 3. Unlike the other
     * moves it does not require a ServerLevel.
     */
    private static void executeLightBall(Entity entity) {
        if (!(entity instanceof LivingEntity caster)) {
            finish(entity);
            return;
        }

        double mult = chargeMultiplier(caster);
        if (mult < 0) return;
        int amp = Math.min((int) Math.round(caster.getPersistentData().m_128459_("cnt6")), 5);
        caster.m_147215_(new MobEffectInstance(ModMobEffects.LING_GUANG_DAN.get(), LIGHT_BALL_DURATION, amp, false, true), null);
        finish(entity);
    }

    /**
     * Shotgun: fires 20 type-2 pellets (speed 1.8, size 0.6, range 3) that all share one
     * strength-scaled damage. Each direction is the look vector plus a random offset from -0.25 to
     * 0.25 on every axis, normalised again.
     */
    private static void executeShotgun(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity caster)) {
            finish(entity);
            return;
        }

        double mult = techniqueChargeMultiplier(caster);
        if (mult < 0) return;
        float bulletDamage = strengthScaledDamage(caster, SHOTGUN_DAMAGE * mult);
        Vec3 look = caster.m_20154_();
        for (int i = 0; i < 20; i++) {
            double spreadX = (level.m_213780_().m_188500_() - 0.5) * 0.5;
            double spreadY = (level.m_213780_().m_188500_() - 0.5) * 0.5;
            double spreadZ = (level.m_213780_().m_188500_() - 0.5) * 0.5;
            Vec3 dir = look.m_82520_(spreadX, spreadY, spreadZ).m_82541_();
            spawnBullet(level, caster, bulletDamage, 1.8, 0.6, 2, 3, dir);
        }
        finish(entity);
    }

    /**
     * Black gun: fires one type-3 bullet at speed 2.4, size 24 and range 9; a full charge gives 48
     * × 1.5 = 72 before strength scaling.
     */
    private static void executeBlackGun(LevelAccessor world, Entity entity) {
        if (!(world instanceof ServerLevel level) || !(entity instanceof LivingEntity caster)) {
            finish(entity);
            return;
        }

        double mult = techniqueChargeMultiplier(caster);
        if (mult < 0) return;
        float damage = strengthScaledDamage(caster, BLACK_GUN_DAMAGE * mult);
        spawnBullet(level, caster, damage, BLACK_GUN_SPEED, BLACK_GUN_SIZE, 3, 9);
        finish(entity);
    }

    /**
     * Domain: finishes at once when DOMAIN_EXPANSION is already active. Otherwise it sets "select"
     * to 44 and runs DomainExpansionCreateBarrierProcedure on each call. When that leaves "skill"
     * at 0, cnt3 is reset and the move finishes; otherwise "skill" stays set for the next call.
     */
    private static void executeDomain(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(world instanceof ServerLevel) || !(entity instanceof LivingEntity caster)) {
            finish(entity);
            return;
        }

        CompoundTag d = entity.getPersistentData();
        if (caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            finish(entity);
            return;
        }
        d.m_128347_("select", DOMAIN_TYPE);
        DomainExpansionCreateBarrierProcedure.execute(world, x, y, z, entity);
        if (d.m_128459_("skill") == 0) {
            d.m_128347_("cnt3", 0);
            finish(entity);
        }
    }

    /**
     * Gives SOUL_DAMAGE for 200 ticks to living entities around a Lingwan player's domain, every
     * 40 ticks. The test uses the level's game time modulo 40, so all such domains pulse on the
     * same ticks.
     */
    private static void applyDomainSoulLoss(LivingEntity caster) {
        if (!(caster instanceof Player player) || !isLingwan(player) || !caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        if (!(caster.m_9236_() instanceof ServerLevel level) || level.m_46467_() % DOMAIN_HIT_INTERVAL != 0L) return;

        double cx = caster.getPersistentData().m_128459_("x_pos_doma");
        double cy = caster.getPersistentData().m_128459_("y_pos_doma");
        double cz = caster.getPersistentData().m_128459_("z_pos_doma");
        // Domain coordinates that are all zero are treated as unset, and the caster's position is
        // used instead.
        if (cx == 0 && cy == 0 && cz == 0) {
            cx = caster.m_20185_();
            cy = caster.m_20186_();
            cz = caster.m_20189_();
        }

        // The radius is the map's DomainExpansionRadius, but at least 8. The search box is a cube,
        // so its corners reach radius × √3 from the centre.
        double radius = Math.max(8, JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius);
        Vec3 center = new Vec3(cx, cy, cz);
        AABB box = new AABB(center, center).m_82400_(radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, e -> e != caster && e.m_6084_())) {
            // Players for which m_7500_ or m_5833_ is true are skipped, as are targets with their
            // own domain or a SIMPLE_DOMAIN.
            if (target instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            if (target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                    || target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) continue;
            target.m_147215_(new MobEffectInstance(ModMobEffects.SOUL_DAMAGE.get(), SOUL_LOSS_DURATION, 0, false, true), caster);
        }
    }

    /**
     * Fires along the caster's look vector.
     */
    private static void spawnBullet(ServerLevel level, LivingEntity caster, float damage, double speed, double size, int type, double range) {
        spawnBullet(level, caster, damage, speed, size, type, range, caster.m_20154_());
    }

    /**
     * Spawns one bullet: an ENERGY_BALL_WHITE entity one block ahead of the caster at 0.9 of its
     * height, turned the way the caster faces. All flight data goes into the ball's persistent
     * data, which tickBullet and explodeBullet read; if the spawn call returns null, the shot is
     * dropped without effect.
     */
    private static void spawnBullet(ServerLevel level, LivingEntity caster, float damage, double speed, double size, int type, double range, Vec3 direction) {
        // A zero-length direction falls back to +Z, so normalising never divides by zero.
        Vec3 dir = direction.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : direction.m_82541_();
        Vec3 muzzle = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.9, 0).m_82549_(dir.m_82490_(1));
        EntityType<?> ballType = JujutsucraftModEntities.ENERGY_BALL_WHITE.get();
        Entity ball = ballType.m_262451_(level, null, null, BlockPos.m_274561_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_), MobSpawnType.MOB_SUMMONED, false, false);
        if (ball == null) return;

        ball.m_7678_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, caster.m_146908_(), caster.m_146909_());
        ball.m_146922_(caster.m_146908_());
        ball.m_146926_(caster.m_146909_());
        // Head and body rotation fields are copied as well, and the SIZE attribute base is set
        // when the entity has that attribute.
        if (ball instanceof LivingEntity le) {
            le.f_20885_ = caster.m_146908_();
            le.f_20883_ = caster.m_146908_();
            le.f_20886_ = caster.m_146908_();
            le.f_20884_ = caster.m_146908_();
            var sizeAttr = le.m_21051_(JujutsucraftModAttributes.SIZE.get());
            if (sizeAttr != null) sizeAttr.m_22100_(size);
        }
        // tickBullet moves the ball itself each tick by its stored power.
        if (ball instanceof Mob mob) mob.m_21557_(true);
        ball.m_20242_(true);
        SetRangedAmmoProcedure.execute(caster, ball);

        // Sets the name and hides the name tag by type; any other type keeps its default name.
        if (type == 3) {
            ball.m_6593_(Component.m_237113_(BLACK_BULLET_NAME));
            ball.m_20340_(false);
        } else if (type == 2) {
            ball.m_6593_(Component.m_237113_(SMALL_BULLET_NAME));
            ball.m_20340_(false);
        } else if (type == 1) {
            ball.m_6593_(Component.m_237113_(SPIRIT_GUN_BULLET_NAME));
            ball.m_20340_(false);
        }

        CompoundTag d = ball.getPersistentData();
        // x/y/z_power hold the per-tick movement, direction times speed, for example 2.4 blocks
        // per tick for the black gun. Knockback is 1.5 for type 3 and 0.4 otherwise.
        d.m_128347_(BULLET_KEY, type);
        d.m_128347_("Damage", damage);
        d.m_128347_("Range", range);
        d.m_128347_("knockback", type == 3 ? 1.5 : 0.4);
        d.m_128347_("x_power", dir.f_82479_ * speed);
        d.m_128347_("y_power", dir.f_82480_ * speed);
        d.m_128347_("z_power", dir.f_82481_ * speed);
        d.m_128347_(BULLET_SPAWN_X, muzzle.f_82479_);
        d.m_128347_(BULLET_SPAWN_Y, muzzle.f_82480_);
        d.m_128347_(BULLET_SPAWN_Z, muzzle.f_82481_);
        level.m_7967_(ball);
    }

    /**
     * Moves a bullet one step per call, ray-casting from its position to position plus power. A
     * block hit detonates the bullet there, except that a type-3 bullet meeting a breakable block
     * breaks a radius-2 sphere with drops and keeps flying. It then looks for the first living
     * target that is not the owner, is not friendly under JujutsuEntityCompat and passes
     * LogicAttackProcedure, and detonates on it.
     */
    public static void tickBullet(LevelAccessor world, Entity ball) {
        if (ball == null || ball.m_213877_() || !(world instanceof ServerLevel level)) return;
        CompoundTag d = ball.getPersistentData();
        int type = (int) Math.round(d.m_128459_(BULLET_KEY));
        // Entities without BULLET_KEY read 0 and are ignored.
        if (type <= 0) return;

        double px = d.m_128459_("x_power");
        double py = d.m_128459_("y_power");
        double pz = d.m_128459_("z_power");
        Vec3 from = ball.m_20182_();
        Vec3 to = from.m_82520_(px, py, pz);
        BlockHitResult blockHit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ball));
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            // The black bullet bores through breakable blocks instead of detonating
            if (type == 3 && isBreakableBlock(level, blockHit.m_82425_())) {
                breakBlocksNormally(level, blockHit.m_82450_(), BLACK_GUN_PIERCE_RADIUS);
            } else {
                explodeBullet(level, ball, blockHit.m_82450_(), type);
                return;
            }
        }
        // Moved with m_6027_ straight to the end of the ray, after the block check.
        ball.m_6027_(to.f_82479_, to.f_82480_, to.f_82481_);

        Entity owner = resolveOwner(level, d.m_128461_("OWNER_UUID"));
        // Search box: the ball's bounding box grown by Range × 0.25, with a floor of 0.6. For
        // example 2.25 for the black gun (range 9), 1.25 for the small spirit gun and 0.75 for
        // pellets (range 3).
        AABB box = ball.m_20191_().m_82400_(Math.max(0.6, d.m_128459_("Range") * 0.25));
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, t -> t != ball && t.m_6084_() && t != owner)) {
            if ((owner instanceof LivingEntity livingOwner && JujutsuEntityCompat.isCursedSpiritManipulationFriendly(livingOwner, target))
                    || !LogicAttackProcedure.execute(level, ball, target)) {
                continue;
            }
            // The black bullet deals its Damage directly to the target before the blast, so that
            // target is hit twice; the other types hit only through the blast.
            if (type == 3) {
                DamageSource directSource = owner instanceof LivingEntity livingOwner
                        ? MahoragaAdaptationHandler.curseDamage(livingOwner)
                        : ball.m_269291_().m_269264_();
                target.f_19802_ = 0;
                target.m_6469_(directSource, (float) d.m_128459_("Damage"));
            }
            // Only the first eligible target triggers the blast, which is centred on that target
            // at half its height.
            explodeBullet(level, ball, target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), type);
            return;
        }

        // Trail particles: 4 purple per tick for type 3, and 1 white otherwise.
        level.m_8767_(type == 3 ? JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get() : JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), ball.m_20185_(), ball.m_20186_(), ball.m_20189_(), type == 3 ? 4 : 1, 0.1, 0.1, 0.1, 0);

        double sx = d.m_128459_(BULLET_SPAWN_X);
        double sy = d.m_128459_(BULLET_SPAWN_Y);
        double sz = d.m_128459_(BULLET_SPAWN_Z);
        double dist = Math.sqrt(Math.pow(ball.m_20185_() - sx, 2) + Math.pow(ball.m_20186_() - sy, 2) + Math.pow(ball.m_20189_() - sz, 2));
        // Example: at 2.4 blocks per tick, a black bullet passes 80 blocks after 34 ticks (81.6)
        // and detonates where it is.
        if (dist >= BULLET_MAX_DIST) {
            explodeBullet(level, ball, ball.m_20182_(), type);
        }
    }

    /**
     * Detonates a bullet at a point. Every living entity in a cube of half-size Range (at least 2)
     * takes the full stored Damage, skipping the ball, its owner and friendly targets; there is no
     * falloff with distance. Then blocks are broken and the ball is removed with m_146870_.
     */
    private static void explodeBullet(ServerLevel level, Entity ball, Vec3 at, int type) {
        CompoundTag d = ball.getPersistentData();
        double damage = d.m_128459_("Damage");
        double range = Math.max(d.m_128459_("Range"), 2);
        Entity owner = resolveOwner(level, d.m_128461_("OWNER_UUID"));
        level.m_8767_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(type == 3 ? JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get() : JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(), at.f_82479_, at.f_82480_, at.f_82481_, 20, range * 0.3, range * 0.3, range * 0.3, 0.1);

        // Damage is credited to the owner through curseDamage when the owner resolves to a living
        // entity; otherwise the source comes from the ball's own damage sources.
        DamageSource source = owner instanceof LivingEntity livingOwner
                ? MahoragaAdaptationHandler.curseDamage(livingOwner)
                : ball.m_269291_().m_269264_();
        AABB box = new AABB(at, at).m_82400_(range);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, t -> t != ball && t.m_6084_() && t != owner)) {
            if (owner instanceof LivingEntity livingOwner && JujutsuEntityCompat.isCursedSpiritManipulationFriendly(livingOwner, target)) continue;
            target.f_19802_ = 0;
            target.m_6469_(source, (float) damage);
        }
        // Example: the black gun's range 9 gives min(ceil(9), 6) = 6; pellets and the spirit gun
        // break a radius of 2.
        int breakRadius = switch (type) {
            case 3 -> Math.min((int) Math.ceil(range), BLACK_GUN_BLAST_RADIUS);
            case 2 -> SHOTGUN_BREAK_RADIUS;
            default -> SPIRIT_GUN_BREAK_RADIUS;
        };
        if (breakRadius > 0) {
            // Only the black gun's blocks drop items; the others are removed without drops.
            if (type == 3) {
                breakBlocksNormally(level, at, breakRadius);
            } else {
                breakBlocks(level, at, breakRadius);
            }
        }
        ball.m_146870_();
    }

    // Removes blocks in a sphere without drops
    private static void breakBlocks(ServerLevel level, Vec3 center, int radius) {
        // Covers offsets where dx² + dy² + dz² ≤ radius², so radius 2 gives 33 positions. Unloaded
        // positions, air and blocks with a negative m_60800_ value are left alone; the rest are
        // set to the default state of Blocks.f_50016_ with update flag 2.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cx = Mth.m_14107_(center.f_82479_);
        int cy = Mth.m_14107_(center.f_82480_);
        int cz = Mth.m_14107_(center.f_82481_);
        double r2 = radius * (double) radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz > r2) continue;
                    pos.m_122178_(cx + dx, cy + dy, cz + dz);
                    if (!level.m_46749_(pos)) continue;
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    if (state.m_60800_(level, pos) < 0) continue;
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    // Destroys blocks in a sphere, dropping their items
    private static void breakBlocksNormally(ServerLevel level, Vec3 center, int radius) {
        // Same sphere and skip rules as breakBlocks; only the removal call differs.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cx = Mth.m_14107_(center.f_82479_);
        int cy = Mth.m_14107_(center.f_82480_);
        int cz = Mth.m_14107_(center.f_82481_);
        double r2 = radius * (double) radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz > r2) continue;
                    pos.m_122178_(cx + dx, cy + dy, cz + dz);
                    if (!level.m_46749_(pos)) continue;
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    if (state.m_60800_(level, pos) < 0) continue;
                    level.m_46961_(pos, true);
                }
            }
        }
    }

    /**
     * Uses the same air and negative-m_60800_ tests as the break loops.
     */
    private static boolean isBreakableBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        return state.m_60800_(level, pos) >= 0;
    }

    /**
     * A missing or empty OWNER_UUID gives null; damage then uses the ball as its source, and no
     * target is excluded as the owner.
     */
    private static Entity resolveOwner(ServerLevel level, String uuid) {
        if (uuid == null || uuid.isEmpty()) return null;
        return GetEntityFromUUIDProcedure.execute(level, uuid);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Runs for each living entity whose level does not report m_5776_: moves Lingwan bullets,
        // keeps SOUL_PERCEPTION on Lingwan players, pulses domain soul loss, clears stale charge
        // state and draws light-ball particles.
        LivingEntity living = event.getEntity();
        if (living.m_9236_().m_5776_()) return;
        if (isLingwanBullet(living)) tickBullet(living.m_9236_(), living);
        if (living instanceof Player player && isLingwan(player)) {
            MobEffectInstance sp = player.m_21124_(ModMobEffects.SOUL_PERCEPTION.get());
            // Reapplied when the effect is missing or its duration is not -1, so it stays at
            // duration -1.
            if (sp == null || sp.m_19557_() != -1) {
                player.m_147215_(new MobEffectInstance(ModMobEffects.SOUL_PERCEPTION.get(), -1, 0, false, false, true), null);
            }
        }
        applyDomainSoulLoss(living);
        CompoundTag d = living.getPersistentData();
        if (d.m_128471_(STARTED)) {
            double skill = d.m_128459_("skill");
            // Reset charge state once the active skill is no longer one of this technique's
            if (skill < 12900 || skill >= 13000) {
                d.m_128379_(STARTED, false);
                d.m_128347_("cnt6", 0);
                d.m_128347_("cnt5", 0);
                d.m_128356_(HIT_UNTIL, 0);
                d.m_128379_(DASH_DONE, false);
                d.m_128356_(DASH_END, 0);
            }
        }
        // Every third tick (f_19797_ % 3) while LING_GUANG_DAN is active, green particles appear
        // on both sides at 0.62 of the height, offset sideways by 0.6 of the width along look ×
        // up.
        if (living.m_21023_(ModMobEffects.LING_GUANG_DAN.get()) && living.m_9236_() instanceof ServerLevel level && living.f_19797_ % 3 == 0) {
            Vec3 look = living.m_20154_();
            Vec3 side = look.m_82537_(new Vec3(0, 1, 0));
            // Looking straight up or down makes the cross product zero, so +X is used instead.
            if (side.m_82556_() < 1.0E-6) side = new Vec3(1, 0, 0);
            side = side.m_82541_().m_82490_(living.m_20205_() * 0.6);
            double handY = living.m_20186_() + living.m_20206_() * 0.62;
            for (int sign = -1; sign <= 1; sign += 2) {
                level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get(),
                        living.m_20185_() + side.f_82479_ * sign, handY, living.m_20189_() + side.f_82481_ * sign,
                        2, 0.05, 0.05, 0.05, 0);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Adjusts damage a living attacker deals to another entity, in this order: the fist-window
        // override, then the LING_GUANG_DAN bonus, then SOUL_DAMAGE on the victim.
        if (event.getEntity().m_9236_().m_5776_()) return;
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof LivingEntity attackerLiving) || attackerLiving == event.getEntity()) return;
        long until = attackerLiving.getPersistentData().m_128454_(HIT_UNTIL);
        // Hits landed during the fist window deal the fixed fist damage
        if (until > attackerLiving.m_9236_().m_46467_()) {
            // Example: cnt6 is first clamped to 0–5; cnt6 0 gives 214.49998, and cnt6 5 gives
            // 214.49998 × 1.5 ≈ 321.75. This replaces the amount for any hit inside the window.
            double cnt6 = Math.min(Math.max(attackerLiving.getPersistentData().m_128459_("cnt6"), 0), 5);
            event.setAmount((float) (YUSUKE_FIST_DAMAGE * (1 + cnt6 * 0.1)));
        }
        // Applies only when the attacker is also the direct source (m_7640_), so bullets and other
        // indirect hits get no bonus. Because it comes after the override, a fist hit at cnt6 0
        // becomes about 235.95.
        if (attackerLiving.m_21023_(ModMobEffects.LING_GUANG_DAN.get())
                && event.getSource().m_7640_() == attackerLiving) {
            event.setAmount(event.getAmount() * 1.1f);
        }
        // Every hit by a YusukeEntity or a Lingwan player inflicts 200 ticks of SOUL_DAMAGE.
        if (event.getEntity() != attackerLiving && isLingwanProfession(attackerLiving)) {
            event.getEntity().m_147215_(new MobEffectInstance(ModMobEffects.SOUL_DAMAGE.get(), SOUL_LOSS_DURATION, 0, false, true), attackerLiving);
        }
    }

    /**
     * True for any YusukeEntity and for players whose effective technique is 129.
     */
    public static boolean isLingwanProfession(LivingEntity entity) {
        if (entity instanceof YusukeEntity) return true;
        return entity instanceof Player player && isLingwan(player);
    }

    public static boolean isLingwanBullet(Entity entity) {
        return entity != null && entity.getPersistentData().m_128459_(BULLET_KEY) > 0;
    }

    /**
     * Menu entry for a slot: display name, cost, and the physical and passive flags passed to
     * TechniqueDecideProcedure.
     */
    private record Slot(String name, double cost, boolean physical, boolean passive) {}
}
