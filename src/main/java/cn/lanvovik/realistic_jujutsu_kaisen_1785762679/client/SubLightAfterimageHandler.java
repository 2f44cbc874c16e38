/*
 * Records where living entities under ModMobEffects.SUB_LIGHT have been, then draws that history
 * as fading speed-line ribbons and see-through afterimages. The END-phase client tick fills static
 * maps keyed by entity UUID: a trail point each tick the entity moves, and a snapshot of feet
 * position and body yaw at most every 4 ticks. The render handlers only read those maps. One draws
 * additive ribbons from the entity's interpolated body back through its trail once particles are
 * drawn. Two others redraw the entity's model, vanilla or GeckoLib, at each snapshot after the
 * entity itself renders. All maps are cleared when no level is loaded, and stale entries are
 * pruned using LAST_SEEN_TICK.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.client;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.init.ModMobEffects;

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

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SubLightAfterimageHandler {

	/**
	 * Snapshots are taken at most once per 4 ticks and dropped once older than 40 ticks, so a
	 * steadily moving entity holds about 11 (ages 0, 4, …, 40), below the cap of 16.
	 */
	private static final int SNAPSHOT_INTERVAL_TICKS = 4;
	private static final int SNAPSHOT_LIFETIME_TICKS = 40;
	private static final int MAX_SNAPSHOTS = 16;

	/**
	 * Trail points live 10 ticks, and any ribbon segment longer than 6 blocks is not drawn.
	 */
	private static final int TRAIL_LIFETIME_TICKS = 10;
	private static final double MAX_SEGMENT_LENGTH = 6.0;
	private static final ResourceLocation SPEED_LINE_TEXTURE = new ResourceLocation("jujutsucrafts", "textures/entities/laser_beam.png");

	/**
	 * Feet position and body yaw at capture, with the game tick that drives the fade in
	 * snapshotAlpha.
	 */
	private record Snapshot(double x, double y, double z, float bodyYaw, long tick) {}

	private static final Map<UUID, List<Snapshot>> SNAPSHOTS = new HashMap<>();
	private static final Map<UUID, Long> LAST_SNAPSHOT_TICK = new HashMap<>();
	/**
	 * Written for every entity in the level each tick, whether or not it has the effect, so that
	 * entities that left the level can be aged out.
	 */
	private static final Map<UUID, Long> LAST_SEEN_TICK = new HashMap<>();
	private static final Map<UUID, List<TrailPoint>> TRAILS = new HashMap<>();

	private SubLightAfterimageHandler() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Sampling only in END gives exactly one sample per tick.
		if (event.phase != TickEvent.Phase.END) return;

		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		// With no level loaded, every map is emptied so that UUIDs from a previous level cannot
		// carry over.
		if (level == null) {
			SNAPSHOTS.clear();
			LAST_SNAPSHOT_TICK.clear();
			LAST_SEEN_TICK.clear();
			TRAILS.clear();
			return;
		}

		// Level game time is the single clock that all snapshot and trail ages are measured
		// against.
		long tick = level.m_46467_();

		for (Entity entity : level.m_104735_()) {
			UUID uuid = entity.m_20148_();
			LAST_SEEN_TICK.put(uuid, tick);

			// Losing the effect drops the entity's snapshots and trail at once, so afterimages
			// vanish on the tick it ends, while its seen tick stays recorded.
			if (!(entity instanceof LivingEntity living) || !living.m_21023_(ModMobEffects.SUB_LIGHT.get())) {
				SNAPSHOTS.remove(uuid);
				LAST_SNAPSHOT_TICK.remove(uuid);
				TRAILS.remove(uuid);
				continue;
			}

			// Trail points are recorded every tick, separately from the 4-tick snapshot interval.
			recordTrail(living, tick);

			List<Snapshot> list = SNAPSHOTS.computeIfAbsent(uuid, k -> new ArrayList<>());
			// The default of -4 lets an entity's first snapshot happen immediately: at tick 0, 0 -
			// (-4) = 4 meets the interval.
			long last = LAST_SNAPSHOT_TICK.getOrDefault(uuid, (long) -SNAPSHOT_INTERVAL_TICKS);
			// A stationary tick takes no snapshot and leaves the timer alone, so the first moving
			// tick after a pause samples at once.
			if (tick - last >= SNAPSHOT_INTERVAL_TICKS && isMoving(living)) {
				list.add(new Snapshot(living.m_20185_(), living.m_20186_(), living.m_20189_(), living.f_20883_, tick));
				LAST_SNAPSHOT_TICK.put(uuid, tick);
				// The oldest snapshot is at index 0 because new ones are appended.
				if (list.size() > MAX_SNAPSHOTS) {
					list.remove(0);
				}
			}
			// Ages up to 40 are kept and age 41 is removed.
			list.removeIf(s -> tick - s.tick() > SNAPSHOT_LIFETIME_TICKS);
			// Removing empty lists lets the render handlers return on a null lookup.
			if (list.isEmpty()) {
				SNAPSHOTS.remove(uuid);
			}
		}

		// Entities absent from the level never reach the loop above, so their snapshots and trails
		// go once they have gone unseen for more than 40 and 10 ticks respectively.
		SNAPSHOTS.keySet().removeIf(staleId -> tick - LAST_SEEN_TICK.getOrDefault(staleId, Long.MIN_VALUE) > SNAPSHOT_LIFETIME_TICKS);
		TRAILS.keySet().removeIf(staleId -> tick - LAST_SEEN_TICK.getOrDefault(staleId, Long.MIN_VALUE) > TRAIL_LIFETIME_TICKS);
		// This runs before the seen-tick pruning below, so an entry here is removed one tick after
		// its seen record.
		LAST_SNAPSHOT_TICK.keySet().removeIf(staleId -> !LAST_SEEN_TICK.containsKey(staleId));
		// Seen records are kept for 40 ticks so the snapshot and trail pruning above can still
		// read them.
		LAST_SEEN_TICK.values().removeIf(seen -> tick - seen > SNAPSHOT_LIFETIME_TICKS);
	}

	/**
	 * The entity counts as moving when its horizontal offset from f_19854_/f_19856_ exceeds 0.01
	 * blocks, compared squared against 0.0001. Vertical motion alone, such as falling straight
	 * down, does not count.
	 */
	private static boolean isMoving(LivingEntity living) {
		double dx = living.m_20185_() - living.f_19854_;
		double dz = living.m_20189_() - living.f_19856_;
		return dx * dx + dz * dz > 0.0001;
	}

	/**
	 * Trail sample taken at 55% of the entity's height, with the tick used for its fade.
	 */
	private record TrailPoint(double x, double y, double z, long tick) {}

	/**
	 * While moving, appends a point unless it lies within 0.02 blocks of the last one (squared
	 * 0.0004). For example, a 0.01-block step adds nothing. Then expires points older than 10
	 * ticks and removes the map entry once the trail is empty.
	 */
	private static void recordTrail(LivingEntity living, long tick) {
		List<TrailPoint> trail = TRAILS.computeIfAbsent(living.m_20148_(), k -> new ArrayList<>());
		if (isMoving(living)) {
			double x = living.m_20185_();
			double y = living.m_20186_() + living.m_20206_() * 0.55;
			double z = living.m_20189_();
			if (trail.isEmpty()) {
				trail.add(new TrailPoint(x, y, z, tick));
			} else {
				TrailPoint last = trail.get(trail.size() - 1);
				double dx = x - last.x();
				double dy = y - last.y();
				double dz = z - last.z();
				if (dx * dx + dy * dy + dz * dz > 0.02 * 0.02) {
					trail.add(new TrailPoint(x, y, z, tick));
				}
			}
		}
		// Expiry also runs while the entity stands still, so the trail empties 11 ticks after it
		// stops.
		trail.removeIf(p -> tick - p.tick > TRAIL_LIFETIME_TICKS);
		if (trail.isEmpty()) {
			TRAILS.remove(living.m_20148_());
		}
	}

	/**
	 * Draws the additive speed-line ribbons behind moving entities after particles are rendered.
	 */
	@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		// With no trails, the render state is never touched.
		if (TRAILS.isEmpty()) return;

		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		if (level == null) return;

		// Vertices are later made relative to this camera position.
		Vec3 cam = event.getCamera().m_90583_();
		Matrix4f mat = event.getPoseStack().m_85850_().m_252922_();
		long tick = level.m_46467_();
		float partial = event.getPartialTick();

		RenderSystem.enableBlend();
		// Additive blending (SRC_ALPHA, ONE) only brightens what lies behind. With depth writes
		// off, overlapping ribbons don't hide each other, and with culling off both faces show.
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::m_172814_);
		RenderSystem.setShaderTexture(0, SPEED_LINE_TEXTURE);

		// addRibbon writes position, color and texture coordinates per vertex, so this format and
		// shader must take exactly those elements.
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		// Every entity's ribbons go into this one QUADS batch, drawn by a single end call below.
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

		for (Entity entity : level.m_104735_()) {
			if (!(entity instanceof LivingEntity living) || !living.m_21023_(ModMobEffects.SUB_LIGHT.get())) continue;
			List<TrailPoint> trail = TRAILS.get(entity.m_20148_());
			if (trail == null || trail.isEmpty()) continue;

			// The ribbon starts at the position interpolated by partial tick, at the same 55%
			// height used in recordTrail, so it stays attached to the rendered body between ticks.
			double hx = Mth.m_14139_(partial, living.f_19790_, living.m_20185_());
			double hy = Mth.m_14139_(partial, living.f_19791_, living.m_20186_()) + living.m_20206_() * 0.55;
			double hz = Mth.m_14139_(partial, living.f_19792_, living.m_20189_());
			drawTrail(buffer, mat, cam, hx, hy, hz, trail, tick);
		}

		// Draws the whole batch.
		Tesselator.m_85913_().m_85914_();

		// Restores the default cull, depth and blend state so later rendering does not inherit
		// additive, non-depth-writing settings.
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
	}

	/**
	 * Walks the trail from newest to oldest, each segment running from the previous point (first
	 * the head) to the next older point. The side vector is the cross product of the segment with
	 * the direction to the camera, normalized, so ribbons face the viewer. Alpha is
	 * 0.85*(1-age/10). For example, a 4-tick-old point gives 0.51: the centre core gets 0.51, the
	 * side cores 0.306, and the side glows about 0.107.
	 */
	private static void drawTrail(BufferBuilder buffer, Matrix4f mat, Vec3 cam, double hx, double hy, double hz,
								  List<TrailPoint> trail, long tick) {
		double px = hx;
		double py = hy;
		double pz = hz;

		for (int i = trail.size() - 1; i >= 0; i--) {
			TrailPoint p = trail.get(i);
			double dx = p.x() - px;
			double dy = p.y() - py;
			double dz = p.z() - pz;
			double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// Zero-length and over-6-block segments are skipped, but the walk still advances to
			// that point.
			if (len > 0.0001 && len <= MAX_SEGMENT_LENGTH) {
				double mx = (px + p.x()) * 0.5;
				double my = (py + p.y()) * 0.5;
				double mz = (pz + p.z()) * 0.5;
				double vx = cam.f_82479_ - mx;
				double vy = cam.f_82480_ - my;
				double vz = cam.f_82481_ - mz;
				double sx = dy * vz - dz * vy;
				double sy = dz * vx - dx * vz;
				double sz = dx * vy - dy * vx;
				double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
				// A segment pointing straight at the camera has a zero cross product and cannot be
				// given a width.
				if (sl > 1.0E-5) {
					sx /= sl;
					sy /= sl;
					sz /= sl;
					float age = (tick - p.tick()) / (float) TRAIL_LIFETIME_TICKS;
					float alpha = 0.85F * (1.0F - age);
					// Points 10 ticks old reach alpha 0 and are skipped, while 9-tick-old points
					// still draw at 0.085.
					if (alpha > 0.03F) {
						// Three parallel strands offset ±0.13 along the side vector. Each strand
						// is drawn as a narrow core (half-width 0.10) plus a wide glow (half-width
						// 0.30) at 35% of the core's alpha.
						double[] offsets = {-0.13, 0.0, 0.13};
						for (double offset : offsets) {
							// Side strands are drawn at 60% of the centre strand's alpha.
							double edge = offset == 0.0 ? 1.0 : 0.6;
							double ox = sx * offset;
							double oy = sy * offset;
							double oz = sz * offset;
							addRibbon(buffer, mat, cam, px + ox, py + oy, pz + oz, p.x() + ox, p.y() + oy, p.z() + oz,
									sx, sy, sz, 0.10, alpha * (float) edge, 1.0F, 0.82F, 0.30F);
							addRibbon(buffer, mat, cam, px + ox, py + oy, pz + oz, p.x() + ox, p.y() + oy, p.z() + oz,
									sx, sy, sz, 0.30, alpha * (float) edge * 0.35F, 1.0F, 0.70F, 0.20F);
						}
					}
				}
			}
			px = p.x();
			py = p.y();
			pz = p.z();
		}
	}

	/**
	 * Builds one quad with corners a+side, a−side, b−side, b+side, each side offset scaled by
	 * half. Going round in that order keeps the quad from crossing itself. U spans the width and v
	 * the length. The camera is subtracted in double before the float cast, which keeps precision
	 * at large world coordinates.
	 */
	private static void addRibbon(BufferBuilder buffer, Matrix4f mat, Vec3 cam, double ax, double ay, double az,
								  double bx, double by, double bz, double sx, double sy, double sz, double half,
								  float alpha, float r, float g, float b) {
		float x1 = (float) (ax + sx * half - cam.f_82479_);
		float y1 = (float) (ay + sy * half - cam.f_82480_);
		float z1 = (float) (az + sz * half - cam.f_82481_);
		float x2 = (float) (ax - sx * half - cam.f_82479_);
		float y2 = (float) (ay - sy * half - cam.f_82480_);
		float z2 = (float) (az - sz * half - cam.f_82481_);
		float x3 = (float) (bx - sx * half - cam.f_82479_);
		float y3 = (float) (by - sy * half - cam.f_82480_);
		float z3 = (float) (bz - sz * half - cam.f_82481_);
		float x4 = (float) (bx + sx * half - cam.f_82479_);
		float y4 = (float) (by + sy * half - cam.f_82480_);
		float z4 = (float) (bz + sz * half - cam.f_82481_);

		buffer.m_252986_(mat, x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(0, 0).m_5752_();
		buffer.m_252986_(mat, x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(1, 0).m_5752_();
		buffer.m_252986_(mat, x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(1, 1).m_5752_();
		buffer.m_252986_(mat, x4, y4, z4).m_85950_(r, g, b, alpha).m_7421_(0, 1).m_5752_();
	}

	/**
	 * Fades linearly from 0.25 to 0 over 40 ticks. For example, a 20-tick-old snapshot gives
	 * 0.125. Callers skip values at or below 0.01, i.e. snapshots older than 38.4 ticks.
	 */
	private static float snapshotAlpha(long tick, Snapshot snap) {
		float age = (tick - snap.tick()) / (float) SNAPSHOT_LIFETIME_TICKS;
		return 0.25F * (1.0F - age);
	}

	@SubscribeEvent
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void onRenderLiving(RenderLivingEvent.Post<LivingEntity, EntityModel<LivingEntity>> event) {
		// Runs after a vanilla living renderer has drawn the entity. It redraws the renderer's
		// model once per snapshot with the entity's own texture, tinted by the snapshot alpha.
		// Only the model's current part poses are drawn, placed at the snapshot's position and
		// yaw.
		LivingEntity entity = event.getEntity();
		if (!entity.m_21023_(ModMobEffects.SUB_LIGHT.get())) return;

		var renderer = event.getRenderer();
		EntityModel<LivingEntity> model = renderer.m_7200_();
		ResourceLocation texture = renderer.m_5478_(entity);
		MultiBufferSource buffer = event.getMultiBufferSource();
		PoseStack poseStack = event.getPoseStack();
		long tick = entity.m_9236_().m_46467_();
		VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(texture));
		int light = event.getPackedLight();
		float partial = event.getPartialTick();

		List<Snapshot> list = SNAPSHOTS.get(entity.m_20148_());
		if (list == null || list.isEmpty()) return;

		for (Snapshot snap : list) {
			float alpha = snapshotAlpha(tick, snap);
			if (alpha <= 0.01F) continue;

			// Each snapshot pushes and pops its own pose, so translations do not build up across
			// the loop.
			poseStack.m_85836_();
			// The pose stack is already at the entity's rendered spot, so only the offset from the
			// entity's interpolated position is applied.
			poseStack.m_85837_(snap.x() - Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()),
					snap.y() - Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_()),
					snap.z() - Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_()));
			// Rotates about Y by 180 minus the snapshot yaw, then flips x and y and shifts down
			// 1.501 before drawing the model.
			poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - snap.bodyYaw()));
			poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
			poseStack.m_252880_(0.0F, -1.501F, 0.0F);
			model.m_7695_(poseStack, consumer, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
			poseStack.m_85849_();
		}
	}

	/**
	 * GeckoLib mobs use {@link GeoEntityRenderer}, not {@link LivingEntityRenderer}.
	 * Replay the baked model with snapshot poses so afterimages match the GeckoLib transform path.
	 */
	@SubscribeEvent
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void onGeoRender(GeoRenderEvent.Entity.Post event) {
		// Same afterimage replay for GeckoLib entities. The event's renderer is cast to
		// GeoEntityRenderer and the entity to GeoAnimatable, so any other types would throw
		// ClassCastException.
		Entity entity = event.getEntity();
		if (!(entity instanceof LivingEntity living) || !living.m_21023_(ModMobEffects.SUB_LIGHT.get())) {
			return;
		}

		BakedGeoModel model = event.getModel();
		PoseStack poseStack = event.getPoseStack();
		MultiBufferSource bufferSource = event.getBufferSource();
		float partialTick = event.getPartialTick();
		int light = event.getPackedLight();
		long tick = living.m_9236_().m_46467_();
		GeoEntityRenderer renderer = (GeoEntityRenderer) event.getRenderer();
		GeoAnimatable animatable = (GeoAnimatable) living;
		ResourceLocation texture = renderer.getTextureLocation(animatable);
		RenderType tinted = RenderType.m_234338_(texture);
		VertexConsumer buffer = bufferSource.m_6299_(tinted);

		List<Snapshot> list = SNAPSHOTS.get(living.m_20148_());
		if (list == null || list.isEmpty()) return;

		for (Snapshot snap : list) {
			float alpha = snapshotAlpha(tick, snap);
			if (alpha <= 0.01F) continue;

			poseStack.m_85836_();
			poseStack.m_85837_(snap.x() - Mth.m_14139_(partialTick, living.f_19790_, living.m_20185_()),
					snap.y() - Mth.m_14139_(partialTick, living.f_19791_, living.m_20186_()),
					snap.z() - Mth.m_14139_(partialTick, living.f_19792_, living.m_20189_()));
			// The rotation is the difference between the current and recorded body yaw, applied on
			// top of the pose stack this event supplies.
			poseStack.m_252781_(Axis.f_252436_.m_252977_(living.f_20883_ - snap.bodyYaw()));
			// Every snapshot reuses the same tinted render type and buffer, and only the alpha
			// changes per snapshot.
			renderer.reRender(model, poseStack, bufferSource, animatable, tinted, buffer,
					partialTick, light, OverlayTexture.f_118083_,
					1.0F, 1.0F, 1.0F, alpha);
			poseStack.m_85849_();
		}
	}
}
