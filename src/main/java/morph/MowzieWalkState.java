/*
 * Drives the walk state of a fake morph entity that follows a player. It finds fields and methods
 * by name through reflection and caches each lookup per class, with a hit map plus a miss set. It
 * then writes directional walk values, steps animation timers, pins a frame counter, holds leg
 * heights and edits the vanilla walk animation fields. Per-entity state lives in static concurrent
 * maps keyed by the integer from m_19879_: held walk positions, airborne fades, frame phases, leg
 * plants, settle counters and pose blends. trackSettle advances the pose blend that
 * freezeFrameTick, poseHoldActive and holdStill read. Most reflective steps catch Throwable, so a
 * missing member makes that step a no-op or return null, -1 or NaN.
 */
package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.phys.Vec3;

/**
 * Reflection-based helpers that drive, settle or freeze the walk animation state of
 * Mowzie's Mobs morph entities (directional walk fields, ControlledAnimation timers,
 * frame counters, leg solvers and the vanilla WalkAnimationState).
 * <p>
 * Everything is looked up by reflection, since Mowzie's Mobs may not be present at runtime.
 */

public final class MowzieWalkState {

    // --- Directional walk fields ---

    private static final String[] MOVE_FIELDS =
            { "moveDirForward", "moveDirBackward", "moveDirLeft", "moveDirRight" };
    /**
     * Index-aligned with MOVE_FIELDS, so prev[i] always pairs with move[i]; zeroDirectional and
     * applyDirectional rely on this when they copy each current value into its previous slot.
     */
    private static final String[] PREV_FIELDS =
            { "prevMoveDirForward", "prevMoveDirBackward", "prevMoveDirLeft", "prevMoveDirRight" };

    /**
     * MOVE_CACHE holds only complete four-field sets and PREV_CACHE may hold arrays with null
     * slots. NO_MOVE remembers classes that lack any move field, so the hierarchy walk runs at
     * most once per class.
     */
    private static final Map<Class<?>, Field[]> MOVE_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Field[]> PREV_CACHE = new ConcurrentHashMap<>();
    private static final Set<Class<?>> NO_MOVE = ConcurrentHashMap.newKeySet();

    /**
     * Walks from the given class up to, but not including, Object, and returns the first declared
     * field with this name whose type is exactly double. It is made accessible before it is
     * returned. A same-named field of another type in a subclass is passed over and the search
     * continues in the superclass. The method returns null when no level matches.
     */
    private static Field findDoubleField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Skips a mismatched type instead of failing, so a shadowing non-double field in a
                // subclass does not hide a double field higher up.
                if (f.getType() != double.class) continue;
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * Does the class have all four directional walk fields?
     */
    public static boolean hasDirectionalWalk(Class<?> cls) {
        // This is true only when moveFields resolved all four names, so a class that has three of
        // them counts as having no directional walk.
        return moveFields(cls) != null;
    }

    /**
     * Per-class cache of the resolved doDirectionalWalk method, plus the classes known to lack it.
     * Each class is searched through its hierarchy at most once.
     */
    private static final Map<Class<?>, Method> DIRECTIONAL_METHOD = new ConcurrentHashMap<>();
    private static final Set<Class<?>> NO_DIRECTIONAL_METHOD = ConcurrentHashMap.newKeySet();

