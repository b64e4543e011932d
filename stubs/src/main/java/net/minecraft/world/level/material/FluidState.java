// Stand-in for Minecraft's FluidState (host, not rebuilt): a fluid at a block, empty or a source; tag checks by the fluid's id.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;
    private final boolean source;

    FluidState(Fluid fluid, boolean source) { this.fluid = fluid; this.source = source; }

    public Fluid m_76152_() { return fluid; } // getType
    public boolean m_76178_() { return fluid == Fluids.f_76191_; } // isEmpty
    public boolean m_76170_() { return source && !m_76178_(); } // isSource
    public boolean m_192917_(Fluid fluid) { return this.fluid == fluid; } // is(Fluid)

    public boolean m_205070_(TagKey<Fluid> tag) { return tag.contains(fluid.id()); } // is(TagKey)

    @Override public String toString() { return "FluidState{" + fluid.id() + "}"; }
}
