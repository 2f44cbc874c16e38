/*
 * The revival core block stores a boss entity type, a required Environment and a boss name, and
 * creates a RevivalCoreBlockEntity that does the charging through the server ticker installed
 * here. That block entity calls Environment.matches on every tick and calls spawnChargeParticles
 * while charge builds. Once withDropItem has set an item, right-clicking removes the core and
 * hands that item back to the player.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.block;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;

/**
 * 复活核心方块：放在对应环境中（草方块上、岩浆或水旁）时持续充能，
 * 充满后在原地生成对应的 Boss 并移除自身。
 */
public class RevivalCoreBlock extends BaseEntityBlock
{
	/**
	 * Each constant decides which surroundings count as valid for charging.
	 */
	public enum Environment
	{
		LAVA, GRASS, WATER;

		/** 判定核心所在位置是否处于该环境。 */
		public boolean matches(Level level, BlockPos pos)
		{
			return switch (this)
			{
				// GRASS compares the block state at one position derived from pos with a single
				// fixed block and never looks at fluids. LAVA and WATER share neighborsFluid and
				// differ only in the tag.
				case GRASS -> level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50440_);
				case LAVA -> neighborsFluid(level, pos, FluidTags.f_13132_);
				case WATER -> neighborsFluid(level, pos, FluidTags.f_13131_);
			};
		}

		/** 核心本身或任一朝向的相邻方块处于对应流体中即算命中。 */
		private static boolean neighborsFluid(Level level, BlockPos pos, TagKey<Fluid> tag)
		{
			// The core's own position is tested before its neighbours. The loop then tries all six
			// Direction values and returns on the first hit.
			if (level.m_6425_(pos).m_205070_(tag))
				return true;
			for (Direction d : Direction.values())
			{
				if (level.m_6425_(pos.m_121945_(d)).m_205070_(tag))
					return true;
			}
			return false;
		}
	}

	/**
	 * This is a Supplier, so the entity type is only resolved when getBossType is called, not when
	 * the block is constructed.
	 */
	private final Supplier<EntityType<?>> bossType;
	private final Environment environment;
	private final String bossName;
	/**
	 * This field is not final because withDropItem sets it after construction. While it is null,
	 * right-click removal is off.
	 */
	private Supplier<Item> coreItem;

	public RevivalCoreBlock(BlockBehaviour.Properties properties, Supplier<EntityType<?>> bossType,
							Environment environment, String bossName)
	{
		super(properties);
		this.bossType = bossType;
		this.environment = environment;
		this.bossName = bossName;
	}

	/**
	 * 设置右键时拆下核心并返还给玩家的物品。
	 * 不设置时右键不做处理。
	 */
	public RevivalCoreBlock withDropItem(Supplier<Item> item)
	{
		// Returning this lets the call be chained straight onto the constructor.
		this.coreItem = item;
		return this;
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
								 InteractionHand hand, BlockHitResult hit)
	{
		// When f_46443_ is set, or no drop item is configured, the click is reported as SUCCESS
		// and the block stays in place.
		if (level.f_46443_ || coreItem == null)
			return InteractionResult.SUCCESS;
		Item item = coreItem.get();
		if (item == null)
			return InteractionResult.PASS; // 物品不可用时不拆下核心
		// The block is removed before the item is handed over, and its block entity goes with it.
		// A core picked up mid-charge therefore starts again from zero when it is placed.
		level.m_7471_(pos, false);
		ItemStack stack = new ItemStack(item);
		// If the first hand-over call returns false, the same stack is passed to m_36176_ instead.
		if (!player.m_150109_().m_36054_(stack))
			player.m_36176_(stack, false);
		level.m_5594_(null, pos, SoundEvents.f_12019_, SoundSource.PLAYERS, 0.6F, 1.4F);
		// CONSUME marks the click as handled after the core has been taken.
		return InteractionResult.CONSUME;
	}

	public EntityType<?> getBossType()
	{
		// The supplier is resolved on every call. revive calls this once per spawn.
		return bossType.get();
	}

	public Environment getEnvironment()
	{
		return environment;
	}

	public String getBossName()
	{
		return bossName;
	}

	@Override
	public RenderShape m_7514_(BlockState state)
	{
		// BaseEntityBlock's default render shape is INVISIBLE. Returning MODEL makes the core draw
		// its normal block model.
		return RenderShape.MODEL;
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state)
	{
		// Every core position gets its own block entity, and that entity holds the charge counter.
		return new RevivalCoreBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
																  BlockEntityType<T> type)
	{
		// No ticker is installed while f_46443_ is set. serverTick also rechecks that the level is
		// a ServerLevel.
		if (level.f_46443_)
			return null;
		// The lambda's block entity parameter is typed as RevivalCoreBlockEntity, so it can call
		// serverTick directly. m_152132_ receives REVIVAL_CORE_BE to compare against the requested
		// type.
		return m_152132_(type, ModBlocks.REVIVAL_CORE_BE.get(),
				(tickLevel, tickPos, tickState, tickBe) ->
						RevivalCoreBlockEntity.serverTick(tickLevel, tickPos, tickState, tickBe));
	}

	/**
	 * This is package-private so that RevivalCoreBlockEntity can call it every 20 charge ticks.
	 * Each call always sends a small burst of the first particle type at pos offset by 0.5, 1.0,
	 * 0.5. When the random float drawn is below 0.1, it also sends one particle of the second
	 * type.
	 */
	static void spawnChargeParticles(ServerLevel level, BlockPos pos)
	{
		RandomSource random = level.f_46441_;
		level.m_8767_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
				2, 0.25, 0.1, 0.25, 0.01);
		if (random.m_188501_() < 0.1F)
			level.m_8767_(ParticleTypes.f_123744_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
					1, 0.2, 0.1, 0.2, 0.0);
	}
}
