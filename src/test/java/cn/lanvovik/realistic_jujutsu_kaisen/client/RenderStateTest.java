package cn.lanvovik.realistic_jujutsu_kaisen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;


/**
 * The render handlers keep what they draw from (casters, trail points and afterimages with their
 * lifetimes, the effects that put blades and marks on a body) as client ticks and render events arrive; what they
 * draw is read back from the vertices given to the buffers.
 */
class RenderStateTest {
    StandInModLoader.Singleplayer game;
    Minecraft client;
    ClientLevel level;
    LocalPlayer local;

    /** The buffers the game hands a renderer: each vertex is kept with the texture of its render type. */
    static final class Buffers implements MultiBufferSource {
        /**
         * One entry per vertex call, in draw order. Positions are dropped, so the tests can
         * compare only counts and textures.
         */
        final List<ResourceLocation> vertices = new ArrayList<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return new VertexConsumer() {
                @Override
                public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
                    // Each call here counts as one vertex, so the 16, 32 and 96 in the tests are
                    // counts of these calls.
                    vertices.add(type.getTexture());
                    return this;
                }
            };
        }
    }

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("RenderStateTest");
        client = game.client();
        level = client.f_91073_;
        local = client.f_91074_;
        // The player stands where levelFrame puts the camera, so a sphere round its middle is
        // centred half its height above the camera.
        local.m_6027_(0.0D, 64.0D, 0.0D);
        client.m_91152_(new Screen(Component.m_237113_("pause")) {});
    }

    @AfterEach
    void stop() {
        client.m_91152_(null);
        game.stop();
    }

    private static void give(LivingEntity e, MobEffect effect) {
        // 1000 ticks outlast every test here (the longest ticks 34 times), so no effect runs out
        // mid-test.
        e.m_147215_(new MobEffectInstance(effect, 1000, 0), null);
    }

    /** The vertices one level frame gives the tesselator at AFTER_PARTICLES, the camera at (0, 64, 0). */
    private static List<Vector3f> levelFrame() {
        Camera camera = new Camera();
        camera.setPosition(new Vec3(0.0D, 64.0D, 0.0D));
        List<Vector3f> all = Tesselator.m_85913_().m_85915_().vertices();
        // Only vertices appended during this post are returned; whatever the tesselator already
        // held is skipped.
        int before = all.size();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                new PoseStack(), new Matrix4f(), 0, 0.0F, camera));
        // Copied because the sublist is a view, and the backing list grows again on the next
        // frame.
        return List.copyOf(all.subList(before, all.size()));
    }

    /** Draws the local player with its own renderer, as the level renderer does. */
    private Buffers drawPlayer() {
        Buffers buffers = new Buffers();
        client.m_91290_().m_114382_(local).m_7392_(local, 0.0F, 0.0F, new PoseStack(), buffers, 0xF000F0);
        return buffers;
    }

    /** One client game tick: the level ticks (old positions are taken), the entity moves dx, then the client ticks. */
    private void tick(LivingEntity mover, double dx) {
        // The level ticks before the move, so the old position is taken first and the handlers see
        // a one-block step each tick.
        level.tick();
        mover.m_6034_(mover.m_20185_() + dx, mover.m_20186_(), mover.m_20189_());
        client.m_91398_();
    }

    private void tick(double dx) {
        tick(local, dx);
    }

    @Test
    void chaosLawBarrierDrawsASphereAroundEachActiveCasterInTheLevel() {
        UUID absent = UUID.randomUUID();
        try {
            ChaosLawBarrierRenderer.setActive(local.m_20148_(), true);
            // 3200 = 40 x 20 quads x 4 vertices.
            List<Vector3f> sphere = levelFrame();
            // 40 x 20 quads of radius 50 round the caster's middle (0.9 above the camera here).
            assertEquals(3200, sphere.size());
            // Every vertex lies within 1e-3 of radius 50 from a point half the player's height
            // above its feet.
            assertTrue(sphere.stream().allMatch(v -> Math.abs(v.distance(0.0F, local.m_20206_() * 0.5F, 0.0F) - 50.0F) < 1.0E-3F));

            ChaosLawBarrierRenderer.setActive(local.m_20148_(), false);
            // A caster id with no entity in the level draws nothing, even when marked active.
            ChaosLawBarrierRenderer.setActive(absent, true);
            assertTrue(levelFrame().isEmpty());
        } finally {
            // setActive is static state the next test would see, so both ids are cleared even when
            // an assertion fails.
            ChaosLawBarrierRenderer.setActive(local.m_20148_(), false);
            ChaosLawBarrierRenderer.setActive(absent, false);
        }
    }

    @Test
    void subLightKeepsTrailAndAfterimagesForTheirLifetimes() {
        List<Float> afterimages = new ArrayList<>();
        EntityModel<LivingEntity> model = new EntityModel<>() {
            @Override
            public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float alpha) {
                afterimages.add(alpha);
            }
        };
        LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>> renderer = new LivingEntityRenderer<>(
                new EntityRendererProvider.Context(client.m_91290_(), client.f_91062_), model, 0.5F);

        tick(1.0D);
        assertTrue(levelFrame().isEmpty(), "no trail without the effect");
        give(local, ModMobEffects.SUB_LIGHT.get());
        for (int i = 0; i < 6; i++) tick(1.0D);
        // Six points a block apart, and the live position: six segments of 3 strands x 2 ribbons x 4 vertices.
        assertEquals(6 * 24, levelFrame().size());
        // A copy every 4 ticks while moving, fading over 40 ticks: the older one is fainter.
        renderer.m_7392_(local, 0.0F, 0.0F, new PoseStack(), new Buffers(), 0xF000F0);
        assertEquals(2, afterimages.size());
        // The older copy comes first and is fainter. Neither is above 0.25.
        assertTrue(0.0F < afterimages.get(0) && afterimages.get(0) < afterimages.get(1) && afterimages.get(1) <= 0.25F, afterimages.toString());

        // Standing still, trail points go after 25 ticks; afterimages stay up to 40.
        for (int i = 0; i < 26; i++) tick(0.0D);
        // 26 still ticks outlast the 25-tick trail. Both afterimages are still younger than 40
        // ticks.
        assertTrue(levelFrame().isEmpty());
        afterimages.clear();
        renderer.m_7392_(local, 0.0F, 0.0F, new PoseStack(), new Buffers(), 0xF000F0);
        assertEquals(2, afterimages.size());

        // Losing the effect clears them on the next tick.
        local.m_21195_(ModMobEffects.SUB_LIGHT.get());
        tick(0.0D);
        // Cleared only after the tick, so this draw alone decides the result.
        afterimages.clear();
        renderer.m_7392_(local, 0.0F, 0.0F, new PoseStack(), new Buffers(), 0xF000F0);
        assertTrue(afterimages.isEmpty());
    }

    @Test
    void subLightAfterimagesOfGeckoLibEntitiesAreDrawnAgainByTheirRenderer() {
        // A GeckoLib entity: its afterimages go through reRender, not through a model's draw.
        GojoSatoruEntity gojo = JujutsucraftModEntities.GOJO_SATORU.get().m_20615_(level);
        gojo.m_6027_(5.0D, 64.0D, 5.0D);
        level.m_7967_(gojo);
        give(gojo, ModMobEffects.SUB_LIGHT.get());
        // The entity moves, not the local player, so only its afterimages exist.
        for (int i = 0; i < 9; i++) tick(gojo, 1.0D);
        List<Float> afterimages = new ArrayList<>();
        GeoEntityRenderer<GojoSatoruEntity> renderer = new GeoEntityRenderer<>(
                new EntityRendererProvider.Context(client.m_91290_(), client.f_91062_), new GeoModel<>()) {
            @Override
            public void reRender(BakedGeoModel model, PoseStack pose, MultiBufferSource buffers, GojoSatoruEntity animatable,
                    RenderType type, VertexConsumer buffer, float partialTick, int light, int overlay, float r, float g, float b, float alpha) {
                // Only alpha is recorded, so the list size is the number of afterimages.
                afterimages.add(alpha);
            }
        };
        renderer.m_7392_(gojo, 0.0F, 0.0F, new PoseStack(), new Buffers(), 0xF000F0);
        assertEquals(3, afterimages.size(), "a copy every 4 ticks of 9");
    }

    @Test
    void hellSwordPutsBladesOnBothArmsAndTheMainHand() {
        ResourceLocation blade = new ResourceLocation("jujutsucraft", "textures/block/sword_blade.png");
        // With no effect the player adds nothing to these buffers, so every vertex counted later
        // is a blade.
        assertTrue(drawPlayer().vertices.isEmpty());
        give(local, ModMobEffects.HELL_SWORD.get());
        // Two crossed planes of two quads on each arm.
        List<ResourceLocation> drawn = drawPlayer().vertices;
        // 32 = 2 arms x 2 planes x 2 quads x 4 vertices.
        assertEquals(32, drawn.size());
        assertTrue(drawn.stream().allMatch(blade::equals));

        Buffers hand = new Buffers();
        // Both hands are posted into one buffer. 16 = 2 planes x 2 quads x 4, so exactly one blade
        // is added.
        for (InteractionHand h : InteractionHand.values()) {
            MinecraftForge.EVENT_BUS.post(new RenderHandEvent(h, new PoseStack(), hand, 0xF000F0, 0.0F, 0.0F, 0.0F, 0.0F, ItemStack.f_41583_));
        }
        assertEquals(16, hand.vertices.size(), "one blade, drawn with the main hand only");
    }

    @Test
    void shuraMarksTheForeheadWithThreeSlashes() {
        assertTrue(drawPlayer().vertices.isEmpty());
        give(local, ModMobEffects.SHURA.get());
        // 96 = 3 slashes x 8 quads x 4 vertices.
        List<ResourceLocation> drawn = drawPlayer().vertices;
        // Three slashes of eight quads each.
        assertEquals(96, drawn.size());
        assertTrue(drawn.stream().allMatch(new ResourceLocation("jujutsucraft", "textures/block/tex_white.png")::equals));
    }
}
