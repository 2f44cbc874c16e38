/*
 * Checks Sukuna's vessels and Sukuna Dokuson by spawning them, killing or hurting them as the game
 * does, running their handling, and reading their effects, equipment slots and persistent data.
 * Effects and equipment are checked right after a pass, because the handlers put them back or
 * remove them on each pass. The Dokuson test moves game time forward by hand, so its cleave wave
 * comes due on an exact pass.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaDokusonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectHeianEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Sukuna's vessels (Fushiguro transformation, the body armour, Heian) and Sukuna Dokuson. */
class SukunaVesselsHandlersTest extends AgedWorldTestBase {

    @Test
    void fushiguroTransformsInsteadOfDyingAndTheBodyArmourGivesFlawlessToOthers() {
        // Health set to zero and then die, as in a normal death; the vessel must come out alive at
        // 1 health instead.
        SukunaFushiguroEntity sf = spawn(JujutsucraftModEntities.SUKUNA_FUSHIGURO.get(), 0, 64, 5);
        sf.m_21153_(0);
        sf.m_6667_(generic());
        assertTrue(sf.m_6084_());
        assertEquals(1F, sf.m_21223_());
        assertTrue(SukunaFushiguroTransformHandler.isTransformed(sf));
        // The transformation puts a weapon in the offhand and the Sukuna body chestplate on the
        // chest.
        assertEquals(JujutsucraftModItems.SUPREME_MARTIAL_SOLUTION.get(), sf.m_6844_(EquipmentSlot.OFFHAND).m_41720_());
        assertEquals(JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get(), sf.m_6844_(EquipmentSlot.CHEST).m_41720_());
        // Until its phase-two attributes are applied, no single blow kills it.
        sf.m_21153_(10);
        // From 10 health, a 50 blow still ends at 1, so no single blow gets past the floor.
        sf.m_6469_(generic(), 50F);
        assertEquals(1F, sf.m_21223_());
        // A transformed vessel wears the body but never keeps Flawless.
        living(sf);
        assertFalse(sf.m_21023_(ModMobEffects.FLAWLESS.get()));

        // A plain mob in the cape chestplate with skill 215 gets an endless Flawless and has cnt6
        // set to 6 after one pass.
        LivingEntity wearer = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 5, 64, 0);
        wearer.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftsModItems.CAPE_SUKUNA_CHESTPLATE.get()));
        wearer.getPersistentData().m_128347_("skill", 215);
        living(wearer);
        assertEquals(-1, wearer.m_21124_(ModMobEffects.FLAWLESS.get()).m_19557_());
        assertEquals(6, wearer.getPersistentData().m_128459_("cnt6"));
        // Taking the chestplate off removes Flawless on the next pass, so the effect follows what
        // is in the chest slot.
        wearer.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        living(wearer);
        assertFalse(wearer.m_21023_(ModMobEffects.FLAWLESS.get()));
    }

    @Test
    void heianKeepsItsCapeAndDomainLevelWithoutTheSukunaEffect() {
        // Heian starts with an empty chest, the Sukuna effect at amplifier 3 and a domain at
        // amplifier 4; one pass removes the Sukuna effect, puts the cape back and sets the domain
        // amplifier to 1.
        SukunaPerfectHeianEntity heian = spawn(ModEntities.SUKUNA_PERFECT_HEIAN.get(), 0, 64, 5);
        heian.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        heian.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 100, 3));
        heian.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 100, 4));
        living(heian);
        assertFalse(heian.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()));
        assertEquals(JujutsucraftsModItems.CAPE_SUKUNA_CHESTPLATE.get(), heian.m_6844_(EquipmentSlot.CHEST).m_41720_());
        assertEquals(1, heian.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()).m_19564_());
    }

    @Test
    void dokusonWearsTheWheelAndSpreadsItsCleaveInWaves() {
        // Dokuson at z 5 and a target ten blocks further at z 15; after one pass it holds a zone
        // of amplifier 2 or more, an endless Evil of This World and the wheel helmet.
        SukunaDokusonEntity sukuna = spawn(ModEntities.SUKUNA_DOKUSON.get(), 0, 64, 5);
        LivingEntity target = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 0, 64, 15);
        living(sukuna);
        assertTrue(sukuna.m_21124_(JujutsucraftModMobEffects.ZONE.get()).m_19564_() >= 2);
        assertEquals(-1, sukuna.m_21124_(ModMobEffects.EVIL_OF_THIS_WORLD.get()).m_19557_());
        assertEquals(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get(), sukuna.m_6844_(EquipmentSlot.HEAD).m_41720_());

        // No target: the wave waits.
        level.setGameTime(level.m_46467_() + 100);
        living(sukuna);
        assertFalse(sukuna.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
        // With a target set, the next pass starts the wave, which shows as UNSTABLE on the boss.
        sukuna.m_6710_(target);
        living(sukuna);
        assertTrue(sukuna.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
        // Twenty ticks later the wave lands, and the target loses a fifth of its maximum health.
        level.setGameTime(level.m_46467_() + 20);
        living(sukuna);
        assertEquals(target.m_21233_() * 0.8F, target.m_21223_(), 1e-3);
        // A second pass at the same game time does not hit again, so health stays at 0.8 of
        // maximum.
        living(sukuna);
        assertEquals(target.m_21233_() * 0.8F, target.m_21223_(), 1e-3);
    }
}
