/*
 * Collects the mod's custom mob effects into one Forge deferred register and hands that register
 * to an event bus. Each public field asks the register to create one effect under a registry name
 * in the mod's namespace. It keeps the returned handle, which other code uses to apply the effect
 * or test for it. Nothing is built when the fields are assigned: the suppliers run only after
 * register(IEventBus) has attached the register to the bus and the bus fires the mob effect
 * registration phase. Reading a handle's value before that phase has run throws rather than
 * returning null.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.init;

import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.ArmorShatterEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BloodArmorEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BlueFistEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BondBestFriendsEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BondBrotherhoodEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BondBuffEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BondCursedTechAndBodyEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BondRealHumansEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BondRegretEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BondRivalEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BondWontGetColdEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BondYouAreMeEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.BrainFatigueEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.ChaosDivinityEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.ChaosSecondBarEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.CursedSpeechOverclockEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.DimensionalDistortionEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.DisasterBacteriaEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.EvilOfThisWorldEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.FeastEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.FirstThreeBondEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.FlawlessEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.FreeWindEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.FullPowerCursedEnergyEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.FullStomachEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.GodDescentEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.HellBurningWorldEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.HellSwordEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.HighFrequencyVibrationEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.HighLimitlessEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.ImmortalThunderEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.ItadoriAngerEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.LacerationEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.LavaEruptionEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.LimitDiffusionEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.LingGuangDanEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.MicroSlashEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.NaturalEchoEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.NoHealingEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.OceanMightEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.ParalysisEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.PlagueDiseaseEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.ReverseStarRageEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.ShuraEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.SkillCooldownIndicatorEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.SkyBoundaryEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.SoulDamageEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.SoulInstabilityEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.SoulPerceptionEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.SpeedForceEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.SpiritForestPraiseEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.SubLightEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.SubLightResidueEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.SukunaCooldownEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.ToxinEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.VastOceanOverturnEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.VoidCutEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.WarriorAwakeningEffect;
import cn.lanvovik.realistic_jujutsu_kaisen.mobeffect.WorldBarrierEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state. Calling the static register method forces class initialization first,
 * so every field below has queued its entry before the register is attached to the bus.
 */
public class ModMobEffects {
    /**
     * The namespace string becomes the first half of every id in this class, so "itadori_anger"
     * ends up as realistic_jujutsu_kaisen:itadori_anger. The register is public, so other classes
     * could add entries to it, provided they do so before the registration phase runs.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "realistic_jujutsu_kaisen");

    /**
     * The method reference acts as a no-argument factory. One ItadoriAngerEffect instance is built
     * when the registration phase runs, and that single instance is what the handle returns on
     * every later get().
     */
    public static final RegistryObject<MobEffect> ITADORI_ANGER = MOB_EFFECTS.register("itadori_anger", ItadoriAngerEffect::new);

    public static final RegistryObject<MobEffect> FULL_STOMACH = MOB_EFFECTS.register("full_stomach",
            FullStomachEffect::new);

    public static final RegistryObject<MobEffect> BLOOD_ARMOR = MOB_EFFECTS.register("blood_armor",
            BloodArmorEffect::new);

    /**
     * Declaration order here only sets the order in which the register queues its entries. Each
     * handle is bound to its own id, so reordering fields does not change which effect a handle
     * returns.
     */
    public static final RegistryObject<MobEffect> SUB_LIGHT_RESIDUE = MOB_EFFECTS.register("sub_light_residue",
            SubLightResidueEffect::new);

    public static final RegistryObject<MobEffect> SUB_LIGHT = MOB_EFFECTS.register("sub_light",
            SubLightEffect::new);

    /**
     * The bond effects from here down to the cursed-technique one each have their own class. Field
     * names do not always match registry names: REAL_HUMANS_BOND is stored under bond_real_humans.
     * Lookups by id, language keys and effect icons follow the registry name, not the field name.
     */
    public static final RegistryObject<MobEffect> BOND_BROTHERHOOD = MOB_EFFECTS.register("bond_brotherhood",
            BondBrotherhoodEffect::new);

    /**
     * first_three_bond is the one bond in this block registered without the bond_ prefix, so
     * anything keyed on the effect's id must use that exact name.
     */
    public static final RegistryObject<MobEffect> FIRST_THREE_BOND = MOB_EFFECTS.register("first_three_bond",
            FirstThreeBondEffect::new);

