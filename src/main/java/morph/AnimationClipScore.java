package morph;

import java.util.List;
import java.util.Locale;

/**
 * Bir animasyon klibinin adını bir eylem kategorisine (GeckoLibAnimationBridge.CAT_*) göre puanlar.
 * Tam eşleşme kısmi eşleşmeden, listede önce gelen anahtar kelime sonrakinden yüksek puan alır.
 */
public final class AnimationClipScore {

    private static final String[][] KEYWORDS = {
            {"attack", "melee", "bite", "swipe", "slash", "claw", "punch", "strike", "hit", "kick", "stomp", "slam"},
            {"special", "ability", "roar", "breath", "shoot", "beam", "cast", "spell", "charge", "blast", "spit"},
            {"grab", "carry", "hold", "pickup", "snatch", "clutch"},
            {"release", "drop", "throw", "toss"}};
    private static final String[] NAMES = {"attack", "ability", "grab", "release"};

    private AnimationClipScore() {}

    public static String categoryName(int category) {
        return category >= 0 && category < NAMES.length ? NAMES[category] : "unknown";
    }

    /** 0 = eşleşme yok. */
    static int score(String clip, int category) {
        if (clip == null || category < 0 || category >= KEYWORDS.length) return 0;
        String name = clip.toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        if (dot >= 0) name = name.substring(dot + 1);
        String[] words = KEYWORDS[category];
        for (int i = 0; i < words.length; i++) {
            if (name.equals(words[i])) return 200 - i;
            if (name.contains(words[i])) return 100 - i;
        }
        return 0;
    }

    /** En yüksek puanlı klip; hiçbiri eşleşmezse null. */
    static String best(List<String> clips, int category) {
        String best = null;
        int bestScore = 0;
        if (clips != null) {
            for (String clip : clips) {
                int s = score(clip, category);
                if (s > bestScore) {
                    bestScore = s;
                    best = clip;
                }
            }
        }
        return best;
    }
}
