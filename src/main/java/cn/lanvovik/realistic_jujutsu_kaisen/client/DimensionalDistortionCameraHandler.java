/*
 * Each client tick, this turns the dimensional_distortion post-processing shader on or off. The
 * shader is wanted while a living entity with the DIMENSIONAL_DISTORTION or WORLD_BARRIER effect
 * is within 24 blocks of the camera entity. onClientTick gets the wanted state from shouldDistort
 * and compares it with whether the renderer's current chain is named EFFECT, so it acts only when
 * the two differ. A failed load is recorded in lastFailedAttemptTick, which spaces later attempts
 * at least 200 game ticks apart.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 客户端：在带有 DIMENSIONAL_DISTORTION 或 WORLD_BARRIER 效果的实体附近切换到 dimensional_distortion 后处理镜头。 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DimensionalDistortionCameraHandler {

	/**
	 * Used twice: it grows the camera's bounding box for the entity query, and it is the exact
	 * distance limit in the loop.
	 */
	private static final double RADIUS = 24.0D;
	private static final ResourceLocation EFFECT = new ResourceLocation("realistic_jujutsu_kaisen", "shaders/post/dimensional_distortion.json");

	// 防止着色器持续无法加载（如资源缺失）时每个 tick 重试造成性能问题
	private static long lastFailedAttemptTick = Long.MIN_VALUE;
	/**
	 * Measured in level game time; for example, a failed load at tick 1000 blocks any new attempt
	 * until tick 1200.
	 */
	private static final long FAILED_RETRY_INTERVAL = 200L;

	private DimensionalDistortionCameraHandler() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// The tick event fires for both phases, so acting only on END does the work once per tick.
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		// The level, the player and the renderer are all used below, so nothing runs until each
		// one is present.
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91063_ == null) return;

		GameRenderer gr = mc.f_91063_;
		boolean want = shouldDistort(mc);
		PostChain current = gr.m_109149_();
		// Any chain whose name is not EFFECT's string form counts as inactive, so it is replaced
		// when distortion is wanted.
		boolean active = current != null && EFFECT.toString().equals(current.m_110022_());

		if (want && !active) {
			long now = mc.f_91073_.m_46467_();
			// 尚未失败过时不做间隔判定（Long.MIN_VALUE 相减会溢出）
			if (lastFailedAttemptTick != Long.MIN_VALUE && now - lastFailedAttemptTick < FAILED_RETRY_INTERVAL) return;
			gr.m_109128_(EFFECT);
			// 加载失败时当前效果仍为 null，记录时间避免下个 tick 立即重试
			if (gr.m_109149_() == null) lastFailedAttemptTick = now;
		} else if (!want && active) {
			// This is reached only when our own chain is active, so a chain set by anything else
			// is never shut down here.
			gr.m_109086_();
		}
	}

	/**
	 * The box query gathers candidates that carry either effect, and the loop then confirms one of
	 * them by true distance.
	 */
	private static boolean shouldDistort(Minecraft mc) {
		Entity camera = mc.m_91288_();
		if (camera == null) return false;
		AABB box = camera.m_20191_().m_82400_(RADIUS);
		List<LivingEntity> nearby = mc.f_91073_.m_6443_(LivingEntity.class, box, e -> e.m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get()) || e.m_21023_(ModMobEffects.WORLD_BARRIER.get()));
		boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
		for (LivingEntity le : nearby) {
			// 第一人称下跳过镜头实体自身
			if (le == camera && firstPerson) continue;
			// 球形半径判定（盒子角落超出半径）
			if (camera.m_20270_(le) <= RADIUS) return true;
		}
		// It stays off when no entity qualifies, including when the only candidate is the camera
		// entity itself being skipped.
		return false;
	}
}
