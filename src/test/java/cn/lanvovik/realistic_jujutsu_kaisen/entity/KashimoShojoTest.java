/*
 * Exercises the Kashimo pet in a fresh singleplayer game: its 24-slot inventory through a save and
 * load, the sneak-click that opens its menu for the owner alone, and the targeting between two
 * pets with different owners. Pets come from the pet helper, which sets the owner before the pet
 * joins the level. Extra players get name-based UUIDs and are placed through the server's player
 * list, so events and menus see them as connected players.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import cn.lanvovik.realistic_jujutsu_kaisen.client.KashimoShojoStatusScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.menu.KashimoShojoMenu;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Kashimo pet's inventory, its menu and the rivalry between pets. */
class KashimoShojoTest {
    private StandInModLoader.Singleplayer game;
    private ServerPlayer owner;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("Owner");
        owner = game.player();
        level = game.level();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /**
     * The owner is set before the entity joins the level, so its first tick already knows whose
     * pet it is.
     */
    private KashimoShojoEntity pet(double x, ServerPlayer of) {
        KashimoShojoEntity shojo = ModEntities.KASHIMO_SHOJO.get().m_20615_(level);
        shojo.m_6034_(x, 1, 0.5);
        shojo.setShojoOwner(of.m_20148_());
        level.m_7967_(shojo);
        return shojo;
    }

    @Test
    void inventorySavesAndLoadsAsShojoInventory() {
        KashimoShojoEntity shojo = pet(2.5, owner);
        // Slots 4 and 23 cover a middle slot and the last of the 24, so a short read or write
        // would show up below.
        shojo.getShojoInventory().m_6836_(4, new ItemStack(Items.f_42455_));
        shojo.getShojoInventory().m_6836_(23, new ItemStack(Items.f_42455_));
        CompoundTag saved = shojo.m_20240_(new CompoundTag());
        assertTrue(saved.m_128441_("ShojoInventory"));

        KashimoShojoEntity loaded = ModEntities.KASHIMO_SHOJO.get().m_20615_(level);
        // The copy is loaded from the saved tag without joining the level; slot 0 must stay empty
        // after loading.
        loaded.m_20258_(saved);
        assertEquals(24, loaded.getShojoInventory().m_6643_());
        assertEquals(Items.f_42455_, loaded.getShojoInventory().m_8020_(4).m_41720_());
        assertEquals(Items.f_42455_, loaded.getShojoInventory().m_8020_(23).m_41720_());
        assertTrue(loaded.getShojoInventory().m_8020_(0).m_41619_());
        // The main-hand check reads the original pet after a server tick, once whatever moves slot
        // 4 into its hand has run.
        game.server().tickServer();
        assertEquals(Items.f_42455_, shojo.m_21120_(InteractionHand.MAIN_HAND).m_41720_(), "slot 4 is worn in the main hand");
    }

    @Test
    void ownerSneakClickOpensTheMenuOthersDoNot() {
        KashimoShojoEntity shojo = pet(2.5, owner);
        ServerPlayer stranger = new ServerPlayer(game.server(), level, "Stranger",
                UUID.nameUUIDFromBytes("OfflinePlayer:Stranger".getBytes(StandardCharsets.UTF_8)));
        game.server().m_6846_().placeNewPlayer(stranger);
        stranger.m_20260_(true);
        Object before = NetworkHooks.getLastServerMenu();
        // Posting returns false because nothing cancels the stranger's interaction, and the last
        // server menu is still the one from before.
        assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(stranger, InteractionHand.MAIN_HAND, shojo)));
        assertSame(before, NetworkHooks.getLastServerMenu(), "no menu for a stranger");

        owner.m_20260_(true);
        // The owner's sneak-click is cancelled by the handler and leaves a KashimoShojoMenu as the
        // last menu opened.
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(owner, InteractionHand.MAIN_HAND, shojo)));
        KashimoShojoMenu menu = assertInstanceOf(KashimoShojoMenu.class, NetworkHooks.getLastServerMenu());
        // The pet's 24 slots plus the player's 36 inventory slots.
        assertEquals(24 + 36, menu.f_38839_.size());
        // Client-bound packets are delivered by hand here; after that the client's screen must be
        // the status screen.
        PacketQueue.processPending(LogicalSide.CLIENT);
        assertInstanceOf(KashimoShojoStatusScreen.class, game.client().f_91080_, "the client opens the menu's screen");
        assertTrue(menu.m_6875_(owner));
        // Moving the owner to x 11.5 puts them 9 blocks from the pet at 2.5, past the 8-block
        // limit named in the message.
        owner.m_6034_(2.5 + 9, 1, 0.5);
        assertFalse(menu.m_6875_(owner), "beyond 8 blocks");
    }

    @Test
    void twoPetsFightThroughTheRivalGoal() {
        ServerPlayer rivalOwner = new ServerPlayer(game.server(), level, "Rival",
                UUID.nameUUIDFromBytes("OfflinePlayer:Rival".getBytes(StandardCharsets.UTF_8)));
        game.server().m_6846_().placeNewPlayer(rivalOwner);
        KashimoShojoEntity a = pet(2.5, owner), b = pet(4.5, rivalOwner);
        // Max and current health both set to 100, so one 30-damage hit leaves each pet alive to
        // keep fighting.
        for (KashimoShojoEntity p : new KashimoShojoEntity[]{a, b}) { // room for a 30-damage hit each
            p.m_21051_(Attributes.f_22276_).m_22100_(100);
            p.m_21153_(100);
        }
        float ha = 100, hb = 100;
        for (int i = 0; i < 3; i++) game.server().tickServer();
        // After three ticks each pet targets the other and both are below 100 health.
        assertEquals(b, a.m_5448_());
        assertEquals(a, b.m_5448_());
        assertTrue(a.m_21223_() < ha && b.m_21223_() < hb, ha + "->" + a.m_21223_() + ", " + hb + "->" + b.m_21223_());
    }
}
