/*
 * Eats each stone on a fresh single-player game per test. eat() holds one stone, starts using it
 * and runs 32 server ticks, which completes the eating. A stone is expected to be consumed and to
 * set its handler's persistent key only when PlayerCurseTechnique matches it. Otherwise the stack
 * stays at 1, no key is set and one action-bar message is sent. done() reads advancement progress
 * from the server, so awards can be checked after eating.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BipolarStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.BossStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosEvolutionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.CursedCannonStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.OkkotsuBipolarStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.WorldTuningHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.YujiDaburaStoneHandler;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The eaten stones, each gated on its technique. */
class StoneItemsTest {
    /**
     * Replaced by start() before each test and stopped after it, so no player or world state
     * carries between tests.
     */
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("Eater");
        player = game.player();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(new ResourceLocation("realistic_jujutsu_kaisen", id));
    }

    /**
     * Returns the player's JujutsucraftModVariables capability, or null when it is absent; the
     * tests write its fields directly.
     */
    static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /** Holds one of the item, uses it as the game does, then runs the server for 32 ticks. */
    private ItemStack eat(Item item) {
        ItemStack stack = new ItemStack(item);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        item.m_7203_(game.level(), player, InteractionHand.MAIN_HAND); // as ItemStack.use does
        // After 31 ticks the stack is still whole, as the next check asserts, and the 32nd tick
        // completes it; the result is read back from the hand rather than from the original stack.
        for (int i = 0; i < 31; i++) game.server().tickServer();
        assertEquals(1, stack.m_41613_(), "still eating");
        game.server().tickServer();
        return player.m_21120_(InteractionHand.MAIN_HAND);
    }

    @Test
    void bossStoneAppliesWithItsTechniqueAndIsEaten() {
        // Collects every registered BossStoneItem, of which 11 are expected. Each is eaten with
        // its own spec techniqueId and must store its spec key under ACTIVE_KEY, replacing the
        // previous stone's key.
        List<BossStoneItem> stones = BuiltInRegistries.ITEM.keySet().stream().map(BuiltInRegistries.ITEM::get)
                .filter(BossStoneItem.class::isInstance).map(BossStoneItem.class::cast).toList();
        assertEquals(11, stones.size());
        for (BossStoneItem stone : stones) {
            vars(player).PlayerCurseTechnique = stone.spec().techniqueId;
            assertTrue(eat(stone).m_41619_(), stone + " not eaten");
            assertEquals(stone.spec().key, player.getPersistentData().m_128461_(BossStoneHandler.ACTIVE_KEY));
        }
        // Among the 11 stones eaten, molten_spirit and celestial_body are expected to be awarded.
        assertTrue(done(player, "molten_spirit") && done(player, "celestial_body"));
    }

    @Test
    void bossStoneRefusesAnotherTechniqueAndIsKept() {
        BossStoneItem stone = (BossStoneItem) item("fire_lava_stone");
        // techniqueId plus 1 cannot match fire_lava_stone, so the refusal path runs.
        vars(player).PlayerCurseTechnique = stone.spec().techniqueId + 1;
        ItemStack left = eat(stone);
        assertEquals(1, left.m_41613_());
        assertFalse(player.getPersistentData().m_128441_(BossStoneHandler.ACTIVE_KEY));
        assertEquals(1, player.getActionBarMessages().size());
    }

    static boolean done(ServerPlayer p, String advancement) {
        // Looks the advancement up by id on the server; an unknown id gives false instead of
        // failing.
        var adv = p.m_20194_().m_129889_().m_136041_(new ResourceLocation("realistic_jujutsu_kaisen", advancement));
        return adv != null && p.m_8960_().m_135996_(adv).m_8193_();
    }

    private ItemStack eatWith(double technique, String id) {
        vars(player).PlayerCurseTechnique = technique;
        return eat(item(id));
    }

    @Test
    void powerStonesRunTheirHandlerForTheirTechniques() {
        var data = player.getPersistentData();
        // The stones run in order on one player and the same persistent data. bipolar_sukuna_stone
        // with technique 2 sets its key and changes the technique to 1. okkotsu_bipolar_stone with
        // 5 then clears the previous key, so each bipolar stone replaces the one before.
        assertTrue(eatWith(2, "bipolar_sukuna_stone").m_41619_());
        assertTrue(data.m_128471_(BipolarStoneHandler.POWERED_KEY));
        assertEquals(1, vars(player).PlayerCurseTechnique);
        assertTrue(done(player, "infinite_possibility"));

        assertTrue(eatWith(5, "okkotsu_bipolar_stone").m_41619_());
        assertTrue(data.m_128471_(OkkotsuBipolarStoneHandler.POWERED_KEY));
        assertFalse(data.m_128471_(BipolarStoneHandler.POWERED_KEY));
        assertEquals(5, vars(player).PlayerCurseTechnique2);

        // The Yuji-Dabura stone, with technique 71, likewise clears Okkotsu's key.
        assertTrue(eatWith(71, "bipolar_yuji_dabura_stone").m_41619_());
        assertTrue(data.m_128471_(YujiDaburaStoneHandler.POWERED_KEY));
        assertFalse(data.m_128471_(OkkotsuBipolarStoneHandler.POWERED_KEY));
        assertTrue(done(player, "true_sublight"));

        assertTrue(eatWith(12, "cursed_cannon_stone").m_41619_());
        assertTrue(data.m_128471_(CursedCannonStoneHandler.ACTIVE_KEY));
        assertTrue(done(player, "feast"));

        // world_tuning_stone and chaos_evolution_stone share technique 113; each sets its own key,
        // the first refills energy to its maximum and the second sets an ability flag.
        assertTrue(eatWith(113, "world_tuning_stone").m_41619_());
        assertTrue(data.m_128471_(WorldTuningHandler.ACTIVE_KEY));
        assertEquals(vars(player).PlayerCursePowerMAX, vars(player).PlayerCursePower);

        assertTrue(eatWith(113, "chaos_evolution_stone").m_41619_());
        assertTrue(data.m_128471_(ChaosEvolutionHandler.ACTIVE_KEY));
        assertTrue(player.m_150110_().f_35936_);
    }

    @Test
    void powerStoneRefusedWithoutItsTechnique() {
        // Technique 21 does not match okkotsu_bipolar_stone, so the stack stays at 1, the key is
        // not set and a single action-bar message is sent.
        assertEquals(1, eatWith(21, "okkotsu_bipolar_stone").m_41613_());
        assertFalse(player.getPersistentData().m_128471_(OkkotsuBipolarStoneHandler.POWERED_KEY));
        assertEquals(1, player.getActionBarMessages().size());
    }
}
