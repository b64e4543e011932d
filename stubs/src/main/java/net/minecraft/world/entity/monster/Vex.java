// Stand-in for Minecraft's Vex (host, not rebuilt): the vex whose limited life runs out into damage each second.
package net.minecraft.world.entity.monster;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public Vex(EntityType<? extends Vex> type, Level level) { super(type, level); }

    public void m_33987_(int ticks) { hasLimitedLife = true; limitedLifeTicks = ticks; } // setLimitedLife

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (hasLimitedLife && !m_9236_().f_46443_ && --limitedLifeTicks <= 0) {
            limitedLifeTicks = 20;
            m_6469_(m_269291_().source(DamageTypes.f_268441_, null, null), 1.0F); // starve
        }
    }
}
