// Stand-in for Minecraft's FallingBlock (host, not rebuilt): the kind of blocks that fall (sand, gravel).
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(String id, SoundType soundType) { super(id, true, 0.5F, soundType); }
}
