/*
 * Pulls the rotation angles of leg-named bones toward a captured rest pose after a Mowzie morph's
 * model has run its animation setup. For morphs on a config list, it also pulls the pivot
 * positions of body-named parts the same way. afterSetupAnim drives the whole flow: partsOf and
 * bodyPartsOf find part objects by reflecting on field names and cache them per class and per
 * model instance. capture and capturePos record the current values per entity id, and ease moves
 * each value part of the way back every frame. Per-entity state sits in static maps keyed by the
 * integer from m_19879_, and release or clearAll drop it.
 */
package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.LoggerFactory;

/**
 * Mowzie morph'larinda setupAnim sonrasi bacak kemiklerinin acilarini yakalanan
 * dinlenme pozuna yumusakca ceken tutma katmani. Listede adi gecen morph'larda
 * govde parcalarinin konumu da ayni sekilde tutulur. Kemikler ve acilari/konumlari
 * reflection ile bulunur; bulunamazsa hicbir sey yapilmaz.
 */
public final class MowzieLegRest {

    /**
     * Static-only holder; never instantiated.
     */
    private MowzieLegRest() {}

    /**
     * Case-insensitive substring test on a field name, so names like "rightThigh" or "backLegs"
     * count as legs; resolveBodyParts also uses it to keep leg fields out of the body set.
     */
    private static final Pattern LEG_NAME = Pattern.compile("(?i).*(leg|thigh|knee|shin|ankle|foot|feet|toe|hoof|paw).*");

    /** Sinif basina bulunan bacak kemigi alanlari. */
    private static final Map<Class<?>, List<PartRef>> LEG_PARTS = new ConcurrentHashMap<>();
    /**
     * Classes whose scan found no leg fields, recorded next to the empty list cached in LEG_PARTS.
     */
    private static final Set<Class<?>> NO_LEG_PARTS = ConcurrentHashMap.newKeySet();

    /** Bir model instance'inin bacak kemik listesi (tekil alanlar + array elemanlari). */
    private static final Map<Object, Object[]> MODEL_PARTS = Collections.synchronizedMap(new IdentityHashMap<>());

    /** Entity basina yakalanan dinlenme acilari: her kemik icin rx,ry,rz. */
    private static final Map<Integer, float[]> REST = new ConcurrentHashMap<>();
    /**
     * Entity ids whose leg rest pose is locked; an id missing here gets a fresh capture every
     * frame, so the hold follows the animation instead of fixing it.
     */
    private static final Set<Integer> FROZEN = ConcurrentHashMap.newKeySet();
    /** Bacak pozu ilk yakalandiginda bir kerelik log. */
    private static final AtomicBoolean CAPTURED_LOGGED = new AtomicBoolean(false);

    /** Per-entity yakalanmis tutma kemik sayisi (debug icin). */
    private static final Map<Integer, Integer> HELD = new ConcurrentHashMap<>();

    /**
     * field is the model field, index is the slot in an array field or -1 for a single field, and
     * rx/ry/rz are the float angle fields on the part's type.
     */
    private record PartRef(Field field, int index, Field rx, Field ry, Field rz) {}

