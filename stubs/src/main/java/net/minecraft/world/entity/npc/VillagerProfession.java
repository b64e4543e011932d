// Stand-in for Minecraft's VillagerProfession (host, not rebuilt): a villager's job; the vanilla professions register themselves in the villager_profession registry.
package net.minecraft.world.entity.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class VillagerProfession {
    public static final VillagerProfession f_35585_ = register("none"); // NONE

    static {
        for (String name : new String[] {"armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman", "fletcher",
                "leatherworker", "librarian", "mason", "nitwit", "shepherd", "toolsmith", "weaponsmith"}) register(name);
    }

    private final String name;

    private VillagerProfession(String name) { this.name = name; }

    private static VillagerProfession register(String name) {
        return BuiltInRegistries.VILLAGER_PROFESSION.register(new ResourceLocation("minecraft", name), new VillagerProfession(name));
    }

    @Override public String toString() { return name; }
}
