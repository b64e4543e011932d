package morph;

/** Mob-size scaled reach — pure maths. */
public final class MorphReach {

    private MorphReach() {}

    /** Size at and below which the size-scaled reach equals the vanilla reach. */
    public static final double PLAYER_REFERENCE_SIZE = 1.8;
    /**
     * A morph of size 4.0 exceeds 1.8 by 2.2. Entity reach becomes 3.0 + 2.2 × 0.45 = 3.99 and
     * block reach 4.5 + 2.2 × 0.5 = 5.6.
     */
    public static final double VANILLA_ENTITY_REACH = 3.0;
    public static final double VANILLA_BLOCK_REACH = 4.5;
    public static final double ENTITY_REACH_PER_BLOCK = 0.45;
    public static final double BLOCK_REACH_PER_BLOCK = 0.5;

    /** The mob size: max(width, height), with negatives treated as 0. */
    public static double morphSize(double width, double height) {
        // Negative inputs count as 0, so two negative values give a size of 0.
        return Math.max(Math.max(0.0, width), Math.max(0.0, height));
    }

    /**
     * @return the larger of {@code ownReach} and the size-derived entity reach; when
     *         disabled, {@code ownReach} unless it is below {@code -1}.
     */
    public static double entityReach(double ownReach, double size, boolean enabled) {
        // Max, so an existing larger reach is never reduced.
        return Math.max(ownReach, derivedReach(size, VANILLA_ENTITY_REACH, ENTITY_REACH_PER_BLOCK, enabled));
    }

    /** Block-interaction counterpart of {@link #entityReach}. */
    public static double blockReach(double ownReach, double size, boolean enabled) {
        return Math.max(ownReach, derivedReach(size, VANILLA_BLOCK_REACH, BLOCK_REACH_PER_BLOCK, enabled));
    }

    private static double derivedReach(double size, double base, double perBlock, boolean enabled) {
        // -1 loses to any ownReach of -1 or more in the callers' max.
        if (!enabled) return -1.0;
        // Sizes up to 1.8 add nothing, so they get the vanilla base reach.
        double extra = Math.max(0.0, size - PLAYER_REFERENCE_SIZE);
        return base + extra * perBlock;
    }
}
