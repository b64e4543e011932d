package morph;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Mowzie's Mobs yetenek sistemine derleme zamanı bağımlılığı olmadan reflection ile
 * erişen köprü. Tüm reflection try/catch ile güvenli — eksik sınıf/alan sessizce
 * devre dışı kalır.
 */
public final class MowzieAbilityBridge {
    private MowzieAbilityBridge() {}

    private static final String HANDLER_CLASS = "com.bobmowzie.mowziesmobs.server.ability.AbilityHandler";

    private static boolean resolved;
    private static Object handler;          // AbilityHandler.INSTANCE
    private static Method getCapability;    // getAbilityCapability(LivingEntity) -> IAbilityCapability
    private static Method getAbilityTypes;  // capability.getAbilityTypesOnEntity(LivingEntity) -> AbilityType[]
    private static Method activateAbility; // capability.activateAbility(LivingEntity, AbilityType)
    /** capability.getActiveAbility() — aktif yetenek ya da null. */
    private static Method getActiveAbility;
    /** Capability.getAbilities() — yetenek koleksiyonu. Sıkı sıfırlama için. */
    private static Method getAbilities;
    /** Capability.setActiveAbility(Ability) — null verilirse aktif slot temizlenir. */
    private static Method setActiveAbility;
    /** AbilityHandler.sendInterruptAbilityMessage(LivingEntity, AbilityType) — aktif yeteneği keser. */
    private static Method interruptAbility;
    /** En son activate sebebi — teşhis için. */
    @Nullable
    private static volatile String lastActivateReason;
    /** AbilityHandler.sendAbilityMessage(LivingEntity, AbilityType) — server-taraflı etkinleştir. */
    private static Method sendAbility;
    private static Method capabilityTick;
    private static MobEffect geomancyEffect;
    private static boolean geomancyChecked;
    private static Item earthrendItem;
    private static boolean earthrendChecked;

    /** Varlık sınıf adı → kayıtlı varlık türü önbelleği. Bulunamayan adlar ayrıca
     * işaretlenir ki registry her çağrıda yeniden taranmasın. */
    private static final Map<String, EntityType<?>> TYPE_BY_CLASS = new ConcurrentHashMap<>();
    private static final Set<String> TYPE_BY_CLASS_MISSES = ConcurrentHashMap.newKeySet();

    /** Mowzie kamera sarsıntısı varlık sınıfı. */
    private static final String CAMERA_SHAKE_CLASS =
            "com.bobmowzie.mowziesmobs.server.entity.effects.EntityCameraShake";

    /** mowziesmobs:pillar_sculptor varlık türü, bir kez çözülür. */
    private static EntityType<?> trialPillarType;
    private static boolean trialPillarTypeChecked;
    private static final int PILLAR_KEEP_ALIVE_TICKS = 300;
    private static final int PILLAR_REARM_BELOW = 150;

    /** mowziesmobs:boulder_platform varlık türü, bir kez çözülür. */
    @Nullable
    private static EntityType<?> trialPlatformType;
    /** Bulunamama da önbelleğe alınır; tür yoksa tekrar sorulmaz. */
    private static boolean trialPlatformChecked;

    public static boolean installed() {
        resolve();
        return handler != null;
    }

    /**
     * Runs its body once per process, even if it fails, because resolved is set before any lookup.
     * It is synchronized, so every public entry point that calls it first sees the handles it
     * wrote. Invariant: when handler is non-null, getCapability, getAbilityTypes, activateAbility
     * and getActiveAbility are all non-null.
     */
    private static synchronized void resolve() {
        if (resolved) return;
        // Set before the try so that a missing mod, or a lookup that fails halfway, is not probed
        // again on later calls.
        resolved = true;
        try {
            Class<?> h = Class.forName(HANDLER_CLASS);
            Object instance = h.getField("INSTANCE").get(null);
            // A null INSTANCE leaves handler null, so installed() reports false.
            if (instance == null) return;
            Class<?> capInterface = Class.forName(
                    "com.bobmowzie.mowziesmobs.server.capability.AbilityCapability$IAbilityCapability");
            // handler is assigned before the required getMethod calls. If any of them throws, the
            // outer catch clears it again, so a half-resolved bridge never looks installed.
            handler = instance;
            getCapability   = h.getMethod("getAbilityCapability", LivingEntity.class);
            getAbilityTypes = capInterface.getMethod("getAbilityTypesOnEntity", LivingEntity.class);
            Class<?> abilityTypeClass = Class.forName("com.bobmowzie.mowziesmobs.server.ability.AbilityType");
            activateAbility = capInterface.getMethod("activateAbility", LivingEntity.class, abilityTypeClass);
            getActiveAbility = capInterface.getMethod("getActiveAbility");
            // Sıkı sıfırlama kancaları isteğe bağlı — yoksa temel yol yine çalışır.
            try {
                // getAbilities and setActiveAbility are cleared together on failure.
                // hardResetAbilities needs getAbilities, and only clears the slot when
                // setActiveAbility is also present.
                getAbilities = capInterface.getMethod("getAbilities");
                Class<?> abilityClass = Class.forName("com.bobmowzie.mowziesmobs.server.ability.Ability");
                setActiveAbility = capInterface.getMethod("setActiveAbility", abilityClass);
            } catch (Throwable ignored) {
                getAbilities = null;
                setActiveAbility = null;
            }
            // İsteğe bağlı: sendInterruptAbilityMessage (aktifi keser),
            // sendAbilityMessage (server-taraflı etkinleştir; modun kendi yolu).
            try { interruptAbility = h.getMethod("sendInterruptAbilityMessage", LivingEntity.class, abilityTypeClass); }
            catch (Throwable ignored) { interruptAbility = null; }
            try { sendAbility = h.getMethod("sendAbilityMessage", LivingEntity.class, abilityTypeClass); }
            catch (Throwable ignored) { sendAbility = null; }
            // tick(LivingEntity) isteğe bağlı — aktif yeteneği elle ilerletmek için.
            try { capabilityTick = capInterface.getMethod("tick", LivingEntity.class); }
            catch (Throwable ignored) { capabilityTick = null; }
        } catch (Throwable ignored) {
            // Clearing every handle makes handler == null the single signal that nothing from the
            // mod is usable.
            handler = null; getCapability = null; getAbilityTypes = null; activateAbility = null;
            getActiveAbility = null; getAbilities = null; setActiveAbility = null;
            interruptAbility = null; sendAbility = null; capabilityTick = null;
        }
    }

