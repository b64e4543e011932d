// Stand-in for Forge's FMLEnvironment (host, not rebuilt): the physical side, a client (single player).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
}
