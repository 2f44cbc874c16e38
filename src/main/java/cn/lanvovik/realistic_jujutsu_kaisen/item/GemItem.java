/*
 * A reusable summon item. It is built with a rarity, an entity type supplier and a display name.
 * On right-click it asks the supplier for the type, creates the entity in the ServerLevel, places
 * it on the player, adds it, and shrinks the stack. Unlike the fixed gem items, the spawned type
 * and the name in the tooltip come from the constructor.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Item that summons a specific entity when right-clicked.
 *
 * The summoned entity spawns at the player's position, then the item is
 * consumed (unless in creative mode).
 */
public class GemItem extends Item {

	/**
	 * get() is called on each use, not in the constructor, so the type only has to be available by
	 * the time the item is used.
	 */
	private final Supplier<? extends EntityType<?>> summonEntityType;
	/**
	 * It is used only in the tooltip text and has no effect on which entity spawns.
	 */
	private final String summonName;

	public GemItem(Rarity rarity, Supplier<? extends EntityType<?>> summonEntityType, String summonName) {
		super(new Properties().m_41487_(1).m_41497_(rarity));
		this.summonEntityType = summonEntityType;
		this.summonName = summonName;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		if (level.f_46443_) return InteractionResultHolder.m_19090_(player.m_21120_(hand));

		ItemStack stack = player.m_21120_(hand);
		if (level instanceof ServerLevel serverLevel) {
			// Each use builds a fresh entity from the supplied type, so repeated uses spawn
			// separate entities.
			EntityType<?> type = summonEntityType.get();
			Entity entity = type.m_20615_(serverLevel);
			// A null from m_20615_ means nothing spawns, but the stack is still shrunk below.
			if (entity != null) {
				entity.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
					player.m_146908_(), player.m_146909_());
				serverLevel.m_7967_(entity);
			}
		}

		if (!player.m_7500_()) {
			stack.m_41774_(1);
		}
		return InteractionResultHolder.m_19096_(stack);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag tooltipFlag) {
		list.add(Component.m_237113_("\u00a7d史诗级物品"));
		list.add(Component.m_237113_("\u00a77右键使用: 在当前位置召唤" + summonName));
		// This drop line is the same for every instance, whatever summonName holds.
		list.add(Component.m_237113_("\u00a78击杀原版漏壶/坨艮/花御时会掉落"));
	}
}
