// Stand-in for Minecraft's VillagerType (host, not rebuilt): a villager's biome type; the vanilla types register themselves in BuiltInRegistries.f_256934_.
package net.minecraft.world.entity.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class VillagerType {
    public static final VillagerType f_35821_ = register("plains"); // PLAINS

    static {
        for (String name : new String[] {"desert", "jungle", "savanna", "snow", "swamp", "taiga"}) register(name);
    }

    private final String name;

    private VillagerType(String name) { this.name = name; }

    private static VillagerType register(String name) {
        return BuiltInRegistries.f_256934_.register(new ResourceLocation("minecraft", name), new VillagerType(name));
    }

    @Override public String toString() { return name; }
}
