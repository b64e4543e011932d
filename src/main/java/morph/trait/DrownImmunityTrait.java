package morph.trait;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;

/**
 * Trait: Drown immunity - running out of air underwater does no damage.
 */
public class DrownImmunityTrait implements MorphTrait {

    @Override
    public String getType() {
        return "drown_immunity";
    }

    @Override
    public boolean onDamage(Player player, DamageSource source, float amount) {
        return source.m_276093_(DamageTypes.f_268722_);
    }
}
