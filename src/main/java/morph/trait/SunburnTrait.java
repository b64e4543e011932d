/*
 * Sets the player on fire with m_20254_(8) after 20 consecutive qualifying ticks, which need
 * m_46461_ true, m_46471_ false, m_45527_ true at the player's position and sky light above 0.5.
 * Any failed condition resets the counter.
 */
package morph.trait;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class SunburnTrait implements MorphTrait {
    /**
     * Counts consecutive qualifying ticks and lives on the trait instance.
     */
    private int tickCounter = 0;

    @Override
    public String getType() {
        return "sunburn";
    }

    @Override
    public void onTick(Player player) {
        if (player.m_9236_().f_46443_) return;

        Level level = player.m_9236_();

        // When m_46461_ is false or m_46471_ is true, the streak is broken and the count restarts.
        if (!level.m_46461_() || level.m_46471_()) {
            tickCounter = 0;
            return;
        }

        BlockPos pos = player.m_20183_();
        boolean canSeeSky = level.m_45527_(pos);
        float brightness = level.m_45517_(LightLayer.SKY, pos);

        if (canSeeSky && brightness > 0.5f) {
            tickCounter++;
            // The count reaches 20 on the twentieth qualifying tick, ignites and resets to 0, so
            // an unbroken streak ignites every 20 ticks.
            if (tickCounter >= 20) {
                player.m_20254_(8);
                tickCounter = 0;
            }
        } else {
            tickCounter = 0;
        }
    }
}
