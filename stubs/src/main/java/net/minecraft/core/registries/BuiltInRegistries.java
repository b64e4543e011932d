// Stand-in for Minecraft's BuiltInRegistries (host, not rebuilt): the registries as id <-> value maps, each filled by its constants' class on first use; ForgeRegistries reads the same maps.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    private static final Map<ResourceLocation, MappedRegistry<?>> BY_KEY = new LinkedHashMap<>();

    public static final MappedRegistry<CatVariant> f_256754_ = // CAT_VARIANT
            make("cat_variant", null, "net.minecraft.world.entity.animal.CatVariant");
    public static final MappedRegistry<VillagerType> f_256934_ = // VILLAGER_TYPE
            make("villager_type", "minecraft:plains", "net.minecraft.world.entity.npc.VillagerType");

    // Host side: registries the mod reaches through ForgeRegistries (same maps) or a Level's RegistryAccess.
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = make("entity_type", null, "net.minecraft.world.entity.EntityType");
    public static final MappedRegistry<Item> ITEM = make("item", null, "net.minecraft.world.item.Items");
    public static final MappedRegistry<Block> BLOCK = make("block", null, "net.minecraft.world.level.block.Blocks");
    public static final MappedRegistry<MobEffect> MOB_EFFECT = make("mob_effect", null, "net.minecraft.world.effect.MobEffects");
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = make("sound_event", null, "net.minecraft.sounds.SoundEvents");
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPE = make("particle_type", null, "net.minecraft.core.particles.ParticleTypes");
    public static final MappedRegistry<Attribute> ATTRIBUTE = make("attribute", null,
            "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraftforge.common.ForgeMod");
    public static final MappedRegistry<VillagerProfession> VILLAGER_PROFESSION = make("villager_profession", null,
            "net.minecraft.world.entity.npc.VillagerProfession");
    public static final MappedRegistry<DamageType> DAMAGE_TYPE = make("damage_type", null, "net.minecraft.world.damagesource.DamageTypes");

    private static <T> MappedRegistry<T> make(String name, String defaultId, String... bootstrap) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        MappedRegistry<T> r = new MappedRegistry<>(ResourceKey.m_135788_(id),
                defaultId == null ? null : new ResourceLocation(defaultId), bootstrap);
        BY_KEY.put(id, r);
        return r;
    }

    /** Host side: the registry whose key is this id (e.g. minecraft:damage_type), or null. */
    public static Registry<?> byKey(ResourceLocation registryId) {
        return BY_KEY.get(registryId);
    }
}
