// Stand-in for the base mod's net.mcreator.jujutsucraft.item.FesterLifeBladeItem: only the members this mod calls.
package net.mcreator.jujutsucraft.item;

import net.minecraft.world.item.Item;

public class FesterLifeBladeItem extends Item {
    public FesterLifeBladeItem() {
        super(new Item.Properties());
    }
}
