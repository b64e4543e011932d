/*
 * Keeps the living entity shown in a player's place animating in step with that player, using
 * reflection to find fields and methods by name on the entity's class. onTick is the per-tick
 * driver. It reads the player's movement, swing and ability state, eases each known progress float
 * toward a target, and starts attack, grab or ability clips through Citadel setAnimation or the
 * GeckoLib, LLibrary and other bridges it calls. Per-player state sits in maps keyed by the
 * player's integer id: markAbilityPressed, markGroundAbility, startLunge and markTickOk fill them;
 * onTick, lungeOffset and morphActionWindowActive read them; clearPlayer drops them. Class-keyed
 * maps hold the reflection handles found so far, and describeCitadel and currentAnimation report
 * them as text.
 */
package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Mod destekli morph'lar için animasyon köprüsü: oyuncunun hareket ve saldırı durumunu yansıma ile
 * taklit canlının animasyon alanlarına uygular; saldırıda her canlının kendi Citadel {@code Animation}
 * alanından (ör. ANIMATION_BITE, ANIMATION_SWIPE) uygun olanı bulunup çalınır.
 */
public class ModdedMorphAnimationBridge {
    /**
     * No instances are made; all state sits in static concurrent maps shared by every caller.
     */
    private ModdedMorphAnimationBridge() {
    }

    /**
     * Player için bu tick Citadel hareket akışı başarıyla uygulandı; ham bacak-sallanması gereksiz.
     */
    private static final Map<Integer, Boolean> tickOkMap = new ConcurrentHashMap<>();

    /**
     * Records whether the tick path succeeded for this player id. onTick reads the flag to decide
     * whether to drive the raw swing progress itself and whether to advance a dragon's flightCycle
     * by hand. The entry stays until it is overwritten or removed by clearPlayer.
     */
    public static void markTickOk(int playerId, boolean ok) {
        tickOkMap.put(playerId, ok);
    }

    /**
     * A player with no entry counts as ok (true), the same default onTick uses for tickOk.
     */
    public static boolean isTickOk(int playerId) {
        return tickOkMap.getOrDefault(playerId, true);
    }

    /**
     * Morph şu an bir eylem animasyonu (saldırı swingi, yetenek klibi, saldırı hamlesi ya da beam kanalı)
     * oynuyorsa true. Şüphede true döner.
     */
    public static boolean morphActionWindowActive(Player player) {
        // A null player has no action window, so this returns false rather than the cautious true
        // used for failures below.
        if (player == null) {
            return false;
        }
        try {
            // The player's integer id is the key for every per-player map in this class.
            int pid = player.m_19879_();
            // Checks stop at the first hit; the beam check comes last because it reads config and
            // another class.
            if (player.f_20911_) {
                return true; // saldırı swingi
            }
            // abilityAnimTicks counts down in onTick and its last stored value is 0, which does
            // not count as active here.
            if (abilityAnimTicks.getOrDefault(pid, 0) > 0) {
                return true; // yetenek klibi
            }
            // lungeTicks entries are removed by onTick before they reach zero, so any present
            // entry is at least 1.
            if (lungeTicks.getOrDefault(pid, 0) > 0) {
                return true; // saldırı hamlesi kaydırıcısı
            }
            return isBeamChannelActive(player);
        } catch (Throwable ignored) {
            // Any exception in these lookups reports an active window, so callers lean toward the
            // full animation.
            return true; // şüphede tam animasyon tarafını seç
        }
    }

    /**
     * Returns true only when the suppress-attack-animation config is on (or cannot be read) and
     * AcBeamClient reports an active channel for the key from player.m_20148_().
     */
    private static boolean isBeamChannelActive(Player player) {
        if (player == null) {
            return false;
        }
        try {
            // If the config value cannot be read, the catch falls through and the channel is still
            // checked, so an unloaded config behaves like an enabled one.
            if (!Config.AC_BEAM_SUPPRESS_ATTACK_ANIM.get()) {
                return false;
            }
        } catch (Throwable ignored) {
            // config henüz yüklenmedi — yine de kanalı kontrol etmeyi dene
        }
        try {
            // Any failure in the beam client lookup counts as no channel, so attack animations are
            // not suppressed.
            return AcBeamClient.isActive(player.m_20148_());
        } catch (Throwable t) {
            return false;
        }
    }

    // Canlı başına yansıma önbellekleri (alan adı → resolved Field).
    private static final Map<Class<?>, Field> FLYING_FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Like FLYING_FIELD_CACHE, this maps an entity class to its static ATTACK_TICK accessor field.
     * computeIfAbsent stores nothing when the lookup yields null, so classes without one are
     * searched again on each call.
     */
    private static final Map<Class<?>, Field> ATTACK_TICK_FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Bilinen saldırı animasyon alan adları (canlı başına ilk eşleşen seçilir).
     */
    private static final String[] ATTACK_ANIM_NAMES = {
            "ANIMATION_BITE", "ANIMATION_MELEE_BITE", "ANIMATION_SWIPE", "ANIMATION_MAUL", "ANIMATION_LUNGE",
            "ANIMATION_STAB", "ANIMATION_MELEE_RAM", "ANIMATION_RAM", "ANIMATION_BASH", "ANIMATION_ATTACK",
            "ANIMATION_MELEE_SLASH", "ANIMATION_SLASH", "ANIMATION_CLAW", "ANIMATION_PECK", "ANIMATION_HIT",
            "ANIMATION_GROUND_SMASH", "ANIMATION_SMASH", "ANIMATION_STRIKE_HORIZONTAL", "ANIMATION_STRIKE_VERTICAL",
            "ANIMATION_STRIKE",
            "ANIMATION_LEFT_KICK", "ANIMATION_RIGHT_KICK", "ANIMATION_KICK",
            "ANIMATION_LEFT_STOMP", "ANIMATION_RIGHT_STOMP", "ANIMATION_STOMP",
            "ANIMATION_TAILWHACK", "ANIMATION_LEFT_WHIP", "ANIMATION_RIGHT_WHIP", "ANIMATION_MELEE_TAIL",
            "ANIMATION_SONIC_BLAST", "ANIMATION_SONIC_ATTACK", "ANIMATION_RAM", "ANIMATION_BASH",
            "ANIMATION_SPIN", "ANIMATION_SPEAR", "ANIMATION_ROAR",
    };

    /**
     * Bilinen yetenek/püskürtme animasyon alan adları (canlıda bulunan ilki oynatılır).
     */
    private static final String[] ABILITY_ANIM_NAMES = {
            "ANIMATION_FIRECHARGE", "ANIMATION_PREPARE_BREATH", "ANIMATION_SPEW_FLAMES", "ANIMATION_SONIC_ATTACK",
            "ANIMATION_SONIC_BLAST", "ANIMATION_SPRAY", "ANIMATION_SHOOT_ARROWS", "ANIMATION_SHOOT",
            "ANIMATION_SPIT", "ANIMATION_BREATH", "ANIMATION_LASER", "ANIMATION_BEAM", "ANIMATION_SPELL",
            "ANIMATION_CAST", "ANIMATION_SUMMON",
            "ANIMATION_SPRAY", "ANIMATION_SUMMON", "ANIMATION_PUZZLE", "ANIMATION_RAM", "ANIMATION_SCARE",
            "ANIMATION_SPIN", "ANIMATION_ROAR",
    };

    /**
     * Bilinen kavrama/tutma animasyon alan adları.
     */
    private static final String[] GRAB_ANIM_NAMES = {
            "ANIMATION_SHAKEPREY", "ANIMATION_SHAKE_PREY", "ANIMATION_GRAB", "ANIMATION_SNATCH",
            "ANIMATION_LEFT_PICKUP", "ANIMATION_RIGHT_PICKUP", "ANIMATION_PICKUP", "ANIMATION_HOLD"
    };