    public static final RegistryObject<MobEffect> REAL_HUMANS_BOND = MOB_EFFECTS.register("bond_real_humans",
            BondRealHumansEffect::new);

    public static final RegistryObject<MobEffect> BEST_FRIENDS_BOND = MOB_EFFECTS.register("bond_best_friends",
            BondBestFriendsEffect::new);

    public static final RegistryObject<MobEffect> RIVAL_BOND = MOB_EFFECTS.register("bond_rival",
            BondRivalEffect::new);

    public static final RegistryObject<MobEffect> YOU_ARE_ME_BOND = MOB_EFFECTS.register("bond_you_are_me",
            BondYouAreMeEffect::new);

    public static final RegistryObject<MobEffect> REGRET_BOND = MOB_EFFECTS.register("bond_regret",
            BondRegretEffect::new);

    public static final RegistryObject<MobEffect> WONT_GET_COLD_BOND = MOB_EFFECTS.register("bond_wont_get_cold",
            BondWontGetColdEffect::new);

    public static final RegistryObject<MobEffect> CURSED_TECH_AND_BODY_BOND = MOB_EFFECTS.register("bond_cursed_tech_and_body",
            BondCursedTechAndBodyEffect::new);
    /**
     * The nine entries from here through bond_cheater all use one class, BondBuffEffect, and
     * differ only by the int passed to its constructor. Each lambda builds a separate instance, so
     * the nine ids stay distinct effects even though their behavior comes from the same code.
     */
    public static final RegistryObject<MobEffect> BOND_UNIVERSE_STRONGEST = MOB_EFFECTS.register("bond_universe_strongest", () -> new BondBuffEffect(0x8B0000));
    public static final RegistryObject<MobEffect> BOND_ADVANCED_EARTH_TECH = MOB_EFFECTS.register("bond_advanced_earth_tech", () -> new BondBuffEffect(0xFF8C00));
    public static final RegistryObject<MobEffect> BOND_GUARDIAN_SHIKIGAMI = MOB_EFFECTS.register("bond_guardian_shikigami", () -> new BondBuffEffect(0x2E8B57));
    public static final RegistryObject<MobEffect> BOND_SHIJUKU_FINAL = MOB_EFFECTS.register("bond_shijuku_final", () -> new BondBuffEffect(0x1E90FF));
    public static final RegistryObject<MobEffect> BOND_FIGHT_TO_DEATH = MOB_EFFECTS.register("bond_fight_to_death", () -> new BondBuffEffect(0x4169E1));
    public static final RegistryObject<MobEffect> BOND_UNFORGETTABLE = MOB_EFFECTS.register("bond_unforgettable", () -> new BondBuffEffect(0x8A2BE2));
    public static final RegistryObject<MobEffect> BOND_OLD_GRIEVANCES = MOB_EFFECTS.register("bond_old_grievances", () -> new BondBuffEffect(0xDAA520));
    public static final RegistryObject<MobEffect> BOND_CLEAR_MIND = MOB_EFFECTS.register("bond_clear_mind", () -> new BondBuffEffect(0xFFD700));
    public static final RegistryObject<MobEffect> BOND_CHEATER = MOB_EFFECTS.register("bond_cheater", () -> new BondBuffEffect(0x7B2FBE));

    /**
     * From here on, every entry except the five plague entries registers one class per effect
     * through its no-argument constructor, as at the top of the file.
     */
    public static final RegistryObject<MobEffect> FULL_POWER_CURSED_ENERGY = MOB_EFFECTS.register("full_power_cursed_energy",
            FullPowerCursedEnergyEffect::new);

    public static final RegistryObject<MobEffect> WARRIOR_AWAKENING = MOB_EFFECTS.register("warrior_awakening",
            WarriorAwakeningEffect::new);

    public static final RegistryObject<MobEffect> NO_HEALING = MOB_EFFECTS.register("no_healing",
            NoHealingEffect::new);

    public static final RegistryObject<MobEffect> LAVA_ERUPTION = MOB_EFFECTS.register("lava_eruption",
            LavaEruptionEffect::new);

    public static final RegistryObject<MobEffect> OCEAN_MIGHT = MOB_EFFECTS.register("ocean_might",
            OceanMightEffect::new);

    public static final RegistryObject<MobEffect> NATURAL_ECHO = MOB_EFFECTS.register("natural_echo",
            NaturalEchoEffect::new);

