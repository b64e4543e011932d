/*
 * Drives dragon entities from an external mod through reflection, so nothing here links against
 * that mod's classes at compile time. Most entity-facing methods first require isBerk, then invoke
 * setters through call, method and methodV, which cache found Method objects in METHODS and failed
 * lookups in MISSING. Most failures are caught and turn into false or a silent return. Shared
 * static state covers aura burning with the SHOCK effect, paralysis with STUNNED tracked in a weak
 * set, and player self-abilities (fire resistance, toggled invisibility tracked per UUID). It also
 * holds per-entity-id idle and sneak counters for posing, which forget removes, and reflective
 * GeckoLib calls for menu previews.
 */
package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * dragons-of-berk ejderhalarinin durumunu refleksiyon ile ayarlayan yardimci.
 * Aranan metot yoksa hata atilmaz, sadece {@code false} donulur.
 */
public final class BerkMorphState {

    /**
     * A private constructor with no instances; every member is static and shares the caches below
     * across all callers and threads.
     */
    private BerkMorphState() {
    }

    /**
     * Fully qualified name of the dragon base class, loaded only by name so that missing classes
     * become a false result instead of a link error.
     */
    private static final String BASE = "com.Akeltroll.dragonsofberk.entity.base.dragon.ADragonBase";
    /**
     * Name of the breath-using dragon base class; isBreathUser tests assignability against it to
     * decide whether fuel may be filled.
     */
    private static final String BREATH_USER = "com.Akeltroll.dragonsofberk.entity.base.dragon.ADragonBaseFlyingRideableBreathUser";

    /** Bulunan metotlarin onbellegi. */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /** Bir kez aranip bulunamayanlar; surekli NoSuchMethod atmamak icin. */
    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

    /**
     * Results of isBerk keyed by the concrete entity class, so the registry and class-name checks
     * run once per class rather than once per entity.
     */
    private static final Map<Class<?>, Boolean> IS_BERK = new ConcurrentHashMap<>();
    /**
     * Results of isBreathUser per entity class, including false when the class cannot be loaded,
     * so a failed Class.forName is not retried.
     */
    private static final Map<Class<?>, Boolean> IS_BREATH_USER = new ConcurrentHashMap<>();