    /**
     * Bilinen bırakma/salma animasyon alan adları.
     */
    private static final String[] RELEASE_ANIM_NAMES = {
            "ANIMATION_ROAR", "ANIMATION_RELEASE", "ANIMATION_DROP", "ANIMATION_THROW", "ANIMATION_TOSS"
    };

    /**
     * Sınıf başına seçilen saldırı animasyon alanının önbelleği.
     */
    private static final Map<Class<?>, Field> ANIMATION_ATTACK_FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * setAnimation yansıma metodu önbelleği — Citadel kullanan canlılar için.
     */
    private static final Map<Class<?>, Method> SET_ANIMATION_METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Canlının {@code public float} alanlarının (ör. {@code flyProgress}, {@code glideProgress},
     * {@code flapAmount}) sınıf ve ad başına önbelleği. Bu alanlar normalde canlının kendi tick'inde
     * güncellenir; morph canlısı ticklenmediği için oyuncunun hareketinden sürülür.
     */
    private static final Map<Class<?>, Map<String, Field>> FLOAT_FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Önceki tick'te oyuncu swing halinde miydi.
     */
    private static final Map<Integer, Boolean> prevSwingMap = new ConcurrentHashMap<>();
    /**
     * Önceki tick'teki swing süresi (player.f_20913_). Sürenin geriye düşmesi yeni swing başlangıcı sayılır.
     */
    private static final Map<Integer, Integer> prevSwingTimeMap = new ConcurrentHashMap<>();

    /**
     * Saldırı hamlesinin kalan tick'leri; renderer partial-tick ile örnekler.
     */
    private static final Map<Integer, Integer> lungeTicks = new ConcurrentHashMap<>();
    /**
     * Lunge length in ticks: startLunge sets lungeTicks to this, onTick counts it down, and
     * lungeOffset divides by it to get progress.
     */
    private static final int LUNGE_LENGTH = 6;
    /**
     * Shared result for "no offset"; it is handed to callers without copying, so they must not
     * write into it.
     */
    private static final double[] ZERO_OFFSET = {0.0, 0.0, 0.0};

    /**
     * Walks from clazz up to, but excluding, Object, and returns the first declared field of that
     * name at any visibility, made accessible. It does not check the static modifier; callers that
     * read the result with get(null) rely on the field being static.
     */
    private static Field findStaticField(Class<?> clazz, String name) {
        Class<?> c = clazz;
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Verilen adda animasyon alanını bulur; yoksa sonuna alt çizgi eklenmiş biçimi
     * ({@code ANIMATION_KICK_}) dener.
     */
    private static Field findAnimationField(Class<?> clazz, String name) {
        // Example: for ANIMATION_KICK the exact name is tried through the whole hierarchy first,
        // then ANIMATION_KICK_.
        Field f = findStaticField(clazz, name);
        if (f != null) {
            return f;
        }
        // The underscore variant is tried only when the name does not already end in one.
        if (!name.endsWith("_")) {
            f = findStaticField(clazz, name + "_");
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Unlike findStaticField, a match must be public and of primitive float type. A same-named
     * field that fails either test is skipped and the search continues in the superclass.
     */
    private static Field findPublicFloatField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // A declared field of another type or visibility moves on to the superclass
                // instead of ending the search.
                if (!Modifier.isPublic(f.getModifiers()) || f.getType() != float.class) {
                    continue;
                }
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // üst sınıfta dene
            }
        }
        return null;
    }

    /**
     * Resolves the class's static FLYING field and keeps it only when its declared type is
     * EntityDataAccessor. The generic parameter is not checked; setFlyingAccessor casts the value
     * to a Boolean accessor.
     */
    private static Field flyingField(LivingEntity fake) {
        // computeIfAbsent stores nothing for a null result, so a class without a matching FLYING
        // field is searched again on every tick.
        return FLYING_FIELD_CACHE.computeIfAbsent(fake.getClass(), c -> {
            Field f = findStaticField(c, "FLYING");
            // yalnızca EntityDataAccessor türündeki alanlar
            if (f != null && f.getType() == EntityDataAccessor.class) {
                return f;
            }
            return null;
        });
    }

    /**
     * Canlının {@code FLYING} veri aksesörünü oyuncunun uçuş durumuna çeker; uçuş animasyonları bu
     * senkronize değeri okur.
     */
    private static void setFlyingAccessor(LivingEntity fake, boolean flying) {
        // An entity without a FLYING field is left alone in this step.
        Field f = flyingField(fake);
        if (f == null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            EntityDataAccessor<Boolean> accessor = (EntityDataAccessor<Boolean>) f.get(null);
            // Writes the value into the entity's synced data through m_20088_().m_135381_. Any
            // exception, including a type mismatch on the accessor, is swallowed.
            fake.m_20088_().m_135381_(accessor, flying);
        } catch (Exception ignored) {
            // yalnızca kozmetik — sessizce geç
        }
    }

    /**
     * Same lookup rule as flyingField, applied to the static ATTACK_TICK accessor.
     */
    private static Field attackTickField(LivingEntity fake) {
        return ATTACK_TICK_FIELD_CACHE.computeIfAbsent(fake.getClass(), c -> {
            Field f = findStaticField(c, "ATTACK_TICK");
            if (f != null && f.getType() == EntityDataAccessor.class) {
                return f;
            }
            return null;
        });
    }

    /**
     * Canlının {@code ATTACK_TICK} veri aksesörünü verilen değere ayarlar; bu değeri okuyan saldırı
     * animasyonları böylece başlar.
     */
    private static void setAttackTick(LivingEntity fake, int ticks) {
        // Callers in this class pass 6 and call triggerAttackAnimation right after, so both kinds
        // of attack animation get a chance to start.
        Field f = attackTickField(fake);
        if (f == null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            EntityDataAccessor<Integer> accessor = (EntityDataAccessor<Integer>) f.get(null);
            fake.m_20088_().m_135381_(accessor, ticks);
        } catch (Exception ignored) {
            // yalnızca kozmetik — sessizce geç
        }
    }

    /**
     * Finds a setAnimation method taking Citadel's Animation class, searching declared methods of
     * any visibility from the entity class upward. Returns null when the Citadel class cannot be
     * loaded or no class in the chain declares the method.
     */
    private static Method setAnimationMethod(LivingEntity fake) {
        return SET_ANIMATION_METHOD_CACHE.computeIfAbsent(fake.getClass(), c -> {
            Class<?> animClass;
            try {
                // Loading by name means nothing here links against Citadel at compile time;
                // ClassNotFoundException ends the lookup with null, which the map does not keep.
                animClass = Class.forName("com.github.alexthe666.citadel.animation.Animation");
            } catch (ClassNotFoundException e) {
                return null; // Citadel yok
            }
            Class<?> k = c;
            while (k != null && k != Object.class) {
                try {
                    // Declared methods of any visibility can match, so setAccessible is called
                    // before the handle is cached.
                    Method m = k.getDeclaredMethod("setAnimation", animClass);
                    m.setAccessible(true);
                    return m;
                } catch (NoSuchMethodException ignored) {
                    k = k.getSuperclass();
                }
            }
            return null;
        });
    }

    /**
     * Walks ATTACK_ANIM_NAMES in order and takes the first field whose declared type is exactly
     * Citadel's Animation. For an entity with both ANIMATION_BITE and ANIMATION_SWIPE, BITE wins
     * because it is listed first.
     */
    private static Field attackAnimationField(LivingEntity fake) {
        return ANIMATION_ATTACK_FIELD_CACHE.computeIfAbsent(fake.getClass(), c -> {
            for (String name : ATTACK_ANIM_NAMES) {
                Field f = findAnimationField(c, name);
                // The type is compared by class name, so no Citadel class is needed to make this
                // check.
                if (f != null && f.getType().getName().equals("com.github.alexthe666.citadel.animation.Animation")) {
                    return f;
                }
            }
            return null;
        });
    }

