/*
 * Adds a fixed-UUID additive modifier of stepHeight to the player's Forge step height addition
 * attribute on apply, and removes it by the same UUID on remove. The value persists under the
 * height key through serialize and deserialize, and setHeight configures it.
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
 * Increases step height (walk up full blocks without jumping).
 */
public class StepHeightAbility implements MorphTrait {
    /**
     * One constant UUID identifies this trait's modifier, so onRemove and a repeated onApply can
     * find and drop it.
     */
    private static final UUID STEP_HEIGHT_UUID = UUID.fromString("1a2b3c4d-5e6f-7a8b-9c0d-1e2f3a4b5c6d");
    private double stepHeight = 1.0;

    @Override public String getType() { return "step_height"; }

    @Override
    public void onApply(Player player) {
        if (!player.m_9236_().f_46443_) {
            AttributeInstance stepAttr = player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
            if (stepAttr != null) {
                // Removing first means a second onApply leaves one modifier built from the current
                // stepHeight rather than one beside the old.
                stepAttr.m_22120_(STEP_HEIGHT_UUID);
                stepAttr.m_22125_(new AttributeModifier(STEP_HEIGHT_UUID, "Morph step height bonus",
                        stepHeight, AttributeModifier.Operation.ADDITION));
            }
        }
    }

    @Override
    public void onRemove(Player player) {
        // This runs with no side check and does nothing when the attribute is absent.
        AttributeInstance stepAttr = player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (stepAttr != null) {
            stepAttr.m_22120_(STEP_HEIGHT_UUID);
        }
    }

    @Override
    public CompoundTag serialize() {
        CompoundTag tag = MorphTrait.super.serialize();
        tag.m_128347_("height", stepHeight);
        return tag;
    }

    @Override
    public void deserialize(CompoundTag tag) {
        if (tag.m_128441_("height")) stepHeight = tag.m_128459_("height");
    }

    public StepHeightAbility setHeight(double h) { this.stepHeight = h; return this; }
}
