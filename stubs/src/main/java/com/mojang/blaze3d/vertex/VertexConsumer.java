// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexConsumer: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Vertex sink; drawing does nothing here, every call returns this consumer. */
public interface VertexConsumer {
    /** vertex(Matrix4f, x, y, z) */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    /** color(r, g, b, a) */
    default VertexConsumer m_85950_(float r, float g, float b, float a) {
        return this;
    }

    /** uv(u, v) */
    default VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    /** overlayCoords(packed) */
    default VertexConsumer m_86008_(int overlay) {
        return this;
    }

    /** uv2(packedLight) */
    default VertexConsumer m_85969_(int light) {
        return this;
    }

    /** normal(x, y, z) */
    default VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    /** endVertex */
    default void m_5752_() {
    }
}
