// Stand-in for Minecraft's Endermite (host, not rebuilt): the endermite, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Endermite extends Monster {
    public Endermite(EntityType<? extends Endermite> type, Level level) { super(type, level); }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_() { return net.minecraft.sounds.SoundEvents.f_11853_; } // getAmbientSound
}
