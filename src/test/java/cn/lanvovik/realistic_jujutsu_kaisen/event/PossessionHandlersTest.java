/*
 * Checks Sukuna possession, toggled by a packet and tracked by POSSESSED_KEY in the player's
 * persistent data. Possession needs SUKUNA_EFFECT. On success the player becomes a spectator and a
 * body is spawned with the player's gear and name, chosen by technique: 21 gives the SUKUNA body
 * and 6 gives SUKUNA_FUSHIGURO. Death of the body ends possession with a cooldown. A body that is
 * simply gone, or a rejoin after the body was removed, ends it without one. Each end restores the
 * game mode the player had before.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.SukunaPossessionPacket;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** Sukuna possession: the body with the player's gear, spectating it, and the end with its cooldown. */
class PossessionHandlersTest extends StoryWorldTestBase {

    /**
     * Sends the toggle packet as the client would; the tests use it to start possession and to
     * read refusal messages.
     */
    void toggle() { NetworkHandler.CHANNEL.sendToServer(new SukunaPossessionPacket()); }

    boolean possessed() { return player.getPersistentData().m_128471_(SukunaPossessionHandler.POSSESSED_KEY); }

    @Test
    void bodyTakesTheGearAndLevelAndItsDeathEndsThePossessionWithACooldown() {
        toggle();
        // Without SUKUNA_EFFECT the toggle is refused with the no_buff message.
        assertEquals("message.rjjk.sukuna_possess_no_buff", last(player.getActionBarMessages()));
        // Creative is set here so the end of the test can show that the mode held before
        // possession comes back.
        player.m_143403_(GameType.CREATIVE);
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 4)); // 5 fingers
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_HELMET.get()));
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftModItems.ITADORI_ARM.get()));
        vars(player).PlayerCurseTechnique = 21;
        toggle();
        assertTrue(possessed());
        assertEquals(GameType.SPECTATOR, player.f_8941_.m_9290_());
        LivingEntity body = (LivingEntity) one(net.mcreator.jujutsucraft.init.JujutsucraftModEntities.SUKUNA.get());
        assertInstanceOf(SukunaEntity.class, body);
        assertEquals(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_HELMET.get(), body.m_6844_(EquipmentSlot.HEAD).m_41720_());
        assertEquals(JujutsucraftModItems.ITADORI_ARM.get(), body.m_21205_().m_41720_());
        assertEquals(player.m_6302_(), body.m_7770_().getString());
        tick(1);
        // One tick later the body's max and current health are 700 and its f_19600_ amplifier is
        // 27, matching level 5 of the effect.
        assertEquals(700F, body.m_21233_()); // level 5
        assertEquals(700F, body.m_21223_());
        assertEquals(27, body.m_21124_(MobEffects.f_19600_).m_19564_());

        // Death of the body ends possession, restores creative, adds SUKUNA_COOLDOWN and removes
        // SUKUNA_EFFECT; the effect is then added again, so the refusal that follows comes from
        // the cooldown and not from the missing effect.
        kill(body);
        assertFalse(possessed());
        assertEquals(GameType.CREATIVE, player.f_8941_.m_9290_());
        assertTrue(player.m_21023_(ModMobEffects.SUKUNA_COOLDOWN.get()));
        assertFalse(player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())); // Itadori gives Sukuna back
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 4));
        toggle();
        assertEquals("message.rjjk.sukuna_possess_cooldown", last(player.getActionBarMessages()));
    }

    @Test
    void megumiGetsTheFushiguroBodyAndALostBodyOrStaleStateEndsWithoutCooldown() {
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 0));
        vars(player).PlayerCurseTechnique = 6;
        toggle();
        LivingEntity body = (LivingEntity) one(net.mcreator.jujutsucraft.init.JujutsucraftModEntities.SUKUNA_FUSHIGURO.get());
        assertInstanceOf(SukunaFushiguroEntity.class, body);
        body.m_146870_(); // gone without dying
        tick(1);
        // A body removed without dying ends possession on the next tick, back to survival and with
        // no cooldown.
        assertFalse(possessed());
        assertEquals(GameType.SURVIVAL, player.f_8941_.m_9290_());
        assertFalse(player.m_21023_(ModMobEffects.SUKUNA_COOLDOWN.get()));

        toggle(); // possessing again, then the server goes down with the body
        // The player is removed, the body discarded and the player placed again; placing alone
        // must clear the stale possession and restore survival.
        game.server().m_6846_().m_11286_(player);
        one(net.mcreator.jujutsucraft.init.JujutsucraftModEntities.SUKUNA_FUSHIGURO.get()).m_146870_();
        game.server().m_6846_().placeNewPlayer(player);
        assertFalse(possessed());
        assertEquals(GameType.SURVIVAL, player.f_8941_.m_9290_());
    }
}
