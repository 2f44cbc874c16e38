// Stand-in for Forge 1.20.1's net.minecraftforge.common.ForgeSpawnEggItem: only the members this mod calls.
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

/** A spawn egg whose entity type is looked up when needed (so it can be registered before the type exists). */
public class ForgeSpawnEggItem extends Item {

    /**
     * Ignores type and colors, unlike Forge.
     */
    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor,
            int highlightColor, Item.Properties props) {
        super(props);
    }

}
