// Stand-in for Minecraft's Camel (host, not rebuilt): the camel that sits down and stands up.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;

public class Camel extends AbstractHorse {
    private boolean sitting;

    public Camel(EntityType<? extends Camel> type, Level level) { super(type, level); }

    public void m_245138_() { sitting = true; } // sitDown
    public void m_246761_() { sitting = false; } // standUp
}
