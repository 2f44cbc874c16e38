// Stand-in for Minecraft 1.20.1's net.minecraft.data.PackOutput: only the members this mod calls.
package net.minecraft.data;

/**
 * Holds nothing; the game's keeps an output folder.
 */
public class PackOutput {
}
