/*
 * Turns on one flag of player.m_150110_() when the trait is applied and clears two of its flags
 * when the trait is removed, calling player.m_6885_() after each change.
 */
package morph.trait.ability;

import morph.trait.MorphTrait;

import net.minecraft.world.entity.player.Player;

/**
 * Allows the player to fly (creative-like flight).
 */
public class FlyAbility implements MorphTrait {
    @Override public String getType() { return "fly"; }

    @Override
    public void onApply(Player player) {
        // Skipped whenever f_35937_ is already set or m_5833_() returns true, leaving those
        // players' flags untouched.
        if (!player.m_9236_().f_46443_ && !player.m_150110_().f_35937_ && !player.m_5833_()) {
            player.m_150110_().f_35936_ = true;
            player.m_6885_();
        }
    }

    @Override
    public void onRemove(Player player) {
        if (!player.m_9236_().f_46443_ && !player.m_150110_().f_35937_ && !player.m_5833_()) {
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
    }
}
