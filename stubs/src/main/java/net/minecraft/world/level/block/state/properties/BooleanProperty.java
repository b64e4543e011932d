// Stand-in for Minecraft's BooleanProperty (host, not rebuilt): a true/false block-state property.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) { super(name); }

    public static BooleanProperty m_61465_(String name) { return new BooleanProperty(name); } // create
}
