package morph.trait;

import java.util.Set;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;

/**
 * Trait: Crush immunity - no damage from being squeezed: suffocation inside blocks,
 * entity cramming, and falling anvils, blocks or stalactites.
 */
public class CrushImmunityTrait implements MorphTrait {

    /** Message ids of the crushing damage types other than suffocation. */
    private static final Set<String> CRUSH_MSG_IDS = Set.of(
            "cramming", "anvil", "fallingBlock", "fallingStalactite");

    @Override
    public String getType() {
        return "crush_immunity";
    }

    @Override
    public boolean onDamage(Player player, DamageSource source, float amount) {
        return source.m_276093_(DamageTypes.f_268612_) || CRUSH_MSG_IDS.contains(source.m_19385_());
    }
}
