// Stand-in for Minecraft's GameEvent (host, not rebuilt): a named game event with its notification radius, and its context.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class GameEvent {
    public static final GameEvent f_157793_ = new GameEvent("block_close", 16); // BLOCK_CLOSE
    public static final GameEvent f_157796_ = new GameEvent("block_open", 16); // BLOCK_OPEN

    private final String name;
    private final int radius;

    public GameEvent(String name, int radius) { this.name = name; this.radius = radius; }

    public String m_157821_() { return name; } // getName
    public int m_157827_() { return radius; } // getNotificationRadius
    @Override public String toString() { return "GameEvent{" + name + "}"; }

    public record Context(Entity f_223711_, BlockState f_223712_) { // sourceEntity, affectedState
        public static Context m_223717_(Entity source) { return new Context(source, null); } // of(Entity)
    }
}
