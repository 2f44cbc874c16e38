/*
 * Runs each test in its own singleplayer session and drives Baisha Tang, her Cirno guard, Baka
 * Cirno and the Broken World challenge by hurting, killing and ticking entities directly. Entities
 * are placed with add and found with around, and their state is read from persistent-data keys
 * such as the owner id and the black-hole marker. The Broken World test goes from two start
 * packets through 500 player end ticks to the boss, its clones, its death and the advancement.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaCirnoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaTangEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritPerfectEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.network.BrokenWorldStartPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Baisha Tang's Mahoraga and Cirno guard, Baka Cirno's lines, and the Broken World challenge from its packet to the boss's end. */
class BaishaBrokenWorldHandlersTest {
    /**
     * A new session is made before each test and stopped after it, so no entity or challenge state
     * from one test carries into the next.
     */
    StandInModLoader.Singleplayer sp;

    @BeforeEach void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    @AfterEach void stop() { sp.stop(); }

    <T extends LivingEntity> T add(T e, double x) {
        // Every entity gets y 64 and z 0, so only the x passed in separates the entities in a
        // test.
        e.m_6027_(x, 64, 0);
        sp.level().m_7967_(e);
        return e;
    }

    <T extends LivingEntity> List<T> around(Class<T> type, double x) {
        // The box spans x ± 20, y 0 to 200 and z ± 20, so around(…, 0) reaches the Cirno at x 5
        // but not the stray at x 30.
        return sp.level().m_6443_(type, new AABB(x - 20, 0, -20, x + 20, 200, 20), LivingEntity::m_6084_);
    }

    @Test
    void baishaTangSummonsMahoragaAtAFifthAndCannotDieWhileHerCirnoLives() {
        BaishaTangEntity bt = add(ModEntities.BAISHA_TANG.get().m_20615_(sp.level()), 0);
        // At half health a hit of a tenth of max leaves her at 40% and no Mahoraga appears; from
        // 21% the same hit takes her to 11%, below a fifth, and exactly one Mahoraga appears
        // carrying her id under rjjk_bt_owner.
        bt.m_21153_(bt.m_21233_() * 0.5F);
        bt.m_6469_(sp.level().m_269111_().m_269264_(), bt.m_21233_() * 0.1F);
        assertTrue(around(EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity.class, 0).isEmpty());
        bt.f_19802_ = 0;
        bt.m_21153_(bt.m_21233_() * 0.21F);
        bt.m_6469_(sp.level().m_269111_().m_269264_(), bt.m_21233_() * 0.1F);
        List<EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity> mahoraga = around(EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity.class, 0);
        assertEquals(1, mahoraga.size());
        assertEquals(bt.m_20149_(), mahoraga.get(0).getPersistentData().m_128461_("rjjk_bt_owner"));
        // Killing that Mahoraga sets rjjk_bt_mahoraga_dead on its owner, found through the stored
        // id.
        mahoraga.get(0).m_6667_(sp.level().m_269111_().m_269264_());
        assertTrue(bt.getPersistentData().m_128471_("rjjk_bt_mahoraga_dead"));

        // The owner key is written before the Cirno joins the level, because a Cirno without an
        // owner is removed as it joins, as the stray below shows.
        BaishaCirnoEntity cirno = ModEntities.BAISHA_CIRNO.get().m_20615_(sp.level());
        cirno.getPersistentData().m_128359_(BaishaCirnoHandler.OWNER_KEY, bt.m_20149_());
        add(cirno, 5);
        // While her Cirno lives, the death call leaves her alive and restored to full health.
        bt.m_6667_(sp.level().m_269111_().m_269264_());
        assertTrue(bt.m_6084_());
        assertEquals(bt.m_21233_(), bt.m_21223_());

        // A lethal hit on her Cirno ends both with a black hole left behind.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(cirno));
        assertTrue(cirno.m_21023_(cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects.FLAWLESS.get()));
        cirno.m_6469_(sp.level().m_269111_().m_269264_(), 1e6F);
        assertTrue(cirno.m_213877_());
        assertTrue(bt.m_213877_());
        // After both are removed, exactly one living entity in the 200 by 400 by 200 box carries
        // BLACK_HOLE_YUKI_KEY.
        assertEquals(1, sp.level().m_6443_(LivingEntity.class, new AABB(-100, -100, -100, 100, 300, 100),
                e -> e.getPersistentData().m_128471_(BaishaCirnoHandler.BLACK_HOLE_YUKI_KEY)).size());

        // One without an owner is turned away as it joins.
        BaishaCirnoEntity stray = ModEntities.BAISHA_CIRNO.get().m_20615_(sp.level());
        add(stray, 30);
        assertTrue(stray.m_213877_());

        // The black hole's host goes once its 400 ticks of star rage are over.
        LivingEntity host = sp.level().m_6443_(LivingEntity.class, new AABB(-100, -100, -100, 100, 300, 100),
                e -> e.getPersistentData().m_128471_(BaishaCirnoHandler.BLACK_HOLE_YUKI_KEY)).get(0);
        // The loop runs 401 server ticks, 0 through 400, which covers the 400 ticks of rage before
        // the host is checked.
        for (int i = 0; i <= 400; i++) sp.server().tickServer();
        assertTrue(host.m_213877_());
    }

