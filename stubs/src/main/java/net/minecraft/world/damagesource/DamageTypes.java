// Stand-in for Minecraft's DamageTypes (host, not rebuilt): vanilla damage type keys; each is registered with its type in the damage_type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    public static final ResourceKey<DamageType> f_268631_ = key("in_fire", "inFire"); // IN_FIRE
    public static final ResourceKey<DamageType> f_268450_ = key("lightning_bolt", "lightningBolt"); // LIGHTNING_BOLT
    public static final ResourceKey<DamageType> f_268468_ = key("on_fire", "onFire"); // ON_FIRE
    public static final ResourceKey<DamageType> f_268546_ = key("lava", "lava"); // LAVA
    public static final ResourceKey<DamageType> f_268434_ = key("hot_floor", "hotFloor"); // HOT_FLOOR
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall", "inWall"); // IN_WALL
    public static final ResourceKey<DamageType> f_268722_ = key("drown", "drown"); // DROWN
    public static final ResourceKey<DamageType> f_268441_ = key("starve", "starve"); // STARVE
    public static final ResourceKey<DamageType> f_268671_ = key("fall", "fall"); // FALL
    public static final ResourceKey<DamageType> f_268515_ = key("magic", "magic"); // MAGIC
    public static final ResourceKey<DamageType> f_268444_ = key("freeze", "freeze"); // FREEZE
    public static final ResourceKey<DamageType> f_268530_ = key("indirect_magic", "indirectMagic"); // INDIRECT_MAGIC
    public static final ResourceKey<DamageType> f_268565_ = key("explosion", "explosion"); // EXPLOSION
    public static final ResourceKey<DamageType> f_268448_ = key("player_explosion", "explosion.player"); // PLAYER_EXPLOSION

    // Host side: vanilla types the mod reaches only through DamageSources' factories.
    static final ResourceKey<DamageType> GENERIC = key("generic", "generic");
    static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack", "player");
    static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack", "mob");
    static final ResourceKey<DamageType> THROWN = key("thrown", "thrown");
    static final ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom", "sonic_boom");
    static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill", "genericKill");
    static final ResourceKey<DamageType> WITHER = key("wither", "wither");
    // Host side: the projectile types (used by the stand-in's projectiles).
    public static final ResourceKey<DamageType> ARROW = key("arrow", "arrow");
    public static final ResourceKey<DamageType> TRIDENT = key("trident", "trident");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile", "mob");
    public static final ResourceKey<DamageType> FIREBALL = key("fireball", "fireball");
    public static final ResourceKey<DamageType> WITHER_SKULL = key("wither_skull", "witherSkull");

    private static ResourceKey<DamageType> key(String name, String msgId) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        BuiltInRegistries.DAMAGE_TYPE.register(id, new DamageType(msgId));
        return ResourceKey.m_135785_(Registries.f_268580_, id);
    }
}