    public static final RegistryObject<MobEffect> DISASTER_BACTERIA = MOB_EFFECTS.register("disaster_bacteria",
            DisasterBacteriaEffect::new);

    /**
     * The plague entries from here to black_death all use PlagueDiseaseEffect with the same int
     * argument 0x0A3D00 and differ only in the lambda passed second. That lambda takes the
     * affected entity and the amplifier, ignores the amplifier, and returns a value reached
     * through two chained calls on the entity. What the effect does with that value is decided
     * inside PlagueDiseaseEffect.
     */
    public static final RegistryObject<MobEffect> VIRUS_SMALLPOX = MOB_EFFECTS.register("virus_smallpox",
            () -> new PlagueDiseaseEffect(0x0A3D00,
                    (entity, amplifier) -> entity.m_269291_().m_269425_()));

    /**
     * The arguments are identical to virus_smallpox, so these two effects are built the same way
     * and are told apart only by their registry ids.
     */
    public static final RegistryObject<MobEffect> MALICIOUS_FLU = MOB_EFFECTS.register("malicious_flu",
            () -> new PlagueDiseaseEffect(0x0A3D00,
                    (entity, amplifier) -> entity.m_269291_().m_269425_()));

    /**
     * retrovirus differs from virus_smallpox only in the second call of the chain.
     */
    public static final RegistryObject<MobEffect> RETROVIRUS = MOB_EFFECTS.register("retrovirus",
            () -> new PlagueDiseaseEffect(0x0A3D00,
                    (entity, amplifier) -> entity.m_269291_().m_269063_()));

    /**
     * ebola uses yet another final call in the chain, different from both the smallpox and the
     * retrovirus variants.
     */
    public static final RegistryObject<MobEffect> EBOLA = MOB_EFFECTS.register("ebola",
            () -> new PlagueDiseaseEffect(0x0A3D00,
                    (entity, amplifier) -> entity.m_269291_().m_269251_()));

    /**
     * The arguments match virus_smallpox and malicious_flu, so three of the five plague entries
     * are identical apart from their ids.
     */
    public static final RegistryObject<MobEffect> BLACK_DEATH = MOB_EFFECTS.register("black_death",
            () -> new PlagueDiseaseEffect(0x0A3D00,
                    (entity, amplifier) -> entity.m_269291_().m_269425_()));

    public static final RegistryObject<MobEffect> FREE_WIND = MOB_EFFECTS.register("free_wind",
            FreeWindEffect::new);

    public static final RegistryObject<MobEffect> FLAWLESS = MOB_EFFECTS.register("flawless",
            FlawlessEffect::new);

    public static final RegistryObject<MobEffect> BRAIN_FATIGUE = MOB_EFFECTS.register("brain_fatigue",
            BrainFatigueEffect::new);

    public static final RegistryObject<MobEffect> SUKUNA_COOLDOWN = MOB_EFFECTS.register("sukuna_cooldown",
            SukunaCooldownEffect::new);

    public static final RegistryObject<MobEffect> BLUE_FIST = MOB_EFFECTS.register("blue_fist",
            BlueFistEffect::new);

    public static final RegistryObject<MobEffect> SKILL_COOLDOWN_INDICATOR = MOB_EFFECTS.register("skill_cooldown_indicator",
            SkillCooldownIndicatorEffect::new);

    public static final RegistryObject<MobEffect> PARALYSIS = MOB_EFFECTS.register("paralysis",
            ParalysisEffect::new);

    public static final RegistryObject<MobEffect> SOUL_DAMAGE = MOB_EFFECTS.register("soul_damage",
            SoulDamageEffect::new);

    public static final RegistryObject<MobEffect> SOUL_PERCEPTION = MOB_EFFECTS.register("soul_perception",
            SoulPerceptionEffect::new);

    public static final RegistryObject<MobEffect> FEAST = MOB_EFFECTS.register("feast",
            FeastEffect::new);

    public static final RegistryObject<MobEffect> SHURA = MOB_EFFECTS.register("shura",
            ShuraEffect::new);

    public static final RegistryObject<MobEffect> HELL_SWORD = MOB_EFFECTS.register("hell_sword",
            HellSwordEffect::new);

    public static final RegistryObject<MobEffect> SOUL_INSTABILITY = MOB_EFFECTS.register("soul_instability",
            SoulInstabilityEffect::new);

