// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.SelectedArmorEquipProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class SelectedArmorEquipProcedure {
	public static void execute(Entity entity, ItemStack itemstack1, ItemStack itemstack2, ItemStack itemstack3, ItemStack itemstack4, ItemStack itemstack5, ItemStack itemstack6, ItemStack itemstack7, ItemStack itemstack8) {
	}
}
