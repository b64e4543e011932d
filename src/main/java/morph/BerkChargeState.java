package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime (non-persisted) transient state for the Berk charged shot.
 *
 * <p>Tracks, per player UUID, a tick-stamped charge hold, a pending server-side release value,
 * and a per-species shot counter with its own timed regen. A second, independent counter set
 * is kept for the mirror.</p>
 */
public final class BerkChargeState {
    private BerkChargeState() {}

    /** Per-player state: charge-hold stamp + per-species shots + its own regen window. */
    private static final class State {
        /** tick the hold started at; -1 = not currently holding */
        int holdStartTick = -1;
        /** held tick count recorded by {@code endHold} */
        int lastHoldTicks = 0;
        /** shots left for the species; -1 = not yet initialised */
        int shotsLeft = -1;
        /** species the counter is for */
        String species = "";
        /**
         * Epoch-ms at which the next shot refills (0 = no refill in progress). Starts ticking
         * the next time a consumeShot drops shotsLeft below the per-species allowance.
         */
        long nextRegenAt = 0L;
    }

    /** uuid -> primary state. */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /** uuid -> mirror state. */
    private static final Map<UUID, State> MIRROR = new ConcurrentHashMap<>();

    private static State state(UUID id) {
        // A null id gets a throwaway State that is never stored, so reads see defaults and writes
        // are lost.
        return id == null ? new State() : STATES.computeIfAbsent(id, k -> new State());
    }

    private static State mirror(UUID id) {
        return id == null ? new State() : MIRROR.computeIfAbsent(id, k -> new State());
    }

    public static void forget(UUID id) {
        if (id == null) {
            return;
        }
        // Drops both the primary and the mirror counters, so the next use starts again from the
        // full allowance.
        STATES.remove(id);
        MIRROR.remove(id);
    }

    /* ===================== Charge hold ratio ===================== */

    /**
     * Start the charge hold. No-op if a hold is already running, so repeated calls can't reset
     * the charge.
     */
    public static void beginHold(UUID id, int tickCount) {
        if (id == null) {
            return;
        }
        State s = state(id);
        // A hold is only stamped when none is running (-1), so the first start tick is kept until
        // endHold.
        if (s.holdStartTick < 0) {
            s.holdStartTick = tickCount;
        }
    }

    /**
     * Stop the hold and return the held tick count. Returns 0 if no hold is running.
     */
    public static int endHold(UUID id, int tickCount) {
        if (id == null) {
            return 0;
        }
        State s = state(id);
        if (s.holdStartTick < 0) {
            return 0;
        }
        // Clamped at 0 in case tickCount is behind the stamp, so a negative hold never escapes.
        int held = Math.max(0, tickCount - s.holdStartTick);
        s.holdStartTick = -1;
        // endHold resets the stamp to -1 so the next beginHold can start a fresh hold.
        s.lastHoldTicks = held;
        return held;
    }

    /** Live held tick count. 0 when not holding as well. */
    public static int holdTicks(UUID id, int tickCount) {
        if (id == null) {
            return 0;
        }
        State s = state(id);
        if (s.holdStartTick >= 0) {
            return Math.max(0, tickCount - s.holdStartTick);
        }
        return 0;
    }

    /**
     * Hold ticks → shot multiplier in [1/4, 1], reaching 1 after 60 ticks.
     */
    public static float chargeRatio(int holdTicks) {
        // The max(1, …) keeps the divisor non-zero. For example, 0 ticks gives 0.25, 30 ticks
        // gives 0.25 + 0.75 × 0.5 = 0.625, and 60 or more gives 1.
        float max = Math.max(1, 60);
        float f = Math.min(1.0f, Math.max(0, holdTicks) / max);
        return 0.25f + 0.75f * f;
    }

    /**
     * Hold fill in [0,1], full after 60 ticks.
     */
    public static float chargeFill(int holdTicks) {
        float max = Math.max(1, 60);
        return Math.min(1.0f, Math.max(0, holdTicks) / max);
    }

    /* ===================== Pending release ===================== */

    /**
     * Release tick count stored by the server, consumed once by {@link #takeRelease}.
     */
    private static final java.util.Map<UUID, Integer> PENDING_RELEASE = new ConcurrentHashMap<>();

    public static void setPendingRelease(UUID id, int holdTicks) {
        if (id == null) {
            return;
        }
        // Negative holds are stored as 0 so that -1 from takeRelease always means nothing is
        // pending.
        PENDING_RELEASE.put(id, Math.max(0, holdTicks));
    }

    /**
     * Single-use: reading removes the entry, so two shots can't read the same hold. Returns -1
     * if no value is pending.
     */
    public static int takeRelease(UUID id) {
        if (id == null) {
            return -1;
        }
        // ConcurrentHashMap.remove reads and deletes in one step, so only one caller gets the
        // value.
        Integer v = PENDING_RELEASE.remove(id);
        return v == null ? -1 : v.intValue();
    }

    public static void discardRelease(UUID id) {
        if (id != null) {
            PENDING_RELEASE.remove(id);
        }
    }

    /* ===================== Shot counter ===================== */

    public static int shotsLeft(UUID id, String species) {
        return shotsLeftIn(state(id), species);
    }

