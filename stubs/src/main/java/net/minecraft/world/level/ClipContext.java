// Stand-in for Minecraft's ClipContext (host, not rebuilt): a ray's ends and what it stops on.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }

    public Vec3 m_45702_() { return from; } // getFrom
    public Vec3 m_45693_() { return to; } // getTo
    public Entity entity() { return entity; }

    // whether the ray stops on this block / fluid
    public boolean stopsOn(BlockState state) { return block == Block.OUTLINE ? !state.m_60795_() && !state.isLiquid() : state.hasCollision(); }
    public boolean stopsOn(FluidState state) { return fluid == Fluid.ANY ? !state.m_76178_() : fluid == Fluid.SOURCE_ONLY && state.m_76170_(); }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
