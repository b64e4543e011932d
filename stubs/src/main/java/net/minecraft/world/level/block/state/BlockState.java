// Stand-in for Minecraft's BlockState (host, not rebuilt): a block with its property values; shape, fluid, sound and tags follow the block.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block m_60734_() { return block; } // getBlock
    public boolean m_60713_(Block block) { return this.block == block; } // is(Block)
    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(block.id()); } // is(TagKey)
    public boolean m_60795_() { return block.isAir(); } // isAir
    public boolean hasCollision() { return block.hasCollision(); }
    public boolean isLiquid() { return !m_60819_().m_76178_(); }
    public FluidState m_60819_() { return block.fluidState(this); } // getFluidState
    public SoundType m_60827_() { return block.m_49962_(this); } // getSoundType
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return m_60827_(); } // Forge
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.destroySpeed(); } // getDestroySpeed
    public boolean m_155947_() { return false; } // hasBlockEntity: no stand-in block carries a block entity
    public boolean m_60710_(LevelReader level, BlockPos pos) { return block.canSurvive(this, level, pos); } // canSurvive
    public boolean m_247087_() { return block.canBeReplaced(); } // canBeReplaced
    public void m_60682_(Level level, BlockPos pos, Entity entity) { block.entityInside(this, level, pos, entity); } // entityInside
    public boolean m_60828_(BlockGetter level, BlockPos pos) { return block.hasCollision(); } // isSuffocating
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return block.hasCollision(); } // isRedstoneConductor

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { // getCollisionShape
        return block.hasCollision() ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    public boolean m_61138_(Property<?> property) { return values.containsKey(property); } // hasProperty

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) { // getValue
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) { // setValue
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.stateOf(next);
    }

    @Override public String toString() { return "Block{" + block.id() + "}" + (values.isEmpty() ? "" : values.toString()); }
}
