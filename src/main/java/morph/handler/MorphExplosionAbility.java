package morph.handler;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import morph.Config;
import morph.EntityClassResolver;
import morph.IMorphCapability;
import morph.MorphCapabilityProvider;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Explosion ability for explosive morphs.
 *
 * <p>For most explosive morphs a hidden, invulnerable copy of the morph's entity is spawned at the
 * player and armed: vanilla {@link Creeper}s are (optionally charged and) ignited directly, other
 * classes are armed reflectively through common fuse methods.</p>
 *
 * <p>Morphs with a self-blast profile instead run a short fuse on the player itself, with a warning
 * sound and flash, and then detonate at the player's position.</p>
 *
 * <p>All mutantmonsters calls go through reflection, so the dependency is optional at runtime
 * (each guarded; any throwable degrades to the vanilla path / returns false).</p>
 */
public final class MorphExplosionAbility {
    /**
     * Static utility; never instantiated.
     */
    private MorphExplosionAbility() {
    }

    /**
     * Holds only definite answers. Types whose class could not be resolved are left out, so they
     * are resolved again on later calls.
     */
    private static final Map<EntityType<?>, Boolean> EXPLODER_CACHE = new ConcurrentHashMap<>();
    /**
     * The key is class name plus method name without parameter types, so the first lookup for a
     * name serves all later lookups of it.
     */
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    // Spawned explosives tracked until they are gone or time out.
    private static final List<Entity> PENDING = new CopyOnWriteArrayList<>();

    /** True if this morph detonates on ability (explosive morph). */
    public static boolean isExploder(EntityType<?> type) {
        if (type == null)
            return false;
        Boolean cached = EXPLODER_CACHE.get(type);
        if (cached != null)
            return cached;
        // A null result counts as false here but is not cached.
        Boolean computed = computeExploder(type);
        if (computed != null)
            EXPLODER_CACHE.put(type, computed);
        return computed != null && computed;
    }

    /**
     * Checks in order: configured id list, exact type, Creeper subclass, then public fuse methods.
     * Returns null when the class can't be resolved or anything throws.
     */
    private static Boolean computeExploder(EntityType<?> t) {
        try {
            // Configured extra exploder list — cheap registry check first.
            ResourceLocation key = EntityType.m_20613_(t);
            if (key != null) {
                try {
                    // If the config can't be read, the remaining checks still run.
                    if (Config.EXTRA_EXPLODER_MOBS.get().contains(key.toString()))
                        return true;
                } catch (Throwable ignored) {
                }
            }
            // Vanilla creeper
            if (t == EntityType.f_20558_)
                return true;
            Class<?> cls = EntityClassResolver.classOfAny(t);
            if (cls == null)
                return null; // class unknown: don't cache
            if (Creeper.class.isAssignableFrom(cls))
                return true; // Creeper subclasses
            // Anything else exposing a creeper-style fuse method.
            boolean ubo = findMethod(cls, "setExploding", boolean.class) != null
                    || findMethod(cls, "ignite") != null;
            return ubo;
        } catch (Throwable ignored) {
            return null; // can't resolve -> not cached, treated as non-exploder
        }
    }

