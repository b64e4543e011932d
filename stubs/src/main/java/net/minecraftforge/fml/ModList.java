// Stand-in for Forge's ModList (host, not rebuilt): the installed mods: minecraft, forge and the loaded mod, nothing else.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private ModList() {
        add(new ModContainer("minecraft", "Minecraft", "1.20.1"));
        add(new ModContainer("forge", "Forge", "47.3.0"));
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }
}
