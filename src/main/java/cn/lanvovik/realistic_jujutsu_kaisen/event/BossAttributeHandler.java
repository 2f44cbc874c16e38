/*
 * Tunes boss and named-character mobs through Forge event listeners. When an entity joins a level
 * it gets a one-time preset of max-health base, armor base and an endless strength effect. On each
 * server tick strength floors, type-specific effects, growth and cage limits are put back in
 * place. Strength is read as the strength effect's amplifier plus one, and that level decides who
 * may hit very strong entities, who survives idle transfiguration and whose max health is
 * protected. Hurt listeners at HIGHEST, normal and LOWEST priority work together on cut-the-world
 * hits: the highest one records the raw amount on the victim and the lowest one restores it.
 * One-shot flags, phase bitmasks, health locks and tick stamps live in each entity's persistent
 * data, and the unstable Sukuna-Yuta boss adds a second life, random immunity, a no-healing aura
 * and a forced domain opening while its world rule is strengthened.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChosoShinjukuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.CursedSpeechInumakiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.FuyuUraumeEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritPerfectEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoSatoruDokusonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoSatoruMovieZeroEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoSatoruUnsealedEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ImmortalThunderKashimoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ItadoriYujiEndingEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.OkkotsuYutaShinjukuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.PlagueGodEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.StrongestOutputRyuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaDokusonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaFushiguroCullingGameEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaJuvenileEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectFifthNerfEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectHeianEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectThirdNerfEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.TenShadowsTojiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.TodoAoiShinjukuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.UroTakakoKingEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiDaburaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ZeninMakiDaiganEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;
import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaAdaptationHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaGojoRule;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade010Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade015Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade03Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade04Entity;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade06Entity;
import net.mcreator.jujutsucraft.entity.DaburaKarabaEntity;
import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.entity.DaidoHaganeEntity;
import net.mcreator.jujutsucraft.entity.DhruvLakdawallaEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.FushiguroMegumiShibuyaEntity;
import net.mcreator.jujutsucraft.entity.FushiguroTojiBugEntity;
import net.mcreator.jujutsucraft.entity.FushiguroTojiEntity;
import net.mcreator.jujutsucraft.entity.GetoSuguruCurseUserEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.entity.HanamiEntity;
import net.mcreator.jujutsucraft.entity.HazenokiEntity;
import net.mcreator.jujutsucraft.entity.HigurumaHiromiEntity;
import net.mcreator.jujutsucraft.entity.IshigoriRyuEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShibuyaEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShinjukuEntity;
import net.mcreator.jujutsucraft.entity.JogoEntity;
import net.mcreator.jujutsucraft.entity.KashimoHajimeEntity;
import net.mcreator.jujutsucraft.entity.KenjakuEntity;
import net.mcreator.jujutsucraft.entity.KusakabeAtsuyaEntity;
import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.entity.MeiMeiEntity;
import net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity;
import net.mcreator.jujutsucraft.entity.MiguelDancerEntity;
import net.mcreator.jujutsucraft.entity.MiguelEntity;
import net.mcreator.jujutsucraft.entity.MiyoRokujushiEntity;
import net.mcreator.jujutsucraft.entity.OkkotsuYutaCullingGameEntity;
import net.mcreator.jujutsucraft.entity.OkkotsuYutaEntity;
import net.mcreator.jujutsucraft.entity.ProjectileSlashEntity;
import net.mcreator.jujutsucraft.entity.ReggieStarEntity;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.entity.TodoAoiEntity;
import net.mcreator.jujutsucraft.entity.TsukumoYukiEntity;
import net.mcreator.jujutsucraft.entity.UraumeEntity;
import net.mcreator.jujutsucraft.entity.UroTakakoEntity;
import net.mcreator.jujutsucraft.entity.ZeninChojuroEntity;
import net.mcreator.jujutsucraft.entity.ZeninMakiCullingGameEntity;
import net.mcreator.jujutsucraft.entity.ZeninMakiEntity;
import net.mcreator.jujutsucraft.entity.ZeninNaobitoEntity;
import net.mcreator.jujutsucraft.entity.ZeninNaoyaEntity;
import net.mcreator.jujutsucraft.entity.ZeninRantaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CleaveProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.MahoragaCutTheWorldProcedure;
import net.mcreator.jujutsucraft.procedures.MalevolentShrineProcedure;
import net.mcreator.jujutsucrafts.entity.YoshinobuGakuganjiEntity;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModMobEffects;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class BossAttributeHandler {

    /**
     * Base stat presets used by applyBossAttributes and the tick handlers. Each _HP value becomes
     * a max-health base, each _ARMOR value an armor base, and each _STRENGTH_AMP the amplifier of
     * an endless strength effect. Amplifier 47, for example, is strength level 48 as
     * getStrengthLevel counts it.
     */
    private static final double SUKUNA_FUSHIGURO_HP = 1700;
    private static final double SUKUNA_FUSHIGURO_ARMOR = 40;
    private static final double SUKUNA_PERFECT_HP = 1800;
    private static final double SUKUNA_PERFECT_ARMOR = 45;
    private static final double SUKUNA_FUSHIGURO_CG_HP = 1600;
    private static final double SUKUNA_FUSHIGURO_CG_ARMOR = 36;
    private static final double SUKUNA_FUSHIGURO_CG_PERFECT_HP = 1700;
    private static final double SUKUNA_FUSHIGURO_CG_PERFECT_ARMOR = 40;
    /**
     * These two amplifiers are for the Sukuna effect, not vanilla strength; ensureSukunaEffect
     * keeps them in place every tick.
     */
    private static final int SUKUNA_FUSHIGURO_CG_SUKUNA_EFFECT_AMP = 15;
    private static final int SUKUNA_JUVENILE_SUKUNA_EFFECT_AMP = 2;
    private static final double SUKUNA_FUSHIGURO_ARMOR_TOUGHNESS = 15;
    /**
     * Incoming-damage factors used in onLivingHurt. A 100-point hit becomes 85 on an untransformed
     * Sukuna Fushiguro and 90 on the Ten Shadows Toji.
     */
    private static final float SUKUNA_FUSHIGURO_INCOMING_DAMAGE_MULTIPLIER = 0.85f;
    private static final float TOJI_INCOMING_DAMAGE_MULTIPLIER = 0.9f;
    private static final int SUKUNA_PERFECT_STRENGTH_AMP = 59;
    /**
     * Persistent-data flag put on each entity whose death is credited to a perfect Sukuna through
     * resolveAttacker; it is public so the same key can be read outside this class.
     */
    public static final String NO_REVIVE_KEY = "rjjk_no_revive";
    /**
     * Key for the game tick at which a caster's cut-the-world bypass window opened. A stored tick
     * counts as active on that tick and the next one, and 0 means no window was ever stored.
     */
    private static final String CUT_WORLD_BYPASS_TICK_KEY = "rjjk_cut_world_bypass_tick";
    /**
     * Key under which onCutWorldHurtHighest parks a hit's raw amount on the victim, for
     * onCutWorldHurtLowest to read back.
     */
    private static final String CUT_WORLD_ORIG_KEY = "rjjk_cut_world_orig";
    /**
     * Health fractions at which a revived perfect Sukuna opens its domain, checked from first to
     * last. Bit i of the int under SUKUNA_PERFECT_PHASES_KEY marks threshold i as used, so each
     * one fires at most once.
     */
    private static final double[] SUKUNA_PERFECT_PHASE_HP = {0.9, 0.7, 0.5, 0.3};
    /**
     * Length of the regular perfect Sukuna's health lock after a threshold is crossed, in game
     * ticks; 60 ticks is 3 seconds at 20 ticks per second.
     */
    private static final int SUKUNA_PERFECT_HP_LOCK_TICKS = 60;
    private static final String SUKUNA_PERFECT_PHASES_KEY = "rjjk_sp_domain_phases";
    private static final String SUKUNA_PERFECT_HP_LOCK_UNTIL_KEY = "rjjk_sp_hp_lock_until";
    private static final String SUKUNA_PERFECT_HP_LOCK_VALUE_KEY = "rjjk_sp_hp_lock_value";
    /**
     * Share of the victim's max health taken on top of the raw damage when a revived caster's
     * slash sets health directly. With 1500 max health that is an extra 600.
     */
    private static final float SUKUNA_PERFECT_CUT_WORLD_SET_HEALTH_RATIO = 0.4f;
    /**
     * Flag marking a perfect Sukuna as revived. The stat sync, phase domain, buff protection,
     * healing exception and unlimited-caster checks all read it, and every unstable Sukuna-Yuta
     * gets it when it joins a level.
     */
    public static final String KEY_REVIVED = "rjjk_sukuna_perfect_revived";
    /**
     * Opening flag and stuck counter for a pending domain. If the flag stays set for 100 counted
     * ticks without the domain effect appearing, the opening is dropped and a counterattack fires
     * instead.
     */
    private static final String SUKUNA_YUTA_DOMAIN_OPENING_KEY = "rjjk_syu_domain_opening";
    private static final String SUKUNA_YUTA_DOMAIN_STUCK_TICKS_KEY = "rjjk_syu_domain_stuck_ticks";
    private static final int SUKUNA_YUTA_DOMAIN_STUCK_THRESHOLD = 100;
    /**
     * Counterattack shape: 36 slashes spaced 360 / 36 = 10 degrees apart, after pulling in
     * entities within 30 blocks, followed by two cleaves.
     */
    private static final int SUKUNA_YUTA_COUNTER_SLASH_COUNT = 36;
    private static final double SUKUNA_YUTA_COUNTER_RADIUS = 30;
    private static final int SUKUNA_YUTA_COUNTER_CLEAVE_TIMES = 2;
    /**
     * Health left after the first lethal hit on the unstable Sukuna-Yuta. It is also the lowest
     * floor any second-life health lock can use.
     */
    private static final float SUKUNA_YUTA_INSTANT_DEATH_SURVIVE_HP = 1.0f;
    /**
     * Chance that the non-clone unstable Sukuna-Yuta ignores a hit outright. It is compared
     * against a uniform random float in [0, 1).
     */
    private static final float SUKUNA_YUTA_IMMUNITY_CHANCE = 0.3f;
    /**
     * Second-life marker and allow-death flag. The public allow-death key is cleared at the start
     * of every damaging hit and set again only by a lethal hit after the second life is spent.
     */
    private static final String SUKUNA_YUTA_SECOND_LIFE_KEY = "rjjk_syu_second_life_used";
    public static final String SUKUNA_YUTA_ALLOW_DEATH_KEY = "rjjk_syu_allow_death";
    /**
     * Second-life health lock: for 200 ticks, health is pushed back up to the stored value.
     */
    private static final int SUKUNA_YUTA_HP_LOCK_TICKS = 200;
    private static final String SUKUNA_YUTA_HP_LOCK_UNTIL_KEY = "rjjk_syu_hp_lock_until";
    private static final String SUKUNA_YUTA_HP_LOCK_VALUE_KEY = "rjjk_syu_hp_lock_value";
    /**
     * Once second-life health falls to 10% of max, the domain opens and the lock starts. The done
     * flag limits this to once per entity.
     */
    private static final float SUKUNA_YUTA_LOW_HP_DOMAIN_RATIO = 0.1f;
    private static final String SUKUNA_YUTA_LOW_HP_DOMAIN_KEY = "rjjk_syu_low_hp_domain_done";
    /**
     * Duration in ticks of the no-healing effect laid by a strengthened Sukuna-Yuta's
     * cut-the-world attack; 600 ticks is 30 seconds.
     */
    private static final int NO_HEALING_APPLY_DURATION = 600;
    /**
     * Distance the no-healing aura reaches, measured outward from each side of Sukuna's bounding
     * box.
     */
    private static final double SUKUNA_YUTA_NO_HEAL_RADIUS = 40;
    /**
     * Strengthened Sukuna-Gojo preset. SukunaGojoRule.isStrengthened on the entity's level chooses
     * between it and the _WEAK_ values below.
     */
    private static final double SUKUNA_GOJO_HP = 200_000_000;
    private static final double SUKUNA_GOJO_ARMOR = 400;
    private static final int SUKUNA_GOJO_STRENGTH_AMP = 254;
    private static final int SUKUNA_GOJO_SUKUNA_EFFECT_AMP = 99;
    private static final double SUKUNA_GOJO_WEAK_HP = 3000;
    private static final double SUKUNA_GOJO_WEAK_ARMOR = 50;
    private static final int SUKUNA_GOJO_WEAK_STRENGTH_AMP = 69;
    private static final int SUKUNA_GOJO_WEAK_SUKUNA_EFFECT_AMP = 20;
    /**
     * Values the tick handler holds the unstable Sukuna-Yuta to whenever its world rule is not
     * strengthened.
     */
    private static final double SUKUNA_YUTA_WEAK_HP = 2500;
    private static final double SUKUNA_YUTA_WEAK_ARMOR = 50;
    private static final int SUKUNA_YUTA_WEAK_STRENGTH_AMP = 69;
    /**
     * Fixed modifier ids. They let ensureInsectArmorBoost check whether its armor and attack
     * modifiers are already present, so it never adds a second copy.
     */
    private static final UUID INSECT_ARMOR_ARMOR_MOD =
        UUID.fromString("2e1c9f8b-3a4d-4c6e-9a2f-8d0b7f6c5a31");
    private static final UUID INSECT_ARMOR_DAMAGE_MOD =
        UUID.fromString("2e1c9f8b-3a4d-4c6e-9a2f-8d0b7f6c5a32");

    private static final double ISHIGORI_RYU_HP = 500;
    private static final double ISHIGORI_RYU_ARMOR = 25;
    private static final double URO_TAKAKO_HP = 500;
    private static final double URO_TAKAKO_ARMOR = 20;
    private static final double URO_KING_HP = 1700;
    private static final double URO_KING_ARMOR = 40;
    private static final int ISHIGORI_RYU_STRENGTH_AMP = 21;
    private static final int URO_TAKAKO_STRENGTH_AMP = 22;
    private static final int URO_KING_STRENGTH_AMP = 53;
    private static final int ISHIGORI_FULL_STRENGTH_AMP = 23;
    private static final double STRONGEST_OUTPUT_RYU_HP = 1800;
    private static final double STRONGEST_OUTPUT_RYU_ARMOR = 50;
    private static final int STRONGEST_OUTPUT_RYU_STRENGTH_AMP = 57;
    private static final int KUROROUSHI_STRENGTH_AMP = 15;
    private static final double KUROROUSHI_HP = 300;

    private static final double OKKOTSU_YUTA_HP = 380;
    private static final double OKKOTSU_YUTA_ARMOR = 8;
    private static final double GETO_CURSE_USER_HP = 400;
    private static final double GETO_CURSE_USER_ARMOR = 10;
    private static final double TAMAMO_HP = 300;
    private static final double TAMAMO_ARMOR = 15;
    /**
     * A negative value makes applyBossAttributes leave Kashimo's max-health base as it is.
     */
    private static final double KASHIMO_HP = -1;
    private static final double KASHIMO_ARMOR = 10;
    private static final double URAUME_HP = 500;
    private static final double URAUME_ARMOR = 15;
    private static final double FUYU_URAUME_HP = 1700;
    private static final double FUYU_URAUME_ARMOR = 45;
    private static final int FUYU_URAUME_STRENGTH_AMP = 54;
    private static final double CURSED_SPEECH_INUMAKI_HP = 1700;
    private static final double CURSED_SPEECH_INUMAKI_ARMOR = 40;
    private static final int CURSED_SPEECH_INUMAKI_STRENGTH_AMP = 55;
    private static final double DHRUV_HP = 210;
    private static final double RIKA_HP = 600;
    private static final double TSUKUMO_YUKI_HP = 400;
    private static final int OKKOTSU_YUTA_STRENGTH_AMP = 15;
    private static final int GETO_CURSE_USER_STRENGTH_AMP = 16;
    private static final int TAMAMO_STRENGTH_AMP = 15;
    private static final int KASHIMO_STRENGTH_AMP = 15;
    private static final int KASHIMO_AMBER_STRENGTH_AMP = 21;
    private static final double IMMORTAL_THUNDER_KASHIMO_HP = 1750;
    private static final double IMMORTAL_THUNDER_KASHIMO_ARMOR = 40;
    private static final int IMMORTAL_THUNDER_KASHIMO_STRENGTH_AMP = 47;
    private static final int URAUME_STRENGTH_AMP = 22;
    private static final int DHRUV_STRENGTH_AMP = 18;
    private static final int RIKA_STRENGTH_AMP = 16;
    private static final int GOJO_SCHOOL_STRENGTH_AMP = 13;
    /**
     * The awakened school-days Gojo switches to this strength amplifier and gains 100 max health
     * once.
     */
    private static final int GOJO_SCHOOL_AWAKENING_STRENGTH_AMP = 24;
    private static final double GOJO_SCHOOL_AWAKENING_HP_BONUS = 100;
    /**
     * Multiplier on any hurt amount whose source entity is Uraume; a 50-point hit becomes 60.
     */
    private static final float URAUME_DAMAGE_MULTIPLIER = 1.2f;
    private static final int TSUKUMO_YUKI_STRENGTH_AMP = 19;
    private static final int TOJI_STRENGTH_AMP = 28;
    private static final double TOJI_HP = 370;
    private static final int MAKI_CULLING_STRENGTH_AMP = 27;
    private static final double MAKI_CULLING_HP = 350;
    private static final int MAKI_DAIGAN_STRENGTH_AMP = 24;
    /**
     * Amplifier 0 is effect level I. ensurePhysicalGiftedLevelOne keeps exactly this value on
     * Daigan Maki.
     */
    private static final int MAKI_DAIGAN_PHYSICAL_GIFTED_AMP = 0;
    private static final double MAHORAGA_HP = 600;
    private static final double MAHORAGA_ARMOR = 15;
    private static final int MAHORAGA_STRENGTH_AMP = 31;
    private static final double BAISHA_MAHORAGA_HP = 1400;
    private static final double BAISHA_MAHORAGA_ARMOR = 25;
    private static final int BAISHA_MAHORAGA_STRENGTH_AMP = 39;
    /**
     * Mahoraga age in ticks after which every growth cycle counts double; 3600 ticks is 3 minutes.
     */
    private static final long MAHORAGA_DOUBLE_GROWTH_TICKS = 3600L;
    private static final double TAKABA_HP = 1500;
    private static final double TAKABA_ARMOR = 35;
    private static final int TAKABA_STRENGTH_AMP = 47;
    private static final double TAKABA_LEADER_HP = 1700;
    private static final double TAKABA_LEADER_ARMOR = 40;
    private static final int TAKABA_LEADER_STRENGTH_AMP = 53;
    private static final double DABURA_KARABA_HP = 1700;
    private static final double DABURA_KARABA_ARMOR = 40;
    private static final int DABURA_KARABA_STRENGTH_AMP = 53;
    private static final double SPECIAL_ITADORI_HP = 1700;
    private static final double SPECIAL_ITADORI_ARMOR = 50;
    private static final int SPECIAL_ITADORI_STRENGTH_AMP = 59;
    private static final double SUKUNA_THIRD_NERF_HP = 800;
    private static final double SUKUNA_THIRD_NERF_ARMOR = 30;
    private static final int SUKUNA_THIRD_NERF_STRENGTH_AMP = 27;
    private static final double SUKUNA_JUVENILE_HP = 600;
    private static final double SUKUNA_JUVENILE_ARMOR = 15;
    private static final int SUKUNA_JUVENILE_STRENGTH_AMP = 18;
    private static final double SUKUNA_FIFTH_NERF_HP = 400;
    private static final double SUKUNA_FIFTH_NERF_ARMOR = 15;
    private static final int SUKUNA_FIFTH_NERF_STRENGTH_AMP = 15;
    /**
     * Durations in ticks of the one-time debuffs given to the fifth-nerf Sukuna when it joins a
     * level.
     */
    private static final int FIFTH_NERF_UNSTABLE_DURATION = 400;
    private static final int FIFTH_NERF_FATIGUE_DURATION = 4800;
    private static final double GOJO_MOVIE_ZERO_HP = 550;
    private static final double GOJO_MOVIE_ZERO_ARMOR = 15;
    private static final int GOJO_MOVIE_ZERO_STRENGTH_AMP = 19;
    private static final double GOJO_DOKUSON_HP = 1900;
    private static final double GOJO_DOKUSON_ARMOR = 45;
    private static final int GOJO_DOKUSON_STRENGTH_AMP = 59;
    private static final double SUKUNA_DOKUSON_HP = 2000;
    private static final double SUKUNA_DOKUSON_ARMOR = 50;
    private static final int SUKUNA_DOKUSON_STRENGTH_AMP = 65;
    private static final double ITADORI_ENDING_HP = 550;
    private static final double ITADORI_ENDING_ARMOR = 20;
    private static final int ITADORI_ENDING_STRENGTH_AMP = 22;
    private static final double OKKOTSU_SHINJUKU_HP = 700;
    private static final double OKKOTSU_SHINJUKU_ARMOR = 20;
    private static final int OKKOTSU_SHINJUKU_STRENGTH_AMP = 29;
    private static final int SUKUNA_FUSHIGURO_CG_STRENGTH_AMP = 48;
    private static final int SUKUNA_FUSHIGURO_CG_PERFECT_STRENGTH_AMP = 49;
    /**
     * Durations in ticks of the one-time fatigue and weakness on unsealed Gojo; 12000 ticks is 10
     * minutes.
     */
    private static final int GOJO_UNSEALED_FATIGUE_DURATION = 12000;
    private static final int GOJO_UNSEALED_WEAKNESS_DURATION = 12000;
    private static final int GOJO_UNSEALED_WEAKNESS_AMP = 2;
    private static final double WAR_GOJO_HP = 3500;
    private static final double WAR_GOJO_ARMOR = 45;
    private static final int WAR_GOJO_STRENGTH_AMP = 69;
    /**
     * One-time third-nerf debuffs: brain damage at amplifier 4 for 3 minutes, soul damage for 3
     * minutes and fatigue for 2 minutes, all counted in ticks.
     */
    private static final int NERF_BRAIN_DAMAGE_DURATION = 3600;
    private static final int NERF_BRAIN_DAMAGE_AMP = 4;
    private static final int NERF_SOUL_DAMAGE_DURATION = 3600;
    private static final int NERF_FATIGUE_DURATION = 2400;
    private static final double YUJI_DABURA_HP = 2800;
    private static final double YUJI_DABURA_ARMOR = 50;
    private static final int YUJI_DABURA_STRENGTH_AMP = 69;
    private static final double CHOSO_SHINJUKU_HP = 350;
    private static final double CHOSO_SHINJUKU_ARMOR = 15;
    private static final int CHOSO_SHINJUKU_STRENGTH_AMP = 15;
    private static final double DARK_JOGO_HP = 2000;
    private static final double DARK_JOGO_ARMOR = 45;
    private static final int DARK_JOGO_STRENGTH_AMP = 64;
    private static final double CARBON_HANAMI_HP = 1900;
    private static final double CARBON_HANAMI_ARMOR = 50;
    private static final int CARBON_HANAMI_STRENGTH_AMP = 64;
    private static final double CHICXULUB_DAGON_HP = 2500;
    private static final double CHICXULUB_DAGON_ARMOR = 35;
    private static final int CHICXULUB_DAGON_STRENGTH_AMP = 64;
    private static final double PLAGUE_GOD_HP = 2000;
    private static final double PLAGUE_GOD_ARMOR = 35;
    private static final int PLAGUE_GOD_STRENGTH_AMP = 61;
    private static final double WIND_WITCH_HP = 1800;
    private static final double WIND_WITCH_ARMOR = 40;
    private static final double WIND_WITCH_ARMOR_TOUGHNESS = 20;
    private static final int WIND_WITCH_STRENGTH_AMP = 53;
    private static final double ITADORI_SHINJUKU_HP = 400;
    private static final double ITADORI_SHINJUKU_ARMOR = 20;
    private static final int ITADORI_SHINJUKU_STRENGTH_AMP = 19;
    private static final double OKKOTSU_CULLING_HP = 600;
    private static final double OKKOTSU_CULLING_ARMOR = 20;
    private static final int OKKOTSU_CULLING_STRENGTH_AMP = 25;
    private static final double KENJAKU_HP = 550;
    private static final double KENJAKU_ARMOR = 20;
    private static final int KENJAKU_STRENGTH_AMP = 26;
    private static final double YOROZU_HP = 600;
    private static final double YOROZU_ARMOR = 25;
    private static final int YOROZU_STRENGTH_AMP = 27;
    private static final double AGITO_HP = 350;
    private static final int AGITO_STRENGTH_AMP = 19;
    private static final double MIYO_ROKUJUSHI_HP = 320;
    private static final double MIYO_ROKUJUSHI_ARMOR = 10;
    private static final int MIYO_ROKUJUSHI_STRENGTH_AMP = 15;
    private static final double DAIDO_HAGANE_HP = 280;
    private static final double DAIDO_HAGANE_ARMOR = 8;
    private static final int DAIDO_HAGANE_STRENGTH_AMP = 16;
    private static final double MEI_MEI_HP = 180;
    private static final int MEI_MEI_STRENGTH_AMP = 10;
    private static final double DAGON_HP = 250;
    private static final int DAGON_STRENGTH_AMP = 14;
    private static final double HANAMI_HP = 350;
    private static final int HANAMI_STRENGTH_AMP = 15;
    private static final double CURSED_06_HP = 340;
    private static final int CURSED_06_STRENGTH_AMP = 14;
    private static final double MIGUEL_HP = 400;
    private static final int MIGUEL_STRENGTH_AMP = 18;
    private static final double MIGUEL_DANCER_HP = 450;
    private static final int MIGUEL_DANCER_STRENGTH_AMP = 20;
    private static final double YAMATA_HP = 450;
    private static final double YAMATA_ARMOR = 20;
    private static final int YAMATA_STRENGTH_AMP = 21;
    private static final double DAITENGU_HP = 400;
    private static final double DAITENGU_ARMOR = 20;
    private static final int DAITENGU_STRENGTH_AMP = 17;
    private static final double MAHITO_HP = 400;
    private static final double MAHITO_ARMOR = 15;
    private static final int MAHITO_STRENGTH_AMP = 17;
    private static final double JOGO_HP = 430;
    private static final double JOGO_ARMOR = 15;
    private static final int JOGO_STRENGTH_AMP = 21;

    private static final double ZENIN_NAOBITO_HP = 300;
    private static final double ZENIN_NAOBITO_ARMOR = 8;
    private static final int ZENIN_NAOBITO_STRENGTH_AMP = 13;
    /**
     * Damage factor on Naobito's hits, applied only while his main hand is not empty.
     */
    private static final float ZENIN_NAOBITO_MAINHAND_DAMAGE_MULTIPLIER = 1.2f;
    private static final double KUSAKABE_ATSUYA_HP = 300;
    private static final double KUSAKABE_ATSUYA_ARMOR = 8;
    private static final int KUSAKABE_ATSUYA_STRENGTH_AMP = 13;
    private static final double TODO_AOI_ARMOR = 7;
    private static final int TODO_AOI_STRENGTH_AMP = 12;
    private static final int TODO_AOI_SHINJUKU_STRENGTH_AMP = 11;
    private static final double ZENIN_NAOYA_HP = 250;
    private static final double ZENIN_NAOYA_ARMOR = 6;
    private static final int ZENIN_NAOYA_STRENGTH_AMP = 12;
    private static final double ZENIN_RANTA_HP = 180;
    private static final double ZENIN_CHOJURO_HP = 200;

    private static final double ITADORI_SHIBUYA_HP = 250;
    private static final int ITADORI_SHIBUYA_STRENGTH_AMP = 12;
    private static final double FUSHIGURO_MEGUMI_SHIBUYA_HP = 210;
    private static final double FUSHIGURO_MEGUMI_SHIBUYA_ARMOR = 6;
    private static final int FUSHIGURO_MEGUMI_SHIBUYA_STRENGTH_AMP = 11;

    private static final int GAKUGANJI_STRENGTH_AMP = 11;
    private static final double REGGIE_STAR_HP = 250;
    private static final double REGGIE_STAR_ARMOR = 6;
    private static final int REGGIE_STAR_STRENGTH_AMP = 12;
    private static final double HAZENOKI_HP = 200;
    private static final int HAZENOKI_STRENGTH_AMP = 11;
    private static final double HIGURUMA_HIROMI_HP = 250;
    private static final double HIGURUMA_HIROMI_ARMOR = 6;
    private static final int HIGURUMA_HIROMI_STRENGTH_AMP = 12;

    /**
     * Strength levels (amplifier plus one) used as cut-offs. protectMaxHealth, onLivingAttack and
     * onLivingKnockBack act only on entities at level 48 or more, and attackers below level 10
     * count as weak.
     */
    private static final int MAX_HEALTH_PROTECTION_STRENGTH_LEVEL = 48;
    public static final String SPEC_MAX_HEALTH_KEY = "rjjk_spec_max_health";
    private static final int STRONG_ENTITY_STRENGTH_LEVEL = 48;
    private static final int WEAK_ATTACKER_STRENGTH_LEVEL = 10;
    /**
     * Key storing the game tick in which a strong entity ignored a weak attacker, so the knockback
     * of that same tick can be cancelled too.
     */
    private static final String STRONG_WEAK_ATTACK_TICK_KEY = "rjjk_strong_weak_attack_tick";

    /**
     * Every time a level loads, the shared jujutsu map variables get a domain radius of 22 and are
     * synced. This overwrites whatever radius was stored before.
     */
    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        JujutsucraftModVariables.MapVariables mapVars = JujutsucraftModVariables.MapVariables.get(event.getLevel());
        mapVars.DomainExpansionRadius = 22;
        mapVars.syncData(event.getLevel());
    }

    /**
     * Runs for every entity that joins a level, both when first spawned and when loaded again.
     * One-time work is guarded by persistent-data flags, which are saved with the entity, so a
     * reloaded boss is not reset to its preset. The effect blocks below also require the server
     * side.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;

        // The flag is written even when applyBossAttributes matched no type or returned early, so
        // each entity goes through the preset step only once.
        if (!entity.getPersistentData().m_128471_("rjjk_boss_attr_applied")) {
            applyBossAttributes(entity);
            entity.getPersistentData().m_128379_("rjjk_boss_attr_applied", true);
        }

        // Every unstable Sukuna-Yuta is treated as already revived, so each KEY_REVIVED check in
        // this class applies to it from the start.
        if (entity instanceof SukunaYutaUnstableEntity) {
            entity.getPersistentData().m_128379_(KEY_REVIVED, true);
        }

        // Third-nerf debuffs are applied once, on the server. Each has a finite duration except
        // deep concentration, whose -1 duration makes it endless.
        if (entity instanceof SukunaPerfectThirdNerfEntity && !entity.m_9236_().f_46443_ && !entity.getPersistentData().m_128471_("rjjk_third_nerf_buffs_applied")) {
            entity.getPersistentData().m_128379_("rjjk_third_nerf_buffs_applied", true);
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), NERF_BRAIN_DAMAGE_DURATION, NERF_BRAIN_DAMAGE_AMP, false, true), null);
            entity.m_147215_(new MobEffectInstance(ModMobEffects.SOUL_DAMAGE.get(), NERF_SOUL_DAMAGE_DURATION, 0, false, true), null);
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), NERF_FATIGUE_DURATION, 0, false, true), null);
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(), -1, 0, false, true), null);
        }

        if (entity instanceof SukunaPerfectFifthNerfEntity && !entity.m_9236_().f_46443_ && !entity.getPersistentData().m_128471_("rjjk_fifth_nerf_buffs_applied")) {
            entity.getPersistentData().m_128379_("rjjk_fifth_nerf_buffs_applied", true);
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), FIFTH_NERF_UNSTABLE_DURATION, 0, false, true), null);
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), FIFTH_NERF_FATIGUE_DURATION, 0, false, true), null);
        }

        if (entity instanceof ZeninMakiDaiganEntity && !entity.m_9236_().f_46443_) {
            ensurePhysicalGiftedLevelOne(entity);
        }

        // Unsealed Gojo gets its fatigue and weakness once, on the server, at the durations and
        // amplifier above.
        if (entity instanceof GojoSatoruUnsealedEntity && !entity.m_9236_().f_46443_ && !entity.getPersistentData().m_128471_("rjjk_gojo_unsealed_buffs_applied")) {
            entity.getPersistentData().m_128379_("rjjk_gojo_unsealed_buffs_applied", true);
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), GOJO_UNSEALED_FATIGUE_DURATION, 0, false, true), null);
            entity.m_147215_(new MobEffectInstance(MobEffects.f_19613_, GOJO_UNSEALED_WEAKNESS_DURATION, GOJO_UNSEALED_WEAKNESS_AMP, false, true), null);
        }

        // These allied forms are marked as sorcerers rather than curse users. They get friend
        // number 256 only when none is set, and a missing key reads as 0. teleportEntitiesInFront
        // skips entities whose friend number matches Sukuna's non-zero one.
        if (entity instanceof ChosoShinjukuEntity) {
            entity.getPersistentData().m_128379_("JujutsuSorcerer", true);
            entity.getPersistentData().m_128379_("CurseUser", false);
            if (entity.getPersistentData().m_128459_("friend_num") == 0) entity.getPersistentData().m_128347_("friend_num", 256);
        }
        if (entity instanceof WindWitchNishimiyaEntity) {
            entity.getPersistentData().m_128379_("JujutsuSorcerer", true);
            entity.getPersistentData().m_128379_("CurseUser", false);
            if (entity.getPersistentData().m_128459_("friend_num") == 0) entity.getPersistentData().m_128347_("friend_num", 256);
        }
        if (entity instanceof TenShadowsTojiEntity) {
            entity.getPersistentData().m_128379_("JujutsuSorcerer", true);
            entity.getPersistentData().m_128379_("CurseUser", false);
            if (entity.getPersistentData().m_128459_("friend_num") == 0) entity.getPersistentData().m_128347_("friend_num", 256);
        }
        if (entity instanceof YujiDaburaEntity) {
            entity.getPersistentData().m_128379_("JujutsuSorcerer", true);
            entity.getPersistentData().m_128379_("CurseUser", false);
            if (entity.getPersistentData().m_128459_("friend_num") == 0) entity.getPersistentData().m_128347_("friend_num", 256);
        }
        // These forms get only the sorcerer flags; their friend number is left unchanged.
        if (entity instanceof GojoSatoruMovieZeroEntity || entity instanceof ItadoriYujiEndingEntity
            || entity instanceof OkkotsuYutaShinjukuEntity) {
            entity.getPersistentData().m_128379_("JujutsuSorcerer", true);
            entity.getPersistentData().m_128379_("CurseUser", false);
        }
    }

    /**
     * Scales hurt amounts at normal priority on the server: two attacker types deal more and two
     * victim types take less. The factors multiply, so a 100-point hit from Uraume on an
     * untransformed Sukuna Fushiguro ends at 100 × 1.2 × 0.85 = 102.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        if (event.getSource().m_7639_() instanceof UraumeEntity) {
            event.setAmount(event.getAmount() * URAUME_DAMAGE_MULTIPLIER);
        }

        if (event.getSource().m_7639_() instanceof ZeninNaobitoEntity naobito && !naobito.m_21205_().m_41619_()) {
            event.setAmount(event.getAmount() * ZENIN_NAOBITO_MAINHAND_DAMAGE_MULTIPLIER);
        }

        if (event.getEntity() instanceof SukunaFushiguroEntity sf && !SukunaFushiguroTransformHandler.isTransformed(sf)) {
            event.setAmount(event.getAmount() * SUKUNA_FUSHIGURO_INCOMING_DAMAGE_MULTIPLIER);
        }

        if (event.getEntity() instanceof TenShadowsTojiEntity) {
            event.setAmount(event.getAmount() * TOJI_INCOMING_DAMAGE_MULTIPLIER);
        }
    }

    // Idle transfiguration: the third hit (one per tick) from Mahito's effect 12 kills weak targets outright.
    @SubscribeEvent
    public static void onIdleTransfigurationHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        Entity sourceEntity = event.getSource().m_7639_();
        if (!(sourceEntity instanceof MahitoEntity mahito)) return;
        if (mahito.getPersistentData().m_128459_("effect") != 12) return;

        // Several hurt events on the same victim in one game tick count as a single hit. The
        // stored tick is compared first, and only a new tick advances the counter.
        long gameTime = victim.m_9236_().m_46467_();
        if (victim.getPersistentData().m_128454_("rjjk_idle_transfig_last_tick") == gameTime) return;
        victim.getPersistentData().m_128356_("rjjk_idle_transfig_last_tick", gameTime);

        // The counter only ever grows. From the third counted tick onward, every further hit runs
        // the exemption check below.
        int hits = victim.getPersistentData().m_128451_("rjjk_idle_transfig_hits") + 1;
        victim.getPersistentData().m_128405_("rjjk_idle_transfig_hits", hits);
        if (hits < 3) return;

        // Exempt victims are the listed Itadori, Tsukumo and Kenjaku types, Sukuna-Yuta summons,
        // curse users, and anything at strength level 30 or more, which means a strength amplifier
        // of at least 29.
        if (victim instanceof ItadoriYujiEntity || victim instanceof ItadoriYujiShibuyaEntity
            || victim instanceof ItadoriYujiShinjukuEntity || victim instanceof TsukumoYukiEntity
            || victim instanceof KenjakuEntity
            || isSukunaYutaSummon(victim)
            || victim.getPersistentData().m_128471_("CurseUser")
            || getStrengthLevel(victim) >= 30) {
            return;
        }

        // Health is set straight to zero instead of dealing damage, and the hurt event is
        // cancelled so no amount is applied on top.
        victim.m_21153_(0.0F);
        event.setCanceled(true);
    }

    // Remembers the raw damage of a cut-the-world hit before other handlers reduce it.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCutWorldHurtHighest(LivingHurtEvent event) {
        // A cut-the-world hit on a victim with high limitless is cancelled here and again at
        // LOWEST. The LOWEST listener receives cancelled events and would otherwise clear this
        // cancel.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (blocksHighLimitless(event)) {
            event.setCanceled(true);
            return;
        }
        // The raw amount is stored only when sukunaUnlimitedCaster resolves a caster, which is the
        // same test the LOWEST listener uses before reading it. The value stays on the victim
        // until the next such hit overwrites it.
        if (sukunaUnlimitedCaster(event.getSource()) == null) return;
        event.getEntity().getPersistentData().m_128350_(CUT_WORLD_ORIG_KEY, event.getAmount());
    }

    // Restores the remembered raw damage, or for a revived caster's slash sets health directly.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCutWorldHurtLowest(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (blocksHighLimitless(event)) {
            event.setCanceled(true);
            return;
        }
        // Without a resolvable caster, this hit is left as the other listeners made it.
        SukunaPerfectEntity caster = sukunaUnlimitedCaster(event.getSource());
        if (caster == null) return;
        LivingEntity victim = event.getEntity();
        float orig = victim.getPersistentData().m_128457_(CUT_WORLD_ORIG_KEY);
        // A stored amount of zero or less means nothing usable was recorded, so the current amount
        // stands.
        if (orig <= 0.0F) return;
        // This listener receives cancelled events, so clearing the cancel here lets the hit
        // through even if a normal-priority listener cancelled it.
        event.setCanceled(false);
        // A non-strengthened unstable Sukuna-Yuta as caster never uses the direct health setting;
        // its hits only get the raw amount back.
        boolean weakUnstableCaster = isSukunaYutaUnstable(caster) && !SukunaYutaRule.isStrengthened(caster.m_9236_());
        // Setting health directly needs a revived caster, a source entity that counts as a
        // cut-the-world slash, and a victim that is not a player, the unstable Sukuna-Yuta or one
        // of its summons.
        if (!weakUnstableCaster && caster.getPersistentData().m_128471_(KEY_REVIVED)
            && isSukunaPerfectCutWorldSlash(event.getSource().m_7639_()) && !(victim instanceof Player)
            && !isSukunaYutaUnstable(victim) && !isSukunaYutaSummon(victim)) {
            float newHealth;
            if (isSukunaYutaUnstable(caster)) {
                newHealth = 0.0F;
            } else {
                // Example: a victim at 1000 of 1500 health, hit for 100 raw, drops to max(0, 1000
                // − 100 − 1500 × 0.4) = 300. At 500 health the same hit leaves 0.
                newHealth = Math.max(0.0F, victim.m_21223_() - orig - victim.m_21233_() * SUKUNA_PERFECT_CUT_WORLD_SET_HEALTH_RATIO);
            }
            victim.m_21153_(newHealth);
            // The event is cancelled after health is set, so the raw amount is not subtracted a
            // second time.
            event.setCanceled(true);
            return;
        }
        // Otherwise the hurt amount goes back to the raw value recorded at HIGHEST, dropping any
        // scaling done by listeners in between.
        event.setAmount(orig);
    }

    /**
     * True only for a cut-the-world source hitting an entity that has the high limitless effect.
     * Both cut-world hurt listeners use it to cancel.
     */
    private static boolean blocksHighLimitless(LivingHurtEvent event) {
        if (!event.getEntity().m_21023_(ModMobEffects.HIGH_LIMITLESS.get())) return false;
        return isCutWorldSource(event.getSource());
    }

    /**
     * Cancels any heal on an entity that has the no-healing effect, then lets a revived perfect
     * Sukuna undo that cancel.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockedHealing(LivingHealEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getEntity().m_21023_(ModMobEffects.NO_HEALING.get())) {
            event.setCanceled(true);
            onSukunaPerfectHealLowest(event);
        }
    }

    /**
     * Entities that are not perfect Sukunas, and perfect Sukunas that are not revived, return
     * before touching the event, so their cancelled heal stays cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSukunaPerfectHealLowest(LivingHealEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof SukunaPerfectEntity)) return;
        if (!entity.getPersistentData().m_128471_(KEY_REVIVED)) return;
        // A revived perfect Sukuna can always heal. A cancelled event never reaches this listener,
        // so onBlockedHealing calls it right after its no-healing cancel, whichever runs first.
        event.setCanceled(false);
    }

    /**
     * Type check only. Every unstable Sukuna-Yuta is also a SukunaPerfectEntity, as its use as one
     * in triggerSukunaPerfectDomain requires.
     */
    public static boolean isSukunaYutaUnstable(LivingEntity entity) {
        return entity instanceof SukunaYutaUnstableEntity;
    }

    /**
     * A clone is an unstable Sukuna-Yuta whose isClone reports true. Clones skip the random
     * immunity, the forced domain clearing and driving the domain opening.
     */
    public static boolean isSukunaYutaClone(LivingEntity entity) {
        return entity instanceof SukunaYutaUnstableEntity syu && syu.isClone();
    }

    /**
     * The second-life flag counts only on the unstable Sukuna-Yuta type; the same key on any other
     * entity is ignored.
     */
    public static boolean isSukunaYutaSecondLife(LivingEntity entity) {
        return entity instanceof SukunaYutaUnstableEntity
            && entity.getPersistentData().m_128471_(SUKUNA_YUTA_SECOND_LIFE_KEY);
    }

    public static boolean isSukunaYutaRika(LivingEntity entity) {
        return (entity instanceof RikaEntity || entity instanceof Rika2Entity)
            && entity.getPersistentData().m_128471_("rjjk_sukuna_rika");
    }

    /**
     * A summon needs both the rjjk_sukuna_summon flag and one of the four listed types. The flag
     * is read first, so most entities never reach the type checks.
     */
    public static boolean isSukunaYutaSummon(LivingEntity entity) {
        if (!entity.getPersistentData().m_128471_("rjjk_sukuna_summon")) return false;
        return entity instanceof RikaEntity || entity instanceof Rika2Entity || entity instanceof MergedBeastAgitoEntity
            || entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
    }

    /**
     * Decides what counts as a debuff. Heart catch always does, a beneficial effect never does,
     * the Sukuna and infinity effects are exempt, and every other effect does.
     * syncBeneficialEffects uses this to skip effects it must not copy.
     */
    public static boolean shouldBlockSukunaYutaDebuff(MobEffect effect) {
        if (effect == JujutsucraftsModMobEffects.HEART_CATCH.get()) return true;
        if (effect.m_19486_()) return false;
        if (effect == JujutsucraftModMobEffects.SUKUNA_EFFECT.get()) return false;
        if (effect == JujutsucraftModMobEffects.INFINITY_EFFECT.get()) return false;
        return true;
    }

    /**
     * Effects never copied from a target: the listed domain, guard and reverse-technique effects,
     * plus the vanilla effect that handleSukunaPerfectBuffProtection keeps at amplifier 3.
     */
    public static boolean shouldBlockSukunaYutaCopy(MobEffect effect) {
        if (effect == JujutsucraftModMobEffects.ZONE.get()
            || effect == JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()
            || effect == JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()
            || effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()
            || effect == JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()
            || effect == JujutsucraftModMobEffects.GUARD.get()
            || effect == MobEffects.f_19606_) return true;
        return false;
    }

    /**
     * Builds a damage source of the mod's mixed_slash type, looked up in the level's damage-type
     * registry and credited to the attacker. If that type is not registered, it falls back to a
     * source made by the attacker's own damage-source factory.
     */
    public static DamageSource mixedSlashSource(LivingEntity attacker) {
        Registry<DamageType> registry = attacker.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        Optional<Holder.Reference<DamageType>> holder =
            registry.m_203636_(ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("realistic_jujutsu_kaisen", "mixed_slash")));
        if (holder.isPresent()) {
            return new DamageSource(holder.get(), attacker);
        }
        return attacker.m_269291_().m_269333_(attacker);
    }

    /**
     * Runs last on attack events and also receives cancelled ones. A cut-the-world attack blocked
     * earlier, for example by onLivingAttack's weak-attacker rule, goes through again, unless the
     * victim has high limitless.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCutWorldAttackLowest(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!isCutWorldSource(event.getSource())) return;
        if (event.getEntity().m_21023_(ModMobEffects.HIGH_LIMITLESS.get())) {
            event.setCanceled(true);
            return;
        }
        LivingEntity cutVictim = event.getEntity();
        // Victims below 20% health die outright.
        if (cutVictim.m_21233_() > 0 && cutVictim.m_21223_() > 0
            && cutVictim.m_21223_() < cutVictim.m_21233_() * 0.2F) {
            // A self-inflicted cut, where the victim is the source entity, never triggers this
            // execution.
            if (cutVictim != event.getSource().m_7639_()) {
                cutVictim.m_21153_(0.0F);
                // die is called so death handling runs with this source. The attack is then
                // cancelled so no regular damage follows.
                cutVictim.m_6667_(event.getSource());
                event.setCanceled(true);
                return;
            }
        }
        // Any earlier cancel is cleared for cut-the-world attacks that reach this point.
        event.setCanceled(false);
        LivingEntity victim = event.getEntity();
        LivingEntity attacker = resolveAttacker(event.getSource());
        // The strengthened unstable Sukuna-Yuta also lays 30 seconds of no-healing on non-player
        // victims, credited to the source entity. A null attacker fails the type check.
        if (isSukunaYutaUnstable(attacker) && SukunaYutaRule.isStrengthened(attacker.m_9236_())
            && !(victim instanceof Player)) {
            victim.m_147207_(new MobEffectInstance(ModMobEffects.NO_HEALING.get(), NO_HEALING_APPLY_DURATION, 0, false, true, true),
                    event.getSource().m_7639_());
        }
    }

    /**
     * Cut-the-world test, tried in order: the mod's mixed_slash or true_furnace damage types, a
     * resolvable unlimited caster, either of the source's two entities being a cut-the-world
     * slash, or either of them having an open bypass window. A null source never counts.
     */
    public static boolean isCutWorldSource(DamageSource source) {
        if (source == null) return false;
        if (isCutWorldDamageType(source)) return true;
        if (sukunaUnlimitedCaster(source) != null) return true;
        if (isSukunaPerfectCutWorldSlash(source.m_7639_())) return true;
        if (isSukunaPerfectCutWorldSlash(source.m_7640_())) return true;
        if (hasActiveCutWorldWindow(source.m_7639_())) return true;
        if (hasActiveCutWorldWindow(source.m_7640_())) return true;
        return false;
    }

    private static boolean isCutWorldDamageType(DamageSource source) {
        return source.m_276093_(ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("realistic_jujutsu_kaisen", "mixed_slash")))
            || source.m_276093_(ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("realistic_jujutsu_kaisen", "true_furnace")));
    }

    /**
     * Window check. With a stored tick of 1000, game ticks 1000 and 1001 count as active and 1002
     * does not. A stored 0 is treated as never opened.
     */
    private static boolean hasActiveCutWorldWindow(Entity attacker) {
        if (attacker == null) return false;
        long tick = attacker.getPersistentData().m_128454_(CUT_WORLD_BYPASS_TICK_KEY);
        return tick != 0L && attacker.m_9236_().m_46467_() - tick <= 1L;
    }

    /**
     * Resolves the caster for unlimited cut-the-world. cutWorldCaster is tried first. Otherwise
     * the caster is a revived perfect Sukuna found through resolveAttacker that has the domain
     * expansion effect and skill value 107. Returns null when neither applies.
     */
    private static SukunaPerfectEntity sukunaUnlimitedCaster(DamageSource source) {
        SukunaPerfectEntity caster = cutWorldCaster(source);
        if (caster != null) return caster;

        if (resolveAttacker(source) instanceof SukunaPerfectEntity sp
            && sp.getPersistentData().m_128471_(KEY_REVIVED)
            && sp.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
            && sp.getPersistentData().m_128459_("skill") == 107) {
            return sp;
        }
        return null;
    }

    /**
     * A perfect Sukuna as source entity counts when it is the strengthened unstable Sukuna-Yuta or
     * its bypass window is open. A mode 1 slash projectile counts when its recorded owner is a
     * perfect Sukuna. Anything else gives null.
     */
    private static SukunaPerfectEntity cutWorldCaster(DamageSource source) {
        Entity direct = source.m_7639_();
        if (direct instanceof SukunaPerfectEntity caster) {
            if (isSukunaYutaUnstable(caster) && SukunaYutaRule.isStrengthened(caster.m_9236_())) return caster;
            long bypassTick = caster.getPersistentData().m_128454_(CUT_WORLD_BYPASS_TICK_KEY);
            if (bypassTick != 0L && caster.m_9236_().m_46467_() - bypassTick <= 1L) return caster;
            return null;
        }
        if (direct instanceof ProjectileSlashEntity slash
            && (int) slash.m_20088_().m_135370_(ProjectileSlashEntity.DATA_mode) == 1) {
            Entity owner = resolveOwnerFromPersistentData(slash);
            if (owner instanceof SukunaPerfectEntity perfect) return perfect;
        }
        return null;
    }

    /**
     * Returns the entity itself when it is a perfect Sukuna, otherwise the owner recorded in its
     * persistent data when that owner is one. Gives null for a null entity or any other owner.
     */
    public static SukunaPerfectEntity resolveSukunaPerfectSlashCaster(Entity direct) {
        if (direct instanceof SukunaPerfectEntity caster) return caster;
        if (direct != null) {
            Entity owner = resolveOwnerFromPersistentData(direct);
            if (owner instanceof SukunaPerfectEntity perfect) return perfect;
        }
        return null;
    }

    /**
     * Any mode 1 slash projectile counts, whoever owns it. For other entities the resolved caster
     * decides: a non-strengthened unstable Sukuna-Yuta never counts, a strengthened one always
     * does, and any other perfect Sukuna counts only inside its one-tick bypass window.
     */
    public static boolean isSukunaPerfectCutWorldSlash(Entity direct) {
        if (direct instanceof ProjectileSlashEntity slash
            && (int) slash.m_20088_().m_135370_(ProjectileSlashEntity.DATA_mode) == 1) return true;
        SukunaPerfectEntity caster = resolveSukunaPerfectSlashCaster(direct);
        if (caster != null) {
            if (isSukunaYutaUnstable(caster) && !SukunaYutaRule.isStrengthened(caster.m_9236_())) return false;
            if (isSukunaYutaUnstable(caster)) return true;
            long bypassTick = caster.getPersistentData().m_128454_(CUT_WORLD_BYPASS_TICK_KEY);
            return bypassTick != 0L && caster.m_9236_().m_46467_() - bypassTick <= 1L;
        }
        return false;
    }

    /**
     * Defensive rules for the unstable Sukuna-Yuta and its summons. They apply only while
     * SukunaYutaRule reports the level as strengthened, and run at LOWEST priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSukunaYutaIncomingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (!isSukunaYutaUnstable(victim) && !isSukunaYutaSummon(victim)) return;
        if (!SukunaYutaRule.isStrengthened(victim.m_9236_())) return;
        DamageSource source = event.getSource();
        // Two specific vanilla damage types are cancelled outright, for the boss and its summons
        // alike.
        if (source.m_276093_(DamageTypes.f_286979_) || source.m_276093_(DamageTypes.f_268724_)) {
            event.setCanceled(true);
            return;
        }
        // In the second life projectiles are ignored; otherwise a random share of hits is ignored.
        if (isSukunaYutaUnstable(victim) && isSukunaYutaSecondLife(victim)
            && (source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof Projectile)) {
            event.setCanceled(true);
            return;
        }
        // With the 0.3 chance, about three hits in ten are cancelled for the non-clone boss.
        // Summons and clones never roll.
        if (isSukunaYutaUnstable(victim) && !isSukunaYutaClone(victim)
            && victim.m_9236_().f_46441_.m_188501_() < SUKUNA_YUTA_IMMUNITY_CHANCE) {
            event.setCanceled(true);
        }
    }

    /**
     * Works on the final damage amount to decide how much health the unstable Sukuna-Yuta loses.
     * The steps run in order: second-life locks, then the first-death trigger, then marking a
     * lethal hit as allowed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSukunaYutaIncomingDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        boolean unstable = isSukunaYutaUnstable(victim);
        boolean summon = isSukunaYutaSummon(victim);
        if (!unstable && !summon) return;
        if (!SukunaYutaRule.isStrengthened(victim.m_9236_())) return;
        // The allow-death flag is cleared on every damaging hit, summons included. It therefore
        // stays set only after a lethal hit in the second life.
        victim.getPersistentData().m_128473_(SUKUNA_YUTA_ALLOW_DEATH_KEY);
        float max = victim.m_21233_();
        float health = victim.m_21223_();
        if (unstable && isSukunaYutaSecondLife(victim)) {
            CompoundTag data = victim.getPersistentData();
            long lockUntil = data.m_128454_(SUKUNA_YUTA_HP_LOCK_UNTIL_KEY);
            float lockValue = data.m_128457_(SUKUNA_YUTA_HP_LOCK_VALUE_KEY);
            // The lock counts only before its end tick and only when a positive value was stored.
            boolean lockActive = victim.m_9236_().m_46467_() < lockUntil && lockValue > 0.0F;
            if (lockActive) {
                // Example: locked at 180 with health 200, a 50-point hit would leave 150, below
                // 180, so the hit is cut to 20 and health stays at 180.
                float floor = Math.max(lockValue, SUKUNA_YUTA_INSTANT_DEATH_SURVIVE_HP);
                if (health - event.getAmount() < floor) {
                    event.setAmount(Math.max(0.0F, health - floor));
                    return;
                }
            }
            boolean lockDone = data.m_128471_(SUKUNA_YUTA_LOW_HP_DOMAIN_KEY);
            // Before the low-health domain has fired, a lethal hit only brings health down to the threshold.
            if (!lockDone && event.getAmount() >= health) {
                // Example: max 1800 gives a floor of 180. At 300 health a 500-point hit is cut to
                // 120, leaving 180; the tick handler reads that as 10%, opens the domain and
                // starts the lock.
                float thresholdFloor = max * SUKUNA_YUTA_LOW_HP_DOMAIN_RATIO;
                float floor = Math.max(thresholdFloor, SUKUNA_YUTA_INSTANT_DEATH_SURVIVE_HP);
                if (health > floor) {
                    event.setAmount(Math.max(0.0F, health - floor));
                    return;
                }
            }
        }
        // Reached on a lethal hit when no floor applied. The first such hit starts the second
        // life: health goes to 1, the boss teleports and slashes, and the damage becomes 0.
        if (event.getAmount() >= health && unstable) {
            if (!victim.getPersistentData().m_128471_(SUKUNA_YUTA_SECOND_LIFE_KEY)) {
                victim.getPersistentData().m_128379_(SUKUNA_YUTA_SECOND_LIFE_KEY, true);
                victim.m_21153_(SUKUNA_YUTA_INSTANT_DEATH_SURVIVE_HP);
                enterSukunaYutaSecondLife((SukunaYutaUnstableEntity) victim, resolveAttacker(event.getSource()));
                event.setAmount(0.0F);
                return;
            }
            // Once the second life is spent, a lethal hit only sets the allow-death flag and the
            // damage passes unchanged.
            victim.getPersistentData().m_128379_(SUKUNA_YUTA_ALLOW_DEATH_KEY, true);
        }
    }

    // Very strong entities ignore attacks from very weak attackers, including the knockback of that tick.
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity target = event.getEntity();
        // Example: a target at amplifier 47 (level 48) ignores an attacker at amplifier 8 (level
        // 9). An attacker with no strength effect is level 0 and is ignored too. A source with no
        // resolvable attacker is never ignored.
        if (getStrengthLevel(target) < STRONG_ENTITY_STRENGTH_LEVEL) return;
        LivingEntity attacker = resolveAttacker(event.getSource());
        if (attacker != null && getStrengthLevel(attacker) < WEAK_ATTACKER_STRENGTH_LEVEL) {
            // The tick is stored before cancelling so onLivingKnockBack can match it.
            target.getPersistentData().m_128356_(STRONG_WEAK_ATTACK_TICK_KEY, target.m_9236_().m_46467_());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity target = event.getEntity();
        if (getStrengthLevel(target) < STRONG_ENTITY_STRENGTH_LEVEL) return;
        // Knockback is cancelled only within the same game tick as the ignored attack; from the
        // next tick the stored value no longer matches.
        if (target.getPersistentData().m_128454_(STRONG_WEAK_ATTACK_TICK_KEY) == target.m_9236_().m_46467_()) {
            event.setCanceled(true);
        }
    }

    /**
     * Tries MASTER_UUID, then OWNER_UUID. A missing key reads as empty and is skipped. The first
     * id that resolves to a living entity in the same level wins, and null is returned when
     * neither does.
     */
    private static LivingEntity resolveOwnerFromPersistentData(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        String[] keys = {"MASTER_UUID", "OWNER_UUID"};
        for (String key : keys) {
            String uuid = data.m_128461_(key);
            if (uuid.isEmpty()) continue;
            Entity resolved = GetEntityFromUUIDProcedure.execute(entity.m_9236_(), uuid);
            if (resolved instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * True when the attacker found by resolveAttacker, owner included, is a perfect Sukuna. Kills
     * through an owned summon or an owned projectile therefore count too.
     */
    public static boolean isKilledByPerfectSukuna(DamageSource source) {
        return resolveAttacker(source) instanceof SukunaPerfectEntity;
    }

    /**
     * A living source entity is replaced by its recorded owner when one resolves, or otherwise
     * returned as it is. A projectile gives its owner when that owner is living. Anything else,
     * including a source with no entity, gives null.
     */
    private static LivingEntity resolveAttacker(DamageSource source) {
        Entity direct = source.m_7639_();
        if (direct instanceof LivingEntity living) {
            LivingEntity owner = resolveOwnerFromPersistentData(direct);
            if (owner != null) return owner;
            return living;
        }
        if (direct instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    /**
     * When either listed Itadori type dies with a player as the source entity, a Sukuna cage item
     * is added to its drops at its position, with the default pickup delay.
     */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();

        if ((entity instanceof ItadoriYujiEntity || entity instanceof ItadoriYujiShibuyaEntity)
            && event.getSource().m_7639_() instanceof Player) {
            Vec3 pos = entity.m_20182_();
            ItemEntity itemEntity = new ItemEntity(entity.m_9236_(), pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    new ItemStack(ModItems.SUKUNA_CAGE.get()));
            itemEntity.m_32060_();
            event.getDrops().add(itemEntity);
        }
    }

    /**
     * Sets the no-revive flag on victims of a perfect Sukuna. Every perfect Sukuna other than the
     * unstable Sukuna-Yuta and Sukuna-Gojo drops a Yuta tear through SukunaYutaBossHandler.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();

        if (isKilledByPerfectSukuna(event.getSource())) {
            victim.getPersistentData().m_128379_(NO_REVIVE_KEY, true);
        }

        if (victim instanceof SukunaPerfectEntity
            && !(victim instanceof SukunaYutaUnstableEntity)
            && !(victim instanceof SukunaGojoEntity)) {
            SukunaYutaBossHandler.dropYutaTear(victim);
        }
    }

    /**
     * Per-tick stat upkeep for every living entity on the server; black-hole Yuki and Baisha
     * summons other than Mahoraga are skipped. The steps run in a fixed order. The Kashimo amber
     * check comes before the strength floor, so a new amber effect raises his floor in the same
     * tick. The Sukuna cage runs after the floor, so its forced strength is what remains at the
     * end of the tick.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        if (entity.getPersistentData().m_128471_("rjjk_black_hole_yuki")) return;
        if (entity.getPersistentData().m_128471_("rjjk_baishatang_summon")
            && !(entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity)) return;

        // Once Sukuna Fushiguro has transformed, the perfect preset is written a single time.
        // Culling-game variants get 1700 health and 40 armor, the others 1800 and 45, and all get
        // toughness 15, an endless strength effect and a full heal. The Ten Shadows Toji is
        // excluded.
        if (entity instanceof SukunaFushiguroEntity sfEntity && !TenShadowsTojiHandler.isTenShadowsToji(entity)) {
            if (!sfEntity.getPersistentData().m_128471_("rjjk_perfect_attr_applied")) {
                boolean isPerfect = SukunaFushiguroTransformHandler.isTransformed(sfEntity);
                if (isPerfect) {
                    boolean isCullingGame = sfEntity instanceof SukunaFushiguroCullingGameEntity;
                    double perfectHp = isCullingGame ? SUKUNA_FUSHIGURO_CG_PERFECT_HP : SUKUNA_PERFECT_HP;
                    double perfectArmor = isCullingGame ? SUKUNA_FUSHIGURO_CG_PERFECT_ARMOR : SUKUNA_PERFECT_ARMOR;
                    var healthAttr = sfEntity.m_21051_(Attributes.f_22276_);
                    if (healthAttr != null) {
                        healthAttr.m_22100_(perfectHp);
                        sfEntity.getPersistentData().m_128347_(SPEC_MAX_HEALTH_KEY, perfectHp);
                    }
                    var armorAttr = sfEntity.m_21051_(Attributes.f_22284_);
                    if (armorAttr != null) armorAttr.m_22100_(perfectArmor);
                    var toughnessAttr = sfEntity.m_21051_(Attributes.f_22285_);
                    if (toughnessAttr != null) toughnessAttr.m_22100_(SUKUNA_FUSHIGURO_ARMOR_TOUGHNESS);
                    int perfectStrengthAmp = (sfEntity instanceof SukunaFushiguroCullingGameEntity)
                        ? SUKUNA_FUSHIGURO_CG_PERFECT_STRENGTH_AMP
                        : SUKUNA_PERFECT_STRENGTH_AMP;
                    sfEntity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, perfectStrengthAmp, false, false));
                    // Health is refilled after the max-health base changes, so the perfect form
                    // starts at its new maximum.
                    sfEntity.m_21153_(sfEntity.m_21233_());
                    sfEntity.getPersistentData().m_128379_("rjjk_perfect_attr_applied", true);
                }
            }
        }

        if (entity instanceof GojoSatoruSchoolDaysEntity gsd) {
            // The awakening bonus is added to the current base once; a base of 300 becomes 400,
            // and health is then refilled.
            if (!gsd.getPersistentData().m_128471_("rjjk_gsd_awakening_hp_applied")
                && gsd.m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking)) {
                var healthAttr = gsd.m_21051_(Attributes.f_22276_);
                if (healthAttr != null) {
                    double newHp = healthAttr.m_22115_() + GOJO_SCHOOL_AWAKENING_HP_BONUS;
                    healthAttr.m_22100_(newHp);
                    gsd.getPersistentData().m_128347_(SPEC_MAX_HEALTH_KEY, newHp);
                }
                gsd.m_21153_(gsd.m_21233_());
                gsd.getPersistentData().m_128379_("rjjk_gsd_awakening_hp_applied", true);
            }
        }

        ensureKashimoAmberTrigger(entity);
        ensureBossStrengthEffect(entity);
        MahoragaAdaptationHandler.healOnAdaptationComplete(entity);

        // The guardian-slash flag is set to false on every living entity each tick, overwriting
        // any true value set earlier.
        ensureGuardianSlash(entity);
        ensureInsectArmorBoost(entity);
        ensureSukunaEffect(entity);
        ensureIshigoriFullStomach(entity);
        if (entity instanceof ZeninMakiDaiganEntity) {
            ensurePhysicalGiftedLevelOne(entity);
        }
        removeSimpleDomainFromHeavenlyRestriction(entity);

        applyMahoragaGrowth(entity);

        maintainSukunaCage(entity);

        // A non-strengthened unstable Sukuna-Yuta skips the perfect Sukuna stat sync, phase
        // domain, domain opening and buff protection, so it stays at its weak preset.
        boolean weakSukunaYuta = entity instanceof SukunaYutaUnstableEntity && !SukunaYutaRule.isStrengthened(entity.m_9236_());
        if (!weakSukunaYuta) {
            handleSukunaPerfectStatSync(entity);

            handleSukunaPerfectPhaseDomain(entity);
            driveSukunaYutaDomainOpening(entity);

            handleSukunaPerfectBuffProtection(entity);
        }

        if (entity instanceof SukunaYutaUnstableEntity syu) {
            // Called every tick, whether the level is strengthened or not.
            syu.rjjk$protectAndRestoreAI();
            if (SukunaYutaRule.isStrengthened(entity.m_9236_())) {
                applySukunaYutaNoHealAura(syu);
                handleSukunaYutaLowHpDomain(syu);
                // Only the original, never a clone, may abandon a stuck domain opening and
                // counterattack.
                if (!syu.isClone()) {
                    handleSukunaYutaDomainForceClear(syu);
                }
            }
            if (!SukunaYutaRule.isStrengthened(entity.m_9236_())) {
                // While weak, an endless vanilla effect at amplifier 3 is reapplied whenever it is
                // missing or at a different amplifier.
                MobEffectInstance res = entity.m_21124_(MobEffects.f_19606_);
                if (res == null || res.m_19564_() != 3) {
                    entity.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, false, false), null);
                }
                var hpAttr = entity.m_21051_(Attributes.f_22276_);
                // Exact comparison with a double is fine here, because the value is only ever
                // written as exactly SUKUNA_YUTA_WEAK_HP.
                if (hpAttr != null && hpAttr.m_22115_() != SUKUNA_YUTA_WEAK_HP) {
                    hpAttr.m_22100_(SUKUNA_YUTA_WEAK_HP);
                    entity.getPersistentData().m_128347_(SPEC_MAX_HEALTH_KEY, SUKUNA_YUTA_WEAK_HP);
                    // Health is only clamped down to the new maximum, never refilled.
                    if (entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
                }
                var armorAttr = entity.m_21051_(Attributes.f_22284_);
                if (armorAttr != null && armorAttr.m_22115_() != SUKUNA_YUTA_WEAK_ARMOR) {
                    armorAttr.m_22100_(SUKUNA_YUTA_WEAK_ARMOR);
                }
            }
        }
    }

    /**
     * Gives an endless no-healing effect, credited to Sukuna, to every living entity within 40
     * blocks of its bounding box and to its current target wherever it is. Sukuna itself and its
     * summons are skipped. Entities that already have the effect keep their current instance.
     */
    private static void applySukunaYutaNoHealAura(SukunaYutaUnstableEntity sukuna) {
        if (sukuna.m_9236_().f_46443_) return;
        AABB box = sukuna.m_20191_().m_82400_(SUKUNA_YUTA_NO_HEAL_RADIUS);
        for (LivingEntity near : sukuna.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && e != sukuna && !isSukunaYutaSummon(e))) {
            if (!near.m_21023_(ModMobEffects.NO_HEALING.get())) {
                near.m_147215_(new MobEffectInstance(ModMobEffects.NO_HEALING.get(), -1, 0, false, false, true),
                        sukuna);
            }
        }
        LivingEntity target = sukuna.m_5448_();
        if (target != null && target.m_6084_() && !isSukunaYutaSummon(target)
                && !target.m_21023_(ModMobEffects.NO_HEALING.get())) {
            target.m_147215_(new MobEffectInstance(ModMobEffects.NO_HEALING.get(), -1, 0, false, false, true),
                    sukuna);
        }
    }

    /**
     * Runs only in the second life. While the lock is active, health is pushed back up to the
     * locked value and nothing else happens. After the lock ends, the first time health is at or
     * below 10% of max, the lock is set for 200 ticks at the current health and the domain is
     * triggered.
     */
    private static void handleSukunaYutaLowHpDomain(SukunaYutaUnstableEntity sukuna) {
        if (sukuna.m_9236_().f_46443_) return;
        if (!isSukunaYutaSecondLife(sukuna)) return;
        float max = sukuna.m_21233_();
        if (max <= 0) return;
        CompoundTag data = sukuna.getPersistentData();
        long now = sukuna.m_9236_().m_46467_();
        float health = sukuna.m_21223_();
        long lockUntil = data.m_128454_(SUKUNA_YUTA_HP_LOCK_UNTIL_KEY);
        if (now < lockUntil) {
            float lockValue = data.m_128457_(SUKUNA_YUTA_HP_LOCK_VALUE_KEY);
            if (lockValue > 0 && health < lockValue) sukuna.m_21153_(lockValue);
            return;
        }
        // Example: max 1800 with health 180 gives exactly 0.1, which meets the threshold; health
        // 181 does not.
        if (!data.m_128471_(SUKUNA_YUTA_LOW_HP_DOMAIN_KEY)
            && health / max <= SUKUNA_YUTA_LOW_HP_DOMAIN_RATIO) {
            data.m_128379_(SUKUNA_YUTA_LOW_HP_DOMAIN_KEY, true);
            data.m_128356_(SUKUNA_YUTA_HP_LOCK_UNTIL_KEY, now + SUKUNA_YUTA_HP_LOCK_TICKS);
            data.m_128350_(SUKUNA_YUTA_HP_LOCK_VALUE_KEY, health);
            triggerSukunaPerfectDomain(sukuna);
        }
    }

    // If the domain opening stays stuck too long, it is abandoned and replaced by a counterattack.
    private static void handleSukunaYutaDomainForceClear(SukunaYutaUnstableEntity sukuna) {
        if (sukuna.m_9236_().f_46443_) return;
        CompoundTag data = sukuna.getPersistentData();
        boolean hasDomain = sukuna.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // The stuck counter is reset whenever the domain effect is present or no opening is
        // pending, so only consecutive pending ticks add up.
        if (hasDomain) {
            data.m_128379_(SUKUNA_YUTA_DOMAIN_OPENING_KEY, false);
            data.m_128405_(SUKUNA_YUTA_DOMAIN_STUCK_TICKS_KEY, 0);
            return;
        }
        if (!data.m_128471_(SUKUNA_YUTA_DOMAIN_OPENING_KEY)) {
            data.m_128405_(SUKUNA_YUTA_DOMAIN_STUCK_TICKS_KEY, 0);
            return;
        }
        int stuck = data.m_128451_(SUKUNA_YUTA_DOMAIN_STUCK_TICKS_KEY) + 1;
        data.m_128405_(SUKUNA_YUTA_DOMAIN_STUCK_TICKS_KEY, stuck);
        // Example: an opening flag left pending with no domain effect reaches 100 counted ticks.
        // Both keys are then reset before the counterattack fires.
        if (stuck >= SUKUNA_YUTA_DOMAIN_STUCK_THRESHOLD) {
            data.m_128379_(SUKUNA_YUTA_DOMAIN_OPENING_KEY, false);
            data.m_128405_(SUKUNA_YUTA_DOMAIN_STUCK_TICKS_KEY, 0);
            sukunaYutaDomainCounterattack(sukuna);
        }
    }

    /**
     * Server-only sequence: pull nearby entities in front of Sukuna, fire the circle of slashes,
     * then release the cleaves.
     */
    private static void sukunaYutaDomainCounterattack(SukunaYutaUnstableEntity sukuna) {
        if (!(sukuna.m_9236_() instanceof ServerLevel sl)) return;

        teleportEntitiesInFront(sl, sukuna, SUKUNA_YUTA_COUNTER_RADIUS);

        launchSukunaYutaSlashes(sl, sukuna, SUKUNA_YUTA_COUNTER_SLASH_COUNT);
        releaseSukunaYutaCleave(sl, sukuna, SUKUNA_YUTA_COUNTER_CLEAVE_TIMES);
    }

    /**
     * Every living entity within 30 blocks, apart from unstable Sukuna-Yutas and their summons, is
     * teleported to the point 3 blocks ahead along Sukuna's look direction. Entities that share
     * Sukuna's friend number are left in place, unless that number is 0.
     */
    private static void teleportEntitiesInFront(ServerLevel sl, SukunaYutaUnstableEntity sukuna, double radius) {
        Vec3 front = sukuna.m_20182_().m_82549_(sukuna.m_20154_().m_82490_(3.0));
        double myFriend = sukuna.getPersistentData().m_128459_("friend_num");
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, sukuna.m_20191_().m_82400_(radius),
                t -> t.m_6084_() && t != sukuna && !(t instanceof SukunaYutaUnstableEntity)
                        && !isSukunaYutaSummon(t))) {
            if (myFriend != 0 && e.getPersistentData().m_128459_("friend_num") == myFriend) continue;
            e.m_6021_(front.f_82479_, front.f_82480_, front.f_82481_);
        }
    }

    // Fires a full circle of slashes, temporarily enlarging Sukuna and clearing his target.
    private static void launchSukunaYutaSlashes(ServerLevel sl, SukunaYutaUnstableEntity sukuna, int count) {
        // The target is cleared while firing and restored afterwards. The size attribute and the
        // size and cnt6 data values are overridden for the burst and then put back, and cnt1 is
        // left at 0.
        Mob mob = sukuna;
        LivingEntity savedTarget = mob.m_5448_();
        mob.m_6710_(null);

        AttributeInstance sizeAttr = sukuna.m_21051_(JujutsucraftModAttributes.SIZE.get());
        double prevSize = sizeAttr != null ? sizeAttr.m_22115_() : 1;
        double prevSizeKey = sukuna.getPersistentData().m_128459_("size");
        double prevCnt6 = sukuna.getPersistentData().m_128459_("cnt6");
        if (sizeAttr != null) sizeAttr.m_22100_(2);
        sukuna.getPersistentData().m_128347_("size", 2);
        sukuna.getPersistentData().m_128347_("cnt6", 10);

        // Yaw steps by 360 / count per slash, which is 10 degrees for 36 slashes, and returns to
        // the starting yaw afterwards. cnt1 is set to 4 before every call.
        float baseYaw = sukuna.m_146908_();
        for (int i = 0; i < count; i++) {
            sukuna.m_146922_(baseYaw + i * (360f / count));
            sukuna.getPersistentData().m_128347_("cnt1", 4);
            MahoragaCutTheWorldProcedure.execute(sl, sukuna.m_20185_(), sukuna.m_20186_(), sukuna.m_20189_(), sukuna);
        }
        sukuna.m_146922_(baseYaw);

        mob.m_6710_(savedTarget);
        if (sizeAttr != null) sizeAttr.m_22100_(prevSize);
        sukuna.getPersistentData().m_128347_("size", prevSizeKey);
        sukuna.getPersistentData().m_128347_("cnt6", prevCnt6);
        sukuna.getPersistentData().m_128347_("cnt1", 0);
    }

    /**
     * cnt6 is raised to 10 around the calls and then restored. cnt1 is set to 21 before each
     * cleave and left at 0 at the end.
     */
    private static void releaseSukunaYutaCleave(ServerLevel sl, SukunaYutaUnstableEntity sukuna, int times) {
        double prevCnt6 = sukuna.getPersistentData().m_128459_("cnt6");
        sukuna.getPersistentData().m_128347_("cnt6", 10);
        for (int i = 0; i < times; i++) {
            sukuna.getPersistentData().m_128347_("cnt1", 21);
            CleaveProcedure.execute(sl, sukuna);
        }
        sukuna.getPersistentData().m_128347_("cnt6", prevCnt6);
        sukuna.getPersistentData().m_128347_("cnt1", 0);
    }

    // Second life: teleports behind the attacker, faces them and fires six enlarged slashes.
    private static void enterSukunaYutaSecondLife(SukunaYutaUnstableEntity sukuna, LivingEntity attacker) {
        // Teleporting and facing need a living attacker; without one, Sukuna fires from where it
        // stands.
        if (sukuna.m_9236_().f_46443_ || !(sukuna.m_9236_() instanceof ServerLevel sl)) return;
        if (attacker != null && attacker.m_6084_()) {
            // The spot 10 blocks behind the attacker, along the reverse of its look direction,
            // then dropped onto standable ground.
            Vec3 back = attacker.m_20182_().m_82549_(attacker.m_20154_().m_82490_(-10.0));
            Vec3 grounded = snapToStandableGround(sl, back.f_82479_, back.f_82481_, back.f_82480_);
            sukuna.m_6021_(grounded.f_82479_, grounded.f_82480_, grounded.f_82481_);
            sukuna.m_7618_(EntityAnchorArgument.Anchor.EYES, attacker.m_146892_());
        }
        AttributeInstance sizeAttr = sukuna.m_21051_(JujutsucraftModAttributes.SIZE.get());
        double prevSize = sizeAttr != null ? sizeAttr.m_22115_() : 1;
        double prevSizeKey = sukuna.getPersistentData().m_128459_("size");
        double prevCnt6 = sukuna.getPersistentData().m_128459_("cnt6");
        if (sizeAttr != null) sizeAttr.m_22100_(2);
        sukuna.getPersistentData().m_128347_("size", 2);
        sukuna.getPersistentData().m_128347_("cnt6", 10);
        // All six slashes fire without turning, along the direction Sukuna faces after looking at
        // the attacker.
        for (int i = 0; i < 6; i++) {
            sukuna.getPersistentData().m_128347_("cnt1", 4);
            MahoragaCutTheWorldProcedure.execute(sl, sukuna.m_20185_(), sukuna.m_20186_(), sukuna.m_20189_(), sukuna);
        }
        if (sizeAttr != null) sizeAttr.m_22100_(prevSize);
        sukuna.getPersistentData().m_128347_("size", prevSizeKey);
        sukuna.getPersistentData().m_128347_("cnt6", prevCnt6);
        sukuna.getPersistentData().m_128347_("cnt1", 0);
    }

    // Looks up to 8 blocks down for a solid block with air above it.
    private static Vec3 snapToStandableGround(ServerLevel sl, double x, double z, double y) {
        // Scans eight block heights, from the truncated y down to y − 7, and returns the point
        // just above the first non-air block that has air over it. If none is found, the original
        // point is returned unchanged.
        for (int yy = (int) y; yy > (int) y - 8; yy--) {
            if (!sl.m_8055_(new BlockPos((int) x, yy, (int) z)).m_60795_()
                && sl.m_8055_(new BlockPos((int) x, yy + 1, (int) z)).m_60795_()) {
                return new Vec3(x, yy + 1.0, z);
            }
        }
        return new Vec3(x, y, z);
    }

    /**
     * Keeps an endless Sukuna effect at a fixed amplifier for each Sukuna type, chosen by the
     * first matching check. Possessed entities, the Ten Shadows Toji and the Heian perfect Sukuna
     * are left alone. The effect is reapplied when it is missing, at another amplifier or not
     * endless.
     */
    private static void ensureSukunaEffect(LivingEntity entity) {
        if (entity.getPersistentData().m_128471_("rjjk_sukuna_possess_entity")) return;
        if (TenShadowsTojiHandler.isTenShadowsToji(entity)) return;
        if (entity instanceof SukunaPerfectHeianEntity) return;

        int targetAmplifier;
        if (entity instanceof SukunaGojoEntity) {
            targetAmplifier = SukunaGojoRule.isStrengthened(entity.m_9236_())
                ? SUKUNA_GOJO_SUKUNA_EFFECT_AMP
                : SUKUNA_GOJO_WEAK_SUKUNA_EFFECT_AMP;
        } else if (entity instanceof SukunaFushiguroCullingGameEntity) {
            targetAmplifier = SUKUNA_FUSHIGURO_CG_SUKUNA_EFFECT_AMP;
        } else if (entity instanceof SukunaJuvenileEntity) {
            targetAmplifier = SUKUNA_JUVENILE_SUKUNA_EFFECT_AMP;
        } else if (entity instanceof SukunaEntity) {
            // Plain SukunaEntity gets 14, and Sukuna Fushiguro and perfect forms get 19; these
            // come after the more specific types above, which would otherwise never be reached.
            targetAmplifier = 14;
        } else if (entity instanceof SukunaFushiguroEntity || entity instanceof SukunaPerfectEntity) {
            targetAmplifier = 19;
        } else {
            return;
        }

        MobEffectInstance current = entity.m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        if (current == null || current.m_19564_() != targetAmplifier || current.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, targetAmplifier, false, false), null);
        }
    }

    private static void ensurePhysicalGiftedLevelOne(LivingEntity entity) {
        MobEffectInstance current = entity.m_21124_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
        if (current == null || current.m_19564_() != MAKI_DAIGAN_PHYSICAL_GIFTED_AMP || current.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(),
                    -1, MAKI_DAIGAN_PHYSICAL_GIFTED_AMP, false, false), null);
        }
        if (entity.m_21023_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get())) {
            entity.m_21195_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get());
        }
    }

    /**
     * Ishigori Ryu, excluding the strongest-output form, gains an endless full-stomach effect once
     * at or below 20% health. With max 500, health 100 triggers it. ensureBossStrengthEffect then
     * raises its floor from 21 to 23 on the following tick, since it runs earlier in the tick.
     */
    private static void ensureIshigoriFullStomach(LivingEntity entity) {
        if (entity instanceof StrongestOutputRyuEntity) return;
        if (entity instanceof IshigoriRyuEntity
            && !entity.m_21023_(ModMobEffects.FULL_STOMACH.get())
            && entity.m_21223_() <= entity.m_21233_() * 0.2F) {
            entity.m_147215_(new MobEffectInstance(ModMobEffects.FULL_STOMACH.get(), -1, 0, false, true), null);
        }
    }

    /**
     * While the insect armor effect is active, adds +5 armor and +5 attack damage as additive
     * modifiers, and removes them once it is gone. Two vanilla effects are kept endless while the
     * armor lasts. The boost flag records that they were given here, so they are removed once when
     * the armor ends, and only on entities that were boosted.
     */
    private static void ensureInsectArmorBoost(LivingEntity entity) {
        boolean hasArmor = entity.m_21023_(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get());
        var armorAttr = entity.m_21051_(Attributes.f_22284_);
        if (armorAttr != null) {
            if (hasArmor && armorAttr.m_22111_(INSECT_ARMOR_ARMOR_MOD) == null) {
                armorAttr.m_22118_(new AttributeModifier(INSECT_ARMOR_ARMOR_MOD,
                    "rjjk_insect_armor_armor", 5.0, AttributeModifier.Operation.ADDITION));
            } else if (!hasArmor && armorAttr.m_22111_(INSECT_ARMOR_ARMOR_MOD) != null) {
                armorAttr.m_22120_(INSECT_ARMOR_ARMOR_MOD);
            }
        }
        var damageAttr = entity.m_21051_(Attributes.f_22281_);
        if (damageAttr != null) {
            if (hasArmor && damageAttr.m_22111_(INSECT_ARMOR_DAMAGE_MOD) == null) {
                damageAttr.m_22118_(new AttributeModifier(INSECT_ARMOR_DAMAGE_MOD,
                    "rjjk_insect_armor_damage", 5.0, AttributeModifier.Operation.ADDITION));
            } else if (!hasArmor && damageAttr.m_22111_(INSECT_ARMOR_DAMAGE_MOD) != null) {
                damageAttr.m_22120_(INSECT_ARMOR_DAMAGE_MOD);
            }
        }
        if (hasArmor) {
            ensureInfiniteEffect(entity, MobEffects.f_19598_, 0);
            ensureInfiniteEffect(entity, MobEffects.f_19605_, 0);
            entity.getPersistentData().m_128379_("rjjk_insect_armor_boost_effects", true);
        } else if (entity.getPersistentData().m_128471_("rjjk_insect_armor_boost_effects")) {
            if (entity.m_21023_(MobEffects.f_19598_))
                entity.m_21195_(MobEffects.f_19598_);
            if (entity.m_21023_(MobEffects.f_19605_))
                entity.m_21195_(MobEffects.f_19605_);
            entity.getPersistentData().m_128379_("rjjk_insect_armor_boost_effects", false);
        }
    }

    /**
     * Reapplies the effect endlessly at the given amplifier when it is missing, at another
     * amplifier or not endless. A matching endless instance is left untouched.
     */
    private static void ensureInfiniteEffect(LivingEntity entity, MobEffect effect, int amplifier) {
        MobEffectInstance current = entity.m_21124_(effect);
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(effect, -1, amplifier, false, false), null);
        }
    }

    /**
     * Strips simple domain every tick from the two Toji types and the two Maki types.
     */
    private static void removeSimpleDomainFromHeavenlyRestriction(LivingEntity entity) {
        if (!(entity instanceof FushiguroTojiEntity
            || entity instanceof FushiguroTojiBugEntity
            || entity instanceof ZeninMakiCullingGameEntity
            || entity instanceof ZeninMakiEntity)) {
            return;
        }
        if (entity.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
            entity.m_21195_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
        }
    }

    /**
     * Sets each known type's minimum strength amplifier every tick through
     * ensureMinStrengthEffect, which never lowers a higher effect. Checks run top to bottom and
     * the first match wins, so a type that also matches a later check must stay above it.
     * Possessed entities, story-fixed entities and broken-world clones are skipped.
     */
    private static void ensureBossStrengthEffect(LivingEntity entity) {
        if (entity.getPersistentData().m_128471_("rjjk_sukuna_possess_entity")) return;
        if (entity.getPersistentData().m_128471_("rjjk_story_fixed_strength")) return;
        if (entity.getPersistentData().m_128471_("rjjk_broken_world_clone")) return;
        int targetAmplifier;
        if (entity instanceof SukunaGojoEntity) {
            targetAmplifier = SukunaGojoRule.isStrengthened(entity.m_9236_())
                ? SUKUNA_GOJO_STRENGTH_AMP : SUKUNA_GOJO_WEAK_STRENGTH_AMP;
        } else if (entity instanceof SukunaFushiguroCullingGameEntity sfEntity) {
            targetAmplifier = SukunaFushiguroTransformHandler.isTransformed(sfEntity)
                ? SUKUNA_FUSHIGURO_CG_PERFECT_STRENGTH_AMP
                : SUKUNA_FUSHIGURO_CG_STRENGTH_AMP;
        } else if (entity instanceof SukunaFushiguroEntity sfEntity) {
            boolean isPerfect = SukunaFushiguroTransformHandler.isTransformed(sfEntity);
            // Untransformed Sukuna Fushiguro uses 54, the same value applyBossAttributes gives it.
            targetAmplifier = isPerfect ? SUKUNA_PERFECT_STRENGTH_AMP : 54;
        } else if (entity instanceof SukunaPerfectThirdNerfEntity) {
            targetAmplifier = SUKUNA_THIRD_NERF_STRENGTH_AMP;
        } else if (entity instanceof SukunaPerfectFifthNerfEntity) {
            targetAmplifier = SUKUNA_FIFTH_NERF_STRENGTH_AMP;
        } else if (entity instanceof SukunaDokusonEntity) {
            targetAmplifier = SUKUNA_DOKUSON_STRENGTH_AMP;
        } else if (entity instanceof SukunaPerfectEntity) {
            targetAmplifier = SUKUNA_PERFECT_STRENGTH_AMP;
        } else if (entity instanceof SukunaJuvenileEntity) {
            targetAmplifier = SUKUNA_JUVENILE_STRENGTH_AMP;
        } else if (entity instanceof SukunaEntity) {
            targetAmplifier = 47;
        } else if (entity instanceof GojoCursedSpiritPerfectEntity) {
            targetAmplifier = 74;
        } else if (entity instanceof GojoCursedSpiritEntity) {
            targetAmplifier = WAR_GOJO_STRENGTH_AMP;
        } else if (entity instanceof GojoSatoruMovieZeroEntity) {
            targetAmplifier = GOJO_MOVIE_ZERO_STRENGTH_AMP;
        } else if (entity instanceof GojoSatoruUnsealedEntity) {
            targetAmplifier = 53;
        } else if (entity instanceof GojoSatoruDokusonEntity) {
            targetAmplifier = GOJO_DOKUSON_STRENGTH_AMP;
        } else if (entity instanceof GojoSatoruEntity) {
            targetAmplifier = 53;
        } else if (entity instanceof GojoSatoruSchoolDaysEntity gsd) {
            targetAmplifier = gsd.m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking)
                ? GOJO_SCHOOL_AWAKENING_STRENGTH_AMP
                : GOJO_SCHOOL_STRENGTH_AMP;
        } else if (entity instanceof RikaEntity || entity instanceof Rika2Entity) {
            // Rika summoned by Okkotsu keeps whatever strength it already has.
            String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
            if (!ownerUuid.isEmpty()) {
                var owner = GetEntityFromUUIDProcedure.execute(entity.m_9236_(), ownerUuid);
                // An owner of either Okkotsu type ends the method without touching Rika's
                // strength.
                if (owner instanceof OkkotsuYutaEntity || owner instanceof OkkotsuYutaCullingGameEntity) return;
            }
            targetAmplifier = RIKA_STRENGTH_AMP;
        } else if (JujutsuEntityCompat.isYorozu(entity)) {
            targetAmplifier = YOROZU_STRENGTH_AMP;
        } else if (entity instanceof StrongestOutputRyuEntity) {
            targetAmplifier = STRONGEST_OUTPUT_RYU_STRENGTH_AMP;
        } else if (entity instanceof IshigoriRyuEntity) {
            targetAmplifier = entity.m_21023_(ModMobEffects.FULL_STOMACH.get())
                ? ISHIGORI_FULL_STRENGTH_AMP : ISHIGORI_RYU_STRENGTH_AMP;
        } else if (entity instanceof UroTakakoKingEntity) {
            targetAmplifier = URO_KING_STRENGTH_AMP;
        } else if (entity instanceof UroTakakoEntity) {
            targetAmplifier = URO_TAKAKO_STRENGTH_AMP;
        } else if (entity instanceof CursedSpiritGrade04Entity) {
            targetAmplifier = KUROROUSHI_STRENGTH_AMP;
        } else if (entity instanceof ImmortalThunderKashimoEntity) {
            // The storm bonus lifts Immortal Thunder Kashimo from 47 to 49.
            targetAmplifier = ImmortalThunderKashimoHandler.hasStormStrengthBonus(entity)
                ? 49
                : IMMORTAL_THUNDER_KASHIMO_STRENGTH_AMP;
        } else if (entity instanceof KashimoHajimeEntity) {
            targetAmplifier = entity.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())
                ? KASHIMO_AMBER_STRENGTH_AMP
                : KASHIMO_STRENGTH_AMP;
        } else if (entity instanceof OkkotsuYutaEntity) {
            targetAmplifier = OKKOTSU_YUTA_STRENGTH_AMP;
        } else if (entity instanceof GetoSuguruCurseUserEntity) {
            targetAmplifier = GETO_CURSE_USER_STRENGTH_AMP;
        } else if (entity instanceof CursedSpiritGrade03Entity) {
            targetAmplifier = TAMAMO_STRENGTH_AMP;
        } else if (entity instanceof FuyuUraumeEntity) {
            targetAmplifier = FUYU_URAUME_STRENGTH_AMP;
        } else if (entity instanceof CursedSpeechInumakiEntity) {
            targetAmplifier = CURSED_SPEECH_INUMAKI_STRENGTH_AMP;
        } else if (entity instanceof UraumeEntity) {
            targetAmplifier = URAUME_STRENGTH_AMP;
        } else if (entity instanceof DhruvLakdawallaEntity) {
            targetAmplifier = DHRUV_STRENGTH_AMP;
        } else if (entity instanceof TsukumoYukiEntity) {
            targetAmplifier = TSUKUMO_YUKI_STRENGTH_AMP;
        } else if (entity instanceof FushiguroTojiEntity || entity instanceof FushiguroTojiBugEntity) {
            targetAmplifier = TOJI_STRENGTH_AMP;
        } else if (entity instanceof ZeninMakiDaiganEntity) {
            targetAmplifier = MAKI_DAIGAN_STRENGTH_AMP;
        } else if (entity instanceof ZeninMakiCullingGameEntity) {
            targetAmplifier = MAKI_CULLING_STRENGTH_AMP;
        } else if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
            // Mahoraga's strength is driven by applyMahoragaGrowth.
            return;
        } else if (entity instanceof DaburaKarabaEntity) {
            targetAmplifier = DABURA_KARABA_STRENGTH_AMP;
        } else if (JujutsuEntityCompat.isTakabaLeader(entity)) {
            targetAmplifier = TAKABA_LEADER_STRENGTH_AMP;
        } else if (JujutsuEntityCompat.isTakaba(entity)) {
            targetAmplifier = TAKABA_STRENGTH_AMP;
        } else if (entity instanceof YujiDaburaEntity) {
            targetAmplifier = YUJI_DABURA_STRENGTH_AMP;
        } else if (JujutsuEntityCompat.isSpecialGradeItadori(entity)) {
            targetAmplifier = SPECIAL_ITADORI_STRENGTH_AMP;
        } else if (entity instanceof ChosoShinjukuEntity) {
            targetAmplifier = CHOSO_SHINJUKU_STRENGTH_AMP;
        } else if (entity instanceof ItadoriYujiEndingEntity) {
            targetAmplifier = ITADORI_ENDING_STRENGTH_AMP;
        } else if (entity instanceof ItadoriYujiShinjukuEntity) {
            targetAmplifier = ITADORI_SHINJUKU_STRENGTH_AMP;
        } else if (entity instanceof OkkotsuYutaShinjukuEntity) {
            targetAmplifier = OKKOTSU_SHINJUKU_STRENGTH_AMP;
        } else if (entity instanceof OkkotsuYutaCullingGameEntity) {
            targetAmplifier = OKKOTSU_CULLING_STRENGTH_AMP;
        } else if (entity instanceof KenjakuEntity) {
            targetAmplifier = KENJAKU_STRENGTH_AMP;
        } else if (entity instanceof MergedBeastAgitoEntity) {
            // Agito with a positive rjjk_ts_tier is skipped, so this floor is not applied to it.
            if (entity.getPersistentData().m_128451_("rjjk_ts_tier") > 0) return;
            targetAmplifier = AGITO_STRENGTH_AMP;
        } else if (entity instanceof MiyoRokujushiEntity) {
            targetAmplifier = MIYO_ROKUJUSHI_STRENGTH_AMP;
        } else if (entity instanceof DaidoHaganeEntity) {
            targetAmplifier = DAIDO_HAGANE_STRENGTH_AMP;
        } else if (entity instanceof MeiMeiEntity) {
            targetAmplifier = MEI_MEI_STRENGTH_AMP;
        } else if (entity instanceof PlagueGodEntity) {
            targetAmplifier = PLAGUE_GOD_STRENGTH_AMP;
        } else if (entity instanceof WindWitchNishimiyaEntity) {
            targetAmplifier = WIND_WITCH_STRENGTH_AMP;
        } else if (entity instanceof ChicxulubDagonEntity) {
            targetAmplifier = CHICXULUB_DAGON_STRENGTH_AMP;
        } else if (entity instanceof DagonEntity) {
            targetAmplifier = DAGON_STRENGTH_AMP;
        } else if (entity instanceof CarbonHanamiEntity) {
            targetAmplifier = CARBON_HANAMI_STRENGTH_AMP;
        } else if (entity instanceof HanamiEntity) {
            targetAmplifier = HANAMI_STRENGTH_AMP;
        } else if (entity instanceof CursedSpiritGrade06Entity) {
            targetAmplifier = CURSED_06_STRENGTH_AMP;
        } else if (entity instanceof MiguelEntity) {
            targetAmplifier = MIGUEL_STRENGTH_AMP;
        } else if (entity instanceof MiguelDancerEntity) {
            targetAmplifier = MIGUEL_DANCER_STRENGTH_AMP;
        } else if (entity instanceof CursedSpiritGrade010Entity) {
            targetAmplifier = YAMATA_STRENGTH_AMP;
        } else if (entity instanceof CursedSpiritGrade015Entity) {
            targetAmplifier = DAITENGU_STRENGTH_AMP;
        } else if (entity instanceof MahitoEntity) {
            targetAmplifier = MAHITO_STRENGTH_AMP;
        } else if (entity instanceof DarkJogoEntity) {
            targetAmplifier = DARK_JOGO_STRENGTH_AMP;
        } else if (entity instanceof JogoEntity) {
            targetAmplifier = JOGO_STRENGTH_AMP;
        } else if (entity instanceof ZeninNaobitoEntity) {
            targetAmplifier = ZENIN_NAOBITO_STRENGTH_AMP;
        } else if (entity instanceof KusakabeAtsuyaEntity) {
            targetAmplifier = KUSAKABE_ATSUYA_STRENGTH_AMP;
        } else if (entity instanceof TodoAoiShinjukuEntity) {
            targetAmplifier = TODO_AOI_SHINJUKU_STRENGTH_AMP;
        } else if (entity instanceof TodoAoiEntity) {
            targetAmplifier = TODO_AOI_STRENGTH_AMP;
        } else if (entity instanceof ZeninNaoyaEntity) {
            targetAmplifier = ZENIN_NAOYA_STRENGTH_AMP;
        } else if (entity instanceof ItadoriYujiShibuyaEntity) {
            targetAmplifier = ITADORI_SHIBUYA_STRENGTH_AMP;
        } else if (entity instanceof FushiguroMegumiShibuyaEntity) {
            targetAmplifier = FUSHIGURO_MEGUMI_SHIBUYA_STRENGTH_AMP;
        } else if (entity instanceof YoshinobuGakuganjiEntity) {
            targetAmplifier = GAKUGANJI_STRENGTH_AMP;
        } else if (entity instanceof ReggieStarEntity) {
            targetAmplifier = REGGIE_STAR_STRENGTH_AMP;
        } else if (entity instanceof HazenokiEntity) {
            targetAmplifier = HAZENOKI_STRENGTH_AMP;
        } else if (entity instanceof HigurumaHiromiEntity) {
            targetAmplifier = HIGURUMA_HIROMI_STRENGTH_AMP;
        } else {
            return;
        }

        ensureMinStrengthEffect(entity, targetAmplifier);
    }

    /**
     * Only raises the amplifier. With amplifier 60 present and a target of 53 nothing changes;
     * with 40 present, an endless 53 replaces it.
     */
    private static void ensureMinStrengthEffect(LivingEntity entity, int targetAmplifier) {
        MobEffectInstance current = entity.m_21124_(MobEffects.f_19600_);
        if (current != null && current.m_19564_() >= targetAmplifier) return;
        entity.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, targetAmplifier, false, false), null);
    }

    /**
     * Sets the exact amplifier and can lower a higher one: with 60 present and a target of 31, an
     * endless 31 replaces it. A matching amplifier is kept whatever its duration.
     */
    private static void forceStrengthEffect(LivingEntity entity, int targetAmplifier) {
        MobEffectInstance existing = entity.m_21124_(MobEffects.f_19600_);
        if (existing != null && existing.m_19564_() == targetAmplifier) return;
        entity.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, targetAmplifier, false, false), null);
    }

    /**
     * Restores a strong non-player's max health to its recorded preset. Nothing happens below
     * strength level 48 or without a positive value under SPEC_MAX_HEALTH_KEY. The base is raised
     * back to the preset but never lowered, and every modifier with a negative amount is removed.
     */
    public static void protectMaxHealth(LivingEntity entity) {
        if (entity instanceof Player) return;
        if (getStrengthLevel(entity) < MAX_HEALTH_PROTECTION_STRENGTH_LEVEL) return;

        double spec = entity.getPersistentData().m_128459_(SPEC_MAX_HEALTH_KEY);
        if (spec <= 0) return;
        var healthAttr = entity.m_21051_(Attributes.f_22276_);
        if (healthAttr == null) return;

        if (healthAttr.m_22115_() < spec) {
            healthAttr.m_22100_(spec);
        }

        // Negative modifiers are collected first and removed afterwards, so the modifier
        // collection is not changed while it is being iterated.
        List<AttributeModifier> negatives = new ArrayList<>();
        for (AttributeModifier mod : healthAttr.m_22122_()) {
            if (mod.m_22218_() < 0) negatives.add(mod);
        }
        for (AttributeModifier mod : negatives) {
            healthAttr.m_22120_(mod.m_22209_());
        }
    }

    // Mahoraga grows over time: health every 15s, strength every 45s, armor every 60s; double rate after 3 minutes.
    private static void applyMahoragaGrowth(LivingEntity entity) {
        if (!(entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity)) return;
        // Mahoragas summoned for Sukuna-Yuta keep their stats and do not grow.
        if (isSukunaYutaSummon(entity)) return;

        long age = entity.f_19797_;
        CompoundTag data = entity.getPersistentData();

        boolean baisha = isBaishaTangMahoraga(entity);
        double baseHp = baisha ? BAISHA_MAHORAGA_HP : MAHORAGA_HP;
        double baseArmor = baisha ? BAISHA_MAHORAGA_ARMOR : MAHORAGA_ARMOR;
        int baseStrengthAmp = baisha ? BAISHA_MAHORAGA_STRENGTH_AMP : MAHORAGA_STRENGTH_AMP;

        double rate = age >= MAHORAGA_DOUBLE_GROWTH_TICKS ? 2 : 1;
        long total15s = data.m_128454_("rjjk_mahoraga_total_15s");
        long total45s = data.m_128454_("rjjk_mahoraga_total_45s");
        long total60s = data.m_128454_("rjjk_mahoraga_total_60s");

        // Each timer keeps its last stamp and a running total in persistent data. A stamp of 0, or
        // one above the current age, is reset to the current age, so counting starts over from
        // there.
        long last15s = data.m_128454_("rjjk_mahoraga_last_15s");
        if (last15s == 0L || age < last15s) { last15s = age; data.m_128356_("rjjk_mahoraga_last_15s", age); }
        // Since the stamp moves to the current age after each growth, the per-tick call normally
        // sees one cycle at a time. Example: base 600 becomes 620 after the first 300 ticks. Past
        // 3600 ticks each cycle adds 2 to the total, which is 40 health.
        long cycles15s = (age - last15s) / 300L;
        if (cycles15s > 0) {
            total15s += (long) (cycles15s * rate);
            var hpAttr = entity.m_21051_(Attributes.f_22276_);
            if (hpAttr != null) hpAttr.m_22100_(baseHp + 20.0 * total15s);
            data.m_128356_("rjjk_mahoraga_total_15s", total15s);
            data.m_128356_("rjjk_mahoraga_last_15s", age);
        }

        long last45s = data.m_128454_("rjjk_mahoraga_last_45s");
        if (last45s == 0L || age < last45s) { last45s = age; data.m_128356_("rjjk_mahoraga_last_45s", age); }
        long cycles45s = (age - last45s) / 900L;
        if (cycles45s > 0) {
            total45s += (long) (cycles45s * rate);
            // Strength is forced to base plus total; a normal Mahoraga goes from 31 to 32 after
            // its first 900-tick cycle.
            int targetAmp = baseStrengthAmp + (int) total45s;
            forceStrengthEffect(entity, targetAmp);
            data.m_128356_("rjjk_mahoraga_total_45s", total45s);
            data.m_128356_("rjjk_mahoraga_last_45s", age);
        }

        long last60s = data.m_128454_("rjjk_mahoraga_last_60s");
        if (last60s == 0L || age < last60s) { last60s = age; data.m_128356_("rjjk_mahoraga_last_60s", age); }
        long cycles60s = (age - last60s) / 1200L;
        if (cycles60s > 0) {
            total60s += (long) (cycles60s * rate);
            var armorAttr = entity.m_21051_(Attributes.f_22284_);
            // Each 1200-tick cycle adds 2 armor per counted step, 4 once growth is doubled, and
            // refills health to the maximum.
            if (armorAttr != null) armorAttr.m_22100_(baseArmor + 2.0 * total60s);
            entity.m_21153_(entity.m_21233_());
            data.m_128356_("rjjk_mahoraga_total_60s", total60s);
            data.m_128356_("rjjk_mahoraga_last_60s", age);
        }
    }

    /**
     * A Mahoraga carrying the rjjk_bt_mahoraga flag uses the Baisha preset at join and as its
     * growth base.
     */
    private static boolean isBaishaTangMahoraga(LivingEntity entity) {
        return entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity
            && entity.getPersistentData().m_128471_("rjjk_bt_mahoraga");
    }

    // While caged, Sukuna is held to reduced stats; once the cage expires the normal floor is restored.
    private static void maintainSukunaCage(LivingEntity entity) {
        // Only a SukunaEntity with an active cage flag is affected. Elapsed time is measured in
        // world game time from the stored start tick; 12000 ticks is 10 minutes.
        if (!(entity instanceof SukunaEntity)) return;
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128471_("rjjk_sukuna_cage_active")) return;

        long startTick = data.m_128454_("rjjk_sukuna_cage_start_tick");
        long elapsed = entity.m_9236_().m_46467_() - startTick;

        // On expiry the flag clears, and the health and armor bases are raised back to at least
        // 1500 and 50. Health is refilled only when the health base was raised.
        if (elapsed >= 12000L) {
            data.m_128379_("rjjk_sukuna_cage_active", false);
            var hpAttr = entity.m_21051_(Attributes.f_22276_);
            if (hpAttr != null && hpAttr.m_22115_() < 1500.0) {
                hpAttr.m_22100_(1500.0);
                entity.m_21153_(entity.m_21233_());
            }
            var armorAttr = entity.m_21051_(Attributes.f_22284_);
            if (armorAttr != null && armorAttr.m_22115_() < 50.0) {
                armorAttr.m_22100_(50.0);
            }
            return;
        }

        // While caged, strength is forced to amplifier 30 and the health and armor bases are
        // capped at 800 and 25; bases already lower are left as they are.
        forceStrengthEffect(entity, 30);
        var hpAttr = entity.m_21051_(Attributes.f_22276_);
        if (hpAttr != null && hpAttr.m_22115_() > 800.0) {
            hpAttr.m_22100_(800.0);
            if (entity.m_21223_() > entity.m_21233_())
                entity.m_21153_(entity.m_21233_());
        }
        var armorAttr = entity.m_21051_(Attributes.f_22284_);
        if (armorAttr != null && armorAttr.m_22115_() > 25.0) {
            armorAttr.m_22100_(25.0);
        }
    }

    // A revived perfect Sukuna raises its stats to at least match its current target.
    private static void handleSukunaPerfectStatSync(LivingEntity entity) {
        if (!(entity instanceof SukunaPerfectEntity sukunaPerfect)) return;
        if (!entity.getPersistentData().m_128471_(KEY_REVIVED)) return;
        // Strength is held at amplifier 59 or more and weakness removed before matching. Each stat
        // below then only ever goes up.
        enforceSukunaPerfectStrengthFloor(sukunaPerfect);

        Mob mob = sukunaPerfect;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return;
        if (isSukunaYutaSummon(target)) return;

        int targetLevel = getStrengthLevel(target);
        int myLevel = getStrengthLevel(sukunaPerfect);

        // Example: a target at amplifier 99 is level 100. Sukuna at level 60 is forced to
        // amplifier 99, the same level.
        if (targetLevel > myLevel) {
            forceStrengthEffect(sukunaPerfect, targetLevel - 1);
        }

        double targetHp = target.m_21233_();
        var healthAttr = sukunaPerfect.m_21051_(Attributes.f_22276_);
        // Uses the target's max health. Sukuna's base, recorded preset and current health all jump
        // to it, so protectMaxHealth later holds the new value.
        if (healthAttr != null && targetHp > healthAttr.m_22115_()) {
            healthAttr.m_22100_(targetHp);
            sukunaPerfect.getPersistentData().m_128347_(SPEC_MAX_HEALTH_KEY, targetHp);
            sukunaPerfect.m_21153_(sukunaPerfect.m_21233_());
        }

        var targetArmorAttr = target.m_21051_(Attributes.f_22284_);
        // Target armor, attack and toughness are read as full values including modifiers, but
        // written into Sukuna's bases, where Sukuna's own modifiers still add on top.
        double targetArmor = targetArmorAttr != null ? targetArmorAttr.m_22135_() : 0;
        var armorAttr = sukunaPerfect.m_21051_(Attributes.f_22284_);
        if (armorAttr != null && targetArmor > armorAttr.m_22115_()) {
            armorAttr.m_22100_(targetArmor);
        }

        var targetAttackAttr = target.m_21051_(Attributes.f_22281_);
        double targetAttack = targetAttackAttr != null ? targetAttackAttr.m_22135_() : 0;
        var attackAttr = sukunaPerfect.m_21051_(Attributes.f_22281_);
        if (attackAttr != null && targetAttack > attackAttr.m_22115_()) {
            attackAttr.m_22100_(targetAttack);
        }

        var targetToughnessAttr = target.m_21051_(Attributes.f_22285_);
        double targetToughness = targetToughnessAttr != null ? targetToughnessAttr.m_22135_() : 0;
        var toughnessAttr = sukunaPerfect.m_21051_(Attributes.f_22285_);
        if (toughnessAttr != null && targetToughness > toughnessAttr.m_22115_()) {
            toughnessAttr.m_22100_(targetToughness);
        }

        syncBeneficialEffects(sukunaPerfect, target);
    }

    /**
     * Copies the target's effects that both shouldBlockSukunaYutaDebuff and
     * shouldBlockSukunaYutaCopy let through, except domain expansion. Sukuna gets an endless
     * instance at the target's amplifier, unless it already has that effect at the same or a
     * higher amplifier.
     */
    private static void syncBeneficialEffects(SukunaPerfectEntity self, LivingEntity target) {
        for (MobEffectInstance instance : target.m_21220_()) {
            MobEffect effect = instance.m_19544_();
            if (shouldBlockSukunaYutaDebuff(effect)) continue;
            if (shouldBlockSukunaYutaCopy(effect)) continue;
            if (effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) continue;
            MobEffectInstance mine = self.m_21124_(effect);
            if (mine != null && mine.m_19564_() >= instance.m_19564_()) continue;
            self.m_147215_(new MobEffectInstance(effect, -1, instance.m_19564_(), false, false), null);
        }
    }

    // Each health threshold crossed once opens the domain; the regular form also locks its health briefly.
    private static void handleSukunaPerfectPhaseDomain(LivingEntity entity) {
        // Covers regular revived perfect Sukunas and the unstable Sukuna-Yuta in its second life.
        // The unstable one before its second life, a dead one and one with zero max health return
        // early.
        if (!(entity instanceof SukunaPerfectEntity sukunaPerfect)) return;
        if (!entity.getPersistentData().m_128471_(KEY_REVIVED)) return;
        if (isSukunaYutaUnstable(entity) && !isSukunaYutaSecondLife(entity)) return;
        if (sukunaPerfect.m_21223_() <= 0.0F) return;
        float max = sukunaPerfect.m_21233_();
        if (max <= 0.0F) return;

        float ratio = sukunaPerfect.m_21223_() / max;
        CompoundTag data = entity.getPersistentData();
        int phases = data.m_128451_(SUKUNA_PERFECT_PHASES_KEY);
        for (int i = 0; i < SUKUNA_PERFECT_PHASE_HP.length; i++) {
            // The break lets only one new threshold be claimed per tick. Example: a first drop to
            // 65% claims 0.9 on this tick and 0.7 on the next, each opening the domain if none is
            // open or pending. 0.5 and 0.3 wait for health to fall further.
            if ((phases & 1 << i) != 0 || !(ratio <= SUKUNA_PERFECT_PHASE_HP[i])) continue;
            phases |= 1 << i;
            data.m_128405_(SUKUNA_PERFECT_PHASES_KEY, phases);
            // The health lock applies to the regular form only; the unstable one uses its own lock
            // in handleSukunaYutaLowHpDomain.
            if (!isSukunaYutaUnstable(entity)) {
                data.m_128356_(SUKUNA_PERFECT_HP_LOCK_UNTIL_KEY, sukunaPerfect.m_9236_().m_46467_() + SUKUNA_PERFECT_HP_LOCK_TICKS);
                data.m_128350_(SUKUNA_PERFECT_HP_LOCK_VALUE_KEY, sukunaPerfect.m_21223_());
            }
            if (!sukunaPerfect.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                && !data.m_128471_(SUKUNA_YUTA_DOMAIN_OPENING_KEY)) {
                triggerSukunaPerfectDomain(sukunaPerfect);
            }
            break;
        }
        // During the 60-tick lock, health is raised back to its value at the crossing whenever it
        // falls below it.
        if (!isSukunaYutaUnstable(entity)) {
            long lockUntil = data.m_128454_(SUKUNA_PERFECT_HP_LOCK_UNTIL_KEY);
            if (sukunaPerfect.m_9236_().m_46467_() < lockUntil) {
                float locked = data.m_128457_(SUKUNA_PERFECT_HP_LOCK_VALUE_KEY);
                if (locked > 0.0F && sukunaPerfect.m_21223_() < locked) {
                    sukunaPerfect.m_21153_(locked);
                }
            }
        }
    }

    /**
     * Starts a domain opening by setting cnt3 to 20, cnt1 to 0 and the opening flag.
     * driveSukunaYutaDomainOpening then runs the shrine procedure each tick until the effect
     * appears.
     */
    private static void triggerSukunaPerfectDomain(SukunaPerfectEntity sukunaPerfect) {
        if (sukunaPerfect.m_9236_().f_46443_) return;
        CompoundTag data = sukunaPerfect.getPersistentData();
        data.m_128347_("cnt3", 20);
        data.m_128347_("cnt1", 0);
        data.m_128379_(SUKUNA_YUTA_DOMAIN_OPENING_KEY, true);
    }

    // Keeps running the shrine procedure each tick until the domain effect is present.
    private static void driveSukunaYutaDomainOpening(LivingEntity entity) {
        // Applies to any non-clone perfect Sukuna with the opening flag, not only Sukuna-Yuta. The
        // flag clears on the first tick the domain effect is present.
        if (!(entity instanceof SukunaPerfectEntity sukunaPerfect)) return;
        if (isSukunaYutaClone(entity)) return;
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128471_(SUKUNA_YUTA_DOMAIN_OPENING_KEY)) return;
        if (sukunaPerfect.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            data.m_128379_(SUKUNA_YUTA_DOMAIN_OPENING_KEY, false);
            return;
        }
        if (!entity.m_9236_().f_46443_) {
            MalevolentShrineProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(),
                    entity.m_20189_(), entity);
        }
    }

    /**
     * A missing strength effect, or one below amplifier 59, is forced to 59, and weakness is
     * removed every tick.
     */
    private static void enforceSukunaPerfectStrengthFloor(SukunaPerfectEntity sukunaPerfect) {
        MobEffectInstance strength = sukunaPerfect.m_21124_(MobEffects.f_19600_);
        if (strength == null || strength.m_19564_() < SUKUNA_PERFECT_STRENGTH_AMP) {
            forceStrengthEffect(sukunaPerfect, SUKUNA_PERFECT_STRENGTH_AMP);
        }
        if (sukunaPerfect.m_21023_(MobEffects.f_19613_)) {
            sukunaPerfect.m_21195_(MobEffects.f_19613_);
        }
    }

    /**
     * Keeps the vanilla effect at amplifier 3 endless on revived perfect Sukunas.
     */
    private static void handleSukunaPerfectBuffProtection(LivingEntity entity) {
        if (!(entity instanceof SukunaPerfectEntity)) return;
        if (!entity.getPersistentData().m_128471_(KEY_REVIVED)) return;
        ensureInfiniteEffect(entity, MobEffects.f_19606_, 3);
    }

    private static void ensureGuardianSlash(LivingEntity entity) {
        entity.getPersistentData().m_128379_("rjjk_guardian_slash", false);
    }

    /**
     * Sets the suppression flag and clears the guardian-slash flag; nothing in this class clears
     * the suppression flag.
     */
    public static void suppressGuardianSlashPermanently(LivingEntity entity) {
        entity.getPersistentData().m_128379_("rjjk_guardian_suppressed", true);
        entity.getPersistentData().m_128379_("rjjk_guardian_slash", false);
    }

    /**
     * Strength level as used across this class: amplifier plus one, or 0 with no strength effect,
     * so amplifier 0 is level 1.
     */
    private static int getStrengthLevel(LivingEntity entity) {
        MobEffectInstance effect = entity.m_21124_(MobEffects.f_19600_);
        return effect != null ? effect.m_19564_() + 1 : 0;
    }

    /**
     * Raw amplifier; gives 0 both for amplifier 0 and for no strength effect at all.
     */
    private static int getStrengthAmplifier(LivingEntity entity) {
        MobEffectInstance effect = entity.m_21124_(MobEffects.f_19600_);
        return effect != null ? effect.m_19564_() : 0;
    }

    // Kashimo uses Mythical Beast Amber when his target is at least 10 strength levels above him.
    private static void ensureKashimoAmberTrigger(LivingEntity entity) {
        // Needs Kashimo without amber, a skill value of 0 and a living target. Example: Kashimo at
        // amplifier 15 and a target at 25 gives 25 ≥ 15 + 10, so amber is added endlessly at
        // amplifier 15; a target at 24 is not enough.
        if (!(entity instanceof KashimoHajimeEntity)) return;
        if (entity.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())) return;
        if (entity.getPersistentData().m_128459_("skill") != 0) return;
        if (!(entity instanceof Mob mob)) return;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return;
        int myLevel = getStrengthAmplifier(entity);
        int targetLevel = getStrengthAmplifier(target);
        if (targetLevel >= myLevel + 10) {
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get(),
                -1, myLevel, true, true), null);
        }
    }

    // A value of -1 leaves the corresponding attribute or effect untouched.
    private static void applyBossAttributes(LivingEntity entity) {
        // Broken-world clones, black-hole Yuki and Baisha summons other than Mahoraga keep their
        // own stats.
        if (entity.getPersistentData().m_128471_("rjjk_broken_world_clone")) return;
        if (entity.getPersistentData().m_128471_("rjjk_black_hole_yuki")) return;
        if (entity.getPersistentData().m_128471_("rjjk_baishatang_summon")
            && !(entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity)) return;

        double targetMaxHealth;
        double targetArmor;
        int targetStrengthAmp;

        // Checks run top to bottom and stop at the first match, so a subtype must come before its
        // parent. The unstable Sukuna-Yuta, for example, sits above SukunaPerfectEntity, which it
        // extends.
        if (entity instanceof SukunaFushiguroCullingGameEntity scEntity) {
            boolean isPerfect = SukunaFushiguroTransformHandler.isTransformed(scEntity);
            if (isPerfect) {
                targetMaxHealth = SUKUNA_FUSHIGURO_CG_PERFECT_HP;
                targetArmor = SUKUNA_FUSHIGURO_CG_PERFECT_ARMOR;
                targetStrengthAmp = SUKUNA_FUSHIGURO_CG_PERFECT_STRENGTH_AMP;
                // Setting the perfect-applied flag here stops onLivingTick from applying the
                // perfect preset a second time to an entity that joins already transformed.
                scEntity.getPersistentData().m_128379_("rjjk_perfect_attr_applied", true);
            } else {
                targetMaxHealth = SUKUNA_FUSHIGURO_CG_HP;
                targetArmor = SUKUNA_FUSHIGURO_CG_ARMOR;
                targetStrengthAmp = SUKUNA_FUSHIGURO_CG_STRENGTH_AMP;
            }
        } else if (entity instanceof SukunaFushiguroEntity sfEntity) {
            boolean isPerfect = SukunaFushiguroTransformHandler.isTransformed(sfEntity);
            if (isPerfect) {
                targetMaxHealth = SUKUNA_PERFECT_HP;
                targetArmor = SUKUNA_PERFECT_ARMOR;
                targetStrengthAmp = SUKUNA_PERFECT_STRENGTH_AMP;
                sfEntity.getPersistentData().m_128379_("rjjk_perfect_attr_applied", true);
            } else {
                targetMaxHealth = SUKUNA_FUSHIGURO_HP;
                targetArmor = SUKUNA_FUSHIGURO_ARMOR;
                targetStrengthAmp = 54;
            }
        } else if (entity instanceof SukunaJuvenileEntity) {
            targetMaxHealth = SUKUNA_JUVENILE_HP;
            targetArmor = SUKUNA_JUVENILE_ARMOR;
            targetStrengthAmp = SUKUNA_JUVENILE_STRENGTH_AMP;
        } else if (entity instanceof SukunaEntity) {
            targetMaxHealth = 1500;
            targetArmor = 50;
            targetStrengthAmp = 47;
        } else if (entity instanceof SukunaGojoEntity) {
            // The preset follows the rule as it stands when the entity joins; afterwards only the
            // strength and Sukuna-effect handlers re-check the rule.
            if (SukunaGojoRule.isStrengthened(entity.m_9236_())) {
                targetMaxHealth = SUKUNA_GOJO_HP;
                targetArmor = SUKUNA_GOJO_ARMOR;
                targetStrengthAmp = SUKUNA_GOJO_STRENGTH_AMP;
            } else {
                targetMaxHealth = SUKUNA_GOJO_WEAK_HP;
                targetArmor = SUKUNA_GOJO_WEAK_ARMOR;
                targetStrengthAmp = SUKUNA_GOJO_WEAK_STRENGTH_AMP;
            }
        } else if (entity instanceof SukunaYutaUnstableEntity) {
            // Later changes to the rule are handled per tick: the tick handler keeps the weak
            // health and armor in line while the rule is off.
            if (!SukunaYutaRule.isStrengthened(entity.m_9236_())) {
                targetMaxHealth = SUKUNA_YUTA_WEAK_HP;
                targetArmor = SUKUNA_YUTA_WEAK_ARMOR;
                targetStrengthAmp = SUKUNA_YUTA_WEAK_STRENGTH_AMP;
            } else {
                targetMaxHealth = SUKUNA_PERFECT_HP;
                targetArmor = SUKUNA_PERFECT_ARMOR;
                targetStrengthAmp = SUKUNA_PERFECT_STRENGTH_AMP;
            }
        } else if (entity instanceof SukunaPerfectThirdNerfEntity) {
            targetMaxHealth = SUKUNA_THIRD_NERF_HP;
            targetArmor = SUKUNA_THIRD_NERF_ARMOR;
            targetStrengthAmp = SUKUNA_THIRD_NERF_STRENGTH_AMP;
        } else if (entity instanceof SukunaPerfectFifthNerfEntity) {
            targetMaxHealth = SUKUNA_FIFTH_NERF_HP;
            targetArmor = SUKUNA_FIFTH_NERF_ARMOR;
            targetStrengthAmp = SUKUNA_FIFTH_NERF_STRENGTH_AMP;
        } else if (entity instanceof SukunaDokusonEntity) {
            targetMaxHealth = SUKUNA_DOKUSON_HP;
            targetArmor = SUKUNA_DOKUSON_ARMOR;
            targetStrengthAmp = SUKUNA_DOKUSON_STRENGTH_AMP;
        } else if (entity instanceof SukunaPerfectEntity) {
            targetMaxHealth = SUKUNA_PERFECT_HP;
            targetArmor = SUKUNA_PERFECT_ARMOR;
            targetStrengthAmp = SUKUNA_PERFECT_STRENGTH_AMP;
        } else if (entity instanceof GojoCursedSpiritPerfectEntity) {
            targetMaxHealth = 5000;
            targetArmor = 50;
            targetStrengthAmp = 74;
        } else if (entity instanceof GojoCursedSpiritEntity) {
            targetMaxHealth = WAR_GOJO_HP;
            targetArmor = WAR_GOJO_ARMOR;
            targetStrengthAmp = WAR_GOJO_STRENGTH_AMP;
        } else if (entity instanceof GojoSatoruMovieZeroEntity) {
            targetMaxHealth = GOJO_MOVIE_ZERO_HP;
            targetArmor = GOJO_MOVIE_ZERO_ARMOR;
            targetStrengthAmp = GOJO_MOVIE_ZERO_STRENGTH_AMP;
        } else if (entity instanceof GojoSatoruUnsealedEntity) {
            targetMaxHealth = 1700;
            targetArmor = 40;
            targetStrengthAmp = 53;
        } else if (entity instanceof GojoSatoruDokusonEntity) {
            targetMaxHealth = GOJO_DOKUSON_HP;
            targetArmor = GOJO_DOKUSON_ARMOR;
            targetStrengthAmp = GOJO_DOKUSON_STRENGTH_AMP;
        } else if (entity instanceof GojoSatoruEntity) {
            targetMaxHealth = 1700;
            targetArmor = 40;
            targetStrengthAmp = 53;
        } else if (entity instanceof GojoSatoruSchoolDaysEntity gsd) {
            // Health and armor stay as they are, and only strength is set; the awakened value is
            // used if awakening is already on.
            targetMaxHealth = -1;
            targetArmor = -1;
            targetStrengthAmp = gsd.m_20088_().m_135370_(GojoSatoruSchoolDaysEntity.DATA_awaking)
                ? GOJO_SCHOOL_AWAKENING_STRENGTH_AMP
                : GOJO_SCHOOL_STRENGTH_AMP;
        } else if (entity instanceof RikaEntity || entity instanceof Rika2Entity) {
            targetMaxHealth = RIKA_HP;
            targetArmor = -1;
            targetStrengthAmp = RIKA_STRENGTH_AMP;
        } else if (JujutsuEntityCompat.isYorozu(entity)) {
            targetMaxHealth = YOROZU_HP;
            targetArmor = YOROZU_ARMOR;
            targetStrengthAmp = YOROZU_STRENGTH_AMP;
        } else if (entity instanceof StrongestOutputRyuEntity) {
            targetMaxHealth = STRONGEST_OUTPUT_RYU_HP;
            targetArmor = STRONGEST_OUTPUT_RYU_ARMOR;
            targetStrengthAmp = STRONGEST_OUTPUT_RYU_STRENGTH_AMP;
        } else if (entity instanceof IshigoriRyuEntity) {
            targetMaxHealth = ISHIGORI_RYU_HP;
            targetArmor = ISHIGORI_RYU_ARMOR;
            targetStrengthAmp = ISHIGORI_RYU_STRENGTH_AMP;
        } else if (entity instanceof UroTakakoKingEntity) {
            targetMaxHealth = URO_KING_HP;
            targetArmor = URO_KING_ARMOR;
            targetStrengthAmp = URO_KING_STRENGTH_AMP;
        } else if (entity instanceof UroTakakoEntity) {
            targetMaxHealth = URO_TAKAKO_HP;
            targetArmor = URO_TAKAKO_ARMOR;
            targetStrengthAmp = URO_TAKAKO_STRENGTH_AMP;
        } else if (entity instanceof CursedSpiritGrade04Entity) {
            targetMaxHealth = KUROROUSHI_HP;
            targetArmor = -1;
            targetStrengthAmp = KUROROUSHI_STRENGTH_AMP;
        } else if (entity instanceof OkkotsuYutaEntity) {
            targetMaxHealth = OKKOTSU_YUTA_HP;
            targetArmor = OKKOTSU_YUTA_ARMOR;
            targetStrengthAmp = OKKOTSU_YUTA_STRENGTH_AMP;
        } else if (entity instanceof GetoSuguruCurseUserEntity) {
            targetMaxHealth = GETO_CURSE_USER_HP;
            targetArmor = GETO_CURSE_USER_ARMOR;
            targetStrengthAmp = GETO_CURSE_USER_STRENGTH_AMP;
        } else if (entity instanceof CursedSpiritGrade03Entity) {
            targetMaxHealth = TAMAMO_HP;
            targetArmor = TAMAMO_ARMOR;
            targetStrengthAmp = TAMAMO_STRENGTH_AMP;
        } else if (entity instanceof ImmortalThunderKashimoEntity) {
            targetMaxHealth = IMMORTAL_THUNDER_KASHIMO_HP;
            targetArmor = IMMORTAL_THUNDER_KASHIMO_ARMOR;
            targetStrengthAmp = IMMORTAL_THUNDER_KASHIMO_STRENGTH_AMP;
        } else if (entity instanceof KashimoHajimeEntity) {
            // Kashimo keeps his existing health and only gets armor and strength.
            targetMaxHealth = KASHIMO_HP;
            targetArmor = KASHIMO_ARMOR;
            targetStrengthAmp = KASHIMO_STRENGTH_AMP;
        } else if (entity instanceof FuyuUraumeEntity) {
            targetMaxHealth = FUYU_URAUME_HP;
            targetArmor = FUYU_URAUME_ARMOR;
            targetStrengthAmp = FUYU_URAUME_STRENGTH_AMP;
        } else if (entity instanceof CursedSpeechInumakiEntity) {
            targetMaxHealth = CURSED_SPEECH_INUMAKI_HP;
            targetArmor = CURSED_SPEECH_INUMAKI_ARMOR;
            targetStrengthAmp = CURSED_SPEECH_INUMAKI_STRENGTH_AMP;
        } else if (entity instanceof UraumeEntity) {
            targetMaxHealth = URAUME_HP;
            targetArmor = URAUME_ARMOR;
            targetStrengthAmp = URAUME_STRENGTH_AMP;
        } else if (entity instanceof DhruvLakdawallaEntity) {
            targetMaxHealth = DHRUV_HP;
            targetArmor = -1;
            targetStrengthAmp = DHRUV_STRENGTH_AMP;
        } else if (entity instanceof TsukumoYukiEntity) {
            targetMaxHealth = TSUKUMO_YUKI_HP;
            targetArmor = -1;
            targetStrengthAmp = TSUKUMO_YUKI_STRENGTH_AMP;
        } else if (entity instanceof FushiguroTojiEntity || entity instanceof FushiguroTojiBugEntity) {
            targetMaxHealth = TOJI_HP;
            targetArmor = -1;
            targetStrengthAmp = TOJI_STRENGTH_AMP;
        } else if (entity instanceof ZeninMakiDaiganEntity) {
            targetMaxHealth = 350;
            targetArmor = -1;
            targetStrengthAmp = MAKI_DAIGAN_STRENGTH_AMP;
        } else if (entity instanceof ZeninMakiCullingGameEntity) {
            targetMaxHealth = MAKI_CULLING_HP;
            targetArmor = -1;
            targetStrengthAmp = MAKI_CULLING_STRENGTH_AMP;
        } else if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
            if (isBaishaTangMahoraga(entity)) {
                targetMaxHealth = BAISHA_MAHORAGA_HP;
                targetArmor = BAISHA_MAHORAGA_ARMOR;
                targetStrengthAmp = BAISHA_MAHORAGA_STRENGTH_AMP;
            } else {
                targetMaxHealth = MAHORAGA_HP;
                targetArmor = MAHORAGA_ARMOR;
                targetStrengthAmp = MAHORAGA_STRENGTH_AMP;
            }
        } else if (entity instanceof DaburaKarabaEntity) {
            targetMaxHealth = DABURA_KARABA_HP;
            targetArmor = DABURA_KARABA_ARMOR;
            targetStrengthAmp = DABURA_KARABA_STRENGTH_AMP;
        } else if (JujutsuEntityCompat.isTakabaLeader(entity)) {
            targetMaxHealth = TAKABA_LEADER_HP;
            targetArmor = TAKABA_LEADER_ARMOR;
            targetStrengthAmp = TAKABA_LEADER_STRENGTH_AMP;
        } else if (JujutsuEntityCompat.isTakaba(entity)) {
            targetMaxHealth = TAKABA_HP;
            targetArmor = TAKABA_ARMOR;
            targetStrengthAmp = TAKABA_STRENGTH_AMP;
        } else if (entity instanceof YujiDaburaEntity) {
            targetMaxHealth = YUJI_DABURA_HP;
            targetArmor = YUJI_DABURA_ARMOR;
            targetStrengthAmp = YUJI_DABURA_STRENGTH_AMP;
        } else if (JujutsuEntityCompat.isSpecialGradeItadori(entity)) {
            targetMaxHealth = SPECIAL_ITADORI_HP;
            targetArmor = SPECIAL_ITADORI_ARMOR;
            targetStrengthAmp = SPECIAL_ITADORI_STRENGTH_AMP;
        } else if (entity instanceof ChosoShinjukuEntity) {
            targetMaxHealth = CHOSO_SHINJUKU_HP;
            targetArmor = CHOSO_SHINJUKU_ARMOR;
            targetStrengthAmp = CHOSO_SHINJUKU_STRENGTH_AMP;
        } else if (entity instanceof ItadoriYujiEndingEntity) {
            targetMaxHealth = ITADORI_ENDING_HP;
            targetArmor = ITADORI_ENDING_ARMOR;
            targetStrengthAmp = ITADORI_ENDING_STRENGTH_AMP;
        } else if (entity instanceof ItadoriYujiShinjukuEntity) {
            targetMaxHealth = ITADORI_SHINJUKU_HP;
            targetArmor = ITADORI_SHINJUKU_ARMOR;
            targetStrengthAmp = ITADORI_SHINJUKU_STRENGTH_AMP;
        } else if (entity instanceof OkkotsuYutaShinjukuEntity) {
            targetMaxHealth = OKKOTSU_SHINJUKU_HP;
            targetArmor = OKKOTSU_SHINJUKU_ARMOR;
            targetStrengthAmp = OKKOTSU_SHINJUKU_STRENGTH_AMP;
        } else if (entity instanceof OkkotsuYutaCullingGameEntity) {
            targetMaxHealth = OKKOTSU_CULLING_HP;
            targetArmor = OKKOTSU_CULLING_ARMOR;
            targetStrengthAmp = OKKOTSU_CULLING_STRENGTH_AMP;
        } else if (entity instanceof KenjakuEntity) {
            targetMaxHealth = KENJAKU_HP;
            targetArmor = KENJAKU_ARMOR;
            targetStrengthAmp = KENJAKU_STRENGTH_AMP;
        } else if (entity instanceof MergedBeastAgitoEntity) {
            targetMaxHealth = AGITO_HP;
            targetArmor = -1;
            targetStrengthAmp = AGITO_STRENGTH_AMP;
        } else if (entity instanceof MiyoRokujushiEntity) {
            targetMaxHealth = MIYO_ROKUJUSHI_HP;
            targetArmor = MIYO_ROKUJUSHI_ARMOR;
            targetStrengthAmp = MIYO_ROKUJUSHI_STRENGTH_AMP;
        } else if (entity instanceof DaidoHaganeEntity) {
            targetMaxHealth = DAIDO_HAGANE_HP;
            targetArmor = DAIDO_HAGANE_ARMOR;
            targetStrengthAmp = DAIDO_HAGANE_STRENGTH_AMP;
        } else if (entity instanceof MeiMeiEntity) {
            targetMaxHealth = MEI_MEI_HP;
            targetArmor = -1;
            targetStrengthAmp = MEI_MEI_STRENGTH_AMP;
        } else if (entity instanceof PlagueGodEntity) {
            targetMaxHealth = PLAGUE_GOD_HP;
            targetArmor = PLAGUE_GOD_ARMOR;
            targetStrengthAmp = PLAGUE_GOD_STRENGTH_AMP;
        } else if (entity instanceof WindWitchNishimiyaEntity) {
            targetMaxHealth = WIND_WITCH_HP;
            targetArmor = WIND_WITCH_ARMOR;
            targetStrengthAmp = WIND_WITCH_STRENGTH_AMP;
        } else if (entity instanceof ChicxulubDagonEntity) {
            targetMaxHealth = CHICXULUB_DAGON_HP;
            targetArmor = CHICXULUB_DAGON_ARMOR;
            targetStrengthAmp = CHICXULUB_DAGON_STRENGTH_AMP;
        } else if (entity instanceof DagonEntity) {
            targetMaxHealth = DAGON_HP;
            targetArmor = -1;
            targetStrengthAmp = DAGON_STRENGTH_AMP;
        } else if (entity instanceof CarbonHanamiEntity) {
            targetMaxHealth = CARBON_HANAMI_HP;
            targetArmor = CARBON_HANAMI_ARMOR;
            targetStrengthAmp = CARBON_HANAMI_STRENGTH_AMP;
        } else if (entity instanceof HanamiEntity) {
            targetMaxHealth = HANAMI_HP;
            targetArmor = -1;
            targetStrengthAmp = HANAMI_STRENGTH_AMP;
        } else if (entity instanceof CursedSpiritGrade06Entity) {
            targetMaxHealth = CURSED_06_HP;
            targetArmor = -1;
            targetStrengthAmp = CURSED_06_STRENGTH_AMP;
        } else if (entity instanceof MiguelEntity) {
            targetMaxHealth = MIGUEL_HP;
            targetArmor = -1;
            targetStrengthAmp = MIGUEL_STRENGTH_AMP;
        } else if (entity instanceof MiguelDancerEntity) {
            targetMaxHealth = MIGUEL_DANCER_HP;
            targetArmor = -1;
            targetStrengthAmp = MIGUEL_DANCER_STRENGTH_AMP;
        } else if (entity instanceof CursedSpiritGrade010Entity) {
            targetMaxHealth = YAMATA_HP;
            targetArmor = YAMATA_ARMOR;
            targetStrengthAmp = YAMATA_STRENGTH_AMP;
        } else if (entity instanceof CursedSpiritGrade015Entity) {
            targetMaxHealth = DAITENGU_HP;
            targetArmor = DAITENGU_ARMOR;
            targetStrengthAmp = DAITENGU_STRENGTH_AMP;
        } else if (entity instanceof MahitoEntity) {
            targetMaxHealth = MAHITO_HP;
            targetArmor = MAHITO_ARMOR;
            targetStrengthAmp = MAHITO_STRENGTH_AMP;
        } else if (entity instanceof DarkJogoEntity) {
            targetMaxHealth = DARK_JOGO_HP;
            targetArmor = DARK_JOGO_ARMOR;
            targetStrengthAmp = DARK_JOGO_STRENGTH_AMP;
        } else if (entity instanceof JogoEntity) {
            targetMaxHealth = JOGO_HP;
            targetArmor = JOGO_ARMOR;
            targetStrengthAmp = JOGO_STRENGTH_AMP;
        } else if (entity instanceof ZeninNaobitoEntity) {
            targetMaxHealth = ZENIN_NAOBITO_HP;
            targetArmor = ZENIN_NAOBITO_ARMOR;
            targetStrengthAmp = ZENIN_NAOBITO_STRENGTH_AMP;
        } else if (entity instanceof KusakabeAtsuyaEntity) {
            targetMaxHealth = KUSAKABE_ATSUYA_HP;
            targetArmor = KUSAKABE_ATSUYA_ARMOR;
            targetStrengthAmp = KUSAKABE_ATSUYA_STRENGTH_AMP;
        } else if (entity instanceof TodoAoiShinjukuEntity) {
            targetMaxHealth = -1;
            targetArmor = TODO_AOI_ARMOR;
            targetStrengthAmp = TODO_AOI_SHINJUKU_STRENGTH_AMP;
        } else if (entity instanceof TodoAoiEntity) {
            targetMaxHealth = -1;
            targetArmor = TODO_AOI_ARMOR;
            targetStrengthAmp = TODO_AOI_STRENGTH_AMP;
        } else if (entity instanceof ZeninNaoyaEntity) {
            targetMaxHealth = ZENIN_NAOYA_HP;
            targetArmor = ZENIN_NAOYA_ARMOR;
            targetStrengthAmp = ZENIN_NAOYA_STRENGTH_AMP;
        } else if (entity instanceof ZeninRantaEntity) {
            targetMaxHealth = ZENIN_RANTA_HP;
            targetArmor = -1;
            targetStrengthAmp = -1;
        } else if (entity instanceof ZeninChojuroEntity) {
            targetMaxHealth = ZENIN_CHOJURO_HP;
            targetArmor = -1;
            targetStrengthAmp = -1;
        } else if (entity instanceof ItadoriYujiShibuyaEntity) {
            targetMaxHealth = ITADORI_SHIBUYA_HP;
            targetArmor = -1;
            targetStrengthAmp = ITADORI_SHIBUYA_STRENGTH_AMP;
        } else if (entity instanceof FushiguroMegumiShibuyaEntity) {
            targetMaxHealth = FUSHIGURO_MEGUMI_SHIBUYA_HP;
            targetArmor = FUSHIGURO_MEGUMI_SHIBUYA_ARMOR;
            targetStrengthAmp = FUSHIGURO_MEGUMI_SHIBUYA_STRENGTH_AMP;
        } else if (entity instanceof YoshinobuGakuganjiEntity) {
            targetMaxHealth = -1;
            targetArmor = -1;
            targetStrengthAmp = GAKUGANJI_STRENGTH_AMP;
        } else if (entity instanceof ReggieStarEntity) {
            targetMaxHealth = REGGIE_STAR_HP;
            targetArmor = REGGIE_STAR_ARMOR;
            targetStrengthAmp = REGGIE_STAR_STRENGTH_AMP;
        } else if (entity instanceof HazenokiEntity) {
            targetMaxHealth = HAZENOKI_HP;
            targetArmor = -1;
            targetStrengthAmp = HAZENOKI_STRENGTH_AMP;
        } else if (entity instanceof HigurumaHiromiEntity) {
            targetMaxHealth = HIGURUMA_HIROMI_HP;
            targetArmor = HIGURUMA_HIROMI_ARMOR;
            targetStrengthAmp = HIGURUMA_HIROMI_STRENGTH_AMP;
        } else {
            return;
        }

        AttributeInstance healthAttr = entity.m_21051_(Attributes.f_22276_);
        // The health base and the preset recorded for protectMaxHealth are written together; a
        // negative value skips both.
        if (healthAttr != null && targetMaxHealth >= 0) {
            healthAttr.m_22100_(targetMaxHealth);
            entity.getPersistentData().m_128347_(SPEC_MAX_HEALTH_KEY, targetMaxHealth);
        }

        AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);
        if (armorAttr != null && targetArmor >= 0) {
            armorAttr.m_22100_(targetArmor);
        }

        // Sukuna Fushiguro types and the Wind Witch also get a fixed armor toughness.
        if (entity instanceof SukunaFushiguroEntity) {
            AttributeInstance toughness = entity.m_21051_(Attributes.f_22285_);
            if (toughness != null) toughness.m_22100_(SUKUNA_FUSHIGURO_ARMOR_TOUGHNESS);
        }
        if (entity instanceof WindWitchNishimiyaEntity) {
            AttributeInstance toughness = entity.m_21051_(Attributes.f_22285_);
            if (toughness != null) toughness.m_22100_(WIND_WITCH_ARMOR_TOUGHNESS);
        }

        // Strength is added as an endless, hidden effect; a negative amplifier skips it.
        if (targetStrengthAmp >= 0) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, targetStrengthAmp, false, false));
        }

        // Hypothetical-series entities get a follow range of 200 when flagged as extended-aggro
        // bosses, and 30 otherwise.
        if (JujutsuEntityCompat.isHypotheticalSeries(entity)) {
            AttributeInstance followAttr = entity.m_21051_(Attributes.f_22277_);
            if (followAttr != null) {
                followAttr.m_22100_(JujutsuEntityCompat.isExtendedAggroBoss(entity) ? 200D : 30D);
            }
        }

        // Health is filled to the new maximum last, after every base has changed.
        entity.m_21153_(entity.m_21233_());
    }
}
