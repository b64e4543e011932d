// Stand-in for Minecraft's DamageType (host, not rebuilt): a damage type with its message id.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
