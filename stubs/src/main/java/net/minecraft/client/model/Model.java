// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.Model: only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Base of models; drawing does nothing. */
public class Model {
    /** renderToBuffer(poseStack, buffer, light, overlay, r, g, b, a) */
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red,
            float green, float blue, float alpha) {
    }
}
