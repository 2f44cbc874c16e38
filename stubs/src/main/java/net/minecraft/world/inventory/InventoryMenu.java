// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.InventoryMenu: only the members this mod calls (texture ids).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

/**
 * Only texture ids here; the game's InventoryMenu is a full player menu.
 */
public class InventoryMenu {
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation f_39693_ = new ResourceLocation("item/empty_armor_slot_helmet");
    public static final ResourceLocation f_39694_ = new ResourceLocation("item/empty_armor_slot_chestplate");
    public static final ResourceLocation f_39695_ = new ResourceLocation("item/empty_armor_slot_leggings");
    public static final ResourceLocation f_39696_ = new ResourceLocation("item/empty_armor_slot_boots");
    public static final ResourceLocation f_39697_ = new ResourceLocation("item/empty_armor_slot_shield");
}
