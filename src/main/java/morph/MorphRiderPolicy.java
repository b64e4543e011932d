package morph;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Binilebilir morph kurallari ve sahibi hareket ederken binicinin kisitlanmasi —
 * Forge'suz karar mantigi.
 */
public final class MorphRiderPolicy {

    private MorphRiderPolicy() {}

    // ---- BINILEBILIR-ARAC MORPH'LARI ------------------

    // Yerlesik binilebilir arac morph'lari.
    public static final List<String> RIDEABLE_VEHICLES = List.of(
            "batman_mod:batmobile",
            "batman_mod:batmobile_beyond",
            "batman_mod:batwing",
            "batman_mod:batwing_mkii",
            "batman_mod:tankmobile",
            "batman_mod:the_tumbler",
            "batman_mod:the_bat_pod",
            "batman_mod:robin_cycle",
            "batman_mod:batwing_supply_drop",
            "batman_mod:batwing_mkii_supply_drop");

    /** Morph kimligi yerlesik arac listesindeyse ya da {@link MorphMountPolicy#isMountable} onu kabul ediyorsa true. */
    public static boolean isRideableMorph(String morphEntityId, boolean living,
            boolean hostile, Collection<String> extra) {
        if (morphEntityId == null) return false;
        // The id is trimmed and lowercased before lookup, so RIDEABLE_VEHICLES entries must be
        // lowercase to match; " Batman_mod:Batwing " matches.
        String id = morphEntityId.trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) return false;
        if (RIDEABLE_VEHICLES.contains(id)) return true;
        // The normalised id is passed on, but extra is passed unchanged, so callers must lowercase
        // it themselves.
        return MorphMountPolicy.isMountable(id, living, hostile, extra);
    }

    // ---- HAREKET KISITI KARARI --------------

    /** Sahibi hareket halindeyse binici kontrolu kaybeder. */
    public static boolean riderLosesControl(boolean ownerMoving) {
        // The result is the movement flag itself, so a rider loses control exactly while the owner
        // is moving.
        return ownerMoving;
    }

    /** Sahibi hareket halindeyse binicinin etkilesimleri kisitlanir. */
    public static boolean restrictsRider(boolean ownerMoving) {
        // Kept as the same decision as riderLosesControl, so interaction limits and loss of
        // control always agree.
        return riderLosesControl(ownerMoving);
    }

    /** Yerlesik binilebilir-arac listesinin boyutu. */
    public static int rideableVehicleCount() {
        return RIDEABLE_VEHICLES.size();
    }
}
