// Stand-in for Minecraft's LightningBolt (host, not rebuilt): a bolt entity with its cause and visual-only flag that goes after its short life.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private ServerPlayer cause;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        this.f_19811_ = true;
    }

    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; } // setVisualOnly
    public void m_20879_(ServerPlayer cause) { this.cause = cause; } // setCause
    public ServerPlayer m_20873_() { return cause; } // getCause

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (--life < 0) m_146870_();
    }
}
