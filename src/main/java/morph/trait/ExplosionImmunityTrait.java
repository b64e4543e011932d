package morph.trait;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/**
 * Trait: Explosion immunity - explosions neither hurt nor push the player.
 * The push is removed in {@link MorphTraitEventHandler#onExplosionDetonate}, which
 * takes players with this trait off the explosion's affected list.
 */
public class ExplosionImmunityTrait implements MorphTrait {

    @Override
    public String getType() {
        return "explosion_immunity";
    }

    @Override
    public boolean onDamage(Player player, DamageSource source, float amount) {
        return source.m_269533_(DamageTypeTags.f_268415_);
    }
}
