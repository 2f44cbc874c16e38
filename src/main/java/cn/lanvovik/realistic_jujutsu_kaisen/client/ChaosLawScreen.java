/*
 * Shows a client screen with one toggle button per rule, backed by an integer bitmask in which bit
 * i stands for RULE_KEYS[i]. open takes the mask from a ChaosLawOpenPacket and either updates a
 * ChaosLawScreen that is already showing or shows a new one. A click flips that bit locally and
 * sends a ChaosLawTogglePacket carrying only the index, so the server is told which rule changed
 * rather than the whole new mask.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosLawOpenPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosLawTogglePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Chaos's rule editor — opened by the server via {@link ChaosLawOpenPacket}; each rule is a bit in the mask. */
public class ChaosLawScreen extends Screen {

    /**
     * Order matters: the array index is both the bit position in the mask and the index sent to
     * the server, and each key is appended to the chaos_law translation prefix, so reordering
     * changes what every bit means.
     */
    static final String[] RULE_KEYS = {"rule_death", "rule_forbid_move", "rule_no_skill", "rule_no_heal", "rule_no_weapon", "rule_no_item"};

    private int mask;

    private ChaosLawScreen(int mask) {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_law"));
        this.mask = mask;
    }

    public static void open(ChaosLawOpenPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        // A screen that is already open only gets its mask replaced, and its buttons keep the
        // labels they were built with.
        if (mc.f_91080_ instanceof ChaosLawScreen existing) {
            existing.mask = msg.ruleMask;
            return;
        }
        mc.m_91152_(new ChaosLawScreen(msg.ruleMask));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int w = 220, h = 20;
        int x = this.f_96543_ / 2 - w / 2;
        int y = 46;
        for (int i = 0; i < RULE_KEYS.length; i++) {
            final int idx = i;
            // Rows sit 26 pixels apart (20 high plus a 6 gap), so the six rules run from y 46 to y
            // 176. idx is copied into a final local so each lambda toggles its own rule.
            this.m_142416_(Button.m_253074_(label(i), b -> toggle(idx))
                .m_252987_(x, y + i * (h + 6), w, h).m_253136_());
        }
    }

    private Component label(int index) {
        // Example: mask 5 (binary 101) shows indexes 0 and 2 as on and the others as off.
        boolean on = (mask & (1 << index)) != 0;
        return Component.m_237110_("screen.realistic_jujutsu_kaisen.chaos_law.entry",
            Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_law." + RULE_KEYS[index]),
            Component.m_237115_(on ? "screen.realistic_jujutsu_kaisen.chaos_law.on"
                                   : "screen.realistic_jujutsu_kaisen.chaos_law.off"));
    }

    private void toggle(int index) {
        // XOR flips only this bit, so mask 5 with index 1 becomes 7.
        mask ^= (1 << index);
        NetworkHandler.CHANNEL.sendToServer(new ChaosLawTogglePacket(index));
        // Labels are fixed when m_7856_ creates the buttons, so the flipped bit shows only once
        // the buttons are built again.
        this.m_232761_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFD700);
        g.m_280653_(this.f_96547_,
            Component.m_237115_("screen.realistic_jujutsu_kaisen.chaos_law.hint"), this.f_96543_ / 2, 34, 0xAAAAAA);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
