// Stand-in for Forge's SimpleChannel (host, not rebuilt): indexed messages sent as bytes: encode, copy the bytes, decode a new message, handle it on the other side.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
    // Server packets for the local client sent before its player joined the world; the client takes them
    // at the start of its next tick, as the game's client reads its connection.
    private static final List<Runnable> PENDING = new ArrayList<>();

    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, TickEvent.ClientTickEvent.class, e -> {
            if (e.phase == TickEvent.Phase.START) deliverPending();
        });
    }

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

    /** Client to server: handled with the local player's ServerPlayer as sender; dropped when the client is not in a world. */
    public <M> void sendToServer(M message) {
        Minecraft mc = Minecraft.m_91087_();
        ServerPlayer sender = mc == null || mc.f_91074_ == null ? null : clientServerPlayer();
        if (sender == null) return;
        byte[] bytes = encode(message);
        receive(bytes, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
    }

    /** Server to client: handled on the client (no sender) when the target reaches the local player, once the client is in the world. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer local = clientServerPlayer();
        if (local == null || !target.reaches(local)) return;
        byte[] bytes = encode(message);
        PENDING.add(() -> receive(bytes, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null)));
        deliverPending();
    }

    /** Host: handles, in order, the server packets that waited for the client's player (a respawned one once the client made its new LocalPlayer). */
    public static void deliverPending() {
        Minecraft mc = Minecraft.m_91087_();
        while (!PENDING.isEmpty() && mc != null && mc.f_91074_ != null && mc.serverPlayer() == clientServerPlayer()) PENDING.remove(0).run();
    }

    /** The logged-in ServerPlayer of the client's user (same UUID), or null without server or login. */
    private static ServerPlayer clientServerPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Minecraft mc = Minecraft.m_91087_();
        return server == null || mc == null ? null : server.m_6846_().m_11259_(mc.m_91094_().m_240411_());
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Message<M> out = (Message<M>) byType.get(message.getClass());
        if (out == null) throw new IllegalArgumentException("unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(out.index);
        out.encoder.accept(message, buf);
        return buf.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private void receive(byte[] bytes, NetworkEvent.Context context) {
        FriendlyByteBuf wire = new FriendlyByteBuf(bytes);
        Message<Object> in = (Message<Object>) byIndex.get(wire.readByte() & 0xff);
        Object received = in.decoder.apply(wire);
        if (wire.readableBytes() > 0)
            LOGGER.warn("{} left {} unread bytes of {}", name, wire.readableBytes(), in.type.getSimpleName());
        in.handler.accept(received, () -> context);
    }
}
