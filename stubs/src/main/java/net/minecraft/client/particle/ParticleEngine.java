// Stand-in for Minecraft's ParticleEngine (host, not rebuilt): records each particle the client creates (nothing is drawn).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    private final List<String> created = new ArrayList<>();

    // Host: a particle the client creates.
    public void create(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        created.add(String.format("particle %s at %.1f %.1f %.1f", particle, x, y, z));
    }

    // Host: the particles created since the last call, then cleared.
    public List<String> takeCreated() {
        List<String> out = new ArrayList<>(created);
        created.clear();
        return out;
    }
}
