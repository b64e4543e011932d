// Stand-in for Minecraft's SynchedEntityData (host, not rebuilt): an entity's synced fields by accessor id, ids counted per class hierarchy; a change calls the entity's onSyncedDataUpdated.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values = new TreeMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) { // defineId
        synchronized (ID_COUNTS) {
            int id;
            if (ID_COUNTS.containsKey(owner)) {
                id = ID_COUNTS.get(owner) + 1;
            } else {
                int base = 0;
                for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (ID_COUNTS.containsKey(c)) {
                        base = ID_COUNTS.get(c) + 1;
                        break;
                    }
                }
                id = base;
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            ID_COUNTS.put(owner, id);
            return serializer.m_135021_(id);
        }
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { // define
        if (values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
        values.put(key.m_135015_(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) { // get
        if (!values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Could not find key " + key.m_135015_() + " for " + entity.getClass());
        return (T) values.get(key.m_135015_());
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { // set
        m_135370_(key);
        if (!java.util.Objects.equals(values.get(key.m_135015_()), value)) {
            values.put(key.m_135015_(), value);
            entity.m_7350_(key);
        }
    }
}
