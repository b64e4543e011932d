/*
 * Keeps MobEffects.f_19611_ on the player by reapplying a 220-tick, level-0 instance on each tick,
 * and removes it when the trait is removed.
 */
package morph.trait;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

public class NightVisionTrait implements MorphTrait {

    @Override
    public String getType() {
        return "night_vision";
    }

    @Override
    public void onTick(Player player) {
        if (!player.m_9236_().f_46443_) {
            // Renewed on every tick, so the remaining duration stays close to 220 while the trait
            // is active.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 220, 0, false, false, false));
        }
    }

    @Override
    public void onRemove(Player player) {
        // Unlike onTick, removal has no m_9236_().f_46443_ check.
        player.m_21195_(MobEffects.f_19611_);
    }
}
