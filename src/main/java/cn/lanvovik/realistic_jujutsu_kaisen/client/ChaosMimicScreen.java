/*
 * Lists a fixed table of technique ids and display names as a paged column of buttons, showing
 * only the rows that fit between TOP and 40 pixels above the bottom. Scrolling moves the first
 * shown row by three, and m_7856_ clamps that offset and creates buttons for the rows from it
 * onward. Picking a row sends its id in a ChaosMimicSelectPacket and calls m_7379_, while the
 * cancel button calls m_7379_ without sending anything.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosMimicSelectPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Scrollable picker of techniques Chaos can mimic; the choice is sent to the server by numeric id. */
public class ChaosMimicScreen extends Screen {

    /**
     * Each row is {Double id, String label}. m_7856_ casts the first entry to double, so every id
     * must stay a double literal or that cast fails. Ids are not contiguous and include negatives,
     * and table order is display order.
     */
    private static final Object[][] TECHNIQUES = {
        {-99.0d, "非咒术师"}, {-1.0d, "真希(天与咒缚)"}, {1.0d, "两面宿傩"}, {2.0d, "五条悟"}, {3.0d, "狗卷棘"},
        {4.0d, "漏瑚"}, {5.0d, "乙骨忧太"}, {6.0d, "伏黑惠"}, {7.0d, "鹿紫云一"}, {8.0d, "陀艮"},
        {9.0d, "九十九由基"}, {10.0d, "胀相"}, {11.0d, "冥冥"}, {12.0d, "石流龙"}, {13.0d, "七海建人"},
        {14.0d, "花御"}, {15.0d, "真人"}, {16.0d, "魔虚罗"}, {17.0d, "高羽史彦"}, {18.0d, "夏油杰"},
        {19.0d, "禅院直哉"}, {20.0d, "东堂葵"}, {21.0d, "虎杖悠仁"}, {22.0d, "禅院甚一"}, {23.0d, "黑沐死"},
        {24.0d, "里梅"}, {26.0d, "扇"}, {27.0d, "日车宽见"}, {28.0d, "天使"}, {29.0d, "秤金次"},
        {30.0d, "米格尔"}, {31.0d, "日下部笃也"}, {32.0d, "长寿郎"}, {33.0d, "夜蛾正道"}, {34.0d, "钉崎野蔷薇"},
        {35.0d, "顺平"}, {36.0d, "西宫桃"}, {37.0d, "杜鲁夫"}, {38.0d, "乌鹭亨子"}, {39.0d, "万"},
        {40.0d, "猪野琢真"}, {41.0d, "香织"}, {42.0d, "咒术师"}, {44.0d, "雷吉"}, {45.0d, "羽场"},
        {46.0d, "兰太"}, {48.0d, "达布拉"}, {71.0d, "达布拉(拓展)"}, {72.0d, "阿克洛"}, {73.0d, "武士"},
        {82.0d, "哈巴"}, {83.0d, "哈努"}, {84.0d, "蓝染惣右介"}, {85.0d, "歌姬"}, {86.0d, "江守"},
        {87.0d, "春太"}, {88.0d, "加内沙"}, {93.0d, "项链"}, {95.0d, "蕾米"}, {96.0d, "里香"},
        {99.0d, "河童"}, {104.0d, "红面具"}, {105.0d, "猛犸"}, {106.0d, "盲"}, {107.0d, "森林"},
        {108.0d, "玉"}, {109.0d, "查尔斯"}, {110.0d, "乐岩寺"}, {111.0d, "蛞蝓"}, {112.0d, "拉鲁"},
        {113.0d, "马鲁鲁"}, {115.0d, "羂索"}, {116.0d, "忧忧"}, {117.0d, "手指"}, {119.0d, "次郎"},
        {120.0d, "菜菜子"}, {121.0d, "美美子"}, {122.0d, "面具"}, {123.0d, "拜耳"}, {125.0d, "罗泽兹"},
        {126.0d, "哈里"}, {127.0d, "大道"}, {128.0d, "武神"}, {129.0d, "灵丸"}, {130.0d, "闪电侠"},
    };

    private static final int TOP = 60;
    private static final int ROW_H = 22;
    /**
     * Index of the first shown row; the scroll handler can push it out of range, and only m_7856_
     * brings it back within 0 and maxScroll.
     */
    private int scroll = 0;

    private ChaosMimicScreen() {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_mimic"));
    }

    public static void open() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        mc.m_91152_(new ChaosMimicScreen());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int w = 150;
        int x = this.f_96543_ / 2 - w / 2;
        int bottom = this.f_96544_ - 40;
        // Example: a height of 240 gives bottom 200 and (200 - 60) / 22 = 6 visible rows, so
        // maxScroll is the table length minus 6.
        int visible = (bottom - TOP) / ROW_H;
        int maxScroll = Math.max(0, TECHNIQUES.length - visible);
        if (scroll > maxScroll) scroll = maxScroll;
        if (scroll < 0) scroll = 0;
        int end = Math.min(TECHNIQUES.length, scroll + visible);
        for (int i = scroll; i < end; i++) {
            // Copied into a final local on each pass so every button's lambda sends its own id.
            final double tech = (double) TECHNIQUES[i][0];
            String name = (String) TECHNIQUES[i][1];
            int y = TOP + (i - scroll) * ROW_H;
            this.m_142416_(Button.m_253074_(Component.m_237113_(name),
                b -> {
                    NetworkHandler.CHANNEL.sendToServer(new ChaosMimicSelectPacket(tech));
                    this.m_7379_();
                })
                .m_252987_(x, y, w, 20).m_253136_());
        }
        this.m_142416_(Button.m_253074_(
            Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_mimic.cancel"),
            b -> this.m_7379_())
            .m_252987_(this.f_96543_ / 2 - 60, this.f_96544_ - 34, 120, 20).m_253136_());
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int old = scroll;
        // signum turns any wheel delta into a step of three rows, and a positive delta moves
        // toward the start. No clamping happens here, so scroll may go below zero or past the end
        // until m_7856_ runs.
        scroll -= (int) Math.signum(delta) * 3;
        // Skipped when delta is 0, since scroll is then unchanged.
        if (scroll != old) this.m_232761_();
        // Returns true for every wheel event, even when no step was taken.
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFD700);
        g.m_280653_(this.f_96547_,
            Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_mimic.hint"), this.f_96543_ / 2, 34, 0xAAAAAA);
        // Shows the 1-based first row and the last shown row, recomputing the visible count the
        // same way m_7856_ does. For example, scroll 6 with 6 visible rows shows 7 and 12.
        g.m_280653_(this.f_96547_,
            Component.m_237110_("screen.realistic_jujutsu_kaisen.chaos_mimic.status",
                String.valueOf(scroll + 1), String.valueOf(Math.min(TECHNIQUES.length,
                    scroll + (this.f_96544_ - 40 - TOP) / ROW_H))), this.f_96543_ / 2, 48, 0x888888);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
