/*
 * Makes an item that works only when used on a SukunaEntity, and only on the server. It applies
 * weakness level II to the target. It writes three values to the target's persistent data: the
 * start game tick, an active flag and the value 34, each under a key starting rjjk_sukuna_cage_.
 * It then removes one item unless the player is in creative mode. Using it again overwrites all
 * three keys. Any code reading them depends on the exact key strings.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.item;

import java.util.List;

import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 两面宿儺束缚道具。
 *
 * 使用方式：
 * - 右键两面宿儺使用
 *
 * 效果：
 * - 施加 10 分钟虚弱 II
 * - 在目标的持久化数据中记录开始时间、激活标记与目标力量等级
 *
 * 限制：
 * - 仅对两面宿儺有效，对其他生物使用返回失败
 */
public class SukunaCageItem extends Item {

    /** 10 分钟（20tick*60*10） */
    private static final int WEAKNESS_DURATION_TICKS = 20 * 60 * 10;

    public SukunaCageItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // On the client side it returns CONSUME and does nothing else, so the effect and data are
        // applied once, by the server.
        if (player.m_9236_().f_46443_)
            return InteractionResult.CONSUME;

        // Any other living entity gets FAIL, and the stack is not shrunk.
        if (!(target instanceof SukunaEntity))
            return InteractionResult.FAIL;

        // 施加虚弱，并记录开始时间、激活标记与目标力量等级，供其他逻辑读取
        target.m_147215_(new MobEffectInstance(MobEffects.f_19613_, WEAKNESS_DURATION_TICKS, 1, false, true), null);
        // Amplifier 1 means level II, lasting 12000 ticks (20 × 60 × 10). The start is stored as
        // the world's game time in ticks (a long), so later game time can be compared with it to
        // measure elapsed ticks.
        target.getPersistentData().m_128356_("rjjk_sukuna_cage_start_tick", target.m_9236_().m_46467_());
        target.getPersistentData().m_128379_("rjjk_sukuna_cage_active", true);
        target.getPersistentData().m_128405_("rjjk_sukuna_cage_target_amp", 34);

        // 消耗物品
        if (!player.m_7500_())
            stack.m_41774_(1);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
        // Each tooltip line begins with a section-sign colour code, so the literal text carries
        // its own formatting.
        list.add(Component.m_237113_("\u00a77\u53f3\u9375\u5169\u9762\u5bbf\u5137\u4f7f\u7528"));
        list.add(Component.m_237113_("\u00a7c\u964d\u4f4e\u529b\u91cf\u81f335\u7d1a + \u865b\u5f312\u7d1a\u6301\u7e8c600s"));
        list.add(Component.m_237113_("\u00a7c10\u5206\u9418\u5167\u8840\u91cf\u964d\u81f31000\u3001\u8b77\u7532\u964d\u81f330"));
        list.add(Component.m_237113_("\u00a78\u53ea\u5c0d\u5169\u9762\u5bbf\u5137\u6709\u6548"));
    }
}
