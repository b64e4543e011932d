/*
 * Pure decision logic that turns a creature's movement flags into animation dispatcher method
 * names and picks controllers and clips, with no game or animation library types involved.
 * stateFor classifies the flags into a STATE_ code. That code then feeds dispatcherMethod,
 * airStanceMethod, stopMethods, controllerKeywords and clipKeywords. A parallel layered scheme
 * uses transportFor, stanceFor and motionFor, whose codes map to stance, motion and stop method
 * names. Clip resolution maps a method to a clip suffix, tries poseFallbacks in order, and matches
 * that suffix against the last dot-separated segment of each clip name. Controller and clip
 * picking scores each name by keyword position plus an optional species bonus, and keeps the first
 * strictly highest positive score.
 */
package morph;

import java.util.List;
import java.util.Locale;

/**
 * Saf (Minecraft/AzureLib bagimsiz) AzureLib morf karar politikasi.
 * Durum dongusu, controller secimi ve klip eslestirmesi bu sinifta saf mantik
 * olarak tutulur.
 */
public final class AzureLibMorphPolicy {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private AzureLibMorphPolicy() {}

    // ---- Mod ve dispatcher sabitleri ----

    public static final String MODID = "azurelib";
    public static final String DRAGONS_MODID = "bookofdragons";
    public static final String DRAGON_PACKAGE = "net.magister.bookofdragons";
    public static final String DISPATCHER_GETTER = "getDispatcher";

    // ---- Durum dongusu ----

    public static final int STATE_IDLE = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_RUN = 2;
    public static final int STATE_FLY = 3;
    public static final int STATE_HOVER = 4;
    public static final int STATE_SWIM = 5;
    public static final int STATE_PADDLE = 6;
    public static final int STATE_DIVE = 7;
    public static final int STATE_GLIDE = 8;
    public static final int STATE_BOOST = 9;
    public static final int STATE_FLYUP = 10;
    public static final int STATE_SIT = 11;
    public static final int STATE_SLEEP = 12;
    public static final int STATE_FLAP = 13;
    /**
     * One past the highest state code, so valid codes run from 0 to 13; any other value falls into
     * the default branches of the switches below.
     */
    public static final int STATE_COUNT = 14;

    /**
     * Readable label used by describePlan. It differs from dispatcherMethod for swim and paddle:
     * STATE_SWIM gives "swim" here but "swimIdle" there. Unknown codes give "?" rather than null,
     * so the summary string stays readable.
     */
    public static String stateName(int state) {
        switch (state) {
            case STATE_IDLE: return "idle";
            case STATE_WALK: return "walk";
            case STATE_RUN: return "run";
            case STATE_FLY: return "fly";
            case STATE_HOVER: return "hover";
            case STATE_SWIM: return "swim";
            case STATE_PADDLE: return "paddle";
            case STATE_DIVE: return "dive";
            case STATE_GLIDE: return "glide";
            case STATE_BOOST: return "boost";
            case STATE_FLYUP: return "flyUp";
            case STATE_SIT: return "sit";
            case STATE_SLEEP: return "sleep";
            case STATE_FLAP: return "flapPowered";
            default: return "?";
        }
    }

    /** Durumun karsilik geldigi dispatcher yontemi. */
    public static String dispatcherMethod(int state) {
        // Any code outside 0..13 yields null, so the result must be null-checked before it is used
        // as a method name.
        switch (state) {
            case STATE_IDLE: return "idle";
            case STATE_WALK: return "walk";
            case STATE_RUN: return "run";
            case STATE_FLY: return "fly";
            case STATE_HOVER: return "hover";
            case STATE_SWIM: return "swimIdle";
            case STATE_PADDLE: return "paddling";
            case STATE_DIVE: return "dive";
            case STATE_GLIDE: return "glide";
            case STATE_BOOST: return "boost";
            case STATE_FLYUP: return "flyUp";
            case STATE_SIT: return "sit";
            case STATE_SLEEP: return "sleep";
            case STATE_FLAP: return "flapPowered";
            default: return null;
        }
    }

