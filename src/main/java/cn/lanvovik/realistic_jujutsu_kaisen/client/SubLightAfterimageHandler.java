/*
 * Tracks recent positions of entities under the sub-light effect on the client and draws them two
 * ways: translucent model copies at sampled poses, and additive ribbons along a denser sampled
 * path. Only the end-of-tick handler and recordTrail write state. They sample each listed entity,
 * store snapshots and trail points in UUID-keyed maps, prune them by age, and reap ids that
 * stopped appearing. The render handlers only read those maps, and a missing or empty list means
 * nothing is drawn. Vanilla and GeckoLib models come through separate render events but share the
 * snapshot lists and the fade curve.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Client-side afterimages and speed-line trail for any entity with the
 * sub-light effect. Both are cleared as soon as the effect ends.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SubLightAfterimageHandler {

    /** Ticks between recorded after-image snapshots per entity (~0.2s). */
    private static final int SNAPSHOT_INTERVAL_TICKS = 4;
    /** Ticks an after-image takes to fully fade out. */
    private static final int SNAPSHOT_LIFETIME_TICKS = 40;
    /** Hard cap so a fast burst can never queue an unbounded pile of copies. */
    private static final int MAX_SNAPSHOTS = 16;

    /** Ticks a speed-line ribbon segment lingers before fully fading. */
    private static final int TRAIL_LIFETIME_TICKS = 25;
    /** Hard cap on stored trail vertices per entity. */
    private static final int MAX_TRAIL_POINTS = 40;
    /** Segments longer than this are not drawn. */
    private static final double MAX_SEGMENT_LENGTH = 6D;

    /** Texture for the speed-line trail. */
    private static final ResourceLocation SPEED_LINE_TEXTURE = new ResourceLocation("jujutsucrafts", "textures/entities/laser_beam.png");

    /** A single recorded pose for an entity's after-image. */
    private record Snapshot(double x, double y, double z, float bodyYaw, long tick) {}

    /** A single sampled point along an entity's recent path, used for the trail. */
    private record TrailPoint(double x, double y, double z, long tick) {}

    /**
     * Snapshots per entity, oldest first, because they are appended in tick order; a list that
     * empties is removed, so renderers treat a missing key as nothing to draw.
     */
    private static final Map<UUID, List<Snapshot>> SNAPSHOTS = new HashMap<>();
    /**
     * Tick of each entity's latest snapshot. A missing entry defaults to minus the interval, so
     * the first moving tick records at once: at tick 0, 0 - (-4) = 4 passes the >= 4 test.
     */
    private static final Map<UUID, Long> LAST_SNAPSHOT_TICK = new HashMap<>();
    /**
     * Last tick each UUID appeared in the level's entity list, affected or not; the reaping step
     * compares it with the lifetimes to drop state of entities that left.
     */
    private static final Map<UUID, Long> LAST_SEEN_TICK = new HashMap<>();
    private static final Map<UUID, List<TrailPoint>> TRAILS = new HashMap<>();

    private SubLightAfterimageHandler() {
    }

    private static boolean hasSubLight(LivingEntity living) {
        return living.m_21023_(ModMobEffects.SUB_LIGHT.get());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Sampling runs only in the END phase, so the two phases of a tick do not record twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level loaded, all tracked state is dropped so nothing carries into the next
        // world.
        if (level == null) {
            SNAPSHOTS.clear();
            LAST_SNAPSHOT_TICK.clear();
            LAST_SEEN_TICK.clear();
            TRAILS.clear();
            return;
        }
        // Level game time is the clock for every age here and in the render handlers, which read
        // the same value.
        long tick = level.m_46467_();

        for (Entity entity : level.m_104735_()) {
            UUID uuid = entity.m_20148_();
            // This is written before the effect check, so the reaping below sees every entity
            // still listed.
            LAST_SEEN_TICK.put(uuid, tick);

            if (!(entity instanceof LivingEntity living) || !hasSubLight(living)) {
                SNAPSHOTS.remove(uuid);
                LAST_SNAPSHOT_TICK.remove(uuid);
                TRAILS.remove(uuid);
                continue;
            }

            // Trail points are sampled every tick, while snapshots below are throttled to
            // SNAPSHOT_INTERVAL_TICKS.
            recordTrail(living, tick);

            List<Snapshot> list = SNAPSHOTS.computeIfAbsent(uuid, k -> new ArrayList<>());
            long last = LAST_SNAPSHOT_TICK.getOrDefault(uuid, -(long) SNAPSHOT_INTERVAL_TICKS);

            // A snapshot needs both the interval elapsed and horizontal movement. Example: with
            // the last snapshot at 100, tick 103 fails (3 < 4) and tick 104 records if moving. A
            // still entity only ages its old copies out.
            if (tick - last >= SNAPSHOT_INTERVAL_TICKS && isMoving(living)) {
                list.add(new Snapshot(living.m_20185_(), living.m_20186_(), living.m_20189_(), living.f_20883_, tick));
                LAST_SNAPSHOT_TICK.put(uuid, tick);
                // Past the cap, the oldest copy at index 0 is dropped.
                if (list.size() > MAX_SNAPSHOTS) {
                    list.remove(0);
                }
            }

            // Age pruning runs every tick whether or not a copy was added, so each copy expires 40
            // ticks after its own capture.
            list.removeIf(s -> tick - s.tick() > SNAPSHOT_LIFETIME_TICKS);
            if (list.isEmpty()) {
                SNAPSHOTS.remove(uuid);
            }
        }

        // Reap state for entities that are no longer in the rendered entity list.
        SNAPSHOTS.keySet().removeIf(uuid -> tick - LAST_SEEN_TICK.getOrDefault(uuid, Long.MIN_VALUE) > SNAPSHOT_LIFETIME_TICKS);
        // Trails are reaped after 25 ticks of absence instead of 40.
        TRAILS.keySet().removeIf(uuid -> tick - LAST_SEEN_TICK.getOrDefault(uuid, Long.MIN_VALUE) > TRAIL_LIFETIME_TICKS);
        // Drops last-snapshot times for ids whose seen time was already reaped on an earlier tick.
        LAST_SNAPSHOT_TICK.keySet().removeIf(uuid -> !LAST_SEEN_TICK.containsKey(uuid));
        // Seen times are reaped last, so the lines above can still read them this tick.
        LAST_SEEN_TICK.values().removeIf(seen -> tick - seen > SNAPSHOT_LIFETIME_TICKS);
    }

    private static boolean isMoving(LivingEntity living) {
        // Only X and Z are compared with the f_19854_/f_19856_ fields, so pure vertical motion
        // does not count. The 0.0001 squared threshold means more than 0.01 blocks per tick; dx =
        // 0.02 gives 0.0004 and counts.
        double dx = living.m_20185_() - living.f_19854_;
        double dz = living.m_20189_() - living.f_19856_;
        return dx * dx + dz * dz > 0.0001D;
    }

    /** Samples the entity's chest-level path while it moves, dropping points once they age out. */
    private static void recordTrail(LivingEntity living, long tick) {
        // The list is created on demand and removed at the end if still empty, so a still entity
        // with no live points leaves no entry.
        List<TrailPoint> trail = TRAILS.computeIfAbsent(living.m_20148_(), k -> new ArrayList<>());

        if (isMoving(living)) {
            double x = living.m_20185_();
            double y = living.m_20186_() + living.m_20206_() * 0.55D;
            double z = living.m_20189_();
            if (trail.isEmpty()) {
                trail.add(new TrailPoint(x, y, z, tick));
            } else {
                TrailPoint last = trail.get(trail.size() - 1);
                double dx = x - last.x();
                double dy = y - last.y();
                double dz = z - last.z();
                // A point is appended only after more than 0.02 blocks of travel from the last one
                // (0.0004 squared), so slow drift adds no near-duplicates.
                if (dx * dx + dy * dy + dz * dz > 0.0004D) {
                    trail.add(new TrailPoint(x, y, z, tick));
                }
            }
        }

        // Age pruning runs first, then the count cap trims the oldest points from the front.
        trail.removeIf(p -> tick - p.tick() > TRAIL_LIFETIME_TICKS);
        while (trail.size() > MAX_TRAIL_POINTS) {
            trail.remove(0);
        }
        if (trail.isEmpty()) {
            TRAILS.remove(living.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Nothing runs outside AFTER_PARTICLES, and render state is left untouched when no entity
        // has a trail.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || TRAILS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        Matrix4f mat = event.getPoseStack().m_85850_().m_252922_();
        long tick = level.m_46467_();
        float partial = event.getPartialTick();

        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE blending is additive, so overlapping strands brighten. With depth writes
        // off the ribbons do not hide each other, and with culling off the quads show from both
        // sides.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172814_);
        RenderSystem.setShaderTexture(0, SPEED_LINE_TEXTURE);

        // A single QUADS buffer collects every entity's ribbons and is drawn once by the m_85914_
        // call after the loop.
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }
            // Entities are walked from the level rather than from TRAILS so each ribbon can start
            // at a live entity's interpolated position. Trails of unlisted entities are not drawn
            // while they wait to be reaped.
            List<TrailPoint> trail = TRAILS.get(entity.m_20148_());
            if (trail == null || trail.isEmpty()) {
                continue;
            }
            // Start the ribbon at the entity's interpolated sub-tick position.
            double hx = Mth.m_14139_(partial, living.f_19790_, living.m_20185_());
            double hy = Mth.m_14139_(partial, living.f_19791_, living.m_20186_()) + living.m_20206_() * 0.55D;
            double hz = Mth.m_14139_(partial, living.f_19792_, living.m_20189_());
            drawTrail(buffer, mat, cam, hx, hy, hz, trail, tick);
        }

        Tesselator.m_85913_().m_85914_();

        // This undoes the state set above, so later rendering gets culling, depth writes and
        // default blending back.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** Draws parallel gold ribbons between consecutive recorded path points. */
    private static void drawTrail(BufferBuilder buffer, Matrix4f mat, Vec3 cam,
                                  double hx, double hy, double hz,
                                  List<TrailPoint> trail, long tick) {
        // Points are walked from newest to oldest. The first segment starts at the passed head
        // position rather than a stored point, so the ribbon stays attached between ticks.
        double px = hx, py = hy, pz = hz;
        for (int i = trail.size() - 1; i >= 0; i--) {
            TrailPoint p = trail.get(i);
            double dx = p.x() - px;
            double dy = p.y() - py;
            double dz = p.z() - pz;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Zero-length segments and those over 6 blocks are skipped. The cursor still moves to
            // p, so the next segment starts there instead of bridging the gap.
            if (len <= 1.0E-4D || len > MAX_SEGMENT_LENGTH) {
                px = p.x(); py = p.y(); pz = p.z();
                continue;
            }
            // View vector from the segment midpoint to the camera.
            double mx = (px + p.x()) * 0.5D;
            double my = (py + p.y()) * 0.5D;
            double mz = (pz + p.z()) * 0.5D;
            double vx = cam.f_82479_ - mx;
            double vy = cam.f_82480_ - my;
            double vz = cam.f_82481_ - mz;
            // side = normalize(segment x view), so the ribbon faces the camera.
            double sx = dy * vz - dz * vy;
            double sy = dz * vx - dx * vz;
            double sz = dx * vy - dy * vx;
            double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // The cross product vanishes when the segment points straight at the camera, and such
            // a segment gets no ribbon.
            if (sl > 1.0E-5D) {
                sx /= sl; sy /= sl; sz /= sl;
                // Age comes from the older end p. Example: 10 ticks gives 10/25 = 0.4 and alpha
                // 0.85 * 0.6 = 0.51.
                float age = (tick - p.tick()) / (float) TRAIL_LIFETIME_TICKS;
                float alpha = 0.85F * (1.0F - age);
                // The 0.03 floor cuts off ages from about 24.1 ticks, so age 24 is the last one
                // drawn.
                if (alpha > 0.03F) {
                    // Three parallel strands, the centre one brightest; each gets a thin core
                    // and a wider, fainter glow.
                    final double[] offsets = {-0.13D, 0.0D, 0.13D};
                    for (double offset : offsets) {
                        // Side strands get 60% brightness: at alpha 0.51 the centre core is 0.51
                        // and a side core about 0.31.
                        double edge = offset == 0.0D ? 1.0D : 0.6D;
                        double ox = sx * offset, oy = sy * offset, oz = sz * offset;
                        // The core quad is 0.2 wide (half 0.10), so strands 0.13 apart overlap.
                        // The glow quad is 0.6 wide at 35% of the core alpha, and each drawn
                        // segment emits six quads.
                        addRibbon(buffer, mat, cam, px + ox, py + oy, pz + oz, p.x() + ox, p.y() + oy, p.z() + oz, sx, sy, sz, 0.10D, alpha * (float) edge, 1.0F, 0.82F, 0.30F);
                        addRibbon(buffer, mat, cam, px + ox, py + oy, pz + oz, p.x() + ox, p.y() + oy, p.z() + oz, sx, sy, sz, 0.30D, alpha * (float) edge * 0.35F, 1.0F, 0.70F, 0.20F);
                    }
                }
            }
            px = p.x(); py = p.y(); pz = p.z();
        }
    }

    /** Emits one quad between two world points, extending {@code half} to either side along the side vector. */
    private static void addRibbon(BufferBuilder buffer, Matrix4f mat, Vec3 cam,
                                  double ax, double ay, double az, double bx, double by, double bz,
                                  double sx, double sy, double sz, double half,
                                  float alpha, float r, float g, float b) {
        // Each corner is offset by half along the side vector and made camera-relative before
        // narrowing to float, which keeps precision at large world coordinates.
        float x1 = (float) (ax + sx * half - cam.f_82479_), y1 = (float) (ay + sy * half - cam.f_82480_), z1 = (float) (az + sz * half - cam.f_82481_);
        float x2 = (float) (ax - sx * half - cam.f_82479_), y2 = (float) (ay - sy * half - cam.f_82480_), z2 = (float) (az - sz * half - cam.f_82481_);
        float x3 = (float) (bx - sx * half - cam.f_82479_), y3 = (float) (by - sy * half - cam.f_82480_), z3 = (float) (bz - sz * half - cam.f_82481_);
        float x4 = (float) (bx + sx * half - cam.f_82479_), y4 = (float) (by + sy * half - cam.f_82480_), z4 = (float) (bz + sz * half - cam.f_82481_);
        // Corner order a+, a-, b-, b+ traces the quad's outline, with u running across the ribbon
        // and v along it.
        buffer.m_252986_(mat, x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(0, 0).m_5752_();
        buffer.m_252986_(mat, x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(1, 0).m_5752_();
        buffer.m_252986_(mat, x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(1, 1).m_5752_();
        buffer.m_252986_(mat, x4, y4, z4).m_85950_(r, g, b, alpha).m_7421_(0, 1).m_5752_();
    }

    private static float snapshotAlpha(long tick, Snapshot snap) {
        float age = (tick - snap.tick()) / (float) SNAPSHOT_LIFETIME_TICKS; // 0 fresh -> 1 expired
        // Alpha falls linearly from 0.25 when fresh to 0 at 40 ticks; age 20 gives 0.125.
        return 0.25F * (1.0F - age);
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<LivingEntity, EntityModel<LivingEntity>> event) {
        LivingEntity entity = event.getEntity();
        List<Snapshot> list = SNAPSHOTS.get(entity.m_20148_());
        if (list == null || list.isEmpty()) {
            return;
        }

        LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>> renderer = event.getRenderer();
        EntityModel<LivingEntity> model = renderer.m_7200_();
        ResourceLocation texture = renderer.m_5478_(entity);
        MultiBufferSource buffer = event.getMultiBufferSource();
        PoseStack poseStack = event.getPoseStack();
        long tick = entity.m_9236_().m_46467_();

        // One translucent render type built from the entity's own texture serves every copy.
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(texture));
        int light = event.getPackedLight();
        float partial = event.getPartialTick();

        for (Snapshot snap : list) {
            float alpha = snapshotAlpha(tick, snap);
            // Copies with alpha <= 0.01 are skipped, which is every age from 38.4 ticks on.
            if (alpha <= 0.01F) {
                continue;
            }

            // This call and the m_85849_ call at the end wrap each copy's transforms, so they leak
            // neither into the next copy nor back to the caller.
            poseStack.m_85836_();
            // The offset is relative because the pose stack is already at the entity's interpolated
            // position when this event fires.
            poseStack.m_85837_(snap.x() - Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()),
                    snap.y() - Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_()),
                    snap.z() - Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_()));
            // Apply the snapshot's body yaw, then the model flip and offset used for living entity models.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - snap.bodyYaw()));
            poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
            poseStack.m_252880_(0.0F, -1.501F, 0.0F);

            // Colour stays white and only alpha fades.
            model.m_7695_(poseStack, consumer, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
            poseStack.m_85849_();
        }
    }

    @SubscribeEvent
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void onGeoRender(GeoRenderEvent.Entity.Post event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity living)) return;
        List<Snapshot> list = SNAPSHOTS.get(living.m_20148_());
        if (list == null || list.isEmpty()) return;

        // GeckoLib entities: re-render the current baked model translucently at each snapshot position.
        BakedGeoModel model = event.getModel();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource bufferSource = event.getBufferSource();
        float partialTick = event.getPartialTick();
        int light = event.getPackedLight();
        long tick = living.m_9236_().m_46467_();
        GeoEntityRenderer renderer = event.getRenderer();
        // The cast through Object assumes the rendered entity implements GeoAnimatable.
        GeoAnimatable animatable = (GeoAnimatable) (Object) living;
        ResourceLocation texture = renderer.getTextureLocation(animatable);
        RenderType renderType = RenderType.m_234338_(texture);
        // The render type and consumer are built once and shared by every reRender call.
        VertexConsumer consumer = bufferSource.m_6299_(renderType);

        for (Snapshot snap : list) {
            float alpha = snapshotAlpha(tick, snap);
            if (alpha <= 0.01F) continue;
            poseStack.m_85836_();
            poseStack.m_85837_(snap.x() - Mth.m_14139_(partialTick, living.f_19790_, living.m_20185_()),
                    snap.y() - Mth.m_14139_(partialTick, living.f_19791_, living.m_20186_()),
                    snap.z() - Mth.m_14139_(partialTick, living.f_19792_, living.m_20189_()));
            // Unlike the vanilla path, this rotates by the difference between current and recorded
            // yaw and applies no flip or offset.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(living.f_20883_ - snap.bodyYaw()));
            renderer.reRender(model, poseStack, bufferSource, animatable, renderType, consumer, partialTick, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
            poseStack.m_85849_();
        }
    }
}
