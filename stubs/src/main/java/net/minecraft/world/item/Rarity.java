// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Rarity: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.ChatFormatting;

public enum Rarity {
    COMMON(ChatFormatting.WHITE), UNCOMMON(ChatFormatting.YELLOW), RARE(ChatFormatting.AQUA), EPIC(ChatFormatting.LIGHT_PURPLE);

    /**
     * The colour is dropped here; the game keeps it in a field.
     */
    Rarity(ChatFormatting color) { }
}