    /** Su, hava ve yer durumuna gore durum; havadaki manevrayi DragonMorphPolicy secer. */
    public static int stateFor(boolean onGround, boolean inWater, boolean moving, boolean sprinting,
                               double vertical, double horizontal, int idleTicks) {
        // Water is checked before ground and air. An entity in water that also reports onGround
        // still gets SWIM or PADDLE, and the velocities are not consulted.
        if (inWater) {
            return moving ? STATE_PADDLE : STATE_SWIM;
        }
        if (!onGround) {
            // Airborne cases delegate to DragonMorphPolicy.bookAirMotionMethod with the last
            // argument fixed to false, then map each recognised returned name onto a state code.
            String air = DragonMorphPolicy.bookAirMotionMethod(vertical, horizontal, sprinting, false);
            if (air != null) {
                switch (air) {
                    case "dive": return STATE_DIVE;
                    case "flyUp": return STATE_FLYUP;
                    case "glide": return STATE_GLIDE;
                    case "boost": return STATE_BOOST;
                    case "hover": return STATE_HOVER;
                    case "flapPowered": return STATE_FLAP;
                    // Any other non-null name counts as plain flight.
                    default: return STATE_FLY;
                }
            }
            // A null result from the air policy falls back to the moving flag alone.
            return moving ? STATE_FLY : STATE_HOVER;
        }
        // Sprinting only matters while moving: a stationary sprinting entity on the ground is
        // IDLE.
        if (!moving) return STATE_IDLE;
        return sprinting ? STATE_RUN : STATE_WALK;
    }

    public static String airStanceMethod(int state) {
        // The single-argument form assumes the entity is not hovering, so FLY, FLYUP and FLAP all
        // yield "fly".
        return airStanceMethod(state, false);
    }

    /** Hava durumunun stance yontemi; hava durumu degilse null. */
    public static String airStanceMethod(int state, boolean hovering) {
        // FLY, FLYUP and FLAP share one stance that switches to "hover" when the hovering flag is
        // set. Ground and water states give null.
        switch (state) {
            case STATE_FLY:
            case STATE_FLYUP:
            case STATE_FLAP:
                return hovering ? "hover" : "fly";
            case STATE_HOVER: return "hover";
            case STATE_DIVE: return "dive";
            case STATE_GLIDE: return "glide";
            case STATE_BOOST: return "boost";
            default: return null;
        }
    }

    /** Yatay ve dikey hiz neredeyse sifirsa havada asili kalma. */
    public static boolean airStanceHovering(double horizontalSqr, double vertical) {
        // horizontalSqr is a squared speed, so 0.01 corresponds to a speed of 0.1, while vertical
        // is compared by absolute value. For example, 0.005 and -0.03 give true, but a vertical of
        // 0.06 gives false.
        return horizontalSqr < 0.01 && Math.abs(vertical) < 0.05;
    }

    /** Hava durumunun hareket yontemi; yoksa null. */
    public static String airMotionMethod(int state) {
        // FLY maps to "flapPowered" here rather than "fly". HOVER, DIVE, GLIDE, BOOST and every
        // non-air state have no motion method and give null.
        switch (state) {
            case STATE_FLY: return "flapPowered";
            case STATE_FLYUP: return "flyUp";
            case STATE_FLAP: return "flapPowered";
            default: return null;
        }
    }

    /** Durumun ait olmadigi sahnelerin durdurma yontemleri. */
    public static String[] stopMethods(int state) {
        // Each array names the two scene stops other than the state's own scene. The default
        // covers SWIM, PADDLE and any unknown code, so an out-of-range state stops ground and air.
        // A fresh array is built on every call.
        switch (state) {
            case STATE_IDLE:
            case STATE_WALK:
            case STATE_RUN:
            case STATE_SIT:
            case STATE_SLEEP:
                return new String[]{"stopAir", "stopAquatic"};
            case STATE_FLY:
            case STATE_HOVER:
            case STATE_DIVE:
            case STATE_GLIDE:
            case STATE_BOOST:
            case STATE_FLYUP:
            case STATE_FLAP:
                return new String[]{"stopGround", "stopAquatic"};
            default:
                return new String[]{"stopGround", "stopAir"};
        }
    }

