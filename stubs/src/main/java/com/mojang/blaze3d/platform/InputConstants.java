// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.InputConstants: only the members this mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
