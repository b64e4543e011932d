// Stand-in for Minecraft's SoundManager (host, not rebuilt): records each sound the client plays (nothing is heard).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import com.mojang.logging.LogUtils;

import net.minecraft.sounds.SoundEvent;

import org.slf4j.Logger;

public class SoundManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<String> played = new ArrayList<>();

    // Host: a sound the client plays at a position.
    public void play(SoundEvent sound, double x, double y, double z, float volume, float pitch) {
        String line = String.format("sound %s at %.1f %.1f %.1f vol %.2f pitch %.2f", sound, x, y, z, volume, pitch);
        played.add(line);
        LOGGER.debug(line);
    }

    // Host: the sounds played since the last call, then cleared.
    public List<String> takePlayed() {
        List<String> out = new ArrayList<>(played);
        played.clear();
        return out;
    }
}