    public static final int TRANSPORT_GROUNDED = 0;
    public static final int TRANSPORT_AIRBORNE = 1;
    public static final int TRANSPORT_AQUATIC = 2;

    /** Sudaysa aquatic, yerdeyse grounded, aksi halde airborne. */
    public static int transportFor(boolean riddenOnGround, boolean inFluid) {
        // Fluid is checked first, so a ridden mount that is also on the ground but in fluid counts
        // as aquatic.
        if (inFluid) return TRANSPORT_AQUATIC;
        return riddenOnGround ? TRANSPORT_GROUNDED : TRANSPORT_AIRBORNE;
    }

    // ---- Stance / hareket katmanlari ----

    public static final int STANCE_IDLE = 0;
    public static final int STANCE_SIT = 1;
    public static final int STANCE_SLEEP = 2;
    public static final int STANCE_TAKEOFF = 3;
    public static final int STANCE_INCAPACITATED = 4;

    /**
     * Stance (poz) katmani: oturma/uyku, dusuk can, yukselme sirasiyla; hicbiri yoksa idle.
     */
    public static int stanceFor(boolean sitting, boolean sleeping, boolean lowHealth,
                               boolean goingUp) {
        // Priority is sit or sleep, then low health, then take-off. sleeping is only read while
        // sitting, so sleeping without sitting falls through to the later checks.
        if (sitting) return sleeping ? STANCE_SLEEP : STANCE_SIT;
        if (lowHealth) return STANCE_INCAPACITATED;
        if (goingUp) return STANCE_TAKEOFF;
        return STANCE_IDLE;
    }

    public static final int MOTION_NONE = 0;
    public static final int MOTION_WALKING = 1;
    public static final int MOTION_RUNNING = 2;

    /** Yatay hiz karesi, kosu ve surucu girdisine gore hareket katmani. */
    public static int motionFor(double horizontalSpeedSqr, boolean sprinting,
                                boolean riddenByDriver) {
        // A speed below the threshold means no motion only when no driver is riding; a ridden
        // mount at squared speed 0.01 still gets WALKING. Otherwise 0.3 exceeds 0.25 and gives
        // RUNNING, while 0.1 without sprinting gives WALKING.
        if (horizontalSpeedSqr < MOTION_NONE_SQR && !riddenByDriver) return MOTION_NONE;
        if (sprinting || horizontalSpeedSqr > MOTION_RUN_SQR) return MOTION_RUNNING;
        return MOTION_WALKING;
    }

    public static final double MOTION_NONE_SQR = 0.02;
    /**
     * Stored squared (0.25, a speed of 0.5) so it compares directly with squared speeds without a
     * square root.
     */
    public static final double MOTION_RUN_SQR = 0.5 * 0.5;

    /** Stance -> dispatcher yontemi. */
    public static String stanceMethod(int stance) {
        // IDLE and any unknown stance code both map to "idle".
        switch (stance) {
            case STANCE_SIT: return "sit";
            case STANCE_SLEEP: return "sleep";
            case STANCE_TAKEOFF: return "takeoffCharge";
            case STANCE_INCAPACITATED: return "incapacitated";
            case STANCE_IDLE:
            default: return "idle";
        }
    }

    public static String stanceMotionStop(int stance) {
        // Stances that hold the body still return the ground-motion stop. TAKEOFF and IDLE give
        // null, leaving the motion layer running.
        return stance == STANCE_SIT || stance == STANCE_SLEEP
                || stance == STANCE_INCAPACITATED ? "stopGroundMotion" : null;
    }
    /** Hareket katmaninin dispatcher yontemi; hareket yoksa null. */
    public static String motionMethod(int motion) {
        // MOTION_NONE and unknown codes give null, meaning there is no motion method to call.
        switch (motion) {
            case MOTION_WALKING: return "walk";
            case MOTION_RUNNING: return "run";
            case MOTION_NONE:
            default: return null;
        }
    }

