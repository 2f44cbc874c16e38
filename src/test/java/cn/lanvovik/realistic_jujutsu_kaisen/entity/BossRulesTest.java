/*
 * Tests boss rules on a started singleplayer server. Each test spawns its mobs with a spawn egg on
 * the row at y 64, z 40, then changes persistent data, a game rule, health, equipment or targets.
 * It then runs one or two server ticks, or calls the damage and targeting methods directly, and
 * checks health, effects, gear or the chosen target.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BaishaCirnoHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaGojoRule;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sukuna (Gojo)'s invulnerability, and the per-tick rules of the Cirnos, Baisha Tang and Kevin. */
class BossRulesTest {
    /**
     * These fields are reassigned by start before every test and released by stop after it.
     */
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("Challenger");
        player = game.player();
        level = game.level();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /**
     * Only x varies, so tests keep their mobs apart by passing different x values.
     */
    private <T extends Mob> T spawn(EntityType<T> type, int x) {
        return type.m_262496_(level, new BlockPos(x, 64, 40), MobSpawnType.SPAWN_EGG);
    }

    @Test
    void strengthenedSukunaGojoInPhaseTwoIgnoresEveryDamage() {
        SukunaGojoEntity boss = spawn(ModEntities.SUKUNA_GOJO.get(), 0);
        var sources = level.m_269111_();
        // Six damage sources, two of them built with the player as cause, so that checks cover
        // both player-caused and other damage.
        List<DamageSource> all = List.of(sources.m_269264_(), sources.m_269425_(), sources.m_269075_(player),
                sources.m_269333_(player), sources.m_287172_(), sources.m_269341_());
        // Phase 1 alone is not enough: while the game rule is off, the parent's invulnerability
        // rule decides.
        boss.getPersistentData().m_128405_("rjjk_gojo_phase", 1);
        assertFalse(boss.m_6673_(sources.m_269264_()), "rule off: the parent's rule");

        // The rule is set through the level's game rules with the server passed in, as a command
        // would set it.
        level.m_46469_().m_46170_(SukunaGojoRule.SUKUNA_GOJO_STRENGTHEN).m_46246_(true, game.server());
        float health = boss.m_21223_();
        for (DamageSource s : all) {
            assertTrue(boss.m_6673_(s), s.toString());
            // Even 50,000 damage is refused, and the health compared after the loop shows that no
            // source got through.
            assertFalse(boss.m_6469_(s, 50_000), s.toString());
        }
        assertEquals(health, boss.m_21223_());
        boss.getPersistentData().m_128405_("rjjk_gojo_phase", 0);
        assertFalse(boss.m_6673_(sources.m_269264_()), "phase one is not invulnerable");
    }

    @Test
    void cirnosHealOnTheirFirstTickAndBakaKeepsItsUpkeep() {
        BakaCirnoEntity baka = spawn(ModEntities.BAKA_CIRNO.get(), 0);
        BaishaCirnoEntity stray = spawn(ModEntities.BAISHA_CIRNO.get(), 5);
        // This Cirno was spawned with no owner key in its persistent data.
        assertTrue(stray.m_213877_(), "a Baisha Cirno nobody summoned is removed on joining");
        BaishaTangEntity tang = spawn(ModEntities.BAISHA_TANG.get(), 10);
        // The owner key is written in the spawn consumer, before the entity joins the level, so
        // this Cirno passes the check that removed the stray one.
        BaishaCirnoEntity baisha = ModEntities.BAISHA_CIRNO.get().m_262451_(level, null,
                c -> c.getPersistentData().m_128359_(BaishaCirnoHandler.OWNER_KEY, tang.m_20149_()),
                new BlockPos(8, 64, 40), MobSpawnType.MOB_SUMMONED, false, false);
        baka.m_21153_(5);
        baisha.m_21153_(5);
        baka.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42455_));
        baka.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 100, 0));
        // On the first tick both Cirnos are healed to full. Baka's head slot is emptied, and its
        // resistance and both cooldowns get a duration of -1, which the assertions treat as
        // unending.
        game.server().tickServer();
        assertEquals(baka.m_21233_(), baka.m_21223_());
        assertEquals(baisha.m_21233_(), baisha.m_21223_());
        assertTrue(baka.m_6844_(EquipmentSlot.HEAD).m_41619_());
        assertEquals(BakaCirnoEntity.RESISTANCE_AMPLIFIER, baka.m_21124_(MobEffects.f_19606_).m_19564_());
        assertEquals(-1, baka.m_21124_(MobEffects.f_19606_).m_19557_());
        assertEquals(-1, baka.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19557_());
        assertEquals(-1, baka.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()).m_19557_());

        // Damaging again and ticking once more shows that the refill does not repeat.
        baka.m_21153_(5);
        game.server().tickServer();
        assertEquals(5, baka.m_21223_(), "the refill is for the first tick only");
    }

    @Test
    void baishaTangRefusesFriendlyTargets() {
        BaishaTangEntity tang = spawn(ModEntities.BAISHA_TANG.get(), 0);
        BakaCirnoEntity baka = spawn(ModEntities.BAKA_CIRNO.get(), 3);
        // Setting the Cirno as target is refused, so the target stays null.
        tang.m_6710_(baka);
        assertNull(tang.m_5448_());
        var juvenile = spawn(ModEntities.SUKUNA_JUVENILE.get(), 6);
        // The persistent OWNER_UUID is matched against Tang's UUID string, which marks this
        // juvenile as Tang's own summon.
        juvenile.getPersistentData().m_128359_("OWNER_UUID", tang.m_20149_());
        tang.m_6710_(juvenile);
        assertNull(tang.m_5448_(), "its own summon");
        tang.m_6710_(player);
        assertSame(player, tang.m_5448_());
    }

    @Test
    void psychicKevinsAfterAiHookKeepsHisGearAndEffects() {
        PsychicKevinEntity kevin = spawn(ModEntities.PSYCHIC_KEVIN.get(), 0);
        // One server tick runs the after-AI hook, which puts the chestplate on Kevin and gives him
        // both effects.
        game.server().tickServer();
        assertSame(JujutsucraftModItems.CURSED_SPIRIT_ARMOURY_CHESTPLATE.get(), kevin.m_6844_(EquipmentSlot.CHEST).m_41720_());
        assertTrue(kevin.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get()));
        assertTrue(kevin.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()));
    }
}
