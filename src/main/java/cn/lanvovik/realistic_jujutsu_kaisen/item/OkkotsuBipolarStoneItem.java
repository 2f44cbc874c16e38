/*
 * A single-stack item whose use is gated by isEligible. m_7203_ checks the player first and either
 * refuses with an action-bar message or calls m_6672_ to start the held use. m_5922_ then passes a
 * Player to OkkotsuBipolarStoneHandler.applyBipolarPower when f_46443_ is false, and shrinks the
 * stack unless m_7500_ is set. Eligibility reads the player's SUKUNA_EFFECT and the
 * PlayerCurseTechnique value from the JujutsucraftModVariables capability; use length, animation
 * and tooltip lines are fixed.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.event.OkkotsuBipolarStoneHandler;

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
 * 双极宿忧石：长按右键吃下，结束后由 {@link OkkotsuBipolarStoneHandler} 给予双极之力。
 *
 * 使用判定：
 *  - 带有两面宿傩效果，或
 *  - 术式编号为 1 或 5。
 */
public class OkkotsuBipolarStoneItem extends Item {

    /**
     * Returned by m_8105_ for every stack regardless of its contents, so all stones share the same
     * 32 hold length.
     */
    private static final int USE_DURATION = 32;

    public OkkotsuBipolarStoneItem() {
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
        // Ineligible players never reach m_6672_, so no use starts for them and the refusal result
        // is returned on both values of f_46443_.
        if (!isEligible(player)) {
            // The refusal text is sent only where f_46443_ is false.
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237113_("§c只有选择了两面宿傩或乙骨忧太的术式，或已吃下两面宿傩手指，吃下双极宿忧石才有效！"), true);
            }
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        // 满足条件时才开始"进食"动作
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // applyBipolarPower runs only where f_46443_ is false and only for Player entities; any
        // other LivingEntity passes through with no effect.
        if (!level.f_46443_ && entity instanceof Player player) {
            OkkotsuBipolarStoneHandler.applyBipolarPower(player);
        }
        // This check is not gated on f_46443_, and non-player entities never shrink the stack.
        if (entity instanceof Player p && !p.m_7500_()) {
            stack.m_41774_(1);
        }
        return stack;
    }

    private static boolean isEligible(Player player) {
        // 1. 带有两面宿傩效果
        if (player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) return true;
        // 2. 术式编号为 1 或 5
        boolean[] eligible = {false};
        // The lambda cannot assign a local, so the one-element array carries the result out; if
        // the capability is absent the lambda never runs and false is returned.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
            double t = v.PlayerCurseTechnique;
            // PlayerCurseTechnique is a double compared exactly, so 1.0 and 5.0 pass while 1.5 or
            // 2.0 fail.
            if (t == 1.0 || t == 5.0) eligible[0] = true;
        });
        return eligible[0];
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
        list.add(Component.m_237113_("§d史诗级物品"));
        list.add(Component.m_237113_("§c§d红粉双色双极宿忧石"));
        list.add(Component.m_237113_("§7长按右键吃掉: 力量70 / 护甲50 / 血量1500 / 咒力70000"));
        list.add(Component.m_237113_("§7可同时使用两面宿傩与乙骨忧太全部技能，解不需蓄力切断世界，复制敌人buff，B键切换"));
        list.add(Component.m_237113_("§8仅在选择两面宿傩/乙骨忧太术式或已吃手指后有效"));
    }
}
