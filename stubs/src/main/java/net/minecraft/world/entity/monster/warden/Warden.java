// Stand-in for Minecraft's Warden (host, not rebuilt): the warden, made by its EntityType, with its base classes' behaviour.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    public Warden(EntityType<? extends Warden> type, Level level) { super(type, level); }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_() { return net.minecraft.sounds.SoundEvents.f_215776_; } // getAmbientSound
}
