package morph;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Oyuncu-oyuncu binme. Bir oyuncu binilebilir bir morph'taki baska bir oyuncuya sag tiklayinca
 * ona biner ve etkilesim olayi iptal edilir.
 *
 * Sahibi hareket halindeyken binicinin vurma / bloga sag tiklama / esya kullanma / varlikla
 * etkilesim islemleri iptal edilir. Tamami fail-soft (hata oyun akisini bozmaz).
 */
@Mod.EventBusSubscriber(modid = "morphosof", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MorphRiderHandler {

    private static final Logger LOG = LogUtils.getLogger();

    private MorphRiderHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        try {
            if (event.phase != TickEvent.Phase.END) return;
            Player player = event.player;
            if (player == null || player.m_9236_().f_46443_) return;
            MorphRiderState.updateOwnerMovement(player);
        } catch (Throwable t) {
            // Each handler has its own logOnce key, so a failure in one does not hide the first
            // failure of another.
            logOnce("tick", t);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        try {
            // Drops the movement record so a departed player is never reported as a moving owner.
            MorphRiderState.forget(event.getEntity().m_20148_());
        } catch (Throwable t) {
            logOnce("logout", t);
        }
    }

    /** MORPH'lu bir oyuncuya sag tiklama — {@link MorphMountPolicy} uygunlugunu dogrular. */
    @SubscribeEvent
    public static void onInteractMorph(PlayerInteractEvent.EntityInteract event) {
        try {
            handleInteractMorph(event);
        } catch (Throwable t) {
            logOnce("interact", t);
        }
    }

    private static void handleInteractMorph(PlayerInteractEvent.EntityInteract event) {
        // Runs only when the level flag f_46443_ is false and the event is not already cancelled,
        // so another mod's cancel is respected.
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        Player rider = event.getEntity();
        if (rider == null || !rider.m_6084_() || rider.m_5833_()) return;
        // Sinirli binici hedef ne olursa olsun etkilesemez; bu yuzden ONCE kontrol edilir.
        if (riderRestricted(rider)) {
            event.setCanceled(true);
            return;
        }
        // The restriction check comes before the target check, so a restricted rider is blocked
        // even when the target is not a player.
        Entity target = event.getTarget();
        if (!(target instanceof Player mount) || mount == rider) return;
        // Oyuncu-oyuncu binme ayarin arkasinda.
        if (!mountMorphEnabled()) return;
        if (rider.m_20159_()) return;                       // zaten birine binmis
        if (rider.m_6144_()) return;                        // egilirken binilmez
        if (!MorphRiderState.isRideableMorphOwner(mount)) return; // sahibin morphu binilemez
        // Korunan esya elde tutuluyorsa binme yapilmaz.
        ResourceLocation heldRl =
                ForgeRegistries.ITEMS.getKey(rider.m_21205_().m_41720_());
        // A null registry key is passed through as null, so MorphMountPolicy decides how an
        // unknown held item is treated.
        if (MorphMountPolicy.protectedItem(heldRl == null ? null : heldRl.toString())) return;
        if (rider.m_20159_()) return;
        // The event is cancelled only when mounting succeeds. A failed attempt falls through to
        // normal interaction.
        if (rider.m_20329_(mount)) {
            // Binme basarili: olayi iptal et ve biniciye bildir.
            event.setCanceled(true);
            rider.m_5661_(Component.m_237110_("morph.mount.riding",
                    mount.m_7755_()), true);
        }
    }

    /** Oyuncu-oyuncu morph binme ana anahtari; yapilandirma kullanilamiyorsa varsayilan acik. */
    private static boolean mountMorphEnabled() {
        // An unreadable config leaves player mounting enabled.
        try { return Config.MOUNT_MORPH.get(); }
        catch (Throwable ignored) { return true; }
    }

    @SubscribeEvent
    public static void onRiderAttack(AttackEntityEvent event) {
        try {
            if (event.isCanceled()) return;
            Player p = event.getEntity();
            if (p == null || p.m_9236_().f_46443_) return;
            // The event is only ever cancelled here, never un-cancelled, so other listeners'
            // cancels stand.
            if (riderRestricted(p)) event.setCanceled(true);
        } catch (Throwable t) {
            logOnce("attack", t);
        }
    }

    @SubscribeEvent
    public static void onRiderRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        try {
            if (event.isCanceled() || event.getLevel().f_46443_) return;
            Player p = event.getEntity();
            if (p != null && riderRestricted(p)) event.setCanceled(true);
        } catch (Throwable t) {
            logOnce("rightclick_block", t);
        }
    }

    @SubscribeEvent
    public static void onRiderRightClickItem(PlayerInteractEvent.RightClickItem event) {
        try {
            if (event.isCanceled() || event.getLevel().f_46443_) return;
            Player p = event.getEntity();
            if (p != null && riderRestricted(p)) event.setCanceled(true);
        } catch (Throwable t) {
            logOnce("rightclick_item", t);
        }
    }

    /** {@code rider} bir oyuncuya biniyorsa VE o oyuncu hareket halindeyse true. */
    private static boolean riderRestricted(Player rider) {
        // Only a player vehicle counts; riding any other entity never restricts.
        if (rider == null || !rider.m_20159_()) return false;
        Entity vehicle = rider.m_20202_();
        if (!(vehicle instanceof Player owner)) return false;
        return MorphRiderPolicy.restrictsRider(MorphRiderState.ownerMoving(owner));
    }

    private static void logOnce(String key, Throwable t) {
        // add returns false for a key already present, so each key is logged at most once per JVM
        // run, even across threads.
        if (LOGGED.add(key)) {
            LOG.warn("[MorphRider] '{}' isleyicisi hata verdi; ozellik devre disi, oyun akisi korundu.", key, t);
        }
    }

    /**
     * Declared after its use, but as a static field it is initialised before any handler can run.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();
}
