/*
 * A stackable relic whose behaviour depends on the Kind chosen at construction. m_7203_ routes a
 * ServerPlayer to RelicHandler.consumeSeed or consumeCrystal, and the boolean result picks the
 * outcome. On false, an _all_done message is shown and the stack is left untouched; on true, a
 * _used message is shown and one item is removed unless m_7500_ is set. Message and tooltip
 * translation keys are built from the same two kind strings.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.event.RelicHandler;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** 可消耗的遗物：种子 / 咒力晶体，效果由 {@link RelicHandler} 处理。 */
public class RelicItem extends Item {

    public enum Kind { SEED_OF_LIFE, CURSED_ENERGY_CRYSTAL }

    /**
     * Fixed per instance; every branch tests for SEED_OF_LIFE and treats the other value as
     * CURSED_ENERGY_CRYSTAL.
     */
    private final Kind kind;

    public RelicItem(Kind kind) {
        super(new Item.Properties().m_41487_(10).m_41497_(Rarity.RARE));
        this.kind = kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Work happens only when f_46443_ is false and the player is a ServerPlayer. The f_46443_
        // side returns the m_19090_ result, while a non-ServerPlayer on the other side gets
        // m_19100_.
        if (level.f_46443_ || !(player instanceof ServerPlayer sp)) {
            return level.f_46443_
                    ? InteractionResultHolder.m_19090_(stack)
                    : InteractionResultHolder.m_19100_(stack);
        }

        boolean used = (kind == Kind.SEED_OF_LIFE)
                ? RelicHandler.consumeSeed(sp)
                : RelicHandler.consumeCrystal(sp);

        // Same mapping as kindKey: CURSED_ENERGY_CRYSTAL yields
        // message.rjjk.cursed_energy_crystal_used or message.rjjk.cursed_energy_crystal_all_done.
        String prefix = kind == Kind.SEED_OF_LIFE ? "seed_of_life" : "cursed_energy_crystal";
        // When the handler reports nothing was applied, the stack is returned unchanged, so the
        // relic is kept.
        if (!used) {
            sp.m_5661_(Component.m_237115_("message.rjjk." + prefix + "_all_done"), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        if (!player.m_7500_()) {
            stack.m_41774_(1);
        }
        sp.m_5661_(Component.m_237115_("message.rjjk." + prefix + "_used"), true);
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
        list.add(Component.m_237115_("item.rjjk." + kindKey() + ".tooltip"));
        list.add(Component.m_237115_("item.rjjk." + kindKey() + ".tooltip2"));
    }

    private String kindKey() {
        return kind == Kind.SEED_OF_LIFE ? "seed_of_life" : "cursed_energy_crystal";
    }
}
