// Stand-in for Forge's ForgeRegistries (host, not rebuilt): the registries the mod reads, over BuiltInRegistries' maps.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
    private static final List<IForgeRegistry<?>> ALL = new ArrayList<>();

    public static final IForgeRegistry<Block> BLOCKS = wrap(BuiltInRegistries.BLOCK);
    public static final IForgeRegistry<Item> ITEMS = wrap(BuiltInRegistries.ITEM);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = wrap(BuiltInRegistries.MOB_EFFECT);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = wrap(BuiltInRegistries.SOUND_EVENT);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = wrap(BuiltInRegistries.ENTITY_TYPE);
    public static final IForgeRegistry<Attribute> ATTRIBUTES = wrap(BuiltInRegistries.ATTRIBUTE);
    public static final IForgeRegistry<VillagerProfession> VILLAGER_PROFESSIONS = wrap(BuiltInRegistries.VILLAGER_PROFESSION);

    private static <V> IForgeRegistry<V> wrap(MappedRegistry<V> store) {
        IForgeRegistry<V> r = new ForgeRegistry<>(store);
        ALL.add(r);
        return r;
    }

    /** Host: every registry, in the order the loader posts their RegisterEvent. */
    public static List<IForgeRegistry<?>> all() {
        return Collections.unmodifiableList(ALL);
    }
}
