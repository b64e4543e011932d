package morph;

/**
 * Chat echo of in-game diagnostics (MorphSlideWatch): on with {@code -Dmorphosof.debug=true}.
 */
public final class MorphDebug {

    private MorphDebug() {}

    public static boolean enabled() {
        return Boolean.getBoolean("morphosof.debug");
    }
}