    /** Trigger the morph's explosion centered on the player. Returns true if it fired. */
    public static boolean trigger(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return false;
        EntityType<?> type = morphType(player);
        if (type == null || !isExploder(type))
            return false;
        // A nonzero profile takes the self-fuse path and never spawns an entity.
        int profile = selfBlastProfile(type);
        if (profile != 0)
            return armSelfBlast(player, profile);
        Entity blast = type.m_20615_(level);
        if (blast == null)
            return false;
        // The copy starts at the player's coordinates.
        blast.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0);
        blast.m_6842_(true);
        blast.m_20331_(true);
        blast.m_20225_(false);
        if (blast instanceof Mob mob) {
            // Keep the spawned blast from acting on its own or despawning.
            mob.m_21557_(true);
            mob.m_21530_();
        }
        boolean done = false;
        if (blast instanceof Creeper creeper) {
            // The bolt is only passed as an argument and is never added to the level.
            if (isCharged(player) && level instanceof ServerLevel serverLevel) {
                LightningBolt bolt = EntityType.f_20465_.m_20615_(serverLevel);
                if (bolt != null) {
                    try {
                        creeper.m_8038_(serverLevel, bolt);
                    } catch (Throwable ignored) {
                    }
                }
            }
            creeper.m_32312_(); // ignite
            done = true;
        } else {
            // Not a vanilla Creeper: try to arm it reflectively through common fuse methods.
            if (invoke(blast, "setTriggered", boolean.class, true))
                done = true;
            if (invoke(blast, "setExploding", boolean.class, true))
                done = true;
            if (!done && invoke(blast, "ignite"))
                done = true;
        }
        // An unarmed copy is discarded before it is ever added to the level.
        if (!done) {
            blast.m_146870_();
            return false;
        }
        // The copy is armed first and only then added to the level.
        level.m_7967_(blast); // must be live in the level to run its logic
        // Tracked so discardExpired can remove it later.
        PENDING.add(blast);
        player.m_5661_(Component.m_237115_("morph.message.ability_creeper_explode"), true);
        return true;
    }

    // Player-detonated

    private static int selfBlastProfile(EntityType<?> type) {
        if (type == null)
            return 0;
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            if (key == null)
                return 0;
            // Same creeper-family test as computeExploder. The config list and exact type are
            // checked before the class lookup.
            boolean creeperFamily = type == EntityType.f_20558_ || Config.EXTRA_EXPLODER_MOBS.get().contains(key.toString());
            if (!creeperFamily) {
                Class<?> cls = EntityClassResolver.classOfAny(type);
                creeperFamily = cls != null && Creeper.class.isAssignableFrom(cls);
            }
            // A return of 0 means the spawned-entity path is used.
            return MutantMorphPolicy.selfBlastProfile(key.m_135827_(), key.m_135815_(), creeperFamily);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static boolean armSelfBlast(Player player, int profile) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return false;
        UUID uuid = player.m_20148_();
        // Triggering again during a fuse reports success but does not restart the countdown.
        if (SELF_FUSES.containsKey(uuid))
            return true; // don't re-arm / re-prime mid-fuse

        SELF_FUSES.put(uuid, new SelfFuse(profile, MutantMorphPolicy.selfBlastFuseTicks(profile)));
        playPrimedSound(player, profile);
        flash(player, true);
        player.m_5661_(Component.m_237115_("morph.message.ability_creeper_explode"), true);
        return true;
    }

    private static void playPrimedSound(Player player, int profile) {
        try {
            // If the mutantmonsters sound isn't registered, no sound plays.
            if (profile == 2) {
                SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("mutantmonsters", "entity.creeper_minion.primed"));
                if (sound == null)
                    return;
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        sound, SoundSource.HOSTILE, 1.0F, 1.0F);
            } else {
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11837_, SoundSource.HOSTILE, 1.0F, 0.5F); // vanilla warning sound
            }
        } catch (Throwable ignored) {
        }
    }

    /** Toggles the creeper fuse flash; only sent for server players. */
    private static void flash(Player player, boolean on) {
        if (player instanceof ServerPlayer sp)
            morph.handler.MutantMorphHandler.creeperFlash(sp, on);
    }

    /**
     * Fire the blast at the player. Profile 2 uses mutantmonsters'
     * {@code MutatedExplosion.create(level, null, x, y, z, 2, false, MOB)} with a radius-2 vanilla
     * fallback, plus a lingering cloud. Other profiles use a vanilla blast of radius 3 (x2 if
     * charged) that only breaks blocks when mob griefing is on.
     */
    private static void detonateSelf(Player player, int profile) {
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        Level level = player.m_9236_();
        // The flash is turned off before the blast, including on the profile 2 path.
        flash(player, false);
        if (profile == 2) {
            // Fall back to a plain radius-2 blast if the mutantmonsters classes don't resolve.
            if (!mutatedExplosion(level, x, y, z))
                level.m_254849_(null, x, y, z, 2.0F, Level.ExplosionInteraction.MOB);
            spawnLingeringCloud(player);
            return;
        }
        // With a base of 3, a charged player gets 6. The charged flag is not cleared here.
        float radius = 3.0F * (isCharged(player) ? 2.0F : 1.0F);
        // Without mob griefing the blast uses NONE interaction.
        boolean grief = level.m_46469_().m_46207_(GameRules.f_46132_);
        level.m_255391_(null, x, y, z, radius, false,
                grief ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);
    }

    private static boolean mutatedExplosion(Level level, double x, double y, double z) {
        try {
            // Throws if mutantmonsters is absent. That is caught below and returns false, so the
            // vanilla fallback runs.
            Class<?> cls = Class.forName("fuzs.mutantmonsters.world.level.MutatedExplosion");
            Method create = findMethod(cls, "create", Level.class, Entity.class, double.class, double.class,
                    double.class, float.class, boolean.class, Level.ExplosionInteraction.class);
            if (create == null)
                return false;
            // Static method, so the target is null.
            create.invoke(null, level, null, x, y, z, 2.0F, false, Level.ExplosionInteraction.MOB);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void spawnLingeringCloud(Player player) {
        try {
            Class<?> cls = Class.forName("fuzs.mutantmonsters.util.EntityUtil");
            Method method = findMethod(cls, "spawnLingeringCloud", LivingEntity.class);
            if (method == null)
                return;
            method.invoke(null, player);
        } catch (Throwable ignored) {
        }
    }

    //
    // Server tick — spawned-explosive cleanup + self-detonation fuse.
    //

    /** One player's pending self-detonation: which blast profile, and ticks left before it goes off. */
    private static final class SelfFuse {
        final int profile;
        int left;
        SelfFuse(int profile, int left) { this.profile = profile; this.left = left; }
    }
    /**
     * At most one pending self-fuse per player.
     */
    private static final Map<UUID, SelfFuse> SELF_FUSES = new ConcurrentHashMap<>();
    // How often, in fuse ticks, the flash is re-sent while a fuse runs.
    private static final int FLASH_REASSERT_TICKS = 10;

    /**
     * Per-player server tick: clear spawned explosives that are gone or timed out, and advance the
     * player's self-detonation fuse.
     */
    public static void tick(Player player) {
        // The PENDING list is shared by all players and is swept on every player's tick.
        discardExpired();
        tickSelfFuse(player);
    }

    private static void tickSelfFuse(Player player) {
        if (player.m_9236_().f_46443_)
            return;
        UUID uuid = player.m_20148_();
        SelfFuse fuse = SELF_FUSES.get(uuid);
        if (fuse == null)
            return;
        // Cancels only when the profile changes. Switching to another morph with the same profile
        // keeps the fuse running.
        if (!player.m_6084_() || selfBlastProfile(morphType(player)) != fuse.profile) {
            // Player died or changed morph before firing -> cancel, blast unfired.
            SELF_FUSES.remove(uuid);
            flash(player, false);
            return;
        }
        // Example: a fuse of 30 counts down to 1 over 29 ticks and detonates on the 30th. The
        // flash is re-sent at 20 and 10.
        if (fuse.left > 1) {
            fuse.left--;
            // Re-send the flash periodically while the fuse burns.
            if (fuse.left % FLASH_REASSERT_TICKS == 0)
                flash(player, true);
            return;
        }
        // The fuse is removed before detonating, so it can't fire twice.
        SELF_FUSES.remove(uuid);
        detonateSelf(player, fuse.profile);
    }

    private static void discardExpired() {
        if (PENDING.isEmpty())
            return;
        PENDING.removeIf(blast -> {
            if (blast == null || blast.m_9236_() == null)
                return true; // left the world — gone already
            if (!blast.m_6084_())
                return true; // already gone
            // 400 ticks is about 20 seconds at 20 ticks per second.
            if (blast.f_19797_ > 400) { // ~20s max lifetime
                blast.m_146870_();
                return true;
            }
            return false;
        });
    }

    //
    // Helpers.
    //

    private static boolean isCharged(Player player) {
        UUID uuid = player.m_20148_();
        try {
            // Either the handler flag or the persistent tag counts as charged. Any exception reads
            // as not charged.
            return MorphCreeperHandler.isCharged(uuid) || player.getPersistentData().m_128471_("creeper_charged");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static EntityType<?> morphType(Player player) {
        try {
            // Without the capability the result is null, which isExploder treats as not explosive.
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            return cap != null ? cap.getCurrentMorph() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method findMethod(Class<?> cls, String name, Class<?>... params) {
        String key = cls.getName() + "#" + name;
        Method cached = METHOD_CACHE.get(key);
        if (cached != null)
            return cached;
        try {
            // getMethod finds only public methods, including inherited ones.
            Method m = cls.getMethod(name, params); // public
            METHOD_CACHE.put(key, m);
            return m;
        } catch (Throwable ignored) {
            // Failed lookups are not cached, so they are retried on every call.
            return null; // method absent in this version -> caller skips it
        }
    }

    private static boolean invoke(Object target, String name, Class<?> paramType, Object value) {
        // The parameter type must match exactly; boolean.class does not match Boolean.class.
        Method m = findMethod(target.getClass(), name, paramType);
        if (m == null)
            return false;
        try {
            m.invoke(target, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean invoke(Object target, String name) {
        Method m = findMethod(target.getClass(), name);
        if (m == null)
            return false;
        try {
            m.invoke(target);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
