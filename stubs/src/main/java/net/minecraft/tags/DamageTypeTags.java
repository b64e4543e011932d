// Stand-in for Minecraft's DamageTypeTags (host, not rebuilt): the damage type tags the mod names, with their vanilla members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> f_268415_ = tag("is_explosion") // IS_EXPLOSION
            .add("minecraft:explosion", "minecraft:player_explosion", "minecraft:fireworks", "minecraft:bad_respawn_point");
    public static final TagKey<DamageType> f_268524_ = tag("is_projectile") // IS_PROJECTILE
            .add("minecraft:arrow", "minecraft:trident", "minecraft:mob_projectile", "minecraft:unattributed_fireball",
                    "minecraft:fireball", "minecraft:wither_skull", "minecraft:thrown");
    public static final TagKey<DamageType> f_268738_ = tag("bypasses_invulnerability") // BYPASSES_INVULNERABILITY
            .add("minecraft:out_of_world", "minecraft:generic_kill");
    public static final TagKey<DamageType> f_268745_ = tag("is_fire") // IS_FIRE
            .add("minecraft:in_fire", "minecraft:on_fire", "minecraft:lava", "minecraft:hot_floor",
                    "minecraft:unattributed_fireball", "minecraft:fireball");

    private static TagKey<DamageType> tag(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
