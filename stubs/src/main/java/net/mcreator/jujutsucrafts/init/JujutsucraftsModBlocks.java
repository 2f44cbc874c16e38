// Stand-in for the base mod's net.mcreator.jujutsucrafts.init.JujutsucraftsModBlocks: only the members this mod calls.
package net.mcreator.jujutsucrafts.init;

import net.mcreator.jujutsucrafts.JujutsucraftsMod;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftsModBlocks {
    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS, JujutsucraftsMod.MODID);

    public static final RegistryObject<Block> BLOCK_VEIL = REGISTRY.register("block_veil", () -> new Block(BlockBehaviour.Properties.m_284310_()));
}
