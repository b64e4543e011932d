// Stand-in for Minecraft's Block (host, not rebuilt): id, collision, sound, support rule, default state with properties, numeric state ids.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    private final ResourceLocation id;
    private final boolean collision;
    private final float destroySpeed;
    private final SoundType soundType;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new LinkedHashMap<>();
    private BlockState defaultState;

    // destroySpeed < 0: unbreakable
    public Block(String id, boolean collision, float destroySpeed, SoundType soundType) {
        this.id = new ResourceLocation(id);
        this.collision = collision;
        this.destroySpeed = destroySpeed;
        this.soundType = soundType;
        this.defaultState = stateOf(new LinkedHashMap<>());
    }

    public ResourceLocation id() { return id; }
    public boolean isAir() { return false; }
    public boolean hasCollision() { return collision; }
    public float destroySpeed() { return destroySpeed; }
    public FluidState fluidState(BlockState state) { return Fluids.f_76191_.m_76145_(); }
    public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) { return true; }
    public boolean canBeReplaced() { return isAir() || this instanceof LiquidBlock; }
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}

    public BlockState m_49966_() { return defaultState; } // defaultBlockState
    protected void m_49959_(BlockState state) { defaultState = state; } // registerDefaultState
    public SoundType m_49962_(BlockState state) { return soundType; } // getSoundType
    public String m_7705_() { return "block." + id.m_135827_() + "." + id.m_135815_(); } // getDescriptionId
    public MutableComponent m_49954_() { return Component.m_237115_(m_7705_()); } // getName

    // the single state of this block with these property values
    public BlockState stateOf(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> new BlockState(this, v));
    }

    public static int m_49956_(BlockState state) { // getId
        synchronized (STATE_IDS) {
            int i = STATE_IDS.indexOf(state);
            if (i < 0) { STATE_IDS.add(state); i = STATE_IDS.size() - 1; }
            return i;
        }
    }

    public static BlockState m_49803_(int id) { // stateById
        synchronized (STATE_IDS) {
            return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.f_50016_.m_49966_();
        }
    }

    @Override public String toString() { return "Block{" + id + "}"; }
}
