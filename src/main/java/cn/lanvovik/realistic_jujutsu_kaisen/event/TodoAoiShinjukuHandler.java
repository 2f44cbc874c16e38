package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.TodoAoiShinjukuEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 东堂葵·新宿(todo_aoi_shinjuku) 的服务端 tick 处理：
 * 每 tick 清除 COOLDOWN，并保证副手始终持有 VIBRA_SLAP。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class TodoAoiShinjukuHandler {

    private TodoAoiShinjukuHandler() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof TodoAoiShinjukuEntity)) return;
        // Client copies are skipped, so effects and equipment change only on the server.
        if (entity.m_9236_().f_46443_) return;

        // 每 tick 清除 COOLDOWN
        if (entity.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
            entity.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
        }

        // 副手不是 VIBRA_SLAP 时补上，且不会掉落
        ItemStack offhand = entity.m_6844_(EquipmentSlot.OFFHAND);
        // Any other item, including an empty hand, is overwritten in place; because this runs
        // every tick, a removed item returns on the next tick.
        if (offhand.m_41720_() != JujutsucraftsModItems.VIBRA_SLAP.get()) {
            entity.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(JujutsucraftsModItems.VIBRA_SLAP.get()));
            if (entity instanceof Mob mob) {
                // A drop chance of 0 keeps the forced item out of the mob's death loot.
                mob.m_21409_(EquipmentSlot.OFFHAND, 0.0F);
            }
        }
    }
}
