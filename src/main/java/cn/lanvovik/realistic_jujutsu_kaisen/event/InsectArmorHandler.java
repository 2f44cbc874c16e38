/*
 * Counts damage taken by entities that carry INSECT_ARMOR_TECHNIQUE and breaks their insect armor
 * once the total reaches the threshold. Each server-side hurt event adds its amount to a
 * persistent double. Below 300 the new total is just stored. At 300 or more the total is reset to
 * 0, the insect pieces in the head, chest and leg slots are cleared and the effect is removed.
 * While the effect is absent, hits are not counted.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 虫甲术式：持有 INSECT_ARMOR_TECHNIQUE 的实体累计受到的伤害达到阈值时，虫甲护甲破碎并移除该效果。
 * 累计值保存在 PersistentData 中。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class InsectArmorHandler {

    /** 累计伤害阈值，达到后触发护甲破碎。 */
    private static final double BREAK_THRESHOLD = 300.0;

    /**
     * 受到的伤害累加到 PersistentData，达到阈值即清零并破碎护甲。
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Client-side events are ignored, so damage is counted only once.
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        if (!entity.m_21023_(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get())) {
            return;
        }

        CompoundTag data = entity.getPersistentData();
        // For example, 250 stored plus a hit of 60 gives 310, which breaks the armor. The extra 10
        // is dropped when the total is reset.
        double accumulated = data.m_128459_("rjjk_insect_armor_damage") + event.getAmount();
        if (accumulated < BREAK_THRESHOLD) {
            data.m_128347_("rjjk_insect_armor_damage", accumulated);
            return;
        }

        // 达到破碎阈值：清零累计值，移除头、胸、腿上的虫甲护甲
        data.m_128347_("rjjk_insect_armor_damage", 0.0);
        // The feet slot is not checked.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS}) {
            ItemStack stack = entity.m_6844_(slot);
            // Any of the three insect items is cleared from whichever of these slots holds it.
            if (stack.m_150930_(JujutsucraftModItems.INSECT_ARMOR_HELMET.get())
                    || stack.m_150930_(JujutsucraftModItems.INSECT_ARMOR_CHESTPLATE.get())
                    || stack.m_150930_(JujutsucraftModItems.INSECT_ARMOR_LEGGINGS.get())) {
                if (entity instanceof net.minecraft.world.entity.player.Player player) {
                    // For players the stack is cleared through the inventory list at index
                    // slot.m_20749_() and the inventory is marked with m_6596_. Other entities go
                    // through m_8061_.
                    player.m_150109_().f_35975_.set(slot.m_20749_(), ItemStack.f_41583_);
                    player.m_150109_().m_6596_();
                } else {
                    entity.m_8061_(slot, ItemStack.f_41583_);
                }
            }
        }
        // 移除虫甲术式效果
        entity.m_21195_(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get());
    }
}
