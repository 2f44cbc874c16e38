// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureManager: only the members this mod calls.
package net.minecraft.client.renderer.texture;

/** Texture store; nothing is loaded. */
public class TextureManager {
}
