/*
 * This block entity holds the charge counter of one revival core, advanced by the ticker that
 * RevivalCoreBlock installs. On each tick serverTick checks the block's Environment: a miss resets
 * charge to zero, and a hit adds one. At REQUIRED_TICKS, revive spawns the boss and removes the
 * core. The counter is saved to and loaded from NBT under the charge key.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.block;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RevivalCoreBlockEntity extends BlockEntity
{
	/** 累积满该刻数后复活（200 刻 = 10 秒）。 */
	public static final int REQUIRED_TICKS = 200;
	private static final String NBT_CHARGE = "charge";

	private int charge;

	public RevivalCoreBlockEntity(BlockPos pos, BlockState state)
	{
		super(ModBlocks.REVIVAL_CORE_BE.get(), pos, state);
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, RevivalCoreBlockEntity be)
	{
		if (!(level instanceof ServerLevel serverLevel))
			return;
		if (!(state.m_60734_() instanceof RevivalCoreBlock core))
			return;

		if (!core.getEnvironment().matches(serverLevel, pos))
		{
			// m_6596_ is called only when a non-zero charge is actually cleared, not on every tick
			// spent outside the environment.
			if (be.charge != 0)
			{
				be.charge = 0;
				be.m_6596_();
			}
			return;
		}

		be.charge++;
		// With a steady environment, ticks 20, 40, up to 200 give ten particle bursts. At 200 the
		// burst happens first, then the revival.
		if (be.charge % 20 == 0)
		{
			RevivalCoreBlock.spawnChargeParticles(serverLevel, pos);
			be.m_6596_();
		}

		// Using >= rather than == also triggers revival for a charge loaded from NBT above 200.
		if (be.charge >= REQUIRED_TICKS)
			revive(serverLevel, pos, core);
	}

	private static void revive(ServerLevel level, BlockPos pos, RevivalCoreBlock core)
	{
		EntityType<?> type = core.getBossType();
		Entity entity = type.m_20615_(level);
		// If m_20615_ returns null, no entity spawns, but the core is still removed below.
		if (entity != null)
		{
			// The entity is placed at pos offset by 0.5, 1.0, 0.5, with its first angle set to a
			// random float times 360 and its second angle set to 0.
			entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
					level.f_46441_.m_188501_() * 360.0F, 0.0F);
			if (entity instanceof Mob mob)
				mob.m_21530_();
			// 标记为由玩家复活的实体
			entity.getPersistentData().m_128379_("rjjk_revived_by_player", true);
			level.m_7967_(entity);
		}
		// This runs whether or not an entity was created, so the core is used up either way.
		level.m_7471_(pos, false);
	}

	@Override
	protected void m_183515_(CompoundTag tag)
	{
		super.m_183515_(tag);
		tag.m_128405_(NBT_CHARGE, charge);
	}

	@Override
	public void m_142466_(CompoundTag tag)
	{
		super.m_142466_(tag);
		charge = tag.m_128451_(NBT_CHARGE);
	}
}
