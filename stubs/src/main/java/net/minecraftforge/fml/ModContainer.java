// Stand-in for Forge's ModContainer (host, not rebuilt): one loaded mod: its info, instance, mod event bus and configs.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private record Info(String getModId, String getDisplayName, String getVersionString) implements IModInfo { }

    private final IModInfo info;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private Object mod;

    public ModContainer(String modId, String displayName, String version) {
        this.info = new Info(modId, displayName, version);
        this.eventBus = new EventBus(modId);
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    public Object getMod() {
        return mod;
    }

    void setMod(Object mod) {
        this.mod = mod;
    }

    /** The mod event bus (Forge keeps it on the Java mod container). */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public void addConfig(ModConfig config) {
        configs.add(config);
    }

    /** Host: the configs the mod registered. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
