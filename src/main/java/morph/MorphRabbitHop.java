package morph;

import morph.mixin.RabbitHopAccessor;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Rabbit;

/**
 * Makes a morphed rabbit hop while the player moves, by driving the rabbit's
 * jump counters through {@link RabbitHopAccessor}.
 */
public final class MorphRabbitHop {

    /**
     * Each hop lasts 10 ticks before a new one may start.
     */
    private static final int HOP_TICKS = 10;

    private MorphRabbitHop() {}

    /**
     * Drive one tick of hop animation on the fake if it is a vanilla rabbit.
     *
     * @param fake    the morph fake entity (only a Rabbit is touched)
     * @param moving  true while the player is moving (hop); false to settle at rest
     */
    public static void apply(LivingEntity fake, boolean moving) {
        if (fake == null) return;
        if (!(fake instanceof Rabbit rabbit)) return;
        // Only the vanilla rabbit type, not subclasses registered under other types.
        if (fake.m_6095_() != EntityType.f_20517_) return;

        RabbitHopAccessor acc;
        try {
            // The cast fails if the accessor mixin is not applied to Rabbit. In that case the hop
            // is skipped.
            acc = (RabbitHopAccessor) rabbit;
        } catch (ClassCastException e) {
            return;
        }
        try {
            if (moving) {
                // Start the next hop once the previous one has finished.
                if (acc.morphosof$getJumpDuration() <= 0) {
                    acc.morphosof$setJumpDuration(HOP_TICKS);
                    acc.morphosof$setJumpTicks(0);
                }
            } else if (acc.morphosof$getJumpDuration() != 0 || acc.morphosof$getJumpTicks() != 0) {
                // Stop cleanly — drop any in-progress hop so it settles at rest.
                acc.morphosof$setJumpDuration(0);
                acc.morphosof$setJumpTicks(0);
            }
        } catch (Throwable ignored) { /* hop animation is best-effort */ }
    }
}