    public static boolean canFire(UUID id, String species) {
        if (id == null) {
            return false;
        }
        return shotsLeftIn(state(id), species) > 0;
    }

    public static int consumeShot(UUID id, String species) {
        return consumeShotIn(state(id), species);
    }

    public static boolean onSeriesCooldown(UUID id, String species) {
        if (id == null) {
            return false;
        }
        State s = state(id);
        return shotsLeftIn(s, species) <= 0;
    }

    public static long regenRemaining(UUID id) {
        if (id == null) {
            return 0L;
        }
        return regenRemainingIn(state(id));
    }

    public static int regenPending(UUID id, String species) {
        return pendingIn(state(id), species);
    }

    public static void refillIfReady(UUID id, String species) {
        refillIfReadyIn(state(id), species);
    }

    public static int mirrorShotsLeft(UUID id, String species) {
        return shotsLeftIn(mirror(id), species);
    }

    public static boolean mirrorOnSeriesCooldown(UUID id, String species) {
        if (id == null) {
            return false;
        }
        State s = mirror(id);
        return shotsLeftIn(s, species) <= 0;
    }

    public static long mirrorRegenRemaining(UUID id) {
        if (id == null) {
            return 0L;
        }
        return regenRemainingIn(mirror(id));
    }

    public static int mirrorRegenPending(UUID id, String species) {
        return pendingIn(mirror(id), species);
    }

    public static int mirrorConsumeShot(UUID id, String species) {
        return consumeShotIn(mirror(id), species);
    }

    public static void mirrorRefillIfReady(UUID id, String species) {
        refillIfReadyIn(mirror(id), species);
    }

    /** Time for one shot to refill. */
    private static long rechargeMillis() {
        // One shot refills every 15 000 ms.
        return Math.max(1, 15) * 1000L;
    }

    /** Shots left; resets to the full allowance when the species changes or on first use. */
    private static int shotsLeftIn(State s, String species) {
        String sp = DragonMorphPolicy.speciesOf(species);
        // Comparison uses the species normalised by speciesOf. A species change or an unset
        // counter refills to the full allowance and cancels any running regen.
        if (!sp.equals(s.species) || s.shotsLeft < 0) {
            s.species = sp;
            // The counter never starts below one shot, even if the allowance is zero or negative.
            s.shotsLeft = Math.max(1, DragonMorphPolicy.berkShotAllowance(sp));
            s.nextRegenAt = 0L;
        }
        return s.shotsLeft;
    }

    private static int pendingIn(State s, String species) {
        int allowance = Math.max(1, DragonMorphPolicy.berkShotAllowance(species));
        // Shots missing from the allowance. For example, allowance 3 with 1 left gives 2 pending.
        return Math.max(0, allowance - Math.max(0, shotsLeftIn(s, species)));
    }

    private static long regenRemainingIn(State s) {
        // 0 means no regen is running. A refill time already past reports 0, not a negative value.
        if (s.nextRegenAt <= 0L) {
            return 0L;
        }
        return Math.max(0L, s.nextRegenAt - System.currentTimeMillis());
    }

    private static int consumeShotIn(State s, String species) {
        int left = shotsLeftIn(s, species);
        // With no shots left this returns 0 and leaves the regen timer as it is.
        if (left <= 0) {
            return 0;
        }
        left--;
        s.shotsLeft = left;
        // The timer only starts when none is running, so firing again does not push back a refill
        // already under way.
        if (left < Math.max(1, DragonMorphPolicy.berkShotAllowance(species)) && s.nextRegenAt <= 0L) {
            s.nextRegenAt = System.currentTimeMillis() + rechargeMillis();
        }
        return left;
    }

    /** Adds one shot per elapsed recharge period, up to the allowance. */
    private static void refillIfReadyIn(State s, String species) {
        if (s.nextRegenAt <= 0L) {
            return;
        }
        int allowance = Math.max(1, DragonMorphPolicy.berkShotAllowance(species));
        // An unset counter is treated as full here.
        if (s.shotsLeft < 0) {
            s.shotsLeft = allowance;
        }
        if (s.shotsLeft >= allowance) {
            s.nextRegenAt = 0L;
            return;
        }
        long now = System.currentTimeMillis();
        int guard = 0;
        // Catches up on every elapsed period. The next time advances from the previous due time,
        // not from now, so late calls lose no progress. For example, allowance 3 with 0 left, due
        // at T and called at T+16 s, gives 2 shots and next due T+30 s. The guard caps one call at
        // 64 refills.
        while (now >= s.nextRegenAt && s.shotsLeft < allowance && guard++ < 64) {
            s.shotsLeft++;
            if (s.shotsLeft >= allowance) {
                s.nextRegenAt = 0L;
                break;
            }
            s.nextRegenAt += rechargeMillis();
        }
    }

    public static String describe(UUID id, String species) {
        return "shots=" + shotsLeft(id, species) + " mirrorShots=" + mirrorShotsLeft(id, species) + " regenInMs="
                + regenRemaining(id) + " pending=" + regenPending(id, species) + " charge="
                + chargeRatio(holdTicks(id, 0));
    }
}
