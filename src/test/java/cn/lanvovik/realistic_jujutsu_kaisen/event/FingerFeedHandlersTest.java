/*
 * Tests feeding Sukuna fingers to cursed spirits on a story world. feed posts an entity-interact
 * event as the player, and a cancelled event means the finger was taken. Each accepted finger adds
 * to a count under FED_KEY, raises the spirit's maximum health and an effect's amplifier, and uses
 * up one finger from the stack. When the spirit dies it drops the fingers it was fed plus more
 * tied to its Sukuna effect level.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** Feeding Sukuna fingers to a cursed spirit, up to 20, and the fingers it drops on death. */
class FingerFeedHandlersTest extends StoryWorldTestBase {

    /**
     * Returns whether a handler cancelled the interaction, which is how an accepted finger shows.
     */
    boolean feed(LivingEntity target) {
        PlayerInteractEvent.EntityInteract e = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target);
        MinecraftForge.EVENT_BUS.post(e);
        return e.isCanceled();
    }

    @Test
    void spiritsEatUpToTwentyFingersAndDropThemWithTheirOwnOnDeath() {
        ItemStack fingers = new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get(), 25);
        player.m_21008_(InteractionHand.MAIN_HAND, fingers);
        LivingEntity spirit = spawn(JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(), 2, 64, 0);
        // The spirit lacks the CursedSpirit flag here, so it is refused.
        assertFalse(feed(spirit)); // not a cursed spirit (yet)
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        float baseMax = spirit.m_21233_();
        player.m_20260_(true);
        assertFalse(feed(spirit)); // not while sneaking
        player.m_20260_(false);
        assertTrue(feed(spirit));
        assertEquals(1, spirit.getPersistentData().m_128451_(SukunaFingerFeedHandler.FED_KEY));
        // One finger adds 20 maximum health and the effect's amplifier starts at 0, one below the
        // count.
        assertEquals(baseMax + 20, spirit.m_21233_());
        assertEquals(0, spirit.m_21124_(MobEffects.f_19600_).m_19564_());
        assertEquals(24, fingers.m_41613_());
        // Only 19 of the 20 attempts succeed, reaching the cap of 20 and leaving 24 minus 19, that
        // is 5, fingers.
        for (int i = 0; i < 20; i++) feed(spirit);
        assertEquals(20, spirit.getPersistentData().m_128451_(SukunaFingerFeedHandler.FED_KEY));
        // 20 fingers at 20 each add 400 maximum health, and the amplifier is 19.
        assertEquals(baseMax + 400, spirit.m_21233_());
        assertEquals(19, spirit.m_21124_(MobEffects.f_19600_).m_19564_());
        assertEquals(5, fingers.m_41613_()); // the 21st is refused and kept
        assertEquals("message.rjjk.sukuna_finger_full", last(player.getActionBarMessages()));

        spirit.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 2));
        kill(spirit);
        int dropped = 0;
        for (var e : level.m_8583_())
            if (e instanceof ItemEntity item && item.m_32055_().m_41720_() == JujutsucraftModItems.SUKUNA_FINGER.get())
                dropped += item.m_32055_().m_41613_();
        // Amplifier 2 of the Sukuna effect gives 3 extra fingers, added to the 20 fed.
        assertEquals(23, dropped); // 20 fed and 3 for its Sukuna level
    }

    @Test
    void getoFeedsHisOwnSpiritsOnly() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get(), 2));
        // 18 as the second technique is the Geto case.
        vars(player).PlayerCurseTechnique2 = 18;
        LivingEntity own = spawn(JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(), 2, 64, 0);
        LivingEntity other = spawn(JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(), -2, 64, 0);
        // The owned spirit carries the player's UUID but not the CursedSpirit flag and is still
        // fed; the other has neither and is refused.
        own.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        assertTrue(feed(own));
        assertFalse(feed(other));
    }
}
