package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.DimensionalDistortionHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps protected non-player living entities alive on the server by cancelling
 * {@code setRemoved} with reason KILLED or DISCARDED, unless the entity carries the
 * {@code rjjk_void_slash_bypass} marker.
 */
@Mixin(Entity.class)
public abstract class MixinEntityDimensionalDistortion {

	/**
	 * Runs at HEAD of every Entity.setRemoved. Cancelling leaves the entity in the world, so every
	 * early return here must keep its removal.
	 */
	@Inject(method = "setRemoved(Lnet/minecraft/world/entity/Entity$RemovalReason;)V",
			at = @At("HEAD"), cancellable = true)
	private void rjjk$blockForcedSetRemoved(Entity.RemovalReason reason, CallbackInfo ci) {
		Object selfObj = this;
		if (!(selfObj instanceof LivingEntity self)) return;
		if (self.m_9236_().f_46443_) return;        // client-side no-op
		if (self instanceof Player) return;        // never interfere with players
		// Other reasons, such as chunk unloading or changing dimension, must go through, or the
		// entity state would fall out of step.
		if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) return; // never block other removal reasons

		// A persistent-data flag lets void slash remove a protected entity. It is checked before
		// the protection lookup.
		if (self.getPersistentData().m_128471_("rjjk_void_slash_bypass")) return;
		if (DimensionalDistortionHandler.isProtected(self))
			ci.cancel();
	}
}
