/*
 * Checks the two bipolar stones: eating one sets the technique and stats,
 * BipolarTechniqueSwitchPacket cycles the techniques with a system message for each switch, and a
 * per-tick upkeep refills strength, energy and charge. The power is kept in POWERED_KEY flags in
 * persistent data, and the stats in vars fields and attribute base values. It is dropped once the
 * technique leaves the stone's set, and only one stone's power is held at a time.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import cn.lanvovik.realistic_jujutsu_kaisen.network.BipolarTechniqueSwitchPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** The Okkotsu and Yuji-Dabura bipolar stones: upkeep, technique switch, clone and loss. */
class BipolarHandlersTest extends StoryWorldTestBase {

    /**
     * The tests read the result right after sending, so the switch has been handled by the time
     * the next assertion runs.
     */
    void switchTechnique() { NetworkHandler.CHANNEL.sendToServer(new BipolarTechniqueSwitchPacket()); }

    /**
     * The newest system message, checked after each switch for the text naming the new technique.
     */
    String lastSystem(ServerPlayer p) { return last(p.getSystemMessages()); }

    @Test
    void okkotsuStoneSwitchesSukunaAndOkkotsuKeepsItsStatsAndSurvivesDeath() {
        vars(player).PlayerCurseTechnique = 5;
        switchTechnique(); // not powered: nothing to switch
        assertEquals(5, vars(player).PlayerCurseTechnique);
        // Eating the Okkotsu stone moves technique 5 to 1 and sets the two attribute bases to 1500
        // and 50; eating it again keeps the first saved originals, so switching still returns to
        // 5.
        use(ModItems.OKKOTSU_BIPOLAR_STONE.get(), 32);
        assertEquals(1, vars(player).PlayerCurseTechnique);
        assertEquals(1500, player.m_21051_(Attributes.f_22276_).m_22115_());
        assertEquals(50, player.m_21051_(Attributes.f_22284_).m_22115_());
        use(ModItems.OKKOTSU_BIPOLAR_STONE.get(), 32); // eaten again: the originals stay those from before
        switchTechnique();
        assertEquals(5, vars(player).PlayerCurseTechnique);
        assertEquals("§b已切换为乙骨忧太(复制)术式", lastSystem(player));
        switchTechnique();
        assertEquals(1, vars(player).PlayerCurseTechnique);
        assertEquals("§4已切换为两面宿傩术式", lastSystem(player));

        // Strength is removed, energy is set to 0 and cnt6 to 1 with skill 105, so one upkeep tick
        // can be seen to bring strength to amplifier 69, energy to 70000 and cnt6 to 5.0.
        player.m_21195_(MobEffects.f_19600_);
        vars(player).PlayerCursePower = 0;
        player.getPersistentData().m_128347_("skill", 105);
        player.getPersistentData().m_128347_("cnt6", 1);
        tick(1); // upkeep: strength, full energy, full charge
        assertEquals(69, player.m_21124_(MobEffects.f_19600_).m_19564_());
        assertEquals(70000, vars(player).PlayerCursePower);
        assertEquals(5.0, player.getPersistentData().m_128459_("cnt6"));

        // The new ServerPlayer returned here still has the power: with technique 1 one tick
        // restores 1500 max health, and with technique 2 the next tick clears POWERED_KEY, puts
        // the base back to 20 and removes strength.
        ServerPlayer fresh = game.server().m_6846_().m_11236_(player, false);
        vars(fresh).PlayerCurseTechnique = 1;
        tick(1);
        assertEquals(1500, fresh.m_21051_(Attributes.f_22276_).m_22115_());
        vars(fresh).PlayerCurseTechnique = 2; // neither Sukuna nor Okkotsu: the power is lost
        tick(1);
        assertFalse(fresh.getPersistentData().m_128471_(OkkotsuBipolarStoneHandler.POWERED_KEY));
        assertEquals(20, fresh.m_21051_(Attributes.f_22276_).m_22115_());
        assertNull(fresh.m_21124_(MobEffects.f_19600_));
    }

    @Test
    void yujiDaburaStoneCyclesItsThreeTechniquesAndGivesWayToOkkotsus() {
        // Starting from 21, the Yuji-Dabura stone sets max health 2000 and max energy 100000, and
        // each switch cycles 21 → 71 → 10 → 21 with its own message.
        vars(player).PlayerCurseTechnique = 21;
        use(ModItems.BIPOLAR_YUJI_DABURA_STONE.get(), 32);
        assertEquals(2000, player.m_21051_(Attributes.f_22276_).m_22115_());
        assertEquals(100000, vars(player).PlayerCursePowerMAX);
        switchTechnique();
        assertEquals(71, vars(player).PlayerCurseTechnique);
        assertEquals("§b已切换为达布拉术式", lastSystem(player));
        switchTechnique();
        assertEquals(10, vars(player).PlayerCurseTechnique);
        assertEquals("§c已切换为赤血操术(胀相)术式", lastSystem(player));
        switchTechnique();
        assertEquals(21, vars(player).PlayerCurseTechnique);
        // Turning the second technique on with a different value shows that one tick switches it
        // off and copies the first technique, 21, into it.
        vars(player).SecondTechnique = true;
        vars(player).PlayerCurseTechnique2 = 5;
        tick(1); // the second technique is kept off and equal to the first
        assertFalse(vars(player).SecondTechnique);
        assertEquals(21, vars(player).PlayerCurseTechnique2);

        // Eating the Okkotsu stone under SUKUNA_EFFECT clears the Yuji-Dabura flag, sets the
        // Okkotsu one and applies its 1500 max health, so the newer stone replaces the older one.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 0));
        use(ModItems.OKKOTSU_BIPOLAR_STONE.get(), 32); // one bipolar power at a time
        assertFalse(player.getPersistentData().m_128471_(YujiDaburaStoneHandler.POWERED_KEY));
        assertTrue(player.getPersistentData().m_128471_(OkkotsuBipolarStoneHandler.POWERED_KEY));
        assertEquals(1500, player.m_21051_(Attributes.f_22276_).m_22115_());
    }
}
