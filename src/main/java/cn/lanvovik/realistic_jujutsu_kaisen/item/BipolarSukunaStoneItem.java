/*
 * Single-stack epic item that is eaten to grant the combined power through BipolarStoneHandler.
 * Use first checks eligibility: the SUKUNA_EFFECT mob effect, or a PlayerCurseTechnique of 1.0 or
 * 2.0. Ineligible players get a server-side message and the use fails. Eligible players start the
 * 32-tick eat animation. When eating finishes, the server applies the power and the stack loses
 * one stone unless the player is in creative.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BipolarStoneHandler;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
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
 * 双极宿悟石
 * - 长按右键吃下，获得两面宿傩与五条悟的力量
 * - 仅在选择了两面宿傩 / 五条悟术式，或带有宿傩效果（已吃手指）时有效
 */
public class BipolarSukunaStoneItem extends Item {

    /**
     * Eating time in ticks, returned by m_8105_. The finish method only runs after use has been
     * held this long.
     */
    private static final int USE_DURATION = 32;

    public BipolarSukunaStoneItem() {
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
            // The warning is sent only from the server, so the player sees it once rather than
            // once per side. Both sides still return a failed result.
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237113_(
                        "§c只有选择了两面宿傩或五条悟的术式，或已吃下两面宿傩手指，吃下双极宿悟石才有效！"), true);
            }
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.f_46443_ && entity instanceof Player player) {
            BipolarStoneHandler.applyBipolarPower(player);
        }
        // Consumption runs on both sides so the client's held stack stays in step. Creative
        // players keep the stone.
        if (entity instanceof Player player && !player.m_7500_()) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * Only the primary PlayerCurseTechnique is checked here, not SecondTechnique. If the
     * capability is absent, the array stays false and the player is ineligible. The one-element
     * array lets the lambda set the result.
     */
    private static boolean isEligible(Player player) {
        if (player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) return true;

        boolean[] eligible = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            double tech = vars.PlayerCurseTechnique;
            if (tech == 1.0 || tech == 2.0) {
                eligible[0] = true;
            }
        });
        return eligible[0];
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
        list.add(Component.m_237113_("§d史诗级物品"));
        list.add(Component.m_237113_("§b§c红蓝双色双极宿悟石"));
        list.add(Component.m_237113_("§7长按右键吃掉: 力量70 / 护甲50 / 血量2000 / 六眼5级 / 咒力无限"));
        list.add(Component.m_237113_("§7可自由使用五条悟与两面宿傩全部技能，领域双重效果，攻击无视护甲/抗性/buff"));
        list.add(Component.m_237113_("§8仅在选择两面宿傩/五条悟术式或已吃手指后有效"));
    }
}
