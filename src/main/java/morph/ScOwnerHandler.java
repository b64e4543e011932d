package morph;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Holds server-side state in static plain HashMaps: a cooldown stamp per player UUID and, per
 * ServerLevel, the tick at which each opened scanner door's lower block should close. A level
 * stays a key only while it has pending timers.
 */
public class ScOwnerHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Tufan onleyici rate limit (tick). */
    private static final Map<UUID, Integer> breakCooldownTicks = new HashMap<>();

    /** Scanner kapı otomatik kapanma zamanı (seviye -> alt blok -> tick). */
    private static final Map<ServerLevel, Map<BlockPos, Long>> doorCloseAt = new HashMap<>();
    /** Scanner kapı sağ tıkta 4 sn açık kalır. */
    private static final long SC_DOOR_OPEN_TICKS = 80L;

    /* ─────────────────────────── okuma ─────────────────────────── */

    /** Capability'den şu anki morph verisini okur; null ise morph yok. */
    public static PlayerMorphData getPlayerMorph(Player player) {
        // Any failure reading the capability, including a missing capability, is reported as no
        // morph.
        try {
            IMorphCapability data = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            return data != null ? data.getCurrentPlayerMorph() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * SC ScannerDoor/IOwnable blok sahibi morph ismine ait mi?
     * UUID veya isim eşleşmesi.
     */
    public static boolean isScBlockOwnedByMorph(Level level, BlockPos pos, PlayerMorphData morph) {
        if (morph == null || level == null || pos == null) return false;
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return false;
        try {
            // SecurityCraft types are reached only by reflection. A missing class or method, or a
            // non-String result, ends in the catch below and counts as not owned.
            Class<?> iOwnable = Class.forName("net.geforcemods.securitycraft.api.IOwnable");
            if (!iOwnable.isInstance(be)) return false;
            Object owner = iOwnable.getMethod("getOwner").invoke(be);
            if (owner == null) return false;
            String uuidStr = (String) owner.getClass().getMethod("getUUID").invoke(owner);
            String name    = (String) owner.getClass().getMethod("getName").invoke(owner);

            if (morph.getPlayerUUID() != null && uuidStr != null) {
                String morphUuid = morph.getPlayerUUID().toString();
                // The owner UUID is accepted hyphenated or bare and case-insensitively, so a
                // 36-character morph UUID also matches its 32-character form without hyphens.
                if (morphUuid.equalsIgnoreCase(uuidStr) || morphUuid.replace("-", "").equalsIgnoreCase(uuidStr)) {
                    return true;
                }
            }
            // Name is only a fallback once the UUID did not match. A null name on either side
            // means not owned.
            if (morph.getPlayerName() != null && name != null) {
                return morph.getPlayerName().equalsIgnoreCase(name);
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Blokları kıracak rate-limit: aynı oyuncu için 8 tick (≈0.4 sn) min aralık. */
    public static boolean checkBreakCooldown(UUID playerUuid, int currentServerTick) {
        Integer last = breakCooldownTicks.get(playerUuid);
        // Example: a stamp of 100 rejects ticks 101-107 and accepts 108, which becomes the new
        // stamp. A rejected call never moves the stamp.
        if (last != null && (currentServerTick - last) < 8) return false;
        breakCooldownTicks.put(playerUuid, currentServerTick);
        return true;
    }

    /* ─────────────────── scanner kapı aç/kapa ─────────────────── */

    /** Sağ tık sonrası scanner kapıyı tarama süresince aç + oto kapanma zamanla. */
    public static void requestOpenScannerDoor(ServerPlayer player, BlockPos hitPos) {
        ServerLevel level = player.m_284548_();
        if (level == null || hitPos == null || !level.m_46749_(hitPos)) return;
        BlockPos lower = resolveScannerDoorLower(level, hitPos);
        if (lower == null) return;

        // Erişim mesafesi kontrolü (anti-cheat: uzaktan açılamasın)
        if (player.m_20183_().m_123331_(lower) > 49.0d) return;

        // Rate-limit
        if (!checkBreakCooldown(player.m_20148_(), level.m_7654_().m_129921_())) return;

        // Oyuncuya ait mi?
        PlayerMorphData morph = getPlayerMorph(player);
        // The rate-limit slot is already used by this point, so an attempt that fails the checks
        // below still blocks the next 8 ticks.
        if (morph == null) return;
        // Ownership is read at lower.m_7494_(), not at lower itself.
        BlockPos doorPos = lower.m_7494_();
        if (!isScBlockOwnedByMorph(level, doorPos, morph)) return;

        BlockState lowerState = level.m_8055_(lower);
        if (!isScScannerDoorBlock(lowerState)) return;
        if (!lowerState.m_61138_(DoorBlock.f_52727_)) return;

        Map<BlockPos, Long> timers = doorCloseAt.computeIfAbsent(level, k -> new HashMap<>());
        boolean open = lowerState.m_61143_(DoorBlock.f_52727_);
        // A closed door is opened and given a close time. An open door only has its time pushed
        // back if this handler scheduled it, so doors opened another way are never auto-closed
        // here. Example: opened at tick 1000, it closes at 1080.
        if (!open) {
            setDoorOpen(level, lower, true);
            timers.put(lower, level.m_7654_().m_129921_() + SC_DOOR_OPEN_TICKS);
            LOGGER.info("[MorphSC] Scanner kapı açıldı (sağ tık, kafasız): {} -> {}",
                player.m_7755_().getString(), lower);
        } else if (timers.containsKey(lower)) {
            timers.put(lower, level.m_7654_().m_129921_() + SC_DOOR_OPEN_TICKS);
        }
    }

    /** Scanner kapı bloğu mu (açık/kapalı)? */
    public static boolean isScScannerDoorBlock(BlockState state) {
        if (state == null || state.m_60795_()) return false;
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return key != null && "securitycraft".equals(key.m_135827_()) && "scanner_door".equals(key.m_135815_());
    }

    /** Scanner kapı hem alt hem üst bloğunu aç/kapa. */
    private static void setDoorOpen(ServerLevel level, BlockPos lower, boolean open) {
        BlockState lowerState = level.m_8055_(lower);
        BlockState upperState = level.m_8055_(lower.m_7494_());
        if (lowerState.m_61138_(DoorBlock.f_52727_)) {
            level.m_7731_(lower, lowerState.m_61124_(DoorBlock.f_52727_, open), 3);
        }
        // The second block is switched only if it is also a scanner door with the same property,
        // so a broken pair changes just the lower half.
        if (isScScannerDoorBlock(upperState) && upperState.m_61138_(DoorBlock.f_52727_)) {
            level.m_7731_(lower.m_7494_(), upperState.m_61124_(DoorBlock.f_52727_, open), 3);
        }
        // A sound failure must not skip the game event below.
        try {
            level.m_5594_(null, lower, open ? SoundEvents.f_12056_ : SoundEvents.f_12055_,
                SoundSource.BLOCKS, 1.0f, level.f_46441_.m_188501_() * 0.1f + 0.9f);
        } catch (Throwable ignored) {}
        level.m_220407_(open ? GameEvent.f_157796_
            : GameEvent.f_157793_, lower,
            GameEvent.Context.m_223717_((Entity) null));
    }

    /** Verilen pozisyondan scanner kapının alt bloğunu çöz (üst/alt ikisini de deneyerek). */
    public static BlockPos resolveScannerDoorLower(Level level, BlockPos pos) {
        if (level == null || pos == null) return null;
        BlockPos p = pos;
        BlockState st = level.m_8055_(p);
        // When pos is not a scanner door, the positions from m_7494_ and then m_7495_ are tried.
        // The first match wins, and no match gives null.
        if (!isScScannerDoorBlock(st)) {
            BlockState up = level.m_8055_(p.m_7494_());
            if (isScScannerDoorBlock(up)) { st = up; p = p.m_7494_(); }
            else {
                BlockState down = level.m_8055_(p.m_7495_());
                if (isScScannerDoorBlock(down)) { st = down; p = p.m_7495_(); }
                else return null;
            }
        }
        // A match on the upper half is moved to the block below it, so timers are always keyed by
        // the lower block.
        if (st.m_61138_(DoorBlock.f_52730_) && st.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) {
            return p.m_7495_();
        }
        return p;
    }

    /** Scanner kapı otomatik-kapanma tick hook'u. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        if (doorCloseAt.isEmpty()) return;
        long now = event.getServer().m_129921_();
        Iterator<Map.Entry<ServerLevel, Map<BlockPos, Long>>> outer = doorCloseAt.entrySet().iterator();
        while (outer.hasNext()) {
            Map.Entry<ServerLevel, Map<BlockPos, Long>> e = outer.next();
            ServerLevel level = e.getKey();
            Map<BlockPos, Long> inner = e.getValue();
            Iterator<Map.Entry<BlockPos, Long>> it = inner.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<BlockPos, Long> de = it.next();
                // Because of >=, a deadline that was skipped over still closes on the next tick.
                if (now >= de.getValue()) {
                    // The entry is removed through the iterator before closing, so the map is
                    // never changed outside the iteration.
                    it.remove();
                    closeScannerDoor(level, de.getKey());
                }
            }
            // Dropping empty level maps keeps the isEmpty shortcut above effective.
            if (inner.isEmpty()) outer.remove();
        }
    }

    private static void closeScannerDoor(ServerLevel level, BlockPos lower) {
        if (level == null || lower == null) return;
        // The timer is already gone here. A door that is unloaded, replaced or already closed is
        // left as it is, with no sound.
        if (!level.m_46749_(lower)) return;
        BlockState st = level.m_8055_(lower);
        if (!isScScannerDoorBlock(st) || !st.m_61138_(DoorBlock.f_52727_)) return;
        if (!st.m_61143_(DoorBlock.f_52727_)) return;
        setDoorOpen(level, lower, false);
    }

}
