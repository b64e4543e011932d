package morph;

/**
 * Ferrous Wroughtnaut rear-armor rule (FERROUS_REAR_ARMOR): like the mob, the morph's armor
 * turns aside blows from the front; it can only be hurt from behind, while it is in its own
 * attack window (guard open), or by damage without an attacker.
 */
public final class FerrousGuardPolicy {

    private FerrousGuardPolicy() {}

    /** Half-angle of the vulnerable cone behind the player, in degrees. */
    private static final double REAR_HALF_ANGLE = 60.0;

    /**
     * True when the attacker, at offset (dx, dz) from the player, stands within the cone behind
     * the player's facing {@code playerYaw} (degrees; yaw 0 faces +Z).
     */
    public static boolean isRearHit(double dx, double dz, float playerYaw) {
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-6) return false;
        double yaw = Math.toRadians(playerYaw);
        double facingX = -Math.sin(yaw);
        double facingZ = Math.cos(yaw);
        double cos = (dx * facingX + dz * facingZ) / len;
        return cos <= -Math.cos(Math.toRadians(REAR_HALF_ANGLE));
    }

    /** The armor blocks a hit from an attacker in front while the morph is not attacking. */
    public static boolean blocksDamage(boolean attacking, boolean hasAttacker, boolean rear) {
        return hasAttacker && !rear && !attacking;
    }
}
