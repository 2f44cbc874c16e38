/*
 * Static helpers that rewrite terrain one block column at a time on a server level. findGround
 * finds a column's ground by skipping air and leaves; replaceFoliage rewrites leaves above that
 * ground, and replaceColumnExtras rewrites water, lava or plants over a span. Both replacers skip
 * blocks isProtected rejects. A block is protected by the barrier tag, its registry path or its
 * display name; the name result is cached per block.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 地形塑形公用工具：按列替换方块。
 */
public final class TerrainSculptHelper {

    private TerrainSculptHelper() {}

    /** JJK 的结界方块标签 */
    public static final TagKey<Block> BARRIER_TAG =
            TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("jujutsucraft", "barrier"));

    /**
     * Limits how far above ground replaceFoliage scans.
     */
    private static final int MAX_FOLIAGE_HEIGHT = 48;
    // 按方块名称判断是否为领域方块的缓存
    private static final Map<Block, Boolean> NAME_DOMAIN_CACHE = new ConcurrentHashMap<>();

    /** 不可替换的方块：结界标签，或 ID / 名称含“领域”或 domain 的方块。空气不受保护。*/
    public static boolean isProtected(BlockState state) {
        // Air returns false before any tag or name lookup.
        if (state.m_60795_()) return false;
        if (state.m_204336_(BARRIER_TAG)) return true;
        Block block = state.m_60734_();
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
        // Only the registry path is checked (not the namespace), lower-cased, so any path
        // containing "domain" is protected.
        if (key != null && key.m_135815_().toLowerCase(Locale.ROOT).contains("domain")) return true;
        return NAME_DOMAIN_CACHE.computeIfAbsent(block, b -> {
            String name = b.m_49954_().getString();
            return name.contains("领域") || name.toLowerCase(Locale.ROOT).contains("domain");
        });
    }

    /** 带树叶标签或属于树叶方块 */
    public static boolean isFoliage(BlockState state) {
        return state.m_204336_(BlockTags.f_13106_) || state.m_60734_() instanceof LeavesBlock;
    }

    public static boolean isWater(BlockState state) {
        return state.m_60713_(Blocks.f_49990_)
                || state.m_60713_(Blocks.f_50575_) || state.m_60713_(Blocks.f_50576_)
                || state.m_60713_(Blocks.f_50037_) || state.m_60713_(Blocks.f_50038_);
    }

    public static boolean isLava(BlockState state) {
        return state.m_60713_(Blocks.f_49991_);
    }

    public static boolean isPlant(BlockState state) {
        return state.m_204336_(BlockTags.f_13041_) || state.m_204336_(BlockTags.f_13037_) || state.m_204336_(BlockTags.f_13040_)
                || state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_) || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50360_) || state.m_60713_(Blocks.f_50036_);
    }

    /**
     * 从 fromY（含）向下到 toY（含，不低于世界底部），把选中的水 / 岩浆 / 植物替换为 replacement；受保护方块跳过。
     */
    public static void replaceColumnExtras(ServerLevel level, int wx, int wz, int fromY, int toY,
                                           Block replacement, boolean water, boolean lava, boolean plants) {
        int minY = level.m_141937_();
        // Inclusive on both ends, clamped to the world floor; a fromY below that bound runs no
        // iterations.
        for (int y = fromY; y >= Math.max(toY, minY); y--) {
            BlockPos p = new BlockPos(wx, y, wz);
            BlockState state = level.m_8055_(p);
            if (isProtected(state)) continue;
            boolean match = (water && isWater(state)) || (lava && isLava(state)) || (plants && isPlant(state));
            // Flag 3 updates neighbours and sends the change to clients.
            if (match) level.m_7731_(p, replacement.m_49966_(), 3);
        }
    }

    /**
     * 从 startY 向下跳过空气和树叶，返回第一个其他方块的高度；找不到时返回世界底部高度。
     */
    public static int findGround(ServerLevel level, int wx, int wz, int startY) {
        int minY = level.m_141937_();
        // Clamped to one below the build height so reads stay inside the world.
        int y = Math.min(startY, level.m_151558_() - 1);
        // The floor itself is never tested, so a column of only air and leaves returns minY.
        for (; y > minY; y--) {
            BlockState state = level.m_8055_(new BlockPos(wx, y, wz));
            if (!state.m_60795_() && !isFoliage(state)) break;
        }
        return y;
    }

    /** 把地面以上最多 MAX_FOLIAGE_HEIGHT 格内的树叶替换为 replacement */
    public static void replaceFoliage(ServerLevel level, int wx, int wz, int groundY, Block replacement) {
        // For example, groundY 64 scans 65 through 112, unless the build height cuts it shorter.
        int maxY = Math.min(groundY + MAX_FOLIAGE_HEIGHT, level.m_151558_() - 1);
        for (int y = groundY + 1; y <= maxY; y++) {
            BlockPos p = new BlockPos(wx, y, wz);
            BlockState state = level.m_8055_(p);
            if (isProtected(state)) continue;
            // Only leaves are replaced; logs and other blocks in the span stay.
            if (isFoliage(state)) level.m_7731_(p, replacement.m_49966_(), 3);
        }
    }
}
