/*
 * Runs a cursed technique numbered 38 for players and the boss entity: it steps that technique's
 * wheel slots, runs three custom skills read from the entity's persistent "skill" value, and keeps
 * up a "sky boundary" buff. A persistent flag turns the boundary on, and each living tick turns
 * that flag into a buff whose level climbs toward a cap set by Strength. While the buff is
 * present, the attack handler cancels and reflects or turns back incoming hits, and the hurt
 * handler raises the holder's own direct hits by 5%. Many exemptions walk owner chains, through
 * projectile owners and then "OWNER_UUID" lookups, and let certain attackers through.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.UroTakakoKingEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.Optional;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.item.InvertedSpearOfHeavenItem;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.mcreator.jujutsucrafts.item.CompleteInspoteSpearOfHeavenItem;
import net.mcreator.jujutsucrafts.procedures.SkillProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Uro Takako King RJJK technique wheel + custom skills.
 * Skills: 3805 sky boundary toggle · 3811 空间撕裂 · 3812 终世天震（蓄力）.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class UroTakakoKingHandler {

    /**
     * The skill ids are doubles because they are compared with the double read from the persistent
     * "skill" entry; dispatch handles the first three, and the boss AI in onLivingTick queues the
     * leap and shatter ids.
     */
    public static final double SKY_SKILL = 3805;
    public static final double LEAP_SKILL = 3811;
    public static final double SHATTER_SKILL = 3812;
    public static final double URO10_SKILL = 3810;

    /**
     * handleWheel compares this id with the active technique slot, and isUroTechnique with either
     * slot.
     */
    private static final double URO_TECHNIQUE = 38;
    /**
     * The boundary flag is read every tick by onLivingTick, set back to true every tick for the
     * boss and copied to the new player on death respawn by onPlayerClone.
     */
    private static final String ACTIVE_KEY = "rjjk_sky_boundary_active";
    /**
     * The stored boundary level climbs by one per active tick up to the cap computed in
     * onLivingTick; ensureBuff turns it into the effect amplifier (level minus one).
     */
    private static final String SKY_LEVEL_KEY = "rjjk_sky_boundary_level";
    /**
     * Boss skill cooldown in ticks; it only counts down on ticks where the boss has a live target
     * and no skill pending.
     */
    private static final String NPC_SKILL_CD = "rjjk_uro_king_skill_cd";
    /**
     * Game time of the holder's last crack; beginCrack compares it so that at most one crack
     * spawns per holder per tick.
     */
    private static final String CRACK_TICK_KEY = "rjjk_uro_crack_tick";
    /**
     * Number of ticks the skill key has been held; every branch of dispatch except the held branch
     * removes it, so no charge carries over to a later cast.
     */
    private static final String CHARGE_KEY = "rjjk_uro_charge";

    /**
     * Strength is 1 + charge / max, so full charge doubles it; for example, releasing the leap
     * after 20 of 40 ticks gives 1.5.
     */
    private static final int LEAP_MAX_CHARGE = 40;    // ~2s @ 20tps
    private static final int SHATTER_MAX_CHARGE = 60; // ~3s @ 20tps

    /**
     * In reflectIncoming, entity types with the first tag count as reflectable ranged attacks
     * unless they also carry the no-move tag.
     */
    private static final TagKey<EntityType<?>> RANGED_AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));
    private static final TagKey<EntityType<?>> RANGED_AMMO_NO_MOVE = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo_no_move"));
    private static final TagKey<EntityType<?>> CAN_USE_DOMAIN_AMPLIFICATION = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("jujutsucraft", "can_use_domain_amplification"));
    /**
     * isCutWorldAttack lets any damage of this type pass the boundary.
     */
    private static final ResourceKey<DamageType> VOID_SLASH =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    new ResourceLocation("realistic_jujutsu_kaisen", "void_slash"));

    /**
     * SLOTS, COSTS and NAMES are parallel arrays indexed through indexOf; for example, slot 11
     * gives index 2, cost 500 and the space leap name.
     */
    private static final double[] SLOTS = {5, 10, 11, 12, 20};
    private static final double[] COSTS = {0, 300, 500, 800, 1250};
    private static final String[] NAMES = {"jujutsu.technique.rjjk_sky_boundary", "jujutsu.technique.uro10",
            "jujutsu.technique.rjjk_space_leap", "jujutsu.technique.rjjk_sky_shatter", "jujutsu.technique.uro20"};

    /**
     * isInfinityBypassPlayer requires this advancement to be done before a player with technique 1
     * bypasses the boundary.
     */
    private static final ResourceLocation CUT_WORLD_ADVANCEMENT =
            new ResourceLocation("jujutsucraft", "skill_dismantle_cut_the_world");

    private UroTakakoKingHandler() {}

    // ---------------- wheel ----------------

    public static boolean handleWheel(Player player, JujutsucraftModVariables.PlayerVariables vars) {
        // Returns false, leaving the wheel change unhandled here, unless the player is a
        // ServerPlayer with variables, the master unlock, and technique 38 in the slot chosen by
        // SecondTechnique; true means a slot was set.
        if (!(player instanceof ServerPlayer) || vars == null) return false;
        if (!SkillUnlockHandler.isMyOwnMasterUnlocked(player)) return false;
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != URO_TECHNIQUE) return false;

        double cur = vars.PlayerSelectCurseTechnique;
        // When technique changes are locked, the wheel does not move; slots 5, 11 and 12 are set
        // again in place, and any other current slot returns false.
        if (!vars.noChangeTechnique) {
            double target = nextUroSlot(cur, player.m_6144_());
            if (target < 0) return false;
            // Targets 0 to 2 are the generic basic attacks and carry no cost; 5 and above go
            // through the cost table.
            if (target <= 2) return setBasicSlot(player, tech, target);
            return setSlot(player, tech, target);
        }
        if (cur == 5 || cur == 11 || cur == 12) return setSlot(player, tech, cur);
        return false;
    }

    /**
     * Without sneaking the ring runs 2→5→10→11→12→20→0, and sneaking walks it backward (0→20,
     * 5→2). Slots off the ring, and steps such as 0 forward or 2 backward, return -1, so
     * handleWheel declines them.
     */
    private static double nextUroSlot(double cur, boolean sneak) {
        if (!sneak) {
            if (cur == 2) return 5;
            if (cur == 5) return 10;
            if (cur == 10) return 11;
            if (cur == 11) return 12;
            if (cur == 12) return 20;
            if (cur == 20) return 0;
        } else {
            if (cur == 0) return 20;
            if (cur == 5) return 2;
            if (cur == 10) return 5;
            if (cur == 11) return 10;
            if (cur == 12) return 11;
            if (cur == 20) return 12;
        }
        return -1;
    }

    private static boolean setBasicSlot(Player player, double tech, double slot) {
        if (slot < 0 || slot > 2) return false;
        // The basic name is built from slot + 1; for example, slot 0 gives the key
        // "jujutsu.technique.attack1".
        String name = Component.m_237115_("jujutsu.technique.attack" + Math.round(slot + 1)).getString();
        TechniqueDecideProcedure.execute(player, false, true, 0d, tech, slot, name);
        return true;
    }

    /**
     * Unlike handleWheel this accepts technique 38 in either slot, whatever SecondTechnique says,
     * so onLivingTick keeps the boundary while the player switches between the two techniques.
     */
    private static boolean isUroTechnique(Player player) {
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return false;
        return vars.PlayerCurseTechnique == URO_TECHNIQUE || vars.PlayerCurseTechnique2 == URO_TECHNIQUE;
    }

    private static boolean setSlot(Player player, double tech, double slot) {
        int idx = indexOf(slot);
        if (idx < 0) return false;
        // The second argument is true only for slot 5, the sky boundary entry; the cost and
        // translated name come from the parallel arrays.
        TechniqueDecideProcedure.execute(player, slot == 5, false, COSTS[idx], tech, slot,
                Component.m_237115_(NAMES[idx]).getString());
        return true;
    }

    private static int indexOf(double slot) {
        // Exact double equality works here because all slot values are whole numbers.
        for (int i = 0; i < SLOTS.length; i++) if (SLOTS[i] == slot) return i;
        return -1;
    }

    // ---------------- extended skill dispatch (3805 / 3811 / 3812) ----------------

    /**
     * Returns true when the skill was a URO King RJJK skill and was handled here.
     */
    public static boolean dispatch(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Non-living casters are not handled here. Skill 3805 toggles the boundary, 3811 and 3812
        // charge and then fire, and every handled path ends in reset.
        if (!(entity instanceof LivingEntity caster)) return false;
        double skill = entity.getPersistentData().m_128459_("skill");
        // A skill outside this handler also drops any stored charge, so switching skills
        // mid-charge starts the next 3811 or 3812 cast from zero.
        if (skill != SKY_SKILL && skill != LEAP_SKILL && skill != SHATTER_SKILL) {
            entity.getPersistentData().m_128473_(CHARGE_KEY);
            return false;
        }
        // A player without the unlock still has the skill reset and returns true, so the cast ends
        // without effect instead of going to other handlers.
        boolean allowed = isSkillAllowed(caster);

        if (skill == SKY_SKILL) {
            entity.getPersistentData().m_128473_(CHARGE_KEY);
            if (allowed) toggleSkyBoundary(caster);
            reset(caster);
            return true;
        }

        // charging skills 3811 / 3812
        if (skill != LEAP_SKILL && skill != SHATTER_SKILL) {
            reset(caster);
            return true;
        }
        if (!allowed) {
            reset(caster);
            return true;
        }

        int maxCharge = skill == LEAP_SKILL ? LEAP_MAX_CHARGE : SHATTER_MAX_CHARGE;
        CompoundTag pd = caster.getPersistentData();
        int charge = pd.m_128451_(CHARGE_KEY);

        // While PRESS_Z is set, each call adds one charge and returns without reset, so "skill"
        // stays set and later calls keep charging. The first call without PRESS_Z fires; the boss
        // never sets it and so always fires at charge 0 with multiplier 1.0.
        if (pd.m_128471_("PRESS_Z")) {
            // held: keep charging
            if (charge < maxCharge) charge++;
            pd.m_128405_(CHARGE_KEY, charge);
            showCharge(caster, charge, maxCharge);
            return true;
        }

        // released: fire with strength scaled by charge
        pd.m_128473_(CHARGE_KEY);
        // Charge is capped at maxCharge, so the multiplier ranges from 1.0 to 2.0; for example,
        // shatter released at 30 of 60 gives 1.5.
        float mult = 1.0f + (float) charge / maxCharge;
        if (skill == LEAP_SKILL) spaceLeap(caster, mult);
        else skyShatter(caster, mult);
        reset(caster);
        return true;
    }

    /**
     * The particle type switches once charge reaches the maximum, showing that more holding adds
     * nothing.
     */
    private static void showCharge(LivingEntity caster, int charge, int maxCharge) {
        SkillProcedure.charge(caster, 0, true);
        if (caster.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(charge >= maxCharge ? ParticleTypes.f_123808_ : ParticleTypes.f_123797_,
                    caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.5, caster.m_20189_(),
                    6, 0.6D, 0.6D, 0.6D, 0.05D);
        }
    }

    /** Players need their own master unlock to use these skills; non-players always pass. */
    public static boolean isSkillAllowed(LivingEntity entity) {
        // Non-players, such as the boss, skip the unlock check entirely.
        if (!(entity instanceof Player)) return true;
        return SkillUnlockHandler.isMyOwnMasterUnlocked(entity);
    }

    /**
     * Setting "skill" to 0 is what lets the boss AI in onLivingTick queue its next skill; removing
     * the cursed technique effect ends the cast.
     */
    private static void reset(LivingEntity entity) {
        entity.getPersistentData().m_128347_("skill", 0.0D);
        entity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }

    // ---------------- sky boundary ----------------

    public static boolean isSkyBoundaryActive(LivingEntity entity) {
        return entity != null && entity.getPersistentData().m_128471_(ACTIVE_KEY);
    }

    public static void toggleSkyBoundary(LivingEntity entity) {
        // Turning the boundary on restarts the level at 1 and applies the level-1 buff at once,
        // without waiting for the next tick.
        boolean now = !entity.getPersistentData().m_128471_(ACTIVE_KEY);
        entity.getPersistentData().m_128379_(ACTIVE_KEY, now);
        if (now) {
            entity.getPersistentData().m_128405_(SKY_LEVEL_KEY, 1);
            ensureBuff(entity, 1);
        } else {
            // Turning it off only removes the buff; the stored level stays, but onLivingTick
            // resets any out-of-range level when the boundary comes back.
            entity.m_21195_(ModMobEffects.SKY_BOUNDARY.get());
        }
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237113_("§5空之境界: " + (now ? "§a开启" : "§7关闭")), true);
        }
    }

    private static void clearSkyBoundary(LivingEntity entity) {
        // Unlike toggleSkyBoundary this clears the flag silently and sends no status message.
        entity.getPersistentData().m_128379_(ACTIVE_KEY, false);
        entity.m_21195_(ModMobEffects.SKY_BOUNDARY.get());
    }

    private static void ensureBuff(LivingEntity entity, int level) {
        // Amplifier is level minus one, floored at 0; for example, level 3 gives amplifier 2.
        int amplifier = Math.max(0, level - 1);
        MobEffectInstance current = entity.m_21124_(ModMobEffects.SKY_BOUNDARY.get());
        // The effect is applied again only if it is missing, not infinite (duration -1) or at a
        // different amplifier, so calling this every tick does not re-add an unchanged effect.
        if (current == null || current.m_19557_() != -1 || current.m_19564_() != amplifier) {
            entity.m_147215_(new MobEffectInstance(ModMobEffects.SKY_BOUNDARY.get(), -1, amplifier, false, false, true), null);
        }
    }

    private static int skyLevel(LivingEntity entity) {
        MobEffectInstance buff = entity.m_21124_(ModMobEffects.SKY_BOUNDARY.get());
        // Takes the larger of the buff level and the stored level; for example, a buff at
        // amplifier 1 counts as level 2.
        int fromBuff = buff == null ? 0 : buff.m_19564_() + 1;
        return Math.max(fromBuff, entity.getPersistentData().m_128451_(SKY_LEVEL_KEY));
    }

    /** domain amplification level, or 0 when the entity has none */
    private static int domainAmpLevel(LivingEntity entity) {
        if (entity == null) return 0;
        MobEffectInstance amp = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
        // Amplifier 0 counts as level 1, so any domain amplification effect returns at least 1.
        return amp == null ? 0 : amp.m_19564_() + 1;
    }

    // ---------------- LivingTick ----------------

    @SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Only the server side runs the boundary logic; the ServerLevel checks further down rely
        // on this.
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();

        boolean isUroKing = entity instanceof UroTakakoKingEntity;
        if (isUroKing) {
            // The boss gets this attribute forced to 150 whenever its base value differs.
            AttributeInstance follow = entity.m_21051_(Attributes.f_22277_);
            if (follow != null && follow.m_22115_() != 150.0) follow.m_22100_(150.0);
        }
        // The boss always has the flag set again, so switching its boundary off lasts at most
        // until its next tick.
        if (isUroKing && !entity.getPersistentData().m_128471_(ACTIVE_KEY)) {
            entity.getPersistentData().m_128379_(ACTIVE_KEY, true);
        }

        // The gates run in order: no flag removes the buff; a player without technique 38 loses
        // the flag for good; meltdown or standing in another's domain only removes the buff for
        // this tick and keeps the flag, so the boundary comes back once the condition ends.
        if (!isSkyBoundaryActive(entity)) {
            entity.m_21195_(ModMobEffects.SKY_BOUNDARY.get());
            return;
        }
        if (entity instanceof Player player && !isUroTechnique(player)) {
            clearSkyBoundary(entity);
            return;
        }
        if (hasMeltdown(entity)) {
            entity.m_21195_(ModMobEffects.SKY_BOUNDARY.get());
            return;
        }
        if (isInsideOthersDomain(entity)) {
            entity.m_21195_(ModMobEffects.SKY_BOUNDARY.get());
            return;
        }

        MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
        // The cap is the Strength level + 2, at least 2; for example, no Strength gives 2, and
        // Strength amplifier 1 (level 2) gives 4.
        int maxLevel = Math.max(2, (strength == null ? 0 : strength.m_19564_() + 1) + 2);
        int level = entity.getPersistentData().m_128451_(SKY_LEVEL_KEY);
        // An out-of-range stored level restarts at 1 and is then raised by one in the same tick;
        // for example, stored 4 with a cap that fell to 2 becomes 1 and then 2.
        if (level < 1 || level > maxLevel) level = 1;
        if (level < maxLevel) level++;
        entity.getPersistentData().m_128405_(SKY_LEVEL_KEY, level);
        ensureBuff(entity, level);

        // Ranged entities near the holder are turned back every tick the buff is active, not only
        // when they hit.
        reflectIncoming(entity);

        if (isUroKing && entity instanceof Mob mob) {
            LivingEntity target = mob.m_5448_();
            if (target != null && target.m_6084_() && entity.getPersistentData().m_128459_("skill") == 0) {
                int cd = entity.getPersistentData().m_128451_(NPC_SKILL_CD);
                if (cd > 0) {
                    entity.getPersistentData().m_128405_(NPC_SKILL_CD, cd - 1);
                } else {
                    // An even tick count picks the leap and an odd one the shatter. The 60-tick
                    // cursed technique effect marks the cast, and dispatch later clears "skill"
                    // through reset, which lets the 120-tick cooldown run again.
                    boolean leap = entity.f_19797_ % 2 == 0;
                    entity.getPersistentData().m_128347_("skill", leap ? LEAP_SKILL : SHATTER_SKILL);
                    entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 60, 0, false, false));
                    entity.getPersistentData().m_128405_(NPC_SKILL_CD, 120);
                }
            }
        }
    }

	// ---------------- incoming attack intercept ----------------

	/**
	 * Black hole chains, heaven spear wielders, cut-the-world attacks, void slash hits and
	 * bypass attackers pass through; heaven spears also clear the sky boundary.
	 * Attackers with domain amplification drop the boundary to level 1 and hit normally.
	 * Otherwise projectiles are betrayed back and melee damage is reflected to the attacker.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		// HIGHEST priority lets this handler cancel hits before other listeners of the attack
		// event see them.
		if (event.getEntity().m_9236_().f_46443_) return;
		LivingEntity victim = event.getEntity();
		// The check is on the buff, not the flag, so hits land normally on ticks where
		// onLivingTick removed the buff for meltdown or a domain.
		if (!victim.m_21023_(ModMobEffects.SKY_BOUNDARY.get())) return;
		// Each exemption returns without cancelling, so the hit lands: black hole chains first,
		// then heaven spears, cut-the-world damage, the void slash bypass flag and the bypass
		// attackers.
		if (isBlackHoleChain(event.getSource().m_7640_())
				|| isBlackHoleChain(event.getSource().m_7639_())) return;
		// A heaven spear clears the flag as well as the buff, so a player's boundary stays off
		// until toggled again; the boss re-enables its own on its next tick.
		if (isHeavenSpearAttacker(event.getSource())) {
			clearSkyBoundary(victim);
			return;
		}
		// Checked after the spear, so a spear wielder's cut-the-world hit still clears the
		// boundary.
		if (isCutWorldAttack(event.getSource())) return;

			// Void Slash bypass flag set → pass damage through
			if (victim.getPersistentData().m_128471_("rjjk_void_slash_bypass")) return;

		// Covers bypass entities anywhere in the attacker's owner chain, up to five links from the
		// source entity.
		if (isSkyBoundaryBypassAttacker(event.getSource())) return;

		// The attacker is the source entity if it is living, otherwise the living owner of a
		// direct projectile, otherwise the direct entity if it is living.
		LivingEntity domainAttacker = resolveAttacker(event.getSource());
		int attackerAmp = domainAmpLevel(domainAttacker);

		// attacker has domain amplification → fall to level 1 and let the hit through
		if (domainAttacker != null && domainAttacker != victim && attackerAmp > 0) {
			// The boundary drops to level 1 and the onLivingTick climb starts again, but this hit
			// is not cancelled.
			victim.getPersistentData().m_128405_("rjjk_sky_boundary_level", 1);
			ensureBuff(victim, 1);
			return;
		}

		// Attackers already adapted to the boundary hit normally, and their hit is not counted
		// toward adaptation.
		if (domainAttacker != null && domainAttacker != victim
				&& SkyBoundaryAdaptationHandler.isSkyBoundaryAdapted(domainAttacker)) return;

		// record hit → adaptation progress
		SkyBoundaryAdaptationHandler.noteSkyBoundaryAttack(domainAttacker);

		// Read after the adaptation note, so every hit that reaches the reflect stage counts
		// toward the attacker's adaptation.
		Entity direct = event.getSource().m_7640_();
		Entity sourceEntity = event.getSource().m_7639_();

		// attacker also has sky boundary active → cancel the hit
		LivingEntity mutualReflectAttacker = resolveAttacker(event.getSource());
		// Two boundary holders cancel each other's hits outright, with no reflection and no crack.
		if (mutualReflectAttacker != null && mutualReflectAttacker != victim
				&& mutualReflectAttacker.m_21023_(ModMobEffects.SKY_BOUNDARY.get())) {
			event.setCanceled(true);
			return;
		}

		// if projectile → betray it
        if (direct instanceof Projectile projectile) {
            // A projectile with no living owner, or one owned by the victim, falls through to the
            // return without being cancelled, so it hits.
            Entity owner = projectile.m_19749_();
            if (owner instanceof LivingEntity attacker && attacker != victim) {
                // The cancel comes before betray, so the projectile is sent back and does no
                // damage here.
                event.setCanceled(true);
                betray(victim, projectile, attacker);
                spawnDefenseCrack(victim, attacker, levelOf(victim));
            }
            return;
        }
        // if melee → cancel and reflect 100% damage back to the attacker
        if (sourceEntity instanceof LivingEntity attacker && attacker != victim && direct instanceof LivingEntity) {
            // Melee needs a living direct entity; hits from non-projectile, non-living carriers
            // fall through and land.
            event.setCanceled(true);
            // The attacker's invulnerability timer is reset so that the reflected hit on the next
            // line is not absorbed as a repeat hit.
            attacker.f_19802_ = 0;
            spawnDefenseCrack(victim, attacker, levelOf(victim));
            // The reflected amount equals the incoming amount, sourced from the victim, so the
            // attacker takes the full hit.
            attacker.m_6469_(victim.m_269291_().m_269374_(victim), event.getAmount());
            if (victim.m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123797_, victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.6,
                        victim.m_20189_(), 20, 0.6D, 0.6D, 0.6D, 0.2D);
            }
        }
    }

    /**
     * The crack appears at the attacker's mid-height, or at the victim if no attacker was given; a
     * null level or a crack already spawned this tick skips it.
     */
    private static void spawnDefenseCrack(LivingEntity victim, LivingEntity attacker, ServerLevel level) {
        if (level == null || !beginCrack(victim)) return;
        LivingEntity at = attacker != null ? attacker : victim;
        UroCrackHelper.spawnCrack(level, victim, at.m_20185_(), at.m_20186_() + at.m_20206_() * 0.5,
                at.m_20189_(), false);
    }

    private static ServerLevel levelOf(LivingEntity entity) {
        return entity.m_9236_() instanceof ServerLevel sl ? sl : null;
    }

    /** one crack per holder per tick */
    private static boolean beginCrack(LivingEntity holder) {
        // Storing the game time makes a second call in the same tick return false, however many
        // hits arrive.
        long tick = holder.m_9236_().m_46467_();
        if (holder.getPersistentData().m_128454_(CRACK_TICK_KEY) == tick) return false;
        holder.getPersistentData().m_128356_(CRACK_TICK_KEY, tick);
        return true;
    }

    /**
     * The projectile is flagged as betrayed, given the victim as owner both in data and in the
     * projectile, and aimed at the attacker's eye at no less than 0.6 speed; for example, a
     * 0.3-speed arrow comes back at 0.6.
     */
    private static void betray(LivingEntity victim, Projectile projectile, LivingEntity attacker) {
        CompoundTag data = projectile.getPersistentData();
        data.m_128379_("betrayal", true);
        data.m_128359_("OWNER_UUID", victim.m_20149_());
        projectile.m_5602_(victim);
        double speed = Math.max(projectile.m_20184_().m_82553_(), 0.6D);
        Vec3 dir = attacker.m_146892_().m_82546_(projectile.m_20182_());
        // A projectile already at the attacker's eye would normalise a zero vector, so its motion
        // is left unchanged.
        if (dir.m_82556_() > 1.0E-6D) projectile.m_20256_(dir.m_82541_().m_82490_(speed));
        // This flag makes the game send the new motion out instead of waiting for the next routine
        // update.
        projectile.f_19864_ = true;
        if (victim.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123797_, victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.6,
                    victim.m_20189_(), 20, 0.6D, 0.6D, 0.6D, 0.2D);
        }
    }

    /**
     * Only entities within 2 blocks of the holder's box are checked. All of them are sent toward
     * the same target, the nearest non-friendly living entity within 64 blocks.
     */
    private static void reflectIncoming(LivingEntity holder) {
        if (!(holder.m_9236_() instanceof ServerLevel level)) return;
        double radius = 2.0D;
        AABB box = holder.m_20191_().m_82400_(radius);
        LivingEntity enemy = nearestEnemy(holder, 64.0D);
        String uuid = holder.m_20149_();
        for (Entity e : level.m_6249_(holder, box, en -> en != holder && en.m_6084_())) {
            boolean ranged = e.m_6095_().m_204039_(RANGED_AMMO) || e instanceof Projectile;
            if (!ranged || e.m_6095_().m_204039_(RANGED_AMMO_NO_MOVE) || isBypassEntity(e)) continue;
            // The size test compares width² + height with eight times the holder's; for example, a
            // 0.6×1.8 holder allows up to 17.28, so a 3×3 entity (12) is turned back and a 4-wide,
            // 2-tall one (18) is not.
            if (e.m_20205_() * e.m_20205_() + e.m_20206_() > (holder.m_20205_() * holder.m_20205_() + holder.m_20206_()) * 8.0F) continue;
            // Projectiles the holder owns or already marked with its UUID are skipped, so a
            // betrayed projectile is not sent back again on later ticks.
            if (e instanceof Projectile proj && proj.m_19749_() == holder) continue;
            if (uuid.equals(e.getPersistentData().m_128461_("OWNER_UUID"))) continue;
            LivingEntity rangedOwner = rangedOwner(e);
            int rangedAmp = domainAmpLevel(rangedOwner);
            // Ranged attacks from owners with domain amplification or from bypass owners go on
            // untouched.
            if (rangedOwner != null && rangedOwner != holder && rangedAmp > 0) continue;
            if (rangedOwner != null && rangedOwner != holder && isBypassEntity(rangedOwner)) continue;
            if (isAdaptedAttacker(e, holder)) continue;
            if (isCutWorldEntity(e)) continue;
            betrayTo(holder, e, enemy);
        }
    }

    /**
     * Sets "Stop" to false and fixes the speed at 3 toward the enemy's eye, or toward a point 12
     * blocks along the holder's look when no enemy is near.
     */
    private static void betrayTo(LivingEntity holder, Entity e, LivingEntity enemy) {
        CompoundTag data = e.getPersistentData();
        data.m_128379_("betrayal", true);
        data.m_128359_("OWNER_UUID", holder.m_20149_());
        data.m_128379_("Stop", false);
        if (e instanceof Projectile proj) proj.m_5602_(holder);
        Vec3 aim = enemy != null ? enemy.m_146892_()
                : holder.m_146892_().m_82549_(holder.m_20252_(1.0F).m_82490_(12.0D));
        Vec3 dir = aim.m_82546_(e.m_20182_());
        if (dir.m_82556_() > 1.0E-6D) {
            Vec3 unit = dir.m_82541_();
            Vec3 motion = unit.m_82490_(3.0D);
            e.m_20256_(motion);
            // Yaw and pitch come from the unit direction; for example, motion along +x (1,0,0)
            // gives yaw atan2(0,1) - 90 = -90 and pitch 0.
            e.m_146922_((float) (Math.toDegrees(Math.atan2(unit.f_82481_, unit.f_82479_)) - 90.0D));
            e.m_146926_((float) -Math.toDegrees(Math.asin(unit.f_82480_)));
            if (e instanceof LivingEntity living) living.m_5616_(e.m_146908_());
            // The motion is also stored as x/y/z_power in the entity's data alongside the velocity
            // set above.
            data.m_128347_("x_power", motion.f_82479_);
            data.m_128347_("y_power", motion.f_82480_);
            data.m_128347_("z_power", motion.f_82481_);
        }
        e.f_19864_ = true;
        if (holder.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123797_, e.m_20185_(), e.m_20186_() + 0.4, e.m_20189_(), 10, 0.3D, 0.3D, 0.3D, 0.1D);
        }
    }

    /**
     * Distances are compared squared against range², and the <= test means a later entity at an
     * equal distance replaces an earlier one.
     */
    private static LivingEntity nearestEnemy(LivingEntity holder, double range) {
        LivingEntity best = null;
        double bestSqr = range * range;
        for (LivingEntity e : holder.m_9236_().m_6443_(LivingEntity.class, holder.m_20191_().m_82400_(range),
                other -> other != holder && other.m_6084_() && !isFriendly(holder, other))) {
            double d = holder.m_20280_(e);
            if (d <= bestSqr) {
                bestSqr = d;
                best = e;
            }
        }
        return best;
    }

    private static LivingEntity rangedOwner(Entity e) {
        if (e instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity owner) return owner;
        return null;
    }

    /**
     * Walks up to six links: a projectile moves to its owner entity; otherwise the "OWNER_UUID"
     * string is resolved. The walk stops with false on an empty UUID, an owner that cannot be
     * found, or an owner pointing to itself; the holder is never counted as adapted.
     */
    private static boolean isAdaptedAttacker(Entity entity, LivingEntity holder) {
        Entity cur = entity;
        for (int i = 0; i < 6 && cur != null; i++) {
            if (cur != holder && cur instanceof LivingEntity living
                    && SkyBoundaryAdaptationHandler.isSkyBoundaryAdapted(living)) return true;
            if (cur instanceof Projectile proj) {
                Entity projOwner = proj.m_19749_();
                if (projOwner != null && projOwner != cur) {
                    cur = projOwner;
                    continue;
                }
            }

            String ownerUuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) return false;
            Entity owner = GetEntityFromUUIDProcedure.execute(cur.m_9236_(), ownerUuid);
            if (owner == null || owner == cur) return false;
            cur = owner;
        }
        return false;
    }

    /**
     * Direct and source entities are tested first. The walk then starts from the source (or
     * direct) entity and only follows projectile owners that are living; other entities fall back
     * to the "OWNER_UUID" lookup, for up to five links.
     */
    private static boolean isSkyBoundaryBypassAttacker(DamageSource source) {
        if (source == null) return false;
        if (isBypassEntity(source.m_7640_()) || isBypassEntity(source.m_7639_())) return true;

        Entity cur = source.m_7639_();
        if (cur == null) cur = source.m_7640_();
        for (int i = 0; i < 5 && cur != null; i++) {
            if (isBypassEntity(cur)) return true;
            if (cur instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity projOwner) {
                cur = projOwner;
                continue;
            }

            String ownerUuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) return false;
            Entity owner = GetEntityFromUUIDProcedure.execute(cur.m_9236_(), ownerUuid);
            if (owner == null || owner == cur) return false;
            cur = owner;
        }
        return false;
    }

    /**
     * Void slash damage, cut-the-world sources and anything whose owner chain leads to a
     * cut-the-world slash or an active Wushen sword/blast window pass the sky boundary.
     */
    private static boolean isCutWorldAttack(DamageSource source) {
        if (source == null) return false;
        // Any one of these passes: the void slash damage type, the boss handler's cut-the-world
        // source test, or a cut-the-world owner chain from the source or direct entity.
        return source.m_276093_(VOID_SLASH)
                || BossAttributeHandler.isCutWorldSource(source)
                || isCutWorldEntity(source.m_7639_())
                || isCutWorldEntity(source.m_7640_());
    }

    private static boolean isCutWorldEntity(Entity entity) {
        Entity cur = entity;
        // Same chain walk as isAdaptedAttacker but up to eight links; any link that is a perfect
        // cut-the-world slash or has an active Wushen sword or ultimate blast window passes.
        for (int i = 0; i < 8 && cur != null; i++) {
            if (BossAttributeHandler.isSukunaPerfectCutWorldSlash(cur)
                    || WushenTechniqueHandler.hasActiveSwordWindow(cur)
                    || WushenTechniqueHandler.hasActiveUltimateBlastWindow(cur)) return true;
            if (cur instanceof Projectile proj) {
                Entity projOwner = proj.m_19749_();
                if (projOwner != null && projOwner != cur) { cur = projOwner; continue; }
            }
            String ownerUuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) return false;
            Entity owner = GetEntityFromUUIDProcedure.execute(cur.m_9236_(), ownerUuid);
            if (owner == null || owner == cur) return false;
            cur = owner;
        }
        return false;
    }

    private static boolean isBypassEntity(Entity entity) {
        // Sukuna/Gojo entities always bypass
        if (entity instanceof SukunaGojoEntity) return true;
        // black hole entities and black hole shot carriers
        if (entity != null) {
            // Any entity type whose registry path contains "black_hole" bypasses, as does any
            // entity carrying the shot carrier flag.
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            if (key != null && key.m_135815_().contains("black_hole")) return true;
            if (entity.getPersistentData().m_128471_("rjjk_bh_shot_carrier")) return true;
        }
        // Players bypass if they are bipolar powered or qualify in isInfinityBypassPlayer.
        return entity instanceof Player player
                && (BipolarStoneHandler.isBipolarPowered(player) || isInfinityBypassPlayer(player));
    }

    /** walk source entity + owner chain looking for a black hole entity */
    private static boolean isBlackHoleChain(Entity entity) {
        // Runs before every other check in onLivingAttack, so a black hole anywhere within eight
        // owner links lets the hit through without touching the boundary.
        Entity cur = entity;
        for (int i = 0; i < 8 && cur != null; i++) {
            if (isBlackHoleEntity(cur)) return true;
            if (cur instanceof Projectile proj && proj.m_19749_() != null && proj.m_19749_() != cur) {
                cur = proj.m_19749_();
                continue;
            }
            String ownerUuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) return false;
            Entity owner = GetEntityFromUUIDProcedure.execute(cur.m_9236_(), ownerUuid);
            if (owner == null || owner == cur) return false;
            cur = owner;
        }
        return false;
    }

    private static boolean isBlackHoleEntity(Entity entity) {
        if (entity == null) return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key != null && key.m_135815_().contains("black_hole");
    }

    private static boolean isInfinityBypassPlayer(Player p) {
        if (!(p instanceof ServerPlayer sp)) return false;
        if (!TechniqueExpansionHandler.isEnabled(p)) return false;
        // Single-element arrays let the capability lambda set flags that the code after it reads.
        boolean[] sukuna = {false};
        boolean[] nanami = {false};
        p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> {
                    double[] technique = {vars.PlayerCurseTechnique, vars.PlayerCurseTechnique2};
                    for (double t : technique) {
                        if (t == 1D) sukuna[0] = true;
                        else if (t == 13D) nanami[0] = true;
                    }
                });
        // Technique 13 in either slot bypasses on its own; technique 1 also needs the
        // cut-the-world advancement completed, and a missing server or advancement counts as no
        // bypass.
        if (nanami[0]) return true;
        MinecraftServer server = sp.m_20194_();
        if (server == null) return false;
        Advancement adv = server.m_129889_().m_136041_(CUT_WORLD_ADVANCEMENT);
        return sukuna[0] && adv != null && sp.m_8960_().m_135996_(adv).m_8193_();
    }

    /**
     * Unlike the chain walks this resolves at most one level, through a direct projectile's living
     * owner only.
     */
    private static LivingEntity resolveAttacker(DamageSource source) {
        if (source == null) return null;
        Entity e = source.m_7639_();
        if (e instanceof LivingEntity living) return living;
        e = source.m_7640_();
        if (e instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity owner) return owner;
        return e instanceof LivingEntity directLiving ? directLiving : null;
    }

	// ---------------- outgoing damage amplification ----------------

	/**
	 * 空之境界持有者的直接攻击伤害 ×1.05，并在目标身上生成裂痕（每 tick 一次）。
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		// LOWEST priority means the 5% increase applies to the amount left after other listeners
		// have changed it; for example, 20 becomes 21.
		if (event.getEntity().m_9236_().f_46443_) return;
		if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
		if (attacker == event.getEntity()) return;
		if (!attacker.m_21023_(ModMobEffects.SKY_BOUNDARY.get())) return;

		Entity direct = event.getSource().m_7640_();
		// Only hits dealt directly by the holder count; a direct entity that is a projectile or
		// any other carrier skips the bonus and the crack.
		if (direct != null && direct != attacker) return;

		// While the flag is set, any hurt event from this attacker raised during spawnCrack
		// returns here, so it gets no second increase or crack; the finally block clears the flag
		// even if spawning throws.
		if (attacker.getPersistentData().m_128471_("rjjk_uro_attack_inflight")) return;

		// 伤害 ×1.05
		event.setAmount(event.getAmount() * 1.05F);

		if (attacker.m_9236_() instanceof ServerLevel level && beginCrack(attacker)) {
			LivingEntity victim = event.getEntity();
			attacker.getPersistentData().m_128379_("rjjk_uro_attack_inflight", true);
			try {
				// 裂痕效果
				UroCrackHelper.spawnCrack(level, attacker,
						victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.4,
						victim.m_20189_(), false);
			} finally {
				attacker.getPersistentData().m_128379_("rjjk_uro_attack_inflight", false);
			}
		}
	}

    // ---------------- 3811 空间撕裂 ----------------

    private static void spaceLeap(LivingEntity caster, float chargeMult) {
        // Casts a 512-block ray from the eye. Living entities are hit using boxes widened by 0.35
        // and the nearest is kept, then it is compared with the first solid block the ray meets.
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20252_(1.0F).m_82541_();
        double maxDist = 512.0D;
        Vec3 end = eye.m_82549_(look.m_82490_(maxDist));

        // entity hit along the ray
        LivingEntity target = null;
        double best = maxDist;
        // The search box is the caster's box stretched along the whole ray, so every entity the
        // ray can touch is a candidate.
        AABB search = caster.m_20191_().m_82369_(look.m_82490_(maxDist)).m_82400_(1.0D);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, search, other -> other != caster && other.m_6084_())) {
            Optional<Vec3> hit = e.m_20191_().m_82400_(0.35D).m_82371_(eye, end);
            if (hit.isPresent()) {
                double d = eye.m_82554_(hit.get());
                if (d < best) { best = d; target = e; }
            }
        }
        BlockHitResult blockHit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        double blockDist = blockHit.m_6662_() == HitResult.Type.MISS ? maxDist
                : eye.m_82554_(blockHit.m_82450_());

        Vec3 dest;
        Vec3 attackAt;
        // An entity wins ties with the block; the caster stops 1.5 blocks short of it, clamped at
        // the eye. For example, a target 10 blocks out puts the caster at 8.5 blocks along the
        // look.
        if (target != null && best <= blockDist) {
            dest = eye.m_82549_(look.m_82490_(Math.max(best - 1.5D, 0.0D)));
            attackAt = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        } else {
            Vec3 hitLoc = blockHit.m_6662_() == HitResult.Type.MISS ? end : blockHit.m_82450_();
            // stop one block short of the impact point
            dest = hitLoc.m_82546_(look.m_82490_(1.0D));
            attackAt = hitLoc;
        }

        caster.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        // Fall distance is cleared so the teleport does not turn earlier falling into fall damage.
        caster.f_19789_ = 0.0F;
        level.m_6263_(null, dest.f_82479_, dest.f_82480_, dest.f_82481_,
                SoundEvents.f_11757_, SoundSource.PLAYERS, 1.2F, 1.0F);
        level.m_8767_(ParticleTypes.f_123789_, dest.f_82479_, dest.f_82480_ + 1.0, dest.f_82481_,
                40, 0.4D, 0.8D, 0.4D, 0.3D);

        // Crack strength is 1.4 times the charge multiplier, from 1.4 uncharged up to 2.8 at full
        // charge.
        UroCrackHelper.spawnCrack(level, caster, attackAt.f_82479_, attackAt.f_82480_, attackAt.f_82481_,
                false, 1.4f * chargeMult);
    }

    // ---------------- 3812 终世天震 ----------------

    private static void skyShatter(LivingEntity caster, float chargeMult) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        // 地震音效
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 3.0F, 0.8F);
        // 地面崩裂粒子
        level.m_8767_(ParticleTypes.f_123812_, caster.m_20185_(), caster.m_20186_() + 0.5, caster.m_20189_(),
                4, 2.0D, 0.5D, 2.0D, 0.0D);
        // 碎裂中心：身体中部再往上一格
        double crackX = caster.m_20185_();
        // The centre is one block above mid-body; for example, a 1.8-tall caster at y 64 gives
        // 65.9.
        double crackY = caster.m_20186_() + caster.m_20206_() * 0.5 + 1.0;
        double crackZ = caster.m_20189_();
        // 破块范围与强度
        CompoundTag data = caster.getPersistentData();
        // These three values are written onto the caster's persistent data just before the destroy
        // procedure, which is given the caster.
        data.m_128347_("BlockRange", 8.0D);
        data.m_128347_("BlockDamage", 100.0D);
        data.m_128347_("knockback", 3.0D);
        BlockDestroyAllDirectionProcedure.execute(level, crackX, crackY, crackZ, caster);
        // Unlike the leap, this crack passes true for its flag and uses the bare charge multiplier
        // as strength.
        UroCrackHelper.spawnCrack(level, caster, crackX, crackY, crackZ, true, chargeMult);
    }

    // ---------------- helpers ----------------

	private static boolean isFriendly(LivingEntity a, LivingEntity b) {
		// A shared non-zero "friend_num" makes two entities friends; 0 never matches, and
		// otherwise the entity's own alliance check decides.
		double fa = a.getPersistentData().m_128459_("friend_num");
		double fb = b.getPersistentData().m_128459_("friend_num");
		if (fa != 0 && fa == fb) return true;
		return a.m_7307_(b);
	}

	private static boolean hasMeltdown(LivingEntity entity) {
        // Either effect alone is enough for onLivingTick to drop the buff for that tick.
        return entity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
    }

	/**
	 * An entity that has its own domain expansion effect is never counted as inside another's.
	 */
	private static boolean isInsideOthersDomain(LivingEntity victim) {
		if (!(victim.m_9236_() instanceof ServerLevel level)) return false;
		if (victim.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return false;
		double radius = JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
		// A map radius of zero or less falls back to 22; the 6-block margin then gives 28, checked
		// as 784 squared.
		if (radius <= 0) radius = 22.0D;
		double radiusSqr = (radius + 6.0D) * (radius + 6.0D);
		// Only living, non-friendly entities with domain expansion inside both the box and the
		// squared distance count.
		return !level.m_6443_(LivingEntity.class, victim.m_20191_().m_82400_(radius + 6.0D),
				e -> e != victim && e.m_6084_()
						&& e.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
						&& !isFriendly(victim, e)
						&& e.m_20280_(victim) <= radiusSqr)
				.isEmpty();
	}

    /**
     * Uses the source entity if it is living, otherwise the direct entity, and checks both hands
     * for either heaven spear item.
     */
    private static boolean isHeavenSpearAttacker(DamageSource source) {
        if (source == null) return false;
        Entity e = source.m_7639_();
        if (!(e instanceof LivingEntity)) e = source.m_7640_();
        if (e instanceof LivingEntity attacker) {
            return holdsHeavenSpear(attacker.m_21205_()) || holdsHeavenSpear(attacker.m_21206_());
        }
        return false;
    }

    private static boolean holdsHeavenSpear(ItemStack stack) {
        return stack.m_41720_() instanceof InvertedSpearOfHeavenItem
                || stack.m_41720_() instanceof CompleteInspoteSpearOfHeavenItem;
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only death respawns copy the flag, and only when it was true; the stored level is not
        // copied, so the first tick after respawn starts the climb again from 1.
        if (!event.isWasDeath()) return;
        if (event.getOriginal().getPersistentData().m_128471_(ACTIVE_KEY)) {
            event.getEntity().getPersistentData().m_128379_(ACTIVE_KEY, true);
        }
    }
}
