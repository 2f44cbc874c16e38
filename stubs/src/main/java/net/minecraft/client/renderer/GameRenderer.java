// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** Keeps the current post effect; shaders are named objects only. */
public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR_TEX = new ShaderInstance("position_color_tex");
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle");

    private PostChain postEffect;

    /** currentEffect */
    public PostChain m_109149_() {
        return postEffect;
    }

    /** loadEffect(location) */
    public void m_109128_(ResourceLocation location) {
        if (postEffect != null) postEffect.close();
        postEffect = new PostChain(location.toString());
    }

    /** shutdownEffect */
    public void m_109086_() {
        if (postEffect != null) postEffect.close();
        postEffect = null;
    }

    /** getPositionColorTexShader */
    public static ShaderInstance m_172814_() {
        return POSITION_COLOR_TEX;
    }

    /** getParticleShader */
    public static ShaderInstance m_172829_() {
        return PARTICLE;
    }
}
