// Stand-in for Minecraft's LightTexture (host, not rebuilt): packed light values.
package net.minecraft.client.renderer;

public class LightTexture {
    public static int m_109885_(int blockLight, int skyLight) { // pack
        return blockLight << 4 | skyLight << 20;
    }
}