    /**
     * Kavrama/bırakma anında canlıya uygun animasyonu oynatır: IaF ejderlerinde özel klipler,
     * GeckoLib/LLibrary varlıklarında kendi köprüleri, diğerlerinde Citadel saldırı animasyonu.
     */
    public static void playGrabAnim(LivingEntity fake, boolean grab) {
        // The isIafDragon check comes first, so a dragon never reaches the GeckoLib or LLibrary
        // bridges; the last else is the plain Citadel route.
        if (fake == null) {
            return;
        }
        if (isIafDragon(fake)) {
            playDragonGrabAnim(fake, grab);
        } else if (GeckoLibAnimationBridge.isGeckoAnimatable(fake) || LLibraryAnimationBridge.isLLibraryAnimatable(fake)) {
            // GeckoLib/LLibrary varlıkları önce kendi köprüleriyle denenir; hiçbiri oynatamazsa Citadel yoluna düşülür.
            if (!GeckoLibAnimationBridge.triggerGrab(fake, grab)
                    && !GeckoLibAnimationBridge.triggerAttack(fake)
                    && !LLibraryAnimationBridge.triggerGrab(fake, grab)) {
                // Reached only when all three bridge calls returned false; the && chain stops at
                // the first bridge that reports success.
                setAttackTick(fake, 6);
                triggerAttackAnimation(fake);
            }
        } else {
            setAttackTick(fake, 6);
            triggerAttackAnimation(fake);
        }
    }

    /**
     * IceAndFire ejderlerinde kavramada GRAB, bırakmada RELEASE listesinden canlıda bulunan ilk
     * animasyonu yeniden başlatarak oynatır.
     */
    public static void playDragonGrabAnim(LivingEntity fake, boolean grab) {
        if (fake == null) {
            return;
        }
        // restart is true, so a grab or release clip replays from its start even if the same clip
        // is already running; the first listed name the class has wins.
        triggerFirstAnimation(fake, grab ? GRAB_ANIM_NAMES : RELEASE_ANIM_NAMES, true);
    }

    /**
     * Canlının saldırı animasyonunu Citadel setAnimation ile başlatır; zaten oynuyorsa dokunmaz.
     */
    private static void triggerAttackAnimation(LivingEntity fake) {
        // Both lookups are cached per class; if either is missing there is nothing to play and the
        // call does nothing.
        Method setAnim = setAnimationMethod(fake);
        Field attack = attackAnimationField(fake);
        if (setAnim == null || attack == null) {
            return;
        }
        try {
            // get(null) reads the static field; any exception here or below is swallowed by the
            // outer catch.
            Object animation = attack.get(null);
            if (animation == null) {
                return;
            }
            // Örnek zaten oynuyorsa yeniden başlatma; devam eden vuruş yarıda kesilmesin.
            try {
                // getMethod finds only a public getAnimation. If it is absent or throws, the check
                // is skipped and the animation is set anyway.
                Method getAnim = fake.getClass().getMethod("getAnimation");
                Object current = getAnim.invoke(fake);
                // Identity comparison: the restart is skipped only when the entity holds the very
                // Animation object stored in the static field.
                if (current == animation) {
                    return;
                }
            } catch (Exception ignored) {
            }
            setAnim.invoke(fake, animation);
        } catch (Exception ignored) {
            // kozmetik — sessizce geç
        }
    }

    /**
     * NaN means "no such field or unreadable"; onTick tests it with Float.isNaN before touching
     * the matching prev field and value.
     */
    private static float getFloat(LivingEntity fake, String name) {
        Field f = floatField(fake, name);
        if (f == null) {
            return Float.NaN;
        }
        try {
            return f.getFloat(fake);
        } catch (Exception e) {
            return Float.NaN;
        }
    }

    /**
     * A missing field makes this a no-op, so writing a prev* name the class lacks is harmless.
     */
    private static void setFloat(LivingEntity fake, String name, float value) {
        Field f = floatField(fake, name);
        if (f == null) {
            return;
        }
        try {
            f.setFloat(fake, value);
        } catch (Exception ignored) {
            // sorun değil
        }
    }

    /**
     * The per-class map is created on first use and only found fields are put in it, so a name the
     * class lacks is searched again each time it is asked for.
     */
    private static Field floatField(LivingEntity fake, String name) {
        Map<String, Field> fields = FLOAT_FIELD_CACHE.computeIfAbsent(fake.getClass(), c -> new ConcurrentHashMap<>());
        Field f = fields.get(name);
        if (f == null) {
            f = findPublicFloatField(fake.getClass(), name);
            if (f != null) {
                fields.put(name, f);
            }
        }
        return f;
    }

