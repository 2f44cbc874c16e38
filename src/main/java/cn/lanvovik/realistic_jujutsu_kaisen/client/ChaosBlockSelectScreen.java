/*
 * Shows a searchable list of the block IDs carried by an open packet, and sends the player's
 * choice back to the server in an apply packet along with a radius and a Y value. The packet's mix
 * flag sets the flow. In give mode a single row click sends one ID and closes the screen. In mix
 * mode clicks toggle IDs in an ordered set, and a confirm button sends them all. The radius lives
 * only on this screen, is changed by eight step buttons and is clamped to 1–500; the Y value is
 * read from a text box at the moment of sending.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosEvolutionApplyPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosEvolutionOpenPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * 混沌物质选方块界面。
 * <p>给予模式：点击方块立即给予；融合模式：可多选后统一给予。
 * 顶部带距离调节按钮，下方带 Y 参数输入框，二者随选择一起发送到服务端。</p>
 */
public class ChaosBlockSelectScreen extends Screen {

    /** 默认/最小/最大 距离 */
    private static final int DEFAULT_RADIUS = 100;
    private static final int MIN_RADIUS = 1;
    private static final int MAX_RADIUS = 500;
    /** 默认 Y 参数 */
    private static final int DEFAULT_Y_BOTTOM = 1;

    private final ChaosEvolutionOpenPacket msg;
    /**
     * Insertion-ordered, so the sent list follows the order of first picks. Clicking a picked ID
     * removes it, and picking it again puts it at the end.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private BlockList list;
    private EditBox search;
    private EditBox yBox;
    private String filter = "";
    private int radius = DEFAULT_RADIUS;

    private ChaosBlockSelectScreen(ChaosEvolutionOpenPacket msg) {
        super(Component.m_237115_(msg.mixMode
                ? "screen.realistic_jujutsu_kaisen.chaos_matter_mix"
                : "screen.realistic_jujutsu_kaisen.chaos_matter_give"));
        this.msg = msg;
    }

    public static void open(ChaosEvolutionOpenPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        mc.m_91152_(new ChaosBlockSelectScreen(msg));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int searchY = 30;
        search = new EditBox(this.f_96547_, this.f_96543_ / 2 - 80, searchY, 160, 18,
                Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_matter_search"));
        search.m_94151_(s -> {
            filter = s == null ? "" : s.toLowerCase(Locale.ROOT);
            rebuildList();
        });
        this.m_142416_(search);

        addRadiusButtons();
        addYBox();

        // Rows are 20 px high, and the list runs from y=94 to 44 px above the bottom, which leaves
        // room for the count label at height-50 and the confirm button at height-38. The list is
        // registered for input only, so render must draw it explicitly.
        list = new BlockList(this.f_96541_, this.f_96543_, this.f_96544_, 94, this.f_96544_ - 44, 20);
        this.m_7787_(list);
        rebuildList();

        // Only mix mode needs a confirm button; in give mode a row click sends at once.
        if (msg.mixMode) {
            this.m_142416_(Button.m_253074_(
                    Component.m_237110_("screen.realistic_jujutsu_kaisen.chaos_matter_confirm", selected.size()),
                    b -> confirm()
            ).m_252987_(this.f_96543_ / 2 - 60, this.f_96544_ - 38, 120, 20).m_253136_());
        }
    }

    private void rebuildList() {
        // The search responder is attached before the list exists, so this guard skips any rebuild
        // that runs before that point.
        if (list == null) return;
        list.reset();
        // Each rebuild makes fresh entries and resolves every ID again. An empty filter keeps all
        // IDs; otherwise a row is kept on a lower-case substring match in either the raw ID or the
        // display name, so the filter "stone" keeps "minecraft:cobblestone".
        for (String id : msg.blockIds) {
            BlockEntry entry = new BlockEntry(id);
            if (filter.isEmpty()
                    || id.toLowerCase(Locale.ROOT).contains(filter)
                    || entry.displayName.toLowerCase(Locale.ROOT).contains(filter)) {
                list.addBlockEntry(entry);
            }
        }
    }

    /** 顶部距离调节：左侧4个减号按钮(-x)、右侧4个加号按钮(+x)，
     *  步进档位为 1/5/10/100，分布在搜索框两侧。 */
    private void addRadiusButtons() {
        int y = 30;
        int w = 24;
        int h = 18;
        int step = 26; // 比按钮宽略大，留出间隙

        int[] deltas = {1, 5, 10, 100};
        // 从外( -1 )向内( -100 )排列，整体靠左
        int leftEnd = this.f_96543_ / 2 - 84;
        // With a scaled width of 400, leftEnd is 116 and leftStart is 116 - 4*26 = 12. The buttons
        // sit at 12, 38, 64 and 90 with the labels -1, -5, -10 and -100, and the last one ends at
        // 114, before the search box starts at 120.
        int leftStart = leftEnd - deltas.length * step;
        for (int i = 0; i < deltas.length; i++) {
            final int d = deltas[i];
            this.m_142416_(Button.m_253074_(Component.m_237113_("-" + d), b -> changeRadius(-d))
                    .m_252987_(leftStart + i * step, y, w, h).m_253136_());
        }
        // 右侧：从内( +1 )向外( +100 )排列，整体靠右，与左侧按钮数量一致、边距对称
        int rightStart = this.f_96543_ / 2 + 84;
        for (int i = 0; i < deltas.length; i++) {
            final int d = deltas[i];
            this.m_142416_(Button.m_253074_(Component.m_237113_("+" + d), b -> changeRadius(d))
                    .m_252987_(rightStart + i * step, y, w, h).m_253136_());
        }
    }