    /**
     * Mowzie modelinin {@code setupAnim}'i bitti, modelin bacaklari hesaplandi.
     * Instance modeli yakalayip bacak acilarini yumusakca dinlenme pozuna ceker.
     * Tutma izinli degilse ve blend dusukse tutma birakilir.
     */
    public static void afterSetupAnim(Object model, Entity entity) {
        try {
            // The checks run from cheapest to costliest, and any failing one leaves the model's
            // animated pose untouched.
            if (model == null || !(entity instanceof LivingEntity fake)) return;
            if (!MowzieWalkState.isFakeMorph(fake)) return;
            if (!MowzieAnimationBridge.isMowzieMorph(fake)) return;
            if (!enabled()) return;
            Minecraft mc = Minecraft.m_91087_();
            Player player = mc != null ? mc.f_91074_ : null;
            if (player == null) return;

            boolean allowed = MowzieWalkState.isPoseHoldAllowed(fake, player);
            float strength = MowzieWalkState.poseBlend(fake);
            // Release happens only when the hold is not allowed and the blend has also faded to
            // 0.02 or below, so a disallowed hold at blend 0.5 keeps easing and fades out instead
            // of popping.
            if (!allowed && strength <= 0.02F) {
                release(fake);
                return;
            }

            Object[] parts = partsOf(model);
            if (parts.length == 0) return;
            int id = fake.m_19879_();

            boolean frozen = FROZEN.contains(id);
            float[] rest = REST.get(id);
            // Recapture when there is no rest, when the part count changed (3 floats per bone), or
            // when the pose is not locked; while unlocked, rest equals the values just animated,
            // so the easing below leaves them unchanged.
            if (rest == null || rest.length != parts.length * 3 || !frozen) {
                rest = capture(parts);
                REST.put(id, rest);
                // Tutma izinli ve tam ise poz kilitlenir; degilse sonraki karede yeniden yakalanir.
                boolean nowFrozen = allowed && MowzieWalkState.poseHoldFull(fake);
                if (nowFrozen) FROZEN.add(id); else FROZEN.remove(id);
                // Logged once for the whole process, not per entity.
                if (CAPTURED_LOGGED.compareAndSet(false, true)) {
                    LoggerFactory.getLogger("Morphosof").info(
                            "[Morph] bacak dinlenme pozu yakalandi ({} kemik, {})",
                            parts.length, fake.m_6095_().m_147048_());
                }
            }

            // held counts only bones whose X angle snapped to rest; Y and Z results are ignored.
            int held = 0;
            for (int i = 0; i < parts.length; i++) {
                Object part = parts[i];
                if (part == null) continue;
                // REF_OF is filled by partsOf, so a part without an entry there was never resolved
                // and is skipped.
                PartRef ref = REF_OF.get(part);
                if (ref == null) continue;
                // rest is a flat array of triples: bone i uses rest[3i], rest[3i+1] and
                // rest[3i+2]; for bone 2 that is rest[6], rest[7] and rest[8].
                if (ease(ref.rx, part, rest[i * 3], strength)) held++;
                ease(ref.ry, part, rest[i * 3 + 1], strength);
                ease(ref.rz, part, rest[i * 3 + 2], strength);
            }
            HELD.put(id, held);
            // Govde parcalari yalnizca `compat.mowzieBodyHoldMorphs` listesindeki
            // morph'lar icin ayni blend ile kaymaya karsi sabitlenir.
            if (bodyHoldWanted(fake)) {
                // rest.length / 3 is the leg bone count and is used only in the log line.
                holdBody(model, fake, rest.length / 3, strength);
            } else {
                // Body state is dropped as soon as the morph is off the list, so a later
                // re-listing starts from a fresh capture.
                BODY_REST.remove(id);
                BODY_HELD.remove(id);
            }
        } catch (Throwable ignored) {
            // tutma katmani opsiyonel — hata animasyonu/render'i asla kirmasin
        }
    }

    /**
     * Same capture, lock and ease cycle as the leg hold, applied to pivot positions with separate
     * maps; BODY_HELD stores the number of parts found, not how many snapped.
     */
    private static void holdBody(Object model, LivingEntity fake, int legCount, float strength) {
        Object[] parts = bodyPartsOf(model);
        if (parts.length == 0) {
            // Govde konum alanlari bulunamadi — bir kerelik uyari yeter.
            if (BODY_EMPTY_LOGGED.compareAndSet(false, true)) {
                LoggerFactory.getLogger("Morphosof").warn(
                        "[Morph] govde kayma tutmasi ACILAMADI (govde parcasi bulunamadi, {}): "
                                + "`compat.mowzieBodyHoldMorphs` listesindeki morph'lar icin "
                                + "govde tutmasi devrede olmayacak.", fake.m_6095_().m_147048_());
            }
            return;
        }
        int id = fake.m_19879_();
        BODY_HELD.put(id, parts.length);
        boolean frozen = BODY_FROZEN.contains(id);
        float[] rest = BODY_REST.get(id);
        if (rest == null || rest.length != parts.length * 3 || !frozen) {
            rest = capturePos(parts);
            BODY_REST.put(id, rest);
            // The lock decision is queried again here, so body and leg locks can differ if that
            // state changes between the two calls.
            boolean nowFrozen = MowzieWalkState.isPoseHoldAllowed(fake,
                    Minecraft.m_91087_().f_91074_) && MowzieWalkState.poseHoldFull(fake);
            if (nowFrozen) BODY_FROZEN.add(id); else BODY_FROZEN.remove(id);
            if (BODY_LOGGED.compareAndSet(false, true)) {
                LoggerFactory.getLogger("Morphosof").info(
                        "[Morph] govde kayma tutmasi basladi ({} parca, {} bacak kemigi ile birlikte, {})",
                        parts.length, legCount, fake.m_6095_().m_147048_());
            }
        }
        for (int i = 0; i < parts.length; i++) {
            Object part = parts[i];
            if (part == null) continue;
            PosRef ref = POS_OF.get(part);
            if (ref == null) continue;
            ease(ref.px, part, rest[i * 3], strength);
            ease(ref.py, part, rest[i * 3 + 1], strength);
            ease(ref.pz, part, rest[i * 3 + 2], strength);
        }
    }

