/*
 * Drives a boss mob's server-side behaviour through two Forge event hooks plus one public hook for
 * the entity's post-AI tick. The tick hook boosts stats once, finds a target, fires the
 * alternating special strikes, then starts a cursed technique by writing a skill id into the mob's
 * "skill" NBT. The hurt hook cancels self-inflicted damage, counts total hits to unlock the
 * specials, and keeps per-attacker-type counters that heal the mob at milestones and then cancel
 * further hits of that kind. All state lives in the mob's persistent data, except one static tool
 * list shared by every instance.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.PsychicKevinEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.item.CurseReverseSwordItem;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModSounds;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Psychic Kevin behaviour:
 * <ul>
 *   <li>HP 1200, Armor 30, Toughness 4, Strength 60, Regeneration 3</li>
 *   <li>Six Eyes + Infinity; wears the Cursed Spirit Armoury chestplate and the Mahoraga Wheel,
 *       all other armour slots are cleared</li>
 *   <li>Main hand holds a random Cursed Tool ({@code cursed_tool_grade0..4}) that
 *       changes every 5 seconds</li>
 *   <li>Adaptation: tracks each distinct attacker type; at 25/50/75/100% of the counter
 *       heals half his max health. Melee requires {@value #MELEE_TARGET} hits, technique
 *       {@value #CURSE_TARGET}. Once reached, damage of that kind from that attacker type
 *       is cancelled. Counters persist on Kevin via persistent data.</li>
 *   <li>Casts Blue Fist when its effect is missing, otherwise a random skill from the pool.</li>
 *   <li>Self-damage guard: damage from Kevin himself or his own summons is cancelled.</li>
 *   <li>After {@value #TOTAL_HITS_TO_UNLOCK} hits taken, alternates Void Slash and True Furnace strikes.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class PsychicKevinHandler {

    /**
     * Written as base attribute values once, on the first server tick, by applyStats; nothing here
     * re-applies them later.
     */
    private static final double KEVIN_MAX_HEALTH = 1200.0D;
    private static final double KEVIN_ARMOR = 30.0D;
    private static final double KEVIN_ARMOR_TOUGHNESS = 4.0D;
    private static final int KEVIN_STRENGTH_AMPLIFIER = 59;     // vanilla STRENGTH lvl 60
    private static final int KEVIN_REGENERATION_AMPLIFIER = 2;  // vanilla REGEN lvl 3
    /**
     * Persistent flag so the one-time boost, equipment set-up and first tool pick run on the first
     * server tick only and survive save/load.
     */
    private static final String KEY_BOOSTED = "rjjk_kevin_boosted";

    // Cursed tool rotation
    private static final long TOOL_SWITCH_TICKS = 100L; // 5s
    /**
     * Game-time tick at which the next main-hand swap is due; an absent key reads as 0, so the
     * first check is always due.
     */
    private static final String KEY_TOOL_SWITCH_AT = "rjjk_kevin_tool_switch";
    /**
     * Tags checked both when building the random pool and when deciding whether the held item
     * already counts as a cursed tool.
     */
    private static final List<TagKey<Item>> CURSED_TOOL_TAGS = List.of(
            TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("jujutsucraft", "cursed_tool_grade0")),
            TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("jujutsucraft", "cursed_tool_grade1")),
            TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("jujutsucraft", "cursed_tool_grade2")),
            TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("jujutsucraft", "cursed_tool_grade3")),
            TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("jujutsucraft", "cursed_tool_grade4"))
    );
    /**
     * Filled lazily on first use and then reused for every mob of this kind in every level, never
     * rebuilt.
     */
    private static List<Item> cursedToolPoolCache = null;

    // Skill scheduling
    private static final long CAST_COOLDOWN_TICKS = 120L; // 6 s
    /**
     * Game-time tick before which no new technique may start; set before each cast so a cast that
     * fails still waits the full cooldown.
     */
    private static final String KEY_CAST_CD = "rjjk_kevin_cast_cd_until";

    /**
     * Values are written verbatim into the "skill" NBT; the pool also contains the Blue Fist id,
     * so a random pick can repeat it.
     */
    private static final double[] SKILL_POOL = {
            206.0D,
            207.0D,
            208.0D,
            215.0D,
            106.0D,
            1606.0D,
            1619.0D,
            7115.0D
    };
    /**
     * Cast on its own whenever the Blue Fist effect is absent, ahead of any random pick.
     */
    private static final double SKILL_BLUE_FIST = 208.0D;

    // Adaptation thresholds (split per-counter: melee vs curse)
    private static final int MELEE_TARGET = 50;
    /**
     * Per attacker type, technique hits adapt after far fewer hits than melee hits.
     */
    private static final int CURSE_TARGET = 10;
    private static final int TOTAL_HITS_TO_UNLOCK = 20; // special attacks unlock after this many total hits
    /**
     * Milestones as a fraction of the target count, rounded up: with CURSE_TARGET 10 they fall at
     * hits 3, 5, 8 and 10; with MELEE_TARGET 50 at 13, 25, 38 and 50.
     */
    private static final int[] THRESHOLD_PERCENTS = {25, 50, 75, 100};
    /**
     * Compound keyed by entity-type id; each child holds "name", the "melee" and "curse" counts,
     * and bitmasks "thm" and "thc" of the milestones already paid out.
     */
    private static final String KEY_ADAPT = "rjjk_kevin_adapt";

    // Special-attack scheduling
    private static final String KEY_TOTAL_HITS = "rjjk_kevin_total_hits";
    private static final String KEY_VOID_TRUE = "rjjk_kevin_void_true"; // unlock flag
    private static final String KEY_VOID_NEXT = "rjjk_kevin_void_next"; // toggle flag
    /**
     * Game-time tick before which neither special strike may fire again.
     */
    private static final String KEY_SPECIAL_CD = "rjjk_kevin_special_cd";
    private static final long SPECIAL_CD_TICKS = 100L; // 5 s shared between specials
    private static final float SPECIAL_VOID_DAMAGE = 300.0F;
    /**
     * Share of the target's max health dealt by True Furnace; a 20-health target takes 6.
     */
    private static final float SPECIAL_TRUE_FRACTION = 0.3F;

    /**
     * Resolved against the level's registry at hit time; if the damage type is not registered,
     * customSource falls back to a built-in source.
     */
    private static final ResourceKey<DamageType> VOID_SLASH = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("realistic_jujutsu_kaisen", "void_slash"));
    private static final ResourceKey<DamageType> TRUE_FURNACE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("realistic_jujutsu_kaisen", "true_furnace"));

    // Range (in blocks) within which the nearest player is auto-acquired as target
    private static final double ENGAGEMENT_RANGE = 32.0;

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private PsychicKevinHandler() {
    }

    // ──────────────────────────── Tick ────────────────────────────

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Only this mob type is handled; every other living entity returns at once.
        if (!(event.getEntity() instanceof PsychicKevinEntity kevin)) return;
        // Persistent data and equipment are changed only on the server side; client ticks stop
        // here.
        if (kevin.m_9236_().f_46443_) return;

        CompoundTag entityData = kevin.getPersistentData();
        // Set before the set-up runs, so even if a later step does nothing the block never
        // repeats.
        if (!entityData.m_128471_(KEY_BOOSTED)) {
            entityData.m_128379_(KEY_BOOSTED, true);
            applyStats(kevin);
            clearKevinEquipment(kevin);
            ensureCursedToolInMainhand(kevin);
        }

        long now = kevin.m_9236_().m_46467_();
        // Nothing below runs without a live target, so an idle mob neither casts nor fires
        // specials.
        LivingEntity target = ensureTarget(kevin);
        if (target == null || !target.m_6084_()) return;

        // Specials are checked before the technique locks below, so they still fire while the mob
        // is unstable, cancelled or mid-technique.
        if (entityData.m_128471_(KEY_VOID_TRUE) && now >= entityData.m_128454_(KEY_SPECIAL_CD)) {
            entityData.m_128356_(KEY_SPECIAL_CD, now + SPECIAL_CD_TICKS);
            // The toggle defaults to false, so the first special is a Void Slash, then True
            // Furnace, alternating every 100 ticks.
            boolean nextVoid = !entityData.m_128471_(KEY_VOID_NEXT);
            entityData.m_128379_(KEY_VOID_NEXT, nextVoid);
            if (nextVoid) {
                castVoidStrike(kevin, target);
            } else {
                castTrueStrike(kevin, target);
            }
        }

        // While either disrupting effect is active no technique may start, and Blue Fist is
        // stripped so it is recast once the effect ends.
        if (kevin.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || kevin.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) {
            if (kevin.m_21023_(ModMobEffects.BLUE_FIST.get())) {
                kevin.m_21195_(ModMobEffects.BLUE_FIST.get());
            }
            return;
        }
        // A technique is still running; the next cast waits for that effect to be gone.
        if (kevin.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            return;
        }

        double currentSkill = entityData.m_128459_("skill");
        // A non-zero skill id means the previous technique has not cleared its id yet.
        if (currentSkill != 0.0D) return;

        if (now < entityData.m_128454_(KEY_CAST_CD)) return;

        // Keeping Blue Fist up takes priority: whenever its effect is missing, that is the only
        // thing cast this tick.
        if (!kevin.m_21023_(ModMobEffects.BLUE_FIST.get())) {
            entityData.m_128356_(KEY_CAST_CD, now + CAST_COOLDOWN_TICKS);
            castSkill(kevin, SKILL_BLUE_FIST);
            return;
        }

        entityData.m_128356_(KEY_CAST_CD, now + CAST_COOLDOWN_TICKS);
        // Uniform pick over all eight ids using the level's random source.
        int idx = kevin.m_9236_().f_46441_.m_188503_(SKILL_POOL.length);
        castSkill(kevin, SKILL_POOL[idx]);
    }

    /** Returns the current target, or auto-acquires the nearest player within engagement range. */
    private static LivingEntity ensureTarget(PsychicKevinEntity kevin) {
        // An existing live target is kept as is; the player scan below runs only when there is
        // none.
        LivingEntity t = kevin.m_5448_();
        if (t != null && t.m_6084_()) {
            // If farther than 16 blocks and not already pathing, move toward the target
            if (kevin.m_9236_() instanceof net.minecraft.server.level.ServerLevel) {
                double dist = kevin.m_20280_(t);
                // Squared distance, so 256 means 16 blocks; a new path starts only when navigation
                // is idle, so an active path is not reset each tick.
                if (dist > 256.0 && kevin.m_21573_().m_26571_()) {
                    kevin.m_21573_().m_5624_(t, 1.2);
                }
            }
            return t;
        }
        // Find nearest player within engagement range
        if (kevin.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            LivingEntity nearest = null;
            // Compared against squared distances: 32 blocks gives 1024, so only players strictly
            // closer than 32 blocks qualify.
            double bestDist = ENGAGEMENT_RANGE * ENGAGEMENT_RANGE;
            for (net.minecraft.world.entity.player.Player p : sl.m_6907_()) {
                // Dead players and spectators are never picked.
                if (!p.m_6084_() || p.m_5833_()) continue;
                double d = kevin.m_20280_(p);
                // Strict less-than, so on a tie the player found first in the level's list wins.
                if (d < bestDist) { bestDist = d; nearest = p; }
            }
            if (nearest != null) kevin.m_6710_(nearest);
            // May return null, in which case the tick does nothing further.
            return nearest;
        }
        return null;
    }

    /**
     * Sets base attribute values, adds permanent hidden effects (duration -1, no particles, icon
     * shown), then heals to the new max health so the mob starts full.
     */
    private static void applyStats(LivingEntity kevin) {
        setAttr(kevin, Attributes.f_22276_, KEVIN_MAX_HEALTH);
        setAttr(kevin, Attributes.f_22284_, KEVIN_ARMOR);
        setAttr(kevin, Attributes.f_22285_, KEVIN_ARMOR_TOUGHNESS);
        kevin.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, KEVIN_STRENGTH_AMPLIFIER, false, false, true), null);
        kevin.m_147215_(new MobEffectInstance(MobEffects.f_19605_, -1, KEVIN_REGENERATION_AMPLIFIER, false, false, true), null);
        kevin.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.SIX_EYES.get(), -1, 0, false, false, true), null);
        kevin.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), -1, 0, false, false, true), null);
        // Must follow the max-health change, or the heal would be capped at the old maximum.
        kevin.m_21153_(kevin.m_21233_());
    }

    /**
     * Re-adds Six Eyes only if something removed it, without resetting an existing instance.
     */
    private static void ensureSixEyes(LivingEntity kevin) {
        if (!kevin.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get())) {
            kevin.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.SIX_EYES.get(), -1, 0, false, false, true), null);
        }
    }

    /**
     * Same re-add rule as ensureSixEyes, for Infinity.
     */
    private static void ensureInfinity(LivingEntity kevin) {
        if (!kevin.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())) {
            kevin.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), -1, 0, false, false, true), null);
        }
    }

    /**
     * Mainhand is left alone here; ensureCursedToolInMainhand owns that slot.
     */
    public static void clearKevinEquipment(LivingEntity kevin) {
        if (!(kevin instanceof net.minecraft.world.entity.Mob mob)) return;

        // Cursed Spirit Armoury in chest slot, Mahoraga Wheel in head slot
        ItemStack armouryChest = new ItemStack(JujutsucraftModItems.CURSED_SPIRIT_ARMOURY_CHESTPLATE.get());
        // Replaced only when a different item is worn, so the slot is not rewritten with a new
        // stack on every call.
        if (!ItemStack.m_41656_(mob.m_6844_(EquipmentSlot.CHEST), armouryChest)) {
            mob.m_8061_(EquipmentSlot.CHEST, armouryChest);
        }
        ItemStack wheelHelm = new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get());
        if (!ItemStack.m_41656_(mob.m_6844_(EquipmentSlot.HEAD), wheelHelm)) {
            mob.m_8061_(EquipmentSlot.HEAD, wheelHelm);
        }

        // Every slot except mainhand, chest and head is emptied, which strips offhand, legs and
        // feet gear.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.MAINHAND
                    || slot == EquipmentSlot.CHEST
                    || slot == EquipmentSlot.HEAD) continue;
            if (!mob.m_6844_(slot).m_41619_()) {
                mob.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Always grab one fresh cursed tool every {@value #TOOL_SWITCH_TICKS} ticks.
     * If the current tool is already cursed and the switch interval hasn't elapsed,
     * leaves it alone.
     */
    public static void ensureCursedToolInMainhand(LivingEntity kevin) {
        if (!(kevin instanceof net.minecraft.world.entity.Mob mob)) return;

        long now = kevin.m_9236_().m_46467_();
        CompoundTag entityData = kevin.getPersistentData();
        // The switch time is a persistent long, so the rotation schedule survives reloads.
        boolean dueSwitch = now >= entityData.m_128454_(KEY_TOOL_SWITCH_AT);

        ItemStack current = mob.m_21205_();
        // When not due, a held cursed tool is kept; a non-cursed or empty hand is replaced at
        // once, whether or not the switch is due.
        if (!dueSwitch && isCursedTool(current)) return;

        List<Item> pool = cursedToolPool();
        // With an empty pool the switch time is left untouched, so the next call tries again.
        if (pool.isEmpty()) return;

        // Set before the pick, so the next swap comes 100 ticks from now even if the same item is
        // drawn again.
        entityData.m_128356_(KEY_TOOL_SWITCH_AT, now + TOOL_SWITCH_TICKS);
        Item[] arr = pool.toArray(new Item[0]);
        Item picked = arr[kevin.m_9236_().f_46441_.m_188503_(arr.length)];
        mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(picked));
    }

    /**
     * Scans every registered item once; spawn eggs are skipped, an item matching several tags is
     * added once thanks to the break, and the mod's own curse reverse sword is always included.
     */
    private static List<Item> cursedToolPool() {
        // Built once from the registry and cached.
        if (cursedToolPoolCache != null) return cursedToolPoolCache;
        List<Item> found = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            String path = ForgeRegistries.ITEMS.getKey(item).m_135815_();
            if (path.contains("spawn_egg")) continue;
            ItemStack stack = new ItemStack(item);
            for (TagKey<Item> tag : CURSED_TOOL_TAGS) {
                if (stack.m_204117_(tag)) {
                    found.add(item);
                    break;
                }
            }
        }
        Item rjjCurseSword = ModItems.CURSE_REVERSE_SWORD.get();
        if (!found.contains(rjjCurseSword)) found.add(rjjCurseSword);
        cursedToolPoolCache = found;
        return found;
    }

    private static boolean isCursedTool(ItemStack stack) {
        // Null or empty stacks never count as cursed tools.
        if (stack == null || stack.m_41619_()) return false;
        // Matched by class, so any subclass of the sword also counts, whether or not it carries a
        // tag.
        if (stack.m_41720_() instanceof CurseReverseSwordItem) return true;
        for (TagKey<Item> tag : CURSED_TOOL_TAGS) {
            if (stack.m_204117_(tag)) return true;
        }
        return false;
    }

    /** Re-applies equipment and permanent effects after the AI tick. */
    public static void onKevinAfterAiTick(PsychicKevinEntity kevin) {
        // Reruns the equipment and effect checks after each AI step, so dropped gear or lost
        // effects come back within one tick.
        if (kevin.m_9236_().f_46443_) return;
        clearKevinEquipment(kevin);
        ensureCursedToolInMainhand(kevin);
        ensureSixEyes(kevin);
        ensureInfinity(kevin);
    }

    // ──────────────────────────── Helpers ────────────────────────────

    private static void setAttr(LivingEntity entity, net.minecraft.world.entity.ai.attributes.Attribute attribute, double value) {
        // Mobs without the attribute are left unchanged rather than failing.
        net.minecraft.world.entity.ai.attributes.AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null) instance.m_22100_(value);
    }

    /**
     * Faces the target first, then writes the skill id and adds a near-permanent CURSED_TECHNIQUE
     * effect that blocks the next cast in onLivingTick until it is removed elsewhere.
     */
    private static void castSkill(PsychicKevinEntity kevin, double skillId) {
        LivingEntity target = kevin.m_5448_();
        if (target != null && target.m_6084_()) faceToward(kevin, target);
        ResetCounterProcedure.execute(kevin);
        kevin.getPersistentData().m_128347_("skill", skillId);
        // Blue Fist also gets its own permanent marker effect, which onLivingTick checks to choose
        // between Blue Fist and the random pool.
        if (skillId == SKILL_BLUE_FIST) {
            kevin.m_147215_(new MobEffectInstance(ModMobEffects.BLUE_FIST.get(), -1, 0, false, false, true), null);
        }
        kevin.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false), null);
    }

    private static void castVoidStrike(PsychicKevinEntity kevin, LivingEntity target) {
        if (target == null || !target.m_6084_()) return;
        if (target.m_6084_()) faceToward(kevin, target);
        // Zeroing the target's invulnerability timer lets this hit land even if the target was
        // hurt moments before.
        target.f_19802_ = 0;
        // Flat damage, independent of the target's health.
        target.m_6469_(customSource(kevin, VOID_SLASH), SPECIAL_VOID_DAMAGE);
    }

    private static void castTrueStrike(PsychicKevinEntity kevin, LivingEntity target) {
        if (target == null || !target.m_6084_()) return;
        if (target.m_6084_()) faceToward(kevin, target);
        target.f_19802_ = 0;
        // Scales with the target: a 1200-health target takes 360, a 20-health one takes 6.
        target.m_6469_(customSource(kevin, TRUE_FURNACE), target.m_21233_() * SPECIAL_TRUE_FRACTION);
    }

    private static DamageSource customSource(Entity attacker, ResourceKey<DamageType> key) {
        // Looks the damage type up in the attacker's level registry access, so a datapack-defined
        // type is found at runtime.
        net.minecraft.core.Registry<DamageType> registry = attacker.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        Optional<Holder.Reference<DamageType>> ref = registry.m_203636_(key);
        if (ref.isPresent()) return new DamageSource(ref.get(), attacker);
        // Used when the key is not registered, so the strike still deals damage under a built-in
        // type.
        return attacker.m_269291_().m_269341_();
    }

    // ──────────────────────────── LivingHurt ────────────────────────────

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof PsychicKevinEntity kevin)) return;
        if (kevin.m_9236_().f_46443_) return;

        DamageSource src = event.getSource();

        // Hard self-damage block: Kevin himself or any summon owned by him.
        if (selfDamageGuard(src, kevin)) {
            event.setCanceled(true);
            return;
        }

        Entity direct = src.m_7640_();
        Entity indirect = src.m_7639_();
        // For an arrow shot by a player, the direct entity is the arrow and the owner resolves to
        // that player; plain melee from a player resolves to the player unless it carries an
        // OWNER_UUID.
        Entity owner = resolveUltimateOwner(direct != null ? direct : indirect);
        // Prefer the owner as the caster (it terminates the chain), then fall back to the
        // indirect/direct entity if the owner is Kevin or unresolvable.
        LivingEntity attacker =
                owner instanceof LivingEntity le && le != kevin ? le :
                indirect instanceof LivingEntity i && i != kevin ? i :
                direct instanceof LivingEntity d && d != kevin ? d : null;

        CompoundTag entityData = kevin.getPersistentData();

        // Track total hits — unlocks Void Strike/True Furnace after TOTAL_HITS_TO_UNLOCK.
        int totalHits = entityData.m_128451_(KEY_TOTAL_HITS) + 1;
        entityData.m_128405_(KEY_TOTAL_HITS, totalHits);
        // Once set, the unlock flag is never cleared here.
        if (totalHits >= TOTAL_HITS_TO_UNLOCK && !entityData.m_128471_(KEY_VOID_TRUE)) {
            entityData.m_128379_(KEY_VOID_TRUE, true);
        }

        // Hits with no living attacker skip adaptation and retargeting.
        if (attacker == null) return;

        // Adaptation / immunity, counted separately for melee and technique hits
        boolean isTechniqueAttack = isTechniqueAttack(direct, owner);
        adaptAndMaybeImmune(event, kevin, attacker, isTechniqueAttack);

        // Target the attacker if there is no live target yet
        if (kevin.m_5448_() == null || !kevin.m_5448_().m_6084_()) {
            // Only sets a target when none is alive, so a new attacker cannot pull it away from a
            // live one.
            kevin.m_6710_(attacker);
        }
    }

    /**
     * Hits are counted before the limit check, so the hit that reaches the target still lands;
     * with CURSE_TARGET 10, technique hits 1 to 10 land and the 11th onward is cancelled.
     */
    private static void adaptAndMaybeImmune(LivingHurtEvent event, PsychicKevinEntity kevin,
                                            LivingEntity attacker, boolean technique) {
        CompoundTag entityData = kevin.getPersistentData();
        CompoundTag tree = entityData.m_128469_(KEY_ADAPT);
        // Keyed by entity type, so every player shares one set of counters, and so does every mob
        // of a given type.
        String key = entityKey(attacker);
        boolean isNewHitter = !tree.m_128441_(key);
        CompoundTag sub = tree.m_128469_(key);
        String counterName = technique ? "curse" : "melee";
        int targetCount = technique ? CURSE_TARGET : MELEE_TARGET;

        // The name stored is the display name of whichever entity of that type hit first.
        if (isNewHitter) {
            sub.m_128359_("name", attacker.m_7755_().getString());
            sub.m_128405_("melee", 0);
            sub.m_128405_("curse", 0);
            sub.m_128405_("thm", 0);
            sub.m_128405_("thc", 0);
        }

        int count = sub.m_128451_(counterName);
        if (count >= targetCount) {
            // Already immune — block this damage.
            tree.m_128365_(key, sub);
            entityData.m_128365_(KEY_ADAPT, tree);
            event.setCanceled(true);
            return;
        }

        count++;
        sub.m_128405_(counterName, count);
        checkAdaptThresholds(kevin, sub, counterName, targetCount, count);
        tree.m_128365_(key, sub);
        entityData.m_128365_(KEY_ADAPT, tree);
    }

    private static void checkAdaptThresholds(LivingEntity kevin, CompoundTag sub,
                                             String counterName, int targetCount, int count) {
        // The melee and technique counters keep separate milestone masks, so each can pay out its
        // own four heals.
        String bitKey = counterName.equals("curse") ? "thc" : "thm";
        int bits = sub.m_128451_(bitKey);
        boolean changed = false;
        for (int i = 0; i < THRESHOLD_PERCENTS.length; i++) {
            int bit = 1 << i;
            // Already-paid milestones are skipped, so each heal fires once per counter per
            // attacker type.
            if ((bits & bit) != 0) continue;
            int needed = (int) Math.ceil(targetCount * THRESHOLD_PERCENTS[i] / 100.0);
            // Several milestones crossed by one count all pay in the same call.
            if (count >= needed) {
                bits |= bit;
                changed = true;
                // Half of max health per milestone: 600 at 1200 max, capped at max by the heal.
                kevin.m_5634_(kevin.m_21233_() * 0.5F);
                kevin.m_9236_().m_6263_(null, kevin.m_20185_(), kevin.m_20186_(), kevin.m_20189_(),
                        JujutsucraftModSounds.GACON.get(),
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
        // The mask is written only when a milestone paid out; the caller then stores the child
        // back into the tree.
        if (changed) sub.m_128405_(bitKey, bits);
    }

    /** A hit counts as a "curse technique attack" if it came from a projectile, if the
     *  owner chain resolved to an entity other than the direct one, or if the owner is
     *  mid-skill (skill != 0). Anything else counts as melee. */
    private static boolean isTechniqueAttack(Entity direct, Entity ultimateOwner) {
        // Projectiles always count as technique hits, even when no owner was found.
        if (direct instanceof Projectile) return true;
        // A resolved owner different from the direct entity means the hit came through an owned
        // entity, such as a summon.
        if (ultimateOwner != null && ultimateOwner != direct) return true;
        if (ultimateOwner != null) {
            // A melee hitter whose own "skill" NBT is non-zero counts as using a technique.
            if (ultimateOwner.getPersistentData().m_128459_("skill") != 0.0D) return true;
        }
        return false;
    }

    private static String entityKey(Entity e) {
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // Falls back to the type's string form when the registry has no key for it.
        return rl != null ? rl.toString() : e.m_6095_().toString();
    }

    /** Walks the OWNER_UUID chain on spell-entities/projectiles to find the actual living caster. */
    private static Entity resolveUltimateOwner(Entity direct) {
        if (direct == null) return null;

        Entity current = direct;
        // A projectile with a living shooter hands off to the shooter before the OWNER_UUID chain
        // is followed.
        if (current instanceof Projectile p && p.m_19749_() instanceof LivingEntity shooter) {
            current = shooter;
        }
        // At most four hops; the walk stops on an empty OWNER_UUID, a lookup that is not living,
        // or an entity naming itself, and returns the last entity reached, which may be the
        // non-living direct entity.
        for (int depth = 0; depth < 4; depth++) {
            String ownerUuid = current.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) break;
            Entity o = GetEntityFromUUIDProcedure.execute(current.m_9236_(), ownerUuid);
            if (o instanceof LivingEntity && o != current) {
                current = o;
            } else {
                break;
            }
        }
        return current;
    }

    /** Returns {@code true} iff this hit is self-damage that must be cancelled. */
    private static boolean selfDamageGuard(DamageSource src, PsychicKevinEntity kevin) {
        Entity direct = src.m_7640_();
        Entity indirect = src.m_7639_();
        // UUID as a string, to match the string stored under OWNER_UUID.
        String kevinUuid = kevin.m_20148_().toString();

        // Block: the source is Kevin himself.
        if (direct == kevin || indirect == kevin) return true;

        // Block: any entity tagged with OWNER_UUID == kevinUuid.
        if (isOwnedSummon(direct, kevinUuid)) return true;
        if (isOwnedSummon(indirect, kevinUuid)) return true;

        return false;
    }

    private static boolean isOwnedSummon(Entity e, String kevinUuid) {
        if (e == null) return false;
        String owner = e.getPersistentData().m_128461_("OWNER_UUID");
        // An empty tag never matches, so entities without an owner are not blocked.
        return !owner.isEmpty() && owner.equals(kevinUuid);
    }

    /**
     * Aims body, view and head at the target's eyes, so a technique or strike fired right after
     * looks toward it.
     */
    private static void faceToward(PsychicKevinEntity kevin, LivingEntity target) {
        Vec3 eyeKevin = kevin.m_20299_(1.0F);
        Vec3 eyeTarget = target.m_20299_(1.0F);
        Vec3 d = eyeTarget.m_82546_(eyeKevin);
        double horiz = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // Minecraft yaw is measured from +Z, hence the 90 degree shift: a target straight along +Z
        // gives atan2(1, 0) = 90 degrees, so yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0);
        // Positive pitch looks down, so a target above gives a negative pitch; a target almost
        // directly above or below gets pitch 0.
        float pitch = horiz > 1.0e-4 ? (float) (-Math.toDegrees(Math.atan2(d.f_82480_, horiz))) : 0.0F;
        kevin.m_146922_(yaw);
        kevin.m_146926_(pitch);
        // Head yaw is set as well, so the head does not lag behind the new body rotation.
        kevin.m_5616_(yaw);
    }
}