    /** Y 参数输入框：允许输入整数(含负数)。
     *  位于距离/搜索框下方，左侧另绘标签。 */
    private void addYBox() {
        this.yBox = new EditBox(this.f_96547_, this.f_96543_ / 2 - 4, 72, 64, 18,
                Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_matter_y"));
        this.yBox.m_94144_(Integer.toString(DEFAULT_Y_BOTTOM));
        // 允许数字、负号
        this.yBox.m_94153_(s -> s.matches("-?\\d*"));
        this.m_142416_(yBox);
    }

    /** 读取 Y 输入框值，解析失败时返回默认值 */
    private int yBottomValue() {
        try {
            // "", "-", and digit strings too large for an int all throw NumberFormatException and
            // give 1.
            return Integer.parseInt(yBox.m_94155_().trim());
        } catch (NumberFormatException e) {
            return DEFAULT_Y_BOTTOM;
        }
    }

    private void changeRadius(int delta) {
        // From radius 100, pressing -100 gives 0, which is clamped to 1; from 450, pressing +100
        // gives 550, which is clamped to 500.
        int r = radius + delta;
        if (r < MIN_RADIUS) r = MIN_RADIUS;
        else if (r > MAX_RADIUS) r = MAX_RADIUS;
        radius = r;
    }

    private void confirm() {
        // With nothing selected, a confirm click does nothing and the screen stays open.
        if (selected.isEmpty()) return;
        NetworkHandler.CHANNEL.sendToServer(
                new ChaosEvolutionApplyPacket(true, new ArrayList<>(selected), radius, yBottomValue()));
        this.m_7379_();
    }

    private void choose(String id) {
        if (msg.mixMode) {
            // remove returns false when the ID is absent, so this single line toggles the ID in or
            // out.
            if (!selected.remove(id)) selected.add(id);
            return;
        }
        // Give mode sends a one-element list with the flag set to false and then closes the
        // screen.
        List<String> one = new ArrayList<>();
        one.add(id);
        NetworkHandler.CHANNEL.sendToServer(
                new ChaosEvolutionApplyPacket(false, one, radius, yBottomValue()));
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // The list is drawn first so that the title and labels sit above its rows; super is called
        // last and draws the buttons and boxes on top.
        list.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFF);

        // 距离数值
        g.m_280653_(this.f_96547_,
                Component.m_237110_("screen.realistic_jujutsu_kaisen.chaos_matter_radius", radius),
                this.f_96543_ / 2, 54, 0x9FE8FF);

        // Y 参数输入框左侧标签
        g.m_280056_(this.f_96547_, Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_matter_y").getString(),
                this.f_96543_ / 2 - 60, 77, 0x9FE8FF, false);

        if (msg.mixMode) {
            g.m_280653_(this.f_96547_,
                    Component.m_237110_("screen.realistic_jujutsu_kaisen.chaos_matter_selected", selected.size()),
                    this.f_96543_ / 2, this.f_96544_ - 50, 0xFFD700);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** 方块列表 */
    private static class BlockList extends ObjectSelectionList<BlockEntry> {
        BlockList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
            super(mc, width, height, top, bottom, itemHeight);
            // 不显示原版纹理化选中框，完全自绘
        }

        void addBlockEntry(BlockEntry entry) {
            this.m_7085_(entry);
        }

        void reset() {
            this.m_93516_();
        }

        /**
         * Left empty so that the list draws no backdrop or frame of its own, and rows mark
         * selection themselves.
         */
        @Override
        protected void m_7733_(GuiGraphics guiGraphics) {
            // 透明，底层 screen 背景已绘制
        }

        @Override
        protected void m_7154_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
            // 透明，不绘制原版选中框（我们在 entry 中自绘）
        }
    }

    private class BlockEntry extends ObjectSelectionList.Entry<BlockEntry> {
        private final String id;
        private final ItemStack stack;
        private final String displayName;

        BlockEntry(String id) {
            this.id = id;
            this.stack = resolveStack(id);
            // When resolution yields the empty stack, the raw ID is shown and also used for
            // searching.
            this.displayName = stack.m_41619_() ? id : stack.m_41786_().getString();
        }

        @Override
        public Component m_142172_() {
            return Component.m_237113_(displayName);
        }

        @Override
        public void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            boolean isSelected = selected.contains(id);
            // Colour priority is selected (gold), then hovered (pale yellow), then white. Only mix
            // mode ever fills the selected set, so in give mode rows change only on hover.
            int color = isSelected ? 0xFFD700 : (hovered ? 0xFFFF80 : 0xFFFFFF);
            if (isSelected) {
                g.m_280509_(left, top, left + width, top + height, 0x55302E00);
            }
            if (!stack.m_41619_()) {
                g.m_280480_(stack, left + 2, top + 1);
            }
            g.m_280056_(f_96547_, displayName, left + 24, top + 6, color, false);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Any mouse button on a row calls choose and consumes the click.
            choose(id);
            return true;
        }
    }

    /** 解析方块 ID 为显示物品 */
    private static ItemStack resolveStack(String id) {
        try {
            // Malformed IDs throw here and end as the empty stack. The item registry is checked
            // first; only when its result is the fixed default item does the block registry lookup
            // run, with the block turned into its item.
            ResourceLocation rl = new ResourceLocation(id);
            Item item = BuiltInRegistries.f_257033_.m_7745_(rl);
            if (item != Items.f_41852_) return new ItemStack(item);
            Block block = BuiltInRegistries.f_256975_.m_7745_(rl);
            if (block != Blocks.f_50016_) return new ItemStack(block.m_5456_());
        } catch (Exception ignored) {
        }
        return ItemStack.f_41583_;
    }
}
