/*
 * Declares a beneficial effect that hands each of its calls to InfinityActiveTickProcedure,
 * passing the level from m_9236_() and the entity itself.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.procedures.InfinityActiveTickProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class HighLimitlessEffect extends MobEffect {
	public HighLimitlessEffect() {
		super(MobEffectCategory.BENEFICIAL, 0x00BFFF);
	}

	// 每Tick执行无下限逻辑
	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		InfinityActiveTickProcedure.execute(entity.m_9236_(), entity);
	}

	// 每Tick均触发
	@Override
	public boolean m_6584_(int duration, int amplifier) {
		// Because this answers true for any duration, the procedure above runs on every check
		// instead of at spaced intervals.
		return true;
	}

	// 无治愈物品，牛奶无法清除
	@Override
	public List<ItemStack> getCurativeItems() {
		// Builds a new empty list on each call, so no item stack is listed as removing this
		// effect.
		return new ArrayList<>();
	}
}