    /** Transport sahnesine gore hareket durdurma yontemi. */
    public static String motionStopMethod(int transport) {
        // Unknown transport codes are treated as grounded.
        switch (transport) {
            case TRANSPORT_AIRBORNE: return "stopAirMotion";
            case TRANSPORT_AQUATIC: return "stopAquaMotion";
            case TRANSPORT_GROUNDED:
            default: return "stopGroundMotion";
        }
    }

    /** Aktif transport disindaki sahnelerin durdurma yontemleri. */
    public static String[] transportStopMethods(int transport) {
        // Mirrors stopMethods, but keyed by transport instead of state; unknown codes behave as
        // grounded.
        switch (transport) {
            case TRANSPORT_AIRBORNE:
                return new String[]{"stopGround", "stopAquatic"};
            case TRANSPORT_AQUATIC:
                return new String[]{"stopGround", "stopAir"};
            case TRANSPORT_GROUNDED:
            default:
                return new String[]{"stopAir", "stopAquatic"};
        }
    }

    /** Airborne icin stopGround, digerleri icin stopAir. */
    public static String transportLeaveStop(int transport) {
        // Aquatic and grounded both return "stopAir", so the ground scene is stopped only for an
        // airborne transport.
        return transport == TRANSPORT_AIRBORNE ? "stopGround" : "stopAir";
    }

    /** Havadayken durdurulacak kara/su/mood katmanlari. */
    public static final String[] AIRBORNE_HYGIENE_STOPS = {
            "stopGroundStance", "stopGroundMotion", "stopMood",
            "stopAquaStance", "stopAquaMotion"
    };
    // ---- Istek (saldiri / yetenek) ----

    public static final String ATTACK_METHOD = "bite";
    public static final String ABILITY_METHOD = "roar";
    /**
     * The same name appears in AIRBORNE_HYGIENE_STOPS and in the zero-argument list of
     * isKnownDispatcherMethod.
     */
    public static final String MOOD_STOP_METHOD = "stopMood";

    public static final String BLINK_METHOD = "blink";
    /** Goz kirpma ritminin alt suresi (tick). */
    public static final int BLINK_MIN_TICKS = 40;
    /** Goz kirpma ritminin ust suresi (tick). */
    public static final int BLINK_MAX_TICKS = 120;

    /** Yetenek animasyonu icin dispatcher yontemi. */
    public static final String ABILITY_ANIM_METHOD = "ability";

    // ---- Klip cozumleme ----

    /** Klip yeniden deneme araligi (tick). */
    public static final int CLIP_RETRY_TICKS = 100;

