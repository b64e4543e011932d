// Stand-in for Minecraft's LiquidBlock (host, not rebuilt): a fluid's block (no collision, holds its fluid) and the stable-shape constant.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    public static final VoxelShape f_54690_ = Shapes.m_83048_(0.0, 0.0, 0.0, 1.0, 0.5, 1.0); // STABLE_SHAPE

    private final Fluid fluid;

    public LiquidBlock(String id, Fluid fluid) {
        super(id, false, 100.0F, new SoundType("water"));
        this.fluid = fluid;
    }

    @Override public FluidState fluidState(BlockState state) { return fluid.m_76145_(); }
}
