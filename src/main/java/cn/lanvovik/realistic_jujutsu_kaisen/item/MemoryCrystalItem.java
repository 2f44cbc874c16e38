/*
 * An item whose right-click calls MemoryModeSelectScreen.open when f_46443_ is set. Otherwise it
 * does nothing. Both branches return m_19090_ with the stack unshrunk, so the crystal is never
 * used up.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.client.MemoryModeSelectScreen;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Opens the memory mode selection screen on the client.
 * No server-side effects and the item is not consumed.
 */
public class MemoryCrystalItem extends Item {

	public MemoryCrystalItem() {
		// A stack limit of one and EPIC rarity. No use duration is set, because the screen opens
		// on the click itself.
		super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		if (level.f_46443_) {
			// open() is called only in the branch where f_46443_ is set. The screen runs no code
			// when the flag is false.
			MemoryModeSelectScreen.open();
			return InteractionResultHolder.m_19090_(stack);
		}
		// When the flag is false, the result is the same as the other branch, and there is no
		// shrink or message.
		return InteractionResultHolder.m_19090_(stack);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag tooltipFlag) {
		// Both tooltip lines are translation keys, so their wording lives in the language files.
		list.add(Component.m_237115_("item.rjjk.memory_crystal.tooltip1"));
		list.add(Component.m_237115_("item.rjjk.memory_crystal.tooltip2"));
	}
}
