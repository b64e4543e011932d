// Stand-in for Forge's PacketDistributor (host, not rebuilt): who a server packet goes to; the one client here is the local player.
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {
    /** To one player (its connection, shared by the player objects of one login: compared by UUID). */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((p, local) -> p.m_20148_().equals(local.m_20148_()));
    /** To the players that track the entity (the same level) and the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(
            (e, local) -> e.m_20148_().equals(local.m_20148_()) || e.m_9236_() == local.m_9236_());

    private final BiPredicate<T, ServerPlayer> reaches;

    private PacketDistributor(BiPredicate<T, ServerPlayer> reaches) {
        this.reaches = reaches;
    }

    public PacketTarget with(Supplier<T> input) {
        T target = input.get();
        return new PacketTarget(local -> reaches.test(target, local));
    }

    public static class PacketTarget {
        private final Predicate<ServerPlayer> reaches;

        PacketTarget(Predicate<ServerPlayer> reaches) {
            this.reaches = reaches;
        }

        /** Whether the client whose player is {@code local} (its server-side player) gets the packet. */
        public boolean reaches(ServerPlayer local) {
            return reaches.test(local);
        }
    }
}
