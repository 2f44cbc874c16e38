// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelAccessor: only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** What a level answers through its accessor interfaces (EntityGetter, LevelReader, LevelWriter, ...). Level implements it. */
public interface LevelAccessor extends BlockAndTintGetter {
    boolean m_5776_();
    default boolean isClientSide() { return m_5776_(); }
    MinecraftServer m_7654_();
    default MinecraftServer getServer() { return m_7654_(); }
    RandomSource m_213780_();
    long m_46467_();
    default long getGameTime() { return m_46467_(); }
    long m_46468_();
    Difficulty m_46791_();

    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) { return m_6443_(type, box, filter); }
    /**
     * Passes a filter that accepts every entity; Minecraft's two-argument getEntitiesOfClass
     * filters with EntitySelector.NO_SPECTATORS, so spectator players are left out there but not
     * here.
     */
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return m_45976_(type, box); }
    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter);
    List<? extends Player> m_6907_();
    default List<? extends Player> players() { return m_6907_(); }
    /** getPlayerByUUID */
    default Player m_46003_(java.util.UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    boolean m_7731_(BlockPos pos, BlockState state, int flags);
    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return m_7731_(pos, state, flags); }
    boolean m_7471_(BlockPos pos, boolean moving);
    boolean m_46961_(BlockPos pos, boolean drop);
    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    int m_6924_(Heightmap.Types type, int x, int z);
    int m_141937_();
    default int getMinBuildHeight() { return m_141937_(); }
    int m_151558_();
    default int getMaxBuildHeight() { return m_151558_(); }
    /** getCurrentDifficultyAt */
    default net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) { return new net.minecraft.world.DifficultyInstance(m_46791_(), m_46468_(), 0L, 1.0F); }
    /**
     * Always true here; Minecraft's hasChunkAt answers whether the chunk holding pos is loaded, so
     * positions in unloaded chunks give false there.
     */
    default boolean m_46749_(BlockPos pos) { return true; }
    default boolean hasChunkAt(BlockPos pos) { return m_46749_(pos); }
}
