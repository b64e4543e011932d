package morph.trait;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Trait: Water sensitivity - take damage when in water or rain.
 */
public class WaterSensitivityTrait implements MorphTrait {
    
    private static final float DAMAGE_PER_TICK = 0.5f; // 0.5 damage per second
    
    private int tickCounter = 0;
    
    @Override
    public String getType() {
        return "water_sensitivity";
    }
    
    @Override
    public void onTick(Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        
        Level level = player.m_9236_();
        BlockPos pos = player.m_20183_();
        
        // Check if in water or being rained on
        boolean inWater = player.m_20069_() || player.m_20070_();
        // Rain is tested at the player's position and at pos.m_7494_(), and either one counts.
        boolean isRaining = level.m_46758_(pos) || level.m_46758_(pos.m_7494_());
        
        if (inWater || isRaining) {
            tickCounter++;
            
            // Damage every 20 ticks (1 second)
            if (tickCounter >= 20) {
                player.m_6469_(
                    player.m_269291_().m_269063_(),
                    DAMAGE_PER_TICK
                );
                tickCounter = 0;
            }
        } else {
            // Any dry tick resets the count, so damage needs 20 consecutive exposed ticks. Ten
            // seconds exposed gives 10 hits, 5.0 damage in total.
            tickCounter = 0;
        }
    }
}
