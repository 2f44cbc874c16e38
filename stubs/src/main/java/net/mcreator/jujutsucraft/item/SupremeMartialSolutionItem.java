// Stand-in for the base mod's net.mcreator.jujutsucraft.item.SupremeMartialSolutionItem: only the members this mod calls.
package net.mcreator.jujutsucraft.item;

import net.minecraft.world.item.Item;

public class SupremeMartialSolutionItem extends Item {
    public SupremeMartialSolutionItem() {
        super(new Item.Properties());
    }
}