    public static final RegistryObject<MobEffect> LACERATION = MOB_EFFECTS.register("laceration",
            LacerationEffect::new);

    public static final RegistryObject<MobEffect> TOXIN = MOB_EFFECTS.register("toxin",
            ToxinEffect::new);

    public static final RegistryObject<MobEffect> GOD_DESCENT = MOB_EFFECTS.register("god_descent",
            GodDescentEffect::new);

    public static final RegistryObject<MobEffect> HIGH_LIMITLESS = MOB_EFFECTS.register("high_limitless",
            HighLimitlessEffect::new);

    public static final RegistryObject<MobEffect> LIMIT_DIFFUSION = MOB_EFFECTS.register("limit_diffusion",
            LimitDiffusionEffect::new);

    public static final RegistryObject<MobEffect> EVIL_OF_THIS_WORLD = MOB_EFFECTS.register("evil_of_this_world",
            EvilOfThisWorldEffect::new);

    public static final RegistryObject<MobEffect> DIMENSIONAL_DISTORTION = MOB_EFFECTS.register("dimensional_distortion",
            DimensionalDistortionEffect::new);

    public static final RegistryObject<MobEffect> VOID_CUT = MOB_EFFECTS.register("void_cut",
            VoidCutEffect::new);

    public static final RegistryObject<MobEffect> SKY_BOUNDARY = MOB_EFFECTS.register("sky_boundary",
            SkyBoundaryEffect::new);

    public static final RegistryObject<MobEffect> IMMORTAL_THUNDER = MOB_EFFECTS.register("immortal_thunder",
            ImmortalThunderEffect::new);

    public static final RegistryObject<MobEffect> HELL_BURNING_WORLD = MOB_EFFECTS.register("hell_burning_world",
            HellBurningWorldEffect::new);

    public static final RegistryObject<MobEffect> SPIRIT_FOREST_PRAISE = MOB_EFFECTS.register("spirit_forest_praise",
            SpiritForestPraiseEffect::new);

    public static final RegistryObject<MobEffect> VAST_OCEAN_OVERTURN = MOB_EFFECTS.register("vast_ocean_overturn",
            VastOceanOverturnEffect::new);

    public static final RegistryObject<MobEffect> ARMOR_SHATTER = MOB_EFFECTS.register("armor_shatter",
            ArmorShatterEffect::new);

    public static final RegistryObject<MobEffect> MICRO_SLASH = MOB_EFFECTS.register("micro_slash",
            MicroSlashEffect::new);

    public static final RegistryObject<MobEffect> LING_GUANG_DAN = MOB_EFFECTS.register("ling_guang_dan",
            LingGuangDanEffect::new);


    public static final RegistryObject<MobEffect> WORLD_BARRIER = MOB_EFFECTS.register("world_barrier",
            WorldBarrierEffect::new);

    public static final RegistryObject<MobEffect> CHAOS_SECOND_BAR = MOB_EFFECTS.register("chaos_second_bar",
            ChaosSecondBarEffect::new);

    public static final RegistryObject<MobEffect> CHAOS_DIVINITY = MOB_EFFECTS.register("chaos_divinity",
            ChaosDivinityEffect::new);

    public static final RegistryObject<MobEffect> CURSED_SPEECH_OVERCLOCK = MOB_EFFECTS.register("cursed_speech_overclock",
            CursedSpeechOverclockEffect::new);

    public static final RegistryObject<MobEffect> REVERSE_STAR_RAGE = MOB_EFFECTS.register("reverse_star_rage",
            ReverseStarRageEffect::new);

    public static final RegistryObject<MobEffect> SPEED_FORCE = MOB_EFFECTS.register("speed_force",
            SpeedForceEffect::new);

    /**
     * A new effect is added with one more field of the same shape. Its id must be lowercase and
     * unique in this namespace: an invalid id is rejected when the field is created, and a
     * repeated one makes the register refuse the second entry.
     */
    public static final RegistryObject<MobEffect> HIGH_FREQUENCY_VIBRATION = MOB_EFFECTS.register("high_frequency_vibration",
            HighFrequencyVibrationEffect::new);

    /**
     * Must be called with the mod event bus, where registry events fire, during mod construction.
     * If it is never called, or is given a different bus, the registration phase never reaches
     * this register, every handle above stays empty, and any get() on them fails.
     */
    public static void register(IEventBus eventBus) {
        MOB_EFFECTS.register(eventBus);
    }
}
