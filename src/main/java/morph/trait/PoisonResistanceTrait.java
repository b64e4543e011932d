/*
 * Removes MobEffects.f_19614_ from the player on each tick it runs while m_9236_().f_46443_ is
 * false, so that effect lasts at most until the next trait tick.
 */
package morph.trait;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

public class PoisonResistanceTrait implements MorphTrait {

    @Override
    public String getType() {
        return "poison_resistance";
    }

    @Override
    public void onTick(Player player) {
        if (player.m_9236_().f_46443_) return;

        if (player.m_21023_(MobEffects.f_19614_)) player.m_21195_(MobEffects.f_19614_);
    }
}
