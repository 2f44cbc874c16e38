// Stand-in for the base mod's net.mcreator.jujutsucrafts.item.HeavenPointBladeExtendedItem: only the members this mod calls.
package net.mcreator.jujutsucrafts.item;

import net.minecraft.world.item.Item;

public class HeavenPointBladeExtendedItem extends Item {
    public HeavenPointBladeExtendedItem() {
        super(new Item.Properties());
    }
}
