// Stand-in for Minecraft's ParticleTypes (host, not rebuilt): the vanilla particle types the mod names (ids from srg-constants.tsv), each registered in the particle registry.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    public static final SimpleParticleType f_123744_ = register("minecraft:flame", new SimpleParticleType(false)); // FLAME
    public static final SimpleParticleType f_123745_ = register("minecraft:soul_fire_flame", new SimpleParticleType(false)); // SOUL_FIRE_FLAME
    public static final SimpleParticleType f_123746_ = register("minecraft:soul", new SimpleParticleType(false)); // SOUL
    public static final SimpleParticleType f_123747_ = register("minecraft:flash", new SimpleParticleType(false)); // FLASH
    public static final SimpleParticleType f_123748_ = register("minecraft:happy_villager", new SimpleParticleType(false)); // HAPPY_VILLAGER
    public static final SimpleParticleType f_123750_ = register("minecraft:heart", new SimpleParticleType(false)); // HEART
    public static final ParticleType<ItemParticleOption> f_123752_ = register("minecraft:item", new ParticleType<>(false)); // ITEM
    public static final SimpleParticleType f_123753_ = register("minecraft:item_slime", new SimpleParticleType(false)); // ITEM_SLIME
    public static final SimpleParticleType f_123754_ = register("minecraft:item_snowball", new SimpleParticleType(false)); // ITEM_SNOWBALL
    public static final SimpleParticleType f_123755_ = register("minecraft:large_smoke", new SimpleParticleType(false)); // LARGE_SMOKE
    public static final SimpleParticleType f_123759_ = register("minecraft:poof", new SimpleParticleType(false)); // POOF
    public static final SimpleParticleType f_123760_ = register("minecraft:portal", new SimpleParticleType(false)); // PORTAL
    public static final SimpleParticleType f_123762_ = register("minecraft:smoke", new SimpleParticleType(false)); // SMOKE
    public static final SimpleParticleType f_123765_ = register("minecraft:squid_ink", new SimpleParticleType(false)); // SQUID_INK
    public static final SimpleParticleType f_123771_ = register("minecraft:witch", new SimpleParticleType(false)); // WITCH
    public static final SimpleParticleType f_123772_ = register("minecraft:bubble_pop", new SimpleParticleType(false)); // BUBBLE_POP
    public static final SimpleParticleType f_123784_ = register("minecraft:crimson_spore", new SimpleParticleType(false)); // CRIMSON_SPORE
    public static final SimpleParticleType f_123789_ = register("minecraft:reverse_portal", new SimpleParticleType(false)); // REVERSE_PORTAL
    public static final SimpleParticleType f_123790_ = register("minecraft:white_ash", new SimpleParticleType(false)); // WHITE_ASH
    public static final ParticleType<BlockParticleOption> f_123794_ = register("minecraft:block", new ParticleType<>(false)); // BLOCK
    public static final SimpleParticleType f_123795_ = register("minecraft:bubble", new SimpleParticleType(false)); // BUBBLE
    public static final SimpleParticleType f_123796_ = register("minecraft:cloud", new SimpleParticleType(false)); // CLOUD
    public static final SimpleParticleType f_123797_ = register("minecraft:crit", new SimpleParticleType(false)); // CRIT
    public static final SimpleParticleType f_123799_ = register("minecraft:dragon_breath", new SimpleParticleType(false)); // DRAGON_BREATH
    public static final SimpleParticleType f_123809_ = register("minecraft:enchant", new SimpleParticleType(false)); // ENCHANT
    public static final SimpleParticleType f_123810_ = register("minecraft:end_rod", new SimpleParticleType(false)); // END_ROD
    public static final SimpleParticleType f_123813_ = register("minecraft:explosion", new SimpleParticleType(false)); // EXPLOSION
    public static final SimpleParticleType f_175821_ = register("minecraft:snowflake", new SimpleParticleType(false)); // SNOWFLAKE
    public static final SimpleParticleType f_175827_ = register("minecraft:glow", new SimpleParticleType(false)); // GLOW
    public static final SimpleParticleType f_175830_ = register("minecraft:electric_spark", new SimpleParticleType(false)); // ELECTRIC_SPARK
    public static final SimpleParticleType f_175833_ = register("minecraft:spore_blossom_air", new SimpleParticleType(false)); // SPORE_BLOSSOM_AIR
    public static final SimpleParticleType f_235898_ = register("minecraft:sculk_soul", new SimpleParticleType(false)); // SCULK_SOUL
    public static final SimpleParticleType f_235900_ = register("minecraft:sculk_charge_pop", new SimpleParticleType(false)); // SCULK_CHARGE_POP
    public static final SimpleParticleType f_235902_ = register("minecraft:sonic_boom", new SimpleParticleType(false)); // SONIC_BOOM

    private static <T extends ParticleType<?>> T register(String id, T type) {
        return BuiltInRegistries.PARTICLE_TYPE.register(new ResourceLocation(id), type);
    }
}
