package morph;

import com.mojang.logging.LogUtils;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.handler.MutantMorphHandler;
import morph.handler.SnowGolemMorphHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.slf4j.Logger;

public class MorphCommonEventHandler {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<UUID, Integer> endermanAngerLevel = new ConcurrentHashMap<>();
    // Per-player cooldown for sugar boosts.
    private static final Map<UUID, Integer> sugarBoostCooldown = new ConcurrentHashMap<>();

    // Edge-detection latch for MorphManager's ability-key flag, so a held key
    // fires the ability only once per press.
    private static final Map<UUID, Boolean> abilityKeyLatch = new ConcurrentHashMap<>();

    // Dragon stream state: ticks streamed, warning shown, auto mode.
    private static final Map<UUID, Integer> dragonStreamTicks = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamWarned = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamAuto = new ConcurrentHashMap<>();

    // Last seen crouch state per player; a change forces a size refresh.
    private static final Map<UUID, Boolean> lastCrouchState = new ConcurrentHashMap<>();

    private static final Map<UUID, Integer> AQUATIC_LAND_TICKS = new ConcurrentHashMap<>();

    private static void lambdaOnLivingHurt(LivingHurtEvent event,Player attacker,IMorphCapability cap) {
                EntityType<?> morphType = cap.getCurrentMorph();

                if (morphType == EntityType.f_20458_) {
                    if (event.getEntity() instanceof LivingEntity target) {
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

    private static void lambdaOnLivingAttack(LivingAttackEvent event,Player firePlayer,IMorphCapability cap) {
                EntityType<?> morphType = cap.getCurrentMorph();
                if (morphType != null && isFireImmune(morphType, cap.getCurrentVariant())) {
                    event.setCanceled(true);
                    // The damage is cancelled, so clear any lingering fire overlay here.
                    MorphFireVisual.clear(firePlayer);
                }
    }

    private static void lambdaOnPlayerTick(Player player,IMorphCapability cap) {
            EntityType<?> morphType = cap.getCurrentMorph();
            PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
            tickFerrousAttackWindow(player, morphType);
            // Species-specific per-tick abilities (Mutant family and snow golem).
            if (morphType != null) {
                net.minecraft.resources.ResourceLocation mutantKey =
                        net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(morphType);
                String morphPathName = mutantKey == null ? "" : mutantKey.m_135815_();
                if (mutantKey != null && "mutantmonsters".equals(mutantKey.m_135827_())) {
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
                destroyBlocksAroundDragon(player);
            }

            // === Aquatic morphs ===
            if (morphType != null && isWaterMob(morphType)) {
                // Full air in water; on land, damage once the air budget is used up.
                int maxAir = morphType == EntityType.f_20490_ ? 600 : 300;
                UUID uuid = player.m_20148_();
                if (player.m_20069_()) {
                    AQUATIC_LAND_TICKS.remove(uuid);
                    player.m_20301_(maxAir);
                } else if (!player.m_5833_() && !player.m_150110_().f_35937_) {
                    int ticks = AQUATIC_LAND_TICKS.merge(uuid, 1, Integer::sum);
                    if (!player.m_9236_().f_46443_) {
                        if (player.f_19797_ % 5 == 0) {
                            ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_8767_(
                                    net.minecraft.core.particles.ParticleTypes.f_123795_,
                                    player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 0.6,
                                    player.m_20186_() + player.m_20192_() * 0.5,
                                    player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 0.6,
                                    3, 0.1, 0.1, 0.1, 0.01);
                        }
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
                String morphKey = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                        .getKey(morphType).toString();
                if (morphKey.equals("alexsmobs:guster") && player.f_19797_ % 10 == 0) {
                    gusterTornadoPush(player);
                }
            }

            // === Pufferfish puff stages ===
            if (morphType == EntityType.f_20516_ && !player.m_9236_().f_46443_) {
                tickPufferfish(player);
            }

            // === Burrower morphs ===
            if (morphType != null && isBurrowerMorph(morphType)) {
                handleBurrowing(player);
            }

            // === Ghost Morphs ===
            if (morphType != null && isGhostMorph(morphType)) {
                handleGhostPhasing(player);
            }

            // === Fire Immunity ===
            // Clear the fire visual while a fire-immune or ferrous-armored morph is burning.
            if (morphType != null && !player.m_9236_().f_46443_
                    && (isFireImmune(morphType, cap.getCurrentVariant())
                    || ferrousArmorOn(morphType))
                    && (player.m_6060_() || player.m_20094_() > 0 || player.m_20077_())) {
                MorphFireVisual.clear(player);
            }

            // === Troll passive: Sun Stone ===
            if (morphType != null && isTrollMorph(morphType) && !player.m_9236_().f_46443_) {
                trollSunStone(player);
            }

            // === Biomass Regeneration Tick ===
            if (!player.m_9236_().f_46443_ && player.f_19797_ % 40 == 0 && player instanceof ServerPlayer sp) {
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
                tickEndermanWater(player);
            }

            // Every second: darkness on the player, blindness and darkness on nearby living entities.
            if (morphType == EntityType.f_217015_) {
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
                    if (!player.m_9236_().f_46443_ && player.f_19797_ % 60 == 0) {
                        player.m_5496_(SoundEvents.f_215776_,
                                0.8f, 0.6f);
                    }
                }
            }

            // Passive night vision for this morph.
            if (morphType == EntityType.f_217014_) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 260, 0, false, false, false));
            }

            // === Phantom: dive while falling fast ===
            if (morphType == EntityType.f_20509_ && player.m_20184_().f_82480_ < -0.5) {
                if (player.f_19797_ % 5 == 0) {
                    phantomDive(player);
                }
            }

            // Release any claw grab when the current morph can't grab.
            if (!player.m_9236_().f_46443_ && !canClawGrab(morphType)) {
                releaseDragonGrab(player, false);
            }

            if (morphType == null && playerMorph == null) {
                // Not morphed: drop the stored eye height and keep refreshing dimensions.
                MorphEyeHeight.forget(player);
                if (!player.m_9236_().f_46443_ && player.f_19797_ % 10 == 0) {
                    try { player.m_6210_(); } catch (Throwable ignored) {}
                }
                return;
            }
            UUID uuid = player.m_20148_();
            if (player.f_19797_ % 10 == 0) {
                try { player.m_6210_(); } catch (Throwable ignored) {}
            }
            // === Core ability tick: server-only ===
            if (player.m_9236_().f_46443_) return;

                checkSlimeOffspringDespawn(player);

                // Sculptor geomancy upkeep.
                try { SculptorGeomancy.tick(player); }
                catch (Throwable t) { LOGGER.warn("[Morph] Sculptor geomancy tick hatasi: {}", t.toString()); }

                // === Explosion Systems ===
                morph.handler.MorphExplosionAbility.tick(player);

                // === Creeper charged state ===
                if (morphType == EntityType.f_20558_) {
                    if (morph.handler.MorphCreeperHandler.isCharged(uuid)) {
                        player.getPersistentData().m_128379_("creeper_charged", true);
                    }
                } else {
                    morph.handler.MorphCreeperHandler.clearPlayer(uuid);
                    endermanAngerLevel.remove(uuid);
                }

                // === Enderman anger timer ===
                if (morphType == EntityType.f_20566_ && endermanAngerLevel.containsKey(uuid)) {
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
                    int cd = sugarBoostCooldown.get(uuid);
                    if (cd > 0) sugarBoostCooldown.put(uuid, cd - 1);
                    else sugarBoostCooldown.remove(uuid);
                }

                // === Dispatch morph-specific ability via the MorphManager key flag ===
                // Fires on the rising edge only and consumes the flag, so each press counts once.
                boolean keyDown = morph.MorphManager.isAbilityKeyPressed(uuid);
                boolean wasDown = abilityKeyLatch.getOrDefault(uuid, false);
                if (keyDown && !wasDown && morphType != null) {
                    executeAbility(player, morphType);
                    morph.MorphManager.setAbilityKeyPressed(uuid, false);
                    keyDown = false; // already consumed
                }
                abilityKeyLatch.put(uuid, keyDown);

                tickBerkChargeShot(player, morphType);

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
                    tickDragonStream(player, morphType);
                } else {
                    removeDragonStreamSpeed(player);
                    dragonStreamTicks.remove(uuid);
                    dragonStreamWarned.remove(uuid);
                    dragonStreamAuto.remove(uuid);
                }

                AcBeamChannel.tick(player, morphType);

                // === Dragon claw grab tick ===
                if (morphType != null && canClawGrab(morphType)) tickDragonGrab(player);

                // === Eagle-class carry wing-flap ===
                // Flap sound while airborne, more often at higher speed; gated by CARRY_WING_SOUNDS.
                if (Config.CARRY_WING_SOUNDS.get() && morphType != null && isEagleCarrier(player)
                        && !player.m_20096_() && !player.m_20069_()) {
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

    private static void lambdaOnEntitySize(Player player,EntityEvent.Size event,IMorphCapability cap) {
                PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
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
                        eyeHeight = eh > 0f ? eh : Math.max(0.1f, h * 0.85f);
                        sizeSource = "tags";
                    } else {
                        MorphVariant variant = cap.getCurrentVariant();
                        boolean variantMatches = variant != null && variant.getType() == morphType;
                        net.minecraft.nbt.CompoundTag variantNbt = variantMatches ? variant.getNbtData() : null;
                        boolean isBaby = variantNbt != null && variantNbt.m_128471_("IsBaby");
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
                        float maxEye = Math.max(0.1f, realH - 0.1f);
                        eyeHeight = Math.max(0.1f, Math.min(rawEye, maxEye));
                    }
                }

                eyeHeight = Math.min(eyeHeight, dimensions.f_20378_ - 0.01f);

                // Prefer the remembered standing eye height, or the stored tag for this morph type.
                float canonical = 0f;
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

    private static class GuardianLaserData {
        LivingEntity target;
        int ticksRemaining;
        float totalDamage;
        GuardianLaserData(LivingEntity target, int duration) {
            this.target = target;
            this.ticksRemaining = duration;
            this.totalDamage = 0;
        }
    }

    static final class EndermanTarget {
        final Vec3 pos; final boolean dry; final double distance;
        EndermanTarget(Vec3 pos, boolean dry, double distance) {
            this.pos = pos; this.dry = dry; this.distance = distance;
        }
    }
}
