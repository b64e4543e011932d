package morph;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public class MorphCommonEventHandler {

    // Entities currently carried by each player, keyed by the carrier's UUID.
    private static final Map<UUID, List<Entity>> dragonGrabbed = new ConcurrentHashMap<>();

    // Entity UUID -> game time until which a just-released entity counts as resistant.
    private static final Map<UUID, Long> releaseResistUntil = new ConcurrentHashMap<>();

    // Carried entity UUID -> remaining ticks of visual trembling.
    private static final Map<UUID, Integer> carriedShakeFx = new ConcurrentHashMap<>();

    // Carried entity UUID -> game time of its next struggle.
    private static final Map<UUID, Long> carriedNextStruggle = new ConcurrentHashMap<>();

    // Set while carry-shake damage is being applied.
    private static boolean shakeDamageInProgress = false;

    private static final Map<UUID, Integer> grabGraceUntil = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> grabStartTick = new ConcurrentHashMap<>();

    // Player UUID -> tick count until which the Ferrous Wroughtnaut counts as attacking.
    private static final Map<UUID, Integer> FERROUS_ATTACK_UNTIL = new ConcurrentHashMap<>();

    private static void tickDragonGrab(Player player) {
        UUID uuid = player.m_20148_();
        carryStyle(player);
        CarryCarriers.Grip grip = carryGrip(player);
        boolean isMouth = grip == CarryCarriers.Grip.MOUTH;
        boolean isEagle = grip == CarryCarriers.Grip.TALON;
        boolean isClaw = grip == CarryCarriers.Grip.CLAW;
        boolean handGrip = grip == CarryCarriers.Grip.HAND;
        float dragonRenderSize = isMouth ? dragonRenderSize(player) : 0.0F;
        boolean modelMouth = isMouth && dragonRenderSize > 0.0F;
        List<Entity> heldList = dragonGrabbed.get(uuid);
        if (heldList != null && !heldList.isEmpty()) {
            heldList.removeIf(entry -> entry == null || !entry.m_6084_() || entry.m_9236_() != player.m_9236_());
            if (heldList.isEmpty()) {
                dragonGrabbed.remove(uuid);
                return;
            }
            if (!player.m_21224_() && !player.m_213877_() && !player.m_5833_()) {
                // Holding an item in the main hand drops everything carried.
                if (!player.m_21205_().m_41619_()) {
                    releaseDragonGrab(player, true);
                    return;
                }
                int shakeInterval = Math.max(1, Config.CARRY_SHAKE_INTERVAL.get().intValue());
                float shakeDmg = Config.CARRY_SHAKE_DAMAGE.get().floatValue();
                if (!player.m_9236_().f_46443_ && shakeDmg > 0.0F && player.f_19797_ % shakeInterval == 0) {
                    for (Entity held : heldList) {
                        if (held instanceof LivingEntity living && (living.m_6084_() && !living.m_20147_())) {
                            double sizeFactor = shakeSizeFactor(held);
                            shakeDamageInProgress = true;
                            try {
                                if (living.m_6469_(player.m_9236_().m_269111_().m_269075_(player),
                                        (float) (shakeDmg * sizeFactor))) {
                                    carriedShakeFx.put(held.m_20148_(),
                                            Mth.m_14045_((int) Math.round(6.0 * sizeFactor), 2, 12));
                                }
                            } finally {
                                shakeDamageInProgress = false;
                            }
                        }
                    }
                }
                int shakeParticles = Config.CARRY_SHAKE_PARTICLES.get();
                if (player.m_9236_() instanceof ServerLevel particleLevel && (shakeParticles > 0 && player.f_19797_ % 8 == 0)) {
                    for (Entity held : heldList) {
                        if (held != null && held.m_6084_()) {
                            double px = held.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * held.m_20205_();
                            double py = held.m_20186_() + held.m_20206_() * 0.5;
                            double pz = held.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * held.m_20205_();
                            particleLevel.m_8767_(ParticleTypes.f_123759_, px, py, pz, shakeParticles, 0.15, 0.1, 0.15, 0.0);
                        }
                    }
                }
                if (player.m_9236_() instanceof ServerLevel serverLevel) {
                    for (Entity held : heldList) {
                        if (held instanceof Mob heldMob && !heldMob.m_21525_()) {
                            heldMob.m_21557_(true);
                        }
                    }
                    // Periodically resync carried entity positions to tracking clients.
                    if (player.f_19797_ % 5 == 0) {
                        for (Entity held : heldList) {
                            if (held != null) {
                                serverLevel.m_7726_().m_8394_(held, new ClientboundTeleportEntityPacket(held));
                            }
                        }
                    }
                }
                Vec3 base = player.m_20182_();
                Vec3 lookH = new Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
                if (lookH.m_82556_() < 0.0001) {
                    lookH = new Vec3(0.0, 0.0, 1.0);
                }
                lookH = lookH.m_82541_();
                Vec3 right = new Vec3(-lookH.f_82481_, 0.0, lookH.f_82479_);
                boolean airborne = !player.m_20096_();
                boolean holdInHand = holdInHandStyle() || handGrip;
                double hSpeed = Math.hypot(player.m_20184_().f_82479_, player.m_20184_().f_82481_);
                double vSpeed = Math.abs(player.m_20184_().f_82480_);
                double speedFactor = airborne ? Math.min(1.0, (hSpeed + 0.6 * vSpeed) / 0.6)
                        : Math.min(1.0, hSpeed / 0.4);
                double countFactor = Math.min(1.5, 1.0 + 0.15 * (heldList.size() - 1));
                double swayIntensity = Config.CARRY_SWAY_INTENSITY.get();
                double swayAmp = ((airborne ? 0.07 : 0.05) + (airborne ? 0.18 : 0.04) * speedFactor) * countFactor
                        * swayIntensity;
                double bobAmp = swayAmp * 0.35;
                double swing = player.f_19797_ * 0.21;
                if (modelMouth) {
                    logMouthGeometry(player, dragonRenderSize, heldList.get(0));
                }
                int index = 0;
                for (Entity held : heldList) {
                    MorphHoldAnchors.Anchor holdAnchor = null;
                    if (modelMouth) {
                        List<MorphHoldAnchors.Anchor> heldAnchors = MorphHoldAnchors.anchors(MorphHoldAnchors.Kind.DRAGON,
                                player.m_20205_(), player.m_20206_(), dragonRenderSize, held.m_20205_(),
                                held.m_20206_(), airborne, speedFactor, mouthFlightStretch());
                        holdAnchor = MorphHoldAnchors.chooseDragonHold(heldAnchors);
                    }
                    // Forward distance from the carrier, depending on grip.
                    double gap;
                    if (holdInHand) {
                        gap = player.m_20205_() * 0.5 + held.m_20205_() * 0.5 + 0.8 + 0.35 * speedFactor;
                    } else if (modelMouth) {
                        gap = holdAnchor != null ? holdAnchor.forwardFor(held.m_20205_()) * anchorScale(holdAnchor)
                                : MorphMouthHold.preyForward(dragonRenderSize, held.m_20205_(), airborne, speedFactor,
                                mouthFlightStretch()) * mouthDistance();
                    } else if (isMouth) {
                        gap = player.m_20205_() * 0.45 + held.m_20205_() * 0.35 + 0.15;
                    } else if (isEagle) {
                        gap = 0.15 + held.m_20205_() * 0.4;
                    } else if (isClaw) {
                        gap = 0.3 + held.m_20205_() * 0.45;
                    } else {
                        gap = player.m_20205_() * 0.5 + held.m_20205_() * 0.5 + 0.9;
                    }
                    // Several carried entities are laid out in two columns, row by row backwards.
                    int col = index % 2;
                    int row = index / 2;
                    double back = row * (0.6 + held.m_20205_() * 0.45);
                    double anchorSide = holdAnchor == null ? 0.0 : holdAnchor.side();
                    double side = anchorSide != 0.0 ? anchorSide
                            : isMouth ? 0.0
                            : (col == 0 ? 1 : -1) * (isEagle ? 0.35 + held.m_20205_() * 0.25
                            : isClaw ? 0.3 + held.m_20205_() * 0.3 : 0.55 + held.m_20205_() * 0.35);
                    double phase = swing + index * 1.9;
                    double perp = Math.sin(phase) * swayAmp;
                    double fwd = Math.sin(phase * 0.6 + 1.3) * swayAmp * 0.5;
                    double bob = airborne ? Math.sin(phase * 1.3 + 0.7) * bobAmp : 0.0;
                    double x = base.f_82479_ + lookH.f_82479_ * (gap - back + fwd) + right.f_82479_ * (side + perp);
                    double z = base.f_82481_ + lookH.f_82481_ * (gap - back + fwd) + right.f_82481_ * (side + perp);
                    // Carried entities trail behind the carrier's movement.
                    double mx = player.m_20184_().f_82479_;
                    double mz = player.m_20184_().f_82481_;
                    double mSpeed = Math.hypot(mx, mz);
                    if (mSpeed > 0.02) {
                        double lagAmp = 0.35 * speedFactor * Config.CARRY_LAG_INTENSITY.get();
                        x -= mx / mSpeed * lagAmp;
                        z -= mz / mSpeed * lagAmp;
                    }
                    Integer tremble = carriedShakeFx.get(held.m_20148_());
                    if (tremble != null && tremble.intValue() > 0) {
                        double jitter = 0.16 * shakeSizeFactor(held);
                        x += (player.m_217043_().m_188500_() - 0.5) * jitter;
                        z += (player.m_217043_().m_188500_() - 0.5) * jitter;
                        if (tremble.intValue() <= 1) {
                            carriedShakeFx.remove(held.m_20148_());
                        } else {
                            carriedShakeFx.put(held.m_20148_(), tremble.intValue() - 1);
                        }
                    }
                    Long nextStruggle = carriedNextStruggle.get(held.m_20148_());
                    long struggleInterval = Math.max(20, Config.CARRY_STRUGGLE_INTERVAL.get().intValue());
                    long now = player.m_9236_().m_46467_();
                    if (nextStruggle == null) {
                        scheduleNextStruggle(held.m_20148_(),
                                now + struggleInterval
                                + (long) (player.m_217043_().m_188500_() * struggleInterval * 0.5));
                    } else if (now >= nextStruggle) {
                        if (held instanceof Mob heldMob) {
                            heldMob.m_6674_(InteractionHand.MAIN_HAND);
                        }
                        carriedShakeFx.put(held.m_20148_(), 10);
                        scheduleNextStruggle(held.m_20148_(),
                                now + struggleInterval
                                + (long) (player.m_217043_().m_188500_() * struggleInterval * 0.5));
                    }
                    double hang = isMouth ? 0.15 + 0.25 * speedFactor
                            : isEagle ? 1.0 + 0.6 * speedFactor
                            : isClaw ? 0.45 + 0.45 * speedFactor : 0.7 + 0.7 * speedFactor;
                    double y;
                    if (holdInHand) {
                        y = base.f_82480_ + player.m_20206_() * 0.55 - held.m_20206_() * 0.5 + 0.1 * speedFactor
                                + bob * 1.4;
                    } else if (modelMouth) {
                        y = base.f_82480_ + (holdAnchor != null
                                ? holdAnchor.upFor(held.m_20206_()) * anchorScale(holdAnchor)
                                : MorphMouthHold.preyCenterUp(dragonRenderSize, held.m_20206_(), airborne)
                                * mouthDistance()) + bob;
                    } else if (isMouth) {
                        y = base.f_82480_ + player.m_20206_() * 0.7 - held.m_20206_() * 0.5 - hang + bob;
                    } else {
                        y = airborne ? base.f_82480_ - hang - held.m_20206_() * (isClaw ? 0.15 : 0.35) + bob
                                : !isEagle && !isClaw ? base.f_82480_ + 0.05 : base.f_82480_ + 0.15;
                    }
                    parkHeld(player, held, x, y, z);
                    held.m_20334_(0.0, 0.0, 0.0);
                    held.m_146922_(player.m_146908_());
                    held.m_5616_(player.m_146908_());
                    held.m_20242_(true);
                    held.f_19794_ = true;
                    index++;
                }
                return;
            }
            releaseDragonGrab(player, false);
            return;
        }
        dragonGrabbed.remove(uuid);
    }

    private static void releaseOneGrab(Player player, Entity target) {
        List<Entity> heldList = dragonGrabbed.get(player.m_20148_());
        if (heldList == null) {
            return;
        }
        heldList.remove(target);
        if (heldList.isEmpty()) {
            dragonGrabbed.remove(player.m_20148_());
        }
        if (target != null && target.m_6084_()) {
            target.m_20242_(false);
            target.f_19794_ = false;
            if (target instanceof Mob targetMob) {
                targetMob.m_21557_(false);
            }
            tossReleased(player, target);
            target.m_183634_();
            carriedShakeFx.remove(target.m_20148_());
            carriedNextStruggle.remove(target.m_20148_());
            grantReleaseResistance(target);
        }
        sendGrabAnim(player, false);
        playGrabSound(player, false);
        player.m_5661_(Component.m_237115_("morph.grab.released"), true);
    }

    private static void releaseDragonGrab(Player player, boolean notify) {
        UUID uuid = player.m_20148_();
        grabGraceUntil.remove(uuid);
        grabStartTick.remove(uuid);
        List<Entity> heldList = dragonGrabbed.remove(uuid);
        if (heldList != null && !heldList.isEmpty()) {
            Level level = player.m_9236_();
            Vec3 lookH = new Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
            if (lookH.m_82556_() < 0.0001) {
                lookH = new Vec3(0.0, 0.0, 1.0);
            }
            lookH = lookH.m_82541_();
            double dist = player.m_20205_() * 0.5 + 1.2;
            double x = player.m_20185_() + lookH.f_82479_ * dist;
            double z = player.m_20189_() + lookH.f_82481_ * dist;
            int gx = Mth.m_14107_(x);
            int gz = Mth.m_14107_(z);
            double groundTop = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, gx, gz);
            // High above the ground the entities are dropped just below the carrier, otherwise on the ground.
            double y = player.m_20186_() - groundTop > 4.0 ? player.m_20186_() - 0.5 : groundTop;
            BlockPos check = BlockPos.m_274561_(x, y, z);
            int guard = 0;
            // Step up out of solid blocks, at most 8 times.
            for (; guard < 8 && level.m_8055_(check).m_60828_(level, check); check = BlockPos.m_274561_(x, y, z), guard++) {
                y += 1.0;
            }
            for (Entity held : heldList) {
                if (held != null && held.m_6084_()) {
                    held.m_20242_(false);
                    held.f_19794_ = false;
                    if (held instanceof Mob heldMob) {
                        heldMob.m_21557_(false);
                    }
                    held.m_6034_(x, y, z);
                    tossReleased(player, held);
                    held.m_183634_();
                    carriedShakeFx.remove(held.m_20148_());
                    carriedNextStruggle.remove(held.m_20148_());
                    grantReleaseResistance(held);
                }
            }
            sendGrabAnim(player, false);
            playGrabSound(player, false);
            if (notify) {
                player.m_5661_(Component.m_237115_("morph.grab.released"), true);
            }
            return;
        }
        if (notify) {
            player.m_5661_(Component.m_237115_("morph.grab.released"), true);
        }
    }

    private static void forceDropGrab(UUID uuid) {
        grabGraceUntil.remove(uuid);
        grabStartTick.remove(uuid);
        List<Entity> heldList = dragonGrabbed.remove(uuid);
        if (heldList == null) {
            return;
        }
        for (Entity held : heldList) {
            if (held != null && held.m_6084_()) {
                held.m_20242_(false);
                held.f_19794_ = false;
                if (held instanceof Mob heldMob) {
                    heldMob.m_21557_(false);
                }
                held.m_20334_(0.0, 0.0, 0.0);
                carriedShakeFx.remove(held.m_20148_());
                carriedNextStruggle.remove(held.m_20148_());
                grantReleaseResistance(held);
            }
        }
    }

    private static void sendGrabAnim(Player player, boolean grab) {
        if (player != null && !player.m_9236_().f_46443_) {
            if (!Config.CARRY_GRAB_ANIMATIONS.get()) {
                return;
            }
            try {
                NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                        new DragonGrabAnimPacket(player.m_20148_(), grab));
            } catch (Throwable e) {}
            return;
        }
    }

    // Smaller entities get shaken harder; clamped to [0.3, 2.5].
    private static double shakeSizeFactor(Entity held) {
        double w = held != null ? held.m_20205_() : 0.6;
        return Math.max(0.3, Math.min(2.5, 0.6 / Math.max(0.15, w)));
    }

    private static void scheduleNextStruggle(UUID uuid, long nextTick) {
        carriedNextStruggle.put(uuid, nextTick);
        if (carriedNextStruggle.size() > 512) {
            carriedNextStruggle.entrySet().removeIf(e -> !isUuidCarried(e.getKey()));
        }
    }

    private static boolean isUuidCarried(UUID id) {
        for (List<Entity> list : dragonGrabbed.values()) {
            for (Entity e : list) {
                if (e.m_20148_().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void grantReleaseResistance(Entity entity) {
        if (entity != null && entity.m_9236_() != null) {
            long now = entity.m_9236_().m_46467_();
            releaseResistUntil.put(entity.m_20148_(), now + 60L);
            if (releaseResistUntil.size() > 256) {
                releaseResistUntil.entrySet().removeIf(e -> e.getValue().longValue() < now);
            }
            return;
        }
    }

    private static boolean isFerrousMorph(EntityType<?> type) {
        if (type == null) {
            return false;
        }
        try {
            return "mowziesmobs:ferrous_wroughtnaut".equals(ForgeRegistries.ENTITY_TYPES.getKey(type).toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean ferrousArmorOn(EntityType<?> morphType) {
        try {
            return Config.FERROUS_REAR_ARMOR.get() && isFerrousMorph(morphType);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void tickFerrousAttackWindow(Player player, EntityType<?> morphType) {
        if (player != null && !player.m_9236_().f_46443_) {
            UUID id = player.m_20148_();
            if (!isFerrousMorph(morphType)) {
                FERROUS_ATTACK_UNTIL.remove(id);
                return;
            }
            try {
                int now = player.f_19797_;
                int window = Config.FERROUS_REAR_ARMOR_WINDOW_TICKS.get();
                if (!Config.FERROUS_REAR_ARMOR.get() || window <= 0) {
                    FERROUS_ATTACK_UNTIL.remove(id);
                    return;
                }
                if (ferrousSwung(player)) {
                    FERROUS_ATTACK_UNTIL.put(id, now + window);
                    return;
                }
                Integer until = FERROUS_ATTACK_UNTIL.get(id);
                if (until == null || until.intValue() <= now) {
                    FERROUS_ATTACK_UNTIL.remove(id);
                }
            } catch (Throwable e) {}
            return;
        }
    }

    private static boolean ferrousSwung(Player player) {
        if (player.f_20911_) {
            return true;
        }
        try {
            String active = MowzieAbilityBridge.activeAbilityClassName(player);
            return active != null && active.contains("Wrought");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean ferrousInAttackWindow(Player player) {
        Integer until = FERROUS_ATTACK_UNTIL.get(player.m_20148_());
        if (until == null) {
            return false;
        }
        if (until.intValue() <= player.f_19797_) {
            FERROUS_ATTACK_UNTIL.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    private static boolean ferrousRearArmorBlocks(Player player, DamageSource source) {
        try {
            if (player == null || source == null) {
                return false;
            }
            if (player.m_5833_()) {
                return false;
            }
            if (!Config.FERROUS_REAR_ARMOR.get()) {
                return false;
            }
            if (source.m_269533_(DamageTypeTags.f_268738_)) {
                return false;
            }
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .orElse(null);
            if (cap == null || !isFerrousMorph(cap.getCurrentMorph())) {
                return false;
            }
            boolean attacking = ferrousInAttackWindow(player);
            Entity attacker = source.m_7639_();
            boolean hasAttacker = attacker instanceof LivingEntity && attacker != player;
            boolean rear = hasAttacker && FerrousGuardPolicy.isRearHit(attacker.m_20185_() - player.m_20185_(),
                    attacker.m_20189_() - player.m_20189_(), player.m_146908_());
            return FerrousGuardPolicy.blocksDamage(attacking, hasAttacker, rear);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isGusterMorph(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type).toString().equals("alexsmobs:guster");
    }
}
