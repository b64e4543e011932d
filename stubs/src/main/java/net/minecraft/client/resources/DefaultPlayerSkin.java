// Stand-in for Minecraft's DefaultPlayerSkin (host, not rebuilt): the default skin texture and model for a player UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/alex.png");

    public static ResourceLocation m_118627_(UUID uuid) { // getDefaultSkin
        return isAlex(uuid) ? ALEX : STEVE;
    }

    public static String m_118629_(UUID uuid) { // getSkinModelName
        return isAlex(uuid) ? "slim" : "default";
    }

    private static boolean isAlex(UUID uuid) {
        return (uuid.hashCode() & 1) == 1;
    }
}
