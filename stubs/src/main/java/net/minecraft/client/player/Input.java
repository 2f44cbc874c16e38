// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.Input: only the members this mod calls.
package net.minecraft.client.player;

/** The movement keys held this tick. */
public class Input {
    /** up, down, left, right, jumping, shiftKeyDown */
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;
}
