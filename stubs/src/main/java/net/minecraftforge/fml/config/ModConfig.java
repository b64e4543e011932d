// Stand-in for Forge's ModConfig (host, not rebuilt): a registered config spec with its type and file name; loads it from <config dir>/<file name>.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return modId + "-" + type.name().toLowerCase() + ".toml";
    }

    /** Host: opens the TOML file in the config dir (created empty when missing) and has the spec read it. */
    public void load(Path configDir) {
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig file = CommentedFileConfig.builder(configDir.resolve(getFileName()), TomlFormat.instance()).sync().preserveInsertionOrder().build();
        file.load();
        spec.setConfig(file);
    }
}
