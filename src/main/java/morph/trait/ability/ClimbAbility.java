package morph.trait.ability;

import morph.trait.MorphTrait;

import net.minecraft.world.entity.player.Player;

/**
 * Wall climbing ability.
 */
public class ClimbAbility implements MorphTrait {
    @Override public String getType() { return "climb"; }

    /**
     * Runs every tick; while the condition holds, the middle velocity component is pinned at 0.2,
     * not added to.
     */
    @Override
    public void onTick(Player player) {
        if (player.f_19862_ && !player.m_9236_().f_46443_) {
            // Push the player upwards while pressing against a wall
            player.m_20334_(player.m_20184_().f_82479_, 0.2, player.m_20184_().f_82481_);
            player.f_19864_ = true; // sync the new velocity to the client
        }
    }
}
