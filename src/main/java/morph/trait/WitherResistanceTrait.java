/*
 * On each onTick call not skipped by the level flag, removes MobEffects.f_19615_ from the player
 * if the player has it.
 */
package morph.trait;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

public class WitherResistanceTrait implements MorphTrait {
    
    @Override
    public String getType() {
        return "wither_resistance";
    }
    
    @Override
    public void onTick(Player player) {
        // Returns early when the level's f_46443_ flag is set, so removal only runs where that
        // flag is false.
        if (player.m_9236_().f_46443_) {
            return;
        }
        
        // Remove wither effect immediately
        if (player.m_21023_(MobEffects.f_19615_)) {
            player.m_21195_(MobEffects.f_19615_);
        }
    }
}
