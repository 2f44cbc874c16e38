/*
 * Keeps Mahoraga helmets through a server player's death while MahoragaRule.isRetention holds for
 * the player's level. On death, matching helmet stacks are taken out of the drop list and saved as
 * a list under a key nested in the PlayerPersisted compound of the player's persistent data. A
 * later tick of a living server player whose data still holds that list reads it back, hands each
 * stack to restoreHelmet, and deletes the key so each stored list is restored only once.
 * isSameHelmet is the shared test: with no reference it accepts either helmet item, and with a
 * reference it also requires the same item.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaRule;

import java.util.ArrayList;
import java.util.Iterator;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mahoraga 头盔死亡留存。
 *
 * 玩家死亡时, 掉落物中的 Mahoraga 头盔(轮 / 本体)从掉落列表中移除,
 * 写入 PlayerPersisted 持久数据, 并在之后的 tick 中还原给玩家。
 * 其余掉落物不受影响。
 *
 * 仅在 {@link MahoragaRule#isRetention} 为真时生效。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class MahoragaRetentionHandler {

    private static final String PP_KEY = "PlayerPersisted";
    private static final String RETAINED_HELMETS_KEY = "rjjk_mah_retained_helmets";

    private MahoragaRetentionHandler() {}

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Only server players are handled; drops of every other living entity pass through
        // unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!MahoragaRule.isRetention(player.m_9236_())) return;

        // 找出掉落物中的 Mahoraga 头盔, 从 drops 移除并寄存
        ListTag retained = new ListTag();
        // An explicit iterator is used so matching item entities can be removed from the drop
        // collection while it is being scanned.
        Iterator<ItemEntity> it = event.getDrops().iterator();
        while (it.hasNext()) {
            ItemEntity drop = it.next();
            ItemStack stack = drop.m_32055_();
            if (isMahoragaHelmet(stack)) {
                // The stack is saved with its count and tag before its item entity is removed, so
                // the helmet is neither dropped nor lost.
                retained.add(stack.m_41739_(new CompoundTag()));
                it.remove();
            }
        }

        // Nothing is written when no helmet dropped, so an empty result never replaces a list
        // already stored.
        if (!retained.isEmpty()) {
            // When the key is absent, the fetched compound is a fresh one that is not attached to
            // the persistent data, which is why it is put back afterwards.
            CompoundTag pp = player.getPersistentData().m_128469_(PP_KEY);
            // Any list already under this key is replaced, not merged.
            pp.m_128365_(RETAINED_HELMETS_KEY, retained);
            player.getPersistentData().m_128365_(PP_KEY, pp);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        // A dead player is still ticking before respawn; restoring waits for the respawned player.
        if (player.m_21224_()) return;

        CompoundTag pp = player.getPersistentData().m_128469_(PP_KEY);
        // Most ticks end here, because the key exists only between a retaining death and the next
        // restore.
        if (!pp.m_128441_(RETAINED_HELMETS_KEY)) return;

        ListTag retained = pp.m_128437_(RETAINED_HELMETS_KEY, 10);
        // An empty list only has its key removed, so the check above stops firing on later ticks.
        if (retained.isEmpty()) {
            pp.m_128473_(RETAINED_HELMETS_KEY);
            player.getPersistentData().m_128365_(PP_KEY, pp);
            return;
        }

        for (int i = 0; i < retained.size(); i++) {
            ItemStack stored = ItemStack.m_41712_(retained.m_128728_(i));
            // Entries that read back as an empty stack are skipped, not restored.
            if (stored.m_41619_()) continue;
            restoreHelmet(player, stored);
        }
        // The key is removed after the loop, and the compound is put back for the same reason as
        // on death.
        pp.m_128473_(RETAINED_HELMETS_KEY);
        player.getPersistentData().m_128365_(PP_KEY, pp);
    }

    private static void restoreHelmet(ServerPlayer player, ItemStack stored) {
        // 已穿戴同种头盔 → 同步 NBT 后返回
        for (ItemStack worn : new ArrayList<>(player.m_150109_().f_35975_)) {
            if (isSameHelmet(worn, stored)) {
                CompoundTag tag = stored.m_41783_();
                worn.m_41751_(tag != null ? tag.m_6426_() : null);
                return;
            }
        }
        // 头盔槽为空 → 装回
        ItemStack head = player.m_6844_(EquipmentSlot.HEAD);
        // Failing that, an empty head slot takes the stored stack directly; an occupied one sends
        // it to the inventory, and whatever does not fit is dropped at the player.
        if (head.m_41619_()) {
            player.m_8061_(EquipmentSlot.HEAD, stored);
            return;
        }
        // 否则放入背包, 背包满则丢在脚下
        if (!player.m_150109_().m_36054_(stored)) {
            player.m_36176_(stored, false);
        }
    }

    private static boolean isMahoragaHelmet(ItemStack stack) {
        return isSameHelmet(stack, null);
    }

    /**
     * With a wheel helmet stack, a null reference gives true, a wheel reference gives true and a
     * body reference gives false; an empty or null stack is always false.
     */
    private static boolean isSameHelmet(ItemStack stack, ItemStack reference) {
        if (stack == null || stack.m_41619_()) return false;
        boolean isWheel = stack.m_41720_() == JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get();
        boolean isBody = stack.m_41720_() == JujutsucraftModItems.MAHORAGA_BODY_HELMET.get();
        if (!isWheel && !isBody) return false;
        if (reference != null) {
            return stack.m_41720_() == reference.m_41720_();
        }
        return true;
    }
}
