/*
 * Attaches per-player morph data to players and keeps clients in step with it through login,
 * tracking by other players, a periodic heartbeat, death, respawn cloning and logout. Login and
 * the heartbeat record what was last broadcast in four maps keyed by the player's UUID, so the
 * heartbeat only sends when the string from morphStateKey changes. Logout removes those entries.
 * Death decides what is lost from Config flags, and the clone handler then copies what survives
 * from the old player's capability into the new one. Every network send happens only for a
 * ServerPlayer.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.handler.MutantMorphHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class CapabilityEvents {

    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceLocation MORPH_CAP_ID = ResourceLocation.fromNamespaceAndPath("morphosof", "morph");

    /**
     * A player is checked only on END-phase ticks where the counter read in onPlayerTick is a
     * multiple of this value: 0, 100 and 200 pass, while 150 returns early.
     */
    private static final int MORPH_SYNC_HEARTBEAT_TICKS = 100;
    /**
     * Holds the key from morphStateKey for each player. A missing entry reads as null, which never
     * equals a key, so after logout or a fresh start the first heartbeat check always broadcasts.
     */
    private static final Map<UUID, String> LAST_SENT_MORPH_STATE = new ConcurrentHashMap<>();
    // Last morph snapshot sent per player, used to build transition packets for watchers.
    private static final Map<UUID, Optional<EntityType<?>>> LAST_SENT_MORPH_TYPE = new ConcurrentHashMap<>();
    /**
     * Values are wrapped in Optional because ConcurrentHashMap rejects null values, so "no morph"
     * is stored as Optional.empty() and unwrapped with orElse(null) in onPlayerTick.
     */
    private static final Map<UUID, Optional<MorphVariant>> LAST_SENT_MORPH_VARIANT = new ConcurrentHashMap<>();
    private static final Map<UUID, Optional<PlayerMorphData>> LAST_SENT_MORPH_PLAYER = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Only Player entities get the provider, so getCapability on any other entity is empty and
        // the ifPresent blocks below never run for them.
        if (event.getObject() instanceof Player) {
            event.addCapability(MORPH_CAP_ID, new MorphCapabilityProvider());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        // Dropping the snapshot means that after a re-login the heartbeat finds no previous key
        // and sends again.
        LAST_SENT_MORPH_STATE.remove(player.m_20148_());
        LAST_SENT_MORPH_TYPE.remove(player.m_20148_());
        LAST_SENT_MORPH_VARIANT.remove(player.m_20148_());
        LAST_SENT_MORPH_PLAYER.remove(player.m_20148_());
        MorphCommonEventHandler.clearPlayer(player.m_20148_());
        MorphSoundHandler.clearPlayer(player.m_19879_());
        BiomassHandler.clearPlayer(player.m_20148_());
        // These handlers are only called when the loading environment is the client dist.
        if (FMLEnvironment.dist == Dist.CLIENT) { MorphEventHandler.clearPlayer(player.m_20148_()); MorphEventHandler.clearAnimationCache(player.m_19879_()); }
        // Posted last, after every per-player cache above has been cleared.
        MinecraftForge.EVENT_BUS.post(new MorphEvent.Demorph(player));
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event
    ) {
        Player player = event.getEntity();
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {

            // When morphs are not kept across relog, an active morph is removed and attributes are
            // reset before the capability is cleared. clearMorph runs even when there was no
            // current morph.
            if (!Config.KEEP_MORPH_ON_RELOG.get()) {
                if (cap.getCurrentMorph() != null) {
                    MorphManager.removeMorph(player);
                    MorphAttributeHandler.resetPlayerAttributes(player);
                }
                cap.clearMorph();
            }
            // Donusen dagitimi: henuz karari olmayan oyuncuya join'de bir kez olasilik uygula.
            // Only a draw that actually produced a shifter gets the one-time chat line.
            if (ShifterGate.modeOn()) {
                // The roll happens at most once per player: once isShifterDecided is true, later
                // joins skip it. The value passed in is the random draw that rollIfUndecided
                // compares against.
                if (!cap.isShifterDecided() && ShifterGate.randomOnJoin()) {
                    boolean becameShifter = ShifterGate.rollIfUndecided(cap, player.m_217043_().m_188500_());
                    LOGGER.info("[Morph] Donusen dagitimi: {} -> {} (olasilik {})",
                            player.m_7755_().getString(),
                            ShifterPolicy.describe(cap.isShifter(), cap.isShifterDecided()),
                            ShifterGate.chance());
                    if (becameShifter) {
                        player.m_5661_(Component.m_237115_("morph.race.became"), false);
                    }
                }
                // Kapi acik ve donusen degil -> guvenlik: aktif morph yok.
                if (!cap.isShifter() && (cap.getCurrentMorph() != null || cap.getCurrentPlayerMorph() != null)) {
                    MorphManager.removeMorph(player);
                    MorphAttributeHandler.resetPlayerAttributes(player);
                    cap.clearMorph();
                }
            }
            // The capability edits above run on either side, but packets are only built for a
            // server-side player.
            if (player instanceof ServerPlayer sp) {
                // Race state to the joiner (so their screen knows the gate).
                ShifterGate.syncTo(sp, cap);
                // The snapshot is recorded before sending, so the first heartbeat sees an equal
                // key and does not rebroadcast the login state.
                markMorphStateSent(sp, cap);
                NetworkHandler.CHANNEL.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                        SyncMorphPacket.currentStatePacket(sp, cap)
                );

                // Old Giant unlocks become the Zombie (Giant) variant.
                if (cap.hasUnlocked(EntityType.f_20454_)) {
                    // The target type is unlocked, and a variant with Giant=true and IsBaby=false
                    // is added only if it is missing. The old unlock is then removed, so later
                    // logins fail hasUnlocked and the migration runs once. This happens before the
                    // unlock list is sent, so the client receives the migrated list.
                    cap.unlock(EntityType.f_20501_);
                    CompoundTag giantTag = new CompoundTag();
                    giantTag.m_128379_("Giant", true);
                    giantTag.m_128379_("IsBaby", false);
                    MorphVariant giantVariant = new MorphVariant(EntityType.f_20501_, giantTag);
                    if (!cap.hasUnlockedVariant(giantVariant)) {
                        cap.unlockVariant(giantVariant);
                    }
                    cap.removeUnlocked(EntityType.f_20454_);
                    LOGGER.info("[Morph] Migrated old Giant unlock to Zombie (Giant) variant for {}",
                        player.m_7755_().getString());
                }
                
                NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                    new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                );

                // Biomass and upgrade values exist only on the Impl class, so other capability
                // types send no biomass packet.
                if (cap instanceof IMorphCapability.Impl impl) {
                    NetworkHandler.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> sp),
                            new SyncBiomassPacket(impl.getBiomass(), impl.getUpgradeCapacity(), impl.getUpgradeAbsorption(), impl.getUpgradeRegen())
                    );
                }

                NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        SyncFavoritesPacket.fromCapability(cap)
                );

                LOGGER.info("[Morph] Giriş: {} morph gönderildi.", cap.getUnlockedMorphs().size());
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerStartTracking(PlayerEvent.StartTracking event) {
        // Non-player targets, non-server viewers and self-tracking are skipped. The player's own
        // client gets its state from the login, heartbeat and death sends instead.
        if (!(event.getTarget() instanceof Player tracked)) return;
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (tracked == viewer) return;

        tracked.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            // Send the correct packet for the tracked player (player / variant / vanilla).
            // Variant before plain type so baby/color renders for late-tracking clients.
            EntityType<?> type = cap.getCurrentMorph();
            PlayerMorphData pm = cap.getCurrentPlayerMorph();
            MorphVariant v = cap.getCurrentVariant();
            SyncMorphPacket pkt;
            // The order is player morph first, then the variant only when its type equals the
            // current type, then the plain type. For example, a current zombie type with a
            // skeleton variant sends the plain zombie packet. A null type still sends a packet,
            // with no morph.
            if (pm != null) {
                pkt = new SyncMorphPacket(tracked.m_19879_(), tracked.m_20148_(), pm);
            } else if (type != null && v != null && v.getType() == type) {
                pkt = new SyncMorphPacket(tracked.m_19879_(), tracked.m_20148_(), v);
            } else {
                pkt = new SyncMorphPacket(tracked.m_19879_(), tracked.m_20148_(), type);
            }
            NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> viewer),
                    pkt
            );
        });
    }

    /**
     * Called at login. The heartbeat writes the same four maps itself, so both paths must store
     * the same fields to keep the comparison consistent.
     */
    static void markMorphStateSent(ServerPlayer sp, IMorphCapability cap) {
        LAST_SENT_MORPH_STATE.put(sp.m_20148_(), morphStateKey(cap));
        LAST_SENT_MORPH_TYPE.put(sp.m_20148_(), Optional.ofNullable(cap.getCurrentMorph()));
        LAST_SENT_MORPH_VARIANT.put(sp.m_20148_(), Optional.ofNullable(cap.getCurrentVariant()));
        LAST_SENT_MORPH_PLAYER.put(sp.m_20148_(), Optional.ofNullable(cap.getCurrentPlayerMorph()));
    }

    /**
     * Builds a comparable string with the same priority as the tracking packet, for example "p:"
     * plus a UUID, "v:" plus a type id, ":" and the NBT, "m:" plus a type id, or "none". A variant
     * whose type differs from the current type falls through to "m:". Null NBT is rendered as an
     * empty tag, so null and empty NBT give the same key.
     */
    private static String morphStateKey(IMorphCapability cap) {
        PlayerMorphData pm = cap.getCurrentPlayerMorph();
        EntityType<?> type = cap.getCurrentMorph();
        MorphVariant variant = cap.getCurrentVariant();
        if (pm != null) {
            return "p:" + pm.getPlayerUUID();
        }
        if (type != null && variant != null && variant.getType() == type) {
            return "v:" + EntityType.m_20613_(type) + ":"
                    + (variant.getNbtData() != null ? variant.getNbtData() : new CompoundTag());
        }
        if (type != null) {
            return "m:" + EntityType.m_20613_(type);
        }
        return "none";
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Filtering to one phase makes the check run once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        // The cheap modulo test comes before the capability lookup, so most ticks cost nothing
        // beyond this line.
        if (player.f_19797_ % MORPH_SYNC_HEARTBEAT_TICKS != 0) return;
        if (!(player instanceof ServerPlayer sp)) return;

        sp.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            String stateKey = morphStateKey(cap);
            // If the key is unchanged since the last send, nothing is sent and the snapshot stays
            // as it is.
            if (stateKey.equals(LAST_SENT_MORPH_STATE.get(sp.m_20148_()))) {
                return;
            }
            // Read the previous snapshot before updating it so a transition packet can be built.
            EntityType<?> oldType = LAST_SENT_MORPH_TYPE.getOrDefault(
                    sp.m_20148_(), Optional.empty()).orElse(null);
            MorphVariant oldVariant = LAST_SENT_MORPH_VARIANT.getOrDefault(
                    sp.m_20148_(), Optional.empty()).orElse(null);
            PlayerMorphData oldPlayer = LAST_SENT_MORPH_PLAYER.getOrDefault(
                    sp.m_20148_(), Optional.empty()).orElse(null);

            EntityType<?> newType = cap.getCurrentMorph();
            MorphVariant newVariant = cap.getCurrentVariant();
            PlayerMorphData newPlayer = cap.getCurrentPlayerMorph();
            // A variant that does not match the current type is dropped, mirroring morphStateKey.
            // This keeps the stored snapshot and the packet consistent with the key.
            if (newVariant != null && newVariant.getType() != newType) newVariant = null;

            // The old values were read above, so overwriting now still leaves them available for
            // the transition packet.
            LAST_SENT_MORPH_STATE.put(sp.m_20148_(), stateKey);
            LAST_SENT_MORPH_TYPE.put(sp.m_20148_(), Optional.ofNullable(newType));
            LAST_SENT_MORPH_VARIANT.put(sp.m_20148_(), Optional.ofNullable(newVariant));
            LAST_SENT_MORPH_PLAYER.put(sp.m_20148_(), Optional.ofNullable(newPlayer));

            SyncMorphPacket transitionMsg = SyncMorphPacket.watcherPacket(
                    sp.m_19879_(), sp.m_20148_(),
                    newType, newVariant, newPlayer,
                    oldType, oldVariant, oldPlayer);
            // When watcherPacket returns null, the full current state is sent instead. The same
            // packet goes to trackers and to the player.
            SyncMorphPacket pkt = transitionMsg != null ? transitionMsg : SyncMorphPacket.currentStatePacket(sp, cap);
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                    pkt
            );
            LOGGER.info("[Morph] heartbeat yayin: {} -> {} (transition={})",
                    sp.m_7755_().getString(), stateKey, transitionMsg != null);
        });
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            // The mutant morph handler may take over the death; then it is canceled.
            if (player instanceof ServerPlayer mutantDead) {
                String mutantPath = MutantMorphHandler.morphPathOf(mutantDead);
                // If the handler returns true, the death is canceled and everything below is
                // skipped, including capability changes and sync packets.
                if (MutantMorphHandler.onPlayerDeath(mutantDead, mutantPath)) {
                    event.setCanceled(true);
                    return; // The death event was canceled: no morph loss, no cleanup.
                }
            }
            
            // We first check whether to lose the morphs on death (more severe status)
            if (Config.LOSE_MORPHS_ON_DEATH.get()) {
                // Full reset: all morphs lost
                cap.clearMorph();
                // On a full reset all three unlock lists are cleared, and favorites are kept only
                // when KEEP_FAVORITES_ON_DEATH is set.
                cap.clearUnlockedMorphs();
                cap.clearUnlockedPlayers();
                cap.clearUnlockedVariants();
                if (!Config.KEEP_FAVORITES_ON_DEATH.get()) {
                    cap.clearFavorites();
                }
                if (player instanceof ServerPlayer && FMLEnvironment.dist == Dist.CLIENT) {
                    RenderHandler.clearPlayer(player.m_20148_());
                }
            }
            // Otherwise the current morph is cleared unless it is kept on death and not forced clear.
            else if (!Config.KEEP_MORPH_ON_DEATH.get() || Config.CLEAR_MORPH_ON_DEATH.get()) {
                // Just clear the current morph
                cap.clearMorph();
                // Reached when KEEP_MORPH_ON_DEATH is false or CLEAR_MORPH_ON_DEATH is true.
                // Unlocks and favorites stay as they are.
                if (player instanceof ServerPlayer && FMLEnvironment.dist == Dist.CLIENT) {
                    RenderHandler.clearPlayer(player.m_20148_());
                }
            }
            // If KEEP_MORPH_ON_DEATH is true and CLEAR_MORPH_ON_DEATH is not, the morph is preserved (in clone event)

            if (player instanceof ServerPlayer sp) {
                // Sent whichever branch ran, so clients see the cleared or kept state. The
                // heartbeat maps are not updated here, so the next heartbeat compares against the
                // previously recorded key.
                NetworkHandler.CHANNEL.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                        SyncMorphPacket.currentStatePacket(sp, cap)
                );
                // Öldükten sonra her zaman liste + aktif morph senkronize et
                NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                    new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants())
                );
                LOGGER.info("[Morph] Ölüm: {} morph gönderildi.", cap.getUnlockedMorphs().size());

            }
        });
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clones that do not come from a death return with nothing copied.
        if (!event.isWasDeath()) {
            return;
        }
        Player original = event.getOriginal();
        Player newPlayer = event.getEntity();
        LOGGER.info("[Morph] onPlayerClone çalıştı! Ölümden respawn oluyor.");
        // The old player's capabilities must be revived to be read. The finally block invalidates
        // them again even if copying throws.
        original.reviveCaps();
        try {
            original.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(oldCap -> {
                LOGGER.info("[Morph] Eski cap'te {} morph var.", oldCap.getUnlockedMorphs().size());
                newPlayer.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(newCap -> {
                    // The new lists are emptied first, so the copy replaces whatever the fresh
                    // capability held instead of merging with it.
                    newCap.clearUnlockedMorphs();
                    newCap.clearUnlockedPlayers();
                    newCap.clearUnlockedVariants();

                    // The shifter class survives a death, like unlocks.
                    newCap.setShifter(oldCap.isShifter());
                    // Both flags are copied, so an undecided player stays undecided and can still
                    // be rolled on a later join.
                    newCap.setShifterDecided(oldCap.isShifterDecided());

                    // Unlocks are copied before favorites, because player favorites below are
                    // matched against the new capability's unlocked player morphs.
                    for (EntityType<?> type : oldCap.getUnlockedMorphs()) newCap.unlock(type);
                    for (PlayerMorphData data : oldCap.getUnlockedPlayerMorphs()) newCap.unlockPlayer(data);
                    for (MorphVariant variant : oldCap.getUnlockedVariants()) newCap.unlockVariant(variant);
                    
                    // Favorileri de initial olarak aktar
                    for (ResourceLocation rl : oldCap.getFavoriteMobs()) {
                        // Favorite mobs are stored as ids and resolved through the entity type
                        // registry. Ids that resolve to null are skipped.
                        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                        if (type != null) newCap.toggleFavorite(type);
                    }
                    for (UUID uuid : oldCap.getFavoritePlayers()) {
                        // A favorite player is restored only if an unlocked player morph with the
                        // same UUID exists in the new capability. The inner loop stops at the
                        // first match.
                        for (PlayerMorphData data : newCap.getUnlockedPlayerMorphs()) {
                            if (data.getPlayerUUID().equals(uuid)) {
                                newCap.toggleFavorite(data);
                                break;
                            }
                        }
                    }

                    // Biomass durumunu koru
                    if (oldCap instanceof IMorphCapability.Impl oldImpl && newCap instanceof IMorphCapability.Impl newImpl) {
                        // With LOSE_BIOMASS_ON_DEATH, biomass is set to 0.0 and all three upgrades
                        // to 0. Otherwise all four values are copied from the old capability.
                        if (Config.LOSE_BIOMASS_ON_DEATH.get()) {
                            // Ölümde biomass kaybet
                            newImpl.setBiomass(0.0);
                            newImpl.setUpgradeCapacity(0);
                            newImpl.setUpgradeAbsorption(0);
                            newImpl.setUpgradeRegen(0);
                        } else {
                            // Ölümde normal — mevcut değerleri taşı
                            newImpl.setBiomass(oldImpl.getBiomass());
                            newImpl.setUpgradeCapacity(oldImpl.getUpgradeCapacity());
                            newImpl.setUpgradeAbsorption(oldImpl.getUpgradeAbsorption());
                            newImpl.setUpgradeRegen(oldImpl.getUpgradeRegen());
                        }
                    }

                    // Keep the active morph across death if configured.
                    if (Config.KEEP_MORPH_ON_DEATH.get()) {
                        // Transfer current morphs
                        EntityType<?> currentMorph = oldCap.getCurrentMorph();
                        // Each current field is written only when non-null. A null field in the
                        // old capability leaves the new capability's field untouched rather than
                        // writing null.
                        if (currentMorph != null) {
                            newCap.setCurrentMorph(currentMorph);
                        }
                        PlayerMorphData currentPlayerMorph = oldCap.getCurrentPlayerMorph();
                        if (currentPlayerMorph != null) {
                            newCap.setCurrentPlayerMorph(currentPlayerMorph);
                        }
                        MorphVariant currentVariant = oldCap.getCurrentVariant();
                        if (currentVariant != null) {
                            newCap.setCurrentVariant(currentVariant);
                        }
                    } else {
                        // Remove morphs and reset the client
                        newCap.clearMorph();
                        // The entity morph, the player morph and the variant are all reset, so no
                        // part of the old appearance carries over.
                        newCap.clearPlayerMorph();
                        newCap.setCurrentVariant(null);
                        if (newPlayer instanceof ServerPlayer && FMLEnvironment.dist == Dist.CLIENT) {
                            RenderHandler.clearPlayer(newPlayer.m_20148_());
                        }
                    }

                    // Favorileri aktar
                    for (ResourceLocation mobRL : oldCap.getFavoriteMobs()) {
                        // Each entry has its own try, so an exception on one id skips only that
                        // id. The player UUIDs below are added without any unlock check.
                        try {
                            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(mobRL);
                            if (type != null) newCap.addFavoriteUnchecked(type);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    for (UUID playerUUID : oldCap.getFavoritePlayers()) {
                        newCap.addFavoriteUnchecked(playerUUID);
                    }

                    LOGGER.info("[Morph] Yeni cap'e {} morph taşındı.", newCap.getUnlockedMorphs().size());

                    if (newPlayer instanceof ServerPlayer sp) {
                        ServerLevel level = sp.m_284548_();
                        // The unlock list, race state, morph state and favorites are passed as one
                        // task to execute. The lambda reads newCap when it runs, so it sends
                        // whatever the capability holds at that moment.
                        level.m_7654_().execute(() -> {
                            LOGGER.info("[Morph] Respawn sonrası paketler gönderiliyor - {} morph, {} player morph, {} variant",
                                    newCap.getUnlockedMorphs().size(),
                                    newCap.getUnlockedPlayerMorphs().size(),
                                    newCap.getUnlockedVariants().size());

                            SyncUnlockedMorphsPacket packet = new SyncUnlockedMorphsPacket(
                                    newCap.getUnlockedMorphs(),
                                    newCap.getUnlockedPlayerMorphs(),
                                    newCap.getUnlockedVariants()
                            );
                            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), packet);

                            // The kept class has to reach the new body's HUD/gating.
                            ShifterGate.syncTo(sp, newCap);

                            NetworkHandler.CHANNEL.send(
                                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                                    SyncMorphPacket.currentStatePacket(sp, newCap)
                            );

                            NetworkHandler.CHANNEL.send(
                                    PacketDistributor.PLAYER.with(() -> sp),
                                    SyncFavoritesPacket.fromCapability(newCap)
                            );

                            LOGGER.info("[Morph] Respawn paketleri gönderildi! {} morph, {} favorites.",
                                    newCap.getUnlockedMorphs().size(), newCap.getFavoriteMobs().size() + newCap.getFavoritePlayers().size());
                        });
                        // The biomass packet is sent directly here, outside the task given to
                        // execute.
                        if (newCap instanceof IMorphCapability.Impl impl) {
                            NetworkHandler.CHANNEL.send(
                                    PacketDistributor.PLAYER.with(() -> sp),
                                    new SyncBiomassPacket(impl.getBiomass(), impl.getUpgradeCapacity(), impl.getUpgradeAbsorption(), impl.getUpgradeRegen())
                            );
                        }
                    }
                });
            });
        } finally {
            original.invalidateCaps();
        }
    }
}
