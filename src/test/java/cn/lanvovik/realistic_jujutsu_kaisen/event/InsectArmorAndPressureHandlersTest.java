/*
 * Posts damage and ticks through the event bus to check two handlers. Insect armor survives damage
 * until 300 points in total have landed, then the chestplate is removed and the technique effect
 * ends. Cursed-energy pressure slows a mob that targets a stronger player and records the gap on
 * the mob. Results are read back from the chest slot, the effects and the rjjk_power_gap tag.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.jujutsucraft.entity.DivineDogBlackEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** InsectArmorHandler and CursedEnergyPressureHandler run from the bus. */
class InsectArmorAndPressureHandlersTest extends NewWorldTestBase {
    /**
     * Both mobs in the pressure test come from this one type built at class load, registered under
     * the base mod's id.
     */
    private static final EntityType<DivineDogBlackEntity> MOB = EntityType.Builder
            .<DivineDogBlackEntity>m_20704_(DivineDogBlackEntity::new, MobCategory.MONSTER).m_20699_(1, 1).m_20712_("jujutsucraft:divine_dog_black");

    @Test
    void insectArmorBreaksAfter300Damage() {
        // Max health and health are raised to 1000 so the 350 total damage cannot kill the player
        // before the armor check.
        player.m_21051_(Attributes.f_22276_).m_22100_(1000);
        player.m_21153_(1000);
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.INSECT_ARMOR_CHESTPLATE.get()));
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get(), 1000, 0));
        // 200 is below 300, so the chestplate must still be worn.
        player.m_6469_(player.m_269291_().m_269264_(), 200);
        assertTrue(player.m_6844_(EquipmentSlot.CHEST).m_150930_(JujutsucraftModItems.INSECT_ARMOR_CHESTPLATE.get()));
        // f_19802_ is zeroed so the second hit of 150 is applied. That takes the total to 350,
        // past 300, which empties the chest slot and ends the technique effect.
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269264_(), 150);
        assertTrue(player.m_6844_(EquipmentSlot.CHEST).m_41619_());
        assertNull(effect(player, JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get()));
    }

    @Test
    void strongerCursedEnergyPressesAHostileThatTargetsThePlayer() {
        // With curse power 50 and 20 ticks, the targeting mob ends with f_19597_ at amplifier 4
        // and rjjk_power_gap at 40.
        vars(player).PlayerCursePower = 50;
        DivineDogBlackEntity hostile = spawn(MOB, player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        DivineDogBlackEntity idle = spawn(MOB, player.m_20185_() - 3, player.m_20186_(), player.m_20189_());
        // Only this mob is given the player as its target. The idle one 6 blocks away stays
        // untargeted and must get no slowness.
        hostile.m_6710_(player);
        tick(20);
        assertEquals(4, effect(hostile, MobEffects.f_19597_).m_19564_());
        assertEquals(40, hostile.getPersistentData().m_128459_("rjjk_power_gap"), 1e-9);
        assertNull(effect(idle, MobEffects.f_19597_));
    }
}
