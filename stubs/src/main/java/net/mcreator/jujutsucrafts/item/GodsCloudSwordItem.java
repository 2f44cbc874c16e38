// Stand-in for the base mod's net.mcreator.jujutsucrafts.item.GodsCloudSwordItem: only the members this mod calls.
package net.mcreator.jujutsucrafts.item;

import net.minecraft.world.item.Item;

public class GodsCloudSwordItem extends Item {
    public GodsCloudSwordItem() {
        super(new Item.Properties());
    }
}
