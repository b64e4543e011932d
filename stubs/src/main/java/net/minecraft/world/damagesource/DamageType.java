// Stand-in for Minecraft's DamageType (host, not rebuilt): a damage type with its message id and exhaustion.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
