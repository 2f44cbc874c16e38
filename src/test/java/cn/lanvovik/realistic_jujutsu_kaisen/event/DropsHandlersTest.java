/*
 * Tests drop and spawn handlers in one singleplayer world shared by every test in the class.
 * Creatures are spawned at separate spots and killed with a player attack through die. The items
 * lying within a block of each body, the block placed at the death spot and the advancements
 * granted are then checked. The spawn test posts position-check events straight to the Forge bus,
 * reads back the result, and calls the registered spawn placement check as well.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import net.mcreator.jujutsucraft.entity.JogoEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Boss and gem drops, and the natural spawning of the mod's creatures. */
class DropsHandlersTest {
    /**
     * Started once in start and stopped in stop; game rule changes made here stay in the world for
     * later tests.
     */
    static StandInModLoader.Singleplayer sp;

    @BeforeAll static void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    @AfterAll static void stop() { sp.stop(); }

    /**
     * Places an already built entity and returns it with its own type, so a caller can keep using
     * it as a Mob.
     */
    private static <T extends LivingEntity> T spawn(T e, double x, double y, double z) {
        e.m_6027_(x, y, z);
        sp.level().m_7967_(e);
        return e;
    }

    /**
     * Lists the items on the ground within 1 block of the dead entity's box, which keeps drops
     * from other tests' deaths out.
     */
    private static List<Item> dropsAround(LivingEntity dead) {
        return sp.level().m_6443_(ItemEntity.class, dead.m_20191_().m_82400_(1.0), i -> true)
                .stream().map(i -> i.m_32055_().m_41720_()).toList();
    }

    @Test
    void bossDropsItsStoneAndRevivalBlockAtTheDeathSpot() {
        // Sets a block just under the spot where Dark Jogo dies; the assertion at 449 reads the
        // block above it.
        sp.level().m_7731_(new BlockPos(10, 63, 10), Blocks.f_50069_.m_49966_(), 3);
        LivingEntity jogo = spawn(ModEntities.DARK_JOGO.get().m_20615_(sp.level()), 10.5, 64, 10.5);
        jogo.m_6667_(sp.level().m_269111_().m_269075_(sp.player()));
        List<Item> drops = dropsAround(jogo);
        assertTrue(drops.contains(ModItems.FIRE_LAVA_STONE.get()), drops.toString());
        // The gem goes only to the exact Jogo class, not to the Dark Jogo subclass.
        assertFalse(drops.contains(ModItems.LAVA_GEM.get()), drops.toString());
        // The revival block takes the block position where Dark Jogo died.
        assertSame(ModBlocks.BLAZING_ROCK.get(), sp.level().m_8055_(new BlockPos(10, 64, 10)).m_60734_());

        LivingEntity plain = spawn(new JogoEntity(JujutsucraftModEntities.JOGO.get(), sp.level()), 20.5, 64, 20.5);
        plain.m_6667_(sp.level().m_269111_().m_269075_(sp.player()));
        // Plain Jogo drops the gem and nothing else, since the list must match exactly.
        assertEquals(List.of(ModItems.LAVA_GEM.get()), dropsAround(plain));
    }

    @Test
    void killingUroKingByAPlayerGrantsNeverBound() {
        LivingEntity king = spawn(ModEntities.URO_TAKAKO_KING.get().m_20615_(sp.level()), 30.5, 64, 30.5);
        // Checks first that the advancement is not already held, so the kill is what grants it.
        assertFalse(SkillUnlockHandler.hasAdvancement(sp.player(), SkillUnlockHandler.NEVER_BOUND));
        king.m_6667_(sp.level().m_269111_().m_269075_(sp.player()));
        assertTrue(dropsAround(king).contains(ModItems.URO_KONG_STONE.get()));
        assertTrue(SkillUnlockHandler.hasAdvancement(sp.player(), SkillUnlockHandler.NEVER_BOUND));
    }

    @Test
    void modCreaturesSpawnNaturallyOnlyWithTheRule() {
        Mob jogo = ModEntities.DARK_JOGO.get().m_20615_(sp.level());
        Mob baseJogo = new JogoEntity(JujutsucraftModEntities.JOGO.get(), sp.level());
        // A natural spawn of Dark Jogo is denied; a spawner spawn and the base mod's own Jogo are
        // left to the default.
        assertEquals(Event.Result.DENY, check(jogo, MobSpawnType.NATURAL));
        assertEquals(Event.Result.DEFAULT, check(jogo, MobSpawnType.SPAWNER));
        assertEquals(Event.Result.DEFAULT, check(baseJogo, MobSpawnType.NATURAL));
        sp.level().m_46469_().m_46170_(JJKRGameRules.JUJUTSU_CREATURE_SPAWN).m_46246_(true, sp.server());
        // The finally block turns the rule off again so later tests in the shared world see it
        // off.
        try {
            assertEquals(Event.Result.DEFAULT, check(jogo, MobSpawnType.NATURAL));
        } finally {
            sp.level().m_46469_().m_46170_(JJKRGameRules.JUJUTSU_CREATURE_SPAWN).m_46246_(false, sp.server());
        }
        // The placement registered at common setup gates the type through the base mod's spawn-level check.
        assertFalse(SpawnPlacements.m_217074_(ModEntities.DARK_JOGO.get(), sp.level(), MobSpawnType.NATURAL, BlockPos.f_121853_, sp.level().m_213780_()));
        assertTrue(SpawnPlacements.m_217074_(ModEntities.BAKA_CIRNO.get(), sp.level(), MobSpawnType.NATURAL, BlockPos.f_121853_, sp.level().m_213780_()));
    }

    /**
     * Posts a position check for the mob and returns the result; DEFAULT means no handler stepped
     * in.
     */
    private static Event.Result check(Mob mob, MobSpawnType type) {
        MobSpawnEvent.PositionCheck e = new MobSpawnEvent.PositionCheck(mob, sp.level(), type);
        MinecraftForge.EVENT_BUS.post(e);
        return e.getResult();
    }
}
