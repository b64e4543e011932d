/*
 * On each server tick, visits every player in every server level and reconciles that player's
 * invisible part entities with the render size from MorphCommonEventHandler.dragonRenderSize. A
 * positive size either spawns a full set of parts or updates the size on the existing set, and a
 * size of zero or below removes them. TRACKED is the shared map from player UUID to part list.
 * clear removes a player's entry and discards its live parts; it also runs on logout and dimension
 * change, so a set left in the old level is dropped.
 */
package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the {@link MorphPartEntity} parts in sync with morphed players on the server:
 * spawns them, updates their render size from
 * {@link MorphCommonEventHandler#dragonRenderSize}, and removes them when no longer needed.
 */
@Mod.EventBusSubscriber(modid = "morphosof", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MorphPartHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("morphosof/parts");

    /** Live parts per player (UUID -> parts). */
    private static final Map<UUID, List<MorphPartEntity>> TRACKED = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires for both START and END, so filtering to END runs maintenance once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        try {
            for (ServerLevel level : server.m_129785_()) {
                for (ServerPlayer sp : level.m_6907_()) maintain(sp);
            }
        } catch (Throwable t) {
            // Never let part maintenance crash the server tick.
            if (partDebug()) LOGGER.warn("[MorphPart] tick hatasi: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity());
    }

    /** Spawn, rescale, or remove the player's parts according to the current render size. */
    public static void maintain(Player player) {
        // Parts are owned by the server only; a null player or a client-side level is ignored.
        if (player == null || player.m_9236_().f_46443_) return;
        // spawn needs MorphEntities.MORPH_PART, so nothing is done while MorphEntities reports it
        // unavailable.
        if (!MorphEntities.available()) return;
        float renderSize = MorphCommonEventHandler.dragonRenderSize(player);
        List<MorphPartEntity> parts = TRACKED.get(player.m_20148_());

        if (renderSize <= 0.0f) {
            if (parts != null) clear(player);
            return;
        }
        // A set that fails any check is thrown away entirely and rebuilt. For example, if one of
        // its parts was removed, all of them are discarded and a fresh set is spawned.
        if (parts != null && !usable(parts, player)) {
            clear(player);
            parts = null;
        }
        if (parts == null) {
            // Even an empty list is stored. With a nonzero part count it fails usable on the next
            // tick, so spawning is retried.
            TRACKED.put(player.m_20148_(), spawn(player, renderSize));
        } else {
            // setRenderSize no-ops when unchanged, so this only re-syncs real changes.
            for (MorphPartEntity part : parts) part.setRenderSize(renderSize);
        }
    }

    private static boolean usable(List<MorphPartEntity> parts, Player player) {
        // A missing or extra part invalidates the set.
        if (parts.size() != MorphDragonParts.count()) return false;
        for (MorphPartEntity part : parts) {
            if (part == null || part.m_213877_() || part.m_9236_() != player.m_9236_()) return false;
            // The part's synced owner id must still equal this player's entity id.
            if (!part.isOwnedBy(player)) return false;
        }
        return true;
    }

    private static List<MorphPartEntity> spawn(Player player, float renderSize) {
        List<MorphPartEntity> out = new ArrayList<>(MorphDragonParts.count());
        // Outside a ServerLevel nothing is spawned and an empty list is returned.
        if (!(player.m_9236_() instanceof ServerLevel level)) return out;
        EntityType<MorphPartEntity> type = MorphEntities.MORPH_PART.get();
        double scale = MorphDragonParts.scale(renderSize);
        for (MorphDragonParts.Part part : MorphDragonParts.DRAGON) {
            MorphPartEntity entity = new MorphPartEntity(type, level);
            // Owner, index and size are bound before the entity is added, so its synced data is
            // already set when it enters the level.
            entity.setup(player.m_19879_(), part.index(), renderSize);
            // Place the part at its final position before adding it to the level.
            MorphDragonParts.Box box = MorphDragonParts.place(
                    part, scale, player.f_20883_, player.m_20185_(), player.m_20186_(), player.m_20189_());
            entity.m_6034_(box.x(), box.y(), box.z());
            level.m_7967_(entity);
            out.add(entity);
        }
        if (partDebug()) {
            LOGGER.info("[MorphPart] kuruldu: {} parca={} renderSize={} olcek={}",
                    player.m_7755_().getString(), out.size(), renderSize, scale);
        }
        return out;
    }

    public static void clear(Player player) {
        if (player == null) return;
        // The map entry is removed first, so it is gone even when every part was already removed
        // elsewhere.
        List<MorphPartEntity> parts = TRACKED.remove(player.m_20148_());
        if (parts == null) return;
        for (MorphPartEntity part : parts) {
            if (part != null && !part.m_213877_()) part.m_146870_();
        }
        if (partDebug()) {
            LOGGER.info("[MorphPart] silindi: {} parca={}", player.m_7755_().getString(), parts.size());
        }
    }

    private static boolean partDebug() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // any failure reading it counts as off.
        try { return Boolean.getBoolean("morphosof.partDebug"); } catch (Throwable t) { return false; }
    }

    private MorphPartHandler() {}
}
