package morph;

/**
 * Health-based headless state for morphs with a disposable head (currently
 * the Alex's Mobs cockroach). The head is lost when health drops to (or
 * below) 15% of max health, at least 1, and grows back close to full health;
 * in between the previous state is kept, so the state doesn't flicker.
 */
public final class MorphHeadlessState {

    /**
     * Lower bound of the headless threshold, so low max-healths still have a
     * usable threshold.
     */
    public static final float MOD_HEADLESS_AT = 1.0F;

    /**
     * Headless the moment health drops to this fraction of max.
     */
    public static final float HEADLESS_FRACTION = 0.15F;

    /**
     * Distance below max health at which the head grows back.
     */
    public static final float REGROW_MARGIN = 1.0F;

    private MorphHeadlessState() {}

    /** HP value (≤ this) at which the player becomes headless. */
    public static float thresholdFor(float maxHealth) {
        // Non-positive max health gives 0; isHeadless returns false before using it.
        if (maxHealth <= 0F) return 0F;
        // Example: max 20 gives 3.0; max 4 gives 0.6, raised to 1.0.
        return Math.max(MOD_HEADLESS_AT, maxHealth * HEADLESS_FRACTION);
    }

    /** HP value (≥ this) at which the head grows back. Greater than {@link #thresholdFor}. */
    public static float regrowFor(float maxHealth) {
        if (maxHealth <= 0F) return 0F;
        // The +0.5 floor keeps the regrow line above the threshold. Example: max 20 gives max(3.5,
        // 19) = 19; max 2 gives max(1.5, 1) = 1.5.
        return Math.max(thresholdFor(maxHealth) + 0.5F, maxHealth - REGROW_MARGIN);
    }

    /**
     * @param wasHeadless whether the player was headless on the previous sample
     * @param health      current player health
     * @param maxHealth   current player max health
     * @return {@code true} when the player should be (or remain) headless,
     *         {@code false} when the head should be visible
     *
     * <p>Hysteresis-aware: between the threshold and the regrow line, the
     * previous state is preserved so callers don't flip-flop on a single tick.
     */
    public static boolean isHeadless(boolean wasHeadless, float health, float maxHealth) {
        if (maxHealth <= 0F) return false;
        if (health <= thresholdFor(maxHealth)) return true;
        if (health >= regrowFor(maxHealth)) return false;
        // Between the lines, e.g. max 20 and health 10, the previous sample decides.
        return wasHeadless;
    }

    /** Whether the state just went from intact to headless. */
    public static boolean justLostHead(boolean wasHeadless, boolean nowHeadless) {
        return !wasHeadless && nowHeadless;
    }

    /** Whether the state just went from headless back to intact. */
    public static boolean justRegrew(boolean wasHeadless, boolean nowHeadless) {
        return wasHeadless && !nowHeadless;
    }

    /**
     * Returns {@code true} when {@code morphId} should expose the headless
     * mechanic — currently only the Alex's Mobs cockroach.
     */
    public static boolean appliesTo(String morphId) {
        if (morphId == null) return false;
        String trimmed = morphId.trim();
        // Trimmed and case-insensitive, so " AlexsMobs:Cockroach " matches too.
        return "alexsmobs:cockroach".equalsIgnoreCase(trimmed);
    }
}
