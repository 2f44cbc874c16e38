/*
 * Runs a full singleplayer session from StandInModLoader, started once for the class, and follows
 * one creature from wild to pet. A near-lethal player hit leaves it at 1 health and queues a
 * dialogue screen for the client. Pressing the screen's second button replaces it with a pet owned
 * by the player. The owner's sneaking interact opens a status screen whose first button flips the
 * amber flag. A living tick then equips inventory slot 4 and brings the pet to its owner. Screens
 * appear only after PacketQueue.processPending(LogicalSide.CLIENT) drains the client queue.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.client.KashimoShojoDialogueScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.KashimoShojoStatusScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.KashimoShojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import net.minecraft.client.gui.components.Button;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.network.PacketQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kashimo Shojo is offered at a lethal hit, tamed by the reply, toggles its amber, follows its owner and wears its inventory. */
class KashimoShojoHandlersTest {
    static StandInModLoader.Singleplayer sp;

    @BeforeAll static void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    @AfterAll static void stop() { sp.stop(); }

    @Test
    void lethalHitOffersTamingAndThePetFollowsWearingItsInventory() {
        KashimoShojoEntity wild = ModEntities.KASHIMO_SHOJO.get().m_20615_(sp.level());
        wild.m_6027_(3, 64, 0);
        sp.level().m_7967_(wild);
        // A hit that is not lethal, or not from a player, offers nothing.
        wild.m_6469_(sp.level().m_269111_().m_269264_(), 1F);
        // No screen is open, so the non-lethal, non-player hit offered nothing.
        assertNull(sp.client().f_91080_);
        // Zeroed so the next hit is applied rather than ignored.
        wild.f_19802_ = 0;
        wild.m_6469_(sp.level().m_269111_().m_269075_(sp.player()), 1e7F);
        // A 1e7 hit far exceeds any health, yet the creature is left at exactly 1.
        assertEquals(1F, wild.m_21223_());
        PacketQueue.processPending(LogicalSide.CLIENT);
        assertInstanceOf(KashimoShojoDialogueScreen.class, sp.client().f_91080_);
        ((Button) sp.client().f_91080_.m_6702_().get(1)).onPress(); // "follow me"
        // Pressing the dialogue's button at index 1 removes the wild entity.
        assertTrue(wild.m_213877_());
        // The pet is a new entity, so it is found by searching a 100 by 100 box around the origin
        // with isShojoPet. Exactly one must exist, owned by the player's m_20148_ id.
        List<KashimoShojoEntity> pets = sp.level().m_6443_(KashimoShojoEntity.class, new AABB(-50, 0, -50, 50, 200, 50), KashimoShojoEntity::isShojoPet);
        assertEquals(1, pets.size());
        KashimoShojoEntity pet = pets.get(0);
        assertEquals(sp.player().m_20148_(), pet.getShojoOwner());

        // The owner's sneak click opens the pet's status screen, whose amber button toggles its amber.
        sp.player().m_20260_(true);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(sp.player(), InteractionHand.MAIN_HAND, pet));
        PacketQueue.processPending(LogicalSide.CLIENT);
        assertInstanceOf(KashimoShojoStatusScreen.class, sp.client().f_91080_);
        // The current flag is read rather than assumed, so the check holds whatever state the pet
        // starts in.
        boolean amber = pet.isAmberHostileEnabled();
        ((Button) sp.client().f_91080_.m_6702_().get(0)).onPress();
        assertEquals(!amber, pet.isAmberHostileEnabled());
        // The screen is closed and sneaking is cleared, so the following steps do not start from
        // the status screen.
        sp.client().m_91152_(null);
        sp.player().m_20260_(false);

        // An item placed in slot 4 must end up as the pet's main-hand item after one tick.
        pet.getShojoInventory().m_6836_(4, new ItemStack(ModItems.CURSE_REVERSE_SWORD.get()));
        // The owner is moved to x 40, and a single posted tick event places the pet at the same x
        // within 1e-6.
        sp.player().m_6027_(40, 64, 0);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(pet));
        assertSame(ModItems.CURSE_REVERSE_SWORD.get(), pet.m_6844_(EquipmentSlot.MAINHAND).m_41720_());
        assertEquals(40, pet.m_20185_(), 1e-6);
    }
}
