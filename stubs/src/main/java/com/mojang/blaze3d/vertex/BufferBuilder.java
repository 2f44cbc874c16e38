// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferBuilder: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Keeps whether it is building and with which mode/format, and the position of every vertex given to it (after its
 * matrix), so what a frame drew can be read back; nothing is drawn.
 */
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private final List<Vector3f> vertices = new ArrayList<>();

    /** vertex(Matrix4f, x, y, z): the position is kept, transformed by the matrix. */
    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        vertices.add(matrix.transformPosition(x, y, z, new Vector3f()));
        return this;
    }

    /** Host: every vertex position given so far, in order (a frame's are those added during it). */
    public List<Vector3f> vertices() {
        return Collections.unmodifiableList(vertices);
    }

    /** begin(mode, format) */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        // A begin while already building is accepted here; Minecraft throws instead.
        this.building = true;
        this.mode = mode;
        this.format = format;
    }

    void end() {
        building = false;
    }
}
