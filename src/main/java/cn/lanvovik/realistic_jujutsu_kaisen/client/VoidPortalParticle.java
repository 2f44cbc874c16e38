/*
 * Client particle that draws one quad covering a whole given texture, tinted by a mode chosen at
 * creation and faded out over the second half of its life. Each texture gets one shared render
 * type that binds it and sets blending and depth state before the batch, then restores that state
 * after. Providers come from the provider, invertedProvider and whiteProvider factories and hold a
 * texture and tint mode. For non-purple modes they skip about half the particles while the local
 * player is in first person with WORLD_BARRIER.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 整张纹理绘制的四边形粒子（client-only）。
 * 纹理由构造参数指定，通过 ParticleRenderType 绑定 shader 与纹理。
 */
@OnlyIn(Dist.CLIENT)
public class VoidPortalParticle extends SingleQuadParticle {

    /** 原版末地传送门贴图，{@code textures/entity/end_portal.png} */
    public static final ResourceLocation END_PORTAL = new ResourceLocation("textures/entity/end_portal.png");

    /** 按纹理缓存渲染类型；纹理固定后 RenderType 也固定，可安全复用。 */
    private static final Map<ResourceLocation, ParticleRenderType> RENDER_TYPES = new ConcurrentHashMap<>();

    // 默认紫色染色
    private static final float TINT_R = 0.85f, TINT_G = 0.72f, TINT_B = 1.0f;
    // 反色模式染色（#84D041）
    private static final float INV_R = 0x84 / 255f, INV_G = 0xD0 / 255f, INV_B = 0x41 / 255f;

    /** 染色模式：0 = 紫色，1 = #84D041，2 = 不染色/白色。 */
    public static final int TINT_PURPLE   = 0;
    /**
     * The constructor treats any value other than TINT_INVERTED or TINT_WHITE as purple.
     */
    public static final int TINT_INVERTED = 1;
    public static final int TINT_WHITE    = 2;

    private final ResourceLocation texture;

