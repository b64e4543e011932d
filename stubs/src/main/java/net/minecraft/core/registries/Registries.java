// Stand-in for Minecraft's Registries (host, not rebuilt): the registry keys the mod names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class Registries {
    public static final ResourceKey<Registry<DamageType>> f_268580_ = // DAMAGE_TYPE
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "damage_type"));
}
