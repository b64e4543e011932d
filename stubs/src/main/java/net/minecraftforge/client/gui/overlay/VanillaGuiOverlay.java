// Stand-in for Forge's VanillaGuiOverlay (host, not rebuilt): the vanilla gui overlays the mod names, with their ids.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    HOTBAR("hotbar");

    private final ResourceLocation id;

    VanillaGuiOverlay(String path) { this.id = new ResourceLocation("minecraft", path); }

    public ResourceLocation id() { return id; }
}
