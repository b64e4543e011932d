package morph.trait;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;

/**
 * Trait: Fall negation - the morph lands without fall damage.
 */
public class FallNegateTrait implements MorphTrait {

    @Override
    public String getType() {
        return "fall_negate";
    }

    @Override
    public boolean onDamage(Player player, DamageSource source, float amount) {
        return source.m_276093_(DamageTypes.f_268671_);
    }
}
