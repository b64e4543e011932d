// Stand-in for Minecraft's EntityDataSerializer (host, not rebuilt): names the value type of a synced entity field.
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
    private final String name;

    EntityDataSerializer(String name) { this.name = name; }

    /** Host side: an accessor with this id and this serializer. */
    public EntityDataAccessor<T> m_135021_(int id) { return new EntityDataAccessor<>(id); } // createAccessor

    @Override public String toString() { return name; }
}
