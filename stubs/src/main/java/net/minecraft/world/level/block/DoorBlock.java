// Stand-in for Minecraft's DoorBlock (host, not rebuilt): a door with its open and half properties.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class DoorBlock extends Block {
    public static final BooleanProperty f_52727_ = BooleanProperty.m_61465_("open"); // OPEN
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class); // HALF

    public DoorBlock(String id) {
        super(id, true, 3.0F, new SoundType("wood"));
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        values.put(f_52727_, false);
        values.put(f_52730_, DoubleBlockHalf.LOWER);
        m_49959_(stateOf(values));
    }
}
