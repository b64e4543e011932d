/*
 * Tracks per-player ability timing in static concurrent maps keyed by UUID and measured in game
 * ticks that callers supply. STATES and MIRROR each hold one timed ability run with its species,
 * end tick and step counter; COOLDOWNS and MIRROR_COOLDOWNS hold cooldown end ticks keyed by
 * player and species; VOLLEYS schedules repeated shots. Species names are normalized through
 * DragonMorphPolicy.speciesOf wherever they are stored or compared. Entries stay until an expiry
 * check, a stop or close call, or forget removes them, so callers must call forget when a player
 * is no longer tracked.
 */
package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BerkAbilityState {

    private BerkAbilityState() {
    }

    /**
     * endTick of -1 means no end has been set yet; a freshly created State counts as neither
     * active nor expired.
     */
    private static final class State {
        String species = "";
        int endTick = -1;
        int steps = 0;
    }

    /**
     * The primary set of run timers and cooldowns; the mirror set has the same shape but its own
     * methods, and the two never affect each other.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, State> MIRROR = new ConcurrentHashMap<>();
    private static final Map<String, Integer> COOLDOWNS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> MIRROR_COOLDOWNS = new ConcurrentHashMap<>();
    // Each entry is {shots left, next shot tick, interval ticks}.
    private static final Map<UUID, int[]> VOLLEYS = new ConcurrentHashMap<>();

    /**
     * Converts at 20 ticks per second; negative seconds count as zero.
     */
    private static int secondsToTicks(int seconds) {
        return Math.max(0, seconds) * 20;
    }

    /**
     * Joins the UUID and the normalized species with "|", so forget can clear every species of one
     * player by prefix.
     */
    private static String coolKey(UUID id, String species) {
        return id + "|" + (species == null ? "" : DragonMorphPolicy.speciesOf(species));
    }

    /**
     * A positive duration stores an absolute end tick; zero or negative seconds clear any existing
     * cooldown instead.
     */
    private static void putCooldown(Map<String, Integer> map, String key, int cooldownSeconds, int nowTick) {
        int ticks = secondsToTicks(cooldownSeconds);
        if (ticks > 0) {
            map.put(key, nowTick + ticks);
        } else {
            map.remove(key);
        }
    }

    /**
     * Returns the ticks left, and removes the entry when it has run out. An end of 120 read at
     * tick 100 gives 20; read at tick 120 it removes the entry and gives 0.
     */
    private static int cooldownLeft(Map<String, Integer> map, String key, int nowTick) {
        Integer end = map.get(key);
        if (end == null) {
            return 0;
        }
        int left = end - nowTick;
        if (left <= 0) {
            map.remove(key);
            return 0;
        }
        return left;
    }

    /**
     * A null id gets a throwaway State that is not stored, so writes to it are lost.
     */
    private static State state(Map<UUID, State> map, UUID id) {
        return id == null ? new State() : map.computeIfAbsent(id, k -> new State());
    }

    /**
     * Clears all state, volley and cooldown entries for one player, in both the primary and mirror
     * sets.
     */
    public static void forget(UUID id) {
        if (id == null) {
            return;
        }
        STATES.remove(id);
        MIRROR.remove(id);
        VOLLEYS.remove(id);
        String prefix = id + "|";
        COOLDOWNS.keySet().removeIf(k -> k.startsWith(prefix));
        MIRROR_COOLDOWNS.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /**
     * The first shot is due one interval after nowTick, not immediately; calling again replaces
     * any running volley.
     */
    public static void startVolley(UUID id, int shots, int intervalTicks, int nowTick) {
        if (id == null || shots <= 0) {
            return;
        }
        int interval = Math.max(1, intervalTicks);
        VOLLEYS.put(id, new int[]{shots, nowTick + interval, interval});
    }

    public static boolean volleyPending(UUID id) {
        return id != null && VOLLEYS.containsKey(id);
    }

    /**
     * Returns true at most once per due tick and moves the schedule on. For example, 3 shots with
     * interval 5 started at tick 100 fire at ticks 105, 110 and 115, and then the entry is
     * removed.
     */
    public static boolean volleyDue(UUID id, int nowTick) {
        if (id == null) {
            return false;
        }
        int[] v = VOLLEYS.get(id);
        if (v == null || nowTick < v[1]) {
            return false;
        }
        // The array in the map is changed in place, so the count and next tick are updated without
        // another put.
        int shots = --v[0];
        if (shots <= 0) {
            VOLLEYS.remove(id);
        } else {
            v[1] = nowTick + v[2];
        }
        return true;
    }

    public static void forgetVolley(UUID id) {
        if (id != null) {
            VOLLEYS.remove(id);
        }
    }

    /**
     * Reuses the player's existing State if there is one, resetting species, end tick and step
     * counter. The end is at least one tick after nowTick.
     */
    public static void start(UUID id, String species, int ticks, int nowTick) {
        if (id == null) {
            return;
        }
        State s = state(STATES, id);
        s.species = DragonMorphPolicy.speciesOf(species);
        s.endTick = nowTick + Math.max(1, ticks);
        s.steps = 0;
    }

    public static void stop(UUID id) {
        if (id != null) {
            STATES.remove(id);
        }
    }

    /**
     * Ends the run and starts the cooldown for the given species, which may differ from the
     * species that was running.
     */
    public static void closeWithCooldown(UUID id, String species, int cooldownSeconds, int nowTick) {
        if (id == null) {
            return;
        }
        STATES.remove(id);
        putCooldown(COOLDOWNS, coolKey(id, species), cooldownSeconds, nowTick);
    }

    public static boolean onCooldown(UUID id, String species, int nowTick) {
        return cooldownRemainingTicks(id, species, nowTick) > 0;
    }

    public static String pendingSpecies(UUID id) {
        if (id == null) {
            return null;
        }
        State s = STATES.get(id);
        return s == null || s.species.isEmpty() ? null : s.species;
    }

    public static int cooldownRemainingTicks(UUID id, String species, int nowTick) {
        if (id == null) {
            return 0;
        }
        return cooldownLeft(COOLDOWNS, coolKey(id, species), nowTick);
    }

    /**
     * Stays true on every call from the end tick onward until the entry is removed by stop,
     * closeWithCooldown or forget.
     */
    public static boolean justExpired(UUID id, int nowTick) {
        if (id == null) {
            return false;
        }
        State s = STATES.get(id);
        return s != null && s.endTick >= 0 && nowTick >= s.endTick;
    }

    /**
     * True only before the end tick and only when the normalized species matches the one stored by
     * start.
     */
    public static boolean active(UUID id, String species, int nowTick) {
        if (id == null) {
            return false;
        }
        State s = STATES.get(id);
        if (s == null || s.endTick < 0) {
            return false;
        }
        if (nowTick >= s.endTick) {
            return false;
        }
        return s.species.equals(DragonMorphPolicy.speciesOf(species));
    }

    public static String activeSpecies(UUID id, int nowTick) {
        if (id == null) {
            return null;
        }
        State s = STATES.get(id);
        if (s == null || s.endTick < 0 || nowTick >= s.endTick) {
            return null;
        }
        return s.species;
    }

    public static int remainingTicks(UUID id, int nowTick) {
        if (id == null) {
            return 0;
        }
        State s = STATES.get(id);
        if (s == null || s.endTick < 0) {
            return 0;
        }
        return Math.max(0, s.endTick - nowTick);
    }

    /**
     * Counts calls, not ticks: the first call returns true and then every interval-th call does.
     * With interval 4, calls 1, 5 and 9 return true. Returns false when no run is stored.
     */
    public static boolean stepDue(UUID id, int intervalTicks) {
        if (id == null) {
            return false;
        }
        State s = STATES.get(id);
        if (s == null) {
            return false;
        }
        int interval = Math.max(1, intervalTicks);
        boolean due = (s.steps % interval) == 0;
        s.steps++;
        return due;
    }

    /**
     * Same reset rules as start, but recorded in the mirror map.
     */
    public static void mirrorStart(UUID id, String species, int ticks, int nowTick) {
        if (id == null) {
            return;
        }
        State s = state(MIRROR, id);
        s.species = DragonMorphPolicy.speciesOf(species);
        s.endTick = nowTick + Math.max(1, ticks);
        s.steps = 0;
    }

    public static void mirrorStop(UUID id) {
        if (id != null) {
            MIRROR.remove(id);
        }
    }

    public static void mirrorCloseWithCooldown(UUID id, String species, int cooldownSeconds, int nowTick) {
        if (id == null) {
            return;
        }
        MIRROR.remove(id);
        putCooldown(MIRROR_COOLDOWNS, coolKey(id, species), cooldownSeconds, nowTick);
    }

    public static int mirrorCooldownRemainingTicks(UUID id, String species, int nowTick) {
        if (id == null) {
            return 0;
        }
        return cooldownLeft(MIRROR_COOLDOWNS, coolKey(id, species), nowTick);
    }

    public static boolean mirrorOnCooldown(UUID id, String species, int nowTick) {
        return mirrorCooldownRemainingTicks(id, species, nowTick) > 0;
    }

    /**
     * A species change removes the mirror run without any cooldown. Reaching the end tick closes
     * it and starts the cooldown that DragonMorphPolicy gives for the stored species.
     */
    public static void mirrorTick(UUID id, String currentSpecies, int nowTick) {
        if (id == null) {
            return;
        }
        State s = MIRROR.get(id);
        if (s == null) {
            return;
        }
        if (currentSpecies == null || !s.species.equals(DragonMorphPolicy.speciesOf(currentSpecies))) {
            MIRROR.remove(id);
            return;
        }
        if (s.endTick >= 0 && nowTick >= s.endTick) {
            mirrorCloseWithCooldown(id, s.species,
                    DragonMorphPolicy.berkSustainedCooldownSeconds(s.species), nowTick);
        }
    }

    public static int mirrorRemainingTicks(UUID id, int nowTick) {
        if (id == null) {
            return 0;
        }
        State s = MIRROR.get(id);
        if (s == null || s.endTick < 0) {
            return 0;
        }
        return Math.max(0, s.endTick - nowTick);
    }

    public static boolean mirrorActive(UUID id, String species, int nowTick) {
        if (id == null) {
            return false;
        }
        State s = MIRROR.get(id);
        if (s == null || s.endTick < 0 || nowTick >= s.endTick) {
            return false;
        }
        return s.species.equals(DragonMorphPolicy.speciesOf(species));
    }

    /**
     * Unlike mirrorTick, removes an expired mirror run without starting a cooldown.
     */
    public static void mirrorExpire(UUID id, int nowTick) {
        if (id == null) {
            return;
        }
        State s = MIRROR.get(id);
        if (s != null && s.endTick >= 0 && nowTick >= s.endTick) {
            MIRROR.remove(id);
        }
    }

    /**
     * Builds a one-line summary: "null" for no active species, 0 for no remaining time.
     */
    public static String describe(UUID id, int nowTick) {
        return "server=" + activeSpecies(id, nowTick) + " serverLeft=" + remainingTicks(id, nowTick)
                + " mirrorLeft=" + mirrorRemainingTicks(id, nowTick)
                + " volley=" + volleyPending(id);
    }
}
