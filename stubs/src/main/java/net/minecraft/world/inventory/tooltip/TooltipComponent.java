// Stand-in for Minecraft's TooltipComponent (host, not rebuilt): the image part a tooltip may carry (the mod passes none).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
