package morph;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Active abilities of modded creatures (Ice and Fire, Alex's Mobs, Alex's Caves, Mowzie's Mobs,
 * Dragons of Berk, Book of Dragons). Each one is reached only when that mod's creature is the
 * morph. The mods are reached by registry ids and reflection (no compile-time dependency):
 * where a mod's own ability, projectile, effect or sound is found it is used, otherwise the
 * ability is carried out with vanilla means (damage, effects, knockback, particles).
 * All abilities run on the server.
 */
public final class ModdedMobAbilityHelper {

    private ModdedMobAbilityHelper() {}

    private static final String MOWZIE_EFFECTS = "com.bobmowzie.mowziesmobs.server.entity.effects.";

    /** Alex's Caves Tremorzilla beam per player: charge 0..1000 while charging, then firing. */
    private static final Map<UUID, Integer> TZ_CHARGE = new ConcurrentHashMap<>();
    /** Players whose Tremorzilla beam is firing: they drive it and its blasts must spare them. */
    private static final Set<UUID> BEAM_DRIVERS = ConcurrentHashMap.newKeySet();

    // =====================================================================
    // Ice and Fire
    // =====================================================================

    /** Gorgon / cockatrice stare: the creature in front is petrified. True when one was hit. */
    public static boolean gorgonPetrify(Player player) {
        if (!server(player)) return false;
        LivingEntity target = nearestInFront(player, 12.0);
        if (target == null) return false;
        effect(target, MobEffects.f_19597_, 200, 9);
        effect(target, MobEffects.f_19599_, 200, 4);
        effect(target, MobEffects.f_19613_, 200, 2);
        if (target instanceof Mob mob) mob.m_6710_(null);
        target.m_20334_(0.0, Math.min(0.0, target.m_20184_().f_82480_), 0.0);
        target.f_19864_ = true;
        particles(player, ParticleTypes.f_123790_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                target.m_20189_(), 30, 0.4, 0.02);
        player.m_5496_(SoundEvents.f_11668_, 0.6F, 0.6F);
        return true;
    }

    /** Stymphalian bird: a fan of bronze feathers (the mod's feather entity, else arrows). */
    public static boolean stymphFeathers(Player player) {
        if (!server(player)) return false;
        int spawned = 0;
        for (int i = -3; i <= 3; i++) {
            Vec3 dir = rotateYaw(player.m_20154_(), i * 8.0);
            Entity feather = spawnModded(player, "iceandfire", "stymphalian_feather", dir, 1.6);
            if (feather == null) feather = shootArrow(player, dir, 1.6F, 3.0);
            if (feather != null) spawned++;
        }
        if (spawned > 0) player.m_5496_(SoundEvents.f_11687_, 1.0F, 0.8F);
        return spawned > 0;
    }

    /** Siren song: nearby creatures are charmed - dazed, slowed and drawn in. */
    public static void sirenSong(Player player) {
        if (!server(player)) return;
        for (LivingEntity e : around(player, 12.0)) {
            effect(e, MobEffects.f_19604_, 160, 0);
            effect(e, MobEffects.f_19597_, 160, 1);
            if (e instanceof Mob mob && mob.m_5448_() == player) mob.m_6710_(null);
            Vec3 pull = player.m_20182_().m_82546_(e.m_20182_());
            double len = Math.max(1.0E-3, pull.m_82553_());
            e.m_20334_(pull.f_82479_ / len * 0.4, 0.1, pull.f_82481_ / len * 0.4);
            e.f_19864_ = true;
        }
        particles(player, ParticleTypes.f_123750_, player.m_20185_(), player.m_20188_(), player.m_20189_(), 12, 1.5, 0.02);
    }

    /** Myrmex queen pheromone: hostile creatures around lose interest; the colony is heartened. */
    public static void myrmexQueenPheromone(Player player) {
        if (!server(player)) return;
        for (LivingEntity e : around(player, 16.0)) {
            if (e instanceof Mob mob && mob.m_5448_() == player) mob.m_6710_(null);
        }
        effect(player, MobEffects.f_19606_, 200, 0);
        particles(player, ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 3.0, 0.02);
    }

    /** Myrmex soldier sting: the creature in front is stung and poisoned. True when one was hit. */
    public static boolean myrmexSoldierSting(Player player) {
        if (!server(player)) return false;
        LivingEntity target = nearestInFront(player, 4.0);
        if (target == null) return false;
        hit(player, target, 6.0F);
        effect(target, MobEffects.f_19614_, 100, 1);
        player.m_5496_(SoundEvents.f_11692_, 1.0F, 0.8F);
        return true;
    }

    /** Myrmex worker: regeneration. */
    public static void myrmexWorkerRegen(Player player) {
        if (!server(player)) return;
        effect(player, MobEffects.f_19605_, 200, 1);
        particles(player, ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 10, 0.5, 0.02);
    }

