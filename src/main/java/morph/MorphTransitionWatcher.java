package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * İstemcide oyuncuların morf formunu izler; bir form değişimi algılandığında ve
 * {@link MorphTransition} henüz etkin değilse, eski formla geçişi başlatır.
 */
@OnlyIn(Dist.CLIENT)
public final class MorphTransitionWatcher {

    /** Oyuncu başına son okunan form. */
    private static final Map<UUID, Snapshot> LAST = new ConcurrentHashMap<>();

    private MorphTransitionWatcher() { }

    /** Bir oyuncunun belirli bir andaki morf formu. */
    private static final class Snapshot {
        final EntityType<?> type;
        final MorphVariant variant;    // null = varyant yok
        final PlayerMorphData player;  // null = oyuncu morfu yok

        Snapshot(EntityType<?> type, MorphVariant variant, PlayerMorphData player) {
            this.type = type;
            this.variant = variant;
            this.player = player;
        }
    }

    /** İstemci dünyasındaki tüm oyuncuları tarar. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return;

        for (Player player : mc.f_91073_.m_6907_()) {
            try {
                // A failure for one player is swallowed so the rest of the players are still
                // scanned.
                tickPlayer(player);
            } catch (Throwable ignored) { }
        }

        // Dünyada artık bulunmayan oyuncuların kayıtlarını at
        try {
            // A dropped player counts as a first read when seen again, so reappearing never
            // animates from a stale form.
            LAST.keySet().removeIf(id -> mc.f_91073_.m_46003_(id) == null);
        } catch (Throwable ignored) { }
    }

    private static void tickPlayer(Player player) {
        UUID id = player.m_20148_();
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .orElse(null);
        if (cap == null) return;

        EntityType<?> type = cap.getCurrentMorph();
        MorphVariant variant = cap.getCurrentVariant();
        PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();

        Snapshot prev = LAST.get(id);
        Snapshot now = new Snapshot(type, variant, playerMorph);

        // The first sighting only records a baseline; starting here would animate players who just
        // came into view.
        if (prev == null) {
            // Oyuncu için ilk okuma — yalnızca referansı kaydet, geçiş başlatma.
            LAST.put(id, now);
            return;
        }
        if (sameForm(prev, type, variant, playerMorph)) {
            return;
        }

        // The new form is stored even while a transition runs, so the next change is compared
        // against the latest form. A change during an active transition does not restart it.
        LAST.put(id, now);
        if (MorphTransition.isActive(id)) return; // geçiş zaten sürüyor

        // Geçişi, az önce bırakılan formla başlat.
        if (prev.type != null) {
            // bir varlık morfundan çıkıldı
            MorphTransition.start(id, prev.type, prev.variant);
        } else if (prev.player != null) {
            // bir oyuncu morfundan çıkıldı
            MorphTransition.start(id, prev.player);
        } else {
            // morfsuz hâlden çıkıldı — oyuncunun kendi görünümü
            MorphTransition.start(id, new PlayerMorphData(id, player.m_7755_().getString()));
        }
        // Called only when a transition was actually started.
        RenderHandler.resetCache(player);
    }

    /** Tür, oyuncu morfu ve varyant aynıysa true. */
    private static boolean sameForm(Snapshot prev, EntityType<?> type,
                                    MorphVariant variant, PlayerMorphData player) {
        // Entity types are compared by reference.
        if (prev.type != type) return false;
        if ((prev.player == null) != (player == null)) return false;
        // Player morphs count as the same when their player UUIDs match; their other data is
        // ignored.
        if (prev.player != null && !prev.player.getPlayerUUID().equals(player.getPlayerUUID())) {
            return false;
        }
        if (prev.variant == variant) return true;   // aynı referans (ikisi de null olabilir)
        if (prev.variant == null || variant == null) return false;
        // Varyantlar tür ve NBT verisiyle karşılaştırılır.
        if (prev.variant.getType() != variant.getType()) return false;
        // One null NBT against a non-null one means different; both null means same.
        if (prev.variant.getNbtData() == null || variant.getNbtData() == null) {
            return prev.variant.getNbtData() == variant.getNbtData();
        }
        return prev.variant.getNbtData().equals(variant.getNbtData());
    }

    /** Bir oyuncuya ait kaydı temizle. */
    public static void clear(UUID id) {
        if (id != null) LAST.remove(id);
    }

    /** Tüm kayıtları temizle. */
    public static void clearAll() {
        LAST.clear();
    }
}
