// Stand-in for the base mod's net.mcreator.jujutsucraft.item.SplitSoulKatanaItem: only the members this mod calls.
package net.mcreator.jujutsucraft.item;

import net.minecraft.world.item.Item;

public class SplitSoulKatanaItem extends Item {
    public SplitSoulKatanaItem() {
        super(new Item.Properties());
    }
}
