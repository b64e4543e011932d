// Stand-in for Minecraft's GameEvent (host, not rebuilt): a named game event, and its context.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class GameEvent {
    public static final GameEvent f_157793_ = new GameEvent("block_close"); // BLOCK_CLOSE
    public static final GameEvent f_157796_ = new GameEvent("block_open"); // BLOCK_OPEN

    private final String name;

    public GameEvent(String name) { this.name = name; }

    @Override public String toString() { return "GameEvent{minecraft:" + name + "}"; }

    public record Context(Entity f_223711_, BlockState f_223712_) { // sourceEntity, affectedState
        public static Context m_223717_(Entity source) { return new Context(source, null); } // of(Entity)
    }
}
