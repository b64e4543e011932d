// Stand-in for Minecraft's EnumProperty (host, not rebuilt): a block-state property over an enum's values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> clazz) { super(name, clazz); }

    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz); } // create
    @Override public Collection<T> m_6908_() { return List.of(m_61709_().getEnumConstants()); }
}
