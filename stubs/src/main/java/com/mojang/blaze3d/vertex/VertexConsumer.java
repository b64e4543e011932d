// Stand-in for Minecraft's VertexConsumer (host, not rebuilt): the vertex calls the mod makes; nothing is drawn.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z); // vertex

    VertexConsumer m_6122_(int r, int g, int b, int a); // color

    VertexConsumer m_7421_(float u, float v); // uv

    VertexConsumer m_7122_(int u, int v); // overlayCoords

    VertexConsumer m_7120_(int u, int v); // uv2 (light)

    VertexConsumer m_5601_(float x, float y, float z); // normal

    void m_5752_(); // endVertex

    default VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) { // vertex through a pose matrix
        org.joml.Vector4f v = m.transform(new org.joml.Vector4f(x, y, z, 1f));
        return m_5483_(v.x(), v.y(), v.z());
    }
}
