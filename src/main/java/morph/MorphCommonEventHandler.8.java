package morph;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class MorphCommonEventHandler {
    private static final double[] ENDERMAN_SEARCH_RINGS = { 8.0d, 16.0d, 32.0d, 48.0d };
    private static final Map<UUID, Integer> ENDERMAN_WATER_TP_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> ENDERMAN_RAIN_TP_TICK = new ConcurrentHashMap<>();
    // Cached dryness per Enderman (refreshed only on a move attempt). null = never acted yet.
    private static final Map<UUID, Boolean> ENDERMAN_LAST_DRY = new ConcurrentHashMap<>();

    // Rain drift heading per Enderman (cleared once it finds a dry spot). The last drift
    // direction is kept so a wet landing spot does not force a fresh random direction on
    // every step.
    private static final Map<UUID, double[]> ENDERMAN_RAIN_HEADING = new ConcurrentHashMap<>();
    // Number of consecutive rain teleports that landed on a wet spot. While it is below
    // maxRainChain() the next rain teleport waits only the RETRY interval. Cleared on any
    // dry spot or when out of rain.
    private static final Map<UUID, Integer> ENDERMAN_RAIN_CHAIN = new ConcurrentHashMap<>();

    static final class EndermanTarget {
        final Vec3 pos;
        /** true = dry spot; false = water spot. */
        final boolean dry;
        final double distance;

        EndermanTarget(Vec3 pos, boolean dry, double distance) {
            this.pos = pos;
            this.dry = dry;
            this.distance = distance;
        }
    }

    /**
     * Sample 96 random points in the ring between minRadius and radius around the player
     * and return the dry spot (see isEndermanDrySpot) with the smallest horizontal
     * distance, or null when none of the samples qualifies.
     */
    private static EndermanTarget scanEndermanDryRing(Player player, double radius, double minRadius, boolean rainFreeOnly) {
        Level level = player.m_9236_();
        double sx = player.m_20185_(), sy = player.m_20186_(), sz = player.m_20189_();
        double minR = Math.max(1.0d, Math.min(minRadius, radius));
        EndermanTarget best = null;
        for (int attempt = 0; attempt < 96; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0d;
            double dist = minR + player.m_217043_().m_188500_() * (radius - minR);
            double x = sx + Math.cos(angle) * dist;
            double z = sz + Math.sin(angle) * dist;
            double y = sy + (player.m_217043_().m_188500_() * 16.0d - 6.0d);
            y = Math.max(level.m_141937_() + 1, Math.min(level.m_151558_() - 2, y));
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (!level.m_46739_(pos)) continue;
            if (!isEndermanDrySpot(level, pos, rainFreeOnly)) continue;
            double d = Math.hypot(x - sx, z - sz);
            if (best == null || d < best.distance) {
                best = new EndermanTarget(new Vec3(x, y, z), true, d);
            }
        }
        return best;
    }

    private static boolean isEndermanDrySpot(Level level, BlockPos pos, boolean rainFreeOnly) {
        BlockState at = level.m_8055_(pos);
        BlockState above = level.m_8055_(pos.m_7494_());
        if (!at.m_60812_(level, pos).m_83281_()) return false;
        if (!above.m_60812_(level, pos.m_7494_()).m_83281_()) return false;
        if (!at.m_60819_().m_76178_() || !above.m_60819_().m_76178_()) return false;
        BlockPos below = pos.m_7495_();
        if (level.m_8055_(below).m_60812_(level, below).m_83281_()) return false;
        if (rainFreeOnly && level.m_46758_(pos)) return false;
        return true;
    }

    /**
     * Sample water spots around the player and return the one closest to land, ties broken
     * by horizontal distance to the player. Returns null when no water spot is found.
     */
    private static EndermanTarget scanEndermanWaterRing(Player player, double radius) {
        Level level = player.m_9236_();
        double sx = player.m_20185_(), sy = player.m_20186_(), sz = player.m_20189_();
        double minR = Math.max(1.5d, radius * 0.15d);

        // Collect up to 12 distinct candidate water spots from random samples.
        List<BlockPos> candidates = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int attempt = 0; attempt < 96; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0d;
            double dist = minR + player.m_217043_().m_188500_() * (radius - minR);
            double x = sx + Math.cos(angle) * dist;
            double z = sz + Math.sin(angle) * dist;
            double y = sy + (player.m_217043_().m_188500_() * 6.0d - 3.0d);
            y = Math.max(level.m_141937_() + 1, Math.min(level.m_151558_() - 2, y));
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (!level.m_46739_(pos)) continue;
            BlockState at = level.m_8055_(pos);
            BlockState above = level.m_8055_(pos.m_7494_());
            // The foot cell must have no collision, and both the foot cell and the cell
            // above must hold water.
            if (!at.m_60812_(level, pos).m_83281_()) continue;
            if (!at.m_60819_().m_205070_(FluidTags.f_13131_) || !above.m_60819_().m_205070_(FluidTags.f_13131_)) continue;
            long key = pos.m_121878_();
            if (seen.add(key)) {
                candidates.add(pos);
                if (candidates.size() >= 12) break;
            }
        }
        if (candidates.isEmpty()) return null;

        // Pick the candidate with the smallest horizontal distance to land. Ties broken by
        // distance to the player.
        BlockPos chosen = null;
        int bestLand = Integer.MAX_VALUE;
        double bestPlayerDist = Double.MAX_VALUE;
        for (BlockPos p : candidates) {
            int land = endermanLandDistance(level, p, 20);
            double pd = Math.hypot((p.m_123341_() + 0.5d) - sx, (p.m_123343_() + 0.5d) - sz);
            if (land < bestLand || (land == bestLand && pd < bestPlayerDist)) {
                bestLand = land;
                bestPlayerDist = pd;
                chosen = p;
            }
        }
        if (chosen == null) return null;
        return new EndermanTarget(new Vec3(chosen.m_123341_() + 0.5d, chosen.m_123342_(), chosen.m_123343_() + 0.5d), false, bestPlayerDist);
    }

    /** Debug only: run the water search without moving the player. */
    static EndermanTarget debugFindWaterTargetOnly(Player player) {
        if (player == null) return null;
        int rings = ENDERMAN_SEARCH_RINGS.length;
        try {
            rings = Math.max(1, Math.min(ENDERMAN_SEARCH_RINGS.length, Config.ENDERMAN_WATER_SEARCH_RINGS.get()));
        } catch (Throwable ignored) {}
        for (int i = 0; i < rings; i++) {
            EndermanTarget water = scanEndermanWaterRing(player, ENDERMAN_SEARCH_RINGS[i]);
            if (water != null) return water;
        }
        return null;
    }

    /** Horizontal block distance from a water column to the nearest dry land neighbor. */
    static int endermanLandDistance(Level level, BlockPos from, int max) {
        for (int d = 1; d <= max; d++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                for (int dy = -3; dy <= 3; dy++) {
                    BlockPos p = from.m_7918_(dir.m_122429_() * d, dy, dir.m_122431_() * d);
                    if (!level.m_46739_(p)) continue;
                    if (level.m_8055_(p).m_60812_(level, p).m_83281_()) continue; // not solid ground
                    BlockPos up = p.m_7494_();
                    if (level.m_46739_(up)
                            && level.m_8055_(up).m_60812_(level, up).m_83281_()
                            && level.m_8055_(up).m_60819_().m_76178_()) {
                        return d;
                    }
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Server tick: water / rain auto-teleport for the Enderman morph.
     *   - Water (highest priority): teleport on the NORMAL interval when the last attempt
     *     ended dry, and on the short RETRY interval after a non-dry attempt. Periodic water
     *     damage is applied on the normal interval.
     *   - Rain: own teleport interval, switchable by config. A water attempt also resets
     *     the rain timer.
     * Out of water and rain, all per-player state is cleared.
     */
    static void tickEndermanWater(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_ || !player.m_6084_()) {
            return;
        }
        if (!endermanAutoTeleportEnabled(player)) {
            clearEndermanWaterState(player.m_20148_());
            return;
        }
        UUID id = player.m_20148_();
        int now = player.f_19797_;
        boolean inWater = player.m_20072_();
        boolean rainExposed = false;
        try {
            if (Config.ENDERMAN_RAIN_ANY_BIOME.get()) {
                rainExposed = level.m_46471_() && level.m_45527_(player.m_20183_());
            }
        } catch (Throwable ignored) {}
        boolean inRain = !inWater && (player.m_20070_() || rainExposed);

        if (inWater) {
            int normal = 20;
            int retry = 3;
            try {
                normal = Math.max(1, Config.ENDERMAN_WATER_TELEPORT_INTERVAL.get());
                retry = Math.max(1, Math.min(normal, Config.ENDERMAN_WATER_RETRY_INTERVAL.get()));
            } catch (Throwable ignored) {}

            boolean wasDry = ENDERMAN_LAST_DRY.getOrDefault(id, false);
            int interval = wasDry ? normal : retry;
            int last = ENDERMAN_WATER_TP_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            if (now - last < interval) {
                return;
            }
            ENDERMAN_WATER_TP_TICK.put(id, now);
            ENDERMAN_RAIN_TP_TICK.put(id, now);

            int lastDmg = ENDERMAN_WATER_DMG_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            if (now - lastDmg >= normal) {
                ENDERMAN_WATER_DMG_TICK.put(id, now);
                float damage = endermanWaterDamageAmount();
                if (damage > 0.0F) {
                    ENDERMAN_INTERNAL_WATER_HURT.add(id);
                    try {
                        player.m_6469_(player.m_269291_().m_269063_(), damage);
                    } catch (Throwable ignored) {
                    } finally {
                        ENDERMAN_INTERNAL_WATER_HURT.remove(id);
                    }
                    if (!player.m_6084_()) {
                        return;
                    }
                }
            }

            boolean dry = endermanTeleportSafe(player, true);
            ENDERMAN_LAST_DRY.put(id, dry);
            // If still wet, retry on the next RETRY tick; if dry, park on the normal cadence.
            return;
        }
        if (inRain) {
            boolean enabled = true;
            int interval = 24;
            int retry = 12;
            try {
                enabled = Config.ENDERMAN_RAIN_TELEPORT.get();
                interval = Math.max(1, Config.ENDERMAN_RAIN_TELEPORT_INTERVAL.get());
                retry = Math.max(1, Math.min(interval, Config.ENDERMAN_RAIN_RETRY_INTERVAL.get()));
            } catch (Throwable ignored) {}
            if (!enabled) {
                return;
            }
            // Once a rain teleport lands on a wet spot, keep stepping at the RETRY cadence
            // (up to maxRainChain() steps); otherwise wait the normal interval.
            boolean lastDry = ENDERMAN_LAST_DRY.getOrDefault(id, true);
            int chain = ENDERMAN_RAIN_CHAIN.getOrDefault(id, 0);
            int wait = lastDry ? interval
                : (chain < maxRainChain() ? retry : interval);
            int last = ENDERMAN_RAIN_TP_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            if (now - last < wait) {
                return;
            }
            ENDERMAN_RAIN_TP_TICK.put(id, now);

            boolean dry;
            EndermanTarget target = null;
            if (!lastDry) {
                double[] hd = ENDERMAN_RAIN_HEADING.get(id);
                if (hd == null) {
                    double ang = player.m_217043_().m_188500_() * Math.PI * 2.0d;
                    hd = new double[] { Math.cos(ang), Math.sin(ang) };
                }
                target = rainStepTarget(player, hd[0], hd[1]);
                if (target == null) {
                    // Turn 90 degrees and try again.
                    double nx = -hd[1], nz = hd[0];
                    target = rainStepTarget(player, nx, nz);
                    hd = new double[] { nx, nz };
                }
                ENDERMAN_RAIN_HEADING.put(id, hd);
            }
            if (target != null && target.pos != null) {
                doEndermanTeleport(player, target.pos);
                dry = target.dry;
            } else {
                dry = endermanRainTeleport(player);
            }
            ENDERMAN_LAST_DRY.put(id, dry);
            if (dry) {
                ENDERMAN_RAIN_HEADING.remove(id);
                ENDERMAN_RAIN_CHAIN.remove(id);
            } else {
                ENDERMAN_RAIN_CHAIN.put(id, chain + 1);
            }
            return;
        }
        // Dry and not raining: clear every transient timer state.
        ENDERMAN_WATER_TP_TICK.remove(id);
        ENDERMAN_RAIN_TP_TICK.remove(id);
        ENDERMAN_LAST_DRY.remove(id);
        ENDERMAN_WATER_DMG_TICK.remove(id);
        ENDERMAN_RAIN_CHAIN.remove(id);
        ENDERMAN_RAIN_HEADING.remove(id);
    }

    /** Debug only: inspect the last cached water dryness result for one morph player. */
    static Boolean endermanLastDry(UUID id) {
        return id == null ? null : ENDERMAN_LAST_DRY.get(id);
    }

    /** Configured amount of the Enderman's periodic water damage; 1.0 if the config can't be read. */
    static float endermanWaterDamageAmount() {
        try {
            return (float) ((double) Config.ENDERMAN_WATER_DAMAGE.get());
        } catch (Throwable t) {
            return 1.0F;
        }
    }

    /**
     * Whether a hit counts for the Enderman triple-damage rule: only the two checked damage
     * types count, and never the morph's own periodic water damage.
     */
    static boolean shouldTripleEndermanDamage(Player player, DamageSource source) {
        if (player == null || source == null) return false;
        boolean water = source.m_276093_(DamageTypes.f_268722_);
        boolean rain = source.m_276093_(DamageTypes.f_268515_);
        if (!water && !rain) return false;
        // Ignore the morph's own periodic water damage, which is flagged while it is applied.
        return !ENDERMAN_INTERNAL_WATER_HURT.contains(player.m_20148_());
    }

    // Players whose own periodic water damage is being applied right now;
    // shouldTripleEndermanDamage skips them.
    private static final Set<UUID> ENDERMAN_INTERNAL_WATER_HURT =
        ConcurrentHashMap.newKeySet();

    /** Debug only: mark/clear the morph's own water-hit self mark. */
    static void debugMarkInternalWaterHurt(UUID id, boolean marked) {
        if (id == null) return;
        if (marked) ENDERMAN_INTERNAL_WATER_HURT.add(id);
        else ENDERMAN_INTERNAL_WATER_HURT.remove(id);
    }

    /** Debug only: last tick a water teleport attempt ran for this morph player. */
    static Integer endermanWaterLastAction(UUID id) {
        return id == null ? null : ENDERMAN_WATER_TP_TICK.get(id);
    }

    /** Debug only: last tick a rain (or water) teleport attempt ran for this morph player. */
    static Integer endermanRainLastAction(UUID id) {
        return id == null ? null : ENDERMAN_RAIN_TP_TICK.get(id);
    }

    /** Release every piece of Enderman auto-teleport state for one player. */
    private static void clearEndermanWaterState(UUID id) {
        if (id == null) return;
        ENDERMAN_WATER_TP_TICK.remove(id);
        ENDERMAN_RAIN_TP_TICK.remove(id);
        ENDERMAN_LAST_DRY.remove(id);
        ENDERMAN_WATER_DMG_TICK.remove(id);
        ENDERMAN_INTERNAL_WATER_HURT.remove(id);
        ENDERMAN_RAIN_CHAIN.remove(id);
        ENDERMAN_RAIN_HEADING.remove(id);
    }

    // Tick of the last periodic water damage per player.
    private static final Map<UUID, Integer> ENDERMAN_WATER_DMG_TICK = new ConcurrentHashMap<>();

    private static void endermanThrowPearl(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Throw an ender pearl
        ThrownEnderpearl pearl = new ThrownEnderpearl(level, player);
        pearl.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        pearl.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 1.5F, 1.0F);
        pearl.m_5602_(player);
        level.m_7967_(pearl);
        markMorphShot(pearl);

        player.m_5496_(SoundEvents.f_11852_, 1.0F, 1.0F);
    }

    private static void wardenSonicBoom(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Find target
        LivingEntity target = getTargetEntity(player, 30.0D);

        // Always send the FX packet; the target id is -1 on a miss
        NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(), target != null ? target.m_19879_() : -1, 0));

        if (target != null) {
            float damage = 10.0f;
            target.m_6469_(player.m_269291_().m_269285_(player), damage);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 200, 0));
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0));

            // Feedback
            player.m_5661_(Component.m_237110_("morph.ability.warden.sonic_hit", target.m_5446_().getString(), (int) damage), true);
        } else {
            player.m_5661_(Component.m_237115_("morph.ability.warden.sonic_miss"), true);
        }
    }

    // Helper for Warden Sonic Boom
    private static @Nullable LivingEntity getTargetEntity(Player player, double maxDist) {
        Vec3 eyePos = player.m_146892_();
        Vec3 lookDir = player.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(lookDir.m_82490_(maxDist));

        List<LivingEntity> list = player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(maxDist), entity -> entity != player && entity.m_6084_() && !entity.m_5833_());

        LivingEntity best = null;
        double bestDot = Double.MAX_VALUE;

        for (LivingEntity e : list) {
            // Check if the view ray hits the slightly inflated bounding box
            AABB box = e.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = box.m_82371_(eyePos, endPos);
            if (hit.isPresent()) {
                // Check angle
                Vec3 toEntity = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eyePos);
                double angle = Math.acos(lookDir.m_82526_(toEntity.m_82541_()));

                if (angle < 0.15 && angle < bestDot) { // ~8.5 degrees cone
                    bestDot = angle;
                    best = e;
                }
            }
        }

        // If no precise hit, look for nearest to crosshair within wider cone (0.2 rad = ~11 degrees)
        if (best == null && !list.isEmpty()) {
            LivingEntity nearest = null;
            double minAngle = Double.MAX_VALUE;
            for (LivingEntity e : list) {
                Vec3 toEntity = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eyePos);
                double angle = Math.acos(Math.min(1.0, lookDir.m_82526_(toEntity.m_82541_())));
                if (angle < 0.2 && angle < minAngle) {
                    minAngle = angle;
                    nearest = e;
                }
            }
            best = nearest;
        }

        return best;
    }

    private static void snowGolemThrowSnowball(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        Vec3 look = player.m_20154_();
        Snowball snowball = new Snowball(level, player);
        snowball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        snowball.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.5F, 1.0F);
        snowball.m_5602_(player);
        level.m_7967_(snowball);
        markMorphShot(snowball);

        player.m_5496_(SoundEvents.f_12473_, 1.0F, 1.0F);
        player.m_5661_(Component.m_237115_("morph.ability.snow_golem.throw"), true);
    }

    private static void axolotlHeal(Player player) {
        Level level = player.m_9236_();

        // Heal Self
        player.m_5634_(4.0F); // 2 hearts
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1));
        player.m_5661_(Component.m_237115_("morph.ability.axolotl.heal_self"), true);
        player.m_5496_(SoundEvents.f_144064_, 1.0F, 1.0F);

        // Heal Allies
        if (!level.f_46443_) {
            List<Player> allies = level.m_6443_(Player.class,
                    player.m_20191_().m_82400_(5.0),
                    p -> p != player && p.m_6084_() && p.m_20270_(player) <= 5.0);
            for (Player ally : allies) {
                ally.m_5634_(4.0F);
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1));
                ally.m_5661_(Component.m_237115_("morph.ability.axolotl.heal"), true);
            }
            // Particles around the player
            for (int i = 0; i < 20; i++) {
                double x = player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 6.0;
                double y = player.m_20186_() + player.m_217043_().m_188500_() * 4.0;
                double z = player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 6.0;
                level.m_7106_(ParticleTypes.f_123750_, x, y, z, 0.0, 0.1, 0.0);
            }
        }
    }

    private static void beePoison(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        LivingEntity target = findNearestTarget(player, 10.0D);
        if (target != null) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 1));
            target.m_6469_(player.m_269291_().m_269333_(player), 2.0f);
            player.m_5496_(SoundEvents.f_11692_, 1.0F, 1.0F);
            player.m_5661_(Component.m_237115_("morph.ability.bee.poison"), true);
        }
    }

    private static void frogTongueAttack(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        LivingEntity target = findNearestTarget(player, 8.0D);
        if (target != null) {
            target.m_6469_(player.m_269291_().m_269333_(player), 3.0f);
            Vec3 push = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.5);
            target.m_20334_(push.f_82479_, 0.3, push.f_82481_);
            player.m_5496_(SoundEvents.f_215697_, 1.0F, 1.0F);
            player.m_5661_(Component.m_237115_("morph.ability.frog.tongue"), true);
        }
    }

    private static void goatRam(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        LivingEntity target = findNearestTarget(player, 5.0D);
        if (target != null) {
            target.m_6469_(player.m_269291_().m_269333_(player), 4.0f);
            Vec3 knockback = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.5);
            target.m_20334_(knockback.f_82479_, 0.5, knockback.f_82481_);
            if (!SoundEvents.f_215702_.isEmpty()) {
                player.m_5496_(SoundEvents.f_215702_.get(0).m_203334_(), 1.0F, 1.0F);
            }
            player.m_5661_(Component.m_237115_("morph.ability.goat.ram"), true);
        }
    }

}
