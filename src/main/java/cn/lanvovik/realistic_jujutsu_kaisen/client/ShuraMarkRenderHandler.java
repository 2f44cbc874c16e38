/*
 * Draws a red three-slash mark on the head of any living entity that has the SHURA effect, just
 * before that entity renders. The render hook builds a pose matching the humanoid head:
 * interpolated body yaw, any PlayerAnimator body offset and rotation, a flip of X and Y, and the
 * head part's own transform. Each slash is a quadratic Bezier in face-local units. It is rescaled
 * around the forehead point, cut into eight segments and emitted as one quad per segment with a
 * width that tapers from start to end.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShuraMarkRenderHandler {
    private static final ResourceLocation MARK_TEXTURE = new ResourceLocation("jujutsucraft", "textures/block/tex_white.png");
    private static final float FACE_Z = -0.3f;
    private static final float MARK_SCALE = 0.264f;

    private static final float FOREHEAD_X = 0.000f;

    private static final float FOREHEAD_Y = -0.150f;

    /**
     * Raw slash Y values are centred on this value and then moved to FOREHEAD_Y when rescaled.
     */
    private static final float MARK_CENTER_Y = -0.25f;
    // Each slash: start x/y, control x/y, end x/y, start width, end width (quadratic Bezier)
    private static final float[][] SLASHES = {
            {FOREHEAD_X, -0.460f, FOREHEAD_X, -0.260f, FOREHEAD_X, -0.060f, 0.050f, 0.010f},
            {-0.160f, -0.440f, -0.150f, -0.260f, -0.110f, -0.080f, 0.058f, 0.010f},
            { 0.160f, -0.440f,  0.150f, -0.260f,  0.110f, -0.080f, 0.058f, 0.010f}
    };

    private ShuraMarkRenderHandler() {
    }

    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        final LivingEntity living = event.getEntity();

        // Entities without the SHURA effect are skipped before anything is pushed, so the pop at
        // the end always has a matching push.
        if (!living.m_21023_(ModMobEffects.SHURA.get())) {
            return;
        }

        // The mark is anchored to a head part, so only renderers whose model is a HumanoidModel
        // are handled.
        if (!(event.getRenderer().m_7200_() instanceof HumanoidModel<?> model)) {
            return;
        }

        // Interpolates between the two stored body-yaw values by the partial tick so the mark does
        // not step between ticks.
        final float bodyYaw = Mth.m_14189_(event.getPartialTick(), living.f_20884_, living.f_20883_);
        final PoseStack pose = event.getPoseStack();

        pose.m_85836_();

        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - bodyYaw));

        applyPlayerAnimatorBodyTransform(pose, living, event.getPartialTick());

        // Mirroring X and Y and dropping by 1.501 puts the stack in model space, so the head
        // transform that follows lines up with the drawn head.
        pose.m_85841_(-1.0f, -1.0f, 1.0f);
        pose.m_252880_(0.0f, -1.501f, 0.0f);

        model.f_102808_.m_104299_(pose);

        final MultiBufferSource buffers = event.getMultiBufferSource();
        final VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(MARK_TEXTURE));
        final int light = event.getPackedLight();
        final Matrix4f mat = pose.m_85850_().m_252922_();

        for (float[] slash : SLASHES) {
            drawSlash(buffer, mat, light, slash);
        }

        pose.m_85849_();
    }

    /**
     * Applies the PlayerAnimator body pose only when the entity is an animated player with an
     * active animation; otherwise the stack is left as it was.
     */
    private static void applyPlayerAnimatorBodyTransform(PoseStack pose, LivingEntity living, float partialTick) {
        if (!(living instanceof IAnimatedPlayer animated)) {
            return;
        }

        AnimationApplier anim = animated.playerAnimator_getAnimation();
        // The tick delta is set before the activity check so that the transforms read below are
        // interpolated for this frame.
        anim.setTickDelta(partialTick);
        if (!anim.isActive()) {
            return;
        }

        Vec3f pos = anim.get3DTransform("body", TransformType.POSITION, Vec3f.ZERO);
        // Moving up by 0.7 before rotating, and back down afterwards, makes the body rotation
        // pivot around that point instead of the origin; rotations are applied in Z, Y, X order.
        pose.m_252880_(pos.getX(), pos.getY() + 0.7f, pos.getZ());

        Vec3f rot = anim.get3DTransform("body", TransformType.ROTATION, Vec3f.ZERO);
        pose.m_252781_(Axis.f_252403_.m_252961_(rot.getZ()));
        pose.m_252781_(Axis.f_252436_.m_252961_(rot.getY()));
        pose.m_252781_(Axis.f_252529_.m_252961_(rot.getX()));

        pose.m_252880_(0.0f, -0.7f, 0.0f);
    }

    /**
     * Rescales one raw slash and emits it as up to eight quads along its Bezier curve.
     */
    private static void drawSlash(VertexConsumer buffer, Matrix4f mat, int light, float[] raw) {
        final float[] s = new float[8];
        s[0] = FOREHEAD_X + (raw[0] - FOREHEAD_X) * MARK_SCALE;
        // Y is re-centred from MARK_CENTER_Y onto FOREHEAD_Y; for the middle slash the start maps
        // to -0.150 + (-0.460 + 0.25) * 0.264 ≈ -0.2054 and the end to ≈ -0.0998.
        s[1] = FOREHEAD_Y + (raw[1] - MARK_CENTER_Y) * MARK_SCALE;
        s[2] = FOREHEAD_X + (raw[2] - FOREHEAD_X) * MARK_SCALE;
        s[3] = FOREHEAD_Y + (raw[3] - MARK_CENTER_Y) * MARK_SCALE;
        s[4] = FOREHEAD_X + (raw[4] - FOREHEAD_X) * MARK_SCALE;
        s[5] = FOREHEAD_Y + (raw[5] - MARK_CENTER_Y) * MARK_SCALE;
        // Widths are only scaled, so the middle slash tapers from 0.0132 to 0.00264.
        s[6] = raw[6] * MARK_SCALE;
        s[7] = raw[7] * MARK_SCALE;

        final int segments = 8;
        float px = s[0];
        float py = s[1];
        float pw = s[6];

        for (int i = 1; i <= segments; i++) {
            final float t = (float) i / (float) segments;
            final float mt = 1.0f - t;

            // Point on the quadratic Bezier at t = i/8, so the last segment ends exactly on the
            // end point when t is 1.
            final float cx = mt * mt * s[0] + 2.0f * mt * t * s[2] + t * t * s[4];
            final float cy = mt * mt * s[1] + 2.0f * mt * t * s[3] + t * t * s[5];
            final float w = s[6] + (s[7] - s[6]) * t;

            final float dx = cx - px;
            final float dy = cy - py;
            final float len = Mth.m_14116_(dx * dx + dy * dy);

            // Near-zero steps are skipped so the normal never divides by a tiny length, while the
            // previous point still advances.
            if (len < 1.0e-5f) {
                px = cx;
                py = cy;
                pw = w;
                continue;
            }

            // Unit normal perpendicular to the segment, used to offset both edges by the local
            // half-width.
            final float nx = -dy / len;
            final float ny = dx / len;

            // Corners go previous+, current+, current-, previous-, which forms a single quad per
            // segment.
            vertex(buffer, mat, light, px + nx * pw, py + ny * pw);
            vertex(buffer, mat, light, cx + nx * w, cy + ny * w);
            vertex(buffer, mat, light, cx - nx * w, cy - ny * w);
            vertex(buffer, mat, light, px - nx * pw, py - ny * pw);

            px = cx;
            py = cy;
            pw = w;
        }
    }

    /**
     * Every vertex sits at the fixed depth FACE_Z, with one opaque dark-red colour, texture
     * coordinate (0,0) and a normal along +Z.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f mat, int light, float x, float y) {
        buffer.m_252986_(mat, x, y, FACE_Z)
                .m_85950_(0.78f, 0.02f, 0.02f, 1.0f)
                .m_7421_(0.0f, 0.0f)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_5601_(0.0f, 0.0f, 1.0f)
                .m_5752_();
    }
}
