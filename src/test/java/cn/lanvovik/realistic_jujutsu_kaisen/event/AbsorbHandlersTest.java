/*
 * Drives two handlers through the test player in a fresh world from NewWorldTestBase: interacting
 * with an entity to absorb it, and sending packets to possess an owned shikigami. Results are read
 * from the player's action bar messages, persistent data, inventory and game mode, and from
 * entities in the manipulation dimension. Each dog is tied to the player through its OWNER_UUID
 * tag before it joins the level.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.network.FushiguroShikigamiPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.TechniqueExpansionPacket;
import net.mcreator.jujutsucraft.entity.DivineDogBlackEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** Geto's absorb and shikigami possession (incarnation: network/KeyPathsTest). */
class AbsorbHandlersTest extends NewWorldTestBase {
    /** One of the base mod's Ten Shadows types (the base mod registers it; its stand-in does not). */
    private static final EntityType<DivineDogBlackEntity> DOG = EntityType.Builder
            .<DivineDogBlackEntity>m_20704_(DivineDogBlackEntity::new, MobCategory.MONSTER).m_20699_(1, 1).m_20712_("jujutsucraft:divine_dog_black");

    /**
     * Text of the newest action bar message; with none recorded, get(-1) throws.
     */
    private String lastActionBar() {
        var m = player.getActionBarMessages();
        return m.get(m.size() - 1).getString();
    }

    /**
     * Posts a main-hand entity interaction and returns whether a handler cancelled it.
     */
    private boolean interact(ArmorStand target) {
        return MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
    }

    @Test
    void getoAbsorbsAWeakTargetIntoTheManipulationDimensionForABall() {
        vars(player).PlayerCurseTechnique = 18;
        ServerLevel manip = game.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));
        ArmorStand target = spawn(EntityType.f_20529_, player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        // At the armor stand's starting health the interaction is cancelled but the absorb is
        // refused: a too-strong message, and the target stays.
        assertTrue(interact(target));
        assertTrue(lastActionBar().contains("geto_absorb_too_strong"), lastActionBar());
        assertFalse(target.m_213877_());

        // Dropping health to 2 lets the same interaction succeed and remove the target from the
        // player's level.
        target.m_21153_(2);
        assertTrue(interact(target));
        assertTrue(target.m_213877_());
        // The absorbed stand is searched for in a column around x and z 0 of the manipulation
        // dimension, up to y 200; exactly one must be there, tagged with the player's UUID.
        List<ArmorStand> stored = manip.m_6443_(ArmorStand.class, new AABB(-1, 0, -1, 1, 200, 1), e -> true);
        assertEquals(1, stored.size());
        assertEquals(player.m_20149_(), stored.get(0).getPersistentData().m_128461_("OWNER_UUID"));
        ItemStack ball = player.m_150109_().f_35974_.stream()
                .filter(s -> s.m_150930_(JujutsucraftModItems.CURSED_SPIRIT_BALL.get())).findFirst().orElseThrow();
        // The ball records 1 in y_data, and the player's data_cursed_spirit_manipulation1 must
        // hold the stored stand's y, within 1e-9.
        assertEquals(1, ball.m_41784_().m_128459_("y_data"));
        assertEquals(stored.get(0).m_20186_(), player.getPersistentData().m_128459_("data_cursed_spirit_manipulation1"), 1e-9);
    }

    @Test
    void possessionNeedsExpansionAndEndsOnSneak() {
        vars(player).PlayerCurseTechnique = 6;
        DivineDogBlackEntity dog = DOG.m_20615_(level);
        dog.m_6027_(player.m_20185_() + 4, player.m_20186_(), player.m_20189_());
        dog.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        level.m_7967_(dog);

        // Before expansion the possession packet is refused with need_expansion.
        NetworkHandler.CHANNEL.sendToServer(new FushiguroShikigamiPacket());
        assertTrue(lastActionBar().contains("need_expansion"), lastActionBar());
        NetworkHandler.CHANNEL.sendToServer(new TechniqueExpansionPacket());
        NetworkHandler.CHANNEL.sendToServer(new FushiguroShikigamiPacket());
        assertSame(GameType.SPECTATOR, player.f_8941_.m_9290_());
        player.m_20260_(true);
        // Sneaking holds through 3 ticks but ends possession within 5 more, so the exit takes more
        // than 3 and at most 8 ticks of sneaking; the possession key is false afterwards.
        tick(3);
        assertSame(GameType.SPECTATOR, player.f_8941_.m_9290_());
        tick(5);
        assertSame(GameType.SURVIVAL, player.f_8941_.m_9290_());
        assertFalse(player.getPersistentData().m_128471_(FushiguroShikigamiPossessionHandler.POSSESS_KEY));

        // The shikigami's death ends a possession too.
        player.m_20260_(false);
        NetworkHandler.CHANNEL.sendToServer(new FushiguroShikigamiPacket());
        assertSame(GameType.SPECTATOR, player.f_8941_.m_9290_());
        // Killing the dog ends the second possession after a single tick.
        dog.m_6074_();
        tick(1);
        assertSame(GameType.SURVIVAL, player.f_8941_.m_9290_());
    }
}
