package morph;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * A player's current form (mob type, variant, player form or none), sent both ways:
 * client -> server when the menu or the keys pick a form (checked, then made the server's state
 * and sent to the trackers), server -> client to show a player's form. A packet built by
 * watcherPacket also carries the form that was left, so watchers can play the transition.
 * On the client, a packet for a player not yet in the level waits and is applied on a later tick.
 */
public class SyncMorphPacket {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final byte NONE = 0;
    private static final byte MOB = 1;
    private static final byte VARIANT = 2;
    private static final byte PLAYER = 3;

    /** Client: packets whose player is not in the client level yet, by player UUID. */
    private static final Map<UUID, SyncMorphPacket> PENDING = new ConcurrentHashMap<>();

    private final int entityId;
    private final UUID playerId;
    private final Form form;
    /** The form left behind (watcherPacket only), else null. */
    private final Form old;

    public SyncMorphPacket(int entityId, UUID playerId, EntityType<?> type) {
        this(entityId, playerId, Form.of(type, null, null), null);
    }

    public SyncMorphPacket(int entityId, UUID playerId, MorphVariant variant) {
        this(entityId, playerId, Form.of(null, variant, null), null);
    }

    public SyncMorphPacket(int entityId, UUID playerId, PlayerMorphData playerMorph) {
        this(entityId, playerId, Form.of(null, null, playerMorph), null);
    }

    private SyncMorphPacket(int entityId, UUID playerId, Form form, Form old) {
        this.entityId = entityId;
        this.playerId = playerId;
        this.form = form;
        this.old = old;
    }

    /** The player's whole current form, as the capability holds it. */
    public static SyncMorphPacket currentStatePacket(ServerPlayer player, IMorphCapability cap) {
        return new SyncMorphPacket(player.m_19879_(), player.m_20148_(), Form.of(cap), null);
    }

    /** A packet carrying old -> new for watchers; null when the form did not change. */
    public static SyncMorphPacket watcherPacket(int entityId, UUID playerId,
            EntityType<?> newType, MorphVariant newVariant, PlayerMorphData newPlayer,
            EntityType<?> oldType, MorphVariant oldVariant, PlayerMorphData oldPlayer) {
        Form now = Form.of(newType, newVariant, newPlayer);
        Form before = Form.of(oldType, oldVariant, oldPlayer);
        if (now.same(before)) return null;
        return new SyncMorphPacket(entityId, playerId, now, before);
    }

    /** Demorphs the player on the server and tells the player and everyone tracking them. */
    public static void clearMorphAuthoritative(ServerPlayer player) {
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return;
        Form before = Form.of(cap);
        applyOnServer(player, cap, Form.NONE);
        broadcast(player, cap, before);
        MorphAttributeHandler.applyMorphImmediately(player);
    }

    public static void encode(SyncMorphPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.m_130077_(msg.playerId);
        writeForm(buf, msg.form);
        buf.writeBoolean(msg.old != null);
        if (msg.old != null) writeForm(buf, msg.old);
    }

