// Stand-in for Minecraft's DamageTypes (host, not rebuilt): vanilla damage type keys; each is registered with its type in the damage_type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    public static final ResourceKey<DamageType> f_268631_ = key("in_fire", "inFire", 0.1f); // IN_FIRE
    public static final ResourceKey<DamageType> f_268450_ = key("lightning_bolt", "lightningBolt", 0.1f); // LIGHTNING_BOLT
    public static final ResourceKey<DamageType> f_268468_ = key("on_fire", "onFire", 0.0f); // ON_FIRE
    public static final ResourceKey<DamageType> f_268546_ = key("lava", "lava", 0.1f); // LAVA
    public static final ResourceKey<DamageType> f_268434_ = key("hot_floor", "hotFloor", 0.1f); // HOT_FLOOR
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall", "inWall", 0.0f); // IN_WALL
    public static final ResourceKey<DamageType> f_268722_ = key("drown", "drown", 0.0f); // DROWN
    public static final ResourceKey<DamageType> f_268441_ = key("starve", "starve", 0.0f); // STARVE
    public static final ResourceKey<DamageType> f_268671_ = key("fall", "fall", 0.0f); // FALL
    public static final ResourceKey<DamageType> f_268515_ = key("magic", "magic", 0.0f); // MAGIC
    public static final ResourceKey<DamageType> f_268444_ = key("freeze", "freeze", 0.0f); // FREEZE
    public static final ResourceKey<DamageType> f_268530_ = key("indirect_magic", "indirectMagic", 0.0f); // INDIRECT_MAGIC
    public static final ResourceKey<DamageType> f_268565_ = key("explosion", "explosion", 0.1f); // EXPLOSION
    public static final ResourceKey<DamageType> f_268448_ = key("player_explosion", "explosion.player", 0.1f); // PLAYER_EXPLOSION

    // Host side: vanilla types the mod reaches only through DamageSources' factories.
    static final ResourceKey<DamageType> GENERIC = key("generic", "generic", 0.0f);
    static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack", "player", 0.1f);
    static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack", "mob", 0.1f);
    static final ResourceKey<DamageType> THROWN = key("thrown", "thrown", 0.1f);
    static final ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom", "sonic_boom", 0.0f);
    static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill", "genericKill", 0.0f);
    static final ResourceKey<DamageType> WITHER = key("wither", "wither", 0.0f);
    // Host side: the projectile types (used by the stand-in's projectiles).
    public static final ResourceKey<DamageType> ARROW = key("arrow", "arrow", 0.1f);
    public static final ResourceKey<DamageType> TRIDENT = key("trident", "trident", 0.1f);
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile", "mob", 0.1f);
    public static final ResourceKey<DamageType> FIREBALL = key("fireball", "fireball", 0.1f);
    public static final ResourceKey<DamageType> WITHER_SKULL = key("wither_skull", "witherSkull", 0.1f);

    private static ResourceKey<DamageType> key(String name, String msgId, float exhaustion) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        BuiltInRegistries.DAMAGE_TYPE.register(id, new DamageType(msgId, exhaustion));
        return ResourceKey.m_135785_(Registries.f_268580_, id);
    }
}
