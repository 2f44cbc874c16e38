/*
 * Builds a choice screen from a server menu packet listing copyable options for a target. Each
 * option becomes a row with a centred button. Pressing it sends the option's id back in a select
 * packet and closes the screen. The list covers y 40 to height - 40 and is registered with the
 * screen so it takes input. The overridden list hooks draw nothing, leaving only the buttons,
 * title, target line and hint visible.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.OkkotsuCopyMenuPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.OkkotsuCopySelectPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 乙骨复制：简单列表选择界面。
 * - 列表显示可复制的选项
 * - 点击任一项即视为选择，并发送到服务端
 */
public class OkkotsuCopyScreen extends Screen {

    /**
     * Held for the screen's lifetime: options are read in init and the target name every frame.
     */
    private final OkkotsuCopyMenuPacket msg;
    private CopyList list;

    private OkkotsuCopyScreen(OkkotsuCopyMenuPacket msg) {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.okkotsu_copy"));
        this.msg = msg;
    }

    public static void open(OkkotsuCopyMenuPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Opens nothing when the client instance or mc.f_91074_ is null.
        if (mc == null || mc.f_91074_ == null) return;
        mc.m_91152_(new OkkotsuCopyScreen(msg));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // A 24-px row fits the 20-px button with 2 px above and below.
        this.list = new CopyList(this.f_96541_, this.f_96543_, this.f_96544_, 40, this.f_96544_ - 40, 24);
        this.m_7787_(this.list);

        // Rows follow the option order of the packet.
        for (OkkotsuCopyMenuPacket.Entry e : msg.options) {
            list.addCopyEntry(new CopyEntry(e));
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        // The list is drawn before the text, so the title (y 16), target line (y 28) and hint (24
        // above the bottom) lie on top of it.
        this.list.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 16, 0xFFFFFF);

        Component targetLine = Component.m_237110_("screen.realistic_jujutsu_kaisen.okkotsu_copy.target", Component.m_237113_(msg.targetName));
        guiGraphics.m_280653_(this.f_96547_, targetLine, this.f_96543_ / 2, 28, 0xE0E0E0);

        Component hint = Component.m_237115_("screen.realistic_jujutsu_kaisen.okkotsu_copy.hint");
        guiGraphics.m_280653_(this.f_96547_, hint, this.f_96543_ / 2, this.f_96544_ - 24, 0xA0A0A0);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * The id goes to the select packet as given, and the screen closes right after sending.
     */
    private void choose(double id) {
        NetworkHandler.CHANNEL.sendToServer(new OkkotsuCopySelectPacket(id));
        m_7379_();
    }

    // 仅用于绘制居中按钮，不渲染列表背景与装饰
    private static class CopyList extends ObjectSelectionList<CopyEntry> {
        CopyList(Minecraft mc, int w, int h, int top, int bottom, int itemHeight) {
            super(mc, w, h, top, bottom, itemHeight);
        }

        void addCopyEntry(CopyEntry entry) { this.m_7085_(entry); }

        /**
         * Left empty, like the override below, so nothing but the rows is drawn.
         */
        @Override
        protected void m_7733_(GuiGraphics guiGraphics) {}

        @Override
        protected void m_7154_(GuiGraphics guiGraphics, int mouseX, int mouseY) {}
    }

    /**
     * Non-static so its button callback can reach choose on the enclosing screen.
     */
    private class CopyEntry extends ObjectSelectionList.Entry<CopyEntry> {
        private final OkkotsuCopyMenuPacket.Entry option;
        private final Button button;

        CopyEntry(OkkotsuCopyMenuPacket.Entry option) {
            this.option = option;
            // Created once at 200x20 at the origin; the render method moves and resizes it every
            // frame.
            this.button = Button.m_253074_(Component.m_237113_(option.display), b -> choose(option.id))
                    .m_252987_(0, 0, 200, 20).m_253136_();
        }

        @Override
        public Component m_142172_() {
            return Component.m_237113_(option.display);
        }

        @Override
        public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Example: width 220 gives bw 200 and a 10-px left offset. Width 400 caps at 260, with
            // a 70-px offset. Row height 24 gives a 2-px top offset.
            int bw = Math.min(width - 20, 260);
            this.button.m_252865_(left + (width - bw) / 2);
            this.button.m_253211_(top + (height - 20) / 2);
            this.button.m_93674_(bw);
            this.button.setHeight(20);
            this.button.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Forwards the click only when f_93623_ and m_274382_ both hold. Returning true marks
            // it handled; false lets the list handle it.
            if (this.button.f_93623_ && this.button.m_274382_()) {
                this.button.m_5716_(mouseX, mouseY);
                return true;
            }
            return false;
        }
    }
}