    @Test
    void bakaCirnoTalksBackToItsAttackerOnly() {
        LivingEntity cirno = ModEntities.BAKA_CIRNO.get().m_20615_(sp.level());
        cirno.m_6027_(sp.player().m_20185_() + 3, sp.player().m_20186_(), sp.player().m_20189_());
        sp.level().m_7967_(cirno);
        // A hit from a source with no attacker sends no message; the next hit, attributed to the
        // player, sends a system message that begins with the Cirno's speaker prefix.
        cirno.m_6469_(sp.level().m_269111_().m_269264_(), 1F);
        assertTrue(sp.player().getSystemMessages().isEmpty());
        cirno.f_19802_ = 0;
        cirno.m_6469_(sp.level().m_269111_().m_269075_(sp.player()), 1F);
        assertTrue(sp.player().getSystemMessages().get(0).getString().startsWith("笨蛋⑨："));
    }

    @Test
    void brokenWorldTellsItsStorySpawnsTheBossAndEndsWithTheAdvancement() {
        ServerPlayer p = sp.player();
        // The second start packet arrives while the first run is active and is refused; its
        // refusal is the first action-bar line.
        NetworkHandler.CHANNEL.sendToServer(new BrokenWorldStartPacket());
        NetworkHandler.CHANNEL.sendToServer(new BrokenWorldStartPacket());
        assertEquals("崩坏的世界挑战已在进行中。", p.getActionBarMessages().get(0).getString());
        // End-phase player ticks are posted straight to the event bus 500 times, which is enough
        // for all 11 story messages and for the boss and its clones to appear within 64 blocks.
        for (int i = 0; i < 500; i++) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        assertEquals(11, p.getSystemMessages().size());
        List<GojoCursedSpiritPerfectEntity> all = sp.level().m_6443_(GojoCursedSpiritPerfectEntity.class, p.m_20191_().m_82400_(64), LivingEntity::m_6084_);
        // The boss is told apart from its clones only by BOSS_KEY in persistent data; orElseThrow
        // fails the test if no spirit carries it.
        GojoCursedSpiritPerfectEntity boss = all.stream().filter(e -> e.getPersistentData().m_128471_(BrokenWorldHandler.BOSS_KEY)).findFirst().orElseThrow();
        List<GojoCursedSpiritPerfectEntity> clones = all.stream().filter(e -> e != boss).toList();
        assertFalse(clones.isEmpty());

        // The boss comes back in a clone's place while clones live.
        boss.m_6667_(sp.level().m_269111_().m_269264_());
        assertTrue(boss.m_6084_());
        // Discarding every other spirit leaves no clone to take its place, so at zero health the
        // second death call ends the boss, and one more player tick grants the zhoumie
        // advancement.
        sp.level().m_6443_(GojoCursedSpiritPerfectEntity.class, p.m_20191_().m_82400_(64), e -> e != boss).forEach(e -> e.m_146870_());
        boss.m_21153_(0F);
        boss.m_6667_(sp.level().m_269111_().m_269264_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        assertTrue(SkillUnlockHandler.hasAdvancement(p, new ResourceLocation("realistic_jujutsu_kaisen", "zhoumie")));
    }
}