    /** Dread lich: drains the soul of the creature in front and heals. True when one was hit. */
    public static boolean dreadLichSoulDrain(Player player) {
        if (!server(player)) return false;
        LivingEntity target = nearestInFront(player, 10.0);
        if (target == null) return false;
        target.m_6469_(player.m_269291_().m_269104_(player, player), 6.0F);
        effect(target, MobEffects.f_19613_, 100, 1);
        player.m_5634_(3.0F);
        lineParticles(player, ParticleTypes.f_123746_, player.m_20270_(target), 12);
        player.m_5496_(SoundEvents.f_12404_, 1.0F, 0.7F);
        return true;
    }

    /** Dread beast roar: nearby creatures are slowed, weakened and pushed back. */
    public static void dreadBeastRoar(Player player) {
        if (!server(player)) return;
        roar(player, 10.0, 0.6);
        player.m_5496_(SoundEvents.f_12363_, 1.0F, 0.7F);
    }

    /** Hydra: a poisonous breath. True when it was breathed. */
    public static boolean hydraBreath(Player player) {
        if (!server(player)) return false;
        for (LivingEntity e : inCone(player, 8.0, 0.7)) {
            hit(player, e, 3.0F);
            effect(e, MobEffects.f_19614_, 120, 1);
        }
        lineParticles(player, ParticleTypes.f_123784_, 8.0, 16);
        player.m_5496_(SoundEvents.f_11705_, 1.0F, 0.6F);
        return true;
    }

    /**
     * One pulse of an Ice and Fire dragon's breath stream: fire, ice or lightning depending on
     * the dragon, hitting everything in a cone in front.
     */
    public static void dragonBreathStream(Player player, EntityType<?> dragonType) {
        if (!server(player) || dragonType == null) return;
        ResourceLocation id = EntityType.m_20613_(dragonType);
        String path = id == null ? "" : id.m_135815_();
        double range = 12.0;
        for (LivingEntity e : inCone(player, range, 0.85)) {
            switch (path) {
                case "ice_dragon" -> {
                    hit(player, e, 4.0F);
                    effect(e, MobEffects.f_19597_, 100, 3);
                }
                case "lightning_dragon" -> {
                    hit(player, e, 5.0F);
                    effect(e, MobEffects.f_19604_, 60, 0);
                }
                default -> {
                    hit(player, e, 4.0F);
                    e.m_20254_(5);
                }
            }
        }
        ParticleOptions p = switch (path) {
            case "ice_dragon" -> ParticleTypes.f_175821_;
            case "lightning_dragon" -> ParticleTypes.f_175830_;
            default -> ParticleTypes.f_123744_;
        };
        lineParticles(player, p, range, 20);
    }

    // =====================================================================
    // Alex's Mobs
    // =====================================================================

    /** Guster: a sand tornado lifts and scatters the creatures around. True when it was raised. */
    public static boolean gusterTornado(Player player) {
        if (!server(player)) return false;
        for (LivingEntity e : around(player, 6.0)) {
            Vec3 out = e.m_20182_().m_82546_(player.m_20182_());
            double len = Math.max(1.0E-3, out.m_82553_());
            // Swirl: push sideways around the player and up.
            e.m_20334_(-out.f_82481_ / len * 0.6, 0.8, out.f_82479_ / len * 0.6);
            e.f_19864_ = true;
            effect(e, MobEffects.f_19610_, 60, 0);
        }
        particles(player, ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 60, 2.0, 0.1);
        return true;
    }

    // =====================================================================
    // Alex's Caves
    // =====================================================================

    /** Gammaroach: a radioactive spray around (the mod's Irradiated effect, else poison). */
    public static void gammaroachSpray(Player player) {
        if (!server(player)) return;
        MobEffect irradiated = moddedEffect("alexscaves", "irradiated");
        for (LivingEntity e : around(player, 5.0)) {
            effect(e, irradiated != null ? irradiated : MobEffects.f_19614_, 200, 0);
        }
        particles(player, ParticleTypes.f_175827_, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 40, 2.0, 0.02);
    }

    /** Vesper screech: nearby creatures are blinded and dazed. */
    public static void vesperScreech(Player player) {
        if (!server(player)) return;
        for (LivingEntity e : around(player, 10.0)) {
            effect(e, MobEffects.f_19610_, 100, 0);
            effect(e, MobEffects.f_19604_, 100, 0);
        }
        player.m_5496_(SoundEvents.f_12232_, 1.0F, 1.4F);
    }

    /** Hullbreaker bash: the creature in front takes a heavy blow and is flung away. */
    public static void hullbreakerBash(Player player) {
        if (!server(player)) return;
        LivingEntity target = nearestInFront(player, 6.0);
        if (target == null) return;
        hit(player, target, 10.0F);
        push(player, target, 2.0, 0.6);
        player.m_5496_(SoundEvents.f_12316_, 1.0F, 0.6F);
    }

    /** Tremorsaurus roar: nearby creatures are slowed, weakened and pushed back. */
    public static void tremorsaurusRoar(Player player) {
        if (!server(player)) return;
        roar(player, 12.0, 0.8);
        player.m_5496_(SoundEvents.f_12363_, 1.2F, 0.8F);
    }

    /** Vallumraptor: a forward leap. */
    public static void vallumraptorLeap(Player player) {
        if (!server(player)) return;
        Vec3 look = player.m_20154_();
        player.m_20334_(look.f_82479_ * 1.2, 0.6, look.f_82481_ * 1.2);
        player.f_19864_ = true;
        player.m_183634_();
    }

