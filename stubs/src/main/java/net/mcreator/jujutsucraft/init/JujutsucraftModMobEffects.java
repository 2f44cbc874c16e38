// Stand-in for the base mod's net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects: only the members this mod calls.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.potion.MythicalBeastAmberEffectMobEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, JujutsucraftMod.MODID);

    public static final RegistryObject<MobEffect> ATTACKING = REGISTRY.register("attacking", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> BRAIN_DAMAGE = REGISTRY.register("brain_damage", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> CANCEL_CURSED_TECHNIQUE = REGISTRY.register("cancel_cursed_technique", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COMEDIAN = REGISTRY.register("comedian", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COOLDOWN_TIME = REGISTRY.register("cooldown_time", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_BACK_STEP = REGISTRY.register("cooldown_time_back_step", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_COMBAT = REGISTRY.register("cooldown_time_combat", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_GUARD = REGISTRY.register("cooldown_time_guard", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_SIMPLE_DOMAIN = REGISTRY.register("cooldown_time_simple_domain", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> CURSED_TECHNIQUE = REGISTRY.register("cursed_technique", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> DEEP_CONCENTRATION = REGISTRY.register("deep_concentration", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> DOMAIN_AMPLIFICATION = REGISTRY.register("domain_amplification", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> DOMAIN_EXPANSION = REGISTRY.register("domain_expansion", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> DOUBLE_JUMP_EFFECT = REGISTRY.register("double_jump_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> FATIGUE = REGISTRY.register("fatigue", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> FLY_EFFECT = REGISTRY.register("fly_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> GUARD = REGISTRY.register("guard", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> INFINITY_EFFECT = REGISTRY.register("infinity_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> INSECT_ARMOR_TECHNIQUE = REGISTRY.register("insect_armor_technique", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT = REGISTRY.register("instant_spirit_bodyof_distorted_killing_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> MYTHICAL_BEAST_AMBER_EFFECT = REGISTRY.register("mythical_beast_amber_effect", MythicalBeastAmberEffectMobEffect::new);
    public static final RegistryObject<MobEffect> NEUTRALIZATION = REGISTRY.register("neutralization", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> PHYSICAL_GIFTED_EFFECT = REGISTRY.register("physical_gifted_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> REVERSE_CURSED_TECHNIQUE = REGISTRY.register("reverse_cursed_technique", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> SIMPLE_DOMAIN = REGISTRY.register("simple_domain", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> SIX_EYES = REGISTRY.register("six_eyes", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> STAR_RAGE = REGISTRY.register("star_rage", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> STUN = REGISTRY.register("stun", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> SUKUNA_EFFECT = REGISTRY.register("sukuna_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> UNSTABLE = REGISTRY.register("unstable", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> ZONE = REGISTRY.register("zone", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
}
