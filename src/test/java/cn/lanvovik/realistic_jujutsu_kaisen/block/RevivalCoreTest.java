/*
 * Uses a fresh singleplayer game per test to check revival cores: placing one from its item,
 * gaining one charge per server tick while its surroundings suit it, giving way to its boss at 200
 * ticks, resetting when moved out of its environment, and returning its item on a right click.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Revival cores are placed from their item, charge in their environment and revive their boss. */
class RevivalCoreTest {
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("Reviver");
        player = game.player();
        level = game.level();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /** Clicks the face of the block at floor with the core item in hand; returns where the core should stand. */
    private InteractionResult place(Item core, BlockPos floor, Direction face) {
        // The returned value is the item's own result from m_6225_; the tests below expect CONSUME
        // for a top-face placement and PASS for a side face.
        ItemStack stack = new ItemStack(core);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(center(floor), face, floor, false);
        return core.m_6225_(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, hit));
    }

    /**
     * Adds 0.5 on each axis, so (0, 63, 0) maps to (0.5, 63.5, 0.5).
     */
    private static Vec3 center(BlockPos p) {
        return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
    }

    /**
     * Reads the charge by saving the block entity into an empty tag and taking its "charge" int;
     * the cast fails unless pos holds a RevivalCoreBlockEntity.
     */
    private static int charge(BlockPos pos, ServerLevel level) {
        CompoundTag tag = new CompoundTag();
        ((RevivalCoreBlockEntity) level.m_7702_(pos)).m_183515_(tag);
        return tag.m_128451_("charge");
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) game.server().tickServer();
    }

    /**
     * Counts entities of the given class in the box built from pos with m_82400_(1.0), which finds
     * a boss spawned at its core.
     */
    private int near(BlockPos pos, Class<? extends Entity> type) {
        return level.m_45976_(type, new AABB(pos).m_82400_(1.0)).size();
    }

    @Test
    void coresInTheirEnvironmentReviveTheirBossAt200Ticks() {
        BlockPos lava = new BlockPos(0, 64, 0), grass = new BlockPos(20, 64, 0), water = new BlockPos(40, 64, 0);
        level.m_7731_(lava.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        // Only the lava and water sites get an extra block beside the core position, east and west
        // of it respectively; the grass site has only its floor.
        level.m_7731_(lava.m_121945_(Direction.EAST), Blocks.f_49991_.m_49966_(), 3);
        level.m_7731_(grass.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
        level.m_7731_(water.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(water.m_121945_(Direction.WEST), Blocks.f_49990_.m_49966_(), 3);
        // Placing on the UP face of the floor puts the core at lava itself, which the block check
        // further down confirms.
        assertEquals(InteractionResult.CONSUME, place(ModItems.BLAZING_ROCK.get(), lava.m_7495_(), Direction.UP));
        assertTrue(player.m_21205_().m_41619_());
        place(ModItems.ETERNAL_SEED.get(), grass.m_7495_(), Direction.UP);
        place(ModItems.ABYSSAL_PEARL.get(), water.m_7495_(), Direction.UP);
        assertSame(ModBlocks.BLAZING_ROCK.get(), level.m_8055_(lava).m_60734_());

        ticks(199);
        // After 199 ticks both checked cores hold 199, one charge per tick; the water core's
        // charge is not read here.
        assertEquals(199, charge(lava, level));
        assertEquals(199, charge(grass, level));
        // The 200th tick must remove all three cores and leave exactly one boss beside each.
        ticks(1);
        for (BlockPos pos : new BlockPos[]{lava, grass, water}) assertTrue(level.m_8055_(pos).m_60795_(), pos + " not removed");
        assertEquals(1, near(lava, DarkJogoEntity.class));
        assertEquals(1, near(grass, CarbonHanamiEntity.class));
        assertEquals(1, near(water, ChicxulubDagonEntity.class));
    }

    @Test
    void coreOutsideItsEnvironmentResetsAndRightClickReturnsIt() {
        BlockPos floor = new BlockPos(0, 63, 0), pos = floor.m_7494_();
        level.m_7731_(floor, Blocks.f_50440_.m_49966_(), 3);
        // A click on the NORTH face gives PASS, and the position north of the floor must still
        // pass m_60795_.
        assertEquals(InteractionResult.PASS, place(ModItems.ETERNAL_SEED.get(), floor, Direction.NORTH));
        assertTrue(level.m_8055_(floor.m_121945_(Direction.NORTH)).m_60795_());
        place(ModItems.ETERNAL_SEED.get(), floor, Direction.UP);
        // Fifty ticks on a suitable floor give a charge of exactly 50.
        ticks(50);
        assertEquals(50, charge(pos, level));
        // Replacing the floor with another block takes the core out of its environment; one tick
        // later the charge is 0, so it is reset rather than paused at 50.
        level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
        ticks(1);
        assertEquals(0, charge(pos, level));

        Block core = level.m_8055_(pos).m_60734_();
        core.m_6227_(level.m_8055_(pos), level, pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(center(pos), Direction.UP, pos, false));
        assertTrue(level.m_8055_(pos).m_60795_());
        assertTrue(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() == ModItems.ETERNAL_SEED.get()));
    }
}
