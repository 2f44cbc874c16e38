/*
 * Builds a client-side editor for one target entity described by a ChaosTransfigOpenPacket. It has
 * an attribute page, an effect page, and an effect picker that takes over the central list while
 * it is active. Attribute values live in attrVal and in per-row edit boxes. Each effect row pairs
 * an effect key with level and duration boxes. Widget visibility and positions follow page,
 * picking and the two scroll offsets: refreshPageVisibility runs after each state switch, and
 * layoutBuffWidgets runs on every effect-page render. Applying reads all attribute boxes and the
 * edited effect rows, sends one ChaosTransfigApplyPacket to the server, then closes the screen.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosTransfigApplyPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosTransfigOpenPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 混沌体型转换面板. 单窗口两页:
 *  - 左页: 核心属性 (增减步长 0.1/1/10/100 调节各属性).
 *  - 右页: BUFF 特效 ("添加"行 -> 全部状态效果列表, 点选加入后即可调等级/时长与删除).
 * 应用时提交全部属性值, 状态效果仅提交被改动/新增/删除的项.
 */
public class ChaosTransfigScreen extends Screen {

    /**
     * Step sizes for the attribute plus/minus buttons, indexed by stepIndex; the chip built for
     * position si selects STEP_OPTIONS[si].
     */
    private static final double[] STEP_OPTIONS = {0.1, 1, 10, 100};
    /** 添加新增 BUFF 的默认时长 (tick, 30 秒). */
    private static final int ADD_DURATION_TICKS = 600;

    /**
     * Picking mode takes precedence over this value in rendering, input and visibility decisions.
     */
    private int page; // 0=左(属性) 1=右(BUFF)
    /**
     * Source of the attribute list, present effects, target name and entity id; the shown code
     * reads it but never writes to it.
     */
    private final ChaosTransfigOpenPacket msg;

    /**
     * Seeded from the packet and changed only by the plus/minus buttons; Apply prefers the box
     * text and falls back to this array.
     */
    private final double[] attrVal; // 各属性当前已调值
    /**
     * Not cleared when the widgets are rebuilt, so effect edits survive a rebuild; the attribute
     * widget lists below are cleared and recreated instead.
     */
    private final List<BuffRow> buffRows = new ArrayList<>();
    private final List<Button> attrMinusButtons = new ArrayList<>();
    private final List<Button> attrPlusButtons = new ArrayList<>();
    private final List<EditBox> attrBoxes = new ArrayList<>();
    private final List<Button> stepChips = new ArrayList<>();

    /** true = 正在挑选要添加的状态效果 (占据中央列表). */
    private boolean picking;
    /**
     * Pixel offset into the filtered picker list; the wheel only floors it at 0, and
     * renderPickerPage clamps its upper end.
     */
    private int pickScroll;

    /** 挑选状态效果时的搜索框. */
    private String pickQuery = "";
    /**
     * Recreated on every widget rebuild; its responder copies the text into pickQuery.
     */
    private EditBox searchBox;

    /** BUFF 页垂直滚动偏移. */
    private int buffScroll;

    /**
     * Starts at 0, so the first step is 0.1.
     */
    private int stepIndex;


    /** 右页每行高度与起始 Y. */
    private static final int BUFF_ROW_H = 22;
    /**
     * Rows scrolled above this Y are neither drawn nor hit-tested.
     */
    private static final int BUFF_TOP = 102;

    /** 全部状态效果, key -> 显示名, 挑选时过滤. */
    private final Map<String, String> pickable = new TreeMap<>();

    /** 右页一行 = 已有/新增的一个状态效果; EditBox 仅作显示与编辑, 不作命中判定. */
    private final class BuffRow {
        /**
         * Registry key string of the effect, also the key sent in add/remove lists.
         */
        final String key;
        /**
         * Zero-based amplifier from the packet; the level box shows it plus one.
         */
        final int originalAmp;
        final int originalDuration;
        final boolean isNew;
        /**
         * Only toggled for rows that were already present; new rows are dropped outright instead.
         */
        boolean deleted;
        final EditBox levelBox;
        final EditBox durationBox;

        BuffRow(String key, int originalAmp, int originalDuration, boolean isNew, EditBox levelBox, EditBox durationBox) {
            this.key = key;
            this.originalAmp = originalAmp;
            this.originalDuration = originalDuration;
            this.isNew = isNew;
            this.levelBox = levelBox;
            this.durationBox = durationBox;
        }
    }


