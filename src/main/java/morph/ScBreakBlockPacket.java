/*
 * Carries one block position from client to server, where the block is broken for the sender after
 * a chain of checks. The handler runs on the server thread through enqueueWork and stops silently
 * at the first failed check. In order, it checks for a sender, a loaded position, range, the
 * cooldown, the sender's PlayerMorphData, ownership of the block by that data, and a non-air
 * state.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Morph'a ait reinforced bloğu kırma isteği.
 */
public class ScBreakBlockPacket {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The only payload. It is written and read as a single block position.
     */
    private final BlockPos pos;

    public ScBreakBlockPacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(ScBreakBlockPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
    }

    public static ScBreakBlockPacket decode(FriendlyByteBuf buf) {
        return new ScBreakBlockPacket(buf.m_130135_());
    }

    public static void handle(ScBreakBlockPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || msg.pos == null) return;

            ServerLevel level = player.m_284548_();
            if (level == null || !level.m_46749_(msg.pos)) return;

            // En fazla 10 blok uzaklık (mesafe karesi)
            if (player.m_20183_().m_123331_(msg.pos) > 10.0 * 10.0) return;
            // The cooldown is keyed by the sender's UUID and is consulted only after the position
            // and range tests pass.
            if (!ScOwnerHandler.checkBreakCooldown(player.m_20148_(), level.m_7654_().m_129921_())) return;

            PlayerMorphData morph = ScOwnerHandler.getPlayerMorph(player);
            if (morph == null) return;
            if (!ScOwnerHandler.isScBlockOwnedByMorph(level, msg.pos, morph)) return;

            BlockState state = level.m_8055_(msg.pos);
            if (state.m_60795_()) return;

            // The state id is taken before the block is removed, because afterwards the position
            // no longer holds this state. The level event on the next lines needs it.
            int blockId = Block.m_49956_(state);
            level.m_46953_(msg.pos, true, player);
            level.m_46796_(2001, msg.pos, blockId);
            // A failure while playing the break sound is swallowed, so the log line still runs
            // once the block is gone.
            try {
                level.m_5594_(null, msg.pos, state.m_60827_().m_56775_(), SoundSource.BLOCKS, 1.0f, 1.0f);
            } catch (Throwable ignored) {}

            LOGGER.info("[MorphSC] Reinforced k\u0131rma: {} -> {}", player.m_7755_().getString(), msg.pos);
        });
        // The packet is marked handled at once, while the queued work runs later on the server
        // thread.
        ctx.get().setPacketHandled(true);
    }
}
