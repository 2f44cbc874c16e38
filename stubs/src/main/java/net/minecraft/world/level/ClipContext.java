// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ClipContext: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }

    public Vec3 m_45702_() { return to; }
    public Vec3 m_45693_() { return from; }
    /** Host method: whether the ray stops at this block state. */
    public boolean blockStops(BlockState state) { return block.stops(state); }
    /** Host method: whether the ray stops at this fluid. */
    public boolean fluidStops(FluidState state) { return fluid.stops(state); }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING;
        boolean stops(BlockState s) {
            if (s.m_60795_()) return false;
            // Here a stopping state blocks its whole cell; the game tests the state's collision,
            // outline or visual shape, and FALLDAMAGE_RESETTING stops only at
            // fall-damage-resetting blocks.
            return this == COLLIDER ? s.m_60734_().properties().hasCollision : true;
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;
        boolean stops(FluidState f) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> f.m_76170_();
                case ANY -> !f.m_76178_();
                case WATER -> f.m_205070_(net.minecraft.tags.FluidTags.f_13131_);
            };
        }
    }
}
