// Stand-in for the base mod's net.mcreator.jujutsucraft.item.InvertedSpearOfHeavenItem: only the members this mod calls.
package net.mcreator.jujutsucraft.item;

import net.minecraft.world.item.Item;

public class InvertedSpearOfHeavenItem extends Item {
    public InvertedSpearOfHeavenItem() {
        super(new Item.Properties());
    }
}
