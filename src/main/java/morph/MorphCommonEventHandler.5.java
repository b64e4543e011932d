package morph;

import com.mojang.logging.LogUtils;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import morph.handler.MutantMorphHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/** Common (server+client) event handler for the morph system. */
public class MorphCommonEventHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Mobs currently grabbed by a grabbing morph, per player. */
    private static final Map<UUID, List<Entity>> dragonGrabbed = new ConcurrentHashMap<>();
    /** Player → tick until which releasing is suppressed (grab-then-drop-in-same-moment guard). */
    private static final Map<UUID, Integer> grabGraceUntil = new ConcurrentHashMap<>();
    /** Once-per-key dedup for the mouth-geometry debug log. */
    private static final Set<String> MOUTH_GEOMETRY_LOGGED = ConcurrentHashMap.newKeySet();

    // =====================================================================
    // Carry — neutral punch
    // =====================================================================

    /** Server-side left-click on a carried mob: the attack is cancelled and
     *  turned into a carried punch instead. */
    @SubscribeEvent
    public static void onCarryPunchEntity(net.minecraftforge.event.entity.player.AttackEntityEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) return;
        Player attacker = event.getEntity();
        List<Entity> held = dragonGrabbed.get(attacker.m_20148_());
        if (held == null || held.isEmpty()) return;
        if (!held.contains(event.getTarget())) return;
        event.setCanceled(true);
        punchCarried(attacker);
    }

    /** Entry for the carried-punch packet; ignored for dead or spectating players. */
    public static void onCarryAttackPacket(Player player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) return;
        punchCarried(player);
    }

    // =====================================================================
    // Carry — grab intent
    // =====================================================================

    /** Grab/drop toggle: drops what is held, otherwise tries to grab from the crosshair. */
    public static void toggleGrab(Player player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) return;
        var held = dragonGrabbed.get(player.m_20148_());
        if (held != null && !held.isEmpty()) { dropGrabbedMob(player); return; }
        grabFromCrosshair(player);
    }

    /** Right-click on a block: drops held mobs, otherwise grabs; the click is
     *  consumed when either happens. */
    @SubscribeEvent
    public static void onGrabRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        Player player = event.getEntity();
        if (dragonGrabbed.containsKey(player.m_20148_())) {
            event.setCanceled(true);
            dropGrabbedMob(player);
            return;
        }
        if (grabFromCrosshair(player)) {
            event.setCanceled(true);
        }
    }

    /** Block pickup for Mutant Monsters morphs when not sneaking. */
    @SubscribeEvent
    public static void onEndermanPickupFallback(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_6144_()) return;
        IMorphCapability cap = sp.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null || cap.getCurrentMorph() == null) return;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(cap.getCurrentMorph());
        if (key != null && "mutantmonsters".equals(key.m_135827_())) {
            MutantMorphHandler.serverFallbackPickup(sp, key.m_135815_(), event.getPos());
        }
    }

    // =====================================================================
    // Frostmaw ground quake
    // =====================================================================

    public static boolean isFrostmawMorph(Player player) {
        if (player == null) return false;
        try {
            EntityType<?> type = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> _lambda$isFrostmawMorph$22(cap)).orElse(null);
            if (type == null) return false;
            ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
            return rl != null && "mowziesmobs:frostmaw".equals(rl.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Right-click on a block as a Frostmaw: client marks the ground animation,
     *  server runs the quake behind a cooldown. */
    @SubscribeEvent
    public static void onFrostmawRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled()) return;
        Player player = event.getEntity();
        if (player == null || !isFrostmawMorph(player)) return;
        if (!Config.FROSTMAW_GROUND_QUAKE.get()) return;
        if (!MorphAbilityRouting.frostmawGroundQuakeAllowed(player.m_6144_(), player.m_21205_().m_41619_(),
                player.m_20096_())) return;
        event.setCanceled(true);
        if (event.getLevel().f_46443_) {
            ModdedMorphAnimationBridge.markGroundAbility(player.m_19879_());
            return;
        }
        UUID uuid = player.m_20148_();
        if (MorphManager.isAbilityOnCooldown(uuid, "frostmaw_quake")) {
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.cooldown"), true);
            return;
        }
        if (ModdedMobAbilityHelper.frostmawGroundQuake(player)) {
            MorphManager.setAbilityCooldown(uuid, "frostmaw_quake", 3);
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.quake"), true);
        }
    }

    // =====================================================================
    // Sculptor geomancy hooks (failures are swallowed)
    // =====================================================================

    @SubscribeEvent
    public static void onSculptorRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        try {
            SculptorGeomancy.onRightClick(event.getEntity(), true);
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onSculptorRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        try {
            SculptorGeomancy.onRightClick(event.getEntity(), false);
        } catch (Throwable ignored) {}
    }

    public static void onSculptorUseInput(Player player, boolean held) {
        try {
            SculptorGeomancy.onUseChanged(player, held);
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onSculptorAttackEntity(AttackEntityEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        try {
            SculptorGeomancy.onAttackEntity(event.getEntity());
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onSculptorJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) return;
        try {
            SculptorGeomancy.onJump(player);
        } catch (Throwable ignored) {}
    }

    /** Cancels fall damage and resets fall distance while the descend grace holds. */
    @SubscribeEvent
    public static void onSculptorFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        try {
            if (SculptorGeomancy.hasDescendGrace(player)) {
                event.setCanceled(true);
                player.m_183634_();
            }
        } catch (Throwable ignored) {}
    }

    /** Right-click on air: drops held mobs, otherwise grabs. */
    @SubscribeEvent
    public static void onGrabRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        Player player = event.getEntity();
        if (dragonGrabbed.containsKey(player.m_20148_())) {
            dropGrabbedMob(player);
            return;
        }
        grabFromCrosshair(player);
    }

    /** Releases every carried mob, unless the post-grab grace window is still running. */
    public static void dropGrabbedMob(Player player) {
        if (player == null) return;
        Integer until = grabGraceUntil.get(player.m_20148_());
        if (until != null) {
            if (player.f_19797_ < until) return;
            grabGraceUntil.remove(player.m_20148_());
        }
        releaseDragonGrab(player, true);
    }

    private static int maxRainChain() {
        try { return Math.max(1, Config.ENDERMAN_RAIN_MAX_CHAIN.get()); }
        catch (Throwable ignored) { return 6; }
    }

    private static boolean holdInHandStyle() {
        try { return Config.CARRY_HOLD_IN_HAND.get(); }
        catch (Throwable ignored) { return true; }
    }

    // =====================================================================
    // Carry — debug access
    // =====================================================================

    /** Runs one grab tick on demand (server side only). */
    public static void debugTickGrab(Player player) {
        if (player == null || player.m_9236_().f_46443_) return;
        tickDragonGrab(player);
    }

    /** Clears the grab grace stamp for the given player. */
    public static void debugResetGrabGrace(java.util.UUID playerId) {
        if (playerId == null) return;
        grabGraceUntil.remove(playerId);
    }

    private static int grabGraceTicks() {
        try { return Math.max(0, Config.CARRY_GRAB_GRACE_TICKS.get()); }
        catch (Throwable ignored) { return 10; }
    }

    /** Gives a released mob a small forward-and-up push along the player's horizontal look. */
    private static void tossReleased(Player player, Entity held) {
        Vec3 lookH = new Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
        if (lookH.m_82556_() < 0.0001) {
            lookH = new Vec3(0.0, 0.0, 1.0);
        }
        lookH = lookH.m_82541_();
        held.m_20334_(lookH.f_82479_ * 0.45, 0.28, lookH.f_82481_ * 0.45);
    }

    /** Render size of the player's current morph, or 0 when unknown. */
    public static float dragonRenderSize(Player player) {
        float[] out = {0.0F};
        try {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> _lambda$dragonRenderSize$23(player, out, cap));
        } catch (Throwable ignored) {}
        return out[0];
    }

    // =====================================================================
    // Carry — mouth hold geometry
    // =====================================================================

    private static double anchorScale(MorphHoldAnchors.Anchor anchor) {
        return anchor != null && anchor.part() == MorphHoldAnchors.Part.MOUTH ? mouthDistance() : 1.0;
    }

    private static double mouthDistance() {
        double v = doubleConf(Config.CARRY_MOUTH_DISTANCE, 1.0);
        return Math.max(0.4, Math.min(1.6, v));
    }

    private static double mouthFlightStretch() {
        double v = doubleConf(Config.CARRY_MOUTH_FLIGHT_STRETCH, 0.25);
        return Math.max(0.0, Math.min(1.0, v));
    }

    /** Debug log of the mouth-hold geometry, once per morph type and rounded render size. */
    private static void logMouthGeometry(Player player, float renderSize, Entity held) {
        if (!boolConf(Config.CARRY_GRAB_DEBUG, false)) return;
        EntityType<?> type = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(IMorphCapability::getCurrentMorph).orElse(null);
        String key = String.valueOf(type != null ? (Object) EntityType.m_20613_(type) : "?") + "#"
                + Math.round(renderSize);
        if (!MOUTH_GEOMETRY_LOGGED.add(key)) return;
        LOGGER.info("[MorphMouth] {} modelOlcusu={} -> av ({}x{}) cene: one={} yukari={} | av merkezi: one={} yukari={} (x{})  [eski hitbox formulu: one={} yukari={}]",
                key, fmt(renderSize), fmt(held.m_20205_()), fmt(held.m_20206_()),
                fmt(MorphMouthHold.jawForward(renderSize, 0.51, false, 0.0, 0.0)),
                fmt(MorphMouthHold.jawUp(renderSize, 0.21, false)),
                fmt(MorphMouthHold.preyForward(renderSize, held.m_20205_(), false, 0.0, 0.0) * mouthDistance()),
                fmt(MorphMouthHold.preyCenterUp(renderSize, held.m_20206_(), false) * mouthDistance()),
                fmt(mouthDistance()),
                fmt(MorphMouthHold.legacyHitboxMouth(renderSize, held.m_20205_(), held.m_20206_())[0]),
                fmt(MorphMouthHold.legacyHitboxMouth(renderSize, held.m_20205_(), held.m_20206_())[1]));
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
