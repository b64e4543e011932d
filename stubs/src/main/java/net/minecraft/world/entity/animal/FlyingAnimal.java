// Stand-in for Minecraft's FlyingAnimal (host, not rebuilt): marks animals that fly.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
}
