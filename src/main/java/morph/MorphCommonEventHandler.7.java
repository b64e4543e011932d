package morph;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class MorphCommonEventHandler {

    // ── Berk charge shot ───────────────────────────────────────────────
    // Fires a breath whose strength scales with the recorded hold time,
    // drawing on a per-species series of shots.

    private static void tickBerkChargeShot(Player player, EntityType<?> morphType) {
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
        try { BerkMorphState.freezeIfParalyzed(event.getEntity()); } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onParalyzedKnockback(LivingKnockBackEvent event) {
        try {
            if (BerkMorphState.isParalyzed(event.getEntity())) event.setCanceled(true);
        } catch (Throwable ignored) {}
    }

    /** Freezes paralyzed entities once more at the end of each server-side level tick. */
    @SubscribeEvent
    public static void onParalyzedLevelTick(net.minecraftforge.event.TickEvent.LevelTickEvent event) {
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
        gronckleEat(event);
    }

    @SubscribeEvent
    public static void onGronckleEatOnBlock(PlayerInteractEvent.RightClickBlock event) {
        gronckleEat(event);
    }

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

    public static boolean isGhostMorph(EntityType<?> type) {
        String mobId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return mobId.equals("iceandfire:ghost");
    }

    /**
     * Shift-to-phase: while sneaking, collision is turned off. Inside a solid
     * block the horizontal motion is slowed and a small upward drift is kept.
     */
    public static void handleGhostPhasing(Player player) {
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
        String mobId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return mobId.equals("alexsmobs:sugar_glider")
                || mobId.equals("alexsmobs:dropbear");
    }


    // ── Burrower (Deathworm) ───────────────────────────────────────────

    public static boolean isBurrowerMorph(EntityType<?> type) {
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
    private static final String PUFFER_TAG = "morph_puff_state";
    private static final double[] ENDERMAN_SEARCH_RINGS = {8.0D, 16.0D, 32.0D, 48.0D};

    static final class EndermanTarget {
        final Vec3 pos;
        final boolean dry;
        final double distance;

        EndermanTarget(Vec3 pos, boolean dry, double distance) {
            this.pos = pos;
            this.dry = dry;
            this.distance = distance;
        }
    }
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

    private static void endermanTeleportSafe(Player player) {
        endermanTeleportSafe(player, false);
    }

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
        for (int i = 1; i <= 8; i++) {
            BlockPos above = pos.m_6630_(i);
            if (!level.m_46739_(above)) break;
            if (!level.m_8055_(above).m_60812_(level, above).m_83281_()) return true;
        }
        return !level.m_45527_(pos);
    }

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

    private static EndermanTarget scanEndermanDryRing(
            Player player,
            double radius,
            boolean requireSheltered) {
        return scanEndermanDryRing(
                player, radius, Math.max(3.0D, radius * 0.5D), requireSheltered);
    }

}
