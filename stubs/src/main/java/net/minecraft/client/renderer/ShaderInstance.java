// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ShaderInstance: only the members this mod calls.
package net.minecraft.client.renderer;

/** A named shader; no GL program behind it. */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

}
