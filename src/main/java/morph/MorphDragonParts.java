package morph;

import java.util.List;

/**
 * Layout of the multipart hitbox of a dragon morph (Ice and Fire dragon proportions): head,
 * neck, two wing segments per side and four tail segments around the owner. All lengths are
 * in units of {@link #scale}, which follows the dragon's render size.
 */
public final class MorphDragonParts {

    private MorphDragonParts() {}

    /**
     * One hitbox part: {@code radius} is the horizontal distance from the owner's centre
     * (negative = behind), {@code angleYaw} the direction in degrees added to the body yaw
     * (0 = straight ahead, +/-90 = to either side), {@code offsetY} the height above the feet,
     * {@code scaleX}/{@code scaleY} the box width and height.
     */
    public record Part(int index, double radius, double angleYaw, double offsetY, double scaleX, double scaleY) {}

    /** World position (feet centre) of a placed part. */
    public record Box(double x, double y, double z) {}

    public static final List<Part> DRAGON = List.of(
            new Part(0, 1.55, 0, 0.6, 0.5, 0.35),     // head
            new Part(1, 0.85, 0, 0.7, 0.5, 0.2),      // neck
            new Part(2, 0.85, -90, 0.5, 0.5, 0.5),    // wing, upper (yaw -90 side)
            new Part(3, 1.4, -100, 0.3, 0.8, 0.5),    // wing, lower (yaw -90 side)
            new Part(4, 0.85, 90, 0.5, 0.5, 0.5),     // wing, upper (yaw +90 side)
            new Part(5, 1.4, 100, 0.3, 0.8, 0.5),     // wing, lower (yaw +90 side)
            new Part(6, -0.75, 0, 0.6, 0.35, 0.35),   // tail 1
            new Part(7, -1.15, 0, 0.45, 0.35, 0.35),  // tail 2
            new Part(8, -1.5, 0, 0.35, 0.35, 0.35),   // tail 3
            new Part(9, -1.95, 0, 0.25, 0.45, 0.3));  // tail tip

    public static int count() {
        return DRAGON.size();
    }

    /** The part with this index, or null when out of range. */
    public static Part part(int index) {
        return index >= 0 && index < DRAGON.size() ? DRAGON.get(index) : null;
    }

    /** Part scale for a dragon render size (a third of it); 0 when there is no size. */
    public static double scale(float renderSize) {
        return renderSize > 0.0F ? renderSize / 3.0 : 0.0;
    }

    /** Where the part sits for an owner at (x, y, z) whose body faces {@code yaw} degrees. */
    public static Box place(Part part, double scale, double yaw, double ownerX, double ownerY, double ownerZ) {
        // Yaw 0 faces +Z; a part straight ahead lies at (-sin yaw, cos yaw) = angle yaw + 90 deg.
        double angle = Math.toRadians(yaw + part.angleYaw() + 90.0);
        double r = part.radius() * scale;
        return new Box(ownerX + r * Math.cos(angle), ownerY + part.offsetY() * scale, ownerZ + r * Math.sin(angle));
    }
}