    /**
     * Bu entity dragons-of-berk'ten mi geliyor? Once entity type kayit ad alani,
     * sonra sinif zinciri kontrol edilir; sonuc sinif basina onbelleklenir.
     */
    public static boolean isBerk(LivingEntity entity) {
        // A null entity is reported as not Berk and is never put in the cache.
        if (entity == null) {
            return false;
        }
        Class<?> cls = entity.getClass();
        Boolean cached = IS_BERK.get(cls);
        if (cached != null) {
            return cached;
        }
        boolean v = false;
        // Entity type'in kayit ad alanini oku ("dragonsofberk" kontrolu).
        try {
            // The first test compares m_135827_ of the id returned by EntityType.m_20613_ with a
            // fixed string; any exception leaves v false so the class-name scan below decides.
            ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
            if (id != null && "dragonsofberk".equals(id.m_135827_())) {
                v = true;
            }
        } catch (Throwable ignore) {
            // sinif denetimine geri dusulur.
        }
        // Geri dusus: sinif zincirinde berk paketi var mi.
        if (!v) {
            // Walks from the concrete class up through each superclass, so a subclass declared in
            // another package still counts when any ancestor's name starts with the prefix.
            for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
                if (c.getName().startsWith("com.Akeltroll.dragonsofberk.")) {
                    v = true;
                    break;
                }
            }
        }
        // Both true and false are stored, so later calls for the same class return from the map
        // without touching the registry again.
        IS_BERK.put(cls, v);
        return v;
    }

    /** Berk mod sinifi yuklu mu? */
    public static boolean isModPresent() {
        try {
            // Passing false for initialize only loads the class without running its static
            // initializers; any Throwable, including linkage errors, is reported as not present.
            Class.forName(BASE, false, BerkMorphState.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Melee saldiri
    // ---------------------------------------------------------------------

    /**
     * {@code setCurrentAttackType(0)} ve {@code setTicksSinceLastAttack(0)} cagirir.
     */
    public static boolean attack(LivingEntity fake) {
        // Each setter runs independently, and ok is true when at least one of the two calls was
        // found and invoked without throwing.
        if (!isBerk(fake)) {
            return false;
        }
        boolean ok = call(fake, "setCurrentAttackType", int.class, 0);
        ok |= call(fake, "setTicksSinceLastAttack", int.class, 0);
        return ok;
    }

    // ---------------------------------------------------------------------
    // Nefes yetenekleri
    // ---------------------------------------------------------------------

    /**
     * Birincil nefesi tetikler: fuel'i doldurur ve {@code setIsUsingAbility(true)} cagirir.
     */
    public static boolean startBreath(LivingEntity fake) {
        // Fuel is filled before the ability flag is raised; the result of fillFuel is ignored, and
        // only the setIsUsingAbility call decides the return value.
        if (!isBerk(fake)) {
            return false;
        }
        fillFuel(fake, "getMaxFuel", "setRemainingFuel");
        return call(fake, "setIsUsingAbility", boolean.class, true);
    }

    /**
     * Ikincil yetenegi tetikler. Tur bayragi
     * {@link DragonMorphPolicy#berkSecondaryFlagSetter} ile belirlenir.
     */
    public static boolean startSecondary(LivingEntity fake, String species) {
        if (!isBerk(fake)) {
            return false;
        }
        // The secondary fuel pair is filled only for breath users, and only when getMaxSecondFuel
        // returns a positive Integer.
        fillFuel(fake, "getMaxSecondFuel", "setRemainingSecondFuel");
        boolean ok = false;
        // The policy may return null for species that have no extra flag; in that case only the
        // generic SECOND flag below is raised.
        String flag = DragonMorphPolicy.berkSecondaryFlagSetter(species);
        if (flag != null) {
            ok = call(fake, flag, boolean.class, true);
        }
        // Uses |= so an earlier success is kept even when this setter is missing; the result is
        // true if any of up to three setters ran.
        ok |= call(fake, "setIsUsingSECONDAbility", boolean.class, true);
        // Kendini yakan turlerde ikincil yetenek ayni zamanda onfire bayragini acar.
        if (DragonMorphPolicy.berkSelfGlowAbility(species)) {
            ok |= call(fake, "setOnFireAbility", boolean.class, true);
        }
        return ok;
    }

    /**
     * Berk'in {@code updateProjectileTierStats()} metodunu cagirir.
     */
    public static boolean updateProjectileTierStats(LivingEntity fake) {
        if (fake == null || !isBerk(fake)) {
            return false;
        }
        // A null parameter type makes method look up the no-argument overload, which is then
        // invoked with no arguments.
        Method m = method(fake.getClass(), "updateProjectileTierStats", null);
        if (m == null) {
            return false;
        }
        try {
            m.invoke(fake);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Yuklu atis
    // ---------------------------------------------------------------------

    /** Tam yuklu atis. */
    public static boolean chargeProjectile(LivingEntity fake) {
        // Delegates with ratio 1, which after clamping gives the full getMaxPlayerBoltBlast value,
        // or at least 1.
        return chargeProjectile(fake, 1f);
    }

    /**
     * Bekleyen atis olcegini {@code getMaxPlayerBoltBlast} degerinin {@code ratio} katina
     * ayarlar; oran 0.25 ile 1.0 arasina sikistirilir, olcek en az 1 olur.
     */
    public static boolean chargeProjectile(LivingEntity fake, float ratio) {
        if (fake == null || !isBerk(fake)) {
            return false;
        }
        try {
            Method get = method(fake.getClass(), "getMaxPlayerBoltBlast", null);
            Method set = method(fake.getClass(), "setPlayerBoltBlastPendingScale", int.class);
            if (get == null || set == null) {
                return false;
            }
            Object max = get.invoke(fake);
            // Non-Integer or non-positive maxima are rejected before any scale is written, so the
            // setter is never called with a value derived from a missing maximum.
            if (!(max instanceof Integer i) || i <= 0) {
                return false;
            }
            // Worked values: max 8 and ratio 0.5 give round(4.0) = 4; ratio 0.1 is clamped to
            // 0.25, so max 3 gives round(0.75) = 1; max 1 at 0.25 rounds to 0 and is lifted to 1.
            // A NaN ratio passes through both clamps, rounds to 0, and is then lifted to 1.
            float r = Math.max(0.25f, Math.min(1.0f, ratio));
            int scale = Math.round(i * r);
            set.invoke(fake, Math.max(1, scale));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Bekleyen atis olcegini ve durdurma esigini sifirlar. */
    public static boolean chargeProjectileReset(LivingEntity fake) {
        if (fake == null || !isBerk(fake)) {
            return false;
        }
        // Both setters receive 0 independently, and the result is true if either of them ran.
        boolean ok = call(fake, "setPlayerBoltBlastPendingScale", int.class, 0);
        ok |= call(fake, "setPlayerBoltBlastPendingStopThreshold", int.class, 0);
        return ok;
    }

    /** Nadder diken mermisini {@code spawnSpikeProjectile} ile atar. */
    public static boolean nadderSpikes(LivingEntity fake, Vec3 look, float speed) {
        if (fake == null || !isBerk(fake) || look == null) {
            return false;
        }
        try {
            // Uses methodV because the target takes three parameters; the cache key for this
            // lookup is the class name, '#', the method name, then '/' plus Vec3, float and float.
            Method spawn = methodV(fake.getClass(), "spawnSpikeProjectile", Vec3.class, float.class, float.class);
            if (spawn == null) {
                return false;
            }
            // The caller's speed fills the second argument, while the third is always passed as
            // 1.0f.
            spawn.invoke(fake, look, speed, 1.0f);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ---- Aura yanigi -----------------------------------------------------

    /** Bulunan aura metodunu hedefe uygular. */
    public static boolean auraBurn(LivingEntity fake, LivingEntity target) {
        // Unlike most public methods here, this one does not call isBerk, so any entity class with
        // a matching lambda-style method is accepted.
        if (fake == null || target == null) {
            return false;
        }
        // Resolution is cached per class in AURA_METHODS; a null result means no candidate was
        // found, and the caller falls back to auraBurnFallback.
        Method aura = auraMethod(fake.getClass());
        if (aura == null) {
            return false;
        }
        try {
            aura.invoke(fake, target);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Sinif basina bulunan aura lambda metodu. */
    private static final java.util.Map<Class<?>, Method> AURA_METHODS = new ConcurrentHashMap<>();

    /** Aura yaniginin en az atesleme suresi (tick). */
    public static final int BERK_AURA_FIRE_TICKS = 200;

    /** Berk'in SHOCK efekti; bulunamazsa {@code shockMissing} isaretlenir. */
    private static Object shockEffect;
    /**
     * Once true, shockEffect returns null at once for the rest of the run; nothing resets it.
     */
    private static boolean shockMissing;
    /**
     * Registry class read by both shockEffect and stunnedEffect for the SHOCK and STUNNED fields.
     */
    private static final String EFFECTS_CLASS = "com.Akeltroll.dragonsofberk.registry.ModMobEffects";

    /** Berk'in STUNNED efekti; bulunamazsa {@code stunnedMissing} isaretlenir. */
    private static Object stunnedEffect;
    /**
     * Sticky like shockMissing: a single failed lookup disables STUNNED handling, so paralyze and
     * isParalyzed then always return false.
     */
    private static boolean stunnedMissing;

    /**
     * Sinif zincirinde tek {@link LivingEntity} parametreli sentetik ya da lambda metodunu arar.
     */
    private static Method auraMethod(Class<?> cls) {
        Method cached = AURA_METHODS.get(cls);
        if (cached != null) {
            return cached;
        }
        // Searches the concrete class first and each superclass after it, stopping before Object.
        // The first declared method that takes exactly one LivingEntity and is synthetic or has
        // 'lambda' in its name is chosen.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getParameterCount() != 1 || m.getParameterTypes()[0] != LivingEntity.class) {
                    continue;
                }
                if (m.isSynthetic() || m.getName().contains("lambda")) {
                    try {
                        // A failure to make the method accessible is ignored; the later invoke
                        // then throws, and auraBurn catches that and returns false.
                        m.setAccessible(true);
                    } catch (Throwable ignored) {
                    }
                    AURA_METHODS.put(cls, m);
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Atese bagisik olmayan ve yaratici modda olmayan hedefi en az
     * {@link #BERK_AURA_FIRE_TICKS} tick yakar.
     */
    public static void auraBurnFallback(LivingEntity target) {
        if (target == null) {
            return;
        }
        try {
            // Returns without changes when m_5825_ is true, and also for players whose m_7500_ is
            // true.
            if (target.m_5825_()) {
                return;
            }
            if (target instanceof Player p && p.m_7500_()) {
                return;
            }
            // Only raises the value, never shortens it: a current 50 becomes 200, while a current
            // 300 stays 300.
            int want = Math.max(target.m_20094_(), BERK_AURA_FIRE_TICKS);
            target.m_7311_(want);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Aura metodunu dener, olmazsa yedek yanigi uygular; ardindan atesleme suresini
     * ve SHOCK efektini uzatir.
     */
    public static boolean auraBurnFull(LivingEntity fake, LivingEntity target) {
        // Beyond the null check, this always returns true, whether the aura method, the fallback,
        // or neither had any effect.
        if (target == null) {
            return false;
        }
        boolean ok = auraBurn(fake, target);
        if (!ok) {
            // The fallback runs only when the reflective aura call failed or could not be found.
            auraBurnFallback(target);
        }
        try {
            // Repeats the minimum-duration rule after the aura path too, since the fallback is
            // skipped whenever auraBurn succeeded. Players with m_7500_ true and targets with
            // m_5825_ true are left unchanged.
            if (!target.m_5825_() && !(target instanceof Player p && p.m_7500_())) {
                target.m_7311_(Math.max(target.m_20094_(), BERK_AURA_FIRE_TICKS));
            }
        } catch (Throwable ignored) {
        }
        // Runs even when neither burn path changed anything, so SHOCK is applied whenever the
        // effect can be resolved.
        extendAuraShock(target);
        return true;
    }

    /** SHOCK efektini en az {@link #BERK_AURA_FIRE_TICKS} tick'e uzatir, seviyeyi korur. */
    private static void extendAuraShock(LivingEntity target) {
        Object shock = shockEffect();
        if (shock == null) {
            return;
        }
        try {
            if (!(shock instanceof MobEffect effect)) {
                return;
            }
            // Reads the existing instance so its amplifier is kept. Worked example: existing SHOCK
            // at 80 ticks with amplifier 2 is replaced by 200 ticks at amplifier 2, while an
            // instance already at 250 ticks is left as it is.
            MobEffectInstance existing = target.m_21124_(effect);
            int base = existing == null ? 0 : existing.m_19557_();
            if (base >= BERK_AURA_FIRE_TICKS) {
                return;
            }
            target.m_7292_(new MobEffectInstance(effect, BERK_AURA_FIRE_TICKS,
                    existing == null ? 0 : existing.m_19564_(), false, false));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resolves SHOCK lazily and only once. The static field may hold the effect directly or a
     * holder whose get() returns it; the null, non-effect and exception cases all set
     * shockMissing.
     */
    private static Object shockEffect() {
        if (shockMissing) {
            return null;
        }
        if (shockEffect != null) {
            return shockEffect;
        }
        try {
            Class<?> cls = Class.forName(EFFECTS_CLASS, true, BerkMorphState.class.getClassLoader());
            Field field = cls.getField("SHOCK");
            Object holder = field.get(null);
            if (holder == null) {
                shockMissing = true;
                return null;
            }
            if (holder instanceof MobEffect) {
                shockEffect = holder;
            } else {
                // Kayit tutucusu: get() ile efekti al.
                Object value = holder.getClass().getMethod("get").invoke(holder);
                if (value instanceof MobEffect) {
                    shockEffect = value;
                }
            }
            if (shockEffect == null) {
                shockMissing = true;
            }
            return shockEffect;
        } catch (Throwable ignored) {
            shockMissing = true;
            return null;
        }
    }

    /**
     * Like shockEffect, but it accepts only a holder with get(), not a bare MobEffect in the
     * field. Every path that does not cache an effect reaches the shared missing mark below.
     */
    private static Object stunnedEffect() {
        if (stunnedMissing) {
            return null;
        }
        if (stunnedEffect != null) {
            return stunnedEffect;
        }
        try {
            Class<?> cls = Class.forName(EFFECTS_CLASS, true, BerkMorphState.class.getClassLoader());
            Field field = cls.getField("STUNNED");
            Object holder = field.get(null);
            if (holder == null) {
                stunnedMissing = true;
                return null;
            }
            Object effect = holder.getClass().getMethod("get").invoke(holder);
            if (effect instanceof MobEffect) {
                stunnedEffect = effect;
                return effect;
            }
        } catch (Throwable ignored) {
        }
        stunnedMissing = true;
        return null;
    }

    /**
     * Sunucuda oyuncu olmayan hedefe suresiz STUNNED verir ve onu dondurur.
     */
    public static boolean paralyze(LivingEntity target) {
        if (target == null) {
            return false;
        }
        try {
            // Returns false without changes when the level's f_46443_ is true, and for any Player
            // target.
            if (target.m_9236_().f_46443_) {
                return false;
            }
            if (target instanceof Player) {
                return false;
            }
            Object effect = stunnedEffect();
            if (effect == null) {
                return false;
            }
            // A duration of -1 is what isParalyzed looks for, so paralysis lasts until something
            // removes the effect. The freeze right after it stops the target on the same call.
            target.m_7292_(new MobEffectInstance((MobEffect) effect, -1, 0, false, false));
            freeze(target);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Fallback tick count for fire resistance when the reflective minutesToSeconds call fails or
     * returns a non-positive value.
     */
    private static final int DEFAULT_RESISTANCE_TICKS = 1200;

    /** Hareketi sifirlar, dusme mesafesini temizler ve hedefi yerde degil olarak isaretler. */
    public static void freeze(LivingEntity target) {
        // A null target throws inside the try and is silently ignored. Each call resets motion
        // once, so callers repeat it each tick via freezeIfParalyzed or freezeParalyzedIn.
        try {
            target.m_20256_(Vec3.f_82478_);
            target.m_183634_();
            target.m_6862_(false);
            target.f_19864_ = true;
        } catch (Throwable ignored) {
        }
    }

    /** Hedefte suresiz STUNNED var mi? */
    public static boolean isParalyzed(LivingEntity target) {
        if (target == null) {
            return false;
        }
        Object effect = stunnedEffect();
        if (effect == null) {
            return false;
        }
        try {
            MobEffectInstance instance = target.m_21124_((MobEffect) effect);
            // Only an instance whose m_19557_ is exactly -1 counts, so a STUNNED effect with a
            // finite duration is not treated as paralysis.
            return instance != null && instance.m_19557_() == -1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The size can include entries that are no longer alive or paralyzed, because pruning only
     * happens inside paralyzedIn.
     */
    public static int paralyzedCount() {
        return PARALYZED.size();
    }

    /** Felcliyse kaydeder ve dondurur, degilse kayittan cikarir. */
    public static void freezeIfParalyzed(LivingEntity target) {
        if (target == null) return;
        // Removes the entity from the registry as soon as STUNNED is gone or no longer has the -1
        // duration, so later paralyzedIn calls skip it.
        if (!isParalyzed(target)) {
            PARALYZED.remove(target);
            return;
        }
        PARALYZED.add(target);
        freeze(target);
    }

    /** Bilinen felcli entity'ler; zayif referansla tutulur. */
    private static final Set<LivingEntity> PARALYZED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Verilen dunyadaki canli ve hala felcli entity'leri dondurur; gecersizleri kayittan siler.
     */
    public static List<LivingEntity> paralyzedIn(Level level) {
        List<LivingEntity> out = new ArrayList<>();
        // The lock is held for the whole pass, including each isParalyzed call, because removal
        // through the iterator must not interleave with add or remove from other threads.
        synchronized (PARALYZED) {
            Iterator<LivingEntity> it = PARALYZED.iterator();
            while (it.hasNext()) {
                LivingEntity e = it.next();
                // Dead or no-longer-paralyzed entries are removed whatever level they are in,
                // while the level check below only skips entries from other levels without
                // removing them.
                if (e == null || !e.m_6084_() || !isParalyzed(e)) {
                    it.remove();
                    continue;
                }
                // Levels are compared by reference, so only entities whose m_9236_ returns this
                // exact Level object are collected.
                if (e.m_9236_() != level) {
                    continue;
                }
                out.add(e);
            }
        }
        return out;
    }

    /** Dunyadaki felcli entity'leri dondurur ve sayisini doner. */
    public static int freezeParalyzedIn(Level level) {
        // Works on the pruned snapshot list, so freeze runs outside the lock on PARALYZED.
        List<LivingEntity> frozen = paralyzedIn(level);
        for (LivingEntity e : frozen) {
            freeze(e);
        }
        return frozen.size();
    }

    /** Refleksiyonla tek parametreli metot cagirir. */
    private static boolean call(Object target, String name, Class<?> param, Object arg) {
        // A true result only means the method was found and invoked without throwing; the return
        // value of the invoked method is discarded.
        if (target == null) {
            return false;
        }
        Method m = method(target.getClass(), name, param);
        if (m == null) {
            return false;
        }
        try {
            m.invoke(target, arg);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Ayni onbellek, birden cok parametreli metotlar icin. */
    private static Method methodV(Class<?> cls, String name, Class<?>... params) {
        // Key format: class name, '#', method name, then '/' plus each parameter type name. With
        // one parameter it matches the key built by method, so both helpers share cache entries;
        // with zero parameters it ends without a slash and differs from method's '/-'.
        StringBuilder key = new StringBuilder(cls.getName()).append('#').append(name);
        for (Class<?> p : params) {
            key.append('/').append(p == null ? "-" : p.getName());
        }
        String k = key.toString();
        // Negative results are permanent: once a key is in MISSING, later calls never retry the
        // lookup, even if the method could appear later.
        if (MISSING.contains(k)) {
            return null;
        }
        Method cached = METHODS.get(k);
        if (cached != null) {
            return cached;
        }
        Method found = null;
        try {
            // getMethod finds public methods including inherited ones, while getDeclaredMethod
            // only sees the class's own methods. A non-public method declared on a superclass is
            // therefore not found.
            found = cls.getMethod(name, params);
        } catch (NoSuchMethodException ignored) {
        }
        if (found == null) {
            try {
                found = cls.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (found == null) {
            MISSING.add(k);
            return null;
        }
        try {
            // If accessibility cannot be granted, the method is still cached, and later invokes on
            // non-public methods throw; callers catch that and report false.
            found.setAccessible(true);
        } catch (Throwable ignored) {
        }
        METHODS.put(k, found);
        return found;
    }

    /** Metodu once public, sonra sinifta bildirilmis olarak arar. */
    private static Method method(Class<?> cls, String name, Class<?> param) {
        // Worked key: a lookup of setFlying with boolean on class a.B gives
        // 'a.B#setFlying/boolean', and a no-argument lookup of groundPose gives
        // 'a.B#groundPose/-'.
        String key = cls.getName() + "#" + name + "/" + (param == null ? "-" : param.getName());
        if (MISSING.contains(key)) {
            return null;
        }
        Method cached = METHODS.get(key);
        if (cached != null) {
            return cached;
        }
        Method found = null;
        try {
            found = param == null ? cls.getMethod(name) : cls.getMethod(name, param);
        } catch (NoSuchMethodException ignored) {
        }
        if (found == null) {
            try {
                found = param == null ? cls.getDeclaredMethod(name) : cls.getDeclaredMethod(name, param);
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (found == null) {
            MISSING.add(key);
            return null;
        }
        try {
            found.setAccessible(true);
        } catch (Throwable ignored) {
        }
        METHODS.put(key, found);
        return found;
    }

    /** Nefes kullanan turlerde fuel'i en yuksek degere doldurur. */
    private static void fillFuel(LivingEntity fake, String getter, String setter) {
        // Non-breath dragons are skipped before any reflection, so getMaxFuel-style getters are
        // never called on classes outside the breath-user hierarchy.
        if (!isBreathUser(fake)) {
            return;
        }
        try {
            Method get = method(fake.getClass(), getter, null);
            Method set = method(fake.getClass(), setter, int.class);
            if (get == null || set == null) {
                return;
            }
            Object value = get.invoke(fake);
            // Worked example: a getter returning 100 leads to setter(100); 0, a negative value, or
            // a non-Integer leaves the fuel unchanged.
            if (value instanceof Integer i && i > 0) {
                set.invoke(fake, i);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean isBreathUser(LivingEntity fake) {
        Class<?> cls = fake.getClass();
        Boolean cached = IS_BREATH_USER.get(cls);
        if (cached != null) {
            return cached;
        }
        boolean v = false;
        try {
            // Loads the breath class through the entity's own class loader without initializing
            // it; if that fails, the class is cached as not a breath user.
            Class<?> breath = Class.forName(BREATH_USER, false, cls.getClassLoader());
            v = breath.isAssignableFrom(cls);
        } catch (Throwable ignored) {
        }
        IS_BREATH_USER.put(cls, v);
        return v;
    }

    // ---- Oyuncunun kendi yetenekleri ---------------------------------------

    /**
     * Kendini yakan turlerde oyuncuya ates direnci verir ve yetenek sesini calar.
     */
    public static boolean selfAbilityBuff(Player player, String species) {
        // Works only when the player's level has f_46443_ false, and only for species for which
        // the policy reports a self-glow ability.
        if (player == null || player.m_9236_().f_46443_) {
            return false;
        }
        if (!DragonMorphPolicy.berkSelfGlowAbility(species)) {
            return false;
        }
        try {
            // If the effect is already present, it is neither refreshed nor lengthened and no
            // sound plays, but the call still reports success.
            if (player.m_21023_(MobEffects.f_19607_)) {
                return true;
            }
            player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, resistanceTicks(), 0, false, false));
            playSelfAbilitySound(player, species);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Berk'in {@code Util.minutesToSeconds(1)} degeri; alinamazsa varsayilan. */
    private static int resistanceTicks() {
        // The class is looked up on every call, with no caching. Any failure or a non-positive
        // result falls back to DEFAULT_RESISTANCE_TICKS.
        try {
            Class<?> util = Class.forName("com.Akeltroll.dragonsofberk.util.Util", true,
                    BerkMorphState.class.getClassLoader());
            Object value = util.getMethod("minutesToSeconds", int.class).invoke(null, 1);
            if (!(value instanceof Integer i) || i <= 0) {
                return DEFAULT_RESISTANCE_TICKS;
            }
            return i;
        } catch (Throwable ignored) {
            return DEFAULT_RESISTANCE_TICKS;
        }
    }

    /**
     * The policy maps a species to a field name in the sound registry class; a null name means the
     * species has no sound, and every lookup failure is silent.
     */
    private static void playSelfAbilitySound(Player player, String species) {
        String field = DragonMorphPolicy.berkSelfAbilitySoundField(species);
        if (field == null) {
            return;
        }
        try {
            Class<?> sounds = Class.forName("com.Akeltroll.dragonsofberk.registry.ModSounds", true,
                    BerkMorphState.class.getClassLoader());
            Object holder = sounds.getField(field).get(null);
            if (holder == null) {
                return;
            }
            Object sound = holder.getClass().getMethod("get").invoke(holder);
            if (!(sound instanceof SoundEvent event)) {
                return;
            }
            // The sound is played at the player's coordinates in the PLAYERS category at volume 1
            // and pitch 1.
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), event,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Gorunmezligi acip kapatir; acarken sahibinin turu kaydedilir.
     */
    public static boolean cloakSelf(Player player, String species) {
        if (player == null || player.m_9236_().f_46443_) {
            return false;
        }
        try {
            // Acts as a toggle: if the effect is present for any reason, it is removed and the
            // ownership record is dropped, even when this method did not add it.
            if (player.m_21023_(MobEffects.f_19609_)) {
                player.m_21195_(MobEffects.f_19609_);
                CLOAK_OWNER.remove(player.m_20148_());
                return true;
            }
            // The effect is added with a -1 duration and lasts until cloakSelf or cloakGuard
            // removes it. The owner entry stores the species normalized by speciesOf so cloakGuard
            // can compare it later.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, -1, 0, false, false));
            CLOAK_OWNER.put(player.m_20148_(), DragonMorphPolicy.speciesOf(species));
            playSelfAbilitySound(player, species);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Maps a player UUID to the normalized species that turned invisibility on. cloakSelf and
     * cloakGuard are the only code that adds or removes entries.
     */
    private static final Map<UUID, String> CLOAK_OWNER = new ConcurrentHashMap<>();

    /** Oyuncu artik ayni turde degilse yetenekle verilen gorunmezligi kaldirir. */
    public static void cloakGuard(Player player, String currentSpecies) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        UUID id = player.m_20148_();
        String owner = CLOAK_OWNER.get(id);
        if (owner == null) {
            return;
        }
        // Species are compared after the same speciesOf normalization used when storing. A null
        // current species always counts as a change and ends the cloak.
        if (currentSpecies != null && owner.equals(DragonMorphPolicy.speciesOf(currentSpecies))) {
            return;
        }
        if (player.m_21023_(MobEffects.f_19609_)) {
            player.m_21195_(MobEffects.f_19609_);
        }
        CLOAK_OWNER.remove(id);
    }

    /**
     * Sets or clears the fire-ability flag on a Berk dragon; the result is true only if the setter
     * was found and ran.
     */
    public static boolean igniteSelfAbility(LivingEntity fake, boolean on) {
        if (fake == null || !isBerk(fake)) {
            return false;
        }
        return call(fake, "setOnFireAbility", boolean.class, on);
    }

    /**
     * Sahte ejderhayi evcil yapar ve sahibini ayarlar.
     */
    public static boolean tameFor(LivingEntity fake, Player owner) {
        // Does not require isBerk. Each group of candidate names stops at its first successful
        // call, and the result is true if either group succeeded.
        if (fake == null || owner == null) {
            return false;
        }
        boolean ok = callAny(fake, TAME_SETTERS, boolean.class, true);
        ok |= callAny(fake, OWNER_SETTERS, UUID.class, owner.m_20148_());
        return ok;
    }

    /** Once SRG adi, sonra okunur ad denenir. */
    private static final String[] TAME_SETTERS = {"m_7105_", "setTame"};
    /**
     * Tried in array order by callAny, each with a single UUID argument.
     */
    private static final String[] OWNER_SETTERS = {"m_21816_", "setOwnerUUID"};
    /**
     * Number of idle ground ticks counted in IDLE_TICKS before pose turns on sleeping.
     */
    public static final int SLEEP_IDLE_TICKS = 400;

    /**
     * Stops at the first name whose call succeeds; names later in the array are not tried after
     * that.
     */
    private static boolean callAny(Object target, String[] names, Class<?> param, Object arg) {
        for (String name : names) {
            if (call(target, name, param, arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saldiri turunu ayarlar ve son saldiridan beri gecen sureyi sifirlar.
     */
    public static boolean attackType(LivingEntity fake, int type) {
        if (fake == null || !isBerk(fake)) {
            return false;
        }
        // Same as attack but with a caller-chosen type; the tick counter is reset to 0 either way.
        boolean ok = call(fake, "setCurrentAttackType", int.class, type);
        ok |= call(fake, "setTicksSinceLastAttack", int.class, 0);
        return ok;
    }

    /**
     * {@code setIsRammingDamageTrue(boolean)} cagirir.
     */
    public static boolean setRamming(LivingEntity fake, boolean ramming) {
        if (fake == null || !isBerk(fake)) {
            return false;
        }
        return call(fake, "setIsRammingDamageTrue", boolean.class, ramming);
    }

    /**
     * Sahte ejderhayi verilen sayida tick ilerletir.
     *
     * @param ticks tick sayisi; 1 ile 80 arasina sikistirilir
     */
    public static boolean tickWindow(LivingEntity fake, int ticks) {
        if (fake == null || !isBerk(fake)) {
            return false;
        }
        // Clamps the count, so 0 or negative values run one tick and 200 runs 80. If a tick throws
        // partway through, the earlier ticks have already taken effect and false is returned.
        int count = Math.max(1, Math.min(80, ticks));
        try {
            for (int i = 0; i < count; i++) {
                fake.m_8119_();
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Tum yetenek bayraklarini kapatir. */
    public static void clear(LivingEntity fake, String species) {
        if (fake == null || !isBerk(fake)) {
            return;
        }
        // Return values are ignored, so missing setters are skipped quietly. The species-specific
        // flag is cleared only when the policy names one.
        call(fake, "setIsUsingAbility", boolean.class, false);
        call(fake, "setIsUsingSECONDAbility", boolean.class, false);
        String flag = DragonMorphPolicy.berkSecondaryFlagSetter(species);
        if (flag != null) {
            call(fake, flag, boolean.class, false);
        }
        call(fake, "setOnFireAbility", boolean.class, false);
    }

    /** Entity id'sine gore yerde hareketsiz gecen tick sayisi. */
    private static final Map<Integer, Integer> IDLE_TICKS = new ConcurrentHashMap<>();
    /** Entity id'sine gore egilmenin basladigi tick. */
    private static final Map<Integer, Integer> SNEAK_START = new ConcurrentHashMap<>();

    /**
     * Cached by rawAnimationClass only after a successful load; it stays null while loading fails,
     * so the load is retried on later calls.
     */
    private static Class<?> rawAnimationClass;

    /**
     * Always passes 0 as sneakTicks to the six-argument overload, so the policy's sitting decision
     * never sees sneak duration from this entry point.
     */
    public static void pose(LivingEntity fake, boolean onGround, boolean sneaking, boolean moving, double vertical) {
        if (fake == null || !isBerk(fake)) {
            return;
        }
        int id = fake.m_19879_();
        int idle = onGround && !moving ? IDLE_TICKS.merge(id, 1, Integer::sum) : 0;
        if (idle == 0) {
            IDLE_TICKS.remove(id);
        }
        pose(fake, onGround, sneaking, moving, vertical, 0);
    }

    /**
     * Ucma, yukselme, oturma, dolasma ve uyku durumlarini oyuncunun hareketine gore ayarlar.
     * Yerde uzun sure hareketsiz kalininca uyku acilir.
     */
    public static void pose(LivingEntity fake, boolean onGround, boolean sneaking, boolean moving, double vertical,
            int sneakTicks) {
        if (fake == null || !isBerk(fake)) {
            return;
        }
        int id = fake.m_19879_();
        // Worked example: 400 straight calls on the ground and not moving bring idle to 400, which
        // meets SLEEP_IDLE_TICKS on that call; one moving or airborne call removes the entry and
        // restarts the count.
        int idle = onGround && !moving ? IDLE_TICKS.merge(id, 1, Integer::sum) : 0;
        if (idle == 0) {
            IDLE_TICKS.remove(id);
        }
        boolean sitting = DragonMorphPolicy.berkSitting(onGround, sneaking, moving, sneakTicks);
        call(fake, "setFlying", boolean.class, !onGround);
        // Vertical speed must be above 0.06 to count as going up; 0.06 itself and any downward
        // speed clear the flag.
        call(fake, "setIsGoingUp", boolean.class, vertical > 0.06);
        // When sitting, the wandering setter is not called, so the previous wandering value stays
        // on the entity.
        if (sitting) {
            call(fake, "setIsDragonSitting", boolean.class, true);
        } else {
            call(fake, "setIsDragonSitting", boolean.class, false);
            call(fake, "setIsDragonWandering", boolean.class, true);
        }
        // Sleep requires not sitting, on the ground, and the idle count reaching SLEEP_IDLE_TICKS,
        // so sitting overrides sleeping.
        call(fake, "setIsDragonSleeping", boolean.class, !sitting && onGround && idle >= SLEEP_IDLE_TICKS);
    }

    /** Egilmenin kac tick'tir surdugunu doner; sayac geri giderse yeniden baslar. */
    public static int sneakTicksSince(int entityId, boolean sneaking, int tickCount) {
        if (!sneaking) {
            SNEAK_START.remove(entityId);
            return 0;
        }
        Integer start = SNEAK_START.get(entityId);
        if (start == null) {
            SNEAK_START.put(entityId, tickCount);
            return 0;
        }
        // Worked example: start at tick 100 and now 130 gives 30; if the counter drops to 5,
        // elapsed is -95, the start resets to 5, and 0 is returned.
        int elapsed = tickCount - start;
        if (elapsed < 0) {
            SNEAK_START.put(entityId, tickCount);
            return 0;
        }
        return elapsed;
    }

    /** Menu onizlemesi icin yerde duran, saldirmayan bir poz ayarlar. */
    public static void menuPreviewPose(LivingEntity fake) {
        if (fake == null || !isBerk(fake)) {
            return;
        }
        // Writes fixed values to a list of state setters; those missing on a given dragon class
        // are skipped without error, since return values are ignored.
        call(fake, "setFlying", boolean.class, false);
        call(fake, "setIsGoingUp", boolean.class, false);
        call(fake, "setIsDragonSitting", boolean.class, false);
        call(fake, "setIsDragonWandering", boolean.class, true);
        call(fake, "setIsDragonSleeping", boolean.class, false);
        call(fake, "setIsDragonMoving", boolean.class, false);
        call(fake, "setShouldPlayFlapping", boolean.class, false);
        call(fake, "setTicksSinceLastAttack", int.class, 12);
        call(fake, "setCurrentAttackType", int.class, 0);
        call(fake, "setIsRenderedOnGUI", boolean.class, true);
    }

    /** Onizlemede hareket kontrolcusune yer pozu klibini dongu olarak uygular. */
    public static void tickPreviewAnimations(LivingEntity fake) {
        if (fake == null || !isBerk(fake)) {
            return;
        }
        // A null clip, from a missing groundPose method, an empty string, or a failed call, leaves
        // the preview animation untouched.
        String clip = groundClip(fake);
        if (clip == null) {
            return;
        }
        applyPreviewClip(fake, clip);
    }

    /** Berk'in {@code groundPose()} degeri; bos ya da yoksa null. */
    private static String groundClip(LivingEntity fake) {
        Method m = method(fake.getClass(), "groundPose", null);
        if (m == null) {
            return null;
        }
        try {
            Object value = m.invoke(fake);
            return value instanceof String s && !s.isEmpty() ? s : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * GeckoLib kontrolculerine refleksiyonla ulasir, gecisleri sifirlar ve
     * klip zaten oynamiyorsa hareket kontrolcusune uygular.
     */
    private static void applyPreviewClip(LivingEntity fake, String clip) {
        try {
            // Walks the chain cache, then the manager for the entity id widened to long, then the
            // controller map. A null or empty result at any step ends the call quietly, and any
            // exception is swallowed by the outer catch.
            Object cache = fake.getClass().getMethod("getAnimatableInstanceCache").invoke(fake);
            if (cache == null) {
                return;
            }
            Object manager = cache.getClass().getMethod("getManagerForId", long.class)
                    .invoke(cache, (long) fake.m_19879_());
            if (manager == null) {
                return;
            }
            Object controllers = manager.getClass().getMethod("getAnimationControllers").invoke(manager);
            if (!(controllers instanceof Map<?, ?> map) || map.isEmpty()) {
                return;
            }

            // Transitions on every controller are zeroed, not just the chosen one, before the clip
            // is applied.
            zeroPreviewTransitions(map);

            Object controller = movementController(map);
            if (controller == null) {
                return;
            }

            // Skipping when the first stage already has this name keeps a looping clip from
            // restarting on every preview tick.
            if (clip.equals(currentClip(controller))) {
                return;
            }

            // The setter is looked up by the RawAnimation parameter type; if that class failed to
            // load, the lookup throws and is caught below.
            Method set = controller.getClass().getMethod("setAnimation", rawAnimationClass());
            set.invoke(controller, buildLoopClip(clip));
        } catch (Throwable ignored) {
        }
    }

    /** Tum kontrolculerin gecis suresini 0 yapar. */
    private static void zeroPreviewTransitions(Map<?, ?> controllers) {
        for (Map.Entry<?, ?> e : controllers.entrySet()) {
            Object controller = e.getValue();
            if (controller == null) {
                continue;
            }
            try {
                // Controllers without a public transitionLength(int) are skipped individually, so
                // one failure does not stop the rest.
                controller.getClass().getMethod("transitionLength", int.class).invoke(controller, 0);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Saldiri/donus/yakit gibi kontrolculeri atlar; adinda "basic" ya da "movement"
     * gecen kontrolcuyu, yoksa kalan ilkini doner.
     */
    private static Object movementController(Map<?, ?> controllers) {
        Object fallback = null;
        for (Map.Entry<?, ?> e : controllers.entrySet()) {
            // Keys are matched as lower-case substrings. Worked example: for keys turnController,
            // idle and basicMovement, the first is skipped, idle becomes the fallback, and
            // basicMovement is returned.
            String name = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
            if (name.contains("attack") || name.contains("turn") || name.contains("sting")
                    || name.contains("rot") || name.contains("fuel") || name.contains("ticks")) {
                continue;
            }
            if (name.contains("basic") || name.contains("movement")) {
                return e.getValue();
            }
            // The fallback is the first non-skipped controller in map iteration order, so the
            // outcome depends on the order of the map returned by the controller getter.
            if (fallback == null) {
                fallback = e.getValue();
            }
        }
        return fallback;
    }

    /** Kontrolcunun su anki animasyonunun ilk asamasinin adi. */
    private static String currentClip(Object controller) {
        try {
            // Reads the first stage only; a null animation, a non-list or empty stage list, or a
            // non-String name all give null, which never equals a non-empty clip.
            Object raw = controller.getClass().getMethod("getCurrentRawAnimation").invoke(controller);
            if (raw == null) {
                return null;
            }
            Object stages = raw.getClass().getMethod("getAnimationStages").invoke(raw);
            if (!(stages instanceof List<?> list) || list.isEmpty()) {
                return null;
            }
            Object first = list.get(0);
            Object name = first.getClass().getMethod("stageName").invoke(first);
            return name instanceof String s ? s : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Class<?> rawAnimationClass() {
        if (rawAnimationClass == null) {
            try {
                // Initializes the class on load. A failure keeps the field null, which makes
                // buildLoopClip and the setAnimation lookup throw into the callers' catch blocks.
                rawAnimationClass = Class.forName("software.bernie.geckolib.core.animation.RawAnimation",
                        true, BerkMorphState.class.getClassLoader());
            } catch (Throwable ignored) {
                rawAnimationClass = null;
            }
        }
        return rawAnimationClass;
    }

    /** {@code RawAnimation.begin().thenLoop(clip)} kurar. */
    private static Object buildLoopClip(String clip) throws Exception {
        Class<?> raw = rawAnimationClass();
        // The static begin() is called with a null receiver, and thenLoop is then called on its
        // result.
        Object value = raw.getMethod("begin").invoke(null);
        return raw.getMethod("thenLoop", String.class).invoke(value, clip);
    }

    /** Entity id'sine ait bos bekleme ve egilme kayitlarini siler. */
    public static void forget(int fakeId) {
        // Drops both counters for an entity id; entries that are never removed stay in the maps
        // for as long as the class is loaded.
        IDLE_TICKS.remove(fakeId);
        SNEAK_START.remove(fakeId);
    }

    /** Hata ayiklama icin durum ozeti. */
    public static String describe(LivingEntity fake) {
        // The returned text is in the same language as the rest of the code, with a line break
        // after each fact.
        if (fake == null) {
            return "berk durum: canli yok";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("berk durum: ").append(isBerk(fake) ? "evet" : "hayir").append('\n');
        sb.append("sinif: ").append(fake.getClass().getName()).append('\n');
        sb.append("nefes api: ").append(isBreathUser(fake) ? "var" : "yok").append('\n');
        // These checks go through method, so they also fill METHODS or MISSING for the probed
        // names as a side effect.
        sb.append("attack state metotlari: ")
                .append(method(fake.getClass(), "setTicksSinceLastAttack", int.class) != null ? "var" : "YOK")
                .append(" / ")
                .append(method(fake.getClass(), "setCurrentAttackType", int.class) != null ? "var" : "YOK")
                .append('\n');
        sb.append("ability state metotlari: ")
                .append(method(fake.getClass(), "setIsUsingAbility", boolean.class) != null ? "var" : "YOK")
                .append(" / ")
                .append(method(fake.getClass(), "setIsUsingSECONDAbility", boolean.class) != null ? "var" : "YOK")
                .append('\n');
        return sb.toString();
    }
}
