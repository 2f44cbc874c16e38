// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}
    /** LOGS (the mod reads it with LeavesBlock as "foliage") */
    public static final TagKey<Block> f_13106_ = m_203846_("logs");
    public static final TagKey<Block> f_13041_ = m_203846_("flowers");
    public static final TagKey<Block> f_13037_ = m_203846_("small_flowers");
    public static final TagKey<Block> f_13040_ = m_203846_("tall_flowers");

    private static TagKey<Block> m_203846_(String name) { return TagKey.m_203882_(Registries.BLOCK, new ResourceLocation(name)); }
    /** Forge's BlockTags.create */
    public static TagKey<Block> create(ResourceLocation id) { return TagKey.m_203882_(Registries.BLOCK, id); }
}