    /**
     * Giyilen morph `compat.mowzieBodyHoldMorphs` listesinde mi.
     */
    private static boolean bodyHoldWanted(LivingEntity fake) {
        try {
            String id = fake.m_6095_().m_147048_();
            // Each config line is trimmed and compared without case against the string from
            // m_6095_().m_147048_(); null lines are skipped, and any exception means "not wanted".
            for (String line : Config.MOWZIE_BODY_HOLD_MORPHS.get()) {
                if (line != null && line.trim().equalsIgnoreCase(id)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static final AtomicBoolean BODY_LOGGED = new AtomicBoolean(false);

    private static float[] capturePos(Object[] parts) {
        // A null part or one without a PosRef leaves its triple at 0, which keeps the indices
        // aligned with parts.
        float[] out = new float[parts.length * 3];
        for (int i = 0; i < parts.length; i++) {
            Object part = parts[i];
            if (part == null) continue;
            PosRef ref = POS_OF.get(part);
            if (ref == null) continue;
            try {
                out[i * 3]     = ref.px.getFloat(part);
                out[i * 3 + 1] = ref.py.getFloat(part);
                out[i * 3 + 2] = ref.pz.getFloat(part);
            } catch (Throwable ignored) {}
        }
        return out;
    }

    // --- govde konum alanlari (tutma kapsami icin) ---
    private record PosRef(Field field, int index, Field px, Field py, Field pz) {}

    private static final Map<Class<?>, List<PosRef>> BODY_PARTS = new ConcurrentHashMap<>();
    private static final Set<Class<?>> NO_BODY_PARTS = ConcurrentHashMap.newKeySet();
    private static final Map<Object, Object[]> BODY_MODEL_PARTS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Maps each body part object, by identity, to the PosRef that reads its pivot fields; filled
     * by bodyPartsOf.
     */
    private static final Map<Object, PosRef> POS_OF = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Integer, float[]> BODY_REST = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> BODY_HELD = new ConcurrentHashMap<>();
    // Govde kilidi bacak kilidinden (FROZEN) ayri tutulur.
    private static final Set<Integer> BODY_FROZEN = ConcurrentHashMap.newKeySet();
    /**
     * Makes the warning for a model with no body parts appear only once per process.
     */
    private static final AtomicBoolean BODY_EMPTY_LOGGED = new AtomicBoolean(false);

    private static Object[] bodyPartsOf(Object model) {
        try {
            // Looked up by identity, so each model instance resolves its part objects once and
            // later frames reuse that array.
            Object[] cached = BODY_MODEL_PARTS.get(model);
            if (cached != null) return cached;
            List<PosRef> refs = BODY_PARTS.get(model.getClass());
            if (refs == null && !NO_BODY_PARTS.contains(model.getClass())) {
                refs = resolveBodyParts(model.getClass());
                BODY_PARTS.put(model.getClass(), refs);
                if (refs.isEmpty()) NO_BODY_PARTS.add(model.getClass());
            }
            if (refs == null || refs.isEmpty()) {
                BODY_MODEL_PARTS.put(model, EMPTY);
                return EMPTY;
            }
            Object[] out = new Object[refs.size()];
            for (int i = 0; i < refs.size(); i++) {
                PosRef ref = refs.get(i);
                Object value = null;
                try {
                    value = ref.field.get(model);
                    // For an array field, an index past its end yields a null slot rather than
                    // shrinking the array, so positions stay in step with the refs.
                    if (ref.index >= 0 && value instanceof Object[] arr) {
                        value = ref.index < arr.length ? arr[ref.index] : null;
                    }
                } catch (Throwable ignored) {}
                out[i] = value;
                // Registering each part in POS_OF is what lets capturePos and holdBody find its
                // fields later.
                if (value != null) POS_OF.put(value, ref);
            }
            BODY_MODEL_PARTS.put(model, out);
            return out;
        } catch (Throwable ignored) {
            return EMPTY;
        }
    }

    /**
     * Walks the class and its superclasses up to Object, taking instance fields whose name matches
     * BODY_NAME but not LEG_NAME and whose type, or component type for arrays, has three float
     * pivot fields.
     */
    private static List<PosRef> resolveBodyParts(Class<?> modelClass) {
        List<PosRef> out = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (!BODY_NAME.matcher(f.getName()).matches()) continue;
                // Leg names take priority: a field like "bodyLeg" matches both patterns and goes
                // to the leg set only.
                if (LEG_NAME.matcher(f.getName()).matches()) continue;
                Class<?> type = f.getType();
                if (type.isArray()) type = type.getComponentType();
                if (type == null) continue;
                Field px = angleField(type, "rotationPointX", "offsetX");
                Field py = angleField(type, "rotationPointY", "offsetY");
                Field pz = angleField(type, "rotationPointZ", "offsetZ");
                if (px == null || py == null || pz == null) continue;
                f.setAccessible(true);
                if (f.getType().isArray()) {
                    // Array fields always expand into 12 refs, for indices 0 to 11; slots beyond
                    // the real array length later resolve to null.
                    for (int i = 0; i < 12; i++) out.add(new PosRef(f, i, px, py, pz));
                } else {
                    out.add(new PosRef(f, -1, px, py, pz));
                }
            }
        }
        return out;
    }
    private static final Pattern BODY_NAME = Pattern.compile(
            "(?i).*(root|waist|chest|torso|body|hip|pelvis|controller|spine|shoulder).*");

    /** Bos parca listesi ve parca nesnesinden bacak kemigi referansina esleme. */
    private static final Object[] EMPTY = new Object[0];
    private static final Map<Object, PartRef> REF_OF = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * At full blend, a value within 0.002 of rest is set exactly to rest.
     */
    private static final float SNAP_EPSILON = 0.002F; // bu kadar yakinsa tam sabitle
    /**
     * Per-frame step fraction; at strength 1 a value at 1.0 with rest 0 moves to 0.65, then
     * 0.4225.
     */
    private static final float EASE = 0.35F; // temel yaklasma orani (strength ile carpilir)

    /**
     * Bir aci/konum alanini dinlenme degerine yumusakca cek (blend ile
     * orantili). Donus: deger dinlenmeye ulasti mi (snap).
     */
    private static boolean ease(Field rot, Object part, float rest, float strength) {
        // rate is EASE times strength; below about strength 0.029 the rate is 0.01 or less and the
        // field is left as is, e.g. strength 0.02 gives rate 0.007.
        try {
            float cur = rot.getFloat(part);
            float rate = EASE * strength;
            if (rate <= 0.01F) return false;          // blend yokken dokunma - son poz aynen kalsin
            boolean full = strength >= 0.999F;        // blend tam: dinlenmeye yakinsa snap
            // Snapping happens only at a blend of 0.999 or more; partial blends always move
            // proportionally and never lock onto rest exactly.
            float next = full && Math.abs(cur - rest) < SNAP_EPSILON
                    ? rest
                    : cur + (rest - cur) * rate;
            rot.setFloat(part, next);
            // Reports true only at full blend once the new value sits within SNAP_EPSILON of rest;
            // this is what afterSetupAnim counts as held.
            return full && Math.abs(next - rest) < SNAP_EPSILON;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static float[] capture(Object[] parts) {
        // Same layout as capturePos, with rotation angles in place of positions; unresolved parts
        // leave zeros.
        float[] out = new float[parts.length * 3];
        for (int i = 0; i < parts.length; i++) {
            Object part = parts[i];
            if (part == null) continue;
            PartRef ref = REF_OF.get(part);
            if (ref == null) continue;
            try {
                out[i * 3]     = ref.rx.getFloat(part);
                out[i * 3 + 1] = ref.ry.getFloat(part);
                out[i * 3 + 2] = ref.rz.getFloat(part);
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /** Mowzie modelinde bacak kemigi alanlari: dizi alanlari ilk 12 elemana acilir. */
    private static List<PartRef> resolveLegParts(Class<?> modelClass) {
        // Field selection mirrors resolveBodyParts but needs angle fields named rotateAngleX/Y/Z
        // or xRot/yRot/zRot on the part type.
        List<PartRef> out = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (!LEG_NAME.matcher(f.getName()).matches()) continue;
                Class<?> type = f.getType();
                if (type.isArray()) type = type.getComponentType();
                if (type == null) continue;
                Field rx = angleField(type, "rotateAngleX", "xRot");
                Field ry = angleField(type, "rotateAngleY", "yRot");
                Field rz = angleField(type, "rotateAngleZ", "zRot");
                if (rx == null || ry == null || rz == null) continue;
                f.setAccessible(true);
                if (f.getType().isArray()) {
                    for (int i = 0; i < 12; i++) out.add(new PartRef(f, i, rx, ry, rz));
                } else {
                    out.add(new PartRef(f, -1, rx, ry, rz));
                }
            }
        }
        return out;
    }

    /**
     * Tries each name in the given order and, for each name, walks the type's superclasses; a
     * field of that name that is not a float is skipped, and null comes back if no float field
     * matches.
     */
    private static Field angleField(Class<?> type, String... names) {
        for (String name : names) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    if (f.getType() != float.class) continue;
                    f.setAccessible(true);
                    return f;
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        return null;
    }

    /** Bu entity icin tutma durumunu birak. */
    public static void release(LivingEntity fake) {
        // Clears all six per-id maps; the class and instance part caches stay, since they do not
        // depend on the entity.
        if (fake == null) return;
        REST.remove(fake.m_19879_());
        HELD.remove(fake.m_19879_());
        BODY_REST.remove(fake.m_19879_());
        BODY_HELD.remove(fake.m_19879_());
        FROZEN.remove(fake.m_19879_());
        BODY_FROZEN.remove(fake.m_19879_());
    }

    /** Tum tutma durumunu temizle. */
    public static void clearAll() {
        // Same per-id maps as release, for every entity; the reflection caches are kept.
        REST.clear(); HELD.clear(); BODY_REST.clear(); BODY_HELD.clear(); FROZEN.clear(); BODY_FROZEN.clear();
    }

    private static boolean enabled() {
        try {
            return Config.MOWZIE_LEG_REST_HOLD.get();
        } catch (Throwable ignored) {
            // If the config value can't be read, the hold counts as on.
            return true;
        }
    }

    /**
     * Verilen modelin bacak kemik nesneleri (dizi alanlari acilmis). Model
     * basina ve sinif basina cache'lenir.
     */
    private static Object[] partsOf(Object model) {
        try {
            Object[] cached = MODEL_PARTS.get(model);
            // Instance cache first, then the per-class list of field refs, so reflection over
            // field names runs at most once per class.
            if (cached != null) return cached;
            List<PartRef> refs = LEG_PARTS.get(model.getClass());
            if (refs == null && !NO_LEG_PARTS.contains(model.getClass())) {
                refs = resolveLegParts(model.getClass());
                LEG_PARTS.put(model.getClass(), refs);
                if (refs.isEmpty()) NO_LEG_PARTS.add(model.getClass());
            }
            if (refs == null || refs.isEmpty()) {
                MODEL_PARTS.put(model, EMPTY);
                return EMPTY;
            }
            Object[] out = new Object[refs.size()];
            for (int i = 0; i < refs.size(); i++) {
                PartRef ref = refs.get(i);
                Object value;
                try {
                    value = ref.field.get(model);
                    if (ref.index >= 0 && value instanceof Object[] arr) {
                        value = ref.index < arr.length ? arr[ref.index] : null;
                    }
                } catch (Throwable t) {
                    value = null;
                }
                out[i] = value;
                // REF_OF links each part object to the ref whose angle fields capture and ease
                // use.
                if (value != null) REF_OF.put(value, ref);
            }
            MODEL_PARTS.put(model, out);
            return out;
        } catch (Throwable ignored) {
            return EMPTY;
        }
    }

    /** Debug icin: su anki tutmanin durumu (kapali/yok/N). */
    public static String debug(LivingEntity fake) {
        // Returns "yok" when no frame has recorded a held count for this id; the body part count
        // is appended only while a body hold has run.
        if (fake == null) return "--";
        if (!enabled()) return "kapali";
        Integer held = HELD.get(fake.m_19879_());
        Integer body = BODY_HELD.get(fake.m_19879_());
        if (held == null) return "yok";
        return held + " kemik" + (body != null ? " + govde(" + body + " parca)" : " govde=yok");
    }
}
