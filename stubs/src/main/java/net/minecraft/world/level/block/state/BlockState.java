// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One canonical state of a block: the block and a value for each of its properties. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_() { return owner; }
    public boolean m_60713_(Block block) { return owner == block; }
    public boolean m_204336_(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isInTag(tag, owner); }
    public boolean m_60795_() { return owner instanceof AirBlock; }
    public boolean isAir() { return m_60795_(); }
    /** canBeReplaced */
    public boolean m_247087_() { return owner.properties().replaceable || m_60795_(); }
    /** isSolid */
    public boolean m_280296_() { return owner.properties().hasCollision && !owner.properties().replaceable && !m_60795_() && m_60819_().m_76178_(); }
    /** blocksMotion */
    public boolean m_280555_() { return m_280296_(); }
    public boolean m_60815_() { return owner.properties().canOcclude; }
    public float m_60800_(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return m_60800_(level, pos); }
    public FluidState m_60819_() { return owner.m_5888_(this); }
    public SoundType m_60827_() { return owner.m_49962_(this); }
    /**
     * Every state with collision gets a full cube here and every other state an empty shape,
     * unlike the game, where the block supplies its own collision shape (a slab gets half a cube,
     * for instance).
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return owner.properties().hasCollision && !m_60795_() ? Shapes.m_83144_() : Shapes.m_83040_(); }

    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.m_61709_().cast(v);
    }
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (!p.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, value);
        return owner.m_49965_().state(m);
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder(owner.toString());
        if (!values.isEmpty()) {
            b.append('[');
            int i = 0;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) b.append(i++ > 0 ? "," : "").append(e.getKey().m_61708_()).append('=').append(e.getValue());
            b.append(']');
        }
        return b.toString();
    }
}
