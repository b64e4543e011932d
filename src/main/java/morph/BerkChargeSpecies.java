/*
 * Resolves an entity type through the Forge entity registry to its key and asks DragonMorphPolicy
 * for a charge species from the key's two parts, returning null for a null or unregistered type or
 * when the lookup throws.
 */
package morph;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public final class BerkChargeSpecies {

    private BerkChargeSpecies() {
    }

    public static String of(EntityType<?> type) {
        if (type == null) {
            return null;
        }
        try {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (id == null) {
                return null;
            }
            return DragonMorphPolicy.chargeSpeciesOf(id.m_135827_(), id.m_135815_());
        } catch (Throwable ignored) {
            return null;
        }
    }
}
