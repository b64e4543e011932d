// Stand-in for Forge's ForgeMod (host, not rebuilt): Forge's two player attributes, registered in the attribute registry when this class loads.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    // Neutral bases: a swim speed factor of 1 (unchanged) and no extra step height; modifiers change them.
    public static final RegistryObject<Attribute> SWIM_SPEED = attribute("swim_speed", 1.0, 0.0, 1024.0);
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = attribute("step_height_addition", 0.0, -512.0, 512.0);

    private static RegistryObject<Attribute> attribute(String name, double base, double min, double max) {
        ResourceLocation id = new ResourceLocation("forge", name);
        ForgeRegistries.ATTRIBUTES.register(id, new RangedAttribute("forge." + name, base, min, max));
        return RegistryObject.create(id, ForgeRegistries.ATTRIBUTES);
    }
}
