// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap: only the members this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.m_60795_()),
        WORLD_SURFACE(s -> !s.m_60795_()),
        OCEAN_FLOOR_WG(BlockState::m_280296_),
        OCEAN_FLOOR(BlockState::m_280296_),
        MOTION_BLOCKING(s -> s.m_280296_() || !s.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.m_280296_() || !s.m_60819_().m_76178_()) && !(s.m_60734_() instanceof net.minecraft.world.level.block.LeavesBlock));

        private final Predicate<BlockState> opaque;
        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }
        /** isOpaque: whether a state counts for this heightmap */
        public Predicate<BlockState> m_64299_() { return opaque; }
    }
}
