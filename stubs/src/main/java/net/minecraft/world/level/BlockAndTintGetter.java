// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockAndTintGetter: only the members this mod calls.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
