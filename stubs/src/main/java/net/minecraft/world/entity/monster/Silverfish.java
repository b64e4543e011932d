// Stand-in for Minecraft's Silverfish (host, not rebuilt): the silverfish, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Silverfish extends Monster {
    public Silverfish(EntityType<? extends Silverfish> type, Level level) { super(type, level); }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_() { return net.minecraft.sounds.SoundEvents.f_12419_; } // getAmbientSound
}
