// Stand-in for Minecraft's MultiPlayerGameMode (host, not rebuilt): the client's attack, interact and use: the server's player acts on the server's entity (the packet), the client's on its copy.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    // Mining held on a block; the stand-in keeps no break progress (true while there is a block).
    public boolean m_105283_(BlockPos pos, Direction face) { // continueDestroyBlock
        return !minecraft.f_91073_.m_8055_(pos).m_60795_();
    }

    public void m_105223_(Player player, Entity target) { // attack
        ServerPlayer sp = minecraft.serverPlayer();
        Entity serverTarget = sp == null ? null : sp.m_284548_().m_6815_(target.m_19879_());
        if (serverTarget != null && !sp.m_5833_()) sp.m_5706_(serverTarget);
        if (!player.m_5833_()) player.m_5706_(target);
    }

    public InteractionResult m_105226_(Player player, Entity target, InteractionHand hand) { // interact
        ServerPlayer sp = minecraft.serverPlayer();
        Entity serverTarget = sp == null ? null : sp.m_284548_().m_6815_(target.m_19879_());
        if (serverTarget != null && !sp.m_5833_()) sp.m_36157_(serverTarget, hand);
        return player.m_5833_() ? InteractionResult.PASS : player.m_36157_(target, hand);
    }

    public InteractionResult m_233721_(Player player, InteractionHand hand) { // useItem
        if (player.m_5833_()) return InteractionResult.PASS;
        InteractionResult client = player.useInAir(hand);
        ServerPlayer sp = minecraft.serverPlayer();
        if (sp != null && !player.m_21120_(hand).m_41619_()) sp.useInAir(hand);
        return client;
    }
}
