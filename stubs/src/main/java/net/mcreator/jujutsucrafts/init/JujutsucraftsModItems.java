// Stand-in for the base mod's net.mcreator.jujutsucrafts.init.JujutsucraftsModItems: only the members this mod calls.
package net.mcreator.jujutsucrafts.init;

import net.mcreator.jujutsucrafts.JujutsucraftsMod;
import net.mcreator.jujutsucrafts.item.*;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftsModItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, JujutsucraftsMod.MODID);

    public static final RegistryObject<Item> CAPE_SUKUNA_CHESTPLATE = REGISTRY.register("cape_sukuna_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_DABURA_CHESTPLATE = REGISTRY.register("clothes_dabura_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_DABURA_HELMET = REGISTRY.register("clothes_dabura_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_DABURA_LEGGINGS = REGISTRY.register("clothes_dabura_leggings", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> COMPLETE_INSPOTE_SPEAR_OF_HEAVEN = REGISTRY.register("complete_inspote_spear_of_heaven", () -> new CompleteInspoteSpearOfHeavenItem());
    public static final RegistryObject<Item> GODS_CLOUD_SWORD = REGISTRY.register("gods_cloud_sword", () -> new GodsCloudSwordItem());
    public static final RegistryObject<Item> HEAVEN_POINT_BLADE_EXTENDED = REGISTRY.register("heaven_point_blade_extended", () -> new HeavenPointBladeExtendedItem());
    public static final RegistryObject<Item> KIMONO_URAUME_CHESTPLATE = REGISTRY.register("kimono_uraume_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> PRISON_REALM = REGISTRY.register("prison_realm", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> VIBRA_SLAP = REGISTRY.register("vibra_slap", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WINGKING_CHOSO_CHESTPLATE = REGISTRY.register("wingking_choso_chestplate", () -> new Item(new Item.Properties()));
}
