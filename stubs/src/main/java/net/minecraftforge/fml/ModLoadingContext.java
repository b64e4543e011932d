// Stand-in for Forge's ModLoadingContext (host, not rebuilt): the mod being constructed, to which configs are registered.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer active;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return active;
    }

    void setActiveContainer(ModContainer container) {
        active = container;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        if (active == null) throw new IllegalStateException("registerConfig outside of mod construction");
        active.addConfig(new ModConfig(type, spec, active.getModId()));
    }
}
