/*
 * Lists the dimension IDs passed to open, one button per row, and on a click sends a teleport
 * request packet for that dimension and closes. Labels come from a fixed table of five IDs and
 * fall back to the raw ID. The buttons are not screen widgets: each row moves, sizes and draws its
 * own button on every frame and forwards clicks to it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosHarmonyTeleportPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * 混沌协调传送界面：以列表显示传入的各个维度。
 * 选择后向服务器发送传送请求包。
 */
public class ChaosHarmonyTeleportScreen extends Screen {
    private final List<ResourceLocation> dimensions;
    private DimensionList list;

    // 已知维度的中文显示名（含第三方模组常见维度）
    private static final Map<String, String> rjjk$DIMENSION_ZH = new HashMap<>();
    static {
        rjjk$DIMENSION_ZH.put("minecraft:overworld", "主世界");
        rjjk$DIMENSION_ZH.put("minecraft:the_nether", "下界");
        rjjk$DIMENSION_ZH.put("minecraft:the_end", "末地");
        rjjk$DIMENSION_ZH.put("jujutsucraft:cursed_spirit_manipulation_dimension", "咒灵操术领域");
        rjjk$DIMENSION_ZH.put("jujutsucrafts:tombs_of_the_star_corridor", "星之回廊墓穴");
    }

    /** 获取维度显示名：优先中文，无则回退原始ID */
    private static String rjjk$displayName(ResourceLocation dim) {
        // For example, minecraft:the_nether shows as 下界, while any ID missing from the table shows
        // as written.
        String zh = rjjk$DIMENSION_ZH.get(dim.toString());
        return zh != null ? zh : dim.toString();
    }

    private ChaosHarmonyTeleportScreen(List<ResourceLocation> dimensions) {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_harmony.teleport"));
        // The list is kept as passed in, and rows are built from it in the init override, so a
        // re-init builds the rows again from the same list.
        this.dimensions = dimensions;
    }

    public static void open(List<ResourceLocation> dimensions) {
        Minecraft.m_91087_().m_91152_(new ChaosHarmonyTeleportScreen(dimensions));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Rows are 22 px so that a 20 px button fits with 1 px above and below; the list spans
        // y=40 to 40 px above the bottom, leaving room for the title at y=20.
        this.list = new DimensionList(this.f_96541_, this.f_96543_, this.f_96544_, 40, this.f_96544_ - 40, 22);
        // The list is registered for input only, so render draws it explicitly.
        this.m_7787_(this.list);

        // 为每个维度添加一个按钮条目
        for (ResourceLocation dim : dimensions) {
            this.list.addDimensionEntry(new DimensionEntry(dim));
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        this.list.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFF);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private static class DimensionList extends ObjectSelectionList<ChaosHarmonyTeleportScreen.DimensionEntry> {
        DimensionList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
            super(mc, width, height, top, bottom, itemHeight);
            // 列表透明，不绘制原版选中高亮框
        }

        void addDimensionEntry(ChaosHarmonyTeleportScreen.DimensionEntry entry) {
            super.m_7085_(entry);
        }

        @Override
        protected void m_7733_(GuiGraphics guiGraphics) {
            // 不绘制半透明背景，底层 screen 的背景（默认暗色渐变）已经绘制
        }

        @Override
        protected void m_7154_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
            // 不绘制原版选中高亮框
            // 悬停高亮由各按钮自身控制
        }
    }

    private class DimensionEntry extends ObjectSelectionList.Entry<ChaosHarmonyTeleportScreen.DimensionEntry> {
        private final ResourceLocation dimension;
        private final Button button;

        DimensionEntry(ResourceLocation dimension) {
            this.dimension = dimension;

            // The position and width set here are replaced every time the row renders.
            this.button = Button.m_253074_(Component.m_237113_(rjjk$displayName(dimension)),
                    (btn) -> select(dimension))
                    .m_252987_(0, 0, 200, 20).m_253136_();
        }

        @Override
        public Component m_142172_() {
            return Component.m_237113_(rjjk$displayName(dimension));
        }

        @Override
        public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The button is capped at 220 px and centred; for a 220 px row it becomes 200 px wide
            // at left+10, and (22-20)/2 = 1 px down from the row top.
            int buttonWidth = Math.min(width - 20, 220);
            this.button.m_252865_(left + (width - buttonWidth) / 2);
            this.button.m_253211_(top + (height - 20) / 2);
            this.button.m_93674_(buttonWidth);
            this.button.setHeight(20);
            this.button.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int buttonKey) {
            // The hover check uses the position from the last draw. A click reaches the button
            // only when it reports the cursor over it, and returning false otherwise lets the list
            // handle the click.
            if (this.button.m_274382_()) {
                this.button.m_5716_(mouseX, mouseY);
                return true;
            }
            return false;
        }
    }

    /**
     * Runs from the button's press handler and closes the screen straight after sending, so one
     * choice sends one request.
     */
    private void select(ResourceLocation dimension) {
        // 发送传送请求包到服务器
        NetworkHandler.CHANNEL.sendToServer(new ChaosHarmonyTeleportPacket(dimension));
        this.m_7379_();
    }
}
