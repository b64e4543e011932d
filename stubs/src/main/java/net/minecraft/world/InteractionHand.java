// Stand-in for Minecraft's InteractionHand (host, not rebuilt): the main and off hand.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