    /**
     * Yontemin yedek listesinde klibi mevcut olan ilk adayi dondurur; hicbiri yoksa null.
     */
    public static String resolvePose(List<String> clips, String dispatcherMethod) {
        // A null method resolves to null without consulting the clips.
        if (dispatcherMethod == null) {
            return null;
        }
        // Candidates are tried in poseFallbacks order. Because clipExists returns true for a null
        // or empty list, the first candidate wins when no clips are known. Example: "sleep" with
        // clips ["d.sit1", "d.idle"] has no "sleep" clip, so "sit" (suffix "sit1") matches and
        // "sit" is returned.
        for (String candidate : poseFallbacks(dispatcherMethod)) {
            String suffix = clipSuffix(candidate);
            if (suffix == null) {
                return candidate; // klibi olmayan yontem
            }
            if (clipExists(clips, suffix)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Dispatcher yontemini klip adi sonekine esler; bilinmiyorsa null. "flapPowered" ve "projFire"
     * baska yontemlerle ayni sonekleri paylasir.
     */
    public static String clipSuffix(String dispatcherMethod) {
        if (dispatcherMethod == null) {
            return null;
        }
        // The match is case-sensitive. Several methods share a suffix: fly and flapPowered give
        // "fly", idle and swimIdle give "idle", breathLoop and projFire give "breath", so
        // clipExists cannot tell them apart. Stop methods and other unlisted names give null,
        // which resolvePose treats as needing no clip.
        switch (dispatcherMethod) {
            case "idle": return "idle";
            case "sit": return "sit1";
            case "sleep": return "sleep";
            case "takeoffCharge": return "takeoff";
            case "incapacitated": return "incapacitated";
            case "walk": return "walk";
            case "run": return "run";
            case "fly": return "fly";
            case "flapPowered": return "fly";
            case "hover": return "hover";
            case "blink": return "blink";
            case "glide": return "glide";
            case "dive": return "dive";
            case "diveBreak": return "divebreak";
            case "brake": return "airbrake";
            case "boost": return "boost";
            case "flyUp": return "flyup";
            case "swimIdle": return "idle";
            case "paddling": return "swim";
            case "prowl": return "prowl";
            case "cautious": return "cautious";
            case "roar": return "roar";
            case "bite": return "bite";
            case "burrow": return "burrow";
            case "emerge": return "emerge";
            case "breathWindup": return "windup";
            case "breathLoop": return "breath";
            case "charge1": return "charge1";
            case "charge2": return "charge2";
            case "projFire": return "breath";
            case "ability": return "special";
            default: return null;
        }
    }

    /**
     * Yontemin kendisi ve sirayla denenecek yedek yontemleri.
     */
    public static String[] poseFallbacks(String dispatcherMethod) {
        if (dispatcherMethod == null) {
            // A null method gives an empty array; any unlisted method gives a one-element array
            // containing itself.
            return new String[0];
        }
        switch (dispatcherMethod) {
            case "charge1":
            case "charge2":
                // charge1 and charge2 keep their own name first, then share the
                // projectile-to-breath chain. Every attack-style chain here ends with "bite".
                return new String[]{dispatcherMethod, "projFire", "breathLoop", "bite"};
            case "projFire":
                return new String[]{"projFire", "breathLoop", "bite"};
            case "breathWindup":
                return new String[]{"breathWindup", "projFire", "bite"};
            case "breathLoop":
                return new String[]{"breathLoop", "projFire", "bite"};
            case "ability":
                return new String[]{"ability", "projFire", "bite"};
            case "takeoffCharge":
                return new String[]{"takeoffCharge", "fly", "idle"};
            case "sit":
                return new String[]{"sit", "idle"};
            case "sleep":
                return new String[]{"sleep", "sit", "idle"};
            case "burrow":
                return new String[]{"burrow", "sit", "idle"};
            default:
                return new String[]{dispatcherMethod};
        }
    }

    /** Klip adinin son noktadan sonraki kismi; bossa null. */
    public static String clipSuffixOf(String clipName) {
        if (clipName == null) {
            return null;
        }
        // Only the text after the last dot is kept, and a name without a dot is used whole. For
        // example, "anim.d.fly" gives "fly", while "anim." leaves an empty string and so returns
        // null.
        int dot = clipName.lastIndexOf('.');
        String suffix = dot >= 0 ? clipName.substring(dot + 1) : clipName;
        return suffix.isEmpty() ? null : suffix;
    }

    /** Transport'a gore yedek stance yontemi. */
    public static String fallbackStanceMethod(int transport) {
        // Any transport other than airborne or aquatic, including unknown codes, falls back to
        // "idle".
        switch (transport) {
            case TRANSPORT_AIRBORNE: return "fly";
            case TRANSPORT_AQUATIC: return "swimIdle";
            default: return "idle";
        }
    }

    /** Klip listesi doluysa ve yontemin klibi varsa true. */
    public static boolean optionalClipAllowed(List<String> clips, String dispatcherMethod) {
        // Unlike clipExists, a null or empty list here means not allowed, and a method with no
        // suffix is refused too, so optional clips need a positive match.
        String suffix = clipSuffix(dispatcherMethod);
        if (suffix == null) {
            return false;
        }
        if (clips == null || clips.isEmpty()) {
            return false;
        }
        return clipExists(clips, suffix);
    }

    /** Temel poz yontemleri. */
    public static boolean isEssentialPose(String dispatcherMethod) {
        // Among the method names known elsewhere, roar, incapacitated, prowl, cautious, emerge,
        // blink and ability are not essential.
        if (dispatcherMethod == null) return false;
        switch (dispatcherMethod) {
            case "idle": case "walk": case "run": case "fly": case "hover": case "glide":
            case "swimIdle": case "paddling": case "dive": case "diveBreak": case "brake":
            case "boost": case "flyUp": case "flapPowered": case "takeoffCharge": case "sit":
            case "sleep": case "burrow": case "bite": case "breathWindup": case "breathLoop":
            case "charge1": case "charge2": case "projFire":
                return true;
            default: return false;
        }
    }

    /** Sonek yoksa veya klip listesi bossa varsayilan olarak true. */
    public static boolean clipExists(List<String> clips, String suffix) {
        // Both defaults are permissive: with no suffix or no clip list, the clip is assumed
        // present.
        if (suffix == null) {
            return true;
        }
        if (clips == null || clips.isEmpty()) {
            return true;
        }
        // A linear scan that stops at the first match.
        for (String clip : clips) {
            if (candidateMatches(clip, suffix)) {
                return true;
            }
        }
        return false;
    }

    /** Klip adinin son noktadan sonraki kismi sonekle (buyuk/kucuk harf duyarsiz) esit mi. */
    public static boolean candidateMatches(String clip, String suffix) {
        if (clip == null || suffix == null) {
            return false;
        }
        // The whole last segment must equal the suffix, ignoring case. "Pack.Walk" matches "walk",
        // but "pack.walk_fast" does not.
        String name = clip;
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(dot + 1);
        }
        return name.equalsIgnoreCase(suffix);
    }

    /** neutral/content/alert iceren bir klip var mi. */
    public static boolean hasMoodClips(List<String> clips) {
        if (clips == null || clips.isEmpty()) {
            return false;
        }
        for (String clip : clips) {
            if (clip == null) continue;
            // Substring test on the whole name rather than the suffix, so "d.content_idle" counts
            // as a mood clip.
            String lower = clip.toLowerCase();
            if (lower.contains("neutral") || lower.contains("content") || lower.contains("alert")) {
                return true;
            }
        }
        return false;
    }

    /** "fly_" ile birlikte neutral/content/alert iceren bir klip var mi. */
    public static boolean hasAirMoodClips(List<String> clips) {
        if (clips == null || clips.isEmpty()) {
            return false;
        }
        for (String clip : clips) {
            if (clip == null) continue;
            String lower = clip.toLowerCase(Locale.ROOT);
            // Both conditions must hold within the same clip name, and the underscore is required,
            // so "d.flyneutral" does not count.
            if (lower.contains("fly_")
                    && (lower.contains("neutral") || lower.contains("content") || lower.contains("alert"))) {
                return true;
            }
        }
        return false;
    }

    /** Argumansiz cagrilabilen bilinen dispatcher yontemleri. */
    public static boolean isKnownDispatcherMethod(String name) {
        // The switch is case-sensitive and covers zero-argument names only. Names taking an
        // argument are checked by the two methods below.
        if (name == null) return false;
        switch (name) {
            case "idle": case "walk": case "run": case "fly": case "hover": case "swimIdle":
            case "paddling": case "stopGround": case "stopAir": case "stopAquatic": case "stopMain":
            case "stopFlying": case "stopMood": case "stopRoar": case "stopAttack": case "stopBlink":
            case "stopGroundStance": case "stopGroundMotion": case "stopAirStance": case "stopAirMotion":
            case "stopAirOrientation": case "stopAquaStance": case "stopAquaMotion": case "dive":
            case "diveBreak": case "glide": case "brake": case "boost": case "flyUp": case "flapPowered":
            case "takeoffCharge": case "incapacitated": case "sit": case "sleep": case "prowl":
            case "cautious": case "eat": case "burrow": case "emerge": case "sidewaysLeftOrientation":
            case "sidewaysRightOrientation": case "flyingUpOrientation": case "upsideDownOrientation":
            case "breathWindup": case "breathLoop": case "charge1": case "charge2": case "projFire":
            case "bite": case "roar": case "blink":
                return true;
            default: return false;
        }
    }

    /** Arguman alan bilinen dispatcher yontemi. */
    public static boolean isKnownDispatcherArgMethod(String name) {
        // Calling equals on the literal means a null name gives false.
        return "ability".equals(name);
    }

    /** boolean arguman alan bilinen dispatcher yontemi. */
    public static boolean isKnownDispatcherBoolMethod(String name) {
        return "playRandomMoodFlavor".equals(name);
    }

    // ---- Controller ve klip secimi ----

    /**
     * Durum icin en uygun controller adini dondurur; puan sifirsa {@code null}. Daha iyi eslesme
     * kazanir.
     */
    public static String pickController(List<String> controllerNames, int state) {
        // Only a strictly higher score replaces the current best. Ties therefore keep the earlier
        // name, and the result is null when no name scores above zero.
        if (controllerNames == null || controllerNames.isEmpty()) {
            return null;
        }
        String best = null;
        int bestScore = 0;
        for (String controllerName : controllerNames) {
            int score = controllerScore(controllerName, state);
            if (score > bestScore) {
                bestScore = score;
                best = controllerName;
            }
        }
        return best;
    }

    public static String[] controllerKeywords(int state) {
        switch (state) {
            // Keywords run from most to least specific, and a later index lowers the score. Any
            // state after PADDLE, such as DIVE or SIT, matches only "main".
            case STATE_IDLE: return new String[]{"ground_stance", "ground", "stance", "main", "idle"};
            case STATE_WALK:
            case STATE_RUN: return new String[]{"ground_motion", "ground", "motion", "walk", "move", "main"};
            case STATE_FLY: return new String[]{"air_motion", "air", "fly", "flying", "motion", "main"};
            case STATE_HOVER: return new String[]{"air_stance", "air", "fly", "flying", "hover", "stance", "main"};
            case STATE_SWIM: return new String[]{"aqua_stance", "aqua", "water", "swim", "stance", "main"};
            case STATE_PADDLE: return new String[]{"aqua_motion", "aqua", "water", "swim", "motion", "main"};
            default: return new String[]{"main"};
        }
    }

    /**
     * The loop stops at the first keyword that either equals the name (100 - i) or is contained in
     * it (60 - i). For STATE_FLY, "Air_Motion_Main" contains "air_motion" at index 0 and scores
     * 60, while a controller named exactly "main" scores 95.
     */
    public static int controllerScore(String name, int state) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        String lower = name.toLowerCase();
        String[] keys = controllerKeywords(state);
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (lower.equals(key)) {
                return 100 - i;          // tam eslesme
            }
            if (lower.contains(key)) {
                return 60 - i;           // anahtar kelime eslesmesi
            }
        }
        return 0;
    }

