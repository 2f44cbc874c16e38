/*
 * Makes an edible stone whose use is gated on WorldTuningHandler.hasMaruruTechnique. m_7203_
 * either refuses with a message or starts the use through m_6672_. After USE_DURATION ticks,
 * m_5922_ passes the player to WorldTuningHandler.applyStone and removes one stone. Eligibility is
 * checked only when use starts; m_5922_ does not check it again.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.event.WorldTuningHandler;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** 世界调律石 — 仅马鲁鲁瓦尔瓦尔耶尔弗利术式的玩家可吃下, 吃下后由 WorldTuningHandler 施加效果. */
public class WorldTuningStoneItem extends Item {
    /**
     * Eating takes 32 ticks of holding the use key before m_5922_ runs.
     */
    private static final int USE_DURATION = 32;

    public WorldTuningStoneItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override public int m_8105_(ItemStack stack) { return USE_DURATION; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.EAT; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!isEligible(player)) {
            // The refusal message is sent only when level.f_46443_ is false, while the unchanged
            // stack is returned under either value of the flag.
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237113_("§c只有选择了马鲁鲁瓦尔瓦尔耶尔弗利术式的玩家，才能吃下世界调律石！"), true);
            }
            return InteractionResultHolder.m_19100_(player.m_21120_(hand)); // 资格不足不浪费物品、不开始进食
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // applyStone is gated on level.f_46443_ being false, but the shrink below is not, so the
        // count drops whatever that flag's value.
        if (!level.f_46443_ && entity instanceof Player player) {
            WorldTuningHandler.applyStone(player);
        }
        // Non-player entities, and players for whom m_7500_ returns true, keep the stone.
        // Otherwise exactly one is removed, so a stack of 1 goes to count 0 and is returned as is.
        if (entity instanceof Player player && !player.m_7500_()) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * Eligibility is delegated wholly to WorldTuningHandler, and only m_7203_ calls this.
     */
    private static boolean isEligible(Player player) {
        return WorldTuningHandler.hasMaruruTechnique(player);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
        // The tooltip is fixed text, added in this order and independent of the stack, level and
        // flag.
        list.add(Component.m_237113_("§d史诗级物品"));
        list.add(Component.m_237113_("§b混沌调和·世界调律石"));
        list.add(Component.m_237113_("§7长按右键吃掉: 咒力变为无穷 · 免疫一切击退/击飞"));
        list.add(Component.m_237113_("§b吃下后解锁混沌调和高级技能: 复制 / 无为转变(自由修改生物与自己属性与 buff)"));
        list.add(Component.m_237113_("§7吃下后无论是否开启伪创造模式, 都能像创造模式一样自由飞行"));
        list.add(Component.m_237113_("§8仅在选择马鲁鲁瓦尔瓦尔耶尔弗利术式后有效"));
    }
}
