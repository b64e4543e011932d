/*
 * Decides whether an entity type can grab and carry others, and which carry style and grip it
 * uses. canGrab checks its cache, then fixed ids, then a configured list of extra ids, and last
 * looks by reflection for any of several field names up the entity class's superclass chain. style
 * maps ids to a Style, and grip prefers a per-id config entry, read once into a map, before
 * falling back on the style. All results live in static concurrent maps shared by every caller;
 * clearCache empties the grab and field caches but not the grip map.
 */
package morph;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class CarryCarriers {

    public enum Style {
        DRAGON, EAGLE, CLAW
    }

    /**
     * Finding any one of these names anywhere in the class hierarchy is enough to mark a type as
     * able to grab.
     */
    private static final String[] GRAB_FIELD_NAMES = new String[]{
            "ANIMATION_GRAB",
            "ANIMATION_GRAB_",
            "ANIMATION_SHAKE_PREY",
            "ANIMATION_SHAKE_PREY_",
            "ANIMATION_SHAKEPREY",
            "capturedProgress",
    };

    /**
     * Holds only definite answers, so types whose class could not yet be resolved are asked again
     * later.
     */
    private static final Map<EntityType<?>, Boolean> CAN_GRAB_CACHE = new ConcurrentHashMap<>();

    /**
     * Keys have the form "className#fieldName"; computeIfAbsent stores nothing when the lambda
     * returns null, so misses are searched again on each call.
     */
    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();

    private CarryCarriers() {
    }

    public static boolean canGrab(EntityType<?> type) {
        if (type == null) return false;
        Boolean cached = CAN_GRAB_CACHE.get(type);
        if (cached != null) return cached;
        Boolean res = computeCanGrab(type);
        // an undetermined (null) result is not cached, so it is retried next time
        if (res != null) CAN_GRAB_CACHE.put(type, res);
        return res != null && res;
    }

    /**
     * Returns true, false, or null when the entity class cannot be resolved; for example
     * iceandfire:ice_dragon returns true before the config or reflection is consulted.
     */
    private static Boolean computeCanGrab(EntityType<?> t) {
        ResourceLocation key = EntityType.m_20613_(t);
        if (key == null) return false;
        String ns = key.m_135827_();
        String path = key.m_135815_();

        if ("iceandfire".equals(ns)) {
            if ("fire_dragon".equals(path) || "ice_dragon".equals(path) || "lightning_dragon".equals(path)) {
                return true;
            }
        }
        if ("alexsmobs".equals(ns) && "bald_eagle".equals(path)) {
            return true;
        }

        // Any failure reading the config, such as it not being loaded, is swallowed and the check
        // falls through to reflection.
        try {
            if (((List) Config.EXTRA_GRAB_MOBS.get()).contains(key.toString())) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        Class<?> cls = EntityClassResolver.classOfAny(t);
        if (cls == null) return null;
        return hasGrabSignature(cls);
    }

    private static boolean hasGrabSignature(Class<?> cls) {
        try {
            if (cls == null) return false;
            for (String name : GRAB_FIELD_NAMES) {
                // Walks from the class up to, but not including, Object, returning the first
                // declared field with this name.
                Field f = FIELD_CACHE.computeIfAbsent(cls.getName() + "#" + name, k -> {
                    Class<?> c = cls;
                    while (c != null && c != Object.class) {
                        try {
                            Field cand = c.getDeclaredField(name);
                            cand.setAccessible(true);
                            return cand;
                        } catch (NoSuchFieldException ignored) {
                            c = c.getSuperclass();
                        }
                    }
                    return null;
                });
                if (f != null) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Any iceandfire id maps to DRAGON, even ones canGrab rejects, and this method never consults
     * canGrab.
     */
    public static Style style(EntityType<?> type) {
        if (type == null) return Style.CLAW;
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null) return Style.CLAW;
        if ("alexsmobs".equals(key.m_135827_()) && "bald_eagle".equals(key.m_135815_())) {
            return Style.EAGLE;
        }
        if ("iceandfire".equals(key.m_135827_())) {
            return Style.DRAGON;
        }
        return Style.CLAW;
    }

    public enum Grip {MOUTH, TALON, CLAW, HAND}

    private static final Map<String, Grip> GRIP_BY_ID = new ConcurrentHashMap<>();
    private static volatile boolean gripListRead = false;

    public static Grip grip(EntityType<?> type) {
        if (type == null) return Grip.CLAW;
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null) return Grip.CLAW;
        readGripList();
        Grip fromConfig = GRIP_BY_ID.get(key.toString());
        if (fromConfig != null) return fromConfig;

        return switch (style(type)) {
            case DRAGON -> Grip.MOUTH;
            case EAGLE -> Grip.TALON;
            case CLAW -> Grip.CLAW;
        };
    }

    // config entries have the form "entity_id=GRIP"; unknown grip names are skipped
    private static void readGripList() {
        // The flag is set before reading, so a read that throws is not retried, and clearCache
        // does not reset it.
        if (gripListRead) return;
        gripListRead = true;
        try {
            for (String line : (List<String>) (List) Config.CARRY_GRIP.get()) {
                if (line == null) continue;
                int eq = line.indexOf('=');
                // Skips lines with no '=', a leading '=' or a trailing '=', such as "a:b=".
                if (eq <= 0 || eq == line.length() - 1) continue;
                String id = line.substring(0, eq).trim();
                // Upper-casing with Locale.ROOT lets "talon" and "Talon" match the same case.
                String style = line.substring(eq + 1).trim().toUpperCase(Locale.ROOT);
                Grip g = switch (style) {
                    case "MOUTH", "AGIZ", "A\u011eIZ" -> Grip.MOUTH;
                    case "TALON", "PENCE_ALTI", "PEN\u00c7E_ALTI" -> Grip.TALON;
                    case "CLAW", "PENCE", "PEN\u00c7E" -> Grip.CLAW;
                    case "HAND", "EL" -> Grip.HAND;
                    default -> null;
                };
                // A later line for the same id overwrites an earlier one.
                if (g != null) GRIP_BY_ID.put(id, g);
            }
        } catch (Throwable ignored) {
        }
    }

    public static String gripDebug(EntityType<?> type) {
        Grip g = grip(type);
        // Gives the lower-case grip name, for example "talon".
        return g.name().toLowerCase(Locale.ROOT);
    }

    public static void clearCache() {
        CAN_GRAB_CACHE.clear();
        FIELD_CACHE.clear();
    }
}
