/*
 * Checks the soul-related handlers in a world set up by AgedWorldTestBase, using its spawn, by,
 * done, award and living helpers. The first two tests cover the reverse_cursed_technique_3
 * advancement: one reaches it through a Hakari kill credited to the owner of a summon, then a
 * grade change; the other through a right click with the master item. The remaining tests cover
 * soul perception, including its effect on damage to Mahito, and soul instability stacking and
 * scaling strength.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import net.mcreator.jujutsucraft.entity.HakariKinjiEntity;
import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** Reverse cursed technique III, soul perception and soul instability. */
class SoulHandlersTest extends AgedWorldTestBase {
    /**
     * This is the namespace of this mod's advancements, passed to done together with the
     * advancement path.
     */
    private static final String NS = "realistic_jujutsu_kaisen";

    /**
     * The killing blow comes from a MIWA_KASUMI whose OWNER_UUID is the player, so the credit has
     * to reach the owner. At grade 0 only the rjjk_killed_hakari_kinji flag is set. After
     * GRADE_KEY becomes 1 and the player holds REVERSE_CURSED_TECHNIQUE, one living pass grants
     * the advancement, and by the second pass the effect stands at amplifier 3.
     */
    @Test
    void hakariKillByASummonCountsOnceTheGradeIsReachedAndLiftsTheReverseHeal() {
        LivingEntity summon = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 3, 64, 0);
        summon.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        HakariKinjiEntity hakari = spawn(JujutsucraftModEntities.HAKARI_KINJI.get(), 4, 64, 0);
        hakari.m_6469_(by(summon), 1000F);
        assertFalse(hakari.m_6084_());
        // Grade 0: the kill is remembered, the advancement waits for the grade.
        assertTrue(player.getPersistentData().m_128471_("rjjk_killed_hakari_kinji"));
        assertFalse(done(player, NS, "reverse_cursed_technique_3"));
        player.getPersistentData().m_128405_(RewardManager.GRADE_KEY, 1);
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), 200, 0));
        living(player);
        assertTrue(done(player, NS, "reverse_cursed_technique_3"));
        living(player);
        assertEquals(3, player.m_21124_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()).m_19564_());
    }

    /**
     * Posting RightClickItem with the master item in the main hand grants the advancement at the
     * player's starting grade, with no tick in between.
     */
    @Test
    void rightClickingTheMasterItemGrantsItWhateverTheGrade() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.ITEM_MASTER_REVERSE_CURSED_TECHNIQUE.get()));
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        assertTrue(done(player, NS, "reverse_cursed_technique_3"));
    }

    /**
     * Soul perception appears only after observation_of_the_soul is awarded and a living pass
     * runs, and it has a -1 duration. Mahito's health is set to 100 so each loss is read from that
     * value. A 20-point hit from a plain mob may take at most 2. After f_19802_ is reset, the same
     * hit from a mob given soul perception must remove more than 10 beyond the first loss.
     */
    @Test
    void soulPerceptionComesWithObservationAndPiercesMahitosReduction() {
        living(player);
        assertNull(player.m_21124_(ModMobEffects.SOUL_PERCEPTION.get()));
        award(player, "jujutsucraft", "observation_of_the_soul");
        living(player);
        assertEquals(-1, player.m_21124_(ModMobEffects.SOUL_PERCEPTION.get()).m_19557_());

        MahitoEntity mahito = spawn(JujutsucraftModEntities.MAHITO.get(), 2, 64, 0);
        mahito.m_21153_(100);
        LivingEntity mob = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 4, 64, 0);
        mahito.m_6469_(by(mob), 20F);
        float reduced = 100 - mahito.m_21223_();
        assertTrue(reduced <= 2F, "at most a tenth of the blow (armor comes after)");
        mahito.f_19802_ = 0;
        mob.m_7292_(new MobEffectInstance(ModMobEffects.SOUL_PERCEPTION.get(), -1, 0));
        mahito.m_6469_(by(mob), 20F);
        // Soul perception lifts the 90 % cut.
        assertTrue(100 - reduced - mahito.m_21223_() > 10F);
    }

    /**
     * The target holds f_19600_ at amplifier 4, which is level 5. A plain mob's hit worth 2 tenths
     * of max health adds nothing. After health is refilled, a YUJI_DABURA hit worth 2.5 tenths
     * counts 2 whole tenths, stored as SOUL_INSTABILITY amplifier 1, and that scales strength.
     * Removing the instability puts strength back to amplifier 4.
     */
    @Test
    void soulInstabilityStacksByTenthsOfHealthScalesStrengthAndRestoresIt() {
        LivingEntity target = spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 2, 64, 0);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1000, 4));
        double tenth = target.m_21233_() / 10;
        // A plain mob's blow does not count.
        target.m_6469_(by(spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), 4, 64, 0)), (float) tenth * 2);
        assertNull(target.m_21124_(ModMobEffects.SOUL_INSTABILITY.get()));
        target.m_21153_(target.m_21233_());
        target.f_19802_ = 0;
        target.m_6469_(by(spawn(ModEntities.YUJI_DABURA.get(), 4, 64, 1)), (float) (tenth * 2.5));
        assertEquals(1, target.m_21124_(ModMobEffects.SOUL_INSTABILITY.get()).m_19564_());
        living(target);
        // Level 5 × (1 − 0.05 × 2) = 4.5 → level 4.
        assertEquals(3, target.m_21124_(MobEffects.f_19600_).m_19564_());
        target.m_21195_(ModMobEffects.SOUL_INSTABILITY.get());
        assertEquals(4, target.m_21124_(MobEffects.f_19600_).m_19564_());
    }
}
