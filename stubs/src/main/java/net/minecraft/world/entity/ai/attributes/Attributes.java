// Stand-in for Minecraft's Attributes (host, not rebuilt): the vanilla generic attributes with the ids, defaults and ranges of srg-constants.tsv, registered in BuiltInRegistries.ATTRIBUTE.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Attributes {
    public static final Attribute f_22276_ = register("generic.max_health", 20.0, 1.0, 1024.0); // MAX_HEALTH
    public static final Attribute f_22277_ = register("generic.follow_range", 32.0, 0.0, 2048.0); // FOLLOW_RANGE
    public static final Attribute f_22278_ = register("generic.knockback_resistance", 0.0, 0.0, 1.0); // KNOCKBACK_RESISTANCE
    public static final Attribute f_22279_ = register("generic.movement_speed", 0.7F, 0.0, 1024.0); // MOVEMENT_SPEED
    public static final Attribute f_22280_ = register("generic.flying_speed", 0.4F, 0.0, 1024.0); // FLYING_SPEED
    public static final Attribute f_22281_ = register("generic.attack_damage", 2.0, 0.0, 2048.0); // ATTACK_DAMAGE
    public static final Attribute f_22282_ = register("generic.attack_knockback", 0.0, 0.0, 5.0); // ATTACK_KNOCKBACK
    public static final Attribute f_22283_ = register("generic.attack_speed", 4.0, 0.0, 1024.0); // ATTACK_SPEED
    public static final Attribute f_22284_ = register("generic.armor", 0.0, 0.0, 30.0); // ARMOR
    public static final Attribute f_22285_ = register("generic.armor_toughness", 0.0, 0.0, 20.0); // ARMOR_TOUGHNESS

    private static Attribute register(String path, double def, double min, double max) {
        Attribute attribute = new RangedAttribute("attribute.name." + path, def, min, max).m_22084_(true);
        return BuiltInRegistries.ATTRIBUTE.register(ResourceLocation.m_135820_("minecraft:" + path), attribute);
    }
}