    /** Oyuncunun yetenek capability'sini bir tur ilerletir (capability.tick). */
    public static void tickCapability(Player player) {
        resolve();
        // tick is optional, so this is a no-op when the mod does not expose it.
        if (handler == null || capabilityTick == null || player == null) return;
        try {
            Object cap = getCapability.invoke(handler, player);
            if (cap != null) capabilityTick.invoke(cap, player);
        } catch (Throwable ignored) {}
    }

    /** ItemHandler.EARTHREND_GAUNTLET eşyası; yoksa null. */
    @Nullable
    public static Item earthrendGauntlet() {
        // The flag is set before the lookup, so a null result is also cached and never retried.
        if (!earthrendChecked) {
            earthrendChecked = true;
            try {
                Class<?> itemHandler = Class.forName("com.bobmowzie.mowziesmobs.server.item.ItemHandler");
                Object ro = itemHandler.getField("EARTHREND_GAUNTLET").get(null);
                // The field holds an object whose no-arg get() yields the item. A null field, or
                // anything that is not an Item, ends as null.
                Object item = ro == null ? null : ro.getClass().getMethod("get").invoke(ro);
                earthrendItem = (item instanceof Item i) ? i : null;
            } catch (Throwable ignored) { earthrendItem = null; }
        }
        return earthrendItem;
    }

    /** mowziesmobs:geomancy efekti; yoksa null. */
    @Nullable
    public static MobEffect geomancy() {
        // Looked up once. If the registry has no mowziesmobs:geomancy entry at the first call,
        // null is kept for the rest of the process.
        if (!geomancyChecked) {
            geomancyChecked = true;
            try {
                ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("mowziesmobs", "geomancy");
                geomancyEffect = ForgeRegistries.MOB_EFFECTS.getValue(rl);
            } catch (Throwable ignored) { geomancyEffect = null; }
        }
        return geomancyEffect;
    }

    /** Oyuncuya geomancy efekti verir (genlik 0). */
    public static boolean grantGeomancy(Player player, int durationTicks) {
        return grantGeomancy(player, durationTicks, 0);
    }

