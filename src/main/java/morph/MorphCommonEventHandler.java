/*
 * Gives a morphed player the behaviour of the creature it has become: key-triggered abilities,
 * passive damage and movement rules, carrying other entities, automatic teleports for
 * enderman-type morphs, and the player's box and eye height. Forge calls the @SubscribeEvent
 * methods. onPlayerTick sends each END-phase player tick to onPlayerTickWithMorph, which applies
 * passive rules on both sides. Then, on the server only, it turns a rising ability-key flag from
 * MorphManager into one executeAbility call and advances the timed states (streams, breath, carry,
 * charge shots). Timed state lives in static concurrent maps keyed by player or entity UUID; most
 * are filled by an ability or event method and emptied by a tick method, and clearPlayer drops a
 * player's entries from many of them. onLivingHurt applies the victim's rules before the
 * attacker's, and executeAbility sets a MorphManager cooldown after most abilities it runs.
 */
package morph;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import morph.handler.MorphCreeperHandler;
import morph.handler.MorphExplosionAbility;
import morph.handler.MorphGuardianHandler;
import morph.handler.MutantMorphHandler;
import morph.handler.SnowGolemMorphHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;

/** Common (server+client) event handler for the morph system. */
public class MorphCommonEventHandler {
    /**
     * Guardian laser channels in progress, keyed by the firing player's UUID. startGuardianLaser
     * puts an entry here, and tickGuardianLaser counts it down every player tick. The entry is
     * removed when the target is lost or the time runs out, so the presence of an entry is what
     * keeps the beam alive.
     */
    private static final Map<UUID, GuardianLaserData> activeLasers = new ConcurrentHashMap<>();

    /**
     * One running laser: the locked target, the ticks left before the channel ends by itself, and
     * the damage dealt so far. The accumulated damage is only used in the closing message,
     * formatted with one decimal.
     */
    private static class GuardianLaserData {
        LivingEntity target;
        int ticksRemaining;
        float totalDamage;

        /**
         * The channel starts with no damage dealt; the duration is in ticks, and
         * startGuardianLaser passes 100.
         */
        GuardianLaserData(LivingEntity target, int duration) {
            this.target = target;
            this.ticksRemaining = duration;
            this.totalDamage = 0;
        }
    }

