/*
 * Maps trait type strings to suppliers so traits can be built by id or restored from NBT. register
 * overwrites an earlier supplier with a warning. create calls the supplier or returns null with an
 * error log. deserialize reads the "type" string, creates the trait and lets it read the rest of
 * the tag.
 */
package morph.trait;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;

public class MorphTraitRegistry {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, Supplier<MorphTrait>> TRAITS = new ConcurrentHashMap<>();

    public static void register(String type, Supplier<MorphTrait> constructor) {
        if (TRAITS.containsKey(type)) LOGGER.warn("Trait type '{}' already registered! Overriding...", type);
        TRAITS.put(type, constructor);
        LOGGER.debug("Registered trait: {}", type);
    }

    public static MorphTrait create(String type) {
        Supplier<MorphTrait> constructor = TRAITS.get(type);
        // Unknown types give null, so callers such as deriveDataTraits must check before use.
        if (constructor == null) {
            LOGGER.error("Unknown trait type: {}", type);
            return null;
        }
        return constructor.get();
    }

    public static MorphTrait deserialize(CompoundTag tag) {
        // A tag without "type" is rejected before any lookup.
        if (!tag.m_128441_("type")) {
            LOGGER.error("Trait NBT missing 'type' field!");
            return null;
        }

        String type = tag.m_128461_("type");
        MorphTrait trait = create(type);

        // Deserialization of the trait's own data is skipped when the type is unknown, and the
        // null is returned.
        if (trait != null) trait.deserialize(tag);

        return trait;
    }

    public static Map<String, Supplier<MorphTrait>> getAll() {
        // Returns a copy, so changes to the result do not reach the registry.
        return new ConcurrentHashMap<>(TRAITS);
    }

    public static boolean isRegistered(String type) {
        return TRAITS.containsKey(type);
    }
}