    /** Oyuncuya geomancy efekti verir. Aynı genlikte ve sürenin yarısından fazlası
     * kalmış bir efekt varsa dokunmaz. */
    public static boolean grantGeomancy(Player player, int durationTicks, int amplifier) {
        MobEffect effect = geomancy();
        if (effect == null || player == null || player.m_9236_().f_46443_) return false;
        try {
            MobEffectInstance current = player.m_21124_(effect);
            // The existing effect is kept only when its amplifier matches exactly and m_19557_()
            // exceeds durationTicks / 2 with integer division. For example, 201 gives a threshold
            // of 100, so 101 remaining is kept and 100 is replaced. A different amplifier, higher
            // or lower, is always replaced. A kept effect still returns true.
            if (current != null && current.m_19564_() == amplifier && current.m_19557_() > durationTicks / 2) {
                return true;
            }
            // Flags: ambient on, particles off, icon off.
            player.m_7292_(new MobEffectInstance(effect, durationTicks, amplifier, true, false, false));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Aktif yeteneği sendInterruptAbilityMessage ile keser. abilityField AbilityHandler
     * alan adı (ör. "BOULDER_ABILITY"). Kesme sonrası aktif slot boşsa true.
     */
    public static boolean deactivate(Player player, String abilityField) {
        resolve();
        // player must be non-null, since it is dereferenced before the try. False also covers the
        // case where nothing was active, so false does not always mean the interrupt failed.
        if (handler == null || interruptAbility == null || player.m_9236_().f_46443_) return false;
        try {
            // abilityField must name a public field on the handler's class; its value is the
            // AbilityType passed to the mod.
            Object type = handler.getClass().getField(abilityField).get(handler);
            if (type == null) return false;
            Object cap = getCapability.invoke(handler, player);
            Object active = cap == null ? null : getActiveAbility.invoke(cap);
            if (active == null) return false;
            // The type from abilityField is interrupted even if the active ability is of another
            // type.
            interruptAbility.invoke(handler, player, type);
            // Bitince aktif slot boş kalmış olmalı; temizlemeyi doğrula.
            return getActiveAbility.invoke(cap) == null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** capability.tick reflection'ı bulundu mu. */
    public static boolean abilityTickAvailable() {
        resolve();
        return capabilityTick != null;
    }

    /** Aktif yeteneğin ham nesnesi; yoksa null. */
    @Nullable
    public static Object activeAbilityObject(Player player) {
        resolve();
        if (handler == null || player == null) return null;
        try {
            Object cap = getCapability.invoke(handler, player);
            return cap == null ? null : getActiveAbility.invoke(cap);
        } catch (Throwable ignored) { return null; }
    }

    /** Sınıf adı geomancy yetenekleriyle uyuşuyor mu. */
    @Nullable
    public static boolean isGeomancyAbilityClass(@Nullable String className) {
        // A case-sensitive substring test on any part of the name, meant for simple names such as
        // those returned by activeAbilityClassName.
        return className != null
                && (className.contains("Boulder") || className.contains("Tunneling")
                || className.contains("Pillar") || className.contains("RockSling")
                || className.contains("Geomancy"));
    }

    /** Aktif yeteneğin sınıf adı; yoksa null. Teşhis için. */
    public static String activeAbilityClassName(Player player) {
        resolve();
        if (handler == null || player == null) return null;
        try {
            Object cap = getCapability.invoke(handler, player);
            Object active = cap == null ? null : getActiveAbility.invoke(cap);
            return active == null ? null : active.getClass().getSimpleName();
        } catch (Throwable ignored) { return null; }
    }

    /** AbilityHandler alanından (örn. BOULDER_ABILITY) bir yeteneği oyuncuya
     * sunucu-taraflı etkinleştir. Sonrasında aktif yetenek varsa true. */
    public static boolean activate(Player player, String abilityField) {
        resolve();
        // Every exit writes lastActivateReason, so the last call can be explained afterwards
        // through lastActivateReason().
        if (handler == null || player == null || player.m_9236_().f_46443_) { lastActivateReason = "kopru yok / istemci"; return false; }
        try {
            Object type = handler.getClass().getField(abilityField).get(handler);
            if (type == null) { lastActivateReason = "alan bos: " + abilityField; return false; }
            Object cap = getCapability.invoke(handler, player);
            if (cap == null) { lastActivateReason = "capability yok"; return false; }
            // YOL A: modun kendi sendAbilityMessage yolu; sonra aktif yetenek var mı bakılır.
            if (sendAbility != null) {
                try {
                    sendAbility.invoke(handler, player, type);
                    Object activeNow = getActiveAbility.invoke(cap);
                    if (activeNow != null) {
                        lastActivateReason = "ok (mod yolu)"; return true;
                    }
                    // abilityGate does further reflection, so it is built only on this failure
                    // path.
                    lastActivateReason = "canUse kapali ya da yetenek kayitli degil: " + abilityField
                            + " | " + abilityGate(player, type) + " | " + activeAbilityClassName(player);
                    return false;
                } catch (Throwable ignored) { /* ham yola düş */ }
            }
            // YOL B (geri düşüş): ham activateAbility, yalnız yetenek oyuncuda kayıtlıysa.
            Object types = getAbilityTypes.invoke(cap, player);
            boolean allowed = false;
            // Types are compared by identity against the object read from the handler field. A
            // result that is not an array leaves allowed false.
            if (types instanceof Object[] arr) for (Object t : arr) if (t == type) { allowed = true; break; }
            if (!allowed) { lastActivateReason = "yetenek oyuncuda kayitli degil: " + abilityField; return false; }
            activateAbility.invoke(cap, player, type);
            Object active = getActiveAbility.invoke(cap);
            boolean ok = active != null;
            lastActivateReason = ok ? "ok (ham yol)" : "ham yol basarisiz";
            return ok;
        } catch (Throwable t) { lastActivateReason = "istisna: " + t; return false; }
    }

    /** En son activate sebebi (teşhis için). */
    @Nullable
    public static String lastActivateReason() { return lastActivateReason; }

    /** Yeteneğin canUse'a etki eden durumunu teşhis için yazıya döker (haritada mı,
     * kullanımda mı, cooldown). Alanlar üst sınıf zincirinde aranır. */
    public static String abilityGate(Player player, Object type) {
        // Does not call resolve(). If the bridge is unresolved, the null handles throw and the
        // exception text is appended instead, so this method always returns a string.
        StringBuilder sb = new StringBuilder();
        try {
            Object cap = getCapability.invoke(handler, player);
            Object ability = cap == null ? null : getAbilityFromType(cap, type);
            sb.append("haritada=").append(ability != null);
            if (ability != null) {
                sb.append(" isUsing=").append(fieldOf(ability, "isUsing"))
                  .append(" cooldown=").append(fieldOf(ability, "cooldownTimer"))
                  .append(" ticksInUse=").append(fieldOf(ability, "ticksInUse"));
            }
            // Efekt ve oyuncu durumu
            sb.append(" ifade=").append(player.m_21023_(geomancy()))
              .append(" seyirci=").append(player.m_5833_())
              .append(" aktif=").append(activeAbilityClassName(player));
        } catch (Throwable t) { sb.append("olculemedi:").append(t); }
        return sb.toString();
    }

    /** Nesnenin ebeveyn sınıf zincirinde alanı bulup değerini döndürür (okuma-teşhis için). */
    @Nullable
    private static Object fieldOf(Object ability, String name) {
        try {
            Field f = null;
            // Walks from the concrete class up to, but not including, Object. The first class that
            // declares the name wins, so a subclass field shadows a parent field.
            for (Class<?> c = ability.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try { f = c.getDeclaredField(name); break; } catch (NoSuchFieldException ignored) {}
            }
            // The marker strings "alanYok" and "?" let diagnostic text tell a missing field or a
            // failure apart from a field whose value is null.
            if (f == null) return "alanYok";
            f.setAccessible(true);
            return f.get(ability);
        } catch (Throwable t) { return "?"; }
    }

    /**
     * Earthrend eldiveninin use(level, player, hand) yöntemini oyuncunun ana eliyle
     * çağırır. Sonuç başarılıysa true.
     */
    public static boolean useGauntlet(Player player) {
        Item gauntlet = earthrendGauntlet();
        if (gauntlet == null || player == null || player.m_9236_().f_46443_) return false;
        try {
            InteractionResultHolder<ItemStack> result =
                    gauntlet.m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
            // A null result counts as failure. Success is decided only by
            // result.m_19089_().m_19077_().
            return result != null && result.m_19089_().m_19077_();
        } catch (Throwable t) {
            // Shares lastActivateReason with activate, so this overwrites any earlier activation
            // reason.
            lastActivateReason = "esya yolu istisna: " + t;
            return false;
        }
    }

    /** capability.getAbilityFromType(AbilityType) ile yeteneği bulur; yöntem yoksa
     * getAbilityMap haritasına bakılır. */
    @Nullable
    private static Object getAbilityFromType(Object cap, Object type) {
        try {
            // Prefers getAbilityFromType, and falls back to getAbilityMap looked up by the same
            // type key. Any failure in both yields null.
            Method m = cap.getClass().getMethod("getAbilityFromType",
                    Class.forName("com.bobmowzie.mowziesmobs.server.ability.AbilityType"));
            return m.invoke(cap, type);
        } catch (Throwable ignored) {
            try {
                Object map = cap.getClass().getMethod("getAbilityMap").invoke(cap);
                return (map instanceof Map<?, ?> mm) ? mm.get(type) : null;
            } catch (Throwable ignored2) { return null; }
        }
    }

    /**
     * Oyuncunun tüm yetenek örneklerini sıfırlar: isUsing→false, cooldownTimer→0,
     * ticksInUse→0 ve aktif slotu boşaltır. Başarı döndürür.
     */
    public static boolean hardResetAbilities(Player player) {
        resolve();
        // getAbilities is required. setActiveAbility is optional, and without it the method still
        // returns true with the active slot untouched.
        if (handler == null || player == null || getAbilities == null) return false;
        try {
            Object cap = getCapability.invoke(handler, player);
            if (cap == null) return false;
            Object abilities = getAbilities.invoke(cap);
            if (abilities instanceof Collection<?> col) {
                for (Object ability : col) {
                    // Each field is set independently. A missing field or a type mismatch skips
                    // only that field.
                    setField(ability, "isUsing", Boolean.FALSE);
                    setField(ability, "cooldownTimer", 0);
                    setField(ability, "ticksInUse", 0);
                }
            }
            if (setActiveAbility != null) {
                // The (Object) cast makes invoke pass one null argument. A bare null would be
                // taken as a null argument array, meaning no arguments.
                setActiveAbility.invoke(cap, (Object) null);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** target ve üst sınıflarındaki adı verilen alanı bul, erişilebilir kıl, set et; yoksa sessizce atla. */
    private static void setField(Object target, String name, Object value) {
        try {
            Field f = null;
            // Same lookup as fieldOf: the subclass is searched first, stopping before Object.
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try { f = c.getDeclaredField(name); break; } catch (NoSuchFieldException ignored) {}
            }
            if (f == null) return;
            f.setAccessible(true);
            f.set(target, value);
        } catch (Throwable ignored) {
            // bir alan kaçmak tüm sıfırlamayı iptal etmesin
        }
    }

    /** EntityCameraShake.cameraShake(Level, Vec3, radius, magnitude, duration, fadeDuration)
     * statik yöntemini çağırır; yöntem yoksa varlığı elle doğurup setter'larla ayarlar.
     * Başarı döndürür. */
    public static boolean cameraShake(Level level, Vec3 pos, float radius, float magnitude,
                                       int duration, int fadeDuration) {
        // Only NoSuchMethodException falls through to the manual path. Any other failure of the
        // static call ends in the outer catch and returns false.
        if (level == null || level.f_46443_ || pos == null) return false;
        try {
            Class<?> cls = Class.forName(CAMERA_SHAKE_CLASS);
            // Statik yöntem varsa direkt çağır
            try {
                Method m = cls.getMethod("cameraShake", Level.class, Vec3.class,
                        float.class, float.class, int.class, int.class);
                m.invoke(null, level, pos, radius, magnitude, duration, fadeDuration);
                return true;
            } catch (NoSuchMethodException noStatic) { /* setter yoluna düş */ }
            EntityType<?> type = typeForClass(CAMERA_SHAKE_CLASS);
            if (type == null) return false;
            Entity entity = null;
            // Declared constructors are searched, so a non-public (EntityType, Level) constructor
            // is accepted.
            for (Constructor<?> c : cls.getDeclaredConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 2 && p[0] == EntityType.class && p[1] == Level.class) {
                    c.setAccessible(true);
                    entity = (Entity) c.newInstance(type, level);
                    break;
                }
            }
            if (entity == null) return false;
            entity.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // The entity is added before the setters run. Returns true even if none of the setters
            // were found.
            level.m_7967_(entity);
            // Setter'larla ayarla; bulunmayanlar sessizce atlanır.
            callSetter(cls, entity, "setRadius", radius);
            callSetter(cls, entity, "setMagnitude", magnitude);
            callSetter(cls, entity, "setDuration", duration);
            callSetter(cls, entity, "setFadeDuration", fadeDuration);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Sınıf zincirinde adı verilen tek parametreli yöntemi bulup çağırır; bulamazsa sessizce geçer. */
    private static void callSetter(Class<?> cls, Object target, String name, Object value) {
        try {
            // Takes the first method with that name and one parameter, of any type, from the
            // subclass upward. If the boxed value does not fit that parameter (for example a Float
            // passed to an int setter), the call fails silently.
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == 1) {
                        m.setAccessible(true);
                        m.invoke(target, value);
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Sınıf adından kayıtlı varlık türünü registry taramasıyla bulur ve önbelleğe alır.
     * Yoksa null. */
    @Nullable
    public static EntityType<?> typeForClass(String className) {
        // Matches on exact class identity, not on subclasses. Hits and misses are cached in
        // concurrent collections, so two threads may scan at once and reach the same answer.
        EntityType<?> cached = TYPE_BY_CLASS.get(className);
        if (cached != null) return cached;
        // Daha önce bulunamadıysa yeniden taramaya değmez.
        if (TYPE_BY_CLASS_MISSES.contains(className)) return null;
        try {
            // If Class.forName throws, the catch skips the miss record, so an unloadable class
            // name is tried again on every call.
            Class<?> cls = Class.forName(className);
            for (EntityType<?> t : ForgeRegistries.ENTITY_TYPES.getValues()) {
                if (EntityClassResolver.classOfAny(t) == cls) {
                    TYPE_BY_CLASS.put(className, t);
                    return t;
                }
            }
            // A name is recorded as a miss only after a full registry scan finds no match, and it
            // stays a miss for the rest of the process.
            TYPE_BY_CLASS_MISSES.add(className);
        } catch (Throwable ignored) {}
        return null;
    }

    /** Yetenek efekt varlığını verilen konumda doğurur; projectile ise oyuncunun
     * bakış yönünde speed ile hız verir. */
    @Nullable
    public static Entity spawnEffectEntity(Player player, String className, Vec3 at,
            boolean projectile, double speed) {
        // player must be non-null.
        if (player.m_9236_().f_46443_) return null;
        try {
            EntityType<?> type = typeForClass(className);
            if (type == null) return null;
            Class<?> cls = EntityClassResolver.classOfAny(type);
            if (cls == null) return null;
            Level lvl = player.m_9236_();
            Entity e = null;
            // Both lookups use exact public signatures. The owner-taking constructor wins when
            // both exist.
            Constructor<?> withOwner = findCtor(cls, EntityType.class, Level.class, LivingEntity.class);
            Constructor<?> plain     = findCtor(cls, EntityType.class, Level.class);
            if (withOwner != null) {
                e = (Entity) withOwner.newInstance(type, lvl, player);
            } else if (plain != null) {
                e = (Entity) plain.newInstance(type, lvl);
            }
            if (e == null) return null;
            e.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            if (projectile) {
                Vec3 dir = player.m_20154_(); // oyuncunun baktığı yön
                // Velocity is the look direction multiplied by speed. For example, a look of (0,
                // 0, 1) with speed 1.5 gives (0, 0, 1.5).
                e.m_20256_(dir.m_82490_(speed));
            }
            lvl.m_7967_(e);
            return e;
        } catch (Throwable ignored) { return null; }
    }

    /** Hedef blok konumu alan yapıcıyla (EntityType, Level, LivingEntity, x, y, z)
     * efekt varlığını doğurur. */
    @Nullable
    public static Entity spawnTargetedEffect(Player player, String className, Vec3 target) {
        if (player.m_9236_().f_46443_) return null;
        try {
            EntityType<?> type = typeForClass(className);
            if (type == null) return null;
            Class<?> cls = EntityClassResolver.classOfAny(type);
            if (cls == null) return null;
            // Requires an exact public (EntityType, Level, LivingEntity, int, int, int)
            // constructor that takes the block coordinates of target.
            Constructor<?> targeted = findCtor(cls, EntityType.class, Level.class,
                    LivingEntity.class, int.class, int.class, int.class);
            if (targeted == null) return null;
            BlockPos pos = BlockPos.m_274446_(target);
            Entity e = (Entity) targeted.newInstance(type, player.m_9236_(), player,
                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            // Hedefin en az bir blok üstüne yerleştir.
            e.m_6034_(target.f_82479_, Math.max(target.f_82480_ + 1.0, e.m_20186_()), target.f_82481_);
            player.m_9236_().m_7967_(e);
            return e;
        } catch (Throwable ignored) { return null; }
    }

    /** Basılı tutulan aktif yeteneği bırakır: önce yeteneğin onRightMouseUp yöntemi,
     * hâlâ aktifse sendInterruptAbilityMessage. Bir yol işlediyse true. */
    public static boolean releaseHeldAbility(Player player, String abilityField) {
        // Returns true if either path ran, even when the ability stays active afterwards.
        resolve();
        if (handler == null || player == null || player.m_9236_().f_46443_) return false;
        boolean did = false;
        try {
            Object cap = getCapability.invoke(handler, player);
            Object active = cap == null ? null : getActiveAbility.invoke(cap);
            if (active != null) {
                // YOL A: yetenekte bırakma yöntemi varsa onu çağır.
                try {
                    // Only a public onRightMouseUp(Player) is found. A failure other than a
                    // missing method still lets path B run.
                    java.lang.reflect.Method m = active.getClass().getMethod("onRightMouseUp", Player.class);
                    m.invoke(active, player);
                    did = true;
                } catch (NoSuchMethodException ignored) {
                    // yöntem bu yetenekte yok — alttaki yola düş
                } catch (Throwable ignored) { /* başka yol yine de denesin */ }
                // YOL B: hâlâ aktifse kes.
                Object stillActive = getActiveAbility.invoke(cap);
                // Path B runs only when abilityField resolves to a non-null type and the interrupt
                // hook exists.
                if (stillActive != null && interruptAbility != null) {
                    try {
                        Object type = handler.getClass().getField(abilityField).get(handler);
                        if (type != null) { interruptAbility.invoke(handler, player, type); did = true; }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return did;
    }

    /** EffectGeomancy.isBlockUseable ile bloğun geomancy için kullanılabilir olup
     * olmadığına bakar. */
    public static boolean isBlockUseable(BlockState state) {
        if (state == null) return false;
        try {
            Class<?> cls = Class.forName("com.bobmowzie.mowziesmobs.server.potion.EffectGeomancy");
            Method m = cls.getMethod("isBlockUseable", BlockState.class);
            Object v = m.invoke(null, state);
            // A non-Boolean result falls through to the fallback below.
            if (v instanceof Boolean b) return b;
        } catch (Throwable ignored) {}
        return !state.m_60795_(); // reflection başarısız — hava değilse kullanılabilir say
    }

    // =========================================================================
    // Sütun (pillar_sculptor) ve platform (boulder_platform) yardımcıları.
    // =========================================================================

    /** mowziesmobs:pillar_sculptor türünü kayıt adından getirir; ilk çağrıda çözülür. */
    @Nullable
    public static EntityType<?> trialPillarType() {
        // Cached like the other lookups, including a null result.
        if (!trialPillarTypeChecked) {
            trialPillarTypeChecked = true;
            try {
                trialPillarType = EntityType.m_20632_("mowziesmobs:pillar_sculptor").orElse(null);
            } catch (Throwable ignored) {
                trialPillarType = null;
            }
        }
        return trialPillarType;
    }

    /** Oyuncu adına spawnTrialPillarFor. */
    @Nullable
    public static Entity spawnTrialPillar(Player caster, BlockPos pos, BlockState block) {
        return spawnTrialPillarFor(caster, pos, block);
    }

    /** Verilen konumun üstüne SMALL kademeli, kaldırma zamanlayıcısı kapalı bir sütun
     * doğurur. Yapıcı (EntityType, Level, LivingEntity, BlockState, BlockPos) imzasıyla
     * aranır; bulunamazsa ya da checkCanSpawn false dönerse null. */
    @Nullable
    public static Entity spawnTrialPillarFor(LivingEntity caster, BlockPos pos, BlockState block) {
        // Order matters here: the tier and position are set, and the remove timer is disabled,
        // before checkCanSpawn, so the check sees the final state. The entity is added to the
        // level only after the check passes.
        if (caster == null || pos == null || caster.m_9236_().f_46443_) return null;
        try {
            EntityType<?> type = trialPillarType();
            if (type == null) return null;
            Class<?> cls = EntityClassResolver.classOf(type, caster.m_9236_());
            if (cls == null) return null;
            // The first matching public constructor wins. Matching is by assignability, and
            // getConstructors returns them in no fixed order.
            Constructor<?> ctor = findLooseCtor(cls, EntityType.class, Level.class, LivingEntity.class,
                    BlockState.class, BlockPos.class);
            if (ctor == null) return null;
            Level level = caster.m_9236_();
            Entity pillar = (Entity) ctor.newInstance(type, level, caster, block, pos);
            setSmallTier(pillar);
            // Bloğun ortasına, bir blok üstüne yerleştir; kaldırma zamanlayıcısını kapat.
            pillar.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5);
            invokeBooleanArg(pillar, "setDoRemoveTimer", false);
            Object canSpawn = invokeNoArg(pillar, "checkCanSpawn");
            // Only an explicit false rejects the spawn. A missing method or a null result lets the
            // pillar spawn.
            if (canSpawn instanceof Boolean b && !b) return null;
            level.m_7967_(pillar);
            return pillar;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Sütunun durumunu teşhis satırı olarak döndürür. */
    public static String debugPillarState(@Nullable Entity pillar) {
        if (pillar == null) return "sutun=yok";
        Object caster = invokeNoArg(pillar, "getCaster");
        Object removeTimer = invokeNoArg(pillar, "doRemoveTimer");
        return "caster=" + (caster == null ? "YOK" : caster.getClass().getSimpleName())
                + " doRemoveTimer=" + removeTimer
                + " yukseklik=" + String.format(Locale.ROOT, "%.2f", pillarHeight(pillar))
                + " rising=" + pillarIsRising(pillar)
                + " kaldirildi=" + pillar.m_213877_();
    }

    /** Sütunun mevcut yüksekliği. 0 = bilinmiyor/okunamıyor. */
    public static float pillarHeight(@Nullable Entity pillar) {
        Object v = invokeNoArg(pillar, "getHeight");
        // Also 0 for a null pillar, or when getHeight returns anything but a Float.
        return v instanceof Float f ? f : 0f;
    }

    /** Sütun şu anda yükseliyor mu. */
    public static boolean pillarIsRising(@Nullable Entity pillar) {
        Object v = invokeNoArg(pillar, "isRising");
        return v instanceof Boolean b && b;
    }

    /** stopRising çağırır; çağrı null olmayan bir sonuç döndürdüyse true. */
    public static boolean pillarStopRising(@Nullable Entity pillar) {
        return invokeNoArg(pillar, "stopRising") != null;
    }

    /** startFalling çağırır; çağrı null olmayan bir sonuç döndürdüyse true. */
    public static boolean pillarStartFalling(@Nullable Entity pillar) {
        return invokeNoArg(pillar, "startFalling") != null;
    }

    /** Sütunun yükselişini durdurup düşürür; startFalling sonuç döndürmezse sütunu
     * doğrudan kaldırır. */
    public static void releaseTrialPillar(@Nullable Entity pillar) {
        if (pillar == null) return;
        try {
            pillarStopRising(pillar);
            // A null result from startFalling, whether from a missing method, an exception or no
            // return value, triggers direct removal through m_146870_().
            if (invokeNoArg(pillar, "startFalling") == null) pillar.m_146870_();
        } catch (Throwable ignored) {}
    }

    /** Sütunu canlı tutar: deathTime PILLAR_REARM_BELOW altındaysa
     * PILLAR_KEEP_ALIVE_TICKS'e geri çeker. Ayarlandıysa true. */
    public static boolean pillarKeepAlive(@Nullable Entity pillar) {
        if (pillar == null) return false;
        try {
            Object current = invokeNoArg(pillar, "getDeathTime");
            if (!(current instanceof Integer now)) return false;
            // Rearms only below 150. For example, 149 becomes 300, while 150 is left as is. A
            // non-Integer value from getDeathTime returns false.
            if (now >= PILLAR_REARM_BELOW) return false;
            return invokeIntArg(pillar, "setDeathTime", PILLAR_KEEP_ALIVE_TICKS);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Platformun descend yöntemini çağırır. Yöntem yoksa platformun zaten kaldırılmış
     * olup olmadığını döndürür. */
    public static boolean platformDescend(@Nullable Entity platform) {
        if (platform == null) return false;
        try {
            java.lang.reflect.Method m = platform.getClass().getMethod("descend");
            m.invoke(platform);
            return true;
        } catch (Throwable ignored) {
            // Any failure, including a missing descend, reports whether the platform is already
            // removed, so true does not prove descend ran.
            return platform.m_213877_();
        }
    }

    /** mowziesmobs:boulder_platform türünü kayıt adından getirir; ilk çağrıda çözülür. */
    @Nullable
    public static EntityType<?> trialPlatformType() {
        if (!trialPlatformChecked) {
            trialPlatformChecked = true;
            try {
                trialPlatformType = EntityType.m_20632_("mowziesmobs:boulder_platform").orElse(null);
            } catch (Throwable ignored) { trialPlatformType = null; }
        }
        return trialPlatformType;
    }

    /** Varsayılan sarmal: 60 platform, adım 1.0, yarıçap 2.2. */
    public static List<Entity> spawnTrialPlatforms(@Nullable LivingEntity caster, @Nullable Vec3 base) {
        // Sixty slots at step 1.0 put the last platform 59 blocks above base.
        return spawnTrialPlatforms(caster, base, 60, 1.0, 2.2);
    }

    /** Tabanın çevresine sarmal bir platform sütunu doğurur. Sayı 1–80 arasına
     * sıkıştırılır; ilk platform ana yol olarak işaretlenir. Doğanları döndürür. */
    public static List<Entity> spawnTrialPlatforms(@Nullable LivingEntity caster, @Nullable Vec3 base,
            int count, double step, double radius) {
        List<Entity> spawned = new ArrayList<>();
        // Always returns a list, never null. It is empty on any precondition failure.
        if (caster == null || base == null || caster.m_9236_().f_46443_) return spawned;
        try {
            EntityType<?> type = trialPlatformType();
            if (type == null) return spawned;
            Class<?> cls = EntityClassResolver.classOf(type, caster.m_9236_());
            if (cls == null) return spawned;
            // Yapıcı (EntityType, Level, LivingEntity, BlockState, BlockPos, kademe enum).
            // Kademe olarak MEDIUM, yoksa ilk sabit kullanılır.
            Constructor<?> ctor = findLooseCtor(cls, EntityType.class, Level.class, LivingEntity.class,
                    BlockState.class, BlockPos.class, null);
            if (ctor == null) return spawned;
            // Index 5 exists because findLooseCtor matched exactly six parameters.
            Class<?> tierCls = ctor.getParameterTypes()[5];
            if (!tierCls.isEnum()) return spawned;
            Object tier = null;
            for (Object c : tierCls.getEnumConstants()) {
                if (tier == null) tier = c;
                if ("MEDIUM".equals(String.valueOf(c))) { tier = c; break; }
            }
            if (tier == null) return spawned;
            Level level = caster.m_9236_();
            // Clamped to 1..80. For example, 0 becomes 1 and 120 becomes 80.
            int n = Math.max(1, Math.min(80, count));
            for (int i = 0; i < n; i++) {
                double[] off = trialSpiralOffset(i, step, radius);
                Entity platform = (Entity) ctor.newInstance(type, level, caster,
                        Blocks.f_50493_.m_49966_(), BlockPos.f_121853_, tier);
                platform.m_6027_(base.f_82479_ + off[0], base.f_82480_ + off[1], base.f_82481_ + off[2]);
                // Only index 0 gets setMainPath.
                if (i == 0) invokeNoArg(platform, "setMainPath");
                level.m_7967_(platform);
                // If a later iteration throws, the platforms already spawned stay in the level and
                // in the returned list.
                spawned.add(platform);
            }
        } catch (Throwable ignored) {}
        return spawned;
    }

    /** Sarmalın i. yuvası: her adımda 45° döner ve step kadar yükselir. */
    public static double[] trialSpiralOffset(int i, double step, double radius) {
        // Eight slots make one full turn. For example, with step 1.0 and radius 2.2, slot 2 is at
        // (≈0, 2.0, 2.2), and slot 8 sits above slot 0, 8 blocks higher.
        double angle = Math.toRadians(i * 45.0);
        return new double[]{ Math.cos(angle) * radius, i * step, Math.sin(angle) * radius };
    }

    /** Platformu verilen noktaya taşır, hızını sıfırlar ve önceki konumları da eşitler
     * ki ara değerleme kayması olmasın. */
    public static void moveTrialPlatform(@Nullable Entity platform, double x, double y, double z) {
        if (platform == null) return;
        try {
            platform.m_6034_(x, y, z);
            platform.m_20334_(0.0, 0.0, 0.0);
            platform.f_19854_ = x; platform.f_19855_ = y; platform.f_19856_ = z;
            platform.f_19790_ = x; platform.f_19791_ = y; platform.f_19792_ = z;
        } catch (Throwable ignored) {}
    }

    /** Aktif yeteneğin teşhis satırı. */
    public static String abilityDebugLine(Player player) {
        Object active = activeAbilityObject(player);
        if (active == null) return "yetenek=yok";
        return "yetenek=" + active.getClass().getSimpleName()
                + " tick=" + fieldOf(active, "ticksInUse")
                + " isUsing=" + fieldOf(active, "isUsing")
                + " yerAltinda=" + fieldOf(active, "underground")
                + " sonKazi=" + fieldOf(active, "justDug");
    }

    /** Oyuncunun 6 blok çevresindeki tünel kazıma varlıklarının sayısı. -1 = sınıf yok ya da hata. */
    public static int tunnelSwapperCount(Player player) {
        // -1 distinguishes a missing class or a failure from a real count of zero.
        if (player == null) return -1;
        try {
            Class<?> cls = Class.forName("com.bobmowzie.mowziesmobs.server.entity.effects.EntityBlockSwapper$EntityBlockSwapperTunneling");
            return player.m_9236_().m_45976_((Class<? extends net.minecraft.world.entity.Entity>) cls, player.m_20191_().m_82400_(6.0)).size();
        } catch (Throwable ignored) { return -1; }
    }

    /**
     * Matches only a public method with a primitive int parameter. Returns true whenever the call
     * did not throw.
     */
    private static boolean invokeIntArg(@Nullable Object target, String name, int value) {
        if (target == null) return false;
        try {
            Method m = target.getClass().getMethod(name, int.class);
            m.invoke(target, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Parametre sayısı eşleşen ilk public yapıcı; null verilen parametreler her türle eşleşir. */
    @Nullable
    private static Constructor<?> findLooseCtor(Class<?> cls, Class<?>... params) {
        // A null entry in params matches any parameter type. A non-null entry requires the
        // constructor's type to be the same class or a supertype of it.
        for (Constructor<?> ctor : cls.getConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            if (types.length != params.length) continue;
            boolean ok = true;
            for (int i = 0; i < types.length; i++) {
                if (params[i] != null && !types[i].isAssignableFrom(params[i])) { ok = false; break; }
            }
            if (ok) return ctor;
        }
        return null;
    }

    /** Varlıkta enum parametreli setTier varsa SMALL sabitiyle çağırır; yoksa sessizce geçer. */
    private static void setSmallTier(Entity pillar) {
        try {
            for (Method m : pillar.getClass().getMethods()) {
                // Uses the first public one-argument setTier with an enum parameter. If that enum
                // has no SMALL constant, other overloads are not tried.
                if (!"setTier".equals(m.getName()) || m.getParameterCount() != 1) continue;
                Class<?> param = m.getParameterTypes()[0];
                if (!param.isEnum()) continue;
                Object constant = null;
                for (Object c : param.getEnumConstants()) {
                    if ("SMALL".equals(String.valueOf(c))) { constant = c; break; }
                }
                if (constant == null) return;
                m.invoke(pillar, constant);
                return;
            }
        } catch (Throwable ignored) {}
    }

    @Nullable
    private static Object invokeNoArg(@Nullable Object target, String name) {
        // null covers a null target, a missing method, a thrown exception, a method with no return
        // value and a null result alike. Callers cannot tell these apart.
        if (target == null) return null;
        try {
            Method m = target.getClass().getMethod(name);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void invokeBooleanArg(@Nullable Object target, String name, boolean value) {
        if (target == null) return;
        try {
            // Only a public method with a primitive boolean parameter is matched. Failures are
            // dropped.
            Method m = target.getClass().getMethod(name, boolean.class);
            m.invoke(target, value);
        } catch (Throwable ignored) {}
    }

    /** Modun ses olayını ad üzerinden getirir (mowziesmobs:<path>); kayıtlı değilse null. */
    @Nullable
    public static SoundEvent sound(String path) {
        try {
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("mowziesmobs", path);
            // Checked with containsKey first, so an unregistered path gives null rather than
            // whatever getValue returns for a missing key.
            if (!ForgeRegistries.SOUND_EVENTS.containsKey(rl)) return null;
            return ForgeRegistries.SOUND_EVENTS.getValue(rl);
        } catch (Throwable ignored) { return null; }
    }

    @Nullable
    private static Constructor<?> findCtor(Class<?> cls, Class<?>... params) {
        // Exact public signature only, with no assignability matching, unlike findLooseCtor.
        try { return cls.getConstructor(params); } catch (Throwable ignored) { return null; }
    }
}
