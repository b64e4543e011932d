// Stand-in for Minecraft's ItemParticleOption (host, not rebuilt): an item particle with its stack.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack itemStack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.itemStack = stack.m_41777_();
    }

    @Override public ParticleType<ItemParticleOption> m_6012_() { return type; }
}
