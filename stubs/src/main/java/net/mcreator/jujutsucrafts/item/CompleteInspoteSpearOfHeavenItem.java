// Stand-in for the base mod's net.mcreator.jujutsucrafts.item.CompleteInspoteSpearOfHeavenItem: only the members this mod calls.
package net.mcreator.jujutsucrafts.item;

import net.minecraft.world.item.Item;

public class CompleteInspoteSpearOfHeavenItem extends Item {
    public CompleteInspoteSpearOfHeavenItem() {
        super(new Item.Properties());
    }
}
