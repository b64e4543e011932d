package morph;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Gate for the Frostmaw morph's ice breath: while a player's breath channel runs the gate is
 * open, and Mowzie's {@code IceBreathAbility.checkIceCrystal} (see MowzieIceCrystalGateMixin)
 * passes for that player without an Ice Crystal in hand, so the breath is not cut off.
 */
public final class MorphFrostAbilityGate {

    private MorphFrostAbilityGate() {}

    private static final Set<UUID> OPEN = ConcurrentHashMap.newKeySet();
    /** Ability class -> its {@code getUser()} method (empty when it has none). */
    private static final Map<Class<?>, Optional<Method>> USER_GETTER = new ConcurrentHashMap<>();

    public static void open(Player player) {
        if (player != null) OPEN.add(player.m_20148_());
    }

    public static void close(Player player) {
        if (player != null) OPEN.remove(player.m_20148_());
    }

    /** True when the ability's user is a player whose gate is open. */
    public static boolean allowsCrystalBypass(Object iceBreathAbility) {
        if (iceBreathAbility == null || OPEN.isEmpty()) return false;
        try {
            Method getter = USER_GETTER.computeIfAbsent(iceBreathAbility.getClass(),
                    MorphFrostAbilityGate::findUserGetter).orElse(null);
            if (getter == null) return false;
            Object user = getter.invoke(iceBreathAbility);
            return user instanceof Player && OPEN.contains(((Entity) user).m_20148_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Optional<Method> findUserGetter(Class<?> cls) {
        for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod("getUser");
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
