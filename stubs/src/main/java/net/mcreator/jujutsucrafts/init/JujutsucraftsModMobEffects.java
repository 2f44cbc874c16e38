// Stand-in for the base mod's net.mcreator.jujutsucrafts.init.JujutsucraftsModMobEffects: only the members this mod calls.
package net.mcreator.jujutsucrafts.init;

import net.mcreator.jujutsucrafts.JujutsucraftsMod;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftsModMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, JujutsucraftsMod.MODID);

    public static final RegistryObject<MobEffect> HEART_CATCH = REGISTRY.register("heart_catch", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> HOLLOW_WICKER_BASKET = REGISTRY.register("hollow_wicker_basket", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> LUCK = REGISTRY.register("luck", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> MOON_ARMOR = REGISTRY.register("moon_armor", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> RIKAFICATION = REGISTRY.register("rikafication", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> SOLO_FORBIDDEN_AREA = REGISTRY.register("solo_forbidden_area", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));

    static {
        // Effects the mod looks up by id only.
        REGISTRY.register("effect_black_flash", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    }
}
