/*
 * Drives attack, ability, grab and release animations on living entities through GeckoLib, which
 * it reaches only by reflection, so every entry point returns false when the library is missing. A
 * trigger call first defers to BatmanMorphBridge. It then gets the entity's animation manager and
 * controllers and picks a per-class plan by scoring registered triggerable animation names against
 * keyword lists. It fires that plan, rebuilds it and retries once on failure, and last registers
 * and plays a clip named by DragonMorphPolicy or GeckoLibClipSource. Reflection handles and
 * per-class results, including failures, sit in static concurrent maps shared by all threads;
 * clearCache resets only the plan and manager-failure sets.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

public final class GeckoLibAnimationBridge {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Looked up by name so that this class never links against GeckoLib at compile or load time.
     */
    private static final String CLS_GEO_ANIMATABLE = "software.bernie.geckolib.core.animatable.GeoAnimatable";

    /**
     * Written before geckoLibChecked is set, and both are volatile, so a thread that reads checked
     * as true also sees the final class value (possibly null).
     */
    private static volatile Class<?> geoAnimatableClass;
    private static volatile boolean geckoLibChecked;

    /**
     * Per runtime class, whether instances implement the GeoAnimatable interface; instanceof
     * depends only on the class, so one entry answers for every instance of it.
     */
    private static final Map<Class<?>, Boolean> GEO_FLAG = new ConcurrentHashMap<>();

    /**
     * Double-checked lazy probe: the class is loaded at most once, and any Throwable (missing
     * class, linkage error) is recorded as absent rather than retried.
     */
    public static boolean isGeckoLibPresent() {
        if (!geckoLibChecked) {
            synchronized (GeckoLibAnimationBridge.class) {
                if (!geckoLibChecked) {
                    try {
                        geoAnimatableClass = Class.forName(CLS_GEO_ANIMATABLE);
                    } catch (Throwable ignored) {
                        geoAnimatableClass = null;
                    }

                    geckoLibChecked = true;
                }
            }
        }

        return geoAnimatableClass != null;
    }

    /**
     * Returns null instead of a stale value when the probe found nothing, so callers need a single
     * null check.
     */
    private static Class<?> geoClass() {
        return isGeckoLibPresent() ? geoAnimatableClass : null;
    }

    /**
     * The parameter may be null, which gives false, and so does a missing GeckoLib.
     */
    public static boolean isGeckoAnimatable(LivingEntity fake) {
        if (fake == null) {
            return false;
        }

        Class<?> geo = geoClass();

        if (geo == null) {
            return false;
        }

        // The first instance seen decides the flag for its class; a Throwable from isInstance is
        // cached as false and never retried.
        return GEO_FLAG.computeIfAbsent(fake.getClass(), c -> {
            try {
                return geo.isInstance(fake);
            } catch (Throwable t) {
                return false;
            }
        });
    }

    /**
     * Reflection handles keyed by the runtime class they were looked up on; a failed lookup yields
     * null, which computeIfAbsent does not store, so misses are looked up again on later calls.
     */
    private static final Map<Class<?>, Method> GET_CACHE_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> GET_MANAGER_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> TRY_TRIGGER_ONE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> TRY_TRIGGER_TWO = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> GET_CONTROLLERS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> IS_PLAYING_TRIGGERED = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Field> TRIGGERABLE_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Field> TRIGGERED_ANIM_FIELDS = new ConcurrentHashMap<>();

    /**
     * Uses getMethod, so only public methods are found, including ones inherited from superclasses
     * and interfaces; any failure gives null.
     */
    private static Method methodOrNull(Class<?> owner, String name, Class<?>... params) {
        try {
            Method m = owner.getMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Walks declared fields up the superclass chain, so private fields of a parent are found; the
     * nearest class that declares the name wins, and Object is never searched.
     */
    private static Field fieldOrNull(Class<?> owner, String name) {
        for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * PLAN_CACHE holds resolved plans indexed by category, while PLAN_MISS records classes for
     * which no category resolved, so planFor skips them until clearCache.
     */
    private static final Map<Class<?>, TriggerPlan[]> PLAN_CACHE = new ConcurrentHashMap<>();
    private static final Set<Class<?>> PLAN_MISS = ConcurrentHashMap.newKeySet();

    /**
     * A null controller means no registered animation matched; animation then holds the first
     * keyword of the category, and api is a label set to "registered" or "candidate" that nothing
     * here reads.
     */
    private static final class TriggerPlan {
        final String controller;
        final String animation;
        final String api;

        TriggerPlan(final String controller, final String animation, final String api) {
            this.controller = controller;
            this.animation = animation;
            this.api = api;
        }
    }

    /**
     * Keyword order matters: score gives earlier entries higher values, and fire's fallback tries
     * them in this order.
     */
    private static final String[] ATTACK_CANDIDATES = {
            "attack", "melee", "melee_attack", "attack_melee", "bite", "swing",
            "swipe", "slash", "claw", "punch", "hit", "strike", "kick", "stomp", "slam"};
    private static final String[] ABILITY_CANDIDATES = {
            "special", "special_attack", "ability", "cast", "spell", "roar",
            "shoot", "beam", "breath", "charge", "blast", "spit", "spray"};
    private static final String[] GRAB_CANDIDATES = {
            "grab", "carry", "hold", "pickup", "snatch", "clutch"};
    /**
     * "roar" is in both the ability and release lists; keywordsForNames adds it only once.
     */
    private static final String[] RELEASE_CANDIDATES = {
            "release", "drop", "throw", "toss", "roar"};

    /**
     * Classes whose manager could not be reached are skipped on every later call until clearCache.
     */
    private static final Set<Class<?>> MANAGER_UNAVAILABLE = ConcurrentHashMap.newKeySet();

    /**
     * The path is entity, then getAnimatableInstanceCache, then getManagerForId with an id. Every
     * failure, including a null result at any step, marks the whole class as unavailable.
     */
    private static Object managerOf(LivingEntity fake) {
        if (!isGeckoAnimatable(fake)) {
            return null;
        }

        Class<?> cls = fake.getClass();

        if (MANAGER_UNAVAILABLE.contains(cls)) {
            return null;
        }

        try {
            Method getCache = GET_CACHE_METHODS.computeIfAbsent(cls,
                    c -> methodOrNull(c, "getAnimatableInstanceCache"));

            if (getCache == null) {
                MANAGER_UNAVAILABLE.add(cls);
                return null;
            }

            Object cache = getCache.invoke(fake);

            if (cache == null) {
                MANAGER_UNAVAILABLE.add(cls);
                return null;
            }

            Method getManager = GET_MANAGER_METHODS.computeIfAbsent(cache.getClass(),
                    c -> methodOrNull(c, "getManagerForId", long.class));

            if (getManager == null) {
                MANAGER_UNAVAILABLE.add(cls);
                return null;
            }

            // The int from m_19879_ is widened to long to match the getManagerForId(long)
            // signature found above.
            Object manager = getManager.invoke(cache, (long) fake.m_19879_());

            // A null manager is still returned, the same as the other failure paths, but the class
            // is flagged first.
            if (manager == null) {
                MANAGER_UNAVAILABLE.add(cls);
            }

            return manager;
        } catch (Throwable t) {
            MANAGER_UNAVAILABLE.add(cls);
            logOnce(cls, "manager", "AnimatableManager alinamadi: " + t);
            return null;
        }
    }

    /**
     * Copies only String keys with non-null values into an insertion-ordered map, so later scoring
     * and tie-breaking follow the manager's own iteration order; every failure gives an empty map.
     */
    private static Map<String, Object> controllersOf(Object manager) {
        if (manager == null) {
            return Map.of();
        }

        try {
            Method m = GET_CONTROLLERS.computeIfAbsent(manager.getClass(),
                    c -> methodOrNull(c, "getAnimationControllers"));

            if (m == null) {
                return Map.of();
            }

            Object raw = m.invoke(manager);

            // A null return, or any type other than Map, falls through to the empty result.
            if (!(raw instanceof Map<?, ?> map)) {
                return Map.of();
            }

            Map<String, Object> out = new LinkedHashMap<>();

            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getKey() instanceof String k && e.getValue() != null) {
                    out.put(k, e.getValue());
                }
            }

            return out;
        } catch (Throwable t) {
            return Map.of();
        }
    }

    /**
     * True only when the reflective call returns Boolean.TRUE; a missing method, null or exception
     * all count as not playing.
     */
    private static boolean isPlayingTriggered(Object controller) {
        if (controller == null) {
            return false;
        }

        try {
            Method m = IS_PLAYING_TRIGGERED.computeIfAbsent(controller.getClass(),
                    c -> methodOrNull(c, "isPlayingTriggeredAnimation"));

            if (m == null) {
                return false;
            }

            Object r = m.invoke(controller);
            return r instanceof Boolean b && b;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Short-circuits on the first controller playing a triggered animation; an empty map gives
     * false.
     */
    private static boolean anyPlayingTriggered(Map<String, Object> controllers) {
        for (Object c : controllers.values()) {
            if (isPlayingTriggered(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the controller's triggerableAnimations field directly, whatever its visibility, and
     * keeps only String keys; an absent field, a non-map value or an empty map gives an empty
     * list.
     */
    private static List<String> registeredTriggerNames(Object controller) {
        if (controller == null) {
            return List.of();
        }

        try {
            Field f = TRIGGERABLE_FIELDS.computeIfAbsent(controller.getClass(),
                    c -> fieldOrNull(c, "triggerableAnimations"));

            if (f == null) {
                return List.of();
            }

            Object raw = f.get(controller);

            if (!(raw instanceof Map<?, ?> map) || map.isEmpty()) {
                return List.of();
            }

            List<String> names = new ArrayList<>();

            for (Object k : map.keySet()) {
                if (k instanceof String s) {
                    names.add(s);
                }
            }

            return names;
        } catch (Throwable t) {
            return List.of();
        }
    }

    private static final TriggerPlan[] EMPTY_PLAN = new TriggerPlan[0];

    /**
     * A cached array is returned without checking the current instance's controllers, so one
     * instance of a class speaks for all of them.
     */
    private static TriggerPlan[] planFor(LivingEntity fake) {
        Class<?> cls = fake.getClass();
        TriggerPlan[] cached = PLAN_CACHE.get(cls);

        if (cached != null) {
            return cached;
        }
        if (PLAN_MISS.contains(cls)) {
            return EMPTY_PLAN;
        }

        Object manager = managerOf(fake);

        if (manager == null) {
            return EMPTY_PLAN;
        }

        Map<String, Object> controllers = controllersOf(manager);

        if (controllers.isEmpty()) {
            return EMPTY_PLAN;
        }

        // Array positions match CAT_ATTACK to CAT_RELEASE, which trigger uses as indexes.
        String[] categories = {"attack", "ability", "grab", "release"};
        TriggerPlan[] plans = new TriggerPlan[4];

        for (int i = 0; i < 4; i++) {
            final String category = categories[i];
            TriggerPlan plan = resolvePlan(controllers, category);
            plans[i] = plan;
        }

        boolean anyResolved = false;

        for (TriggerPlan p : plans) {
            if (p != null) {
                anyResolved = true;
            }
        }
        // Only a class with at least one non-null plan goes into PLAN_CACHE; otherwise it is
        // marked a miss. Both the cached array and a fresh unresolved one are returned.
        if (anyResolved) {
            PLAN_CACHE.put(cls, plans);
        } else {
            PLAN_MISS.add(cls);
        }

        return plans;
    }

    /**
     * Each registered animation scores against the category keywords, with one bonus point when
     * its controller's name also matches, and a strictly higher score is needed to replace the
     * best. For attack, "bite" on controller "attack_ctrl" scores 96 plus 1 = 97.
     */
    private static TriggerPlan resolvePlan(Map<String, Object> controllers, String category) {
        List<String> keywords = keywordsFor(category);
        TriggerPlan best = null;
        int bestScore = 0;

        for (Map.Entry<String, Object> e : controllers.entrySet()) {
            final String ctrlName = e.getKey();

            for (String anim : registeredTriggerNames(e.getValue())) {
                int score = score(anim, keywords);

                if (score == 0) {
                    continue;
                }

                // The bonus can only break near ties: it never lifts an exact name match above a
                // lower keyword's exact match.
                if (score(ctrlName, keywords) > 0) {
                    score++;
                }
                if (score > bestScore) {
                    bestScore = score;
                    best = new TriggerPlan(ctrlName, anim, "registered");
                }
            }
        }
        if (best != null) {
            return best;
        }

        // With no registered match, the first keyword is returned with a null controller, which
        // sends fire down its keyword-sweep path.
        return new TriggerPlan(null, keywords.get(0), "candidate");
    }

    private static List<String> keywordsFor(String category) {
        return switch (category) {
            case "attack" -> List.of(ATTACK_CANDIDATES);
            case "ability" -> List.of(ABILITY_CANDIDATES);
            case "grab" -> List.of(GRAB_CANDIDATES);
            default -> List.of(RELEASE_CANDIDATES);
        };
    }

    /**
     * The first keyword that matches, in list order, decides the score: exact equality gives 100
     * minus its index and substring gives 50 minus its index. "melee_attack" for attack scores 50
     * through "attack" at index 0, not 98 for its own exact entry at index 2.
     */
    private static int score(String name, List<String> keywords) {
        if (name == null || name.isEmpty()) {
            return 0;
        }

        String lower = name.toLowerCase(Locale.ROOT);

        for (int i = 0; i < keywords.size(); i++) {
            String kw = keywords.get(i);

            if (lower.equals(kw)) {
                return 100 - i;
            }
            if (lower.contains(kw)) {
                return 50 - i;
            }
        }

        return 0;
    }

    /**
     * Success is judged by a controller reporting a triggered animation afterwards, not by the
     * return of tryTriggerAnimation.
     */
    private static boolean fire(LivingEntity fake, Object manager, TriggerPlan plan, Map<String, Object> controllers) {
        if (plan == null || manager == null) {
            return false;
        }

        try {
            // Without a known controller, the one-argument tryTriggerAnimation is called with each
            // name from keywordsForNames in turn, stopping at the first one after which any
            // controller is playing.
            if (plan.controller == null) {
                Method one = TRY_TRIGGER_ONE.computeIfAbsent(manager.getClass(),
                        c -> methodOrNull(c, "tryTriggerAnimation", String.class));

                if (one == null) {
                    return false;
                }

                // The list starts with the plan's animation, followed by all 38 distinct keywords
                // of every category, so a failing sweep makes up to 39 reflective calls.
                for (String candidate : keywordsForNames(plan)) {
                    one.invoke(manager, candidate);

                    if (anyPlayingTriggered(controllers)) {
                        return true;
                    }
                }

                return false;
            }

            // With a known controller, the two-argument form targets that controller by name, and
            // only that controller is checked for playback.
            Method two = TRY_TRIGGER_TWO.computeIfAbsent(manager.getClass(),
                    c -> methodOrNull(c, "tryTriggerAnimation", String.class, String.class));

            if (two == null) {
                return false;
            }

            two.invoke(manager, plan.controller, plan.animation);
            Object ctrl = controllers.get(plan.controller);

            return isPlayingTriggered(ctrl);
        } catch (Throwable t) {
            logOnce(fake == null ? null : fake.getClass(), "fire", "tetikleme hatasi: " + t);
            return false;
        }
    }

    /**
     * Builds the sweep order used by fire: plan animation first, then attack, ability, grab and
     * release keywords, with duplicates removed by a linear contains check.
     */
    private static List<String> keywordsForNames(TriggerPlan plan) {
        List<String> all = new ArrayList<>();
        all.add(plan.animation);

        for (String s : ATTACK_CANDIDATES) {
            if (!all.contains(s)) {
                all.add(s);
            }
        }
        for (String s : ABILITY_CANDIDATES) {
            if (!all.contains(s)) {
                all.add(s);
            }
        }
        for (String s : GRAB_CANDIDATES) {
            if (!all.contains(s)) {
                all.add(s);
            }
        }
        for (String s : RELEASE_CANDIDATES) {
            if (!all.contains(s)) {
                all.add(s);
            }
        }

        return all;
    }

    /**
     * category is an index 0 to 3, as in CAT_ATTACK to CAT_RELEASE. The steps run in order:
     * BatmanMorphBridge posing, GeckoLib plan, plan rebuilt once, then clip harvest.
     */
    private static boolean trigger(LivingEntity fake, int category) {
        if (fake == null) {
            return false;
        }
        // A Batman entity that BatmanMorphBridge cannot pose returns false here and never reaches
        // the GeckoLib paths.
        if (BatmanMorphBridge.pose(fake, category)) {
            return true;
        }
        if (BatmanMorphBridge.isBatmanEntity(fake)) {
            return false;
        }
        if (!isGeckoAnimatable(fake)) {
            return false;
        }

        Object manager = managerOf(fake);

        if (manager == null) {
            return false;
        }

        Map<String, Object> controllers = controllersOf(manager);

        if (controllers.isEmpty()) {
            return false;
        }
        // An animation already playing through a trigger counts as success, so a new one is not
        // started over it.
        if (anyPlayingTriggered(controllers)) {
            return true;
        }

        TriggerPlan[] plans = planFor(fake);

        // The EMPTY_PLAN identity check covers the class being marked a miss or the manager and
        // controllers not resolving.
        if (plans != EMPTY_PLAN && plans.length > category && plans[category] != null) {
            TriggerPlan plan = plans[category];

            if (fire(fake, manager, plan, controllers)) {
                return true;
            }

            // Drops the cached plan so that planFor rescans the controllers' current registered
            // names, then fires once more with a fresh controller map.
            PLAN_CACHE.remove(fake.getClass());
            TriggerPlan[] retry = planFor(fake);

            if (retry != EMPTY_PLAN && retry.length > category && retry[category] != null) {
                if (fire(fake, manager, retry[category], controllersOf(manager))) {
                    return true;
                }
            }
        }

        // Reached when no plan exists or both attempts failed; the harvest path runs its own
        // client and config checks.
        return triggerHarvested(fake, category);
    }

    private static final Map<Class<?>, Method> CTRL_TRIGGERABLE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> CTRL_SET_ANIMATION = new ConcurrentHashMap<>();
    private static final Set<String> HARVEST_LOGGED = ConcurrentHashMap.newKeySet();

    private static volatile Class<?> rawAnimationClass;
    private static volatile boolean rawAnimationChecked;

    /**
     * Same double-checked, volatile lazy probe as isGeckoLibPresent, for the RawAnimation class.
     */
    private static Class<?> rawClass() {
        if (!rawAnimationChecked) {
            synchronized (GeckoLibAnimationBridge.class) {
                if (!rawAnimationChecked) {
                    try {
                        rawAnimationClass = Class.forName("software.bernie.geckolib.core.animation.RawAnimation");
                    } catch (Throwable ignored) {
                        rawAnimationClass = null;
                    }

                    rawAnimationChecked = true;
                }
            }
        }

        return rawAnimationClass;
    }

    /**
     * Builds a RawAnimation as begin() followed by thenPlay(clip), through reflection. These two
     * handles are looked up again on every call and are not cached.
     */
    private static Object rawAnimation(String clip) {
        if (clip == null) {
            return null;
        }

        try {
            Class<?> rc = rawClass();

            if (rc == null) {
                return null;
            }

            Method begin = methodOrNull(rc, "begin");
            Method thenPlay = methodOrNull(rc, "thenPlay", String.class);

            if (begin == null || thenPlay == null) {
                return null;
            }

            Object raw = begin.invoke(null);

            return raw == null ? null : thenPlay.invoke(raw, clip);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Picks a controller whose name scores against the category keywords. Names containing main,
     * base, body, root, all or controller get score 1. The first entry is always taken as a
     * starting point, so a non-empty map never gives null, and ties keep the earlier entry.
     */
    private static Map.Entry<String, Object> bestController(Map<String, Object> controllers, int category) {
        List<String> keywords = keywordsForCategory(category);
        Map.Entry<String, Object> best = null;
        int bestScore = -1;

        for (Map.Entry<String, Object> e : controllers.entrySet()) {
            int s = score(e.getKey(), keywords);

            if (s == 0) {
                String ctrl = e.getKey().toLowerCase(Locale.ROOT);

                if (ctrl.contains("main") || ctrl.contains("base")
                        || ctrl.contains("body") || ctrl.contains("root")
                        || ctrl.contains("all") || ctrl.contains("controller")) {
                    s = 1;
                }
            }
            // bestScore starts at -1, so the first entry wins even with score 0.
            if (best == null || s > bestScore) {
                best = e;
                bestScore = s;
            }
        }

        return best;
    }

    /**
     * Integer form of keywordsFor; an index outside 0 to 3 gives an empty list, so score returns 0
     * for every name.
     */
    private static List<String> keywordsForCategory(int category) {
        return switch (category) {
            case 0 -> List.of(ATTACK_CANDIDATES);
            case 1 -> List.of(ABILITY_CANDIDATES);
            case 2 -> List.of(GRAB_CANDIDATES);
            case 3 -> List.of(RELEASE_CANDIDATES);
            default -> List.of();
        };
    }

    /**
     * Only on the client physical side and with harvesting enabled. It registers a clip under a
     * fixed per-category key on the chosen controller, tries to trigger it, and falls back to
     * setting it directly as the controller's animation.
     */
    private static boolean triggerHarvested(LivingEntity fake, int category) {
        if (fake == null || category < 0 || category >= 4) {
            return false;
        }
        if (!isHarvestEnabled()) {
            return false;
        }

        try {
            if (!FMLEnvironment.dist.isClient()) {
                return false;
            }

            // An exact clip from DragonMorphPolicy takes precedence; GeckoLibClipSource.pickFor is
            // asked only when that gives null.
            String exact = berkClipFor(fake, category);

            String clip = exact != null ? exact : GeckoLibClipSource.pickFor(fake, category);

            if (clip == null) {
                return false;
            }

            // A null manager gives empty controllers from controllersOf, so past the next check
            // manager is non-null for getClass.
            Object manager = managerOf(fake);
            Map<String, Object> controllers = controllersOf(manager);

            if (controllers.isEmpty()) {
                return false;
            }

            Class<?> rc = rawClass();
            Object raw = rawAnimation(clip);

            if (rc == null || raw == null) {
                return false;
            }

            Map.Entry<String, Object> target = bestController(controllers, category);

            if (target == null) {
                return false;
            }

            // The key is the same for a given category on every call, so registering again
            // replaces the earlier clip for that category instead of adding entries.
            String key = "morphosof_" + AnimationClipScore.categoryName(category);
            Method register = CTRL_TRIGGERABLE.computeIfAbsent(target.getValue().getClass(),
                    c -> methodOrNull(c, "triggerableAnim", String.class, rc));

            if (register == null) {
                return false;
            }

            // Registration has to come before tryTriggerAnimation, which looks the key up among
            // the controller's triggerable animations.
            register.invoke(target.getValue(), key, raw);

            Method triggerTwo = TRY_TRIGGER_TWO.computeIfAbsent(manager.getClass(),
                    c -> methodOrNull(c, "tryTriggerAnimation", String.class, String.class));

            if (triggerTwo != null) {
                triggerTwo.invoke(manager, target.getKey(), key);

                if (isPlayingTriggered(target.getValue())) {
                    logHarvest(fake, category, clip, "tetiklendi");
                    return true;
                }
            }

            // Returns true once setAnimation is invoked, without checking playback, unlike the
            // trigger branch above.
            Method setAnimation = CTRL_SET_ANIMATION.computeIfAbsent(target.getValue().getClass(),
                    c -> methodOrNull(c, "setAnimation", rc));

            if (setAnimation == null) {
                return false;
            }

            setAnimation.invoke(target.getValue(), raw);
            logHarvest(fake, category, clip, "setAnimation yedegi");
            return true;
        } catch (Throwable t) {
            logOnce(fake.getClass(), "harvest", "klip hasadi hatasi: " + t);
            return false;
        }
    }

    private static final Map<Class<?>, String> SPECIES_CACHE = new ConcurrentHashMap<>();

    /**
     * Yields the species for entities in the "dragonsofberk" namespace and "" otherwise. Only
     * non-empty results are cached, so other classes are looked up on every call.
     */
    private static String speciesPath(LivingEntity fake) {
        try {
            Class<?> cls = fake.getClass();

            String cached = SPECIES_CACHE.get(cls);

            if (cached != null) {
                return cached;
            }

            ResourceLocation key = EntityType.m_20613_(fake.m_6095_());
            String path = key == null ? "" : DragonMorphPolicy.speciesOf(key.m_135815_());

            // key is read before the null check on it, but the ternary above already guards
            // speciesOf against a null key.
            if (path.isEmpty() || key == null || !"dragonsofberk".equals(key.m_135827_())) {
                return "";
            }

            SPECIES_CACHE.put(cls, path);
            return path;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Category indexes shared by the plan arrays, keywordsForCategory and the public trigger
     * methods.
     */
    public static final int CAT_ATTACK = 0;
    public static final int CAT_ABILITY = 1;
    public static final int CAT_GRAB = 2;
    public static final int CAT_RELEASE = 3;

    /**
     * Exact clips exist only for attack and ability; grab, release and any other index give null,
     * so pickFor decides those.
     */
    private static String berkClipFor(LivingEntity fake, int category) {
        String species = speciesPath(fake);

        if (species.isEmpty()) {
            return null;
        }

        return switch (category) {
            case CAT_ATTACK -> DragonMorphPolicy.berkAttackClip(species);
            case CAT_ABILITY -> DragonMorphPolicy.berkBreathClip(species);
            default -> null;
        };
    }

    /**
     * Plays a caller-named clip through the same register, trigger and setAnimation steps as
     * triggerHarvested. It always uses the ability category's controller choice and key, so it
     * replaces any harvested ability clip on that controller.
     */
    public static boolean triggerExact(LivingEntity fake, String clip) {
        if (fake == null || clip == null || clip.isEmpty()) {
            return false;
        }
        if (!isHarvestEnabled()) {
            return false;
        }

        try {
            if (!FMLEnvironment.dist.isClient()) {
                return false;
            }
            if (!isGeckoAnimatable(fake)) {
                return false;
            }

            Object manager = managerOf(fake);
            Map<String, Object> controllers = controllersOf(manager);

            if (controllers.isEmpty()) {
                return false;
            }

            Class<?> rc = rawClass();
            Object raw = rawAnimation(clip);

            if (rc == null || raw == null) {
                return false;
            }

            Map.Entry<String, Object> target = bestController(controllers, CAT_ABILITY);

            if (target == null) {
                return false;
            }

            String key = "morphosof_" + AnimationClipScore.categoryName(CAT_ABILITY);
            Method register = CTRL_TRIGGERABLE.computeIfAbsent(target.getValue().getClass(),
                    c -> methodOrNull(c, "triggerableAnim", String.class, rc));

            if (register == null) {
                return false;
            }

            register.invoke(target.getValue(), key, raw);

            Method triggerTwo = TRY_TRIGGER_TWO.computeIfAbsent(manager.getClass(),
                    c -> methodOrNull(c, "tryTriggerAnimation", String.class, String.class));

            if (triggerTwo != null) {
                triggerTwo.invoke(manager, target.getKey(), key);

                if (isPlayingTriggered(target.getValue())) {
                    logHarvest(fake, CAT_ABILITY, clip, "kesin tablo");
                    return true;
                }
            }

            Method setAnimation = CTRL_SET_ANIMATION.computeIfAbsent(target.getValue().getClass(),
                    c -> methodOrNull(c, "setAnimation", rc));

            if (setAnimation == null) {
                return false;
            }

            setAnimation.invoke(target.getValue(), raw);
            logHarvest(fake, CAT_ABILITY, clip, "kesin tablo (setAnimation)");
            return true;
        } catch (Throwable t) {
            logOnce(fake.getClass(), "kesin", "kesin klip tetikleme hatasi: " + t);
            return false;
        }
    }

    /**
     * Reads Config.MODDED_ANIMATION_CLIPS; if reading it throws for any reason, harvesting is
     * treated as enabled.
     */
    private static boolean isHarvestEnabled() {
        try {
            return Config.MODDED_ANIMATION_CLIPS.get();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Logs at info level once per entity class and category for the process lifetime; later
     * harvests for the same pair are silent.
     */
    private static void logHarvest(LivingEntity fake, int category, String clip, String how) {
        String key = fake.getClass().getName() + "#" + category;

        if (HARVEST_LOGGED.add(key)) {
            LOGGER.info("[MorphGecko] klip hasadi: {} {} -> '{}' ({})",
                    fake.getClass().getSimpleName(), AnimationClipScore.categoryName(category), clip, how);
        }
    }

    /**
     * Each public trigger passes a fixed category index to trigger; see CAT_ATTACK to CAT_RELEASE.
     */
    public static boolean triggerAttack(LivingEntity fake) {
        return trigger(fake, 0);
    }

    public static boolean triggerAbility(LivingEntity fake) {
        return trigger(fake, 1);
    }

    /**
     * true selects the grab category (2) and false selects release (3).
     */
    public static boolean triggerGrab(LivingEntity fake, boolean grab) {
        return trigger(fake, grab ? 2 : 3);
    }

    /**
     * Builds a multi-line diagnostic text about GeckoLib presence, manager, controllers,
     * registered triggers and the resolved plan. Calling it can fill PLAN_CACHE, PLAN_MISS and
     * MANAGER_UNAVAILABLE like a real trigger.
     */
    public static String describe(LivingEntity fake) {
        StringBuilder sb = new StringBuilder();

        if (fake == null) {
            return "animdebug: canli yok";
        }

        sb.append("sinif: ").append(fake.getClass().getName()).append('\n');
        sb.append("geckolib kurulu: ").append(isGeckoLibPresent() ? "evet" : "HAYIR").append('\n');
        sb.append("gecko animatable: ").append(isGeckoAnimatable(fake) ? "evet" : "hayir").append('\n');

        if (!isGeckoAnimatable(fake)) {
            sb.append("(bu canli GeckoLib kullanmiyor — Citadel/I&F yolu veya vanilla model yolu gecerli)\n");
            return sb.toString();
        }

        Object manager = managerOf(fake);
        sb.append("manager: ").append(manager != null ? "OK" : "ALINAMADI").append('\n');

        if (manager == null) {
            return sb.toString();
        }

        Map<String, Object> controllers = controllersOf(manager);
        sb.append("controller sayisi: ").append(controllers.size()).append('\n');

        for (Map.Entry<String, Object> e : controllers.entrySet()) {
            sb.append("  - ").append(e.getKey()).append('\n');
            List<String> registered = registeredTriggerNames(e.getValue());
            sb.append("      kayitli tetiklenen animasyonlar: ")
                    .append(registered.isEmpty() ? "(yok — bu controller tetikleme kabul etmiyor)"
                            : String.join(", ", registered))
                    .append('\n');
            sb.append("      su an tetiklenen oynuyor mu: ")
                    .append(isPlayingTriggered(e.getValue()) ? "evet" : "hayir")
                    .append('\n');
        }

        // plans.length >= 4 guards the fixed loop, and labels follow the same category order.
        TriggerPlan[] plans = planFor(fake);
        if (plans != EMPTY_PLAN && plans.length >= 4) {
            sb.append("cozumlenen plan:\n");
            String[] labels = {"vurus", "yetenek", "kavrama", "birakma"};
            for (int i = 0; i < 4; i++) {
                sb.append("  ").append(labels[i]).append(": ")
                        .append(plans[i] == null ? "eslesme yok"
                                : plans[i].controller == null
                                        ? ("(kayit yok, aday denemesi) '" + plans[i].animation + "'")
                                        : ("'" + plans[i].controller + "' -> '" + plans[i].animation + "'"))
                        .append('\n');
            }
        } else {
            sb.append("cozumlenen plan: YOK\n");
        }
        // The clip-source section is added only on the client, and any failure inside it is
        // dropped so the rest of the text is still returned.
        try {
            if (FMLEnvironment.dist.isClient()) {
                sb.append(GeckoLibClipSource.describe(fake));
                sb.append("okunan klipler: ").append(GeckoLibClipSource.clipList(fake, 24)).append('\n');
            }
        } catch (Throwable ignored) {
        }

        return sb.toString();
    }

    /**
     * Reflection handles, GEO_FLAG, SPECIES_CACHE and the once-only log sets are kept; only plan
     * results and manager failures are reset.
     */
    public static void clearCache() {
        PLAN_CACHE.clear();
        PLAN_MISS.clear();
        MANAGER_UNAVAILABLE.clear();
    }

    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * Warns once per class name and category pair; a null class shares the "?" key, so all
     * null-class messages of one category log only once.
     */
    private static void logOnce(Class<?> cls, String category, String message) {
        String key = (cls == null ? "?" : cls.getName()) + "#" + category;
        if (LOGGED.add(key)) {
            LOGGER.warn("[MorphGecko] {} ({})", message, cls == null ? "?" : cls.getSimpleName());
        }
    }

    /**
     * Private constructor: the class only holds static members and is not meant to be
     * instantiated.
     */
    private GeckoLibAnimationBridge() {
    }
}
