// Stand-in for Minecraft's EnderMan (host, not rebuilt): the enderman and the block it carries.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EnderMan extends Monster {
    private BlockState carried;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }

    public BlockState m_32530_() { return carried; } // getCarriedBlock
    public void m_32521_(BlockState state) { carried = state; } // setCarriedBlock
}
