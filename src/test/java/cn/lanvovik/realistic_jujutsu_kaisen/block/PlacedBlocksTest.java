/*
 * Starts a fresh singleplayer game per test. One test lets a Carbon Hanami run one server tick
 * over a prepared floor and counts the plants and flower variants; the other places the speed
 * force domain block by id and checks its block entity.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The blocks that handlers place (life praise plants, speed force domain block; the curtain barrier: CurtainHandlersTest). */
class PlacedBlocksTest {
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("Builder");
        player = game.player();
        level = game.level();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    @Test
    void carbonHanamiLifePraiseGrowsGrassAndFlowerVariants() {
        // Lays one block's default state over an 81 by 81 square at y 63, 6561 positions, so every
        // plant found at y 64 stands on a known floor.
        for (int x = -40; x <= 40; x++)
            for (int z = -40; z <= 40; z++) level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        CarbonHanamiEntity hanami = (CarbonHanamiEntity) ModEntities.CARBON_HANAMI.get().m_20615_(level);
        hanami.m_6034_(0.5, 64, 0.5);
        level.m_7967_(hanami);
        player.m_6034_(15.5, 64, 0.5); // out of its aura (10 blocks), which would kill the target
        hanami.m_6710_(player);
        // A single server tick is all the plants get before the counts below.
        game.server().tickServer();

        int grass = 0, flowers = 0;
        Set<Integer> variants = new HashSet<>();
        for (int x = -40; x <= 40; x++)
            for (int z = -40; z <= 40; z++) {
                BlockState plant = level.m_8055_(new BlockPos(x, 64, z));
                if (plant.m_60734_() == ModBlocks.LIFE_PRAISE_GRASS.get()) grass++;
                if (plant.m_60734_() == ModBlocks.LIFE_PRAISE_FLOWER.get()) { flowers++; variants.add(plant.m_61143_(LifePraiseFlowerBlock.VARIANT)); }
            }
        assertSame(Blocks.f_50440_, level.m_8055_(new BlockPos(0, 63, 0)).m_60734_(), "ground resurfaced");
        // The corner (40, 63, 40) is about 56 blocks from the Hanami at (0.5, 0.5) and must still
        // hold the block laid above.
        assertSame(Blocks.f_50069_, level.m_8055_(new BlockPos(40, 63, 40)).m_60734_(), "outside the circle");
        // Both counts must exceed 200 out of the 6561 checked positions.
        assertTrue(grass > 200 && flowers > 200, grass + " grass, " + flowers + " flowers");
        // More than 6 means at least 7 different VARIANT values must appear.
        assertTrue(variants.size() > 6, variants.toString());
    }

    @Test
    void speedForceDomainIdResolvesToABlockWithItsBlockEntity() {
        // MixinGetDomainBlockProcedure hands the base mod's domain procedure this id for domain 130.
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("realistic_jujutsu_kaisen:speed_force_domain_block"));
        // The id string is looked up directly in the Forge registry, so a change to the registry
        // name fails here even while ModBlocks still works.
        BlockPos pos = new BlockPos(5, 70, 5);
        level.m_7731_(pos, block.m_49966_(), 3);
        assertInstanceOf(SpeedForceDomainBlockEntity.class, level.m_7702_(pos));
        // Besides the instance check, the block entity's type must be the one registered as
        // SPEED_FORCE_DOMAIN_BE.
        assertEquals(ModBlocks.SPEED_FORCE_DOMAIN_BE.get(), level.m_7702_(pos).m_58903_());
    }
}
