package morph;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Oyuncu basina "sahip hareket ediyor mu" durumunu tutar; binme/etkilesim/saldiri kancalari
 * bu durumu okur. Tum okumalar fail-soft'tur.
 */
public final class MorphRiderState {

    private MorphRiderState() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Bir tick'teki yatay yer degistirmenin karesi bu esigi asarsa sahip hareket ediyor sayilir. */
    private static final double MOVE_EPS_SQR = 0.0025;

    /** Sahip basina son gorulen (x,z). */
    private static final Map<UUID, double[]> LAST_POS = new ConcurrentHashMap<>();
    /** Son tick'te hareket eden sahipler. */
    private static final Set<UUID> MOVING = ConcurrentHashMap.newKeySet();

    /** Her anahtar icin hatayi yalnizca bir kez gunlukler. */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /** Sahibin mevcut morph'u binilebilir mi. */
    public static boolean isRideableMorphOwner(Player owner) {
        EntityType<?> morph = currentMorph(owner);
        if (morph == null) return false;
        ResourceLocation key = EntityType.m_20613_(morph);
        if (key == null) return false;
        // The arguments living=true and hostile=false must stay the same as in
        // controllingPassenger, or mounting and control would disagree.
        return MorphRiderPolicy.isRideableMorph(key.toString(), true, false, mountExtra());
    }

    // ---- ERISIM ------------------------------------------------------------------

    /** {@code owner} son olculen tick'te hareket ettiyse true. */
    public static boolean ownerMoving(LivingEntity owner) {
        if (owner == null) return false;
        // The result reflects only the last update; a player with no update yet is never moving.
        return MOVING.contains(owner.m_20148_());
    }

    /** Sunucu tarafinda her oyuncu tick'inin sonunda cagrilir; yatay yer degistirmeye gore hareket durumunu gunceller. */
    public static void updateOwnerMovement(Player owner) {
        if (owner == null) return;
        if (owner.m_9236_().f_46443_) return;
        UUID id = owner.m_20148_();
        // Movement is tracked per UUID only, so a teleport or dimension change shows up as one
        // large move.
        double[] prev = LAST_POS.get(id);
        double x = owner.m_20185_();
        double z = owner.m_20189_();
        if (prev == null) {
            // The first sample only stores a base position, so a player is never moving on their
            // first tracked tick.
            LAST_POS.put(id, new double[]{x, z});
            return; // ilk olcum: yalnizca taban konumu kaydedilir
        }
        // Yalnizca yatay hareket olculur.
        double dx = x - prev[0];
        double dz = z - prev[1];
        // The stored array is updated in place, so each player keeps exactly one array.
        prev[0] = x;
        prev[1] = z;
        // 0.0025 is 0.05 squared. A step of dx=0.03 and dz=0.04 gives exactly 0.0025, which is not
        // greater than the threshold, so the owner counts as still.
        boolean moving = (dx * dx + dz * dz) > MOVE_EPS_SQR;
        if (moving) MOVING.add(id);
        else MOVING.remove(id);
    }

    /** Oyuncunun durumunu temizler. */
    public static void forget(UUID id) {
        if (id == null) return;
        // Both maps must be cleared together; a leftover MOVING entry would keep a rider
        // restricted.
        LAST_POS.remove(id);
        MOVING.remove(id);
    }

    // ---- BINICI OYUNCU --------------------

    /** Sahip dururken, yerel girdi yokken ve morph'u binilebilirken ilk binici oyuncuyu dondurur; aksi halde {@code null}. */
    public static LivingEntity controllingPassenger(Player self) {
        try {
            if (self == null) return null;
            Entity first = self.m_146895_();
            if (!(first instanceof Player rider)) return null;
            // Sahip hareket ederken kontrol sahipte kalir.
            if (MorphRiderState.ownerMoving(self)) return null;
            // Local input suppresses rider control only when m_7578_ also holds.
            boolean localDriving = self.m_7578_() && localInputPresent(self);
            if (localDriving) return null;
            EntityType<?> morph = currentMorph(self);
            if (morph == null) return null;
            ResourceLocation key = EntityType.m_20613_(morph);
            if (key == null) return null;
            // This must match isRideableMorphOwner, or a rider could mount but never gain control.
            if (MorphRiderPolicy
                    .isRideableMorph(key.toString(), true, false,
                            mountExtra())) {
                return rider;
            }
            return null;
        } catch (Throwable t) {
            logOnce("controllingPassenger", t.toString());
            return null;
        }
    }

    /** Oyuncunun yatay hareket girdisi varsa true. */
    private static boolean localInputPresent(Player self) {
        // 0.0001 filters out input noise; only the f_20900_ and f_20902_ values are checked.
        return self != null && (Math.abs(self.f_20900_) > 0.0001F || Math.abs(self.f_20902_) > 0.0001F);
    }

    /** Aktif morph turu (yoksa {@code null}). */
    public static EntityType<?> currentMorph(Player player) {
        if (player == null) return null;
        try {
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(IMorphCapability::getCurrentMorph).orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Yapilandirmadaki ek binilebilir morph kimlikleri (kirpilmis, kucuk harf). */
    private static Collection<String> mountExtra() {
        try {
            // A null list throws inside the loop and is caught, which yields an empty list. The
            // list is rebuilt on every call.
            List<? extends String> raw = Config.MOUNT_EXTRA_RIDEABLE.get();
            List<String> out = new ArrayList<>();
            for (String s : raw) {
                if (s == null) continue;
                String t = s.trim().toLowerCase(Locale.ROOT);
                if (!t.isEmpty()) out.add(t);
            }
            return out;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    private static void logOnce(String key, String msg) {
        if (LOGGED.add(key)) {
            LOGGER.warn("[MorphRider] {}: {}", key, msg);
        }
    }
}
