/*
 * Subclass of GlassesMakiItem.Helmet that overrides only getArmorTexture, returning one fixed
 * texture path for every stack, wearer, slot and type, so all other behaviour comes from the
 * parent.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import net.mcreator.jujutsucraft.item.GlassesMakiItem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * 白色眼镜头盔：沿用 {@link GlassesMakiItem.Helmet} 的全部行为，仅替换贴图为白色版本。
 */
public class WhiteGlassesMakiHelmetItem extends GlassesMakiItem.Helmet {

	private static final String WHITE_TEXTURE = "realistic_jujutsu_kaisen:textures/entities/glasses_maki_white.png";

	@Override
	public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
		return WHITE_TEXTURE;
	}
}
