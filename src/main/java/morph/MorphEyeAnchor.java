package morph;

/**
 * Ejderha morph'larında gözün kafa üzerindeki yeri, render boyutuna (renderSize) oranla.
 * Kafa, MorphMouthHold'un çene noktasıyla aynı oranlardadır.
 */
public final class MorphEyeAnchor {

    private MorphEyeAnchor() {}

    /** Gövde merkezinden kafaya ileri mesafe (blok). */
    public static double forward(float renderSize) {
        return MorphMouthHold.jawForward(renderSize, MorphMouthHold.HEAD_FORWARD_RATIO, false, 0.0, 0.0);
    }

    /** Ayaklardan kafaya yükseklik (blok). */
    public static double up(float renderSize) {
        return MorphMouthHold.jawUp(renderSize, MorphMouthHold.HEAD_UP_RATIO, false);
    }
}
