package morph;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class MorphCommonEventHandler {
    private static final Map<UUID, Integer> sugarBoostCooldown = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> TROLL_STONE_STATE = new ConcurrentHashMap<>();

    private static void witherMeleeAttack(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82377_(1.2, 0.5, 1.2), e -> e != player && e.m_6084_())) {
            target.m_6469_(player.m_269291_().m_269333_(player), 3.0F);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 200, 1));
        }
    }

    private static void poisonMeleeAttack(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82377_(1.0, 0.5, 1.0), e -> e != player && e.m_6084_())) {
            target.m_6469_(player.m_269291_().m_269333_(player), 2.0F);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 140, 0));
        }
    }

    private static void vindicatorMeleeBoost(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82377_(1.4, 0.5, 1.4), e -> e != player && e.m_6084_())) {
            target.m_6469_(player.m_269291_().m_269333_(player), 4.5F);
            Vec3 kb = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.4).m_82520_(0.0, 0.2, 0.0);
            target.m_20256_(kb);
        }
    }

    private static void chickenBoostFall(Player player) {
        Vec3 mot = player.m_20184_();
        player.m_20334_(mot.f_82479_, Math.max(mot.f_82480_, 0.6D), mot.f_82481_);
        player.m_5496_(SoundEvents.f_11754_, 1.0F, 1.2F);
    }

    @SubscribeEvent
    public static void onPlayerDeath_Sound(LivingDeathEvent event) {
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

    private static void silverfishHide(Player player) {
        if (player.m_9236_().f_46443_) return;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 120, 0, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120, 0, false, false));
        player.m_5496_(SoundEvents.f_12419_, 1.0F, 1.2F);
        abilityMessage(player, "morph.ability.silverfish.hide");
    }

    private static void endermiteBlink(Player player) {
        if (player.m_9236_().f_46443_) return;
        // Reuses the enderman's safe teleport
        endermanTeleportSafe(player);
        player.m_5496_(SoundEvents.f_11853_, 1.0F, 1.4F);
        abilityMessage(player, "morph.ability.endermite.blink");
    }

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

    private static void rabbitHighJump(Player player) {
        if (player.m_9236_().f_46443_) return;
        Vec3 look = player.m_20154_();
        player.m_20334_(look.f_82479_ * 0.7D, 0.85D, look.f_82481_ * 0.7D);
        player.f_19864_ = true;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 160, 1, false, false));
        player.m_5496_(SoundEvents.f_12354_, 1.0F, 1.0F);
        abilityMessage(player, "morph.ability.rabbit.jump");
    }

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
        EntityType<?> m = cap.getCurrentMorph();
        if (m == null || !canClawGrab(m) || !MorphVariant.isIceAndFireDragon(m)) return;
        float age = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
        int base = Config.CARRY_CAPACITY_BASE.get();
        int bonus = Config.CARRY_CAPACITY_ADULT_BONUS.get();
        double adultAge = Config.CARRY_CAPACITY_ADULT_AGE.get();
        double bonusFactor = Math.max(0, Math.min(1, (age - 0.35) / (adultAge - 0.35)));
        capacity[0] = base + (int) Math.round(bonus * bonusFactor);
    }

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
                event.setAmount(event.getAmount() * 0.5F);
                player.m_5661_(
                    Component.m_237115_("morph.ability.turtle.shell"), true);
            }
            // ── Trolls Alex's Mobs : passif pierre → reduction degats 80% ────
            if (morphType != null && isTrollMorph(morphType)
                    && TROLL_STONE_STATE.getOrDefault(player.m_20148_(), false)) {
                event.setAmount(event.getAmount() * 0.20f);
            }
            // ── Enderman : immunite projectiles + auto-teleport ──────────────
            if (morphType == EntityType.f_20566_) {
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
                event.setCanceled(true);
                return;
            }

            handleAlexsMobsProtections(player, morphType, event);
            if (morphType == EntityType.f_20521_
                    && event.getSource().m_276093_(DamageTypes.f_268671_)) {
                event.setCanceled(true);
                player.m_183634_();
            }
    }
}
