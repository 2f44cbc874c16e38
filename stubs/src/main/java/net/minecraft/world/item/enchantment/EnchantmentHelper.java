// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.EnchantmentHelper: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /**
     * getDamageBonus: the sum of the damage bonuses of the stack's enchantments. No enchantment
     * types exist in these stand-ins, so no stack carries a bonus.
     */
    public static float m_44833_(ItemStack stack, MobType type) { return 0.0F; }
}