    /** Magnetron slam: creatures around are struck and thrown up. */
    public static void magnetronSlam(Player player) {
        if (!server(player)) return;
        for (LivingEntity e : around(player, 6.0)) {
            hit(player, e, 6.0F);
            push(player, e, 0.6, 0.8);
        }
        particles(player, ParticleTypes.f_175830_, player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(), 40, 3.0, 0.1);
        player.m_5496_(SoundEvents.f_11668_, 1.0F, 0.8F);
    }

    /** Corrodent: acid on the creature in front. */
    public static void corrodentAcid(Player player) {
        if (!server(player)) return;
        LivingEntity target = nearestInFront(player, 5.0);
        if (target == null) return;
        hit(player, target, 4.0F);
        effect(target, MobEffects.f_19614_, 100, 1);
        effect(target, MobEffects.f_19613_, 100, 0);
        particles(player, ParticleTypes.f_123753_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                target.m_20189_(), 15, 0.4, 0.02);
    }

    /** Subterranodon: launches itself into the air and glides down. */
    public static void subterranodonLaunch(Player player) {
        if (!server(player)) return;
        Vec3 look = player.m_20154_();
        player.m_20334_(look.f_82479_ * 0.5, 1.2, look.f_82481_ * 0.5);
        player.f_19864_ = true;
        effect(player, MobEffects.f_19591_, 100, 0);
        player.m_183634_();
    }

    /** Luxtructosaurus: one tick of its fire breath (damage every fifth tick). */
    public static void luxtructosaurusBreath(Player player) {
        if (!server(player)) return;
        if (player.f_19797_ % 5 == 0) {
            for (LivingEntity e : inCone(player, 14.0, 0.85)) {
                hit(player, e, 4.0F);
                e.m_20254_(6);
            }
        }
        lineParticles(player, ParticleTypes.f_123744_, 14.0, 10);
    }

    /** Tremorzilla charge-up, 0..1000; the beam's strength follows it. */
    public static void tremorzillaSetCharge(Player player, int charge) {
        if (player == null) return;
        TZ_CHARGE.put(player.m_20148_(), Math.max(0, Math.min(1000, charge)));
    }

