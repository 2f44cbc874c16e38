/*
 * Hooks the follow procedure at the point where it discards an entity, so a Mahoraga owned by a
 * TenShadowsTojiEntity hands a wheel helmet back to that owner before it vanishes. The owner is
 * found through the OWNER_UUID string in the Mahoraga's persistent data and
 * GetEntityFromUUIDProcedure. Any other entity, a missing owner, or an owner of another type
 * leaves the procedure unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.TenShadowsTojiEntity;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.FollowEntityProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Right before {@code FollowEntityProcedure.execute} discards a Mahoraga whose owner is a
 * {@link TenShadowsTojiEntity}, a Mahoraga wheel helmet (with the worn helmet's tag) is put on
 * the Toji's head.</p>
 */
@Mixin(value = FollowEntityProcedure.class, remap = false)
public class MixinFollowEntityProcedure {

	@Inject(method = "execute",
	        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;discard()V", remap = false),
	        remap = false)
	private static void rjjk$returnTojiMahoragaWheelOnDespawn(LevelAccessor world, Entity entity, CallbackInfo ci) {
		// The injection point matches every discard call inside execute, so non-Mahoraga entities
		// have to be filtered out here.
		if (!(entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity mahoraga)) return;
		LivingEntity toji = resolveTojiOwner(world, mahoraga);
		if (toji == null) return;

		ItemStack mahoragaHead = mahoraga.m_6844_(EquipmentSlot.HEAD);
		// Either helmet item yields a wheel helmet. Any other head item, including an empty stack,
		// gives Toji nothing and leaves his head slot as it was.
		if (mahoragaHead.m_41720_() == JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()
				|| mahoragaHead.m_41720_() == JujutsucraftModItems.MAHORAGA_BODY_HELMET.get()) {
			// Copy the worn helmet's tag onto a fresh wheel and put it on Toji's head
			ItemStack wheel = new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get());
			CompoundTag tag = mahoragaHead.m_41783_();
			// Without a tag, the new wheel keeps its default data.
			if (tag != null) wheel.m_41751_(tag.m_6426_());
			toji.m_8061_(EquipmentSlot.HEAD, wheel);
		}
	}

	private static LivingEntity resolveTojiOwner(LevelAccessor world, Entity mahoraga) {
		String uuid = mahoraga.getPersistentData().m_128461_("OWNER_UUID");
		if (uuid.isEmpty()) return null;
		Entity owner = GetEntityFromUUIDProcedure.execute(world, uuid);
		if (owner instanceof TenShadowsTojiEntity toji) return toji;
		return null;
	}
}
