// Stand-in for Minecraft's RenderTarget (host, not rebuilt): the main framebuffer's size; it holds no pixels.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int f_83915_; // width
    public int f_83916_; // height

    public RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }
}
