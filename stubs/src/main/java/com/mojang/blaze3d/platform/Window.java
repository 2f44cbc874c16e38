// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window: only the members this mod calls.
package com.mojang.blaze3d.platform;

/** The game window: gui-scaled size set by the host (default 854x480 at gui scale 2) and a handle. */
public class Window {
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    /** getGuiScaledWidth */
    public int m_85445_() {
        return guiScaledWidth;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return guiScaledHeight;
    }

    /**
     * getWindow: the GLFW handle, non-zero as a created window's is. No native window is opened and GLFW is never
     * initialised, so GLFW reports every mouse button released.
     */
    public long m_85439_() {
        return 1L;
    }
}
