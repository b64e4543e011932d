/*
 * Resolves living entities from the batman_mod namespace to morph behaviour and drives their
 * classes only through reflection. pose reads a fake entity's registry path, asks
 * BatmanMorphPolicy for an attack or ability clip and plays it through a setAnimation method.
 * serverAbility asks BatmanMorphPolicy for a projectile class name, loads that class by name and
 * calls one of its static shoot overloads, aiming at the entity chosen by aimedTarget when the
 * two-entity overload exists. Methods and fields found by reflection are cached per class in
 * concurrent maps that every caller shares, and each kind of failure is logged at most once.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class BatmanMorphBridge {
    private static final Logger LOGGER = LogUtils.getLogger();

    private BatmanMorphBridge() {
    }

    /**
     * Reflection caches keyed by runtime class. When a lookup lambda returns null,
     * ConcurrentHashMap.computeIfAbsent stores nothing, so a class without the member is searched
     * again on every call rather than being remembered as absent.
     */
    private static final Map<Class<?>, Method> SET_ANIM = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Field> ANIM_PROC = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> SHOOT_TARGET = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> SHOOT_AIM = new ConcurrentHashMap<>();
    /**
     * Keys of the form class name, "#", category that have already produced a warning; entries are
     * never removed.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * Any failure while reading the entity's type key is treated as "not batman", so callers never
     * see an exception from here.
     */
    public static boolean isBatmanEntity(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        try {
            ResourceLocation key = EntityType.m_20613_(entity.m_6095_());
            return key != null && BatmanMorphPolicy.isBatman(key.m_135827_());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns the normalized registry path, or an empty string when the entity is outside the
     * namespace or the lookup throws. The empty string is the only "no match" signal pose checks.
     */
    private static String batmanPath(LivingEntity entity) {
        try {
            ResourceLocation key = EntityType.m_20613_(entity.m_6095_());
            if (key == null || !BatmanMorphPolicy.isBatman(key.m_135827_())) {
                return "";
            }
            return BatmanMorphPolicy.pathOf(key.m_135815_());
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Category 0 selects the attack clip and 1 selects the ability clip; any other value, or a
     * path with no clip in that table, returns false without touching the entity. For example, a
     * league_assassin with category 1 plays "shuriken".
     */
    public static boolean pose(LivingEntity fake, int category) {
        if (fake == null) {
            return false;
        }
        String path = batmanPath(fake);
        if (path.isEmpty()) {
            return false;
        }
        String clip;
        if (category == 0) {
            clip = BatmanMorphPolicy.attackClip(path);
        } else if (category == 1) {
            clip = BatmanMorphPolicy.abilityClip(path);
        } else {
            clip = null;
        }
        if (clip == null) {
            return false;
        }
        return playClip(fake, clip);
    }

    /**
     * Looks up a public setAnimation(String) on the entity's class, calls it, and then also writes
     * the clip into an animationprocedure field if one exists anywhere in the class chain. A
     * missing field does not fail the call; a missing method does.
     */
    private static boolean playClip(LivingEntity fake, String clip) {
        try {
            Method m = SET_ANIM.computeIfAbsent(fake.getClass(), c -> {
                try {
                    Method x = c.getMethod("setAnimation", String.class);
                    x.setAccessible(true);
                    return x;
                } catch (Throwable t) {
                    return null;
                }
            });
            if (m == null) {
                return false;
            }
            m.invoke(fake, clip);
            // getDeclaredField only sees a class's own fields, so field() walks up through the
            // superclasses.
            Field f = ANIM_PROC.computeIfAbsent(fake.getClass(), c -> field(c, "animationprocedure"));
            if (f != null) {
                f.set(fake, clip);
            }
            return true;
        } catch (Throwable t) {
            logOnce(fake.getClass(), "poz", "setAnimation hatasi: " + t);
            return false;
        }
    }

    /**
     * Searches from owner up to, but not including, Object, and returns the first declared field
     * with this name, made accessible. Returns null if no class in the chain declares it.
     */
    private static Field field(Class<?> owner, String name) {
        Class<?> c = owner;
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable e) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns true only when a shoot method was found and invoked without throwing. The player,
     * the level and its random source are passed directly as arguments; the method fires nothing
     * itself.
     */
    public static boolean serverAbility(Player player, String registryPath) {
        if (player == null) {
            return false;
        }
        // Returns false whenever this flag of the player's level is set, so projectiles are
        // created only when it is clear.
        if (player.m_9236_().f_46443_) {
            return false;
        }
        String clsName = BatmanMorphPolicy.projectileClass(registryPath);
        if (clsName == null) {
            return false;
        }
        try {
            // Class.forName throws if the class is absent; the catch below turns that into a
            // logged false.
            Class<?> proj = Class.forName(clsName);
            LivingEntity target = aimedTarget(player);
            // The targeted overload shoot(LivingEntity, LivingEntity) is preferred. If there is no
            // target, or the class lacks that overload, the call falls through to the aimed
            // overload.
            if (target != null) {
                Method shoot = SHOOT_TARGET.computeIfAbsent(proj,
                        c -> method(c, "shoot", LivingEntity.class, LivingEntity.class));
                if (shoot != null) {
                    shoot.invoke(null, player, target);
                    return true;
                }
            }
            Method aim = SHOOT_AIM.computeIfAbsent(proj,
                    c -> method(c, "shoot", Level.class, LivingEntity.class, RandomSource.class));
            if (aim == null) {
                return false;
            }
            // Both overloads are invoked with a null receiver, so they must be static.
            aim.invoke(null, player.m_9236_(), player, player.m_217043_());
            return true;
        } catch (Throwable t) {
            logOnce(null, "mermi", "mermi hatasi: " + t);
            return false;
        }
    }

    /**
     * Uses getMethod, so only public methods, including inherited ones, are found. Returns null
     * instead of throwing when the lookup fails.
     */
    private static Method method(Class<?> owner, String name, Class<?>... params) {
        try {
            Method m = owner.getMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    // Picks the living non-player within 24 blocks that is closest to the look direction, favouring nearer ones.
    private static LivingEntity aimedTarget(Player player) {
        try {
            Level level = player.m_9236_();
            Vec3 look = player.m_20154_();
            LivingEntity best = null;
            double bestScore = -1.0;
            // Candidates come from the player's bounding box grown by 24 in every direction,
            // excluding the player itself, other players and entities that fail the two checks in
            // the filter.
            for (LivingEntity t : level.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(24.0),
                    e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player))) {
                Vec3 to = t.m_20191_().m_82399_().m_82546_(player.m_20299_(1.0f));
                double dist = to.m_82553_();
                // The box corners reach farther than 24 blocks, so the distance check is repeated.
                // Distances near zero are skipped because the next line divides by dist.
                if (dist < 0.0001 || dist > 24.0) {
                    continue;
                }
                Vec3 dir = to.m_82490_(1.0 / dist);
                double dot = dir.m_82526_(look);
                // A dot product of 0.72 between unit vectors is an angle of roughly 44 degrees, so
                // only entities inside that cone around the look vector count.
                if (dot < 0.72) {
                    continue;
                }
                // Dividing by distance favours close entities. For example, dot 0.9 at distance 4
                // scores 0.225, while dot 0.75 at distance 2 scores 0.375 and wins. The 0.5 floor
                // caps the score for entities that are very close.
                double score = dot / Math.max(0.5, dist);
                if (score > bestScore) {
                    bestScore = score;
                    best = t;
                }
            }
            return best;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * With a null class the key is "?#category", so such a category warns only once for the whole
     * run, whatever the cause.
     */
    private static void logOnce(Class<?> cls, String category, String message) {
        String key = (cls == null ? "?" : cls.getName()) + "#" + category;
        if (LOGGED.add(key)) {
            LOGGER.warn("[MorphBatman] {} ({})", message, cls == null ? "?" : cls.getSimpleName());
        }
    }
}
