/*
 * Scales the player's Forge swim speed attribute by speedMultiplier through one fixed-UUID
 * modifier, which onApply replaces and onRemove drops. The multiplier is stored under the speed
 * key by serialize, restored by deserialize when present, and set by setSpeed.
 */
package morph.trait.ability;

import java.util.UUID;

import morph.trait.MorphTrait;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeMod;

/**
 * Increases swim speed.
 */
public class SwimmerAbility implements MorphTrait {
    private static final UUID SWIM_SPEED_UUID = UUID.fromString("8e7d1a2b-3c4d-5e6f-7a8b-9c0d1e2f3a4b");
    private double speedMultiplier = 2.0;

    @Override public String getType() { return "swimmer"; }

    @Override
    public void onApply(Player player) {
        if (!player.m_9236_().f_46443_) {
            AttributeInstance swimSpeed = player.m_21051_(ForgeMod.SWIM_SPEED.get());
            if (swimSpeed != null) {
                swimSpeed.m_22120_(SWIM_SPEED_UUID);
                // MULTIPLY_TOTAL scales the final value by one plus the amount, so the amount is
                // speedMultiplier minus one: 2.0 gives 1.0 and doubles swim speed, 1.0 gives 0 and
                // no change, and 0.5 gives -0.5 and halves it.
                swimSpeed.m_22125_(new AttributeModifier(SWIM_SPEED_UUID, "Morph swimmer bonus",
                        speedMultiplier - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    @Override
    public void onRemove(Player player) {
        AttributeInstance swimSpeed = player.m_21051_(ForgeMod.SWIM_SPEED.get());
        if (swimSpeed != null) {
            swimSpeed.m_22120_(SWIM_SPEED_UUID);
        }
    }

    @Override
    public CompoundTag serialize() {
        CompoundTag tag = MorphTrait.super.serialize();
        tag.m_128347_("speed", speedMultiplier);
        return tag;
    }

    @Override
    public void deserialize(CompoundTag tag) {
        // A missing key keeps the current multiplier, which is 2.0 unless set otherwise.
        if (tag.m_128441_("speed")) speedMultiplier = tag.m_128459_("speed");
    }

    public SwimmerAbility setSpeed(double s) { this.speedMultiplier = s; return this; }
}
