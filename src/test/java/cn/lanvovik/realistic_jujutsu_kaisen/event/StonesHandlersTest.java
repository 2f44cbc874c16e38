/*
 * Runs every stone through one shared scenario. With the matching technique set, using the stone
 * must set the hp and armor attribute values and a strength amplifier, and raise
 * PlayerCursePowerMAX to at least 30000. The hp value must still hold on the respawned player.
 * Once the technique stops matching, the values fall back to 20 hp, 0 armor and no strength, and
 * the curse-power max becomes 1100 for PlayerCursePowerFormer 100 and PlayerLevel 10.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The stones' stats hold while the technique matches and are restored when it no longer does. */
class StonesHandlersTest extends NewWorldTestBase {

    /**
     * The stone is put in the main hand and its m_7203_ is called directly, then 40 ticks run, so
     * the checks see the state 40 ticks after use.
     */
    private void eat(Item item) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        item.m_7203_(level, player, InteractionHand.MAIN_HAND);
        tick(40);
    }

    /**
     * This reads the attribute instance's m_22115_ value for p, which is the value the hp and
     * armor expectations are compared against.
     */
    private static double base(ServerPlayer p, net.minecraft.world.entity.ai.attributes.Attribute a) {
        return p.m_21051_(a).m_22115_();
    }

    private void heldThenRestored(Item stone, double technique, double hp, double armor, int strength) {
        vars(player).PlayerCurseTechnique = technique;
        eat(stone);
        tick(1);
        assertEquals(hp, base(player, Attributes.f_22276_), stone.toString());
        assertEquals(armor, base(player, Attributes.f_22284_));
        assertEquals(strength, effect(player, MobEffects.f_19600_).m_19564_());
        assertTrue(vars(player).PlayerCursePowerMAX >= 30000);

        // Death keeps the stone on the respawned player.
        player.m_6074_();
        // The respawn replaces the player field, so every later vars call and check uses the new
        // player, and the technique has to be set again on it.
        player = game.server().m_6846_().m_11236_(player, false);
        vars(player).PlayerCurseTechnique = technique;
        tick(1);
        assertEquals(hp, base(player, Attributes.f_22276_));

        // Adding 100 guarantees an id different from the stone's technique, so the stone no longer
        // matches.
        vars(player).PlayerCurseTechnique = technique + 100;
        vars(player).PlayerCursePowerFormer = 100;
        vars(player).PlayerLevel = 10;
        tick(1);
        assertEquals(20, base(player, Attributes.f_22276_));
        assertEquals(0, base(player, Attributes.f_22284_));
        assertNull(effect(player, MobEffects.f_19600_));
        assertEquals(1100, vars(player).PlayerCursePowerMAX);
    }

    @Test
    void cursedCannonStone() {
        // The arguments are the stone, the matching technique id, the expected hp, the expected
        // armor and the expected strength amplifier.
        heldThenRestored(ModItems.CURSED_CANNON_STONE.get(), 12, 1000, 50, 57);
    }

    @Test
    void bipolarStone() {
        heldThenRestored(ModItems.BIPOLAR_SUKUNA_STONE.get(), 1, 2000, 50, 69);
    }

    @Test
    void bossStone() {
        heldThenRestored(ModItems.WATER_ABYSS_STONE.get(), 8, 1000, 35, 64);
    }
}
