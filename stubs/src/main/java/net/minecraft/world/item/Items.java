// Stand-in for Minecraft's Items (host, not rebuilt): the vanilla items the mod names (ids from srg-constants.tsv), each registered in the item registry.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    /** Host side: the empty item (an empty stack's item). */
    public static final Item AIR = register("minecraft:air", 64);
    public static final Item f_271133_ = register("minecraft:torchflower_seeds", 64); // TORCHFLOWER_SEEDS
    public static final Item f_276594_ = register("minecraft:pitcher_pod", 64); // PITCHER_POD
    public static final Item f_42248_ = register("minecraft:magenta_concrete", 64); // MAGENTA_CONCRETE (block item)
    public static final Item f_42312_ = register("minecraft:green_concrete", 64); // GREEN_CONCRETE (block item)
    public static final Item f_42313_ = register("minecraft:red_concrete", 64); // RED_CONCRETE (block item)
    public static final Item f_42314_ = register("minecraft:black_concrete", 64); // BLACK_CONCRETE (block item)
    public static final Item f_42386_ = register("minecraft:iron_axe", 1); // IRON_AXE
    public static final Item f_42398_ = register("minecraft:stick", 64); // STICK
    public static final Item f_42411_ = register("minecraft:bow", 1); // BOW
    public static final Item f_42425_ = register("minecraft:stone_sword", 1); // STONE_SWORD
    public static final Item f_42430_ = register("minecraft:golden_sword", 1); // GOLDEN_SWORD
    public static final Item f_42680_ = register("minecraft:player_head", 64); // PLAYER_HEAD (block item)
    public static final Item f_42713_ = register("minecraft:trident", 1); // TRIDENT
    public static final Item f_42717_ = register("minecraft:crossbow", 1); // CROSSBOW
    public static final Item f_42736_ = register("minecraft:splash_potion", 1); // SPLASH_POTION

    private static Item register(String id, int stackSize) {
        return BuiltInRegistries.ITEM.register(new ResourceLocation(id), new Item(new Item.Properties().m_41487_(stackSize)));
    }
}
