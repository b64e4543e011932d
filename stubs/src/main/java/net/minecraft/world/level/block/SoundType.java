// Stand-in for Minecraft's SoundType (host, not rebuilt): a block's sound group with its break sound.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType f_56746_ = new SoundType("sand"); // SAND

    public final float f_56731_ = 1.0F, f_56732_ = 1.0F; // volume, pitch
    private final String name;
    private final SoundEvent breakSound;

    public SoundType(String name) {
        this.name = name;
        this.breakSound = SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + name + ".break"));
    }

    public SoundEvent m_56775_() { return breakSound; } // getBreakSound
    @Override public String toString() { return "SoundType{" + name + "}"; }
}
