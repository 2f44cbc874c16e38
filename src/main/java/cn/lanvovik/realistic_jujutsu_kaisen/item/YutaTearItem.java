/*
 * Makes a single-use summoning item. On use with level.f_46443_ false in a ServerLevel, it asks
 * SukunaYutaBossHandler.scheduleTearSummon to summon at the player's m_20183_ position, tagged
 * with the player's m_20148_. Any delay is up to the handler; the five seconds in the tooltip is
 * not counted here.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.event.SukunaYutaBossHandler;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 召喚：两面宿傩・乙骨忧太
 * 仅玩家主动使用后，在当前位置召喚。
 */
public class YutaTearItem extends Item {
    public YutaTearItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // When level.f_46443_ is true the method returns m_19090_ at once, so scheduling and
        // consumption only happen on the other branch.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(player.m_21120_(hand));

        ItemStack stack = player.m_21120_(hand);
        if (level instanceof ServerLevel sl) {
            SukunaYutaBossHandler.scheduleTearSummon(sl, player.m_20183_(), player.m_20148_());
        }

        // The stack shrinks even if level is not a ServerLevel and nothing was scheduled, unless
        // m_7500_ is true.
        if (!player.m_7500_()) stack.m_41774_(1);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
        list.add(Component.m_237113_("§d史诗级物品"));
        list.add(Component.m_237113_("§7右键使用: 5 秒后在当前位置召唤两面宿傩´乙骨忧太"));
        list.add(Component.m_237113_("§8两面宿傩´乙骨忧太不会在野外自然刷新"));
    }
}
