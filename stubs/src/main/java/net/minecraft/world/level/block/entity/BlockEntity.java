// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos f_58858_;
    protected Level f_58857_;
    private BlockState blockState;
    protected boolean f_58859_;
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() { return type; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return blockState; }
    /** setBlockState */
    public void m_155250_(BlockState state) { this.blockState = state; }
    public void m_142339_(Level level) { this.f_58857_ = level; }
    /** setChanged */
    public void m_6596_() { changed = true; }
    public boolean m_58901_() { return f_58859_; }
    public void m_7651_() { f_58859_ = true; }

    /** load */
    public void m_142466_(CompoundTag tag) {}
    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {}
}
