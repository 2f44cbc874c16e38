/*
 * Declares every custom status effect of the mod as a deferred registry entry under the mod's
 * namespace, then hands the whole set to the mod event bus. Each static field pairs a lowercase
 * registry id with a supplier. The suppliers run only when Forge fires the registry event, so the
 * effect objects are built then, not when the class loads. Other code reaches an effect through
 * its field and calls get() once that event has passed. register must be called during mod setup,
 * before the event fires, or none of these effects will exist.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.init;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BloodArmorEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BlueFistEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BondBestFriendsEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BondBrotherhoodEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BondBuffEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BondCursedTechAndBodyEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BondRealHumansEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BondRegretEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BondRivalEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BondWontGetColdEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BondYouAreMeEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.BrainFatigueEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.DisasterBacteriaEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.FeastEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.FirstThreeBondEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.FlawlessEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.FreeWindEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.FullPowerCursedEnergyEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.FullStomachEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.GuardianSlashEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.ItadoriAngerEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.LacerationEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.LavaEruptionEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.NaturalEchoEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.NoHealingEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.OceanMightEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.ParalysisEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.PlagueDiseaseEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.ShuraEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.SkillCooldownIndicatorEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.SoulDamageEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.SoulInstabilityEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.SoulPerceptionEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.SubLightEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.SubLightResidueEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.SukunaCooldownEffect;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mobeffect.ToxinEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModMobEffects {
    /**
     * This must stay the first static field. Static initializers run in source order, so every
     * register call below would hit a null field if this line came after them. The namespace
     * string becomes the prefix of each id, giving for example
     * realistic_jujutsu_kaisen_1785762679:guardian_slash.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "realistic_jujutsu_kaisen_1785762679");

    /**
     * Each line adds one entry and stores the constructor reference as a supplier. The effect is
     * constructed once, during the registry event, and get() on the returned RegistryObject has no
     * value to give before that.
     */
    public static final RegistryObject<MobEffect> GUARDIAN_SLASH = MOB_EFFECTS.register("guardian_slash", GuardianSlashEffect::new);
    public static final RegistryObject<MobEffect> ITADORI_ANGER = MOB_EFFECTS.register("itadori_anger", ItadoriAngerEffect::new);
    public static final RegistryObject<MobEffect> FULL_STOMACH = MOB_EFFECTS.register("full_stomach", FullStomachEffect::new);
    public static final RegistryObject<MobEffect> BLOOD_ARMOR = MOB_EFFECTS.register("blood_armor", BloodArmorEffect::new);
    public static final RegistryObject<MobEffect> SUB_LIGHT_RESIDUE = MOB_EFFECTS.register("sub_light_residue", SubLightResidueEffect::new);
    public static final RegistryObject<MobEffect> SUB_LIGHT = MOB_EFFECTS.register("sub_light", SubLightEffect::new);

    public static final RegistryObject<MobEffect> BOND_BROTHERHOOD = MOB_EFFECTS.register("bond_brotherhood", BondBrotherhoodEffect::new);
    /**
     * The id here is first_three_bond, without the bond_ prefix its neighbours carry. Translation
     * keys are derived from the id, not the field, so they follow this spelling.
     */
    public static final RegistryObject<MobEffect> FIRST_THREE_BOND = MOB_EFFECTS.register("first_three_bond", FirstThreeBondEffect::new);

    /**
     * From here the field names put BOND last while the ids put bond_ first (REAL_HUMANS_BOND is
     * bond_real_humans). Java code sees the field and data or language files see the id, so
     * renaming one leaves the other unchanged.
     */
    public static final RegistryObject<MobEffect> REAL_HUMANS_BOND = MOB_EFFECTS.register("bond_real_humans", BondRealHumansEffect::new);
    public static final RegistryObject<MobEffect> BEST_FRIENDS_BOND = MOB_EFFECTS.register("bond_best_friends", BondBestFriendsEffect::new);
    public static final RegistryObject<MobEffect> RIVAL_BOND = MOB_EFFECTS.register("bond_rival", BondRivalEffect::new);
    public static final RegistryObject<MobEffect> YOU_ARE_ME_BOND = MOB_EFFECTS.register("bond_you_are_me", BondYouAreMeEffect::new);
    public static final RegistryObject<MobEffect> REGRET_BOND = MOB_EFFECTS.register("bond_regret", BondRegretEffect::new);
    public static final RegistryObject<MobEffect> WONT_GET_COLD_BOND = MOB_EFFECTS.register("bond_wont_get_cold", BondWontGetColdEffect::new);
    public static final RegistryObject<MobEffect> CURSED_TECH_AND_BODY_BOND = MOB_EFFECTS.register("bond_cursed_tech_and_body", BondCursedTechAndBodyEffect::new);

    /** 通用纽带 buff，仅颜色不同 */
    public static final RegistryObject<MobEffect> BOND_UNIVERSE_STRONGEST = MOB_EFFECTS.register("bond_universe_strongest", () -> new BondBuffEffect(0x8B0000));
    /**
     * Every lambda in this group builds its own BondBuffEffect, so these nine entries are separate
     * effects of one class. Each is passed a different packed 0xRRGGBB value, and because each is
     * its own registry entry an entity can carry several at once.
     */
    public static final RegistryObject<MobEffect> BOND_ADVANCED_EARTH_TECH = MOB_EFFECTS.register("bond_advanced_earth_tech", () -> new BondBuffEffect(0xFF8C00));
    public static final RegistryObject<MobEffect> BOND_GUARDIAN_SHIKIGAMI = MOB_EFFECTS.register("bond_guardian_shikigami", () -> new BondBuffEffect(0x2E8B57));
    public static final RegistryObject<MobEffect> BOND_SHIJUKU_FINAL = MOB_EFFECTS.register("bond_shijuku_final", () -> new BondBuffEffect(0x1E90FF));
    public static final RegistryObject<MobEffect> BOND_FIGHT_TO_DEATH = MOB_EFFECTS.register("bond_fight_to_death", () -> new BondBuffEffect(0x4169E1));
    public static final RegistryObject<MobEffect> BOND_UNFORGETTABLE = MOB_EFFECTS.register("bond_unforgettable", () -> new BondBuffEffect(0x8A2BE2));
    public static final RegistryObject<MobEffect> BOND_OLD_GRIEVANCES = MOB_EFFECTS.register("bond_old_grievances", () -> new BondBuffEffect(0xDAA520));
    public static final RegistryObject<MobEffect> BOND_CLEAR_MIND = MOB_EFFECTS.register("bond_clear_mind", () -> new BondBuffEffect(0xFFD700));
    public static final RegistryObject<MobEffect> BOND_CHEATER = MOB_EFFECTS.register("bond_cheater", () -> new BondBuffEffect(0x7B2FBE));

    public static final RegistryObject<MobEffect> FULL_POWER_CURSED_ENERGY = MOB_EFFECTS.register("full_power_cursed_energy", FullPowerCursedEnergyEffect::new);

    public static final RegistryObject<MobEffect> NO_HEALING = MOB_EFFECTS.register("no_healing", NoHealingEffect::new);
    public static final RegistryObject<MobEffect> LAVA_ERUPTION = MOB_EFFECTS.register("lava_eruption", LavaEruptionEffect::new);
    public static final RegistryObject<MobEffect> OCEAN_MIGHT = MOB_EFFECTS.register("ocean_might", OceanMightEffect::new);
    public static final RegistryObject<MobEffect> NATURAL_ECHO = MOB_EFFECTS.register("natural_echo", NaturalEchoEffect::new);

    public static final RegistryObject<MobEffect> DISASTER_BACTERIA = MOB_EFFECTS.register("disaster_bacteria", DisasterBacteriaEffect::new);

    /** 疫病类减益：同一颜色，各自给出伤害来源 */
    public static final RegistryObject<MobEffect> VIRUS_SMALLPOX = MOB_EFFECTS.register("virus_smallpox",
            () -> new PlagueDiseaseEffect(0x0A3D00, (entity, amplifier) -> entity.m_269291_().m_269425_()));
    /**
     * All five plague entries pass the same colour, and the lambda given to PlagueDiseaseEffect
     * receives the affected entity and the amplifier and returns the result of a call on
     * entity.m_269291_(). virus_smallpox, malicious_flu and black_death all end in m_269425_(), so
     * those three are built identically apart from their ids. retrovirus uses m_269063_() and
     * ebola uses m_269251_().
     */
    public static final RegistryObject<MobEffect> MALICIOUS_FLU = MOB_EFFECTS.register("malicious_flu",
            () -> new PlagueDiseaseEffect(0x0A3D00, (entity, amplifier) -> entity.m_269291_().m_269425_()));
    /**
     * This uses the same constructor and colour as its neighbours; only the second call differs,
     * here m_269063_().
     */
    public static final RegistryObject<MobEffect> RETROVIRUS = MOB_EFFECTS.register("retrovirus",
            () -> new PlagueDiseaseEffect(0x0A3D00, (entity, amplifier) -> entity.m_269291_().m_269063_()));
    public static final RegistryObject<MobEffect> EBOLA = MOB_EFFECTS.register("ebola",
            () -> new PlagueDiseaseEffect(0x0A3D00, (entity, amplifier) -> entity.m_269291_().m_269251_()));
    public static final RegistryObject<MobEffect> BLACK_DEATH = MOB_EFFECTS.register("black_death",
            () -> new PlagueDiseaseEffect(0x0A3D00, (entity, amplifier) -> entity.m_269291_().m_269425_()));

    public static final RegistryObject<MobEffect> FREE_WIND = MOB_EFFECTS.register("free_wind", FreeWindEffect::new);
    public static final RegistryObject<MobEffect> FLAWLESS = MOB_EFFECTS.register("flawless", FlawlessEffect::new);
    public static final RegistryObject<MobEffect> BRAIN_FATIGUE = MOB_EFFECTS.register("brain_fatigue", BrainFatigueEffect::new);
    public static final RegistryObject<MobEffect> SUKUNA_COOLDOWN = MOB_EFFECTS.register("sukuna_cooldown", SukunaCooldownEffect::new);

    public static final RegistryObject<MobEffect> BLUE_FIST = MOB_EFFECTS.register("blue_fist", BlueFistEffect::new);
    public static final RegistryObject<MobEffect> SKILL_COOLDOWN_INDICATOR = MOB_EFFECTS.register("skill_cooldown_indicator", SkillCooldownIndicatorEffect::new);
    public static final RegistryObject<MobEffect> PARALYSIS = MOB_EFFECTS.register("paralysis", ParalysisEffect::new);
    public static final RegistryObject<MobEffect> SOUL_DAMAGE = MOB_EFFECTS.register("soul_damage", SoulDamageEffect::new);
    public static final RegistryObject<MobEffect> SOUL_PERCEPTION = MOB_EFFECTS.register("soul_perception", SoulPerceptionEffect::new);
    public static final RegistryObject<MobEffect> FEAST = MOB_EFFECTS.register("feast", FeastEffect::new);
    public static final RegistryObject<MobEffect> SHURA = MOB_EFFECTS.register("shura", ShuraEffect::new);
    public static final RegistryObject<MobEffect> SOUL_INSTABILITY = MOB_EFFECTS.register("soul_instability", SoulInstabilityEffect::new);
    public static final RegistryObject<MobEffect> LACERATION = MOB_EFFECTS.register("laceration", LacerationEffect::new);

    /**
     * New entries can be added anywhere in this list. Calling register touches the class, and that
     * runs every field initializer first, so all entries are queued before MOB_EFFECTS is attached
     * to the bus.
     */
    public static final RegistryObject<MobEffect> TOXIN = MOB_EFFECTS.register("toxin", ToxinEffect::new);

    /**
     * This attaches the register's listener to the given bus, which must be the mod event bus,
     * since that is where registry events fire. Forge's DeferredRegister refuses to be attached to
     * a second bus, so this should be called only once.
     */
    public static void register(IEventBus modEventBus) {
        MOB_EFFECTS.register(modEventBus);
    }
}
