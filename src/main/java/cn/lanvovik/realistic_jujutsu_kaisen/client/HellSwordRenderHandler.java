/*
 * Draws a textured blade along the arms of entities that have the HELL_SWORD effect, in third
 * person for any entity with a humanoid model and in first person for the local player's main
 * hand. Both paths build a pose on the event's PoseStack and then call drawArmBlade. drawArmBlade
 * applies the arm part's own transform, shifts the blade outward and emits two crossed planes
 * through drawBladeGeometry, quad and vertex. In third person the pose first follows the
 * interpolated body yaw and any active PlayerAnimator body transform. In first person,
 * resolveFirstPersonArm resets and sets up the player model so the arm part has a neutral pose.
 * Every push in these methods is matched by a pop before they return.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IPlayerModel;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
@SuppressWarnings("unused")
public final class HellSwordRenderHandler {

    /**
     * Comes from the jujutsucraft namespace; both paths use the same render type built from it.
     */
    private static final ResourceLocation BLADE_TEXTURE = new ResourceLocation("jujutsucraft", "textures/block/sword_blade.png");

    // 剑刃尺寸
    private static final float BLADE_HALF_WIDTH = 0.08F;
    /**
     * In arm-part space the blade body spans y 0.125 to 0.9375, and the tip narrows to a point at
     * 1.3125, which adds 0.375 beyond the body.
     */
    private static final float BLADE_TOP_Y = 0.125F;
    private static final float BLADE_BOTTOM_Y = 0.9375F;
    private static final float BLADE_TIP_Y = 1.3125F;

    // 手臂外侧偏移
    private static final float ARM_OUTER_OFFSET = 0.1375F;

    private HellSwordRenderHandler() {
    }

    // ==================== 第三人称渲染 ====================

    @SubscribeEvent
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity living = event.getEntity();
        // The check runs before anything is pushed, so returning early leaves the stack untouched.
        if (!living.m_21023_(ModMobEffects.HELL_SWORD.get()))
            return;

        EntityModel<?> modelAny = event.getRenderer().m_7200_();
        // Only humanoid models expose the right and left arm parts that the blades attach to.
        if (!(modelAny instanceof HumanoidModel<?> model))
            return;

        // Interpolated by partial tick so the blades follow the body smoothly between ticks.
        float bodyYaw = Mth.m_14189_(event.getPartialTick(), living.f_20884_, living.f_20883_);

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Turns the pose about Y by 180 minus the body yaw; a yaw of 0 gives a 180° turn.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));

        // PlayerAnimator 身体动画
        applyPlayerAnimatorBodyTransform(pose, living, event.getPartialTick());

        // Flips X and Y and lowers the pose by 1.501. Model-part coordinates, which have Y
        // pointing down, then land on the body instead of being inverted.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_252880_(0.0F, -(1.5F + 1.0e-3F), 0.0F);

        var buffer = event.getMultiBufferSource().m_6299_(RenderType.m_110458_(BLADE_TEXTURE));
        int light = event.getPackedLight();
        // The right arm gets side -1 and the left arm +1, so each blade moves ARM_OUTER_OFFSET
        // away from the body on its own side.
        drawArmBlade(buffer, pose, model.f_102811_, light, -1.0F);
        drawArmBlade(buffer, pose, model.f_102812_, light, 1.0F);

        // Undoes the yaw, the animator transform, the flip and the offset in one step.
        pose.m_85849_();
    }

    /**
     * PlayerAnimator 身体动画衔接
     */
    private static void applyPlayerAnimatorBodyTransform(PoseStack pose, LivingEntity living, float partialTick) {
        // Only entities driven by PlayerAnimator get this extra body transform; other entities
        // keep just the yaw.
        if (!(living instanceof IAnimatedPlayer animated))
            return;
        AnimationApplier anim = animated.playerAnimator_getAnimation();
        // Set before isActive and the transform queries so the values read below use this frame's
        // partial tick.
        anim.setTickDelta(partialTick);
        if (!anim.isActive())
            return;

        var pos = anim.get3DTransform("body", TransformType.POSITION, Vec3f.ZERO);
        // Raising by 0.7 before the rotations and lowering by 0.7 after them makes the body
        // rotation pivot 0.7 above the origin instead of at the feet.
        pose.m_252880_(pos.getX(), pos.getY() + 0.7F, pos.getZ());

        var rot = anim.get3DTransform("body", TransformType.ROTATION, Vec3f.ZERO);
        // Java Edition rotation order: Z, Y, X
        pose.m_252781_(Axis.f_252403_.m_252961_(rot.getZ()));
        pose.m_252781_(Axis.f_252436_.m_252961_(rot.getY()));
        pose.m_252781_(Axis.f_252529_.m_252961_(rot.getX()));

        pose.m_252880_(0.0F, -0.7F, 0.0F);
    }

    // ==================== 第一人称渲染 ====================

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player.m_20145_())
            return;
        if (!player.m_21023_(ModMobEffects.HELL_SWORD.get()))
            return;
        // The event fires once per hand; keeping only MAIN_HAND draws a single blade per frame, on
        // the side given by the player's main arm.
        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;

        HumanoidArm mainArm = player.m_5737_();
        boolean right = mainArm == HumanoidArm.RIGHT;
        // sign mirrors every sideways offset and every Y and Z rotation for a left main arm, so
        // one set of constants serves both sides.
        float sign = right ? 1.0F : -1.0F;
        float swing = event.getSwingProgress();
        float equip = event.getEquipProgress();

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();

        // The three offsets depend only on swing progress; the lift and side offsets use its root,
        // which changes their timing across the swing.
        float root = Mth.m_14116_(swing);
        float sideOffset = -0.3F * Mth.m_14031_(root * 3.1415927F);
        float liftOffset = 0.4F * Mth.m_14031_(root * 6.2831855F);
        float forwardOffset = -0.4F * Mth.m_14031_(swing * 3.1415927F);

        // The base offset is 0.64 sideways, -0.6 on Y and -0.72 on Z, plus the swing offsets.
        // Equip progress adds -0.6 per unit on Y, so equip 1 lowers Y to -1.2 before lift.
        pose.m_252880_(sign * (sideOffset + 0.64000005F), liftOffset - 0.6F + equip * -0.6F, forwardOffset - 0.71999997F);
        pose.m_252781_(Axis.f_252436_.m_252977_(sign * 45.0F));

        float tiltSway = Mth.m_14031_(swing * swing * 3.1415927F);
        float arcSway = Mth.m_14031_(root * 3.1415927F);
        // The swing adds up to 70° about Y and -20° about Z, both mirrored by sign.
        pose.m_252781_(Axis.f_252436_.m_252977_(sign * arcSway * 70.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(sign * tiltSway * -20.0F));

        // A fixed translate, rotate, rotate, rotate, translate sequence. Each step acts in the
        // frame left by the one before, so reordering these lines moves the blade.
        pose.m_252880_(sign * -1.0F, 3.6F, 3.5F);
        pose.m_252781_(Axis.f_252403_.m_252977_(sign * 120.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(200.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(sign * -135.0F));
        pose.m_252880_(sign * 5.6F, 0.0F, 0.0F);

        // Pops before returning so the stack stays balanced when no PlayerRenderer is found.
        ModelPart armPart = resolveFirstPersonArm(player, right);
        if (armPart == null) {
            pose.m_85849_();
            return;
        }

        VertexConsumer buffer = event.getMultiBufferSource().m_6299_(RenderType.m_110458_(BLADE_TEXTURE));
        int light = event.getPackedLight();
        // The side passed here is the opposite of sign, matching onRenderLiving, where the right
        // arm also takes -1.
        drawArmBlade(buffer, pose, armPart, light, right ? -1.0F : 1.0F);
        pose.m_85849_();
    }

    /**
     * 获取第一人称手臂 ModelPart，并准备其姿态
     */
    private static ModelPart resolveFirstPersonArm(LocalPlayer player, boolean right) {
        // Takes the model from the player's own renderer and resets fields on it first, so earlier
        // render state does not carry into the first-person arm pose.
        Minecraft mc = Minecraft.m_91087_();
        EntityRenderer<? super AbstractClientPlayer> renderer = mc.m_91290_()
                .m_114382_((AbstractClientPlayer) player);
        // Returns null for any renderer that is not a PlayerRenderer; the caller then draws
        // nothing.
        if (!(renderer instanceof PlayerRenderer playerRenderer))
            return null;

        PlayerModel<AbstractClientPlayer> model = playerRenderer.m_7200_();
        // These three fields are cleared, and setup then runs with all-zero motion arguments, so
        // the arm part is posed from a neutral state.
        model.f_102608_ = 0.0F;
        model.f_102817_ = false;
        model.f_102818_ = 0.0F;

        // PlayerAnimator's first-person preparation runs only when its own first-person mode is
        // off.
        if (model instanceof IPlayerModel playerModel && player instanceof IAnimatedPlayer animated
                && !animated.playerAnimator_getAnimation().getFirstPersonMode().isEnabled()) {
            playerModel.playerAnimator_prepForFirstPersonRender();
        }
        model.m_6973_((AbstractClientPlayer) player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

        ModelPart part = right ? model.f_102811_ : model.f_102812_;
        // This field is zeroed after setup, which discards the value setup wrote, before the part
        // is returned for drawing.
        part.f_104203_ = 0.0F;
        return part;
    }

    // ==================== 剑刃模型 ====================

    private static void drawArmBlade(VertexConsumer buffer, PoseStack pose, ModelPart arm, int light, float side) {
        // The outer push and pop confine the arm-part transform and the side shift, for example
        // ±0.1375, to this one blade.
        pose.m_85836_();
        arm.m_104299_(pose);
        pose.m_252880_(side * ARM_OUTER_OFFSET, 0.0F, 0.0F);
        // 两个交叉面，分别对应 Y 轴旋转 0° 和 90°
        for (int plane = 0; plane < 2; plane++) {
            pose.m_85836_();
            if (plane == 1)
                pose.m_252781_(Axis.f_252436_.m_252977_(90.0F));
            // The matrix is read inside the inner push, so the 90° turn applies only to the second
            // plane.
            Matrix4f mat = pose.m_85850_().m_252922_();
            // 剑身
            drawBladeGeometry(buffer, mat, light);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * 两个四边形：中间剑刃 + 末端剑尖（U 取一半）
     */
    private static void drawBladeGeometry(VertexConsumer buffer, Matrix4f mat, int light) {
        // 中间剑刃
        quad(buffer, mat, light,
                -BLADE_HALF_WIDTH, BLADE_TOP_Y,
                BLADE_HALF_WIDTH, BLADE_TOP_Y,
                BLADE_HALF_WIDTH, BLADE_BOTTOM_Y,
                -BLADE_HALF_WIDTH, BLADE_BOTTOM_Y,
                0.0F, 0.0F, 1.0F, 1.0F);
        // 剑尖（U 0→0.5）
        quad(buffer, mat, light,
                -BLADE_HALF_WIDTH, BLADE_BOTTOM_Y,
                BLADE_HALF_WIDTH, BLADE_BOTTOM_Y,
                0.0F, BLADE_TIP_Y,
                0.0F, BLADE_TIP_Y,
                0.0F, 0.0F, 0.5F, 1.0F);
    }

    /**
     * Emits the four corners in order with UVs u0v0, u1v0, u1v1 and u0v1. The tip call passes the
     * same point as its third and fourth corners, which makes that quad a triangle.
     */
    private static void quad(VertexConsumer buffer, Matrix4f mat, int light,
                             float x1, float y1, float x2, float y2,
                             float x3, float y3, float x4, float y4,
                             float u0, float v0, float u1, float v1) {
        vertex(buffer, mat, x1, y1, u0, v0, light);
        vertex(buffer, mat, x2, y2, u1, v0, light);
        vertex(buffer, mat, x3, y3, u1, v1, light);
        vertex(buffer, mat, x4, y4, u0, v1, light);
    }

    /**
     * Every vertex lies at z 0 in the given matrix, with white full-alpha colour, the default
     * overlay, the event's light and a fixed +Z normal.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f mat, float x, float y, float u, float v, int light) {
        buffer.m_252986_(mat, x, y, 0.0F).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_5601_(0.0F, 0.0F, 1.0F).m_5752_();
    }
}
