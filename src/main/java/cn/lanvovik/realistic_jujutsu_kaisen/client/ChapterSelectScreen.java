/*
 * Shows a scrolling list of story chapters, one button per chapter, plus a force-end button.
 * Picking an unlocked chapter sends a ChapterStartPacket carrying that chapter's id to the server,
 * and force-end sends a ForceEndStoryPacket. The chapter list comes in through open and is kept
 * for the screen's lifetime. Each time m_7856_ runs, it is turned into fresh ChapterEntry rows.
 * Each row owns its own Button and forwards clicks to it, so the list handles layout while the
 * buttons decide which chapter was chosen.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.event.StoryModeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChapterStartPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ForceEndStoryPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ChapterSelectScreen extends Screen {
    private final List<StoryModeHandler.ChapterInfo> chapters;
    private ChapterList list;

    private ChapterSelectScreen(List<StoryModeHandler.ChapterInfo> chapters) {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.chapter_select"));
        this.chapters = chapters;
    }

    /**
     * The only way to build this screen, since the constructor is private; the chapter list is
     * used as given, with no filtering or sorting.
     */
    public static void open(List<StoryModeHandler.ChapterInfo> chapters) {
        Minecraft.m_91087_().m_91152_(new ChapterSelectScreen(chapters));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The list spans the full width, from y 40 down to height - 40. Each row is 24 high, which
        // leaves room for the 20-high buttons that ChapterEntry centres in each row.
        list = new ChapterList(f_96541_, f_96543_, f_96544_, 40, f_96544_ - 40, 24);
        m_7787_(list);

        // The rows follow the order of the chapters list.
        for (StoryModeHandler.ChapterInfo c : chapters) {
            list.addChapterEntry(new ChapterEntry(c));
        }

        // The force-end button is 120 wide and centred: x = width / 2 - 60. Unlike chapter
        // buttons, it is never disabled.
        m_142416_(Button.m_253074_(
                Component.m_237115_("screen.realistic_jujutsu_kaisen.chapter_select.force_end"),
                btn -> forceEnd()
        ).m_252987_(f_96543_ / 2 - 60, f_96544_ - 44, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        list.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // The title is drawn at y 20 and the hint at height - 24, both centred. They come after
        // the list, so they are drawn over it.
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 20, 0xFFFFFF);
        guiGraphics.m_280653_(f_96547_,
                Component.m_237115_("screen.realistic_jujutsu_kaisen.chapter_select.hint"),
                f_96543_ / 2, f_96544_ - 24, 0xA0A0A0);

        // The super call comes last, so widgets added with m_142416_, such as the force-end
        // button, are drawn over everything above.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    // ── 选择 ──

    private void select(StoryModeHandler.ChapterInfo chapter) {
        // This repeats the button's inactive state, so a locked chapter never sends a start packet
        // even if select is reached another way.
        if (chapter.locked) return;
        // Only the chapter id is sent, and m_7379_ follows at once without waiting for any reply.
        NetworkHandler.CHANNEL.sendToServer(new ChapterStartPacket(chapter.id));
        m_7379_();
    }

    private void forceEnd() {
        NetworkHandler.CHANNEL.sendToServer(new ForceEndStoryPacket());
        m_7379_();
    }

    // ── 列表 ──

    private static class ChapterList extends ObjectSelectionList<ChapterEntry> {
        ChapterList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
            super(mc, width, height, top, bottom, itemHeight);
        }

        void addChapterEntry(ChapterEntry entry) {
            m_7085_(entry);
        }

        /**
         * Left empty, so this list draws nothing for either of these two base-class hooks.
         */
        protected void m_7733_(GuiGraphics guiGraphics) {
        }

        protected void m_7154_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        }
    }

    /**
     * This is an inner class, not static, so the button lambda can call the enclosing screen's
     * select.
     */
    private class ChapterEntry extends ObjectSelectionList.Entry<ChapterEntry> {
        private final StoryModeHandler.ChapterInfo chapter;
        private final Button button;

        ChapterEntry(StoryModeHandler.ChapterInfo chapter) {
            this.chapter = chapter;
            this.button = Button.m_253074_(
                    Component.m_237113_(chapter.title + (chapter.locked ? " (🔒)" : "")),
                    btn -> select(chapter)
            ).m_252987_(0, 0, 200, 20).m_253136_();
            // A locked chapter gets an inactive button, and m_6375_ checks the same flag before it
            // forwards a click.
            this.button.f_93623_ = !chapter.locked;
        }

        @Override
        public Component m_142172_() {
            return Component.m_237113_(chapter.title);
        }

        @Override
        public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The button is the row width minus 20, capped at 220, then centred. A 300-wide row
            // gives bw 220 and x = left + 40; a 180-wide row gives bw 160 and x = left + 10.
            int bw = Math.min(width - 20, 220);
            // Position and size are set again on every draw, so the 200 width from the constructor
            // never shows.
            button.m_252865_(left + (width - bw) / 2);
            // With 24-high rows, the 20-high button sits 2 below the row top.
            button.m_253211_(top + (height - 20) / 2);
            button.m_93674_(bw);
            button.setHeight(20);
            button.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int buttonKey) {
            // The click goes on only when the button is active and m_274382_ holds for it;
            // otherwise false reports the click as not consumed.
            if (button.f_93623_ && button.m_274382_()) {
                button.m_5716_(mouseX, mouseY);
                return true;
            }
            return false;
        }
    }
}