    public static ParticleRenderType renderType(ResourceLocation texture) {
        // computeIfAbsent builds the type at most once per texture and returns that same instance
        // afterwards, so all particles sharing a texture share one render type object.
        return RENDER_TYPES.computeIfAbsent(texture, tex -> new ParticleRenderType() {
            @Override
            public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
                // Depth writes are turned off so overlapping translucent quads do not cut each
                // other out; blending uses the default function.
                RenderSystem.depthMask(false);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShader(GameRenderer::m_172829_);
                RenderSystem.setShaderTexture(0, tex);
                // Opens the builder in QUADS mode; each particle then adds its four vertices.
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
            }

            @Override
            public void m_6294_(Tesselator tesselator) {
                // Draws the batch first, then restores depth writes and disables blending so later
                // rendering is unaffected.
                tesselator.m_85914_();
                RenderSystem.depthMask(true);
                RenderSystem.disableBlend();
            }

            @Override
            public String toString() {
                // Includes the texture so that types for different textures print differently.
                return "RJIK_VOID_PORTAL_" + tex;
            }
        });
    }

    protected VoidPortalParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz, ResourceLocation texture) {
        // Defaults to purple.
        this(level, x, y, z, vx, vy, vz, texture, TINT_PURPLE);
    }

    protected VoidPortalParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz,
                                 ResourceLocation texture, boolean inverted) {
        // true maps to TINT_INVERTED, false to purple.
        this(level, x, y, z, vx, vy, vz, texture, inverted ? TINT_INVERTED : TINT_PURPLE);
    }

    protected VoidPortalParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz,
                                 ResourceLocation texture, int tintMode) {
        super(level, x, y, z, vx, vy, vz);
        this.texture = texture;
        this.f_172258_ = 0.94f;
        this.f_107226_ = 0.0f;
        this.f_107219_ = false;
        // f_107225_ gets 12 plus a random draw below 10, so 12 to 21 ticks; the fade in m_5989_
        // reads it.
        this.f_107225_ = 12 + level.f_46441_.m_188503_(10);
        // The starting f_107230_ of 0.85 is the value the fade scales down from.
        this.f_107230_ = 0.85f;
        if (tintMode == TINT_INVERTED) {
            m_107253_(INV_R, INV_G, INV_B);
        } else if (tintMode == TINT_WHITE) {
            m_107253_(1.0f, 1.0f, 1.0f);
        } else {
            m_107253_(TINT_R, TINT_G, TINT_B);
        }
        // Random, from 0.06 up to just under 0.11.
        this.f_107663_ = 0.06f + level.f_46441_.m_188501_() * 0.05f;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return renderType(texture);
    }

    /**
     * These four overrides give the full 0-to-1 texture range on both axes, so the quad shows the
     * whole texture rather than a sprite; this is why Providers discard their SpriteSet.
     */
    @Override protected float m_5970_() { return 0.0f; }
    @Override protected float m_5952_() { return 1.0f; }
    @Override protected float m_5951_() { return 0.0f; }
    @Override protected float m_5950_() { return 1.0f; }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // 生命后半段平滑淡出（二次曲线，柔和衰减不突兀）
        if (this.f_107224_ >= this.f_107225_ / 2) {
            // With f_107225_ = 20, fading begins at f_107224_ 10; at 15, t = 0.5 and f_107230_ =
            // 0.85 × 0.75 ≈ 0.64, reaching 0 at 20. Integer halving makes an odd 21 also begin at
            // 10 and reach 0 at 20; Math.max guards against dividing by zero when f_107225_ is
            // below 2.
            float t = Math.min(1.0f, (float) (this.f_107224_ - this.f_107225_ / 2) / Math.max(1, this.f_107225_ / 2));
            this.f_107230_ = 0.85f * (1.0f - t * t);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final ResourceLocation texture;
        private final int tintMode;

        public Provider(SpriteSet ignored, ResourceLocation texture) {
            this(ignored, texture, TINT_PURPLE);
        }

        public Provider(SpriteSet ignored, ResourceLocation texture, boolean inverted) {
            this(ignored, texture, inverted ? TINT_INVERTED : TINT_PURPLE);
        }

        public Provider(SpriteSet ignored, ResourceLocation texture, int tintMode) {
            this.texture = texture;
            this.tintMode = tintMode;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double vx, double vy, double vz) {
            // 非紫色粒子：第一人称且自身带 WORLD_BARRIER 时约 50% 概率被跳过，整体视觉上减半
            if (tintMode != TINT_PURPLE && shouldHalveForFirstPerson() && level.f_46441_.m_188499_()) {
                return null; // 返回 null = 跳过此粒子
            }
            return new VoidPortalParticle(level, x, y, z, vx, vy, vz, texture, tintMode);
        }
    }

    /** 本地玩家处于第一人称且带有 WORLD_BARRIER 效果时返回 true。 */
    private static boolean shouldHalveForFirstPerson() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns false when f_91074_ is null, so with no player nothing is skipped.
        if (mc.f_91074_ == null || !mc.f_91066_.m_92176_().m_90612_()) return false;
        return mc.f_91074_.m_21023_(ModMobEffects.WORLD_BARRIER.get());
    }

    /**
     * Each of these factories returns a registration that builds a Provider for the given texture,
     * selecting the purple, inverted and white tints in turn.
     */
    public static ParticleEngine.SpriteParticleRegistration<SimpleParticleType> provider(ResourceLocation texture) {
        return spriteSet -> new Provider(spriteSet, texture);
    }

    public static ParticleEngine.SpriteParticleRegistration<SimpleParticleType> invertedProvider(ResourceLocation texture) {
        return spriteSet -> new Provider(spriteSet, texture, true);
    }

    public static ParticleEngine.SpriteParticleRegistration<SimpleParticleType> whiteProvider(ResourceLocation texture) {
        return spriteSet -> new Provider(spriteSet, texture, TINT_WHITE);
    }

}
