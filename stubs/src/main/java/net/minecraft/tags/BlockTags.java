// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}
    // The SRG fields are read by the mod as "foliage" (f_13106_) and "plant" tags (the others).
    public static final TagKey<Block> f_13106_ = m_203846_("leaves");
    public static final TagKey<Block> LEAVES = f_13106_;
    public static final TagKey<Block> f_13041_ = m_203846_("flowers");
    public static final TagKey<Block> FLOWERS = f_13041_;
    public static final TagKey<Block> f_13037_ = m_203846_("small_flowers");
    public static final TagKey<Block> SMALL_FLOWERS = f_13037_;
    public static final TagKey<Block> f_13040_ = m_203846_("tall_flowers");
    public static final TagKey<Block> TALL_FLOWERS = f_13040_;

    private static TagKey<Block> m_203846_(String name) { return TagKey.m_203882_(Registries.BLOCK, new ResourceLocation(name)); }
    /** Forge's BlockTags.create */
    public static TagKey<Block> create(ResourceLocation id) { return TagKey.m_203882_(Registries.BLOCK, id); }
}
