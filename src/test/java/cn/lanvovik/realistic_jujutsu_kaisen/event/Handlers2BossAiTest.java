package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.mcreator.jujutsucraft.entity.DaburaKarabaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 25: boss AI packages (Dabura's awakening, the merger's domain and reverse technique, the phase two of the disaster bosses). */
class Handlers2BossAiTest {
    static StandInModLoader.Singleplayer sp;

    @BeforeAll static void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    @AfterAll static void stop() { sp.stop(); }

    static <T extends LivingEntity> T add(T e, double x) {
        e.m_6027_(x, 64, 0);
        sp.level().m_7967_(e);
        return e;
    }

    static void tick(LivingEntity e) { MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(e)); }

    @Test
    void daburaAwakensOnceBelowFortyPercent() {
        LivingEntity dabura = add(new DaburaKarabaEntity(new EntityType<>(DaburaKarabaEntity::new, MobCategory.MONSTER, 1F, 2F, false, "dabura_karaba"), sp.level()), 0);
        dabura.m_21153_(dabura.m_21233_() * 0.5F);
        tick(dabura);
        assertEquals(0, dabura.getPersistentData().m_128459_("skill"));
        dabura.m_21153_(dabura.m_21233_() * 0.3F);
        tick(dabura);
        assertEquals(4815, dabura.getPersistentData().m_128459_("skill"));
        assertTrue(dabura.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
        tick(dabura);
        assertTrue(dabura.m_21023_(ModMobEffects.WARRIOR_AWAKENING.get()));
        assertEquals(2, dabura.m_21124_(MobEffects.f_19598_).m_19564_());
        assertEquals(2, dabura.m_21124_(MobEffects.f_19596_).m_19564_());
    }

    @Test
    void mergerOpensItsDomainAndHealsOnlyInCombat() {
        Mob merger = add(JujutsucraftsModEntities.MERGER_CURSED_SPIRIT.get().m_20615_(sp.level()), 20);
        merger.m_21153_(merger.m_21233_() * 0.5F);
        tick(merger);
        assertTrue(merger.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()));
        assertFalse(merger.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
        assertFalse(merger.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
        merger.m_6710_(add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 25));
        tick(merger);
        assertEquals(400, merger.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()).m_19557_());
        assertTrue(merger.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
        assertEquals(sp.level().m_46467_() + 1000, merger.getPersistentData().m_128454_("rjjk_merger_domain_cd_until"));
    }

    @Test
    void carbonHanamiEntersPhaseTwoAtAFifthAndCastsLifePraise() {
        LivingEntity hanami = add(ModEntities.CARBON_HANAMI.get().m_20615_(sp.level()), 100);
        LivingEntity enemy = add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), 103);
        hanami.m_21153_(hanami.m_21233_() * 0.25F);
        tick(hanami);
        assertFalse(hanami.getPersistentData().m_128471_("rjjk_boss_phase2"));
        hanami.m_21153_(hanami.m_21233_() * 0.15F);
        tick(hanami);
        assertTrue(hanami.getPersistentData().m_128471_("rjjk_boss_phase2"));
        assertEquals(hanami.m_21233_(), hanami.m_21223_());
        assertFalse(enemy.m_6084_()); // the enhanced Life Praise strikes those around
    }
}