    /**
     * Result of the morph's own {@code doDirectionalWalk()} method, or null if it has none.
     */
    public static Boolean directionalWalkDecision(LivingEntity fake) {
        // A null fake and a class without the method both give null, so callers can tell "no
        // opinion" apart from true and false.
        if (fake == null) return null;
        Class<?> cls = fake.getClass();
        Method m = DIRECTIONAL_METHOD.get(cls);
        if (m == null) {
            if (NO_DIRECTIONAL_METHOD.contains(cls)) return null;
            // Searches declared methods from the subclass upward, so a private override lower in
            // the hierarchy wins over the parent's version. The loop leaves m null when no level
            // declares it.
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    m = c.getDeclaredMethod("doDirectionalWalk");
                    m.setAccessible(true);
                    break;
                } catch (NoSuchMethodException ignored) {
                    m = null;
                }
            }
            if (m == null) {
                NO_DIRECTIONAL_METHOD.add(cls);
                return null;
            }
            DIRECTIONAL_METHOD.put(cls, m);
        }
        try {
            // Invokes the method fresh on every call; only the Method object is cached, never the
            // result.
            Object r = m.invoke(fake);
            // Any non-Boolean return, including null, becomes null. An exception thrown inside the
            // morph's method is swallowed and also yields null.
            return r instanceof Boolean b ? b : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * All-or-nothing: if even one of the four directional names is missing as a double field, the
     * class goes into NO_MOVE and null is returned. Callers therefore either get all four fields
     * in the MOVE_FIELDS order or nothing.
     */
    private static Field[] moveFields(Class<?> cls) {
        Field[] c = MOVE_CACHE.get(cls);
        if (c != null) return c;
        if (NO_MOVE.contains(cls)) return null;
        Field[] out = new Field[MOVE_FIELDS.length];
        for (int i = 0; i < MOVE_FIELDS.length; i++) {
            out[i] = findDoubleField(cls, MOVE_FIELDS[i]);
            if (out[i] == null) {
                NO_MOVE.add(cls);
                return null;
            }
        }
        MOVE_CACHE.put(cls, out);
        return out;
    }

    /**
     * Unlike moveFields, this never returns null and never records a miss. The cached array has
     * one slot per axis, each either a Field or null, and callers must check each slot.
     */
    private static Field[] prevFields(Class<?> cls) {
        Field[] c = PREV_CACHE.get(cls);
        if (c != null) return c;
        // Eksik prev varsa null (o eksenin prev'i uygulanmaz)
        Field[] out = new Field[PREV_FIELDS.length];
        for (int i = 0; i < PREV_FIELDS.length; i++) {
            out[i] = findDoubleField(cls, PREV_FIELDS[i]);
        }
        PREV_CACHE.put(cls, out);
        return out;
    }

    // --- walkAnim (ControlledAnimation) ---

    /**
     * Whether the class has walk animation objects.
     */
    public static boolean hasWalkAnim(Class<?> cls) {
        // This is true when caWalkFields found at least one ControlledAnimation field with a
        // walk-like name, or else a non-primitive field named walkAnim.
        return caWalkFields(cls) != null;
    }

    /**
     * MowziesMobs ControlledAnimation class, resolved by reflection only.
     */
    private static volatile Class<?> CONTROLLED_CLASS;
    /**
     * Set to true only after the class lookup has run, whether it succeeded or not. A failed
     * lookup is therefore never retried, and CONTROLLED_CLASS stays null.
     */
    private static volatile boolean controlledChecked;

    // Hareketle ilgili alan adlarını tanımak için desen
    private static final Pattern WALKISH = Pattern.compile(
            "(?i).*(walk|leg|step|stride|limb|move|foot|locomot|run|gait|pace).*");

    /**
     * Double-checked lock on the volatile flag: the first caller loads the class by name inside
     * the lock, and later callers return the stored result without locking.
     */
    private static Class<?> controlledClass() {
        if (!controlledChecked) {
            synchronized (MowzieWalkState.class) {
                if (!controlledChecked) {
                    try {
                        CONTROLLED_CLASS = Class.forName(
                                "com.bobmowzie.mowziesmobs.client.model.tools.ControlledAnimation");
                    } catch (Throwable t) {
                        // Catching Throwable also covers linkage errors, so a runtime without this
                        // library leaves CONTROLLED_CLASS null instead of propagating the error.
                        CONTROLLED_CLASS = null;
                    }
                    controlledChecked = true;
                }
            }
        }
        return CONTROLLED_CLASS;
    }

    /**
     * Non-primitive field by name, searched up the class hierarchy.
     */
    private static Field findNonPrimitiveField(Class<?> cls, String name) {
        // Same upward walk as findDoubleField, except that it accepts any reference or array type
        // and skips primitives. It is used for the walkAnim fallback, whose type is not checked
        // further.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (f.getType().isPrimitive()) continue;
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * Caches the resolved walk-animation fields per class, and the classes that have none. The
     * order of each cached array fixes which object walkAnimObject treats as first.
     */
    private static final Map<Class<?>, Field[]> CA_WALK_CACHE = new ConcurrentHashMap<>();
    private static final Set<Class<?>> NO_CA_WALK = ConcurrentHashMap.newKeySet();

    /**
     * ControlledAnimation fields with walk-like names; falls back to a field named {@code walkAnim}.
     */
    private static Field[] caWalkFields(Class<?> cls) {
        // Gathers fields from the subclass up the hierarchy. The result order is subclass fields
        // first, then each superclass in declaration order, and walkAnimObject and walkAnimTimer
        // depend on it. A class with neither kind of field is recorded as a miss.
        Field[] c = CA_WALK_CACHE.get(cls);
        if (c != null) return c;
        if (NO_CA_WALK.contains(cls)) return null;
        List<Field> out = new ArrayList<>(2);
        Class<?> controlled = controlledClass();
        if (controlled != null) {
            // Runs only when the ControlledAnimation class could be loaded. Otherwise only the
            // walkAnim fallback can produce a result.
            for (Class<?> c2 = cls; c2 != null && c2 != Object.class; c2 = c2.getSuperclass()) {
                for (Field f : c2.getDeclaredFields()) {
                    // Both tests must pass. Field "legAnim" of a ControlledAnimation subtype
                    // matches WALKISH through "leg", but a ControlledAnimation field named
                    // "idleAnim" does not.
                    if (controlled.isAssignableFrom(f.getType())
                            && WALKISH.matcher(f.getName()).matches()) {
                        f.setAccessible(true);
                        out.add(f);
                    }
                }
            }
        }
        if (out.isEmpty()) {
            // Used only when the typed search found nothing. It returns at most one field,
            // whatever its declared type, so later method lookups on its value may fail and be
            // skipped.
            Field legacy = findNonPrimitiveField(cls, "walkAnim");
            if (legacy != null) out.add(legacy);
        }
        if (out.isEmpty()) {
            NO_CA_WALK.add(cls);
            return null;
        }
        Field[] arr = out.toArray(new Field[0]);
        CA_WALK_CACHE.put(cls, arr);
        return arr;
    }

    /**
     * Animation object method lookup.
     */
    private static final Map<Class<?>, Method> CA_DECREASE = new ConcurrentHashMap<>();
    /**
     * One cache per method name, keyed by the runtime class of the animation object, plus one miss
     * set shared by all three names.
     */
    private static final Map<Class<?>, Method> CA_INCREASE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> CA_TIMER = new ConcurrentHashMap<>();
    private static final Set<Class<?>> NO_CA_METHODS = ConcurrentHashMap.newKeySet();

    /**
     * Resolves a public no-argument method by name on the object's runtime class and caches it in
     * the map that belongs to that name. A null object yields null.
     */
    private static Method caMethod(Object ca, Map<Class<?>, Method> cache, String name) {
        if (ca == null) return null;
        Class<?> cls = ca.getClass();
        Method c = cache.get(cls);
        if (c != null) return c;
        // The miss set is shared across decreaseTimer, increaseTimer and getTimer. Once any of
        // these names fails for a class, later lookups of the others that are not already cached
        // also return null for that class.
        if (NO_CA_METHODS.contains(cls)) return null;
        try {
            Method m = cls.getMethod(name);
            cache.put(cls, m);
            return m;
        } catch (Throwable t) {
            NO_CA_METHODS.add(cls);
            return null;
        }
    }

    // --- Yön alanı uygulayıcıları ---

    public static void zeroDirectional(LivingEntity fake) {
        // Copies each current directional value into its previous field where one exists, then
        // sets all four current values to 0. A class without the four move fields is left
        // untouched.
        if (fake == null) return;
        Field[] move = moveFields(fake.getClass());
        if (move == null) return;
        Field[] prev = prevFields(fake.getClass());
        try {
            for (int i = 0; i < move.length; i++) {
                // Copying before zeroing means the previous field holds the last non-zeroed value
                // for one call. A second call then also zeroes the previous field.
                if (prev != null && prev[i] != null) prev[i].setDouble(fake, move[i].getDouble(fake));
                move[i].setDouble(fake, 0.0D);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Splits the horizontal part of worldMovement into four non-negative weights relative to the
     * fake's f_20883_ angle. It shifts current values into previous ones first, exactly as
     * zeroDirectional does.
     */
    public static void applyDirectional(LivingEntity fake, Vec3 worldMovement) {
        if (fake == null || worldMovement == null) return;
        Field[] move = moveFields(fake.getClass());
        if (move == null) return;
        Field[] prev = prevFields(fake.getClass());
        try {
            // Drops the middle component by building a vector from only the first and third
            // components, so vertical motion never feeds the directional weights.
            Vec3 horiz = new Vec3(worldMovement.f_82479_, 0.0D, worldMovement.f_82481_);
            double[] values = new double[4]; // same order: forward, backward, left, right
            // Below the 1.0E-4 cutoff the values array stays all zeros, so near-zero movement
            // writes 0 to all four axes.
            if (horiz.m_82553_() > 1.0E-4D) {
                // The vector is turned by f_20883_ + 90 degrees, converted to radians. The result
                // is then flattened with the (1, 0, 1) factor, checked again against the cutoff
                // and normalized before the dot products.
                Vec3 d = horiz.m_82524_((float) Math.toRadians(fake.f_20883_ + 90.0F));
                d = d.m_82542_(1.0D, 0.0D, 1.0D);
                if (d.m_82553_() > 1.0E-4D) {
                    d = d.m_82541_();
                    // Each weight is the dot product with one unit axis, clamped at 0. For a unit
                    // vector (0.6, 0, 0.8) this gives forward 0.6, backward 0, left 0 and right
                    // 0.8, so at most two opposite-free axes are non-zero.
                    values[0] = Math.max(0.0D, d.m_82526_(new Vec3(1.0D, 0.0D, 0.0D))); // forward
                    values[1] = Math.max(0.0D, d.m_82526_(new Vec3(-1.0D, 0.0D, 0.0D))); // backward
                    values[2] = Math.max(0.0D, d.m_82526_(new Vec3(0.0D, 0.0D, -1.0D))); // left
                    values[3] = Math.max(0.0D, d.m_82526_(new Vec3(0.0D, 0.0D, 1.0D))); // right
                }
            }
            // The write loop runs even when no weight was computed, so a stationary fake always
            // ends with zeros, and the previous fields receive the old values.
            for (int i = 0; i < move.length; i++) {
                if (prev != null && prev[i] != null) prev[i].setDouble(fake, move[i].getDouble(fake));
                move[i].setDouble(fake, values[i]);
            }
        } catch (Throwable ignored) {
        }
    }

    private static final Map<Class<?>, Field> CA_PREV_FIELD = new ConcurrentHashMap<>();
    private static final Set<Class<?>> NO_CA_PREV = ConcurrentHashMap.newKeySet();

    /**
     * Timer divisor for the number of decrease steps per settle call.
     */
    private static final int RAMP_DIVISOR = 6;
    /**
     * Miss set for the int prevtimer field. NO_CA_PREV, declared above it, instead marks classes
     * that lack setTimer(int).
     */
    private static final Set<Class<?>> NO_CA_PREV_FIELD = ConcurrentHashMap.newKeySet();

    /**
     * Finds an int field named prevtimer on the animation object's class hierarchy, caching hits
     * in CA_PREV_FIELD and misses in NO_CA_PREV_FIELD. zeroPrevTimer and walkAnimPrevTimer fill
     * the same map.
     */
    @Nullable
    private static Field prevTimerField(Class<?> cls) {
        Field cached = CA_PREV_FIELD.get(cls);
        if (cached != null) return cached;
        if (NO_CA_PREV_FIELD.contains(cls)) return null;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("prevtimer");
                if (f.getType() != int.class) continue;
                f.setAccessible(true);
                CA_PREV_FIELD.put(cls, f);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        NO_CA_PREV_FIELD.add(cls);
        return null;
    }

    /**
     * Writes value into prevtimer when the field exists; otherwise it does nothing. Failures are
     * swallowed, so a null animation object or an inaccessible field leaves the object unchanged.
     */
    private static void writePrevTimer(Object ca, int value) {
        if (ca == null) return;
        try {
            Field prev = prevTimerField(ca.getClass());
            if (prev != null) prev.setInt(ca, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls {@code decreaseTimer} on every walk animation object {@code steps} times.
     */
    public static void settleWalkAnim(LivingEntity fake, int steps) {
        // A non-positive steps value runs the loop zero times. A failure on one field is caught
        // per field, so the remaining walk-animation objects are still stepped.
        if (fake == null) return;
        Field[] fields = caWalkFields(fake.getClass());
        if (fields == null) return;
        for (Field f : fields) {
            try {
                Object ca = f.get(fake);
                Method m = caMethod(ca, CA_DECREASE, "decreaseTimer");
                if (m == null) continue;
                // Each invoke is a separate call to decreaseTimer. steps 3 therefore calls it
                // three times per object, and the object's own lower limit decides where the timer
                // stops.
                for (int i = 0; i < steps; i++) m.invoke(ca);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Keyed by class name plus "#setTimer" rather than by Class, and filled lazily by
     * zeroPrevTimer.
     */
    private static final Map<String, Method> CA_SET_TIMER = new ConcurrentHashMap<>();

    /**
     * Ramps the walk animation timers down towards zero; a timer that is already zero or
     * unreadable gets its timer reset to 0 directly.
     */
    public static void settleWalkAnimToZero(LivingEntity fake) {
        // Reads the timer through getTimer when available. A positive timer first gets copied into
        // prevtimer and is then stepped down by several decreaseTimer calls. A zero or unreadable
        // timer goes through zeroPrevTimer instead. Objects without decreaseTimer are skipped
        // entirely.
        if (fake == null) return;
        Field[] fields = caWalkFields(fake.getClass());
        if (fields == null) return;
        for (Field f : fields) {
            try {
                Object ca = f.get(fake);
                Method dec = caMethod(ca, CA_DECREASE, "decreaseTimer");
                if (dec == null) continue;
                Method get = caMethod(ca, CA_TIMER, "getTimer");
                // -1 marks "unknown": it stays -1 when getTimer is missing or returns a
                // non-Integer. That value falls into the same branch as a zero timer.
                int timer = -1;
                if (get != null) {
                    Object v = get.invoke(ca);
                    if (v instanceof Integer iv) timer = iv;
                }
                // At zero there is nothing to ramp, so only the previous value is cleared. This
                // lets a settled animation report 0 for both its current and previous timers.
                if (timer == 0) zeroPrevTimer(ca);
                else if (timer < 0) zeroPrevTimer(ca); // unknown timer
                else {
                    // Saves the timer read before stepping into prevtimer, so after this call
                    // prevtimer holds the pre-ramp value and the timer holds the reduced one.
                    writePrevTimer(ca, timer);
                    // One decrease per six timer units, at least 1 and at most 16. For example,
                    // timer 30 gives 5 calls, timer 3 gives 1 call, and timer 120 gives 20, which
                    // is capped at 16.
                    int steps = Math.min(16, Math.max(1, Math.abs(timer) / RAMP_DIVISOR));
                    for (int i = 0; i < steps; i++) dec.invoke(ca);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Calls {@code setTimer(0)} if available, otherwise writes 0 into the {@code prevtimer} field.
     */
    private static void zeroPrevTimer(Object ca) {
        // Prefers the object's public setTimer(int) with argument 0 and returns after it. Only
        // when that method is missing does it write 0 directly into an int prevtimer field found
        // up the hierarchy.
        if (ca == null) return;
        Class<?> cls = ca.getClass();
        // The cache key is built from the class name, so it is separate from the Class-keyed
        // caches used elsewhere in this class.
        String key = cls.getName() + "#setTimer";
        try {
            Method set = CA_SET_TIMER.get(key);
            // A class already in NO_CA_PREV skips the getMethod attempt and goes straight to the
            // prevtimer field path.
            if (set == null && !NO_CA_PREV.contains(cls)) {
                try {
                    set = cls.getMethod("setTimer", int.class);
                    CA_SET_TIMER.put(key, set);
                } catch (Throwable t) {
                    NO_CA_PREV.add(cls);
                }
            }
            // setTimer(0) is given priority over the field write; the field below is written only
            // when no such method exists.
            if (set != null) {
                set.invoke(ca, 0);
                return;
            }
            // Reuses a prevtimer field that prevTimerField or walkAnimPrevTimer may already have
            // cached. A hit found here is also cached for them, but a miss is not recorded.
            Field prev = CA_PREV_FIELD.get(cls);
            if (prev == null) {
                for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                    try {
                        Field f = c.getDeclaredField("prevtimer");
                        if (f.getType() == int.class) {
                            f.setAccessible(true);
                            prev = f;
                            break;
                        }
                    } catch (NoSuchFieldException ignored) {
                    }
                }
                if (prev != null) CA_PREV_FIELD.put(cls, prev);
            }
            if (prev != null) prev.setInt(ca, 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Delegates to m_146867_ on the fake and swallows any failure. freezeWalkSignals, holdAirborne
     * and neutralizeApparentMovement all call this first, before anything else.
     */
    public static void refreshOldPosition(LivingEntity fake) {
        if (fake == null) return;
        try {
            fake.m_146867_();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls {@code increaseTimer} on every walk animation object {@code steps} times.
     */
    public static void advanceWalkAnim(LivingEntity fake, int steps) {
        // Mirror of settleWalkAnim using increaseTimer: each walk-animation object gets steps
        // separate calls, and per-field failures are isolated.
        if (fake == null) return;
        Field[] fields = caWalkFields(fake.getClass());
        if (fields == null) return;
        for (Field f : fields) {
            try {
                Object ca = f.get(fake);
                Method m = caMethod(ca, CA_INCREASE, "increaseTimer");
                if (m == null) continue;
                for (int i = 0; i < steps; i++) m.invoke(ca);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads only the first walk-animation object. It tries a public getPrevTimer method, which is
     * looked up again on every call, and falls back to the prevtimer field. It returns -1 when no
     * object, method or field is available.
     */
    public static int walkAnimPrevTimer(LivingEntity fake) {
        Object ca = walkAnimObject(fake);
        if (ca == null) return -1;
        Class<?> cls = ca.getClass();
        try {
            // Any failure here, including a missing method or an invoke error, drops into the
            // field fallback in the catch block.
            Method m = cls.getMethod("getPrevTimer");
            Object v = m.invoke(ca);
            if (!(v instanceof Integer i)) return -1;
            return i;
        } catch (Throwable e) {
            // no getter: read the prevtimer field instead
            try {
                // Shares CA_PREV_FIELD with zeroPrevTimer and prevTimerField, and caches a newly
                // found field there for them.
                Field prev = CA_PREV_FIELD.get(cls);
                if (prev == null) {
                    for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                        try {
                            Field f = c.getDeclaredField("prevtimer");
                            if (f.getType() == int.class) {
                                f.setAccessible(true);
                                prev = f;
                                break;
                            }
                        } catch (NoSuchFieldException ignored) {
                        }
                    }
                    if (prev != null) CA_PREV_FIELD.put(cls, prev);
                }
                // -1 doubles as "unavailable", so a real prevtimer of -1 cannot be told apart from
                // a missing field.
                return prev == null ? -1 : prev.getInt(ca);
            } catch (Throwable t) {
                return -1;
            }
        }
    }

    /**
     * Current timer of the first walk-animation object, through the cached getTimer. It returns -1
     * for no object, no method, a non-Integer result or any failure.
     */
    public static int walkAnimTimer(LivingEntity fake) {
        Object ca = walkAnimObject(fake);
        if (ca == null) return -1;
        try {
            Method m = caMethod(ca, CA_TIMER, "getTimer");
            if (m == null) return -1;
            Object v = m.invoke(ca);
            return v instanceof Integer i ? i : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * index follows the MOVE_FIELDS order: 0 forward, 1 backward, 2 left, 3 right. An out-of-range
     * index, a null fake or a class without all four fields returns NaN rather than throwing.
     */
    public static double moveDir(LivingEntity fake, int index) {
        if (fake == null || index < 0 || index >= MOVE_FIELDS.length) return Double.NaN;
        Field[] move = moveFields(fake.getClass());
        if (move == null) return Double.NaN;
        try {
            return move[index].getDouble(fake);
        } catch (Throwable t) {
            return Double.NaN;
        }
    }

    // --- Vanilla WalkAnimationState ---

    private static volatile Field WALK_POSITION;
    /**
     * Resolved once by resolveWalkFields; any of the three may stay null if neither its two names
     * nor the declaration-order fallback provide it.
     */
    private static volatile Field WALK_SPEED;
    private static volatile Field WALK_SPEED_OLD;
    /**
     * Guards resolveWalkFields with the same double-checked pattern as controlledChecked; once
     * set, the three fields are never resolved again.
     */
    private static volatile boolean walkFieldsChecked;

    /**
     * Walk position held per entity by freezeWalkCycle; releaseWalkHold and the end of an airborne
     * fade remove entries.
     */
    private static final Map<Integer, Float> WALK_HOLD = new ConcurrentHashMap<>();
    /**
     * Amount by which the held position moves toward zero per freeze call. A held 1.0 goes 0.65,
     * then 0.30, then 0.
     */
    private static final float HOLD_DECAY_PER_TICK = 0.35f;
    /**
     * Multiplier applied to the airborne walk speed on each fadeWalkCycleAirborne call.
     */
    public static final float AIR_WALK_FADE = 0.45f;
    public static final float AIR_WALK_FLOOR = 0.02f;
    /**
     * Per-entity airborne state as {position, speed}. An entry exists only while the faded speed
     * stays above AIR_WALK_FLOOR.
     */
    private static final Map<Integer, float[]> AIR_WALK = new ConcurrentHashMap<>();

    /**
     * Tries the first and then the second name for each of the three float fields. If any of them
     * is still missing and the class declares at least three fields, each missing one is taken by
     * index from getDeclaredFields.
     */
    private static void resolveWalkFields() {
        if (walkFieldsChecked) return;
        synchronized (MowzieWalkState.class) {
            if (walkFieldsChecked) return;
            Class<?> cls = WalkAnimationState.class;
            WALK_POSITION = resolveWalkField(cls, "f_267358_", "position");
            WALK_SPEED = resolveWalkField(cls, "f_267371_", "speed");
            WALK_SPEED_OLD = resolveWalkField(cls, "f_267406_", "speedOld");
            // Only the fields still null are filled from the fallback, so a field found by name is
            // never replaced by an index guess.
            if (WALK_POSITION == null || WALK_SPEED == null || WALK_SPEED_OLD == null) {
                // fall back to declaration order: speedOld, speed, position
                Field[] all = cls.getDeclaredFields();
                // With fewer than three declared fields the missing ones stay null, and every
                // writer below checks for null before using them.
                if (all.length >= 3) {
                    if (WALK_SPEED_OLD == null) WALK_SPEED_OLD = accessible(all[0]);
                    if (WALK_SPEED == null) WALK_SPEED = accessible(all[1]);
                    if (WALK_POSITION == null) WALK_POSITION = accessible(all[2]);
                }
            }
            walkFieldsChecked = true;
        }
    }

    /**
     * Returns the first of the two names that exists with type float; a same-named field of
     * another type is skipped.
     */
    private static Field resolveWalkField(Class<?> cls, String srg, String mapped) {
        for (String name : new String[] { srg, mapped }) {
            try {
                Field f = cls.getDeclaredField(name);
                if (f.getType() != float.class) continue;
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * Makes the field accessible and returns it, so the fallback assignments stay on one line
     * each.
     */
    private static Field accessible(Field f) {
        f.setAccessible(true);
        return f;
    }

    /**
     * Holds the walk position (decaying it towards zero each call) and zeroes the walk speed.
     */
    public static void freezeWalkCycle(LivingEntity fake) {
        // On the first call for an entity it captures the live walk position. Each later call
        // moves the held value 0.35 toward zero and writes it back. The three speed values are
        // zeroed, m_267771_ gets 0, and f_19787_ is copied into f_19867_.
        if (fake == null) return;
        try {
            resolveWalkFields();
            Object ws = fake.f_267362_;
            if (ws == null) return;
            if (WALK_POSITION != null) {
                // Crude size cap: past 256 entries the whole map is dropped, so every held entity
                // restarts its hold from its live position on the next call.
                if (WALK_HOLD.size() > 256) WALK_HOLD.clear();
                Float held = WALK_HOLD.get(fake.m_19879_());
                if (held == null) {
                    // First call: the hold starts from the current position, so freezing does not
                    // visibly jump the cycle.
                    held = WALK_POSITION.getFloat(ws);
                } else if (Math.abs(held) <= HOLD_DECAY_PER_TICK) {
                    held = 0f;
                } else {
                    // Steps toward zero by HOLD_DECAY_PER_TICK from either sign. For example, -0.5
                    // becomes -0.15, and the next call snaps it to 0 because 0.15 is within the
                    // step.
                    held = held > 0f ? held - HOLD_DECAY_PER_TICK : held + HOLD_DECAY_PER_TICK;
                }
                WALK_HOLD.put(fake.m_19879_(), held);
                WALK_POSITION.setFloat(ws, held);
            }
            // Speed and its previous value are zeroed separately so that both ends of the
            // interpolated speed are still.
            if (WALK_SPEED != null) WALK_SPEED.setFloat(ws, 0f);
            if (WALK_SPEED_OLD != null) WALK_SPEED_OLD.setFloat(ws, 0f);
            // Also passes 0 through m_267771_ on the walk state object, after the direct field
            // writes.
            fake.f_267362_.m_267771_(0f);
            // The same f_19787_ to f_19867_ copy appears in fadeWalkCycleAirborne,
            // neutralizeApparentMovement and pinToPlayer.
            fake.f_19867_ = fake.f_19787_;
        } catch (Throwable ignored) {
        }
    }

    /**
     * While airborne, keeps the walk cycle running with a speed that fades by
     * {@link #AIR_WALK_FADE} per call until it drops to {@link #AIR_WALK_FLOOR}.
     */
    public static void fadeWalkCycleAirborne(LivingEntity fake) {
        // Keeps the walk cycle moving on an airborne entity with a speed that shrinks each call.
        // On the first call the state is seeded from the live fields. The position advances by the
        // faded speed every call until the speed is cut to 0.
        if (fake == null) return;
        try {
            resolveWalkFields();
            Object ws = fake.f_267362_;
            if (ws == null) return;
            int id = fake.m_19879_();
            float[] st = AIR_WALK.get(id);
            // A missing entry means a fresh fade: position comes from the walk position field and
            // speed from the larger of speed and its previous value, floored at 0.
            if (st == null) {
                float speed0 = WALK_SPEED != null ? WALK_SPEED.getFloat(ws) : 0f;
                float old0 = WALK_SPEED_OLD != null ? WALK_SPEED_OLD.getFloat(ws) : 0f;
                float written = WALK_POSITION != null ? WALK_POSITION.getFloat(ws) : 0f;
                // Negative speeds are clamped to 0 here, so a backward-running cycle ends at once
                // instead of fading.
                st = new float[] { written, Math.max(Math.max(speed0, old0), 0f) };
            }
            // Fade example with a starting speed of 0.8: 0.36, 0.162, 0.0729, 0.0328, then
            // 0.01476, which is at or below 0.02 and becomes 0. That is four moving calls.
            float amp = st[1] * AIR_WALK_FADE;
            // At or below the floor the speed is snapped to 0, so the fade ends after a bounded
            // number of calls rather than approaching zero forever.
            if (amp <= AIR_WALK_FLOOR) amp = 0f;
            float pos = st[0] + amp;
            // When the speed hits 0 the entry is removed, so the next airborne call re-seeds from
            // whatever the live fields then hold.
            if (amp > 0f) AIR_WALK.put(id, new float[] { pos, amp });
            else AIR_WALK.remove(id);
            if (WALK_POSITION != null) WALK_POSITION.setFloat(ws, pos);
            if (WALK_SPEED != null) WALK_SPEED.setFloat(ws, amp);
            if (WALK_SPEED_OLD != null) WALK_SPEED_OLD.setFloat(ws, amp);
            fake.f_267362_.m_267771_(amp);
            // At the end of the fade any leftover freeze hold is dropped too, so a later
            // freezeWalkCycle captures a new position.
            if (amp <= 0f) WALK_HOLD.remove(id);
            fake.f_19867_ = fake.f_19787_;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cheaper than freezeWalkSignals: it refreshes the old position, zeroes the horizontal delta
     * and copies f_19787_ into f_19867_. It leaves the walk cycle, timers and frame alone.
     */
    public static void neutralizeApparentMovement(LivingEntity fake) {
        if (fake == null) return;
        refreshOldPosition(fake);
        zeroHorizontalDelta(fake);
        try {
            fake.f_19867_ = fake.f_19787_;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drops both the held walk position and the captured frame phase, so the next freeze captures
     * fresh values from the live fields.
     */
    public static void releaseWalkHold(LivingEntity fake) {
        if (fake == null) return;
        WALK_HOLD.remove(fake.m_19879_());
        releaseFrame(fake);
    }

    /**
     * Reads m_267731_ from the walk state and returns NaN on any failure, including a null fake.
     */
    public static double walkSpeed(LivingEntity fake) {
        if (fake == null) return Double.NaN;
        try {
            return fake.f_267362_.m_267731_();
        } catch (Throwable t) {
            return Double.NaN;
        }
    }

    // --- Frame-based walk cycle ---

    private static final Map<Class<?>, Field> FRAME_FIELDS = new ConcurrentHashMap<>();
    /**
     * Frame-field misses per class. FRAME_PHASE holds the phase captured per entity.
     */
    private static final Set<Class<?>> NO_FRAME_FIELD = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, Float> FRAME_PHASE = new ConcurrentHashMap<>();

    /**
     * Finds the first int field named frame up the hierarchy and caches hits and misses per class.
     * A same-named non-int field is skipped.
     */
    private static Field frameField(Class<?> cls) {
        Field cached = FRAME_FIELDS.get(cls);
        if (cached != null) return cached;
        if (NO_FRAME_FIELD.contains(cls)) return null;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("frame");
                if (f.getType() != int.class) continue;
                f.setAccessible(true);
                FRAME_FIELDS.put(cls, f);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        NO_FRAME_FIELD.add(cls);
        return null;
    }

    /**
     * Does the class have an int {@code frame} counter?
     */
    public static boolean hasFrameField(Class<?> cls) {
        // A null class is false here, not an exception.
        return cls != null && frameField(cls) != null;
    }

    /**
     * Returns the phase captured for this entity. Without an entry it reads the current frame,
     * stores it and returns it, so the first call fixes the phase until releaseFrame removes it.
     */
    private static float framePhase(LivingEntity fake, Field f) {
        Float p = FRAME_PHASE.get(fake.m_19879_());
        if (p != null) return p;
        float v = 0f;
        try {
            // A failed read leaves the phase at 0, and that 0 is still stored.
            v = f.getInt(fake);
        } catch (Throwable ignored) {
        }
        FRAME_PHASE.put(fake.m_19879_(), v);
        return v;
    }

    // --- Walk-like field sweep ---

    private static final Map<Class<?>, Field[]> SWEEP_CACHE = new ConcurrentHashMap<>();
    /**
     * Classes with no walk-like float or double fields. SWEEP_CACHE also holds an empty array for
     * them.
     */
    private static final Set<Class<?>> NO_SWEEP = ConcurrentHashMap.newKeySet();

    /**
     * Slightly wider than WALKISH: it also matches "swing". It is applied only to float and double
     * fields.
     */
    private static final Pattern SWEEP_NAME = Pattern.compile(
            "(?i).*(walk|step|stride|limb|leg|foot|move|locomot|gait|pace|run|swing).*");
    /**
     * Exact names excluded from the sweep even when they match SWEEP_NAME.
     */
    private static final Set<String> SWEEP_SKIP = Set.of(
            "walkDist", "walkDistO", "moveDist", "nextStep", "maxUpStep", "stepHeight", "run",
            "oRun",
            "animStep", "animStepO", "swingTime", "attackAnim", "oAttackAnim", "walkAnimation",
            "lastRenderUpdateTime", "hurtTime", "deathTime", "tickCount", "age", "frame",
            "oRunDistance", "runDistance");

    /**
     * Non-static, non-final float/double fields with walk-like names, outside net.minecraft
     * classes and not in {@link #SWEEP_SKIP}.
     */
    private static Field[] sweepFields(Class<?> cls) {
        // Walks up from the entity class and stops at the first class whose name starts with
        // "net.minecraft". Only subclass-level fields are swept, never fields of those base
        // classes or anything above them.
        Field[] c = SWEEP_CACHE.get(cls);
        // An empty cached array is reported as null, the same as a NO_SWEEP miss.
        if (c != null) return c.length == 0 ? null : c;
        if (NO_SWEEP.contains(cls)) return null;
        List<Field> out = new ArrayList<>();
        for (Class<?> c2 = cls; c2 != null && c2 != Object.class; c2 = c2.getSuperclass()) {
            // break, not continue: every superclass above the first net.minecraft class is skipped
            // as well.
            if (c2.getName().startsWith("net.minecraft")) break;
            for (Field f : c2.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Static and final fields are excluded because writes to them would either affect
                // every instance or fail.
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
                if (f.getType() != float.class && f.getType() != double.class) continue;
                if (SWEEP_SKIP.contains(f.getName())) continue;
                if (!SWEEP_NAME.matcher(f.getName()).matches()) continue;
                f.setAccessible(true);
                out.add(f);
            }
        }
        // The array is cached even when empty, and the class is then also added to NO_SWEEP.
        Field[] arr = out.toArray(new Field[0]);
        SWEEP_CACHE.put(cls, arr);
        if (arr.length == 0) {
            NO_SWEEP.add(cls);
            return null;
        }
        return arr;
    }

    /**
     * Zeroes all swept fields; returns how many fields were handled.
     */
    public static int zeroWalkishFields(LivingEntity fake) {
        // Returns the number of swept fields processed without error, whether or not they were
        // already zero. A field that throws is not counted.
        if (fake == null) return 0;
        Field[] fields = sweepFields(fake.getClass());
        if (fields == null) return 0;
        int n = 0;
        for (Field f : fields) {
            try {
                if (f.getType() == double.class) {
                    // Writes only when the value differs from zero, so fields already at zero are
                    // read but not written.
                    if (f.getDouble(fake) != 0.0D) f.setDouble(fake, 0.0D);
                } else {
                    if (f.getFloat(fake) != 0.0f) f.setFloat(fake, 0.0f);
                }
                // Counts the field after a successful read, with or without a write.
                n++;
            } catch (Throwable ignored) {
            }
        }
        return n;
    }

    /**
     * Short text for debug output: "--" for a null class, "yok" when no fields match, otherwise
     * the count, " alan: " and up to six names.
     */
    public static String sweepSummary(Class<?> cls) {
        if (cls == null) return "--";
        Field[] fields = sweepFields(cls);
        if (fields == null) return "yok";
        StringBuilder sb = new StringBuilder();
        // Caps the names at six. For example, eight fields print "8 alan: " followed by six names
        // and "...+2".
        int limit = Math.min(fields.length, 6);
        for (int i = 0; i < limit; i++) {
            if (sb.length() > 0) sb.append(',');
            sb.append(fields[i].getName());
        }
        if (fields.length > limit) sb.append("...+").append(fields.length - limit);
        return fields.length + " alan: " + sb;
    }

    /**
     * Zeroes only the first and third velocity components from m_20184_ through m_20334_, and
     * passes the middle component through unchanged.
     */
    public static void zeroHorizontalDelta(LivingEntity fake) {
        if (fake == null) return;
        try {
            Vec3 d = fake.m_20184_();
            // Writes only when a horizontal component is non-zero, so an entity already still is
            // not written.
            if (d.f_82479_ != 0.0D || d.f_82481_ != 0.0D) fake.m_20334_(0.0D, d.f_82480_, 0.0D);
        } catch (Throwable ignored) {
        }
    }

    public static void freezeWalkSignals(LivingEntity fake) {
        // The one-argument form always freezes the frame clock.
        freezeWalkSignals(fake, true);
    }

    /**
     * Order matters: the old position is refreshed before the walk cycle is frozen, and the timers
     * are settled before the swept fields are zeroed. With freezeClock false the frame phase is
     * released instead of pinned.
     */
    public static void freezeWalkSignals(LivingEntity fake, boolean freezeClock) {
        if (fake == null) return;
        refreshOldPosition(fake);
        freezeWalkCycle(fake);
        zeroDirectional(fake);
        settleWalkAnimToZero(fake);
        zeroWalkishFields(fake);
        zeroHorizontalDelta(fake);
        // freezeFrameTick itself releases the frame when the pose blend is below 0.5 or the fake
        // never walks, so freezeClock true does not guarantee a pinned frame.
        if (freezeClock) freezeFrameTick(fake);
        else releaseFrame(fake);
    }

    /**
     * Airborne counterpart of freezeWalkSignals: the walk cycle fades instead of freezing, the
     * frame clock is always released and leg plants are eased out.
     */
    public static void holdAirborne(LivingEntity fake) {
        if (fake == null) return;
        refreshOldPosition(fake);
        // The only difference from freezeWalkSignals in the first steps: the cycle keeps running
        // with a fading speed instead of being held.
        fadeWalkCycleAirborne(fake);
        zeroDirectional(fake);
        settleWalkAnimToZero(fake);
        zeroWalkishFields(fake);
        zeroHorizontalDelta(fake);
        releaseFrame(fake);
        // Runs last, after the other fields have been zeroed, so the leg blend starts from the
        // solver's heights after those writes.
        releaseLegPlantsSmoothly(fake);
    }

    /**
     * Only Mob fakes are affected. Clearing the target and stopping navigation run in separate try
     * blocks, so a failure in one still lets the other run.
     */
    public static void clearAiIntent(LivingEntity fake) {
        if (!(fake instanceof Mob mob)) return;
        try {
            mob.m_6710_(null);
        } catch (Throwable ignored) {
        }
        try {
            mob.m_21573_().m_26573_(); // navigation target
        } catch (Throwable ignored) {
        }
    }

    /**
     * Morphs that never walk: Foliaath by class name, or rooted morphs.
     */
    private static final Set<Class<?>> ALWAYS_STILL = ConcurrentHashMap.newKeySet();
    /**
     * Cache of the Foliaath name test per class; ALWAYS_STILL holds the classes that matched.
     */
    private static final Set<Class<?>> NO_ALWAYS_STILL = ConcurrentHashMap.newKeySet();

    /**
     * The name test is cached per class, but MorphRooted.isRooted is asked on every call for
     * classes that do not match the name.
     */
    public static boolean isAlwaysStill(LivingEntity fake) {
        if (fake == null) return false;
        Class<?> cls = fake.getClass();
        if (ALWAYS_STILL.contains(cls)) return true;
        // A class known not to match by name still depends on the rooted check for this particular
        // entity.
        if (NO_ALWAYS_STILL.contains(cls)) return MorphRooted.isRooted(fake);
        // Substring test on the simple class name, so any class whose simple name contains
        // "Foliaath" counts.
        boolean byName = cls.getSimpleName().contains("Foliaath");
        (byName ? ALWAYS_STILL : NO_ALWAYS_STILL).add(cls);
        return byName || MorphRooted.isRooted(fake);
    }

    public static boolean shouldWalkFor(LivingEntity fake, LivingEntity player) {
        // Never-walking morphs return false before the player is checked at all.
        if (isAlwaysStill(fake)) return false;
        return shouldWalkCycle(player);
    }

    /**
     * Always the exact negation of shouldWalkFor: true when the morph never walks or when the
     * player's walk cycle should not run.
     */
    public static boolean shouldHoldNav(LivingEntity fake, LivingEntity player) {
        return isAlwaysStill(fake) || !shouldWalkCycle(player);
    }

    // ===== Pose hold (only while the player stands still) =====

    private static final Map<Integer, Integer> SETTLED_TICKS = new ConcurrentHashMap<>();
    /**
     * POSE_BLEND is a 0..1 weight per fake entity; POSE_BLEND_TYPE stores the last seen type
     * string, so a changed type restarts the blend.
     */
    private static final Map<Integer, Float> POSE_BLEND = new ConcurrentHashMap<>();
    private static final Map<Integer, String> POSE_BLEND_TYPE = new ConcurrentHashMap<>();

    /**
     * Counts the ticks the player has been stationary and advances the pose blend of the fake.
     */
    public static void trackSettle(LivingEntity player, LivingEntity fake) {
        // Stationary means no walking by shouldWalk, not airborne, and f_20916_ and f_20919_ both
        // at most 0. A stationary tick increments the counter, capped at 48, and any other tick
        // removes it. The fake's blend is advanced afterwards in either case.
        if (player == null) return;
        try {
            int id = player.m_19879_();
            // Uses shouldWalk, which treats an unsupported player as not walking, so standing
            // still while airborne is ruled out only by the separate isAirborne check.
            boolean stationary = !shouldWalk(player) && !isAirborne(player)
                    && player.f_20916_ <= 0 && player.f_20919_ <= 0;
            if (!stationary) {
                SETTLED_TICKS.remove(id);
            } else {
                int cur = SETTLED_TICKS.getOrDefault(id, 0);
                final int max = 48;
                // Capped at 48 so the counter stops growing. isSettled only needs POSE_HOLD_TICKS,
                // which is 8.
                if (cur < max) SETTLED_TICKS.put(id, cur + 1);
            }
            // Runs whether or not the player counted as stationary, so the blend moves every time
            // trackSettle is called with a fake.
            advanceBlend(fake, player);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Raises or lowers the pose blend; resets it when the entity type changes.
     */
    private static void advanceBlend(LivingEntity fake, LivingEntity player) {
        // Moves the blend up by 0.25 when the hold is allowed and down by 0.34 otherwise, within 0
        // to 1. From 0 it takes four allowed calls to reach 1, and from 1 it takes three other
        // calls to reach 0.
        if (fake == null) return;
        int id = fake.m_19879_();
        String type;
        try {
            type = fake.m_6095_().m_147048_();
        } catch (Throwable t) {
            type = "?";
        }
        // put returns the previous type. A different value means the entity id now belongs to
        // another type, so its old blend must not carry over.
        String prevType = POSE_BLEND_TYPE.put(id, type);
        if (prevType != null && !prevType.equals(type)) {
            POSE_BLEND.remove(id); // different type: start from zero
        }
        // After a reset the blend starts from 0 through getOrDefault, so even an allowed hold
        // needs two calls to reach poseHoldActive's 0.5.
        boolean allowed = isPoseHoldAllowed(fake, player);
        float cur = POSE_BLEND.getOrDefault(id, 0f);
        // Example: from 0.5, allowed gives 0.75; not allowed gives 0.16, then clamps to 0 on the
        // next call.
        float next = allowed
                ? Math.min(1f, cur + POSE_BLEND_RISE)
                : Math.max(0f, cur - POSE_BLEND_FALL);
        POSE_BLEND.put(id, next);
    }

    /**
     * Current pose blend; unknown entities count as 1.
     */
    public static float poseBlend(LivingEntity fake) {
        // Defaults to 1 for a null fake or an entity never blended, so code that checks the blend
        // treats an unseen entity as fully held.
        if (fake == null) return 1f;
        Float v = POSE_BLEND.get(fake.m_19879_());
        return v == null ? 1f : v;
    }

    /**
     * True from a blend of 0.5 upward, for example after two allowed steps of 0.25 from zero.
     */
    public static boolean poseHoldActive(LivingEntity fake) {
        return poseBlend(fake) >= 0.5f;
    }

    /**
     * 0.999 rather than exactly 1 tolerates float rounding in the repeated 0.25 additions.
     */
    public static boolean poseHoldFull(LivingEntity fake) {
        return poseBlend(fake) >= 0.999f;
    }

    /**
     * Removes both the blend and the type; afterwards poseBlend falls back to 1 for this id.
     */
    public static void forgetPoseBlend(LivingEntity fake) {
        if (fake == null) return;
        int id = fake.m_19879_();
        POSE_BLEND.remove(id);
        POSE_BLEND_TYPE.remove(id);
    }

    /**
     * Rise and fall steps of advanceBlend; the fall is larger, so releasing takes three calls
     * while building up takes four.
     */
    private static final float POSE_BLEND_RISE = 0.25f;
    private static final float POSE_BLEND_FALL = 0.34f;

    /**
     * A null player, or one with no counter entry, counts as settled. The entry is missing both
     * before the first stationary tick and right after trackSettle removed it for movement.
     */
    public static boolean isSettled(LivingEntity player) {
        if (player == null) return true;
        Integer cur = SETTLED_TICKS.get(player.m_19879_());
        // Absence is treated as settled, so isPoseHoldAllowed relies on its own walk, airborne and
        // f_20916_/f_20919_ checks to refuse a moving player.
        if (cur == null) return true;
        return cur >= POSE_HOLD_TICKS;
    }

    /**
     * Stationary ticks needed before isSettled reports true when a counter exists.
     */
    private static final int POSE_HOLD_TICKS = 8;

    /**
     * Not riding, sleeping or fall-flying, and neither on ground, in water nor climbing.
     */
    public static boolean isAirborne(LivingEntity player) {
        // Any of m_20159_, m_5803_ or m_21255_ being true rules out airborne first. Otherwise the
        // player is airborne when m_20096_, m_20069_ and m_6147_ are all false. Failures count as
        // not airborne.
        if (player == null) return false;
        try {
            if (player.m_20159_() || player.m_5803_() || player.m_21255_()) return false;
            return !player.m_20096_() && !player.m_20069_() && !player.m_6147_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Every check must pass: the player is not walking for this fake, not airborne, f_20916_ and
     * f_20919_ are not positive, and isSettled is true. A null player is never allowed.
     */
    public static boolean isPoseHoldAllowed(LivingEntity fake, LivingEntity player) {
        if (player == null) return false;
        if (shouldWalkFor(fake, player)) return false;
        if (isAirborne(player)) return false;
        if (player.f_20916_ > 0 || player.f_20919_ > 0) return false;
        return isSettled(player);
    }

    /**
     * Pins the {@code frame} counter to the captured phase while the pose hold is active.
     */
    public static void freezeFrameTick(LivingEntity fake) {
        // Pins frame to the captured phase, rounded, while the blend is at least 0.5. Below that,
        // or for a morph that never walks, it drops the phase so the next hold captures the
        // frame's value at that time.
        if (fake == null) return;
        if (!poseHoldActive(fake)) {
            releaseFrame(fake);
            return;
        }
        // Never-walking morphs keep their own frame clock, and their stale phase is released.
        if (isAlwaysStill(fake)) {
            releaseFrame(fake);
            return;
        }
        Field f = frameField(fake.getClass());
        if (f == null) return;
        try {
            // framePhase captures the phase on the first call here, so the frame stays at its
            // value at that moment for as long as the hold lasts.
            float phase = framePhase(fake, f);
            f.setInt(fake, Math.round(phase));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the frame to the captured phase minus the partial tick before rendering.
     */
    public static void lockFrameForRender(LivingEntity fake, float partialTick) {
        // Render-time variant of freezeFrameTick. It does nothing for a blend under 0.5 or a
        // never-walking morph, and unlike freezeFrameTick it does not release the phase in those
        // cases.
        if (fake == null) return;
        if (!poseHoldActive(fake)) return;
        if (isAlwaysStill(fake)) return;
        Field f = frameField(fake.getClass());
        if (f == null) return;
        try {
            float phase = framePhase(fake, f);
            // Subtracts the partial tick before rounding. With phase 12, partialTick 0.6 gives
            // round(11.4), which is 11, while partialTick 0.4 gives round(11.6), which is 12.
            f.setInt(fake, Math.round(phase - partialTick));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes only the frame phase; the frame field keeps whatever value was last written until
     * the entity changes it.
     */
    public static void releaseFrame(LivingEntity fake) {
        if (fake == null) return;
        FRAME_PHASE.remove(fake.m_19879_());
    }

    /**
     * Debug text with the live frame and the captured phase to one decimal. The literal markers
     * "--", "yok", "serbest" and "okunamadi" mark the null, no-field, no-phase and read-failure
     * cases.
     */
    public static String frameDebug(LivingEntity fake) {
        if (fake == null) return "--";
        Field f = frameField(fake.getClass());
        if (f == null) return "yok";
        Float p = FRAME_PHASE.get(fake.m_19879_());
        try {
            return "frame=" + f.getInt(fake) + " faz="
                    + (p == null ? "serbest" : String.format(Locale.ROOT, "%.1f", p));
        } catch (Throwable ignored) {
            return "okunamadi";
        }
    }

    // ===== Leg plant hold: keeps LegSolver leg heights while the pose is held =====

    private record Plant(float height, float prevHeight, float weight) {}

    /**
     * Per-class cache of the solver field and its misses. LEG_HEIGHT_FIELDS caches the {height,
     * prevHeight} pair per leg class.
     */
    private static final Map<Class<?>, Field> LEG_SOLVER_CACHE = new ConcurrentHashMap<>();
    private static final Set<Class<?>> NO_LEG_SOLVER = ConcurrentHashMap.newKeySet();
    private static final Map<Class<?>, Field[]> LEG_HEIGHT_FIELDS = new ConcurrentHashMap<>();
    private static final Set<Class<?>> NO_LEG_HEIGHT = ConcurrentHashMap.newKeySet();

    /**
     * Resolves and caches the solver field as a side effect, so later leg methods on this class
     * skip the search.
     */
    public static boolean hasLegSolver(Class<?> cls) {
        return legSolverField(cls) != null;
    }

    /**
     * Takes the first declared field, subclass first, whose type name contains "LegSolver". Other
     * solver fields in the same class or higher up are never used.
     */
    private static Field legSolverField(Class<?> cls) {
        Field cached = LEG_SOLVER_CACHE.get(cls);
        if (cached != null) return cached;
        if (NO_LEG_SOLVER.contains(cls)) return null;
        Field found = null;
        // The found == null condition ends the walk at the first class that declares a match,
        // without visiting its superclasses.
        for (Class<?> c = cls; c != null && c != Object.class && found == null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType().getName().contains("LegSolver")) {
                    f.setAccessible(true);
                    found = f;
                    break;
                }
            }
        }
        if (found == null) {
            NO_LEG_SOLVER.add(cls);
            return null;
        }
        LEG_SOLVER_CACHE.put(cls, found);
        return found;
    }

    /**
     * The solver's array of {@code Leg} objects, public fields first, then declared ones.
     */
    private static Object[] legsOf(Object solver) {
        // Looks through public fields, inherited ones included, for an array whose component type
        // is named "Leg", then through declared fields level by level. It returns null for a null
        // solver or when no such array is found.
        if (solver == null) return null;
        try {
            // Public fields are checked first so a public leg array is taken without walking the
            // hierarchy.
            Object[] viaPublic = legArray(solver.getClass().getFields(), solver);
            if (viaPublic != null) return viaPublic;
            for (Class<?> c = solver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                Object[] viaDeclared = legArray(c.getDeclaredFields(), solver);
                if (viaDeclared != null) return viaDeclared;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the first array field whose component simple name is exactly "Leg" and whose value
     * is a non-null Object array. Fields that fail on access are skipped one by one.
     */
    @Nullable
    private static Object[] legArray(Field[] fields, Object solver) {
        for (Field f : fields) {
            try {
                if (!f.getType().isArray()) continue;
                // Matches on the simple name only, so any class named Leg in any package
                // qualifies.
                if (!f.getType().getComponentType().getSimpleName().equals("Leg")) continue;
                f.setAccessible(true);
                Object v = f.get(solver);
                if (!(v instanceof Object[] arr)) continue;
                return arr;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * The leg's float {@code height} and {@code prevHeight} fields.
     */
    private static Field[] legHeightFields(Class<?> legCls) {
        // Requires both float fields, height and prevHeight. The walk may pick them from different
        // levels and stops once both are found. A leg class missing either one is recorded as a
        // miss.
        Field[] cached = LEG_HEIGHT_FIELDS.get(legCls);
        if (cached != null) return cached;
        if (NO_LEG_HEIGHT.contains(legCls)) return null;
        Field height = null;
        Field prev = null;
        for (Class<?> c = legCls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != float.class) continue;
                if ("height".equals(f.getName())) {
                    f.setAccessible(true);
                    height = f;
                } else if ("prevHeight".equals(f.getName())) {
                    f.setAccessible(true);
                    prev = f;
                }
            }
            // Stopping here keeps a subclass's fields from being replaced by same-named fields
            // further up.
            if (height != null && prev != null) break;
        }
        if (height == null || prev == null) {
            NO_LEG_HEIGHT.add(legCls);
            return null;
        }
        Field[] out = new Field[] { height, prev };
        LEG_HEIGHT_FIELDS.put(legCls, out);
        return out;
    }

    /**
     * Per-entity held heights, one slot per leg in solver order. A null slot means that leg had no
     * readable height fields when captured.
     */
    private static final Map<Integer, Plant[]> LEG_PLANTS = new ConcurrentHashMap<>();

    /**
     * Weight removed from each plant per smooth-release call.
     */
    private static final float LEG_PLANT_RELEASE = 0.34f;

    /**
     * First call captures the leg heights; later calls write them back.
     */
    public static void holdLegPlants(LivingEntity fake) {
        // The first call, or a call after the leg count changed, only records the current heights
        // with weight 1 and writes nothing. Later calls write the recorded heights back and reset
        // every weight to 1.
        if (fake == null) return;
        try {
            // If the class has no solver field, legSolverField returns null and this chained get
            // throws; the catch then makes the call a no-op.
            Object solver = legSolverField(fake.getClass()).get(fake);
            Object[] legs = legsOf(solver);
            if (legs == null || legs.length == 0) return;
            Plant[] plants = LEG_PLANTS.get(fake.m_19879_());
            // A length mismatch is treated like a missing entry, so a solver that rebuilt its leg
            // array is captured again instead of being indexed out of bounds.
            if (plants == null || plants.length != legs.length) {
                // capture; weight=1 = full hold
                plants = new Plant[legs.length];
                for (int i = 0; i < legs.length; i++) {
                    Field[] hf = legHeightFields(legs[i].getClass());
                    // Legs without both height fields stay null in the array and are skipped on
                    // every later write.
                    if (hf == null) continue;
                    plants[i] = new Plant(hf[0].getFloat(legs[i]), hf[1].getFloat(legs[i]), 1f);
                }
                LEG_PLANTS.put(fake.m_19879_(), plants);
                // Returning right after capture means the first hold call leaves the live heights
                // as they are.
                return;
            }
            for (int i = 0; i < legs.length; i++) {
                Plant p = plants[i];
                if (p == null) continue;
                Field[] hf = legHeightFields(legs[i].getClass());
                if (hf == null) continue;
                hf[0].setFloat(legs[i], p.height());
                hf[1].setFloat(legs[i], p.prevHeight());
                // Restores full weight, so a hold that resumes during a smooth release snaps back
                // to fully planted.
                plants[i] = new Plant(p.height(), p.prevHeight(), 1f);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drops the held heights at once; the next holdLegPlants captures fresh ones.
     */
    public static void releaseLegPlants(LivingEntity fake) {
        if (fake == null) return;
        LEG_PLANTS.remove(fake.m_19879_());
    }

    /**
     * Blends the live leg heights with the held ones, lowering the hold weight each call
     * until it reaches zero.
     */
    public static void releaseLegPlantsSmoothly(LivingEntity fake) {
        // Each call first lowers every plant's weight by 0.34, then writes live * (1 - w) + held *
        // w. Weights go 1, 0.66, 0.32, 0, so the third call writes live values and removes the
        // entry.
        if (fake == null) return;
        try {
            Plant[] plants = LEG_PLANTS.get(fake.m_19879_());
            if (plants == null) return;
            Object solver = legSolverField(fake.getClass()).get(fake);
            Object[] legs = legsOf(solver);
            // A solver with no legs has nothing to blend, so the stored plants are discarded.
            if (legs == null || legs.length == 0) {
                LEG_PLANTS.remove(fake.m_19879_());
                return;
            }
            boolean done = true;
            for (int i = 0; i < legs.length; i++) {
                Plant p = plants[i];
                if (p == null) continue;
                Field[] hf = legHeightFields(legs[i].getClass());
                if (hf == null) continue;
                float live = hf[0].getFloat(legs[i]);
                float livePrev = hf[1].getFloat(legs[i]);
                // The weight drops before it is used, so even the first release call already moves
                // a third of the way toward the live height.
                float w = Math.max(0f, p.weight() - LEG_PLANT_RELEASE);
                // Example with w 0.66, live 0.2 and held 0.5: 0.2 * 0.34 + 0.5 * 0.66 = 0.398.
                hf[0].setFloat(legs[i], live * (1f - w) + p.height() * w);
                hf[1].setFloat(legs[i], livePrev * (1f - w) + p.prevHeight() * w);
                plants[i] = new Plant(p.height(), p.prevHeight(), w);
                if (w > 0f) done = false;
            }
            // done stays true when every non-null plant reached weight 0, or when no plant could
            // be processed; the entry is then removed.
            if (done) LEG_PLANTS.remove(fake.m_19879_());
        } catch (Throwable ignored) {
            // Any failure, a missing solver field included, discards the plants instead of leaving
            // a half-released hold.
            LEG_PLANTS.remove(fake.m_19879_());
        }
    }

    /**
     * Heights of the first four legs, for debug output.
     */
    public static String legHeights(LivingEntity fake) {
        // Prints the height of up to the first four legs to four decimals, skipping legs without
        // height fields. It returns "yok" when nothing could be printed and "--" for a null fake
        // or any failure.
        if (fake == null) return "--";
        try {
            Object solver = legSolverField(fake.getClass()).get(fake);
            Object[] legs = legsOf(solver);
            if (legs == null || legs.length == 0) return "yok";
            StringBuilder sb = new StringBuilder();
            // Stops at four legs regardless of the array size.
            for (int i = 0; i < legs.length && i < 4; i++) {
                Field[] hf = legHeightFields(legs[i].getClass());
                if (hf == null) continue;
                if (sb.length() > 0) sb.append(' ');
                sb.append(String.format(Locale.ROOT, "%.4f", hf[0].getFloat(legs[i])));
            }
            return sb.length() == 0 ? "yok" : sb.toString();
        } catch (Throwable ignored) {
            return "--";
        }
    }

    /**
     * Private constructor: the class only has static members.
     */
    private MowzieWalkState() {
    }

    /**
     * The first walk animation object of the fake, if any.
     */
    @Nullable
    private static Object walkAnimObject(LivingEntity fake) {
        // Returns the value of the first field in caWalkFields order, which may be null.
        // walkAnimTimer and walkAnimPrevTimer read only this object.
        if (fake == null) return null;
        Field[] fields = caWalkFields(fake.getClass());
        // The length check is defensive; caWalkFields returns either null or a non-empty array.
        if (fields == null || fields.length == 0) return null;
        try {
            return fields[0].get(fake);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Extra height for hovering morphs.
     */
    public static final double HOVER_LIFT_BLOCKS = 0.45D;

    /**
     * Moves the fake onto the player, copies the player's rotation (plus the morph's facing
     * offset) and clears all previous-tick values; returns whether the position changed.
     */
    public static boolean pinToPlayer(LivingEntity fake, LivingEntity player) {
        // Moves the fake onto the player with m_6034_, raised by HOVER_LIFT_BLOCKS for hovering
        // morphs, and zeroes its velocity. It copies the player's rotations plus MorphFacing's
        // offset, then overwrites each previous-tick position, rotation and body/head value with
        // the current one.
        if (fake == null || player == null) return false;
        try {
            // Counted before any work, so pinRuns also includes calls that fail later in the try
            // block.
            PIN_RUNS.incrementAndGet();
            double x = player.m_20185_();
            // Hovering is decided per class by isHoveringMorph, so the lift is the same for every
            // entity of that class.
            double y = player.m_20186_()
                    + (isHoveringMorph(fake) ? HOVER_LIFT_BLOCKS : 0D);
            double z = player.m_20189_();
            // Compares before m_6034_ runs; an exact match on all three coordinates means the fake
            // was already pinned.
            boolean moved = fake.m_20185_() != x || fake.m_20186_() != y || fake.m_20189_() != z;
            fake.m_6034_(x, y, z);
            // Clears all three velocity components, unlike zeroHorizontalDelta, which keeps the
            // middle one.
            fake.m_20334_(0.0D, 0.0D, 0.0D);
            // The same offset is added to the m_146908_, f_20883_ and f_20885_ values; the
            // m_146909_ value is copied without it.
            float yawOff = MorphFacing.worldOffset(fake);
            holdRotation(fake, player.m_146908_() + yawOff, player.f_20883_ + yawOff,
                    player.f_20885_ + yawOff, player.m_146909_());
            // Both sets of previous-position fields get the new position, so nothing interpolates
            // from the old spot.
            fake.f_19854_ = x;
            fake.f_19855_ = y;
            fake.f_19856_ = z;
            fake.f_19790_ = x;
            fake.f_19791_ = y;
            fake.f_19792_ = z;
            // Equalizing the previous rotation, head and body fields with the current ones after
            // holdRotation prevents a turn from being interpolated.
            fake.f_19867_ = fake.f_19787_;
            fake.f_19859_ = fake.m_146908_();
            fake.f_19860_ = fake.m_146909_();
            fake.f_20886_ = fake.f_20885_;
            fake.f_20884_ = fake.f_20883_;
            return moved;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Writes yRot through m_146922_, bodyRot into f_20883_, headRot into f_20885_ and xRot through
     * m_146926_; any failure stops the remaining writes.
     */
    public static void holdRotation(LivingEntity fake, float yRot, float bodyRot, float headRot,
            float xRot) {
        if (fake == null) return;
        try {
            fake.m_146922_(yRot);
            fake.f_20883_ = bodyRot;
            fake.f_20885_ = headRot;
            fake.m_146926_(xRot);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Freezes the walk state when the pose hold is allowed, otherwise releases it once the
     * blend has faded; pins the fake to the player in both cases.
     */
    public static void holdStill(LivingEntity fake, LivingEntity player) {
        // Both branches end with pinToPlayer, so the fake follows the player whether it is frozen
        // or not.
        if (fake == null || player == null) return;
        if (!isPoseHoldAllowed(fake, player)) {
            // Held walk state and leg plants are released only once the blend has faded to 0.02 or
            // less. While the blend is still falling, the previous hold data stays in place.
            if (poseBlend(fake) <= 0.02f) {
                releaseWalkHold(fake);
                releaseLegPlants(fake);
            }
            pinToPlayer(fake, player);
            return;
        }
        // freezeWalkSignals runs before holdLegPlants, so leg heights are captured or restored
        // after the walk fields have been zeroed.
        freezeWalkSignals(fake);
        holdLegPlants(fake);
        holdMovementController(fake);
        pinToPlayer(fake, player);
    }

    /**
     * Total pinToPlayer calls since class load, readable through pinRuns.
     */
    private static final AtomicLong PIN_RUNS = new AtomicLong();

    public static long pinRuns() {
        return PIN_RUNS.get();
    }

    /**
     * Stops navigation, target, move control and all movement inputs of a mob.
     */
    public static void holdMovementController(LivingEntity fake) {
        // Does more than clearAiIntent: it also gives m_21566_() the mob's own current position
        // with a 0.0 argument and passes 0 to four setters. Non-Mob fakes are ignored.
        if (fake == null) return;
        try {
            if (!(fake instanceof Mob m)) return;
            m.m_21573_().m_26573_(); // navigation target
            m.m_6710_(null);
            // The mob's own position as target, so whatever m_21566_() returns is aimed at where
            // the mob already stands.
            m.m_21566_().m_6849_(m.m_20185_(), m.m_20186_(), m.m_20189_(), 0.0D);
            m.m_7910_(0f);
            m.m_21570_(0f);
            m.m_21564_(0f);
            m.m_21567_(0f);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Caches the result per class once it is computed, true or false.
     */
    private static final Map<Class<?>, Boolean> HOVERING = new ConcurrentHashMap<>();

    /**
     * Morphs with a {@code hoverAnim} or {@code flapAnim} field.
     */
    public static boolean isHoveringMorph(LivingEntity fake) {
        // A field named hoverAnim or flapAnim of any type anywhere up the hierarchy marks the
        // class as hovering.
        if (fake == null) return false;
        Class<?> cls = fake.getClass();
        Boolean cached = HOVERING.get(cls);
        if (cached != null) return cached;
        boolean hovering = hasFieldNamed(cls, "hoverAnim") || hasFieldNamed(cls, "flapAnim");
        HOVERING.put(cls, hovering);
        return hovering;
    }

    /**
     * Walks from cls upward and stops at Object; it only checks the name, not the type.
     */
    private static boolean hasFieldNamed(Class<?> cls, String name) {
        Class<?> c = cls;
        while (c != null && c != Object.class) {
            try {
                c.getDeclaredField(name);
                return true;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return false;
    }

    /**
     * Integers from m_19879_ of entities marked as fake morphs.
     */
    private static final Set<Integer> FAKE_MORPH_IDS = ConcurrentHashMap.newKeySet();

    public static void markFakeEntity(Entity entity) {
        if (entity == null) return;
        // Past 4096 ids the whole set is cleared before the new id is added, so earlier marks are
        // lost.
        if (FAKE_MORPH_IDS.size() > 4096) FAKE_MORPH_IDS.clear();
        FAKE_MORPH_IDS.add(entity.m_19879_());
    }

    public static void clearFakeMarks() {
        FAKE_MORPH_IDS.clear();
    }

    /**
     * Counter incremented by markReadSiteFreeze and read by readSiteFreezes; nothing here resets
     * it.
     */
    private static final AtomicLong READ_SITE_FREEZES = new AtomicLong();

    /**
     * Matches by the integer id alone, so any entity whose m_19879_ equals a marked id counts as a
     * fake morph.
     */
    public static boolean isFakeMorph(Entity entity) {
        return entity != null && FAKE_MORPH_IDS.contains(entity.m_19879_());
    }

    public static void markReadSiteFreeze() {
        READ_SITE_FREEZES.incrementAndGet();
    }

    public static long readSiteFreezes() {
        return READ_SITE_FREEZES.get();
    }

    /**
     * Moving means that the average of the absolute first and third velocity components reaches
     * threshold and that m_267711_(partialTick) on the walk state is non-zero. Any failure counts
     * as not moving.
     */
    public static boolean geckoIsMoving(LivingEntity fake, float partialTick, float threshold) {
        if (fake == null) return false;
        try {
            Vec3 d = fake.m_20184_();
            // Average of the two magnitudes, not a vector length. For x 0.02 and z 0.01 this gives
            // 0.015, which exactly meets the 0.015 of geckoThreshold.
            float moveSpeed = (float) ((Math.abs(d.f_82479_) + Math.abs(d.f_82481_)) / 2.0D);
            return moveSpeed >= threshold
                    && fake.f_267362_.m_267711_(partialTick) != 0.0f;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Fixed threshold meant to be passed to geckoIsMoving.
     */
    public static float geckoThreshold() {
        return 0.015f;
    }

    /**
     * Horizontal movement above a small threshold.
     */
    public static boolean isMoving(Vec3 playerDelta) {
        if (playerDelta == null) return false;
        // Squared horizontal length against 0.0004, so the cutoff is a speed of 0.02. For x 0.015
        // and z 0.015, 0.00045 passes.
        return playerDelta.f_82479_ * playerDelta.f_82479_
                + playerDelta.f_82481_ * playerDelta.f_82481_ > 0.0004D;
    }

    /**
     * Strict form: a player who is not supported by any of the four checks never counts as
     * walking.
     */
    public static boolean shouldWalk(LivingEntity player) {
        return shouldWalk(player, false);
    }

    /**
     * Lenient form used for the walk cycle: an airborne player may still count as walking when
     * moving horizontally.
     */
    public static boolean shouldWalkCycle(LivingEntity player) {
        return shouldWalk(player, true);
    }

    /**
     * @param allowAirborne whether an unsupported (airborne) player may still count as walking
     */
    private static boolean shouldWalk(LivingEntity player, boolean allowAirborne) {
        // Rules out m_20159_ and m_5803_ first, then applies the support rule. On the client it
        // also requires movement input, and finally it checks horizontal speed with isMoving.
        if (player == null) return false;
        try {
            if (player.m_20159_() || player.m_5803_()) return false;
            // m_21255_ counts as support here, while isAirborne treats it as an early "not
            // airborne" exit, so both readings agree for that state.
            boolean supported = player.m_20096_() || player.m_20069_() || player.m_6147_()
                    || player.m_21255_();
            if (!supported && !allowAirborne) return false;
            // On the client, movement without movement input does not count as walking
            if (player.m_9236_().m_5776_() && !hasMovementInput(player)) return false;
            return isMoving(player.m_20184_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasMovementInput(LivingEntity player) {
        try {
            return Math.abs(player.f_20900_) > 0.05f || Math.abs(player.f_20902_) > 0.05f;
        } catch (Throwable ignored) {
            // A failure counts as input present, so an unreadable input never blocks walking.
            return true;
        }
    }
}
