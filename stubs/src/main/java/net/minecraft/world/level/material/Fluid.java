// Stand-in for Minecraft's Fluid (host, not rebuilt): a fluid kind with its id and source state.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

public class Fluid {
    private final ResourceLocation id;
    private final FluidState source;

    public Fluid(String id) {
        this.id = new ResourceLocation(id);
        this.source = new FluidState(this, true);
    }

    public ResourceLocation id() { return id; }
    public FluidState m_76145_() { return source; } // defaultFluidState
    @Override public String toString() { return "Fluid{" + id + "}"; }
}
