// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the mod reads, registered in BuiltInRegistries.BLOCK under their vanilla ids. */
public final class Blocks {
    private Blocks() {}

    private static <B extends Block> B register(String id, B block) { return BuiltInRegistries.BLOCK.register(new ResourceLocation(id), block); }
    private static Properties solid(float strength, SoundType sound) { return Properties.m_284310_().m_60913_(strength, strength).m_60918_(sound); }
    private static Properties plant() { return Properties.m_284310_().m_60910_().m_60966_().m_280170_().m_60918_(SoundType.GRASS); }
    /**
     * These leaves keep the default suffocating predicate, which answers true; Minecraft's leaves
     * set it to never.
     */
    private static Properties leaves() { return Properties.m_284310_().m_60978_(0.2F).m_60977_().m_60955_().m_60918_(SoundType.GRASS); }

    public static final Block f_50016_ = register("air", new AirBlock(Properties.m_284310_().m_280170_().m_60910_().m_222994_()));
    public static final Block AIR = f_50016_;
    public static final Block f_50069_ = register("stone", new Block(solid(1.5F, SoundType.STONE).m_60913_(1.5F, 6.0F).m_60999_()));
    public static final Block f_50440_ = register("grass_block", new Block(solid(0.6F, SoundType.GRASS).m_60977_()));
    public static final Block f_50752_ = register("bedrock", new Block(solid(-1.0F, SoundType.STONE).m_60913_(-1.0F, 3600000.0F).m_222994_()));
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.WATER, Properties.m_284310_().m_280170_().m_60910_().m_60978_(100.0F).m_222994_()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.LAVA, Properties.m_284310_().m_280170_().m_60910_().m_60978_(100.0F).m_60953_(s -> 15).m_222994_()));
    /**
     * Logs are plain blocks here, without the axis property that Minecraft's log blocks carry.
     */
    public static final Block f_49999_ = register("oak_log", new Block(solid(2.0F, SoundType.WOOD)));
    public static final Block f_50001_ = register("birch_log", new Block(solid(2.0F, SoundType.WOOD)));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(leaves()));
    public static final Block f_50052_ = register("birch_leaves", new LeavesBlock(leaves()));
    public static final Block f_50058_ = register("glass", new Block(solid(0.3F, SoundType.GLASS).m_60955_()));
    public static final Block f_50060_ = register("lapis_block", new Block(solid(3.0F, SoundType.STONE).m_60999_()));
    public static final Block f_50034_ = register("grass", new BushBlock(plant()));
    public static final Block f_50035_ = register("fern", new BushBlock(plant()));
    public static final Block f_50036_ = register("dead_bush", new BushBlock(plant()));
    /**
     * Seagrass, tall seagrass, kelp and kelp plant report an empty fluid state here, as Block's
     * does; in Minecraft they always report water.
     */
    public static final Block f_50037_ = register("seagrass", new BushBlock(plant()));
    public static final Block f_50038_ = register("tall_seagrass", new BushBlock(plant()));
    public static final Block f_50111_ = register("dandelion", new BushBlock(plant().m_280170_()));
    public static final Block f_50134_ = register("netherrack", new Block(solid(0.4F, SoundType.STONE).m_60999_()));
    public static final Block f_50268_ = register("emerald_block", new Block(solid(5.0F, SoundType.STONE).m_60913_(5.0F, 6.0F).m_60999_()));
    public static final Block f_50330_ = register("redstone_block", new Block(solid(5.0F, SoundType.STONE).m_60913_(5.0F, 6.0F).m_60999_()));
    public static final Block f_50354_ = register("packed_ice", new Block(solid(0.5F, SoundType.GLASS)));
    /**
     * Tall grass and large fern are single-block bushes here, with no lower/upper half property.
     */
    public static final Block f_50359_ = register("tall_grass", new BushBlock(plant()));
    public static final Block f_50360_ = register("large_fern", new BushBlock(plant()));
    public static final Block f_50375_ = register("barrier", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.8F).m_222994_().m_60955_()));
    public static final Block f_50377_ = register("prismarine", new Block(solid(1.5F, SoundType.STONE).m_60913_(1.5F, 6.0F).m_60999_()));
    /**
     * A plain block, so it does not hurt entities standing on it as Minecraft's magma block does.
     */
    public static final Block f_50450_ = register("magma_block", new Block(solid(0.5F, SoundType.STONE).m_60999_().m_60953_(s -> 3)));
    public static final Block f_50575_ = register("kelp", new BushBlock(plant()));
    public static final Block f_50576_ = register("kelp_plant", new BushBlock(plant()));

    static {
        // The vanilla block tags (data/minecraft/tags/blocks/*.json) for the blocks held here.
        BuiltInRegistries.BLOCK.bindTag(BlockTags.f_13106_, f_49999_, f_50001_);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.f_13037_, f_50111_);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.f_13041_, f_50111_);
    }
}
