// Stand-in for Minecraft's MobEffects (host, not rebuilt): the vanilla effects the mod names (ids, numeric ids and categories from srg-constants.tsv), each registered in the effect registry.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffects {
    public static final MobEffect f_19591_ = register(28, "minecraft:slow_falling", MobEffectCategory.BENEFICIAL); // SLOW_FALLING
    public static final MobEffect f_19596_ = register(1, "minecraft:speed", MobEffectCategory.BENEFICIAL); // MOVEMENT_SPEED
    public static final MobEffect f_19597_ = register(2, "minecraft:slowness", MobEffectCategory.HARMFUL); // MOVEMENT_SLOWDOWN
    public static final MobEffect f_19599_ = register(4, "minecraft:mining_fatigue", MobEffectCategory.HARMFUL); // DIG_SLOWDOWN
    public static final MobEffect f_19603_ = register(8, "minecraft:jump_boost", MobEffectCategory.BENEFICIAL); // JUMP
    public static final MobEffect f_19604_ = register(9, "minecraft:nausea", MobEffectCategory.HARMFUL); // CONFUSION
    public static final MobEffect f_19605_ = register(10, "minecraft:regeneration", MobEffectCategory.BENEFICIAL); // REGENERATION
    public static final MobEffect f_19606_ = register(11, "minecraft:resistance", MobEffectCategory.BENEFICIAL); // DAMAGE_RESISTANCE
    public static final MobEffect f_19607_ = register(12, "minecraft:fire_resistance", MobEffectCategory.BENEFICIAL); // FIRE_RESISTANCE
    public static final MobEffect f_19608_ = register(13, "minecraft:water_breathing", MobEffectCategory.BENEFICIAL); // WATER_BREATHING
    public static final MobEffect f_19609_ = register(14, "minecraft:invisibility", MobEffectCategory.BENEFICIAL); // INVISIBILITY
    public static final MobEffect f_19610_ = register(15, "minecraft:blindness", MobEffectCategory.HARMFUL); // BLINDNESS
    public static final MobEffect f_19611_ = register(16, "minecraft:night_vision", MobEffectCategory.BENEFICIAL); // NIGHT_VISION
    public static final MobEffect f_19612_ = register(17, "minecraft:hunger", MobEffectCategory.HARMFUL); // HUNGER
    public static final MobEffect f_19613_ = register(18, "minecraft:weakness", MobEffectCategory.HARMFUL); // WEAKNESS
    public static final MobEffect f_19614_ = register(19, "minecraft:poison", MobEffectCategory.HARMFUL); // POISON
    public static final MobEffect f_19615_ = register(20, "minecraft:wither", MobEffectCategory.HARMFUL); // WITHER
    public static final MobEffect f_19617_ = register(22, "minecraft:absorption", MobEffectCategory.BENEFICIAL); // ABSORPTION
    public static final MobEffect f_19619_ = register(24, "minecraft:glowing", MobEffectCategory.NEUTRAL); // GLOWING
    public static final MobEffect f_19620_ = register(25, "minecraft:levitation", MobEffectCategory.HARMFUL); // LEVITATION
    public static final MobEffect f_216964_ = register(33, "minecraft:darkness", MobEffectCategory.HARMFUL); // DARKNESS

    private static MobEffect register(int numericId, String id, MobEffectCategory category) {
        return BuiltInRegistries.MOB_EFFECT.register(new ResourceLocation(id), new MobEffect(category).withNumericId(numericId));
    }

    static MobEffect byNumericId(int id) { return MobEffect.registered(id); }
}
