// Stand-in for the base mod's net.mcreator.jujutsucraft.JujutsuBarrierBase: only the members this mod calls.
package net.mcreator.jujutsucraft;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The base mod's barrier block base class (the mod's domain block extends it). */
public class JujutsuBarrierBase extends Block {
    public JujutsuBarrierBase(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
