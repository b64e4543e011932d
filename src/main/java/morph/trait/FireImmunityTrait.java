package morph.trait;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/**
 * Trait: Fire immunity - no fire or lava damage, and burning is put out.
 */
public class FireImmunityTrait implements MorphTrait {

    @Override
    public String getType() {
        return "fire_immunity";
    }

    @Override
    public void onTick(Player player) {
        if (player.m_9236_().f_46443_) return;

        // A fire-immune morph does not keep burning.
        if (player.m_20094_() > 0) player.m_7311_(0);
    }

    @Override
    public boolean onDamage(Player player, DamageSource source, float amount) {
        return source.m_269533_(DamageTypeTags.f_268745_);
    }
}
