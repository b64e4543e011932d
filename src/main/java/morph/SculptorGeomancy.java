/*
 * Runs the Sculptor morph's empty-handed abilities and its pillar trial, keeping all per-player
 * state in static concurrent maps keyed by the player's UUID. Use presses arrive through
 * onUseChanged or onRightClick, pick the boulder or tunnel ability field, and are kept in HOLD and
 * HOLD_TICK until they are released or auto-released; left clicks and crouch-jumps fire other
 * ability fields through MowzieAbilityBridge. toggleGuard starts a trial by raycasting down to the
 * ground and spawning a real pillar entity, or a block-built fallback pillar if that spawn returns
 * null, plus optional spiral steps around it. tick is expected once per tick for each player: it
 * grants the effect, maintains holds and tests a running trial for reaching the top, dropping,
 * wandering off or timing out. Apart from the death branch in tick and clear, trial exits go
 * through endTrial, which cleans up and sets grace and cooldown.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Sculptor morph'u için boş elle kullanılan Geomancy yetenekleri ve sütun sınavı.
 */
public final class SculptorGeomancy {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Returned by morphPath; nothing in this class compares against it, while isSculptor matches
     * on MORPH_ID.
     */
    private static final String MORPH_PATH = "sculptor";
    /**
     * Compared with the full registry key string of the current morph's entity type, so namespace
     * and path must both match.
     */
    private static final String MORPH_ID = "mowziesmobs:sculptor";

    /**
     * Key under which MorphManager stores the trial cooldown; toggleGuard reads it and endTrial
     * writes it.
     */
    private static final String ABILITY_KEY = "sculptor_guard";

    /** Mowzie yetenek alan adları. */
    private static final String AB_BOULDER   = "SPAWN_BOULDER_ABILITY";
    /**
     * Held as the default when nothing is under the crosshair, and treated by tunnelAbilityActive
     * as the tunnel state even when the active ability class name says otherwise.
     */
    private static final String AB_TUNNEL    = "TUNNELING_ABILITY";
    private static final String AB_HIT_BOULDER = "HIT_BOULDER_ABILITY";
    /**
     * Tried first on left click; HIT_BOULDER_ABILITY is used only if this activation returns
     * false.
     */
    private static final String AB_ROCK_SLING = "ROCK_SLING";
    private static final String AB_PILLAR    = "SPAWN_PILLAR_ABILITY";

    /** Basılı tutulan yeteneğin alan adı, oyuncuya göre. */
    private static final Map<UUID, String> HOLD = new ConcurrentHashMap<>();

    /** Son bırakma tick'i; çok erken yeniden basışları yoksaymak için. */
    private static final Map<UUID, Integer> LAST_RELEASE = new ConcurrentHashMap<>();

    /** Basışın başladığı tick. */
    private static final Map<UUID, Integer> HOLD_TICK = new ConcurrentHashMap<>();

    /** İstemci tarafında kullanım tuşunun basılı olup olmadığı. */
    public static volatile boolean CLIENT_USE_HELD = false;

    /**
     * Present only while a trial runs; several gates (keepsGauntletUseState, isGuarded, tick
     * refresh) read membership in this map alone.
     */
    private static final Map<UUID, TrialState> TRIALS = new ConcurrentHashMap<>();
    /** Sınav bittikten sonra düşme hasarından korunulan son tick. */
    private static final Map<UUID, Integer> DESCEND_GRACE = new ConcurrentHashMap<>();

    /** Tanı satırı açık olan oyuncular. */
    private static final Set<UUID> DEBUG_DUMP = ConcurrentHashMap.newKeySet();
    /** Son sınavın neden bittiği. */
    private static final Map<UUID, String> LAST_END_REASON = new ConcurrentHashMap<>();

    /**
     * Only static members; no instances are made.
     */
    private SculptorGeomancy() {}