    public static SyncMorphPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        UUID playerId = buf.m_130259_();
        Form form = readForm(buf);
        Form old = buf.readBoolean() ? readForm(buf) : null;
        return new SyncMorphPacket(entityId, playerId, form, old);
    }

    public static void handle(SyncMorphPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                ServerPlayer player = ctx.get().getSender();
                if (player != null) handleOnServer(msg, player);
            } else {
                if (applyOnClient(msg)) PENDING.remove(msg.playerId);
                else PENDING.put(msg.playerId, msg);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /** Client: applies waiting packets once their player is in the level; drops them when the level is gone. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        if (Minecraft.m_91087_().f_91073_ == null) {
            PENDING.clear();
            return;
        }
        PENDING.values().removeIf(SyncMorphPacket::applyOnClient);
    }

    // ---- server ----

    private static void handleOnServer(SyncMorphPacket msg, ServerPlayer player) {
        if (!player.m_20148_().equals(msg.playerId)) {
            LOGGER.warn("[Morph] {} sent a morph for another player; ignored", player.m_7755_().getString());
            return;
        }
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            Form want = msg.form;
            if (want.kind() != NONE) {
                if (!player.m_6084_()) {
                    resync(player, cap);
                    return;
                }
                if (!ShifterGate.canMorph(cap)) {
                    ShifterGate.deny(player);
                    resync(player, cap);
                    return;
                }
                want = allowed(cap, want);
                if (want == null) {
                    LOGGER.warn("[Morph] {} asked for a form that is locked or disabled: {}",
                            player.m_7755_().getString(), msg.form);
                    resync(player, cap);
                    return;
                }
            }
            Form before = Form.of(cap);
            applyOnServer(player, cap, want);
            broadcast(player, cap, before);
            MorphAttributeHandler.applyMorphImmediately(player);
            LOGGER.debug("[Morph] {} -> {}", player.m_7755_().getString(), want);
        });
    }

    /** The form as the server will hold it (player forms from the server's own list), or null if refused. */
    private static Form allowed(IMorphCapability cap, Form want) {
        switch (want.kind()) {
            case PLAYER:
                for (PlayerMorphData data : cap.getUnlockedPlayerMorphs()) {
                    if (data.getPlayerUUID().equals(want.player.getPlayerUUID())) return Form.of(null, null, data);
                }
                return null;
            case VARIANT:
                if (isDisabled(want.type)) return null;
                return cap.hasUnlockedVariant(want.variant) || cap.hasUnlocked(want.type) ? want : null;
            case MOB:
                if (isDisabled(want.type)) return null;
                return cap.hasUnlocked(want.type) ? want : null;
            default:
                return want;
        }
    }

    private static boolean isDisabled(EntityType<?> type) {
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return rl == null || Config.isMobDisabled(rl.toString());
    }

    /** Makes {@code want} the server's state: traits of the old form off, of the new form on. */
    static void applyOnServer(ServerPlayer player, IMorphCapability cap, Form want) {
        EntityType<?> oldType = cap.getCurrentMorph();
        EntityType<?> newType = want.player != null ? null : want.type;
        if (newType == null) {
            if (oldType != null) MorphManager.removeMorph(player);
        } else if (newType != oldType) {
            MorphManager.applyMorph(player, newType);
        }
        if (want.player != null) cap.setCurrentPlayerMorph(want.player);
        else if (want.variant != null) cap.setCurrentVariant(want.variant);
        else if (want.type != null) cap.setCurrentMorph(want.type);
        else cap.clearMorph();
    }

    private static void broadcast(ServerPlayer player, IMorphCapability cap, Form before) {
        Form now = Form.of(cap);
        SyncMorphPacket pkt = now.same(before)
                ? currentStatePacket(player, cap)
                : new SyncMorphPacket(player.m_19879_(), player.m_20148_(), now, before);
        CapabilityEvents.markMorphStateSent(player, cap);
        NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), pkt);
    }

    /** Puts the client back on the server's form after a refused request. */
    private static void resync(ServerPlayer player, IMorphCapability cap) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), currentStatePacket(player, cap));
    }

    // ---- client ----

    /** True once applied (or nothing to do); false while the player is not in the client level. */
    private static boolean applyOnClient(SyncMorphPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        Player target = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(msg.playerId)
                ? mc.f_91074_ : mc.f_91073_.m_46003_(msg.playerId);
        if (target == null) {
            Entity byId = mc.f_91073_.m_6815_(msg.entityId);
            if (byId instanceof Player p) target = p;
        }
        if (target == null) return false;
        IMorphCapability cap = target.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return true;
        if (Form.of(cap).same(msg.form)) return true;

        UUID id = target.m_20148_();
        if (msg.old != null && !MorphTransition.isActive(id)) {
            if (msg.old.type != null) MorphTransition.start(id, msg.old.type, msg.old.variant);
            else if (msg.old.player != null) MorphTransition.start(id, msg.old.player);
            else MorphTransition.start(id, new PlayerMorphData(id, target.m_7755_().getString()));
        }
        if (msg.form.player != null) {
            MorphSkinResolver.ensureSkin(msg.form.player);
            cap.setCurrentPlayerMorph(msg.form.player);
        } else if (msg.form.variant != null) {
            cap.setCurrentVariant(msg.form.variant);
        } else if (msg.form.type != null) {
            cap.setCurrentMorph(msg.form.type);
            cap.setCurrentVariant(null);
        } else {
            cap.clearMorph();
        }
        RenderHandler.resetCache(target);
        return true;
    }

    // ---- form ----

    private static void writeForm(FriendlyByteBuf buf, Form f) {
        byte kind = f.kind();
        buf.writeByte(kind);
        switch (kind) {
            case PLAYER -> buf.m_130079_(f.player.serializeNBT());
            case VARIANT -> {
                buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(f.type));
                buf.m_130079_(f.variant.getNbtData());
            }
            case MOB -> buf.m_130085_(ForgeRegistries.ENTITY_TYPES.getKey(f.type));
            default -> { }
        }
    }

    private static Form readForm(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        switch (kind) {
            case PLAYER: {
                CompoundTag tag = buf.m_130260_();
                return tag != null ? Form.of(null, null, PlayerMorphData.deserializeNBT(tag)) : Form.NONE;
            }
            case VARIANT: {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(buf.m_130281_());
                CompoundTag nbt = buf.m_130260_();
                return type != null ? Form.of(null, new MorphVariant(type, nbt), null) : Form.NONE;
            }
            case MOB:
                return Form.of(ForgeRegistries.ENTITY_TYPES.getValue(buf.m_130281_()), null, null);
            default:
                return Form.NONE;
        }
    }

    /** One form: a player form, a variant (with its type), a plain type, or none. */
    record Form(EntityType<?> type, MorphVariant variant, PlayerMorphData player) {
        static final Form NONE = new Form(null, null, null);

        static Form of(EntityType<?> type, MorphVariant variant, PlayerMorphData player) {
            if (player != null) return new Form(null, null, player);
            if (variant != null && (type == null || variant.getType() == type)) {
                return new Form(variant.getType(), variant, null);
            }
            return type != null ? new Form(type, null, null) : NONE;
        }

        static Form of(IMorphCapability cap) {
            return of(cap.getCurrentMorph(), cap.getCurrentVariant(), cap.getCurrentPlayerMorph());
        }

        byte kind() {
            if (player != null) return PLAYER;
            if (variant != null) return VARIANT;
            return type != null ? MOB : SyncMorphPacket.NONE;
        }

        boolean same(Form o) {
            if (type != o.type) return false;
            if ((player == null) != (o.player == null)) return false;
            if (player != null && !player.getPlayerUUID().equals(o.player.getPlayerUUID())) return false;
            return Objects.equals(variant, o.variant);
        }

        @Override
        public String toString() {
            if (player != null) return "player " + player.getPlayerName();
            if (variant != null) return "variant " + variant.getDisplayName();
            return type != null ? String.valueOf(EntityType.m_20613_(type)) : "none";
        }
    }
}
