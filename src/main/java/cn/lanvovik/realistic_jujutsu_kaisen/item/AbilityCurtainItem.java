/*
 * Item that asks the server to open the curtain settings screen when used. The use handler sends a
 * CurtainSettingsRequestPacket over NetworkHandler.CHANNEL, and the tooltip tells the player about
 * right-click and the O and - keys.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.network.CurtainSettingsRequestPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class AbilityCurtainItem extends Item {

    public AbilityCurtainItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The packet goes out only on the client side, where sendToServer is meant to be called,
        // so one request is sent per use rather than one per side.
        if (level.f_46443_) {
            // 通知服务端打开设置界面
            NetworkHandler.CHANNEL.sendToServer(new CurtainSettingsRequestPacket());
        }
        // m_5776_ passes the same side flag into the result, so the returned outcome depends on
        // which side is running.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("§7【右键】打开帐设置界面"));
        tooltip.add(Component.m_237113_("§7按 O 键展开/解除帐, 按 - 键打开设置"));
    }
}
