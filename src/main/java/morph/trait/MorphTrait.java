package morph.trait;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * A behaviour a morph gives its player (registered by id in {@link MorphTraitRegistry},
 * attached to entity types in {@link MorphTraitHandler}).
 */
public interface MorphTrait {

    /** Registry id of this trait type. */
    String getType();

    /** Called every server tick (END phase) while the player wears a morph with this trait. */
    default void onTick(Player player) {
    }

    /** Called when the morph is put on. */
    default void onApply(Player player) {
    }

    /** Called when the morph is taken off. */
    default void onRemove(Player player) {
    }

    /** Called when the player is hurt; true cancels the damage. */
    default boolean onDamage(Player player, DamageSource source, float amount) {
        return false;
    }

    /** Called when the player attacks an entity. */
    default void onAttack(Player player, Entity target) {
    }

    /** Writes the trait; {@code "type"} is what {@link MorphTraitRegistry#deserialize} reads back. */
    default CompoundTag serialize() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("type", getType());
        return tag;
    }

    /** Reads the trait's settings written by {@link #serialize()}. */
    default void deserialize(CompoundTag tag) {
    }
}
