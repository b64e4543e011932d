package morph;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Alex's Mobs bits of the morph's fake entity, by reflection (no compile-time dependency).
 * Only reached when an Alex's Mobs creature is the morph.
 */
public final class AlexsMobsSupport {

    private AlexsMobsSupport() {}

    /** Last headless state per player, for the hysteresis of {@link MorphHeadlessState}. */
    private static final Map<UUID, Boolean> HEADLESS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> SET_HEADLESS = new ConcurrentHashMap<>();

    /**
     * Mirrors the player's health onto a headless-capable fake (the cockroach): the head falls
     * off at low health and grows back near full health.
     */
    public static void syncHeadless(Player player, LivingEntity fake) {
        if (player == null || fake == null) return;
        ResourceLocation id = EntityType.m_20613_(fake.m_6095_());
        UUID uuid = player.m_20148_();
        if (id == null || !MorphHeadlessState.appliesTo(id.toString())) {
            HEADLESS.remove(uuid);
            return;
        }
        boolean was = HEADLESS.getOrDefault(uuid, false);
        boolean now = MorphHeadlessState.isHeadless(was, player.m_21223_(), player.m_21233_());
        HEADLESS.put(uuid, now);
        Method setter = SET_HEADLESS.computeIfAbsent(fake.getClass(), AlexsMobsSupport::findSetter).orElse(null);
        if (setter == null) return;
        try {
            setter.invoke(fake, now);
        } catch (Throwable ignored) {
        }
    }

    private static Optional<Method> findSetter(Class<?> cls) {
        for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod("setHeadless", boolean.class);
                m.setAccessible(true);
                return Optional.of(m);
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
