// Stand-in for the base mod's net.mcreator.jujutsucraft.item.GlassesMakiItem: only the members this mod calls.
package net.mcreator.jujutsucraft.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GlassesMakiItem extends Item {
    public GlassesMakiItem(Item.Properties properties) {
        super(properties);
    }

    /** The helmet piece (the mod subclasses it). */
    public static class Helmet extends GlassesMakiItem {
        public Helmet() {
            super(new Item.Properties());
        }

        /** Forge's armor texture hook; null means the default texture. */
        public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
            return null;
        }
    }
}
