// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape as a list of boxes in block-local coordinates. */
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes)); }

    public boolean m_83281_() { return boxes.isEmpty(); }
    public boolean isEmpty() { return m_83281_(); }
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.m_82367_(o);
        return b;
    }
    public double m_83297_(net.minecraft.core.Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : axis.m_6150_(m_83215_().maxX, m_83215_().maxY, m_83215_().maxZ); }
}