    /**
     * One tick of the Tremorzilla beam: creatures along the look line, up to the first block,
     * are burned every fourth tick, and the impact point blasts every tenth tick (the player drives the beam, so its
     * blasts spare the player, see {@link #isBeamDriver}).
     */
    public static void tremorzillaBeamTick(Player player) {
        if (!server(player)) return;
        UUID id = player.m_20148_();
        BEAM_DRIVERS.add(id);
        float strength = TZ_CHARGE.getOrDefault(id, 1000) / 1000.0F;
        double range = 48.0;
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        Vec3 end = beamEnd(player, range);
        double reach = eye.m_82554_(end);
        if (player.f_19797_ % 4 == 0) {
            for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
                    e -> e != player && e.m_6084_() && !e.m_5833_())) {
                Vec3 to = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0).m_82546_(eye);
                double along = to.m_82526_(look);
                if (along < 0.0 || along > reach) continue;
                Vec3 off = to.m_82546_(look.m_82490_(along));
                if (off.m_82553_() > 1.5 + e.m_20205_() * 0.5) continue;
                hit(player, e, 8.0F * Math.max(0.25F, strength));
                e.m_20254_(4);
            }
        }
        if (player.f_19797_ % 10 == 0) {
            player.m_9236_().m_254849_(player, end.f_82479_, end.f_82480_, end.f_82481_,
                    2.0F * Math.max(0.25F, strength), Level.ExplosionInteraction.NONE);
        }
        lineParticles(player, ParticleTypes.f_175827_, reach, 16);
    }

    /** Stops the player's Tremorzilla beam and forgets its charge. */
    public static void tremorzillaBeamStop(Player player) {
        if (player == null) return;
        clearBeamDriver(player.m_20148_());
    }

    /** True when {@code source} is the player's own running beam (the player drives it). */
    public static boolean isBeamDriver(Player player, Entity source) {
        return player != null && source == player && BEAM_DRIVERS.contains(player.m_20148_());
    }

    public static void clearBeamDriver(UUID playerId) {
        if (playerId == null) return;
        BEAM_DRIVERS.remove(playerId);
        TZ_CHARGE.remove(playerId);
    }

    /** A sound registered by a mod, or null when that mod (or sound) is absent. */
    public static SoundEvent moddedSound(String namespace, String path) {
        try {
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(namespace, path);
            if (!ForgeRegistries.SOUND_EVENTS.containsKey(rl)) return null;
            return ForgeRegistries.SOUND_EVENTS.getValue(rl);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // =====================================================================
    // Mowzie's Mobs
    // =====================================================================

    /** Umvuthi sunstrike: Mowzie's sunstrike ability, else a sunstrike where the player looks. */
    public static void umvuthiSunstrike(Player player) {
        if (!server(player)) return;
        if (MowzieAbilityBridge.activate(player, "SUNSTRIKE_ABILITY")) return;
        Vec3 at = beamEnd(player, 24.0);
        if (MowzieAbilityBridge.spawnTargetedEffect(player, MOWZIE_EFFECTS + "EntitySunstrike", at) != null) return;
        for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                new net.minecraft.world.phys.AABB(at.f_82479_ - 1.5, at.f_82480_ - 1.0, at.f_82481_ - 1.5,
                        at.f_82479_ + 1.5, at.f_82480_ + 3.0, at.f_82481_ + 1.5),
                e -> e != player && e.m_6084_())) {
            hit(player, e, 8.0F);
            e.m_20254_(5);
        }
        particles(player, ParticleTypes.f_123744_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 40, 0.5, 0.05);
    }

    /** Frostmaw ice crystal: the Frostmaw's ice ball, else a frost blast on the creature in front. */
    public static void frostmawIceCrystal(Player player) {
        if (!server(player)) return;
        Vec3 at = player.m_20299_(1.0F).m_82549_(player.m_20154_().m_82490_(1.5));
        if (MowzieAbilityBridge.spawnEffectEntity(player, MOWZIE_EFFECTS + "EntityIceBall", at, true, 1.2) != null) return;
        LivingEntity target = nearestInFront(player, 16.0);
        if (target != null) {
            hit(player, target, 6.0F);
            effect(target, MobEffects.f_19597_, 120, 3);
            lineParticles(player, ParticleTypes.f_175821_, player.m_20270_(target), 16);
        }
    }

    /** Starts the Frostmaw ice breath through Mowzie's ice breath ability. */
    public static void frostmawIceBreath(Player player) {
        if (!server(player)) return;
        MowzieAbilityBridge.activate(player, "ICE_BREATH_ABILITY");
        player.m_5496_(SoundEvents.f_11983_, 0.8F, 0.6F);
    }

    /** One damage pulse of the ice breath: frost damage and slowness in a cone. */
    public static void frostmawIceBreathPulse(Player player, boolean strong) {
        if (!server(player)) return;
        for (LivingEntity e : inCone(player, 9.0, 0.8)) {
            hit(player, e, strong ? 4.0F : 2.0F);
            effect(e, MobEffects.f_19597_, 60, strong ? 3 : 2);
        }
    }

    /** Frost particles along the breath. */
    public static void frostmawBreathTrail(Player player) {
        if (!server(player)) return;
        lineParticles(player, ParticleTypes.f_175821_, 9.0, 6);
    }

    /** Frostmaw ground quake: creatures on the ground around are struck and thrown up. */
    public static boolean frostmawGroundQuake(Player player) {
        if (!server(player)) return false;
        for (LivingEntity e : around(player, 5.0)) {
            if (!e.m_20096_()) continue;
            hit(player, e, 6.0F);
            push(player, e, 0.5, 0.7);
            effect(e, MobEffects.f_19597_, 60, 1);
        }
        MowzieAbilityBridge.cameraShake(player.m_9236_(), player.m_20182_(), 10.0F, 0.05F, 10, 10);
        particles(player, ParticleTypes.f_175821_, player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(), 50, 2.5, 0.1);
        player.m_5496_(SoundEvents.f_11668_, 1.0F, 0.5F);
        return true;
    }

    /** Ferrous Wroughtnaut: a vertical axe slam on the creatures in front. */
    public static void wroughtnautSlam(Player player) {
        if (!server(player)) return;
        for (LivingEntity e : inCone(player, 4.5, 0.5)) {
            hit(player, e, 10.0F);
            push(player, e, 0.8, 0.4);
        }
        MowzieAbilityBridge.cameraShake(player.m_9236_(), player.m_20182_(), 8.0F, 0.04F, 6, 6);
        player.m_5496_(SoundEvents.f_11668_, 1.0F, 0.7F);
    }

    /** Naga: spits a poison ball (the Naga's own, else poison on the creature in front). */
    public static void nagaAcidSpit(Player player) {
        if (!server(player)) return;
        Vec3 at = player.m_20299_(1.0F).m_82549_(player.m_20154_().m_82490_(1.0));
        if (MowzieAbilityBridge.spawnEffectEntity(player,
                "com.bobmowzie.mowziesmobs.server.entity.naga.EntityPoisonBall", at, true, 1.2) != null) return;
        LivingEntity target = nearestInFront(player, 12.0);
        if (target == null) return;
        hit(player, target, 2.0F);
        effect(target, MobEffects.f_19614_, 120, 1);
        lineParticles(player, ParticleTypes.f_123784_, player.m_20270_(target), 12);
    }

    // =====================================================================
    // Dragons of Berk / Book of Dragons
    // =====================================================================

    public static boolean berkDragonBreath(Player player, String species, boolean secondary) {
        return berkDragonBreath(player, species, secondary, 1.0F);
    }

    /**
     * A Berk dragon's primary fire ({@code DragonMorphPolicy.berkFire}) scaled by the charge
     * (0..1), or its secondary ability ({@code DragonMorphPolicy.berkSecondary}). True when
     * something was fired or toggled.
     */
    public static boolean berkDragonBreath(Player player, String species, boolean secondary, float chargeProgress) {
        if (!server(player) || !DragonMorphPolicy.isBerkDragon(species)) return false;
        float power = Math.max(DragonMorphPolicy.BERK_CHARGE_MIN_RATIO, Math.min(1.0F, chargeProgress));
        String sp = DragonMorphPolicy.speciesOf(species);
        if (!secondary) {
            return switch (DragonMorphPolicy.berkFire(sp)) {
                case BREATH -> fireBreath(player, breathElement(sp), 10.0 * (0.5 + 0.5 * power), 5.0F * power);
                case PROJECTILE -> fireball(player, power >= 0.75F, 1.2 + power);
                case STING -> sting(player, sp);
                case RAM -> leapAndHit(player, sp);
                case NONE -> false;
            };
        }
        UUID id = player.m_20148_();
        int now = player.f_19797_;
        return switch (DragonMorphPolicy.berkSecondary(sp)) {
            case FIRE_SECONDARY -> fireBreath(player, breathElement(sp), 8.0, 3.0F);
            case PRIMARY_IGNITE -> gasIgnite(player, 8.0);
            case TAIL_SPIKES -> {
                BerkAbilityState.startVolley(id, DragonMorphPolicy.BERK_NADDER_SPIKE_VOLLEY,
                        DragonMorphPolicy.BERK_NADDER_SPIKE_WINDUP_TICKS, now);
                yield true;
            }
            case AURA_IMMOLATE, THUNDERSTORM -> toggleSustained(player, sp, now);
            case CLOAK -> BerkMorphState.cloakSelf(player, sp);
            case BODY_RAM -> leapAndHit(player, sp);
            case NONE -> false;
        };
    }

    /** Per tick: the running sustained ability (fire/electric aura, thunderstorm) of a Berk dragon. */
    public static void berkSustainedAbility(Player player, String species) {
        if (!server(player)) return;
        UUID id = player.m_20148_();
        int now = player.f_19797_;
        String active = BerkAbilityState.activeSpecies(id, now);
        if (active == null) {
            String ended = BerkAbilityState.pendingSpecies(id);
            if (ended != null && BerkAbilityState.justExpired(id, now)) {
                BerkAbilityState.closeWithCooldown(id, ended, DragonMorphPolicy.berkSustainedCooldownSeconds(ended), now);
            }
            return;
        }
        if (!active.equals(DragonMorphPolicy.speciesOf(species))) {
            BerkAbilityState.stop(id);
            return;
        }
        if (!BerkAbilityState.stepDue(id, DragonMorphPolicy.BERK_AURA_INTERVAL_TICKS)) return;
        if (DragonMorphPolicy.berkSecondary(active) == DragonMorphPolicy.BerkSecondary.THUNDERSTORM) {
            // Strikes land on creatures at least four blocks away, clear of the dragon itself.
            List<LivingEntity> near = new ArrayList<>();
            for (LivingEntity e : around(player, 12.0)) if (e.m_20270_(player) >= 4.0F) near.add(e);
            if (!near.isEmpty()) {
                LivingEntity target = near.get(player.m_217043_().m_188503_(near.size()));
                lightning(player, target.m_20185_(), target.m_20186_(), target.m_20189_());
            }
            return;
        }
        boolean electric = "skrill".equals(active);
        for (LivingEntity e : around(player, DragonMorphPolicy.BERK_AURA_RADIUS)) {
            if (electric) {
                hit(player, e, 2.0F);
                effect(e, MobEffects.f_19597_, DragonMorphPolicy.BERK_AURA_SHOCK_TICKS, 1);
            } else {
                BerkMorphState.auraBurnFallback(e);
            }
        }
        particles(player, electric ? ParticleTypes.f_175830_ : ParticleTypes.f_123744_, player.m_20185_(),
                player.m_20186_() + 1.0, player.m_20189_(), 20, DragonMorphPolicy.BERK_AURA_RADIUS * 0.5, 0.02);
    }

    /**
     * Per tick: fires the next tail spike of a pending volley when it is due. {@code species} is
     * the Berk species, or null for other morphs (Book of Dragons' spike barrage uses the same
     * volley); a Berk dragon without tail spikes drops a leftover volley.
     */
    public static void berkSpikeVolleyStep(Player player, String speciesOrNull) {
        if (!server(player)) return;
        UUID id = player.m_20148_();
        if (!BerkAbilityState.volleyPending(id)) return;
        if (speciesOrNull != null
                && DragonMorphPolicy.berkSecondary(speciesOrNull) != DragonMorphPolicy.BerkSecondary.TAIL_SPIKES) {
            BerkAbilityState.forgetVolley(id);
            return;
        }
        if (!BerkAbilityState.volleyDue(id, player.f_19797_)) return;
        Vec3 look = player.m_20154_();
        double aimY = DragonMorphPolicy.berkSpikeAimY(look.f_82479_, look.f_82480_, look.f_82481_);
        Arrow spike = shootArrow(player, new Vec3(look.f_82479_, aimY, look.f_82481_),
                DragonMorphPolicy.BERK_NADDER_SPIKE_USER_SPEED, 4.0);
        if (spike != null) {
            // Start the spike clear of the player's own box.
            double off = DragonMorphPolicy.berkSpikeOriginOffset(player.m_20205_() * 0.5);
            spike.m_6034_(player.m_20185_() + look.f_82479_ * off, spike.m_20186_(), player.m_20189_() + look.f_82481_ * off);
        }
        player.m_5496_(SoundEvents.f_11687_, 1.0F, 1.3F);
    }

    /**
     * Toggles a sustained Berk ability: a running one is closed (its cooldown starts), otherwise
     * it starts unless it is cooling down. False when nothing changed.
     */
    private static boolean toggleSustained(Player player, String species, int now) {
        UUID id = player.m_20148_();
        if (BerkAbilityState.active(id, species, now)) {
            BerkAbilityState.closeWithCooldown(id, species, DragonMorphPolicy.berkSustainedCooldownSeconds(species), now);
            return true;
        }
        if (BerkAbilityState.onCooldown(id, species, now)) return false;
        BerkAbilityState.start(id, species, DragonMorphPolicy.berkSustainedTicks(species), now);
        BerkMorphState.selfAbilityBuff(player, species);
        return true;
    }

    /** Gronckle: spits out the gronckle iron digested from andesite. True when an item came out. */
    public static boolean gronckleSpitIron(ServerPlayer player) {
        if (player == null) return false;
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(DragonMorphPolicy.GRONCKLE_RAW_IRON_ITEM);
            if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) return false;
            Item item = ForgeRegistries.ITEMS.getValue(rl);
            if (item == null) return false;
            player.m_36176_(new ItemStack(item), false);
            player.m_5496_(SoundEvents.f_11912_, 1.0F, 0.6F);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** A Book of Dragons dragon's breath ({@code DragonMorphPolicy.bookBreathStyle}). */
    public static boolean bookDragonBreath(Player player, String species) {
        if (!server(player) || !DragonMorphPolicy.isBookDragon(species)) return false;
        String attack = DragonMorphPolicy.bookAttackId(species);
        String kind = attack.substring(attack.indexOf(':') + 1);
        return switch (DragonMorphPolicy.bookBreathStyle(species)) {
            case DragonMorphPolicy.BOOK_CHARGE -> {
                // Precise beam: a fast, straight spike.
                yield shootArrow(player, player.m_20154_(), 3.0F, 8.0) != null;
            }
            case DragonMorphPolicy.BOOK_PROJECTILE -> fireball(player, "fury_bolt".equals(kind), 1.6);
            default -> fireBreath(player, bookElement(kind), 10.0, 4.0F);
        };
    }

    /** A Book of Dragons dragon's secondary ability ({@code DragonMorphPolicy.bookSecondaryAbilityClass}). */
    public static boolean bookDragonSecondary(Player player, String species) {
        if (!server(player)) return false;
        String cls = DragonMorphPolicy.bookSecondaryAbilityClass(species);
        if (cls == null) return false;
        String ability = cls.substring(cls.lastIndexOf('.') + 1);
        int now = player.f_19797_;
        switch (ability) {
            case "SpikeBarrageAbility" -> {
                BerkAbilityState.startVolley(player.m_20148_(), DragonMorphPolicy.BERK_NADDER_SPIKE_VOLLEY,
                        DragonMorphPolicy.BERK_NADDER_SPIKE_WINDUP_TICKS, now);
                return true;
            }
            case "GasIgniteAbility" -> {
                return gasIgnite(player, 8.0);
            }
            case "SelfImmolationAbility" -> {
                effect(player, MobEffects.f_19606_, 200, 0);
                for (LivingEntity e : around(player, 4.0)) BerkMorphState.auraBurnFallback(e);
                particles(player, ParticleTypes.f_123744_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 1.0, 0.05);
                return true;
            }
            case "LightningStrikeAbility" -> {
                Vec3 at = beamEnd(player, 32.0);
                return lightning(player, at.f_82479_, at.f_82480_, at.f_82481_);
            }
            case "LightningShieldAbility" -> {
                effect(player, MobEffects.f_19606_, 200, 1);
                for (LivingEntity e : around(player, 4.0)) {
                    hit(player, e, 3.0F);
                    effect(e, MobEffects.f_19597_, 60, 1);
                }
                particles(player, ParticleTypes.f_175830_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 1.2, 0.1);
                return true;
            }
            case "DiggingAbility" -> {
                return digTunnel(player, 4);
            }
            default -> {
                return false;
            }
        }
    }

    // =====================================================================
    // Fallback
    // =====================================================================

    /**
     * Generic attack of a modded creature without an ability of its own: a melee blow with the
     * player's attack damage on the creature in front. True when one was hit.
     */
    public static boolean genericCreatureAttack(Player player) {
        if (!server(player)) return false;
        LivingEntity target = nearestInFront(player, 4.0);
        if (target == null) return false;
        float damage = 2.0F;
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        if (attack != null) damage = (float) Math.max(2.0, attack.m_22135_());
        hit(player, target, damage);
        push(player, target, 0.4, 0.2);
        player.m_5496_(SoundEvents.f_12316_, 0.8F, 1.0F);
        return true;
    }

    // =====================================================================
    // Shared pieces
    // =====================================================================

    private static boolean server(Player player) {
        return player != null && !player.m_9236_().f_46443_;
    }

    private static List<LivingEntity> around(Player player, double radius) {
        return player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius),
                e -> e != player && e.m_6084_() && !e.m_5833_() && e.m_20270_(player) <= radius);
    }

    /** Creatures within {@code range} whose centre lies inside the look cone (cosine >= minDot). */
    private static List<LivingEntity> inCone(Player player, double range, double minDot) {
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
                e -> e != player && e.m_6084_() && !e.m_5833_())) {
            Vec3 to = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0).m_82546_(eye);
            double len = to.m_82553_();
            if (len > range) continue;
            if (len < 1.0E-4 || to.m_82490_(1.0 / len).m_82526_(look) >= minDot) out.add(e);
        }
        return out;
    }

    private static LivingEntity nearestInFront(Player player, double range) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : inCone(player, range, 0.8)) {
            double d = e.m_20280_(player);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    private static void hit(Player player, LivingEntity target, float amount) {
        target.m_6469_(player.m_269291_().m_269075_(player), amount);
    }

    private static void effect(LivingEntity target, MobEffect effect, int ticks, int amplifier) {
        target.m_7292_(new MobEffectInstance(effect, ticks, amplifier));
    }

    /** Pushes the target away from the player. */
    private static void push(Player player, LivingEntity target, double horizontal, double up) {
        Vec3 away = target.m_20182_().m_82546_(player.m_20182_());
        double len = Math.sqrt(away.f_82479_ * away.f_82479_ + away.f_82481_ * away.f_82481_);
        if (len < 1.0E-3) {
            away = player.m_20154_();
            len = Math.max(1.0E-3, Math.sqrt(away.f_82479_ * away.f_82479_ + away.f_82481_ * away.f_82481_));
        }
        target.m_20334_(away.f_82479_ / len * horizontal, up, away.f_82481_ / len * horizontal);
        target.f_19864_ = true;
    }

    private static void roar(Player player, double radius, double knock) {
        for (LivingEntity e : around(player, radius)) {
            effect(e, MobEffects.f_19597_, 100, 2);
            effect(e, MobEffects.f_19613_, 100, 1);
            push(player, e, knock, 0.3);
        }
    }

    private static void particles(Player player, ParticleOptions type, double x, double y, double z, int count,
            double spread, double speed) {
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(type, x, y, z, count, spread, spread, spread, speed);
        }
    }

    /** Particles along the look line from the eyes, {@code length} blocks long. */
    private static void lineParticles(Player player, ParticleOptions type, double length, int steps) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        int n = Math.max(1, steps);
        for (int i = 1; i <= n; i++) {
            Vec3 p = eye.m_82549_(look.m_82490_(length * i / n));
            level.m_8767_(type, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.1, 0.1, 0.1, 0.0);
        }
    }

    /** Where the look line first meets a solid block, up to {@code range}. */
    private static Vec3 beamEnd(Player player, double range) {
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        Level level = player.m_9236_();
        for (double d = 1.0; d <= range; d += 0.5) {
            Vec3 p = eye.m_82549_(look.m_82490_(d));
            if (!level.m_8055_(BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_)).m_60795_()) return p;
        }
        return eye.m_82549_(look.m_82490_(range));
    }

    /** The vector turned by {@code degrees} around the vertical axis. */
    private static Vec3 rotateYaw(Vec3 v, double degrees) {
        double r = Math.toRadians(degrees);
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        return new Vec3(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82479_ * sin + v.f_82481_ * cos);
    }

    private static Arrow shootArrow(Player player, Vec3 dir, float speed, double damage) {
        Level level = player.m_9236_();
        Arrow arrow = EntityType.f_20548_.m_20615_(level);
        if (arrow == null) return null;
        arrow.m_5602_(player);
        arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        arrow.m_36781_(damage);
        arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 1.0F);
        level.m_7967_(arrow);
        return arrow;
    }

    /** A fireball along the look: a large (explosive) one or a small one. */
    private static boolean fireball(Player player, boolean large, double speed) {
        Level level = player.m_9236_();
        Entity ball = large ? EntityType.f_20463_.m_20615_(level) : EntityType.f_20527_.m_20615_(level);
        if (!(ball instanceof LargeFireball) && !(ball instanceof SmallFireball)) return false;
        ((Projectile) ball).m_5602_(player);
        ball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        ball.m_20256_(player.m_20154_().m_82490_(speed));
        level.m_7967_(ball);
        player.m_5496_(SoundEvents.f_11705_, 1.0F, large ? 0.6F : 1.0F);
        return true;
    }

    private static String breathElement(String berkSpecies) {
        return switch (berkSpecies) {
            case "skrill" -> "lightning";
            case "zippleback" -> "gas";
            default -> "fire";
        };
    }

    private static String bookElement(String attackKind) {
        return switch (attackKind) {
            case "gas_breath" -> "gas";
            case "lightning_beam" -> "lightning";
            default -> "fire";
        };
    }

    /** A breath cone of fire, lightning or gas. Always fires (true). */
    private static boolean fireBreath(Player player, String element, double range, float damage) {
        for (LivingEntity e : inCone(player, range, 0.85)) {
            switch (element) {
                case "gas" -> effect(e, MobEffects.f_19614_, 100, 0);
                case "lightning" -> {
                    hit(player, e, damage);
                    effect(e, MobEffects.f_19597_, 40, 1);
                }
                default -> {
                    hit(player, e, damage);
                    e.m_20254_(4);
                }
            }
        }
        ParticleOptions p = switch (element) {
            case "gas" -> ParticleTypes.f_123784_;
            case "lightning" -> ParticleTypes.f_175830_;
            default -> ParticleTypes.f_123744_;
        };
        lineParticles(player, p, range, 16);
        player.m_5496_(SoundEvents.f_11705_, 0.8F, 0.8F);
        return true;
    }

    /** Ignites the gas in front: a blast that does not break blocks. */
    private static boolean gasIgnite(Player player, double range) {
        Vec3 at = beamEnd(player, range);
        player.m_9236_().m_254849_(player, at.f_82479_, at.f_82480_, at.f_82481_, 2.5F, Level.ExplosionInteraction.NONE);
        return true;
    }

    /** A stinger hit on the creature in front: paralysis or poison depending on the species. */
    private static boolean sting(Player player, String species) {
        LivingEntity target = nearestInFront(player, 4.0);
        if (target == null) return false;
        hit(player, target, 5.0F);
        if (DragonMorphPolicy.berkParalyzesOnSting(species) && !BerkMorphState.paralyze(target)) {
            effect(target, MobEffects.f_19597_, 100, 6);
        }
        effect(target, MobEffects.f_19614_, 100, 0);
        player.m_5496_(SoundEvents.f_11692_, 1.0F, 0.7F);
        return true;
    }

    /** A leap forward that strikes the creature in front. */
    private static boolean leapAndHit(Player player, String species) {
        Vec3 look = player.m_20154_();
        double h = DragonMorphPolicy.BERK_LEAP_HORIZONTAL;
        player.m_20334_(look.f_82479_ * h, DragonMorphPolicy.berkLeapVertical(species), look.f_82481_ * h);
        player.f_19864_ = true;
        player.m_183634_();
        LivingEntity target = nearestInFront(player, 3.0);
        if (target != null) {
            hit(player, target, 6.0F);
            push(player, target, 0.8, 0.3);
        }
        return true;
    }

    private static boolean lightning(Player player, double x, double y, double z) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) return false;
        bolt.m_6034_(x, y, z);
        level.m_7967_(bolt);
        return true;
    }

    /** Digs a 1x2 tunnel {@code depth} blocks into the wall in front (unbreakable blocks stop it). */
    private static boolean digTunnel(Player player, int depth) {
        Level level = player.m_9236_();
        Vec3 look = player.m_20154_();
        Vec3 feet = player.m_20182_();
        boolean dug = false;
        for (int i = 1; i <= depth; i++) {
            for (int dy = 0; dy <= 1; dy++) {
                BlockPos pos = BlockPos.m_274561_(feet.f_82479_ + look.f_82479_ * i, feet.f_82480_ + dy,
                        feet.f_82481_ + look.f_82481_ * i);
                BlockState state = level.m_8055_(pos);
                if (state.m_60795_() || state.m_60800_(level, pos) < 0.0F) continue;
                level.m_46953_(pos, false, player);
                dug = true;
            }
        }
        return dug;
    }

    /** A mod's mob effect, or null when that mod (or effect) is absent. */
    private static MobEffect moddedEffect(String namespace, String path) {
        try {
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(namespace, path);
            return ForgeRegistries.MOB_EFFECTS.containsKey(rl) ? ForgeRegistries.MOB_EFFECTS.getValue(rl) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Spawns a mod's projectile in front of the eyes, flying along {@code dir} with
     * {@code speed}, owned by the player. Null when the mod (or entity) is absent.
     */
    private static Entity spawnModded(Player player, String namespace, String path, Vec3 dir, double speed) {
        try {
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(namespace, path);
            if (!ForgeRegistries.ENTITY_TYPES.containsKey(rl)) return null;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
            Entity e = type == null ? null : type.m_20615_(player.m_9236_());
            if (e == null) return null;
            Vec3 at = player.m_20299_(1.0F).m_82549_(dir.m_82490_(1.0));
            e.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            if (e instanceof Projectile projectile) {
                projectile.m_5602_(player);
                projectile.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, (float) speed, 1.0F);
            } else {
                setOwner(e, player);
                e.m_20256_(dir.m_82490_(speed));
            }
            player.m_9236_().m_7967_(e);
            return e;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void setOwner(Entity entity, Player owner) {
        for (String name : new String[] {"setOwner", "setShooter"}) {
            try {
                Method m = entity.getClass().getMethod(name, Entity.class);
                m.invoke(entity, owner);
                return;
            } catch (Throwable ignored) {
            }
            try {
                Method m = entity.getClass().getMethod(name, LivingEntity.class);
                m.invoke(entity, owner);
                return;
            } catch (Throwable ignored) {
            }
        }
    }
}
