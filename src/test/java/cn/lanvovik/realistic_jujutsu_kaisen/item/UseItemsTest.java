/*
 * Uses advancement items and relics on a fresh single-player game per test. Each item's use method
 * is called on a held stack, and the test then reads the stack count, advancements through
 * StoneItemsTest.done and the last action-bar message. use() keeps the same stack across calls, so
 * stacks of 4 or 10 can be used repeatedly while the count is watched.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import static cn.lanvovik.realistic_jujutsu_kaisen.item.StoneItemsTest.done;
import static cn.lanvovik.realistic_jujutsu_kaisen.item.StoneItemsTest.item;
import static cn.lanvovik.realistic_jujutsu_kaisen.item.StoneItemsTest.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.event.RelicHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Advancement items and relics (the client-side items: ScreenPathsTest; the curse reverse sword: CursedToolsHandlersTest). */
class UseItemsTest {
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("User");
        player = game.player();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /**
     * Returns the stack passed in, not the one in hand, so each test sees the count on the stack
     * it created.
     */
    private ItemStack use(ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41720_().m_7203_(game.level(), player, InteractionHand.MAIN_HAND);
        return stack;
    }

    /**
     * Returns the last action-bar text; the expected values are translation keys, which getString
     * yields as-is here.
     */
    private String lastActionBar() {
        List<Component> bar = player.getActionBarMessages();
        return bar.get(bar.size() - 1).getString();
    }

    @Test
    void skillBookAndMasteryAwardTheModsAdvancements() {
        // Technique 2 is refused and the book is kept; technique 1 reads it and it is consumed.
        vars(player).PlayerCurseTechnique = 2;
        assertEquals(1, use(new ItemStack(item("sukuna_skill_book"))).m_41613_(), "only Sukuna may read it");
        assertFalse(done(player, "sukuna_skill_book"));
        vars(player).PlayerCurseTechnique = 1;
        assertTrue(use(new ItemStack(item("sukuna_skill_book"))).m_41619_());
        assertTrue(done(player, "sukuna_skill_book"));

        // A stack of 4 awards the i, ii and iii advancements over three uses; the fourth use
        // leaves 1 and shows the all-done key.
        ItemStack mastery = new ItemStack(item("cursed_energy_mastery"), 4);
        for (String level : List.of("i", "ii", "iii")) {
            use(mastery);
            assertTrue(done(player, "cursed_energy_mastery_" + level), level);
        }
        assertEquals(1, use(mastery).m_41613_());
        assertEquals("message.rjjk.cursed_energy_mastery_all_done", lastActionBar());
    }

    @Test
    void relicsGiveTenUsesThenAreKept() {
        ItemStack seeds = new ItemStack(item("seed_of_life"), 10);
        ItemStack crystals = new ItemStack(item("cursed_energy_crystal"), 10);
        // Ten uses of each stack of 10 empty both. The attribute is then expected at 20 plus 10
        // times SEED_HP_PER_USE, and PlayerCursePowerMAX at its starting value plus 10 times
        // CRYSTAL_CE_PER_USE.
        double maxCe = vars(player).PlayerCursePowerMAX;
        for (int i = 0; i < 10; i++) { use(seeds); use(crystals); }
        assertTrue(seeds.m_41619_() && crystals.m_41619_());
        assertEquals(20 + 10 * RelicHandler.SEED_HP_PER_USE, player.m_21133_(Attributes.f_22276_));
        assertEquals(maxCe + 10 * RelicHandler.CRYSTAL_CE_PER_USE, vars(player).PlayerCursePowerMAX);
        // An eleventh use of either relic is refused: the new single stack stays at 1 and that
        // relic's all_done key is shown.
        assertEquals(1, use(new ItemStack(item("seed_of_life"))).m_41613_());
        assertEquals("message.rjjk.seed_of_life_all_done", lastActionBar());
        assertEquals(1, use(new ItemStack(item("cursed_energy_crystal"))).m_41613_());
        assertEquals("message.rjjk.cursed_energy_crystal_all_done", lastActionBar());
    }
}
