// Stand-in for Minecraft's WitherBoss (host, not rebuilt): the wither, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_() { return net.minecraft.sounds.SoundEvents.f_12554_; } // getAmbientSound
}
