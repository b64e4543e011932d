package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;

/**
 * Morph değiştirme animasyonu için oyuncu başına geçiş durumu.
 */
public class MorphTransition {

    /**
     * Entries stay after a transition finishes (isActive false) and are removed only by clear, so
     * tickAll keeps visiting finished players until then.
     */
    private static final Map<UUID, TransitionData> transitions = new ConcurrentHashMap<>();

    // Şu anda transformda mı, hangi tickte
    private static class TransitionData {
        int transitionTicks = 0;
        EntityType<?> prevMorph = null;
        MorphVariant prevVariant = null;
        PlayerMorphData prevPlayer = null;
        boolean isActive = false;
    }

    /** Önceki morph'u hatırla ve geçişi başlat (basit form) */
    public static void start(UUID playerId, EntityType<?> previous) {
        start(playerId, previous, null);
    }

    /** Önceki morph'u hatırla ve geçişi başlat (varyantlı form) */
    public static void start(UUID playerId, EntityType<?> previous, MorphVariant prevVariant) {
        // Reuses the existing entry, so starting again mid-transition restarts at tick 0 and
        // overwrites the remembered form.
        TransitionData data = transitions.computeIfAbsent(playerId, k -> new TransitionData());
        data.prevMorph = previous;
        data.prevVariant = prevVariant;
        // An entity form and a player form are exclusive: setting one nulls the other, so getters
        // never return both.
        data.prevPlayer = null;
        data.isActive = true;
        data.transitionTicks = 0;
    }

    /** Önceki morph'u hatırla ve geçişi başlat (oyuncu formu) */
    public static void start(UUID playerId, PlayerMorphData previousPlayer) {
        TransitionData data = transitions.computeIfAbsent(playerId, k -> new TransitionData());
        data.prevMorph = null;
        data.prevVariant = null;
        data.prevPlayer = previousPlayer;
        data.isActive = true;
        data.transitionTicks = 0;
    }

    /** Tüm kayıtlı geçişleri bir tick ilerletir. */
    public static void tickAll() {
        for (UUID id : transitions.keySet()) tick(id);
    }

    /** Bir tickte çağrıla */
    public static void tick(UUID playerId) {
        TransitionData data = transitions.get(playerId);
        if (data != null && data.isActive) {
            data.transitionTicks++;
            // The limit is re-read every tick from the player's current style and config, so
            // changing either mid-transition can end it early or stretch it.
            if (data.transitionTicks >= getMaxTicks(playerId)) {
                // Transform tamamlandı — eski modeli temizle
                data.isActive = false;
                data.prevMorph = null;
                data.prevVariant = null;
                data.prevPlayer = null;
            }
        }
    }

    /** Progress 0.0-1.0 döndür */
    public static float getProgress(UUID playerId) {
        TransitionData data = transitions.get(playerId);
        if (data != null && data.isActive) {
            // Example: tick 10 of 20 gives 0.5. tick() deactivates at the limit, so an active
            // transition reports less than 1.0, and a finished one reports 0.
            return (float) data.transitionTicks / (float) getMaxTicks(playerId);
        }
        return 0.0f;
    }

    /** Verilen transform stilinin süresini (tick) döndür; ayar çarpanı uygulanır, 8-80 arasına sıkıştırılır. */
    public static int getStyleTicks(int style) {
        int base;
        switch (style) {
            case 1: base = 40; break;
            case 2: base = 36; break;
            case 3: base = 28; break;
            case 4: base = 24; break;
            default: base = 20; break;
        }
        double mult = Config.TRANSFORM_DURATION_MULT.get();
        // Example: style 1 (base 40) with multiplier 2.5 gives 100, clamped to 80; base 20 with
        // 0.3 gives 6, raised to 8.
        int ticks = (int) Math.round(base * mult);
        return Math.max(8, Math.min(80, ticks));
    }

    /** Geçerli süre — oyuncunun seçtiği transform stilinden, ayar çarpanı uygulanmış. */
    public static int getMaxTicks(UUID playerId) {
        // Never below 8, so the division in getProgress never divides by zero.
        return getStyleTicks(MorphTransformStyle.getEffective(playerId));
    }

    /** Transform aktif mi? */
    public static boolean isActive(UUID playerId) {
        TransitionData data = transitions.get(playerId);
        return data != null && data.isActive;
    }

    /** Önceki morph modelini al */
    public static EntityType<?> getPrevMorph(UUID playerId) {
        TransitionData data = transitions.get(playerId);
        return data != null ? data.prevMorph : null;
    }

    /** Önceki varyant modelini al */
    public static MorphVariant getPrevVariant(UUID playerId) {
        TransitionData data = transitions.get(playerId);
        return data != null ? data.prevVariant : null;
    }

    /** Önceki oyuncu morph modelini al */
    public static PlayerMorphData getPrevPlayer(UUID playerId) {
        TransitionData data = transitions.get(playerId);
        return data != null ? data.prevPlayer : null;
    }

    /** Oyuncunun geçiş verisini temizle. */
    public static void clear(UUID playerId) {
        transitions.remove(playerId);
    }
}