    /** Kategori klip seciminde anahtar kelime oncelik sirasi. */
    public static final String[] ATTACK_KEYWORDS = {"bite", "attack", "melee", "claw", "swipe"};
    /**
     * Earlier entries score higher in categoryScore: "roar" scores 40 and "shout" scores 32.
     */
    public static final String[] ABILITY_KEYWORDS = {"roar", "breath", "ability", "charge", "shout"};

    /**
     * "paddl" is a stem, so it matches both paddle and paddling names. Every state after PADDLE
     * falls back to "idle".
     */
    public static String[] clipKeywords(int state) {
        switch (state) {
            case STATE_IDLE: return new String[]{"idle", "stand", "neutral"};
            case STATE_WALK: return new String[]{"walk", "step"};
            case STATE_RUN: return new String[]{"run", "sprint", "gallop"};
            case STATE_FLY: return new String[]{"fly", "flap", "wing"};
            case STATE_HOVER: return new String[]{"hover", "glide", "float"};
            case STATE_SWIM: return new String[]{"swim", "aqua"};
            case STATE_PADDLE: return new String[]{"paddl", "swim"};
            default: return new String[]{"idle"};
        }
    }

    /** Anahtar kelime puani (0 = hic eslesmedi). */
    private static int keywordScore(String clipName, String[] keywords) {
        // The first keyword contained in the name scores 40 - 2i, so the first, second and third
        // give 40, 38 and 36. For RUN, "Pack_Gallop" misses run and sprint and scores 36 on
        // gallop.
        if (clipName == null || clipName.isEmpty()) return 0;
        String lower = clipName.toLowerCase();
        for (int i = 0; i < keywords.length; i++) {
            if (lower.contains(keywords[i])) return 40 - i * 2;
        }
        return 0;
    }