    /**
     * Per-class cache of int fields by name, used by getInt and setInt. It is filled the same way
     * as FLOAT_FIELD_CACHE, but without the public check.
     */
    private static final Map<Class<?>, Map<String, Field>> INT_FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * -1 means "missing or unreadable"; onTick advances flightCycle only when the value is zero or
     * more.
     */
    private static int getInt(LivingEntity fake, String name) {
        Field f = intField(fake, name);
        if (f == null) {
            return -1;
        }
        try {
            return f.getInt(fake);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void setInt(LivingEntity fake, String name, int value) {
        Field f = intField(fake, name);
        if (f == null) {
            return;
        }
        try {
            f.setInt(fake, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Searches declared fields of any visibility from the entity class upward. A same-named field
     * of another type is skipped and the search continues in the superclass.
     */
    private static Field intField(LivingEntity fake, String name) {
        Map<String, Field> fields = INT_FIELD_CACHE.computeIfAbsent(fake.getClass(), c -> new ConcurrentHashMap<>());
        Field f = fields.get(name);
        if (f == null) {
            for (Class<?> c = fake.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field cand = c.getDeclaredField(name);
                    if (cand.getType() != int.class) {
                        continue;
                    }
                    cand.setAccessible(true);
                    f = cand;
                    break;
                } catch (NoSuchFieldException ignored) {
                }
            }
            if (f != null) {
                fields.put(name, f);
            }
        }
        return f;
    }

    /**
     * Her oyuncu tick'inde taklit canlıyı oyuncunun durumuna göre günceller.
     */
    public static void onTick(Player player, LivingEntity fake) {
        if (fake == null || player == null) {
            return;
        }
        // pid keys every per-player map used below; all reads of previous-tick state happen before
        // the writes near the end of this method.
        int pid = player.m_19879_();
        // Havada: yerde, suda, uykuda, izleyici modunda ya da binekte değil.
        boolean airborne = !player.m_20096_() && !player.m_20069_() && !player.m_5803_()
                && !player.m_5833_() && !player.m_20159_();
        // When f_20911_ is set but f_20913_ is still 0, this does not count as swinging.
        boolean swinging = player.f_20911_ && player.f_20913_ > 0;
        // Set before the progress floats, so the synced flag and the floats reflect the same
        // airborne state this tick.
        setFlyingAccessor(fake, airborne);
        // Bu tick Citadel hareket akışı uygulanamadıysa aşağıda ham swing ilerlemesi sürülür.
        boolean tickOk = tickOkMap.getOrDefault(pid, true);
        boolean dragon = isIafDragon(fake);
        // Ejderlerde uçuş ilerlemesinin tavanı daha düşük tutulur.
        float flyCeiling = dragon ? 2.5f : 5.0f;

        // Uçuş kanat ilerlemesi (flyProgress / flapAmount): havada artar, yerde azalır.
        float fly = getFloat(fake, "flyProgress");
        // Example: fly 4.6 while airborne becomes min(5.3, 5.0) = 5.0 for a non-dragon, and 2.5
        // for a dragon; on the ground 2.0 becomes max(-0.5, 0) = 0. The old value is copied to
        // prevFlyProgress first, so the pair spans this tick's step.
        if (!Float.isNaN(fly)) {
            setFloat(fake, "prevFlyProgress", fly);
            setFloat(fake, "flyProgress", airborne ? Math.min(fly + 0.7f, flyCeiling) : Math.max(fly - 2.5f, 0f));
        }
        // flapAmount climbs by 0.25 to at most 1, taking four airborne ticks from 0, and falls by
        // 0.4 per tick on the ground.
        float flap = getFloat(fake, "flapAmount");
        if (!Float.isNaN(flap)) {
            setFloat(fake, "prevFlapAmount", flap);
            setFloat(fake, "flapAmount", airborne ? Math.min(flap + 0.25f, 1f) : Math.max(flap - 0.4f, 0f));
        }
        // IaF ejderleri: tick yolu başarılı değilse uçuş döngüsünü elle ilerlet (58'den sonra başa sar).
        if (isIafDragon(fake) && airborne) {
            // Unlike the true default used for tickOk, a missing entry counts as not ok here, so
            // flightCycle advances for a player never marked by markTickOk.
            Boolean ok = tickOkMap.get(pid);
            if (ok == null || !ok) {
                int fc = getInt(fake, "flightCycle");
                if (fc >= 0) {
                    // Example: 56 becomes 58, and 58 or anything higher wraps to 0; the step is 2
                    // per tick.
                    setInt(fake, "flightCycle", fc >= 58 ? 0 : fc + 2);
                }
            }
        }
        // Süzülme: havada, uçma yeteneği ve elytra kullanılmıyor, eğilinmiyorken artar.
        float gp = getFloat(fake, "glideProgress");
        if (!Float.isNaN(gp)) {
            // Gliding needs airborne plus all three player flags checked false; otherwise
            // glideProgress decays by 0.45 per tick toward 0.
            boolean gliding = airborne && !player.m_150110_().f_35935_ && !player.m_21255_() && !player.m_6144_();
            setFloat(fake, "prevGlideProgress", gp);
            setFloat(fake, "glideProgress", gliding ? Math.min(gp + 0.35f, 1f) : Math.max(gp - 0.45f, 0f));
        }
        // Sugar glider: oyuncunun yatay çarpışmasını tırmanılabilir blok yanında olma durumu olarak aktar.
        if (fake.getClass().getName().endsWith("EntitySugarGlider")) {
            try {
                Method climb = fake.getClass().getMethod("setBesideClimbableBlock", boolean.class);
                // player.f_19862_ is passed straight through as the boolean argument.
                climb.invoke(fake, player.f_19862_);
            } catch (Throwable ignored) {
            }
        }
        // Yer ilerlemesi: havada azalır, yerde artar.
        float ground = getFloat(fake, "groundProgress");
        if (!Float.isNaN(ground)) {
            setFloat(fake, "prevGroundProgress", ground);
            // groundProgress moves opposite to the airborne flag: -0.25 per tick in the air and
            // +0.35 on the ground, kept within 0 to 1.
            setFloat(fake, "groundProgress", airborne ? Math.max(ground - 0.25f, 0f) : Math.min(ground + 0.35f, 1f));
        }
        // Uyku ilerlemesi: havadayken eğiliniyorsa artar.
        float sleep = getFloat(fake, "sleepProgress");
        if (!Float.isNaN(sleep)) {
            // Uses m_20096_ directly rather than airborne, so m_6144_ with m_20096_ false counts
            // as hanging even when another airborne condition fails.
            boolean hanging = player.m_6144_() && !player.m_20096_();
            setFloat(fake, "prevSleepProgress", sleep);
            setFloat(fake, "sleepProgress", hanging ? Math.min(sleep + 0.2f, 1f) : Math.max(sleep - 0.25f, 0f));
        }
        // İniş ilerlemesi: havada azalır, yerde artar.
        float land = getFloat(fake, "landProgress");
        if (!Float.isNaN(land)) {
            setFloat(fake, "prevLandProgress", land);
            // landProgress falls 0.2 per airborne tick and rises 0.15 per grounded tick, so from 1
            // it takes five airborne ticks to reach 0 and seven grounded ones to return to 1.
            setFloat(fake, "landProgress", airborne ? Math.max(land - 0.2f, 0f) : Math.min(land + 0.15f, 1f));
        }
        // Squish ilerlemesi: yatay hızdan (suda ek payla) türetilen hedefe yumuşakça yaklaşır.
        float squish = getFloat(fake, "squishProgress");
        if (!Float.isNaN(squish)) {
            // hSpeedSq holds the horizontal speed itself, the hypotenuse of the x and z motion,
            // not its square.
            double hSpeedSq = Math.hypot(player.m_20184_().f_82479_, player.m_20184_().f_82481_);
            // Example: horizontal speed 0.1 on land gives target 0.1 / 0.25 = 0.4; in water 0.15
            // is added, giving 0.25 / 0.25 = 1.0. The target is capped at 1.
            float target = (float) Math.min(1.0, (hSpeedSq + (player.m_20069_() ? 0.15 : 0.0)) / 0.25);
            setFloat(fake, "prevSquishProgress", squish);
            // Moves 35% of the remaining gap each tick: starting at 0 with target 0.4, the next
            // values are 0.14, then 0.231.
            setFloat(fake, "squishProgress", squish + (target - squish) * 0.35f);
        }
        // Lantern: hareket yönü alanını bakış yönü ve yatay hızdan yaz.
        if (fake.getClass().getName().endsWith("EntityLantern")) {
            // The dir field is looked up once and kept in LANTERN_DIR_FIELD. getField requires it
            // to be public, and any failure skips this step for the tick.
            try {
                Field dirField = LANTERN_DIR_FIELD;
                if (dirField == null) {
                    dirField = fake.getClass().getField("dir");
                    LANTERN_DIR_FIELD = dirField;
                }
                Vec3 look = player.m_20154_();
                // Horizontal speed is floored at 0.02 so dir keeps a nonzero horizontal part when
                // the player stands still; the vertical look component is scaled by a fixed 0.05
                // instead.
                double hs = Math.max(0.02, Math.hypot(player.m_20184_().f_82479_, player.m_20184_().f_82481_));
                // A fresh Vec3 is written each tick; with look (1, 0.5, 0) and speed 0.1 the
                // result is (0.1, 0.025, 0).
                dirField.set(fake, new Vec3(look.f_82479_ * hs, look.f_82480_ * 0.05, look.f_82481_ * hs));
            } catch (Throwable ignored) {
            }
        }
        // Ice and Fire sireni: hasar alınca bir süre kızgın poz (2), yetenek sırasında şarkı pozu (1).
        if (fake.getClass().getName().equals("com.github.alexthe666.iceandfire.entity.EntitySiren")) {
            int sirenPid = player.m_19879_();
            boolean angryFormEnabled;
            try {
                // If the config cannot be read, the angry form counts as enabled.
                angryFormEnabled = Config.SIREN_ANGRY_FORM.get();
            } catch (Throwable ignored) {
                angryFormEnabled = true;
            }
            // While f_20916_ stays above zero and m_21224_ is false, the deadline is pushed
            // forward every tick, so the angry pose lasts 100 ticks past the last such tick.
            if (angryFormEnabled && player.f_20916_ > 0 && !player.m_21224_()) {
                sirenAngryUntil.put(sirenPid, player.f_19797_ + 100); // 100 tick kızgın kal
            }
            // Turning the option off drops any running deadline at once.
            if (!angryFormEnabled) {
                sirenAngryUntil.remove(sirenPid);
            }
            Integer until = sirenAngryUntil.get(sirenPid);
            // Example: a deadline set at f_19797_ 1000 is 1100; the pose stays angry through 1099,
            // and the entry is removed at 1100.
            boolean angry = until != null && player.f_19797_ < until;
            if (!angry && until != null) {
                sirenAngryUntil.remove(sirenPid);
            }
            // kızgın poz şarkı pozuna göre önceliklidir
            boolean singing = !angry && abilityAnimTicks.getOrDefault(sirenPid, 0) > 0;
            // Pose 2 is angry, 1 is singing, 0 is neither; the singing flag passed on is true for
            // both non-zero poses.
            setSirenState(fake, angry ? 2 : singing ? 1 : 0, angry || singing);
        }
        // Dragons of Berk pozu: yere temas, eğilme, hareket ve dikey hızdan.
        double berkVertical = player.m_20184_().f_82480_;
        boolean berkMoving = MowzieWalkState.isMoving(player.m_20184_());
        // Called every tick for every morph, so BerkMorphState sees each tick's sneak state
        // whatever the entity is.
        int berkSneakTicks = BerkMorphState.sneakTicksSince(
                player.m_19879_(), player.m_6144_(), player.f_19797_);
        BerkMorphState.pose(fake, player.m_20096_(), player.m_6144_(), berkMoving, berkVertical, berkSneakTicks);

        // Saldırı animasyonu yalnızca yeni bir swing başlangıcında tetiklenir; beam kanalı sürerken bastırılır.
        boolean beamSuppressed = isBeamChannelActive(player);
        // Both previous values are read before prevSwingMap and prevSwingTimeMap are updated
        // below, so they still hold last tick's state.
        boolean wasSwinging = prevSwingMap.getOrDefault(pid, false);
        int swingTime = player.f_20913_;
        // The -1 default means the drop test below cannot fire on a player's first tick; the
        // !wasSwinging branch covers that case.
        int prevSwingTime = prevSwingTimeMap.getOrDefault(pid, -1);
        // A new swing is either the edge from not swinging or a drop in f_20913_ while still
        // swinging. Example: prev 4, now 1 restarts the attack; prev 1, now 2 does not.
        if (!beamSuppressed && swinging && (!wasSwinging || swingTime < prevSwingTime)) {
            // The ATTACK_TICK write and the Citadel clip both run before the type-specific
            // bridges, so one entity can get more than one of them.
            setAttackTick(fake, 6);
            triggerAttackAnimation(fake);
            // For CobblemonSupport types, a null result from playAttackAnimation means no clip was
            // found and the lunge offset is used instead. The lunge is counted down later in this
            // same tick, so it first renders with 5 ticks left.
            if (CobblemonSupport.isCobblemonType(fake.m_6095_())) {
                if (CobblemonSupport.playAttackAnimation(fake, false) == null) {
                    // animasyon yoksa hamle kaydırması
                    startLunge(pid);
                }
            } else if (!MowzieAnimationBridge.isSculptor(fake)
                    && !BerkMorphState.attack(fake)
                    && !GeckoLibAnimationBridge.triggerAttack(fake)) {
                // The chain tries MowzieAnimationBridge.isSculptor, BerkMorphState.attack and
                // GeckoLibAnimationBridge.triggerAttack in order and stops at the first true;
                // LLibrary is tried only if all three were false.
                LLibraryAnimationBridge.triggerAttack(fake);
            }
        }
        // Saldırı ilerlemesi: swingte artar, değilse azalır.
        if (!beamSuppressed) {
            if (swinging) {
                float ap = getFloat(fake, "attackProgress");
                if (!Float.isNaN(ap)) {
                    setFloat(fake, "prevAttackProgress", ap);
                    // Rises by 1 per swinging tick, up to a cap of 5.
                    setFloat(fake, "attackProgress", Math.min(ap + 1f, 5f));
                }
            } else {
                float ap = getFloat(fake, "attackProgress");
                if (!Float.isNaN(ap)) {
                    setFloat(fake, "prevAttackProgress", ap);
                    // Falls by 1.5 per tick: from 5 it goes 3.5, 2, 0.5, 0.
                    setFloat(fake, "attackProgress", Math.max(ap - 1.5f, 0f));
                }
            }
        }
        if (!tickOk) {
            // Tick yolu başarısızsa ham swing ilerlemesini hedefe yaklaştır.
            float prevAnim = fake.f_20921_;
            // Example: swingTime 3 gives target 0.5. With f_20921_ at 0 the new value is 0.3, then
            // 0.42 next tick if the target holds; f_20920_ receives the old value first.
            float target = swinging ? Math.min(swingTime / 6.0f, 1f) : 0f;
            fake.f_20920_ = prevAnim;
            fake.f_20921_ = prevAnim + (target - prevAnim) * 0.6f;
        }
        // Written only after all swing checks, so next tick compares against this tick.
        prevSwingMap.put(pid, swinging);

        prevSwingTimeMap.put(pid, swingTime);
        // Counts the lunge down once per tick; computeIfPresent removes the entry when the value
        // is 1 or less. A lunge started earlier in this method is already at 5 here, while one
        // started in the ability block below keeps 6 until the next tick.
        lungeTicks.computeIfPresent(pid, (k, v) -> v <= 1 ? null : v - 1);

        // Yetenek basışının ilk tick'inde yetenek animasyonunu başlat.
        int abilityLeft = abilityAnimTicks.getOrDefault(pid, 0);
        // markAbilityPressed stores ABILITY_ANIM_TICKS (25), and each tick here stores one less.
        // The ability runs 25 ticks with values 25 down to 1, and the tick that finds 0 takes the
        // else branch.
        if (abilityLeft > 0) {
            // Only the first tick after a press has the full count, so clips start once per press;
            // a new press resets the count and starts them again.
            boolean firstTick = abilityLeft >= ABILITY_ANIM_TICKS;
            if (firstTick) {
                // Bazı Ice and Fire canlıları için yeteneğe özel klip önce denenir.
                String clsName = fake.getClass().getName();
                boolean abilityPosed;
                // These class-name checks come first; a true result skips the generic
                // ABILITY_ANIM_NAMES search.
                if (clsName.equals("com.github.alexthe666.iceandfire.entity.EntityGorgon")) {
                    abilityPosed = triggerAnimation(fake, "ANIMATION_SCARE");
                } else if (clsName.equals("com.github.alexthe666.iceandfire.entity.EntityStymphalianBird")) {
                    abilityPosed = triggerAnimation(fake, "ANIMATION_SHOOT_ARROWS");
                } else if (isIafDragon(fake)) {
                    abilityPosed = triggerAnimation(fake, "ANIMATION_FIRECHARGE");
                } else {
                    abilityPosed = false;
                }
                if (!abilityPosed) {
                    // restart is false, so a clip that is already playing is not cut short.
                    triggerFirstAnimation(fake, ABILITY_ANIM_NAMES, false);
                }
                // This chain runs after the Citadel attempt whatever its result. Each else-if
                // stops at the first branch whose condition, including its trigger call, returns
                // true; the bodies are empty because the call inside the condition does the work.
                if (CobblemonSupport.isCobblemonType(fake.m_6095_())) {
                    if (CobblemonSupport.playAttackAnimation(fake, true) == null) {
                        startLunge(pid); // Cobblemon animasyonu yok: hamle kaydırması
                    }
                } else if (MowzieAnimationBridge.isFrostmaw(fake)
                        && abilityGround.contains(pid)
                        && LLibraryAnimationBridge.triggerNamed(fake, MorphAbilityRouting.frostmawGroundClips())) {
                    // Frostmaw yer yeteneği klibi oynadı
                } else if (MowzieAnimationBridge.isFrostmaw(fake)
                        && LLibraryAnimationBridge.triggerNamed(
                                fake, MorphAbilityRouting.frostmawClipNames(abilityShift.getOrDefault(pid, false)))) {
                    // Frostmaw yetenek klibi oynadı
                } else if (DragonMorphPolicy.isBerkDragon(berkSpecies(fake))
                        && (abilityShift.getOrDefault(pid, false)
                                ? BerkMorphState.startSecondary(fake, berkSpecies(fake))
                                : BerkMorphState.startBreath(fake))) {
                    // Berk ejderi ikincil yetenek ya da nefes başladı
                } else if (DragonMorphPolicy.isBerkDragon(berkSpecies(fake))
                        && abilityShift.getOrDefault(pid, false)
                        && GeckoLibAnimationBridge.triggerExact(
                                fake, DragonMorphPolicy.berkSecondaryClip(berkSpecies(fake)))) {
                    // Berk ikincil yetenek klibi GeckoLib üzerinden oynadı
                } else if (!GeckoLibAnimationBridge.triggerAbility(fake)) {
                    // Last fallback: LLibraryAnimationBridge.triggerAbility runs only when
                    // GeckoLibAnimationBridge.triggerAbility returned false.
                    LLibraryAnimationBridge.triggerAbility(fake);
                }
            }
            // Berk ejderinde shift'li kendinden parlama yeteneği sürerken parlamayı koru.
            String berkGlowSpecies = berkSpecies(fake);
            // Runs on every ability tick, not only the first, so the self-glow is re-applied for
            // the whole ability window.
            if (abilityShift.getOrDefault(pid, false)
                    && DragonMorphPolicy.isBerkDragon(berkGlowSpecies)
                    && DragonMorphPolicy.berkSelfGlowAbility(berkGlowSpecies)) {
                BerkMorphState.igniteSelfAbility(fake, true);
            }
            // After the last active tick this stores 0, which sends the next call into the else
            // branch.
            abilityAnimTicks.put(pid, abilityLeft - 1);
        } else {
            // Clears the finished ability: the count, the ground flag and the Berk state.
            // abilityShift is kept until the next press sets or removes it.
            abilityAnimTicks.remove(pid);
            abilityGround.remove(pid);
            // Yetenek bitti: Berk durumunu temizle; ayna yeteneği etkinse parlamayı koru.
            BerkMorphState.clear(fake, berkSpecies(fake));
            String auraSpecies = berkSpecies(fake);
            // The mirror check uses the player's m_20148_ key and tick count, so the glow can
            // outlast the ability window for as long as BerkAbilityState reports it.
            if (auraSpecies != null
                    && DragonMorphPolicy.berkSelfGlowAbility(auraSpecies)
                    && BerkAbilityState.mirrorActive(
                            player.m_20148_(), auraSpecies, player.f_19797_)) {
                BerkMorphState.igniteSelfAbility(fake, true);
            }
        }
        // Creeper morph: yetenek süresince şişme, bitince sönme.
        if ((Object) fake instanceof Creeper creeperFake) {
            // containsKey stays true through the tick that stores 0 and turns false once the else
            // branch removes the key, so swelling covers the full ability window.
            boolean swellingNow = abilityAnimTicks.containsKey(pid);
            boolean wasSwelling = creeperSwellActive.getOrDefault(pid, false);
            // creeperSwellActive records the edge, so m_32312_ runs once when an ability starts
            // and m_32283_(-1) once when it ends, not on every tick.
            if (swellingNow && !wasSwelling) {
                creeperFake.m_32312_();
                creeperSwellActive.put(pid, true);
            } else if (!swellingNow && wasSwelling) {
                creeperFake.m_32283_(-1);
                creeperSwellActive.remove(pid);
            }
        }

        // Both tail steps return early for entities that are not the troll class or an isIafDragon
        // match.
        handleTrollStone(player, fake);
        reduceDragonRoll(fake);
    }

    /**
     * Oyuncu başına kalan yetenek animasyon tick'leri.
     */
    private static final Map<Integer, Integer> abilityAnimTicks = new ConcurrentHashMap<>();

    /**
     * Canlı Dragons of Berk türündeyse tür adını, değilse boş dize döndürür.
     */
    private static String berkSpecies(LivingEntity fake) {
        // Any failure, or a namespace other than dragonsofberk, gives an empty string; callers
        // pass that on to DragonMorphPolicy instead of null.
        try {
            ResourceLocation key = EntityType.m_20613_(fake.m_6095_());
            if (key == null || !"dragonsofberk".equals(key.m_135827_())) return "";
            // The species comes from the key's path, mapped by DragonMorphPolicy.speciesOf.
            return DragonMorphPolicy.speciesOf(key.m_135815_());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A plain press clears any shift flag left from an earlier press.
     */
    public static void markAbilityPressed(int playerId) {
        markAbilityPressed(playerId, false);
    }

    /**
     * Yetenek basışını işaretler; {@code shiftHeld} ise ikincil (shift) yetenek klibi seçilir.
     */
    public static void markAbilityPressed(int playerId, boolean shiftHeld) {
        // Overwrites any running countdown, so pressing again mid-ability restarts the first-tick
        // clips.
        abilityAnimTicks.put(playerId, ABILITY_ANIM_TICKS);
        // A normal press clears the ground flag, so onTick's Frostmaw ground-clip branch is not
        // taken.
        abilityGround.remove(playerId);
        if (shiftHeld) {
            abilityShift.put(playerId, true);
        } else {
            abilityShift.remove(playerId);
        }
    }

    /**
     * Yer yeteneği basışını işaretler (Frostmaw yer klipleri için).
     */
    public static void markGroundAbility(int playerId) {
        // A ground press shares the same countdown but forces the non-shift path and sets
        // abilityGround, which onTick checks before the regular Frostmaw clip.
        abilityAnimTicks.put(playerId, ABILITY_ANIM_TICKS);
        abilityShift.remove(playerId);
        abilityGround.add(playerId);
    }

    /**
     * Player ids whose current ability was started by markGroundAbility; an id is removed when the
     * ability ends or a normal press arrives.
     */
    private static final Set<Integer> abilityGround = ConcurrentHashMap.newKeySet();

    /**
     * Yetenek animasyonu için varsayılan süre.
     */
    private static final int ABILITY_ANIM_TICKS = 25;
    /**
     * Son yetenek basışında shift basılı mıydı.
     */
    private static final Map<Integer, Boolean> abilityShift = new ConcurrentHashMap<>();
    /**
     * Player ids whose creeper morph is swelling; onTick uses it to detect the start and end edges
     * of the ability window.
     */
    private static final Map<Integer, Boolean> creeperSwellActive = new ConcurrentHashMap<>();

    /**
     * Saldırı hamlesi uzaması için döngünü başlatır.
     */
    public static void startLunge(int playerId) {
        // Restarts the count at LUNGE_LENGTH even if a lunge is already running.
        lungeTicks.put(playerId, LUNGE_LENGTH);
    }

    /**
     * Renderer için hamle kaydırmasını partial-tick ile hesaplar; oyuncu baktığı yöne doğru kaydırılır.
     */
    public static double[] lungeOffset(Player player, float partialTick) {
        // ZERO_OFFSET is returned whenever no lunge is running.
        if (player == null) {
            return ZERO_OFFSET;
        }
        Integer left = lungeTicks.get(player.m_19879_());
        if (left == null || left <= 0) {
            return ZERO_OFFSET;
        }
        // passed counts ticks since the lunge began plus the partial tick; left 3 with partialTick
        // 0 gives passed 3 and progress 0.5.
        float passed = (LUNGE_LENGTH - left) + partialTick;
        float progress = Math.max(0f, Math.min(1f, passed / LUNGE_LENGTH));
        double wave = Math.sin(Math.PI * progress); // ortada dorukta, başta ve sonda sıfır
        // Example: at progress 0.5 wave is 1, giving 0.45 forward and 0.08 up; at progress 1/12
        // wave is about 0.26, giving about 0.12 forward.
        double amount = wave * 0.45;
        double yaw = Math.toRadians(player.m_146908_());
        // The yaw is player.m_146908_() in degrees. With yaw 0 the horizontal offset lies along
        // +z; with yaw 90 degrees it lies along -x, with z near 0.
        return new double[]{-Math.sin(yaw) * amount, wave * 0.08, Math.cos(yaw) * amount};
    }

    /**
     * Oyuncunun hamlesi sürüyor mu.
     */
    public static boolean isLunging(int playerId) {
        // Same test lungeOffset uses to decide whether to return ZERO_OFFSET.
        Integer left = lungeTicks.get(playerId);
        return left != null && left > 0;
    }

    /**
     * Keyed by class name plus "#" plus animation name, so one map covers every class and name
     * pair.
     */
    private static final Map<String, Field> NAMED_ANIM_FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Belirli bir adlı animasyonu canlıda tetikler (ör. {@code ANIMATION_SCARE}). true = tetiklendi.
     */
    private static boolean triggerAnimation(LivingEntity fake, String animName) {
        Method setAnim = setAnimationMethod(fake);
        if (setAnim == null) {
            return false;
        }
        // computeIfAbsent does not store a null result, so a name the class lacks is searched
        // again on later calls.
        Field f = NAMED_ANIM_FIELD_CACHE.computeIfAbsent(fake.getClass().getName() + "#" + animName,
                k -> findAnimationField(fake.getClass(), animName));
        if (f == null) {
            return false; // canlı bu citadel animasyonunu tanımıyor
        }
        try {
            Object animation = f.get(null);
            if (animation == null) {
                return false;
            }
            // Unlike triggerFirstAnimation with restart false, this always calls setAnimation,
            // even when the clip is already playing.
            setAnim.invoke(fake, animation);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * names listesinden canlıda bulunan ilk animasyonu tetikler. {@code restart} false ise ve canlı
     * zaten o animasyondaysa yeniden başlatmaz.
     */
    private static boolean triggerFirstAnimation(LivingEntity fake, String[] names, boolean restart) {
        // Without setAnimation no names are tried; otherwise the first name whose field exists and
        // holds a non-null value is used.
        Method setAnim = setAnimationMethod(fake);
        if (setAnim == null) {
            return false;
        }
        // Field lookups here are not cached, so each call walks the class hierarchy once for every
        // name tried.
        for (String name : names) {
            Field f = findAnimationField(fake.getClass(), name);
            if (f == null) {
                continue;
            }
            try {
                Object animation = f.get(null);
                if (animation == null) {
                    continue;
                }
                // With restart false, an already-running match still returns true, so callers
                // treat it as handled.
                if (!restart) {
                    try {
                        Method getAnim = fake.getClass().getMethod("getAnimation");
                        Object current = getAnim.invoke(fake);
                        if (current == animation) {
                            return true; // zaten oynuyor — yeniden başlatma yok
                        }
                    } catch (Exception ignored) {
                    }
                }
                // An exception from setAnimation moves on to the next name rather than failing the
                // whole call.
                setAnim.invoke(fake, animation);
                return true;
            } catch (Exception ignored) {
                // sonraki adayı dene
            }
        }
        return false;
    }

    // Ice and Fire trolü: gündüz, gökyüzü görünür ve hava yağışsızken taşlaşma ilerlemesi artar, aksi halde azalır.
    private static final Map<Class<?>, Field> STONE_PROGRESS_FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Only the exact troll class name takes part; any other entity returns at once.
     */
    private static void handleTrollStone(Player player, LivingEntity fake) {
        Class<?> cls = fake.getClass();
        if (!cls.getName().equals("com.github.alexthe666.iceandfire.entity.EntityTroll")) {
            return;
        }
        // A class without a public float stoneProgress yields null, which the map does not keep,
        // so the lookup repeats on later ticks.
        Field f = STONE_PROGRESS_FIELD_CACHE.computeIfAbsent(cls, c -> findPublicFloatField(c, "stoneProgress"));
        if (f == null) {
            return;
        }
        // Example: an m_46468_ value of 37,000 gives 13,000 after the modulo, which is not below
        // 13,000, so it is not day.
        long timeOfDay = player.m_9236_().m_46468_() % 24_000L;
        boolean day = timeOfDay < 13_000L;
        // All four conditions must hold; if any one fails, the step becomes a decrease.
        boolean stone = day && player.m_9236_().m_45527_(player.m_20183_())
                && !player.m_9236_().m_46471_() && !player.m_9236_().m_46470_();
        try {
            float cur = f.getFloat(fake);
            // Moves 0.05 per tick, so going from 0 to 1 or back takes 20 ticks.
            float next = stone ? Math.min(cur + 0.05f, 1f) : Math.max(cur - 0.05f, 0f);
            f.setFloat(fake, next);
        } catch (Exception ignored) {
        }
    }

    /**
     * Per-class result of the hierarchy walk in isIafDragon; both true and false are stored.
     */
    private static final Map<Class<?>, Boolean> IAF_DRAGON_CACHE = new ConcurrentHashMap<>();
    /**
     * IaF ejderlerinde yuvarlanma tamponuna her tick uygulanan küçültme oranı.
     */
    private static final float DRAGON_ROLL_SCALE = 0.35f;

    /**
     * True when the class or any superclass has the EntityDragonBase name in that package. The
     * match is by name, not instanceof, so no dragon class has to be loadable here.
     */
    private static boolean isIafDragon(LivingEntity fake) {
        return IAF_DRAGON_CACHE.computeIfAbsent(fake.getClass(), c -> {
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                if (k.getName().equals("com.github.alexthe666.iceandfire.entity.EntityDragonBase")) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Per-class caches for the dragon's roll buffer field and for the two yaw fields on the buffer
     * object's own class.
     */
    private static final Map<Class<?>, Field> ROLL_BUFFER_FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Field> ROLL_YAW_FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Field> ROLL_PREV_YAW_FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Cached after the first successful getField and shared by every class whose name ends in
     * EntityLantern.
     */
    private static Field LANTERN_DIR_FIELD;

    /**
     * Looks up a declared field of that name on the buffer class only, without walking
     * superclasses, and caches it per class in the given map.
     */
    private static Field findRollYawField(Class<?> bufferClass, String name, Map<Class<?>, Field> cache) {
        return cache.computeIfAbsent(bufferClass, c -> {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                return null;
            }
        });
    }

    private static void reduceDragonRoll(LivingEntity fake) {
        if (fake == null || !isIafDragon(fake)) {
            return;
        }
        // getField finds only a public roll_buffer, whether declared on the class or inherited.
        Field bf = ROLL_BUFFER_FIELD_CACHE.computeIfAbsent(fake.getClass(), c -> {
            try {
                return c.getField("roll_buffer");
            } catch (NoSuchFieldException ignored) {
                return null;
            }
        });
        if (bf == null) {
            return;
        }
        Object buffer;
        try {
            // The buffer is read fresh each tick because it is an instance value; only the Field
            // handles are cached.
            buffer = bf.get(fake);
        } catch (Exception ignored) {
            return;
        }
        if (buffer == null) {
            return;
        }
        Field yaw = findRollYawField(buffer.getClass(), "yawVariation", ROLL_YAW_FIELD_CACHE);
        Field prev = findRollYawField(buffer.getClass(), "prevYawVariation", ROLL_PREV_YAW_FIELD_CACHE);
        try {
            if (yaw != null) {
                // Example: a yawVariation of 10 becomes 3.5, then 1.225 on the next call, so both
                // values shrink to about a third each tick.
                yaw.setFloat(buffer, yaw.getFloat(buffer) * DRAGON_ROLL_SCALE);
            }
            if (prev != null) {
                prev.setFloat(buffer, prev.getFloat(buffer) * DRAGON_ROLL_SCALE);
            }
        } catch (Exception ignored) {
            // yalnız kozmetik.
        }
    }

    /**
     * Teşhis: canlının setAnimation metodunu, Citadel ANIMATION_* alanlarını ve saldırı/kavrama/bırakma
     * için seçilen adayları listeler.
     */
    public static String describeCitadel(LivingEntity fake) {
        // Builds a plain-text diagnostic report; each line ends with a newline.
        if (fake == null) {
            return "citadel: canli yok";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("setAnimation: ").append(setAnimationMethod(fake) != null ? "var" : "YOK").append('\n');

        List<String> names = new ArrayList<>();
        // Collects every static field typed as Citadel's Animation across the hierarchy; a class
        // whose fields cannot be listed is skipped.
        for (Class<?> k = fake.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())
                            && f.getType().getName().equals("com.github.alexthe666.citadel.animation.Animation")) {
                        names.add(f.getName());
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Sorted so the output order is stable, since getDeclaredFields gives no fixed order.
        Collections.sort(names);
        sb.append("ANIMATION_* alanlari (").append(names.size()).append("): ")
                .append(names.isEmpty() ? "(yok — bu canli Citadel animasyonu kullanmiyor)"
                        : String.join(", ", names))
                .append('\n');

        // Uses the same cached choices as the live code paths, so the report shows what an attack,
        // grab or release would play.
        Field atk = attackAnimationField(fake);
        sb.append("vurus icin secilen: ").append(atk != null ? atk.getName() : "eslesme yok").append('\n');
        sb.append("kavrama adayi: ").append(firstExistingAnimationName(fake, GRAB_ANIM_NAMES)).append('\n');
        sb.append("birakma adayi: ").append(firstExistingAnimationName(fake, RELEASE_ANIM_NAMES)).append('\n');
        return sb.toString();
    }

    /**
     * Teşhis: canlının şu an oynadığı animasyonun adını döndürür.
     */
    public static String currentAnimation(LivingEntity fake) {
        // Returns, in order of preference: the LLibrary clip name when available; the name of the
        // static field whose getID matches the current Citadel animation; or "id=" and the number.
        if (fake == null) {
            return "—";
        }
        try {
            // LLibrary canlılarında oynayan klibin adı.
            if (LLibraryAnimationBridge.isLLibraryAnimatable(fake)) {
                String ll = LLibraryAnimationBridge.currentClipName(fake);
                if (ll != null) {
                    return ll;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            // Any failure to find or call a public getAnimation ends in the fallback text in the
            // outer catch.
            Object anim = fake.getClass().getMethod("getAnimation").invoke(fake);
            if (anim == null) {
                return "yok (NO_ANIMATION)";
            }
            // Stays -1 when the animation has no public getID or it does not return an Integer.
            int id = -1;
            try {
                Object v = anim.getClass().getMethod("getID").invoke(anim);
                if (v instanceof Integer) {
                    id = (Integer) v;
                }
            } catch (Throwable ignored) {
            }
            String name = animationFieldNameById(fake.getClass(), id);
            if (name == null) {
                return "id=" + id;
            }
            // A field name containing NO_ANIMATION is reported as no animation, with the name in
            // brackets.
            return name.contains("NO_ANIMATION") ? "yok (" + name + ")" : name;
        } catch (Throwable t) {
            return "— (bu canlida getAnimation yok)";
        }
    }

    /**
     * Verilen kimliğe sahip statik Citadel/LLibrary animasyon alanının adını bulur.
     */
    private static String animationFieldNameById(Class<?> cls, int id) {
        // Scans static fields of both the Citadel and LLibrary Animation types, subclass first,
        // and returns the first whose getID equals id.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                String tn = f.getType().getName();
                if (!tn.equals("com.github.alexthe666.citadel.animation.Animation")
                        && !tn.equals("com.ilexiconn.llibrary.server.animation.Animation")) {
                    continue;
                }
                try {
                    // setAccessible is needed because these fields can be private; any failure
                    // skips that field.
                    f.setAccessible(true);
                    Object a = f.get(null);
                    if (a == null) {
                        continue;
                    }
                    Object v = a.getClass().getMethod("getID").invoke(a);
                    // Example: id 3 matches the first field whose value reports getID 3; for id
                    // -1, a match needs a field that reports -1.
                    if (v instanceof Integer && (Integer) v == id) {
                        return f.getName();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Same lookup rule as findAnimationField, so a name counts when it or its underscore form
     * exists; the literal yok is returned when nothing matches.
     */
    private static String firstExistingAnimationName(LivingEntity fake, String[] names) {
        for (String name : names) {
            if (findAnimationField(fake.getClass(), name) != null) {
                return name;
            }
        }
        return "yok";
    }

    /**
     * Drops every per-player entry kept here for the id; the class-keyed reflection caches and
     * static handles are not touched.
     */
    public static void clearPlayer(int playerId) {
        tickOkMap.remove(playerId);
        prevSwingMap.remove(playerId);
        prevSwingTimeMap.remove(playerId);
        lungeTicks.remove(playerId);
        abilityAnimTicks.remove(playerId);
        abilityGround.remove(playerId);
        abilityShift.remove(playerId);
        sirenAngryUntil.remove(playerId);
        creeperSwellActive.remove(playerId);
    }

    /**
     * Maps a player id to the f_19797_ value at which the siren's angry pose ends.
     */
    private static final Map<Integer, Integer> sirenAngryUntil = new ConcurrentHashMap<>();

    // setSinging/setSingingPose/singProgress yansıma önbellekleri.
    private static Method SIREN_SET_SINGING, SIREN_SET_POSE;
    /**
     * These static handles are resolved from the first entity passed in and reused on later calls.
     */
    private static Field SIREN_SING_PROGRESS;

    /**
     * The steps run in order inside one try, so a missing setSinging skips the pose and progress
     * updates as well.
     */
    private static void setSirenState(LivingEntity fake, int pose, boolean singing) {
        try {
            Method setSinging = SIREN_SET_SINGING;
            if (setSinging == null) {
                setSinging = fake.getClass().getMethod("setSinging", boolean.class);
                SIREN_SET_SINGING = setSinging;
            }
            setSinging.invoke(fake, singing);

            Method setPose = SIREN_SET_POSE;
            if (setPose == null) {
                setPose = fake.getClass().getMethod("setSingingPose", int.class);
                SIREN_SET_POSE = setPose;
            }
            setPose.invoke(fake, pose);

            Field progress = SIREN_SING_PROGRESS;
            if (progress == null) {
                progress = fake.getClass().getField("singProgress");
                SIREN_SING_PROGRESS = progress;
            }
            if (progress != null) {
                float cur = progress.getFloat(fake);
                // singProgress rises 0.15 per singing tick and falls 0.2 otherwise, kept within 0
                // to 1.
                progress.setFloat(fake, singing ? Math.min(cur + 0.15f, 1f) : Math.max(cur - 0.2f, 0f));
            }
        } catch (Throwable ignored) {
        }
    }
}
