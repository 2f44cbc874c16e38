// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferBuilder: only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** Keeps whether it is building and with which mode/format; vertices are dropped (drawing does nothing). */
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;

    /** begin(mode, format) */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.building = true;
        this.mode = mode;
        this.format = format;
    }

    /** building */
    public boolean m_85732_() {
        return building;
    }

    void end() {
        building = false;
    }
}
