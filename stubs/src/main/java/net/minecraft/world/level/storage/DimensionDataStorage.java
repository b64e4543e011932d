// Stand-in for Minecraft's DimensionDataStorage (host, not rebuilt): named SavedData of a level, kept as NBT across loads.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) { // computeIfAbsent
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag != null ? load.apply(tag.m_128469_("data")) : create.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    // save: writes each dirty data to NBT (as the game does on world save)
    public void m_78151_() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().m_77764_() && saved.containsKey(e.getKey())) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("data", e.getValue().m_7176_(new CompoundTag()));
            saved.put(e.getKey(), tag);
            e.getValue().m_77760_(false);
        }
    }
}