    /** Oyuncu şu an Sculptor morph'u mu? */
    public static boolean isSculptor(Player player) {
        // A null player is treated as not being a Sculptor instead of failing.
        if (player == null) return false;
        try {
            // Reads the current morph through the morph capability; an absent capability maps to
            // null and so to false.
            EntityType<?> type = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(cap -> ((IMorphCapability) cap).getCurrentMorph())
                .orElse(null);
            if (type == null) return false;
            ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
            return rl != null && MORPH_ID.equals(rl.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Eller boş mu? */
    public static boolean handsEmpty(Player player) {
        // True only when both hand calls report empty, so an item in either hand disables
        // geomancy.
        return player.m_21205_().m_41619_() && player.m_21206_().m_41619_();
    }

    private static boolean enabled() {
        try {
            // Reads the geomancy switch; if reading the config throws, the feature defaults to on.
            return Config.SCULPTOR_GEOMANCY.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Sunucu tarafı: Sculptor + boş eller + ayar açık. */
    public static boolean geomancyActive(Player player) {
        // Checks are ordered cheapest first, and the player's level must have f_46443_ false
        // before the capability lookup in isSculptor runs.
        return player != null && !player.m_9236_().f_46443_ && enabled()
                && isSculptor(player) && handsEmpty(player);
    }

    /**
     * Counts as tunnelling if the bridge reports an active ability class whose name contains
     * "Tunneling", or if the stored hold field is the tunnel field.
     */
    private static boolean tunnelAbilityActive(Player player) {
        if (player == null) return false;
        try {
            String active = MowzieAbilityBridge.activeAbilityClassName(player);
            if (active != null && active.contains("Tunneling")) return true;
            String held = HOLD.get(player.m_20148_());
            return AB_TUNNEL.equals(held);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Basış ya da sınav sürerken eldiven kullanım durumu korunmalı mı? */
    public static boolean keepsGauntletUseState(@Nullable LivingEntity entity) {
        // Non-player entities never keep the use state.
        if (entity instanceof Player player) {
            try {
                UUID id = player.m_20148_();
                // A stored hold or a running trial keeps the use state regardless of which side is
                // asking.
                if (HOLD.containsKey(id) || TRIALS.containsKey(id)) return true;
                // Otherwise only a level with f_46443_ true can keep it, and only while
                // CLIENT_USE_HELD is set.
                return player.m_9236_().f_46443_ && CLIENT_USE_HELD;
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    /** Sınav sürüyor mu? */
    public static boolean isGuarded(Player player) {
        return player != null && TRIALS.containsKey(player.m_20148_());
    }

    /** Oyuncu sütunun tepesine ulaştı mı? */
    public static boolean isTrialTopReached(Player player) {
        TrialState state = player == null ? null : TRIALS.get(player.m_20148_());
        return state != null && state.topReached;
    }

    /** Sınav sırasında ayara göre belirli hasar türlerini iptal eder. */
    public static boolean shouldCancelDamage(Player player, DamageSource source) {
        // Nothing is cancelled unless a trial is running, a source exists and the projectile
        // immunity setting is on.
        if (!isGuarded(player)) return false;
        if (source == null) return false;
        if (!projectileImmunity()) return false;
        try {
            // Cancels only sources carrying either of these two damage type tags; any other damage
            // passes and, through onTrialDamaged, can end the trial.
            return source.m_269533_(DamageTypeTags.f_268524_)
                    || source.m_269533_(DamageTypeTags.f_268415_);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Sınav sırasında hasar alınırsa sınav başarısız biter. */
    public static void onTrialDamaged(Player player) {
        // Without a running trial this is a no-op, so it can be called from any damage hook.
        if (player == null) return;
        TrialState state = TRIALS.get(player.m_20148_());
        if (state == null) return;
        // Picks "dead" when m_6084_ is false, which ends the trial with no message and no
        // cooldown, and "hurt" otherwise, which sets a cooldown.
        endTrial(player, player.m_6084_() ? "hurt" : "dead");
    }

    /** Tepeye ulaşıldıysa sol tık sınavı başarıyla bitirir. */
    public static boolean finishTrialByLeftClick(Player player) {
        // Works without checking geomancyActive, so the trial can be finished even with items in
        // hand.
        TrialState state = player == null ? null : TRIALS.get(player.m_20148_());
        if (state != null && state.topReached) {
            endTrial(player, "pass");
            return true;
        }
        return false;
    }

    /** Sınav bitiminden sonraki düşme koruması süresi içinde mi? */
    public static boolean hasDescendGrace(Player player) {
        // Grace holds while the stored end value is strictly greater than the current f_19797_
        // count; a missing entry defaults to 0 and so gives no grace.
        return player != null
                && DESCEND_GRACE.getOrDefault(player.m_20148_(), 0) > player.f_19797_;
    }

    /**
     * Per-trial data created by startTrial and dropped from TRIALS by endTrial, clear or the death
     * branch of tick; exactly one of pillar or the fallback fields is used, chosen by the fallback
     * flag.
     */
    private static final class TrialState {
        /** Gerçek sütun; yedek sütunda null. */
        @Nullable final Entity pillar;
        /**
         * Centre of the pillar: x and z are the hit block's coordinates plus 0.5, and y is the hit
         * block's y plus 1, the top surface the player starts on.
         */
        final double baseX, baseY, baseZ;
        /**
         * The player's f_19797_ count at start, used by tick for the maximum trial duration.
         */
        final int startedTick;
        /**
         * Set once by tick when the player first gets near the top; it is never cleared, so later
         * drops below the top do not undo it.
         */
        boolean topReached;
        /** İlerleme mesajının son gösterildiği tick. */
        int lastInfoTick;

        /** Gerçek sütun doğmadığında bloklarla kurulan yedek sütun. */
        final boolean fallback;
        /**
         * Block used to build the fallback pillar, already passed through solidMaterial.
         */
        @Nullable final BlockState fallbackState;
        /**
         * The ground block position; fallback blocks go at heights 1 through fallbackPlaced above
         * it.
         */
        @Nullable final BlockPos fallbackPos;
        /**
         * Fractional height grown so far by fallbackTick, capped at the fallback height limit.
         */
        double fallbackHeight;
        /** Yedek sütunda yerleştirilen blok sayısı. */
        int fallbackPlaced;

        /**
         * Nothing in this class adds to this list; endTrial lowers whatever it holds through
         * platformDescend.
         */
        final List<Entity> platforms = new ArrayList<>();

        /** Sütun çevresine konan parkur basamakları. */
        final List<BlockPos> steps = new ArrayList<>();
        /**
         * Block used for steps; left null when steps are disabled, which makes buildTrialSteps
         * return without placing anything.
         */
        @Nullable BlockState stepState;

        TrialState(@Nullable Entity pillar, double x, double y, double z, int startedTick) {
            // Real-pillar constructor: fallback off and no fallback block or position.
            this(pillar, x, y, z, startedTick, false, null, null);
        }
        TrialState(@Nullable Entity pillar, double x, double y, double z, int startedTick,
                boolean fallback, @Nullable BlockState fallbackState, @Nullable BlockPos fallbackPos) {
            this.pillar = pillar; this.baseX = x; this.baseY = y; this.baseZ = z;
            this.startedTick = startedTick;
            this.fallback = fallback;
            this.fallbackState = fallbackState;
            this.fallbackPos = fallbackPos;
        }
    }

    /** Sınavı başlatır ya da sürüyorsa elle bitirir. */
    public static void toggleGuard(Player player) {
        // Does nothing when the level's f_46443_ flag is true, so only the other side starts or
        // stops trials.
        if (player == null || player.m_9236_().f_46443_) return;
        // A second press while a trial runs ends it as "manual", which carries a cooldown, before
        // any other gate is checked.
        if (TRIALS.containsKey(player.m_20148_())) {
            log("I: sinav zaten suruyor -> elle bitiriliyor");
            endTrial(player, "manual");
            return;
        }
        if (!enabled()) {
            log("I: kapi=CONFIG (sculptorGeomancy=false)");
            message(player, "morph.ability.sculptor.disabled");
            return;
        }
        if (!isSculptor(player)) {
            log("I: kapi=MORPH (su an Sculptor morph'u degil)");
            return;
        }
        if (MorphManager.isAbilityOnCooldown(player.m_20148_(), ABILITY_KEY)) {
            // The remaining cooldown is divided by 1000 and raised to at least 1, so 2500 shows as
            // 2 and 400 shows as 1 instead of 0.
            long secs = Math.max(1, MorphManager.getAbilityCooldownRemaining(player.m_20148_(),
                ABILITY_KEY) / 1000L);
            log("I: kapi=COOLDOWN ({} sn kaldi)", secs);
            message(player, "morph.ability.sculptor.cooldown", String.valueOf(secs));
            return;
        }

        // Reached only after the config, morph and cooldown gates all pass; the debugStartGuard
        // overload with a caster skips the cooldown gate.
        startTrial(player);
    }

    private static void startTrial(Player player) {
        // The player spawns its own pillar; debugStartGuard can pass a different caster.
        startTrial(player, player);
    }

    /**
     * Oyuncunun altındaki zeminde sınav sütununu başlatır.
     *
     * @param player Sınava giren oyuncu.
     * @param caster Sütunu doğuran varlık.
     */
    private static void startTrial(Player player, LivingEntity caster) {
        // Searches straight down from the player for at most groundRange blocks; with no hit the
        // trial does not start and no state is stored.
        BlockHitResult hit = raycastGround(player, groundRange());
        if (hit == null) {
            log("I: zemin bulunamadi ({} blok asagi tarandi)", groundRange());
            message(player, "morph.ability.sculptor.trial_no_ground");
            return;
        }

        BlockPos pos = hit.m_82425_();
        BlockState state = player.m_9236_().m_8055_(pos);
        // Air or a block the bridge does not accept is replaced by a default block state before
        // the solidity mapping.
        if (state.m_60795_() || !MowzieAbilityBridge.isBlockUseable(state)) {
            state = Blocks.f_50493_.m_49966_();
        }
        // Mapping after the substitution means the chosen ground block is also run through
        // solidMaterial.
        state = solidMaterial(state);

        // The bridge may return null; that case falls through to the block-built fallback below.
        Entity pillar = MowzieAbilityBridge.spawnTrialPillarFor(caster, pos, state);
        if (pillar != null) {
            // The gauntlet use state starts before the trial is stored; tick then refreshes it
            // each tick while the trial entry exists.
            MorphUseItemAccess.beginGauntletUse(player);
            TrialState trial = new TrialState(pillar, pos.m_123341_() + 0.5,
                pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, player.f_19797_);
            // Steps are built only for a real pillar; the fallback branch below stores no
            // stepState, so it never gets steps.
            if (trialPlatformsEnabled()) {
                trial.stepState = state;
                buildTrialSteps(player, trial);
            }
            // Stored after the steps are built, so the trial is visible to tick and the other
            // gates only once setup is complete.
            TRIALS.put(player.m_20148_(), trial);
            log("I: sinav BASLADI (gercek sutun {} @ {} blok={})",
                pillar.m_6095_(), pos, state.m_60734_());
            message(player, "morph.ability.sculptor.trial");
            return;
        }

        // Gerçek sütun doğmadı: bloklarla yükselen yedek sütun.
        TRIALS.put(player.m_20148_(), new TrialState(null, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0,
            pos.m_123343_() + 0.5, player.f_19797_, true, state, pos));
        // Fallback trials do not call beginGauntletUse here; tick still refreshes the use state
        // because the TRIALS entry exists.
        log("I: sinav BASLADI (YEDEK sutun) \u2014 gercek sutun dogmadi "
                + "(tur={} blok={})", MowzieAbilityBridge.trialPillarType(), state.m_60734_());
        message(player, "morph.ability.sculptor.trial");
    }

    /** Oyuncunun altındaki ilk katı bloğu arar; bulunamazsa null. */
    @Nullable
    private static BlockHitResult raycastGround(Player player, int range) {
        // Any failure during the clip is reported as no ground, which startTrial treats like a
        // miss.
        try {
            Vec3 from = player.m_20182_();
            // Range is raised to at least 1 so the ray never has zero length; groundRange already
            // keeps it at 2 or more.
            Vec3 to = from.m_82492_(0.0, Math.max(1, range), 0.0);
            BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // Only a BLOCK hit counts; a MISS result is turned into null.
            return hit != null && hit.m_6662_() == HitResult.Type.BLOCK ? hit : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Düşen bloklar yerine katı bir sütun malzemesi seçer. */
    public static BlockState solidMaterial(BlockState state) {
        // A null state maps to the same block used for falling blocks, so callers always get a
        // non-null state.
        if (state == null) return Blocks.f_50069_.m_49966_();
        try {
            Block block = state.m_60734_();
            // Three specific blocks get a fixed replacement each before the general falling-block
            // check.
            if (block == Blocks.f_49992_) return Blocks.f_50062_.m_49966_();
            if (block == Blocks.f_49993_) return Blocks.f_50394_.m_49966_();
            if (block == Blocks.f_49994_) return Blocks.f_50069_.m_49966_();
            // Any other FallingBlock subclass maps to one fixed block so the pillar does not use a
            // block of that class.
            if (block instanceof FallingBlock) {
                return Blocks.f_50069_.m_49966_();
            }
            return state;
        } catch (Throwable ignored) {
            // If reading the block throws, the input is returned unchanged.
            return state;
        }
    }

    /** Sınavı bitirir, sütunu ve parkuru kaldırır, gerekirse bekleme süresi koyar. */
    private static void endTrial(Player player, String reason) {
        // Removing first makes the call idempotent: a second call for the same player, for example
        // from onTrialDamaged during cleanup, finds nothing and returns.
        TrialState trial = TRIALS.remove(player.m_20148_());
        if (trial == null) return;
        // Stores the reason together with the final height and the player's m_20186_ value at two
        // decimals, read later by debugLastEndReason.
        LAST_END_REASON.put(player.m_20148_(), reason + " (yukseklik="
                + String.format(Locale.ROOT, "%.2f", trialHeightOf(trial))
                + " oyuncuY=" + String.format(Locale.ROOT, "%.2f", player.m_20186_()) + ")");
        log("sinav bitti: sebep={} yukseklik={} oyuncuY={} yedek={}",
                reason, String.format(Locale.ROOT, "%.2f", trialHeightOf(trial)),
                String.format(Locale.ROOT, "%.2f", player.m_20186_()), trial.fallback);
        // Releases the real pillar, or deletes the fallback blocks that still match the fallback
        // block.
        trialRelease(player, trial);
        if (!trial.steps.isEmpty()) {
            // The count is every recorded step visited, not only the blocks actually removed.
            int cleaned = removeTrialSteps(player, trial);
            log("sinav parkuru sok uldu: {}/{} blok", cleaned, trial.steps.size());
        }
        if (!trial.platforms.isEmpty()) {
            int cleaned = 0;
            for (Entity platform : trial.platforms) {
                if (MowzieAbilityBridge.platformDescend(platform)) cleaned++;
            }
            log("sinav parkuru indirildi: {}/{} tas", cleaned, trial.platforms.size());
        }
        // Ends the gauntlet use that startTrial began; from here keepsGauntletUseState no longer
        // sees the trial.
        MorphUseItemAccess.endUse(player);
        // İnerken düşme hasarı almaması için kısa bir koruma süresi.
        DESCEND_GRACE.put(player.m_20148_(), player.f_19797_ + 80);
        // Called together with the grace entry above, which hasDescendGrace reads for 80 counts of
        // f_19797_.
        player.m_183634_();

        boolean wantsCooldown;
        // Only "hurt", "left" and "manual" cost a cooldown; passing, losing the morph, pillar loss
        // and death do not.
        switch (reason) {
            case "hurt":
            case "left":
            case "manual":
                wantsCooldown = true;
                break;
            case "pass":
            case "morph":
            case "gone":
            case "dead":
            default:
                wantsCooldown = false;
                break;
        }
        boolean cooldown = wantsCooldown;
        // Read even when no cooldown is set, because the hurt, left and manual messages show it.
        int cd = cooldownSeconds();

        if (cooldown) {
            MorphManager.setAbilityCooldown(player.m_20148_(), ABILITY_KEY, cd);
        }

        // "dead" sends nothing; "morph", "gone" and any other reason share the generic end
        // message.
        switch (reason) {
            case "pass":
                message(player, "morph.ability.sculptor.trial_pass");
                break;
            case "hurt":
                message(player, "morph.ability.sculptor.trial_fail_hurt", String.valueOf(cd));
                break;
            case "left":
                message(player, "morph.ability.sculptor.trial_fail_left", String.valueOf(cd));
                break;
            case "manual":
                message(player, "morph.ability.sculptor.guard_manual", String.valueOf(cd));
                break;
            case "dead":
                break;
            default:
                message(player, "morph.ability.sculptor.guard_end");
                break;
        }
    }

    private static int cooldownSeconds() {
        try {
            // Values below 1 are raised to 1; if reading the config throws, 60 is used.
            return Math.max(1, Config.SCULPTOR_GUARD_COOLDOWN_SECONDS.get());
        } catch (Throwable ignored) {
            return 60;
        }
    }

    /** Zemin aramasında aşağı taranan blok sayısı. */
    private static int groundRange() {
        try {
            // Raised to at least 2, so a config of 0 still searches 2 blocks down; 12 if reading
            // fails.
            return Math.max(2, Config.SCULPTOR_TRIAL_GROUND_RANGE.get());
        } catch (Throwable ignored) {
            return 12;
        }
    }

    /** Sütunun en fazla yüksekliği; 0 sınırsız demektir. */
    private static int trialHeightLimit() {
        try {
            // Negative values become 0, which means no limit for the real pillar;
            // fallbackHeightLimit substitutes 60 in that case.
            return Math.max(0, Config.SCULPTOR_TRIAL_HEIGHT.get());
        } catch (Throwable ignored) {
            return 60;
        }
    }

    /**
     * Turns the spiral steps on or off; defaults to on if reading fails.
     */
    private static boolean trialPlatformsEnabled() {
        try {
            return Config.SCULPTOR_TRIAL_PLATFORMS.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static double dropTolerance() {
        try {
            // How far the player may sink below the current top before tick ends the trial as
            // "left"; at least 1, default 4.
            return Math.max(1.0, Config.SCULPTOR_TRIAL_DROP_BLOCKS.get());
        } catch (Throwable ignored) {
            return 4.0;
        }
    }

    /**
     * Horizontal distance from the pillar centre beyond which tick ends the trial; at least 2,
     * default 12.
     */
    private static double leaveRadius() {
        try {
            return Math.max(2.0, Config.SCULPTOR_TRIAL_LEAVE_RADIUS.get());
        } catch (Throwable ignored) {
            return 12.0;
        }
    }

    /**
     * Gate for shouldCancelDamage; defaults to on.
     */
    private static boolean projectileImmunity() {
        try {
            return Config.SCULPTOR_TRIAL_PROJECTILE_IMMUNITY.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * When on, reaching the top only shows a message and a left click finishes; when off, tick
     * finishes the trial as soon as the top is reached.
     */
    private static boolean finishOnLeftClick() {
        try {
            return Config.SCULPTOR_TRIAL_FINISH_ON_LEFT_CLICK.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Sütunun çevresine sarmal şeklinde parkur basamakları yerleştirir. */
    private static void buildTrialSteps(Player player, TrialState state) {
        // Returns at once if stepState is null, which is how a disabled or fallback trial skips
        // steps.
        if (player == null || state == null || state.stepState == null) return;
        try {
            Level level = player.m_9236_();
            if (level.f_46443_) return;
            // Step count is at least 1, spacing at least 0.5 and radius at least 1.0, from the
            // getters below.
            int n = platformCount();
            double step = platformStep();
            double radius = platformRadius();
            for (int i = 0; i < n; i++) {
                // The bridge supplies the x, y, z offset of the i-th step from the pillar base;
                // its values are added to baseX, baseY and baseZ and the result is turned into a
                // block position.
                double[] off = MowzieAbilityBridge.trialSpiralOffset(i, step, radius);
                BlockPos p = BlockPos.m_274561_(state.baseX + off[0], state.baseY + off[1], state.baseZ + off[2]);
                BlockState there = level.m_8055_(p);
                // A step goes only where the block is air or passes m_247087_; any other block is
                // left alone and not recorded.
                if (there.m_60795_() || there.m_247087_()) {
                    level.m_7731_(p, state.stepState, 3);
                    // Recording only placed positions lets removeTrialSteps touch only blocks this
                    // trial put there.
                    state.steps.add(p);
                }
            }
            log("I: parkur basamagi={} blok (adim={} yaricap={})", state.steps.size(), step, radius);
        } catch (Throwable ignored) { }
    }

    /** Parkur basamaklarını kaldırır; işlenen basamak sayısını döner. */
    private static int removeTrialSteps(Player player, TrialState state) {
        if (state == null || state.steps.isEmpty()) return 0;
        int cleaned = 0;
        try {
            Level level = player != null ? player.m_9236_() : null;
            for (BlockPos p : state.steps) {
                // Removes a step only while it still holds the step block, so a block changed by
                // someone else is left standing.
                if (level != null && state.stepState != null
                        && level.m_8055_(p).m_60713_(state.stepState.m_60734_())) {
                    level.m_7471_(p, false);
                }
                // Counts every visited position, removed or not.
                cleaned++;
            }
        } catch (Throwable ignored) { }
        return cleaned;
    }

    private static int platformCount() {
        try {
            // At least 1 step, 60 if reading fails.
            return Math.max(1, Config.SCULPTOR_TRIAL_PLATFORM_COUNT.get());
        } catch (Throwable ignored) {
            return 60;
        }
    }

    private static double platformStep() {
        try {
            // Vertical spacing handed to trialSpiralOffset, at least 0.5, default 1.0.
            return Math.max(0.5, Config.SCULPTOR_TRIAL_PLATFORM_STEP.get());
        } catch (Throwable ignored) {
            return 1.0;
        }
    }

    private static double platformRadius() {
        try {
            // Spiral radius handed to trialSpiralOffset, at least 1.0, default 2.2.
            return Math.max(1.0, Config.SCULPTOR_TRIAL_PLATFORM_RADIUS.get());
        } catch (Throwable ignored) {
            return 2.2;
        }
    }

    /** Bırakmadan sonra yeni basışın yoksayıldığı tick sayısı. */
    private static int repressGuardTicks() {
        try {
            // 0 disables the guard; default 5 counts of f_19797_.
            return Math.max(0, Config.SCULPTOR_REPRESS_GUARD_TICKS.get());
        } catch (Throwable ignored) {
            return 5;
        }
    }

    private static boolean anyGeomancyAbility(Player player) {
        try {
            // The tunnel check comes first because it also looks at the stored hold field, which
            // the class name check alone would not see.
            if (tunnelAbilityActive(player)) return true;
            String active = MowzieAbilityBridge.activeAbilityClassName(player);
            return active != null && MowzieAbilityBridge.isGeomancyAbilityClass(active);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Bırakma aktarımı kapalıyken basılı yeteneğin kendiliğinden bırakıldığı tick. */
    private static int autoReleaseTicks() {
        try {
            // Used only when the release relay is off; at least 1, default 20.
            return Math.max(1, Config.SCULPTOR_BOULDER_RELEASE_TICKS.get());
        } catch (Throwable ignored) {
            return 20;
        }
    }

    private static int maxTrialTicks() {
        try {
            // Seconds converted to ticks at 20 per second, so 30 gives 600; 0 or a read failure
            // means no time limit.
            return Math.max(0, Config.SCULPTOR_TRIAL_MAX_SECONDS.get()) * 20;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static double fallbackHeightLimit() {
        int limit = trialHeightLimit();
        // The fallback pillar always needs a finite cap, so 0 (no limit) becomes 60.
        return limit > 0 ? limit : 60;
    }

    private static float trialHeightOf(TrialState trial) {
        if (trial == null) return 0f;
        // The fallback height is this class's own counter; the real pillar's height is read from
        // the entity through the bridge.
        if (trial.fallback) return (float) trial.fallbackHeight;
        return MowzieAbilityBridge.pillarHeight(trial.pillar);
    }

    private static boolean trialRising(TrialState trial) {
        if (trial == null) return false;
        // The fallback counts as rising until it reaches its cap; with the limit set to 25 it
        // stops rising once fallbackHeight reaches 25.
        if (trial.fallback) return trial.fallbackHeight < fallbackHeightLimit();
        return MowzieAbilityBridge.pillarIsRising(trial.pillar);
    }

    private static boolean trialAlive(TrialState trial) {
        if (trial == null) return false;
        // A fallback pillar is made of blocks and is always treated as alive; only a real pillar
        // can end the trial as "gone".
        if (trial.fallback) return true;
        // The entity must exist, not report m_213877_ and report m_6084_.
        return trial.pillar != null && !trial.pillar.m_213877_() && trial.pillar.m_6084_();
    }

    private static void trialStopRising(TrialState trial) {
        if (trial == null) return;
        // The fallback stops by itself at its cap, so there is nothing to stop here.
        if (trial.fallback) return;
        MowzieAbilityBridge.pillarStopRising(trial.pillar);
    }

    /** Sütunu kaldırır; yedek sütunda yerleştirilen blokları siler. */
    private static void trialRelease(Player player, TrialState trial) {
        if (trial == null) return;
        // Real pillars are released entirely by the bridge.
        if (!trial.fallback) {
            MowzieAbilityBridge.releaseTrialPillar(trial.pillar);
            return;
        }
        try {
            BlockPos base = trial.fallbackPos;
            BlockState want = trial.fallbackState;
            if (base == null || want == null || player == null) return;
            Level level = player.m_9236_();
            // Walks heights 1 to fallbackPlaced above the ground block and removes only blocks
            // still equal to the fallback block, sparing anything that replaced them.
            for (int h = 1; h <= trial.fallbackPlaced; h++) {
                BlockPos p = base.m_6630_(h);
                if (level.m_8055_(p).m_60713_(want.m_60734_())) {
                    level.m_7471_(p, false);
                }
            }
        } catch (Throwable ignored) { }
    }

    /** Yedek sütunu her tick biraz yükseltir ve tepedeki oyuncuyu birlikte taşır. */
    private static void fallbackTick(Player player, TrialState trial, int limit) {
        // Without the fallback position or block there is nothing to grow, so the tick is skipped.
        if (player == null || trial.fallbackPos == null || trial.fallbackState == null) return;
        // Limit 0 maps to 60 here too, matching fallbackHeightLimit.
        double max = limit > 0 ? limit : 60.0;
        if (trial.fallbackHeight >= max) return;
        // The top is taken before growing so the on-top check below compares against where the
        // player was standing.
        double topBefore = trial.baseY + trial.fallbackHeight;
        // Grows 0.25 blocks per tick but never past the cap: at height 59.9 with cap 60 the rise
        // is 0.1.
        double rise = Math.min(0.25, max - trial.fallbackHeight);
        trial.fallbackHeight += rise;
        try {
            Level level = player.m_9236_();
            // Places a block each time the floored height passes a new whole block: going from
            // 0.75 to 1.0 places the block one above the ground block, and fallbackPlaced becomes
            // 1.
            while (trial.fallbackPlaced < (int) Math.floor(trial.fallbackHeight)) {
                BlockPos p = trial.fallbackPos.m_6630_(trial.fallbackPlaced + 1);
                BlockState there = level.m_8055_(p);
                // Only air or blocks passing m_247087_ are overwritten; the counter still
                // advances, so trialRelease may later visit a height holding another block and
                // leaves it since it does not match.
                if (there.m_60795_() || there.m_247087_()) {
                    level.m_7731_(p, trial.fallbackState, 3);
                }
                trial.fallbackPlaced++;
            }
        } catch (Throwable ignored) { }
        double dx = player.m_20185_() - trial.baseX;
        double dz = player.m_20189_() - trial.baseZ;
        // The player rides the pillar when within 1 block of the centre horizontally and between
        // 1.05 below and 0.75 above the old top.
        boolean onTop = dx * dx + dz * dz <= 1.0 && player.m_20186_() >= topBefore - 1.05
                && player.m_20186_() <= topBefore + 0.75;
        if (onTop) {
            // Moves the player up by exactly the same rise using the PISTON mover type, so they
            // stay on top as the column grows.
            player.m_6478_(MoverType.PISTON, new Vec3(0.0, rise, 0.0));
            player.m_183634_();
        }
    }

    /** Sunucu tick'i: Geomancy etkisi, basılı tutma ve sınav denetimi. */
    public static void tick(Player player) {
        // Only runs when the level's f_46443_ flag is false.
        if (player == null || player.m_9236_().f_46443_) return;
        UUID id = player.m_20148_();
        if (geomancyActive(player)) {
            // Effect duration defaults to 80 and is raised to at least 20 from config; a failed
            // read keeps 80.
            int ticks = 80;
            try {
                ticks = Math.max(20, Config.SCULPTOR_GEOMANCY_EFFECT_TICKS.get());
            } catch (Throwable ignored) { }
            boolean trialRunning = TRIALS.containsKey(id);
            // Sınav sürerken etki daha uzun ve bir kademe güçlü verilir.
            MowzieAbilityBridge.grantGeomancy(player, ticks + (trialRunning ? 40 : 0), trialRunning ? 1 : 0);
        }
        // Refreshed every tick so the gauntlet use state does not lapse while a hold or trial
        // lasts.
        if (HOLD.containsKey(id) || TRIALS.containsKey(id)) {
            MorphUseItemAccess.refreshGauntletUse(player);
        }
        // A hold whose ability has finished on the bridge side is forgotten, so the auto-release
        // below does not fire for it.
        if (HOLD.containsKey(id) && MowzieAbilityBridge.activeAbilityClassName(player) == null) {
            HOLD.remove(id);
            HOLD_TICK.remove(id);
        }
        Integer pressedAt = HOLD_TICK.get(id);
        String heldField = HOLD.get(id);
        // Auto-release applies only with the relay off: pressed at count 100 with the default 20,
        // the ability is released at count 120 or later.
        if (!useReleaseRelay() && pressedAt != null && heldField != null
                && player.f_19797_ - pressedAt >= autoReleaseTicks()) {
            HOLD_TICK.remove(id);
            HOLD.remove(id);
            boolean did = MowzieAbilityBridge.releaseHeldAbility(player, heldField);
            log("birakma(YEDEK {} tick): alan={} basladi={}", autoReleaseTicks(), heldField, did);
        }
        try {
            // Called every tick with whether any geomancy ability is active; failures are ignored
            // so the trial checks below still run.
            MorphTunnelHold.tick(player, anyGeomancyAbility(player));
        } catch (Throwable ignored) { }
        // The debug line is written once every 20 counts and only for players in DEBUG_DUMP.
        if (player.f_19797_ % 20 == 0) {
            debugDump(player);
        }
        TrialState trial = TRIALS.get(id);
        if (trial == null) return;
        // Losing the morph ends the trial before any height or position checks.
        if (!isSculptor(player)) {
            endTrial(player, "morph");
            return;
        }
        // On death the entry is removed and the pillar released directly, bypassing endTrial, so
        // no cooldown, grace or message is set.
        if (!player.m_6084_()) {
            TRIALS.remove(id);
            trialRelease(player, trial);
            return;
        }
        // A real pillar that is gone ends the trial as "gone"; the fallback always passes.
        if (!trialAlive(trial)) {
            endTrial(player, "gone");
            return;
        }
        int limit = trialHeightLimit();
        // The fallback grows here before the height is read, so the checks below use this tick's
        // height.
        if (trial.fallback) {
            fallbackTick(player, trial, limit);
        } else {
            // The bridge is asked each tick to keep the real pillar alive.
            MowzieAbilityBridge.pillarKeepAlive(trial.pillar);
            // Stops a real pillar that is still rising once its height reaches the limit; limit 0
            // lets it rise without a cap.
            if (limit > 0 && trialHeightOf(trial) >= limit && MowzieAbilityBridge.pillarIsRising(trial.pillar)) {
                trialStopRising(trial);
            }
        }
        float height = trialHeightOf(trial);
        double topY = trial.baseY + height;
        double progress = player.m_20186_() - trial.baseY;
        // The top counts as reached only once the pillar is at least 4 blocks tall and the player
        // is within 1.5 blocks below it: base 64 and height 10 give top 74, reached at y 72.5.
        if (!trial.topReached && height >= 4.0F && player.m_20186_() >= topY - 1.5) {
            trial.topReached = true;
            if (!finishOnLeftClick()) {
                // With left-click finish off, reaching the top passes the trial immediately and
                // the remaining checks are skipped.
                endTrial(player, "pass");
                return;
            }
            message(player, "morph.ability.sculptor.trial_top");
        }
        // With top 74 and the default tolerance 4, dropping below y 70 fails the trial as "left";
        // at the start the height is 0 and the player stands at baseY, so this does not fire.
        if (player.m_20186_() < topY - dropTolerance()) {
            endTrial(player, "left");
            return;
        }
        double dx = player.m_20185_() - trial.baseX;
        double dz = player.m_20189_() - trial.baseZ;
        double radius = leaveRadius();
        // Squared distances avoid a square root: with the default radius 12, more than 144 fails.
        if (dx * dx + dz * dz > radius * radius) {
            endTrial(player, "left");
            return;
        }
        int maxTicks = maxTrialTicks();
        // With a positive limit, the trial fails as "left" once the elapsed count exceeds it.
        if (maxTicks > 0 && player.f_19797_ - trial.startedTick > maxTicks) {
            endTrial(player, "left");
            return;
        }
        // Progress is shown at most once every 100 counts; lastInfoTick starts at 0, so the first
        // message appears on the first tick after count 100.
        if (player.f_19797_ - trial.lastInfoTick > 100) {
            trial.lastInfoTick = player.f_19797_;
            // Progress is measured against a fixed 60 blocks and clamped to 0..100: 30 blocks
            // above the base shows 50, 75 shows 100.
            int pct = (int) Math.max(0.0, Math.min(100.0, progress / 60.0 * 100.0));
            message(player, "morph.ability.sculptor.trial_progress", String.valueOf(pct));
        }
    }

    public static void onUseChanged(Player player, boolean held) {
        if (player == null || player.m_9236_().f_46443_) return;
        // When geomancy is not active, any hold is dropped and the tunnel hold cleared, so a
        // release after emptying a hand finds no field.
        if (!geomancyActive(player)) {
            HOLD.remove(player.m_20148_());
            HOLD_TICK.remove(player.m_20148_());
            MorphTunnelHold.clear(player);
            return;
        }
        // A press starts a hold and a release ends it with the reason "istemci".
        if (held) startHold(player);
        else releaseHold(player, "istemci");
    }

    private static void startHold(Player player) {
        UUID id = player.m_20148_();
        // Any earlier hold is discarded first, so a new press never stacks on an old field.
        HOLD.remove(id);
        HOLD_TICK.remove(id);
        // Bırakmadan hemen sonraki basışlar yoksayılır.
        Integer lastAt = LAST_RELEASE.get(id);
        // A press within repressGuardTicks of the last release is ignored: released at count 200
        // with guard 5, presses up to count 204 do nothing.
        if (lastAt != null && player.f_19797_ - lastAt < repressGuardTicks()) {
            log("bas\u0131\u015f \u00e7ok erken ({} tick once b\u0131rak\u0131ld\u0131) "
                    + "\u2014 yoksay\u0131ld\u0131", player.f_19797_ - lastAt);
            return;
        }
        // Bloğa bakıyorsa kaya, bakmıyorsa tünel.
        boolean onBlock = lookingAtGround(player);
        // The ability field depends on whether a block is within 4.5 blocks of the view.
        String field = onBlock ? AB_BOULDER : AB_TUNNEL;
        boolean ok = MowzieAbilityBridge.activate(player, field);
        boolean alreadyActive = MowzieAbilityBridge.activeAbilityClassName(player) != null;
        // Only when the first field failed and no ability is running, the other field is tried,
        // then a plain gauntlet use stored as the tunnel field.
        if (!ok && !alreadyActive) {
            String other = onBlock ? AB_TUNNEL : AB_BOULDER;
            if (MowzieAbilityBridge.activate(player, other)) {
                field = other;
                ok = true;
            } else if (MowzieAbilityBridge.useGauntlet(player)) {
                field = AB_TUNNEL;
                ok = true;
            }
        }
        boolean using = false;
        // Hold state is stored only on success, so a failed press leaves nothing for tick or
        // releaseHold to act on.
        if (ok) {
            using = MorphUseItemAccess.beginGauntletUse(player);
            HOLD.put(id, field);
            HOLD_TICK.put(id, player.f_19797_);
        }
        log("kullanimDurumu: {} ({})", using, MorphUseItemAccess.describe(player));
        log("basis: alan={} yereBakiyor={} basladi={} neden={} aktifYetenek={}",
                field, onBlock, ok, MowzieAbilityBridge.lastActivateReason(),
                MowzieAbilityBridge.activeAbilityClassName(player));
        if (ok) {
            message(player, AB_BOULDER.equals(field)
                    ? "morph.ability.sculptor.boulder"
                    : "morph.ability.sculptor.tunnel");
        }
    }

    /** Basılı tutulan yeteneği bırakır. */
    private static void releaseHold(Player player, String why) {
        UUID id = player.m_20148_();
        // LAST_RELEASE is written even when no hold existed, so the re-press guard also applies
        // after an empty release.
        String field = HOLD.remove(id);
        HOLD_TICK.remove(id);
        LAST_RELEASE.put(id, player.f_19797_);
        // With no stored field the release is sent for the boulder field.
        if (field == null) field = AB_BOULDER;
        boolean did = MowzieAbilityBridge.releaseHeldAbility(player, field);
        // Ends the use state whether or not the bridge reported a release.
        MorphUseItemAccess.endUse(player);
        log("birakma({}): alan={} modunBirakmaYolu={} aktifYetenek={}",
                why, field, did, MowzieAbilityBridge.activeAbilityClassName(player));
    }

    /** Oyuncu yakındaki bir bloğa bakıyor mu? */
    private static boolean lookingAtGround(Player player) {
        try {
            // Picks from 4.5 blocks with fluids not included; only a BLOCK result counts as
            // looking at ground.
            HitResult hit = player.m_19907_(4.5, 0.0F, false);
            return hit != null && hit.m_6662_() == HitResult.Type.BLOCK;
        } catch (Throwable ignored) {
            // A failing pick counts as not looking at a block, which selects the tunnel field.
            return false;
        }
    }

    /** Basış/bırakma istemciden aktarılıyorsa true. */
    private static boolean useReleaseRelay() {
        try {
            // Defaults to on, which makes onRightClick a no-op and disables the auto-release in
            // tick.
            return Config.SCULPTOR_USE_RELEASE_RELAY.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Aktarım kapalıyken sağ tıkla yeteneği başlatır. */
    public static void onRightClick(Player player, boolean onBlock) {
        if (player == null || player.m_9236_().f_46443_) return;
        // Only used when the relay is off; with it on, presses come through onUseChanged.
        if (useReleaseRelay()) return;
        if (!geomancyActive(player)) return;
        UUID id = player.m_20148_();
        String held = HOLD.get(id);
        // Repeated right clicks during a hold are ignored; the log shows how many counts the hold
        // has lasted.
        if (held != null) {
            log("bas\u0131\u015f tekrar\u0131 yoksay\u0131ld\u0131 (alan={}, {} tick)",
                    held, player.f_19797_ - HOLD_TICK.getOrDefault(id, player.f_19797_));
            return;
        }
        String field = onBlock ? AB_BOULDER : AB_TUNNEL;
        // Unlike startHold, there is no fallback to the other field or the gauntlet, and no
        // re-press guard.
        if (MowzieAbilityBridge.activate(player, field)) {
            HOLD.put(id, field);
            HOLD_TICK.put(id, player.f_19797_);
            message(player, onBlock ? "morph.ability.sculptor.boulder"
                                    : "morph.ability.sculptor.tunnel");
        }
    }

    /** Sol tık: tepedeyse sınavı bitirir, değilse taş fırlatır. */
    public static void onAttackEntity(Player player) {
        if (player == null || player.m_9236_().f_46443_) return;
        // Finishing a trial at the top takes priority and consumes the click before any ability is
        // tried.
        if (finishTrialByLeftClick(player)) return;
        if (!geomancyActive(player)) return;
        // Rock sling is tried first, hit boulder only if it fails; both show the same message.
        if (MowzieAbilityBridge.activate(player, AB_ROCK_SLING)) {
            message(player, "morph.ability.sculptor.hit_boulder");
        } else if (MowzieAbilityBridge.activate(player, AB_HIT_BOULDER)) {
            message(player, "morph.ability.sculptor.hit_boulder");
        }
        log("sol tik: rockSling={} neden={}", AB_ROCK_SLING,
                MowzieAbilityBridge.lastActivateReason());
    }

    /** Eğilirken zıplamak sütun yeteneğini başlatır. */
    public static void onJump(Player player) {
        if (player == null || player.m_9236_().f_46443_) return;
        if (!geomancyActive(player)) return;
        // Fires only while m_6144_ is true.
        if (!player.m_6144_()) return;
        if (MowzieAbilityBridge.activate(player, AB_PILLAR)) {
            message(player, "morph.ability.sculptor.pillar");
        }
    }

    public static void clear(Player player) {
        if (player == null) return;
        // Ends the use state and tunnel hold that need the player object, then clears the maps by
        // UUID.
        MorphUseItemAccess.endUse(player);
        MorphTunnelHold.clear(player);
        clear(player.m_20148_());
    }

    public static void clear(UUID id) {
        if (id == null) return;
        // Releases a real pillar and attempts step removal, but no cooldown, grace or message is
        // applied.
        TrialState trial = TRIALS.remove(id);
        if (trial != null) {
            try {
                if (!trial.fallback) MowzieAbilityBridge.releaseTrialPillar(trial.pillar);
            } catch (Throwable ignored) { }
            try { removeTrialSteps(null, trial); } catch (Throwable ignored) { }
        }
        // LAST_RELEASE, DEBUG_DUMP and LAST_END_REASON are kept.
        HOLD.remove(id);
        HOLD_TICK.remove(id);
        DESCEND_GRACE.remove(id);
    }

    @Nullable
    public static String activeAbility(Player player) {
        return MowzieAbilityBridge.activeAbilityClassName(player);
    }

    /** Kısa addan Mowzie yetenek alan adına. */
    public static String abilityField(String which) {
        // Maps "hit" to the rock sling field; any unknown name, including "pillar", maps to the
        // pillar field.
        return switch (which) {
            case "boulder" -> AB_BOULDER;
            case "tunnel" -> AB_TUNNEL;
            case "hit" -> AB_ROCK_SLING;
            default -> AB_PILLAR;
        };
    }

    /** Yalnızca hata ayıklama ayarı açıkken yazar. */
    private static void log(String fmt, Object... args) {
        try {
            // Writes only when the debug config is on; if reading the config throws, nothing is
            // written.
            if (Config.SCULPTOR_GEOMANCY_DEBUG.get()) {
                LOGGER.info("[MorphTG] " + fmt, args);
            }
        } catch (Throwable ignored) { }
    }

    static void message(Player player, String key) {
        // Sends the translation key with true as the second argument, unlike the debug lines,
        // which pass false.
        player.m_5661_(Component.m_237115_(key), true);
    }

    static void message(Player player, String key, String arg) {
        // Same as above with one argument filled into the translation.
        player.m_5661_(Component.m_237110_(key, arg), true);
    }

    /** Saniyede bir yazılan tanı satırını açar/kapatır. */
    public static void toggleDebugDump(Player player) {
        if (player == null) return;
        // Flips membership in DEBUG_DUMP and reports the new state in chat.
        boolean on = DEBUG_DUMP.contains(player.m_20148_());
        if (on) {
            DEBUG_DUMP.remove(player.m_20148_());
            on = false;
        } else {
            DEBUG_DUMP.add(player.m_20148_());
            on = true;
        }
        player.m_5661_(Component.m_237113_(on
                ? "\u00a7a[Tongbi] tan\u0131 sat\u0131r\u0131 A\u00c7IK \u00a77(saniyede bir, sohbet + latest.log)"
                : "\u00a7c[Tongbi] tan\u0131 sat\u0131r\u0131 KAPALI"), false);
    }

    /** Tanı satırını loga ve sohbete yazar. */
    private static void debugDump(Player player) {
        // Returns unless the player enabled the debug line through toggleDebugDump.
        if (!DEBUG_DUMP.contains(player.m_20148_())) return;
        String line;
        try {
            line = "el=" + (handsEmpty(player) ? "BOS" : "DOLU")
                    + " kullaniyor=" + player.m_6117_()
                    + " kalan=" + player.m_21212_()
                    + " guard=" + (MorphUseItemAccess.wipeGuardApplied() ? "mixin" : "yedek")
                    + " | " + MowzieAbilityBridge.abilityDebugLine(player)
                    + " | kaziGorseli=" + MowzieAbilityBridge.tunnelSwapperCount(player)
                    + " | tunelTutma=" + MorphTunnelHold.describe(player)
                    + " | " + debugTrialSummary(player)
                    + " | parkur=" + parkurOzet(player)
                    + " | sonBitis=" + debugLastEndReason(player);
        } catch (Throwable t) {
            // If building the line throws, the exception text is logged instead so the dump still
            // appears.
            line = "olculemedi: " + t;
        }
        LOGGER.info("[Tongbi] {}", line);
        // The same line goes to the log and to the player's chat.
        player.m_5661_(Component.m_237113_("\u00a77[Tongbi] \u00a7f" + line), false);
    }

    /** Parkur basamaklarının özeti: kalan sayı, yükseklik aralığı, ardışık basamaklar arası en büyük mesafeler. */
    public static String parkurOzet(Player player) {
        TrialState trial = player == null ? null : TRIALS.get(player.m_20148_());
        // Returns "yok" without a trial or when no steps were recorded.
        if (trial == null || trial.steps.isEmpty()) return "yok";
        Level level = player.m_9236_();
        int alive = 0;
        double maxDy = 0, maxDxz = 0, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        BlockPos prev = null;
        for (BlockPos p : trial.steps) {
            // Only steps still holding the step block are counted and measured.
            if (trial.stepState != null && level.m_8055_(p).m_60713_(trial.stepState.m_60734_())) {
                alive++;
                minY = Math.min(minY, p.m_123342_());
                maxY = Math.max(maxY, p.m_123342_());
                if (prev != null) {
                    maxDy = Math.max(maxDy, Math.abs(p.m_123342_() - prev.m_123342_()));
                    // Horizontal gap between consecutive live steps: steps at x 2, z 0 and x 0, z
                    // 1 give about 2.24.
                    maxDxz = Math.max(maxDxz, Math.hypot(p.m_123341_() - prev.m_123341_(),
                            p.m_123343_() - prev.m_123343_()));
                }
                prev = p;
            } else {
                // A missing step resets prev, so gaps are measured only between unbroken
                // neighbours in the step list.
                prev = null;
            }
        }
        return String.format(Locale.ROOT,
                "%d/%d basamak: y=%.1f..%.1f maxDikey=%.2f maxYatay=%.2f "
                        + "(z\u0131plama: dikey<=1.25, yatay<=2.0)",
                alive, trial.steps.size(), alive == 0 ? 0 : minY, alive == 0 ? 0 : maxY,
                maxDy, maxDxz);
    }

    public static void debugStartGuard(Player player) {
        // Same path as a normal toggle, including the cooldown gate.
        toggleGuard(player);
    }

    public static boolean debugDumpEnabled(Player player) {
        return player != null && DEBUG_DUMP.contains(player.m_20148_());
    }

    /** Bekleme süresine bakmadan, verilen varlıkla sınavı başlatır ya da bitirir. */
    public static void debugStartGuard(Player player, LivingEntity caster) {
        if (player == null || player.m_9236_().f_46443_ || caster == null) return;
        // As in toggleGuard, a running trial is ended as "manual" first.
        if (TRIALS.containsKey(player.m_20148_())) {
            endTrial(player, "manual");
            return;
        }
        if (!enabled()) return;
        if (!isSculptor(player)) return;
        // Skips the cooldown and sends no message for the config or morph gates.
        startTrial(player, caster);
    }

    public static String debugTrialSummary(Player player) {
        TrialState trial = player == null ? null : TRIALS.get(player.m_20148_());
        if (trial == null) return "sinav=yok";
        // Shows "YEDEK" for a fallback pillar, otherwise the pillar entity's type, together with
        // height, top y, player y and topReached.
        return String.format(Locale.ROOT,
                "sinav=VAR sutun=%s yukseklik=%.2f tepe=%.1f oyuncuY=%.2f tepeUlasildi=%s",
                trial.fallback
                        ? "YEDEK"
                        : (trial.pillar == null ? "yok" : trial.pillar.m_6095_().toString()),
                trialHeightOf(trial),
                trial.baseY + trialHeightOf(trial),
                player.m_20186_(),
                trial.topReached);
    }

    public static String debugLastEndReason(Player player) {
        if (player == null) return "--";
        // Shows "--" until a trial has ended for this player.
        return LAST_END_REASON.getOrDefault(player.m_20148_(), "--");
    }

    public static double debugTrialHeight(Player player) {
        TrialState trial = player == null ? null : TRIALS.get(player.m_20148_());
        // NaN signals that no trial is running.
        return trial == null ? Double.NaN : trialHeightOf(trial);
    }

    public static double debugBaseY(Player player) {
        TrialState trial = player == null ? null : TRIALS.get(player.m_20148_());
        return trial == null ? Double.NaN : trial.baseY;
    }

    public static String debugSummary(Player player) {
        MobEffect geo = MowzieAbilityBridge.geomancy();
        // The effect counts as present only when the bridge supplies it and m_21124_ returns
        // non-null.
        boolean hasEffect = geo != null && player.m_21124_(geo) != null;
        return "sculptor=" + isSculptor(player)
                + " elBos=" + handsEmpty(player)
                + " geomancyIfade=" + hasEffect
                + " koruma=" + isGuarded(player)
                + " aktifYetenek=" + activeAbility(player);
    }

    public static String morphId() { return MORPH_ID; }
    public static String morphPath() { return MORPH_PATH; }
}
