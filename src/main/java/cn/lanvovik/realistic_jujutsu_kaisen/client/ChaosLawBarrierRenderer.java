/*
 * Keeps a concurrent set of player UUIDs with the barrier on, fed through setActive. Each frame,
 * after particles render, it draws a radius-50 textured sphere around every listed player present
 * in the client level. All spheres go into one quad batch with blending on and depth writes and
 * face culling off, and the batch is drawn once at the end. The texture's V coordinate scrolls
 * with the render tick, so it appears to move. Depth writes and culling are switched back on after
 * drawing.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 混沌法则领域：在开启领域的玩家周围，用末地传送门纹理绘制一个
 * 半径 50 格的半透明球面。
 *
 * <p>1. {@link #setActive} 维护“哪些玩家正在开领域”；
 * 2. 在 {@code AFTER_PARTICLES} 阶段用末地传送门纹理绘制球面，使其包裹玩家。</p>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChaosLawBarrierRenderer {

    /** 末地传送门原版纹理 */
    private static final ResourceLocation END_PORTAL =
            new ResourceLocation("textures/entity/end_portal.png");

    /** 正在开领域的客户端玩家集合 */
    private static final Map<UUID, Boolean> ACTIVE = new ConcurrentHashMap<>();

    private ChaosLawBarrierRenderer() {}

    /** 设置某个玩家的领域是否正在开启 */
    public static void setActive(UUID caster, boolean active) {
        // Turning a player off removes the key rather than storing false, so the map holds only
        // TRUE values; removing an absent UUID does nothing.
        if (active) ACTIVE.put(caster, Boolean.TRUE);
        else ACTIVE.remove(caster);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Returns before any render state is touched when no barrier is active.
        if (ACTIVE.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Vec3 cam = event.getCamera().m_90583_();
        Matrix4f mat = event.getPoseStack().m_85850_().m_252922_();
        // Adding the partial tick keeps the texture scroll smooth between ticks.
        float time = (float) event.getRenderTick() + event.getPartialTick();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth writes are off so the translucent shell does not hide things drawn after it;
        // culling is off so the faces are still drawn for a viewer inside the sphere.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172814_);
        RenderSystem.setShaderTexture(0, END_PORTAL);

        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

        // 40 longitude by 20 latitude steps gives 800 quads, or 3200 vertices, per player.
        final double r = 50.0;
        final int lon = 40;
        final int lat = 20;

        for (Map.Entry<UUID, Boolean> entry : ACTIVE.entrySet()) {
            // A UUID whose player is not in the client level is skipped but stays in the map.
            AbstractClientPlayer caster = (AbstractClientPlayer) mc.f_91073_.m_46003_(entry.getKey());
            if (caster == null) continue;

            double cx = caster.m_20185_();
            // The sphere is centred at half the player's height.
            double cy = caster.m_20186_() + caster.m_20206_() * 0.5;
            double cz = caster.m_20189_();

            // 球面网格：每个经纬格一块方形面，使用末地传送门纹理
            for (int i = 0; i < lon; i++) {
                double t0 = i * Math.PI * 2.0 / lon;
                double t1 = (i + 1) * Math.PI * 2.0 / lon;
                for (int j = 0; j < lat; j++) {
                    // Latitude runs from -π/2 to +π/2. In the bottom and top rows one edge has cos
                    // = 0, so two corners meet at the pole and the quad draws as a triangle.
                    double p0 = -Math.PI / 2 + j * Math.PI / lat;
                    double p1 = -Math.PI / 2 + (j + 1) * Math.PI / lat;

                    double x00 = cx + r * Math.cos(p0) * Math.cos(t0);
                    double y00 = cy + r * Math.sin(p0);
                    double z00 = cz + r * Math.cos(p0) * Math.sin(t0);
                    double x10 = cx + r * Math.cos(p0) * Math.cos(t1);
                    double y10 = cy + r * Math.sin(p0);
                    double z10 = cz + r * Math.cos(p0) * Math.sin(t1);
                    double x11 = cx + r * Math.cos(p1) * Math.cos(t1);
                    double y11 = cy + r * Math.sin(p1);
                    double z11 = cz + r * Math.cos(p1) * Math.sin(t1);
                    double x01 = cx + r * Math.cos(p1) * Math.cos(t0);
                    double y01 = cy + r * Math.sin(p1);
                    double z01 = cz + r * Math.cos(p1) * Math.sin(t0);

                    // 纹理 V 坐标随时间漂移，使纹理动起来
                    float u0 = (float) i / lon;
                    float u1 = (float) (i + 1) / lon;
                    // V shifts by 0.01 per tick, so after 100 ticks the offset reaches 1.0, one
                    // full texture height.
                    float v0 = (float) j / lat + time * 0.01f;
                    float v1 = (float) (j + 1) / lat + time * 0.01f;

                    vertex(buffer, mat, cam, x00, y00, z00, u0, v0);
                    vertex(buffer, mat, cam, x10, y10, z10, u1, v0);
                    vertex(buffer, mat, cam, x11, y11, z11, u1, v1);
                    vertex(buffer, mat, cam, x01, y01, z01, u0, v1);
                }
            }
        }

        // One end call draws every player's quads in a single batch.
        Tesselator.m_85913_().m_85914_();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    private static void vertex(BufferBuilder buffer, Matrix4f mat, Vec3 cam,
                               double x, double y, double z, float u, float v) {
        // Positions are made camera-relative in double before the cast to float, which keeps
        // precision at large world coordinates. Every vertex is white at alpha 0.4.
        buffer.m_252986_(mat, (float) (x - cam.f_82479_), (float) (y - cam.f_82480_), (float) (z - cam.f_82481_))
                .m_85950_(1f, 1f, 1f, 0.4f)
                .m_7421_(u, v)
                .m_5752_();
    }
}
