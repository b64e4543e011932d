// Stand-in for Minecraft's BufferBuilder (host, not rebuilt): takes begin/vertex calls and records nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { } // begin

    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { }
}
