package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;

import net.mcreator.jujutsucrafts.procedures.EntityVeilOnEntityTickUpdateProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Replaces the veil's block placement: on the server, places this mod's {@code curtain_barrier}
 * at the position if it is inside the world height, loaded, and air or replaceable. The original
 * placement is always cancelled.</p>
 */
@Mixin(value = EntityVeilOnEntityTickUpdateProcedure.class,
		remap = false)
public class MixinEntityVeilBarrierBlock {

	/**
	 * Replaces the whole method on every path. Client levels and rejected positions place nothing
	 * at all.
	 */
	@Inject(method = "processVeilBlock", at = @At("HEAD"), cancellable = true, remap = false)
	private static void rjjk$placeOwnBarrier(LevelAccessor world, double xPos, double yPos, double zPos, CompoundTag entityData, CallbackInfo ci) {
		if (world instanceof ServerLevel serverLevel) {
			// Floor before the cast, so a Y of -0.5 maps to block -1 and not 0.
			int blockY = (int) Math.floor(yPos);
			// 过滤世界Y轴越界坐标
			if (blockY >= serverLevel.m_141937_() && blockY < serverLevel.m_151558_()) {
				BlockPos pos = new BlockPos((int) Math.floor(xPos), blockY, (int) Math.floor(zPos));
				// 坐标已加载
				if (serverLevel.m_46805_(pos)) {
					BlockState current = serverLevel.m_8055_(pos);
					// 已是幕帘屏障则跳过；仅当原方块为空气/可替换方块时放置
					if (current.m_60734_() != ModBlocks.CURTAIN_BARRIER.get()
							&& (current.m_60795_() || current.m_247087_()))
						serverLevel.m_7731_(pos, ModBlocks.CURTAIN_BARRIER.get().m_49966_(), 3);
				}
			}
		}
		ci.cancel();
	}
}
