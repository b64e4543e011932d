/*
 * Each player tick, this code gives a player the passive abilities of their current morph, or
 * takes them away. onPlayerTick first reloads the lava-walker tunables from Config and then calls
 * apply. apply reads the morph capability, builds the ability set from MorphDataCache and merges
 * in Cobblemon species abilities where they apply. It then hands that set to applyPassives, which
 * adds or removes flight, potion effects, velocity changes and attribute modifiers, one ability at
 * a time. Each modifier is keyed by a fixed or name-derived UUID, so every tick finds and updates
 * the same modifier instead of stacking new ones. clearPassives removes that same set when
 * abilities are off.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

public class MorphAbilityHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Fixed attribute modifier UUIDs so we can remove by UUID if needed
    private static final UUID STEP_UUID = UUID.fromString("3c1e9d4a-8b27-4f11-9c55-2a6d0e8b7412");
    private static final UUID SWIM_UUID = UUID.fromString("a91f0c33-6e44-4b8a-b107-5d2c9e1a8830");
    /**
     * Keys the "lava_walker_speed" modifier on the Attributes.f_22279_ speed attribute.
     * applyLavaWalkerSpeed adds it, and applyPassives and clearPassives remove it.
     */
    private static final UUID LAVA_SUFFOCATING_UUID = UUID.fromString("9e362924-01de-4ddd-a2b2-d0f7a405a174");

  @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acting only in the END phase means apply runs once per player per tick rather than once
        // for each phase.
        if (event.phase != TickEvent.Phase.END) return;
    // Config changes therefore take effect on the next tick. The values go into volatile fields,
    // so any thread calling the public getters reads the latest refresh.
    refreshLavaWalkerConfig();
    // Runs on both logical sides.
        apply(event.player);
    }

  // Lava-walker tunables, refreshed from the Config values every player tick.
    private static volatile double lavaLandMult = 0.5;
    private static volatile double lavaLavaMult = 1.25;
    private static volatile double lavaSpeedScale = 0.8;
    private static volatile boolean lavaSurfaceControl = true;
    private static volatile boolean lavaDebug = false;

    // Cached lava-walker lookups per entity type id.
    private static final Set<ResourceLocation> LAVA_WALKER_TYPES =
            ConcurrentHashMap.newKeySet();
    /**
     * After a completed lookup, a type id sits in one of these two sets and later calls are
     * answered from the set. Nothing here ever clears either set, so a result is kept for the rest
     * of the process.
     */
    private static final Set<ResourceLocation> NON_LAVA_WALKER_TYPES =
            ConcurrentHashMap.newKeySet();
    // Last logged state per player to only log on change (debug mode).
    private static final Map<UUID, String> LAVA_DEBUG_LAST =
            new ConcurrentHashMap<>();

    /**
     * Any Throwable, for example one thrown before the config is ready, leaves the remaining
     * fields as they were. A failure partway through leaves the earlier fields updated and the
     * later ones unchanged.
     */
    private static void refreshLavaWalkerConfig() {
        try {
            lavaLandMult = Config.LAVA_WALKER_LAND_SPEED_MULT.get();
            lavaLavaMult = Config.LAVA_WALKER_LAVA_SPEED_MULT.get();
            lavaSpeedScale = Config.LAVA_WALKER_SPEED_SCALE.get();
            lavaSurfaceControl = Config.LAVA_WALKER_SURFACE_CONTROL.get();
            lavaDebug = Config.LAVA_WALKER_DEBUG.get();
        } catch (Throwable ignored) {
            // Config not available: keep the current values.
        }
    }

    /**
     * These getters return the last refreshed values, or before any refresh the defaults 0.5,
     * 1.25, 0.8 and true.
     */
    public static double lavaWalkerLandSpeedMultiplier() { return lavaLandMult; }
    public static double lavaWalkerLavaSpeedMultiplier() { return lavaLavaMult; }
    public static double lavaWalkerSpeedScaleValue() { return lavaSpeedScale; }
    public static boolean lavaWalkerSurfaceControl() { return lavaSurfaceControl; }

  /**
     * Apply passive abilities for a player based on the current morph, or clear them when the
     * transfer mode disables abilities or no morph is active.
     */
    public static void apply(Player player) {
    MorphMode mode = Config.getCurrentMode();
    // The mode is checked before the capability, so turning transfer off clears passives even for
    // a player who has no morph capability.
    if (!mode.isTransferAbilities()) { clearPassives(player); return; }
    // If the capability is absent, ifPresent runs nothing: passives are neither applied nor
    // cleared, and modifiers from earlier ticks stay in place.
    player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morph = cap.getCurrentMorph();
      if (morph == null) { clearPassives(player); return; }
      Level lvl = player.m_9236_();
      // A null level returns early without clearing, so the effects from the previous tick stay
      // until the next successful apply.
      if (lvl == null) {
          LOGGER.warn("Player level is null during morph ability apply");
          return;
      }
      Set<MorphAbility> abilities = MorphDataCache.abilitiesOf(morph, lvl);
      // Merge in the Cobblemon species' own abilities and, server-side, take its speed values.
      MorphVariant variant = cap.getCurrentVariant();
      // Null means no Cobblemon value. applyPassives then removes the "cobblemon_speed" modifier
      // and uses the default fly speed of 0.05.
      Double cobbleSpeedMult = null; Float cobbleFlySpeed = null;
      if (variant != null && CobblemonSupport.isCobblemonType(morph)) {
          String species = CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData());
          Set<MorphAbility> cob = CobblemonSupport.abilitiesForSpecies(species);
          if (!cob.isEmpty()) {
              // Copying into a new HashSet before addAll leaves the set returned by abilitiesOf
              // unchanged.
              Set<MorphAbility> merged = new HashSet<>(abilities);
              merged.addAll(cob);
              abilities = merged;
          }
          // Speed values and species passives are read only when f_46443_ is false. On the other
          // side both values stay null, so applyPassives removes "cobblemon_speed" there.
          if (!player.m_9236_().f_46443_) {
            cobbleSpeedMult = CobblemonSupport.movementSpeedMultiplier(species);
            // The check is against the species set cob, not the merged set. A morph whose FLY
            // comes only from MorphDataCache therefore keeps the 0.05 default fly speed.
            if (cob.contains(MorphAbility.FLY))
                cobbleFlySpeed = CobblemonSupport.flightSpeedValue(species);
            CobblemonSupport.tickSpeciesPassives(player, species);
          }
      }
      // The morph type is passed along so the MAGMA_WALK branch can run the cached lava-walker
      // type check.
      applyPassives(player, abilities, cobbleSpeedMult, cobbleFlySpeed, morph);
        });
    }

  /**
     * Remove all temporary passive attribute modifiers and potions we may have added (including when the
     * transfer mode disables abilities) and stop flight if we had enabled it.
     */
    public static void clearPassives(Player player) {
        // Stop morph-granted flight.
        // never strip flight from vanilla creative/spectator players regardless of current morph mode.
        if (!player.m_150110_().f_35937_ && !player.m_5833_()) {
        // changed records whether either flag was flipped, so m_6885_ is called only when
        // something really changed and not on every tick.
        boolean changed = false;
        if (player.m_150110_().f_35936_) { player.m_150110_().f_35936_ = false; changed = true; }
        if (player.m_150110_().f_35935_) { player.m_150110_().f_35935_ = false; changed = true; }
        if (changed) player.m_6885_();
        }
    // Remove attribute modifiers by UUID
    removeModifier(player, ForgeMod.STEP_HEIGHT_ADDITION.get(), STEP_UUID);
    removeModifier(player, ForgeMod.SWIM_SPEED.get(), SWIM_UUID);
    // Remove night vision / water breathing / slow-fall / levitation effects we may have added
        // Only remove morph-applied potion effects
        removeMorphEffect(player, MobEffects.f_19611_);
        removeMorphEffect(player, MobEffects.f_19608_);
        removeMorphEffect(player, MobEffects.f_19591_);
        removeMorphEffect(player, MobEffects.f_19620_);
    // Remove speed and swim modifiers we might have added
    removeModifier(player, Attributes.f_22279_, UUID.nameUUIDFromBytes("morph_slow".getBytes()));
    removeModifier(player, Attributes.f_22279_, UUID.nameUUIDFromBytes("morph_fast".getBytes()));
    removeModifier(player, Attributes.f_22279_, UUID.nameUUIDFromBytes("morph_very_fast".getBytes()));
    removeModifier(player, Attributes.f_22279_, UUID.nameUUIDFromBytes("cobblemon_speed".getBytes()));
    removeModifier(player, Attributes.f_22279_, UUID.nameUUIDFromBytes("morph_carry_slow".getBytes()));
    removeModifier(player, Attributes.f_22279_, LAVA_SUFFOCATING_UUID);
    removeModifier(player, ForgeMod.SWIM_SPEED.get(), UUID.nameUUIDFromBytes("morph_swim_fast".getBytes()));
    removeModifier(player, ForgeMod.SWIM_SPEED.get(), UUID.nameUUIDFromBytes("morph_carry_swim_slow".getBytes()));
        // Reset the fly speed to the default (server side)
        if (!player.m_9236_().f_46443_ && Math.abs(player.m_150110_().m_35942_() - 0.05F) > 0.001F) {
        player.m_150110_().m_35943_(0.05F);
        player.m_6885_();
        }
    }

  /**
   * Only vertical velocity is changed. With rise 0.1, cap 0.3 and motion.y 0.25, holding jump
   * gives min(0.35, 0.3) = 0.3. Sneaking lowers the floor to -0.3 * 1.6 = -0.48. Falling at -0.2
   * is damped to -0.07.
   */
  private static void applyHover(Player player) {
    if (!Config.LANTERN_HOVER.get()) return;
    if (!player.m_9236_().f_46443_) return; // hover runs client-side only
    if (player.m_5833_() || player.m_150110_().f_35935_) return; // genuine flight takes precedence
    if (player.m_20096_() || player.m_20069_()) return; // on ground / wading: plain drop
    Vec3 motion = player.m_20184_();
    double rise = Config.LANTERN_HOVER_RISE.get();
    double desc = Config.LANTERN_HOVER_DESCEND.get();
    double cap = Config.LANTERN_HOVER_CAP.get();
    double vy;
    if (player.m_6144_()) {
      vy = Math.max(motion.f_82480_ - desc, -cap * 1.6);    // sink with sneak
    } else if (MorphInputState.jumpHeld) {
      vy = Math.min(motion.f_82480_ + rise, cap);             // rise while jump held, capped
    } else if (motion.f_82480_ < -0.03) {
      vy = motion.f_82480_ * 0.35;                            // falling: damp the descent
    } else {
      vy = Math.min(motion.f_82480_, 0.0);                    // rising passively: drift, never climb
    }
    player.m_20334_(motion.f_82479_, vy, motion.f_82481_);
    player.m_183634_();                                       // never take fall damage
    player.f_19864_ = true;                                   // report the movement
  }

  /**
   * Lava counts if the player reports being in it or if lava is at the feet or the block below. At
   * the surface the player is marked on ground and fall distance is reset. Deeper down, velocity
   * is halved and nudged up by 0.05, so a y of -0.4 becomes -0.15. Any Throwable skips the hover
   * for that tick.
   */
  private static void lavaWalkerLavaHover(Player player) {
    try {
      if (player.m_150110_().f_35935_ || player.m_5833_()) return;
      Level level = player.m_9236_();
      BlockPos feet = player.m_20183_();
      boolean inLava = player.m_20077_()
          || level.m_6425_(feet).m_205070_(FluidTags.f_13132_)
          || level.m_6425_(feet.m_7495_()).m_205070_(FluidTags.f_13132_);
      if (!inLava) return;
      CollisionContext ctx = CollisionContext.m_82750_(player);
      // On the lava surface: treat it as ground; otherwise slow down and push upward.
      if (ctx.m_6513_(LiquidBlock.f_54690_, feet, true)
          && !level.m_6425_(feet.m_7494_()).m_205070_(FluidTags.f_13132_)) {
        player.m_6853_(true);
        player.m_183634_();
      } else {
        player.m_20256_(player.m_20184_().m_82490_(0.5).m_82520_(0.0, 0.05, 0.0));
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Five checks are tried in turn: the player's own lava flag, a block tag at the feet and below,
   * then lava fluid at the feet and below. If anything throws, only the player's own flag is used.
   */
  public static boolean hasLavaContact(Player player) {
    try {
      Level level = player.m_9236_();
      if (player.m_20077_()) return true;
      BlockPos feet = player.m_20183_();
      if (level.m_8055_(feet).m_204336_(BlockTags.f_13086_)) return true;
      if (level.m_8055_(feet.m_7495_()).m_204336_(BlockTags.f_13086_)) return true;
      if (level.m_6425_(feet).m_205070_(FluidTags.f_13132_)) return true;
      return level.m_6425_(feet.m_7495_()).m_205070_(FluidTags.f_13132_);
    } catch (Throwable t) {
      return player.m_20077_();
    }
  }

  /**
   * Null type, null level and EntityType.f_20468_ return false without being cached. A failing
   * abilitiesOf call counts as false and is cached that way. Because the cache is keyed by id
   * alone, the level used in the first lookup decides the result for every later level.
   */
  public static boolean isLavaWalkerType(EntityType<?> type,
      Level level) {
    if (type == null || type == EntityType.f_20468_ || level == null) return false;
    ResourceLocation id = EntityType.m_20613_(type);
    if (id == null) return false;
    if (LAVA_WALKER_TYPES.contains(id)) return true;
    if (NON_LAVA_WALKER_TYPES.contains(id)) return false;
    boolean ok = false;
    try {
      ok = MorphDataCache.abilitiesOf(type, level).contains(MorphAbility.MAGMA_WALK);
    } catch (Throwable ignored) {}
    (ok ? LAVA_WALKER_TYPES : NON_LAVA_WALKER_TYPES).add(id);
    return ok;
  }

  public static boolean isLavaWalker(Player player) {
    if (player == null) return false;
    // The one-element array lets the lambda store the morph, since captured locals must be
    // effectively final. Without the capability it stays null, and isLavaWalkerType returns false.
    final EntityType<?>[] holder = {null};
    player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
      holder[0] = cap.getCurrentMorph();
    });
    return isLavaWalkerType(holder[0], player.m_9236_());
  }

  private static void applyLavaWalkerSpeed(Player player, boolean lavaContact) {
    try {
      AttributeInstance inst = player.m_21051_(Attributes.f_22279_);
      if (inst == null) return;
      // With the defaults, in lava 1.25 * 0.8 = 1.0 gives a wantAmount of 0, so no modifier is
      // added. On land 0.5 * 0.8 = 0.4 gives -0.6 under MULTIPLY_TOTAL, which scales speed by 0.4.
      // The 0.05 floor keeps at least 5% of speed, so a mult of 0 gives -0.95.
      double mult = (lavaContact ? lavaLavaMult : lavaLandMult) * lavaSpeedScale;
      double wantAmount = Math.max(0.05, mult) - 1.0;
      AttributeModifier existing = inst.m_22111_(LAVA_SUFFOCATING_UUID);
      // A modifier with the same operation and an amount within 1e-4 is kept as it is. Otherwise
      // it is removed before any new one is added, so only one modifier carries this UUID.
      if (existing != null) {
        if (existing.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL
            && Math.abs(existing.m_22218_() - wantAmount) < 1e-4) {
          debugLavaWalker(player, lavaContact, mult);
          return;
        }
        inst.m_22130_(existing);
      }
      // An amount of roughly zero adds nothing at all, so an unscaled multiplier of 1.0 leaves the
      // attribute with no modifier.
      if (Math.abs(wantAmount) > 1e-4) {
        inst.m_22118_(new AttributeModifier(LAVA_SUFFOCATING_UUID, "lava_walker_speed",
            wantAmount, AttributeModifier.Operation.MULTIPLY_TOTAL));
      }
      debugLavaWalker(player, lavaContact, mult);
    } catch (Throwable ignored) {}
  }

  /**
   * A line is logged only when the state string differs from the last one stored for this player
   * UUID. Entries are never removed here, so the map grows by one per player debugged. A speed of
   * -1 means the attribute was missing, and Locale.ROOT keeps the decimal point the same
   * everywhere.
   */
  private static void debugLavaWalker(Player player, boolean lavaContact, double mult) {
    if (!lavaDebug) return;
    try {
      AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
      double eff = speed != null ? speed.m_22135_() : -1;
      String state = (lavaContact ? "LAVA" : "LAND") + " x" + mult + " inLava=" + player.m_20077_()
          + " onGround=" + player.m_20096_()
          + " speed=" + String.format(Locale.ROOT, "%.4f", eff);
      String prev = LAVA_DEBUG_LAST.put(player.m_20148_(), state);
      if (!state.equals(prev)) {
        LOGGER.info("[lavaWalker] {} {}", player.m_7755_().getString(), state);
      }
    } catch (Throwable ignored) {}
  }

  // Remove a morph-applied potion effect if present
    private static void removeMorphEffect(Player player, MobEffect effect) {
        MobEffectInstance inst = player.m_21124_(effect);
        if (inst != null && !inst.m_19571_() && !inst.m_19572_() && !inst.m_19575_()) {
        player.m_21195_(effect);
        }
    }

    // ---- apply helpers ----
  private static void applyPassives(Player player, Set<MorphAbility> abilities, Double cobbleSpeed, Float cobbleFly, EntityType<?> morphType) {
         // ---- Morph-granted flight. Never touch vanilla creative/spectator players. ----
    boolean wantFly = abilities.contains(MorphAbility.FLY);
        // Granting flight does not check for creative or spectator mode. Only revoking it is
        // guarded, and it uses the same changed-flag pattern as clearPassives.
        if (wantFly) {
        if (!player.m_150110_().f_35936_) {
          player.m_150110_().f_35936_ = true;
          player.m_6885_();
        }
      } else {
          if (!player.m_150110_().f_35937_ && !player.m_5833_()) {
            boolean changed = false;
        if (player.m_150110_().f_35936_) { player.m_150110_().f_35936_ = false; changed = true; }
        if (player.m_150110_().f_35935_) { player.m_150110_().f_35935_ = false; changed = true; }
          if (changed) player.m_6885_();
          }
      }

        // ---- Passive potion effects ----
        if (abilities.contains(MorphAbility.NIGHT_VISION)) {
            // Re-adding the 260-tick effect every tick keeps it from running out for as long as
            // the ability lasts. Because all flags are false, removeMorphEffect can strip it
            // later.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 260, 0, false, false, false)); // refresh
        } else {
            // remove if previously applied by morph
            removeMorphEffect(player, MobEffects.f_19611_);
        }
        // The ability works by refilling air to its maximum while in water. Both branches strip a
        // morph-style water breathing effect in the same way; the inverted empty branch only
        // leaves flagged or absent effects alone.
        if (abilities.contains(MorphAbility.WATER_BREATHING)) {
            if (player.m_20069_()) {
                int max = player.m_6062_();
                player.m_20301_(max);
            }
            MobEffectInstance wb = player.m_21124_(MobEffects.f_19608_);
            if (wb == null || wb.m_19571_() || wb.m_19572_() || wb.m_19575_()) {
                // leave other effects untouched
            } else {
                player.m_21195_(MobEffects.f_19608_);
            }
        } else {
            MobEffectInstance wb = player.m_21124_(MobEffects.f_19608_);
            if (wb != null && !wb.m_19571_() && !wb.m_19572_() && !wb.m_19575_()) {
                player.m_21195_(MobEffects.f_19608_);
            }
        }
        // Slow fall - we emulate by clamping downward velocity each tick for a gliding loop effect
    if (abilities.contains(MorphAbility.SLOW_FALL)) {
      // Only if falling and not sneaking or flying
      if (player.m_20184_().f_82480_ < 0 && !player.m_20096_() && !player.m_6144_() && !player.m_150110_().f_35935_) {
        Vec3 motion = player.m_20184_();
        // Downward speed is capped at -0.08 per tick, so a fall at -0.5 becomes -0.08. The 40-tick
        // slow falling effect is added only when none is present, whatever its flags.
        double newY = Math.max(motion.f_82480_, -0.08); // limit fall speed
        player.m_20334_(motion.f_82479_, newY, motion.f_82481_);
        player.m_183634_();
        if (player.m_21124_(MobEffects.f_19591_) == null) {
          player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 40, 0, false, false, false));
        }
      }
    }
    // FALL_RESISTANCE: reset the fall distance every tick.
        if (abilities.contains(MorphAbility.FALL_RESISTANCE)) {
            player.m_183634_();
        }
        // Basic climbing: while touching a wall, move up unless crouching.
        if (abilities.contains(MorphAbility.CLIMB) && player.f_19862_) {
            Vec3 motion = player.m_20184_();
            double climbSpeed = player.m_6144_() ? 0.0 : 0.2; // hold position while crouching
            player.m_20334_(motion.f_82479_, climbSpeed, motion.f_82481_);
            player.m_183634_();
        }

      // ---- STEP_UP: step height attribute modifier. ----
    if (abilities.contains(MorphAbility.STEP_UP)) {
        // This adds 0.5 to step height. setModifier leaves an unchanged modifier in place, so
        // nothing is removed and re-added on each tick.
        setModifier(player, ForgeMod.STEP_HEIGHT_ADDITION.get(), STEP_UUID,
                "morph_step", 0.5, AttributeModifier.Operation.ADDITION);
      } else {
        removeModifier(player, ForgeMod.STEP_HEIGHT_ADDITION.get(), STEP_UUID);
      }

      // ---- SWIM: swim-speed multiplier. ----
    if (abilities.contains(MorphAbility.SWIM)) {
        // Under MULTIPLY_TOTAL, 0.8 scales swim speed by 1.8.
        setModifier(player, ForgeMod.SWIM_SPEED.get(), SWIM_UUID,
                "morph_swim", 0.8, AttributeModifier.Operation.MULTIPLY_TOTAL);
      } else {
        removeModifier(player, ForgeMod.SWIM_SPEED.get(), SWIM_UUID);
      }

      // ---- LEVITATION: short effect while airborne and not sneaking. ----
    if (abilities.contains(MorphAbility.LEVITATION) && !player.m_20096_() && !player.m_6144_()) {
        // The 20-tick effect is renewed on every airborne tick and stripped as soon as the player
        // lands or sneaks.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 20, 0, false, false, false));
      } else {
            removeMorphEffect(player, MobEffects.f_19620_);
      }
    // ---- HOVER (lantern behavior passive) ----
    if (abilities.contains(MorphAbility.HOVER)) {
      applyHover(player);
    }
    if (abilities.contains(MorphAbility.MAGMA_WALK)) {
      lavaWalkerLavaHover(player);
      // isLavaWalkerType checks MAGMA_WALK in the cached MorphDataCache abilities only. A morph
      // that gets MAGMA_WALK only from its Cobblemon species still gets the lava hover, but its
      // lava-walker speed modifier is removed.
      boolean lavaWalker = isLavaWalkerType(morphType, player.m_9236_());
      if (lavaWalker) {
        applyLavaWalkerSpeed(player, hasLavaContact(player));
      } else {
        removeModifier(player, Attributes.f_22279_, LAVA_SUFFOCATING_UUID);
      }
    } else {
      removeModifier(player, Attributes.f_22279_, LAVA_SUFFOCATING_UUID);
    }

        // WATER_WALK: vanilla has no horizontal water-surface walking; approximate by a light hover.
        if (abilities.contains(MorphAbility.WATER_WALK) && player.m_20069_() && !player.m_6144_()) {
            // Every tick spent in water without sneaking sets vertical velocity to 0.1.
            player.m_20334_(player.m_20184_().f_82479_, 0.1, player.m_20184_().f_82481_);
        }

      // Flat speed tiers.
    if (abilities.contains(MorphAbility.SLOW)) {
            removeSpeedModifier(player, "morph_fast");
            removeSpeedModifier(player, "morph_very_fast");
            applySpeedModifier(player, "morph_slow", -0.3); // -30%
      } else if (abilities.contains(MorphAbility.FAST)) {
            removeSpeedModifier(player, "morph_slow");
            removeSpeedModifier(player, "morph_very_fast");
            applySpeedModifier(player, "morph_fast", 0.4); // +40%
      } else if (abilities.contains(MorphAbility.VERY_FAST)) {
            removeSpeedModifier(player, "morph_slow");
            removeSpeedModifier(player, "morph_fast");
            applySpeedModifier(player, "morph_very_fast", 0.8); // +80%
      } else {
            removeSpeedModifier(player, "morph_slow");
            removeSpeedModifier(player, "morph_fast");
            removeSpeedModifier(player, "morph_very_fast");
      }

    // SWIM_FAST: swim-speed modifier.
    if (abilities.contains(MorphAbility.SWIM_FAST)) {
        applySwimModifier(player, "morph_swim_fast", 0.8);
      } else {
        removeSwimModifier(player, "morph_swim_fast");
      }

      // Cobblemon species speed multiplier as a movement speed modifier.
    if (cobbleSpeed != null) {
        // A species multiplier of 1.2 becomes +0.2. MULTIPLY_TOTAL modifiers multiply together, so
        // with FAST the total is 1.4 * 1.2 = 1.68. A multiplier of exactly 1.0 still adds a
        // modifier of 0.
        applySpeedModifier(player, "cobblemon_speed", cobbleSpeed - 1.0);
      } else {
        removeSpeedModifier(player, "cobblemon_speed");
      }

      // Carry load slows walking and swimming.
    float carry = MorphCommonEventHandler.carrySlowFactor(player.m_20148_());
    if (carry < 1.0F) {
        applySpeedModifier(player, "morph_carry_slow", carry - 1.0);
        applySwimModifier(player, "morph_carry_swim_slow", carry - 1.0);
      } else {
        removeSpeedModifier(player, "morph_carry_slow");
        removeSwimModifier(player, "morph_carry_swim_slow");
      }

        // ---- fly speed (server side): Cobblemon flight speed when flying is granted by the
     //      species, reduced by the carry load. ----
    if (!player.m_9236_().f_46443_) {
        // Fly speed starts at 0.05, is replaced by the species value only while flight is wanted,
        // and is then scaled by carry. For example, a species value of 0.1 with a carry factor of
        // 0.5 gives 0.05. It is resynced only when it differs by more than 0.001.
        float fs = 0.05F;
        if (cobbleFly != null && wantFly) fs = cobbleFly;
        float carryF = MorphCommonEventHandler.carrySlowFactor(player.m_20148_());
        if (carryF < 1.0F) fs *= carryF;
        if (Math.abs(player.m_150110_().m_35942_() - fs) > 0.001F) {
          player.m_150110_().m_35943_(fs);
          player.m_6885_();
        }
    }
    }

    /**
     * The name is both the modifier name and the UUID seed. The amount is compared with exact
     * equality, and the operation is always MULTIPLY_TOTAL, so an amount of -0.3 means 70% of the
     * speed.
     */
    private static void applySpeedModifier(Player player, String name, double amount) {
        var attr = player.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());
        AttributeModifier existing = attr.m_22111_(uuid);
        if (existing != null) {
            // If same amount, skip
      if (existing.m_22218_() == amount) return;
            attr.m_22130_(existing);
        }
    // Apply as MULTIPLY_TOTAL relative adjustments
        attr.m_22118_(new AttributeModifier(uuid, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Works like applySpeedModifier but on the swim speed attribute, so a name used here and one
     * used there with the same string would be kept apart by attribute.
     */
    private static void applySwimModifier(Player player, String name, double amount) {
        var attr = player.m_21051_(ForgeMod.SWIM_SPEED.get());
        if (attr == null) return;
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());
        AttributeModifier existing = attr.m_22111_(uuid);
        if (existing != null) {
      if (existing.m_22218_() == amount) return;
            attr.m_22130_(existing);
        }
        attr.m_22118_(new AttributeModifier(uuid, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    // Generic helper for fixed-UUID attribute modifiers
    private static void setModifier(Player player, Attribute attr, UUID uuid, String name, double amount, AttributeModifier.Operation op) {
        var instance = player.m_21051_(attr);
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(uuid);
        if (existing != null) {
            if (existing.m_22218_() == amount && existing.m_22217_() == op) return; // unchanged
            instance.m_22130_(existing);
        }
        instance.m_22118_(new AttributeModifier(uuid, name, amount, op));
    }

    /**
     * If the attribute or the modifier is missing, nothing happens, so this is safe to call on
     * every tick.
     */
    private static void removeModifier(Player player, Attribute attr, UUID uuid) {
        var instance = player.m_21051_(attr);
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(uuid);
        if (existing != null) instance.m_22130_(existing);
    }

    /**
     * Removes the modifier whose UUID comes from the same name-to-UUID derivation as
     * applySpeedModifier.
     */
    private static void removeSpeedModifier(Player player, String name) {
        var attr = player.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());
        AttributeModifier existing = attr.m_22111_(uuid);
        if (existing != null) attr.m_22130_(existing);
    }

    /**
     * Removes the modifier whose UUID comes from the same name-to-UUID derivation as
     * applySwimModifier.
     */
    private static void removeSwimModifier(Player player, String name) {
        var attr = player.m_21051_(ForgeMod.SWIM_SPEED.get());
        if (attr == null) return;
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());
        AttributeModifier existing = attr.m_22111_(uuid);
        if (existing != null) attr.m_22130_(existing);
    }
}
