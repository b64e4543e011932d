package morph;

public final class ShifterPolicy {

    public static final double DEFAULT_CHANCE = 0.25D;

    private ShifterPolicy() {}

    /**
     * Mod kapalıysa her oyuncu morph alabilir.
     * Mod açıksa sadece isShifter=true olan oyuncular morph alabilir.
     */
    public static boolean canMorph(boolean shifterOnly, boolean shifter) {
        return !shifterOnly || shifter;
    }

    /** Config şansını güvenli aralığa sıkıştırır. */
    public static double clampChance(double value) {
        // NaN gives the default. 1.5 becomes 1.0 and -0.2 becomes 0.0.
        if (Double.isNaN(value)) return DEFAULT_CHANCE;
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Yalnızca bir kez zar atmak için kullanılır.
     * dice 0..1 arası uniform random bekler; chance ile karşılaştırılır.
     */
    public static boolean roll(double dice, double chance) {
        // A NaN dice never makes a shifter.
        if (Double.isNaN(dice)) return false;
        double c = clampChance(chance);
        // The bounds are exact regardless of dice: 0 never, 1 always. Otherwise the test is
        // strict, so dice 0.25 with chance 0.25 is false.
        if (c <= 0.0D) return false;
        if (c >= 1.0D) return true;
        return dice < c;
    }

    /** Karar verildikten sonraki durumu açıklayan etiket (log/sohbet için). */
    public static String describe(boolean shifter, boolean decided) {
        if (!decided) return "karar verilmemis";
        return shifter ? "DONUSEN" : "normal";
    }
}
