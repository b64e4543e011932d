// Stand-in for Minecraft's RenderType (host, not rebuilt): a named render type with its texture; nothing is set up.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_110458_(ResourceLocation texture) { // entityCutoutNoCull
        return new RenderType("entity_cutout_no_cull[" + texture + "]");
    }

    @Override
    public String toString() {
        return name;
    }
}
