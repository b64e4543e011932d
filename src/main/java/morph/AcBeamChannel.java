package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * The shared "channel a Special Ability for a few seconds, then cool down" logic for the two
 * Alex's Caves beam bosses:
 *
 * <ul>
 *   <li><b>Tremorzilla</b> — {@link #TZ_CHARGE_TICKS ticks of charging}, then a {@link #TZ_BEAM_TICKS
 *       tick continuous beam}; the total time is {@link #TZ_TOTAL_TICKS}.</li>
 *   <li><b>Luxtructosaurus</b> — a lightning breath for {@link #LX_TOTAL_TICKS ticks} (pure timed
 *       channel, no charge).</li>
 * </ul>
 *
 * After either channel ends the ability goes on a {@link #COOLDOWN_SECONDS}-second cooldown and
 * can't be used again until it expires. State changes are sent to tracking clients as
 * {@link AcBeamPacket}s.
 */
public final class AcBeamChannel {

    /** Tremorzilla charge-up before the beam fires. */
    public static final int TZ_CHARGE_TICKS = 50;
    /** Tremorzilla continuous-beam length after the charge. */
    public static final int TZ_BEAM_TICKS = 120;
    /** Total committed time for Tremorzilla (charge + beam). */
    public static final int TZ_TOTAL_TICKS = TZ_CHARGE_TICKS + TZ_BEAM_TICKS;
    /** Luxtructosaurus lightning-breath length (pure channel, no charge). */
    public static final int LX_TOTAL_TICKS = 120;
    /** Cooldown applied after a channel ends. */
    public static final int COOLDOWN_SECONDS = 20;

    /** Cooldown id for the beam channel. */
    private static final String CD_KEY = "ac_beam_stream";

    /**
     * Entity paths, matched only under the "alexscaves" namespace.
     */
    private static final String TZ_PATH = "tremorzilla";
    private static final String LX_PATH = "luxtructosaurus";

    /** server: player -> channel ticks elapsed. */
    private static final Map<UUID, Integer> TICKS = new ConcurrentHashMap<>();

    private AcBeamChannel() {}

    /** True if the morph is one of the beam bosses this channel drives. */
    public static boolean isAcBeamMorph(@Nullable EntityType<?> morphType) {
        if (morphType == null) return false;
        ResourceLocation id = EntityType.m_20613_(morphType);
        if (id == null || !"alexscaves".equals(id.m_135827_())) return false;
        String p = id.m_135815_();
        return TZ_PATH.equals(p) || LX_PATH.equals(p);
    }

    private static boolean isTremorzilla(@Nullable EntityType<?> morphType) {
        if (morphType == null) return false;
        ResourceLocation id = EntityType.m_20613_(morphType);
        return id != null && "alexscaves".equals(id.m_135827_()) && TZ_PATH.equals(id.m_135815_());
    }

    /** Server: is this morph currently channeling? */
    public static boolean isActive(UUID uuid) {
        return TICKS.containsKey(uuid);
    }

    /** Server: start a channel (respects cooldown; ignored if already channeling). */
    public static void start(Player player, EntityType<?> morphType) {
        UUID uuid = player.m_20148_();
        if (!isAcBeamMorph(morphType)) return;

        if (MorphManager.isAbilityOnCooldown(uuid, CD_KEY)) {
            // Whole seconds plus one: 2500 ms shows 3, and anything from 0 to 999 ms shows 1.
            long secs = MorphManager.getAbilityCooldownRemaining(uuid, CD_KEY) / 1000L + 1L;
            player.m_5661_(Component.m_237110_("morph.ability.acbeam.cooldown", secs), true);
            return;
        }
        // This is checked after the cooldown, so a player on cooldown gets the cooldown message
        // rather than the already-active one.
        if (TICKS.containsKey(uuid)) {
            player.m_5661_(Component.m_237115_("morph.ability.acbeam.active"), true);
            return;
        }
        // From here isActive is true and tick() advances the count from 0.
        TICKS.put(uuid, 0);
        sendState(player, true, 0f);

        if (isTremorzilla(morphType)) {
            // Charge-up sound.
            playAc(player, "tremorzilla_charge_normal", 1.1f, 1f);
            player.m_5661_(Component.m_237115_("morph.ability.tremorzilla.charging"), true);
        } else {
            // Breath sound; the breath itself is driven in tick().
            playAc(player, "luxtructosaurus_breathe", 1.2f, 1f);
            player.m_5661_(Component.m_237115_("morph.ability.luxtructosaurus.breath"), true);
        }
    }

    /**
     * Server: advance an active channel one tick and cause the beam's effects. Finishes the channel
     * once its total length is reached.
     */
    public static void tick(Player player, EntityType<?> morphType) {
        UUID uuid = player.m_20148_();
        Integer tVal = TICKS.get(uuid);
        if (tVal == null) {
            // Not channeling: any beam state still cached for a beam-boss morph is stale, drop it.
            if (isAcBeamMorph(morphType) && AcBeamClient.hasState(uuid)) {
                AcBeamClient.clear(uuid);
            }
            return;
        }
        // switching to any other morph aborts the channel
        if (!isAcBeamMorph(morphType)) {
            // Aborting goes through reset, which sets no cooldown. Only a channel that reaches
            // finish() starts the cooldown.
            reset(player);
            return;
        }
        int t = tVal;
        if (isTremorzilla(morphType)) {
            if (t < TZ_CHARGE_TICKS) {
                // The charge climbs 1000 / 50 = 20 per tick: t = 0 gives 20 and t = 49 gives 1000.
                // The min caps it at 1000.
                int charge = (int) Math.round((t + 1) * (1000.0 / TZ_CHARGE_TICKS));
                ModdedMobAbilityHelper.tremorzillaSetCharge(player, Math.min(1000, charge));
                // Plays at t = 0, 12, 24, 36 and 48.
                if (t % 12 == 0) playAc(player, "tremorzilla_charge_normal", 0.9f, 1f);
                // t = 49, the last of the 50 charge ticks.
                if (t + 1 == TZ_CHARGE_TICKS) {
                    playAc(player, "tremorzilla_charge_complete", 1.2f, 1f);
                    // Last charge tick: the beam starts next.
                    playAc(player, "tremorzilla_beam_start", 1.3f, 1f);
                }
                // Progress reaches 1 on that last charge tick, which is when the client switches
                // the fake entity to firing.
                sendState(player, true, (t + 1) / (float) TZ_CHARGE_TICKS);
            } else {
                ModdedMobAbilityHelper.tremorzillaBeamTick(player);
                // Replay the beam loop every 40 ticks while the beam lasts.
                int beamTick = t - TZ_CHARGE_TICKS;
                // beamTick runs from 0 to 119, so the loop plays at 0, 40 and 80.
                if (beamTick % 40 == 0) playAc(player, "tremorzilla_beam_loop", 1.2f, 1f);
                sendState(player, true, 1f);
            }
        } else {
            // Luxtructosaurus lightning breath.
            ModdedMobAbilityHelper.luxtructosaurusBreath(player);
            // Plays at t = 0, 30, 60 and 90.
            if (t % 30 == 0) playAc(player, "luxtructosaurus_breathe", 1.1f, 1f);
            sendState(player, true, 1f);
        }
        // The counter advances after the effects. Tremorzilla processes t = 0 to 169 (170 ticks)
        // and Luxtructosaurus 0 to 119, then finishes.
        t++;
        TICKS.put(uuid, t);
        int total = isTremorzilla(morphType) ? TZ_TOTAL_TICKS : LX_TOTAL_TICKS;
        if (t >= total) finish(player, morphType);
    }

    private static void finish(Player player, EntityType<?> morphType) {
        UUID uuid = player.m_20148_();
        // Removing the entry first makes isActive false and ends the own-beam damage exemption.
        TICKS.remove(uuid);
        sendState(player, false, 0f);
        if (isTremorzilla(morphType)) {
            ModdedMobAbilityHelper.tremorzillaBeamStop(player);
            playAc(player, "tremorzilla_beam_end", 1.2f, 1f);
        }
        MorphManager.setAbilityCooldown(uuid, CD_KEY, COOLDOWN_SECONDS);
        player.m_5661_(Component.m_237110_("morph.ability.acbeam.done", COOLDOWN_SECONDS), true);
    }

    /** Abort + clear state (morph switched away). */
    public static void reset(Player player) {
        UUID uuid = player.m_20148_();
        if (TICKS.remove(uuid) != null) {
            sendState(player, false, 0f);
        }
        // Called even when no channel was running.
        ModdedMobAbilityHelper.tremorzillaBeamStop(player);
        AcBeamClient.clear(uuid);
    }

    /** Clear a player's channel state. */
    public static void clearFor(UUID uuid) {
        if (uuid == null) return;
        TICKS.remove(uuid);
        AcBeamClient.clear(uuid);
    }

    /**
     * Server: is this incoming hurt from the player's OWN beam (so it must not damage them)? Only
     * while a channel is in progress; see {@link ModdedMobAbilityHelper#isBeamDriver}.
     */
    public static boolean isOwnBeamDamage(Player player, @Nullable Entity source) {
        if (player == null || source == null) return false;
        // Hurt from the player's own beam is exempted only while a channel is counted in TICKS.
        if (!TICKS.containsKey(player.m_20148_())) return false;
        return ModdedMobAbilityHelper.isBeamDriver(player, source);
    }

    private static void sendState(Player player, boolean active, float progress) {
        try {
            // TRACKING_ENTITY_AND_SELF reaches the channeling player's own client as well as the
            // players watching them.
            NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new AcBeamPacket(player.m_20148_(), active, progress));
        } catch (Throwable ignored) {
            // best-effort; a networking failure must never break the ability
        }
    }

    private static void playAc(Player player, String path, float volume, float pitch) {
        SoundEvent s = ModdedMobAbilityHelper.moddedSound("alexscaves", path);
        // If the sound lookup returns null, the step stays silent instead of failing.
        if (s != null) player.m_5496_(s, volume, pitch);
    }
}
