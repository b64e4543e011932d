// Stand-in for Minecraft's BlockTags (host, not rebuilt): the block tags the mod names, with their vanilla members.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.m_135788_(new ResourceLocation("minecraft", "block"));

    public static final TagKey<Block> f_13086_ = create(new ResourceLocation("minecraft", "strider_warm_blocks")) // STRIDER_WARM_BLOCKS
            .add("minecraft:lava");

    public static TagKey<Block> create(ResourceLocation id) {
        return TagKey.m_203882_(BLOCK, id);
    }
}
