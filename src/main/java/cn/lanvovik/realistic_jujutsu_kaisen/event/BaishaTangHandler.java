/*
 * Runs the server-side boss behaviour of a BaishaTangEntity from Forge events, keeping all of her
 * state as keys in her persistent data. Each living tick calls tick, which sets her up once and
 * then runs fixed steps in order: permanent effects, target recovery, healing, possession of
 * Mahoraga, health-threshold checks, domain, batched spirit summons from a shuffled queue,
 * leashing of far spirits, and the Uzumaki charge and cleanup. Spirits and Mahoraga are tied to
 * her by her UUID string in their own persistent data, and every search for them scans a box of up
 * to 256 blocks around her. The damage handler fires the same 20% and 1% thresholds when a single
 * hit crosses them. The join handler enlarges her own Uzumaki, and the death handler either frees
 * her from a dead Mahoraga, cancels her death while a Cirno lives, or removes her summons.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaTangEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.entity.UzumakiEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicConfilmDomainProcedure;
import net.mcreator.jujutsucraft.procedures.SkillUzumakiProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Boss logic for {@link BaishaTangEntity}:
 *  - stats, permanent Strength / Resistance, target tracking
 *  - Reverse Cursed Technique while below full HP
 *  - spirit roster summoned in batches while she has a target, recalled after a while without one
 *  - domain expansion against an enemy domain nearby or at <=50% HP
 *  - 20% HP: summon Mahoraga and possess it
 *  - 1% HP: charge, then cast Uzumaki and discard her spirits afterwards
 *  - death is cancelled while a Cirno of hers is alive
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class BaishaTangHandler {
    /**
     * Holds only static handlers and helpers, so it is never instantiated.
     */
    private BaishaTangHandler() {
    }

    // ---- stats ----
    private static final double HP = 1700.0;
    /**
     * Armor and toughness are written as base attribute values by init, not added as modifiers.
     */
    private static final double ARMOR = 35.0;
    private static final double ARMOR_TOUGHNESS = 4.0;
    private static final int STRENGTH_AMP = 49; // Strength L50
    private static final int RESISTANCE_AMP = 3;   // Resistance IV
    private static final double FOLLOW_RANGE = 64.0;

    // ---- tags ----
    public static final String SUMMON_MARKER = "rjjk_baishatang_summon";
    // state
    private static final String INIT_KEY = "rjjk_bt_init";
    /**
     * Holds the shuffled roster ids still to be summoned; tickSummon pops from its front and
     * recallSpirits appends to its end.
     */
    private static final String QUEUE_KEY = "rjjk_bt_queue";
    /**
     * Game time before which tickSummon won't start another batch; unset reads as 0, so the first
     * batch comes at once.
     */
    private static final String SUMMON_CD_KEY = "rjjk_bt_summon_cd";
    private static final String MAHORAGA_DONE_KEY = "rjjk_bt_mahoraga_done";
    /**
     * UUID string of her current Mahoraga, read by findMahoraga and by onLivingDeath to remove it
     * when she dies.
     */
    private static final String MAHORAGA_UUID_KEY = "rjjk_bt_mahoraga_uuid";
    /**
     * Written on the Mahoraga itself and holding her UUID string, so onLivingDeath can find her
     * when it dies.
     */
    private static final String MAHORAGA_OWNER_KEY = "rjjk_bt_owner";
    /**
     * True while she rides her Mahoraga; ensureTarget then stops her own pathing and
     * tickPossession pins her to it.
     */
    private static final String POSSESSED_KEY = "rjjk_bt_possessed";
    /**
     * Once set by her Mahoraga's death, no further Mahoraga is summoned for her at the 20% line.
     */
    private static final String MAHORAGA_DEAD_KEY = "rjjk_bt_mahoraga_dead";
    // consecutive ticks without a living target — drives the spirit recall.
    private static final String NO_TARGET_KEY = "rjjk_bt_no_target";
    // UUID of the last acquired living target — kept so it can be restored later.
    private static final String TARGET_KEY = "rjjk_bt_target";
    /**
     * Owned spirits farther than this are pulled back each tick; it is compared squared, so 32
     * becomes 1024.
     */
    private static final double SPIRIT_TELEPORT_DISTANCE = 32.0;
    /**
     * Roster id stored on each summoned spirit so recallSpirits can put the same id back into the
     * queue.
     */
    private static final String SPIRIT_ID_KEY = "rjjk_bt_spirit_id";
    // 200 ticks with no living target -> recall all spirits.
    private static final int RECALL_NO_TARGET_TICKS = 200;

    /**
     * Persistent-data flag set on her Mahoraga; onLivingDeath uses it to recognise that death.
     */
    public static final String MAHORAGA_MARK_KEY = "rjjk_bt_mahoraga";
    /**
     * Set when the 1% charge starts; it stops further summon batches and recalls and keeps the
     * charge from starting again.
     */
    private static final String UZUMAKI_DONE_KEY = "rjjk_bt_uzumaki_done";
    /**
     * Game time at which the charge finishes; 0 means no charge is running.
     */
    private static final String UZUMAKI_CHARGE_END_KEY = "rjjk_bt_uzumaki_charge_end";
    /**
     * Zero means no cleanup is pending; tickUzumakiCleanup resets it after firing.
     */
    private static final String UZUMAKI_END_KEY = "rjjk_bt_uzumaki_end"; // gameTime to despawn spirits
    /**
     * Remaining cooldown in ticks, decremented only on ticks where she is wounded and has no RCT
     * effect.
     */
    private static final String RCT_CD_KEY = "rjjk_bt_rct_cd";
    private static final String DOMAIN_CD_KEY = "rjjk_bt_domain_cd"; // re-domain cooldown (gameTime)
    /**
     * Fixed modifier UUID that lets onEntityJoin tell whether her Uzumaki already carries the size
     * bonus.
     */
    private static final UUID UZUMAKI_SIZE_UUID = UUID.fromString("c2b3d4e5-f6a7-4b8c-9d0e-1f2a3b4c5d6e");

    // ---- summon loop ----
    private static final int SUMMON_INTERVAL = 40; // ticks between batches
    /**
     * Per-batch cap; combined with MAX_ALIVE the real batch size is min(2, 8 - alive).
     */
    private static final int BATCH = 2;            // +2 per cycle
    /**
     * Alive spirits are counted within 128 blocks by countAlive.
     */
    private static final int MAX_ALIVE = 8;

    /**
     * Roster entry used for the opening swarm; its share of the queue is cut by OPENING_312.
     */
    private static final String GRADE_312 = "jujutsucraft:cursed_spirit_grade_312";
    private static final int OPENING_312 = 4; // spawned at init, taken out of the queue

    /**
     * Fractions of her maximum health; with 1700 HP these lines sit at 340 and 17.
     */
    private static final float MAHORAGA_THRESHOLD = 0.2f; // 20%
    private static final float UZUMAKI_THRESHOLD = 0.01f; // 1%
    /**
     * Added to the game time at charge start, so the cast lands 100 ticks later.
     */
    private static final int UZUMAKI_CHARGE_TICKS = 100;  // charge duration

    // Reverse Cursed Technique: effect length and cooldown before a recast (ticks).
    private static final int RCT_DURATION_TICKS = 60;
    /**
     * The cooldown only drains once the effect is gone and she is still wounded, so after a
     * 60-tick effect the next cast comes at least 100 wounded ticks later.
     */
    private static final int RCT_COOLDOWN_TICKS = 100;

    /**
     * Written to her skill key to start the domain; 1820 % 100 is 20, the same remainder
     * tickDomain looks for on other entities to spot a domain.
     */
    private static final double SKILL_DOMAIN = 1820.0;
    private static final int DOMAIN_CD_TICKS = 1200; // 60s between domains

    /**
     * Roster unit: id, count, stats, and a build bond.
     */
    private record Spirit(String id, int count, double hp, double armor, double str, String buffs) {
    }

    /**
     * The order here only sets what enters the queue, since buildSummonQueue shuffles it; count is
     * how many copies are queued, str becomes a Strength level in applyStats, and buffs selects a
     * case in applyBuffs, with an empty string adding no bond.
     */
    private static final Spirit[] ROSTER = {
            new Spirit("jujutsucraft:cursed_spirit_grade_312", 30, 1328, 25, 45, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_210", 4, 1350, 21, 46, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_216", 4, 1370, 19, 46, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_27", 4, 1370, 24, 46, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_24", 2, 1370, 19, 47, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_212", 2, 1390, 20, 47, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_211", 2, 1380, 17, 47, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_29", 2, 1370, 25, 47, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_25", 2, 1410, 19, 47, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_21", 2, 1400, 25, 47, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_213", 2, 1430, 20, 48, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_217", 2, 1400, 19, 47, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_28", 2, 1400, 25, 47, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_26", 2, 1410, 26, 48, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_23", 2, 1400, 20, 48, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_22", 1, 1415, 25, 49, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_17", 1, 1430, 21, 50, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_11", 1, 1400, 25, 49, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_111", 1, 1400, 15, 49, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_110", 1, 1400, 23, 49, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_14", 1, 1375, 20, 50, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_19", 1, 1410, 21, 50, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_18", 1, 1500, 27, 50, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_16", 1, 1430, 21, 50, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_15", 1, 1430, 23, 50, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_12", 1, 1450, 33, 50, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_13", 1, 1450, 30, 50, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_112", 1, 1425, 19, 50, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_01", 1, 1400, 25, 5, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_02", 1, 1430, 21, 53, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_03", 1, 1550, 25, 56, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_04", 1, 1550, 25, 56, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_05", 1, 1500, 25, 53, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_06", 1, 1590, 33, 55, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_07", 1, 1450, 26, 53, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_08", 1, 1450, 29, 52, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_09", 1, 1510, 20, 53, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_010", 1, 1700, 35, 62, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_011", 1, 1500, 23, 53, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_013", 1, 1550, 25, 53, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_014", 1, 1500, 25, 53, ""),
            new Spirit("jujutsucraft:cursed_spirit_grade_015", 1, 1650, 35, 58, ""),
            // Zenin Naoya — rival bond
            new Spirit("jujutsucraft:zenin_naoya_cursed_spirit", 1, 1450, 15, 60, "rival"),
            new Spirit("jujutsucraft:rozetsu", 1, 1450, 19, 51, ""),
            // one each, with bonds
            new Spirit("jujutsucraft:mahito", 1, 1650, 35, 62, "humans"),
            new Spirit("jujutsucraft:jogo", 1, 1750, 35, 63, "humans"),
            new Spirit("jujutsucraft:hanami", 1, 1600, 50, 56, "humans"),
            new Spirit("jujutsucraft:dagon", 1, 2000, 39, 55, "humans"),
            new Spirit("jujutsucrafts:mahito_modulo", 1, 3050, 60, 97, "modulo"),
            // realistic_jujutsu_kaisen variants.
            new Spirit("realistic_jujutsu_kaisen:plague_god", 1, 2450, 49, 82, ""),
            new Spirit("realistic_jujutsu_kaisen:carbon_hanami", 1, 2350, 55, 85, ""),
            new Spirit("realistic_jujutsu_kaisen:chicxulub_dagon", 1, 2950, 49, 85, ""),
            new Spirit("realistic_jujutsu_kaisen:dark_jogo", 1, 2450, 50, 85, ""),
    };
    // index each roster entry by entity id for summon lookups.
    private static final Map<String, Spirit> BY_ID =
            Arrays.stream(ROSTER).collect(Collectors.toMap(Spirit::id, s -> s, (a, b) -> a));
    /**
     * Returns null for an id not in the roster, which every caller treats as a skip; with
     * duplicate ids the map's merge keeps the first entry.
     */
    private static Spirit byId(String id) {
        return BY_ID.get(id);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Anything other than a BaishaTangEntity, or one whose level has f_46443_ set, is ignored
        // before tick runs.
        if (!(event.getEntity() instanceof BaishaTangEntity bt) || bt.m_9236_().f_46443_)
            return;
        tick(bt);
    }

    /**
     * Order matters: possession runs before the threshold checks, the 1% check runs before the 20%
     * one, and a charge started here sets UZUMAKI_DONE_KEY before tickSummon runs, so summoning
     * stops in that same tick.
     */
    private static void tick(BaishaTangEntity bt) {
        CompoundTag data = bt.getPersistentData();

        // init sets INIT_KEY itself, so it runs once per entity even though onLivingDamage can
        // also call it.
        if (!data.m_128471_(INIT_KEY)) init(bt, data);

        ensureStrength(bt); // Strength L50 always on
        ensureResistance(bt); // Resistance IV always on
        ensureTarget(bt);
        ensureReverseCursedTechnique(bt);
        tickPossession(bt, data); // rides Mahoraga
        // Checked every tick as well as in onLivingDamage, so health that drops below 1% without
        // crossing it in a single hit still starts the charge; UZUMAKI_DONE_KEY keeps it to one
        // start.
        if (!data.m_128471_(UZUMAKI_DONE_KEY) && bt.m_21223_() <= bt.m_21233_() * UZUMAKI_THRESHOLD)
            startUzumakiCharge(bt, data);
        // 20% HP: summon Mahoraga unless one is alive or hers has already died.
        if (!data.m_128471_(MAHORAGA_DEAD_KEY) && bt.m_21223_() <= bt.m_21233_() * MAHORAGA_THRESHOLD && !hasLivingMahoraga(bt, data))
            summonMahoraga(bt, data);
        // Runs after the thresholds, so at or below half health with a target she may open a
        // domain in the same tick her Mahoraga appears.
        tickDomain(bt, data);
        tickSummon(bt, data);
        // Runs every tick, including during the charge, so spirits that drift beyond 32 blocks
        // after the charge gathered them are pulled back again.
        teleportFarSpirits(bt);
        // Charge completion and cleanup run last; a cast in this tick schedules UZUMAKI_END_KEY,
        // which cleanup acts on 100 ticks later.
        tickUzumakiCharge(bt, data);
        tickUzumakiCleanup(bt, data); // despawn spirits once her uzumaki ends
    }

    /**
     * One-time stats / persistent effects / opening swarm.
     */
    private static void init(BaishaTangEntity bt, CompoundTag data) {
        // Setting the flag first means that whichever of tick or onLivingDamage reaches her first
        // does the setup, and the other skips it.
        data.m_128379_(INIT_KEY, true);

        // seed friend_num / NameRanged once if they are still unset.
        if (data.m_128459_("friend_num") == 0.0)
            data.m_128347_("friend_num", Math.random());
        // Zero counts as unset; a random value in [0,1) gives her a friend_num shared with her
        // spirits and Mahoraga, and a NameRanged that onEntityJoin matches against Uzumaki
        // entities.
        if (data.m_128459_("NameRanged") == 0.0)
            data.m_128347_("NameRanged", Math.random());

        // Player is forced false, as spawnSpirit and summonMahoraga also do for her summons.
        data.m_128379_("Player", false);

        // HP is set before the heal at the end of this block, which then fills her health up to
        // the new maximum.
        setAttr(bt, Attributes.f_22276_, HP);
        setAttr(bt, Attributes.f_22284_, ARMOR);
        setAttr(bt, Attributes.f_22285_, ARMOR_TOUGHNESS);
        setAttr(bt, Attributes.f_22277_, FOLLOW_RANGE);
        // Duration -1 makes both effects permanent; ensureStrength and ensureResistance re-add
        // them whenever that changes.
        bt.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, STRENGTH_AMP, false, false, true), null);
        bt.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, RESISTANCE_AMP, false, false, true), null);
        bt.m_21153_(bt.m_21233_());

        // The queue is built before the opening swarm spawns, and the swarm's copies are already
        // subtracted from it.
        buildSummonQueue(data);

        // opening Grade 3.12 swarm — OPENING_312 of them spawn right away.
        Spirit opening = byId(GRADE_312);
        // The lookup is null only if the grade 3.12 id is absent from ROSTER, and then no opening
        // swarm spawns.
        if (opening != null)
            for (int i = 0; i < OPENING_312; i++)
                spawnSpirit(bt, opening);
    }

    /**
     * Expands each roster entry into count copies of its id, e.g. grade_312 gives 30 - 4 = 26
     * copies and grade_210 gives 4, then shuffles so batches come in random order.
     */
    private static void buildSummonQueue(CompoundTag data) {
        ListTag queue = new ListTag();
        for (Spirit sp : ROSTER) {
            int n = sp.count();
            if (GRADE_312.equals(sp.id()))
                n -= OPENING_312;
            for (int i = 0; i < n; i++)
                queue.add(StringTag.m_129297_(sp.id()));
        }
        Collections.shuffle(queue);
        // Replaces any earlier queue stored under QUEUE_KEY.
        data.m_128365_(QUEUE_KEY, queue);
    }

    /**
     * Sets the base value only when the entity has that attribute, and otherwise does nothing.
     */
    private static void setAttr(LivingEntity e, Attribute attr, double v) {
        AttributeInstance ai = e.m_21051_(attr);
        if (ai != null) ai.m_22100_(v);
    }

    private static void ensureStrength(LivingEntity bt) {
        // Strength L50 must always be on — refresh whenever missing/changed/shortened.
        MobEffectInstance cur = bt.m_21124_(MobEffects.f_19600_);
        // Any mismatch in amplifier or duration, for example a finite duration left by another
        // effect, re-adds the permanent effect at amplifier 49.
        if (cur == null || cur.m_19564_() != STRENGTH_AMP || cur.m_19557_() != -1)
            bt.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, STRENGTH_AMP, false, false, true), null);
    }

    private static void ensureResistance(LivingEntity bt) {
        // Resistance IV must always be on — refresh whenever missing/changed/shortened.
        MobEffectInstance cur = bt.m_21124_(MobEffects.f_19606_);
        // Same test as for Strength, with amplifier 3.
        if (cur == null || cur.m_19564_() != RESISTANCE_AMP || cur.m_19557_() != -1)
            bt.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, RESISTANCE_AMP, false, false, true), null);
    }

    /**
     * Keeps her on the last target she had: if the current one is missing, dead or another
     * BaishaTangEntity, the stored UUID is looked up within 256 blocks and reassigned rather than
     * picking someone new.
     */
    private static void ensureTarget(BaishaTangEntity bt) {
        LivingEntity target = bt.m_5448_();
        if (target == null || !target.m_6084_() || target instanceof BaishaTangEntity) {
            // Recover the last stored target instead of selecting a new one.
            target = findEntityByUuid(bt, bt.getPersistentData().m_128461_(TARGET_KEY));
            // With no stored target nearby she stays without one, and tickSummon counts that
            // toward the recall.
            if (target == null || !target.m_6084_() || target == bt)
                return;
            bt.m_6710_(target);
            // Setting the target may not take effect; then nothing is stored and no path is
            // started.
            if (bt.m_5448_() != target)
                return;
        }
        // Stored every tick so a later loss of target can be undone. Below, a new path at speed
        // 1.2 starts only when m_26571_ holds on her navigation and she is more than 3 blocks
        // away, 9 being a squared distance as in gatherOwnedSpirits.
        bt.getPersistentData().m_128359_(TARGET_KEY, target.m_20149_());
        // while possessed, she doesn't path on her own.
        if (bt.m_21573_().m_26571_() && bt.m_20280_(target) > 9.0
                && !bt.getPersistentData().m_128471_(POSSESSED_KEY))
            bt.m_21573_().m_5624_(target, 1.2);
    }

    /**
     * Reverse Cursed Technique: while the effect is active, PRESS_M is held and the
     * effect is removed once HP is full. Otherwise, while below full HP, it is recast
     * after a cooldown.
     */
    private static void ensureReverseCursedTechnique(BaishaTangEntity bt) {
        // PRESS_M stays true for the whole time the effect runs, because the first branch
        // re-asserts it each tick.
        CompoundTag tag = bt.getPersistentData();
        MobEffect revive = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();

        if (bt.m_21023_(revive)) {
            tag.m_128379_("PRESS_M", true);
            // At full health the effect is removed and PRESS_M cleared, even before its 60 ticks
            // run out.
            if (bt.m_21223_() >= bt.m_21233_()) {
                bt.m_21195_(revive);
                tag.m_128379_("PRESS_M", false);
            }
            return;
        }

        // No active effect: only start a new one while wounded and off cooldown.
        if (bt.m_21223_() >= bt.m_21233_())
            return;
        // The cooldown is a remaining tick count, not a game time, so it only drains on ticks
        // where she is wounded and has no effect active.
        int cd = tag.m_128451_(RCT_CD_KEY);
        if (cd > 0) {
            tag.m_128405_(RCT_CD_KEY, cd - 1);
            return;
        }
        // Reset before casting so the next cast waits the full 100 ticks.
        tag.m_128405_(RCT_CD_KEY, RCT_COOLDOWN_TICKS);
        tag.m_128379_("PRESS_M", true);
        // Lasts 60 ticks; from the next tick the first branch above manages it.
        bt.m_147215_(new MobEffectInstance(revive, RCT_DURATION_TICKS, 0, true, true), null);
    }

    /**
     * Opens her domain when an enemy domain is detected nearby (within 50 blocks) or
     * when she is at <=50% HP with a target, at most once per DOMAIN_CD_TICKS.
     */
    private static void tickDomain(BaishaTangEntity bt, CompoundTag data) {
        if (!(bt.m_9236_() instanceof ServerLevel))
            return;
        LivingEntity domainTarget = bt.m_5448_();
        // Without a living target no domain opens, even at low health.
        if (domainTarget == null || !domainTarget.m_6084_())
            return;
        long now = bt.m_9236_().m_46467_();
        // only while no skill is running and not already in / blocked from a domain
        if (data.m_128459_("skill") != 0.0
                || bt.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                || bt.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || bt.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get()))
            return;
        // DOMAIN_CD_KEY holds the game time until which a new domain is blocked; it starts at 0,
        // so the first domain is not delayed.
        if (data.m_128454_(DOMAIN_CD_KEY) > now)
            return;
        // An enemy domain counts if she has NEUTRALIZATION or LogicConfilmDomainProcedure reports
        // one at her position; otherwise nearby entities are scanned below.
        boolean enemyDomain = bt.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())
                || LogicConfilmDomainProcedure.execute(bt.m_9236_(), bt.m_20185_(), bt.m_20186_(), bt.m_20189_(), bt);
        if (!enemyDomain && bt.m_5448_() != null) {
            AABB box = bt.m_20191_().m_82400_(50.0);
            // Looks at living entities within 50 blocks of her box, excluding herself, for an
            // active DOMAIN_EXPANSION or a skill value whose remainder by 100 is 20, e.g. 1820;
            // the first match ends the scan.
            for (LivingEntity other : bt.m_9236_().m_6443_(LivingEntity.class, box, e -> e != bt)) {
                if (other.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                        || other.getPersistentData().m_128459_("skill") % 100.0 == 20.0) {
                    enemyDomain = true;
                    break;
                }
            }
        }
        // With 1700 HP the desperate line is 850.
        boolean desperate = bt.m_21223_() <= bt.m_21233_() * 0.5F && bt.m_5448_() != null;
        if (!enemyDomain && !desperate)
            return;
        // The cooldown is set only when she actually opens a domain: now + 1200.
        data.m_128356_(DOMAIN_CD_KEY, now + DOMAIN_CD_TICKS);
        // The domain starts by writing skill 1820 and cnt3 20 into her data and adding
        // CURSED_TECHNIQUE; while skill stays nonzero the check above also blocks another cast.
        data.m_128347_("skill", SKILL_DOMAIN);
        data.m_128347_("cnt3", 20.0);
        bt.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false), null);
    }

    private static void tickSummon(BaishaTangEntity bt, CompoundTag data) {
        // Once the 1% charge has started she neither summons nor recalls.
        if (data.m_128471_(UZUMAKI_DONE_KEY))
            return;
        LivingEntity target = bt.m_5448_();
        // Each targetless tick adds one, and at 200 the counter resets and recallSpirits runs,
        // while any tick with a target zeroes it. tickPossession zeroes it earlier in the same
        // tick, so while she stays possessed it never reaches 200.
        if (target == null || !target.m_6084_()) {
            // once continuously without a target for RECALL_NO_TARGET_TICKS, recall all.
            int nt = data.m_128451_(NO_TARGET_KEY) + 1;
            data.m_128405_(NO_TARGET_KEY, nt);
            if (nt >= RECALL_NO_TARGET_TICKS) {
                data.m_128405_(NO_TARGET_KEY, 0);
                recallSpirits(bt, data);
            }
            return;
        }
        data.m_128405_(NO_TARGET_KEY, 0);
        long now = bt.m_9236_().m_46467_();
        if (now < data.m_128454_(SUMMON_CD_KEY))
            return;
        ListTag queue = data.m_128437_(QUEUE_KEY, 8); // list of string tags
        // An empty queue leaves the cooldown untouched, so summons resume at once if recallSpirits
        // refills it.
        if (queue.isEmpty())
            return;
        // The cooldown is set before the capacity check, so with 8 alive she still waits 40 ticks
        // before trying again.
        data.m_128356_(SUMMON_CD_KEY, now + SUMMON_INTERVAL);

        int alive = countAlive(bt);
        // e.g. 7 alive gives min(2, 1) = 1 spawn; 8 or more gives 0 or less, and the loop doesn't
        // run.
        int budget = Math.min(BATCH, MAX_ALIVE - alive);
        for (int i = 0; i < budget && !queue.isEmpty(); i++) {
            // Taken from the front; an id not in ROSTER is dropped without a spawn.
            Spirit sp = byId(queue.remove(0).m_7916_());
            if (sp != null)
                spawnSpirit(bt, sp);
        }
        // Written back under QUEUE_KEY to store the shortened queue.
        data.m_128365_(QUEUE_KEY, queue);
    }

    // Recall every spirit owned by this 白鲨糖 and re-enqueue each by its summoned id
    // so they can be re-dispatched later.
    private static void recallSpirits(BaishaTangEntity bt, CompoundTag data) {
        // Searches 256 blocks around her for entities marked CursedSpirit whose OWNER_UUID is
        // hers, so only her own summons are affected.
        AABB box = bt.m_20191_().m_82400_(256);
        String owner = bt.m_20149_();
        ListTag queue = data.m_128437_(QUEUE_KEY, 8);
        boolean any = false;
        for (LivingEntity e : bt.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e.getPersistentData().m_128471_("CursedSpirit")
                        && owner.equals(e.getPersistentData().m_128461_("OWNER_UUID")))) {
            String id = e.getPersistentData().m_128461_(SPIRIT_ID_KEY);
            // Spirits with no stored roster id are removed but not requeued.
            if (!id.isEmpty())
                queue.add(StringTag.m_129297_(id));
            // Each is removed even when requeued, so a recalled spirit returns later as a fresh
            // spawn with full stats.
            e.m_146870_();
            any = true;
        }
        data.m_128365_(QUEUE_KEY, queue);
        // The chat message goes to every player in her level, and only when at least one spirit
        // was recalled.
        if (any)
            bt.m_9236_().m_6907_().forEach(p -> p.m_5661_(
                    Component.m_237113_("§7白鲨糖收回了她的咒灵。"), false));
    }

    /**
     * Counts her owned spirits within 128 blocks; ones farther out don't use up the cap of 8,
     * though recall and discard reach 256.
     */
    private static int countAlive(BaishaTangEntity bt) {
        AABB box = bt.m_20191_().m_82400_(128);
        String owner = bt.m_20149_();
        return bt.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e.getPersistentData().m_128471_("CursedSpirit")
                        && owner.equals(e.getPersistentData().m_128461_("OWNER_UUID"))).size();
    }

    /**
     * Teleport our owned spirits back when they're too far away.
     */
    private static void teleportFarSpirits(BaishaTangEntity bt) {
        gatherOwnedSpirits(bt, SPIRIT_TELEPORT_DISTANCE);
    }

    // Pull owned spirits farther than threshold next to her (threshold <= 0: all of them).
    private static void gatherOwnedSpirits(BaishaTangEntity bt, double threshold) {
        AABB box = bt.m_20191_().m_82400_(256);
        String owner = bt.m_20149_();
        // Squared to match the squared distance used below, e.g. 32 becomes 1024.
        double limitSqr = threshold * threshold;
        for (LivingEntity e : bt.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e.getPersistentData().m_128471_("CursedSpirit")
                        && owner.equals(e.getPersistentData().m_128461_("OWNER_UUID")))) {
            // With threshold 0 the skip never applies, which is how startUzumakiCharge pulls every
            // owned spirit.
            if (threshold > 0 && e.m_20280_(bt) <= limitSqr)
                continue;
            // Each is placed at a random angle 2 to 5 blocks from her, at her height.
            double ang = Math.random() * Math.PI * 2.0;
            double dist = 2.0 + Math.random() * 3.0;
            e.m_6021_(bt.m_20185_() + Math.cos(ang) * dist, bt.m_20186_(), bt.m_20189_() + Math.sin(ang) * dist);
            if (e instanceof Mob mob)
                mob.m_21573_().m_26573_(); // drop the old path
        }
    }

    private static void spawnSpirit(BaishaTangEntity bt, Spirit sp) {
        // Returns without spawning when the registry lookup gives null.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(sp.id()));
        if (type == null)
            return;
        Entity e = type.m_20615_(bt.m_9236_());
        // Types that don't create a LivingEntity are not spawned.
        if (!(e instanceof LivingEntity le))
            return;

        // Her friend_num is copied into the spirit so it shares her team value.
        double friend = bt.getPersistentData().m_128459_("friend_num");
        double ang = Math.random() * Math.PI * 2.0;
        // Random point 3 to 8 blocks away on a circle at her height, facing her yaw.
        double dist = 3.0 + Math.random() * 5.0;
        le.m_7678_(bt.m_20185_() + Math.cos(ang) * dist, bt.m_20186_(), bt.m_20189_() + Math.sin(ang) * dist, bt.m_146908_(), 0.0F);

        // Dagon spawns in form 1 with the "dagon2" texture.
        if (le.getClass() == DagonEntity.class) {
            // The check above compares classes exactly, so subclasses of DagonEntity keep their
            // own form and texture.
            DagonEntity dagon = (DagonEntity) le;
            dagon.m_20088_().m_135381_(DagonEntity.DATA_form, 1);
            dagon.setTexture("dagon2");
        }
        CompoundTag pd = le.getPersistentData();
        // CursedSpirit and OWNER_UUID, her UUID string, are what countAlive, recallSpirits,
        // gatherOwnedSpirits and discardOwnedSpirits match on.
        pd.m_128379_("CursedSpirit", true);
        pd.m_128359_("OWNER_UUID", bt.m_20149_());
        pd.m_128347_("friend_num", friend);
        pd.m_128347_("friend_num_worker", friend);
        pd.m_128379_("Player", false);
        pd.m_128379_(SUMMON_MARKER, true);
        // Lets recallSpirits requeue this spirit under the same roster id.
        pd.m_128359_(SPIRIT_ID_KEY, sp.id());

        if (le instanceof Mob mob) {
            // keep it from despawning and hand it her current target
            mob.m_21530_();
            LivingEntity t = bt.m_5448_();
            if (t != null && t.m_6084_())
                mob.m_6710_(t);
        }

        // Stats and bonds are applied before the entity is added to the level.
        applyStats(le, sp.hp(), sp.armor(), sp.str());
        applyBuffs(le, sp.buffs());

        ((ServerLevel) bt.m_9236_()).m_7967_(le);
    }

    private static void applyStats(LivingEntity le, double hp, double armor, double str) {
        setAttr(le, Attributes.f_22276_, hp);
        setAttr(le, Attributes.f_22284_, armor);
        // The Strength amplifier is str - 1 floored at 0, e.g. str 45 gives amplifier 44, level
        // 45. Maximum health is set first so the heal below reaches hp, e.g. 1328 for grade 3.12.
        le.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1,
                (int) Math.max(0, str - 1), false, false, true), null); // Strength level = str
        le.m_21153_((float) hp);
    }

    private static void applyBuffs(LivingEntity le, String buffs) {
        // Unknown or empty buffs fall to the default and add nothing. Every bond is permanent and
        // hidden, and modulo adds the same REAL_HUMANS_BOND as humans plus two more bonds.
        switch (buffs) {
            case "rival" -> le.m_147215_(new MobEffectInstance(ModMobEffects.RIVAL_BOND.get(), -1, 2, false, false, true), null);
            case "humans" ->
                    le.m_147215_(new MobEffectInstance(ModMobEffects.REAL_HUMANS_BOND.get(), -1, 3, false, false, true), null);
            case "modulo" -> {
                le.m_147215_(new MobEffectInstance(ModMobEffects.REAL_HUMANS_BOND.get(), -1, 3, false, false, true), null);
                le.m_147215_(new MobEffectInstance(ModMobEffects.BOND_CHEATER.get(), -1, 0, false, false, true), null);
                le.m_147215_(new MobEffectInstance(ModMobEffects.YOU_ARE_ME_BOND.get(), -1, 1, false, false, true), null);
            }
            default -> {
            } // no bond
        }
    }

    /**
     * 20% HP: summon one Mahoraga with her stats and team, then possess it.
     */
    private static void summonMahoraga(BaishaTangEntity bt, CompoundTag data) {
        data.m_128379_(MAHORAGA_DONE_KEY, true);
        Entity e = JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get().m_20615_(bt.m_9236_());
        if (!(e instanceof LivingEntity mah))
            return;
        double friend = bt.getPersistentData().m_128459_("friend_num"); // same team as her spirits
        // Placed 4 blocks along +x from her, facing her yaw.
        mah.m_7678_(bt.m_20185_() + 4, bt.m_20186_(), bt.m_20189_(), bt.m_146908_(), 0.0F);
        CompoundTag pd = mah.getPersistentData();
        pd.m_128347_("friend_num", friend);
        pd.m_128347_("friend_num_worker", friend);
        pd.m_128379_("Player", false);
        // MAHORAGA_MARK_KEY together with her UUID in MAHORAGA_OWNER_KEY lets onLivingDeath find
        // her when it dies.
        pd.m_128379_(MAHORAGA_MARK_KEY, true);
        pd.m_128359_(MAHORAGA_OWNER_KEY, bt.m_20149_());
        pd.m_128347_("cnt_target", 1.0);
        pd.m_128379_("jjkChara", true);
        pd.m_128379_("UseCursedTechnique", true);
        if (mah instanceof Mob mob) {
            mob.m_21530_();
            LivingEntity t = bt.m_5448_();
            if (t != null && t.m_6084_())
                mob.m_6710_(t);
        }
        // ---- her Mahoraga's stats ----
        setAttr(mah, Attributes.f_22276_, 1400.0);
        setAttr(mah, Attributes.f_22284_, 25.0);
        // Health 1400 and armor 25 are base values; Strength amplifier 39 is level 40, and the
        // heal that follows fills the new maximum.
        mah.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, 39, false, false, true), null);
        mah.m_21153_(1400f);
        // The helmet is put straight into the head slot, replacing whatever was there.
        mah.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()));
        mah.m_147215_(new MobEffectInstance(ModMobEffects.BOND_GUARDIAN_SHIKIGAMI.get(), -1, 0, false, false, true), null);
        // ---- SIZE +3.0 via ADDITION ----
        AttributeInstance size = mah.m_21051_(JujutsucraftModAttributes.SIZE.get());
        // Skipped when the entity lacks the SIZE attribute; the ADDITION adds 3.0 to its base.
        if (size != null)
            size.m_22125_(new AttributeModifier(
                    UUID.fromString("b1a2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d"), "rjjk_baishatang_mahoraga_scale", 3.0,
                    AttributeModifier.Operation.ADDITION));
        // The UUID is stored before the entity is added, so findMahoraga can locate it from the
        // next tick.
        data.m_128359_(MAHORAGA_UUID_KEY, mah.m_20149_());
        ((ServerLevel) bt.m_9236_()).m_7967_(mah);

        // Possession follows the spawn directly, so from this tick she is hidden on it.
        possess(bt, mah, data);

        // Broadcast to every player in her level.
        bt.m_9236_().m_6907_().forEach(p -> p.m_5661_(
                Component.m_237113_("§b白鲨糖：降临吧，魔虚罗，请保护我。"), false));
    }

    /**
     * Hide her inside the Mahoraga: invulnerable, invisible, kept at its position.
     */
    private static void possess(BaishaTangEntity bt, LivingEntity mah, CompoundTag data) {
        // These are the same flags and placement that tickPossession re-applies every tick: she
        // sits at the Mahoraga's x and z, half its height up, with its yaw.
        data.m_128379_(POSSESSED_KEY, true);
        bt.m_20331_(true);
        bt.m_6842_(true);
        bt.m_20340_(false);
        // Zeroing her movement and clearing her path keep her from wandering before tickPossession
        // positions her again.
        bt.m_20334_(0, 0, 0);
        bt.m_21573_().m_26573_();
        bt.m_7678_(mah.m_20185_(), mah.m_20186_() + mah.m_20206_() * 0.5, mah.m_20189_(), mah.m_146908_(), 0.0F);
    }

    private static void tickPossession(BaishaTangEntity bt, CompoundTag data) {
        if (!data.m_128471_(POSSESSED_KEY))
            return;
        // The Mahoraga is looked up by stored UUID within 256 blocks; if it is missing there or
        // dead, possession ends where she stands.
        LivingEntity mah = findMahoraga(bt, data);
        if (mah == null || !mah.m_6084_()) {
            endPossession(bt, data, bt.m_20185_(), bt.m_20186_(), bt.m_20189_()); // Mahoraga gone -> release her
            return;
        }
        bt.m_20331_(true);
        // Invulnerability and the hidden state are re-asserted each tick in case something else
        // changed them.
        if (!bt.m_20145_())
            bt.m_6842_(true);
        bt.m_20340_(false);
        bt.m_20334_(0, 0, 0);
        bt.m_7678_(mah.m_20185_(), mah.m_20186_() + mah.m_20206_() * 0.5, mah.m_20189_(), mah.m_146908_(), 0.0F);
        bt.m_21573_().m_26573_();
        // Without a living target she takes the stored one, or failing that the Mahoraga's own
        // target, and stores it only if setting the target took effect.
        LivingEntity current = bt.m_5448_();
        if (current == null || !current.m_6084_()) {
            LivingEntity restored = findEntityByUuid(bt, data.m_128461_(TARGET_KEY));
            if (restored == null || !restored.m_6084_())
                restored = mah instanceof Mob mahMob ? mahMob.m_5448_() : null;
            if (restored != null && restored.m_6084_() && restored != bt) {
                bt.m_6710_(restored);
                if (bt.m_5448_() == restored)
                    data.m_128359_(TARGET_KEY, restored.m_20149_());
            }
        }
        // Zeroed on every possessed tick, which keeps the recall in tickSummon from firing while
        // she rides.
        data.m_128405_(NO_TARGET_KEY, 0);
    }

    /**
     * Scans living entities within 256 blocks of self and returns the first whose UUID string
     * matches; a null or empty id, or no match in range, gives null.
     */
    private static LivingEntity findEntityByUuid(LivingEntity self, String uuid) {
        if (uuid == null || uuid.isEmpty())
            return null;
        for (LivingEntity e : self.m_9236_().m_6443_(LivingEntity.class, self.m_20191_().m_82400_(256),
                e -> uuid.equals(e.m_20149_())))
            return e;
        return null;
    }

    /**
     * Release her from the possessed state at the given position.
     */
    private static void endPossession(BaishaTangEntity bt, CompoundTag data, double x, double y, double z) {
        // The flag is cleared so tickPossession stops pinning her; she is made vulnerable and
        // visible and moved to the given point, which onLivingDeath passes as the Mahoraga's death
        // spot.
        data.m_128379_(POSSESSED_KEY, false);
        bt.m_20331_(false);
        bt.m_6842_(false);
        bt.m_6021_(x, y, z);
    }

    /**
     * Same range-limited search as findEntityByUuid, on MAHORAGA_UUID_KEY; before the first summon
     * the key reads empty and null is returned.
     */
    private static LivingEntity findMahoraga(BaishaTangEntity bt, CompoundTag data) {
        String uuid = data.m_128461_(MAHORAGA_UUID_KEY);
        if (uuid.isEmpty())
            return null;
        for (LivingEntity e : bt.m_9236_().m_6443_(LivingEntity.class, bt.m_20191_().m_82400_(256),
                e -> uuid.equals(e.m_20149_())))
            return e;
        return null;
    }

    /**
     * A Mahoraga out of range counts as not living, so the 20% checks may summon another.
     */
    private static boolean hasLivingMahoraga(BaishaTangEntity bt, CompoundTag data) {
        LivingEntity mah = findMahoraga(bt, data);
        return mah != null && mah.m_6084_();
    }

    /**
     * 1% HP: lock her health at 1%, slow her heavily and pull all her spirits to her,
     * then charge for UZUMAKI_CHARGE_TICKS before casting.
     */
    private static void startUzumakiCharge(BaishaTangEntity bt, CompoundTag data) {
        // Set at charge start, not at cast, so neither caller can start it twice and tickSummon
        // stops at once.
        data.m_128379_(UZUMAKI_DONE_KEY, true);
        data.m_128356_(UZUMAKI_CHARGE_END_KEY, bt.m_9236_().m_46467_() + UZUMAKI_CHARGE_TICKS);
        // Health is locked at 1% through LockHealthHandler until tickUzumakiCharge unlocks it.
        LockHealthHandler.setLockHealth(bt, true, UZUMAKI_THRESHOLD);
        // Lasts 140 ticks at amplifier 9, longer than the 100-tick charge.
        bt.m_147215_(new MobEffectInstance(MobEffects.f_19597_, 140, 9, false, false, true), null);
        // Threshold 0 pulls every owned spirit within 256 blocks next to her.
        gatherOwnedSpirits(bt, 0.0);
        bt.m_9236_().m_6907_().forEach(p -> p.m_5661_(
                Component.m_237113_("§c白鲨糖开始蓄力漩涡……"), false));
    }

    /**
     * Show charge particles until the charge ends, then unlock her health and cast.
     */
    private static void tickUzumakiCharge(BaishaTangEntity bt, CompoundTag data) {
        long end = data.m_128454_(UZUMAKI_CHARGE_END_KEY);
        // 0 or less means no charge is running.
        if (end <= 0)
            return;
        // Until the end time, each tick only spawns particles, and only on a ServerLevel.
        if (bt.m_9236_().m_46467_() < end) {
            if (bt.m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123746_, bt.m_20185_(), bt.m_20186_() + 2.0, bt.m_20189_(), 6, 0.6, 0.8, 0.6, 0.01);
                sl.m_8767_(ParticleTypes.f_123745_, bt.m_20185_(), bt.m_20186_() + 2.0, bt.m_20189_(), 3, 0.4, 0.6, 0.4, 0.005);
            }
            return;
        }
        // charge complete: unlock and cast.
        data.m_128356_(UZUMAKI_CHARGE_END_KEY, 0L);
        // With the end time already reset to 0 above, the unlock and cast happen only once.
        LockHealthHandler.setLockHealth(bt, false);
        castUzumaki(bt, data);
    }

    /**
     * Cast Uzumaki in front of her, schedule the spirit cleanup and heal her to 50%.
     */
    private static void castUzumaki(BaishaTangEntity bt, CompoundTag data) {
        data.m_128379_(UZUMAKI_DONE_KEY, true);
        CompoundTag pd = bt.getPersistentData();
        // Yaw plus 90 degrees in radians gives a point 2 blocks out, e.g. yaw 0 gives cos 90° = 0
        // and sin 90° = 1, so the point sits +2 on z.
        double yaw = Math.toRadians(bt.m_146908_() + 90.0);
        pd.m_128347_("x_pos", bt.m_20185_() + Math.cos(yaw) * 2.0);
        pd.m_128347_("y_pos", bt.m_20186_() + bt.m_20206_() * 0.5);
        pd.m_128347_("z_pos", bt.m_20189_() + Math.sin(yaw) * 2.0);
        // The position keys and cnt1, cnt2, cnt3 and cnt9 are written into her data immediately
        // before SkillUzumakiProcedure.execute runs with her as the entity.
        pd.m_128347_("cnt1", 20.0);
        pd.m_128347_("cnt2", 0.0);
        pd.m_128347_("cnt3", 0.0);
        pd.m_128347_("cnt9", 20.0);
        SkillUzumakiProcedure.execute(
                bt.m_9236_(), bt.m_20185_(), bt.m_20186_(), bt.m_20189_(), bt);
        // 100 ticks later her spirits are discarded.
        data.m_128356_(UZUMAKI_END_KEY, bt.m_9236_().m_46467_() + 100);
        // Broadcast to every player in her level.
        bt.m_9236_().m_6907_().forEach(p -> p.m_5661_(
                Component.m_237113_("§c白鲨糖：这就是最后一次了，漩涡！"), false));
        // Heals her to half her maximum, 850 with 1700 HP, after the cast.
        bt.m_21153_(bt.m_21233_() * 0.5f);
    }

    /**
     * Despawn every spawned spirit once her uzumaki ends (called each tick).
     */
    private static void tickUzumakiCleanup(BaishaTangEntity bt, CompoundTag data) {
        long end = data.m_128454_(UZUMAKI_END_KEY);
        // Fires once when game time reaches the stored end, then resets to 0.
        if (end <= 0 || bt.m_9236_().m_46467_() < end)
            return;
        data.m_128356_(UZUMAKI_END_KEY, 0L);
        discardOwnedSpirits(bt);
    }

    private static void discardOwnedSpirits(BaishaTangEntity bt) {
        // Removes every owned spirit within 256 blocks without requeueing, unlike recallSpirits.
        AABB box = bt.m_20191_().m_82400_(256);
        String owner = bt.m_20149_();
        for (LivingEntity e : bt.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e.getPersistentData().m_128471_("CursedSpirit")
                        && owner.equals(e.getPersistentData().m_128461_("OWNER_UUID"))))
            e.m_146870_();
    }

    // ---------- mark and enlarge her own Uzumaki ----------

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_())
            return;
        Entity entity = event.getEntity();
        if (!(entity instanceof UzumakiEntity))
            return;

        // only her own Uzumaki: its NameRanged_ranged matches her NameRanged.
        double nr = entity.getPersistentData().m_128459_("NameRanged_ranged");
        if (nr == 0.0)
            return;
        for (BaishaTangEntity bt : event.getLevel().m_45976_(BaishaTangEntity.class,
                entity.m_20191_().m_82400_(256))) {
            if (bt.getPersistentData().m_128459_("NameRanged") != nr)
                continue;
            // The first matching BaishaTangEntity marks the entity with rjjk_uzumaki_mult and ends
            // the loop.
            entity.getPersistentData().m_128379_("rjjk_uzumaki_mult", true);
            // SIZE +1.4 via ADDITION, applied once.
            if (entity instanceof LivingEntity uz) {
                AttributeInstance usize = uz.m_21051_(JujutsucraftModAttributes.SIZE.get());
                // Testing for UZUMAKI_SIZE_UUID first keeps the 1.4 bonus from being added twice.
                if (usize != null && usize.m_22111_(UZUMAKI_SIZE_UUID) == null)
                    usize.m_22125_(new AttributeModifier(
                            UZUMAKI_SIZE_UUID, "rjjk_baishatang_uzumaki_scale", 1.4,
                            AttributeModifier.Operation.ADDITION));
            }
            break;
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof BaishaTangEntity bt) || bt.m_9236_().f_46443_)
            return;
        CompoundTag data = bt.getPersistentData();
        // Calls init here too, in case she is hit before her first tick.
        if (!data.m_128471_(INIT_KEY))
            init(bt, data);
        // Projected health uses the raw event amount, and each threshold fires only when this hit
        // crosses it: e.g. 400 health and 100 damage gives 300, crossing the 340 line at 1700 HP.
        float projected = bt.m_21223_() - event.getAmount();
        float max = bt.m_21233_();
        // 20% HP line: summon Mahoraga unless one is alive or hers has already died.
        if (!data.m_128471_(MAHORAGA_DEAD_KEY) && bt.m_21223_() > max * MAHORAGA_THRESHOLD
                && projected <= max * MAHORAGA_THRESHOLD && !hasLivingMahoraga(bt, data))
            summonMahoraga(bt, data);
        // 1% HP line: start the uzumaki charge.
        if (!data.m_128471_(UZUMAKI_DONE_KEY) && bt.m_21223_() > max * UZUMAKI_THRESHOLD
                && projected <= max * UZUMAKI_THRESHOLD)
            startUzumakiCharge(bt, data);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_)
            return;
        LivingEntity dead = event.getEntity();

        // Her Mahoraga died: mark it dead and release her if she was possessing it.
        if (dead.getPersistentData().m_128471_(MAHORAGA_MARK_KEY)) {
            // Finds her by her UUID string among BaishaTangEntity within 256 blocks of the dead
            // Mahoraga; setting MAHORAGA_DEAD_KEY stops any further Mahoraga for her.
            String owner = dead.getPersistentData().m_128461_(MAHORAGA_OWNER_KEY);
            for (BaishaTangEntity bt : dead.m_9236_().m_6443_(BaishaTangEntity.class,
                    dead.m_20191_().m_82400_(256), e -> owner.equals(e.m_20149_()))) {
                bt.getPersistentData().m_128379_(MAHORAGA_DEAD_KEY, true);
                if (bt.getPersistentData().m_128471_(POSSESSED_KEY))
                    endPossession(bt, bt.getPersistentData(), dead.m_20185_(), dead.m_20186_(), dead.m_20189_());
            }
            return;
        }

        if (!(dead instanceof BaishaTangEntity bt))
            return;

        // While any of her Cirnos lives, cancel the death and heal to full.
        if (BaishaCirnoHandler.hasAliveCirno(bt)) {
            // Cancelling the death and healing her to full repeats on every death while
            // BaishaCirnoHandler.hasAliveCirno reports one.
            event.setCanceled(true);
            bt.m_21153_(bt.m_21233_());
            return;
        }

        // She actually dies: remove her Mahoraga and her spirits.
        String muuid = bt.getPersistentData().m_128461_(MAHORAGA_UUID_KEY);
        // Her Mahoraga is removed only if it is within 256 blocks; her owned spirits are then
        // removed the same way.
        if (!muuid.isEmpty()) {
            for (LivingEntity mah : bt.m_9236_().m_6443_(LivingEntity.class,
                    bt.m_20191_().m_82400_(256), e -> muuid.equals(e.m_20149_())))
                mah.m_146870_();
        }
        discardOwnedSpirits(bt);
    }
}
