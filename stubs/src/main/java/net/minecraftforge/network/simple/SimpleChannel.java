// Stand-in for Forge's SimpleChannel (host, not rebuilt): indexed messages sent as bytes: encode, copy the bytes, decode a new message, handle it on the other side.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) { }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("message index out of range: " + index);
        if (byIndex.containsKey(index) || byType.containsKey(messageType))
            throw new IllegalArgumentException("message " + index + " / " + messageType.getName() + " already registered on " + name);
        Message<M> m = new Message<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, m);
        byType.put(messageType, m);
    }

    /** Client to server: handled with the ServerPlayer of the local player as sender. Dropped when no server or player is there. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = localServerPlayer();
        if (sender != null) deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
    }

    /** Server to client: handled on the client when the target reaches the local player, with no sender. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer local = localServerPlayer();
        if (local != null && target.reaches(local)) deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
    }

    /** The server's player for the client's local player (same UUID), or null. */
    private static ServerPlayer localServerPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc == null ? null : mc.f_91074_;
        return server == null || player == null ? null : server.m_6846_().m_11259_(player.m_20148_());
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context context) {
        Message<M> out = (Message<M>) byType.get(message.getClass());
        if (out == null) throw new IllegalArgumentException("unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(out.index);
        out.encoder.accept(message, buf);

        FriendlyByteBuf wire = new FriendlyByteBuf(buf.toByteArray());
        Message<Object> in = (Message<Object>) byIndex.get(wire.readByte() & 0xff);
        Object received = in.decoder.apply(wire);
        if (wire.readableBytes() > 0)
            LOGGER.warn("{} left {} unread bytes of {}", name, wire.readableBytes(), in.type.getSimpleName());
        in.handler.accept(received, () -> context);
    }
}
