// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelPart: only the members this mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import org.joml.Quaternionf;

/** A model part: pose (offset and rotation) and children; no cubes. */
public class ModelPart {
    /** x, y, z */
    public float f_104200_, f_104201_, f_104202_;
    /** xRot, yRot, zRot */
    public float f_104203_, f_104204_, f_104205_;
    private final Map<String, ModelPart> children = new LinkedHashMap<>();

    public ModelPart() {
    }

    /** getChild(name): the stand-in's layers carry no geometry, so a missing child is made empty on first lookup. */
    public ModelPart m_171324_(String name) {
        // The game throws NoSuchElementException for an unknown child instead.
        return children.computeIfAbsent(name, n -> new ModelPart());
    }

    /** translateAndRotate(poseStack) */
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
    }
}
