// Stand-in for Forge's IModInfo (host, not rebuilt): a mod's id, display name and version as mods.toml gives them.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getVersionString();
}
