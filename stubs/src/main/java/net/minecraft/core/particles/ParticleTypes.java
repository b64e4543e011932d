// Stand-in for Minecraft's ParticleTypes (host, not rebuilt): the vanilla particle types the mod names (ids from srg-constants.tsv), each registered in the particle registry.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    public static final SimpleParticleType f_123744_ = register("minecraft:flame", new SimpleParticleType()); // FLAME
    public static final SimpleParticleType f_123745_ = register("minecraft:soul_fire_flame", new SimpleParticleType()); // SOUL_FIRE_FLAME
    public static final SimpleParticleType f_123746_ = register("minecraft:soul", new SimpleParticleType()); // SOUL
    public static final SimpleParticleType f_123747_ = register("minecraft:flash", new SimpleParticleType()); // FLASH
    public static final SimpleParticleType f_123748_ = register("minecraft:happy_villager", new SimpleParticleType()); // HAPPY_VILLAGER
    public static final SimpleParticleType f_123750_ = register("minecraft:heart", new SimpleParticleType()); // HEART
    public static final ParticleType<ItemParticleOption> f_123752_ = register("minecraft:item", new ParticleType<>()); // ITEM
    public static final SimpleParticleType f_123753_ = register("minecraft:item_slime", new SimpleParticleType()); // ITEM_SLIME
    public static final SimpleParticleType f_123754_ = register("minecraft:item_snowball", new SimpleParticleType()); // ITEM_SNOWBALL
    public static final SimpleParticleType f_123755_ = register("minecraft:large_smoke", new SimpleParticleType()); // LARGE_SMOKE
    public static final SimpleParticleType f_123759_ = register("minecraft:poof", new SimpleParticleType()); // POOF
    public static final SimpleParticleType f_123760_ = register("minecraft:portal", new SimpleParticleType()); // PORTAL
    public static final SimpleParticleType f_123762_ = register("minecraft:smoke", new SimpleParticleType()); // SMOKE
    public static final SimpleParticleType f_123765_ = register("minecraft:squid_ink", new SimpleParticleType()); // SQUID_INK
    public static final SimpleParticleType f_123771_ = register("minecraft:witch", new SimpleParticleType()); // WITCH
    public static final SimpleParticleType f_123772_ = register("minecraft:bubble_pop", new SimpleParticleType()); // BUBBLE_POP
    public static final SimpleParticleType f_123784_ = register("minecraft:crimson_spore", new SimpleParticleType()); // CRIMSON_SPORE
    public static final SimpleParticleType f_123789_ = register("minecraft:reverse_portal", new SimpleParticleType()); // REVERSE_PORTAL
    public static final SimpleParticleType f_123790_ = register("minecraft:white_ash", new SimpleParticleType()); // WHITE_ASH
    public static final ParticleType<BlockParticleOption> f_123794_ = register("minecraft:block", new ParticleType<>()); // BLOCK
    public static final SimpleParticleType f_123795_ = register("minecraft:bubble", new SimpleParticleType()); // BUBBLE
    public static final SimpleParticleType f_123796_ = register("minecraft:cloud", new SimpleParticleType()); // CLOUD
    public static final SimpleParticleType f_123797_ = register("minecraft:crit", new SimpleParticleType()); // CRIT
    public static final SimpleParticleType f_123799_ = register("minecraft:dragon_breath", new SimpleParticleType()); // DRAGON_BREATH
    public static final SimpleParticleType f_123809_ = register("minecraft:enchant", new SimpleParticleType()); // ENCHANT
    public static final SimpleParticleType f_123810_ = register("minecraft:end_rod", new SimpleParticleType()); // END_ROD
    public static final SimpleParticleType f_123813_ = register("minecraft:explosion", new SimpleParticleType()); // EXPLOSION
    public static final SimpleParticleType f_175821_ = register("minecraft:snowflake", new SimpleParticleType()); // SNOWFLAKE
    public static final SimpleParticleType f_175827_ = register("minecraft:glow", new SimpleParticleType()); // GLOW
    public static final SimpleParticleType f_175830_ = register("minecraft:electric_spark", new SimpleParticleType()); // ELECTRIC_SPARK
    public static final SimpleParticleType f_175833_ = register("minecraft:spore_blossom_air", new SimpleParticleType()); // SPORE_BLOSSOM_AIR
    public static final SimpleParticleType f_235898_ = register("minecraft:sculk_soul", new SimpleParticleType()); // SCULK_SOUL
    public static final SimpleParticleType f_235900_ = register("minecraft:sculk_charge_pop", new SimpleParticleType()); // SCULK_CHARGE_POP
    public static final SimpleParticleType f_235902_ = register("minecraft:sonic_boom", new SimpleParticleType()); // SONIC_BOOM

    private static <T extends ParticleType<?>> T register(String id, T type) {
        return BuiltInRegistries.PARTICLE_TYPE.register(new ResourceLocation(id), type);
    }
}