    /**
     * The bonus of 60 exceeds any keyword score. With the hint "wyvern", "wyvern_step" for WALK
     * scores 38 + 60 = 98 and beats a plain "walk" at 40. An empty hint gives no bonus.
     */
    private static int speciesBonus(String clipName, String speciesHint) {
        if (clipName == null || speciesHint == null || speciesHint.isEmpty()) return 0;
        return clipName.toLowerCase().contains(speciesHint.toLowerCase()) ? 60 : 0;
    }

    /** Durum klibi puani (keywordScore + speciesBonus; anahtar kelime yoksa 0). */
    public static int clipScore(String clipName, int state, String speciesHint) {
        int keyword = keywordScore(clipName, clipKeywords(state));
        // The bonus is added only after a keyword matched, so a clip naming only the species
        // scores 0.
        if (keyword == 0) return 0;
        return keyword + speciesBonus(clipName, speciesHint);
    }

    /** Kategori anahtar kelimeleriyle klip puani. */
    public static int categoryScore(String clipName, String[] keywords, String speciesHint) {
        int keyword = keywordScore(clipName, keywords);
        // Same rule as clipScore, but with a keyword array supplied by the caller.
        if (keyword == 0) return 0;
        return keyword + speciesBonus(clipName, speciesHint);
    }

