package morph;

import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Tracks morph fakes that must not move from their own simulation: which
 * fakes are currently held still, which fakes were registered at all, each
 * owner's current fake, and counters for the blocked movement.
 */
public final class MorphHeldStill {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Entity types already logged, so each type is logged only once. */
    private static final Set<String> LOGGED_TYPES = ConcurrentHashMap.newKeySet();

    /** Live morph fakes currently flagged for the movement lock. */
    private static final Set<Entity> HELD = ConcurrentHashMap.newKeySet();

    /**
     * Every registered fake. Stays after {@link #end} releases the lock and is
     * only dropped by {@link #forget}.
     */
    private static final Set<Entity> KNOWN = ConcurrentHashMap.newKeySet();

    /** Owner UUID -> that player's current fake. */
    private static final Map<UUID, Entity> CURRENT = new ConcurrentHashMap<>();

    private static final AtomicLong BLOCKED_MOVES = new AtomicLong();
    private static final AtomicLong BLOCKED_DISTANCE_MILLI = new AtomicLong(); // thousandths of a block
    private static final AtomicLong HELD_TICKS = new AtomicLong();

    private MorphHeldStill() {}

    /**
     * Registers a fake for its owner. When {@code heldStill} is set the fake
     * is also locked in place.
     */
    public static void begin(LivingEntity fake, UUID owner, boolean heldStill) {
        if (fake == null) return;
        // Throwables are swallowed here and in the other mutators; callers never see an exception.
        try {
            // Added even when not held, so isFake is true for every registered fake.
            KNOWN.add(fake);
            if (owner != null) {
                // A new fake for the same owner evicts the old one from both sets, so it stops
                // counting as a fake or being pinned.
                Entity prev = CURRENT.put(owner, fake);
                if (prev != null && prev != fake) { HELD.remove(prev); KNOWN.remove(prev); }
            }
            if (heldStill) {
                HELD.add(fake);
                // Counts begin calls with the lock set; end never decrements it.
                HELD_TICKS.incrementAndGet();
            }
        } catch (Throwable ignored) {}
    }

    /** Releases the movement lock; the fake stays known. */
    public static void end(LivingEntity fake) {
        if (fake == null) return;
        try { HELD.remove(fake); } catch (Throwable ignored) {}
    }

    /** Drops the owner's current fake from all tracking. */
    public static void forget(UUID owner) {
        if (owner == null) return;
        try {
            Entity e = CURRENT.remove(owner);
            // Only the owner's current fake is removed; a fake begun with a null owner stays in
            // KNOWN.
            if (e != null) { HELD.remove(e); KNOWN.remove(e); }
        } catch (Throwable ignored) {}
    }

    /** The lock's answer: pin this fake against its own movement? */
    public static boolean blocksMovement(Entity entity) {
        return entity != null && HELD.contains(entity);
    }

    /** Whether this entity is a registered morph fake. */
    public static boolean isFake(Entity entity) {
        return entity != null && KNOWN.contains(entity);
    }

    /**
     * Records a blocked movement of a fake (horizontal distance only) and
     * logs the first one per entity type. Never throws.
     */
    public static void noteBlocked(Entity self, Vec3 attempted) {
        // Counted first, so the move is recorded even if the distance part fails.
        BLOCKED_MOVES.incrementAndGet();
        double d = 0.0;
        try {
            if (attempted != null) {
                // The two components are squared and summed; e.g. 3 and 4 give 5 blocks, stored as
                // 5000.
                d = Math.sqrt(attempted.f_82479_ * attempted.f_82479_
                        + attempted.f_82481_ * attempted.f_82481_);
                BLOCKED_DISTANCE_MILLI.addAndGet(Math.round(d * 1e3));
            }
        } catch (Throwable ignored) {}
        try {
            if (self == null) return;
            String key;
            try {
                // Falls back to the class name, so logging still dedupes when the type key can't
                // be read.
                key = String.valueOf(EntityType.m_20613_(self.m_6095_()));
            } catch (Throwable ignored) {
                key = self.getClass().getName();
            }
            // add is false for a seen key, so each key logs once per run, with that first blocked
            // move's distance.
            if (LOGGED_TYPES.add(key)) {
                LOGGER.info("[MorphWalk] durus kilidi devrede: {} — canli kendi tick'inde artik yer degistiremez (ilk kesilen hareket={} blok). Bu satir yoksa kanca hedefini bulamamis demektir.",
                        key, String.format(Locale.ROOT, "%.3f", d));
            }
        } catch (Throwable ignored) {}
    }

    public static Entity current(UUID owner) {
        return owner == null ? null : CURRENT.get(owner);
    }

    public static long heldTicks() { return HELD_TICKS.get(); }
    public static long blockedMoves() { return BLOCKED_MOVES.get(); }
    /**
     * Thousandths back to blocks: 5000 reads as 5.0.
     */
    public static double blockedDistance() { return BLOCKED_DISTANCE_MILLI.get() / 1e3; }

    public static String debug() {
        return String.format(Locale.ROOT,
                "kilit=%d kesilenHareket=%d (%.2f blok)",
                HELD_TICKS.get(), BLOCKED_MOVES.get(), blockDist());
    }

    private static double blockDist() {
        return BLOCKED_DISTANCE_MILLI.get() / 1e3;
    }
}
