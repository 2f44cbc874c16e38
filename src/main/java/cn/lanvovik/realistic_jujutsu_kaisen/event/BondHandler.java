/*
 * Grants paired characters bond status effects, Strength levels and attribute modifiers, and
 * scales the damage they deal and take. A server-side check runs once per second on every living
 * entity and calls each bond's tick method. Each tick method first works out the entity's role,
 * then prefers a partner-dead flag or counter in persistent NBT over a 30-block scan for a live
 * partner. onLivingDeath writes those flags and counters onto surviving partners within 200
 * blocks, so a tick method reacts to a death at most one second later. onLivingHurt reads the bond
 * effects' amplifiers and multiplies the pending damage, while Strength from all bonds is kept in
 * one shared effect whose amplifier is the sum of per-bond contributions stored in NBT.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoSatoruUnsealedEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaFushiguroCullingGameEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Character bond system. Once per second each bond character checks for its partners within 30 blocks
 * and gains bond effects, strength and attribute bonuses; partner deaths are tracked through persistent
 * NBT flags and counters set by {@link #onLivingDeath}. Damage multipliers are applied in {@link #onLivingHurt}.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class BondHandler {

    /**
     * Half-width of every proximity scan. The entity's block cell is inflated by this amount, so
     * the scanned area is a cube about 61 blocks across rather than a sphere, and a partner near a
     * corner, about 52 blocks away, still counts.
     */
    private static final double BOND_RADIUS = 30.0;
    /** Self-heal: 2% of max HP per second for brotherhood bond Lv1/Lv2. */
    private static final float BROTHERHOOD_HEAL_LV1 = 0.02f;
    /**
     * The Lv2 value is used once the partner-dead flag is set, and the Lv1 value while the partner
     * is merely nearby. Both are multiplied by max health in applyBrotherhoodHeal.
     */
    private static final float BROTHERHOOD_HEAL_LV2 = 0.02f;
    /** Outgoing damage multipliers for brotherhood bond; the partner-dead level is stronger. */
    private static final float BROTHERHOOD_DAMAGE_LV1 = 1.05f;
    /**
     * onLivingHurt chooses between the two from the attacker's amplifier: 0 gives Lv1 and any
     * higher amplifier gives Lv2.
     */
    private static final float BROTHERHOOD_DAMAGE_LV2 = 1.08f;
    /** First Three bond damage reduction per level. */
    private static final float FIRST_THREE_REDUCTION_LV1 = 0.95f;
    /**
     * Levels Lv1 to Lv3 correspond to bond amplifiers 0, 1 and 2, which tickFirstThreeBond sets
     * from the dead-member counter.
     */
    private static final float FIRST_THREE_REDUCTION_LV2 = 0.92f;
    private static final float FIRST_THREE_REDUCTION_LV3 = 0.90f;
    /** First Three bond outgoing damage per level. */
    private static final float FIRST_THREE_DAMAGE_LV2 = 1.05f;
    private static final float FIRST_THREE_DAMAGE_LV3 = 1.08f;
    /** Real Humans bond incoming damage multipliers per level. */
    private static final float REAL_HUMANS_REDUCTION_LV2 = 0.95f;
    /**
     * Real Humans levels 1 to 4 are amplifiers 0 to 3. Level 1 has no entry because onLivingHurt
     * falls back to 1.0 for amplifier 0, leaving damage unchanged.
     */
    private static final float REAL_HUMANS_REDUCTION_LV3 = 0.95f;
    private static final float REAL_HUMANS_REDUCTION_LV4 = 0.92f;
    /** Real Humans bond outgoing damage multipliers per level. */
    private static final float REAL_HUMANS_DAMAGE_LV2 = 1.03f;
    private static final float REAL_HUMANS_DAMAGE_LV3 = 1.04f;
    private static final float REAL_HUMANS_DAMAGE_LV4 = 1.06f;
    /** Real Humans bond self-heal per second at Lv3 and Lv4; lower levels have none. */
    private static final float REAL_HUMANS_HEAL_LV3 = 0.02f;
    /**
     * Both are multiplied by max health in applyRealHumansHeal; with 100 max HP, Lv4 restores 3 HP
     * each second while the entity is injured.
     */
    private static final float REAL_HUMANS_HEAL_LV4 = 0.03f;
    /** Real Humans bond Lv4: +5 armor. */
    private static final double REAL_HUMANS_ARMOR_LV4 = 5.0;
    /** Real Humans bond attribute modifier UUIDs. */
    private static final UUID REAL_HUMANS_STRENGTH_UUID = UUID.fromString("7e1c3b6f-2d9a-4c8e-8f5b-0a3d6e9f1c41");
    /**
     * The armor modifier is added only at level 4 and removed at every other level, and it is
     * checked before adding, so it cannot stack with itself.
     */
    private static final UUID REAL_HUMANS_ARMOR_UUID = UUID.fromString("4d2a9c8e-6f1b-4e3d-9a7c-5b8e0d2f6a13");
    /** Best Friends bond: Deep Concentration amplifier kept on the survivor after the partner dies (level 10). */
    private static final int DEEP_CONCENTRATION_AMPLIFIER = 9;
    /** Rival bond: outgoing damage at amplifier 1, damage reduction at amplifier 2. */
    private static final float RIVAL_DAMAGE_LV1 = 1.06f;
    private static final float RIVAL_REDUCTION_LV2 = 0.97f;
    /**
     * This is not an attribute modifier. applyBondStrength appends it to a persistent-data key
     * that records how many Strength levels this bond currently contributes.
     */
    private static final UUID RIVAL_STRENGTH_UUID = UUID.fromString("9a5d2f7e-3b1c-4d8e-9c6a-2f0b7e8d1a42");
    /**
     * Set on Maki by onLivingDeath when Naoya dies within 200 blocks, and read by tickRivalBond.
     * Like every death flag here, it lives in persistent NBT and this class never clears it.
     */
    private static final String RIVAL_NAOYA_DEAD_KEY = "rjjk_rival_naoya_dead";
    /**
     * The mirror flag: it is set on Naoya when Maki dies and is only read for the Naoya role.
     */
    private static final String RIVAL_MAKI_DEAD_KEY = "rjjk_rival_maki_dead";
    /** You Are Me bond (Mahito + Itadori). */
    private static final UUID YOU_ARE_ME_STRENGTH_UUID = UUID.fromString("5a3c8d1e-2f6b-4a9e-8c3d-7b1e0a9f4c52");
    /**
     * Set on whichever side of the pair survives. The survivor keeps amplifier 1 and a Deep
     * Concentration effect whose strength depends on its role.
     */
    private static final String YOU_ARE_ME_PARTNER_DEAD_KEY = "rjjk_you_are_me_partner_dead";
    private static final int YOU_ARE_ME_MAHITO_DEEP_CONCENTRATION_AMPLIFIER = 2; // level 3
    private static final int YOU_ARE_ME_YUJI_DEEP_CONCENTRATION_AMPLIFIER = 9; // level 10
    /** Regret bond (Gojo + Geto). */
    private static final UUID REGRET_STRENGTH_UUID = UUID.fromString("7b2d4a9f-3c5e-4d80-9f6a-1e8b2c5d7a64");
    /**
     * Set on the surviving special grade Gojo or student Geto, and read by tickRegretBond before
     * any proximity scan.
     */
    private static final String REGRET_PARTNER_DEAD_KEY = "rjjk_regret_partner_dead";
    /** Won't Get Cold bond (Sukuna + Uraume). */
    private static final UUID WONT_GET_COLD_STRENGTH_UUID = UUID.fromString("9c4e6b2d-1f7a-4c3e-8b5d-2a9f0e6d8c31");
    /**
     * Set on the surviving Sukuna or Uraume, and read by tickWontGetColdBond before any proximity
     * scan.
     */
    private static final String WONT_GET_COLD_PARTNER_DEAD_KEY = "rjjk_wont_get_cold_partner_dead";
    /** Cursed Tech and Body bond (Gojo + Toji). */
    private static final UUID CURSED_TECH_AND_BODY_STRENGTH_UUID = UUID.fromString("d8a1f5c3-6e2b-4d7f-9a4e-3c0b8d2f6a71");
    /**
     * CURSED_VICTORY_KEY is set on the surviving student Gojo when Toji dies. BODY_VICTORY_KEY is
     * set on Toji when student Gojo dies.
     */
    private static final String CURSED_VICTORY_KEY = "rjjk_cursed_tech_victory";
    private static final String BODY_VICTORY_KEY = "rjjk_body_victory";
    /** Cursed Tech vs Body damage multipliers: +3% outgoing damage; -5% incoming damage. */
    private static final float CURSED_VICTORY_DAMAGE = 1.03f;
    /**
     * These apply only at amplifier 1 (attacker Gojo) and amplifier 2 (victim Toji) respectively.
     */
    private static final float BODY_VICTORY_REDUCTION = 0.95f;
    /** Incoming damage multiplier for the Universe's Strongest, Shijuku Final and Old Grievances bonds. */
    private static final float BOND_BASE_REDUCTION = 0.95f;
    /** Universe's Strongest (Dabura + Mahoraga) and Advanced Earth Tech modifiers. */
    private static final UUID UNIVERSE_STRENGTH_UUID = UUID.fromString("1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d");
    /**
     * The max-health UUIDs are real additive modifiers on the max-health attribute. The strength
     * UUIDs beside them only name stored Strength contributions.
     */
    private static final UUID UNIVERSE_MAXHP_UUID = UUID.fromString("2b3c4d5e-6f7a-4b8c-9d0e-1f2a3b4c5d6e");
    /**
     * Advanced Earth Tech replaces Universe's Strongest on Dabura after Mahoraga dies. Its two
     * factors compound with any other bond multipliers in onLivingHurt.
     */
    private static final float EARTH_TECH_DAMAGE = 1.20f;
    private static final float EARTH_TECH_REDUCTION = 0.90f;
    /**
     * This is a Strength-contribution key of 6 levels. The max-health UUID below carries the real
     * +200 modifier.
     */
    private static final UUID EARTH_TECH_STRENGTH_UUID = UUID.fromString("3c4d5e6f-7a8b-4c9d-0e1f-2a3b4c5d6e7f");
    private static final UUID EARTH_TECH_MAXHP_UUID = UUID.fromString("4d5e6f7a-8b9c-4d0e-1f2a-3b4c5d6e7f80");
    /** Guardian Shikigami outgoing damage multiplier. */
    private static final float GUARDIAN_DAMAGE = 1.10f;
    /** Guardian Shikigami incoming damage multiplier. */
    private static final float GUARDIAN_REDUCTION = 0.80f;
    /** Guardian Shikigami growth intervals (ticks, 20 ticks = 1 second). */
    private static final int GUARDIAN_HP_INTERVAL_TICKS = 300;      // +40 HP every 15 seconds
    private static final int GUARDIAN_STR_INTERVAL_TICKS = 900;     // +6 strength every 45 seconds
    private static final int GUARDIAN_ARMOR_INTERVAL_TICKS = 1200;  // +2 armor every 60 seconds
    /**
     * Growth counts whole milestones only. For example, after 900 growth ticks the modifiers are
     * +120 HP, +6 attack and +0 armor.
     */
    private static final double GUARDIAN_HP_PER_MILESTONE = 40.0;
    private static final double GUARDIAN_STR_PER_MILESTONE = 6.0;
    private static final double GUARDIAN_ARMOR_PER_MILESTONE = 2.0;
    /** Guardian Shikigami growth attribute modifier UUIDs. */
    private static final UUID GUARDIAN_MAXHP_UUID = UUID.fromString("5e6f7a8b-9c0d-4e1f-2a3b-4c5d6e7f8091");
    /**
     * Unlike most strength UUIDs in this class, this one is a real attack-damage attribute
     * modifier, set through applyAttributeValue.
     */
    private static final UUID GUARDIAN_STRENGTH_UUID = UUID.fromString("6f7a8b9c-0d1e-4f2a-3b4c-5d6e7f8091a2");
    private static final UUID GUARDIAN_ARMOR_UUID = UUID.fromString("7a8b9c0d-1e2f-4a3b-4c5d-6e7f8091a2b3");
    /** Persistent data keys for Mahoraga/Dabura deaths and Guardian Shikigami growth time. */
    private static final String UNIVERSE_MAHORAGA_DEAD_KEY = "rjjk_universe_mahoraga_dead";
    private static final String UNIVERSE_DABURA_DEAD_KEY = "rjjk_universe_dabura_dead";
    /**
     * Holds the Guardian growth clock in ticks, advanced by 20 per call. It persists with the
     * entity and is never reset here, so growth resumes where it stopped.
     */
    private static final String GUARDIAN_GROWTH_TICKS_KEY = "rjjk_guardian_growth_ticks";
    /** Warrior Awakening outgoing and incoming damage multipliers. */
    private static final float WARRIOR_AWAKENING_DAMAGE = 1.10f;
    private static final float WARRIOR_AWAKENING_REDUCTION = 0.95f;
    /** Shijuku Final bond (Gojo + Sukuna) modifiers. */
    private static final UUID SHIJUKU_STRENGTH_UUID = UUID.fromString("8b9c0d1e-2f3a-4b4c-5d6e-7f8091a2b3c4");
    private static final UUID SHIJUKU_MAXHP_UUID = UUID.fromString("9c0d1e2f-3a4b-4c5d-6e7f-8091a2b3c4d5");
    /** Fight to the Death / Unforgettable incoming damage multipliers and modifiers. */
    private static final float FIGHT_TO_DEATH_REDUCTION = 0.90f;
    /**
     * This is a Strength-contribution key only; the max-health UUID next to it is the actual +100
     * modifier.
     */
    private static final UUID FIGHT_TO_DEATH_STRENGTH_UUID = UUID.fromString("0d1e2f3a-4b5c-4d6e-7f80-91a2b3c4d5e6");
    private static final UUID FIGHT_TO_DEATH_MAXHP_UUID = UUID.fromString("1e2f3a4b-5c6d-4e7f-8091-a2b3c4d5e6f7");
    private static final float UNFORGETTABLE_REDUCTION = 0.90f;
    /**
     * As with Fight to the Death, this is a Strength-contribution key of 2 levels paired with a
     * +100 max-health modifier.
     */
    private static final UUID UNFORGETTABLE_STRENGTH_UUID = UUID.fromString("2f3a4b5c-6d7e-4f80-91a2-b3c4d5e6f708");
    private static final UUID UNFORGETTABLE_MAXHP_UUID = UUID.fromString("3a4b5c6d-7e8f-4a91-92b3-c4d5e6f70819");
    /** Shijuku Final mode detection: Gojo/Sukuna death NBT key. */
    private static final String SHIJUKU_SUKUNA_DEAD_KEY = "rjjk_shijuku_sukuna_dead";
    /**
     * The Shijuku flags are only written and read for entities that pass isShijukuBondGojo or
     * isShijukuBondSukuna, so the excluded variants never see them.
     */
    private static final String SHIJUKU_GOJO_DEAD_KEY = "rjjk_shijuku_gojo_dead";
    /** Domain Expansion amplifier forced under Fight to the Death. */
    private static final int FIGHT_TO_DEATH_DOMAIN_AMPLIFIER = 1;
    /** Old Grievances bond (Itadori + Mahito). */
    private static final UUID GRIEVANCES_STRENGTH_UUID = UUID.fromString("4b5c6d7e-8f90-4aa1-b2c3-d4e5f6071829");
    private static final UUID GRIEVANCES_MAXHP_UUID = UUID.fromString("5c6d7e8f-901a-4bb2-c3d4-e5f60718293a");
    /** Clear Mind incoming damage multiplier and modifiers. */
    private static final float CLEAR_MIND_REDUCTION = 0.90f;
    /**
     * The Clear Mind contribution is 2 Strength levels, alongside a +100 max-health modifier and a
     * permanent Zone effect.
     */
    private static final UUID CLEAR_MIND_STRENGTH_UUID = UUID.fromString("6d7e8f90-1a2b-4cc3-d4e5-f60718293a4b");
    private static final UUID CLEAR_MIND_MAXHP_UUID = UUID.fromString("7e8f901a-2b3c-4dd4-e5f6-0718293a4b5c");
    /** Cheater modifiers. */
    private static final UUID CHEATER_STRENGTH_UUID = UUID.fromString("8f901a2b-3c4d-4ee5-f607-18293a4b5c6d");
    private static final UUID CHEATER_MAXHP_UUID = UUID.fromString("901a2b3c-4d5e-4ff6-0718-293a4b5c6d7e");
    /**
     * This is a real armor modifier of +30, applied through applyAttributeValue. No path in this
     * class removes it.
     */
    private static final UUID CHEATER_ARMOR_UUID = UUID.fromString("0a1b2c3d-4e5f-4a07-1829-3a4b5c6d7e8f");
    /** Old Grievances mode detection: Mahito/Itadori death NBT key. */
    private static final String GRIEVANCES_MAHITO_DEAD_KEY = "rjjk_grievances_mahito_dead";
    /**
     * These flags are set by onLivingDeath for the special grade Itadori and isMahitoJJSK pair,
     * which is distinct from the You Are Me pair.
     */
    private static final String GRIEVANCES_ITADORI_DEAD_KEY = "rjjk_grievances_itadori_dead";
    /** Zone amplifier kept under Clear Mind. */
    private static final int CLEAR_MIND_ZONE_AMPLIFIER = 2;

    /**
     * Entry point for all proximity and death-flag bonds. Each tick method below returns
     * immediately for entities that are not one of its characters.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Client-side copies are skipped, so effects, NBT and modifiers change only on the server.
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        // Entities whose health has run out are skipped, so no bond is reapplied to them.
        if (!entity.m_6084_()) return;
        // Runs once per second
        if (entity.m_9236_().m_46467_() % 20 != 0L) return;
        // The gate above uses the level's shared game time, not a per-entity counter, so every
        // entity updates on the same tick. The heal percentages and Guardian growth assume exactly
        // one call per 20 ticks.
        tickBrotherhoodBond(entity);
        tickFirstThreeBond(entity);
        tickRealHumansBond(entity);
        tickBestFriendsBond(entity);
        tickRivalBond(entity);
        tickYouAreMeBond(entity);
        tickRegretBond(entity);
        tickWontGetColdBond(entity);
        tickCursedTechAndBodyBond(entity);
        tickUniverseStrongestBond(entity);
        // Several checks can match one entity, and all of them add Strength through
        // applyBondStrength, so none of them may set the Strength effect directly.
        tickShijukuFinalBond(entity);
        tickOldGrievancesBond(entity);
    }

    /**
     * Multiplies the pending damage by each matching bond factor in turn, so the factors compound.
     * For example, an Earth Tech attacker hitting a Guardian Shikigami victim turns 10 damage into
     * 10 × 1.20 × 0.80 = 9.6.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Client-side hurt events are ignored; the amount is changed only where the damage is
        // actually applied.
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        // Damage without a living responsible entity leaves attacker null, so only the victim-side
        // reductions below can apply.
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity src ? src : null;
        if (attacker != null && attacker.m_21023_(ModMobEffects.BOND_BROTHERHOOD.get())) {
            int amp = attacker.m_21124_(ModMobEffects.BOND_BROTHERHOOD.get()).m_19564_();
            // Amplifier 1 is set only after the partner's death, so the survivor deals 8% more
            // damage compared with 5% while the pair is together.
            float multiplier = amp >= 1 ? BROTHERHOOD_DAMAGE_LV2 : BROTHERHOOD_DAMAGE_LV1;
            event.setAmount(event.getAmount() * multiplier);
        }
        if (victim.m_21023_(ModMobEffects.FIRST_THREE_BOND.get())) {
            int amp = victim.m_21124_(ModMobEffects.FIRST_THREE_BOND.get()).m_19564_();
            // Amplifier 2 (two members dead) gives 0.90, 1 gives 0.92 and 0 gives 0.95. For
            // example, 20 damage at amplifier 1 becomes 18.4.
            float reduction = amp >= 2 ? FIRST_THREE_REDUCTION_LV3 : amp >= 1 ? FIRST_THREE_REDUCTION_LV2 : FIRST_THREE_REDUCTION_LV1;
            event.setAmount(event.getAmount() * reduction);
        }
        if (attacker != null && attacker.m_21023_(ModMobEffects.FIRST_THREE_BOND.get())) {
            int amp = attacker.m_21124_(ModMobEffects.FIRST_THREE_BOND.get()).m_19564_();
            // Amplifier 0 adds no outgoing bonus, so the full trio gains only the incoming
            // reduction.
            if (amp >= 2) {
                event.setAmount(event.getAmount() * FIRST_THREE_DAMAGE_LV3);
            } else if (amp >= 1) {
                event.setAmount(event.getAmount() * FIRST_THREE_DAMAGE_LV2);
            }
        }
        if (victim.m_21023_(ModMobEffects.REAL_HUMANS_BOND.get())) {
            int amp = victim.m_21124_(ModMobEffects.REAL_HUMANS_BOND.get()).m_19564_();
            // Maps amplifier 3 to 0.92, 2 and 1 to 0.95, and 0 (all four present) to 1.0, which
            // leaves damage as it is.
            float reduction = amp >= 3 ? REAL_HUMANS_REDUCTION_LV4
                    : amp >= 2 ? REAL_HUMANS_REDUCTION_LV3
                    : amp >= 1 ? REAL_HUMANS_REDUCTION_LV2
                    : 1.0f;
            event.setAmount(event.getAmount() * reduction);
        }
        if (attacker != null && attacker.m_21023_(ModMobEffects.REAL_HUMANS_BOND.get())) {
            int amp = attacker.m_21124_(ModMobEffects.REAL_HUMANS_BOND.get()).m_19564_();
            // At amplifier 3, the sole survivor, 10 damage becomes 10.6; at amplifier 0 the
            // attacker gains nothing.
            float multiplier = amp >= 3 ? REAL_HUMANS_DAMAGE_LV4
                    : amp >= 2 ? REAL_HUMANS_DAMAGE_LV3
                    : amp >= 1 ? REAL_HUMANS_DAMAGE_LV2
                    : 1.0f;
            event.setAmount(event.getAmount() * multiplier);
        }
        if (attacker != null && attacker.m_21023_(ModMobEffects.RIVAL_BOND.get())) {
            // The comparisons are exact: amplifier 0 (together) changes nothing in either
            // direction, 1 is only ever set on Maki, and 2 only on Naoya, by tickRivalBond.
            int amp = attacker.m_21124_(ModMobEffects.RIVAL_BOND.get()).m_19564_();
            // Maki after Naoya's death: outgoing damage +6%
            if (amp == 1) {
                event.setAmount(event.getAmount() * RIVAL_DAMAGE_LV1);
            }
        }
        // Naoya after Maki's death: incoming damage -3%
        if (victim.m_21023_(ModMobEffects.RIVAL_BOND.get())) {
            int amp = victim.m_21124_(ModMobEffects.RIVAL_BOND.get()).m_19564_();
            if (amp == 2) {
                event.setAmount(event.getAmount() * RIVAL_REDUCTION_LV2);
            }
        }
        if (attacker != null && attacker.m_21023_(ModMobEffects.CURSED_TECH_AND_BODY_BOND.get())) {
            // Amplifier 1 belongs to Gojo after Toji's death and 2 to Toji after Gojo's, so the
            // shared amplifier 0 leaves damage unchanged here.
            int amp = attacker.m_21124_(ModMobEffects.CURSED_TECH_AND_BODY_BOND.get()).m_19564_();
            // Gojo after Toji's death: outgoing damage +3%
            if (amp == 1) {
                event.setAmount(event.getAmount() * CURSED_VICTORY_DAMAGE);
            }
        }
        if (victim.m_21023_(ModMobEffects.CURSED_TECH_AND_BODY_BOND.get())) {
            int amp = victim.m_21124_(ModMobEffects.CURSED_TECH_AND_BODY_BOND.get()).m_19564_();
            // Toji after Gojo's death: incoming damage -5%
            if (amp == 2) {
                event.setAmount(event.getAmount() * BODY_VICTORY_REDUCTION);
            }
        }
        // Universe's Strongest, Shijuku Final, Old Grievances bond: incoming damage -5%
        if (victim.m_21023_(ModMobEffects.BOND_UNIVERSE_STRONGEST.get())
                || victim.m_21023_(ModMobEffects.BOND_SHIJUKU_FINAL.get())
                || victim.m_21023_(ModMobEffects.BOND_OLD_GRIEVANCES.get())) {
            // The three effects are joined in one condition, so a victim with more than one of
            // them still gets a single 5% cut.
            event.setAmount(event.getAmount() * BOND_BASE_REDUCTION);
        }
        // Earth Tech: +20% outgoing damage
        if (attacker != null && attacker.m_21023_(ModMobEffects.BOND_ADVANCED_EARTH_TECH.get())) {
            event.setAmount(event.getAmount() * EARTH_TECH_DAMAGE);
        }
        // Earth Tech: -10% incoming damage
        if (victim.m_21023_(ModMobEffects.BOND_ADVANCED_EARTH_TECH.get())) {
            event.setAmount(event.getAmount() * EARTH_TECH_REDUCTION);
        }
        if (attacker != null && attacker.m_21023_(ModMobEffects.WARRIOR_AWAKENING.get())) {
            // Warrior Awakening is only read in this class; no tick method here applies it.
            event.setAmount(event.getAmount() * WARRIOR_AWAKENING_DAMAGE);
        }
        if (victim.m_21023_(ModMobEffects.WARRIOR_AWAKENING.get())) {
            event.setAmount(event.getAmount() * WARRIOR_AWAKENING_REDUCTION);
        }
        // Guardian Shikigami: +10% outgoing damage, -20% incoming damage
        if (attacker != null && attacker.m_21023_(ModMobEffects.BOND_GUARDIAN_SHIKIGAMI.get())) {
            event.setAmount(event.getAmount() * GUARDIAN_DAMAGE);
        }
        if (victim.m_21023_(ModMobEffects.BOND_GUARDIAN_SHIKIGAMI.get())) {
            event.setAmount(event.getAmount() * GUARDIAN_REDUCTION);
        }
        // Fight to the Death / Unforgettable bond: -10% incoming damage
        if (victim.m_21023_(ModMobEffects.BOND_FIGHT_TO_DEATH.get())) {
            // Each of these checks multiplies independently, so a victim carrying both Fight to
            // the Death and Unforgettable would take 0.81 of the damage.
            event.setAmount(event.getAmount() * FIGHT_TO_DEATH_REDUCTION);
        }
        if (victim.m_21023_(ModMobEffects.BOND_UNFORGETTABLE.get())) {
            event.setAmount(event.getAmount() * UNFORGETTABLE_REDUCTION);
        }
        // Clear Mind bond: -10% incoming damage
        if (victim.m_21023_(ModMobEffects.BOND_CLEAR_MIND.get())) {
            // Clear Mind is the last step. No rounding happens between steps, so the final amount
            // is the product of every factor matched above.
            event.setAmount(event.getAmount() * CLEAR_MIND_REDUCTION);
        }
    }

    /**
     * Records a character's death on its bond partners. For each bond the dead entity belongs to,
     * every living entity within the scan box that has the partner role gets a boolean flag or an
     * incremented counter in its persistent data. The tick methods read these on their next
     * one-second pass.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity dead = event.getEntity();
        // The scan box is the dead entity's block cell inflated by 200 in every direction.
        // Partners outside it are not flagged and keep following the proximity rules.
        AABB scanBox = new AABB(dead.m_20183_()).m_82400_(200.0);
        if (JujutsuEntityCompat.isItadoriShinjuku(dead) || JujutsuEntityCompat.isChosoShinjuku(dead)) {
            // The dead entity's role picks the partner test: a dead Itadori flags Choso survivors,
            // and otherwise Itadori survivors.
            boolean deadIsItadori = JujutsuEntityCompat.isItadoriShinjuku(dead);
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && (deadIsItadori
                                    ? JujutsuEntityCompat.isChosoShinjuku(partner)
                                    : JujutsuEntityCompat.isItadoriShinjuku(partner)))) {
                // A boolean flag is set rather than a counter, so repeated deaths change nothing
                // further for this bond.
                survivor.getPersistentData().m_128379_(BROTHERHOOD_PARTNER_DEAD_KEY, true);
            }
        }
        // First Three bond: a death increments the surviving members' dead counters
        if (JujutsuEntityCompat.isItadori(dead) || JujutsuEntityCompat.isFushiguro(dead) || JujutsuEntityCompat.isKugisaki(dead)) {
            // Each survivor's counter rises once per death, so after two members die the last one
            // reads 2 and reaches amplifier 2. Survivors sharing the dead member's own type are
            // not incremented.
            boolean deadItadori = JujutsuEntityCompat.isItadori(dead);
            boolean deadFushiguro = JujutsuEntityCompat.isFushiguro(dead);
            boolean deadKugisaki = JujutsuEntityCompat.isKugisaki(dead);
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && ((!deadItadori && JujutsuEntityCompat.isItadori(partner))
                                    || (!deadFushiguro && JujutsuEntityCompat.isFushiguro(partner))
                                    || (!deadKugisaki && JujutsuEntityCompat.isKugisaki(partner))))) {
                // A missing NBT int reads as 0, so the first recorded death stores 1.
                int currentCount = survivor.getPersistentData().m_128451_(FIRST_THREE_DEAD_COUNT_KEY);
                survivor.getPersistentData().m_128405_(FIRST_THREE_DEAD_COUNT_KEY, currentCount + 1);
            }
        }
        // Real Humans bond: a death increments the surviving disaster curses' dead counters
        if (JujutsuEntityCompat.isDisasterCurse(dead)) {
            // Only the four named types are excluded from the survivor filter. A disaster curse
            // matching none of them would therefore increment survivors of all four types.
            boolean deadMahito = JujutsuEntityCompat.isMahito(dead);
            boolean deadDagon = JujutsuEntityCompat.isDagon(dead);
            boolean deadHanami = JujutsuEntityCompat.isHanami(dead);
            boolean deadJogo = JujutsuEntityCompat.isJogo(dead);
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox, partner ->
                    partner != dead && partner.m_6084_()
                            && ((!deadMahito && JujutsuEntityCompat.isMahito(partner))
                                    || (!deadDagon && JujutsuEntityCompat.isDagon(partner))
                                    || (!deadHanami && JujutsuEntityCompat.isHanami(partner))
                                    || (!deadJogo && JujutsuEntityCompat.isJogo(partner))))) {
                // Entities flagged as summoned also receive increments here, even though
                // tickRealHumansBond ignores them.
                int currentCount = survivor.getPersistentData().m_128451_(REAL_HUMANS_DEAD_COUNT_KEY);
                survivor.getPersistentData().m_128405_(REAL_HUMANS_DEAD_COUNT_KEY, currentCount + 1);
            }
        }
        // Best Friends bond: partner death flag for the other party
        if (JujutsuEntityCompat.isItadori(dead) || JujutsuEntityCompat.isTodoAoi(dead)) {
            boolean deadIsItadori = JujutsuEntityCompat.isItadori(dead);
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && (deadIsItadori
                                    ? JujutsuEntityCompat.isTodoAoi(partner)
                                    : JujutsuEntityCompat.isItadori(partner)))) {
                survivor.getPersistentData().m_128379_(BEST_FRIENDS_PARTNER_DEAD_KEY, true);
            }
        }
        // Rival bond: Naoya dies -> Maki gets the naoya-dead flag
        if (JujutsuEntityCompat.isCurseNaoya(dead)) {
            // Rival pairs are one-directional, so two separate blocks give each survivor the flag
            // that names who died.
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && JujutsuEntityCompat.isMakiCullingGame(partner))) {
                survivor.getPersistentData().m_128379_(RIVAL_NAOYA_DEAD_KEY, true);
            }
        }
        // Maki dies -> Naoya gets the maki-dead flag
        if (JujutsuEntityCompat.isMakiCullingGame(dead)) {
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && JujutsuEntityCompat.isCurseNaoya(partner))) {
                survivor.getPersistentData().m_128379_(RIVAL_MAKI_DEAD_KEY, true);
            }
        }
        // Mahito/Itadori death -> You Are Me partner dead flag
        if (JujutsuEntityCompat.isMahito(dead) || JujutsuEntityCompat.isItadoriShibuyaOrShinjuku(dead)) {
            // Uses isItadoriShibuyaOrShinjuku, the same test tickYouAreMeBond uses for the Itadori
            // role, so the flag lands on entities that read it.
            boolean deadIsMahito = JujutsuEntityCompat.isMahito(dead);
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && (deadIsMahito
                                    ? JujutsuEntityCompat.isItadoriShibuyaOrShinjuku(partner)
                                    : JujutsuEntityCompat.isMahito(partner)))) {
                survivor.getPersistentData().m_128379_(YOU_ARE_ME_PARTNER_DEAD_KEY, true);
            }
        }
        // Gojo/Geto death -> Regret partner dead flag
        if (JujutsuEntityCompat.isSpecialGradeGojo(dead) || JujutsuEntityCompat.isStudentGeto(dead)) {
            // Uses special grade Gojo and student Geto, matching tickRegretBond.
            boolean deadIsGojo = JujutsuEntityCompat.isSpecialGradeGojo(dead);
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && (deadIsGojo
                                    ? JujutsuEntityCompat.isStudentGeto(partner)
                                    : JujutsuEntityCompat.isSpecialGradeGojo(partner)))) {
                survivor.getPersistentData().m_128379_(REGRET_PARTNER_DEAD_KEY, true);
            }
        }
        // Sukuna/Uraume death -> Won't Get Cold partner dead flag
        if (JujutsuEntityCompat.isSukuna(dead) || JujutsuEntityCompat.isUraume(dead)) {
            boolean deadIsSukuna = JujutsuEntityCompat.isSukuna(dead);
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && (deadIsSukuna
                                    ? JujutsuEntityCompat.isUraume(partner)
                                    : JujutsuEntityCompat.isSukuna(partner)))) {
                survivor.getPersistentData().m_128379_(WONT_GET_COLD_PARTNER_DEAD_KEY, true);
            }
        }
        // Gojo dies -> Toji gains body victory
        if (JujutsuEntityCompat.isStudentGojo(dead)) {
            // Student Gojo, not special grade Gojo, is the partner here, matching
            // tickCursedTechAndBodyBond.
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && JujutsuEntityCompat.isToji(partner))) {
                survivor.getPersistentData().m_128379_(BODY_VICTORY_KEY, true);
            }
        }
        // Toji dies -> Gojo gains cursed tech victory
        if (JujutsuEntityCompat.isToji(dead)) {
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && JujutsuEntityCompat.isStudentGojo(partner))) {
                survivor.getPersistentData().m_128379_(CURSED_VICTORY_KEY, true);
            }
        }
        // Mahoraga dies -> Dabura gets the mahoraga-dead flag
        if (JujutsuEntityCompat.isMahoraga(dead)) {
            // Flags Dabura so that its next tick switches it from Universe's Strongest to Advanced
            // Earth Tech.
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && JujutsuEntityCompat.isDabura(partner))) {
                survivor.getPersistentData().m_128379_(UNIVERSE_MAHORAGA_DEAD_KEY, true);
            }
        }
        // Dabura dies -> Mahoraga gets the dabura-dead flag
        if (JujutsuEntityCompat.isDabura(dead)) {
            // Flags Mahoraga so that its next tick switches it to Guardian Shikigami and starts
            // the growth clock.
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && JujutsuEntityCompat.isMahoraga(partner))) {
                survivor.getPersistentData().m_128379_(UNIVERSE_DABURA_DEAD_KEY, true);
            }
        }
        // Sukuna dies -> Gojo gains shijuku_sukuna_dead flag
        if (isShijukuBondSukuna(dead)) {
            // Uses the local variant filters, so the unsealed Gojo and the culling-game Sukuna
            // neither set nor receive these flags.
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && isShijukuBondGojo(partner))) {
                survivor.getPersistentData().m_128379_(SHIJUKU_SUKUNA_DEAD_KEY, true);
            }
        }
        // Gojo dies -> Sukuna gains shijuku_gojo_dead flag
        if (isShijukuBondGojo(dead)) {
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && isShijukuBondSukuna(partner))) {
                survivor.getPersistentData().m_128379_(SHIJUKU_GOJO_DEAD_KEY, true);
            }
        }
        // Mahito/Itadori death -> Old Grievances partner dead flags
        if (JujutsuEntityCompat.isMahitoJJSK(dead)) {
            // An entity that passes both isMahito and isMahitoJJSK would set both the You Are Me
            // and the Old Grievances flags on the corresponding survivors.
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && JujutsuEntityCompat.isSpecialGradeItadori(partner))) {
                survivor.getPersistentData().m_128379_(GRIEVANCES_MAHITO_DEAD_KEY, true);
            }
        }
        if (JujutsuEntityCompat.isSpecialGradeItadori(dead)) {
            for (LivingEntity survivor : dead.m_9236_().m_6443_(LivingEntity.class, scanBox,
                    partner -> partner != dead && partner.m_6084_()
                            && JujutsuEntityCompat.isMahitoJJSK(partner))) {
                survivor.getPersistentData().m_128379_(GRIEVANCES_ITADORI_DEAD_KEY, true);
            }
        }
    }

    /**
     * Set on the surviving Shinjuku brother by onLivingDeath and read only by tickBrotherhoodBond
     * below.
     */
    private static final String BROTHERHOOD_PARTNER_DEAD_KEY = "rjjk_brotherhood_partner_dead";

    /**
     * Gives a Shinjuku Itadori or Choso amplifier 1 and the Lv2 heal once its partner is flagged
     * dead. It gives amplifier 0 and the Lv1 heal while a brother is within range, and removes the
     * effect otherwise.
     */
    private static void tickBrotherhoodBond(LivingEntity entity) {
        if (!JujutsuEntityCompat.isItadoriShinjuku(entity) && !JujutsuEntityCompat.isChosoShinjuku(entity)) return;
        // Partner dead takes priority over the proximity scan
        boolean partnerDead = entity.getPersistentData().m_128471_(BROTHERHOOD_PARTNER_DEAD_KEY);
        // The dead branch never scans, so the stronger level stays in place even when nobody is
        // nearby.
        if (partnerDead) {
            applyBondEffect(entity, ModMobEffects.BOND_BROTHERHOOD.get(), 1);
            applyBrotherhoodHeal(entity, BROTHERHOOD_HEAL_LV2);
            return;
        }
        AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
        // Any other living entity that is a Shinjuku Itadori or a Shinjuku Choso satisfies this
        // predicate, including one of the entity's own kind.
        boolean found = !entity.m_9236_().m_6443_(LivingEntity.class, box,
                partner -> partner != entity && partner.m_6084_()
                        && (JujutsuEntityCompat.isItadoriShinjuku(partner) || JujutsuEntityCompat.isChosoShinjuku(partner))).isEmpty();
        if (found) {
            applyBondEffect(entity, ModMobEffects.BOND_BROTHERHOOD.get(), 0);
            applyBrotherhoodHeal(entity, BROTHERHOOD_HEAL_LV1);
        } else {
            // Only the effect is removed; this bond has no attribute modifier or Strength
            // contribution to clean up.
            entity.m_21195_(ModMobEffects.BOND_BROTHERHOOD.get());
        }
    }

    /** Brotherhood bond per-second self-heal as a fraction of max HP. */
    private static void applyBrotherhoodHeal(LivingEntity entity, float healPct) {
        // Skips healing at full health. With 150 max HP at 2%, each call restores 3 HP.
        if (entity.m_21223_() < entity.m_21233_()) {
            entity.m_5634_(entity.m_21233_() * healPct);
        }
    }

    private static final String FIRST_THREE_DEAD_COUNT_KEY = "rjjk_first_three_dead_count";

    /**
     * The level follows the dead counter: 0 dead needs all three members present for amplifier 0,
     * 1 dead needs any two present for amplifier 1, and 2 or more gives amplifier 2 plus +3 attack
     * regardless of position.
     */
    private static void tickFirstThreeBond(LivingEntity entity) {
        if (!JujutsuEntityCompat.isItadori(entity) && !JujutsuEntityCompat.isFushiguro(entity) && !JujutsuEntityCompat.isKugisaki(entity)) return;
        // Special grade Itadori does not take part in this bond
        if (JujutsuEntityCompat.isSpecialGradeItadori(entity)) return;
        int deadCount = entity.getPersistentData().m_128451_(FIRST_THREE_DEAD_COUNT_KEY);
        // Two or more deaths skip the scan completely, so the top level never depends on who is
        // nearby.
        if (deadCount >= 2) {
            applyBondEffect(entity, ModMobEffects.FIRST_THREE_BOND.get(), 2);
            applyFirstThreeLv3Perks(entity);
            return;
        }
        // Below two deaths the Lv3 attack modifier is stripped every second, so it exists only
        // while amplifier 2 is in force.
        AttributeInstance atkAttr = entity.m_21051_(Attributes.f_22281_);
        if (atkAttr != null && atkAttr.m_22111_(FIRST_THREE_STRENGTH_UUID) != null) {
            atkAttr.m_22120_(FIRST_THREE_STRENGTH_UUID);
        }
        AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
        boolean hasItadori = false;
        boolean hasFushiguro = false;
        boolean hasKugisaki = false;
        // A single scan collects every nearby living entity and sorts the results into member
        // flags, instead of running one query per member.
        for (LivingEntity partner : entity.m_9236_().m_6443_(LivingEntity.class, box, partner ->
                partner != entity && partner.m_6084_())) {
            if (JujutsuEntityCompat.isItadori(partner) && !JujutsuEntityCompat.isSpecialGradeItadori(partner)) hasItadori = true;
            if (JujutsuEntityCompat.isFushiguro(partner)) hasFushiguro = true;
            if (JujutsuEntityCompat.isKugisaki(partner)) hasKugisaki = true;
        }
        // The entity itself counts as present
        if (JujutsuEntityCompat.isItadori(entity) && !JujutsuEntityCompat.isSpecialGradeItadori(entity)) hasItadori = true;
        if (JujutsuEntityCompat.isFushiguro(entity)) hasFushiguro = true;
        if (JujutsuEntityCompat.isKugisaki(entity)) hasKugisaki = true;
        // For example, a Fushiguro with a dead count of 1 and a Kugisaki 20 blocks away counts two
        // present members and gets amplifier 1.
        if (deadCount == 0) {
            if (hasItadori && hasFushiguro && hasKugisaki) {
                applyBondEffect(entity, ModMobEffects.FIRST_THREE_BOND.get(), 0);
            } else {
                entity.m_21195_(ModMobEffects.FIRST_THREE_BOND.get());
            }
        } else if (deadCount == 1) {
            int presentCount = (hasItadori ? 1 : 0) + (hasFushiguro ? 1 : 0) + (hasKugisaki ? 1 : 0);
            if (presentCount >= 2) {
                applyBondEffect(entity, ModMobEffects.FIRST_THREE_BOND.get(), 1);
            } else {
                entity.m_21195_(ModMobEffects.FIRST_THREE_BOND.get());
            }
        }
    }

    /**
     * Real attack-damage modifier UUID, shared by the add in applyFirstThreeLv3Perks and the
     * removal in tickFirstThreeBond.
     */
    private static final UUID FIRST_THREE_STRENGTH_UUID = UUID.fromString("a3f8c2d1-4e5b-4a6c-9d2f-8e0b7f6c5a30");

    /** First Three Lv3 extra benefit: +3 attack damage. */
    private static void applyFirstThreeLv3Perks(LivingEntity entity) {
        AttributeInstance atkAttr = entity.m_21051_(Attributes.f_22281_);
        // Checked first because an attribute rejects a second modifier with the same UUID; this
        // also makes repeated calls each second harmless.
        if (atkAttr != null && atkAttr.m_22111_(FIRST_THREE_STRENGTH_UUID) == null) {
            atkAttr.m_22118_(new AttributeModifier(FIRST_THREE_STRENGTH_UUID, "rjjk_first_three_bond_strength", 3.0, AttributeModifier.Operation.ADDITION));
        }
    }

    private static final String REAL_HUMANS_DEAD_COUNT_KEY = "rjjk_real_humans_dead_count";
    /**
     * Read only as an exclusion flag; this class never sets it.
     */
    private static final String REAL_HUMANS_BAISHATANG_KEY = "rjjk_baishatang_summon";

    /**
     * Computes a level from 1 to 4 from the dead counter and the number of curse types present,
     * then refreshes the effect, attack bonus, armor and heal from that level. Any failed
     * threshold removes everything instead.
     */
    private static void tickRealHumansBond(LivingEntity entity) {
        if (!JujutsuEntityCompat.isDisasterCurse(entity)) return;
        // Summoned disaster curses are excluded
        if (entity.getPersistentData().m_128471_(REAL_HUMANS_BAISHATANG_KEY)) return;
        // The dead count sets the company each level needs: 0 needs all four curses, 1 needs
        // three, 2 needs two, and 3 or more needs none.
        int deadCount = entity.getPersistentData().m_128451_(REAL_HUMANS_DEAD_COUNT_KEY);
        int level;
        if (deadCount >= 3) {
            // Sole survivor: Lv4 without proximity check
            level = 4;
        } else {
            boolean hasMahito = false;
            boolean hasDagon = false;
            boolean hasHanami = false;
            boolean hasJogo = false;
            AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
            for (LivingEntity partner : entity.m_9236_().m_6443_(LivingEntity.class, box, partner ->
                    partner != entity && partner.m_6084_())) {
                if (JujutsuEntityCompat.isMahito(partner)) hasMahito = true;
                if (JujutsuEntityCompat.isDagon(partner)) hasDagon = true;
                if (JujutsuEntityCompat.isHanami(partner)) hasHanami = true;
                if (JujutsuEntityCompat.isJogo(partner)) hasJogo = true;
            }
            if (JujutsuEntityCompat.isMahito(entity)) hasMahito = true;
            if (JujutsuEntityCompat.isDagon(entity)) hasDagon = true;
            if (JujutsuEntityCompat.isHanami(entity)) hasHanami = true;
            if (JujutsuEntityCompat.isJogo(entity)) hasJogo = true;
            // The entity's own type is counted above, so a lone curse with no deaths counts 1 and
            // loses the bond.
            int presentCount = (hasMahito ? 1 : 0) + (hasDagon ? 1 : 0) + (hasHanami ? 1 : 0) + (hasJogo ? 1 : 0);
            if (deadCount == 0) {
                // Each failed threshold removes both the effect and the attribute modifiers before
                // returning, so none of the apply calls below run.
                if (presentCount == 4) level = 1;
                else { entity.m_21195_(ModMobEffects.REAL_HUMANS_BOND.get()); removeRealHumansModifiers(entity); return; }
            } else if (deadCount == 1) {
                if (presentCount >= 3) level = 2;
                else { entity.m_21195_(ModMobEffects.REAL_HUMANS_BOND.get()); removeRealHumansModifiers(entity); return; }
            } else {
                // deadCount == 2: the two survivors must be together
                if (presentCount >= 2) level = 3;
                else { entity.m_21195_(ModMobEffects.REAL_HUMANS_BOND.get()); removeRealHumansModifiers(entity); return; }
            }
        }
        // Levels 1 to 4 become amplifiers 0 to 3, which onLivingHurt reads; the strength, armor
        // and heal calls all use the same level.
        applyBondEffect(entity, ModMobEffects.REAL_HUMANS_BOND.get(), level - 1);
        applyRealHumansStrength(entity, level);
        applyRealHumansArmor(entity, level);
        applyRealHumansHeal(entity, level);
    }

    /** Attack damage bonus: Lv1/Lv2 +3, Lv3 +6, Lv4 +9. */
    private static void applyRealHumansStrength(LivingEntity entity, int level) {
        // For example, level 3 gives 6.0. If the existing modifier already holds 6.0 nothing
        // changes; otherwise it is replaced.
        double value = level >= 4 ? 9.0 : level >= 3 ? 6.0 : 3.0;
        AttributeInstance atkAttr = entity.m_21051_(Attributes.f_22281_);
        if (atkAttr == null) return;
        AttributeModifier modifier = atkAttr.m_22111_(REAL_HUMANS_STRENGTH_UUID);
        // An exact match with the stored amount returns early, which avoids a remove-and-add every
        // second.
        if (modifier != null && modifier.m_22218_() == value) return;
        // Removal must come before the add, because the attribute refuses a duplicate UUID.
        if (modifier != null) atkAttr.m_22120_(REAL_HUMANS_STRENGTH_UUID);
        atkAttr.m_22118_(new AttributeModifier(REAL_HUMANS_STRENGTH_UUID, "rjjk_real_humans_bond_strength", value, AttributeModifier.Operation.ADDITION));
    }

    /** Lv4 gets +5 armor; other levels have the modifier removed. */
    private static void applyRealHumansArmor(LivingEntity entity, int level) {
        AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);
        if (armorAttr == null) return;
        if (level >= 4) {
            if (armorAttr.m_22111_(REAL_HUMANS_ARMOR_UUID) == null) {
                armorAttr.m_22118_(new AttributeModifier(REAL_HUMANS_ARMOR_UUID, "rjjk_real_humans_bond_armor", REAL_HUMANS_ARMOR_LV4, AttributeModifier.Operation.ADDITION));
            }
        } else if (armorAttr.m_22111_(REAL_HUMANS_ARMOR_UUID) != null) {
            armorAttr.m_22120_(REAL_HUMANS_ARMOR_UUID);
        }
    }

    /** Lv3 heals 2% of max HP per second, Lv4 3%. Lv1/Lv2 have no self-heal. */
    private static void applyRealHumansHeal(LivingEntity entity, int level) {
        // Levels 1 and 2 produce 0 and return without touching health.
        float healPct = level >= 4 ? REAL_HUMANS_HEAL_LV4 : level >= 3 ? REAL_HUMANS_HEAL_LV3 : 0;
        if (healPct <= 0) return;
        if (entity.m_21223_() < entity.m_21233_()) {
            entity.m_5634_(entity.m_21233_() * healPct);
        }
    }

    /**
     * Called on every path that drops the bond, so stale attack or armor modifiers do not outlive
     * the effect.
     */
    private static void removeRealHumansModifiers(LivingEntity entity) {
        AttributeInstance atkAttr = entity.m_21051_(Attributes.f_22281_);
        if (atkAttr != null && atkAttr.m_22111_(REAL_HUMANS_STRENGTH_UUID) != null) {
            atkAttr.m_22120_(REAL_HUMANS_STRENGTH_UUID);
        }
        AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);
        if (armorAttr != null && armorAttr.m_22111_(REAL_HUMANS_ARMOR_UUID) != null) {
            armorAttr.m_22120_(REAL_HUMANS_ARMOR_UUID);
        }
    }

    private static final String BEST_FRIENDS_PARTNER_DEAD_KEY = "rjjk_best_friends_partner_dead";

    private static void tickBestFriendsBond(LivingEntity entity) {
        if (!JujutsuEntityCompat.isItadori(entity) && !JujutsuEntityCompat.isTodoAoi(entity)) return;
        // Partner dead takes priority over the proximity scan
        boolean partnerDead = entity.getPersistentData().m_128471_(BEST_FRIENDS_PARTNER_DEAD_KEY);
        // The dead branch never scans, so the survivor keeps the stronger level anywhere in the
        // world.
        if (partnerDead) {
            applyBondEffect(entity, ModMobEffects.BEST_FRIENDS_BOND.get(), 1);
            maintainDeepConcentration(entity);
            return;
        }
        AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
        boolean hasItadori = false;
        boolean hasTodo = false;
        for (LivingEntity partner : entity.m_9236_().m_6443_(LivingEntity.class, box, partner ->
                partner != entity && partner.m_6084_())) {
            if (JujutsuEntityCompat.isItadori(partner)) hasItadori = true;
            if (JujutsuEntityCompat.isTodoAoi(partner)) hasTodo = true;
        }
        if (JujutsuEntityCompat.isItadori(entity)) hasItadori = true;
        if (JujutsuEntityCompat.isTodoAoi(entity)) hasTodo = true;
        if (hasItadori && hasTodo) {
            applyBondEffect(entity, ModMobEffects.BEST_FRIENDS_BOND.get(), 0);
        } else {
            entity.m_21195_(ModMobEffects.BEST_FRIENDS_BOND.get());
        }
    }

    /** Keeps a permanent Deep Concentration of at least level 10. */
    private static void maintainDeepConcentration(LivingEntity entity) {
        net.minecraft.world.effect.MobEffectInstance current = entity.m_21124_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
        // Leaves any equal or stronger Deep Concentration alone and re-adds it only when it is
        // missing or weaker, for example after it has been cleared.
        if (current != null && current.m_19564_() >= DEEP_CONCENTRATION_AMPLIFIER) return;
        // A duration of -1 marks the effect as infinite; the effect is not ambient, shows
        // particles and shows its icon, and has no source entity.
        entity.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(), -1, DEEP_CONCENTRATION_AMPLIFIER, false, true, true), null);
    }

    /** Rival bond (Maki + Naoya): amplifier 0 while together, 1 for Maki after Naoya's death, 2 for Naoya after Maki's death. */
    private static void tickRivalBond(LivingEntity entity) {
        boolean isNaoya = JujutsuEntityCompat.isCurseNaoya(entity);
        boolean isMaki = JujutsuEntityCompat.isMakiCullingGame(entity);
        if (!isNaoya && !isMaki) return;
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        // Death flags are checked before scanning and belong to one role: Maki reacts only to
        // Naoya's flag, and Naoya only to Maki's.
        if (isMaki && data.m_128471_(RIVAL_NAOYA_DEAD_KEY)) {
            applyBondEffect(entity, ModMobEffects.RIVAL_BOND.get(), 1);
            // Strength contributions are 1 level while together, 2 for Maki after Naoya dies, and
            // 3 for Naoya after Maki dies.
            applyRivalStrength(entity, 2);
            return;
        }
        if (isNaoya && data.m_128471_(RIVAL_MAKI_DEAD_KEY)) {
            applyBondEffect(entity, ModMobEffects.RIVAL_BOND.get(), 2);
            applyRivalStrength(entity, 3);
            return;
        }
        AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
        boolean found = !entity.m_9236_().m_6443_(LivingEntity.class, box,
                partner -> partner != entity && partner.m_6084_()
                        && (isMaki ? JujutsuEntityCompat.isCurseNaoya(partner) : JujutsuEntityCompat.isMakiCullingGame(partner))).isEmpty();
        if (found) {
            applyBondEffect(entity, ModMobEffects.RIVAL_BOND.get(), 0);
            applyRivalStrength(entity, 1);
        } else {
            // Both the effect and this bond's Strength share are dropped, so the shared Strength
            // amplifier falls by exactly what Rival had added.
            entity.m_21195_(ModMobEffects.RIVAL_BOND.get());
            removeRivalStrength(entity);
        }
    }

    /**
     * Thin wrappers that bind the Rival UUID to the shared Strength bookkeeping.
     */
    private static void applyRivalStrength(LivingEntity entity, int levels) {
        applyBondStrength(entity, RIVAL_STRENGTH_UUID, "rjjk_rival_bond_strength", levels);
    }

    private static void removeRivalStrength(LivingEntity entity) {
        removeBondStrength(entity, RIVAL_STRENGTH_UUID);
    }

    /** You Are Me bond (Mahito + Itadori); after the partner's death the survivor keeps Deep Concentration. */
    private static void tickYouAreMeBond(LivingEntity entity) {
        boolean isMahito = JujutsuEntityCompat.isMahito(entity);
        boolean isYuji = JujutsuEntityCompat.isItadoriShibuyaOrShinjuku(entity);
        if (!isMahito && !isYuji) return;
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        // Either survivor uses amplifier 1 and 2 Strength levels; only the Deep Concentration
        // amplifier differs by role, 2 for Mahito and 9 for Itadori.
        if (data.m_128471_(YOU_ARE_ME_PARTNER_DEAD_KEY)) {
            applyBondEffect(entity, ModMobEffects.YOU_ARE_ME_BOND.get(), 1);
            applyBondStrength(entity, YOU_ARE_ME_STRENGTH_UUID, "rjjk_you_are_me_strength", 2);
            maintainYouAreMeDeepConcentration(entity, isMahito ? YOU_ARE_ME_MAHITO_DEEP_CONCENTRATION_AMPLIFIER : YOU_ARE_ME_YUJI_DEEP_CONCENTRATION_AMPLIFIER);
            return;
        }
        AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
        boolean found = !entity.m_9236_().m_6443_(LivingEntity.class, box,
                partner -> partner != entity && partner.m_6084_()
                        && (isMahito ? JujutsuEntityCompat.isItadoriShibuyaOrShinjuku(partner) : JujutsuEntityCompat.isMahito(partner))).isEmpty();
        if (found) {
            applyBondEffect(entity, ModMobEffects.YOU_ARE_ME_BOND.get(), 0);
            applyBondStrength(entity, YOU_ARE_ME_STRENGTH_UUID, "rjjk_you_are_me_strength", 1);
        } else {
            entity.m_21195_(ModMobEffects.YOU_ARE_ME_BOND.get());
            removeBondStrength(entity, YOU_ARE_ME_STRENGTH_UUID);
        }
    }

    /** Keeps a permanent Deep Concentration at least at the given amplifier. */
    private static void maintainYouAreMeDeepConcentration(LivingEntity entity, int amplifier) {
        // Same rule as maintainDeepConcentration, but with an amplifier chosen by the caller; a
        // stronger existing effect is kept.
        net.minecraft.world.effect.MobEffectInstance current = entity.m_21124_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
        if (current != null && current.m_19564_() >= amplifier) return;
        entity.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(), -1, amplifier, false, true, true), null);
    }

    /** Regret bond (Gojo + Geto). */
    private static void tickRegretBond(LivingEntity entity) {
        // Special grade Gojo pairs with student Geto. The dead flag gives amplifier 1 and 2
        // Strength levels; proximity gives amplifier 0 and 1 level.
        boolean isGojo = JujutsuEntityCompat.isSpecialGradeGojo(entity);
        boolean isGeto = JujutsuEntityCompat.isStudentGeto(entity);
        if (!isGojo && !isGeto) return;
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        if (data.m_128471_(REGRET_PARTNER_DEAD_KEY)) {
            applyBondEffect(entity, ModMobEffects.REGRET_BOND.get(), 1);
            applyBondStrength(entity, REGRET_STRENGTH_UUID, "rjjk_regret_bond_strength", 2);
            return;
        }
        AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
        boolean found = !entity.m_9236_().m_6443_(LivingEntity.class, box,
                partner -> partner != entity && partner.m_6084_()
                        && (isGojo ? JujutsuEntityCompat.isStudentGeto(partner) : JujutsuEntityCompat.isSpecialGradeGojo(partner))).isEmpty();
        if (found) {
            applyBondEffect(entity, ModMobEffects.REGRET_BOND.get(), 0);
            applyBondStrength(entity, REGRET_STRENGTH_UUID, "rjjk_regret_bond_strength", 1);
        } else {
            entity.m_21195_(ModMobEffects.REGRET_BOND.get());
            removeBondStrength(entity, REGRET_STRENGTH_UUID);
        }
    }

    /** Won't Get Cold bond (Sukuna + Uraume). */
    private static void tickWontGetColdBond(LivingEntity entity) {
        // Same structure as Regret: the dead flag gives amplifier 1 and 2 Strength levels,
        // proximity gives amplifier 0 and 1 level, and otherwise both are removed.
        boolean isSukuna = JujutsuEntityCompat.isSukuna(entity);
        boolean isUraume = JujutsuEntityCompat.isUraume(entity);
        if (!isSukuna && !isUraume) return;
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        if (data.m_128471_(WONT_GET_COLD_PARTNER_DEAD_KEY)) {
            applyBondEffect(entity, ModMobEffects.WONT_GET_COLD_BOND.get(), 1);
            applyBondStrength(entity, WONT_GET_COLD_STRENGTH_UUID, "rjjk_wont_get_cold_bond_strength", 2);
            return;
        }
        AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
        boolean found = !entity.m_9236_().m_6443_(LivingEntity.class, box,
                partner -> partner != entity && partner.m_6084_()
                        && (isSukuna ? JujutsuEntityCompat.isUraume(partner) : JujutsuEntityCompat.isSukuna(partner))).isEmpty();
        if (found) {
            applyBondEffect(entity, ModMobEffects.WONT_GET_COLD_BOND.get(), 0);
            applyBondStrength(entity, WONT_GET_COLD_STRENGTH_UUID, "rjjk_wont_get_cold_bond_strength", 1);
        } else {
            entity.m_21195_(ModMobEffects.WONT_GET_COLD_BOND.get());
            removeBondStrength(entity, WONT_GET_COLD_STRENGTH_UUID);
        }
    }

    /** Cursed Tech and Body bond (Gojo + Toji): amplifier 0 while together, 1 for Gojo after Toji's death, 2 for Toji after Gojo's death. */
    private static void tickCursedTechAndBodyBond(LivingEntity entity) {
        boolean isGojo = JujutsuEntityCompat.isStudentGojo(entity);
        boolean isToji = JujutsuEntityCompat.isToji(entity);
        if (!isGojo && !isToji) return;
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        // Victory flags are role-specific and map to the amplifiers onLivingHurt checks: 1 (with 2
        // Strength levels) for Gojo and 2 (with 3 levels) for Toji.
        if (isGojo && data.m_128471_(CURSED_VICTORY_KEY)) {
            applyBondEffect(entity, ModMobEffects.CURSED_TECH_AND_BODY_BOND.get(), 1);
            applyBondStrength(entity, CURSED_TECH_AND_BODY_STRENGTH_UUID, "rjjk_ctab_strength", 2);
            return;
        }
        if (isToji && data.m_128471_(BODY_VICTORY_KEY)) {
            applyBondEffect(entity, ModMobEffects.CURSED_TECH_AND_BODY_BOND.get(), 2);
            applyBondStrength(entity, CURSED_TECH_AND_BODY_STRENGTH_UUID, "rjjk_ctab_strength", 3);
            return;
        }
        AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
        boolean found = !entity.m_9236_().m_6443_(LivingEntity.class, box,
                partner -> partner != entity && partner.m_6084_()
                        && (isGojo ? JujutsuEntityCompat.isToji(partner) : JujutsuEntityCompat.isStudentGojo(partner))).isEmpty();
        if (found) {
            applyBondEffect(entity, ModMobEffects.CURSED_TECH_AND_BODY_BOND.get(), 0);
            applyBondStrength(entity, CURSED_TECH_AND_BODY_STRENGTH_UUID, "rjjk_ctab_strength", 1);
        } else {
            entity.m_21195_(ModMobEffects.CURSED_TECH_AND_BODY_BOND.get());
            removeBondStrength(entity, CURSED_TECH_AND_BODY_STRENGTH_UUID);
        }
    }

    /**
     * Universe's Strongest bond (Dabura + Mahoraga). After Mahoraga's death Dabura switches to Advanced Earth Tech;
     * after Dabura's death Mahoraga switches to Guardian Shikigami and starts growing.
     */
    private static void tickUniverseStrongestBond(LivingEntity entity) {
        boolean isDabura = JujutsuEntityCompat.isDabura(entity);
        boolean isMahoraga = JujutsuEntityCompat.isMahoraga(entity);
        if (!isDabura && !isMahoraga) return;
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        // On the Earth Tech path, the old bond's Strength is swapped for a larger share. For
        // example, with amplifier 2 from Universe's Strongest, adding 6 levels gives 8, and
        // removing the stored 2 then leaves 6.
        if (isDabura && data.m_128471_(UNIVERSE_MAHORAGA_DEAD_KEY)) {
            entity.m_21195_(ModMobEffects.BOND_UNIVERSE_STRONGEST.get());
            applyBondEffect(entity, ModMobEffects.BOND_ADVANCED_EARTH_TECH.get(), 0);
            applyBondStrength(entity, EARTH_TECH_STRENGTH_UUID, "rjjk_earth_tech_strength", 6);
            applyBondMaxHealth(entity, EARTH_TECH_MAXHP_UUID, "rjjk_earth_tech_maxhp", 200); // +200 max HP
            removeBondStrength(entity, UNIVERSE_STRENGTH_UUID);
            removeBondMaxHealth(entity, UNIVERSE_MAXHP_UUID);
            return;
        }
        // Guardian Shikigami already active: keep growing
        if (isMahoraga && entity.m_21023_(ModMobEffects.BOND_GUARDIAN_SHIKIGAMI.get())) {
            // Once the Guardian effect is present this branch runs every second and only advances
            // growth; the infinite effect keeps the entity here.
            applyGuardianShikigamiGrowth(entity);
            return;
        }
        // First pass after Dabura's death: replaces the bond, starts growth and strips the
        // Universe bonuses. If the Guardian effect is later lost, this branch reapplies it and the
        // stored clock continues.
        if (isMahoraga && data.m_128471_(UNIVERSE_DABURA_DEAD_KEY)) {
            entity.m_21195_(ModMobEffects.BOND_UNIVERSE_STRONGEST.get());
            applyBondEffect(entity, ModMobEffects.BOND_GUARDIAN_SHIKIGAMI.get(), 0);
            applyGuardianShikigamiGrowth(entity);
            removeBondStrength(entity, UNIVERSE_STRENGTH_UUID);
            removeBondMaxHealth(entity, UNIVERSE_MAXHP_UUID);
            return;
        }
        AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
        boolean found = !entity.m_9236_().m_6443_(LivingEntity.class, box,
                partner -> partner != entity && partner.m_6084_()
                        && (isDabura ? JujutsuEntityCompat.isMahoraga(partner) : JujutsuEntityCompat.isDabura(partner))).isEmpty();
        if (found) {
            applyBondEffect(entity, ModMobEffects.BOND_UNIVERSE_STRONGEST.get(), 0);
            // While together, both partners get 2 Strength levels and +50 max HP; these are
            // removed again as soon as the partner leaves range.
            applyBondStrength(entity, UNIVERSE_STRENGTH_UUID, "rjjk_universe_strength", 2);
            applyBondMaxHealth(entity, UNIVERSE_MAXHP_UUID, "rjjk_universe_maxhp", 50); // +50 max HP
        } else {
            entity.m_21195_(ModMobEffects.BOND_UNIVERSE_STRONGEST.get());
            removeBondStrength(entity, UNIVERSE_STRENGTH_UUID);
            removeBondMaxHealth(entity, UNIVERSE_MAXHP_UUID);
        }
    }

    /** Guardian Shikigami growth: advances the stored timer by one second and sets HP/attack/armor by milestones reached. */
    private static void applyGuardianShikigamiGrowth(LivingEntity entity) {
        // The clock t is the value after this call. For example, at t = 1200 the modifiers are
        // +160 HP, +6 attack and +2 armor.
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        int t = data.m_128451_(GUARDIAN_GROWTH_TICKS_KEY) + 20; // called once per second
        data.m_128405_(GUARDIAN_GROWTH_TICKS_KEY, t);
        // Dividing as a double and then flooring gives whole milestones, so partial progress
        // toward the next milestone adds nothing.
        double hp = Math.floor(t / (double) GUARDIAN_HP_INTERVAL_TICKS) * GUARDIAN_HP_PER_MILESTONE;
        double str = Math.floor(t / (double) GUARDIAN_STR_INTERVAL_TICKS) * GUARDIAN_STR_PER_MILESTONE;
        double arm = Math.floor(t / (double) GUARDIAN_ARMOR_INTERVAL_TICKS) * GUARDIAN_ARMOR_PER_MILESTONE;
        // Before the first milestone the values are 0, which still installs zero-amount modifiers;
        // after that, a modifier is replaced only when a milestone changes its value.
        applyAttributeValue(entity, GUARDIAN_MAXHP_UUID, "rjjk_guardian_growth_maxhp", hp, Attributes.f_22276_);
        applyAttributeValue(entity, GUARDIAN_STRENGTH_UUID, "rjjk_guardian_growth_strength", str, Attributes.f_22281_);
        applyAttributeValue(entity, GUARDIAN_ARMOR_UUID, "rjjk_guardian_growth_armor", arm, Attributes.f_22284_);
    }

    /** Shijuku Final Gojo: special grade Gojo except the unsealed variant. */
    private static boolean isShijukuBondGojo(LivingEntity entity) {
        // Shared by the tick and death handlers, so both sides agree on which Gojo entities belong
        // to this bond.
        return JujutsuEntityCompat.isSpecialGradeGojo(entity) && !(entity instanceof GojoSatoruUnsealedEntity);
    }

    /** Shijuku Final Sukuna: Sukuna in Fushiguro's body except the culling game variant. */
    private static boolean isShijukuBondSukuna(LivingEntity entity) {
        return JujutsuEntityCompat.isSukunaFushiguro(entity) && !(entity instanceof SukunaFushiguroCullingGameEntity);
    }

    /**
     * Shijuku Final bond (Gojo + Sukuna). While both are together each gets the Shijuku Final bond;
     * after Sukuna's death Gojo gets Fight to the Death, after Gojo's death Sukuna gets Unforgettable.
     */
    private static void tickShijukuFinalBond(LivingEntity entity) {
        // Gojo and Sukuna use the local variant filters; the survivor paths swap Shijuku Final for
        // role-specific bonds.
        boolean isGojo = isShijukuBondGojo(entity);
        boolean isSukuna = isShijukuBondSukuna(entity);
        if (!isGojo && !isSukuna) return;
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        // Gojo's survivor path: Fight to the Death replaces Shijuku Final, brings 2 Strength
        // levels and +100 max HP, and pins any active Domain Expansion to amplifier 1 every
        // second.
        if (isGojo && data.m_128471_(SHIJUKU_SUKUNA_DEAD_KEY)) {
            entity.m_21195_(ModMobEffects.BOND_SHIJUKU_FINAL.get());
            applyBondEffect(entity, ModMobEffects.BOND_FIGHT_TO_DEATH.get(), 0);
            applyBondStrength(entity, FIGHT_TO_DEATH_STRENGTH_UUID, "rjjk_fight_to_death_strength", 2);
            applyBondMaxHealth(entity, FIGHT_TO_DEATH_MAXHP_UUID, "rjjk_fight_to_death_maxhp", 100); // +100 max HP
            forceFightToDeathDomainLevel(entity);
            removeBondStrength(entity, SHIJUKU_STRENGTH_UUID);
            removeBondMaxHealth(entity, SHIJUKU_MAXHP_UUID);
            return;
        }
        // Sukuna's survivor path gets the same 2 Strength levels and +100 max HP under
        // Unforgettable, without any Domain Expansion adjustment.
        if (isSukuna && data.m_128471_(SHIJUKU_GOJO_DEAD_KEY)) {
            entity.m_21195_(ModMobEffects.BOND_SHIJUKU_FINAL.get());
            applyBondEffect(entity, ModMobEffects.BOND_UNFORGETTABLE.get(), 0);
            applyBondStrength(entity, UNFORGETTABLE_STRENGTH_UUID, "rjjk_unforgettable_strength", 2);
            applyBondMaxHealth(entity, UNFORGETTABLE_MAXHP_UUID, "rjjk_unforgettable_maxhp", 100); // +100 max HP
            removeBondStrength(entity, SHIJUKU_STRENGTH_UUID);
            removeBondMaxHealth(entity, SHIJUKU_MAXHP_UUID);
            return;
        }
        AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
        boolean found = !entity.m_9236_().m_6443_(LivingEntity.class, box,
                partner -> partner != entity && partner.m_6084_()
                        && (isGojo ? isShijukuBondSukuna(partner) : isShijukuBondGojo(partner))).isEmpty();
        if (found) {
            applyBondEffect(entity, ModMobEffects.BOND_SHIJUKU_FINAL.get(), 0);
            applyBondStrength(entity, SHIJUKU_STRENGTH_UUID, "rjjk_shijuku_strength", 2);
            applyBondMaxHealth(entity, SHIJUKU_MAXHP_UUID, "rjjk_shijuku_maxhp", 50); // +50 max HP
        } else {
            entity.m_21195_(ModMobEffects.BOND_SHIJUKU_FINAL.get());
            removeBondStrength(entity, SHIJUKU_STRENGTH_UUID);
            removeBondMaxHealth(entity, SHIJUKU_MAXHP_UUID);
        }
    }

    /** Forces an active Domain Expansion to the Fight to the Death amplifier, keeping its duration and flags. */
    private static void forceFightToDeathDomainLevel(LivingEntity entity) {
        net.minecraft.world.effect.MobEffectInstance domain = entity.m_21124_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // An absent domain is left absent. Otherwise the instance is rebuilt with its remaining
        // duration and the same ambient, visible and icon flags, so only the amplifier changes.
        if (domain != null && domain.m_19564_() != FIGHT_TO_DEATH_DOMAIN_AMPLIFIER) {
            entity.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                    net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                    domain.m_19557_(), FIGHT_TO_DEATH_DOMAIN_AMPLIFIER, domain.m_19571_(), domain.m_19572_(), domain.m_19575_()), null);
        }
    }

    /**
     * Old Grievances bond (special grade Itadori + Mahito). After Mahito's death Itadori gets Clear Mind,
     * after Itadori's death Mahito gets Cheater.
     */
    private static void tickOldGrievancesBond(LivingEntity entity) {
        // Special grade Itadori pairs with the isMahitoJJSK Mahito. The survivor paths give Clear
        // Mind or Cheater; proximity gives 2 Strength levels and +50 max HP.
        boolean isItadori = JujutsuEntityCompat.isSpecialGradeItadori(entity);
        boolean isMahito = JujutsuEntityCompat.isMahitoJJSK(entity);
        if (!isItadori && !isMahito) return;
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        if (isItadori && data.m_128471_(GRIEVANCES_MAHITO_DEAD_KEY)) {
            entity.m_21195_(ModMobEffects.BOND_OLD_GRIEVANCES.get());
            applyBondEffect(entity, ModMobEffects.BOND_CLEAR_MIND.get(), 0);
            applyBondStrength(entity, CLEAR_MIND_STRENGTH_UUID, "rjjk_clear_mind_strength", 2);
            applyBondMaxHealth(entity, CLEAR_MIND_MAXHP_UUID, "rjjk_clear_mind_maxhp", 100); // +100 max HP
            maintainPermanentZone(entity);
            removeBondStrength(entity, GRIEVANCES_STRENGTH_UUID);
            removeBondMaxHealth(entity, GRIEVANCES_MAXHP_UUID);
            return;
        }
        // Cheater adds 36 Strength levels, +1400 max HP and +30 armor, which makes the shared
        // Strength amplifier very large for this entity.
        if (isMahito && data.m_128471_(GRIEVANCES_ITADORI_DEAD_KEY)) {
            entity.m_21195_(ModMobEffects.BOND_OLD_GRIEVANCES.get());
            applyBondEffect(entity, ModMobEffects.BOND_CHEATER.get(), 0);
            applyBondStrength(entity, CHEATER_STRENGTH_UUID, "rjjk_cheater_strength", 36);
            applyBondMaxHealth(entity, CHEATER_MAXHP_UUID, "rjjk_cheater_maxhp", 1400);
            applyAttributeValue(entity, CHEATER_ARMOR_UUID, "rjjk_cheater_armor", 30, Attributes.f_22284_);
            removeBondStrength(entity, GRIEVANCES_STRENGTH_UUID);
            removeBondMaxHealth(entity, GRIEVANCES_MAXHP_UUID);
            return;
        }
        AABB box = new AABB(entity.m_20183_()).m_82400_(BOND_RADIUS);
        boolean found = !entity.m_9236_().m_6443_(LivingEntity.class, box,
                partner -> partner != entity && partner.m_6084_()
                        && (isItadori ? JujutsuEntityCompat.isMahitoJJSK(partner) : JujutsuEntityCompat.isSpecialGradeItadori(partner))).isEmpty();
        if (found) {
            applyBondEffect(entity, ModMobEffects.BOND_OLD_GRIEVANCES.get(), 0);
            applyBondStrength(entity, GRIEVANCES_STRENGTH_UUID, "rjjk_grievances_strength", 2);
            applyBondMaxHealth(entity, GRIEVANCES_MAXHP_UUID, "rjjk_grievances_maxhp", 50); // +50 max HP
        } else {
            entity.m_21195_(ModMobEffects.BOND_OLD_GRIEVANCES.get());
            removeBondStrength(entity, GRIEVANCES_STRENGTH_UUID);
            removeBondMaxHealth(entity, GRIEVANCES_MAXHP_UUID);
        }
    }

    /** Keeps a permanent Zone effect at least at the Clear Mind amplifier. */
    private static void maintainPermanentZone(LivingEntity entity) {
        net.minecraft.world.effect.MobEffectInstance current = entity.m_21124_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.ZONE.get());
        // Keeps an existing Zone effect of amplifier 2 or higher as it is, and otherwise adds an
        // infinite one at amplifier 2.
        if (current != null && current.m_19564_() >= CLEAR_MIND_ZONE_AMPLIFIER) return;
        entity.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.ZONE.get(), -1, CLEAR_MIND_ZONE_AMPLIFIER, false, true, true), null);
    }

    /**
     * Each bond's contribution to the shared Strength effect amplifier is stored under a key derived from its UUID,
     * so changing one bond only adjusts the amplifier by the difference.
     */
    private static void applyBondStrength(LivingEntity entity, UUID uuid, String name, int levels) {
        // For example, Rival together stores 0, reads amplifier 0 and writes 1, giving amplifier
        // 1. After Naoya dies, Maki stores 1 and reads 1, so the new amplifier is 1 - 1 + 2 = 2.
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        String key = "rjjk_bond_str_" + uuid;
        int stored = data.m_128451_(key);
        // Returning when nothing has changed stops the shared amplifier from drifting when the
        // same bond is reapplied every second.
        if (stored == levels) return; // unchanged
        int currentAmp = getBondStrengthAmplifier(entity);
        // Subtracting the old share and adding the new one leaves other bonds' shares in place,
        // clamped at 0. Because it reads the live amplifier, a Strength effect from any other
        // source is folded into the sum.
        int newAmp = Math.max(0, currentAmp - stored + levels);
        // The new share is stored before the effect is written, so the next call subtracts the
        // right amount.
        data.m_128405_(key, levels);
        applyBondStrengthEffect(entity, newAmp);
    }

    /** Removes this bond's stored contribution from the Strength effect amplifier. */
    private static void removeBondStrength(LivingEntity entity, UUID uuid) {
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        String key = "rjjk_bond_str_" + uuid;
        int stored = data.m_128451_(key);
        // There is nothing to subtract when this bond never contributed, which also skips an
        // effect re-add.
        if (stored == 0) return;
        int currentAmp = getBondStrengthAmplifier(entity);
        int newAmp = Math.max(0, currentAmp - stored);
        data.m_128405_(key, 0);
        applyBondStrengthEffect(entity, newAmp);
    }

    /** Current Strength effect amplifier, or 0 when absent. */
    private static int getBondStrengthAmplifier(LivingEntity entity) {
        net.minecraft.world.effect.MobEffectInstance strength = entity.m_21124_(net.minecraft.world.effect.MobEffects.f_19600_);
        // An absent Strength effect and a Strength effect at amplifier 0 both read as 0.
        return strength != null ? strength.m_19564_() : 0;
    }

    /** Sets a permanent Strength effect with the given amplifier, or removes it when the amplifier is not positive. */
    private static void applyBondStrengthEffect(LivingEntity entity, int amplifier) {
        // A total of 0 removes Strength rather than leaving level I, so a total of 1 already means
        // amplifier 1, which is Strength II.
        if (amplifier <= 0) {
            entity.m_21195_(net.minecraft.world.effect.MobEffects.f_19600_);
            return;
        }
        // Infinite and non-ambient, with particles hidden; the five-argument constructor also
        // takes the icon setting from the visible flag.
        entity.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19600_, -1, amplifier, false, false), null);
    }

    /**
     * Max-health bonuses are plain additive attribute modifiers, so unlike Strength they do not
     * share a summed amplifier.
     */
    private static void applyBondMaxHealth(LivingEntity entity, UUID uuid, String name, double value) {
        applyAttributeValue(entity, uuid, name, value, Attributes.f_22276_);
    }
    private static void removeBondMaxHealth(LivingEntity entity, UUID uuid) {
        // Removing the modifier lowers max health at once; the check avoids touching an attribute
        // that never had it.
        AttributeInstance hpAttr = entity.m_21051_(Attributes.f_22276_);
        if (hpAttr != null && hpAttr.m_22111_(uuid) != null) {
            hpAttr.m_22120_(uuid);
        }
    }

    /** Sets an additive attribute modifier to the given value, replacing it only when the value changed. */
    private static void applyAttributeValue(LivingEntity entity, UUID uuid, String name, double value, net.minecraft.world.entity.ai.attributes.Attribute attribute) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(uuid);
        // The check uses exact equality. A changed value goes through remove and then add, because
        // the attribute refuses a duplicate UUID.
        if (existing != null && existing.m_22218_() == value) return;
        if (existing != null) instance.m_22120_(uuid);
        // ADDITION adds to the base value before any multiplying modifiers, so +50 on a base of
        // 100 max HP gives 150 when no others apply.
        instance.m_22118_(new AttributeModifier(uuid, name, value, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Installs an infinite bond effect at the given zero-based amplifier, so 1 means level II. The
     * call is skipped when the entity already has the effect at exactly that amplifier.
     */
    private static void applyBondEffect(LivingEntity entity, net.minecraft.world.effect.MobEffect effect, int amplifier) {
        net.minecraft.world.effect.MobEffectInstance current = entity.m_21124_(effect);
        if (current != null && current.m_19564_() == amplifier) return;
        // The effect is not ambient, shows particles and its icon, and is added with no source
        // entity.
        entity.m_147215_(new net.minecraft.world.effect.MobEffectInstance(effect, -1, amplifier, false, true, true), null);
    }
}
