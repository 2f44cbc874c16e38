// Stand-in for the base mod's net.mcreator.jujutsucraft.item.HitenItem: only the members this mod calls.
package net.mcreator.jujutsucraft.item;

import net.minecraft.world.item.Item;

public class HitenItem extends Item {
    public HitenItem() {
        super(new Item.Properties());
    }
}
