// Stand-in for Minecraft's RenderSystem (host, not rebuilt): render-state calls the mod makes; nothing is recorded.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};

    private RenderSystem() { }

    public static void enableBlend() { }

    public static void disableBlend() { }

    public static void defaultBlendFunc() { }

    public static void enableCull() { }

    public static void disableCull() { }

    public static void enableDepthTest() { }

    public static void disableDepthTest() { }

    public static void depthMask(boolean flag) { }

    public static void setShader(Supplier<ShaderInstance> shader) { }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void clear(int mask, boolean onOsx) { }
}
