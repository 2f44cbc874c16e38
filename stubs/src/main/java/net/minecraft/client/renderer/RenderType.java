// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderType: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A named render type, with the texture it was made for (null for block layers). */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid", null);
    private static final RenderType CUTOUT = new RenderType("cutout", null);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", null);

    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public ResourceLocation getTexture() {
        return texture;
    }

    /** solid */
    public static RenderType m_110451_() {
        return SOLID;
    }

    /** cutout */
    public static RenderType m_110463_() {
        return CUTOUT;
    }

    /** translucent */
    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    /** entityCutoutNoCull(texture) */
    public static RenderType m_110452_(ResourceLocation texture) {
        // Each call makes a new object with no equals, so two calls never compare equal; the game
        // keeps one per texture.
        return new RenderType("entity_cutout_no_cull", texture);
    }

    /** entityTranslucent(texture) */
    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    /** entityTranslucentEmissive(texture) */
    public static RenderType m_234338_(ResourceLocation texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }

    @Override
    public String toString() {
        return "RenderType[" + name + (texture == null ? "" : ":" + texture) + "]";
    }
}