    /**
     * Copies each attribute value into attrVal so edits never touch the packet's Attr objects.
     */
    private ChaosTransfigScreen(ChaosTransfigOpenPacket msg) {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_idle_transfiguration"));
        this.msg = msg;
        this.page = 0;
        this.stepIndex = 0;
        this.attrVal = new double[msg.attrs.size()];
        for (int i = 0; i < msg.attrs.size(); i++) {
            attrVal[i] = msg.attrs.get(i).value;
        }
    }

    /**
     * Does nothing when the client instance or its f_91074_ field is null.
     */
    public static void open(ChaosTransfigOpenPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null) {
            mc.m_91152_(new ChaosTransfigScreen(msg));
        }
    }

    /**
     * Can run more than once on the same instance. Attribute widgets are rebuilt from attrVal,
     * effect rows are reused by re-registering their boxes, and the picker pool is refilled from
     * the registry.
     */
    @Override
    public void m_7856_() {
        super.m_7856_();
        int cx = this.f_96543_ / 2;

        // 页签按钮 (左: 属性, 右: BUFF)
        Button tabAttr = Button.m_253074_(Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_idle_transfiguration.page_attr"), b -> setPage(0))
                .m_252987_(cx - 90, 44, 86, 18).m_253136_();
        Button tabBuff = Button.m_253074_(Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_idle_transfiguration.page_buff"), b -> setPage(1))
                .m_252987_(cx + 4, 44, 86, 18).m_253136_();
        this.m_142416_(tabAttr);
        this.m_142416_(tabBuff);

        // 底部 应用 / 关闭 (两页共用)
        Button apply = Button.m_253074_(Component.m_237113_("应用"), b -> applyChanges()).m_252987_(cx - 84, this.f_96544_ - 28, 66, 20).m_253136_();
        // Closes without sending anything, so unapplied edits are discarded.
        Button close = Button.m_253074_(Component.m_237113_("关闭"), b -> this.m_7379_()).m_252987_(cx - 12, this.f_96544_ - 28, 66, 20).m_253136_();
        this.m_142416_(apply);
        this.m_142416_(close);

        // 挑选状态效果用的搜索框 (仅挑选模式可见)
        this.searchBox = new EditBox(this.f_96547_, cx - 120, 74, 240, 16, Component.m_237113_("搜索"));
        // Caps the query at 32 characters and starts hidden; refreshPageVisibility shows it only
        // while picking.
        this.searchBox.m_94199_(32);
        this.searchBox.m_94194_(false);
        // Keeps pickQuery in sync with the box text, mapping null to an empty string so the filter
        // never sees null.
        this.searchBox.m_94151_(s -> this.pickQuery = s == null ? "" : s);
        this.m_142416_(this.searchBox);

        buildAttrPage();
        buildPickable();
        // Rows are built from the packet only while the list is empty; if the packet has no
        // effects this re-runs harmlessly and adds nothing.
        if (buffRows.isEmpty()) buildBuffRows(); else {
            for (BuffRow br : buffRows) { this.m_142416_(br.levelBox); this.m_142416_(br.durationBox); }
        }
        // Must come last, because it touches widgets created by the calls above.
        refreshPageVisibility();
    }

    /** 从状态效果注册表建挑选池 (key -> 名称). */
    private void buildPickable() {
        // TreeMap keeps the picker list sorted by the full key string; effects with no registry
        // key are skipped.
        pickable.clear();
        for (MobEffect fx : ForgeRegistries.MOB_EFFECTS.getValues()) {
            ResourceLocation rl = ForgeRegistries.MOB_EFFECTS.getKey(fx);
            if (rl != null) pickable.put(rl.toString(), fx.m_19482_().getString());
        }
    }

    private void buildBuffRows() {
        // Each effect already on the target becomes a non-new row that holds its original values
        // for change detection.
        for (ChaosTransfigOpenPacket.Effect e : msg.present) {
            addBuffRow(e.key, e.amplifier, e.duration, false);
        }
    }

    private BuffRow addBuffRow(String key, int amp, int duration, boolean isNew) {
        // Level box accepts digits only, at most 3 of them, and shows amp+1 with a floor of 1. For
        // example amp 0 shows "1", and amp -1 also shows "1".
        EditBox lvl = new EditBox(this.f_96547_, 0, 0, 44, 18, Component.m_237113_(""));
        lvl.m_94199_(3);
        lvl.m_94153_(s -> s.matches("\\d*"));
        lvl.m_94144_(Integer.toString(Math.max(1, amp + 1)));
        // Created at 0,0; layoutBuffWidgets moves it to its row position on each render.
        this.m_142416_(lvl);
        EditBox dur = new EditBox(this.f_96547_, 0, 0, 56, 18, Component.m_237113_(""));
        dur.m_94199_(6);
        // Duration is edited in seconds and allows a leading minus sign, at most 6 characters.
        dur.m_94153_(s -> s.matches("-?\\d*"));
        dur.m_94144_(durationToSeconds(duration));
        this.m_142416_(dur);
        BuffRow row = new BuffRow(key, amp, duration, isNew, lvl, dur);
        buffRows.add(row);
        return row;
    }

    /** 中央列表底边 Y (底部按钮上方留 40). */
    private int contentBottom() {
        // Leaves 40 pixels above the bottom edge for the Apply/Close buttons.
        return this.f_96544_ - 40;
    }

    private void buildAttrPage() {
        // 重建界面 (如窗口缩放) 时丢弃旧控件引用
        stepChips.clear();
        attrBoxes.clear();
        attrMinusButtons.clear();
        attrPlusButtons.clear();
        int cx = this.f_96543_ / 2;
        int top = 104; // 属性行起点
        int rowH = 22;
        // 按剩余高度计算可容纳行数, 超出部分不建控件
        int maxFit = Math.max(0, (contentBottom() - top - 4) / rowH);
        int n = Math.min(msg.attrs.size(), Math.max(0, maxFit));
        int labelX = attrPanelLeft();
        int eboxX = labelX + 110;
        int minusX = eboxX + 128;
        int plusX = minusX + 28;

        // 步长选择
        for (int si = 0; si < STEP_OPTIONS.length; si++) {
            final int sIdx = si;
            // The placeholder label is overwritten by refreshStepChips right after the loop.
            Button chip = Button.m_253074_(Component.m_237113_("+0.1"), b -> {
                stepIndex = sIdx;
                refreshStepChips();
            }).m_252987_(labelX + 20 + si * 46, 80, 42, 16).m_253136_();
            stepChips.add(chip);
            this.m_142416_(chip);
        }
        refreshStepChips();

        // Box i belongs to attribute i, so attrBoxes indices match attrVal indices for the first n
        // attributes.
        for (int i = 0; i < n; i++) {
            final int idx = i;
            int ry = top + i * rowH;
            EditBox box = new EditBox(this.f_96547_, eboxX, ry, 120, 16, Component.m_237113_(""));
            box.m_94199_(14);
            box.m_94144_(formatVal(attrVal[idx]));
            attrBoxes.add(box);
            this.m_142416_(box);

            Button minus = Button.m_253074_(Component.m_237113_("-"), b -> {
                // Reads the box first so a typed value becomes the base, then clamps at the
                // attribute minimum. With min 0, box "0.05" and step 0.1, the result is max(0,
                // -0.05) = 0.
                double cur = parseBox(idx);
                attrVal[idx] = Math.max(msg.attrs.get(idx).min, cur - STEP_OPTIONS[stepIndex]);
                refreshAttrBox(idx);
            }).m_252987_(minusX, ry, 24, 16).m_253136_();
            Button plus = Button.m_253074_(Component.m_237113_("+"), b -> {
                double cur = parseBox(idx);
                // There is no upper clamp; plus only adds the current step.
                attrVal[idx] = cur + STEP_OPTIONS[stepIndex];
                refreshAttrBox(idx);
            }).m_252987_(plusX, ry, 24, 16).m_253136_();
            attrMinusButtons.add(minus);
            attrPlusButtons.add(plus);
            this.m_142416_(minus);
            this.m_142416_(plus);
        }
    }

    /** 依页/挑选模式切换各页控件可见性. */
    private void refreshPageVisibility() {
        // Attribute widgets show only on page 0 outside picking, and effect boxes only on page 1
        // outside picking.
        boolean attrPage = page == 0 && !picking;
        for (Button b : stepChips) b.f_93624_ = attrPage;
        for (EditBox b : attrBoxes) b.f_93624_ = attrPage;
        for (Button b : attrMinusButtons) b.f_93624_ = attrPage;
        for (Button b : attrPlusButtons) b.f_93624_ = attrPage;
        boolean buffPage = page == 1 && !picking;
        for (BuffRow br : buffRows) { br.levelBox.f_93624_ = buffPage; br.durationBox.f_93624_ = buffPage; }
        // 搜索框仅挑选模式可见; 退出时清空
        this.searchBox.m_94194_(picking);
        // Clears the query whenever picking is off, so reopening the picker starts with an
        // unfiltered list.
        if (!picking && searchBox != null) searchBox.m_94144_("");
    }

    /**
     * Any page switch leaves picking and resets both scroll offsets.
     */
    private void setPage(int p) {
        this.page = p;
        this.picking = false;
        this.pickScroll = 0;
        this.buffScroll = 0;
        refreshPageVisibility();
    }

    private double parseBox(int idx) {
        // Attributes without a built box, such as those cut off by maxFit, fall back to attrVal.
        if (idx < 0 || idx >= attrBoxes.size()) return attrVal[idx];
        try {
            // Text is trimmed before parsing; unparsable text such as "" or "abc" yields the
            // stored attrVal value.
            return Double.parseDouble(attrBoxes.get(idx).m_94155_().trim());
        } catch (NumberFormatException e) {
            return attrVal[idx];
        }
    }

    private void refreshAttrBox(int idx) {
        if (idx < 0 || idx >= attrBoxes.size()) return;
        attrBoxes.get(idx).m_94144_(formatVal(attrVal[idx]));
    }

    /** 重写步长 chip 文字, 标出当前选中. */
    private void refreshStepChips() {
        for (int si = 0; si < stepChips.size(); si++) {
            // With stepIndex 1 the chip labels read "+0.1", "+1 ✓", "+10", "+100".
            String text = "+" + fmtStep(STEP_OPTIONS[si]) + (si == stepIndex ? " ✓" : "");
            stepChips.get(si).m_93666_(Component.m_237113_(text));
        }
    }

    private static String fmtStep(double s) {
        // Whole steps print without a decimal part: 10.0 gives "10", while 0.1 stays "0.1".
        return s == Math.floor(s) ? Long.toString((long) s) : Double.toString(s);
    }

    // ---------------- BUFF 渲染与命中 ----------------

    private int rowLevel(BuffRow row) {
        try {
            // An empty box falls back to the original level; "0" parses to 0, which applyChanges
            // treats as a removal.
            return Integer.parseInt(row.levelBox.m_94155_().trim());
        } catch (NumberFormatException e) {
            return Math.max(1, row.originalAmp + 1);
        }
    }

    private int rowDuration(BuffRow row) {
        try {
            // Seconds become ticks at 20 per second: "30" gives 600. Any negative entry collapses
            // to -1, and an empty box keeps the original duration.
            int sec = Integer.parseInt(row.durationBox.m_94155_().trim());
            return sec < 0 ? -1 : sec * 20;
        } catch (NumberFormatException e) {
            return row.originalDuration;
        }
    }

    private static String durationToSeconds(int tick) {
        // Integer division drops partial seconds, so 610 ticks shows "30"; any negative tick count
        // shows "-1".
        return tick < 0 ? "-1" : Integer.toString(tick / 20);
    }

    /** 新增行直接移除; 已有行切换删除标记. */
    private void toggleRemove(BuffRow row) {
        // A new row is unregistered and removed so it is never sent; an existing row only flips
        // its flag, which makes Apply send its key for removal.
        if (row.isNew) {
            this.m_169411_(row.levelBox);
            this.m_169411_(row.durationBox);
            buffRows.remove(row);
        } else {
            row.deleted = !row.deleted;
        }
    }

    // ---------------- 渲染 ----------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the background, the title and the target name before the page content.
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237110_("screen.realistic_jujutsu_kaisen.chaos_idle_transfiguration.target", Component.m_237113_(msg.targetName)), this.f_96543_ / 2, 26, 0xE0E0E0);

        // 页签提示
        g.m_280653_(this.f_96547_, Component.m_237115_(picking ? "screen.realistic_jujutsu_kaisen.chaos_idle_transfiguration.pick_title"
                : (page == 0
                ? "screen.realistic_jujutsu_kaisen.chaos_idle_transfiguration.left"
                : "screen.realistic_jujutsu_kaisen.chaos_idle_transfiguration.right")), this.f_96543_ / 2, 66, picking ? 0xA0FFA0 : 0xA0FFA0);

        // Picking replaces whichever page is active.
        if (picking) {
            renderPickerPage(g);
        } else if (page == 0) {
            renderAttrPage(g);
        } else {
            renderBuffPage(g);
        }

        // Runs after the page drawing, so registered widgets are drawn on top of the labels.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** 属性页左边界 X (buildAttrPage 与 renderAttrPage 共用). */
    private int attrPanelLeft() {
        // Shared with buildAttrPage so labels line up with the boxes and buttons built there.
        return this.f_96543_ / 2 - 150;
    }

    private void renderAttrPage(GuiGraphics g) {
        int labelX = attrPanelLeft();
        int eboxX = labelX + 110;
        int minusX = eboxX + 128;
        g.m_280430_(this.f_96547_, Component.m_237113_("增减步长:"), labelX, 66, 0xA0A0A0);
        int top = 104;
        int rowH = 22;
        for (int i = 0; i < msg.attrs.size(); i++) {
            int ry = top + i * rowH;
            // Stops at the first row that would cross contentBottom; this usually matches the rows
            // given widgets in buildAttrPage.
            if (ry + rowH > contentBottom()) break;
            ChaosTransfigOpenPacket.Attr a = msg.attrs.get(i);
            g.m_280488_(this.f_96547_, a.display, labelX, ry + 4, 0xFFFFFF);
        }
        g.m_280430_(this.f_96547_, Component.m_237113_("(越界行不可见, 请放大窗口)"), minusX + 34, contentBottom() - 12, 0x606060);
    }

    /** BUFF 页: 逐行渲染状态效果与"添加"行, 超出列表区域的行不绘制 (可滚动). */
    private void renderBuffPage(GuiGraphics g) {
        // Must run before drawing so box positions and visibility follow this frame's buffScroll
        // and picking state.
        layoutBuffWidgets(); // 同步可见性 + 坐标 (配合滚动 / 挑选切换)
        int bottom = contentBottom();
        for (int i = 0; i < buffRows.size(); i++) {
            BuffRow row = buffRows.get(i);
            // A row is drawn only when it fits entirely between BUFF_TOP and bottom; for example,
            // buffScroll 22 hides the first row.
            int ry = BUFF_TOP + i * BUFF_ROW_H - buffScroll;
            if (ry < BUFF_TOP || ry + BUFF_ROW_H > bottom) continue;
            String name = effectName(row.key);
            // Red marks a row flagged for deletion, green a newly added row, and white an
            // unchanged existing row.
            int color = row.deleted ? 0xFF5555 : (row.isNew ? 0xA0FFA0 : 0xFFFFFF);
            // 名称 (等级/时长 EditBox 见 layoutBuffWidgets)
            g.m_280488_(this.f_96547_, name, 14, ry + 5, color);
            // The marker sits inside the hit band from width-40 to width-10 that
            // handleBuffRowClick checks.
            g.m_280430_(this.f_96547_, Component.m_237113_("删"), this.f_96543_ - 34, ry + 5, 0xFF8888);
        }
        // "添加" 行紧随最后一行之后 (滚动偏移)
        int plusRy = BUFF_TOP + buffRows.size() * BUFF_ROW_H - buffScroll;
        if (plusRy >= BUFF_TOP && plusRy + BUFF_ROW_H <= bottom) {
            g.m_280430_(this.f_96547_, Component.m_237113_("➕ 添加状态效果"), 14, plusRy + 5, 0xFFFF55);
        }
        // 全部行 (含添加行) 放不下时提示用滚轮
        if (BUFF_TOP + (buffRows.size() + 1) * BUFF_ROW_H > bottom) {
            g.m_280430_(this.f_96547_, Component.m_237113_("(内容较多, 可用鼠标滚轮上下翻动)"), this.f_96543_ / 2 - 70, bottom - 12, 0x606060);
        }
    }

    private int levelBoxX() {
        return this.f_96543_ / 2 - 22;
    }

    private int durationBoxX() {
        return levelBoxX() + 48; // 等级 EditBox(宽44) 之后
    }

    /** 把 BUFF 行的 EditBox 定位到当前 BUFF_TOP/滚动偏移, 并设可见性 (超出中央列表或非 BUFF 页 / 挑选模式则隐藏). */
    private void layoutBuffWidgets() {
        int bottom = contentBottom();
        for (int i = 0; i < buffRows.size(); i++) {
            BuffRow row = buffRows.get(i);
            int ry = BUFF_TOP + i * BUFF_ROW_H - buffScroll;
            // Uses the same fit rule as renderBuffPage plus the page and picking checks, so it
            // overrides the flags set by refreshPageVisibility.
            boolean vis = ry >= BUFF_TOP && ry + BUFF_ROW_H <= bottom && page == 1 && !picking;
            row.levelBox.m_252865_(levelBoxX());
            row.levelBox.m_253211_(ry + 1);
            row.levelBox.f_93624_ = vis;
            row.durationBox.m_252865_(durationBoxX());
            row.durationBox.m_253211_(ry + 1);
            row.durationBox.f_93624_ = vis;
        }
    }

    private void renderPickerPage(GuiGraphics g) {
        int top = 96;
        int rowH = 20;
        int bottom = contentBottom();
        List<Map.Entry<String, String>> list = pickableFiltered();
        // Clamps the wheel offset to the list height. For example, 30 entries at 20 px with bottom
        // 200 give 600-104 = 496.
        int maxScroll = Math.max(0, list.size() * rowH - (bottom - top));
        if (pickScroll > maxScroll) pickScroll = maxScroll;
        for (int i = 0; i < list.size(); i++) {
            int ry = top + i * rowH - pickScroll;
            if (ry < top || ry + rowH > bottom) continue;
            Map.Entry<String, String> e = list.get(i);
            g.m_280430_(this.f_96547_, Component.m_237113_("➕ " + e.getValue()), 40, ry + 3, 0xFFFFFF);
            g.m_280430_(this.f_96547_, Component.m_237113_(e.getKey()), this.f_96543_ / 2, ry + 3, 0x808080);
        }
        if (list.size() * rowH > bottom - top) {
            g.m_280430_(this.f_96547_, Component.m_237113_("(滚轮上下查看全部; Esc/点空白返回)"), this.f_96543_ / 2 - 90, bottom - 12, 0x606060);
        }
    }

    /** 挑选页显示的状态效果 = 搜索框关键字(忽略大小写, 出现在任意 名称/完整 key)过滤后的结果. */
    private List<Map.Entry<String, String>> pickableFiltered() {
        List<Map.Entry<String, String>> out = new ArrayList<>();
        // The query is trimmed and lower-cased, and entries are matched case-insensitively against
        // both the display name and the key.
        String q = pickQuery == null ? "" : pickQuery.trim().toLowerCase();
        for (Map.Entry<String, String> e : pickable.entrySet()) {
            boolean ok = q.isEmpty() || e.getValue().toLowerCase().contains(q) || e.getKey().toLowerCase().contains(q);
            if (ok) out.add(e);
        }
        return out;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (picking) {
            // Each delta unit moves 20 pixels; positive delta lowers the offset, which is floored
            // at 0.
            pickScroll = Math.max(0, (int) (pickScroll - delta * 20));
            return true;
        }
        if (page == 1) {
            buffScroll = Math.max(0, (int) (buffScroll - delta * 20));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (picking) {
                // Clicks on the search box take the default path so it can take focus; every other
                // click while picking is consumed, even when it hits no entry.
                if (searchBox != null && searchBox.m_5953_(mouseX, mouseY)) return super.m_6375_(mouseX, mouseY, button);
                handlePickerClick(mouseX, mouseY);
                return true;
            }
            if (page == 1) {
                // Default handling runs first so edit boxes can take the click; page 1 consumes
                // every button-0 click either way.
                if (super.m_6375_(mouseX, mouseY, button)) return true; // EditBox 获焦会吃点击
                if (handleBuffRowClick(mouseX, mouseY)) return true;
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void handlePickerClick(double mouseX, double mouseY) {
        int top = 96;
        int rowH = 20;
        int bottom = contentBottom();
        // Ignores clicks outside the list band or left of x=30.
        if (mouseY < top || mouseY >= bottom || mouseX < 30) return;
        List<Map.Entry<String, String>> list = pickableFiltered();
        // Maps Y to a row through the same filtered list the renderer draws. For example, Y 137
        // with top 96 and scroll 0 gives 41/20 = 2, the third entry.
        int idx = (int) mouseY - top + pickScroll;
        int row = idx / rowH;
        if (row < 0 || row >= list.size()) return;
        // A picked effect starts at amplifier 0 (level 1) for ADD_DURATION_TICKS; the picker then
        // closes and its query is cleared.
        addBuffRow(list.get(row).getKey(), 0, ADD_DURATION_TICKS, true);
        picking = false;
        pickScroll = 0;
        if (searchBox != null) searchBox.m_94144_("");
        refreshPageVisibility();
    }

    /** BUFF 页行命中: 添加行 / 删除标记 (行的 EditBox 由 super.m_6375_ 处理聚焦). */
    private boolean handleBuffRowClick(double mouseX, double mouseY) {
        int bottom = contentBottom();
        if (mouseY < BUFF_TOP || mouseY >= bottom) return false;
        // 已有/新增 状态效果行
        for (int i = 0; i < buffRows.size(); i++) {
            int ry = BUFF_TOP + i * BUFF_ROW_H - buffScroll;
            // The first row whose band contains Y decides the result; a click elsewhere on that
            // row returns false so nothing else fires.
            if (mouseY < ry || mouseY >= ry + BUFF_ROW_H) continue;
            BuffRow row = buffRows.get(i);
            if (mouseX >= this.f_96543_ - 40 && mouseX < this.f_96543_ - 10) {
                toggleRemove(row);
                return true;
            }
            return false;
        }
        // "添加" 行紧随最后一行之后
        int plusRy = BUFF_TOP + buffRows.size() * BUFF_ROW_H - buffScroll;
        // Only the left half of the add row opens the picker.
        if (mouseY >= plusRy && mouseY < plusRy + BUFF_ROW_H && mouseX < this.f_96543_ / 2) {
            picking = true;
            pickScroll = 0;
            refreshPageVisibility();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While picking, key code 256 only leaves the picker and is consumed; otherwise default
        // key handling runs.
        if (picking && keyCode == 256) { // Esc 退出挑选 (而非关闭界面)
            picking = false;
            pickScroll = 0;
            if (searchBox != null) searchBox.m_94144_("");
            refreshPageVisibility();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // ---------------- 应用 ----------------

    private void applyChanges() {
        // Every attribute is sent, using the box value when parseable, together with the packet's
        // key, display, step and min.
        List<ChaosTransfigOpenPacket.Attr> attrOut = new ArrayList<>();
        for (int i = 0; i < msg.attrs.size(); i++) {
            ChaosTransfigOpenPacket.Attr a = msg.attrs.get(i);
            attrOut.add(new ChaosTransfigOpenPacket.Attr(a.key, a.display, parseBox(i), a.step, a.min));
        }

        List<String> remove = new ArrayList<>();
        List<ChaosTransfigOpenPacket.Effect> add = new ArrayList<>();
        for (BuffRow row : buffRows) {
            int lvl = rowLevel(row);
            // A deleted row or a level below 1 sends only the key for removal.
            if (row.deleted || lvl < 1) {
                remove.add(row.key);
                continue;
            }
            int amp = lvl - 1;
            int dur = rowDuration(row);
            // New rows are always added. A changed existing row is sent as a removal plus an add:
            // original amp 1 with level "3" becomes amp 2. Unchanged rows are omitted.
            if (row.isNew) {
                add.add(new ChaosTransfigOpenPacket.Effect(row.key, amp, dur));
            } else if (amp != row.originalAmp || dur != row.originalDuration) {
                remove.add(row.key);
                add.add(new ChaosTransfigOpenPacket.Effect(row.key, amp, dur));
            }
        }

        // One packet carries everything, addressed by the entity id from the opening packet.
        NetworkHandler.CHANNEL.sendToServer(new ChaosTransfigApplyPacket(msg.entityId, attrOut, add, remove));
        this.m_7379_();
    }

    /**
     * Tries the cached picker name first, then a registry lookup, and finally shows the raw key.
     */
    private String effectName(String key) {
        String n = pickable.get(key);
        if (n != null) return n;
        ResourceLocation rl = ResourceLocation.m_135820_(key);
        if (rl != null) {
            MobEffect fx = ForgeRegistries.MOB_EFFECTS.getValue(rl);
            if (fx != null) return fx.m_19482_().getString();
        }
        return key;
    }

    private static String formatVal(double v) {
        // Rounds to two decimals before formatting: 2.345678 shows "2.35", and 3.0 shows "3".
        double r = Math.round(v * 100.0) / 100.0;
        return r == Math.floor(r) ? Long.toString((long) r) : String.format("%.2f", r);
    }
}
