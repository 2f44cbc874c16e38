// Stand-in for the base mod's net.mcreator.jujutsucraft.init.JujutsucraftModBlocks: only the entries this mod looks up.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public class JujutsucraftModBlocks {
    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS, JujutsucraftMod.MODID);

    static {
        // Blocks the mod looks up by id only.
        REGISTRY.register("domain_hole", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    }
}
