package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** The relics' bonuses are kept up every tick and carried over to the respawned player. */
class RelicsHandlersTest extends StoryWorldTestBase {
    /**
     * Must equal the seed handler's modifier UUID, or removing it here would not strip the real
     * bonus.
     */
    static final UUID SEED_MOD = UUID.fromString("b5e3a1f0-7c1a-4d1e-8a3c-2f6d9e0c4a21");

    @Test
    void relicBonusesComeBackAfterAResetAndSurviveRespawn() {
        vars(player).PlayerCursePowerMAX = 1000;
        for (int i = 0; i < 3; i++) use(ModItems.SEED_OF_LIFE.get(), 0);
        // Two crystals take 1000 to 1800, 400 each.
        for (int i = 0; i < 2; i++) use(ModItems.CURSED_ENERGY_CRYSTAL.get(), 0);
        assertEquals(80, player.m_21133_(Attributes.f_22276_));
        assertEquals(1800, vars(player).PlayerCursePowerMAX);

        player.m_21051_(Attributes.f_22276_).m_22120_(SEED_MOD); // something strips the bonus...
        vars(player).PlayerCursePowerMAX = 1000;
        tick(1); // ...and the next tick puts it back
        assertEquals(80, player.m_21133_(Attributes.f_22276_));
        assertEquals(1800, vars(player).PlayerCursePowerMAX);
        vars(player).PlayerCursePowerMAX = 9000; // raised elsewhere: the bonus goes on top of the new base
        tick(1);
        // 9000 + 800 = 9800.
        assertEquals(9800, vars(player).PlayerCursePowerMAX);

        ServerPlayer fresh = game.server().m_6846_().m_11236_(player, false);
        // The new player starts at 100 yet ends at 9800: the recorded base plus the 800 is used,
        // not the new value.
        vars(fresh).PlayerCursePowerMAX = 100;
        tick(1);
        assertEquals(3, RelicHandler.seedUses(fresh));
        assertEquals(80, fresh.m_21133_(Attributes.f_22276_));
        assertEquals(9800, vars(fresh).PlayerCursePowerMAX); // the recorded base came along
    }
}
