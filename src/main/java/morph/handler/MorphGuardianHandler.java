/*
 * Runs a beam ability for each player, keyed by UUID in one shared map. startGuardianLaser picks
 * the nearest matching living entity within 30 blocks and stores it. tickGuardianLaser, called per
 * tick for that player, draws particles toward the target, damages it every 20 ticks, and drops
 * the entry once the target is dead, removed, beyond 30 blocks or after 200 ticks. clearPlayer
 * removes the entry at any time.
 */
package morph.handler;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Manages the Guardian's Laser Beam ability. The ability locks onto a target
 * and drains its health over time.
 */
public class MorphGuardianHandler {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds at most one lock per player, and starting again replaces the entry, so both counters
     * reset to zero.
     */
    private static final Map<UUID, GuardianLaserData> activeLasers = new ConcurrentHashMap<>();

    /**
     * ticksActive drives the 200-tick limit, while damageInterval counts from 0 to 20 between hits
     * and is then reset.
     */
    private static class GuardianLaserData {
        LivingEntity target;
        int ticksActive;
        int damageInterval;

        GuardianLaserData(LivingEntity target) {
            this.target = target;
            this.ticksActive = 0;
            this.damageInterval = 0;
        }
    }

    public static void startGuardianLaser(Player player) {
        Level level = player.m_9236_();
        // Returning on the client keeps the map filled only from server-side calls.
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestEnemyTarget(player, 30.0);

        if (target == null) {
            player.m_5661_(Component.m_237115_("morph.ability.guardian.no_target"), true);
            return;
        }

        // Lock on to target
        activeLasers.put(player.m_20148_(), new GuardianLaserData(target));

        player.m_5661_(Component.m_237110_("morph.ability.guardian.lock_on",
                target.m_5446_().getString()), true);

        // Initial sound
        level.m_6263_(null,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                net.minecraft.sounds.SoundEvents.f_11880_,
                net.minecraft.sounds.SoundSource.PLAYERS,
                1.0f, 1.5f);
    }

    /**
     * Ticks the Guardian Laser beam.
     */
    public static void tickGuardianLaser(Player player) {
        UUID uuid = player.m_20148_();

        GuardianLaserData data = activeLasers.get(uuid);
        if (data == null)
            return;

        Level level = player.m_9236_();
        LivingEntity target = data.target;

        // Check if target is still valid
        if (!target.m_6084_() || target.m_213877_() || player.m_20280_(target) > 900.0) {
            activeLasers.remove(uuid);
            return;
        }

        data.ticksActive++;

        // Send continuous laser particles
        Vec3 start = player.m_20299_(1.0f);
        Vec3 end = target.m_20299_(1.0f);
        Vec3 diff = end.m_82546_(start);
        // Gives two particles per block of distance. For example, at 10 blocks, 20 particles sit
        // at t = 0, 0.05, … 0.95. Under half a block the count is 0, so the loop never divides.
        int particles = (int) (diff.m_82553_() * 2);

        for (int i = 0; i < particles; i++) {
            double t = (double) i / particles;
            Vec3 pos = start.m_82549_(diff.m_82490_(t));
            if (level instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123795_,
                        pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
            }
        }

        // Deal damage every second
        data.damageInterval++;
        // Both counters rise together, so hits land at ticksActive 20, 40, … 200. That makes ten
        // hits of 4 before the cap removes the entry at tick 201.
        if (data.damageInterval >= 20) {
            data.damageInterval = 0;
            target.m_6469_(player.m_269291_().m_269104_(player, player), 4.0f);

            // Heal player
            if (player.m_21223_() < player.m_21233_()) {
                player.m_5634_(1.0f);
            }

            // Play sound
            level.m_6263_(null,
                    target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_12001_,
                    net.minecraft.sounds.SoundSource.HOSTILE,
                    1.0f, 1.0f);
        }

        // Auto-cancel after 10 seconds
        if (data.ticksActive > 200) {
            activeLasers.remove(uuid);
        }
    }

    private static LivingEntity findNearestEnemyTarget(Player source, double maxDist) {
        Level level = source.m_9236_();
        // The search box is the player's bounding box grown by maxDist on every side. The
        // predicate drops the player itself and dead entities, along with two further checks.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                source.m_20191_().m_82400_(maxDist),
                e -> e != source && e.m_6084_() && !e.m_5833_() && source.m_142582_(e));

        LivingEntity nearest = null;
        // Starting at maxDist squared rejects box corners farther than maxDist. The strict
        // comparison keeps the first candidate on ties.
        double nearestDist = maxDist * maxDist;

        for (LivingEntity candidate : candidates) {
            double dist = source.m_20280_(candidate);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Clears any active laser of the player.
     */
    public static void clearPlayer(java.util.UUID uuid) {
        activeLasers.remove(uuid);
    }
}
