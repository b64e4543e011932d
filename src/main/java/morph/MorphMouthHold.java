package morph;

/**
 * Ağızda taşınan varlık için ofset matematiği. Tüm değerler
 * render boyutuna (renderSize) göre oranlanır.
 */
public final class MorphMouthHold {
    private MorphMouthHold() {}

    /** Çene merkezinin ileri oranı. */
    public static final double HEAD_FORWARD_RATIO = 0.51;
    /** Çene merkezinin yukarı oranı. */
    public static final double HEAD_UP_RATIO = 0.21;
    /** Havadayken eklenen yukarı oran. */
    public static final double FLIGHT_UP_EXTRA_RATIO = 0.04;
    /** Taşınan varlığın genişlik/yüksekliğine göre çeneden ileri ve aşağı kayma. */
    public static final double PREY_FORWARD_OF_JAW = 0.30;
    public static final double PREY_DROP_FROM_JAW = 0.35;
    /** Temel hitbox genişliği ve yüksekliği. */
    public static final double REG_WIDTH = 0.78;
    public static final double REG_HEIGHT = 1.2;
    /** Render boyutundan hitbox ölçeğine çarpan. */
    public static final double HITBOX_SCALE = 0.35;

    /** Bildirilen render boyutunu, yoksa hitbox'tan türetilen boyutu döndürür (en fazla 30). */
    public static double resolveRenderSize(double declaredRenderSize, double hitboxW, double hitboxH) {
        // A declared size always wins and is capped at 30.
        if (declaredRenderSize > 0F) return Math.min(30.0, declaredRenderSize);
        double byW = Math.max(0F, hitboxW) / REG_WIDTH;
        double byH = Math.max(0F, hitboxH) / REG_HEIGHT;
        // A 1.56 by 1.2 hitbox gives max(2, 1) / 0.35 ≈ 5.71. The cap of 7 limits derived sizes to
        // 20, so the 30 cap binds only declared sizes.
        double size = Math.min(7.0, Math.max(byW, byH)) / HITBOX_SCALE;
        return Math.min(30.0, Math.max(0F, size));
    }

    /**
     * Çenenin yukarı ofseti. {@code airborne} iken ek oran eklenir.
     */
    public static double jawUp(double renderSize, double headUpRatio, boolean airborne) {
        double rs = Math.max(0F, renderSize);
        // With size 10 in the air the offset is 10 * (0.21 + 0.04) = 2.5.
        return rs * (headUpRatio + (airborne ? FLIGHT_UP_EXTRA_RATIO : 0F));
    }

    /** Çenenin ileri ofseti. {@code airborne} iken hıza bağlı uçuş uzaması eklenir. */
    public static double jawForward(double renderSize, double headForwardRatio,
                                    boolean airborne, double speedFactor, double flightStretch) {
        double rs = Math.max(0F, renderSize);
        double stretch = airborne
            ? Math.max(0.0, flightStretch) * (0.5 + 0.5 * Math.max(0.0, Math.min(1.0, speedFactor))) : 0.0;
        return rs * headForwardRatio * (1.0 + stretch);
    }

    /**
     * Taşınan varlığın merkezinin ileri ofseti.
     */
    public static double preyForward(double renderSize, double heldWidth,
                                     boolean airborne, double speedFactor, double flightStretch) {
        return jawForward(renderSize, HEAD_FORWARD_RATIO, airborne, speedFactor, flightStretch)
            + Math.max(0F, heldWidth) * PREY_FORWARD_OF_JAW;
    }

    /** Taşınan varlığın merkezinin yukarı ofseti; çene yüksekliğinin %10'unun altına inmez. */
    public static double preyCenterUp(double renderSize, double heldHeight, boolean airborne) {
        double jawUpBase = jawUp(renderSize, HEAD_UP_RATIO, airborne);
        double floor = jawUpBase * 0.1;
        // On the ground at size 10 the jaw is at 2.1. A held height of 6 would drop it to 0, so
        // the floor of 0.21 applies.
        return Math.max(floor, jawUpBase - Math.max(0F, heldHeight) * PREY_DROP_FROM_JAW);
    }

    /** Render boyutundan hitbox genişliği. */
    public static double hitboxWidth(double renderSize) { return REG_WIDTH * hitboxScale(renderSize); }

    /** Render boyutundan hitbox yüksekliği. */
    public static double hitboxHeight(double renderSize) { return REG_HEIGHT * hitboxScale(renderSize); }

    /** renderSize × HITBOX_SCALE, en az HITBOX_SCALE. */
    private static double hitboxScale(double renderSize) { return Math.max(HITBOX_SCALE, Math.max(0F, renderSize) * HITBOX_SCALE); }

    /** Hitbox'a dayalı eski ağız konumu: {@code {forward, up}}. */
    public static double[] legacyHitboxMouth(double renderSize, double heldWidth, double heldHeight) {
        double gap = hitboxWidth(renderSize) * 0.45 + heldWidth * 0.35 + 0.15;
        double up = hitboxHeight(renderSize) * 0.7 - heldHeight * 0.5 - 0.15;
        return new double[] { gap, up };
    }
}
