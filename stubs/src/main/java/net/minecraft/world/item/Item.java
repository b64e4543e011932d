// Stand-in for Minecraft's Item (host, not rebuilt): an item kind, known by its registry id, with its stack size.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    private final int maxStackSize;

    public Item(Properties properties) { this.maxStackSize = properties.maxStackSize; }

    public int m_41459_() { return maxStackSize; } // getMaxStackSize()

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(this);
        return id == null ? "unregistered_item" : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties m_41487_(int size) { // stacksTo
            maxStackSize = size;
            return this;
        }
    }
}
