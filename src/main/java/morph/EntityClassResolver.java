package morph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Java class an EntityType makes, found by creating one entity and cached per type.
 */
public final class EntityClassResolver {
    private static final String SPIDER_CLASS = "net.minecraft.world.entity.monster.Spider";
    private static final Map<EntityType<?>, Class<?>> CACHE = new ConcurrentHashMap<>();

    private EntityClassResolver() {}

    /** Class of the type's entity, made in {@code level} (any server level when null); null if unknown. */
    public static Class<?> classOf(EntityType<?> type, Level level) {
        if (type == null) return null;
        Class<?> cls = CACHE.get(type);
        if (cls != null) return cls;
        if (level == null) return classOfAny(type);
        Entity e = null;
        try {
            e = type.m_20615_(level);
            if (e == null) return null;
            cls = e.getClass();
            CACHE.put(type, cls);
            return cls;
        } catch (Throwable t) {
            return null;
        } finally {
            if (e != null) {
                try { e.m_146870_(); } catch (Throwable ignored) {}
            }
        }
    }

    /** Like classOf, in the running server's overworld. */
    public static Class<?> classOfAny(EntityType<?> type) {
        if (type == null) return null;
        Class<?> cls = CACHE.get(type);
        if (cls != null) return cls;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        Level level = server.m_129783_();
        return level != null ? classOf(type, level) : null;
    }

    /** Spider, cave spider and every modded class extending Spider. */
    public static boolean isSpiderFamily(EntityType<?> type, Level level) {
        if (type == null) return false;
        if (type == EntityType.f_20479_ || type == EntityType.f_20554_) return true;
        Class<?> cls = classOf(type, level);
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (SPIDER_CLASS.equals(c.getName())) return true;
        }
        return false;
    }

    public static void clearCache() {
        CACHE.clear();
    }
}
