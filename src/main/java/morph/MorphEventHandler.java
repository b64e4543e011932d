/*
 * Client-side input and sound driver for morphing, run once per client tick at the END phase. Each
 * tick it reads key states and, through the player's morph capability, opens the morph screens,
 * demorphs, toggles favorites, cycles mob morphs, variants and player morphs, and sends the
 * matching packets so the server applies each change. It also schedules ambient morph sounds and
 * turns held keys into one-shot actions by comparing each key with its state on the previous tick.
 * That previous state is kept in static maps keyed by player UUID, which clearPlayer resets.
 * Transition animations are started before the capability is changed, because
 * MorphTransition.start is always given the form being left.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.handler.MutantMorphPolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * All members are static. Most per-player state lives in concurrent maps keyed by UUID, but the
 * favorite-key fields and sculptorUseHeld are single fields, so they follow whichever player the
 * client currently has.
 */
@OnlyIn(Dist.CLIENT)
public class MorphEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds the System.currentTimeMillis() value from the last time an ambient sound was scheduled
     * for a player. It is written and cleared alongside the tick countdown.
     */
    private static final Map<UUID, Long> lastAmbientSoundTime = new ConcurrentHashMap<>();
    /**
     * Ticks left before the next ambient sound roll. It goes down by one on each unpaused tick
     * while the morph type stays the same.
     */
    private static final Map<UUID, Integer> nextAmbientSoundDelayTicks = new ConcurrentHashMap<>();
    /**
     * The morph type that the ambient schedule was last set up for. A mismatch with the current
     * morph marks a freshly taken morph.
     */
    private static final Map<UUID, EntityType<?>> lastMorphTypeForSound = new ConcurrentHashMap<>();
    /**
     * The ability key's state on the previous tick, used to detect a press and a release. It is
     * also read from outside through isAbilityKeyHeld.
     */
    private static final Map<UUID, Boolean> abilityKeyWasDownMap = new ConcurrentHashMap<>();
    /**
     * The use key's state on the previous tick. It is used only to detect a new use press for
     * mutant actions.
     */
    private static final Map<UUID, Boolean> useKeyWasDownMap = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> lastStepSoundTime = new ConcurrentHashMap<>();
    /**
     * Set true when a favorite-key press begins. It stays true until the key is seen released or
     * the state is reset.
     */
    private static boolean favoritePressActive = false;
    /**
     * Counts the ticks the favorite key has been held since the press began. It is compared
     * against FAVORITE_RADIAL_HOLD_TICKS.
     */
    private static int favoriteHoldTicks = 0;
    /**
     * Makes sure the radial menu opens at most once per press. It also stops the release of that
     * same press from toggling a favorite.
     */
    private static boolean favoriteRadialOpened = false;
    /**
     * At the standard 20 client ticks per second, 10 ticks is about half a second of holding
     * before the radial menu opens.
     */
    private static final int FAVORITE_RADIAL_HOLD_TICKS = 10;
    /**
     * Remembers the last variant chosen for each entity type, and selectBestVariant prefers it.
     * Because it is keyed by type rather than by player, it is shared by every player this client
     * handles.
     */
    private static final Map<EntityType<?>, MorphVariant> lastVariantPerType = new ConcurrentHashMap<>();

    /**
     * The previous tick's drop input for claw-grabbing morphs, so DragonGrabDropPacket is sent
     * once per press.
     */
    private static final Map<UUID, Boolean> dragonDropWasHeld = new ConcurrentHashMap<>();

    /**
     * The previous tick's attack input for claw-grabbing morphs, so CarryAttackPacket is sent once
     * per press.
     */
    private static final Map<UUID, Boolean> carryAttackWasHeld = new ConcurrentHashMap<>();

    /**
     * The last sculptor use-held state sent to the server. A packet is sent only when this value
     * changes.
     */
    private static boolean sculptorUseHeld = false;

    /**
     * The previous tick's swing state, so that a mutant enderman throw fires once per new swing.
     */
    private static final Map<UUID, Boolean> mutantSwingWasDown = new ConcurrentHashMap<>();

    /**
     * Returns the ability key state recorded on the most recent handled tick, or false for a UUID
     * that has not been seen yet.
     */
    public static boolean isAbilityKeyHeld(UUID uuid) {
        return abilityKeyWasDownMap.getOrDefault(uuid, false);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Without this check the handler would run at both the start and end phases, which would
        // double every countdown and every press.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // These MorphInputState flags are refreshed before the m_91104_() check, so they stay
        // current even on ticks where the rest of the handler is skipped.
        MorphInputState.jumpHeld = mc.f_91066_.f_92089_.m_90857_();
        MorphInputState.movingForward = mc.f_91066_.f_92085_.m_90857_()
                || mc.f_91066_.f_92087_.m_90857_()
                || mc.f_91066_.f_92086_.m_90857_()
                || mc.f_91066_.f_92088_.m_90857_();

        // Returning here skips transitions, key handling and the ambient countdown, so all of
        // those timers stand still on such ticks.
        if (mc.m_91104_()) {
            return;
        }

        // Transitions are advanced whenever mc.f_91074_ exists, even on a tick where mc.f_91073_
        // is null and the handler returns just below.
        if (mc.f_91074_ != null) {
            MorphTransitionWatcher.tick();
            MorphTransition.tickAll();
        }
        Player player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;

        // Toggle the keybind hints setting

        if (KeyBindings.HINTS_KEY.m_90859_()) {
            // The new value is written to Config and saved before the message is shown, so the on
            // or off text matches the stored setting.
            boolean now = !Config.SHOW_KEYBIND_HINTS.get();
            Config.SHOW_KEYBIND_HINTS.set(now);
            Config.save();
            player.m_5661_(Component.m_237115_(now ? "morph.hints.on" : "morph.hints.off"), true);
        }

        // If the capability is missing, nothing below runs for this tick, including the edge-state
        // updates for every key.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {

            // Whether this player may use the morph keys at all
            boolean shifterAllowed = ShifterGate.canMorph(cap);

            // Open the morph menu (transform-style screen until a style has been chosen)
            if (KeyBindings.MORPH_KEY.m_90859_() && mc.f_91080_ == null) {
                // A morph-key press while morphing is not allowed is passed to ShifterGate.deny
                // instead of opening a screen.
                if (!shifterAllowed) {
                    ShifterGate.deny(player);
                } else if (player != null && !MorphTransformStyle.hasChosen(player.m_20148_())) {
                    // TransformStyleScreen is opened with true for as long as
                    // MorphTransformStyle.hasChosen reports no choice for this player.
                    mc.m_91152_(new TransformStyleScreen(true));
                } else {
                    mc.m_91152_(new MorphMenuScreen());
                }
            }

            // The demorph key is not gated by shifterAllowed, so a player who may not morph can
            // still drop a current morph.
            if (KeyBindings.DEMORPH_KEY.m_90859_()) {
                // Demorph only if currently morphed
                if (cap.getCurrentMorph() != null || cap.getCurrentPlayerMorph() != null) {
                    // Start the transition from the current morph
                    EntityType<?> currentMob = cap.getCurrentMorph();
                    if (currentMob != null) {
                        // The transition must start before clearMorph, because it is built from
                        // the mob type and variant that clearMorph removes.
                        MorphTransition.start(player.m_20148_(), currentMob, cap.getCurrentVariant());
                    } else if (cap.getCurrentPlayerMorph() != null) {
                        MorphTransition.start(player.m_20148_(), cap.getCurrentPlayerMorph());
                    }
                    cap.clearMorph();
                    RenderHandler.resetCache();
                    // Drop flight unless in creative or spectator mode
                    if (!player.m_150110_().f_35937_ && !player.m_5833_()) {
                        player.m_150110_().f_35936_ = false;
                        player.m_150110_().f_35935_ = false;
                        player.m_6885_();
                    }
                    // Tell the server the morph was cleared
                    NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(player.m_19879_(), player.m_20148_(), (EntityType<?>) null));
                    player.m_5661_(Component.m_237115_("morph.message.morph_cleared"), true);
                    player.m_5496_(SoundEvents.f_11852_, 1.0f, 1.0f);
                    LOGGER.info("Demorphed!");
                }
            }

            // Favorite key: tap = toggle the current morph, hold = radial menu
            if (mc.f_91080_ == null && shifterAllowed) {
                if (KeyBindings.FAVORITE_KEY.m_90859_()) {
                    favoritePressActive = true;
                    favoriteHoldTicks = 0;
                    favoriteRadialOpened = false;
                }
                // Worked example: if the key is held for 10 ticks, favoriteHoldTicks reaches 10 on
                // the tenth tick and the radial opens, and the later release toggles nothing. If
                // it is released after 4 ticks, the short-tap branch toggles the favorite. If
                // mc.f_91080_ becomes non-null first, the else branch below clears the press.
                if (favoritePressActive) {
                    if (KeyBindings.FAVORITE_KEY.m_90857_()) {
                        favoriteHoldTicks++;
                        if (!favoriteRadialOpened && favoriteHoldTicks >= FAVORITE_RADIAL_HOLD_TICKS) {
                            favoriteRadialOpened = true;
                            mc.m_91152_(new FavoriteRadialMenu());
                        }
                    } else {
                        favoritePressActive = false;
                        if (favoriteRadialOpened) {
                            // Radial was opened by the hold; nothing to toggle
                            favoriteRadialOpened = false;
                        } else {
                            // Short tap: toggle favorite for current morph
                            EntityType<?> currentMorph = cap.getCurrentMorph();
                            PlayerMorphData currentPlayer = cap.getCurrentPlayerMorph();
                            if (currentMorph != null) {
                                ResourceLocation rl = EntityType.m_20613_(currentMorph);
                                if (rl != null) {
                                    // wasFav is read before the toggle is sent, so the message
                                    // names the change the server is asked to make; the client
                                    // capability itself is not changed here.
                                    boolean wasFav = cap.isFavorite(currentMorph);
                                    NetworkHandler.CHANNEL.sendToServer(new ToggleFavoritePacket(rl));
                                    player.m_5661_(Component.m_237115_(wasFav ? "morph.gui.del_favorite" : "morph.gui.add_favorite"), true);
                                }
                            } else if (currentPlayer != null) {
                                boolean wasFav = cap.isFavorite(currentPlayer);
                                NetworkHandler.CHANNEL.sendToServer(new ToggleFavoritePacket(currentPlayer.getPlayerName()));
                                player.m_5661_(Component.m_237115_(wasFav ? "morph.gui.del_favorite" : "morph.gui.add_favorite"), true);
                            }
                        }
                    }
                }
            } else {
                // Reset favorite key state while a screen is open or morphing is not allowed
                favoritePressActive = false;
                favoriteHoldTicks = 0;
                favoriteRadialOpened = false;
            }

            // Advance the Berk ability mirror every client tick
            EntityType<?> currentMorph = cap.getCurrentMorph();
            // mirrorSpecies stays null when there is no mob morph or no registry key.
            // BerkAbilityState.mirrorTick is still called every tick with that null value.
            String mirrorSpecies = null;
            if (currentMorph != null) {
                ResourceLocation mirrorKey = EntityType.m_20613_(currentMorph);
                if (mirrorKey != null) mirrorSpecies = mirrorKey.m_135815_();
            }
            BerkAbilityState.mirrorTick(player.m_20148_(), mirrorSpecies, player.f_19797_);

            if (currentMorph != null) {
                UUID pid = player.m_20148_();
                EntityType<?> lastType = lastMorphTypeForSound.get(pid);
                // A morph seen for the first time, or a change of morph type, restarts the
                // schedule instead of continuing the old countdown.
                if (lastType == null || !lastType.equals(currentMorph)) {
                    // New morph: play the ambient sound now unless a transition is running
                    if (!MorphTransition.isActive(pid)) {
                        // While a transition is active the first sound is skipped, but the type is
                        // still recorded below, so the sound is not retried when the transition
                        // ends.
                        playAmbientSound(player, currentMorph);
                    }
                    lastMorphTypeForSound.put(pid, currentMorph);
                    lastAmbientSoundTime.put(pid, System.currentTimeMillis());
                    // Next delay: 100–199 ticks
                    nextAmbientSoundDelayTicks.put(pid, 100 + player.m_217043_().m_188503_(100));
                } else {
                    // Same morph; count down and maybe play ambient, respecting config
                    int remaining = nextAmbientSoundDelayTicks.getOrDefault(pid, 0);
                    if (remaining <= 0) {
                        // Each time the countdown expires there is a 35% chance to play, and only
                        // when ambientLoopEnabled() is true. The schedule restarts whether or not
                        // the sound plays.
                        if (ambientLoopEnabled() && player.m_217043_().m_188501_() < 0.35f) {
                            playAmbientSound(player, currentMorph);
                        }
                        // Reschedule next: use per-mob interval if provided; else 100–199 ticks
                        int base = 100;
                        int ownInterval = MorphSoundHandler.getAmbientInterval(player);
                        if (ownInterval > 0) {
                            // Worked example: a per-mob interval of 10 is raised to the floor of
                            // 20, which gives delays of 20 to 39 ticks. An interval of 300 gives
                            // 300 to 599 ticks, and an interval of 0 or less keeps 100 to 199.
                            base = Math.max(20, ownInterval);
                        }
                        nextAmbientSoundDelayTicks.put(pid, base + player.m_217043_().m_188503_(base));
                        lastAmbientSoundTime.put(pid, System.currentTimeMillis());
                    } else {
                        nextAmbientSoundDelayTicks.put(pid, remaining - 1);
                    }
                }
            } else {
                // No morph: clear trackers
                UUID pid = player.m_20148_();
                lastMorphTypeForSound.remove(pid);
                nextAmbientSoundDelayTicks.remove(pid);
                lastAmbientSoundTime.remove(pid);
            }

        // Each press is read once here and shared by the variant, mob and player cycling blocks
        // below. Presses that ShifterGate denies are cleared, so none of those blocks act on them.
        boolean nextPressed = KeyBindings.NEXT_MORPH_KEY.m_90859_();
            boolean prevPressed = KeyBindings.PREV_MORPH_KEY.m_90859_();
            if ((nextPressed || prevPressed) && !shifterAllowed) {
                ShifterGate.deny(player);
                nextPressed = false;
                prevPressed = false;
            }

        // Ctrl + next/prev cycles variants, except for Cobblemon morphs
        if ((nextPressed || prevPressed) && Screen.m_96637_() && !CobblemonSupport.isCobblemonType(cap.getCurrentMorph())) {
        EntityType<?> variantBaseMorph = cap.getCurrentMorph();
        MorphVariant currentVariant = cap.getCurrentVariant();
        // A nested variant is cycled within its parent type's variant list. Its index is then
        // found by matching the current variant against that list.
        EntityType<?> cycleType = MorphVariant.isNestedVariant(variantBaseMorph)
                ? MorphVariant.nestedVariantParent(variantBaseMorph) : variantBaseMorph;
        EntityType<?> currentType = cycleType;
                if (currentType != null) {
            List<MorphVariant> variantsOfType = MorphMenuScreen.variantEntriesFor(cap, currentType);
                    if (!variantsOfType.isEmpty()) {
                // Determine current index by equality against entries
                int currentVarIndex = -1;
                        if (currentVariant != null) {
                            for (int i = 0; i < variantsOfType.size(); i++) {
                                if (variantsOfType.get(i).equals(currentVariant)) { currentVarIndex = i; break; }
                            }
                        } else if (!variantsOfType.isEmpty() && variantsOfType.get(0).getType() == cycleType) {
                            // Baseline exists as first entry; treat as current index 0
                            currentVarIndex = 0;
                        } else {
                            currentVarIndex = -1;
                        }

                        int nextVarIndex;
                        // Worked example with 3 entries: from index 2, next gives (2+1)%3 = 0 and
                        // previous gives 1. From index 0, previous gives (0-1+3)%3 = 2. With no
                        // current entry, next picks 0 and previous picks 2.
                        if (currentVarIndex == -1) {
                            // No current entry; start from either end of the list
                            if (nextPressed) nextVarIndex = 0; else nextVarIndex = variantsOfType.size() - 1;
                        } else {
                            if (nextPressed) nextVarIndex = (currentVarIndex + 1) % variantsOfType.size();
                            else nextVarIndex = (currentVarIndex - 1 + variantsOfType.size()) % variantsOfType.size();
                        }

                MorphVariant nextVariant = variantsOfType.get(nextVarIndex);
                EntityType<?> targetType = nextVariant.getType();
                // A transition starts when the target type or the variant differs from the current
                // one. Landing on the entry that is already current starts no transition, but the
                // state is still reapplied and synced.
                boolean typeChanged = targetType != null && !targetType.equals(cap.getCurrentMorph());
                if (typeChanged) {
                    MorphTransition.start(player.m_20148_(), cap.getCurrentMorph(), cap.getCurrentVariant());
                } else if (targetType != null && !nextVariant.equals(cap.getCurrentVariant())) {
                    MorphTransition.start(player.m_20148_(), cap.getCurrentMorph(), cap.getCurrentVariant());
                }
                cap.setCurrentMorph(targetType != null ? targetType : currentType);
                cap.setCurrentVariant(nextVariant);
                // The remembered variant is stored under cycleType, which is the parent type for
                // nested variants.
                lastVariantPerType.put(currentType, nextVariant);
                RenderHandler.resetCache();
                NetworkHandler.CHANNEL.sendToServer(
                    new SyncMorphPacket(player.m_19879_(), player.m_20148_(), nextVariant)
                );
                        player.m_5496_(SoundEvents.f_11871_, 0.5f, 1.5f);
                        player.m_5661_(
                                Component.m_237110_("morph.message.variant_switched",
                                        nextVariant.getDisplayName()), true);
                        LOGGER.info("Switched to variant: {}", nextVariant.getDisplayName());
                        // This return leaves the lambda, so mob and player cycling, ability
                        // handling, mutant, grab and sculptor input, and their edge-state updates
                        // are all skipped for this tick.
                        return;
                    } else {
                        // After this message control falls through, but the mob and player cycling
                        // blocks below both require Ctrl to be up, so no cycling happens on this
                        // tick.
                        player.m_5661_(Component.m_237115_("morph.message.no_variants"), true);
                    }
                }
            }

            // Cycle through unlocked mob morphs
            Set<EntityType<?>> morphsSet = cap.getUnlockedMorphs();
            // Cycle order follows the iteration order of the capability's set. indexOf returns -1
            // when there is no current morph or it is not in the set.
            List<EntityType<?>> morphs = new ArrayList<>(morphsSet);
            if (!morphs.isEmpty()) {
                EntityType<?> navCurrentMorph = cap.getCurrentMorph();
                int currentIndex = navCurrentMorph != null ? morphs.indexOf(navCurrentMorph) : -1;

        // Handle next morph
        if (nextPressed && !player.m_6144_() && !Screen.m_96637_() && cap.getCurrentPlayerMorph() == null) {
            int nextIndex = (currentIndex + 1) % morphs.size();
            EntityType<?> nextMorph = morphs.get(nextIndex);
                    // When the list holds only the current morph, next lands on that same morph
                    // and no transition is started. When there is no mob morph,
                    // startTransitionFromCurrent(null) falls back to the player form.
                    if (navCurrentMorph != null && !navCurrentMorph.equals(nextMorph)) {
                        MorphTransition.start(player.m_20148_(), navCurrentMorph, cap.getCurrentVariant());
                    } else if (navCurrentMorph == null) {
                        startTransitionFromCurrent(player, cap, null);
                    }
                    cap.setCurrentMorph(nextMorph);
            // The variant is chosen after the type is set. Inside selectBestVariant, the
            // capability's current variant still belongs to the old morph and is used only if its
            // type matches.
            MorphVariant nextVariant = selectBestVariant(cap, nextMorph);
            if (nextVariant != null) {
                cap.setCurrentVariant(nextVariant);
                lastVariantPerType.put(nextMorph, nextVariant);
            }
                    RenderHandler.resetCache();
            // The variant packet is sent when a variant was chosen; otherwise the type-only packet
            // is sent.
            NetworkHandler.CHANNEL.sendToServer(
                nextVariant != null
                    ? new SyncMorphPacket(player.m_19879_(), player.m_20148_(), nextVariant)
                    : new SyncMorphPacket(player.m_19879_(), player.m_20148_(), nextMorph)
            );
            player.m_5661_(
                Component.m_237110_("morph.message.morphed_into",
                    nextVariant != null
                        ? nextVariant.getDisplayName()
                        : CobblemonSupport.nameOrFallback(nextMorph, nextMorph.m_20676_().getString())), true
            );
                    LOGGER.info("Next morph: {}", nextMorph);
                }

            // If next and previous were both pressed in one tick, both branches run from the same
            // currentIndex, and the previous-morph result is what remains.
            if (prevPressed && !player.m_6144_() && !Screen.m_96637_() && cap.getCurrentPlayerMorph() == null) {
                int prevIndex = (currentIndex - 1 + morphs.size()) % morphs.size();
                EntityType<?> prevMorph = morphs.get(prevIndex);
                    if (navCurrentMorph != null && !navCurrentMorph.equals(prevMorph)) {
                        MorphTransition.start(player.m_20148_(), navCurrentMorph, cap.getCurrentVariant());
                    } else if (navCurrentMorph == null) {
                        startTransitionFromCurrent(player, cap, null);
                    }
                    cap.setCurrentMorph(prevMorph);
                    MorphVariant prevVariant = selectBestVariant(cap, prevMorph);
                    if (prevVariant != null) {
                        cap.setCurrentVariant(prevVariant);
                        lastVariantPerType.put(prevMorph, prevVariant);
                    }
                    RenderHandler.resetCache();
                    NetworkHandler.CHANNEL.sendToServer(
                        prevVariant != null
                            ? new SyncMorphPacket(player.m_19879_(), player.m_20148_(), prevVariant)
                            : new SyncMorphPacket(player.m_19879_(), player.m_20148_(), prevMorph)
                    );
                    player.m_5661_(Component.m_237110_("morph.message.morphed_into", prevVariant != null ? prevVariant.getDisplayName() : CobblemonSupport.nameOrFallback(prevMorph, prevMorph.m_20676_().getString())), true);
                    LOGGER.info("Previous morph: {}", prevMorph);
                }
            }

            // Cycle through unlocked player morphs
            Set<PlayerMorphData> playerMorphsSet = cap.getUnlockedPlayerMorphs();
            List<PlayerMorphData> playerMorphs = new ArrayList<>(playerMorphsSet);
            if (!playerMorphs.isEmpty()) {
                PlayerMorphData currentPlayerMorph = cap.getCurrentPlayerMorph();
                // Player morphs are matched by player UUID here, while the transition check below
                // compares whole PlayerMorphData objects with equals.
                int currentPlayerIndex = -1;
                if (currentPlayerMorph != null) {
                    for (int i = 0; i < playerMorphs.size(); i++) {
                        if (playerMorphs.get(i).getPlayerUUID().equals(currentPlayerMorph.getPlayerUUID())) {
                            currentPlayerIndex = i; break;
                        }
                    }
                }
                // Sneaking switches next/prev to player morphs; once a player morph is active,
                // next/prev keep cycling player morphs without sneaking.
                boolean playerActiveNow = cap.getCurrentPlayerMorph() != null;
                boolean playerNext = nextPressed && !Screen.m_96637_()
                        && (player.m_6144_() || playerActiveNow);
                boolean playerPrev = prevPressed && !Screen.m_96637_()
                        && (player.m_6144_() || playerActiveNow);
                if (playerNext) {
                    int nextIndex = (currentPlayerIndex + 1) % playerMorphs.size();
                    PlayerMorphData nextPlayer = playerMorphs.get(nextIndex);
                    if (currentPlayerMorph != null && !currentPlayerMorph.equals(nextPlayer)) {
                        MorphTransition.start(player.m_20148_(), currentPlayerMorph);
                    } else if (currentPlayerMorph == null) {
                        // When leaving a mob morph or the plain player form, the mob morph is
                        // passed as the fallback, so the transition starts from it if one is
                        // present.
                        startTransitionFromCurrent(player, cap, cap.getCurrentMorph());
                    }
                    cap.setCurrentPlayerMorph(nextPlayer);
                    RenderHandler.resetCache();
                    NetworkHandler.CHANNEL.sendToServer(
                            new SyncMorphPacket(player.m_19879_(), player.m_20148_(), nextPlayer));
                    player.m_5661_(Component.m_237110_("morph.message.morphed_into",
                            nextPlayer.getPlayerName()), true);
                    LOGGER.info("Next player morph: {}", nextPlayer.getPlayerName());
                }
                if (playerPrev) {
                    int prevIndex = (currentPlayerIndex - 1 + playerMorphs.size()) % playerMorphs.size();
                    PlayerMorphData prevPlayer = playerMorphs.get(prevIndex);
                    if (currentPlayerMorph != null && !currentPlayerMorph.equals(prevPlayer)) {
                        MorphTransition.start(player.m_20148_(), currentPlayerMorph);
                    } else if (currentPlayerMorph == null) {
                        startTransitionFromCurrent(player, cap, cap.getCurrentMorph());
                    }
                    cap.setCurrentPlayerMorph(prevPlayer);
                    RenderHandler.resetCache();
                    NetworkHandler.CHANNEL.sendToServer(
                            new SyncMorphPacket(player.m_19879_(), player.m_20148_(), prevPlayer));
                    player.m_5661_(Component.m_237110_("morph.message.morphed_into",
                            prevPlayer.getPlayerName()), true);
                    LOGGER.info("Previous player morph: {}", prevPlayer.getPlayerName());
                }
            }

            // Berk charge species: hold the ability key to charge, release to fire.
            // Every other morph fires on press.
            UUID uuid = player.m_20148_();
            // On a charge species, a press calls beginHold, and a release calls endHold and sends
            // the held tick count. On any other morph, only the press sends a packet, and the
            // release just clears the flag.
            boolean wasDown = abilityKeyWasDownMap.getOrDefault(uuid, false);
            String chargeSpecies = BerkChargeSpecies.of(cap.getCurrentMorph());
            // Sneaking turns off charge mode, so sneak plus ability on a charge species takes the
            // press path. Because the release branch checks berkCharge again, a release while
            // sneaking sends no charged packet.
            boolean berkCharge = chargeSpecies != null && !player.m_6144_();
            if (KeyBindings.ABILITY_KEY.m_90857_()) {
                if (!wasDown && berkCharge) {
                    BerkChargeState.beginHold(uuid, player.f_19797_);
                    abilityKeyWasDownMap.put(uuid, true);
                }
                if (!wasDown && !berkCharge) {
                    NetworkHandler.CHANNEL.sendToServer(new AbilityKeyPressedPacket(true));
                    // Sneak + ability toggles a sustained Berk power: close it if open,
                    // otherwise open it when not on cooldown.
                    if (player.m_6144_()) {
                        EntityType<?> berkType = cap.getCurrentMorph();
                        ResourceLocation berkKey =
                                berkType == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(berkType);
                        String berkPath = berkKey == null ? null : berkKey.m_135815_();
                        // The sustained-power toggle applies only when the registry key's
                        // m_135827_() is "dragonsofberk" and DragonMorphPolicy says the species
                        // sustains its ability.
                        if (berkPath != null && "dragonsofberk".equals(berkKey.m_135827_())
                                && DragonMorphPolicy.berkSustainsAbility(berkPath)) {
                            // An active power is closed and its cooldown begins. Otherwise a new
                            // one starts only when the species is not on cooldown, so a press
                            // during cooldown does nothing here.
                            if (BerkAbilityState.mirrorActive(uuid, berkPath, player.f_19797_)) {
                                BerkAbilityState.mirrorCloseWithCooldown(uuid, berkPath,
                                        DragonMorphPolicy.berkSustainedCooldownSeconds(berkPath),
                                        player.f_19797_);
                            } else if (!BerkAbilityState.mirrorOnCooldown(uuid, berkPath, player.f_19797_)) {
                                BerkAbilityState.mirrorStart(uuid, berkPath,
                                        DragonMorphPolicy.berkSustainedTicks(berkPath), player.f_19797_);
                            }
                        }
                    }
                    ModdedMorphAnimationBridge.markAbilityPressed(player.m_19879_(), player.m_6144_());
                    // Mutant morphs: trigger the ability animation if that slot is allowed
                    String pressedPath = MutantMonsterBridge.morphPath(cap.getCurrentMorph());
                    // The slot name asked about is "secondary" while sneaking and "ability"
                    // otherwise, so the sneak state chooses which mutant animation may play.
                    if (MutantMonsterBridge.animationAllowed(player, pressedPath,
                            player.m_6144_() ? "secondary" : "ability")) {
                        MutantMonsterBridge.markAbilityPressed(player.m_19879_(), player.m_6144_());
                    }
                    abilityKeyWasDownMap.put(uuid, true);
                }
            } else {
                if (wasDown && berkCharge) {
                    int held = BerkChargeState.endHold(uuid, player.f_19797_);
                    NetworkHandler.CHANNEL.sendToServer(new AbilityKeyPressedPacket(false, held, true));
                    // Spend one mirrored shot if any are left
                    if (BerkChargeState.mirrorShotsLeft(uuid, chargeSpecies) > 0) {
                        BerkChargeState.mirrorConsumeShot(uuid, chargeSpecies);
                    }
                }
                abilityKeyWasDownMap.put(uuid, false);
            }
            // The mirrored shot refill is checked every tick while a charge species is the current
            // morph, whether or not the key is held.
            if (chargeSpecies != null) {
                BerkChargeState.mirrorRefillIfReady(uuid, chargeSpecies);
            }
            BerkAbilityState.mirrorExpire(uuid, player.f_19797_);

            // Mutant morphs: a new use-key press sends a mutant action (sneak selects the secondary one)
            EntityType<?> mutantMorph = cap.getCurrentMorph();
            boolean mutantNow = mutantMorph != null && MutantMonsterBridge.isMutantType(mutantMorph);
            // For non-mutant morphs the path is "", so the "mutant_enderman" comparison and the
            // isEndermanFamily check below do not match.
            String mutantPath = mutantNow ? MutantMonsterBridge.morphPath(mutantMorph) : "";
            boolean useDown = mc.f_91066_.f_92095_.m_90857_();
            boolean useWasDown = useKeyWasDownMap.getOrDefault(uuid, false);
            // The action byte is 1 when sneaking and 0 otherwise. The press is ignored while
            // mc.f_91080_ is non-null.
            if (useDown && !useWasDown && mutantNow && mc.f_91080_ == null) {
                boolean shiftUse = player.m_6144_();
                NetworkHandler.CHANNEL.sendToServer(new MutantActionPacket(
                        shiftUse ? (byte) 1 : (byte) 0));
                if (shiftUse && MutantMonsterBridge.animationAllowed(player, mutantPath, "secondary")) {
                    MutantMonsterBridge.markAbilityPressed(player.m_19879_(), true);
                }
                // Enderman family also plays the teleport on sneak + use
                if (shiftUse && MutantMorphPolicy.isEndermanFamily(mutantPath)) {
                    MutantMonsterBridge.markTeleportPressed(player.m_19879_());
                }
            }
            // The use state is stored every tick, including ticks where no action was sent, so one
            // hold produces a single action.
            useKeyWasDownMap.put(uuid, useDown);

            // Mutant enderman: a new swing throws a held mob from a chosen slot
            boolean swingingNow = player.f_20911_ && player.f_20913_ > 0;
            boolean swingingWas = mutantSwingWasDown.getOrDefault(uuid, false);
            if (swingingNow && !swingingWas
                    && "mutant_enderman".equals(mutantPath)) {
                int slot = MutantMorphPolicy.heldThrowSlot(
                        MutantMonsterBridge.heldSlots(player.m_20148_()),
                        player.m_217043_().m_188500_());
                NetworkHandler.CHANNEL.sendToServer(new MutantActionPacket(
                        (byte) 3, slot));
                MutantMonsterBridge.markThrowPressed(player.m_19879_(), slot);
            }
            mutantSwingWasDown.put(uuid, swingingNow);

            // Claw-grabbing morphs with an empty main hand: pressing use drops the grabbed mob,
            // pressing attack while not aiming at an entity sends a carry attack.
            EntityType<?> grabMorph = cap.getCurrentMorph();
            // Both grab inputs require a claw-grab morph, an m_21205_() stack for which m_41619_()
            // is true, and a null mc.f_91080_. Each input then fires once per press.
            boolean grabberNow = grabMorph != null && MorphCommonEventHandler.canClawGrab(grabMorph);
            boolean dropDown = grabberNow && player.m_21205_().m_41619_()
                    && mc.f_91080_ == null && mc.f_91066_.f_92095_.m_90857_();
            boolean dropWas = dragonDropWasHeld.getOrDefault(uuid, false);
            if (dropDown && !dropWas) {
                NetworkHandler.CHANNEL.sendToServer(new DragonGrabDropPacket());
            }
            dragonDropWasHeld.put(uuid, dropDown);

            boolean attackDown = grabberNow && player.m_21205_().m_41619_()
                    && mc.f_91080_ == null && mc.f_91066_.f_92096_.m_90857_();
            boolean attackWas = carryAttackWasHeld.getOrDefault(uuid, false);
            if (attackDown && !attackWas) {
                // An attack aimed at an entity sends no carry attack; only an attack with a
                // non-entity hit result sends CarryAttackPacket.
                boolean aimingAtEntity = mc.f_91077_ instanceof EntityHitResult;
                if (!aimingAtEntity) {
                    NetworkHandler.CHANNEL.sendToServer(new CarryAttackPacket());
                }
            }
            carryAttackWasHeld.put(uuid, attackDown);

            // Sculptor: send the use-held state to the server whenever it changes
            boolean sculptorHeld = SculptorGeomancy.isSculptor(player)
                    && player.m_21205_().m_41619_()
                    && mc.f_91080_ == null && mc.f_91066_.f_92095_.m_90857_();
            // The packet is sent only when the held state changes, which covers one press and one
            // release. Because sculptorUseHeld is a single field, it is not tracked per player.
            if (sculptorHeld != sculptorUseHeld) {
                sculptorUseHeld = sculptorHeld;
                SculptorGeomancy.CLIENT_USE_HELD = sculptorHeld;
                NetworkHandler.CHANNEL.sendToServer(new SculptorInputPacket(sculptorHeld));
                if (!sculptorHeld) {
                    // mark the use stopped on release
                    MorphUseItemAccess.endUse(player);
                }
            }
            // Keep the gauntlet use active while use is held
            if (sculptorHeld) {
                // This refresh is called on every tick the input stays held, not only when it
                // changes.
                MorphUseItemAccess.refreshGauntletUse(player);
            }
        });
    }

    /**
     * Matches only the three listed registry paths and ignores the namespace. Returns false for a
     * null type.
     */
    private static boolean isDragonMorphType(EntityType<?> type) {
        if (type == null) {
            return false;
        }
        String p = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
        return p.equals("fire_dragon") || p.equals("ice_dragon") || p.equals("lightning_dragon");
    }

    /**
     * Preference order: the remembered variant for this type if it is still listed, then the
     * current variant if it is of this type and listed, then the first entry. For example, with
     * entries [a, b] and remembered b, the result is b. Null means the type has no variants or an
     * exception was thrown, and callers then send the type-only packet.
     */
    private static MorphVariant selectBestVariant(IMorphCapability cap, EntityType<?> type) {
        try {
            if (!MorphVariant.supportsVariants(type)) return null;
            List<MorphVariant> variantsOfType = MorphMenuScreen.variantEntriesFor(cap, type);
            if (variantsOfType.isEmpty()) return null;
            // If we have remembered choice, prefer it if unlocked
            MorphVariant remembered = lastVariantPerType.get(type);
            if (remembered != null && variantsOfType.contains(remembered)) return remembered;
            // Else prefer current variant if it belongs to this type
            MorphVariant cv = cap.getCurrentVariant();
            if (cv != null && cv.getType() == type && variantsOfType.contains(cv)) return cv;
            return variantsOfType.get(0);
        } catch (Throwable t) {
            // Defensive: never break morph switching due to variant logic
            return null;
        }
    }

    /**
     * Chooses the form the transition starts from, in this order: fallbackMob, then the current
     * mob morph with its variant, then the current player morph. If none of these exist, a
     * PlayerMorphData built from the player's own UUID and m_36316_().getName() is used.
     */
    private static void startTransitionFromCurrent(Player player, IMorphCapability cap, EntityType<?> fallbackMob) {
        EntityType<?> mob = fallbackMob != null ? fallbackMob : cap.getCurrentMorph();
        if (mob != null) {
            MorphTransition.start(player.m_20148_(), mob, cap.getCurrentVariant());
        } else if (cap.getCurrentPlayerMorph() != null) {
            MorphTransition.start(player.m_20148_(), cap.getCurrentPlayerMorph());
        } else {
            MorphTransition.start(player.m_20148_(), new PlayerMorphData(player.m_20148_(), player.m_36316_().getName()));
        }
    }

    /**
     * If reading the config throws, the ambient loop counts as enabled, so the sound schedule
     * keeps working.
     */
    private static boolean ambientLoopEnabled() {
        try {
            return Config.AMBIENT_SOUND_LOOP.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * The sound and any overrides come from MorphSoundHandler based on the player; nothing is
     * played when it returns no sound.
     */
    private static void playAmbientSound(Player player, EntityType<?> morphType) {
        SoundEvent own = MorphSoundHandler.getAmbientSound(player);
        if (own == null) {
            return;
        }
        float vol = 0.6f;
        float pitch = 1.0f;
        Float customVol = MorphSoundHandler.getSoundVolume(player);
        Float customPitch = MorphSoundHandler.getSoundPitch(player);
        if (customVol != null) {
            // Worked example: an override volume of 1.0 plays at 0.6, and 0.5 plays at 0.3. A
            // pitch override is used unscaled.
            vol = customVol * 0.6f; // scale overrides to comparable level
        }
        if (customPitch != null) {
            pitch = customPitch;
        }
        player.m_5496_(own, vol, pitch);
    }

    /**
     * Delegates to MorphAnimationTickHandler using the entity id, not the UUID.
     */
    public static void clearAnimationCache(int entityId) {
        MorphAnimationTickHandler.clearPlayer(entityId);
    }

    /**
     * Sound trackers are removed, while the ability, drop and carry edge flags are set to false
     * rather than removed. useKeyWasDownMap, mutantSwingWasDown, lastVariantPerType and the
     * favorite and sculptor fields are left untouched.
     */
    public static void clearPlayer(UUID uuid) {
        lastAmbientSoundTime.remove(uuid);
        nextAmbientSoundDelayTicks.remove(uuid);
        lastMorphTypeForSound.remove(uuid);
        abilityKeyWasDownMap.put(uuid, false);
        lastStepSoundTime.remove(uuid);
        dragonDropWasHeld.put(uuid, false);
        carryAttackWasHeld.put(uuid, false);
    }

    @SubscribeEvent
    public static void onViewRender(RenderLevelStageEvent event) {
        // Work is done only at the AFTER_TRIPWIRE_BLOCKS stage, so every other render stage
        // returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;
    player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();
            if (morphType == null) return;
            // Abilities are looked up from MorphDataCache for the current mob morph and the
            // player's m_9236_() value. Player morphs and the unmorphed state return before this
            // lookup.
            Set<MorphAbility> abilities = MorphDataCache.abilitiesOf(morphType, player.m_9236_());
            if (abilities != null && abilities.contains(MorphAbility.NIGHT_VISION)) {
                if (mc.f_91063_ != null) {
                    // nothing is rendered here
                }
            }
        });
    }
}
