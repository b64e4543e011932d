// Stand-in for Minecraft's EnumProperty (host, not rebuilt): a block-state property over an enum's values.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name) { super(name); }

    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> clazz) { return new EnumProperty<>(name); } // create
}
