// Stand-in for Minecraft's DefaultVertexFormat (host, not rebuilt): the vertex formats the mod names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85814_ = new VertexFormat("POSITION"); // POSITION
}
