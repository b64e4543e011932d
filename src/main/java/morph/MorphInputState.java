package morph;

/**
 * İstemci girdisinin paylaşılan durumu: zıplama tuşu basılı mı, oyuncu ileri gidiyor mu.
 */
public final class MorphInputState {

    /** Zıplama tuşu basılı mı. */
    public static volatile boolean jumpHeld = false;

    /** İleri hareket girdisi var mı. */
    public static volatile boolean movingForward = false;

    /**
     * Static holder only; volatile makes each write visible to other threads.
     */
    private MorphInputState() {
    }
}