    /**
     * Locks the guardian laser onto the nearest valid entity within 15 blocks and records a
     * 100-tick channel for tickGuardianLaser to drive. With no target the player gets a message
     * and no entry is made, but executeAbility still sets the 15-second cooldown right after this
     * returns, so a miss costs the full cooldown.
     */
    private static void startGuardianLaser(Player player) {
        Level level = player.m_9236_();
        // Only the server records the channel; on the client nothing is sent or stored.
        if (level.f_46443_) return;

        // A range of 15 here, while tickGuardianLaser allows the target to drift out to 20 blocks
        // before the lock breaks, so a target may move a few blocks away without ending the
        // channel.
        LivingEntity target = findLaserTarget(player, 15.0);
        if (target == null) {
            player.m_5661_(Component.m_237115_("morph.ability.guardian.no_target_found"), true);
            return;
        }

        // One entry per player UUID, so a second start for the same player would replace the
        // running channel rather than add a second beam.
        activeLasers.put(player.m_20148_(), new GuardianLaserData(target, 100));
        // Effect code 1 goes to the player and to everyone tracking the player, carrying both
        // entity ids. The stop message in sendGuardianLaserStop uses code 2 with target id -1, and
        // wardenSonicBoom uses code 0, so these three codes must stay in step with
        // MorphAbilityFxPacket's handling.
        NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(), target.m_19879_(), 1));
        player.m_5496_(SoundEvents.f_12001_, 1.5F, 1.0F);
        // The lock-on message names the target by its display name, taken as a plain string at
        // this moment.
        player.m_5661_(Component.m_237110_("morph.ability.guardian.lock_on", target.m_7755_().getString()), true);
    }

    /** Nearest living entity the guardian laser can lock on to: in range, in sight and not allied. */
    @Nullable
    private static LivingEntity findLaserTarget(Player player, double range) {
        // Candidates come from the player's box grown by the range in every direction, filtered
        // for another living, non-spectator, non-allied entity in line of sight. The box is a
        // cube, so its corners reach farther than the range; the loop below keeps only the closest
        // entity whose squared distance is strictly under range squared. Example: range 15 gives a
        // limit of 225, so an entity 14 blocks away (196) qualifies, while one 15.5 blocks away in
        // a corner of the box does not.
        List<LivingEntity> candidates = player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
                e -> e != player && e.m_6084_() && !e.m_5833_() && !player.m_7307_(e) && player.m_142582_(e));
        LivingEntity best = null;
        double bestDistSq = range * range;
        for (LivingEntity c : candidates) {
            double d = c.m_20280_(player);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = c;
            }
        }
        return best;
    }

    /**
     * Tells the player and every tracking client to end the beam: code 2, with -1 in place of a
     * target id.
     */
    private static void sendGuardianLaserStop(Player player) {
        NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(), -1, 2));
    }

    /**
     * Advances one player's laser by a tick. It first ends the channel when the target is missing,
     * dead or more than 20 blocks away (squared distance above 400). It then counts down, ending
     * at zero, turns the player to face the target, hits every tenth tick and draws particles
     * along the beam. Both ending paths remove the map entry before sending the stop packet and a
     * message with the total damage, so the next tick finds no entry and returns at once.
     */
    private static void tickGuardianLaser(Player player) {
        UUID uuid = player.m_20148_();
        GuardianLaserData data = activeLasers.get(uuid);
        // Players without a running laser return here, which is the common case since onPlayerTick
        // calls this for every player every tick.
        if (data == null) return;

        Level level = player.m_9236_();
        // On the client the entry is left untouched; only the server counts it down and deals
        // damage.
        if (level.f_46443_) return;

        // The lost message and the complete message differ only in key; both report the
        // accumulated damage with one decimal, for example 8.0 after four hits.
        if (data.target == null || !data.target.m_6084_() || data.target.m_20280_(player) > 400.0) {
            activeLasers.remove(uuid);
            sendGuardianLaserStop(player);
            player.m_5661_(Component.m_237110_("morph.ability.guardian.lost", String.format("%.1f", data.totalDamage)), true);
            return;
        }

        // The decrement comes before the end check, so a 100-tick channel runs its body with
        // ticksRemaining from 99 down to 1 and ends on the tick the count reaches 0.
        data.ticksRemaining--;
        if (data.ticksRemaining <= 0) {
            activeLasers.remove(uuid);
            sendGuardianLaserStop(player);
            player.m_5661_(Component.m_237110_("morph.ability.guardian.complete", String.format("%.1f", data.totalDamage)), true);
            return;
        }

        // Manually point the player directly at the target (forced lock-on)
        Vec3 targetPos = data.target.m_20182_().m_82520_(0, data.target.m_20206_()/2.0F, 0);
        // Aim runs from the player's eye height to the middle of the target's height, so tall and
        // short targets are both hit at their centre.
        Vec3 playerPos = player.m_20182_().m_82520_(0, player.m_20192_(), 0);
        Vec3 direction = targetPos.m_82546_(playerPos).m_82541_();

        // Yaw and pitch are derived from the normalised direction in degrees: atan2(z, x) minus 90
        // gives the yaw, and the negated angle above the horizontal gives the pitch. Example: a
        // target straight along +z gives atan2(1, 0) = 90 degrees, so yaw 0; a target exactly
        // level with the eyes gives pitch 0, and one above the eyes gives a negative pitch.
        double horizontalDist = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        float yaw = (float) (Math.atan2(direction.f_82481_, direction.f_82479_) * 180.0 / Math.PI) - 90.0F;
        float pitch = (float) -(Math.atan2(direction.f_82480_, horizontalDist) * 180.0 / Math.PI);

        // The computed angles are written through the setters and also straight into three fields,
        // so every stored copy of the rotation agrees for this tick and the forced lock-on is not
        // blended with the player's own mouse turn.
        player.m_146922_(yaw);
        player.m_146926_(pitch);
        player.m_5616_(yaw);
        player.f_19859_ = yaw;
        player.f_19860_ = pitch;
        player.f_20886_ = yaw;

        // Deal damage every 10 ticks
        if (data.ticksRemaining % 10 == 0) {
            // With ticksRemaining counting down from 99, the hits land at 90, 80 and so on down to
            // 10, nine in all, for 18 damage over a full channel. Each hit also heals the player
            // by half the damage and reapplies a 40-tick effect at amplifier 2, so the effect
            // stays on the target for the whole channel.
            float damage = 2.0F;
            data.target.m_6469_(player.m_269291_().m_269333_(player), damage);
            data.totalDamage += damage;
            player.m_5634_(damage * 0.5F);
            data.target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 40, 2, false, false));
        }

        // Draw Laser Beams
        Vec3 eyePos = player.m_20182_().m_82520_(0, player.m_20192_(), 0);
        Vec3 targetCenter = data.target.m_20182_().m_82520_(0, data.target.m_20206_()/2.0F, 0);
        Vec3 laserDir = targetCenter.m_82546_(eyePos);
        double dist = laserDir.m_82553_();
        Vec3 normalized = laserDir.m_82541_();

        // Twenty evenly spaced points with progress 0, 0.05 and so on up to 0.95: the first sits
        // at the eyes and the last stops one twentieth short of the target. Every third point (0,
        // 3, 6, 9, 12, 15, 18, seven in all) adds a second particle type on top.
        for (int i = 0; i < 20; i++) {
            double progress = (double)i / 20.0;
            double x = eyePos.f_82479_ + normalized.f_82479_ * dist * progress;
            double y = eyePos.f_82480_ + normalized.f_82480_ * dist * progress;
            double z = eyePos.f_82481_ + normalized.f_82481_ * dist * progress;
            
            level.m_7106_(ParticleTypes.f_175830_, x, y, z, 0, 0, 0);
            if (i % 3 == 0) {
                level.m_7106_(ParticleTypes.f_123795_, x, y, z, 0, 0, 0);
            }
        }

        // With the countdown starting at 99, this repeats at 80, 60, 40 and 20: the same sound as
        // the lock-on, quieter (0.5 instead of 1.5) and higher (pitch 1.2).
        if (data.ticksRemaining % 20 == 0) {
            player.m_5496_(SoundEvents.f_12001_, 0.5F, 1.2F);
        }
    }


    /**
     * Projectiles fired by morph abilities, keyed by entity UUID, with the game time of the level
     * they were fired in. markMorphShot fills it, and tickShotCleanup discards each projectile
     * still present once more than 120 ticks of its level's time have passed.
     */
    private static final Map<UUID, Long> MORPH_SHOT_FIRED_AT = new ConcurrentHashMap<>();

    /**
     * Runs the active ability of the given morph type for one key press; the server tick calls it
     * once per rising edge of the ability key. Order: dragon kinds try their own breath first;
     * types with no routed ability and no explosion are told so; the cooldown key is chosen; a
     * running cooldown ends the press; forms matched by BatmanMorphPolicy go through their bridge;
     * then the registry path selects a case. Most cases set their cooldown after calling the
     * helper, so a helper that finds no target still starts the cooldown.
     */
    private static void executeAbility(Player player, EntityType<?> morphType) {
        // The switch works on the registry path only, so two types in different namespaces that
        // share a path land in the same case.
        ResourceLocation morphKey = ForgeRegistries.ENTITY_TYPES.getKey(morphType);
        String key = morphKey.m_135815_();
        // Only the namespace decides the dragon kind. For any kind other than NONE, the sneaking
        // state selects the secondary ability, and that ability's own cooldown key is checked
        // before anything else runs.
        DragonMorphPolicy.Kind dragonKind = DragonMorphPolicy.kindOf(morphKey.m_135827_());
        if (dragonKind != DragonMorphPolicy.Kind.NONE) {
            boolean dragonSecondary = DragonMorphPolicy.isSecondaryKey(player.m_6144_());
            String dragonCd = DragonMorphPolicy.abilityCooldownKey(key, dragonSecondary);
            if (MorphManager.isAbilityOnCooldown(player.m_20148_(), dragonCd)) {
                return;
            }
            // executeDragonAbility returns true even when the breath fails, and then nothing else
            // runs. It returns false only when the species is not a book or berk dragon, and the
            // press then continues into the routing below.
            if (executeDragonAbility(player, key, dragonKind)) {
                return;
            }
        }
        // Types without an active ability in MorphAbilityRouting are turned away here with a
        // message, unless MorphExplosionAbility counts them as exploders; those reach the creeper
        // case or the default case.
        if (!MorphAbilityRouting.hasActiveAbility(morphKey.m_135827_(), key) && !MorphExplosionAbility.isExploder(morphType)) {
            player.m_5661_(Component.m_237115_("morph.ability.no_active"), true);
            return;
        }

        // For types CobblemonSupport recognises, the cooldown key becomes a species key split by
        // the sneaking state, so each species and each of its two skills cool down separately.
        // With no active species the plain path stays the key.
        boolean cobbleSkill = player.m_6144_();
        String abilityKey = key;
        if (CobblemonSupport.isCobblemonType(morphType)) {
            String cobbleSpecies = CobblemonSupport.activeSpecies(player);
            if (!cobbleSpecies.isEmpty()) {
                abilityKey = MorphAbilityRouting.pokemonCooldownKey(
                        cobbleSpecies,
                        cobbleSkill
                );
            }
        }

        // The check uses abilityKey. The cases below store their cooldown under key, which is the
        // same string except for CobblemonSupport types with an active species; their pokemon case
        // stores under abilityKey so the two stay matched.
        if (MorphManager.isAbilityOnCooldown(player.m_20148_(), abilityKey)) return;

        // The cooldown is set and the switch skipped only when the bridge reports that the ability
        // ran; otherwise the press falls through to the switch on the path.
        if (BatmanMorphPolicy.isBatman(morphKey.m_135827_())
                && BatmanMorphBridge.serverAbility(player, key)) {
            MorphManager.setAbilityCooldown(
                    player.m_20148_(),
                    abilityKey,
                    BatmanMorphPolicy.abilityCooldownSeconds(key)
            );
            return;
        }

        switch (key) {

            // These six paths hand off to MutantMorphHandler; no cooldown is set in this case.
            case "mutant_zombie", "mutant_creeper", "mutant_skeleton", "mutant_enderman",
                    "spider_pig", "mutant_snow_golem" ->
                MutantMorphHandler.ability(player, key);

            // === Skeleton / Stray ===

            case "skeleton" -> {
                // The bow shot needs an empty main hand. With an item held, a message is shown and
                // the method returns before the one-second cooldown, so the player can try again
                // at once after emptying the hand.
                if (!player.m_21205_().m_41619_()) {
                    player.m_5661_(Component.m_237115_("morph.ability.skeleton.empty_hand"), true);
                    return;
                }
                shootArrowFromBow(player, false);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 1);
            }
            // Same as skeleton, except that shootArrowFromBow adds an effect to the arrow when the
            // second argument is true.
            case "stray" -> {
                if (!player.m_21205_().m_41619_()) {
                    player.m_5661_(Component.m_237115_("morph.ability.skeleton.empty_hand"), true);
                    return;
                }
                shootArrowFromBow(player, true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 1);
            }
            // The melee hits everything in a small box around the player, see witherMeleeAttack;
            // one-second cooldown.
            case "wither_skeleton" -> {
                witherMeleeAttack(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 1);
            }

            // A faster, harder arrow than the skeleton's, on a two-second cooldown.
            case "pillager" -> {
                pillagerShoot(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            case "vindicator" -> {
                vindicatorMeleeBoost(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            case "llama", "trader_llama" -> {
                llamaSpit(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            // The bullet homes on the nearest non-allied target within 24 blocks when there is
            // one, otherwise it drifts along the look direction.
            case "shulker" -> {
                shootShulkerBullet(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }
            case "evoker" -> {
                // A random boolean picks the pattern for each press: a ring of fifteen fangs
                // around the target, or a straight line of three in front of the player.
                evokerSummonFangs(player, player.m_217043_().m_188499_());
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }

            // === Blaze / Nether ===

            case "blaze" -> {
                shootBlazeFireball(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }

            case "ghast" -> {
                shootGhastFireball(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }

            // One press fires a skull and applies the shield effects, under a single five-second
            // cooldown.
            case "wither" -> {
                shootWitherSkull(player);
                witherShield(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }

            // === Witch ===

            case "witch" -> {
                witchThrowPotion(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
            }

            // === Creeper ===

            case "creeper" -> {
                // The creeper case sets its cooldown even if MorphExplosionAbility.trigger reports
                // failure, unlike the default case, which checks the result.
                MorphExplosionAbility.trigger(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }

            case "enderman" -> {
                endermanThrowPearl(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }

            case "cave_spider" -> {
                poisonMeleeAttack(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 1);
            }

            // Sets an upward push only; fall damage is not touched here.
            case "chicken" -> {
                chickenBoostFall(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            case "warden" -> {
                wardenSonicBoom(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            // A one-second cooldown makes this the most frequent ranged ability.
            case "snow_golem" -> {
                snowGolemThrowSnowball(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 1);
            }
            // Ten-second cooldown; allies within 5 blocks are healed as well, see axolotlHeal.
            case "axolotl" -> {
                axolotlHeal(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "bee" -> {
                beePoison(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            case "frog" -> {
                frogTongueAttack(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 2);
            }
            case "goat" -> {
                goatRam(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }
            case "panda" -> {
                pandaSneze(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            // Both allay helpers run on one press under one ten-second cooldown.
            case "allay" -> {
                allayLight(player);
                allayCollect(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "iron_golem" -> {
                ironGolemGiveRose(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }

            // zombie / husk — пассив
            case "zombie" ->
                player.m_5661_(Component.m_237115_("morph.ability.no_active"), true);
            case "husk" ->
                player.m_5661_(Component.m_237115_("morph.ability.no_active_husk"), true);

            // === Aquatic ===

            case "guardian" -> {
                // Guardian and elder guardian share the same laser and cooldown; the cooldown
                // starts even when startGuardianLaser found no target.
                startGuardianLaser(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 15);
            }
            case "elder_guardian" -> {
                startGuardianLaser(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 15);
            }

            // Ten-second cooldown; the howl affects every living entity within 10 blocks, not only
            // hostile ones.
            case "wolf" -> {
                wolfHowl(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            // Cats and ocelots only get a message and set no cooldown.
            case "cat", "ocelot" ->
                player.m_5661_(Component.m_237115_("morph.ability.cat.passive"), true);

            // === Polar bear ===

            case "polar_bear" -> {
                // Short reach: the target must be within 4 blocks.
                polarClaw(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }

            // === Ravager ===

            case "ravager" -> {
                // Twelve-second cooldown for an area effect of 12 blocks.
                ravagerRoar(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 12);
            }

            // === Illusioner ===

            case "illusioner" -> {
                // Fifteen-second cooldown; the summoned copies last 200 ticks each.
                illusionerClone(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 15);
            }

            // === Slime ===

            case "slime", "magma_cube" -> {
                // Six-second cooldown; checkSlimeOffspringDespawn removes the copies after 300
                // game ticks.
                slimeSplit(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }

            case "ender_dragon" -> {
                enderDragonFireball(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            // The same dive also fires by itself in onPlayerTickWithMorph while falling fast,
            // sharing this phantom cooldown key.
            case "phantom" -> {
                phantomDive(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            case "vex" -> {
                vexCharge(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }
            // Longest cooldown among the vanilla abilities, 20 seconds, for a 120-tick effect
            // pair.
            case "silverfish" -> {
                silverfishHide(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 20);
            }
            // Reuses the enderman's dry-spot teleport; ten-second cooldown.
            case "endermite" -> {
                endermiteBlink(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            // Thirty-second cooldown, started even when there is no suitable block under the
            // player.
            case "sniffer" -> {
                snifferDig(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "camel" -> {
                camelDash(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            case "hoglin", "zoglin" -> {
                hoglinCharge(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }

            // Ten-second cooldown; every non-spectator living entity within 5 blocks is affected.
            case "squid", "glow_squid" -> {
                squidInk(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "rabbit" -> {
                rabbitHighJump(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "fox" -> {
                foxPounce(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "parrot" -> {
                parrotMimic(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
            }
            // No trident is thrown without a target within 20 blocks, but the cooldown still
            // starts.
            case "drowned" -> {
                drownedThrowTrident(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }

            // === Dragons ===

            case "fire_dragon", "ice_dragon", "lightning_dragon" -> startDragonStreamAuto(player);

            // === Modded Creatures ===

            case "gorgon" -> {
                // The petrify helper's result only selects the message; the 30-second cooldown
                // starts either way.
                if (ModdedMobAbilityHelper.gorgonPetrify(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.stone"), true);
                } else {
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.no_target"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            // A failed tornado shows no message, but the 30-second cooldown still starts.
            case "guster" -> {
                if (ModdedMobAbilityHelper.gusterTornado(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.guster.tornado"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            // Three-second cooldown whether the feathers were fired or not.
            case "stymphalian_bird" -> {
                if (ModdedMobAbilityHelper.stymphFeathers(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.stymph.feathers"), true);
                } else {
                    player.m_5661_(Component.m_237115_("morph.ability.stymph.fail"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }
            // The song message is shown without checking any result from sirenSong.
            case "siren" -> {
                ModdedMobAbilityHelper.sirenSong(player);
                player.m_5661_(Component.m_237115_("morph.ability.siren.song"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }

            // Thirty-second cooldown; the pheromone message is always shown.
            case "myrmex_queen" -> {
                ModdedMobAbilityHelper.myrmexQueenPheromone(player);
                player.m_5661_(Component.m_237115_("morph.ability.myrmex.queen"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            // The no-target message key here is shared with dread_lich below.
            case "myrmex_soldier" -> {
                if (ModdedMobAbilityHelper.myrmexSoldierSting(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.myrmex.soldier"), true);
                } else {
                    player.m_5661_(Component.m_237115_("morph.ability.myrmex.no_target"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            // Twenty-second cooldown for the regeneration helper.
            case "myrmex_worker" -> {
                ModdedMobAbilityHelper.myrmexWorkerRegen(player);
                player.m_5661_(Component.m_237115_("morph.ability.myrmex.worker"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 20);
            }
            // A failed drain reuses the myrmex no-target message key.
            case "dread_lich" -> {
                if (ModdedMobAbilityHelper.dreadLichSoulDrain(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.dread_lich.drain"), true);
                } else {
                    player.m_5661_(Component.m_237115_("morph.ability.myrmex.no_target"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 15);
            }
            case "dread_beast" -> {
                ModdedMobAbilityHelper.dreadBeastRoar(player);
                player.m_5661_(Component.m_237115_("morph.ability.dread_beast.roar"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 25);
            }
            case "gammaroach" -> {
                ModdedMobAbilityHelper.gammaroachSpray(player);
                player.m_5661_(Component.m_237115_("morph.ability.gammaroach.spray"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 12);
            }
            case "vesper" -> {
                ModdedMobAbilityHelper.vesperScreech(player);
                player.m_5661_(Component.m_237115_("morph.ability.vesper.screech"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "hullbreaker" -> {
                ModdedMobAbilityHelper.hullbreakerBash(player);
                player.m_5661_(Component.m_237115_("morph.ability.hullbreaker.bash"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            case "tremorsaurus" -> {
                ModdedMobAbilityHelper.tremorsaurusRoar(player);
                player.m_5661_(Component.m_237115_("morph.ability.tremorsaurus.roar"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 16);
            }

            // These two paths start a channel in AcBeamChannel and set no cooldown here;
            // AcBeamChannel.tick runs every server tick later in onPlayerTickWithMorph.
            case "tremorzilla", "luxtructosaurus" -> AcBeamChannel.start(player, morphType);
            case "vallumraptor" -> {
                ModdedMobAbilityHelper.vallumraptorLeap(player);
                player.m_5661_(Component.m_237115_("morph.ability.vallumraptor.leap"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
            }
            // Ten-second cooldown; the slam message is always shown.
            case "magnetron" -> {
                ModdedMobAbilityHelper.magnetronSlam(player);
                player.m_5661_(Component.m_237115_("morph.ability.magnetron.slam"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "corrodent" -> {
                ModdedMobAbilityHelper.corrodentAcid(player);
                player.m_5661_(Component.m_237115_("morph.ability.corrodent.acid"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "subterranodon" -> {
                ModdedMobAbilityHelper.subterranodonLaunch(player);
                player.m_5661_(Component.m_237115_("morph.ability.subterranodon.launch"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }
            case "umvuthi" -> {
                ModdedMobAbilityHelper.umvuthiSunstrike(player);
                player.m_5661_(Component.m_237115_("morph.ability.umvuthi.sunstrike"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            // The sneaking state, mapped by MorphAbilityRouting.frostmawAbility, picks between the
            // two abilities. Only the ice crystal sets a cooldown here; the breath sets its own
            // frostmaw_breath cooldown when tickFrostmawBreath ends it, and startFrostmawBreath
            // refuses while that cooldown runs.
            case "frostmaw" -> {
                if (MorphAbilityRouting.frostmawAbility(player.m_6144_())
                        == MorphAbilityRouting.FrostmawAbility.ICE_CRYSTAL) {
                    ModdedMobAbilityHelper.frostmawIceCrystal(player);
                    player.m_5661_(Component.m_237115_("morph.ability.frostmaw.icecrystal"), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
                } else {
                    startFrostmawBreath(player);
                    player.m_5661_(Component.m_237115_("morph.ability.frostmaw.icebreath"), true);
                }
            }
            case "ferrous_wroughtnaut" -> {
                ModdedMobAbilityHelper.wroughtnautSlam(player);
                player.m_5661_(Component.m_237115_("morph.ability.wroughtnaut.slam"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            // Toggles the sculptor guard in SculptorGeomancy; no cooldown is set here.
            case "sculptor" -> SculptorGeomancy.toggleGuard(player);

            case "naga" -> {
                ModdedMobAbilityHelper.nagaAcidSpit(player);
                player.m_5661_(Component.m_237115_("morph.ability.naga.acid"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            // The breath message appears only on success; the six-second cooldown starts either
            // way.
            case "hydra" -> {
                if (ModdedMobAbilityHelper.hydraBreath(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.hydra.breath"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }
            // Shares the gorgon petrify helper, message keys and 30-second cooldown.
            case "cockatrice" -> {
                if (ModdedMobAbilityHelper.gorgonPetrify(player)) {
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.stone"), true);
                } else {
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.no_target"), true);
                }
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            // Reads the species from the Pokemon compound inside the variant NBT. Sneaking tries
            // the species special skill and, only on success, shows its name and sets a cooldown
            // from CobblemonAbilityPolicy for that skill. Otherwise performSpeciesMove runs, and
            // on success the message names the strongest move, then the signature move, or else a
            // plain attack, with a three-second cooldown. A missing variant, missing NBT or failed
            // move sets nothing, so the key can be pressed again at once.
            case "pokemon" -> {
                IMorphCapability cobData = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
                MorphVariant cobVariant = cobData != null ? cobData.getCurrentVariant() : null;
                if (cobVariant != null && cobVariant.getNbtData() != null) {
                    CompoundTag pokemonNbt = cobVariant.getNbtData().m_128469_("Pokemon");
                    String species = pokemonNbt.m_128461_("Species");
                    if (player.m_6144_()) {
                        if (CobblemonSupport.speciesSpecialSkill(player, species)) {
                            player.m_5661_(
                                    Component.m_237110_(
                                            "morph.ability.cobblemon.move",
                                            CobblemonSupport.speciesName(species),
                                            CobblemonSupport.specialSkillComponent(species)
                                    ),
                                    true
                            );
                            MorphManager.setAbilityCooldown(
                                    player.m_20148_(),
                                    abilityKey,
                                    CobblemonAbilityPolicy.cooldownSeconds(CobblemonSupport.speciesSkill(species))
                            );
                        }
                    } else if (CobblemonSupport.performSpeciesMove(player, pokemonNbt)) {
                        String moveName = CobblemonSupport.strongestMoveName(pokemonNbt);
                        if (moveName == null) moveName = CobblemonSupport.signatureMoveName(species);
                        if (moveName != null) {
                            player.m_5661_(Component.m_237110_("morph.ability.cobblemon.move", CobblemonSupport.speciesName(species), CobblemonSupport.moveComponent(moveName)), true);
                        } else {
                            player.m_5661_(Component.m_237110_("morph.ability.cobblemon.attack", CobblemonSupport.speciesName(species)), true);
                        }
                        MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 3);
                    }
                }
            }
            // No cooldown is set for this teleport here.
            case "endersoul_clone" -> MutantMorphHandler.endersoulCloneTeleport(player);

            // Fallback: explosion ability first, otherwise a generic creature attack
            default -> {
                // Unlisted types try the explosion ability first (6-second cooldown), then a
                // generic creature attack (4 seconds). When neither reports success no cooldown is
                // set, so the next press can try again.
                if (MorphExplosionAbility.trigger(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
                } else if (ModdedMobAbilityHelper.genericCreatureAttack(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
                }
            }
        }
    }

    /**
     * Breaks blocks in every cell overlapping the player's box grown by one block on each side,
     * checked every other server tick by onPlayerTickWithMorph. A cell is broken only when its
     * state passes the first test, its fluid state is empty, the m_60800_ value is not negative,
     * and it is none of the eight listed blocks. Loop bounds are the box edges converted to block
     * coordinates by Mth.m_14107_, inclusive at both ends.
     */
    private static void destroyBlocksAroundDragon(Player player) {
        Level level = player.m_9236_();
        AABB box = player.m_20191_().m_82400_(1.0);
        int minX = Mth.m_14107_(box.f_82288_), maxX = Mth.m_14107_(box.f_82291_);
        int minY = Mth.m_14107_(box.f_82289_), maxY = Mth.m_14107_(box.f_82292_);
        int minZ = Mth.m_14107_(box.f_82290_), maxZ = Mth.m_14107_(box.f_82293_);
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (!state.m_60795_() && state.m_60819_().m_76178_()
                            && !(state.m_60800_(level, pos) < 0.0F)) {
                        Block block = state.m_60734_();
                        if (block != Blocks.f_50752_ && block != Blocks.f_50080_
                                && block != Blocks.f_50723_ && block != Blocks.f_220863_
                                && block != Blocks.f_50257_ && block != Blocks.f_50258_
                                && block != Blocks.f_50446_ && block != Blocks.f_50375_) {
                            level.m_46953_(pos, false, player);
                        }
                    }
                }
    }

    /**
     * Stores the projectile's UUID with the game time of its own level; a null entity is ignored.
     */
    private static void markMorphShot(Entity entity) {
        if (entity == null) return;
        MORPH_SHOT_FIRED_AT.put(entity.m_20148_(), entity.m_9236_().m_46467_());
    }

    /**
     * Memo of computeWaterMob results per type. Only non-null answers are stored, so a type whose
     * class cannot be resolved is computed again on every call.
     */
    private static final java.util.Map<EntityType<?>, Boolean> WATER_MOB_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    // Vanilla water mobs that are not WaterAnimal subclasses, so the class check in computeWaterMob misses them.
    private static final java.util.Set<String> WATER_MOB_IDS = java.util.Set.of(
            "minecraft:axolotl", "minecraft:turtle", "minecraft:guardian", "minecraft:elder_guardian", "minecraft:drowned");
    /**
     * Last stone state per player, so trollSunStone shows a message only when the state flips;
     * applyMorphHurt also reads it to cut damage.
     */
    private static final java.util.Map<java.util.UUID, Boolean> TROLL_STONE_STATE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Reflected field from the alexsmobs sound registry class, looked up on the first successful
     * call and reused after that.
     */
    private static java.lang.reflect.Field AM_EAGLE_IDLE_FIELD = null;

    /**
     * Runs each tick for every server player from onPlayerTick. It returns early while nothing is
     * tracked, which keeps the per-tick cost low in the usual case.
     */
    private static void tickShotCleanup(ServerPlayer sp) {
        if (MORPH_SHOT_FIRED_AT.isEmpty()) {
            return;
        }
        net.minecraft.server.MinecraftServer server = sp.m_20194_();
        if (server == null) {
            return;
        }
        // For each entry the levels are searched in order. The first level holding the entity
        // decides, using that level's game time: more than 120 ticks since firing discards the
        // entity and drops the entry, otherwise both stay. An entity that no level returns, for
        // instance one that already hit something, simply loses its entry.
        MORPH_SHOT_FIRED_AT.entrySet().removeIf(en -> {
            java.util.UUID id = en.getKey();
            long firedAt = en.getValue();
            for (net.minecraft.server.level.ServerLevel sl : server.m_129785_()) {
                Entity e = sl.m_8791_(id);
                if (e == null) {
                    continue;
                }
                if (sl.m_46467_() - firedAt > 120) {
                    e.m_146870_();
                    return true;
                }
                return false;
            }
            return true;
        });
    }

    /**
     * Ticks the aquatic morph has spent out of water, or -1 when no count is stored because the
     * player is in water or not an aquatic morph.
     */
    static int getAquaticLandTicks(java.util.UUID uuid) { return AQUATIC_LAND_TICKS.getOrDefault(uuid, -1); }

    /**
     * The twelve listed types answer at once. Others go through the cache and then
     * computeWaterMob; a null result, meaning the class could not be resolved, counts as false and
     * is not cached.
     */
    public static boolean isWaterMob(EntityType<?> type) {
        if (type == EntityType.f_20490_
                || type == EntityType.f_147039_
                || type == EntityType.f_20562_
                || type == EntityType.f_20455_
                || type == EntityType.f_20563_
                || type == EntityType.f_20480_
                || type == EntityType.f_147034_
                || type == EntityType.f_20556_
                || type == EntityType.f_20519_
                || type == EntityType.f_20489_
                || type == EntityType.f_20516_
                || type == EntityType.f_20559_) {
            return true;
        }
        Boolean cached = WATER_MOB_CACHE.get(type);
        if (cached != null) return cached;
        Boolean res = computeWaterMob(type);
        if (res != null) WATER_MOB_CACHE.put(type, res);
        return res != null && res;
    }

    /**
     * Returns true for ids in WATER_MOB_IDS. Otherwise it returns whether the resolved entity
     * class extends WaterAnimal, or null when EntityClassResolver cannot name a class. Any failure
     * while reading the registry name is swallowed and the class test still runs.
     */
    private static Boolean computeWaterMob(EntityType<?> t) {
        try {
            String regName = ForgeRegistries.ENTITY_TYPES.getKey(t).toString();
            if (WATER_MOB_IDS.contains(regName)) return true;
        } catch (Throwable ignored) {}
        Class<?> entClass = EntityClassResolver.classOfAny(t);
        if (entClass == null) return null;
        return net.minecraft.world.entity.animal.WaterAnimal.class.isAssignableFrom(entClass);
    }

    /**
     * A fixed list of eight types, compared by identity, with no registry lookup, so only those
     * exact types burn.
     */
    public static boolean isSunBurningMob(EntityType<?> type) {
        return type == EntityType.f_20501_
                || type == EntityType.f_20530_
                || type == EntityType.f_20458_
                || type == EntityType.f_20562_
                || type == EntityType.f_20524_
                || type == EntityType.f_20481_
                || type == EntityType.f_20497_
                || type == EntityType.f_20509_;
    }

    /**
     * Two listed types plus the alexsmobs:guster id; the registry id is built on every call for
     * types not in the list.
     */
    public static boolean isWaterDamagingMob(EntityType<?> type) {
        if (type == EntityType.f_20566_
                || type == EntityType.f_20551_) {
            return true;
        }
        String regName = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return regName.equals("alexsmobs:guster");
    }

    /**
     * A type immune by itself wins. Otherwise only CobblemonSupport types can gain immunity, when
     * the species parsed from the variant NBT lists FIRE_IMMUNE among its abilities; a null
     * variant skips that check.
     */
    private static boolean isFireImmune(EntityType<?> type, MorphVariant variant) {
        if (isFireImmune(type)) return true;
        if (variant != null && CobblemonSupport.isCobblemonType(type)) {
            String spc = CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData());
            return CobblemonSupport.abilitiesForSpecies(spc).contains(MorphAbility.FIRE_IMMUNE);
        }
        return false;
    }

    /**
     * Eight vanilla types or nine alexsmobs ids. The same nine ids are repeated in
     * handleAlexsMobsProtections, so both lists must be changed together.
     */
    private static boolean isFireImmune(EntityType<?> type) {
        String regName = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return type == EntityType.f_20551_
                || type == EntityType.f_20453_
                || type == EntityType.f_20468_
                || type == EntityType.f_20482_
                || type == EntityType.f_20496_
                || type == EntityType.f_20497_
                || type == EntityType.f_20500_
                || type == EntityType.f_20531_
                || regName.equals("alexsmobs:riverwolf")
                || regName.equals("alexsmobs:toucan")
                || regName.equals("alexsmobs:guster")
                || regName.equals("alexsmobs:laviathan")
                || regName.equals("alexsmobs:cosmaw")
                || regName.equals("alexsmobs:void_worm")
                || regName.equals("alexsmobs:endergrade")
                || regName.equals("alexsmobs:warped_mosco")
                || regName.equals("alexsmobs:straddler");
    }

    /**
     * Nine listed types; applyMorphHurt cancels fall damage for them and resets their fall
     * distance.
     */
    private static boolean hasFallResistance(EntityType<?> type) {
        return type == EntityType.f_20553_
                || type == EntityType.f_20505_
                || type == EntityType.f_20452_
                || type == EntityType.f_20517_
                || type == EntityType.f_20555_
                || type == EntityType.f_20508_
                || type == EntityType.f_20549_
                || type == EntityType.f_20460_
                || type == EntityType.f_20490_;
    }

    /**
     * Two types; applyMorphHurt combines this with isFireImmune to cancel the hot-floor damage
     * type.
     */
    private static boolean hasMagmaWalk(EntityType<?> type) {
        return type == EntityType.f_20482_
                || type == EntityType.f_20468_;
    }

    /**
     * An exact match on iceandfire:troll.
     */
    private static boolean isTrollMorph(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type).toString().equals("iceandfire:troll");
    }

    /**
     * Day is the first 13000 of every 24000 of the m_46468_ value; for example 30000 gives 6000,
     * which counts as day. Stone needs day, the m_45527_ test at the block position, and neither
     * of the two flags that onPlayerTickWithMorph treats as rain. While stone, each tick zeroes
     * horizontal motion, caps upward motion at 0 and resets fall distance.
     */
    private static void trollSunStone(net.minecraft.world.entity.player.Player player) {
        long t = player.m_9236_().m_46468_() % 24000L;
        boolean day = t < 13000L;
        boolean stone = day
                && player.m_9236_().m_45527_(player.m_20183_())
                && !player.m_9236_().m_46471_()
                && !player.m_9236_().m_46470_();
        if (stone) {
            // min(0, vertical) keeps any downward speed, so a stone troll still falls but cannot
            // rise or move sideways.
            player.m_20334_(0, Math.min(0, player.m_20184_().f_82480_), 0);
            player.m_183634_();
            // put returns the previous value, so the message appears on the first stone tick after
            // no state or false, and not again while the state stays true.
            Boolean prev = TROLL_STONE_STATE.put(player.m_20148_(), true);
            if (prev == null || !prev) {
                player.m_5661_(Component.m_237115_("morph.ability.troll.stone"), true);
            }
        } else {
            // The unstone message needs a previous true, so a troll that was never stone gets no
            // message at night.
            Boolean prev = TROLL_STONE_STATE.put(player.m_20148_(), false);
            if (prev != null && prev) {
                player.m_5661_(Component.m_237115_("morph.ability.troll.unstone"), true);
            }
        }
    }

    /**
     * For the nine alexsmobs ids also listed in isFireImmune, cancels three specific damage types
     * and clears the fire overlay. Any exception, including one from a missing registry key, is
     * swallowed so the rest of applyMorphHurt continues.
     */
    private static void handleAlexsMobsProtections(net.minecraft.world.entity.player.Player player, EntityType<?> morphType, LivingHurtEvent event) {
        try {
            String regName = ForgeRegistries.ENTITY_TYPES.getKey(morphType).toString();
            if (regName.equals("alexsmobs:riverwolf")
                    || regName.equals("alexsmobs:toucan")
                    || regName.equals("alexsmobs:guster")
                    || regName.equals("alexsmobs:laviathan")
                    || regName.equals("alexsmobs:cosmaw")
                    || regName.equals("alexsmobs:void_worm")
                    || regName.equals("alexsmobs:endergrade")
                    || regName.equals("alexsmobs:warped_mosco")
                    || regName.equals("alexsmobs:straddler")) {
                if (event.getSource().m_276093_(DamageTypes.f_268468_)
                        || event.getSource().m_276093_(DamageTypes.f_268631_)
                        || event.getSource().m_276093_(DamageTypes.f_268546_)) {
                    event.setCanceled(true);
                    MorphFireVisual.clear(player);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Drops the per-player state held here and in several helpers for the given UUID. The creeper
     * and guardian handlers are each wrapped, so a failure there is only logged and the remaining
     * clears still run. The final forceDropGrab frees carried entities in place, because no player
     * object is available here.
     */
    public static void clearPlayer(java.util.UUID uuid) {
        try { MorphCreeperHandler.clearPlayer(uuid); } catch (Throwable _t) { try { LOGGER.warn("[Morph] CreeperHandler temizligi basarisiz: {}", _t.toString()); } catch (Throwable __t) {} }
        try { MorphGuardianHandler.clearPlayer(uuid); } catch (Throwable _t) { try { LOGGER.warn("[Morph] GuardianHandler temizligi basarisiz: {}", _t.toString()); } catch (Throwable __t) {} }
        endermanAngerLevel.remove(uuid);
        clearEndermanWaterState(uuid);
        SculptorGeomancy.clear(uuid);
        sugarBoostCooldown.remove(uuid);
        abilityKeyLatch.remove(uuid);
        TROLL_STONE_STATE.remove(uuid);
        PUFFER_STATE.remove(uuid);
        dragonStreamTicks.remove(uuid);
        dragonStreamWarned.remove(uuid);
        dragonStreamAuto.remove(uuid);
        try { ModdedMobAbilityHelper.clearBeamDriver(uuid); AcBeamChannel.clearFor(uuid); } catch (Throwable _t) { LOGGER.warn("[Morph] AC isin surucusu temizligi basarisiz: {}", _t.toString()); }
        forceDropGrab(uuid);
    }

    /**
     * Matches by path only, so a fire_dragon, ice_dragon or lightning_dragon in any namespace
     * counts; null is false.
     */
    public static boolean isDragonMorphType(EntityType<?> type) {
        if (type == null) return false;
        String p = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
        return p.equals("fire_dragon") || p.equals("ice_dragon") || p.equals("lightning_dragon");
    }

    /**
     * onPlayerTickWithMorph passes a null type here for unmorphed players.
     */
    public static boolean canClawGrab(EntityType<?> type) {
        return CarryCarriers.canGrab(type);
    }

    /**
     * The one-element array is a mutable cell the capability lambda writes into. Without the
     * capability or a current morph, the default CLAW is returned.
     */
    private static CarryCarriers.Style carryStyle(net.minecraft.world.entity.player.Player player) {
        final CarryCarriers.Style[] resolved = new CarryCarriers.Style[] {CarryCarriers.Style.CLAW};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> readCarryStyle(resolved, cap));
        return resolved[0];
    }

    private static boolean isEagleCarrier(net.minecraft.world.entity.player.Player player) {
        return carryStyle(player) == CarryCarriers.Style.EAGLE;
    }

    /**
     * Same pattern as carryStyle: CLAW unless the capability reports a morph, in which case
     * CarryCarriers.grip decides.
     */
    private static CarryCarriers.Grip carryGrip(net.minecraft.world.entity.player.Player player) {
        final CarryCarriers.Grip[] g = new CarryCarriers.Grip[] {CarryCarriers.Grip.CLAW};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> readCarryGrip(g, cap));
        return g[0];
    }

    /**
     * The field is looked up once, then get() is called on its value each time to obtain the
     * SoundEvent. Null is returned when the class or field is missing, the value is null, or the
     * result is not a SoundEvent, and playGrabSound then uses a vanilla sound.
     */
    private static net.minecraft.sounds.SoundEvent amEagleIdleSound() {
        try {
            if (AM_EAGLE_IDLE_FIELD == null) {
                Class<?> reg = Class.forName("com.github.alexthe666.alexsmobs.misc.AMSoundRegistry");
                AM_EAGLE_IDLE_FIELD = reg.getField("BALD_EAGLE_IDLE");
            }
            Object ro = AM_EAGLE_IDLE_FIELD.get(null);
            if (ro == null) return null;
            Object se = ro.getClass().getMethod("get").invoke(ro);
            return (se instanceof net.minecraft.sounds.SoundEvent s) ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Silent when the config switch is off or the volume is zero or less. Eagle carriers use the
     * reflected eagle sound, or a vanilla fallback, at pitch 1.05 on grab and 0.8 on release; all
     * other carriers play one sound at pitch 0.7 for both.
     */
    private static void playGrabSound(net.minecraft.world.entity.player.Player player, boolean grab) {
        if (!Config.CARRY_GRAB_SOUNDS.get()) return;
        float vol = Config.CARRY_GRAB_SOUND_VOLUME.get().floatValue();
        if (vol <= 0.0f) return;
        if (isEagleCarrier(player)) {
            net.minecraft.sounds.SoundEvent eagle = amEagleIdleSound();
            net.minecraft.sounds.SoundEvent sound = (eagle != null) ? eagle : SoundEvents.f_12188_;
            player.m_5496_(sound, vol, grab ? 1.05f : 0.8f);
        } else {
            player.m_5496_(SoundEvents.f_12316_, vol, 0.7f);
        }
    }

    /**
     * Players, villager types, the mca namespace, EnderDragon and WitherBoss, and a few modded
     * classes matched by name can never be carried. The modded tests use class names, so they work
     * without those mods on the classpath: substring checks for the mca and dragon base classes,
     * exact names for the two others.
     */
    private static boolean isUngrabbable(LivingEntity target) {
        if (target instanceof Player) return true;
        if (target instanceof AbstractVillager) return true;
        net.minecraft.resources.ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (typeKey != null && "mca".equals(typeKey.m_135827_())) return true;
        if (target instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon) return true;
        if (target instanceof net.minecraft.world.entity.boss.wither.WitherBoss) return true;
        String cn = target.getClass().getName();
        String cnc = cn.toLowerCase(java.util.Locale.ROOT);
        if (cnc.contains("villagerentitymca") || cnc.contains(".mca.")) return true;
        if (cn.contains("EntityDragonBase")) return true;
        if (cn.equals("com.github.alexthe666.iceandfire.entity.EntityMyrmexQueen")) return true;
        if (cn.equals("com.github.alexthe666.alexsmobs.entity.EntityVoidWorm")) return true;
        return false;
    }

    /**
     * One server tick of an auto dragon stream started by startDragonStreamAuto. The counter
     * starts at 0, when a sound plays, and is incremented and stored. Every pulseInterval ticks a
     * breath pulse fires. The interval and the total length both come from MorphAbilityRouting as
     * functions of the age factor, which stays 0 without a variant. When the count reaches the
     * maximum, the maps are cleared and finishDragonStream sets the cooldown.
     */
    private static void tickDragonStream(net.minecraft.world.entity.player.Player player, EntityType<?> morphType) {
        java.util.UUID uuid = player.m_20148_();
        // Only streams marked auto run; without the flag the method returns before touching the
        // counter.
        if (!dragonStreamAuto.getOrDefault(uuid, false)) return;
        int t = dragonStreamTicks.getOrDefault(uuid, 0);
        if (t == 0) {
            player.m_5496_(SoundEvents.f_11874_, 0.9f, 0.55f);
        }
        t++;
        dragonStreamTicks.put(uuid, t);
        float[] ageFactor = new float[]{0f};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> readDragonStreamAge(ageFactor, cap));
        int pulseInterval = MorphAbilityRouting.dragonPulseInterval(ageFactor[0]);
        if (t % pulseInterval == 0) {
            ModdedMobAbilityHelper.dragonBreathStream(player, morphType);
        }
        // The speed bonus is reapplied every tick, so an age change mid-stream takes effect on the
        // next tick.
        applyDragonStreamSpeed(player, ageFactor[0]);
        int maxTicks = MorphAbilityRouting.dragonStreamTicks(ageFactor[0]);
        if (t >= maxTicks) {
            dragonStreamTicks.remove(uuid);
            dragonStreamAuto.remove(uuid);
            finishDragonStream(player, t);
        }
    }

    /**
     * A fixed modifier id, so the bonus can be found and removed again and applyDragonStreamSpeed
     * never stacks it.
     */
    private static final java.util.UUID DRAGON_STREAM_SPEED_UUID =
            java.util.UUID.fromString("a3c9f0d2-4e6b-4f8a-9c1d-2e5b7a4f0c31");

    /**
     * Removes any earlier modifier with this id, then adds a MULTIPLY_TOTAL bonus of 0.08 + 0.32 ×
     * age when the age exceeds 0.05. Example: age 0.5 gives 0.24, so speed × 1.24, and age 1 gives
     * 0.40. Any failure is swallowed.
     */
    private static void applyDragonStreamSpeed(net.minecraft.world.entity.player.Player player, float ageFactor) {
        try {
            net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                    player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
            if (speed == null) return;
            net.minecraft.world.entity.ai.attributes.AttributeModifier existing =
                    speed.m_22111_(DRAGON_STREAM_SPEED_UUID);
            if (existing != null) speed.m_22130_(existing);
            if (ageFactor > 0.05f) {
                speed.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        DRAGON_STREAM_SPEED_UUID, "dragon_stream_speed",
                        0.08 + ageFactor * 0.32,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Called when the stream ends and every tick for non-dragon morphs; with no modifier present
     * it changes nothing.
     */
    private static void removeDragonStreamSpeed(net.minecraft.world.entity.player.Player player) {
        try {
            net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                    player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
            if (speed == null) return;
            net.minecraft.world.entity.ai.attributes.AttributeModifier existing =
                    speed.m_22111_(DRAGON_STREAM_SPEED_UUID);
            if (existing != null) speed.m_22130_(existing);
        } catch (Throwable ignored) {}
    }

    // Looks up the Ice and Fire roar sound matching the dragon kind and age, or null if unavailable.
    private static net.minecraft.sounds.SoundEvent iafDragonRoar(EntityType<?> morphType, float ageFactor) {
        // Age bands: below 0.5 CHILD, below 0.8 TEEN, otherwise ADULT. For example an ice dragon
        // at 0.65 reads the field ICEDRAGON_TEEN_ROAR by name; any reflection failure yields null.
        try {
            String prefix = null;
            if (MorphVariant.isIceAndFireDragon(morphType)) {
                String p = ForgeRegistries.ENTITY_TYPES.getKey(morphType).m_135815_();
                prefix = switch (p) {
                    case "fire_dragon" -> "FIREDRAGON";
                    case "ice_dragon" -> "ICEDRAGON";
                    case "lightning_dragon" -> "LIGHTNINGDRAGON";
                    default -> null;
                };
            }
            if (prefix == null) return null;
            String age = ageFactor < 0.5 ? "CHILD" : ageFactor < 0.8 ? "TEEN" : "ADULT";
            Class<?> reg = Class.forName("com.github.alexthe666.iceandfire.misc.IafSoundRegistry");
            java.lang.reflect.Field f = reg.getField(prefix + "_" + age + "_ROAR");
            Object se = f.get(null);
            return (se instanceof net.minecraft.sounds.SoundEvent s) ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gated by CARRY_ROAR_SOUNDS. The morph and age are read from the capability; the dragon roar
     * is used when one is found, otherwise a vanilla sound. The start plays at volume 1.2 and
     * pitch 1.0, the end at 0.9 and 0.85.
     */
    private static void playDragonRoar(net.minecraft.world.entity.player.Player player, boolean start) {
        if (!Config.CARRY_ROAR_SOUNDS.get()) return;
        final EntityType<?>[] morphType = new EntityType<?>[]{null};
        final float[] age = new float[]{0f};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> readDragonRoarState(morphType, age, cap));
        net.minecraft.sounds.SoundEvent roar = (morphType[0] != null) ? iafDragonRoar(morphType[0], age[0]) : null;
        net.minecraft.sounds.SoundEvent sound = roar != null ? roar : SoundEvents.f_11894_;
        player.m_5496_(sound, start ? 1.2f : 0.9f, start ? 1.0f : 0.85f);
    }

    /**
     * Ticks elapsed in each player's Frostmaw breath; an entry exists only while a breath runs,
     * and that presence is what blocks a second start.
     */
    private static final java.util.Map<java.util.UUID, Integer> frostBreathTicks = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<java.util.UUID, Boolean> frostBreathSpawned = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The effect entity spawned for the breath, kept so tickFrostmawBreath can respawn it when it
     * disappears.
     */
    private static final java.util.Map<java.util.UUID, Entity> frostBreathEntity = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Refuses while frostmaw_breath is cooling down or a breath already runs, each with its own
     * message. Otherwise registers the breath at tick 0, opens MorphFrostAbilityGate and fires the
     * first breath through ModdedMobAbilityHelper; tickFrostmawBreath then drives it and later
     * closes the gate.
     */
    private static void startFrostmawBreath(net.minecraft.world.entity.player.Player player) {
        java.util.UUID uuid = player.m_20148_();
        if (MorphManager.isAbilityOnCooldown(uuid, "frostmaw_breath")) {
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.cooldown"), true);
            return;
        }
        if (frostBreathTicks.containsKey(uuid)) {
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.active"), true);
            return;
        }
        frostBreathTicks.put(uuid, 0);
        frostBreathSpawned.put(uuid, Boolean.TRUE);
        MorphFrostAbilityGate.open(player);
        ModdedMobAbilityHelper.frostmawIceBreath(player);
    }

    /**
     * Runs each server tick from onPlayerTickWithMorph. While the morph is still frostmaw it ticks
     * the capability, respawns the effect entity one block ahead of the eyes every 10 ticks if it
     * is gone, calls the pulse on ticks 10 to 90 (nine times) and draws the trail every tick. At
     * tick 100, or at once if the morph changed, all three maps are cleared, the gate closed, the
     * ability deactivated and a six-second frostmaw_breath cooldown set.
     */
    private static void tickFrostmawBreath(net.minecraft.world.entity.player.Player player, EntityType<?> morphType) {
        java.util.UUID uuid = player.m_20148_();
        Integer current = frostBreathTicks.get(uuid);
        if (current == null) return;
        // morphType is null when the player unmorphed mid-breath, which ends the breath on this
        // tick with the cooldown.
        boolean stillFrostmaw = morphType != null && "frostmaw".equals(
                ForgeRegistries.ENTITY_TYPES.getKey(morphType).m_135815_());
        int t = current + 1;
        if (stillFrostmaw) {
            MowzieAbilityBridge.tickCapability(player);
            // Every 10 ticks, respawn the ice breath effect entity if it is gone.
            if (t % 10 == 0) {
                Entity alive = frostBreathEntity.get(uuid);
                if (alive == null || alive.m_213877_()) {
                    Entity again = MowzieAbilityBridge.spawnEffectEntity(
                            player, "com.bobmowzie.mowziesmobs.server.entity.effects.EntityIceBreath",
                            player.m_20299_(1.0f).m_82549_(player.m_20154_().m_82490_(1.0)), false, 0.0);
                    if (again != null) frostBreathEntity.put(uuid, again);
                }
            }
            if (t % 10 == 0 && t < 100) {
                ModdedMobAbilityHelper.frostmawIceBreathPulse(player, false);
            }
            ModdedMobAbilityHelper.frostmawBreathTrail(player);
        }
        if (!stillFrostmaw || t >= 100) {
            frostBreathTicks.remove(uuid);
            frostBreathSpawned.remove(uuid);
            frostBreathEntity.remove(uuid);
            MorphFrostAbilityGate.close(player);
            MowzieAbilityBridge.deactivate(player, "ICE_BREATH_ABILITY");
            MorphManager.setAbilityCooldown(uuid, "frostmaw_breath", 6);
            return;
        }
        frostBreathTicks.put(uuid, t);
    }

    /**
     * Starts the auto stream that tickDragonStream advances. On cooldown it warns only once:
     * dragonStreamWarned stays set until a stream starts or finishes, so repeated presses stay
     * quiet. A stream already running only gets a message. The start message passes the stream
     * length in whole seconds.
     */
    private static void startDragonStreamAuto(net.minecraft.world.entity.player.Player player) {
        java.util.UUID uuid = player.m_20148_();
        if (MorphManager.isAbilityOnCooldown(uuid, "dragon_breath_stream")) {
            if (!dragonStreamWarned.getOrDefault(uuid, false)) {
                dragonStreamWarned.put(uuid, true);
                player.m_5661_(Component.m_237115_("morph.ability.dragon.cooldown"), true);
            }
            return;
        }
        if (dragonStreamTicks.containsKey(uuid)) {
            player.m_5661_(Component.m_237115_("morph.ability.dragon.active"), true);
            return;
        }
        dragonStreamAuto.put(uuid, true);
        dragonStreamTicks.put(uuid, 0);
        dragonStreamWarned.remove(uuid);
        // The roar and the message play at start; tickDragonStream plays its own first-tick sound
        // on the next server tick.
        playDragonRoar(player, true);
        player.m_5661_(Component.m_237110_(dragonStreamStartKey(player),
                dragonStreamSeconds(player)), true);
    }

    /** Oyuncunun şu an tuttuğu varlıklar. */
    private static final Map<UUID, List<Entity>> dragonGrabbed = new ConcurrentHashMap<>();
    /** Vurulan taşınan varlıklar için sarsma efekti süresi (tick). */
    private static final Map<UUID, Integer> carriedShakeFx = new ConcurrentHashMap<>();

    /** Taşınan varlığa verilen vuruş hasarı sürerken true. */
    private static boolean shakeDamageInProgress = false;

    /** Yakalamadan sonra bırakmanın engellendiği son tick. */
    private static final Map<UUID, Integer> grabGraceUntil = new ConcurrentHashMap<>();
    /** Yakalamanın başladığı tick. */
    private static final Map<UUID, Integer> grabStartTick = new ConcurrentHashMap<>();

    /** Ejderha akış süresini saniye olarak metne çevirir. */
    private static String dragonStreamSeconds(Player player) {
        // Uses age 1 unless the variant gives a positive age factor, then converts the stream
        // length in ticks to seconds with the ROOT locale and no decimals. Example: 140 ticks
        // gives 7.
        float age = 1.0f;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap != null && cap.getCurrentVariant() != null) {
                float f = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
                if (f > 0.0f) age = f;
            }
        } catch (Throwable ignored) {}
        double secs = MorphAbilityRouting.dragonStreamTicks(age) / 20.0d;
        return String.format(Locale.ROOT, "%.0f", secs);
    }

    /** Akış başlangıç mesajı için elemente özel dil anahtarı; dilde yoksa genel anahtar. */
    private static String dragonStreamStartKey(Player player) {
        // Builds the base key plus .fire, .ice or .lightning from the morph path. It falls back to
        // the base key when the language has no such entry, the morph is not a dragon path, or
        // anything fails.
        String base = "morph.ability.dragon.stream_start";
        try {
            EntityType<?> type = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(IMorphCapability::getCurrentMorph).orElse(null);
            if (type == null) return base;
            String path = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
            String element = switch (path) {
                case "fire_dragon" -> "fire";
                case "ice_dragon" -> "ice";
                case "lightning_dragon" -> "lightning";
                default -> null;
            };
            if (element == null) return base;
            String key = base + "." + element;
            return Language.m_128107_().m_6722_(key) ? key : base;
        } catch (Throwable ignored) { return base; }
    }

    /** Akışı kapatır; akış yeterince uzun sürdüyse bekleme süresi koyar ve bitişi bildirir. */
    private static void finishDragonStream(Player player, int ticks) {
        // Also clears the maps that tickDragonStream already cleared; doing it again is harmless.
        // A tick count under 6 skips the cooldown, roar and message, so a very short stream ends
        // silently.
        UUID uuid = player.m_20148_();
        removeDragonStreamSpeed(player);
        dragonStreamTicks.remove(uuid);
        dragonStreamWarned.remove(uuid);
        dragonStreamAuto.remove(uuid);
        if (ticks >= 6) {
            MorphManager.setAbilityCooldown(uuid, "dragon_breath_stream", 15);
            playDragonRoar(player, false);
            player.m_5661_(Component.m_237115_("morph.ability.dragon.stream_end"), true);
        }
    }

    /** Varlık herhangi bir oyuncu tarafından tutuluyor mu. */
    private static boolean isEntityGrabbed(Entity target) {
        // A linear scan over every player's list, using List.contains, so cost grows with the
        // number of carriers and carried entities.
        for (List<Entity> list : dragonGrabbed.values()) {
            if (list.contains(target)) return true;
        }
        return false;
    }

    /** Aynı anda taşınabilecek varlık sayısı. */
    private static int grabCapacity(Player player) {
        // Starts at 1, lets applyGrabCapacity raise it for grabbing dragon morphs by age, then
        // CARRY_SINGLE_TARGET (default true) caps it back to 1.
        int[] cap = new int[]{1};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(c -> applyGrabCapacity(cap, c));
        if (boolConf(Config.CARRY_SINGLE_TARGET, true)) cap[0] = Math.min(cap[0], 1);
        return cap[0];
    }

    /**
     * Returns the default when the spec is null or reading it throws.
     */
    private static boolean boolConf(ForgeConfigSpec.BooleanValue v, boolean def) {
        try { return v == null ? def : v.get(); } catch (Throwable ignored) { return def; }
    }

    /** Taşınan varlık sayısına göre hız çarpanı; taşınan yoksa 1. */
    public static float carrySlowFactor(UUID playerId) {
        // Returns 1 − per × count, never below the floor, with the floor itself capped at 1.
        // Example with the defaults 0.12 and 0.5: one entity gives 0.88, three give 0.64, and five
        // would give 0.4 so they are held at 0.5.
        List<Entity> list = dragonGrabbed.get(playerId);
        if (list == null || list.isEmpty()) return 1.0f;
        double per = doubleConf(Config.CARRY_SLOW_PER_ENTITY, 0.12);
        double floor = doubleConf(Config.CARRY_SLOW_FLOOR, 0.5);
        return (float) Math.max(Math.min(1.0, floor), 1.0 - per * list.size());
    }

    /**
     * Same fallback rule as boolConf for double values.
     */
    private static double doubleConf(ForgeConfigSpec.DoubleValue v, double def) {
        try { return v == null ? def : v.get(); } catch (Throwable ignored) { return def; }
    }

    /** Taşıyıcının NBT'deki morph boyutu; yoksa oyuncunun kendi boyutu. */
    public static float[] carrierSize(Player player) {
        // Reads morph_width and morph_height from persistent data; a value of 0 or less falls back
        // to the live box. The result is at least 0.2 wide and 0.4 tall, so scores computed from
        // it never start from zero.
        float w = 0F;
        float h = 0F;
        try {
            w = player.getPersistentData().m_128457_("morph_width");
            h = player.getPersistentData().m_128457_("morph_height");
        } catch (Throwable ignored) {}
        if (w <= 0F) w = player.m_20205_();
        if (h <= 0F) h = player.m_20206_();
        return new float[]{Math.max(0.2F, w), Math.max(0.4F, h)};
    }

    /** Hedef, taşıyıcının boyutuna (ejderhada yaşına) göre taşınabilir mi. */
    public static boolean canCarrySize(Player player, Entity target) {
        // The config ratio, default 1.5, is adjusted by MorphAbilityRouting.carrySizeRatio for
        // dragons by age. Both boxes are then scored the same way and compared by canCarryBySize.
        // Non-dragon morphs and failures leave the age at 0.
        double ratio = doubleConf(Config.CARRY_MAX_SIZE_RATIO, 1.5);
        boolean dragon = false;
        float age = 0.0F;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap != null && cap.getCurrentMorph() != null) {
                EntityType<?> morph = cap.getCurrentMorph();
                dragon = isDragonMorphType(morph);
                if (dragon && cap.getCurrentVariant() != null) {
                    age = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
                }
            }
        } catch (Throwable ignored) {}
        ratio = MorphAbilityRouting.carrySizeRatio(dragon, age, ratio);
        float[] c = carrierSize(player);
        double carrierScore = MorphAbilityRouting.carrySizeScore(c[0], c[1]);
        double targetScore = MorphAbilityRouting.carrySizeScore(target.m_20205_(), target.m_20206_());
        return MorphAbilityRouting.canCarryBySize(carrierScore, targetScore, ratio);
    }

    /** Yakalama menzili: taşınan her varlıkla daralır, ayara göre taşıyıcı boyutuyla ölçeklenir. */
    public static double grabRange(Player player) {
        // Shrinks by per for each entity already held, but never below the smaller of base and
        // min. With CARRY_GRAB_SIZE_SCALE on, the result is scaled by the larger carrier dimension
        // over 1.8, clamped to 0.6–2.0. Example with defaults: two held give 3.5 − 1.4 = 2.1; a
        // carrier 3.6 tall doubles that to 4.2, and a 0.6 × 0.8 carrier scales it by 0.6 to 1.26.
        double base = doubleConf(Config.CARRY_GRAB_MAX_DISTANCE, 3.5);
        double per = doubleConf(Config.CARRY_GRAB_RANGE_PER_ENTITY, 0.7);
        double min = doubleConf(Config.CARRY_GRAB_RANGE_MIN, 1.5);
        int held = 0;
        List<Entity> cırnak = dragonGrabbed.get(player.m_20148_());
        if (cırnak != null) held = cırnak.size();
        double range = Math.max(Math.min(base, min), base - per * held);
        if (boolConf(Config.CARRY_GRAB_SIZE_SCALE, true)) {
            float[] c = carrierSize(player);
            // 1.8 (oyuncu boyu) referans alınır; çarpan 0.6 ile 2.0 arasında tutulur.
            double sizeboyut = Math.max(c[0], c[1]);
            double refRange = 1.8;
            double sizeFactor = sizeboyut / refRange;
            sizeFactor = Math.max(0.6, Math.min(2.0, sizeFactor));
            range *= sizeFactor;
        }
        return range;
    }

    /** Varlığa sağ tıklamada yakalamayı dener. */
    @SubscribeEvent
    public static void onGrabEntity(PlayerInteractEvent.EntityInteract event) {
        // Only server-side interactions that nothing has cancelled yet are handled.
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return; // the off hand's interaction would release the prey at once
        Player player = event.getEntity();
        // Spectators never grab.
        if (player.m_5833_()) return;
        // tryClawGrab decides, inside the capability lambda, whether this interaction becomes a
        // grab and cancels the event.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(c -> tryClawGrab(player, event, c));
    }

    /** Varlığa sağ tıklamada, hedef binilebilirse ona biner. */
    @SubscribeEvent
    public static void onMountEntity(PlayerInteractEvent.EntityInteract event) {
        // Shares the entity interaction with onGrabEntity; this handler steps aside whenever the
        // player could claw-grab with an empty hand, so only one of them acts. Refusals come in
        // order: config off, player dead, spectating or already riding, target missing, self or
        // carried, claw grab possible, target not mountable, sneaking, protected held item,
        // feeding item for an animal.
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        if (!mountRideableEnabled()) return;
        Player player = event.getEntity();
        if (player == null || !player.m_6084_() || player.m_5833_()) return;
        if (player.m_20159_()) return; // zaten biniyor
        Entity target = event.getTarget();
        if (target == null || target == player) return;
        // Oyuncunun kendi tuttuğu varlığa binilmez.
        List<Entity> cırnak = dragonGrabbed.get(player.m_20148_());
        if (cırnak != null && cırnak.contains(target)) return;
        EntityType<?> morphM = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
            .map(IMorphCapability::getCurrentMorph).orElse(null);
        // Boş elle pençeyle yakalayabilen morph binmez, yakalar.
        if (player.m_21205_().m_41619_() && canClawGrab(morphM)) return;
        if (!isMountableTarget(target)) return;
        // Sneaking always leaves the interaction to vanilla.
        if (player.m_6144_()) return;
        // Korunan bir eşya eldeyse binme yerine eşya kullanılır.
        ResourceLocation heldItem = ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_());
        if (MorphMountPolicy.protectedItem(heldItem == null ? null : heldItem.toString())) return;
        // Hayvanı besleyen eşya eldeyse beslemeye izin verilir.
        if (!player.m_21205_().m_41619_()
            && target instanceof Animal an
            && an.m_6898_(player.m_21205_())) return;
        // The ride call can still refuse; the event then stays uncancelled and the normal
        // interaction proceeds.
        if (!player.m_20329_(target)) return;
        event.setCanceled(true);
        player.m_5661_(Component.m_237110_("morph.mount.riding", target.m_7755_()), true);
    }

    /** MOUNT_RIDEABLE ayarı; okunamazsa açık sayılır. */
    private static boolean mountRideableEnabled() {
        try { return Config.MOUNT_RIDEABLE.get(); }
        catch (Throwable ignored) { return true; }
    }

    /** Canlı hedefin türü binme kuralına uyuyor mu. */
    private static boolean isMountableTarget(Entity target) {
        // Passes the id string, true, whether the entity is an Enemy, and the normalised extra
        // list. Non-living or unregistered entities are never mountable.
        if (!(target instanceof LivingEntity)) return false;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (id == null) return false;
        boolean hostile = target instanceof Enemy;
        return MorphMountPolicy.isMountable(
            id.toString(),
            true,
            hostile,
            mountExtraRideable());
    }

    /** Ayardaki ek binilebilir türler; kırpılmış, küçük harfli, boşlar atılmış. */
    private static Collection<String> mountExtraRideable() {
        // The config is read and normalised on every call; any failure yields an empty list.
        try {
            List<? extends String> raw = Config.MOUNT_EXTRA_RIDEABLE.get();
            List<String> out = new ArrayList<>();
            for (String s : raw) if (s != null) {
                String t = s.trim().toLowerCase(Locale.ROOT);
                if (!t.isEmpty()) out.add(t);
            }
            return out;
        } catch (Throwable ignored) { return List.of(); }
    }

    /**
     * Hedefi yakalar; hedef zaten tutuluyorsa bırakır. Yalnızca sunucuda çalışır.
     *
     * @return yakalama ya da bırakma gerçekleştiyse true
     */
    private static boolean grabTarget(Player player, LivingEntity target) {
        // Checks in order: side, ungrabbable type, already held, distance, size, capacity. An
        // entity already held goes to releaseOneGrab and counts as handled. Each refusal shows its
        // own message and returns false.
        if (player == null || target == null) return false;
        if (player.m_9236_().f_46443_) return false;
        if (isUngrabbable(target)) {
            player.m_5661_(Component.m_237115_("morph.grab.cant"), true);
            return false;
        }
        if (isEntityGrabbed(target)) {
            releaseOneGrab(player, target); return true;
        }
        double maxRange = grabRange(player);
        // The distance is between the two feet positions, not between boxes, so the edge of a long
        // entity can be close while its feet are out of range.
        if (player.m_20182_().m_82554_(target.m_20182_()) > maxRange) {
            player.m_5661_(Component.m_237110_("morph.grab.too_far", String.format(Locale.ROOT, "%.1f", maxRange)), true);
            return false;
        }
        if (!canCarrySize(player, target)) {
            float[] car = carrierSize(player);
            // A refused size check is also logged with both boxes, formatted to two decimals.
            LOGGER.info("[MorphGrab] '{}' reddedildi: kendinden buyuk (hedef {}x{} > tasiyici {}x{})",
                target.m_7755_().getString(),
                String.format(Locale.ROOT, "%.2f", target.m_20205_()),
                String.format(Locale.ROOT, "%.2f", target.m_20206_()),
                String.format(Locale.ROOT, "%.2f", car[0]),
                String.format(Locale.ROOT, "%.2f", car[1]));
            player.m_5661_(Component.m_237115_("morph.grab.too_big"), true);
            return false;
        }
        List<Entity> list = dragonGrabbed.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>());
        int gesCap = grabCapacity(player);
        if (list.size() >= gesCap) {
            player.m_5661_(Component.m_237115_("morph.grab.full"), true);
            return false;
        }
        // The entity is frozen at once; tickDragonGrab moves it from the next tick. The grace
        // stamp makes dropGrabbedMob do nothing until grabGraceTicks ticks have passed.
        list.add(target);
        // Tutulan varlık yerçekimsiz ve durgun.
        target.m_20242_(true);
        target.m_20334_(0.0, 0.0, 0.0);
        grabGraceUntil.put(player.m_20148_(), player.f_19797_ + grabGraceTicks());
        grabStartTick.put(player.m_20148_(), player.f_19797_);
        sendGrabAnim(player, true);
        playGrabSound(player, true);
        player.m_5661_(grabMessage(player, target), true);
        return true;
    }

    /** Tutma biçimine göre yakalama mesajı; dilde özel anahtar yoksa genel anahtar. */
    private static Component grabMessage(Player player, Entity target) {
        // The suffix from MorphAbilityRouting.grabMessageSuffix depends on the grip name. A
        // suffixed key missing from the language, or any failure, falls back to the plain grabbed
        // key.
        String name = target.m_7755_().getString();
        String suffix = MorphAbilityRouting.grabMessageSuffix(holdGripName(player, target));
        String key = "morph.grab.grabbed" + suffix;
        try {
            if (!suffix.isEmpty() && !Language.m_128107_().m_6722_(key)) key = "morph.grab.grabbed";
        } catch (Throwable ignored) { key = "morph.grab.grabbed"; }
        return Component.m_237110_(key, name);
    }

    /** Hedefin tutulacağı noktanın tutma adı; bulunamazsa null. */
    private static String holdGripName(Player player, Entity target) {
        // Rebuilds the anchors the carry would use at rest, with a speed factor of 0, and picks
        // the hold: the dragon rule for the DRAGON kind, otherwise the anchor matching the prey
        // size and the kind's preferred tier. A missing morph or any failure yields null.
        try {
            if (player == null || target == null) return null;
            EntityType<?> morphType = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(IMorphCapability::getCurrentMorph).orElse(null);
            if (morphType == null) return null;
            MorphHoldAnchors.Kind kind = anchorKind(player, morphType);
            float renderSize = (kind == MorphHoldAnchors.Kind.DRAGON)
                ? dragonRenderSize(player) : 0F;
            List<MorphHoldAnchors.Anchor> anchors =
                MorphHoldAnchors.anchors(kind,
                    player.m_20205_(), player.m_20206_(), renderSize,
                    target.m_20205_(), target.m_20206_(), !player.m_20096_(),
                    0.0, mouthFlightStretch());
            MorphHoldAnchors.Anchor chosen =
                (kind == MorphHoldAnchors.Kind.DRAGON)
                ? MorphHoldAnchors.chooseDragonHold(anchors)
                : MorphHoldAnchors.chooseHold(anchors,
                    MorphHoldAnchors.preySize(
                        target.m_20205_(), target.m_20206_()),
                    MorphHoldAnchors.preferredTier(kind));
            if (chosen == null) return null;
            // Pençe tutuşu, talon tutan morphlarda TALON olarak adlandırılır.
            String name = chosen.part().gripName();
            if ("CLAW".equals(name) && CarryCarriers.grip(morphType) == CarryCarriers.Grip.TALON) {
                name = "TALON";
            }
            return name;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Boş elle nişan alınan varlığı yakalar. Işın bir varlığa değmezse ve
     * yakın bir bloğa bakılmıyorsa, tutma noktalarına en yakın varlık denenir.
     */
    public static boolean grabFromCrosshair(Player player) {
        // Needs the server, a non-spectator with an empty main hand, a morph that can grab, and a
        // grab range above 0.3. The ray stops 0.25 short of a block hit. A block within 4.5 blocks
        // also marks the aim as a usable block, which skips the anchor fallback. Example: range
        // 3.5 and a wall 2.0 away leave a ray of 1.75.
        if (player == null || player.m_9236_().f_46443_) return false;
        if (player.m_5833_() || !player.m_21205_().m_41619_()) return false;
        EntityType<?> morphType = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
            .map(IMorphCapability::getCurrentMorph).orElse(null);
        if (morphType == null || !canClawGrab(morphType)) return false;
        double reset = grabRange(player);
        if (reset <= 0.3) return false;
        try {
            Vec3 start = player.m_20299_(1.0f);
            Vec3 look = player.m_20252_(1.0f);
            double fortress = reset;
            boolean aimingAtUsableBlock = false;
            HitResult blockHit = player.m_19907_(reset, 1.0f, false);
            if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
                // Işın bloğun biraz önünde kesilir.
                double blockDistance = start.m_82554_(blockHit.m_82450_());
                fortress = Math.min(fortress, blockDistance - 0.25);
                aimingAtUsableBlock = blockDistance <= 4.5;
            }
            if (fortress <= 0.3) return false;
            Vec3 end = start.m_82549_(look.m_82490_(fortress));
            AABB box = player.m_20191_()
                .m_82369_(look.m_82490_(fortress)).m_82400_(1.0D);
            // The search covers the player's box stretched along the ray and grown by one block,
            // accepts living entities other than the player that pass m_6087_, and is limited to
            // fortress squared.
            EntityHitResult hit =
                ProjectileUtil.m_37287_(
                    player, start, end, box,
                    e -> e instanceof LivingEntity && e != player && e.m_6087_(),
                    fortress * fortress);
            if (hit != null && hit.m_82443_() instanceof LivingEntity lt) {
                return grabTarget(player, lt);
            }
            // Aiming at a block close enough to use gives up here, so the click is not taken from
            // the block by the anchor fallback.
            if (aimingAtUsableBlock) return false;
            LivingEntity anchored = nearestGrabbableByAnchor(player, morphType, fortress);
            if (anchored == null) return false;
            return grabTarget(player, anchored);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Görüş hattındaki, tutma noktalarına en yakın yakalanabilir varlık; yoksa null. */
    private static LivingEntity nearestGrabbableByAnchor(Player player, EntityType<?> morph, double radius) {
        // Scores each living candidate in line of sight by MorphHoldAnchors.minDistance from
        // anchors laid out along the player's horizontal facing and its right vector, keeping the
        // smallest. NaN means out of reach and is skipped. The box search uses radius + 1 so
        // entities just past the radius can still be scored.
        if (player == null || morph == null || !CarryCarriers.canGrab(morph)) return null;
        try {
            MorphHoldAnchors.Kind kind = anchorKind(player, morph);
            float renderSize = (kind == MorphHoldAnchors.Kind.DRAGON)
                ? dragonRenderSize(player) : 0F;
            Vec3 origin = player.m_20182_();
            // Yatay bakış yönü ve sağ yön.
            Vec3 firing = new Vec3(
                player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
            // Looking straight up or down leaves no horizontal facing; +z is used instead.
            if (firing.m_82556_() < 1.0E-4) firing = new Vec3(0.0, 0.0, 1.0);
            firing = firing.m_82541_();
            Vec3 right =
                new Vec3(-firing.f_82481_, 0.0, firing.f_82479_);
            boolean airborne = !player.m_20096_();
            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;
            List<LivingEntity> candidates = player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(radius + 1.0),
                e -> e != player && e.m_6084_() && e.m_6087_() && !isUngrabbable(e) && !isEntityGrabbed(e));
            for (LivingEntity e : candidates) {
                if (!player.m_142582_(e)) continue;
                double tw = e.m_20205_();
                double th = e.m_20206_();
                List<MorphHoldAnchors.Anchor> anchors =
                    MorphHoldAnchors.anchors(kind,
                        player.m_20205_(), player.m_20206_(), renderSize, tw, th, airborne,
                        0.0, mouthFlightStretch());
                double distance = MorphHoldAnchors.minDistance(anchors,
                    origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    firing.f_82479_, firing.f_82481_,
                    right.f_82479_, right.f_82481_,
                    e.m_20185_(), e.m_20186_() + th * 0.5, e.m_20189_(),
                    tw, th, radius);
                if (Double.isNaN(distance) || distance >= bestDist) continue;
                bestDist = distance;
                best = e;
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Morph için tutma noktası türü; belirlenemezse CLAW. */
    private static MorphHoldAnchors.Kind anchorKind(Player player, EntityType<?> morphType) {
        // A HAND grip wins over the carrier style. Otherwise the style maps one to one onto the
        // anchor kind, and CLAW is returned when either lookup throws.
        try {
            if (CarryCarriers.grip(morphType) == CarryCarriers.Grip.HAND) {
                return MorphHoldAnchors.Kind.HAND;
            }
        } catch (Throwable ignored) {}
        try {
            return switch (CarryCarriers.style(morphType)) {
                case DRAGON -> MorphHoldAnchors.Kind.DRAGON;
                case EAGLE -> MorphHoldAnchors.Kind.EAGLE;
                case CLAW -> MorphHoldAnchors.Kind.CLAW;
            };
        } catch (Throwable ignored) {}
        return MorphHoldAnchors.Kind.CLAW;
    }

    /** Taşınan canlı varlıklara boyutlarına göre hasar verir; isabet sayısını döndürür. */
    public static int punchCarried(Player player) {
        // Damages every carried living entity that is alive and fails m_20147_ by
        // CARRY_PUNCH_DAMAGE × shakeSizeFactor, iterating a copy of the list. Each hit that lands
        // starts an 8-tick tremble, and motion is zeroed after every attempt. Example: damage 4 on
        // a 0.3-wide entity gives a factor of 2.0 and 8 damage.
        if (player == null || player.m_9236_().f_46443_) return 0;
        List<Entity> list = dragonGrabbed.get(player.m_20148_());
        if (list == null || list.isEmpty()) return 0;
        float dihol = (float) doubleConf(Config.CARRY_PUNCH_DAMAGE, 4.0);
        if (dihol <= 0.0f) return 0;
        int hits = 0;
        for (Entity e : new ArrayList<>(list)) {
            if (e instanceof LivingEntity le && le.m_6084_() && !le.m_20147_()) {
                double factor = shakeSizeFactor(e);
                // The flag is set around each hit and reset in finally, so it is true only while
                // this class is applying a punch.
                shakeDamageInProgress = true;
                try {
                    if (le.m_6469_(player.m_9236_().m_269111_().m_269075_(player),
                        (float) (dihol * factor))) {
                        carriedShakeFx.put(e.m_20148_(), 8);
                        hits++;
                    }
                } finally { shakeDamageInProgress = false; }
                // Vuruşun verdiği itme sıfırlanır, varlık tutulmaya devam eder.
                e.m_20256_(Vec3.f_82478_);
            }
        }
        // One sound for the whole punch, only when at least one hit landed.
        if (hits > 0) player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_12316_, SoundSource.PLAYERS, 0.7f, 1.0f);
        return hits;
    }

    /** Once-per-key dedup for the mouth-geometry debug log. */
    private static final Set<String> MOUTH_GEOMETRY_LOGGED = ConcurrentHashMap.newKeySet();

    // =====================================================================
    // Carry — neutral punch
    // =====================================================================

    /** Server-side left-click on a carried mob: the attack is cancelled and
     *  turned into a carried punch instead. */
    @SubscribeEvent
    public static void onCarryPunchEntity(net.minecraftforge.event.entity.player.AttackEntityEvent event) {
        // Acts only when the clicked target is among the attacker's carried entities. The normal
        // attack is cancelled and every carried entity is punched, not only the clicked one.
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
        // No side check here; punchCarried returns 0 on the client.
        if (player == null || !player.m_6084_() || player.m_5833_()) return;
        punchCarried(player);
    }

    // =====================================================================
    // Carry — grab intent
    // =====================================================================

    /** Grab/drop toggle: drops what is held, otherwise tries to grab from the crosshair. */
    public static void toggleGrab(Player player) {
        // A non-empty held list means drop, which the grace window may still block; otherwise a
        // grab from the crosshair is tried.
        if (player == null || !player.m_6084_() || player.m_5833_()) return;
        var held = dragonGrabbed.get(player.m_20148_());
        if (held != null && !held.isEmpty()) { dropGrabbedMob(player); return; }
        grabFromCrosshair(player);
    }

    /** Right-click on a block: drops held mobs, otherwise grabs; the click is
     *  consumed when either happens. */
    @SubscribeEvent
    public static void onGrabRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Any entry in dragonGrabbed counts as holding. The click is cancelled and dropGrabbedMob
        // runs, which may still do nothing inside the grace window.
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
        // Runs for every mutantmonsters morph and passes the path, so MutantMorphHandler decides
        // which types pick up blocks; the event is not cancelled here.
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
        // Matches the full id mowziesmobs:frostmaw, so another namespace's frostmaw path does not
        // count here, unlike the path-only checks in executeAbility and tickFrostmawBreath.
        if (player == null) return false;
        try {
            EntityType<?> type = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> currentMorphOf(cap)).orElse(null);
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
        // Runs on both sides, and each side cancels the block use. The client only marks the
        // ground animation for this entity id. The server checks the frostmaw_quake cooldown and
        // sets 3 seconds only when the quake helper reports success.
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
        // A block click is passed as true and a click on air as false; any failure is ignored.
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

    /**
     * Called when the use input changes; failures are ignored.
     */
    public static void onSculptorUseInput(Player player, boolean held) {
        try {
            SculptorGeomancy.onUseChanged(player, held);
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onSculptorAttackEntity(AttackEntityEvent event) {
        // Unlike the other sculptor hooks, this one does not skip events that are already
        // cancelled.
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
        // Runs on both sides; the fall distance reset only happens while the descend grace holds.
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
        // Same rule as onGrabRightClickBlock, with no event to cancel.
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
        // Inside the grace window nothing happens; once it has passed, the stamp is removed and
        // every carried entity is released with a message.
        if (player == null) return;
        Integer until = grabGraceUntil.get(player.m_20148_());
        if (until != null) {
            if (player.f_19797_ < until) return;
            grabGraceUntil.remove(player.m_20148_());
        }
        releaseDragonGrab(player, true);
    }

    /**
     * At least 1; 6 when the config cannot be read.
     */
    private static int maxRainChain() {
        try { return Math.max(1, Config.ENDERMAN_RAIN_MAX_CHAIN.get()); }
        catch (Throwable ignored) { return 6; }
    }

    /**
     * True when the config cannot be read.
     */
    private static boolean holdInHandStyle() {
        try { return Config.CARRY_HOLD_IN_HAND.get(); }
        catch (Throwable ignored) { return true; }
    }

    // =====================================================================
    // Carry — debug access
    // =====================================================================

    /** Runs one grab tick on demand (server side only). */
    public static void debugTickGrab(Player player) {
        // Client calls are ignored.
        if (player == null || player.m_9236_().f_46443_) return;
        tickDragonGrab(player);
    }

    /** Clears the grab grace stamp for the given player. */
    public static void debugResetGrabGrace(java.util.UUID playerId) {
        if (playerId == null) return;
        grabGraceUntil.remove(playerId);
    }

    /**
     * Negative config values become 0; 10 when the config cannot be read.
     */
    private static int grabGraceTicks() {
        try { return Math.max(0, Config.CARRY_GRAB_GRACE_TICKS.get()); }
        catch (Throwable ignored) { return 10; }
    }

    /** Gives a released mob a small forward-and-up push along the player's horizontal look. */
    private static void tossReleased(Player player, Entity held) {
        // Example: facing +x gives motion (0.45, 0.28, 0). Looking straight up or down falls back
        // to +z.
        Vec3 lookH = new Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
        if (lookH.m_82556_() < 0.0001) {
            lookH = new Vec3(0.0, 0.0, 1.0);
        }
        lookH = lookH.m_82541_();
        held.m_20334_(lookH.f_82479_ * 0.45, 0.28, lookH.f_82481_ * 0.45);
    }

    /** Render size of the player's current morph, or 0 when unknown. */
    public static float dragonRenderSize(Player player) {
        // Only morphs that MorphVariant.isIceAndFireDragon accepts can yield a size, see
        // applyDragonRenderSize; anything else returns 0, which tickDragonGrab treats as no model
        // mouth.
        float[] out = {0.0F};
        try {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> applyDragonRenderSize(player, out, cap));
        } catch (Throwable ignored) {}
        return out[0];
    }

    // =====================================================================
    // Carry — mouth hold geometry
    // =====================================================================

    private static double anchorScale(MorphHoldAnchors.Anchor anchor) {
        // Only MOUTH anchors are scaled by the configured mouth distance; every other part keeps a
        // factor of 1.
        return anchor != null && anchor.part() == MorphHoldAnchors.Part.MOUTH ? mouthDistance() : 1.0;
    }

    /**
     * Clamped to 0.4–1.6; default 1.
     */
    private static double mouthDistance() {
        double v = doubleConf(Config.CARRY_MOUTH_DISTANCE, 1.0);
        return Math.max(0.4, Math.min(1.6, v));
    }

    /**
     * Clamped to 0–1; default 0.25.
     */
    private static double mouthFlightStretch() {
        double v = doubleConf(Config.CARRY_MOUTH_FLIGHT_STRETCH, 0.25);
        return Math.max(0.0, Math.min(1.0, v));
    }

    /** Debug log of the mouth-hold geometry, once per morph type and rounded render size. */
    private static void logMouthGeometry(Player player, float renderSize, Entity held) {
        // Off unless CARRY_GRAB_DEBUG is set. Logged once per key of morph id and rounded render
        // size, using the first carried entity, and also prints the legacy hitbox estimate for
        // comparison.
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


    // Entity UUID -> game time until which a just-released entity counts as resistant.
    private static final Map<UUID, Long> releaseResistUntil = new ConcurrentHashMap<>();

    // Carried entity UUID -> game time of its next struggle.
    private static final Map<UUID, Long> carriedNextStruggle = new ConcurrentHashMap<>();

    // Player UUID -> tick count until which the Ferrous Wroughtnaut counts as attacking.
    private static final Map<UUID, Integer> FERROUS_ATTACK_UNTIL = new ConcurrentHashMap<>();

    /**
     * Drives every carried entity of one player each server tick. It purges dead entries and
     * entries in another level, and drops an empty list. A dead, removed or spectating carrier
     * releases everything quietly, and holding an item drops everything with a message. Otherwise
     * it applies periodic shake damage, particles and m_21557_(true), resyncs positions, then
     * computes each carried entity's hold point from the grip, the carrier's motion and its index
     * in the list.
     */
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
            // Removing entries in another level means a dimension change leaves those entities
            // behind instead of carrying them across.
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
                // The interval is at least 1 tick. Example: interval 20 and damage 1 on a 0.6-wide
                // entity hit for 1 every 20 ticks and start a tremble of round(6 × 1.0) = 6 ticks,
                // clamped to 2–12.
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
                // Every 8 ticks each carried entity gets a particle burst at mid-height, shifted
                // sideways by up to half its width.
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
                        // Mobs failing m_21525_ get m_21557_(true) every tick; each release path
                        // calls m_21557_(false).
                        if (held instanceof Mob heldMob && !heldMob.m_21525_()) {
                            heldMob.m_21557_(true);
                        }
                    }
                    // Periodically resync carried entity positions to tracking clients.
                    if (player.f_19797_ % 5 == 0) {
                        // One teleport packet per carried entity, sent through the chunk source to
                        // its trackers every 5 ticks.
                        for (Entity held : heldList) {
                            if (held != null) {
                                serverLevel.m_7726_().m_8394_(held, new ClientboundTeleportEntityPacket(held));
                            }
                        }
                    }
                }
                // The horizontal look and its right-hand perpendicular form the carry frame; every
                // hold point below is base + look × forward + right × side.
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
                // On the ground 0.4 blocks per tick of horizontal speed counts as full speed, so
                // 0.2 gives 0.5. In the air, vertical speed counts at 0.6 and full speed is 0.6.
                double speedFactor = airborne ? Math.min(1.0, (hSpeed + 0.6 * vSpeed) / 0.6)
                        : Math.min(1.0, hSpeed / 0.4);
                // Each extra carried entity adds 15% sway, capped at 1.5 from five entities on.
                double countFactor = Math.min(1.5, 1.0 + 0.15 * (heldList.size() - 1));
                double swayIntensity = Config.CARRY_SWAY_INTENSITY.get();
                // Example with intensity 1 and one entity: airborne at full speed (0.07 + 0.18)
                // gives 0.25 blocks of sway; standing still on the ground gives 0.05.
                double swayAmp = ((airborne ? 0.07 : 0.05) + (airborne ? 0.18 : 0.04) * speedFactor) * countFactor
                        * swayIntensity;
                double bobAmp = swayAmp * 0.35;
                // The phase advances 0.21 rad per tick, and each entity is offset by 1.9 rad so
                // several carried entities sway out of step.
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
                    // Hand-hold example: a 0.6-wide player and a 0.6-wide entity at rest give 0.3
                    // + 0.3 + 0.8 = 1.4 blocks ahead, up to 1.75 at full speed.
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
                    // Indexes 2 and 3 form row 1, set 0.6 + 0.45 × width behind row 0; column 0
                    // goes to the right (+) and column 1 to the left.
                    double back = row * (0.6 + held.m_20205_() * 0.45);
                    double anchorSide = holdAnchor == null ? 0.0 : holdAnchor.side();
                    // An anchor's side offset wins; mouth holds stay centred; otherwise the offset
                    // depends on the grip. Example: a claw with a 0.5-wide entity gives ±(0.3 +
                    // 0.15) = ±0.45.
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
                    // Only above 0.02 blocks per tick: the hold point moves back along the
                    // movement direction by 0.35 × speedFactor × CARRY_LAG_INTENSITY.
                    if (mSpeed > 0.02) {
                        double lagAmp = 0.35 * speedFactor * Config.CARRY_LAG_INTENSITY.get();
                        x -= mx / mSpeed * lagAmp;
                        z -= mz / mSpeed * lagAmp;
                    }
                    Integer tremble = carriedShakeFx.get(held.m_20148_());
                    // While trembling, x and z jitter by up to ±0.08 × shakeSizeFactor and the
                    // counter drops by one per tick; at 1 the entry is removed.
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
                    // The first sighting schedules a struggle 1 to 1.5 intervals ahead, with an
                    // interval of at least 20 game ticks. When due, mobs swing the main hand, a
                    // 10-tick tremble starts and the next struggle is scheduled the same way.
                    // Example: interval 100 schedules it between 100 and 150 ticks later.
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
                    // How far below the carrier the entity hangs, growing with speed; used for
                    // plain mouth holds and for airborne holds that are neither in hand nor model
                    // mouth.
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
                        // On the ground these holds keep the entity near the carrier's feet
                        // height: 0.05 above by default, 0.15 for eagle or claw grips.
                        y = airborne ? base.f_82480_ - hang - held.m_20206_() * (isClaw ? 0.15 : 0.35) + bob
                                : !isEagle && !isClaw ? base.f_82480_ + 0.05 : base.f_82480_ + 0.15;
                    }
                    // Motion is zeroed and m_20242_ and noPhysics are set again every tick, so
                    // nothing the entity does between ticks lasts; its yaw and head follow the
                    // carrier.
                    parkHeld(player, held, x, y, z);
                    held.m_20334_(0.0, 0.0, 0.0);
                    held.m_146922_(player.m_146908_());
                    held.m_5616_(player.m_146908_());
                    held.m_20242_(true);
                    held.f_19794_ = true;
                    index++;
                }
                // Returning here skips the cleanup below; only a dead, removed or spectating
                // carrier reaches the quiet release.
                return;
            }
            releaseDragonGrab(player, false);
            return;
        }
        // No list or an empty one: the map entry is removed.
        dragonGrabbed.remove(uuid);
    }

    // Puts a carried entity at its hold point; no fall distance builds up while it is held.
    private static void parkHeld(Player player, Entity held, double x, double y, double z) {
        held.m_6034_(x, y, z);
        held.m_183634_();
    }

    /**
     * Removes one entity from this player's list, dropping the list when it empties. If the entity
     * is alive it is restored, tossed forward, its shake and struggle timers cleared and release
     * resistance granted. The animation, sound and message go out whether or not it was alive.
     */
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

    /**
     * Releases everything. The grace and start stamps and the list are cleared first, so a call
     * with nothing held only shows the message when notify is set. onPlayerTickWithMorph calls
     * this quietly every tick for morphs that cannot grab.
     */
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
            // Example: a 0.6-wide player drops the entities 1.5 blocks ahead.
            double dist = player.m_20205_() * 0.5 + 1.2;
            double x = player.m_20185_() + lookH.f_82479_ * dist;
            double z = player.m_20189_() + lookH.f_82481_ * dist;
            int gx = Mth.m_14107_(x);
            int gz = Mth.m_14107_(z);
            double groundTop = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, gx, gz);
            // High above the ground the entities are dropped just below the carrier, otherwise on the ground.
            double y = player.m_20186_() - groundTop > 4.0 ? player.m_20186_() - 0.5 : groundTop;
            // Example: a player at y 80 over a ground top of 64 drops them at 79.5; at y 66 they
            // go to 64.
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
                    // All entities go to the same point and then get the same toss.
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

    /**
     * Used by clearPlayer, where only the UUID is known: entities are freed where they hang with
     * zero motion, and there is no toss, sound or message.
     */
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

    /**
     * Server only and gated by CARRY_GRAB_ANIMATIONS; the packet goes to the player and every
     * tracking client, and send failures are ignored.
     */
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
        // Example: 0.6 wide gives 1.0 and 1.2 wide gives 0.5; 0.1 counts as 0.15, giving 4.0,
        // which is clamped to 2.5. A null entity counts as 0.6 wide.
        double w = held != null ? held.m_20205_() : 0.6;
        return Math.max(0.3, Math.min(2.5, 0.6 / Math.max(0.15, w)));
    }

    /**
     * When the map passes 512 entries, entries for entities no longer carried by anyone are
     * pruned, so release paths that miss an entry do not grow it without limit.
     */
    private static void scheduleNextStruggle(UUID uuid, long nextTick) {
        carriedNextStruggle.put(uuid, nextTick);
        if (carriedNextStruggle.size() > 512) {
            carriedNextStruggle.entrySet().removeIf(e -> !isUuidCarried(e.getKey()));
        }
    }

    /**
     * Compares UUIDs across every carrier's list.
     */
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

    /**
     * Stamps the entity with a release resistance that runs until 60 game ticks from now. Past 256
     * entries, expired stamps are pruned. An entity without a level is skipped.
     */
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

    /**
     * An exact match on mowziesmobs:ferrous_wroughtnaut; null or a lookup failure gives false.
     */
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

    /**
     * Needs both the FERROUS_REAR_ARMOR config and the ferrous morph; a read failure gives false.
     */
    private static boolean ferrousArmorOn(EntityType<?> morphType) {
        try {
            return Config.FERROUS_REAR_ARMOR.get() && isFerrousMorph(morphType);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Server only. Keeps a per-player deadline: a swing, or an active ability with Wrought in its
     * class name, pushes it to now + window, and an expired deadline is removed. Other morphs, the
     * config switched off, or a window of 0 or less clear it.
     */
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

    /**
     * f_20911_ set, or MowzieAbilityBridge reporting an active ability class whose name contains
     * Wrought.
     */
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

    /**
     * The deadline is exclusive: when the tick count equals it, the window is over and the entry
     * is removed.
     */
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

    /**
     * Decides whether the ferrous morph's armour cancels a hit. Sources with the f_268738_ tag
     * always pass. Rear detection needs a living attacker other than the player, and
     * FerrousGuardPolicy combines the attack window, the attacker's presence and the rear test.
     * Any exception means the hit is not blocked.
     */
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

    /**
     * An exact match on alexsmobs:guster.
     */
    private static boolean isGusterMorph(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type).toString().equals("alexsmobs:guster");
    }


    // ── Berk charge shot ───────────────────────────────────────────────
    // Fires a breath whose strength scales with the recorded hold time,
    // drawing on a per-species series of shots.

    private static void tickBerkChargeShot(Player player, EntityType<?> morphType) {
        // Once per server tick. A species without charge shots discards any pending release.
        // Otherwise the series is refilled when ready and a pending release, where −1 means none,
        // is taken. With no shot left the player sees the regeneration wait rounded up to seconds,
        // for example 2300 ms shows 3. With a shot, a breath scaled by the charge ratio fires, a
        // shot is consumed and the species cooldown set.
        try {
            java.util.UUID uuid = player.m_20148_();
            String species = BerkChargeSpecies.of(morphType);
            if (species == null) {
                BerkChargeState.discardRelease(uuid);
                return;
            }

            BerkChargeState.refillIfReady(uuid, species);

            // Negative means no released hold is pending.
            int ticks = BerkChargeState.takeRelease(uuid);
            if (ticks < 0) {
                return;
            }

            boolean secondary = false;
            if (!BerkChargeState.canFire(uuid, species)) {
                player.m_5661_(
                        Component.m_237110_("morph.ability.dragon.series_wait",
                                (int) Math.ceil(
                                        BerkChargeState.regenRemaining(uuid) / 1000.0)),
                        true);
                return;
            }

            float p = BerkChargeState.chargeRatio(ticks);
            if (!ModdedMobAbilityHelper.berkDragonBreath(player, species, secondary, p)) {
                player.m_5661_(Component.m_237115_("morph.ability.dragon.none"), true);
                return;
            }

            int remaining = BerkChargeState.consumeShot(uuid, species);
            // The charge is shown as a percentage: a ratio of 0.734 shows 73.
            player.m_5661_(remaining > 0
                    ? Component.m_237110_("morph.ability.dragon.chargeshot", Math.round(p * 100), remaining)
                    : Component.m_237110_("morph.ability.dragon.series_empty", 15),
                    true);
            MorphManager.setAbilityCooldown(uuid,
                    DragonMorphPolicy.abilityCooldownKey(species, secondary),
                    DragonMorphPolicy.breathCooldownSeconds(DragonMorphPolicy.Kind.BERK, species));
        } catch (Throwable ignored) {}
    }

    /** Dispatch for the dragon ability key across Book and Berk dragons. */
    private static boolean executeDragonAbility(Player player,
                                                String species,
                                                DragonMorphPolicy.Kind kind) {
        // Returns false only when the species is not a recognised book or berk dragon, letting
        // executeAbility continue to the generic routing. A failed breath still returns true,
        // shows the none message and sets no cooldown, so the key can be pressed again at once. On
        // success the cooldown key and length depend on whether sneaking selected the secondary
        // ability.
        boolean secondary = DragonMorphPolicy.isSecondaryKey(player.m_6144_());

        boolean ok;
        if (kind == DragonMorphPolicy.Kind.BOOK) {
            if (!DragonMorphPolicy.isBookDragon(species)) {
                return false;
            }
            ok = secondary
                    ? ModdedMobAbilityHelper.bookDragonSecondary(player, species)
                    : ModdedMobAbilityHelper.bookDragonBreath(player, species);
        } else {
            if (!DragonMorphPolicy.isBerkDragon(species)) {
                return false;
            }
            ok = ModdedMobAbilityHelper.berkDragonBreath(player, species, secondary);
        }
        if (!ok) {
            player.m_5661_(Component.m_237115_("morph.ability.dragon.none"), true);
            return true;
        }

        player.m_5661_(Component.m_237115_(secondary
                ? "morph.ability.dragon.second" : "morph.ability.dragon.breath"), true);
        MorphManager.setAbilityCooldown(player.m_20148_(),
                DragonMorphPolicy.abilityCooldownKey(species, secondary),
                secondary
                        ? DragonMorphPolicy.secondaryCooldownSeconds(kind, species)
                        : DragonMorphPolicy.breathCooldownSeconds(kind, species));
        return true;
    }

    // ── Paralyzed freeze (Berk stun) ───────────────────────────────────
    // Paralyzed entities are frozen every tick and take no knockback.

    @SubscribeEvent
    public static void onParalyzedLivingTick(LivingEvent.LivingTickEvent event) {
        // Runs for every living entity on both sides each tick; failures are ignored.
        try { BerkMorphState.freezeIfParalyzed(event.getEntity()); } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onParalyzedKnockback(LivingKnockBackEvent event) {
        try {
            // Paralysed entities take no knockback; failures are ignored.
            if (BerkMorphState.isParalyzed(event.getEntity())) event.setCanceled(true);
        } catch (Throwable ignored) {}
    }

    /** Freezes paralyzed entities once more at the end of each server-side level tick. */
    @SubscribeEvent
    public static void onParalyzedLevelTick(net.minecraftforge.event.TickEvent.LevelTickEvent event) {
        // Only the END phase of a server level's tick.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (event.level == null || event.level.f_46443_) return;
        try { BerkMorphState.freezeParalyzedIn(event.level); } catch (Throwable ignored) {}
    }

    // ── Gronckle andesite-eat digestion ────────────────────────────────
    // A Gronckle morph eats andesite from its main hand; after a 60-tick
    // digest it tries to spit iron.

    private static final java.util.Map<java.util.UUID, Integer> GRONCKLE_DIGEST =
            new java.util.concurrent.ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onGronckleEatWithItem(PlayerInteractEvent.RightClickItem event) {
        // Both the item right-click and the block right-click go to gronckleEat, so andesite is
        // eaten whether or not a block is targeted.
        gronckleEat(event);
    }

    @SubscribeEvent
    public static void onGronckleEatOnBlock(PlayerInteractEvent.RightClickBlock event) {
        gronckleEat(event);
    }

    /**
     * Needs the server, the main hand, a dragonsofberk morph accepted by
     * DragonMorphPolicy.isGronckle, no digest already running, and andesite in hand. One item is
     * used, the digest timer is set to 60 ticks, and the event is cancelled with SUCCESS so the
     * item's normal use does not happen.
     */
    private static void gronckleEat(PlayerInteractEvent event) {
        try {
            Player player = event.getEntity();
            if (player == null || player.m_9236_().f_46443_) return;
            if (event.getHand() != InteractionHand.MAIN_HAND) return;

            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            EntityType<?> type = cap != null ? cap.getCurrentMorph() : null;
            if (type == null) return;
            net.minecraft.resources.ResourceLocation morphId = ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (morphId == null || !"dragonsofberk".equals(morphId.m_135827_())) return;
            if (!DragonMorphPolicy.isGronckle(morphId.m_135815_())) return;
            if (GRONCKLE_DIGEST.containsKey(player.m_20148_())) return;

            ItemStack stack = player.m_21120_(event.getHand());
            if (stack.m_41619_()) return;
            net.minecraft.resources.ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (itemId == null || !"minecraft:andesite".equals(itemId.toString())) return;

            stack.m_41774_(1);
            player.m_5496_(SoundEvents.f_11912_, 1.0f, 0.9f);
            player.m_21011_(event.getHand(), true);
            GRONCKLE_DIGEST.put(player.m_20148_(), 60);
            player.m_5661_(Component.m_237115_("morph.gronckle.eat"), true);

            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onGronckleDigest(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        // Counts every digest down once per server tick at END. At 0 the entry is removed through
        // the iterator and, if the player is online, the iron spit is tried. Example: eaten on
        // tick 0, the spit is tried on the 60th decrement.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (GRONCKLE_DIGEST.isEmpty()) return;
        try {
            java.util.Iterator<java.util.Map.Entry<java.util.UUID, Integer>> it =
                    GRONCKLE_DIGEST.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<java.util.UUID, Integer> e = it.next();
                int t = e.getValue() - 1;
                if (t > 0) {
                    e.setValue(t);
                } else {
                    it.remove();
                    ServerPlayer sp = event.getServer() == null ? null
                            : event.getServer().m_6846_().m_11259_(e.getKey());
                    if (sp != null && ModdedMobAbilityHelper.gronckleSpitIron(sp)) {
                        sp.m_5661_(Component.m_237115_("morph.gronckle.iron"), true);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Denies an effect that DragonSelfBreathGuard marks as coming from the player's own gas. */
    @SubscribeEvent
    public static void onOwnGasEffect(MobEffectEvent.Applicable event) {
        try {
            if (!(event.getEntity() instanceof Player player)) return;
            if (DragonSelfBreathGuard.blocksOwnGasEffect(player, event.getEffectInstance())) {
                event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
            }
        } catch (Throwable ignored) {}
    }

    // ── Ghost phasing ──────────────────────────────────────────────────

    /** Phasing and burrowing set noPhysics in the living tick: after the player tick resets it, before the move. */
    @SubscribeEvent
    public static void onPhasingLivingTick(LivingEvent.LivingTickEvent event) {
        // Runs on both sides for players only; burrowing and ghost phasing are checked separately.
        if (!(event.getEntity() instanceof Player player)) return;
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();
            // === Burrower morphs ===
            if (morphType != null && isBurrowerMorph(morphType)) {
                handleBurrowing(player);
            }

            // === Ghost Morphs ===
            if (morphType != null && isGhostMorph(morphType)) {
                handleGhostPhasing(player);
            }
        });
    }

    public static boolean isGhostMorph(EntityType<?> type) {
        // An exact match on iceandfire:ghost.
        String mobId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return mobId.equals("iceandfire:ghost");
    }

    /**
     * Shift-to-phase: while sneaking, collision is turned off. Inside a solid
     * block the horizontal motion is slowed and a small upward drift is kept.
     */
    public static void handleGhostPhasing(Player player) {
        // noPhysics simply follows sneaking. When sneaking inside a cell that passes m_60804_ at
        // the feet, horizontal motion halves and vertical motion is at least 0.06, so the player
        // drifts upward. Fall distance is reset on every sneaking tick.
        try {
            // Spectators and players with the ability flag set never phase.
            if (player.m_5833_() || player.m_150110_().f_35937_) {
                player.f_19794_ = false;
                return;
            }

            boolean shift = player.m_6144_();
            player.f_19794_ = shift;

            if (shift) {
                Vec3 mot = player.m_20184_();
                boolean inSolid = player.m_9236_().m_8055_(player.m_20183_())
                                   .m_60804_(player.m_9236_(), player.m_20183_());
                if (inSolid) {
                    player.m_20334_(mot.f_82479_ * 0.5, Math.max(mot.f_82480_, 0.06), mot.f_82481_ * 0.5);
                }
                player.m_183634_();
            }
        } catch (Exception ignored) {
        }
    }

    // ── Glider movement (Sugar Glider / Dropbear) ──────────────────────

    public static boolean isGliderMorph(EntityType<?> type) {
        // Two alexsmobs ids; the glide boost itself is in onPlayerTickWithMorph.
        String mobId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return mobId.equals("alexsmobs:sugar_glider")
                || mobId.equals("alexsmobs:dropbear");
    }


    // ── Burrower (Deathworm) ───────────────────────────────────────────

    public static boolean isBurrowerMorph(EntityType<?> type) {
        // One vanilla type plus two modded ids.
        if (type == EntityType.f_20523_) return true;
        String mobId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return mobId.equals("iceandfire:deathworm")
                || mobId.equals("alexsmobs:death_worm");
    }

    /**
     * Holding SHIFT while facing a solid wall (or inside a solid block)
     * enables noClip so the player tunnels through it.
     */
    public static void handleBurrowing(Player player) {
        // Samples 0.4, 0.8 and 1.2 blocks along the look vector from the eyes for a cell passing
        // m_60804_. noPhysics is on only while sneaking with such a cell ahead or at the feet;
        // then fall distance is reset, horizontal motion scaled by 0.6 and vertical motion kept at
        // 0.05 or more.
        try {
            // Spectators and players with the ability flag set never burrow.
            if (player.m_5833_() || player.m_150110_().f_35937_) {
                player.f_19794_ = false;
                return;
            }

            boolean shift = player.m_6144_();
            boolean inSolid = player.m_9236_().m_8055_(player.m_20183_())
                               .m_60804_(player.m_9236_(), player.m_20183_());

            // Sample points ahead of the eyes for an adjacent solid block.
            Vec3 look = player.m_20154_();
            Vec3 eye = player.m_20299_(1.0f);
            boolean wallAhead = false;
            for (int d = 1; d <= 3; d++) {
                Vec3 p = eye.m_82549_(look.m_82490_(d * 0.4));
                BlockPos pos = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
                if (player.m_9236_().m_8055_(pos).m_60804_(player.m_9236_(), pos)) {
                    wallAhead = true;
                    break;
                }
            }

            boolean burrow = shift && (wallAhead || inSolid);
            player.f_19794_ = burrow;

            if (burrow) {
                // Reset fall distance, slow horizontal motion and keep a slight upward drift.
                player.m_183634_();
                Vec3 mot = player.m_20184_();
                if (inSolid || wallAhead) {
                    player.m_20334_(mot.f_82479_ * 0.6, Math.max(mot.f_82480_, 0.05), mot.f_82481_ * 0.6);
                }
            }
        } catch (Exception ignored) {
        }
    }

    // ── Pufferfish spike-out state ─────────────────────────────────────

    private static final Map<UUID, Integer> PUFFER_STATE = new ConcurrentHashMap<>(); // puff level 0..2
    /**
     * Persistent-data key mirroring PUFFER_STATE, so the puff level is stored on the player as
     * well as in the map.
     */
    private static final String PUFFER_TAG = "morph_puff_state";
    /**
     * Moves the puff level by at most one step per call: toward 2 with a living Monster within 4
     * blocks (squared distance under 16), toward 1 with any non-player living entity within about
     * 6.5 blocks (squared under 42), otherwise down toward 0. At level 2 with only a non-hostile
     * entity nearby the level drops straight to 1, since the cap applies to the current value.
     */
    private static void tickPufferfish(Player player) {
        try {
            boolean hostileNear = !player.m_9236_().m_6443_(Monster.class,
                    player.m_20191_().m_82400_(4.0),
                    e -> e.m_6084_() && !e.m_5833_() && e.m_20280_(player) < 16.0).isEmpty();
            boolean anyNear = !player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(6.5),
                    e -> e.m_6084_() && e != player && !(e instanceof Player) && e.m_20280_(player) < 42.0).isEmpty();

            int cur = PUFFER_STATE.getOrDefault(player.m_20148_(), 0);
            if (hostileNear) {
                cur = Math.min(2, cur + 1);
            } else if (anyNear) {
                cur = Math.min(1, cur + 1);
            } else {
                cur = Math.max(0, cur - 1);
            }

            PUFFER_STATE.put(player.m_20148_(), cur);
            player.getPersistentData().m_128405_(PUFFER_TAG, cur);

            if (cur == 2 && player.f_19797_ % 20 == 0) {
                // Once a second at full puff, poison every living entity close by.
                for (LivingEntity e : player.m_9236_().m_6443_(
                        LivingEntity.class,
                        player.m_20191_().m_82400_(3.0),
                        e1 -> e1.m_6084_() && e1 != player)) {
                    e.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.f_19614_,
                            80, 0));
                }
            }
        } catch (Exception ignored) {}
    }

    /** Flings nearby non-player living entities up and away from the player. */
    private static void gusterTornadoPush(Player player) {
        // Pushes each non-player, non-spectator living entity within 6 blocks away from a point
        // one block above the player's feet: 0.5 horizontally and 0.75 upward. An entity sitting
        // on that point gets a random horizontal direction, and is skipped if that is also too
        // short. f_19864_ is set so the new motion reaches clients.
        try {
            List<LivingEntity> nearby = player.m_9236_().m_6443_(
                    LivingEntity.class,
                    player.m_20191_().m_82400_(6.0),
                    e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));

            Vec3 center = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
            for (LivingEntity e : nearby) {
                Vec3 away = e.m_20182_().m_82546_(center);
                double dist = away.m_165924_();
                if (dist < 0.01) {
                    away = new Vec3(player.m_217043_().m_188500_() - 0.5, 0.0, player.m_217043_().m_188500_() - 0.5);
                    dist = away.m_165924_();
                    if (dist < 0.01) continue;
                }
                Vec3 dir = away.m_82541_();
                e.m_20334_(dir.f_82479_ * 0.5, 0.75, dir.f_82481_ * 0.5);
                e.f_19864_ = true;
            }
        } catch (Exception ignored) {
        }
    }
    // ── Morph ability · Enderman teleport ──────────────────────────────

    static boolean endermanAutoTeleportEnabled(Player player) {
        // When ENDERMAN_AUTO_TELEPORT_CREATIVE is on every non-null player qualifies. Otherwise
        // the player must fail both m_7500_ and the spectator check.
        if (player == null) return false;
        boolean allowInCreative = false;
        try {
            allowInCreative = Config.ENDERMAN_AUTO_TELEPORT_CREATIVE.get();
        } catch (Throwable ignored) {
        }
        if (allowInCreative) return true;
        return !player.m_7500_() && !player.m_5833_();
    }

    private static boolean endermanTeleportSafe(Player player, boolean allowWaterDestination) {
        // Returns whether the spot reached is dry. False also covers the client and the case where
        // nothing was found; the player does not move then.
        if (player.m_9236_().f_46443_) return false;
        EndermanTarget target = findEndermanTarget(player, allowWaterDestination);
        if (target == null) return false;
        doEndermanTeleport(player, target.pos);
        return target.dry;
    }

    /** Teleports to a dry spot found by {@link #findEndermanTarget}; does nothing if none is found. */
    public static void morphEndermanTeleport(Player player) {
        endermanTeleportSafe(player);
    }

    /** True for the mutantmonsters mutant enderman. */
    private static boolean isMutantEndermanMorph(EntityType<?> type) {
        if (type == null) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return key != null
                && "mutantmonsters".equals(key.m_135827_())
                && "mutant_enderman".equals(key.m_135815_());
    }

    /**
     * The water-free variant: only dry spots are accepted.
     */
    private static void endermanTeleportSafe(Player player) {
        endermanTeleportSafe(player, false);
    }

    /**
     * Returns the dryness of where the player ended up, or false when nothing moved.
     */
    private static boolean endermanRainTeleport(Player player) {
        EndermanTarget target = findEndermanRainTarget(player);
        if (target == null) {
            // No rain target: fall back to the normal dry-only search.
            return endermanTeleportSafe(player, false);
        }
        doEndermanTeleport(player, target.pos);
        return target.dry;
    }

    /** Looks for a dry spot between the configured rain distances, rain-free
     *  first while raining, then any dry spot; otherwise uses the normal search. */
    static EndermanTarget findEndermanRainTarget(Player player) {
        // The distances default to 12 and 32; the minimum is at least 2 and the maximum at least
        // one more. The ring scan is called with (max, min) in that order, matching its (radius,
        // minRadius) parameters.
        if (player == null) {
            return null;
        }
        Level level = player.m_9236_();
        int minDistance = 12;
        int maxDistance = 32;
        try {
            minDistance = Math.max(2, Config.ENDERMAN_RAIN_TELEPORT_MIN_DISTANCE.get());
            maxDistance = Math.max(minDistance + 1, Config.ENDERMAN_RAIN_TELEPORT_MAX_DISTANCE.get());
        } catch (Throwable ignored) {
        }

        // While raining the first scan accepts only rain-free spots; when not raining both scans
        // are identical.
        boolean preferSheltered = level.m_46471_();
        EndermanTarget sheltered = scanEndermanDryRing(player, maxDistance, minDistance, preferSheltered);
        if (sheltered == null) {
            sheltered = scanEndermanDryRing(player, maxDistance, minDistance, false);
        }
        if (sheltered != null) {
            return sheltered;
        }
        return findEndermanTarget(player, false);
    }

    /** Rain step: samples spots between the configured rain distances, fanned
     *  around the given heading; the first pass only accepts covered spots. */
    private static EndermanTarget rainStepTarget(
            Player player,
            double directionX,
            double directionZ) {
        // Tries 5 rings from the minimum to the maximum distance (for 12 and 32: 12, 17, 22, 27
        // and 32), 10 samples each. Each sample turns the heading by a random angle of up to ±0.4
        // rad and scans from 5 above to 8 below the player's feet. The first pass also needs
        // isUnderCover; the second accepts any dry spot. The first hit wins, not the nearest, and
        // a zero-length heading returns null.
        Level level = player.m_9236_();
        int minimum = 12;
        int maximum = 32;
        try {
            minimum = Math.max(2, Config.ENDERMAN_RAIN_TELEPORT_MIN_DISTANCE.get());
            maximum = Math.max(minimum + 1,
                    Config.ENDERMAN_RAIN_TELEPORT_MAX_DISTANCE.get());
        } catch (Throwable ignored) {
        }
        double length = Math.hypot(directionX, directionZ);
        if (length < 0.0001) {
            return null;
        }
        directionX /= length;
        directionZ /= length;

        for (int pass = 0; pass < 2; pass++) {
            boolean requireCover = pass == 0;
            for (int ring = 0; ring < 5; ring++) {
                double radius = minimum + (maximum - minimum) * (ring / 4.0);
                for (int attempt = 0; attempt < 10; attempt++) {
                    double spread = (player.m_217043_().m_188500_() - 0.5) * 0.8;
                    double x = directionX * Math.cos(spread)
                            - directionZ * Math.sin(spread);
                    double z = directionX * Math.sin(spread)
                            + directionZ * Math.cos(spread);
                    double tx = player.m_20185_() + x * radius;
                    double tz = player.m_20189_() + z * radius;
                    for (int dy = 5; dy >= -8; dy--) {
                        BlockPos pos = BlockPos.m_274561_(
                                tx, player.m_20186_() + dy, tz);
                        if (!level.m_46739_(pos)
                                || !isEndermanDrySpot(level, pos, requireCover)) {
                            continue;
                        }
                        if (requireCover && !isUnderCover(level, pos)) {
                            continue;
                        }
                        return new EndermanTarget(
                                new Vec3(tx, pos.m_123342_(), tz),
                                true,
                                Math.hypot(tx - player.m_20185_(),
                                        tz - player.m_20189_()));
                    }
                }
            }
        }
        return null;
    }

    /** True when a block with collision lies up to eight blocks above,
     *  or else when the position cannot see the sky. */
    private static boolean isUnderCover(Level level, BlockPos pos) {
        // Checks the cells 1 to 8 above, stopping at the first unloaded one; only without a
        // collision shape in that span does the sky test decide.
        for (int i = 1; i <= 8; i++) {
            BlockPos above = pos.m_6630_(i);
            if (!level.m_46739_(above)) break;
            if (!level.m_8055_(above).m_60812_(level, above).m_83281_()) return true;
        }
        return !level.m_45527_(pos);
    }

    /**
     * Moves through m_6021_, plays a sound, resets fall distance and spawns 30 particles spread
     * over a 2 × 2 × 2 region at the destination.
     */
    private static void doEndermanTeleport(Player player, Vec3 destination) {
        Level level = player.m_9236_();
        player.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        player.m_5496_(SoundEvents.f_11852_, 1.0f, 1.0f);
        player.m_183634_();
        for (int i = 0; i < 30; i++) {
            double px = destination.f_82479_ + (player.m_217043_().m_188500_() - 0.5) * 2.0;
            double py = destination.f_82480_ + player.m_217043_().m_188500_() * 2.0;
            double pz = destination.f_82481_ + (player.m_217043_().m_188500_() - 0.5) * 2.0;
            level.m_7106_(ParticleTypes.f_123760_, px, py, pz,
                    (player.m_217043_().m_188500_() - 0.5) * 0.5,
                    (player.m_217043_().m_188500_() - 0.5) * 0.5,
                    (player.m_217043_().m_188500_() - 0.5) * 0.5);
        }
    }

    /** Position of {@link #findEndermanTarget}, or null if none was found. */
    static Vec3 findEndermanTeleportTarget(Player player, boolean allowWaterDestination) {
        EndermanTarget target = findEndermanTarget(player, allowWaterDestination);
        return target == null ? null : target.pos;
    }

    /** Search for an ordinary land destination first; water is only the final fallback. */
    static EndermanTarget findEndermanTarget(Player player, boolean allowWaterDestination) {
        // Scans rings of 8, 16, 32 and 48 blocks, the count limited to 1–4 by
        // ENDERMAN_WATER_SEARCH_RINGS. Order: dry spots (rain-free while raining), then any dry
        // spot when raining, then water spots if allowed. Each ring samples from half its radius,
        // at least 3, outward, so later rings overlap earlier ones.
        Level level = player.m_9236_();
        boolean preferRainCover = level.m_46471_();
        int ringCount = ENDERMAN_SEARCH_RINGS.length;
        try {
            ringCount = Math.max(1, Math.min(ENDERMAN_SEARCH_RINGS.length, Config.ENDERMAN_WATER_SEARCH_RINGS.get()));
        } catch (Throwable ignored) {
        }
        for (int i = 0; i < ringCount; i++) {
            EndermanTarget dry = scanEndermanDryRing(player, ENDERMAN_SEARCH_RINGS[i], preferRainCover);
            if (dry != null) return dry;
        }
        if (preferRainCover) {
            // If no rain-free spot is reachable, open dry ground still
            // lets the Enderman leave its rainy location.
            for (int i = 0; i < ringCount; i++) {
                EndermanTarget dry = scanEndermanDryRing(player, ENDERMAN_SEARCH_RINGS[i], false);
                if (dry != null) return dry;
            }
        }
        if (allowWaterDestination) {
            for (int i = 0; i < ringCount; i++) {
                EndermanTarget water = scanEndermanWaterRing(player, ENDERMAN_SEARCH_RINGS[i]);
                if (water != null) {
                    return water;
                }
            }
        }
        return null;
    }

    /**
     * Example: radius 8 samples 4 to 8 blocks out; radius 4 samples 3 to 4.
     */
    private static EndermanTarget scanEndermanDryRing(
            Player player,
            double radius,
            boolean requireSheltered) {
        return scanEndermanDryRing(
                player, radius, Math.max(3.0D, radius * 0.5D), requireSheltered);
    }

    /**
     * Radii tried in order by the teleport searches; the config can reduce how many are used.
     */
    private static final double[] ENDERMAN_SEARCH_RINGS = { 8.0d, 16.0d, 32.0d, 48.0d };
    /**
     * Player tick of the last water teleport attempt.
     */
    private static final Map<UUID, Integer> ENDERMAN_WATER_TP_TICK = new ConcurrentHashMap<>();
    /**
     * Player tick of the last rain attempt. A water attempt stamps it too, so rain timing after
     * leaving water counts from that water attempt.
     */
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

    /**
     * Result of a teleport search: the destination, whether it is dry or water, and the horizontal
     * distance used to rank candidates.
     */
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
        // The height is random from 6 below to 10 above the player's feet, clamped inside the
        // build limits. The x and z of the result are the raw sample, not block-centred. The inner
        // radius is kept between 1 and the outer radius.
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

    /**
     * The feet and head cells must have no collision shape and no fluid, and the cell below must
     * have a collision shape. With rainFreeOnly the feet cell must also fail m_46758_. Example:
     * two air cells above a stone floor pass.
     */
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
        // Samples from 15% of the radius, at least 1.5, outward, within 3 blocks of the feet
        // height. Positions are deduplicated through the seen set and at most 12 are kept. Land is
        // searched up to 20 blocks away; candidates without any all tie at Integer.MAX_VALUE and
        // are then ranked by player distance. The returned spot is block-centred.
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
            // The land search runs for each candidate, up to 12 × 20 × 4 × 7 cell checks in the
            // worst case.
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
        // Same ring count rule as findEndermanTarget.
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
        // Walks outward one block at a time in the four horizontal directions, checking 3 below to
        // 3 above, and returns the first distance where a cell with a collision shape has an
        // empty, fluid-free cell on top. Integer.MAX_VALUE means nothing within max.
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
        // Water wins over rain: inRain is true only out of water, from m_20070_ or, with
        // ENDERMAN_RAIN_ANY_BIOME, rain with open sky above.
        boolean inRain = !inWater && (player.m_20070_() || rainExposed);

        if (inWater) {
            int normal = 20;
            int retry = 3;
            try {
                normal = Math.max(1, Config.ENDERMAN_WATER_TELEPORT_INTERVAL.get());
                retry = Math.max(1, Math.min(normal, Config.ENDERMAN_WATER_RETRY_INTERVAL.get()));
            } catch (Throwable ignored) {}

            // The cached dryness defaults to false, so the first attempt in water uses the short
            // retry interval. Example with the defaults 20 and 3: a wet landing retries after 3
            // ticks, a dry one waits 20.
            boolean wasDry = ENDERMAN_LAST_DRY.getOrDefault(id, false);
            int interval = wasDry ? normal : retry;
            // Integer.MIN_VALUE / 2 as the missing stamp makes now − last large without
            // overflowing, so the first check always passes.
            int last = ENDERMAN_WATER_TP_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            if (now - last < interval) {
                return;
            }
            ENDERMAN_WATER_TP_TICK.put(id, now);
            ENDERMAN_RAIN_TP_TICK.put(id, now);

            // Water damage has its own stamp on the normal interval, so fast retries do not
            // multiply the damage.
            int lastDmg = ENDERMAN_WATER_DMG_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            if (now - lastDmg >= normal) {
                ENDERMAN_WATER_DMG_TICK.put(id, now);
                float damage = endermanWaterDamageAmount();
                if (damage > 0.0F) {
                    // The player is marked while the damage is applied, so
                    // shouldTripleEndermanDamage does not triple it; finally removes the mark even
                    // when hurting throws.
                    ENDERMAN_INTERNAL_WATER_HURT.add(id);
                    try {
                        player.m_6469_(player.m_269291_().m_269063_(), damage);
                    } catch (Throwable ignored) {
                    } finally {
                        ENDERMAN_INTERNAL_WATER_HURT.remove(id);
                    }
                    // A killing hit stops here, before any teleport.
                    if (!player.m_6084_()) {
                        return;
                    }
                }
            }

            // Water spots are allowed as a last resort, so a player far from land can still move
            // toward the shore.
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
            // Here a missing cache counts as dry, so the first rain step waits the full interval.
            // Example with the defaults 24, 12 and a chain of 6: after a wet landing the next step
            // comes 12 ticks later, for up to six wet steps in a row; after that the wait is 24
            // until a dry landing resets the chain.
            int wait = lastDry ? interval
                : (chain < maxRainChain() ? retry : interval);
            int last = ENDERMAN_RAIN_TP_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            if (now - last < wait) {
                return;
            }
            ENDERMAN_RAIN_TP_TICK.put(id, now);

            boolean dry;
            EndermanTarget target = null;
            // After a wet landing the search follows a stored heading, random on first use, and
            // turns 90 degrees when nothing is found along it. The turned heading is kept for next
            // time even when the second try also fails.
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
            // A found step target is used; otherwise, including whenever the last landing was dry,
            // the general rain search runs.
            if (target != null && target.pos != null) {
                doEndermanTeleport(player, target.pos);
                dry = target.dry;
            } else {
                dry = endermanRainTeleport(player);
            }
            // A dry landing ends the drift: heading and chain are cleared.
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
            return Config.ENDERMAN_WATER_DAMAGE.get().floatValue();
        } catch (Throwable t) {
            return 1.0F;
        }
    }

    /**
     * Whether a hit counts for the Enderman triple-damage rule: only the two checked damage
     * types count, and never the morph's own periodic water damage.
     */
    static boolean shouldTripleEndermanDamage(Player player, DamageSource source) {
        // applyMorphHurt multiplies the amount by 3 only when this returns true.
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
        // Called from clearPlayer and whenever auto teleport is off for the player, which also
        // removes the self-damage mark.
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

    /**
     * Spawns a pearl 0.1 below eye height, launches it with m_37251_ at 1.5 along the player's
     * rotation with the player as owner, and registers it for shot cleanup, so it is discarded if
     * it still exists after 120 ticks.
     */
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

    /**
     * Always sends effect code 0 with the target id or −1, so clients see the boom on a miss as
     * well. On a hit the target takes 10 damage and two effects for 200 and 100 ticks, and the
     * message shows the damage as a whole number.
     */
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
        // Two passes over living entities in the box grown by maxDist. First, entities whose box
        // grown by 0.3 the view ray crosses and whose centre lies within 0.15 rad of the look; the
        // smallest angle wins. If none qualifies, the nearest to the crosshair within 0.2 rad is
        // taken without the ray test.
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
                // A dot slightly above 1 would make acos return NaN, which fails both comparisons,
                // so the entity is skipped; the second pass clamps with Math.min.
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

    /**
     * Launched along the full look vector with m_6686_ values 1.5 and 1.0, owner set, and
     * registered for shot cleanup.
     */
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

    /**
     * Has no side check of its own for the self-heal and its effect; only the ally healing and
     * particles are limited to the server. Allies are other living players within 5 blocks by
     * m_20270_, each healed 4 with a 100-tick effect at amplifier 1.
     */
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

    /**
     * The nearest non-allied entity within 10 blocks gets a 100-tick effect at amplifier 1 and 2
     * damage. Without a target there is no sound or message, though executeAbility still starts
     * the cooldown.
     */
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

    /**
     * The target takes 3 damage and is pushed away from the player, 0.5 horizontally and 0.3 up.
     */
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

    /**
     * 4 damage and a 1.5 push away from the player with 0.5 up. The sound is taken from the first
     * entry of a sound list, and only when that list is not empty.
     */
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


    /**
     * No side check: every other living entity within 5 blocks gets a 60-tick effect at amplifier
     * 1 and 1 damage.
     */
    private static void pandaSneze(Player player) {
        Level level = player.m_9236_();
        player.m_5496_(SoundEvents.f_12178_, 1.0F, 1.0F);

        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(5.0D),
                e -> (e != player && e.m_6084_()));
        for (LivingEntity e : nearby) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 3, 1));
            e.m_6469_(player.m_269291_().m_269333_(player), 1.0F);
        }
        player.m_5661_(Component.m_237115_("morph.ability.panda.sneeze"), true);
    }

    /**
     * A 600-tick effect on the player plus 50 particles spread over 10 × 5 × 10 blocks around it.
     */
    private static void allayLight(Player player) {
        Level level = player.m_9236_();
        // 让玩家获得夜视效果
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 20 * 30, 0));
        for (int i = 0; i < 50; i++) {
            double x = player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 10.0D;
            double y = player.m_20186_() + player.m_217043_().m_188500_() * 5.0D;
            double z = player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 10.0D;
            level.m_7106_(ParticleTypes.f_175827_, x, y, z, 0.0D, 0.1D, 0.0D);
        }
        player.m_5661_(Component.m_237115_("morph.ability.allay.light"), true);
    }

    /**
     * Item entities with a non-empty stack within 8 blocks are offered to the inventory through
     * m_36054_. Each one for which it returns true is discarded and counted, and the count goes
     * into the message.
     */
    private static void allayCollect(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return; // 服务端处理

        List<ItemEntity> items = level.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(8.0D),
                e -> !e.m_32055_().m_41619_());
        int count = 0;
        for (ItemEntity item : items) {
            if (player.m_150109_().m_36054_(item.m_32055_())) {
                item.m_146870_();
                count++;
            }
        }
        player.m_5496_(SoundEvents.f_215677_, 1.0F, 1.0F);
        player.m_5661_(Component.m_237110_("morph.ability.allay.collect", count), true);
    }

    private static void ironGolemGiveRose(Player player) {
        // 仅给出提示与音效
        player.m_5661_(Component.m_237115_("morph.ability.iron_golem.rose"), true);
        player.m_5496_(SoundEvents.f_12008_, 0.5F, 1.0F);
    }

        /**
         * Aims at the nearest target within 20 blocks at one third of its height and adds 20% of
         * the horizontal distance to the vertical aim to lift the arc. Example: a target 10 blocks
         * away is aimed 2 blocks higher. Nothing is thrown without a target.
         */
        private static void drownedThrowTrident(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 20.0D);
        if (target != null) {
                    ThrownTrident trident = new ThrownTrident(level, player, new ItemStack(Items.f_42713_));
            trident.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());

            double dx = target.m_20185_() - trident.m_20185_();
            double dy = target.m_20227_(0.3333333333333333D) - trident.m_20186_();
            double dz = target.m_20189_() - trident.m_20189_();
            double horizDist = Math.sqrt(dx * dx + dz * dz);

            trident.m_6686_(dx, dy + horizDist * 0.2D, dz, 1.6F, 1.0F);
                    trident.m_5602_(player);
            level.m_7967_(trident);
                    markMorphShot(trident);
            player.m_5496_(SoundEvents.f_12520_, 1.0F, 1.0F);
            player.m_5661_(Component.m_237115_("morph.ability.drowned.trident"), true);
        }
    }

    /**
     * Every other non-spectator living entity within 10 blocks gets two 60-tick effects; there is
     * no side check.
     */
    private static void wolfHowl(Player player) {
        Level level = player.m_9236_();
        player.m_5496_(SoundEvents.f_12620_, 1.0F, 1.0F);

        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(10.0D),
                e -> (e != player && e.m_6084_() && !e.m_5833_()));
        for (LivingEntity e : nearby) {
            // 虚弱 + 缓慢
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 3, 2));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20 * 3, 1));
        }
        player.m_5661_(Component.m_237115_("morph.ability.wolf.howl"), true);
    }

    private static void catHiss(Player player) {
        Level level = player.m_9236_();
        player.m_5496_(SoundEvents.f_11789_, 1.0F, 1.0F);

        List<Creeper> creepers = level.m_6443_(Creeper.class, player.m_20191_().m_82400_(8.0D), e -> e
                .m_6084_());
        for (Creeper creeper : creepers) {
            creeper.m_6710_(null);
            // Push away
            creeper.m_20334_((creeper.m_20185_() - player.m_20185_()) * 0.5D, 0.3D,
                    (creeper.m_20189_() - player.m_20189_()) * 0.5D);
        }

        player.m_5661_(Component.m_237115_("morph.ability.cat.hiss"), true);
    }

    /**
     * The nearest non-allied entity within 4 blocks takes 6 damage and a push of 1 away from the
     * player with 0.5 up.
     */
    private static void polarClaw(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 4.0D);
        if (target != null) {
            // Damage + Knockback
            target.m_6469_(player.m_269291_().m_269333_(player), 6.0F);
            Vec3 knock = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.0D);
            target.m_20334_(knock.f_82479_, 0.5D, knock.f_82481_);

            player.m_5496_(SoundEvents.f_12285_, 1.0F, 1.0F);
            player.m_5661_(Component.m_237115_("morph.ability.polar.claw"), true);
        }
    }

    /**
     * Sets a downward dash of look × 1.4 horizontally and −1.1 vertically and marks it for
     * sending. The hit test reads the motion just set, so the −1.1 satisfies the falling test, and
     * any non-allied entity within 12 blocks takes 8 damage.
     */
    private static void phantomDive(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        // Dash downwards
        Vec3 look = player.m_20154_();
        player.m_20334_(look.f_82479_ * 1.4D, -1.1D, look.f_82481_ * 1.4D);
        player.f_19864_ = true; // sync the new velocity to the client

        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 3, 0, false, false));
        player.m_5496_(SoundEvents.f_12232_, 1.2F, 1.0F);

        // Scan for hits if diving
        LivingEntity target = findNearestTarget(player, 12.0D);
        if (target != null && player.m_20184_().f_82480_ < -0.5D) {
            target.m_6469_(player.m_269291_().m_269333_(player), 8.0F);
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 20 * 3, 0));
            player.m_5496_(SoundEvents.f_12228_, 1.0F, 1.0F);
            player.m_5661_(Component.m_237115_("morph.ability.phantom.dive_hit"), true);
        } else {
            player.m_5661_(Component.m_237115_("morph.ability.phantom.dive"), true);
        }
    }

    /**
     * Every other non-spectator living entity within 12 blocks gets two 100-tick effects and a
     * push of 0.5 away with 0.3 up; there is no side check.
     */
    private static void ravagerRoar(Player player) {
        Level level = player.m_9236_();
        player.m_5496_(SoundEvents.f_12363_, 1.0F, 1.0F);

        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(12.0D),
                e -> (e != player && e.m_6084_() && !e.m_5833_()));
        for (LivingEntity e : nearby) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 5, 2));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20 * 5, 1));
            Vec3 knock = e.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.5D);
            e.m_20334_(knock.f_82479_, 0.3D, knock.f_82481_);
        }
        player.m_5661_(Component.m_237115_("morph.ability.ravager.roar"), true);
    }

    /**
     * Spawns three Vex entities within ±2 blocks horizontally and 2 above the player. Each gets
     * m_33987_(200), a morph_owner tag with the player's UUID, and the nearest non-allied entity
     * within 16 blocks as target when there is one.
     */
    private static void illusionerClone(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        for (int i = 0; i < 3; i++) {
            net.minecraft.world.entity.monster.Vex vex = net.minecraft.world.entity.EntityType.f_20491_
                    .m_20615_(level);
            if (vex != null) {
                vex.m_6034_(
                        player.m_20185_() + (player.m_217043_().m_188500_() - 0.5D) * 4.0D,
                        player.m_20186_() + 2.0D,
                        player.m_20189_() + (player.m_217043_().m_188500_() - 0.5D) * 4.0D);
                vex.m_21561_(true);
                vex.m_33987_(20 * 10); // 10 sec life for illusion-ish
                vex.getPersistentData().m_128362_("morph_owner", player.m_20148_());

                // Try to target nearby enemy
                LivingEntity target = findNearestTarget(player, 16.0D);
                if (target != null) {
                    vex.m_6710_(target);
                }
                level.m_7967_(vex);
            }
        }
        player.m_5496_(SoundEvents.f_12052_, 1.0F, 1.0F);
        player.m_5661_(Component.m_237115_("morph.ability.illusioner.clone"), true);
    }

    // Slimes split off by slimeSplit, per owner: offspring UUID -> game time of the split.
    private static final Map<UUID, Map<UUID, Long>> SLIME_OFFSPRING = new ConcurrentHashMap<>();
    private static final long SLIME_OFFSPRING_LIFETIME = 300L; // 15 s

    /**
     * Slime / magma cube ability (MorphAbility.SLIME_SPLIT): splits off two or three copies at
     * half the morph's size that go for the nearest enemy. They carry "morph_owner" so they leave
     * their owner alone, and checkSlimeOffspringDespawn removes them after SLIME_OFFSPRING_LIFETIME.
     */
    private static void slimeSplit(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        // Only the f_20468_ morph spawns that type; every other morph, including a missing
        // capability, spawns f_20526_.
        EntityType<?> type = cap != null && cap.getCurrentMorph() == EntityType.f_20468_ ? EntityType.f_20468_ : EntityType.f_20526_;
        MorphVariant variant = cap != null ? cap.getCurrentVariant() : null;
        // Half the variant's Size tag, at least 1: Size 4 gives 2, Size 1 gives 1, and no NBT
        // gives 1.
        int size = variant != null && variant.getNbtData() != null ? Math.max(1, variant.getNbtData().m_128451_("Size") / 2) : 1;
        LivingEntity target = findNearestTarget(player, 12.0D);
        // A target that MutantMorphHandler.isAllyOf counts as an ally is dropped, so the copies do
        // not go after it.
        if (target != null && MutantMorphHandler.isAllyOf(target, player)) target = null;

        Map<UUID, Long> offspring = SLIME_OFFSPRING.computeIfAbsent(player.m_20148_(), k -> new ConcurrentHashMap<>());
        // Two or three copies per use.
        int count = 2 + player.m_217043_().m_188503_(2);
        for (int i = 0; i < count; i++) {
            // A creation that is not a Slime is skipped, so fewer copies may appear.
            if (!(type.m_20615_(level) instanceof net.minecraft.world.entity.monster.Slime slime)) continue;
            slime.m_7839_(size, true);
            slime.m_7678_(player.m_20185_() + (player.m_217043_().m_188500_() - 0.5D) * 2.0D,
                    player.m_20186_() + 0.5D,
                    player.m_20189_() + (player.m_217043_().m_188500_() - 0.5D) * 2.0D,
                    player.m_217043_().m_188501_() * 360.0F, 0.0F);
            slime.getPersistentData().m_128362_("morph_owner", player.m_20148_());
            if (target != null) slime.m_6710_(target);
            level.m_7967_(slime);
            // Recorded with the spawning level's game time for checkSlimeOffspringDespawn.
            offspring.put(slime.m_20148_(), level.m_46467_());
        }
        player.m_5496_(type == EntityType.f_20468_ ? SoundEvents.f_12109_ : SoundEvents.f_12386_, 1.0F, 1.2F);
        player.m_5661_(Component.m_237115_("morph.ability.slime.split"), true);
    }

    /** Discards the player's split-off slimes once SLIME_OFFSPRING_LIFETIME has passed, in whichever level they are. */
    private static void checkSlimeOffspringDespawn(Player player) {
        // Runs every server tick for a morphed player. Entries at least 300 ticks old are removed,
        // and the entity, in whichever level it is found, gets a puff of particles and is
        // discarded. The owner's map is dropped when it becomes empty.
        Map<UUID, Long> offspring = SLIME_OFFSPRING.get(player.m_20148_());
        net.minecraft.server.MinecraftServer server = player.m_20194_();
        if (offspring == null || server == null) return;
        long now = player.m_9236_().m_46467_();
        offspring.entrySet().removeIf(en -> {
            if (now - en.getValue() < SLIME_OFFSPRING_LIFETIME) return false;
            for (ServerLevel sl : server.m_129785_()) {
                Entity e = sl.m_8791_(en.getKey());
                if (e != null) {
                    sl.m_8767_(ParticleTypes.f_123753_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(), 8, 0.2, 0.2, 0.2, 0.0);
                    e.m_146870_();
                }
            }
            return true;
        });
        if (offspring.isEmpty()) SLIME_OFFSPRING.remove(player.m_20148_());
    }

    /**
     * Velocity 1.5 from the player's feet toward the nearest non-allied target's feet within 30
     * blocks, otherwise along the look vector; the motion is set directly rather than through a
     * launch call.
     */
    private static void enderDragonFireball(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 30.0D);
        Vec3 lookVec = player.m_20154_();

        DragonFireball fireball = new DragonFireball(net.minecraft.world.entity.EntityType.f_20561_, level);
        fireball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());

        if (target != null) {
            Vec3 toTarget = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.5D);
            fireball.m_20256_(toTarget);
        } else {
            fireball.m_20256_(lookVec.m_82490_(1.5D));
        }

        fireball.m_5602_(player);
        level.m_7967_(fireball);
        markMorphShot(fireball);
        player.m_5496_(SoundEvents.f_11892_, 1.0F, 1.0F);
        player.m_5661_(Component.m_237115_("morph.ability.dragon.fireball"), true);
    }

    /**
     * Two 100-tick effects on the player, with a sound and a message.
     */
    private static void witherShield(Player player) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 5, 0, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 20 * 5, 1, false, false));
        player.m_5496_(SoundEvents.f_12554_, 1.0F, 0.8F);
        player.m_5661_(Component.m_237115_("morph.ability.wither.shield"), true);
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // A player with a mob morph active drops nothing on death; clearDropsIfMorphed checks only
        // the mob morph, not a player morph.
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(morphCap -> clearDropsIfMorphed(event, morphCap));
    }

    @SubscribeEvent
    public static void onLivingHurt_SugarBoost(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        if (event.getAmount() <= 0.0F) return;

        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(morphCap -> applySugarBoostHeal(player, morphCap));
    }

    @Nullable
    private static LivingEntity findNearestTarget(Player source, double maxDist) {
        // The same search as findLaserTarget without the line-of-sight test: the closest
        // non-allied entity strictly within maxDist wins.
        Level level = source.m_9236_();
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, source.m_20191_().m_82400_(maxDist),
                e -> e != source && e.m_6084_() && !e.m_5833_() && !source.m_7307_(e));

        LivingEntity best = null;
        double bestDistSq = maxDist * maxDist;
        for (LivingEntity c : candidates) {
            double d = c.m_20280_(source);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = c;
            }
        }
        return best;
    }

    /**
     * An arrow 0.1 below eye height, launched with m_6686_ values 2.6 and 1.0, m_36781_(2.5) and
     * m_36762_(true). The stray version adds a 600-tick effect at amplifier 1 to the arrow.
     */
    private static void shootArrowFromBow(Player player, boolean isStray) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        Vec3 viewVec = player.m_20252_(1.0F);
        Arrow arrow = net.minecraft.world.entity.EntityType.f_20548_.m_20615_(level);
        if (arrow == null)
            return;

        arrow.m_5602_(player); // Important: Set owner!
        arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        arrow.m_6686_(viewVec.f_82479_, viewVec.f_82480_, viewVec.f_82481_, 2.6F, 1.0F);
        arrow.m_36781_(2.5D);
        arrow.m_36762_(true);

        if (isStray) {
            arrow.m_36870_(new MobEffectInstance(MobEffects.f_19597_, 600, 1)); // Slowness effect on arrow
        }

        level.m_7967_(arrow);
        markMorphShot(arrow);
    }

    /**
     * Differs from the bow shot only in the m_6686_ values 2.8 and 0.6, m_36781_(3.0) and
     * m_36762_(false).
     */
    private static void pillagerShoot(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        Vec3 viewVec = player.m_20252_(1.0F);
        Arrow arrow = net.minecraft.world.entity.EntityType.f_20548_.m_20615_(level);
        if (arrow == null)
            return;

        arrow.m_5602_(player);
        arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        arrow.m_6686_(viewVec.f_82479_, viewVec.f_82480_, viewVec.f_82481_, 2.8F, 0.6F);
        arrow.m_36781_(3.0D);
        arrow.m_36762_(false);

        level.m_7967_(arrow);
        markMorphShot(arrow);
    }

    /**
     * The spit starts 0.2 below eye height with its motion set directly to 1.5 × look.
     */
    private static void llamaSpit(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        Vec3 viewVec = player.m_20252_(1.0F);
        net.minecraft.world.entity.projectile.LlamaSpit spit = net.minecraft.world.entity.EntityType.f_20467_
                .m_20615_(level);
        if (spit == null)
            return;

        spit.m_5602_(player);
        spit.m_6034_(player.m_20185_(), player.m_20188_() - 0.2D, player.m_20189_());
        spit.m_20256_(viewVec.m_82490_(1.5D));
        level.m_7967_(spit);
        markMorphShot(spit);
    }

    /**
     * With a target within 24 blocks, the bullet's target is set by reflection, first through
     * setTarget and then through m_29918_, with failures ignored. The bullet then drifts at 0.3
     * toward the target's mid-height. Without a target it flies at 0.5 along the look.
     */
    private static void shootShulkerBullet(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 24.0D);
        net.minecraft.world.entity.projectile.ShulkerBullet bullet = net.minecraft.world.entity.EntityType.f_20522_
                .m_20615_(level);
        if (bullet == null)
            return;

        bullet.m_5602_(player);
        bullet.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        if (target != null) {
            // Attempt reflection-based targeting
            try {
                java.lang.reflect.Method setTargetMethod = net.minecraft.world.entity.projectile.ShulkerBullet.class
                        .getDeclaredMethod("setTarget", net.minecraft.world.entity.LivingEntity.class);
                setTargetMethod.setAccessible(true);
                setTargetMethod.invoke(bullet, target);
            } catch (Exception ex) {
                // fallback to alternate mapped name if present
                try {
                    java.lang.reflect.Method setTargetMethod = net.minecraft.world.entity.projectile.ShulkerBullet.class
                            .getDeclaredMethod("m_29918_", net.minecraft.world.entity.LivingEntity.class);
                    setTargetMethod.setAccessible(true);
                    setTargetMethod.invoke(bullet, target);
                } catch (Exception ignored) {}
            }

            Vec3 direction = target.m_20182_()
                    .m_82520_(0.0D, (double) (target.m_20206_() / 2.0F), 0.0D)
                    .m_82546_(bullet.m_20182_())
                    .m_82541_();
            bullet.m_20256_(direction.m_82490_(0.3D));
            player.m_5661_(
                    Component.m_237110_("morph.ability.shulker.lock_on", target.m_5446_().getString()),
                    true);
        } else {
            Vec3 viewVec = player.m_20252_(1.0F);
            bullet.m_20256_(viewVec.m_82490_(0.5D));
        }

        level.m_7967_(bullet);
        markMorphShot(bullet);

        player.m_5496_(SoundEvents.f_12417_, 1.0F, 1.0F);
    }

    /**
     * In spam mode, 15 fangs appear at random angles 0.8 to 2.8 blocks around the target, or
     * around the player when there is none. Otherwise three fangs appear at 1.2, 2.4 and 3.6
     * blocks ahead along the horizontal look; looking straight up or down uses the yaw instead.
     * All fangs are owned by the player.
     */
    private static void evokerSummonFangs(Player player, boolean spam) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 12.0D);

        if (spam) {
            // Evoker表现：在目标周围多点同时生成尖牙，模拟Minecraft原生技能模式
            Vec3 center = (target != null) ? target.m_20182_() : player.m_20182_();
            for (int i = 0; i < 15; i++) {
                double angle = player.m_217043_().m_188500_() * Math.PI * 2.0D;
                double radius = 0.8D + player.m_217043_().m_188500_() * 2.0D;
                double fx = center.f_82479_ + Math.cos(angle) * radius;
                double fz = center.f_82481_ + Math.sin(angle) * radius;
                EvokerFangs fangs = net.minecraft.world.entity.EntityType.f_20569_.m_20615_(level);
                if (fangs != null) {
                    fangs.m_6034_(fx, center.f_82480_ + 0.1D, fz);
                    fangs.m_36938_(player);
                    level.m_7967_(fangs);
                }
            }
        } else {
            // 单次：沿玩家前方地面直线连续生成尖牙
            Vec3 look = player.m_20154_();
            Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            if (flat.m_82556_() < 1.0E-6D) {
                // 如果正好俯仰直视（接近无水平方向），使用玩家yaw生成固定前向
                float yawRad = player.m_146908_() * ((float) Math.PI / 180F);
                flat = new Vec3(-net.minecraft.util.Mth.m_14031_(yawRad), 0.0D, net.minecraft.util.Mth.m_14089_(yawRad));
            } else {
                flat = flat.m_82541_();
            }
            for (int i = 1; i <= 3; i++) {
                // 沿直线等距生成
                Vec3 p = player.m_20182_().m_82549_(flat.m_82490_(i * 1.2D));
                EvokerFangs fangs = net.minecraft.world.entity.EntityType.f_20569_.m_20615_(level);
                if (fangs != null) {
                    fangs.m_6034_(p.f_82479_, player.m_20186_() + 0.1D, p.f_82481_);
                    fangs.m_36938_(player);
                    level.m_7967_(fangs);
                }
            }
        }

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11865_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Motion 1.2 × look, set directly; registered for the 120-tick shot cleanup.
     */
    private static void shootBlazeFireball(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;
        Vec3 viewVec = player.m_20252_(1.0F);

        SmallFireball fireball = net.minecraft.world.entity.EntityType.f_20527_.m_20615_(level);
        if (fireball == null)
            return;
        fireball.m_5602_(player);
        fireball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        fireball.m_20256_(viewVec.m_82490_(1.2D));

        level.m_7967_(fireball);
        markMorphShot(fireball);
    }

    /**
     * Slower than the blaze shot, 0.8 × look; registered for the shot cleanup.
     */
    private static void shootGhastFireball(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;
        Vec3 viewVec = player.m_20252_(1.0F);

        LargeFireball fireball = net.minecraft.world.entity.EntityType.f_20463_.m_20615_(level);
        if (fireball == null)
            return;
        fireball.m_5602_(player);
        fireball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        fireball.m_20256_(viewVec.m_82490_(0.8D));

        level.m_7967_(fireball);
        markMorphShot(fireball);
    }

    /**
     * Aims from the player's feet to the target's feet at 1.2 when a non-allied target is within
     * 20 blocks, otherwise along the look.
     */
    private static void shootWitherSkull(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 20.0D);

        WitherSkull skull = net.minecraft.world.entity.EntityType.f_20498_.m_20615_(level);
        if (skull == null)
            return;
        skull.m_5602_(player);
        skull.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());

        if (target != null) {
            skull.m_20256_(target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.2D));
        } else {
            Vec3 viewVec = player.m_20252_(1.0F);
            skull.m_20256_(viewVec.m_82490_(1.2D));
        }

        level.m_7967_(skull);
        markMorphShot(skull);
    }

    /**
     * Thrown with m_37251_ using an offset of −20 and speed 0.6. The CustomPotionEffects list
     * depends on the nearest target within 16 blocks: above half health, two effects (160 ticks at
     * amplifier 0 and 200 ticks at amplifier 1); at or below half, or with no target, one effect
     * for 200 ticks at amplifier 1.
     */
    private static void witchThrowPotion(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_)
            return;

        LivingEntity target = findNearestTarget(player, 16.0D);
        ThrownPotion potion = new ThrownPotion(level, player);
        potion.m_6034_(player.m_20185_(), player.m_20188_() - 0.2D, player.m_20189_());
        potion.m_37251_(player, player.m_146909_(), player.m_146908_(), -20.0F, 0.6F, 1.0F);

        ItemStack potionStack = new ItemStack(Items.f_42736_);
        CompoundTag tag = potionStack.m_41784_();
        ListTag list = new ListTag();

        if (target != null && target.m_21223_() > target.m_21233_() * 0.5F) {
            list.add(new MobEffectInstance(MobEffects.f_19614_, 160, 0).m_19555_(new CompoundTag()));
            list.add(new MobEffectInstance(MobEffects.f_19597_, 200, 1).m_19555_(new CompoundTag()));
        } else {
            list.add(new MobEffectInstance(MobEffects.f_19614_, 200, 1).m_19555_(new CompoundTag()));
        }

        tag.m_128365_("CustomPotionEffects", list);
        potion.m_37446_(potionStack);
        level.m_7967_(potion);
        markMorphShot(potion);
    }


    /**
     * Hits every other living entity in the player's box grown 1.2 sideways and 0.5 vertically for
     * 3 damage and a 200-tick effect at amplifier 1.
     */
    private static void witherMeleeAttack(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82377_(1.2, 0.5, 1.2), e -> e != player && e.m_6084_())) {
            target.m_6469_(player.m_269291_().m_269333_(player), 3.0F);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 200, 1));
        }
    }

    /**
     * Same pattern with a 1.0 box, 2 damage and a 140-tick effect.
     */
    private static void poisonMeleeAttack(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82377_(1.0, 0.5, 1.0), e -> e != player && e.m_6084_())) {
            target.m_6469_(player.m_269291_().m_269333_(player), 2.0F);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 140, 0));
        }
    }

    /**
     * Same pattern with a 1.4 box and 4.5 damage; the motion is replaced by a push of 0.4 away
     * from the player plus 0.2 up.
     */
    private static void vindicatorMeleeBoost(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82377_(1.4, 0.5, 1.4), e -> e != player && e.m_6084_())) {
            target.m_6469_(player.m_269291_().m_269333_(player), 4.5F);
            Vec3 kb = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.4).m_82520_(0.0, 0.2, 0.0);
            target.m_20256_(kb);
        }
    }

    /**
     * Raises upward motion to at least 0.6 and keeps horizontal motion.
     */
    private static void chickenBoostFall(Player player) {
        Vec3 mot = player.m_20184_();
        player.m_20334_(mot.f_82479_, Math.max(mot.f_82480_, 0.6D), mot.f_82481_);
        player.m_5496_(SoundEvents.f_11754_, 1.0F, 1.2F);
    }

    @SubscribeEvent
    public static void onPlayerDeath_Sound(LivingDeathEvent event) {
        // Server only. Skipped when MorphSoundHandler already served the death sound. Otherwise
        // the morph's death sound plays with the custom volume and pitch when set, else at 1 and
        // 1; a player without a mob morph or without a death sound hears nothing from here.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        // If the death sound was already served elsewhere, do not play it a second time.
        if (MorphSoundHandler.consumeDeathSoundServed(player)) return;

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();
            if (morphType == null) return;
            SoundEvent soundEvent = MorphSoundHandler.getDeathSound(player);
            if (soundEvent == null) return; // no death sound for this morph
            float volume = 1.0F;
            float pitch = 1.0F;
            Float customVol = MorphSoundHandler.getSoundVolume(player);
            Float customPitch = MorphSoundHandler.getSoundPitch(player);
            if (customVol != null) volume = customVol;
            if (customPitch != null) pitch = customPitch;
            player.m_5496_(soundEvent, volume, pitch);
        });
    }

    /**
     * Searches the box grown by range and stretched along look × range, then keeps entities whose
     * direction from the player's feet is within about 69 degrees of the look (dot at least 0.35).
     * Each one is damaged, gets the knockback added to its motion plus 0.15 up, and is marked for
     * sending. Returns the number of entities hit, which picks the message.
     */
    private static int damageInFront(Player player, double range, float damage, double knockback) {
        Level level = player.m_9236_();
        if (level.f_46443_) return 0;
        Vec3 look = player.m_20154_();
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(range).m_82369_(look.m_82490_(range)),
                e -> e != player && e.m_6084_() && !e.m_5833_());
        int hits = 0;
        for (LivingEntity target : targets) {
            Vec3 to = target.m_20182_().m_82546_(player.m_20182_());
            if (to.m_82556_() < 0.01D) continue;
            to = to.m_82541_();
            if (to.m_82526_(look) < 0.35D) continue;
            target.m_6469_(player.m_269291_().m_269333_(player), damage);
            target.m_20256_(target.m_20184_().m_82549_(to.m_82490_(knockback)).m_82520_(0.0, 0.15, 0.0));
            target.f_19864_ = true;
            hits++;
        }
        return hits;
    }

    private static void abilityMessage(Player player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * A dash at 1.8 × look horizontally with at least 0.15 upward, then damageInFront with range
     * 1.8 and 6 damage, measured from where the player stands now.
     */
    private static void vexCharge(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        Vec3 look = player.m_20154_();
        player.m_20334_(look.f_82479_ * 1.8D, Math.max(player.m_20184_().f_82480_, 0.15D), look.f_82481_ * 1.8D);
        player.f_19864_ = true;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 0, false, false));
        player.m_5496_(SoundEvents.f_12500_, 1.0F, 1.0F);
        int hits = damageInFront(player, 1.8D, 6.0F, 0.5D);
        abilityMessage(player, hits > 0 ? "morph.ability.vex.charge_hit" : "morph.ability.vex.charge");
    }

    /**
     * Two 120-tick effects on the player.
     */
    private static void silverfishHide(Player player) {
        if (player.m_9236_().f_46443_) return;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 120, 0, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120, 0, false, false));
        player.m_5496_(SoundEvents.f_12419_, 1.0F, 1.2F);
        abilityMessage(player, "morph.ability.silverfish.hide");
    }

    /**
     * A dry-only teleport search; the sound and message play even when no spot was found.
     */
    private static void endermiteBlink(Player player) {
        if (player.m_9236_().f_46443_) return;
        // Reuses the enderman's safe teleport
        endermanTeleportSafe(player);
        player.m_5496_(SoundEvents.f_11853_, 1.0F, 1.4F);
        abilityMessage(player, "morph.ability.endermite.blink");
    }

    /**
     * Needs one of six listed blocks under the feet, otherwise a failure sound and message. On
     * success a random boolean picks one of two items; it goes to the inventory, or is dropped
     * through m_36176_ when it does not fit, and 12 particles rise just above the block.
     */
    private static void snifferDig(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        BlockPos below = player.m_20183_().m_7495_();
        BlockState state = level.m_8055_(below);
        boolean soil = state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50599_)
                || state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_152549_) || state.m_60713_(Blocks.f_220864_);
        if (!soil) {
            player.m_5496_(SoundEvents.f_271283_, 1.0F, 1.0F);
            abilityMessage(player, "morph.ability.sniffer.no_soil");
            return;
        }
        player.m_5496_(SoundEvents.f_271438_, 1.0F, 1.0F);
        boolean seed = player.m_217043_().m_188499_();
        ItemStack drop = seed ? new ItemStack(Items.f_271133_) : new ItemStack(Items.f_276594_);
        if (!player.m_150109_().m_36054_(drop)) {
            player.m_36176_(drop, false);
        }
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123748_, below.m_123341_() + 0.5D, below.m_123342_() + 1.1D, below.m_123343_() + 0.5D, 12, 0.3D, 0.2D, 0.3D, 0.0D);
        }
        abilityMessage(player, "morph.ability.sniffer.dig");
    }

    /**
     * A dash at 2.0 × look with at least 0.2 upward, then damageInFront with range 2.0, 4 damage
     * and 0.9 knockback.
     */
    private static void camelDash(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        Vec3 look = player.m_20154_();
        player.m_20334_(look.f_82479_ * 2.0D, Math.max(player.m_20184_().f_82480_, 0.2D), look.f_82481_ * 2.0D);
        player.f_19864_ = true;
        player.m_5496_(SoundEvents.f_244538_, 1.0F, 1.0F);
        int hits = damageInFront(player, 2.0D, 4.0F, 0.9D);
        abilityMessage(player, hits > 0 ? "morph.ability.camel.dash_hit" : "morph.ability.camel.dash");
    }

    /**
     * A dash at 1.9 × look with at least 0.15 upward, then damageInFront with range 2.2, 5 damage
     * and 1.1 knockback.
     */
    private static void hoglinCharge(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        Vec3 look = player.m_20154_();
        player.m_20334_(look.f_82479_ * 1.9D, Math.max(player.m_20184_().f_82480_, 0.15D), look.f_82481_ * 1.9D);
        player.f_19864_ = true;
        player.m_5496_(SoundEvents.f_11957_, 1.0F, 1.0F);
        int hits = damageInFront(player, 2.2D, 5.0F, 1.1D);
        abilityMessage(player, hits > 0 ? "morph.ability.hoglin.charge_hit" : "morph.ability.hoglin.charge");
    }

    /**
     * Every other non-spectator living entity within 5 blocks gets a 100-tick effect; the message
     * depends on whether any entity was affected.
     */
    private static void squidInk(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(5.0D),
                e -> e != player && e.m_6084_() && !e.m_5833_());
        for (LivingEntity target : targets) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100, 0, false, true));
        }
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123765_, player.m_20185_(), player.m_20186_() + 0.6D, player.m_20189_(), 40, 1.2D, 0.6D, 1.2D, 0.02D);
        }
        player.m_5496_(SoundEvents.f_12441_, 1.0F, player.m_217043_().m_188499_() ? 1.0F : 1.2F);
        abilityMessage(player, targets.isEmpty() ? "morph.ability.squid.ink" : "morph.ability.squid.ink_blind");
    }

    /**
     * Sets the upward motion to 0.85 with 0.7 × look horizontally and adds a 160-tick effect at
     * amplifier 1.
     */
    private static void rabbitHighJump(Player player) {
        if (player.m_9236_().f_46443_) return;
        Vec3 look = player.m_20154_();
        player.m_20334_(look.f_82479_ * 0.7D, 0.85D, look.f_82481_ * 0.7D);
        player.f_19864_ = true;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 160, 1, false, false));
        player.m_5496_(SoundEvents.f_12354_, 1.0F, 1.0F);
        abilityMessage(player, "morph.ability.rabbit.jump");
    }

    /**
     * A leap of 1.4 × look horizontally and 0.45 up, then damageInFront with range 2.0, 3 damage
     * and 0.4 knockback; a second sound plays on a hit.
     */
    private static void foxPounce(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        Vec3 look = player.m_20154_();
        player.m_20334_(look.f_82479_ * 1.4D, 0.45D, look.f_82481_ * 1.4D);
        player.f_19864_ = true;
        player.m_5496_(SoundEvents.f_11943_, 1.0F, 1.0F);
        int hits = damageInFront(player, 2.0D, 3.0F, 0.4D);
        if (hits > 0) {
            player.m_5496_(SoundEvents.f_11945_, 1.0F, 1.0F);
        }
        abilityMessage(player, hits > 0 ? "morph.ability.fox.pounce_hit" : "morph.ability.fox.pounce");
    }

    /**
     * Picks a random non-player living entity within 16 blocks and plays its ambient sound from
     * MobSoundResolver; a fixed sound is used when none is near or the resolver returns null.
     */
    private static void parrotMimic(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        List<LivingEntity> near = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(16.0D),
                e -> e != player && e.m_6084_() && !(e instanceof Player));
        SoundEvent toPlay = null;
        if (!near.isEmpty()) {
            LivingEntity pick = near.get(player.m_217043_().m_188503_(near.size()));
            toPlay = MobSoundResolver.ambient(pick.m_6095_(), level);
        }
        if (toPlay == null) {
            toPlay = SoundEvents.f_12188_;
        }
        player.m_5496_(toPlay, 1.0F, 1.0F);
        abilityMessage(player, "morph.ability.parrot.mimic");
    }

    /**
     * Heals 4 per hurt event while the entry exists; the message arguments 4 and 2 are fixed.
     */
    private static void applySugarBoostHeal(Player player, IMorphCapability cap) {
        if (!sugarBoostCooldown.containsKey(player.m_20148_())) return;
        player.m_5634_(4.0F);
        player.m_5661_(Component.m_237110_("morph.message.ability_sugar_effect", 4, 2), true);
    }

    private static void clearDropsIfMorphed(LivingDropsEvent event, IMorphCapability cap) {
        if (cap.getCurrentMorph() != null) {
            event.getDrops().clear();
        }
    }

    /**
     * Uses the variant's NBT only when the variant belongs to this same type; otherwise the age
     * data is read without it. A render size of 0 or less leaves out at 0.
     */
    private static void applyDragonRenderSize(Player player, float[] out, IMorphCapability cap) {
        EntityType<?> m = cap.getCurrentMorph();
        if (m == null || !MorphVariant.isIceAndFireDragon(m)) return;
        MorphVariant variant = cap.getCurrentVariant();
        MorphVariant.DragonData dd = MorphVariant.dragonDataAtAge(m,
                variant != null && variant.getType() == m ? variant.getNbtData() : null, player.m_9236_());
        if (dd != null && dd.renderSize > 0.0F) out[0] = dd.renderSize;
    }

    private static EntityType<?> currentMorphOf(IMorphCapability cap) { return cap.getCurrentMorph(); }

    /**
     * Intercepte le clic droit main vide sur une entite vivante : si le morph
     * peut agripper, on annule l'event et on saisit la cible.
     */
    private static void tryClawGrab(Player player, PlayerInteractEvent.EntityInteract event, IMorphCapability cap) {
        // The event is cancelled before grabTarget runs, so a refused grab still consumes the
        // interaction.
        EntityType<?> m = cap.getCurrentMorph();
        if (m == null || !canClawGrab(m)) return;
        if (!player.m_21205_().m_41619_()) return;
        Entity target = event.getTarget();
        if (!(target instanceof LivingEntity livingTarget)) return;
        event.setCanceled(true);
        grabTarget(player, livingTarget);
    }

    /**
     * Capacite de carry d'un dragon selon son age : capacite de base, plus un
     * bonus qui croit lineairement entre l'age 0.35 et l'age adulte configure.
     */
    private static void applyGrabCapacity(int[] capacity, IMorphCapability cap) {
        // Example with base 1, bonus 2 and an adult age of 1.0: age 0.35 gives 1, 0.675 gives 1 +
        // round(2 × 0.5) = 2, and 1.0 gives 3.
        EntityType<?> m = cap.getCurrentMorph();
        if (m == null || !canClawGrab(m) || !MorphVariant.isIceAndFireDragon(m)) return;
        float age = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
        int base = Config.CARRY_CAPACITY_BASE.get();
        int bonus = Config.CARRY_CAPACITY_ADULT_BONUS.get();
        double adultAge = Config.CARRY_CAPACITY_ADULT_AGE.get();
        double bonusFactor = Math.max(0, Math.min(1, (age - 0.35) / (adultAge - 0.35)));
        capacity[0] = base + (int) Math.round(bonus * bonusFactor);
    }

    /**
     * Writes the morph and, when a variant exists, its age factor into the arrays used by
     * playDragonRoar.
     */
    private static void readDragonRoarState(EntityType<?>[] morph, float[] age, IMorphCapability cap) {
        morph[0] = cap.getCurrentMorph();
        if (cap.getCurrentVariant() != null) age[0] = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
    }

    private static void readDragonStreamAge(float[] ageFactor, IMorphCapability cap) {
        if (cap.getCurrentVariant() != null) ageFactor[0] = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
    }

    private static void readCarryGrip(CarryCarriers.Grip[] grip, IMorphCapability cap) {
        EntityType<?> m = cap.getCurrentMorph();
        if (m != null) grip[0] = CarryCarriers.grip(m);
    }

    private static void readCarryStyle(CarryCarriers.Style[] style, IMorphCapability cap) {
        EntityType<?> m = cap.getCurrentMorph();
        if (m != null) style[0] = CarryCarriers.style(m);
    }

    /**
     * Victim-side rules for a player with a mob morph; player morphs are skipped. The rules run in
     * a fixed order where most branches cancel and return. Amounts compound: the CobblemonSupport
     * multiplier first, then the two halving rules, the troll stone factor and the enderman
     * triple.
     */
    private static void applyMorphHurt(LivingHurtEvent event, Player player, IMorphCapability cap) {
        EntityType<?> morphType = cap.getCurrentMorph();
            PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
            if (playerMorph != null) return;
            if (morphType == null) return;

            // ── Cobblemon hooks ──────────────────────────────────────────────
            if (CobblemonSupport.isCobblemonType(morphType)) {
                MorphVariant cv = cap.getCurrentVariant();
                String species = cv != null ? CobblemonSupport.speciesIdFromEntityNbt(cv.getNbtData()) : "";
                String cobbleElement = CobblemonSupport.elementFromDamageSource(event.getSource());
                // An absorbed hit is cancelled and heals by its amount; a lethal hit the species
                // survives sets health to 1; a multiplier of 0 or less cancels, and any other
                // value other than 1 scales the amount.
                if (CobblemonSupport.absorbsDamage(species, event.getSource())) {
                    // Absorbing type: the damage heals the morph
                    event.setCanceled(true);
                    player.m_5634_(event.getAmount());
                    CobblemonSupport.showImmuneFx(player, cobbleElement);
                    return;
                }
                if (CobblemonSupport.shouldSurviveLethal(player, species, event.getAmount())) {
                    event.setCanceled(true);
                    player.m_21153_(1.0F);
                    player.m_5496_(SoundEvents.f_11668_, 0.7F, 1.4F);
                    return;
                }
                float mult = CobblemonSupport.damageTakenMultiplier(player, species, event.getSource());
                if (mult <= 0.0F) { event.setCanceled(true); CobblemonSupport.showImmuneFx(player, cobbleElement); return; }
                else if (mult != 1.0F) event.setAmount(event.getAmount() * mult);
            }
            // Fire damage type tag — fire-immune morphs
            if (event.getSource().m_269533_(DamageTypeTags.f_268745_)
                    && isFireImmune(morphType, cap.getCurrentVariant())) {
                event.setCanceled(true);
                MorphFireVisual.clear(player);
                return;
            }
            // ── Alex's Mobs ──────────────────────────────────────────────────
            if (isGusterMorph(morphType) && event.getSource().m_7640_() != null
                    && event.getSource().m_7640_().getClass().getName().contains("SandShot")) {
                event.setCanceled(true); return;
            }
            if (isBurrowerMorph(morphType) && event.getSource().m_276093_(
                    DamageTypes.f_268612_)) {
                event.setCanceled(true); return;
            }
            // ── Ghosts : immunite to suffocation ─────────────────────────────
            if (isGhostMorph(morphType)
                    && event.getSource().m_276093_(DamageTypes.f_268612_)) {
                event.setCanceled(true); return;
            }
            // Fall resistance
            if (event.getSource().m_276093_(DamageTypes.f_268671_)
                    && hasFallResistance(morphType)) {
                event.setCanceled(true);
                player.m_183634_();
                return;
            }
            // ── Warden : deflection projectiles + rage buff ──────────────────
            if (morphType == EntityType.f_217015_ && event.getSource().m_7640_()
                    instanceof Projectile) {
                event.setCanceled(true);
                player.m_5661_(
                    Component.m_237115_("morph.ability.warden.deflect"), true);
                // Recul du joueur
                Vec3 knock = player.m_20154_().m_82548_().m_82490_(0.5);
                player.m_20334_(knock.f_82479_, 0.3, knock.f_82481_);
                return;
            }
            // Other hits are halved, and with a 30% chance every other non-spectator living entity
            // within 8 blocks gets a 60-tick effect.
            if (morphType == EntityType.f_217015_) {
                // Degats reduits de moitie ; 30% de chance d'aveugler les mobs proches
                event.setAmount(event.getAmount() * 0.5F);
                if (player.m_217043_().m_188501_() < 0.30F) {
                    List<LivingEntity> nearby = player.m_9236_().m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(8.0), e -> e != player && e.m_6084_() && !e.m_5833_());
                    for (LivingEntity e : nearby)
                        e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
                    player.m_5661_(
                        Component.m_237115_("morph.ability.warden.rage"), true);
                }
            }
            // ── Tortue : degats reduits de moitie ─────────────────────────
            if (morphType == EntityType.f_20490_) {
                // Halves each hit for f_20490_ and shows a message every time.
                event.setAmount(event.getAmount() * 0.5F);
                player.m_5661_(
                    Component.m_237115_("morph.ability.turtle.shell"), true);
            }
            // ── Trolls Alex's Mobs : passif pierre → reduction degats 80% ────
            if (morphType != null && isTrollMorph(morphType)
                    && TROLL_STONE_STATE.getOrDefault(player.m_20148_(), false)) {
                // While TROLL_STONE_STATE is true the amount is cut to 20%; for example 10 becomes
                // 2.
                event.setAmount(event.getAmount() * 0.20f);
            }
            // ── Enderman : immunite projectiles + auto-teleport ──────────────
            if (morphType == EntityType.f_20566_) {
                // Projectile hits are cancelled, and when auto teleport is enabled a dry-only
                // teleport follows. Other water and rain hits are tripled unless they are the
                // morph's own periodic water hit; for example 1 rain damage becomes 3.
                if (event.getSource().m_7640_()
                        instanceof Projectile) {
                    event.setCanceled(true);
                    if (endermanAutoTeleportEnabled(player)) {
                        endermanTeleportSafe(player);
                    }
                    return;
                }
                // ── Enderman : degats x3 dans certains cas ────────────────────
                if (shouldTripleEndermanDamage(player, event.getSource())) {
                    event.setAmount(event.getAmount() * 3.0f);
                }
            }
            // Hot floor: fire-immune or magma-walking morphs
            if (event.getSource().m_276093_(DamageTypes.f_268434_)
                    && (isFireImmune(morphType) || hasMagmaWalk(morphType))) {
                // The hot-floor type is cancelled for fire-immune or magma-walking morphs.
                event.setCanceled(true);
                return;
            }

            // The alexsmobs protections and the final fall rule for f_20521_ run last and do not
            // return early.
            handleAlexsMobsProtections(player, morphType, event);
            if (morphType == EntityType.f_20521_
                    && event.getSource().m_276093_(DamageTypes.f_268671_)) {
                event.setCanceled(true);
                player.m_183634_();
            }
    }


    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Ticks of anger left per player, counted down in the server tick; when the count reaches 0
     * the enderman_anger tag is removed.
     */
    private static final Map<UUID, Integer> endermanAngerLevel = new ConcurrentHashMap<>();
    // Per-player cooldown for sugar boosts.
    private static final Map<UUID, Integer> sugarBoostCooldown = new ConcurrentHashMap<>();

    // Edge-detection latch for MorphManager's ability-key flag, so a held key
    // fires the ability only once per press.
    private static final Map<UUID, Boolean> abilityKeyLatch = new ConcurrentHashMap<>();

    // Dragon stream state: ticks streamed, warning shown, auto mode.
    private static final Map<UUID, Integer> dragonStreamTicks = new ConcurrentHashMap<>();
    /**
     * Set when the on-cooldown warning has been shown, so startDragonStreamAuto warns only once
     * per cooldown.
     */
    private static final Map<UUID, Boolean> dragonStreamWarned = new ConcurrentHashMap<>();
    /**
     * Marks a stream as running in auto mode; tickDragonStream returns at once without it.
     */
    private static final Map<UUID, Boolean> dragonStreamAuto = new ConcurrentHashMap<>();

    // Last seen crouch state per player; a change forces a size refresh.
    private static final Map<UUID, Boolean> lastCrouchState = new ConcurrentHashMap<>();

    /**
     * Ticks each aquatic morph has spent out of water; removed on entering water, for non-aquatic
     * morphs, and for spectators or players with the ability flag.
     */
    private static final Map<UUID, Integer> AQUATIC_LAND_TICKS = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onRegisterCommands(net.minecraftforge.event.RegisterCommandsEvent event) {
        // Registers the morph command tree with the dispatcher.
        MorphCommand.register(event.getDispatcher());
    }

    /** Per-tick morph rules (both sides: the body guards its server-only parts), guardian laser and morph-shot cleanup (END phase, server side). */
    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // END phase only. The morph tick runs first, then the laser tick, which returns at once
        // without a laser, then the shot cleanup for server players.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        Player player = event.player;
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> onPlayerTickWithMorph(player, cap));
        tickGuardianLaser(player);
        if (player instanceof ServerPlayer sp) tickShotCleanup(sp);
    }

    /** Hurt rules: the hurt morphed player (victim side), then the morphed player who hit (attacker side). */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Victim rules in order, each only while the event is still uncancelled: ferrous rear
        // armour, sculptor cancel, morph hurt rules, sculptor trial hook.
        if (event.getEntity() instanceof Player victim) {
            if (ferrousRearArmorBlocks(victim, event.getSource())) event.setCanceled(true);
            if (!event.isCanceled() && SculptorGeomancy.shouldCancelDamage(victim, event.getSource())) event.setCanceled(true);
            if (!event.isCanceled()) victim.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> applyMorphHurt(event, victim, cap));
            if (!event.isCanceled()) SculptorGeomancy.onTrialDamaged(victim);
        }
        // Attacker rules run only when another player caused the hit.
        if (!event.isCanceled() && event.getSource().m_7639_() instanceof Player attacker && attacker != event.getEntity()) {
            attacker.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> onLivingHurtWithMorph(event, attacker, cap));
            MutantMorphHandler.onPlayerHit(attacker, event.getEntity());
        }
        // Last, once the amount is final: the Mutant death sequence takes over a lethal hit.
        if (!event.isCanceled()) MutantMorphHandler.onLethalHurt(event);
    }

    /** Fire damage never reaches a fire-immune morph. */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Only fire-tagged sources reach the morph check; cancelling at this stage stops the hit
        // before any hurt handler sees it.
        if (event.getEntity() instanceof Player player && event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> onLivingAttackWithMorph(event, player, cap));
        }
    }

    /** The player's box and eye height follow the morph. */
    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        if (event.getEntity() instanceof Player player) {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> onEntitySizeWithMorph(player, event, cap));
        }
    }

    private static void onLivingHurtWithMorph(LivingHurtEvent event,Player attacker,IMorphCapability cap) {
                // Attacker side: f_20458_ morphs apply two effects to the victim (200 ticks at
                // amplifier 1 and 100 ticks at amplifier 0); CobblemonSupport types apply species
                // hit effects and multiply the outgoing amount.
                EntityType<?> morphType = cap.getCurrentMorph();

                if (morphType == EntityType.f_20458_) {
                    if ((Entity) event.getEntity() instanceof LivingEntity target) {
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200, 1));
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
                        attacker.m_5661_(Component.m_237115_("morph.ability.husk.weakness"), true);
                    }
                }

                // Cobblemon morphs: type-based hit effects.
                if (morphType != null && CobblemonSupport.isCobblemonType(morphType)) {
                    MorphVariant variant = cap.getCurrentVariant();
                    String species = variant != null
                            ? CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData()) : "";
                    CobblemonSupport.applyTypeHitEffects(event.getEntity(), species);
                    // Scale outgoing damage by the species' attack multiplier.
                    float cobbleBoost = CobblemonSupport.attackPowerMultiplier(attacker, species);
                    if (cobbleBoost != 1.0f) {
                        event.setAmount(event.getAmount() * cobbleBoost);
                    }
                }
    }

    private static void onLivingAttackWithMorph(LivingAttackEvent event,Player firePlayer,IMorphCapability cap) {
                EntityType<?> morphType = cap.getCurrentMorph();
                if (morphType != null && isFireImmune(morphType, cap.getCurrentVariant())) {
                    event.setCanceled(true);
                    // The damage is cancelled, so clear any lingering fire overlay here.
                    MorphFireVisual.clear(firePlayer);
                }
    }

    /**
     * Runs on both sides for every player with the capability, morphed or not. The first part
     * holds passive rules with their own side checks; then unmorphed players return, and the rest
     * is server-only ability ticking.
     */
    private static void onPlayerTickWithMorph(Player player,IMorphCapability cap) {
            EntityType<?> morphType = cap.getCurrentMorph();
            PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
            // Runs even when unmorphed, which clears a leftover ferrous window.
            tickFerrousAttackWindow(player, morphType);
            // Species-specific per-tick abilities (Mutant family and snow golem).
            if (morphType != null) {
                net.minecraft.resources.ResourceLocation mutantKey =
                        net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(morphType);
                String morphPathName = mutantKey == null ? "" : mutantKey.m_135815_();
                if (mutantKey != null && "mutantmonsters".equals(mutantKey.m_135827_())) {
                    // Non-mutantmonsters morphs tick the handler with an empty name.
                    MutantMorphHandler.tick(player, mutantKey.m_135815_());
                } else {
                    MutantMorphHandler.tick(player, "");
                }
                if (player instanceof ServerPlayer snowTick) {
                    SnowGolemMorphHandler.tick(snowTick, morphPathName);
                }
            }

            // Refresh dimensions whenever the crouch state flips so the eye height follows.
            if (morphType != null || playerMorph != null) {
                // A crouch change refreshes dimensions at once, because onEntitySizeWithMorph
                // lowers the eye only when crouching; the first tick also refreshes because no
                // previous state exists.
                boolean crouching = player.m_20089_() == Pose.CROUCHING;
                Boolean prevCrouch = lastCrouchState.put(player.m_20148_(), crouching);
                if (prevCrouch == null || prevCrouch != crouching) {
                    try { player.m_6210_(); } catch (Throwable ignored) {}
                }
                // Re-apply the stored morph eye height for mob morphs.
                if (playerMorph == null) MorphEyeHeight.applyField(player);
            }

            // Ender dragon morph breaks blocks around it every other tick.
            if (morphType == EntityType.f_20565_ && !player.m_9236_().f_46443_ && player.f_19797_ % 2 == 0) {
                // Breaks surrounding blocks every other server tick for f_20565_ morphs.
                destroyBlocksAroundDragon(player);
            }

            // === Aquatic morphs ===
            if (morphType != null && isWaterMob(morphType)) {
                // Full air in water; on land, damage once the air budget is used up.
                int maxAir = morphType == EntityType.f_20490_ ? 600 : 300;
                UUID uuid = player.m_20148_();
                // In water the land count resets and air is refilled to 600 for f_20490_ and 300
                // otherwise.
                if (player.m_20069_()) {
                    AQUATIC_LAND_TICKS.remove(uuid);
                    player.m_20301_(maxAir);
                } else if (!player.m_5833_() && !player.m_150110_().f_35937_) {
                    // In single player the client shares this map with the integrated server, which counts.
                    int ticks = player.m_9236_().f_46443_ && net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer() != null
                            ? AQUATIC_LAND_TICKS.getOrDefault(uuid, 0) : AQUATIC_LAND_TICKS.merge(uuid, 1, Integer::sum);
                    // On land the count grows by one per tick. On the client of an integrated
                    // server it is only read, because both sides share this static map.
                    if (!player.m_9236_().f_46443_) {
                        if (player.f_19797_ % 5 == 0) {
                            ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_8767_(
                                    net.minecraft.core.particles.ParticleTypes.f_123795_,
                                    player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 0.6,
                                    player.m_20186_() + player.m_20192_() * 0.5,
                                    player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 0.6,
                                    3, 0.1, 0.1, 0.1, 0.01);
                        }
                        // Damage starts once the count reaches maxAir and repeats every 20 ticks:
                        // with 300, hits land at 300, 320, 340 and so on.
                        if (ticks >= maxAir && (ticks - maxAir) % 20 == 0) {
                            player.m_6469_(player.m_269291_().m_269063_(), 2.0f);
                        }
                    }
                } else {
                    AQUATIC_LAND_TICKS.remove(uuid);
                }
            } else if (morphType != null) {
                // Not an aquatic morph: clear water timer
                AQUATIC_LAND_TICKS.remove(player.m_20148_());
            }

            // Night is 13000–22999 of each 24000. Burning also needs the m_45527_ test at the
            // block position and no rain flag; once per 20 ticks it deals 1 damage and calls
            // m_20254_(2). Otherwise the fire overlay is cleared.
            if (morphType != null && isSunBurningMob(morphType)) {
                boolean isRaining = player.m_9236_().m_46471_() || player.m_9236_().m_46470_();
                long time = player.m_9236_().m_46468_() % 24000;
                boolean isNight = time >= 13000 && time < 23000;
                boolean canBurn = !isNight && player.m_9236_().m_45527_(player.m_20183_()) && !isRaining;
                if (canBurn) {
                    if (player.f_19797_ % 20 == 0) {
                        player.m_6469_(player.m_269291_().m_269549_(), 1.0f);
                        player.m_20254_(2);
                    }
                } else {
                    // Sun stopped burning us: clear any lingering set-on-fire visual.
                    MorphFireVisual.clear(player);
                }
            }

            // Enderman-style types skip the in-water hit here because tickEndermanWater applies
            // its own; others take 1 every 20 ticks in water. Otherwise, on the server, rain with
            // open sky hurts 1 every 40 ticks.
            if (morphType != null && isWaterDamagingMob(morphType)) {
                // Enderman-style morphs skip the in-water damage here; rain still hurts.
                boolean isEnderStyle = (morphType == EntityType.f_20566_) || isMutantEndermanMorph(morphType);
                if (!isEnderStyle && player.m_20069_() && player.f_19797_ % 20 == 0) {
                    player.m_6469_(player.m_269291_().m_269063_(), 1.0f);
                } else if (!player.m_9236_().f_46443_ && (player.m_9236_().m_46471_() || player.m_9236_().m_46470_())) {
                    if (player.m_9236_().m_45527_(player.m_20183_()) && player.f_19797_ % 40 == 0) {
                        player.m_6469_(player.m_269291_().m_269063_(), 1.0f);
                    }
                }
            }

            // === Alex's Mobs: Guster Tornado ===
            if (morphType != null && !player.m_9236_().f_46443_) {
                // Guster morphs push nearby entities away every 10 ticks on the server.
                String morphKey = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                        .getKey(morphType).toString();
                if (morphKey.equals("alexsmobs:guster") && player.f_19797_ % 10 == 0) {
                    gusterTornadoPush(player);
                }
            }

            // === Pufferfish puff stages ===
            if (morphType == EntityType.f_20516_ && !player.m_9236_().f_46443_) {
                // Pufferfish morphs update their puff level every server tick.
                tickPufferfish(player);
            }

            // === Fire Immunity ===
            // Clear the fire visual while a fire-immune or ferrous-armored morph is burning.
            if (morphType != null && !player.m_9236_().f_46443_
                    && (isFireImmune(morphType, cap.getCurrentVariant())
                    || ferrousArmorOn(morphType))
                    && (player.m_6060_() || player.m_20094_() > 0 || player.m_20077_())) {
                // Only while burning or on fire does the overlay get cleared, for fire-immune or
                // ferrous-armoured morphs.
                MorphFireVisual.clear(player);
            }

            // === Troll passive: Sun Stone ===
            if (morphType != null && isTrollMorph(morphType) && !player.m_9236_().f_46443_) {
                trollSunStone(player);
            }

            // === Biomass Regeneration Tick ===
            if (!player.m_9236_().f_46443_ && player.f_19797_ % 40 == 0 && player instanceof ServerPlayer sp) {
                // Every 40 ticks: regen level × 0.5 health when hurt, and regen level × 0.1
                // biomass up to capacity. Example at level 2: 1 health and 0.2 biomass every 40
                // ticks.
                int regenLevel = BiomassHandler.getUpgradeLevel(sp, "biomass_regen");
                if (regenLevel > 0) {
                    if (player.m_21223_() < player.m_21233_()) {
                        float healAmount = regenLevel * 0.5f;
                        player.m_5634_(healAmount);
                    }
                    double currentBiomass = BiomassHandler.getBiomass(sp);
                    double maxBiomass = BiomassHandler.getMaxCapacity(sp);
                    if (currentBiomass < maxBiomass) {
                        double biomassGain = regenLevel * 0.1;
                        BiomassHandler.setBiomass(sp, Math.min(currentBiomass + biomassGain, maxBiomass));
                    }
                }
            }

            // === Enderman Water Damage ===
            if (morphType == EntityType.f_20566_ || isMutantEndermanMorph(morphType)) {
                // Runs on both sides, but tickEndermanWater returns at once on the client.
                tickEndermanWater(player);
            }

            // Every second: darkness on the player, blindness and darkness on nearby living entities.
            if (morphType == EntityType.f_217015_) {
                // Every 20 ticks on the server: a 60-tick effect on the player and two on every
                // living non-spectator within 8 blocks, the player included by the filter.
                if (player.f_19797_ % 20 == 0) {
                    if (!player.m_9236_().f_46443_) {
                        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false, false));
                        java.util.List<LivingEntity> nearby = player.m_9236_().m_6443_(
                                LivingEntity.class,
                                player.m_20191_().m_82400_(8.0),
                                living -> living.m_6084_() && !living.m_5833_());
                        for (LivingEntity e : nearby) {
                            e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 1));
                            try {
                                e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0));
                            } catch (Exception ignored) {}
                        }
                    }
                    // Nested inside the 20-tick check, so the sound plays every 60 ticks.
                    if (!player.m_9236_().f_46443_ && player.f_19797_ % 60 == 0) {
                        player.m_5496_(SoundEvents.f_215776_,
                                0.8f, 0.6f);
                    }
                }
            }

            // Passive night vision for this morph.
            if (morphType == EntityType.f_217014_) {
                // A 260-tick effect reapplied every tick for f_217014_, so it never runs out while
                // morphed.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 260, 0, false, false, false));
            }

            // === Phantom: dive while falling fast ===
            if (morphType == EntityType.f_20509_ && player.m_20184_().f_82480_ < -0.5) {
                // While falling faster than 0.5 per tick, every fifth tick checks the phantom
                // cooldown and dives, sharing the phantom key with the key-press ability.
                if (player.f_19797_ % 5 == 0 && !player.m_9236_().f_46443_
                        && !MorphManager.isAbilityOnCooldown(player.m_20148_(), "phantom")) {
                    phantomDive(player);
                    MorphManager.setAbilityCooldown(player.m_20148_(), "phantom", 8);
                }
            }

            // Release any claw grab when the current morph can't grab.
            if (!player.m_9236_().f_46443_ && !canClawGrab(morphType)) {
                // Unmorphed players and morphs that cannot grab release quietly every tick; with
                // nothing held this only clears the grace and start stamps.
                releaseDragonGrab(player, false);
            }

            if (morphType == null && playerMorph == null) {
                // Not morphed: drop the stored eye height and keep refreshing dimensions.
                MorphEyeHeight.forget(player);
                // Unmorphed players refresh dimensions every 10 server ticks so a lingering morph
                // box returns to normal.
                if (!player.m_9236_().f_46443_ && player.f_19797_ % 10 == 0) {
                    try { player.m_6210_(); } catch (Throwable ignored) {}
                }
                return;
            }
            UUID uuid = player.m_20148_();
            // Morphed players refresh dimensions every 10 ticks on both sides.
            if (player.f_19797_ % 10 == 0) {
                try { player.m_6210_(); } catch (Throwable ignored) {}
            }
            // === Core ability tick: server-only ===
            if (player.m_9236_().f_46443_) return;

                // Runs first in the server-only part, so split-off slimes expire even while other
                // ability ticks throw.
                checkSlimeOffspringDespawn(player);

                // Sculptor geomancy upkeep.
                try { SculptorGeomancy.tick(player); }
                catch (Throwable t) { LOGGER.warn("[Morph] Sculptor geomancy tick hatasi: {}", t.toString()); }

                // === Explosion Systems ===
                morph.handler.MorphExplosionAbility.tick(player);

                // === Creeper charged state ===
                if (morphType == EntityType.f_20558_) {
                    // A charged creeper morph sets the creeper_charged flag; any other morph
                    // clears the creeper handler and the enderman anger entry.
                    if (morph.handler.MorphCreeperHandler.isCharged(uuid)) {
                        player.getPersistentData().m_128379_("creeper_charged", true);
                    }
                } else {
                    morph.handler.MorphCreeperHandler.clearPlayer(uuid);
                    endermanAngerLevel.remove(uuid);
                }

                // === Enderman anger timer ===
                if (morphType == EntityType.f_20566_ && endermanAngerLevel.containsKey(uuid)) {
                    // Counts anger down by one per tick and removes the tag when it reaches 0.
                    int anger = endermanAngerLevel.get(uuid);
                    if (anger > 0) {
                        anger--;
                        endermanAngerLevel.put(uuid, anger);
                        if (anger == 0) {
                            player.getPersistentData().m_128473_("enderman_anger");
                        }
                    }
                }

                // === Sugar boost cooldown tick ===
                if (sugarBoostCooldown.containsKey(uuid)) {
                    // Counts down by one per tick and removes the entry on the tick after it
                    // reaches 0, so the heal window lasts one tick longer than the stored value.
                    int cd = sugarBoostCooldown.get(uuid);
                    if (cd > 0) sugarBoostCooldown.put(uuid, cd - 1);
                    else sugarBoostCooldown.remove(uuid);
                }

                // === Dispatch morph-specific ability via the MorphManager key flag ===
                // Fires on the rising edge only and consumes the flag, so each press counts once.
                boolean keyDown = morph.MorphManager.isAbilityKeyPressed(uuid);
                // The latch holds the key state seen on the previous tick.
                boolean wasDown = abilityKeyLatch.getOrDefault(uuid, false);
                // executeAbility runs only on a false-to-true change. Afterwards both the
                // MorphManager flag and the latch are set to false, so the next press registers
                // again. A press while unmorphed stays latched true until the flag goes false.
                if (keyDown && !wasDown && morphType != null) {
                    executeAbility(player, morphType);
                    morph.MorphManager.setAbilityKeyPressed(uuid, false);
                    keyDown = false; // already consumed
                }
                abilityKeyLatch.put(uuid, keyDown);

                tickBerkChargeShot(player, morphType);

                // Only dragonsofberk morphs get a species here.
                String berkSpecies = null;
                if (morphType != null) {
                    net.minecraft.resources.ResourceLocation berkKey =
                            net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(morphType);
                    if (berkKey != null && "dragonsofberk".equals(berkKey.m_135827_())) {
                        berkSpecies = berkKey.m_135815_();
                    }
                }

                if (!player.m_9236_().f_46443_) {
                    if (berkSpecies != null) {
                        // Berk morphs get the sustained ability and a volley step for their
                        // species; every other player still gets a volley step with null, and
                        // cloakGuard runs for everyone.
                        ModdedMobAbilityHelper.berkSustainedAbility(player, berkSpecies);
                        ModdedMobAbilityHelper.berkSpikeVolleyStep(player, berkSpecies);
                    } else {
                        ModdedMobAbilityHelper.berkSpikeVolleyStep(player, null);
                    }
                    BerkMorphState.cloakGuard(player, berkSpecies);
                }

                // === Frostmaw breath ===
                tickFrostmawBreath(player, morphType);

                // === Dragon streamed fire ===
                if (morphType != null && isDragonMorphType(morphType)) {
                    // Dragon types tick the stream; any other morph removes the speed bonus and
                    // all stream state, so a morph change mid-stream ends it without a cooldown.
                    tickDragonStream(player, morphType);
                } else {
                    removeDragonStreamSpeed(player);
                    dragonStreamTicks.remove(uuid);
                    dragonStreamWarned.remove(uuid);
                    dragonStreamAuto.remove(uuid);
                }

                // Runs for every morphed player; AcBeamChannel decides itself whether a beam is
                // active.
                AcBeamChannel.tick(player, morphType);

                // === Dragon claw grab tick ===
                if (morphType != null && canClawGrab(morphType)) tickDragonGrab(player);

                // === Eagle-class carry wing-flap ===
                // Flap sound while airborne, more often at higher speed; gated by CARRY_WING_SOUNDS.
                if (Config.CARRY_WING_SOUNDS.get() && morphType != null && isEagleCarrier(player)
                        && !player.m_20096_() && !player.m_20069_()) {
                    // Flaps every round(30 − 16 × speedFactor) ticks: 30 when hovering, 14 at a
                    // combined speed of 0.5 or more. Volume runs from 0.35 to 0.70, pitch from
                    // 0.85 to 1.15.
                    double hSpeed = Math.hypot(player.m_20184_().f_82479_, player.m_20184_().f_82481_);
                    double vSpeed = Math.abs(player.m_20184_().f_82480_);
                    double speedFactor = Math.min(1.0, (hSpeed + vSpeed) / 0.5);
                    int flapEvery = (int) Math.round(30 - 16 * speedFactor); // 30 tick idle, ~14 fast
                    if (player.f_19797_ % flapEvery == 0) {
                        float volume = 0.35f + (float) speedFactor * 0.35f;
                        float pitch = 0.85f + player.m_217043_().m_188501_() * 0.3f;
                        player.m_5496_(SoundEvents.f_12191_, volume, pitch);
                    }
                }

                // === Glider morph: glide boost (sneak to drop) ===
                if (morphType != null && isGliderMorph(morphType)
                        && !player.m_20096_() && !player.m_20069_()
                        && !player.m_150110_().f_35935_
                        && !player.m_6144_()) {
                    // Applies only off the ground, out of water, without f_35935_ and not
                    // sneaking. Speed grows by 4% plus 0.04 per tick from at least 0.15 up to
                    // 0.55, scaled by the look vector's x and z, so pitching down shortens the
                    // horizontal part. Descent is capped at 0.45 per tick and fall distance at 2.
                    // Example: 0.2 becomes 0.248, then 0.298.
                    net.minecraft.world.phys.Vec3 look = player.m_20154_();
                    double hSpeed = Math.max(0.15, player.m_20184_().m_165924_());
                    double glideSpeed = Math.min(0.55, hSpeed * 1.04 + 0.04);
                    double mx = look.f_82479_ * glideSpeed;
                    double mz = look.f_82481_ * glideSpeed;
                    double my = Math.max(player.m_20184_().f_82480_, -0.45);
                    player.m_20334_(mx, my, mz);
                    if (player.f_19789_ > 2.0f) player.f_19789_ = 2.0f;
                }
    }

    /**
     * Picks the box and eye height for a morphed player. Player morphs use the player's own sizes
     * for the pose. Mob morphs use the morph_* tags when they were written for this exact type and
     * variant key; otherwise the data cache (baby data for IsBaby variants) scaled by the variant,
     * overridden by dragon age data and CobblemonSupport dimensions. With no cache data the
     * registry fallback finishes the event.
     */
    private static void onEntitySizeWithMorph(Player player,EntityEvent.Size event,IMorphCapability cap) {
                PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
                // Player morphs use f_20532_ as the type, so the null check below only stops
                // players with no morph at all.
                EntityType<?> morphType = playerMorph != null ? EntityType.f_20532_ : cap.getCurrentMorph();
                if (morphType == null) {
                    MorphEyeHeight.forget(player);
                    return;
                }

                net.minecraft.world.entity.EntityDimensions dimensions;
                float eyeHeight;
                // Which path resolved the size, for the hitbox debug log.
                String sizeSource = "?";

                if (playerMorph != null) {
                    dimensions = player.m_6972_(event.getPose());
                    eyeHeight = player.m_6431_(event.getPose(), dimensions);
                    sizeSource = "player-morph";
                } else {
                    // Prefer the stored morph_* size tags when they belong to the
                    // current morph type and variant; otherwise use the data cache.
                    net.minecraft.nbt.CompoundTag persist = player.getPersistentData();
                    float w = persist.m_128457_("morph_width");
                    float h = persist.m_128457_("morph_height");
                    float eh = persist.m_128457_("morph_eye_height");
                    net.minecraft.resources.ResourceLocation morphKey =
                            morphType != null ? net.minecraft.world.entity.EntityType.m_20613_(morphType) : null;
                    MorphVariant dimsVariant = cap.getCurrentVariant();
                    String dimsVariantKey = dimsVariant != null ? dimsVariant.getVariantKey() : "";
                    boolean tagsMatchMorph = morphKey != null
                            && persist.m_128461_("morph_dims_type").equals(morphKey.toString())
                            && persist.m_128461_("morph_dims_variant").equals(dimsVariantKey);
                    if (w > 0f && h > 0f && tagsMatchMorph) {
                        dimensions = net.minecraft.world.entity.EntityDimensions.m_20395_(w, h);
                        // Without a stored eye height the eye sits at 85% of the height, at least
                        // 0.1: a height of 2.0 gives 1.7.
                        eyeHeight = eh > 0f ? eh : Math.max(0.1f, h * 0.85f);
                        sizeSource = "tags";
                    } else {
                        MorphVariant variant = cap.getCurrentVariant();
                        boolean variantMatches = variant != null && variant.getType() == morphType;
                        net.minecraft.nbt.CompoundTag variantNbt = variantMatches ? variant.getNbtData() : null;
                        boolean isBaby = variantNbt != null && variantNbt.m_128471_("IsBaby");
                        // The variant scale applies only when the variant belongs to this morph
                        // type, so a leftover variant from another morph does not resize it.
                        float variantScale = variantMatches
                                ? MorphVariant.variantSizeScale(variant) : 1.0f;
                        MorphDataCache.MorphData data = isBaby
                                ? MorphDataCache.getBabyData(morphType, player.m_9236_())
                                : MorphDataCache.getData(morphType, player.m_9236_());
                        if (data == null) {
                            // No cached data: size from the entity type registry.
                            applyRegistryFallbackSize(event, morphType, variantScale, event.getPose());
                            return;
                        }
                        float realW = data.width * variantScale;
                        float realH = data.height * variantScale;
                        // Dragon growth stages override the species defaults.
                        MorphVariant.DragonData dd =
                                MorphVariant.dragonDataAtAge(morphType, variantNbt, player.m_9236_());
                        if (dd != null) {
                            realW = dd.width;
                            realH = dd.height;
                        }

                        // Cobblemon: use the variant's own dimensions when available.
                        if (variantMatches && variantNbt != null
                                && CobblemonSupport.isCobblemonType(morphType)) {
                            net.minecraft.world.entity.EntityDimensions cobbleDims =
                                    CobblemonSupport.variantDimensions(variantNbt);
                            if (cobbleDims != null) {
                                realW = cobbleDims.f_20377_;
                                realH = cobbleDims.f_20378_;
                            }
                        }
                        dimensions = net.minecraft.world.entity.EntityDimensions
                                .m_20395_(realW, realH);
                        sizeSource = "data";
                        float rawEye = (data.eyeHeight > 0f
                                ? data.eyeHeight
                                : data.height * 0.85f) * variantScale;
                        // Age-matched dragon eye height.
                        if (dd != null) rawEye = dd.eyeHeight;
                        if (variantMatches && variantNbt != null && CobblemonSupport.isCobblemonType(morphType)) {
                            rawEye = realH * 0.8f;
                        }
                        // The eye is clamped to 0.1 below the top and at least 0.1: a data eye of
                        // 2.9 on a 2.5 box becomes 2.4.
                        float maxEye = Math.max(0.1f, realH - 0.1f);
                        eyeHeight = Math.max(0.1f, Math.min(rawEye, maxEye));
                    }
                }

                // A second cap keeps the eye 0.01 under the box top on every path.
                eyeHeight = Math.min(eyeHeight, dimensions.f_20378_ - 0.01f);

                // Prefer the remembered standing eye height, or the stored tag for this morph type.
                float canonical = 0f;
                // The remembered standing eye height wins over the computed one, then a stored
                // morph_eye_height whose morph_dims_type matches this type; either is clamped to
                // the box. The remembered value is taken before the crouch adjustment below.
                try {
                    canonical = MorphEyeHeight.standingEyeFor(player);
                    if (canonical <= 0f) {
                        net.minecraft.nbt.CompoundTag pd = player.getPersistentData();
                        float storedEye = pd.m_128457_("morph_eye_height");
                        String dimsType = pd.m_128461_("morph_dims_type");
                        net.minecraft.resources.ResourceLocation rl =
                                net.minecraft.world.entity.EntityType.m_20613_(morphType);
                        if (storedEye > 0f && rl != null && rl.toString().equals(dimsType)) {
                            canonical = storedEye;
                        }
                    }
                    // Only override when the canonical eye height is valid.
                    if (canonical > 0f) {
                        eyeHeight = Math.max(0.1f, Math.min(canonical, dimensions.f_20378_ - 0.01f));
                    }
                } catch (Throwable ignored) {
                    // fall through with the computed eyeHeight
                }

                // Player morphs drop the stored eye height; mob morphs record it once.
                if (playerMorph != null) {
                    MorphEyeHeight.forget(player);
                } else {
                    MorphEyeHeight.rememberIfAbsent(player, eyeHeight);
                }

                // Only crouching lowers the eye; other poses keep the full morph eye height.
                if (event.getPose() == Pose.CROUCHING) {
                    eyeHeight = MorphEyeHeight.poseEyeHeight(Pose.CROUCHING, eyeHeight);
                }
                if (hitboxDebug()) {
                    try {
                        LOGGER.info("[MorphHitbox] SIZE morph={} pose={} kaynak={} \u2192 kutu={}x{} g\u00f6z={}",
                                EntityType.m_20613_(morphType), event.getPose(), sizeSource,
                                dimensions.f_20377_, dimensions.f_20378_, eyeHeight);
                    } catch (Throwable ignored) {}
                }

                // Fit the box to the surrounding terrain before committing it.
                dimensions = clipFitDimensions(player, dimensions, playerMorph != null);

                event.setNewSize(dimensions, true);
                event.setNewEyeHeight(eyeHeight);
    }

    /** No cached data: the box of the morph's entity type times the variant scale, eye at 85% of its height. */
    private static void applyRegistryFallbackSize(EntityEvent.Size event, EntityType<?> morphType, float variantScale, Pose pose) {
        // Here the box is clipped before the eye is derived, so the eye fits the clipped box.
        // Example: a type 2.0 high at scale 1 gives an eye of 1.7.
        net.minecraft.world.entity.EntityDimensions dimensions = morphType.m_20680_().m_20388_(variantScale);
        if (event.getEntity() instanceof Player player) {
            dimensions = clipFitDimensions(player, dimensions, false);
        }
        float eyeHeight = Math.max(0.1f, Math.min(dimensions.f_20378_ * 0.85f, dimensions.f_20378_ - 0.01f));
        if (pose == Pose.CROUCHING) {
            eyeHeight = MorphEyeHeight.poseEyeHeight(Pose.CROUCHING, eyeHeight);
        }
        event.setNewSize(dimensions, true);
        event.setNewEyeHeight(eyeHeight);
    }

    // Same switch as WebDebugProbe's hitbox scan: -Dmorphosof.hitboxDebug or Config.HITBOX_DEBUG.
    private static boolean hitboxDebug() {
        try { return Boolean.getBoolean("morphosof.hitboxDebug") || Config.HITBOX_DEBUG.get(); }
        catch (Throwable ignored) { return Boolean.getBoolean("morphosof.hitboxDebug"); }
    }

    /**
     * Shrinks the morph box until it fits between the blocks around the player, so a big morph
     * taken in a tight spot is not stuck in walls; never below the player's own 0.6 x 1.8 box.
     * Player forms, no-clip players and boxes that already fit keep their size.
     */
    private static net.minecraft.world.entity.EntityDimensions clipFitDimensions(Player player,
            net.minecraft.world.entity.EntityDimensions dimensions, boolean isPlayerMorph) {
        // Each step shrinks both sides by 15%: a 3.0 × 4.0 box goes to 2.55 × 3.4, then about 2.17
        // × 2.89, until it fits or both sides reach min(w, 0.6) and min(h, 1.8). If even that
        // fails, the original box is returned unchanged.
        if (isPlayerMorph || player.f_19794_ || player.m_5833_()) return dimensions;
        float w = dimensions.f_20377_;
        float h = dimensions.f_20378_;
        float minW = Math.min(w, 0.6f);
        float minH = Math.min(h, 1.8f);
        while (!boxFitsTerrain(player, w, h)) {
            if (w <= minW && h <= minH) return dimensions; // nothing smaller fits either
            w = Math.max(minW, w * 0.85f);
            h = Math.max(minH, h * 0.85f);
        }
        return w == dimensions.f_20377_ && h == dimensions.f_20378_ ? dimensions
                : net.minecraft.world.entity.EntityDimensions.m_20395_(w, h);
    }

    // True when no block with a collision shape lies in a w x h box standing at the player's feet
    // (the feet cell is skipped when the feet are above its floor: slabs, carpets, mid-jump).
    private static boolean boxFitsTerrain(Player player, float w, float h) {
        // Cells span the box edges inset by 0.01, so a box exactly touching a wall does not count
        // the wall. Example: feet at y 64.5 on a slab start the scan at y 65, and a 2.0-tall box
        // then checks rows 65 and 66.
        Level level = player.m_9236_();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        int minX = Mth.m_14107_(x - w / 2.0 + 0.01), maxX = Mth.m_14107_(x + w / 2.0 - 0.01);
        int minY = Mth.m_14107_(y) + (y - Math.floor(y) > 0.01 ? 1 : 0), maxY = Mth.m_14107_(y + h - 0.01);
        int minZ = Mth.m_14107_(z - w / 2.0 + 0.01), maxZ = Mth.m_14107_(z + w / 2.0 - 0.01);
        for (int bx = minX; bx <= maxX; bx++)
            for (int by = minY; by <= maxY; by++)
                for (int bz = minZ; bz <= maxZ; bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) return false;
                }
        return true;
    }
}
