package morph.trait;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

/**
 * Trait: Water breathing - player doesn't lose air underwater.
 * Applies Water Breathing effect while in water and keeps air supply full.
 */
public class WaterBreatherTrait implements MorphTrait {
    
    @Override
    public String getType() {
        return "water_breather";
    }
    
    @Override
    public void onTick(Player player) {
        // Refreshed every tick in water, so the effect stays at 220 ticks and runs out about 11
        // seconds after leaving.
        if (player.m_20069_() && !player.m_9236_().f_46443_) {
            // Refresh Water Breathing effect to prevent expiration
            player.m_7292_(new MobEffectInstance(
                MobEffects.f_19608_,
                220, // ~11 seconds
                0,
                false,
                false,
                false
            ));
            
            // Refill air supply to the maximum
            player.m_20301_(player.m_6062_());
        }
    }
    
    @Override
    public void onApply(Player player) {
        // Air is only reset when f_46443_ is false, matching onTick.
        if (!player.m_9236_().f_46443_) {
            // Start with a full air supply
            player.m_20301_(player.m_6062_());
        }
    }
}
