// Stand-in for Minecraft's Creeper (host, not rebuilt): ignition and swelling over ticks up to an explosion, charged by lightning ("powered", "ignited").
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private static final int MAX_SWELL = 30, EXPLOSION_RADIUS = 3;
    private boolean powered; // read by name through reflection
    private boolean ignited;
    private int swell, swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public void m_32312_() { ignited = true; } // ignite
    public void m_32283_(int dir) { swellDir = dir; } // setSwellDir
    public void m_8038_(ServerLevel level, LightningBolt bolt) { powered = true; } // thunderHit

    @Override
    public void m_8119_() { // tick: swells while ignited; at full swell it explodes (twice as far when charged) and is gone
        if (m_6084_()) {
            if (ignited) swellDir = 1;
            swell = Math.max(0, swell + swellDir);
            if (swell >= MAX_SWELL) {
                swell = MAX_SWELL;
                if (!m_9236_().f_46443_) {
                    m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), EXPLOSION_RADIUS * (powered ? 2.0F : 1.0F), Level.ExplosionInteraction.MOB);
                    m_146870_();
                    return;
                }
            }
        }
        super.m_8119_();
    }

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); if (powered) tag.m_128379_("powered", true); tag.m_128379_("ignited", ignited); }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("powered")) powered = tag.m_128471_("powered");
        if (tag.m_128441_("ignited")) ignited = tag.m_128471_("ignited");
    }
}