    /** Anahtar kelime puanlamasiyla klip secer; yoksa {@code null}. */
    public static String pickClip(List<String> clipNames, int state, String speciesHint) {
        // A null keyword array makes pickBest score with clipScore for the given state.
        return pickBest(clipNames, state, speciesHint, null);
    }

    /** Kategori anahtar kelimeleriyle en iyi klibi secer; yoksa {@code null}. */
    public static String pickCategoryClip(List<String> clipNames, String[] keywords, String speciesHint) {
        // The state argument -1 is never read, because a non-null keyword array selects
        // categoryScore.
        return pickBest(clipNames, -1, speciesHint, keywords);
    }

    private static String pickBest(List<String> clipNames, int state, String speciesHint,
                                   String[] keywords) {
        // Same tie rule as pickController: the first clip with the top score wins, and the result
        // is null when every score is zero.
        if (clipNames == null || clipNames.isEmpty()) {
            return null;
        }
        String best = null;
        int bestScore = 0;
        for (String clip : clipNames) {
            int score = keywords == null ? clipScore(clip, state, speciesHint)
                    : categoryScore(clip, keywords, speciesHint);
            if (score > bestScore) {
                bestScore = score;
                best = clip;
            }
        }
        return best;
    }

    /** Kayit yolundan (yoksa sinif adindan) kucuk harfli irk ipucu. */
    public static String speciesHintOf(String registryPath, String className) {
        // The registry path is preferred when non-empty. Text is stripped up to the last colon and
        // then the last slash, so "mod:entity/wyvern" gives "wyvern". A class name without either
        // separator is only lowercased. The method returns "" rather than null, which speciesBonus
        // ignores.
        String raw = registryPath != null && !registryPath.isEmpty() ? registryPath : className;
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        int colon = raw.lastIndexOf(':');
        if (colon >= 0) {
            raw = raw.substring(colon + 1);
        }
        int slash = raw.lastIndexOf('/');
        if (slash >= 0) {
            raw = raw.substring(slash + 1);
        }
        return raw.toLowerCase();
    }

    /** Tanilama icin okunur plan ozeti. */
    public static String describePlan(int state, boolean needsDispatcher,
                                      String chosenController, String chosenClip) {
        // With no controller or clip chosen, this yields "durum=fly yol=mod-dispatcher
        // controller=- klip=-" for STATE_FLY when a dispatcher is needed.
        return "durum=" + stateName(state)
                + " yol=" + (needsDispatcher ? "mod-dispatcher" : "genel-azurelib")
                + " controller=" + (chosenController == null ? "-" : chosenController)
                + " klip=" + (chosenClip == null ? "-" : chosenClip);
    }
}
