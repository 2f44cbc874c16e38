package cn.lanvovik.realistic_jujutsu_kaisen.item;

import static cn.lanvovik.realistic_jujutsu_kaisen.item.StoneItemsTest.done;
import static cn.lanvovik.realistic_jujutsu_kaisen.item.StoneItemsTest.item;
import static cn.lanvovik.realistic_jujutsu_kaisen.item.StoneItemsTest.vars;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.client.CurtainSettingsScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.MemoryModeSelectScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.event.CurseReverseSwordHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.RelicHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 6 to 9: advancement items, relics, the client-side items and the curse reverse sword. */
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

    private ItemStack use(ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41720_().m_7203_(game.level(), player, InteractionHand.MAIN_HAND);
        return stack;
    }

    private String lastActionBar() {
        List<Component> bar = player.getActionBarMessages();
        return bar.get(bar.size() - 1).getString();
    }

    @Test
    void shippedAdvancementsLoadWithOneImpossibleCriterion() throws IOException, URISyntaxException {
        ServerAdvancementManager manager = game.server().m_129889_();
        Path dir = Path.of(getClass().getResource("/data/realistic_jujutsu_kaisen/advancements").toURI());
        List<Path> files;
        try (var list = Files.list(dir)) { files = list.toList(); }
        assertTrue(files.size() >= 34, files.size() + " files");
        for (Path f : files) {
            String name = f.getFileName().toString().replace(".json", "");
            var adv = manager.m_136041_(new ResourceLocation("realistic_jujutsu_kaisen", name));
            assertEquals(1, adv.m_138325_().size(), name);
            assertTrue(Files.readString(f).contains("\"minecraft:impossible\""), name);
        }
    }

    @Test
    void skillBookAndMasteryAwardTheModsAdvancements() {
        vars(player).PlayerCurseTechnique = 2;
        assertEquals(1, use(new ItemStack(item("sukuna_skill_book"))).m_41613_(), "only Sukuna may read it");
        assertFalse(done(player, "sukuna_skill_book"));
        vars(player).PlayerCurseTechnique = 1;
        assertTrue(use(new ItemStack(item("sukuna_skill_book"))).m_41619_());
        assertTrue(done(player, "sukuna_skill_book"));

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
        double maxCe = vars(player).PlayerCursePowerMAX;
        for (int i = 0; i < 10; i++) { use(seeds); use(crystals); }
        assertTrue(seeds.m_41619_() && crystals.m_41619_());
        assertEquals(20 + 10 * RelicHandler.SEED_HP_PER_USE, player.m_21133_(Attributes.f_22276_));
        assertEquals(maxCe + 10 * RelicHandler.CRYSTAL_CE_PER_USE, vars(player).PlayerCursePowerMAX);
        assertEquals(1, use(new ItemStack(item("seed_of_life"))).m_41613_());
        assertEquals("message.rjjk.seed_of_life_all_done", lastActionBar());
        assertEquals(1, use(new ItemStack(item("cursed_energy_crystal"))).m_41613_());
        assertEquals("message.rjjk.cursed_energy_crystal_all_done", lastActionBar());
    }

    @Test
    void memoryCrystalAndCurtainOpenTheirScreensOnTheClient() {
        var client = game.client();
        ItemStack crystal = new ItemStack(item("memory_crystal"));
        client.f_91074_.m_21008_(InteractionHand.MAIN_HAND, crystal);
        crystal.m_41720_().m_7203_(client.f_91073_, client.f_91074_, InteractionHand.MAIN_HAND);
        assertInstanceOf(MemoryModeSelectScreen.class, client.f_91080_);

        ItemStack curtain = new ItemStack(item("ability_curtain"));
        client.f_91074_.m_21008_(InteractionHand.MAIN_HAND, curtain);
        curtain.m_41720_().m_7203_(client.f_91073_, client.f_91074_, InteractionHand.MAIN_HAND);
        PacketQueue.processPending(LogicalSide.CLIENT); // the client handles the server's reply
        assertInstanceOf(CurtainSettingsScreen.class, client.f_91080_, "request sent, settings answered");
    }

    @Test
    void curseReverseSwordStoresDamageAndReleasesWhenFull() {
        ItemStack sword = new ItemStack(item("curse_reverse_sword"));
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        var generic = player.m_269291_().m_269264_();
        player.m_6469_(generic, 2000);
        assertEquals(2000, CurseReverseSwordHandler.getStored(sword));
        assertEquals(20, player.m_21223_(), "the sword took the hit");

        player.m_21051_(Attributes.f_22276_).m_22100_(200);
        player.m_21153_(200);
        player.f_19802_ = 0;
        player.m_6469_(generic, 600);
        assertEquals(2500, CurseReverseSwordHandler.getStored(sword), "full; no enemy near, so it keeps the charge");
        assertEquals(100, player.m_21223_(), 1e-3, "the 100 past 2500 hurts the holder");

        LivingEntity enemy = ModEntities.SUKUNA_JUVENILE.get().m_20615_(game.level());
        enemy.m_6034_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        game.level().m_7967_(enemy);
        float enemyHealth = enemy.m_21223_();
        player.f_19802_ = 0;
        player.m_6469_(generic, 10);
        assertEquals(0, CurseReverseSwordHandler.getStored(sword), "released on the enemy");
        assertTrue(CurseReverseSwordHandler.isCooling(sword, game.level().m_46467_()));
        assertTrue(enemy.m_21223_() < enemyHealth);
    }
}
