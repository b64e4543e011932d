package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of the beam-boss channel. The server sends an {@link AcBeamPacket} each tick while a
 * player is channeling, which this caches.
 *
 * <p>{@link #drive} pushes the cached charge/beam state onto the player's fake boss entity through
 * reflection (no compile-time reference to Alex's Caves): charge, firing flag, beam end position
 * (clipped against blocks) and a smoothly ramped {@code beamProgress}.
 */
public final class AcBeamClient {
    private static final String TZ_CLASS = "com.github.alexmodguy.alexscaves.server.entity.living.TremorzillaEntity";

    /** Full Tremorzilla charge value. */
    private static final int TZ_MAX_CHARGE = 1000;
    /** Beam reach when the entity's own can't be read. */
    private static final double FALLBACK_REACH = 100.0;
    /** How long a state lingers after the last packet before we stop driving (crash / logout guard). */
    private static final long STALE_MS = 1500;

    private static final class State {
        final boolean active;
        final float charge;
        final long stamp;

        State(boolean active, float charge) {
            this.active = active;
            this.charge = charge;
            // The stamp comes from the client clock on arrival, so the staleness check never
            // compares against server time.
            this.stamp = System.currentTimeMillis();
        }
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private AcBeamClient() {
    }

    public static void onState(UUID uuid, boolean active, float charge) {
        STATES.put(uuid, new State(active, charge));
    }

    /** Drop a player's tracked beam state. */
    public static void clear(UUID uuid) {
        STATES.remove(uuid);
    }

    /** Is a beam state cached for this player? */
    public static boolean hasState(UUID uuid) {
        return STATES.containsKey(uuid);
    }

    /** Is this player's beam currently active (within the staleness window)? */
    public static boolean isActive(UUID uuid) {
        if (uuid == null) return false;
        State st = STATES.get(uuid);
        return st != null && st.active && (System.currentTimeMillis() - st.stamp) < STALE_MS;
    }

    // ---- reflective member cache (resolved once per class) -------------------------------------

    private static final Map<Class<?>, Members> MEMBERS = new ConcurrentHashMap<>();

    private static final class Members {
        @Nullable Method setCharge;
        @Nullable Method setFiring;
        @Nullable Method setBeamEndPosition;
        /** Beam reach, if the entity exposes one. */
        @Nullable Method getMaxBeamBreakLength;
        @Nullable Field beamProgress, prevBeamProgress, clientBeamEnd, prevClientBeamEnd;
    }

    private static Members members(Class<?> cls) {
        // Members are resolved once per class. Any member not found is cached as null and never
        // looked up again.
        return MEMBERS.computeIfAbsent(cls, c -> {
            Members m = new Members();
            m.setCharge = method(c, "setCharge", int.class);
            m.setFiring = method(c, "setFiring", boolean.class);
            m.setBeamEndPosition = method(c, "setBeamEndPosition", Vec3.class);
            m.getMaxBeamBreakLength = method(c, "getMaxBeamBreakLength");
            m.beamProgress = field(c, "beamProgress");
            m.prevBeamProgress = field(c, "prevBeamProgress");
            m.clientBeamEnd = field(c, "clientBeamEndPosition");
            m.prevClientBeamEnd = field(c, "prevClientBeamEndPosition");
            return m;
        });
    }

    @Nullable
    private static Method method(Class<?> c, String name, Class<?>... params) {
        try {
            // getDeclaredMethod sees methods of any access, but on this class only. getMethod adds
            // public methods inherited from supertypes.
            java.lang.reflect.Method m = c.getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (Throwable e1) {
            try {
                java.lang.reflect.Method m = c.getMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (Throwable e2) { return null; }
        }
    }

    @Nullable
    private static Field field(Class<?> c, String name) {
        Class<?> k = c;
        // getDeclaredField does not search parents, so the loop climbs the hierarchy up to, but
        // not including, Object.
        while (k != null && k != Object.class) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) { k = k.getSuperclass(); }
        }
        return null;
    }

    // ---- per-frame drive ------------------------------------------------------------------------

    /**
     * Drive the fake boss's beam/charge for {@code player} (client thread). Entities without a
     * {@code setFiring} method are left alone.
     */
    public static void drive(LivingEntity fake, Player player) {
        if (fake == null || player == null) return;
        Members m = members(fake.getClass());
        // Having setFiring is the test for a drivable beam boss. Any other entity is left
        // untouched.
        if (m.setFiring == null) return;

        State st = STATES.get(player.m_20148_());
        // Uses the same test as isActive. With no packet for 1500 ms the state counts as idle, so
        // a lost final packet can't leave the beam on.
        boolean active = st != null && st.active && (System.currentTimeMillis() - st.stamp) < STALE_MS;
        // Clamped to [0,1] here, because the packet's value is never range-checked.
        float charge01 = active ? Math.max(0f, Math.min(1f, st.charge)) : 0f;

        // Read before any write, so prevBeamProgress receives last frame's value for
        // interpolation.
        float prevProgress = readFloat(m.beamProgress, fake);
        try {
            // Reached only when the server sends 1: on Tremorzilla's last charge tick, during its
            // beam, and throughout Luxtructosaurus's breath.
            if (active && charge01 >= 1f) {
                // Fully charged: put the entity in its firing state so its renderer draws the beam.
                m.setCharge.invoke(fake, TZ_MAX_CHARGE);
                m.setFiring.invoke(fake, true);

                // Stop the beam at the first block along the look direction.
                double reach = reach(m, fake);
                Vec3 eye = player.m_20299_(1f);
                Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(reach));
                if (player.m_9236_() != null) {
                    BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                            eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    if (hit.m_6662_() == HitResult.Type.BLOCK) end = hit.m_82450_();
                }
                if (m.setBeamEndPosition != null) m.setBeamEndPosition.invoke(fake, end);
                // Keep the client-side beam end equal to the visible beam end.
                writeField(m.clientBeamEnd, fake, end);
                writeField(m.prevClientBeamEnd, fake, end);
                // Ramp beamProgress up so the laser fades in over a few frames.
                float progress = Math.min(1f, prevProgress + 0.15f);
                writeFloat(m.prevBeamProgress, fake, prevProgress);
                writeFloat(m.beamProgress, fake, progress);
            } else {
                // Not fully charged (charging or idle): show the charge, stop firing and clear
                // the beam end.
                m.setCharge.invoke(fake, Math.round(charge01 * TZ_MAX_CHARGE));
                m.setFiring.invoke(fake, false);
                if (m.setBeamEndPosition != null) m.setBeamEndPosition.invoke(fake, (Vec3) null);
                // Let beamProgress drain gradually instead of snapping off in one frame.
                writeFloat(m.prevBeamProgress, fake, prevProgress);
                // Starting from 1, progress drains to 0 in 5 frames.
                writeFloat(m.beamProgress, fake, Math.max(0f, prevProgress - 0.2f));
            }
        } catch (Throwable ignored) {
            // best-effort: a failed reflective drive just leaves the beam as it was
        }
    }

    private static double reach(Members m, LivingEntity fake) {
        try {
            if (m.getMaxBeamBreakLength == null) return FALLBACK_REACH;
            Object v = m.getMaxBeamBreakLength.invoke(fake);
            // A non-number result, or a reach of 1 or less, falls back to 100.
            return (v instanceof Number n && n.doubleValue() > 1) ? n.doubleValue() : FALLBACK_REACH;
        } catch (Throwable e) { return FALLBACK_REACH; }
    }

    private static float readFloat(@Nullable Field f, Object o) {
        // A missing field reads as 0, so the ramp then starts from zero every frame.
        try { return f != null ? f.getFloat(o) : 0f; } catch (Throwable e) { return 0f; }
    }

    private static void writeFloat(@Nullable Field f, Object o, float v) {
        try { if (f != null) f.setFloat(o, v); } catch (Throwable ignored) {}
    }

    private static void writeField(@Nullable Field f, Object o, Object v) {
        try { if (f != null) f.set(o, v); } catch (Throwable ignored) {}
    }
}
