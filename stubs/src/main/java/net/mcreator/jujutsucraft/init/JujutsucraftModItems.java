// Stand-in for the base mod's net.mcreator.jujutsucraft.init.JujutsucraftModItems: only the members this mod calls.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.item.*;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, JujutsucraftMod.MODID);

    public static final RegistryObject<Item> BLACK_ROPE = REGISTRY.register("black_rope", () -> new BlackRopeItem());
    public static final RegistryObject<Item> BLINDFOLD_BANDAGE_HELMET = REGISTRY.register("blindfold_bandage_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_ANGEL_HELMET = REGISTRY.register("clothes_angel_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_DECISIVE_BATTLE_CHESTPLATE = REGISTRY.register("clothes_decisive_battle_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_DECISIVE_BATTLE_HELMET = REGISTRY.register("clothes_decisive_battle_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_DECISIVE_BATTLE_LEGGINGS = REGISTRY.register("clothes_decisive_battle_leggings", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_SUKUNA_FUSHIGURO_CHESTPLATE = REGISTRY.register("clothes_sukuna_fushiguro_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_ZENIN_2_CHESTPLATE = REGISTRY.register("clothes_zenin_2_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_ZENIN_2_LEGGINGS = REGISTRY.register("clothes_zenin_2_leggings", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_ZENIN_BOOTS = REGISTRY.register("clothes_zenin_boots", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_ZENIN_LEGGINGS = REGISTRY.register("clothes_zenin_leggings", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_ZENIN_NAOBITO_CHESTPLATE = REGISTRY.register("clothes_zenin_naobito_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CURSED_SPIRIT_ARMOURY_CHESTPLATE = REGISTRY.register("cursed_spirit_armoury_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CURSED_SPIRIT_BALL = REGISTRY.register("cursed_spirit_ball", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> EXECUTIONERS_SWORD = REGISTRY.register("executioners_sword", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> FESTER_LIFE_BLADE = REGISTRY.register("fester_life_blade", () -> new FesterLifeBladeItem());
    public static final RegistryObject<Item> HANAMI_HAND = REGISTRY.register("hanami_hand", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> INSECT_ARMOR_CHESTPLATE = REGISTRY.register("insect_armor_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> INSECT_ARMOR_HELMET = REGISTRY.register("insect_armor_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> INSECT_ARMOR_LEGGINGS = REGISTRY.register("insect_armor_leggings", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> INVERTED_SPEAR_OF_HEAVEN = REGISTRY.register("inverted_spear_of_heaven", () -> new InvertedSpearOfHeavenItem());
    public static final RegistryObject<Item> ITADORI_ARM = REGISTRY.register("itadori_arm", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ITEM_MASTER_REVERSE_CURSED_TECHNIQUE = REGISTRY.register("item_master_reverse_cursed_technique", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LOUDSPEAKER = REGISTRY.register("loudspeaker", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MAHORAGA_BODY_HELMET = REGISTRY.register("mahoraga_body_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MAHORAGA_WHEEL_HELMET = REGISTRY.register("mahoraga_wheel_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> RECOMMENDATION_2 = REGISTRY.register("recommendation_2", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SPLIT_SOUL_KATANA = REGISTRY.register("split_soul_katana", () -> new SplitSoulKatanaItem());
    public static final RegistryObject<Item> SUKUNA_BODY_CHESTPLATE = REGISTRY.register("sukuna_body_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SUKUNA_FINGER = REGISTRY.register("sukuna_finger", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SUPREME_MARTIAL_SOLUTION = REGISTRY.register("supreme_martial_solution", () -> new SupremeMartialSolutionItem());
    public static final RegistryObject<Item> UNIFORM_GOJO_CHESTPLATE = REGISTRY.register("uniform_gojo_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> UNIFORM_GOJO_LEGGINGS = REGISTRY.register("uniform_gojo_leggings", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> UNIFORM_NORMAL_BOOTS = REGISTRY.register("uniform_normal_boots", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> UNIFORM_NORMAL_CHESTPLATE = REGISTRY.register("uniform_normal_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> UNIFORM_NORMAL_LEGGINGS = REGISTRY.register("uniform_normal_leggings", () -> new Item(new Item.Properties()));
}
