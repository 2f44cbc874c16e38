/*
 * One eating-stone class serves every boss, because its behaviour comes from the BossStoneSpec
 * given at construction. Use compares the player's active technique id with spec.techniqueId. A
 * mismatch shows a server-side message and fails; a match starts the 32-tick eat. On finish, the
 * server passes the player and spec to BossStoneHandler.applyStone, and one stone is consumed
 * outside creative. Tooltip text is looked up from spec.key in two switch tables, which fall back
 * to generic text for unlisted keys.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BossStoneHandler;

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
 * 通用 Boss 术式石：长按右键吃下 → 获得对应 Boss 的属性与机制强化。
 * 仅在选择了对应的术式后有效。
 */
public class BossStoneItem extends Item {

    /**
     * Fixes which technique this stone accepts and is handed to BossStoneHandler when eating
     * finishes. spec() exposes it to other code.
     */
    private final BossStoneSpec spec;
    private static final int USE_DURATION = 32;

    public BossStoneItem(BossStoneSpec spec) {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
        this.spec = spec;
    }

    public BossStoneSpec spec() { return spec; }

    @Override
    public int m_8105_(ItemStack stack) { return USE_DURATION; }

    @Override
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.EAT; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!isEligible(player)) {
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237113_(
                        "§c只有选择了对应的术式，吃下这颗术式之石才有效！"), true);
            }
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.f_46443_ && entity instanceof Player player) {
            // Only the server applies the boss values, passing the whole spec so the handler reads
            // its hp, armor, strength and flag fields.
            BossStoneHandler.applyStone(player, spec);
        }
        if (entity instanceof Player player && !player.m_7500_()) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * An instance method, unlike in the other stones, because it reads this stone's spec. The
     * active id is PlayerCurseTechnique2 when SecondTechnique is set. A missing capability leaves
     * the result false.
     */
    private boolean isEligible(Player player) {
        boolean[] match = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            if (tech == spec.techniqueId) match[0] = true;
        });
        return match[0];
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
        list.add(Component.m_237113_("§d史诗级物品"));
        list.add(Component.m_237113_("§7长按右键吃掉: 获得" + bossName(spec.key) + "的血量/护甲/力量, 技能强化"));
        list.add(Component.m_237113_("§b" + bossEnhancement(spec.key)));
        list.add(Component.m_237113_("§8仅在选择对应的术式后有效"));
    }

    /**
     * Maps spec.key to a display name. Keys must match these strings exactly; any key not listed
     * shows the generic boss fallback instead of failing.
     */
    private static String bossName(String key) {
        switch (key) {
            case "fire_lava": return "暗色岩漏壶";
            case "tree_spirit": return "石炭纪花御";
            case "water_abyss": return "希克坨艮";
            case "voodoo": return "瘟疫亡病神";
            case "wind_ride": return "千风魔女西宫桃";
            case "shadow": return "十影神子·禅院甚尔";
            case "uro_kong": return "空间与曲面之王 乌鹭亨子";
            case "thunder_storm": return "不灭狂雷 鹿紫云一";
            case "winter_arrival": return "凛冬已至 里梅";
            case "cursed_speech": return "言灵使 狗卷棘";
            case "celestial_body": return "类天体 九十九由基";
            default: return "对应 Boss";
        }
    }

    /** 各 Boss 强化机制的说明文本, 显示在物品提示中 */
    private static String bossEnhancement(String key) {
        // Uses the same keys as bossName. A key listed in one switch but not the other would show
        // a real name beside generic enhancement text.
        switch (key) {
            case "fire_lava":
                return "暗色岩漏壶的强化: 陨一次召唤 5 颗同时砸向地面(超级陨), 熔岩爆发增伤30%/减伤20%并灼烧附近敌人";
            case "tree_spirit":
                return "石炭纪花御的强化: 自然回响增伤20%/减伤30%";
            case "water_abyss":
                return "希克坨艮的强化: 大海无量增伤25%/减伤25%";
            case "voodoo":
                return "瘟疫亡病神的强化: 灾厄病菌增伤25%/减伤25%, 周期对附近敌人释放五病类debuff";
            case "wind_ride":
                return "千风魔女西宫桃的强化: 自由之风增伤40%/减伤30%, 龙卷额外生成 2 个镰涡";
            case "shadow":
                return "十影神子·禅院甚尔的强化: 召唤的十影为专属强度式神, 魔虚罗自带无下限适应与切断世界斩击";
            case "uro_kong":
                return "空间与曲面之王 乌鹭亨子的强化: 获得成就「由我自己做主」, 解锁空之境界/空间跃击/碎空";
            case "thunder_storm":
                return "不灭狂雷 鹿紫云一的强化: 获得成就「不灭狂雷」, 使用幻兽琥珀时获得不灭狂雷 buff";
            case "winter_arrival":
                return "凛冬已至 里梅的强化: 获得成就「凛冬已至」, 解锁万里冰封/降落吧 冰锋, 冰枪与冰落额外生成冰枪实体";
            case "cursed_speech":
                return "言灵使 狗卷棘的强化: 获得成就「言灵使」, 狗卷棘技能组变为去死吧/我从未受伤/压成纸吧/到下吧/离远点";
            case "celestial_body":
                return "类天体 九十九由基的强化: 获得成就「类天体」, 解锁逆星之怒/超重力砸击/大地震/黑洞射击, 并获得引力拉扯免疫";
            default:
                return "获得该 Boss 的强化机制";
        }
    }
}
