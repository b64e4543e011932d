/*
 * Turns the local player's input into break and door-open requests. On each client tick it counts
 * how long attack stays held on the same owned block and sends a break request every 15 ticks. A
 * use-key press on a scanner door whose top block is owned sends an open request, at most once per
 * 25 ticks for each door. Mining progress lives in two static fields that persist across ticks.
 */
package morph;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * İstemci tarafı: morph'a ait reinforced blok kırma ve tarama kapısı açma.
 */
public class ScOwnerClientHandler {
    /**
     * The block currently being held on. It is null after any reset, and a different target
     * restarts the count.
     */
    private static BlockPos miningPos = null;
    private static int miningTicks = 0;
    private static final int SC_OPEN_THROTTLE_TICKS = 25;
    private static final Map<String, Integer> clientOpenThrottle = new HashMap<>();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the counter advances once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // Each early exit below clears progress, so an interruption makes the hold start again
        // from zero.
        if (mc.f_91074_ == null || mc.f_91073_ == null) { resetMining(); return; }
        if (mc.f_91080_ != null) { resetMining(); return; }

        // Saldırı tuşu basılı tutulmuyorsa kırma sıfırlanır
        if (!mc.f_91066_.f_92096_.m_90857_()) { resetMining(); return; }

        HitResult hit = mc.f_91077_;
        BlockPos target = (hit instanceof BlockHitResult bh) ? bh.m_82425_() : null;
        if (target == null) { resetMining(); return; }

        PlayerMorphData morph = ScOwnerHandler.getPlayerMorph(mc.f_91074_);
        if (morph == null || !ScOwnerHandler.isScBlockOwnedByMorph(mc.f_91073_, target, morph)) {
            resetMining();
            return;
        }

        // Also catches the first tick after a reset, because equals(null) is false.
        if (!target.equals(miningPos)) {
            miningPos = target;
            miningTicks = 0;
        }
        miningTicks++;

        // Aynı blokta 15 tick basılı tutulunca kırma isteği gönderilir
        if (miningTicks >= 15) {
            // The count is reset after sending, so a steady hold sends one request every 15 ticks:
            // at tick 15, then at tick 30, and so on.
            miningTicks = 0;
            NetworkHandler.CHANNEL.sendToServer(new ScBreakBlockPacket(target));
        }
    }

    private static void resetMining() {
        miningPos = null;
        miningTicks = 0;
    }

    @SubscribeEvent
    public static void onUseScannerDoor(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (mc.f_91080_ != null) return;

        PlayerMorphData morph = ScOwnerHandler.getPlayerMorph(mc.f_91074_);
        if (morph == null) return;
        if (!(mc.f_91077_ instanceof BlockHitResult bh)) return;

        Level level = mc.f_91073_;
        // From here on, the resolved lower position is used for distance, throttling and the
        // packet instead of the clicked block. Ownership is tested one block above it.
        BlockPos lower = ScOwnerHandler.resolveScannerDoorLower(level, bh.m_82425_());
        if (lower == null) return;

        BlockPos top = lower.m_7494_();
        if (!ScOwnerHandler.isScBlockOwnedByMorph(level, top, morph)) return;

        if (mc.f_91074_.m_20275_(lower.m_123341_() + 0.5, lower.m_123342_() + 1.0, lower.m_123343_() + 0.5) > 36.0)
            return;

        // Aynı kapı için tekrarlanan istekleri sınırla
        String key = level.m_46472_().m_135782_() + "|" + lower;
        // The player's own tick counter is the clock for the throttle.
        int now = mc.f_91074_.f_19797_;
        Integer last = clientOpenThrottle.get(key);
        // Dropped only if the last request for this key was under 25 ticks ago. With last at 100,
        // a press at 110 is dropped and one at 125 is sent. If the counter is now below the stored
        // value, the old entry does not block.
        if (last != null && now >= last && now - last < SC_OPEN_THROTTLE_TICKS) return;
        clientOpenThrottle.put(key, now);

        NetworkHandler.CHANNEL.sendToServer(new ScOpenDoorPacket(lower));
        // Only a request that was actually sent swings the hand. Throttled or rejected presses
        // return before this line.
        event.setSwingHand(true);
    }
}
