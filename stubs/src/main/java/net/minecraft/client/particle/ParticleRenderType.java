// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleRenderType: only the members this mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.renderer.texture.TextureManager;

/**
 * Here begin and end do nothing; the game's sheet types set up and draw the particle quads.
 */
public interface ParticleRenderType {
    /** PARTICLE_SHEET_OPAQUE */
    ParticleRenderType f_107430_ = new ParticleRenderType() {
        @Override
        public String toString() {
            return "PARTICLE_SHEET_OPAQUE";
        }
    };
    /** PARTICLE_SHEET_TRANSLUCENT */
    ParticleRenderType f_107431_ = new ParticleRenderType() {
        @Override
        public String toString() {
            return "PARTICLE_SHEET_TRANSLUCENT";
        }
    };

    /** begin(builder, textureManager) */
    default void m_6505_(BufferBuilder builder, TextureManager textureManager) {
    }

    /** end(tesselator) */
    default void m_6294_(Tesselator tesselator) {
    }
}
