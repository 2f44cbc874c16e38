// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.DefaultVertexFormat: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** PARTICLE */
    public static final VertexFormat f_85813_ = new VertexFormat("PARTICLE");
    /** POSITION_COLOR_TEX */
    public static final VertexFormat f_85818_ = new VertexFormat("POSITION_COLOR_TEX");
}
