// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.OverlayTexture: only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY = pack(0, 10) */
    public static final int f_118083_ = m_118093_(0, 10);

    /** pack(u, v) */
    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }

    /** u(whiteOverlayProgress) */
    public static int m_118088_(float progress) {
        return (int) (progress * 15.0F);
    }

    /** v(hurt) */
    public static int m_118096_(boolean hurt) {
        return hurt ? 3 : 10;
    }
}
