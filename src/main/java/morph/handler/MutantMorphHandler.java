/*
 * Runs the server-side abilities of mutant morphs as small state machines whose timers and flags
 * live in each player's persistent data under the K_ keys, mostly as absolute tick deadlines. tick
 * is the per-tick driver: it detects landings through lastOnGround, lets an active death sequence
 * take over the whole tick, then advances the downed, crossbow, ice, grab, tele-smash, leap and
 * clone timers. ability, secondary, primary and the hit, hurt and death hooks start those timers,
 * and clear removes them when the player stops being a mutant. Numeric rules come from
 * MutantMorphPolicy, and mod content is reached through registry lookups and reflection, most of
 * which fail quietly.
 */
package morph.handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.Config;
import morph.IMorphCapability;
import morph.MorphCapabilityProvider;
import morph.MorphCommonEventHandler;
import morph.MorphManager;
import morph.MutantDeathAnimPacket;
import morph.MutantHeldBlocksPacket;
import morph.NetworkHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MutantMorphHandler {

    /**
     * Keys in the player's persistent data. Most timer keys hold an absolute player tick count
     * that is compared with the current tick. K_DYING_END instead holds a long level game time.
     * K_HELD_STATES and K_HOLD_SENT hold int arrays of block state ids.
     */
    private static final String K_ANIM_END = "morph_mutant_anim_end";
    private static final String K_DRAWN_END = "morph_mutant_draw_end";
    private static final String K_DRAWN_COUNT = "morph_mutant_draw_count";
    private static final String K_DYING_TOTAL = "morph_mutant_dying_total";
    private static final String K_FRAG_DONE = "morph_mutant_frag_done";
    private static final String K_FRAG_SOUND = "morph_mutant_frag_sound";
    private static final String K_DOWNED_END = "morph_mutant_downed_end";
    private static final String K_REVIVES_USED = "morph_mutant_revives_used";
    private static final String K_HITS = "morph_mutant_hits";
    private static final String K_ALLY_CALL = "morph_mutant_ally_call";
    private static final String K_LEAP_STAGE = "morph_mutant_leap_stage";
    private static final String K_SLAM_ON_LAND = "morph_mutant_slam_on_land";
    private static final String K_GRAB_UUID = "morph_mutant_grab_uuid";
    private static final String K_GRAB_THROW_AT = "morph_mutant_grab_throw_at";
    private static final String K_DYING_END = "morph_mutant_dying_end";
    private static final String K_DYING_X = "morph_mutant_dying_x";
    private static final String K_DYING_Y = "morph_mutant_dying_y";
    private static final String K_DYING_Z = "morph_mutant_dying_z";
    private static final String K_DYING_DONE = "morph_mutant_dying_done";
    private static final String K_DYING_FINISHED = "morph_mutant_dying_finished";
    private static final String K_COMBAT_SINCE = "morph_mutant_combat_since";
    private static final String K_COMBAT_HIT_AT = "morph_mutant_combat_hit_at";
    private static final String K_COMBAT_SUMMON_AT = "morph_mutant_combat_summon_at";
    private static final String K_WHITE = "morph_mutant_creeper_white";
    private static final String K_SLAM_UUID = "morph_mutant_slam_uuid";
    private static final String K_SLAM_UNTIL = "morph_mutant_slam_until";
    private static final String K_TELESMASH_UUID = "morph_mutant_telesmash_uuid";
    private static final String K_TELESMASH_AT = "morph_mutant_telesmash_at";
    private static final String K_LAST_HIT_UUID = "morph_mutant_last_hit_uuid";
    private static final String K_LAST_HIT_AT = "morph_mutant_last_hit_at";
    private static final String K_CLONE_OWNER = "morph_mutant_clone_owner";
    private static final String K_HELD_STATES = "morph_mutant_held_states";
    private static final String K_HOLD_SENT = "morph_mutant_hold_sent";
    private static final String K_PICKUP_AT = "morph_mutant_pickup_at";
    private static final String K_WEB_ON_LAND = "morph_mutant_web_on_land";
    private static final String K_WEB_TARGET_X = "morph_mutant_web_x";
    private static final String K_WEB_TARGET_Y = "morph_mutant_web_y";
    private static final String K_WEB_TARGET_Z = "morph_mutant_web_z";
    private static final String K_ICE_THROW_AT = "morph_mutant_ice_throw_at";
    private static final String K_DEATH_RAMP = "morph_mutant_death_ramp";

    /**
     * Previous on-ground flag for each player UUID, used only to spot a change from airborne to
     * grounded. A missing entry, on a first tick or after clear, never counts as a landing. It is
     * a concurrent map shared by every player on the server.
     */
    private static final Map<UUID, Boolean> lastOnGround = new ConcurrentHashMap<>();

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    private MutantMorphHandler() {
    }

    public static void tick(Player player, String morphPath) {
        // Client-side players are ignored; all ability state is kept on the server copy of the
        // player.
        if (!(player instanceof ServerPlayer sp)) return;
        // Leaving the mutant morph, or having abilities disabled, runs clear on every tick, so
        // pending ability state does not outlive the morph.
        if (!isEnabled() || !MutantMorphPolicy.isMutant(morphPath)) {
            clear(sp, morphPath);
            return;
        }
        CompoundTag data = sp.getPersistentData();
        int now = sp.f_19797_;
        boolean onGround = sp.m_20096_();
        // put returns the old flag, so a landing is seen only when the previous tick recorded
        // false. A null from a first tick fails Boolean.FALSE.equals and is skipped.
        Boolean wasDown = lastOnGround.put(sp.m_20148_(), onGround);
        if (onGround && Boolean.FALSE.equals(wasDown)) {
            onLanded(sp, morphPath);
        }
        // While a death sequence exists, tickDying freezes the player and returns true, so nothing
        // below runs for that tick.
        if (tickDying(sp, morphPath, data, now)) return;
        tickCombatSummon(sp, morphPath, data, now);
        // K_WHITE holds the tick at which the creeper flash should end. At or past it, the flash
        // is switched off; before that, the on-state is re-sent once every 20 ticks.
        if (data.m_128441_(K_WHITE)) {
            if (now >= data.m_128451_(K_WHITE)) {
                notifyCreeperWhite(sp, false);
            } else if (now % 20 == 0) {
                notifyCreeperWhite(sp, true);
            }
        }
        tickDowned(sp, morphPath, data, now);
        tickCrossbow(sp, data, now);
        tickIceThrow(sp, data, now);
        tickGrab(sp, data, now);
        tickTeleSmash(sp, data, now);
        tickLeap(sp, data, now, onGround);
        // Clone steering runs every 10 ticks and only for mutant_enderman. The held-block sync is
        // called every tick and decides for itself whether to send.
        if ("mutant_enderman".equals(morphPath)) {
            if (now % 10 == 0) tickClones(sp, data, now);
            syncHeldBlocks(sp, data);
        }
    }

    public static boolean jumpAttack(net.minecraft.server.level.ServerPlayer sp, String morphPath) {
        if (!isEnabled() || !MutantMorphPolicy.isMutant(morphPath)) return false;
        if (isDowned(sp)) return false;
        return false;
    }

    /**
     * Drives the mutant zombie downed state, which onPlayerDeath starts with a deadline 200 ticks
     * ahead. Once the policy says the player is no longer incapacitated, the key is removed and
     * health is restored to the maximum. Until then the player is slowed, blinded at intervals,
     * and has horizontal motion cut to a tenth on each tick.
     */
    private static void tickDowned(ServerPlayer sp, String morphPath, CompoundTag data, int now) {
        if (!data.m_128441_(K_DOWNED_END)) return;
        int end = data.m_128451_(K_DOWNED_END);
        if (!MutantMorphPolicy.isIncapacitated(end, now)) {
            data.m_128473_(K_DOWNED_END);
            sp.m_21153_(sp.m_21233_());
            notifyZombieDowned(sp, false);
            send(sp, "§aAyağa kalktın (§fcanın dolu§a).");
            playModSound(sp, "entity.mutant_zombie.grunt", 0.8f, 1.0f);
            return;
        }
        // The downed visual is re-sent every 60 ticks, which is three seconds.
        if (now % 60 == 0) {
            notifyZombieDowned(sp, true);
        }
        int remaining = MutantMorphPolicy.downedTicksLeft(end, now);
        // Slowness is reapplied every tick with a duration clamped to the time left and capped at
        // 40, so it never outlasts the downed state. With 15 ticks left it is applied for 15; with
        // 150 left it is applied for 40.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Math.min(remaining, 40),
                MutantMorphPolicy.downedSlownessLevel(), false, false, false));
        // Blindness is refreshed once a second. The policy derives its duration from the time
        // left, which is capped at 60 ticks before the policy sees it.
        if (now % 20 == 0) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                    MutantMorphPolicy.downedBlindnessTicks(Math.min(remaining, 60)), 0,
                    false, false, false));
        }
        Vec3 motion = sp.m_20184_();
        // Horizontal velocity is scaled to 10% and vertical velocity is kept, so the player still
        // falls but barely walks. Setting the hurt-marked flag pushes the changed motion to the
        // client.
        sp.m_20334_(motion.f_82479_ * 0.1, motion.f_82480_, motion.f_82481_ * 0.1);
        sp.f_19864_ = true;
    }

    /**
     * Fires the drawn volley once the K_DRAWN_END tick is reached. A missing or zero count becomes
     * one straight arrow. A count above one fans out at 3 degrees apart. Both keys are removed
     * before shooting, so each draw fires once.
     */
    private static void tickCrossbow(ServerPlayer sp, CompoundTag data, int now) {
        if (!data.m_128441_(K_DRAWN_END)) return;
        int end = data.m_128451_(K_DRAWN_END);
        if (now < end) return;
        int count = Math.max(1, data.m_128451_(K_DRAWN_COUNT));
        data.m_128473_(K_DRAWN_END);
        data.m_128473_(K_DRAWN_COUNT);
        // With count 6 and spread 3, shootOwnArrows turns the arrows by -7.5, -4.5, -1.5, 1.5, 4.5
        // and 7.5 degrees around the vertical axis.
        shootOwnArrows(sp, count, count > 1 ? 3.0 : 0.0);
    }

    /**
     * Performs the snow golem throw 7 ticks after ability sets K_ICE_THROW_AT. The key is removed
     * first, so a failed throw is reported once and not retried.
     */
    private static void tickIceThrow(ServerPlayer sp, CompoundTag data, int now) {
        if (!data.m_128441_(K_ICE_THROW_AT)) return;
        if (now < data.m_128451_(K_ICE_THROW_AT)) return;
        data.m_128473_(K_ICE_THROW_AT);
        if (!SnowGolemMorphHandler.throwIce(sp)) {
            send(sp, "§cBuz fırlatılamadı (Mutant Monsters sınıfı bulunamadı?).");
        }
    }

    /**
     * Carries out the mutant zombie grab started in secondary. The victim is looked up by UUID in
     * a box 6 blocks out, and the grab is dropped if the victim is gone or dead. Before the throw
     * tick, the victim is held in front of the player with no motion. At the throw tick it takes
     * 10 damage and is driven downwards, and the slam hold keeps it pinned for 12 more ticks.
     */
    private static void tickGrab(ServerPlayer sp, CompoundTag data, int now) {
        // The slam hold from an earlier throw is advanced first, whether or not a grab is still
        // pending.
        tickSlamHold(sp, data, now);
        if (!data.m_128441_(K_GRAB_UUID)) return;
        UUID victimId = data.m_128342_(K_GRAB_UUID);
        int throwAt = data.m_128451_(K_GRAB_THROW_AT);
        LivingEntity victim = null;
        for (LivingEntity e : sp.m_284548_().m_45976_(LivingEntity.class,
                sp.m_20191_().m_82400_(6.0))) {
            if (e.m_20148_().equals(victimId)) {
                victim = e;
                break;
            }
        }
        if (victim == null || !victim.m_6084_()) {
            data.m_128473_(K_GRAB_UUID);
            data.m_128473_(K_GRAB_THROW_AT);
            return;
        }
        if (!MutantMorphPolicy.throwDue(now, throwAt)) {
            Vec3 look = sp.m_20154_();
            // The victim is held 0.9 blocks ahead along the horizontal look direction and 1.6
            // blocks above the player's feet. Its fall distance is reset on every tick while it is
            // carried.
            victim.m_6034_(sp.m_20185_() + look.f_82479_ * 0.9, sp.m_20186_() + 1.6,
                    sp.m_20189_() + look.f_82481_ * 0.9);
            victim.m_20256_(Vec3.f_82478_);
            victim.f_19789_ = 0.0f;
            victim.f_19864_ = true;
            return;
        }
        data.m_128473_(K_GRAB_UUID);
        data.m_128473_(K_GRAB_THROW_AT);
        // Clearing the invulnerability timer lets the 10 damage land even if the victim was hurt
        // moments before.
        victim.f_19802_ = 0;
        victim.m_6469_(sp.m_269291_().m_269075_(sp), 10.0f);
        Vec3 look = sp.m_20154_();
        victim.m_20334_(look.f_82479_ * 0.6, -1.2, look.f_82481_ * 0.6);
        victim.f_19864_ = true;
        // Starts the slam hold with a deadline 12 ticks ahead. For example, a throw at tick 500
        // stores 512, and tickSlamHold asks slamActive about each later tick against 512.
        data.m_128362_(K_SLAM_UUID, victim.m_20148_());
        data.m_128405_(K_SLAM_UNTIL, now + 12);
        playModSound(sp, "entity.mutant_zombie.attack", 1.1f, 0.8f);
        send(sp, "§7Yere çarptın: §f" + victim.m_7755_().getString());
    }

    /**
     * Re-applies the downward throw velocity to the slammed victim on each tick while slamActive
     * holds, searching 12 blocks out. A missing or dead victim, or an expired window, removes both
     * keys.
     */
    private static void tickSlamHold(ServerPlayer sp, CompoundTag data, int now) {
        if (!data.m_128441_(K_SLAM_UUID)) return;
        if (!MutantMorphPolicy.slamActive(now, data.m_128451_(K_SLAM_UNTIL))) {
            data.m_128473_(K_SLAM_UUID);
            data.m_128473_(K_SLAM_UNTIL);
            return;
        }
        LivingEntity victim = findNearby(sp, data.m_128342_(K_SLAM_UUID), 12.0);
        if (victim == null) {
            data.m_128473_(K_SLAM_UUID);
            data.m_128473_(K_SLAM_UNTIL);
            return;
        }
        Vec3 look = sp.m_20154_();
        victim.m_20334_(look.f_82479_ * 0.6, -1.2, look.f_82481_ * 0.6);
        victim.f_19789_ = 0.0f;
        victim.f_19864_ = true;
    }

    /**
     * Returns the nearest living, non-spectator entity within range that is neither a morph ally
     * of the player nor a tamed animal the player owns. Distances are squared on both sides, so a
     * range of 4 is compared against 16. The first two arguments to grabAllowed are always false
     * here. A candidate replaces the best so far only when it is strictly closer.
     */
    public static LivingEntity findGrabTarget(ServerPlayer sp, double range) {
        LivingEntity best = null;
        double bestDist = range * range;
        for (LivingEntity e : sp.m_284548_().m_45976_(LivingEntity.class,
                sp.m_20191_().m_82400_(range))) {
            if (e == sp || !e.m_6084_() || e.m_5833_()) continue;
            if (isAllyOf(e, sp) || isOwnTamedAlly(sp, e)) continue;
            double d = e.m_20280_(sp);
            if (!MutantMorphPolicy.grabAllowed(false, false, d <= bestDist)) continue;
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Finds a live entity by UUID in the player's bounding box grown by range on each axis, so the
     * search area is a box, not a sphere. Returns null once the entity has left the box or died.
     */
    private static LivingEntity findNearby(ServerPlayer sp, UUID id, double range) {
        for (LivingEntity e : sp.m_284548_().m_45976_(LivingEntity.class,
                sp.m_20191_().m_82400_(range))) {
            if (e.m_20148_().equals(id) && e.m_6084_()) return e;
        }
        return null;
    }

    /**
     * Carries out the tele-smash that startTeleSmash schedules 18 ticks ahead. Until then the
     * victim is held 1.2 blocks in front of the player and 1.4 blocks up. At the due tick it is
     * teleported to a random spot around its own position, with particles and sound, and takes 6
     * damage of the mod's piercing type.
     */
    private static void tickTeleSmash(ServerPlayer sp, CompoundTag data, int now) {
        if (!data.m_128441_(K_TELESMASH_UUID)) return;
        UUID victimId = data.m_128342_(K_TELESMASH_UUID);
        int teleportAt = data.m_128451_(K_TELESMASH_AT);
        LivingEntity victim = findNearby(sp, victimId, 8.0);
        if (victim == null) {
            data.m_128473_(K_TELESMASH_UUID);
            data.m_128473_(K_TELESMASH_AT);
            return;
        }
        if (!MutantMorphPolicy.telesmashDue(now, teleportAt)) {
            Vec3 look = sp.m_20154_();
            victim.m_6034_(sp.m_20185_() + look.f_82479_ * 1.2, sp.m_20186_() + 1.4,
                    sp.m_20189_() + look.f_82481_ * 1.2);
            victim.m_20256_(Vec3.f_82478_);
            victim.f_19789_ = 0.0f;
            victim.f_19864_ = true;
            return;
        }
        data.m_128473_(K_TELESMASH_UUID);
        data.m_128473_(K_TELESMASH_AT);
        ServerLevel server = sp.m_284548_();
        // Each horizontal offset is (r - 0.5) * 2 * 7 for r in [0, 1), so anywhere from -7 to just
        // under 7 blocks. For example, r = 0.75 gives +3.5.
        double x = victim.m_20185_() + (sp.m_217043_().m_188500_() - 0.5) * 2.0 * 7.0;
        // Height gains a random fraction of a block plus the policy's lift, which is chosen
        // separately for player victims.
        double y = victim.m_20186_() + sp.m_217043_().m_188500_()
                + MutantMorphPolicy.telesmashUp(victim instanceof Player);
        double z = victim.m_20189_() + (sp.m_217043_().m_188500_() - 0.5) * 2.0 * 7.0;
        victim.m_6021_(x, y, z);
        modParticles(server, x, y, z);
        server.m_6263_(null, x, y, z, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.2f,
                0.9f + sp.m_217043_().m_188501_() * 0.2f);
        // Invulnerability frames are cleared so the smash damage is not absorbed by a recent hit.
        victim.f_19802_ = 0;
        victim.m_6469_(modDamageSource(server, sp, "piercing_mob_attack"), 6.0f);
        send(sp, "§7Tele-smash: §f" + victim.m_7755_().getString() + " §7havaya ışınlandı ve çakıldı.");
    }

    /**
     * Steers this player's endersoul clones within a 48-block box; tick runs it every 10 ticks.
     * Each clone targets the focus target, or, when there is none or the focus is the clone
     * itself, the nearest hostile monster within 16 blocks. When the policy approves based on
     * distance and line of sight, the clone teleports to a random spot near its target.
     */
    private static void tickClones(ServerPlayer sp, CompoundTag data, int now) {
        LivingEntity focus = focusTarget(sp, now);
        ServerLevel level = sp.m_284548_();
        for (Entity e : level.m_45933_(sp, sp.m_20191_().m_82400_(48.0))) {
            if (!(e instanceof Mob clone) || !isOwnClone(clone, sp)) continue;
            LivingEntity target = focus;
            if (target == null || target == clone) {
                target = nearestEnemy(sp, 16.0, null);
            }
            if (target == null || target == clone) continue;
            // The target is reassigned only when it differs from the clone's current one.
            if (clone.m_5448_() != target) clone.m_6710_(target);
            double distance = clone.m_20270_(target);
            boolean canSee = clone.m_21574_().m_148306_(target);
            if (!MutantMorphPolicy.cloneShouldTeleport(distance, canSee)) continue;
            double[] spot = MutantMorphPolicy.cloneTeleportTarget(target.m_20185_(), target.m_20186_(),
                    target.m_20189_(), clone.m_217043_().m_188500_(), clone.m_217043_().m_188500_(),
                    clone.m_217043_().m_188503_(5));
            clone.m_6021_(spot[0], spot[1], spot[2]);
            playSoundAt(level, clone.m_20183_(), "entity.endersoul_clone.teleport", 1.0f, 1.0f);
        }
    }

    /**
     * Prefers the last entity the player hit, while that memory is still valid (onPlayerHit keeps
     * it for 200 ticks) and the entity is within 48 blocks. Otherwise it uses the living entity
     * the player looks at within 16 blocks.
     */
    private static LivingEntity focusTarget(ServerPlayer sp, int now) {
        CompoundTag data = sp.getPersistentData();
        LivingEntity focus = null;
        if (data.m_128441_(K_LAST_HIT_UUID) && now < data.m_128451_(K_LAST_HIT_AT)) {
            focus = findNearby(sp, data.m_128342_(K_LAST_HIT_UUID), 48.0);
        }
        if (focus == null) focus = findLookTarget(sp, 16.0);
        return focus;
    }

    /**
     * Teleport for a player morphed into the endersoul clone itself. It jumps near the focus
     * target if there is one, else along the look ray through aimedTeleport, else through the
     * shared enderman teleport. Fall distance is reset on every route. Returns false only for
     * non-server players or other morphs.
     */
    public static boolean endersoulCloneTeleport(Player player) {
        if (!(player instanceof ServerPlayer sp)) return false;
        if (!"endersoul_clone".equals(currentMorphPath(sp))) return false;
        ServerLevel level = sp.m_284548_();
        LivingEntity focus = focusTarget(sp, sp.f_19797_);
        if (focus != null) {
            double[] spot = MutantMorphPolicy.cloneTeleportTarget(focus.m_20185_(), focus.m_20186_(),
                    focus.m_20189_(), sp.m_217043_().m_188500_(), sp.m_217043_().m_188500_(),
                    sp.m_217043_().m_188503_(5));
            // The sound plays once at the departure point and again, through playModSound, at the
            // arrival point.
            playSoundAt(level, sp.m_20183_(), "entity.endersoul_clone.teleport", 1.0f, 1.0f);
            sp.m_8999_(level, spot[0], spot[1], spot[2], sp.m_146908_(), sp.m_146909_());
            sp.f_19789_ = 0f;
            playModSound(sp, "entity.endersoul_clone.teleport", 1.0f, 1.0f);
            return true;
        }
        double aimed = aimedTeleport(sp);
        if (aimed > 0) {
            sp.f_19789_ = 0f;
            playModSound(sp, "entity.endersoul_clone.teleport", 1.0f, 1.0f);
            return true;
        }
        MorphCommonEventHandler.morphEndermanTeleport(sp);
        sp.f_19789_ = 0f;
        return true;
    }

    /**
     * True only for entities that clone tagged with this player's UUID under K_CLONE_OWNER.
     */
    private static boolean isOwnClone(Entity entity, ServerPlayer owner) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128441_(K_CLONE_OWNER) && owner.m_20148_().equals(data.m_128342_(K_CLONE_OWNER));
    }

    /**
     * Reads the mod's endersoul particle registry object by reflection, calls its get method, and
     * sends 256 particles spread one block each way at speed 0.05. Any failure, including the mod
     * being absent, produces no particles and no error.
     */
    private static void modParticles(ServerLevel level, double x, double y, double z) {
        try {
            Object reference = Class.forName("fuzs.mutantmonsters.init.ModRegistry")
                    .getField("ENDERSOUL_PARTICLE_TYPE").get(null);
            Object options = reference.getClass().getMethod("get").invoke(reference);
            if (!(options instanceof ParticleOptions particle)) return;
            level.m_8767_(particle, x, y, z, 256, 1.0, 1.0, 1.0, 0.05);
        } catch (Throwable e) {
        }
    }

    /**
     * Builds a damage source of the named mutantmonsters damage type, with the player as both
     * direct and causing entity. If the registry or type lookup throws, an ordinary player-attack
     * source is used instead.
     */
    private static DamageSource modDamageSource(ServerLevel level, ServerPlayer sp, String type) {
        try {
            Registry<DamageType> registry = level.m_9598_().m_175515_(Registries.f_268580_);
            Holder.Reference<DamageType> holder = registry.m_246971_(
                    ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("mutantmonsters", type)));
            return new DamageSource(holder, sp, sp);
        } catch (Throwable t) {
            return sp.m_269291_().m_269075_(sp);
        }
    }

    /**
     * Run at the start of every primary ability, so starting an ability cancels a pending crossbow
     * shot, tele-smash or ally call.
     */
    private static void clearPendingAbilities(CompoundTag data) {
        data.m_128473_(K_ALLY_CALL);
        data.m_128473_(K_DRAWN_END);
        data.m_128473_(K_TELESMASH_UUID);
        data.m_128473_(K_TELESMASH_AT);
    }

    /**
     * Strips any owner from a freshly made throwable block. It first calls a setOwner-style method
     * with null, then looks for a static OWNER_ENTITY_ID synched-data accessor on the block's own
     * class and sets it to an empty OptionalInt. Missing fields or methods are ignored.
     */
    private static void detachOwner(Entity block) {
        modSetOwner(block, null);
        try {
            Field field = block.getClass().getDeclaredField("OWNER_ENTITY_ID");
            field.setAccessible(true);
            Object accessor = field.get(null);
            if (accessor instanceof EntityDataAccessor<?> data) {
                setOwnerIdEmpty(block, data);
            }
        } catch (Throwable e) {
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setOwnerIdEmpty(Entity block, EntityDataAccessor<?> accessor) {
        try {
            block.m_20088_().m_135381_((EntityDataAccessor) accessor, OptionalInt.empty());
        } catch (Throwable e) {
        }
    }

    /**
     * Tries each method name in order and stops at the first public method taking an Entity that
     * runs without throwing. If neither works, the owner is left unchanged.
     */
    private static void modSetOwner(Entity block, Entity owner) {
        for (String name : new String[]{"setOwner", "m_5602_"}) {
            try {
                block.getClass().getMethod(name, Entity.class).invoke(block, owner);
                return;
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Held blocks are an int array of block state ids in which 0 marks an empty slot. The policy
     * turns the stored array, or null when nothing is stored, into the slot array used everywhere
     * else.
     */
    private static int[] heldStates(CompoundTag data) {
        return MutantMorphPolicy.normalizeHeldSlots(
                data.m_128441_(K_HELD_STATES) ? data.m_128465_(K_HELD_STATES) : null);
    }

    /**
     * An array with no held blocks removes the key instead of storing zeros, so the presence of
     * K_HELD_STATES means at least one block is held.
     */
    private static void putHeldStates(CompoundTag data, int[] states) {
        if (MutantMorphPolicy.heldCount(states) == 0) {
            data.m_128473_(K_HELD_STATES);
        } else {
            data.m_128385_(K_HELD_STATES, states);
        }
    }

    /**
     * Advances the creeper leap that ability starts at stage 1; a missing key reads as 0. The
     * policy derives the next stage from ground contact. On landing, the key is removed and a
     * radius-4 explosion with up to 12 extra damage goes off, breaking terrain only under mob
     * griefing, and then the white flash is switched off. An unchanged stage is not rewritten.
     */
    private static void tickLeap(ServerPlayer sp, CompoundTag data, int now, boolean onGround) {
        int stage = data.m_128451_(K_LEAP_STAGE);
        if (!MutantMorphPolicy.leapActive(stage)) return;
        int next = MutantMorphPolicy.leapStage(stage, onGround);
        if (MutantMorphPolicy.leapLanded(next, onGround)) {
            data.m_128473_(K_LEAP_STAGE);
            explode(sp, 4.0f, 12.0f, true);
            notifyCreeperWhite(sp, false);
        } else if (next != stage) {
            data.m_128405_(K_LEAP_STAGE, next);
        }
    }

    /**
     * For the mutant zombie, spawns three helper zombies while the player is in combat. Combat is
     * judged from the last hit tick that onPlayerHit records; outside combat, the stored combat
     * start is reset. When a summon is due, both timestamps are set to now before spawning, so the
     * next summon is measured from this one.
     */
    private static void tickCombatSummon(ServerPlayer sp, String morphPath, CompoundTag data, int now) {
        if (!"mutant_zombie".equals(morphPath)) return;
        if (!MutantMorphPolicy.combatActive(now, data.m_128451_(K_COMBAT_HIT_AT))) {
            if (data.m_128451_(K_COMBAT_SINCE) > 0) data.m_128473_(K_COMBAT_SINCE);
            return;
        }
        if (!MutantMorphPolicy.combatSummonDue(now, data.m_128451_(K_COMBAT_SINCE),
                data.m_128451_(K_COMBAT_SUMMON_AT))) {
            return;
        }
        data.m_128405_(K_COMBAT_SUMMON_AT, now);
        data.m_128405_(K_COMBAT_SINCE, now);
        ServerLevel level = sp.m_284548_();
        EntityType<?> zombie = EntityType.f_20501_;
        int spawned = 0;
        for (int i = 0; i < 3; i++) {
            // Three positions 120 degrees apart on a 2-block circle. Angle 0 gives offset (2, 0),
            // 2.094 rad gives (-1, 1.73), and 4.189 rad gives (-1, -1.73).
            double ang = i * (2 * Math.PI / 3);
            double x = sp.m_20185_() + Math.cos(ang) * 2.0;
            double z = sp.m_20189_() + Math.sin(ang) * 2.0;
            Entity e = zombie.m_20615_(level);
            if (e instanceof Mob mob) {
                mob.m_7678_(x, sp.m_20186_(), z, sp.m_146908_(), 0.0f);
                mob.m_6518_(level, level.m_6436_(sp.m_20183_()),
                        MobSpawnType.MOB_SUMMONED, null, null);
                // Each zombie is tagged as the player's ally and aimed at the nearest hostile
                // monster before it is added to the world.
                markAllyAndTarget(sp, mob, null);
                level.m_7967_(mob);
                spawned++;
            }
        }
        // Nothing is reported if no creation produced a Mob.
        if (spawned > 0) send(sp, "§7Savaşta yardım geldi: §f" + spawned + " §7zombi.");
    }

    /**
     * Primary ability, dispatched on the morph path. Returns false for non-server players,
     * disabled abilities, non-mutants, a downed player, a failed empty-hand check or an unknown
     * path. True means the ability started and its cooldown was set. Pending delayed abilities are
     * cancelled before the switch, even when the chosen branch then refuses.
     */
    public static boolean ability(Player player, String morphPath) {
        if (!(player instanceof ServerPlayer sp)) return false;
        if (!isEnabled() || !MutantMorphPolicy.isMutant(morphPath)) return false;
        CompoundTag data = sp.getPersistentData();
        int now = sp.f_19797_;

        if (isDowned(sp)) {
            send(sp, "§cBaygınsın — ayağa kalkmayı bekle.");
            return false;
        }
        clearPendingAbilities(data);

        switch (morphPath) {
            case "mutant_zombie" -> {
                seismicWave(sp);
                // The zombie quake acts at once, and its cooldown is given in milliseconds (500
                // ms). The other branches give theirs in seconds.
                setAnimationWindow(sp, 40);
                applyCooldownMillis(sp, morphPath, 500);
                return true;
            }
            case "mutant_creeper" -> {
                Vec3 look = sp.m_20154_();
                // Launches the player mostly upward at 1.15 with a small forward push. Stage 1
                // hands the rest to tickLeap, which explodes on landing.
                sp.m_20334_(look.f_82479_ * 0.35, 1.15, look.f_82481_ * 0.35);
                sp.f_19864_ = true;
                data.m_128405_(K_LEAP_STAGE, 1);
                playModSound(sp, "entity.mutant_creeper.charge", 1.0f, 1.0f);
                notifyCreeperWhite(sp, true);
                send(sp, "§7Havaya zıpladın — inişte patlayacaksın.");
                applyCooldown(sp, morphPath, 10);
                return true;
            }
            case "mutant_skeleton" -> {
                if (!sp.m_21205_().m_41619_()) {
                    send(sp, "§cArbalet için elin boş olmalı.");
                    return false;
                }
                // The bolt fires 26 ticks later, which is 1.3 seconds at 20 ticks a second. Only
                // the end tick is written here; with no count stored, tickCrossbow fires a single
                // arrow.
                data.m_128405_(K_DRAWN_END, now + 26);
                setAnimationWindow(sp, 32);
                applyCooldown(sp, morphPath, 3);
                send(sp, "§7Arbalet çekiliyor… §f1.3 sn");
                return true;
            }
            case "spider_pig" -> {
                Vec3 look = sp.m_20154_();
                // Aims the hop horizontally at a looked-at entity within 10 blocks, falling back
                // to the raw look vector. The target's block position is saved for onLanded to
                // web. The length check skips normalizing when the target is almost straight above
                // or below.
                LivingEntity target = findLookTarget(sp, 10.0);
                Vec3 dir = look;
                if (target != null) {
                    Vec3 toTarget = target.m_20182_().m_82546_(sp.m_20182_());
                    if (toTarget.m_165925_() > 1.0e-4) {
                        dir = new Vec3(toTarget.f_82479_, 0.0, toTarget.f_82481_).m_82541_();
                    }
                    data.m_128405_(K_WEB_TARGET_X, target.m_20183_().m_123341_());
                    data.m_128405_(K_WEB_TARGET_Y, target.m_20183_().m_123342_());
                    data.m_128405_(K_WEB_TARGET_Z, target.m_20183_().m_123343_());
                }
                // A web is placed at the take-off spot now, and the K_WEB_ON_LAND flag makes
                // onLanded place another on landing.
                sp.m_20334_(dir.f_82479_ * 0.55, 0.85, dir.f_82481_ * 0.55);
                sp.f_19864_ = true;
                data.m_128379_(K_WEB_ON_LAND, true);
                placeWebAt(sp.m_9236_(), sp.m_20183_());
                playModSound(sp, "entity.spider_pig.ambient", 1.0f, 1.1f);
                applyCooldown(sp, morphPath, 3);
                return true;
            }
            case "mutant_enderman" -> {
                if (!sp.m_21205_().m_41619_()) {
                    send(sp, "§cÇoğalmak için elin boş olmalı.");
                    return false;
                }
                // Spawns up to six clones and debuffs nearby enemies; the message reports both
                // counts.
                int spawned = clone(sp);
                int debuffed = screamDebuff(sp);
                setAnimationWindow(sp, 40);
                applyCooldown(sp, morphPath, 20);
                send(sp, "§7Çoğaldın: §f" + spawned + " §7klon"
                        + (debuffed > 0 ? " · §f" + debuffed + " §7düşman sarsıldı" : "")
                        + " §7(20 sn bekleme).");
                return true;
            }
            case "mutant_snow_golem" -> {
                sendFx(sp, 6);
                // The ice throw follows 7 ticks after effect code 6 is sent to clients.
                data.m_128405_(K_ICE_THROW_AT, now + 7);
                applyCooldown(sp, morphPath, 1);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Hurt hook that decides whether damage reaches the player. A downed player ignores damage
     * when the policy grants immunity. A set K_DYING_DONE flag lets exactly one hit through: the
     * kill issued at the end of tickDying or by clear. During a death sequence, all damage is
     * cancelled. For morphs with a death sequence, a hit at least equal to current health starts
     * the sequence instead, unless the player is invulnerable to that source. Returns true
     * whenever the event was cancelled.
     */
    public static boolean onLethalHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return false;
        if (!isEnabled()) return false;
        CompoundTag data = sp.getPersistentData();
        if (MutantMorphPolicy.downedImmune(isDowned(sp))) {
            sp.m_21153_(Math.max(1.0f, sp.m_21223_()));
            event.setCanceled(true);
            return true;
        }
        if (data.m_128471_(K_DYING_DONE)) {
            data.m_128473_(K_DYING_DONE);
            return false;
        }
        String path = currentMorphPath(sp);
        if (path == null || !MutantMorphPolicy.deathSequence(path)) return false;
        if (data.m_128441_(K_DYING_END)) {
            event.setCanceled(true);
            return true;
        }
        if (event.getAmount() >= sp.m_21223_()) {
            if (sp.m_6673_(event.getSource())) return false;
            // The wait is at least 1 tick. The deadline uses level game time rather than the
            // player's tick count, so it is stored as a long.
            int wait = Math.max(1, MutantMorphPolicy.deathWaitTicks(path));
            long endTick = sp.m_284548_().m_46467_() + wait;
            data.m_128356_(K_DYING_END, endTick);
            data.m_128405_(K_DYING_TOTAL, wait);
            data.m_128473_(K_FRAG_DONE);
            data.m_128347_(K_DYING_X, sp.m_20185_());
            data.m_128347_(K_DYING_Y, sp.m_20186_());
            data.m_128347_(K_DYING_Z, sp.m_20189_());
            sp.m_21153_(Math.max(1.0f, sp.m_21223_()));
            sp.m_20331_(true);
            event.setCanceled(true);
            if ("mutant_creeper".equals(path)) {
                playModSound(sp, "entity.mutant_creeper.death", 1.6f, 1.0f);
            }
            notifyDeathAnimation(sp);
            // The message uses whole seconds, so 100 ticks shows 5 and 30 ticks shows 1.
            int waitSeconds = wait / 20;
            send(sp, "mutant_creeper".equals(path)
                    ? "§cÖlüyorsun… §7" + waitSeconds + " saniye sonra patlayacaksın (hareket edemezsin)."
                    : "§cÖlüyorsun… §7" + waitSeconds + " saniye sonra ruhun dağılacak (hareket edemezsin).");
            return true;
        }
        return false;
    }

    /**
     * Runs each tick of a death sequence and returns true whenever one exists, so tick skips
     * everything else. While waiting, the player is held at the recorded spot (with a random shake
     * for the creeper), kept at 1 or more health and invulnerable, and has motion and fall
     * distance zeroed, while nearby non-allies are dragged toward them. When the deadline passes,
     * the keys are removed, invulnerability is lifted, the two completion flags are set, and a
     * maximum-damage hit kills the player.
     */
    private static boolean tickDying(ServerPlayer sp, String morphPath, CompoundTag data, int now) {
        if (!data.m_128441_(K_DYING_END)) return false;
        long gameTime = sp.m_284548_().m_46467_();
        long end = data.m_128454_(K_DYING_END);
        // Both times are clamped to the int range before the policy compares them.
        if (MutantMorphPolicy.deathWaiting((int) Math.min(gameTime, Integer.MAX_VALUE),
                (int) Math.min(end, Integer.MAX_VALUE))) {
            double x = data.m_128459_(K_DYING_X);
            double y = data.m_128459_(K_DYING_Y);
            double z = data.m_128459_(K_DYING_Z);
            int total = Math.max(1, data.m_128451_(K_DYING_TOTAL));
            // Elapsed ticks are the total minus what remains, with the remainder floored at 0. For
            // example, total 100, end 1000 and game time 940 leave 60 remaining, so elapsed is 40.
            int elapsed = (int) Math.max(0, total - Math.max(0, end - gameTime));
            double shakeX = 0.0;
            double shakeZ = 0.0;
            if ("mutant_creeper".equals(morphPath)) {
                shakeX = MutantMorphPolicy.deathShakeOffset(sp.m_217043_().m_188503_(1000));
                shakeZ = MutantMorphPolicy.deathShakeOffset(sp.m_217043_().m_188503_(1000));
            }
            // Pin the player to the spot where the death sequence started.
            if (sp.m_20275_(x + shakeX, y, z + shakeZ) > 1.0e-4) {
                sp.f_8906_.m_9774_(x + shakeX, y, z + shakeZ, sp.m_146908_(), sp.m_146909_());
            }
            if ("mutant_enderman".equals(morphPath)) {
                // K_FRAG_DONE records that 60 ticks have passed, which later stops onPlayerDeath
                // from bursting 14 more fragments.
                if (!data.m_128471_(K_FRAG_DONE) && elapsed >= 60) {
                    data.m_128379_(K_FRAG_DONE, true);
                }
                int frags = MutantMorphPolicy.deathFragmentCount(elapsed, sp.m_217043_().m_188503_(3));
                if (frags > 0) spawnDeathFragments(sp, frags);
                // The death sound plays once, on the first tick at or past 80 elapsed, guarded by
                // K_FRAG_SOUND.
                if (elapsed >= 80 && !data.m_128471_(K_FRAG_SOUND)) {
                    data.m_128379_(K_FRAG_SOUND, true);
                    playModSound(sp, "entity.mutant_enderman.death", 1.4f, 0.8f);
                }
            }
            sp.m_20256_(Vec3.f_82478_);
            sp.f_19864_ = true;
            sp.f_19789_ = 0.0f;
            sp.m_21153_(Math.max(1.0f, sp.m_21223_()));
            sp.m_20331_(true);
            // Pulls non-ally, non-spectator living entities in an 8-block box toward the player,
            // horizontally only, by 0.06 per tick. The pull applies only where the policy accepts
            // the squared distance against 8.
            for (LivingEntity pulled : sp.m_284548_().m_45976_(LivingEntity.class,
                    sp.m_20191_().m_82400_(8.0))) {
                if (pulled == sp || !pulled.m_6084_() || pulled.m_5833_()) continue;
                if (isAllyOf(pulled, sp)) continue;
                Vec3 toPlayer = sp.m_20182_().m_82546_(pulled.m_20182_());
                if (!MutantMorphPolicy.deathPullApplies(toPlayer.m_82556_(), 8.0)) continue;
                Vec3 pull = toPlayer.m_82541_().m_82490_(0.06);
                pulled.m_20256_(pulled.m_20184_().m_82520_(pull.f_82479_, 0.0, pull.f_82481_));
                pulled.f_19864_ = true;
            }
            return true;
        }
        data.m_128473_(K_DYING_END);
        data.m_128473_(K_DYING_X);
        data.m_128473_(K_DYING_Y);
        data.m_128473_(K_DYING_Z);
        data.m_128473_(K_DYING_TOTAL);
        sp.m_20331_(false);
        // K_DYING_DONE lets the following kill pass onLethalHurt. K_DYING_FINISHED stops
        // onPlayerDeath from starting a second sequence for the same death.
        data.m_128379_(K_DYING_DONE, true);
        data.m_128379_(K_DYING_FINISHED, true);
        sp.m_6469_(sp.m_269291_().m_287172_(), Float.MAX_VALUE);
        return true;
    }

    /**
     * Sends start code 0 and sets K_DEATH_RAMP, which notifyDeathRampEnd needs before it sends the
     * matching end code.
     */
    private static void notifyDeathAnimation(ServerPlayer sp) {
        sp.getPersistentData().m_128379_(K_DEATH_RAMP, true);
        sendFx(sp, 0);
    }

    /**
     * Sends code 5 only while the ramp flag is set, and clears the flag, so repeated calls from
     * clear and onPlayerDeath send it once per ramp.
     */
    private static void notifyDeathRampEnd(ServerPlayer sp) {
        if (!sp.getPersistentData().m_128471_(K_DEATH_RAMP)) return;
        sp.getPersistentData().m_128473_(K_DEATH_RAMP);
        sendFx(sp, 5);
    }


    /**
     * Turning the flash on stores an expiry 200 ticks ahead, which tick checks; turning it off
     * removes the key. Code 1 or 2 goes to the player and everyone tracking them.
     */
    private static void notifyCreeperWhite(ServerPlayer sp, boolean on) {
        CompoundTag data = sp.getPersistentData();
        if (on) data.m_128405_(K_WHITE, sp.f_19797_ + 200);
        else data.m_128473_(K_WHITE);
        sendFx(sp, on ? 1 : 2);
    }

    /**
     * Public entry that ignores a null player.
     */
    public static void creeperFlash(ServerPlayer sp, boolean on) {
        if (sp == null) return;
        notifyCreeperWhite(sp, on);
    }

    /**
     * The downed visual uses code 3 for on and code 4 for off.
     */
    private static void notifyZombieDowned(ServerPlayer sp, boolean on) {
        sendFx(sp, on ? 3 : 4);
    }

    /**
     * Sends a MutantDeathAnimPacket carrying the player's UUID and the code to the player and
     * every client tracking them. Errors while sending are ignored.
     */
    private static void sendFx(ServerPlayer sp, int fx) {
        try {
            NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                    new MutantDeathAnimPacket(sp.m_20148_(), fx));
        } catch (Throwable e) {
        }
    }

    public static String morphPathOf(ServerPlayer sp) {
        return currentMorphPath(sp);
    }


    /**
     * Block pickup for the enderman family, reached from a network packet. It requires an empty
     * main hand and tries a ray-traced pickup; on success it announces the block and returns true.
     * If pickup failed while the pickup cooldown is not running, a usage hint is shown. Every
     * failure returns false.
     */
    public static boolean primary(net.minecraft.server.level.ServerPlayer sp, String morphPath) {
        if (!isEnabled() || !MutantMorphPolicy.isEndermanFamily(morphPath)) {
            LOGGER.info("[MutPick] paket atlandi: enabled={} enderman={}", isEnabled(),
                    MutantMorphPolicy.isEndermanFamily(morphPath));
            return false;
        }
        if (!sp.m_21205_().m_41619_()) {
            send(sp, "§7Bunun için elin boş olmalı.");
            LOGGER.info("[MutPick] paket atlandi: el dolu (esya)");
            return false;
        }
        BlockState picked = pickUpBlock(sp, null);
        if (picked != null) {
            announcePickup(sp, picked, "paket");
            return true;
        }
        if (!MutantMorphPolicy.pickupAllowed(sp.f_19797_, sp.getPersistentData().m_128451_(K_PICKUP_AT))) {
            return false;
        }
        send(sp, "§7Bir bloğa bak ve sağ tık yap (ışınlanma: SHIFT + sağ tık).");
        return false;
    }

    /**
     * Reports the new held count and the block name to the player, and logs which route took the
     * block.
     */
    private static void announcePickup(net.minecraft.server.level.ServerPlayer sp, BlockState picked, String source) {
            send(sp, "§7Bloğu eline aldın (§f" + heldBlockCount(sp) + "§7) §f"
                + picked.m_60734_().m_49954_().getString() + "§7 — sol tık ile fırlat.");
            LOGGER.info("[MutPick] {} yoluyla alindi: {} (toplam {})", source,
                picked.m_60734_().m_49954_().getString(), heldBlockCount(sp));
    }

    /**
     * Pickup for a block position sent by the client. It runs the enabled, morph, empty-hand and
     * free-slot checks, logging each refusal. pickUpBlock then confirms the position is within
     * reach plus 1.5 blocks before taking it.
     */
    public static void serverFallbackPickup(net.minecraft.server.level.ServerPlayer sp,
                                            String morphPath, BlockPos target) {
        if (!isEnabled()) {
            LOGGER.info("[MutPick] ag atlandi: yetenekler kapali");
            return;
        }
        if (!MutantMorphPolicy.isEndermanFamily(morphPath)) {
            LOGGER.info("[MutPick] ag atlandi: enderman degil ({})", morphPath);
            return;
        }
        if (!sp.m_21205_().m_41619_()) {
            LOGGER.info("[MutPick] ag atlandi: el dolu (esya)");
            return;
        }
        if (!MutantMorphPolicy.heldSlotFree(heldBlockCount(sp))) {
            LOGGER.info("[MutPick] ag atlandi: eller dolu");
            return;
        }
        BlockState picked = pickUpBlock(sp, target);
        if (picked != null) announcePickup(sp, picked, "sunucu-ag");
    }


    /**
     * Throws one held block. The policy picks the slot from the client's requested slot or at
     * random, with -1 meaning nothing to throw. The chosen slot is emptied and saved before the
     * throwable entity is built. The mod's own throwBlock method aims the block; only if that call
     * fails is a plain velocity of 1.4 times the look vector, plus 0.1 up, applied.
     */
    public static boolean throwHeldBlock(net.minecraft.server.level.ServerPlayer sp, int clientSlot) {
        if (!isEnabled()) return false;
        CompoundTag data = sp.getPersistentData();
        int[] held = heldStates(data);
        int slot = MutantMorphPolicy.heldSlotChosen(held, clientSlot, sp.m_217043_().m_188500_());
        if (slot < 0) return false;
        int stateId = held[slot];
        held[slot] = 0;
        putHeldStates(data, held);
        Entity block = createThrowableBlock(sp, Block.m_49803_(stateId));
        if (block == null) return false;
        if (!invokePrivate(block, "throwBlock", LivingEntity.class, sp)) {
            Vec3 look = sp.m_20154_();
            block.m_20334_(look.f_82479_ * 1.4f, look.f_82480_ * 1.4f + 0.1, look.f_82481_ * 1.4f);
            block.f_19864_ = true;
        }
        // The owner is set after detachOwner cleared it during creation, so the spawned entity
        // ends up owned by the player.
        modSetOwner(block, sp);
        sp.m_284548_().m_7967_(block);
        setAnimationWindow(sp, 40);
        return true;
    }

    /**
     * Drops every held block as a throwable entity at eye height with no velocity set here. It
     * then stores an empty array, which removes the key. clear calls this when the morph ends.
     */
    private static void releaseHeldBlocks(net.minecraft.server.level.ServerPlayer sp) {
        CompoundTag data = sp.getPersistentData();
        int[] held = heldStates(data);
        if (MutantMorphPolicy.heldCount(held) == 0) return;
        for (int id : held) {
            if (id == 0) continue;
            Entity block = createThrowableBlock(sp, Block.m_49803_(id));
            if (block != null) {
                modSetOwner(block, sp);
                sp.m_284548_().m_7967_(block);
            }
        }
        putHeldStates(data, new int[0]);
    }

    /**
     * Builds the mutantmonsters throwable block entity by reflection, through its (Player,
     * BlockState, BlockPos) constructor. It moves the entity to 0.3 below the eyes, strips any
     * owner and marks it not held. Air, null, a missing class or any constructor failure yields
     * null.
     */
    private static Entity createThrowableBlock(net.minecraft.server.level.ServerPlayer sp, BlockState state) {
        if (state == null || state.m_60795_()) return null;
        try {
            Class<?> cls = Class.forName("fuzs.mutantmonsters.world.entity.projectile.ThrowableBlock");
            Constructor<?> ctor = cls.getConstructor(Player.class, BlockState.class, BlockPos.class);
            Object created = ctor.newInstance(sp, state, sp.m_20183_());
            if (!(created instanceof Entity block)) return null;
            Vec3 eye = sp.m_146892_();
            block.m_6034_(eye.f_82479_, eye.f_82480_ - 0.3, eye.f_82481_);
            detachOwner(block);
            invokePrivate(block, "setHeld", boolean.class, false);
            return block;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Throws a block at a target or along the look. With a live target, it aims at the target's
     * mid-height and adds half the horizontal distance to the vertical aim to arc the throw. A
     * target 10 blocks away at the block's height gets an aim of (10, 5) before shoot normalizes
     * it, about a 27 degree climb. Projectiles go through shoot at speed 0.9; other entities get
     * the normalized direction scaled to 0.9.
     */
    public static boolean launchBlock(net.minecraft.server.level.ServerPlayer sp, BlockState state,
                                      LivingEntity target) {
        Entity block = createThrowableBlock(sp, state);
        if (block == null) return false;
        Vec3 dir;
        double lift = 0.0;
        if (target != null && target.m_6084_()) {
            Vec3 aim = target.m_20182_()
                    .m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            Vec3 delta = aim.m_82546_(block.m_20182_());
            double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
            dir = delta;
            lift = horizontal * 0.5;
        } else {
            dir = sp.m_20154_();
        }
        if (block instanceof Projectile projectile) {
            projectile.m_6686_(dir.f_82479_, dir.f_82480_ + lift, dir.f_82481_, 0.9f, 1.0f);
        } else {
            block.m_20256_(dir.m_82541_().m_82490_(0.9f));
        }
        modSetOwner(block, sp);
        sp.m_284548_().m_7967_(block);
        return true;
    }

    /**
     * Secondary ability per morph. The skeleton and zombie branches use their own cooldown key,
     * the morph path plus "_secondary", which is checked first and set for 10 seconds on success.
     * The enderman branch has three steps: tele-smash a close enemy when the hand is empty, else
     * blink in front of the passed-in target and strike it, else an aimed teleport.
     */
    public static boolean secondary(ServerPlayer sp, String morphPath, Entity target) {
        if (!isEnabled() || !MutantMorphPolicy.isMutant(morphPath)) return false;
        if (isDowned(sp)) return false;
        switch (morphPath) {
            case "mutant_skeleton" -> {
                long secondaryLeft = MorphManager.getAbilityCooldownRemaining(sp.m_20148_(), morphPath + "_secondary");
                if (secondaryLeft > 0) {
                    // Remaining milliseconds are shown as whole seconds plus one: 2500 ms shows 3,
                    // and exactly 2000 ms also shows 3.
                    send(sp, "§7İkincil yetenek beklemede (§f" + (secondaryLeft / 1000 + 1) + " sn§7).");
                    return false;
                }
                if (!sp.m_21205_().m_41619_()) {
                    send(sp, "§cArbalet için elin boş olmalı.");
                    return false;
                }
                Vec3 look = sp.m_20154_();
                // Hops backward against the look direction and slightly up, while the 6-arrow
                // volley draws for 24 ticks.
                sp.m_20334_(-look.f_82479_ * 0.62, 0.42, -look.f_82481_ * 0.62);
                sp.f_19864_ = true;
                CompoundTag shotData = sp.getPersistentData();
                shotData.m_128405_(K_DRAWN_END, sp.f_19797_ + 24);
                shotData.m_128405_(K_DRAWN_COUNT, 6);
                setAnimationWindow(sp, 30);
                applyCooldown(sp, morphPath + "_secondary", 10);
                sp.m_284548_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                        SoundEvents.f_11841_, SoundSource.HOSTILE, 1.0f, 1.0f);
                send(sp, "§7Geriye atladın — §f6 §7ok çekiliyor (§f10 sn§7 bekleme).");
                return true;
            }
            case "mutant_zombie" -> {
                long secondaryLeft = MorphManager.getAbilityCooldownRemaining(sp.m_20148_(), morphPath + "_secondary");
                if (secondaryLeft > 0) {
                    send(sp, "§7İkincil yetenek beklemede (§f" + (secondaryLeft / 1000 + 1) + " sn§7).");
                    return false;
                }
                // Grabs the nearest non-ally within 4 blocks. tickGrab makes the throw 20 ticks
                // later.
                LivingEntity victim = findGrabTarget(sp, 4.0);
                if (victim == null) {
                    send(sp, "§7Kavrayacak canlı yok (4 blok içinde).");
                    return false;
                }
                sp.m_20154_();
                CompoundTag grabData = sp.getPersistentData();
                grabData.m_128362_(K_GRAB_UUID, victim.m_20148_());
                grabData.m_128405_(K_GRAB_THROW_AT, sp.f_19797_ + 20);
                sp.m_20256_(Vec3.f_82478_);
                // Leaps toward the victim in the horizontal plane. The length is floored at 0.001
                // so a victim straight overhead does not cause a division by zero.
                Vec3 flat = new Vec3(victim.m_20185_() - sp.m_20185_(), 0.0, victim.m_20189_() - sp.m_20189_());
                double flatLen = Math.max(1.0e-3, flat.m_82553_());
                flat = flat.m_82490_(1.0 / flatLen);
                sp.m_20334_(flat.f_82479_ * 1.1, 0.9, flat.f_82481_ * 1.1);
                sp.f_19864_ = true;
                faceTarget(sp, victim);
                victim.m_20256_(Vec3.f_82478_);
                victim.f_19789_ = 0.0f;
                victim.f_19864_ = true;
                setAnimationWindow(sp, 40);
                applyCooldown(sp, morphPath + "_secondary", 10);
                playModSound(sp, "entity.mutant_zombie.grunt", 1.0f, 0.8f);
                send(sp, "§7Kavradın: §f" + victim.m_7755_().getString()
                        + " §7— havada yere çarpacaksın (§f10 sn§7 bekleme).");
                return true;
            }
            case "mutant_enderman" -> {
                // Tele-smash needs an empty hand and a victim at most 4 blocks away (16 squared),
                // found by look first and by nearness otherwise. The policy makes the final call.
                if (sp.m_21205_().m_41619_()) {
                    LivingEntity victim = findLookTarget(sp, 4.0);
                    if (victim == null) victim = findGrabTarget(sp, 4.0);
                    if (MutantMorphPolicy.telesmashGrabs(victim != null,
                            victim != null && victim.m_20280_(sp) <= 16.0)) {
                        startTeleSmash(sp, victim);
                        return true;
                    }
                }
                if (target instanceof LivingEntity living) {
                    if (!sp.m_21205_().m_41619_()) return false;
                    // Lands 1.2 blocks in front of the target along its horizontal facing, then
                    // turns to face it.
                    Vec3 front = living.m_20182_().m_82549_(living.m_20154_()
                            .m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(1.2));
                    sp.m_6021_(front.f_82479_, living.m_20186_(), front.f_82481_);
                    faceTarget(sp, living);
                    AttributeInstance attack = sp.m_21051_(Attributes.f_22281_);
                    // Damage comes from the player's attack-damage attribute (0 when it is
                    // missing) through the policy. Knockback runs horizontally along the
                    // player-to-target line, with a vertical part 0.6 times as strong.
                    float damage = MutantMorphPolicy.meleeDamage(
                            attack == null ? 0.0f : (float) attack.m_22135_(), false);
                    double knock = MutantMorphPolicy.meleeKnockback(false, sp.m_217043_().m_188500_());
                    living.f_19802_ = 0;
                    living.m_6469_(sp.m_269291_().m_269075_(sp), damage);
                    Vec3 dir = living.m_20182_().m_82546_(sp.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                    double len = Math.max(1.0e-3, dir.m_82553_());
                    Vec3 push = new Vec3(dir.f_82479_ / len * knock, knock * 0.6, dir.f_82481_ / len * knock);
                    living.m_20256_(push);
                    living.f_19864_ = true;
                    setAnimationWindow(sp, 40);
                    sp.m_284548_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                            SoundEvents.f_12316_, SoundSource.HOSTILE, 1.0f, 0.9f);
                    send(sp, "§7Anlık vuruş!");
                    return true;
                }
                // aimedTeleport returns the distance travelled, and 0 when no landing was found,
                // which triggers the fallback teleport.
                double aimed = aimedTeleport(sp);
                if (aimed <= 0) {
                    MorphCommonEventHandler.morphEndermanTeleport(sp);
                    send(sp, "§7Bakış yönünde güvenli yer yok — vanilya ışınlanması.");
                } else {
                    send(sp, "§7Işınlandın.");
                }
                playModSound(sp, "entity.mutant_enderman.teleport", 1.0f, 1.0f);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Records the victim and a due tick 18 ticks ahead for tickTeleSmash. It stuns the victim with
     * strong slowness for 20 ticks and nausea for a random duration derived by the policy, and
     * turns the player toward it.
     */
    private static void startTeleSmash(ServerPlayer sp, LivingEntity victim) {
        CompoundTag data = sp.getPersistentData();
        data.m_128362_(K_TELESMASH_UUID, victim.m_20148_());
        data.m_128405_(K_TELESMASH_AT, sp.f_19797_ + 18);
        addEffect(victim, MobEffects.f_19597_, 20, 5);
        addEffect(victim, MobEffects.f_19604_,
                MutantMorphPolicy.telesmashNauseaTicks(sp.m_217043_().m_188503_(160)), 1);
        faceTarget(sp, victim);
        setAnimationWindow(sp, 40);
        playModSound(sp, "entity.mutant_enderman.scream", 0.8f, 1.0f);
        send(sp, "§7Kavradın: §f" + victim.m_7755_().getString()
                + " §7— 1 sn sonra havaya ışınlayıp çakacaksın.");
    }

    /**
     * Called when the player hits an entity. It records the hit tick for combat tracking, and the
     * combat start if none is stored. Then, by morph: the creeper counts hits and may spawn a
     * minion beside the victim, the spider pig webs the victim's spot, and the enderman remembers
     * the victim for 200 ticks as the clone focus.
     */
    public static void onPlayerHit(Player attacker, LivingEntity victim) {
        if (!(attacker instanceof ServerPlayer sp)) return;
        String path = currentMorphPath(sp);
        if (path == null || !isEnabled() || !MutantMorphPolicy.isMutant(path)) return;
        CompoundTag data = sp.getPersistentData();
        data.m_128405_(K_COMBAT_HIT_AT, sp.f_19797_);
        if (data.m_128451_(K_COMBAT_SINCE) <= 0) {
            data.m_128405_(K_COMBAT_SINCE, sp.f_19797_);
        }
        switch (path) {
            case "mutant_creeper" -> {
                int hits = data.m_128451_(K_HITS) + 1;
                data.m_128405_(K_HITS, hits);
                int living = countMinions(sp);
                // The policy weighs the hit count against the minions already within 24 blocks.
                // The count resets only when a minion is spawned.
                if (MutantMorphPolicy.minionSpawnDue(hits, living)) {
                    data.m_128405_(K_HITS, 0);
                    spawnMinion(sp, victim);
                }
            }
            case "spider_pig" ->
                placeWebAt(sp.m_9236_(), victim.m_20183_());
            case "mutant_enderman" -> {
                data.m_128362_(K_LAST_HIT_UUID, victim.m_20148_());
                data.m_128405_(K_LAST_HIT_AT, sp.f_19797_ + 200);
            }
            default -> { }
        }
    }

    /**
     * Death hook that returns true when it started a death sequence or a revive, and false
     * otherwise. For morphs with a death wait, the first death starts the sequence, as
     * onLethalHurt does. After the sequence has finished, or for morphs without one, the finished
     * flag is cleared. The enderman bursts 14 fragments unless tickDying already marked them, the
     * mutant zombie is downed for 200 ticks while revives remain, and the creeper explodes with
     * radius 8 and 24 damage.
     */
    public static boolean onPlayerDeath(ServerPlayer sp, String morphPath) {
        if (!isEnabled() || morphPath == null) return false;
        CompoundTag data = sp.getPersistentData();
        if (MutantMorphPolicy.deathWaitTicks(morphPath) > 0
                && !data.m_128471_(K_DYING_FINISHED) && !data.m_128441_(K_DYING_END)) {
            int wait = MutantMorphPolicy.deathWaitTicks(morphPath);
            long endTick = sp.m_284548_().m_46467_() + wait;
            data.m_128356_(K_DYING_END, endTick);
            data.m_128405_(K_DYING_TOTAL, wait);
            data.m_128473_(K_FRAG_DONE);
            data.m_128473_(K_FRAG_SOUND);
            data.m_128347_(K_DYING_X, sp.m_20185_());
            data.m_128347_(K_DYING_Y, sp.m_20186_());
            data.m_128347_(K_DYING_Z, sp.m_20189_());
            sp.m_21153_(Math.max(1.0f, sp.m_21223_()));
            sp.m_20331_(true);
            if ("mutant_creeper".equals(morphPath)) {
                playModSound(sp, "entity.mutant_creeper.death", 1.6f, 1.0f);
            }
            notifyDeathAnimation(sp);
            send(sp, "§cÖlüm animasyonu… §7" + (wait / 20) + " saniye sürecek (hareket edemezsin).");
            return true;
        }
        if (data.m_128471_(K_DYING_FINISHED)) {
            data.m_128473_(K_DYING_FINISHED);
        }
        notifyDeathRampEnd(sp);
        if ("mutant_enderman".equals(morphPath) && !data.m_128471_(K_FRAG_DONE)) {
            spawnDeathFragments(sp, 14);
            playModSound(sp, "entity.mutant_enderman.death", 1.4f, 0.8f);
        }
        if ("mutant_zombie".equals(morphPath)) {
            int used = data.m_128451_(K_REVIVES_USED);
            if (MutantMorphPolicy.canRevive(used, zombieRevives())) {
                data.m_128405_(K_REVIVES_USED, used + 1);
                data.m_128405_(K_DOWNED_END, sp.f_19797_ + 200);
                // A quarter of maximum health with a floor of 1, so a maximum of 20 gives 5.
                sp.m_21153_(Math.max(1.0f, sp.m_21233_() * 0.25f));
                notifyZombieDowned(sp, true);
                playModSound(sp, "entity.mutant_zombie.roar", 1.3f, 0.8f);
                // Shows the revives left after this one: a limit of 3 with none used shows 2.
                send(sp, "§cBaygınsın… §710 saniye sonra ayağa kalkacaksın. (Kalan dirilme: §f"
                        + (zombieRevives() - (used + 1)) + "§7)");
                return true;
            }
        } else if ("mutant_creeper".equals(morphPath)) {
            explode(sp, 8.0f, 24.0f, true);
            notifyCreeperWhite(sp, false);
        }
        return false;
    }

    /**
     * Removes the ability keys from the player and undoes their side effects. The downed and white
     * visuals are switched off. A running death sequence ends with the same kill tickDying uses,
     * flagged so it passes onLethalHurt. Held blocks are dropped as entities and the empty list is
     * synced, and the landing memory is forgotten. tick calls this on every tick for non-mutants,
     * so most steps are guarded by a presence check.
     */
    public static void clear(ServerPlayer sp, String morphPath) {
        CompoundTag data = sp.getPersistentData();
        if (data.m_128441_(K_DOWNED_END)) {
            data.m_128473_(K_DOWNED_END);
            notifyZombieDowned(sp, false);
        }
        if (data.m_128441_(K_DRAWN_END)) data.m_128473_(K_DRAWN_END);
        if (data.m_128441_(K_DRAWN_COUNT)) data.m_128473_(K_DRAWN_COUNT);
        if (data.m_128441_(K_PICKUP_AT)) data.m_128473_(K_PICKUP_AT);
        if (data.m_128441_(K_DYING_TOTAL)) data.m_128473_(K_DYING_TOTAL);
        if (data.m_128441_(K_DYING_FINISHED)) data.m_128473_(K_DYING_FINISHED);
        if (data.m_128441_(K_FRAG_DONE)) data.m_128473_(K_FRAG_DONE);
        if (data.m_128441_(K_FRAG_SOUND)) data.m_128473_(K_FRAG_SOUND);
        if (data.m_128441_(K_ALLY_CALL)) data.m_128473_(K_ALLY_CALL);
        if (data.m_128441_(K_LEAP_STAGE)) data.m_128473_(K_LEAP_STAGE);
        if (data.m_128441_(K_GRAB_UUID)) data.m_128473_(K_GRAB_UUID);
        if (data.m_128441_(K_GRAB_THROW_AT)) data.m_128473_(K_GRAB_THROW_AT);
        if (data.m_128441_(K_DYING_END)) {
            data.m_128473_(K_DYING_END);
            sp.m_20331_(false);
            data.m_128379_(K_DYING_DONE, true);
            sp.m_6469_(sp.m_269291_().m_287172_(), Float.MAX_VALUE);
        }
        if (data.m_128441_(K_DYING_DONE)) data.m_128473_(K_DYING_DONE);
        if (data.m_128441_(K_COMBAT_SINCE)) data.m_128473_(K_COMBAT_SINCE);
        if (data.m_128441_(K_COMBAT_HIT_AT)) data.m_128473_(K_COMBAT_HIT_AT);
        if (data.m_128441_(K_COMBAT_SUMMON_AT)) data.m_128473_(K_COMBAT_SUMMON_AT);
        if (data.m_128441_(K_WHITE)) {
            data.m_128473_(K_WHITE);
            sendFx(sp, 2);
        }
        notifyDeathRampEnd(sp);
        if (data.m_128441_(K_ICE_THROW_AT)) data.m_128473_(K_ICE_THROW_AT);
        if (data.m_128441_(K_SLAM_UUID)) data.m_128473_(K_SLAM_UUID);
        if (data.m_128441_(K_SLAM_UNTIL)) data.m_128473_(K_SLAM_UNTIL);
        if (data.m_128441_(K_TELESMASH_UUID)) data.m_128473_(K_TELESMASH_UUID);
        if (data.m_128441_(K_TELESMASH_AT)) data.m_128473_(K_TELESMASH_AT);
        if (data.m_128441_(K_LAST_HIT_UUID)) data.m_128473_(K_LAST_HIT_UUID);
        if (data.m_128441_(K_LAST_HIT_AT)) data.m_128473_(K_LAST_HIT_AT);
        if (MutantMorphPolicy.heldCount(heldStates(data)) > 0) {
            releaseHeldBlocks(sp);
            // K_HOLD_SENT is removed so syncHeldBlocks sees a change and sends the empty list at
            // once.
            data.m_128473_(K_HOLD_SENT);
            syncHeldBlocks(sp, data);
        }
        if (data.m_128441_(K_SLAM_ON_LAND)) data.m_128473_(K_SLAM_ON_LAND);
        if (data.m_128441_(K_WEB_ON_LAND)) data.m_128473_(K_WEB_ON_LAND);
        clearWebTarget(data);

        if (data.m_128441_(K_ANIM_END)) data.m_128473_(K_ANIM_END);
        if (data.m_128441_(K_REVIVES_USED)) data.m_128473_(K_REVIVES_USED);
        if (data.m_128441_(K_HITS)) data.m_128473_(K_HITS);
        lastOnGround.remove(sp.m_20148_());
    }


    /**
     * Picks the nearest living non-spectator entity whose mid-height point is within range of the
     * eyes and inside the cone where the cosine to the look vector is at least 0.6, about 53
     * degrees off centre. Points closer than 0.0001 are skipped.
     */
    public static LivingEntity findLookTarget(ServerPlayer sp, double range) {
        Vec3 look = sp.m_20154_();
        Vec3 eye = sp.m_146892_();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : sp.m_284548_().m_45976_(LivingEntity.class,
                sp.m_20191_().m_82400_(range))) {
            if (e == sp || !e.m_6084_() || e.m_5833_()) continue;
            Vec3 to = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0).m_82546_(eye);
            double dist = to.m_82553_();
            if (dist > range || dist < 1e-4) continue;
            double dot = to.m_82541_().m_82526_(look);
            if (dot < 0.6) continue;
            if (dist < bestDist) {
                bestDist = dist;
                best = e;
            }
        }
        return best;
    }


    public static boolean isEndermanFamily(String morphPath) {
        return MutantMorphPolicy.isEndermanFamily(morphPath);
    }

    /**
     * Mutant zombie quake. Every living entity in a box 6 blocks out that is not a morph ally is
     * offered to the policy, which decides on tamed allies and on the player. Damage and knockback
     * fall with distance through the policy, and zero damage skips the entity. Each hit clears
     * invulnerability, deals the mod's seismic damage type and throws the target outward at 0.5
     * upward speed. Then the status effects and ground visual follow, and the hit count is
     * reported.
     */
    public static void seismicWave(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        DamageSource source = seismicSource(level, sp);
        AABB area = sp.m_20191_().m_82400_(6.0);
        List<LivingEntity> targets = level.m_45976_(LivingEntity.class, area);
        int hit = 0;
        for (LivingEntity e : targets) {
            if (!e.m_6084_() || e.m_5833_()) continue;
            if (isAllyOf(e, sp)) continue;
            boolean ally = isOwnTamedAlly(sp, e);
            if (!MutantMorphPolicy.seismicAffects(ally, e == sp)) continue;
            double dist = e.m_20182_().m_82554_(sp.m_20182_());
            float damage = MutantMorphPolicy.seismicDamage(dist);
            if (damage <= 0.0f) continue;
            e.f_19802_ = 0;
            e.m_6469_(source, damage);
            Vec3 dir = e.m_20182_().m_82546_(sp.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            double len = Math.max(1.0e-3, dir.m_82553_());
            double power = MutantMorphPolicy.seismicKnockback(dist);
            e.m_20334_(dir.f_82479_ / len * power, 0.5, dir.f_82481_ / len * power);
            e.f_19864_ = true;
            hit++;
        }
        quakeEffects(sp);
        quakeVisual(sp);
        send(sp, "§7Zelzele! §f" + hit + " §7canlı sarsıldı (+ aşırı açlık).");
    }

    /**
     * Applies a status effect for 160 ticks at amplifier 1 to every non-ally, non-tamed living
     * entity in the same 6-block box, whether or not the wave damaged it.
     */
    private static void quakeEffects(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        AABB area = sp.m_20191_().m_82400_(6.0);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, area)) {
            if (e == sp || !e.m_6084_() || e.m_5833_()) continue;
            if (isAllyOf(e, sp)) continue;
            if (isOwnTamedAlly(sp, e)) continue;
            addEffect(e, MobEffects.f_19612_, 160, 1);
        }
    }

    /**
     * Ignores null targets or effects and non-positive durations, and clamps a negative amplifier
     * to 0. The effect is applied as non-ambient and visible, and exceptions from the target are
     * swallowed.
     */
    private static void addEffect(LivingEntity target, MobEffect effect, int ticks, int amplifier) {
        if (target == null || effect == null || ticks <= 0) return;
        try {
            target.m_7292_(new MobEffectInstance(effect, ticks, Math.max(0, amplifier), false, true));
        } catch (Throwable e) {
        }
    }


    @SuppressWarnings("unchecked")
    private static void spawnDeathFragments(ServerPlayer sp, int count) {
        ServerLevel level = sp.m_284548_();
        try {
            EntityType<?> endermanType = (EntityType<?>) ForgeRegistries.ENTITY_TYPES
                    .getValue(new ResourceLocation("mutantmonsters", "mutant_enderman"));
            if (endermanType == null) return;
            Entity spawnerEntity = endermanType.m_20615_(level);
            if (spawnerEntity == null) return;
            Class<?> fragCls = Class.forName("fuzs.mutantmonsters.world.entity.EndersoulFragment");
            Class<?> endermanCls = Class.forName("fuzs.mutantmonsters.world.entity.mutant.MutantEnderman");
            if (!endermanCls.isInstance(spawnerEntity)) return;
            Constructor<?> ctor = fragCls.getConstructor(Level.class, endermanCls);
            for (int i = 0; i < count; i++) {
                Object frag = ctor.newInstance(level, spawnerEntity);
                if (frag instanceof Entity fragment) {
                    fragment.m_7678_(sp.m_20185_(), sp.m_20186_() + 3.8, sp.m_20189_(),
                            sp.m_146908_(), 0.0f);
                    fragment.m_20334_((sp.m_217043_().m_188500_() - 0.5) * 1.5,
                            (sp.m_217043_().m_188500_() - 0.5) * 1.5,
                            (sp.m_217043_().m_188500_() - 0.5) * 1.5);
                    level.m_7967_(fragment);
                }
            }
        } catch (Throwable e) {
        }
    }

    @SuppressWarnings("unchecked")
    private static DamageSource seismicSource(ServerLevel level, ServerPlayer sp) {
        try {
            Registry<DamageType> registry = level.m_9598_().m_175515_(Registries.f_268580_);
            Holder.Reference<DamageType> holder = registry.m_246971_(
                    ResourceKey.m_135785_(Registries.f_268580_,
                            new ResourceLocation("mutantmonsters", "player_seismic_wave")));
            return new DamageSource(holder, sp, sp);
        } catch (Throwable t) {
            return sp.m_269291_().m_269075_(sp);
        }
    }


    /**
     * Draws the quake along a strip from the player's block to an end point the policy derives
     * from the look direction and a 12-block length. If the mod's SeismicWave handles the strip,
     * only a sound is added. Otherwise 24 points along the strip get dust of the block below the
     * player (a fixed default when that block is air) at local ground height, with an extra
     * particle every fourth point. The sound follows, plus a small 2.4 explosion when terrain
     * effects and mob griefing are both on.
     */
    public static void quakeVisual(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        int x1 = sp.m_20183_().m_123341_();
        int z1 = sp.m_20183_().m_123343_();
        int y = sp.m_20183_().m_123342_();
        Vec3 look = sp.m_20154_();
        int[] end = MutantMorphPolicy.seismicStripEnd(x1, z1, look.f_82479_, look.f_82481_, 12.0);
        int x2 = end[0];
        int z2 = end[1];
        if (modSeismicStrip(sp, x1, z1, x2, z2, y)) {
            level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 1.4f, 0.5f);
            return;
        }
        BlockPos below = sp.m_20183_().m_7495_();
        BlockState groundState = level.m_8055_(below).m_60795_() ? Blocks.f_50493_.m_49966_()
                : level.m_8055_(below);
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, groundState);
        for (int i = 0; i < 24; i++) {
            double x = MutantMorphPolicy.seismicStripX(i, x1, x2);
            double z = MutantMorphPolicy.seismicStripZ(i, z1, z2);
            double gy = groundHeight(level, x, sp.m_20186_(), z);
            level.m_8767_(dust, x, gy + 0.1, z, 8, 0.35, 0.1, 0.35, 0.06);
            if (i % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123813_, x, gy + 0.05, z, 1, 0, 0, 0, 0);
            }
        }
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 1.4f, 0.5f);
        if (quakeTerrainEnabled() && level.m_46469_().m_46207_(GameRules.f_46132_)) {
            level.m_254849_(sp, sp.m_20185_(), sp.m_20186_() + 0.4, sp.m_20189_(), 2.4f,
                    Level.ExplosionInteraction.MOB);
        }
    }

    /**
     * Reflectively calls the mod's createWaves to fill a list of wave objects for the strip, then
     * calls affectBlocks on each with the player as source. Returns false when terrain effects are
     * off, when any reflection step throws, or when no waves were created, which sends quakeVisual
     * to its particle fallback.
     */
    private static boolean modSeismicStrip(ServerPlayer sp, int x1, int z1, int x2, int z2, int y) {
        if (!quakeTerrainEnabled()) return false;
        try {
            Class<?> waveClass = Class.forName("fuzs.mutantmonsters.core.SeismicWave");
            Method createWaves = waveClass.getMethod("createWaves", Level.class, List.class,
                    int.class, int.class, int.class, int.class, int.class);
            Method affectBlocks = waveClass.getMethod("affectBlocks", Level.class, Entity.class);
            List<Object> waves = new ArrayList<>();
            createWaves.invoke(null, sp.m_284548_(), waves, x1, z1, x2, z2, y);
            if (waves.isEmpty()) return false;
            for (Object wave : waves) {
                affectBlocks.invoke(wave, sp.m_284548_(), sp);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Scans down from one block above y, through six blocks, for the first block with a collision
     * shape, and returns its top. For example, y 64.0 over ground at block 63 checks 65, 64 and 63
     * and returns 64.0. With nothing found it returns y + 0.1.
     */
    private static double groundHeight(Level level, double x, double y, double z) {
        BlockPos.MutableBlockPos pos = BlockPos.m_274561_(x, y + 1, z).m_122032_();
        for (int i = 0; i < 6; i++) {
            if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                return pos.m_123342_() + 1.0;
            }
            pos.m_122184_(0, -1, 0);
        }
        return y + 0.1;
    }

    /**
     * Samples points along the look ray from the eyes, out to 32 blocks at distances the policy
     * sets, and stops at the first point inside a solid block. The farthest sample with a safe
     * landing wins. The player is teleported to the centre of that block and the sample distance
     * is returned. Returns 0 without moving when no landing was found or its chunk is not loaded.
     */
    public static double aimedTeleport(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        final double maxRange = 32.0;
        final int samples = MutantMorphPolicy.aimSampleCount(maxRange);
        BlockPos best = null;
        double bestDistance = 0;
        for (int i = 0; i < samples; i++) {
            double distance = MutantMorphPolicy.aimSampleDistance(i);
            Vec3 point = eye.m_82520_(look.f_82479_ * distance, look.f_82480_ * distance, look.f_82481_ * distance);
            BlockPos probe = BlockPos.m_274446_(point);
            if (isSolid(level, probe)) break;
            BlockPos landing = findLanding(level, probe);
            if (landing != null) {
                best = landing;
                bestDistance = distance;
            }
        }
        if (best == null || !level.m_46749_(best)) return 0.0;
        sp.m_8999_(level, best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5,
                sp.m_146908_(), sp.m_146909_());
        return bestDistance;
    }

    /**
     * Walks down from the probe at most four blocks to the first solid floor. The spot above that
     * floor is returned as an immutable copy only if the policy accepts its feet and head blocks
     * as non-solid and fluid-free. The first floor decides: an unsafe one returns null without
     * searching lower.
     */
    private static BlockPos findLanding(ServerLevel level, BlockPos probe) {
        BlockPos.MutableBlockPos pos = probe.m_122032_();
        for (int i = 0; i < 4; i++) {
            BlockPos.MutableBlockPos below = pos.m_7495_().m_122032_();
            if (isSolid(level, below)) {
                boolean feetFree = !isSolid(level, pos) && fluidFree(level, pos);
                boolean headFree = !isSolid(level, pos.m_7494_()) && fluidFree(level, pos.m_7494_());
                if (MutantMorphPolicy.landingIsSafe(feetFree, headFree, true)) {
                    return pos.m_7949_();
                }
                return null;
            }
            pos = below;
        }
        return null;
    }

    /**
     * A failed fluid lookup counts as not free, so the spot is rejected.
     */
    private static boolean fluidFree(Level level, BlockPos pos) {
        try {
            return level.m_6425_(pos).m_76178_();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A failed lookup counts as solid, which both ends aimedTeleport's ray and rejects a landing.
     */
    private static boolean isSolid(Level level, BlockPos pos) {
        try {
            return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Tags the mob with the player's UUID under morph_owner, which isAllyOf and allyOwnerOf read,
     * and marks it persistent. It aims the mob at the given victim if that victim is alive and not
     * the player, otherwise at the nearest hostile monster within 16 blocks.
     */
    private static void markAllyAndTarget(ServerPlayer sp, Mob mob, LivingEntity victim) {
        mob.getPersistentData().m_128362_("morph_owner", sp.m_20148_());
        mob.m_21530_();
        LivingEntity target = victim != null && victim != sp && victim.m_6084_() ? victim
                : nearestEnemy(sp, 16.0, null);
        if (target != null) {
            mob.m_6710_(target);
        }
    }

    /**
     * Null arguments or errors mean not an ally. Otherwise the policy compares the stored
     * morph_owner UUID, if there is one, with the owner's UUID.
     */
    public static boolean isAllyOf(Entity entity, Player owner) {
        if (entity == null || owner == null) return false;
        try {
            CompoundTag data = entity.getPersistentData();
            boolean tagged = data.m_128441_("morph_owner");
            return MutantMorphPolicy.isAllyOf(tagged,
                    tagged ? data.m_128342_("morph_owner") : null, owner.m_20148_());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Resolves morph_owner to a player in the entity's own level. Returns null when the entity is
     * untagged or that player is not in that level.
     */
    public static Player allyOwnerOf(Entity entity) {
        if (entity == null) return null;
        try {
            CompoundTag data = entity.getPersistentData();
            if (!data.m_128441_("morph_owner")) return null;
            return entity.m_9236_().m_46003_(data.m_128342_("morph_owner"));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Nearest entity within range that is a Monster, skipping players, the excluded entity, morph
     * allies and any tamed animal. Distances are squared, so range 16 compares against 256.
     * Returns null when none qualifies.
     */
    public static LivingEntity nearestEnemy(net.minecraft.server.level.ServerPlayer sp, double range, LivingEntity exclude) {
        LivingEntity best = null;
        double bestDist = range * range;
        for (LivingEntity e : sp.m_284548_().m_45976_(LivingEntity.class,
                sp.m_20191_().m_82400_(range))) {
            if (e == sp || e == exclude || !e.m_6084_() || e.m_5833_()) continue;
            if (e instanceof Player) continue;
            if (isAllyOf(e, sp)) continue;
            if (e instanceof TamableAnimal tw && tw.m_21824_()) continue;
            if (!(e instanceof Monster)) continue;
            double d = e.m_20280_(sp);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Hits every other living entity in a box 3 blocks out for 4 player-attack damage. It pushes
     * each one along the normalized direction away from the player scaled to 0.45, with the
     * vertical part replaced by 0.3.
     */
    public static void slamOnLand(net.minecraft.server.level.ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        AABB area = sp.m_20191_().m_82400_(3.0);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, area)) {
            if (e == sp || !e.m_6084_()) continue;
            e.m_6469_(sp.m_269291_().m_269075_(sp), 4.0f);
            Vec3 push = e.m_20182_().m_82546_(sp.m_20182_()).m_82541_().m_82490_(0.45);
            e.m_20334_(push.f_82479_, 0.3, push.f_82481_);
            e.f_19864_ = true;
        }
        playModSound(sp, "entity.mutant_zombie.attack", 0.9f, 0.9f);
    }

    /**
     * Overload that never breaks terrain.
     */
    public static void explode(net.minecraft.server.level.ServerPlayer sp, float radius, float damage) {
        explode(sp, radius, damage, false);
    }

    /**
     * Plays the primed sound and sets off an explosion of the given radius half a block above the
     * player's feet, breaking blocks only when terrain is true and mob griefing is on. It then
     * adds damage that falls linearly to zero at the radius. With radius 4 and damage 12, an
     * entity 1 block away takes 9 more.
     */
    public static void explode(net.minecraft.server.level.ServerPlayer sp, float radius, float damage,
                               boolean terrain) {
        ServerLevel level = sp.m_284548_();
        playModSound(sp, "entity.mutant_creeper.primed", 1.2f, 1.0f);
        boolean grief = terrain && level.m_46469_().m_46207_(GameRules.f_46132_);
        level.m_254849_(sp, sp.m_20185_(), sp.m_20186_() + 0.5, sp.m_20189_(), radius,
                grief ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                sp.m_20191_().m_82400_(radius))) {
            if (e == sp || !e.m_6084_()) continue;
            double dist = e.m_20182_().m_82554_(sp.m_20182_());
            if (dist > radius) continue;
            e.m_6469_(sp.m_269291_().m_269036_(sp, sp), damage * (float) (1.0 - dist / radius));
        }
    }

    /**
     * Fires count arrows from the eyes, each turned by its fan angle around the vertical axis from
     * the look vector. Each arrow is placed at the policy's spawn offset, has gravity off, is
     * critical, and is shot at speed 2.4 with inaccuracy 1.
     */
    public static void shootOwnArrows(net.minecraft.server.level.ServerPlayer sp, int count, double spread) {
        ServerLevel level = sp.m_284548_();
        Vec3 look = sp.m_20154_();
        Vec3 eye = sp.m_146892_();
        for (int i = 0; i < count; i++) {
            double angle = (i - (count - 1) / 2.0) * spread;
            Vec3 dir = look.m_82524_((float) Math.toRadians(angle));
            AbstractArrow arrow = createArrow(level, sp);
            double[] spawn = MutantMorphPolicy.arrowSpawnOffset(eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    dir.f_82479_, dir.f_82480_, dir.f_82481_);
            arrow.m_6034_(spawn[0], spawn[1], spawn[2]);
            arrow.m_20242_(true);
            arrow.m_36762_(true);
            arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 2.4f, 1.0f);
            level.m_7967_(arrow);
        }
    }

    /**
     * Uses the mutantmonsters arrow type, owned by the player, when it is registered and creates
     * an AbstractArrow. Any other outcome gives a vanilla arrow shot by the player.
     */
    private static AbstractArrow createArrow(ServerLevel level, net.minecraft.server.level.ServerPlayer sp) {
        try {
            EntityType<?> modArrow = ForgeRegistries.ENTITY_TYPES
                    .getValue(new ResourceLocation("mutantmonsters", "mutant_arrow"));
            if (modArrow != null) {
                Entity created = modArrow.m_20615_(level);
                if (created instanceof AbstractArrow modded) {
                    modded.m_5602_(sp);
                    return modded;
                }
            }
        } catch (Throwable ignored) {
        }
        return new Arrow(level, sp);
    }

    public static void placeWebAt(Level level, BlockPos pos) {
        // Webs are placed only on the server side.
        if (level.f_46443_) return;
        // Tries the block itself, then the one above. The first spot that accepts the web plays a
        // sound and ends the loop, so at most one web is placed.
        for (BlockPos p : List.of(pos, pos.m_7494_())) {
            BlockState state = level.m_8055_(p);
            // Only air or fluid-filled spots are replaced with cobweb.
            if ((state.m_60795_() || !state.m_60819_().m_76178_())
                    && level.m_46597_(p, Blocks.f_50033_.m_49966_())) {
                playSoundAt(level, p, "entity.spider_pig.ambient", 0.6f, 1.3f);
                return;
            }
        }
    }

    /**
     * Spawns six endersoul clones on a 2.2-block circle at 60-degree steps; i = 1 lands at offset
     * (1.1, 1.91). Each clone is tagged as an ally and as this player's clone, so tickClones
     * steers it. Their first target is the looked-at entity within 16 blocks, else the recent hit
     * victim within 48, else nearestEnemy. Without the registered clone type, the player is told
     * and 0 is returned.
     */
    public static int clone(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        EntityType<?> type = (EntityType<?>) ForgeRegistries.ENTITY_TYPES
                .getValue(new ResourceLocation("mutantmonsters", "endersoul_clone"));
        if (type == null) {
            send(sp, "§cÇoğalma: klon canlısı bulunamadı (mutantmonsters sürümü?).");
            return 0;
        }
        LivingEntity focus = findLookTarget(sp, 16.0);
        if (focus == null) {
            CompoundTag hitData = sp.getPersistentData();
            if (hitData.m_128441_(K_LAST_HIT_UUID) && sp.f_19797_ < hitData.m_128451_(K_LAST_HIT_AT)) {
                focus = findNearby(sp, hitData.m_128342_(K_LAST_HIT_UUID), 48.0);
            }
        }
        int spawned = 0;
        for (int i = 0; i < 6; i++) {
            Entity created = type.m_20615_(level);
            if (created instanceof Mob mob) {
                double ang = i * (Math.PI / 3);
                double x = sp.m_20185_() + Math.cos(ang) * 2.2;
                double z2 = sp.m_20189_() + Math.sin(ang) * 2.2;
                mob.m_7678_(x, sp.m_20186_(), z2, sp.m_146908_(), 0.0f);
                mob.m_6518_(level, level.m_6436_(sp.m_20183_()),
                        MobSpawnType.MOB_SUMMONED, null, null);
                markAllyAndTarget(sp, mob, focus);
                mob.getPersistentData().m_128362_(K_CLONE_OWNER, sp.m_20148_());
                level.m_7967_(mob);
                spawned++;
            }
        }
        playModSound(sp, "entity.endersoul_clone.teleport", 1.0f, 0.9f);
        return spawned;
    }

    /**
     * Applies five status effects to every non-ally, non-tamed living entity in an 8-block box and
     * returns how many were affected.
     */
    public static int screamDebuff(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        int affected = 0;
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                sp.m_20191_().m_82400_(8.0))) {
            if (e == sp || !e.m_6084_() || e.m_5833_()) continue;
            if (isAllyOf(e, sp)) continue;
            if (isOwnTamedAlly(sp, e)) continue;
            addEffect(e, MobEffects.f_19597_, 120, 3);
            addEffect(e, MobEffects.f_19614_, 120, 2);
            addEffect(e, MobEffects.f_19613_, 300, 2);
            addEffect(e, MobEffects.f_19612_, 120, 2);
            addEffect(e, MobEffects.f_19604_, 180, 1);
            affected++;
        }
        return affected;
    }


    /**
     * Takes a block into a held slot, returning its state or null. The checks run in order: the
     * 4-tick pickup cooldown, a free slot, then the position. A given target must be within reach
     * plus 1.5; otherwise a 5-block ray that ignores fluids must hit a block. The block must not
     * be air or fluid, unbreakable, or carrying a block entity, and the player must be allowed to
     * interact there. Then the state id goes into the slot the policy picks, the block is removed
     * and the cooldown restarts.
     */
    public static BlockState pickUpBlock(ServerPlayer sp, BlockPos knownTarget) {
        CompoundTag data = sp.getPersistentData();
        if (!MutantMorphPolicy.pickupAllowed(sp.f_19797_, data.m_128451_(K_PICKUP_AT))) {
            LOGGER.info("[MutPick] atlandi: bekleme penceresi (cift basma korumasi)");
            return null;
        }
        if (!MutantMorphPolicy.heldSlotFree(heldBlockCount(sp))) {
            send(sp, "§7Eller dolu — en fazla §f4§7 blok tutabilirsin.");
            LOGGER.info("[MutPick] atlandi: eller dolu");
            return null;
        }
        ServerLevel level = sp.m_284548_();
        BlockPos pos;
        if (knownTarget != null) {
            if (!sp.canReach(knownTarget, 1.5)) {
                LOGGER.info("[MutPick] atlandi: blok erisim mesafesi disinda");
                return null;
            }
            pos = knownTarget;
        } else {
            HitResult hit = sp.m_19907_(5.0, 0f, false);
            if (!(hit instanceof BlockHitResult blockHit)) {
                LOGGER.info("[MutPick] atlandi: isin bloga carpmiyor");
                return null;
            }
            pos = blockHit.m_82425_();
        }
        BlockState state = level.m_8055_(pos);
        if (!MutantMorphPolicy.canPickUpBlock(state.m_60795_(), !state.m_60819_().m_76178_(), true)) {
            LOGGER.info("[MutPick] atlandi: hava/sivi blok");
            return null;
        }
        if (state.m_60800_(level, pos) < 0.0f || state.m_155947_()) {
            send(sp, "§cBu bloğu alamazsın.");
            LOGGER.info("[MutPick] atlandi: kirilmaz/ozel blok");
            return null;
        }
        if (!level.m_7966_(sp, pos)) {
            send(sp, "§cBu bloğu alamazsın.");
            LOGGER.info("[MutPick] atlandi: mayInteract=false");
            return null;
        }
        int[] held = heldStates(data);
        int slot = MutantMorphPolicy.heldPickupSlot(held, sp.m_217043_().m_188500_());
        held[slot] = Block.m_49956_(state);
        putHeldStates(data, held);
        level.m_7471_(pos, false);
        data.m_128405_(K_PICKUP_AT, sp.f_19797_ + 4);
        return state;
    }

    /**
     * Sends the held block state ids to the player and tracking clients when they differ from the
     * copy stored in K_HOLD_SENT, or when the policy's periodic resend is due. An empty holding is
     * sent as a zero-length array.
     */
    private static void syncHeldBlocks(net.minecraft.server.level.ServerPlayer sp, CompoundTag data) {
        int[] slots = heldStates(data);
        int[] states = MutantMorphPolicy.heldCount(slots) == 0 ? new int[0] : slots;
        boolean changed = !data.m_128441_(K_HOLD_SENT)
                || !Arrays.equals(data.m_128465_(K_HOLD_SENT), states);
        if (!changed && !MutantMorphPolicy.heldBlockResendDue(sp.f_19797_)) return;
        data.m_128385_(K_HOLD_SENT, states);
        try {
            NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                    new MutantHeldBlocksPacket(sp.m_20148_(), states));
        } catch (Throwable ignored) {
        }
    }

    public static int heldBlockCount(net.minecraft.server.level.ServerPlayer sp) {
        return MutantMorphPolicy.heldCount(heldStates(sp.getPersistentData()));
    }

    /**
     * Calls a one-argument method declared on the object's own class, not an inherited one.
     * Success means a void or Boolean true result. A false or any other non-null result, a missing
     * method or an exception all count as failure.
     */
    private static boolean invokePrivate(Object target, String name, Class<?> param, Object value) {
        try {
            Method m = target.getClass().getDeclaredMethod(name, param);
            m.setAccessible(true);
            Object result = m.invoke(target, value);
            return result == null || Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static void spawnMinion(ServerPlayer sp, LivingEntity near) {
        ServerLevel level = sp.m_284548_();
        EntityType<?> type = (EntityType<?>) ForgeRegistries.ENTITY_TYPES
                .getValue(new ResourceLocation("mutantmonsters", "creeper_minion"));
        if (type == null) return;
        Entity created = type.m_20615_(level);
        if (created instanceof Mob mob) {
            BlockPos pos = near.m_20183_().m_7918_(sp.m_217043_().m_188503_(3) - 1, 0,
                    sp.m_217043_().m_188503_(3) - 1);
            mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, sp.m_146908_(), 0.0f);
            mob.m_6518_(level, level.m_6436_(sp.m_20183_()),
                    MobSpawnType.MOB_SUMMONED, null, null);
            markAllyAndTarget(sp, mob, near);
            level.m_7967_(mob);
            playModSound(sp, "entity.creeper_minion.ambient", 0.9f, 1.2f);
            send(sp, "§7Minion creeper doğdu ve saldırıya geçti.");
        }
    }

    /**
     * Counts every creeper minion in a box 24 blocks out, whoever owns it. Returns 0 when the type
     * is not registered.
     */
    private static int countMinions(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        EntityType<?> type = (EntityType<?>) ForgeRegistries.ENTITY_TYPES
                .getValue(new ResourceLocation("mutantmonsters", "creeper_minion"));
        if (type == null) return 0;
        return level.m_142425_(type, sp.m_20191_().m_82400_(24.0), e -> true).size();
    }


    /**
     * Acts on a landing detected by tick. The slam flag fires only for the mutant zombie, and the
     * web flag only for the spider pig; when neither applies, both flags and the web target are
     * cleared. A stored web target more than 6 blocks (36 squared) from the landing block is
     * replaced by the landing block.
     */
    public static void onLanded(ServerPlayer sp, String morphPath) {
        if (!isEnabled()) return;
        CompoundTag data = sp.getPersistentData();
        boolean slam = data.m_128471_(K_SLAM_ON_LAND) && "mutant_zombie".equals(morphPath);
        boolean web = data.m_128471_(K_WEB_ON_LAND) && "spider_pig".equals(morphPath);
        if (!slam && !web) {
            data.m_128473_(K_SLAM_ON_LAND);
            data.m_128473_(K_WEB_ON_LAND);
            clearWebTarget(data);
            return;
        }
        if (slam) {
            data.m_128473_(K_SLAM_ON_LAND);
            slamOnLand(sp);
        }
        if (web) {
            data.m_128473_(K_WEB_ON_LAND);
            BlockPos target = storedWebTarget(data);
            clearWebTarget(data);
            if (target == null || target.m_123331_(sp.m_20183_()) > 36.0) target = sp.m_20183_();
            placeWebAt(sp.m_9236_(), target);
        }
    }

    /**
     * The X key alone marks a stored target, because ability writes all three coordinates
     * together.
     */
    private static BlockPos storedWebTarget(CompoundTag data) {
        if (!data.m_128441_(K_WEB_TARGET_X)) return null;
        return new BlockPos(data.m_128451_(K_WEB_TARGET_X), data.m_128451_(K_WEB_TARGET_Y),
                data.m_128451_(K_WEB_TARGET_Z));
    }

    private static void clearWebTarget(CompoundTag data) {
        data.m_128473_(K_WEB_TARGET_X);
        data.m_128473_(K_WEB_TARGET_Y);
        data.m_128473_(K_WEB_TARGET_Z);
    }


    /**
     * A config value that cannot be read counts as enabled.
     */
    private static boolean isEnabled() {
        try {
            return Config.MUTANT_MORPH_ABILITIES.get();
        } catch (Throwable t) {
            return true;
        }
    }


    /**
     * An unreadable config value keeps terrain effects off.
     */
    private static boolean quakeTerrainEnabled() {
        try {
            return Config.MUTANT_QUAKE_TERRAIN.get();
        } catch (Throwable t) {
            return false;
        }
    }


    /**
     * An unreadable config value falls back to 3 revives.
     */
    private static int zombieRevives() {
        try {
            return Config.MUTANT_ZOMBIE_REVIVES.get();
        } catch (Throwable t) {
            return 3;
        }
    }


    /**
     * The player counts as downed only while K_DOWNED_END exists and the policy still counts them
     * incapacitated at the current tick.
     */
    private static boolean isDowned(ServerPlayer sp) {
        CompoundTag data = sp.getPersistentData();
        return data.m_128441_(K_DOWNED_END) && MutantMorphPolicy.isIncapacitated(data.m_128451_(K_DOWNED_END), sp.f_19797_);
    }


    /**
     * True only for a tamed TamableAnimal whose owner UUID matches this player's.
     */
    private static boolean isOwnTamedAlly(ServerPlayer sp, LivingEntity e) {
        if (e instanceof TamableAnimal tw) {
            try {
                return tw.m_21824_() && sp.m_20148_().equals(tw.m_21805_());
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    /**
     * Yaw is the horizontal angle to the target minus 90 degrees, so a target due +z (atan2 = 90)
     * gives yaw 0. Pitch is negative when the target is above. Yaw, pitch and head yaw are all
     * set.
     */
    private static void faceTarget(ServerPlayer sp, LivingEntity target) {
        Vec3 dir = target.m_20182_().m_82546_(sp.m_20182_());
        float yaw = (float) (Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dir.f_82480_,
                Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
        sp.m_146922_(yaw);
        sp.m_146926_(pitch);
        sp.m_5616_(yaw);
    }

    /**
     * Cooldown in whole seconds; zero or less sets nothing.
     */
    private static void applyCooldown(ServerPlayer sp, String morphPath, int seconds) {
        if (seconds <= 0) return;
        MorphManager.setAbilityCooldown(sp.m_20148_(), morphPath, seconds);
    }

    /**
     * Cooldown in milliseconds under the given key; zero or less sets nothing.
     */
    private static void applyCooldownMillis(ServerPlayer sp, String key, int millis) {
        if (millis <= 0) return;
        MorphManager.setAbilityCooldownMillis(sp.m_20148_(), key, millis);
    }

    /**
     * Returns the path part of the morphed entity type's registry key, without its namespace.
     * Returns null when there is no capability, no morph or no key, or on any error.
     */
    private static String currentMorphPath(ServerPlayer sp) {
        try {
            IMorphCapability cap = sp.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve().orElse(null);
            if (cap == null || cap.getCurrentMorph() == null) return null;
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(cap.getCurrentMorph());
            return key == null ? null : key.m_135815_();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * K_ANIM_END holds the tick at which the ability animation window ends.
     */
    private static void setAnimationWindow(ServerPlayer sp, int ticks) {
        sp.getPersistentData().m_128405_(K_ANIM_END, sp.f_19797_ + ticks);
    }

    /**
     * Messages are shown on the action bar rather than in chat.
     */
    private static void send(ServerPlayer sp, String message) {
        sp.m_5661_(Component.m_237113_(message), true);
    }

    /**
     * Plays a mutantmonsters sound at the player's position in the hostile category. A name that
     * does not resolve plays nothing.
     */
    private static void playModSound(ServerPlayer sp, String eventName, float volume, float pitch) {
        SoundEvent sound = modSound(eventName);
        if (sound == null) return;
        sp.m_284548_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Plays at the centre of the given block in the neutral category; an unresolved name plays
     * nothing.
     */
    private static void playSoundAt(Level level, BlockPos pos, String eventName,
                                     float volume, float pitch) {
        SoundEvent sound = modSound(eventName);
        if (sound == null) return;
        level.m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound,
                SoundSource.NEUTRAL, volume, pitch);
    }

    /**
     * Resolves a sound event id in the mutantmonsters namespace; an error gives null.
     */
    private static SoundEvent modSound(String eventName) {
        try {
            return ForgeRegistries.SOUND_EVENTS.getValue(
                    new ResourceLocation("mutantmonsters", eventName));
        } catch (Throwable t) {
            return null;
        }
    }

}
