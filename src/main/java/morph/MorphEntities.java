package morph;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's own entity types: the invisible dragon hitbox part.
 */
public final class MorphEntities {
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MorphosofThePKGMod.MOD_ID);

    public static final RegistryObject<EntityType<MorphPartEntity>> MORPH_PART = ENTITY_TYPES.register("morph_part",
            () -> EntityType.Builder.<MorphPartEntity>m_20704_(MorphPartEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20712_(MorphosofThePKGMod.MOD_ID + ":morph_part"));

    private MorphEntities() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
    }

    /** True once the part type is registered. */
    public static boolean available() {
        return MORPH_PART.isPresent();
    }
}
