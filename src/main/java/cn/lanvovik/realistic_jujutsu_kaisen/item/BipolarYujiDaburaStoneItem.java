/*
 * Single-stack epic item that is eaten and paired with YujiDaburaStoneHandler. Use is allowed only
 * when the active technique id is 21.0, 71.0 or 10.0. The active id is PlayerCurseTechnique2 if
 * SecondTechnique is set, and PlayerCurseTechnique otherwise. Otherwise a server-side message is
 * shown and the use fails. Finishing the 32-tick eat applies the power on the server and takes one
 * stone unless the player is in creative.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.event.YujiDaburaStoneHandler;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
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

/**
 * 双极仁布石 (Bipolar Itadori Dabura Stone)
 *
 * - 长按右键吃下，获得虎杖悠仁 / 达布拉 / 赤血操术的力量
 * - 仅在当前激活的术式为虎杖悠仁 / 达布拉 / 赤血操术时有效
 */
public class BipolarYujiDaburaStoneItem extends Item {

    /**
     * Ticks of eating before the finish method runs, the same length as the other stones here.
     */
    private static final int USE_DURATION = 32;
    /** 虎杖悠仁 */
    private static final double TECHNIQUE_ITADORI = 21.0;
    /** 达布拉 */
    private static final double TECHNIQUE_DABURA = 71.0;
    /** 赤血操术 */
    private static final double TECHNIQUE_CHOSO = 10.0;

    public BipolarYujiDaburaStoneItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return USE_DURATION;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!isEligible(player)) {
            // The failure message is never sent from the client, so it appears once.
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237113_(
                        "§c只有选择了虎杖悠仁或达布拉的术式，吃下双极仁布石才有效！"), true);
            }
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.f_46443_ && entity instanceof Player player) {
            YujiDaburaStoneHandler.applyBipolarPower(player);
        }
        // Shrinking runs on client and server alike; only the power grant is server-only.
        if (entity instanceof Player player && !player.m_7500_()) {
            stack.m_41774_(1);
        }
        return stack;
    }

    private static boolean isEligible(Player player) {
        boolean[] match = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // Example: with SecondTechnique true and PlayerCurseTechnique2 = 71.0, the check
            // passes even if the primary technique is unrelated. A primary of 21.0 fails if the
            // second slot is active and holds some other id. A missing capability leaves match
            // false.
            double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            if (tech == TECHNIQUE_ITADORI || tech == TECHNIQUE_DABURA || tech == TECHNIQUE_CHOSO) {
                match[0] = true;
            }
        });
        return match[0];
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
        list.add(Component.m_237113_("§d史诗级物品"));
        list.add(Component.m_237113_("§f§6白橙两色双极仁布石"));
        list.add(Component.m_237113_("§7长按右键吃掉: 力量70 / 护甲50 / 血量2000 / 咒力100000"));
        list.add(Component.m_237113_("§7可自由使用虎杖悠仁/达布拉/赤血操术全部技能，B键切换"));
        list.add(Component.m_237113_("§b解锁被动技能「亚光速」(达布拉术式技能栏，可开关)"));
        list.add(Component.m_237113_("§8仅在选择虎杖悠仁/达布拉/赤血操术术式后有效"));
    }
}
