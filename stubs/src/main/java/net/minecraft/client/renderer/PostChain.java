// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.PostChain: only the members this mod calls.
package net.minecraft.client.renderer;

/** A post-processing chain known by its name (the effect's resource location); no GL passes. */
public class PostChain {
    private final String name;

    public PostChain(String name) {
        this.name = name;
    }

    /** getName */
    public String m_110022_() {
        return name;
    }

    /** close */
    public void close() {
    }
}
