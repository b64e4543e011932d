// Stand-in for Minecraft's SoundSource (host, not rebuilt): the sound categories the mod names.
package net.minecraft.sounds;

public enum SoundSource {
    HOSTILE("hostile"), NEUTRAL("neutral"), PLAYERS("player"), BLOCKS("block");

    private final String name;

    SoundSource(String name) { this.name = name; }

    public String m_12676_() { return name; } // getName()
}
