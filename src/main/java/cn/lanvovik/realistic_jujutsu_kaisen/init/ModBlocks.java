/*
 * Registers the mod's blocks and block entity types through two deferred registers in the
 * "realistic_jujutsu_kaisen" namespace. Each entry is a supplier, so nothing is built until Forge
 * fires its registry events, and that happens only once register(IEventBus) has attached both
 * registers to the mod event bus. The three revival core blocks share RevivalCoreBlock and differ
 * only in the entity they revive, the environment they need, their display name and their drop
 * item. The block entity types fetch those blocks with get(), so blocks must be registered first.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.init;

import cn.lanvovik.realistic_jujutsu_kaisen.block.CurtainBarrierBlock;
import cn.lanvovik.realistic_jujutsu_kaisen.block.LifePraiseFlowerBlock;
import cn.lanvovik.realistic_jujutsu_kaisen.block.LifePraiseGrassBlock;
import cn.lanvovik.realistic_jujutsu_kaisen.block.RevivalCoreBlock;
import cn.lanvovik.realistic_jujutsu_kaisen.block.RevivalCoreBlockEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.block.SpeedForceDomainBlock;
import cn.lanvovik.realistic_jujutsu_kaisen.block.SpeedForceDomainBlockEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 复活核心方块、领域方块及对应 BlockEntity 的集中注册
 */
public class ModBlocks {

    /**
     * Holds only static registrations; the private constructor stops instances.
     */
    private ModBlocks() {}

    /**
     * The namespace must equal the mod id, because each name below becomes an id such as
     * "realistic_jujutsu_kaisen:curtain_barrier".
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "realistic_jujutsu_kaisen");

    public static final RegistryObject<Block> LIFE_PRAISE_GRASS = BLOCKS.register(
            "life_praise_grass",
            () -> new LifePraiseGrassBlock(Block.Properties.m_60926_(Blocks.f_50034_).m_222994_())
    );

    public static final RegistryObject<Block> LIFE_PRAISE_FLOWER = BLOCKS.register(
            "life_praise_flower",
            () -> new LifePraiseFlowerBlock(Block.Properties.m_60926_(Blocks.f_50111_).m_222994_())
    );

    /**
     * 帷幕结界方块：不可破坏，不掉落物品。
     */
    public static final RegistryObject<Block> CURTAIN_BARRIER = BLOCKS.register(
            "curtain_barrier",
            () -> new CurtainBarrierBlock(Block.Properties.m_60926_(Blocks.f_50058_)
                    .m_60913_(-1.0f, 3_600_000.0f).m_60955_().m_222994_()
                    .m_60971_((state, world, pos) -> false)
                    .m_60960_((state, world, pos) -> false))
    );

    /**
     * 神速领域方块：不可破坏（硬度 -1.0f，抗爆 3_600_000.0f），不掉落物品，亮度 15。
     */
    public static final RegistryObject<Block> SPEED_FORCE_DOMAIN_BLOCK = BLOCKS.register(
            "speed_force_domain_block",
            () -> new SpeedForceDomainBlock(Block.Properties.m_60926_(Blocks.f_50058_)
                    .m_60913_(-1.0f, 3_600_000.0f)
                    .m_222994_()
                    .m_60955_()
                    .m_60953_(state -> 15)
                    .m_60971_((state, world, pos) -> false)
                    .m_60960_((state, world, pos) -> false))
    );

    /**
     * The revived entity type and the drop item are passed as suppliers rather than fetched here.
     * Items and entity types are registered after blocks, so their registry objects cannot yet be
     * read when this block is constructed.
     */
    public static final RegistryObject<Block> BLAZING_ROCK = BLOCKS.register(
            "blazing_rock",
            () -> new RevivalCoreBlock(
                    Block.Properties.m_60926_(Blocks.f_50069_).m_222994_(),
            // 复活的实体类型
            () -> ModEntities.DARK_JOGO.get(),
            // 所需环境
            RevivalCoreBlock.Environment.LAVA,
            // 显示名称
            "暗色岩漏壶"
            )
                    // 对应的掉落物品
                    .withDropItem(() -> ModItems.BLAZING_ROCK.get())
    );

    /**
     * Same construction as BLAZING_ROCK, with the GRASS environment, CARBON_HANAMI and its own
     * drop.
     */
    public static final RegistryObject<Block> ETERNAL_SEED = BLOCKS.register(
            "eternal_seed",
            () -> new RevivalCoreBlock(
                    Block.Properties.m_60926_(Blocks.f_50069_).m_222994_(),
                    () -> ModEntities.CARBON_HANAMI.get(),
                    RevivalCoreBlock.Environment.GRASS,
                    "石炭纪花御"
            )
                    .withDropItem(() -> ModItems.ETERNAL_SEED.get())
    );

    /**
     * WATER variant, reviving CHICXULUB_DAGON and dropping the ABYSSAL_PEARL item.
     */
    public static final RegistryObject<Block> ABYSSAL_PEARL = BLOCKS.register(
            "abyssal_pearl",
            () -> new RevivalCoreBlock(
                    Block.Properties.m_60926_(Blocks.f_50069_).m_222994_(),
                    () -> ModEntities.CHICXULUB_DAGON.get(),
                    RevivalCoreBlock.Environment.WATER,
                    "希克苏鲁伯坨艮"
            )
                    .withDropItem(() -> ModItems.ABYSSAL_PEARL.get())
    );

    /**
     * A block entity type may reuse a block's name, as SPEED_FORCE_DOMAIN_BE does, because the two
     * registries are separate.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES,
                    "realistic_jujutsu_kaisen");

    /**
     * 复活核心方块对应的 BlockEntity 类型，绑定三个复活核心方块。
     */
    public static final RegistryObject<BlockEntityType<RevivalCoreBlockEntity>> REVIVAL_CORE_BE =
            BLOCK_ENTITIES.register("revival_core", () -> BlockEntityType.Builder.m_155273_(
                    RevivalCoreBlockEntity::new,
                    BLAZING_ROCK.get(), ETERNAL_SEED.get(), ABYSSAL_PEARL.get()
            ).m_58966_(null));

    /**
     * Only SPEED_FORCE_DOMAIN_BLOCK is listed as a valid block for this type.
     */
    public static final RegistryObject<BlockEntityType<SpeedForceDomainBlockEntity>> SPEED_FORCE_DOMAIN_BE =
            BLOCK_ENTITIES.register("speed_force_domain_block", () -> BlockEntityType.Builder.m_155273_(
                    SpeedForceDomainBlockEntity::new,
                    SPEED_FORCE_DOMAIN_BLOCK.get()
            ).m_58966_(null));

    /**
     * Must receive the mod event bus during mod construction, or no entry above is created and
     * every get() on them fails. The block entity suppliers can call get() on blocks because Forge
     * fills the block registry before the block entity type registry, whatever the order of the
     * two lines below.
     */
    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
        BLOCK_ENTITIES.register(eventBus);
    }
}
