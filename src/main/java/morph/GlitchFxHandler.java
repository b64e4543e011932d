/*
 * Drives the client-side particle, sound, camera-shake and screen-fill effects shown while a
 * player's morph transition runs. At the end of each client tick, onClientTick walks every player
 * in the loaded world and asks MorphTransition whether that player is transitioning and how far
 * along. It then dispatches on MorphTransformStyle to a stage-based particle method; styles 1–4
 * also get a phase-keyed layer and a sound on entering each phase. The camera-angle and
 * GUI-overlay handlers act only for the local player and derive shake and screen fills from the
 * same progress value. Four static collections carry once-only and last-phase memory between
 * ticks, and the tick handler does most of their pruning.
 */
package morph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Client-side transformation effects: per-tick particles and sound cues, camera shake and
 * screen overlays while a morph transition is active. Nothing happens for players without
 * an active transition.
 */
@OnlyIn(Dist.CLIENT)
public class GlitchFxHandler {

    /**
     * Ids of players whose Glitch-style final flash and sound have already played. add() returns
     * false for an id already present, which blocks repeats on later ticks of that stage until the
     * tick handler removes the id.
     */
    private static final Set<UUID> flashFired = new HashSet<>();

    // Overcharge's white-out flash for the local player — value is the tick count at which
    // the full-screen fill ends.
    private static final Map<UUID, Integer> screenFlashUntil = new HashMap<>();
    /**
     * Length of the white-out in ticks. The end tick stored at the strike and the fade divisor in
     * renderOverchargeFlash both use it, so changing it stretches the duration and the fade
     * together.
     */
    private static final int SCREEN_FLASH_TICKS = 10;

    // One-shot sound/flash cues (per player, per key) for the non-Glitch styles — fired when
    // the relevant particle band begins.
    private static final Set<String> oneShots = new HashSet<>();

    // Last choreography phase seen per player, so each phase's sound cue plays once on entry.
    private static final Map<UUID, Integer> lastPhase = new HashMap<>();

    /**
     * The only place particle and sound effects start. For each player the client sees, an
     * inactive transition wipes that player's cached state, so the next transition replays every
     * one-shot cue from scratch. An active transition spawns effects for its current progress.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires at both START and END. Filtering to END keeps effects to one batch
        // per tick instead of two.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no world or no local player there is nothing to spawn into. Returning here also
        // leaves all cached state untouched.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // When m_91104_() is true the whole tick is skipped, so no particles spawn and no state is
        // pruned until it turns false again.
        if (mc.m_91104_()) return;

        boolean anyActive = false;
        // Iterates every player in the client world, not only the local one, so other players'
        // transitions show particles and sounds as well.
        for (Player player : mc.f_91073_.m_6907_()) {
            UUID pid = player.m_20148_();
            if (!MorphTransition.isActive(pid)) {
                flashFired.remove(pid);
                lastPhase.remove(pid);
                screenFlashUntil.remove(pid);
                // Matches the "uuid|key" format built in oneShot. If that format changes, this
                // prefix must change with it, or stale keys would survive and silence the next
                // transition's cues.
                oneShots.removeIf(k -> k.startsWith(pid + "|"));
                continue;
            }
            anyActive = true;
            float progress = MorphTransition.getProgress(pid);
            spawnPhaseParticles(player, progress);
        }
        // When nobody is transitioning, every collection is cleared outright. This also drops
        // entries for players who left the world list mid-transition and so were never reached by
        // the per-player removal above.
        if (!anyActive) {
            flashFired.clear();
            lastPhase.clear();
            screenFlashUntil.clear();
            oneShots.clear();
        }
    }

    /** True exactly once per (player,key) — used to fire a single cinematic sound/flash. */
    private static boolean oneShot(UUID pid, String key) {
        // Set.add returns true only when the key is new. The first call for a given player and key
        // therefore returns true, and every later call returns false until the tick handler
        // removes the key. Example: oneShot(id, "ostrike") is true on the first tick of that stage
        // and false after it.
        return oneShots.add(pid + "|" + key);
    }

    // ---------- Per-style particle dispatch ----------

    private static void spawnPhaseParticles(Player player, float progress) {
        // Style 0 and any value outside 1–4 fall to the default branch and play the Glitch
        // effects. Styles 1–4 first get the phase layer from spawnLayeredFx and then their own
        // stage method, so those styles spawn two particle sets every tick.
        int style = MorphTransformStyle.getEffective(player.m_20148_());
        if (style != 0) spawnLayeredFx(player, style, progress);
        switch (style) {
            case 1 -> spawnMutation(player, progress);
            case 2 -> spawnShadow(player, progress);
            case 3 -> spawnAura(player, progress);
            case 4 -> spawnOvercharge(player, progress);
            default -> spawnGlitch(player, progress);
        }
    }

    /** Scales a base per-tick spawn count by the particle-density config (0 → none). */
    private static int density(int base) {
        // Example: base 3 at density 0.5 gives ceil(1.5) = 2, and at density 0.1 gives ceil(0.3) =
        // 1, so any positive setting keeps at least one particle for a positive base. Zero or
        // negative returns 0, and loops bounded by that count spawn nothing.
        double d = Config.TRANSFORM_PARTICLE_DENSITY.get();
        if (d <= 0.0D) return 0;
        return (int) Math.ceil(base * d);
    }

    /** Scales a sound volume by the sound-volume config (0 → silent). */
    private static float snd(float base) {
        // Linear scaling: base 0.5 with the setting at 0.6 plays at 0.3. A setting of 0 mutes the
        // cues routed through here; calls that pass a literal volume are unaffected.
        return (float) (base * Config.TRANSFORM_SOUND_VOLUME.get());
    }

    /** The player's current mob morph type, or null when there is none. Used to pick
     *  morph-specific fragments, particles and sounds. */
    private static EntityType<?> currentMorphType(Player player) {
        // A player without the capability yields null, the same result as having no current morph,
        // so callers need only one null check.
        IMorphCapability data = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        return data != null ? data.getCurrentMorph() : null;
    }

    /** Block fragments picked by the current morph type. */
    private static ItemStack mutationBlock(Player player) {
        EntityType<?> t = currentMorphType(player);
        // Compares by identity against entity type constants. A null type matches none of them and
        // falls through to the default stack on the last line.
        if (t == EntityType.f_20558_) return new ItemStack(Items.f_42312_);
        if (t == EntityType.f_20479_ || t == EntityType.f_20554_) return new ItemStack(Items.f_42314_);
        return new ItemStack(Items.f_42313_);
    }

    // Choreography phase for each non-Glitch style (0 = first phase, ascending). Uses the same
    // bands as shakeStrength so shake + particles + sounds change together.
    // -1 = no banded FX (e.g. unknown style).
    private static int phaseIndex(int style, float p) {
        switch (style) {
            case 1:   // 6 phases
                // These thresholds must stay in step with shakeStrength and with the stage
                // cut-offs in each style's spawn method; otherwise sound, shake and particles
                // change at different moments. Example: style 2 at p = 0.5 fails 0.17 and 0.44 but
                // passes 0.61, giving phase 2.
                return p < 0.10f ? 0 : p < 0.35f ? 1 : p < 0.60f ? 2 : p < 0.75f ? 3 : p < 0.95f ? 4 : 5;
            case 2:   // 5 phases
                return p < 0.17f ? 0 : p < 0.44f ? 1 : p < 0.61f ? 2 : p < 0.89f ? 3 : 4;
            case 3:   // 5 phases
                return p < 0.14f ? 0 : p < 0.43f ? 1 : p < 0.64f ? 2 : p < 0.93f ? 3 : 4;
            case 4:   // 6 phases
                return p < 0.125f ? 0 : p < 0.25f ? 1 : p < 0.33f ? 2 : p < 0.50f ? 3 : p < 0.79f ? 4 : 5;
            default: return -1;
        }
    }

    /** Plays the sound cue for entering a new phase — particles + camera shake carry the rest. */
    private static void phaseSound(Player player, int style, int phase) {
        // Each branch plays one to three layered sounds for the given phase, mostly with volumes
        // routed through snd. A style or phase with no branch plays nothing.
        switch (style) {
            case 1 -> {
                if (phase == 0) { player.m_5496_(SoundEvents.f_144212_, snd(0.42f), 0.85f); player.m_5496_(SoundEvents.f_12376_, snd(0.24f), 0.7f); }
                else if (phase == 1) { player.m_5496_(SoundEvents.f_215774_, snd(0.5f), 0.9f); player.m_5496_(SoundEvents.f_215734_, snd(0.30f), 0.75f); }
                else if (phase == 2) { player.m_5496_(SoundEvents.f_215762_, snd(0.55f), 0.9f); player.m_5496_(SoundEvents.f_215767_, snd(0.34f), 0.8f); player.m_5496_(SoundEvents.f_144212_, snd(0.24f), 1.15f); }
                else if (phase == 3) { player.m_5496_(SoundEvents.f_12534_, snd(0.55f), 0.8f); player.m_5496_(SoundEvents.f_215752_, snd(0.34f), 0.7f); player.m_5496_(SoundEvents.f_215775_, snd(0.30f), 0.9f); }
                else if (phase == 4) { player.m_5496_(SoundEvents.f_12535_, snd(0.5f), 0.75f); player.m_5496_(SoundEvents.f_11850_, snd(0.45f), 0.6f); player.m_5496_(SoundEvents.f_215750_, snd(0.38f), 0.7f); }
                else if (phase == 5) { player.m_5496_(SoundEvents.f_215740_, snd(0.42f), 0.7f); player.m_5496_(SoundEvents.f_11880_, snd(0.32f), 0.55f); player.m_5496_(SoundEvents.f_276532_, snd(0.28f), 0.45f); }
            }
            case 2 -> {
                if (phase == 0) { player.m_5496_(SoundEvents.f_12404_, snd(0.45f), 0.6f); }
                else if (phase == 1) { player.m_5496_(SoundEvents.f_12404_, snd(0.55f), 0.75f); }
                else if (phase == 2) { player.m_5496_(SoundEvents.f_215750_, snd(0.42f), 0.8f); }
                else if (phase == 3) { player.m_5496_(SoundEvents.f_12377_.m_203334_(), snd(0.5f), 0.7f); }
                else if (phase == 4) { player.m_5496_(SoundEvents.f_215762_, snd(0.65f), 0.5f); player.m_5496_(SoundEvents.f_215750_, snd(0.30f), 0.5f); }
            }
            case 3 -> {
                if (phase == 0) { player.m_5496_(SoundEvents.f_144243_, snd(0.5f), 1.6f); player.m_5496_(SoundEvents.f_11862_, snd(0.26f), 1.35f); }
                else if (phase == 1) { player.m_5496_(SoundEvents.f_11887_, snd(0.45f), 1.25f); player.m_5496_(SoundEvents.f_144242_, snd(0.28f), 1.5f); }
                else if (phase == 2) { player.m_5496_(SoundEvents.f_276532_, snd(0.42f), 1.9f); player.m_5496_(SoundEvents.f_144243_, snd(0.30f), 1.3f); }
                else if (phase == 3) { player.m_5496_(SoundEvents.f_144243_, snd(0.45f), 1.85f); player.m_5496_(SoundEvents.f_11862_, snd(0.24f), 1.5f); }
                else if (phase == 4) { player.m_5496_(SoundEvents.f_144243_, snd(0.6f), 2.0f); player.m_5496_(SoundEvents.f_12275_, snd(0.30f), 1.7f); player.m_5496_(SoundEvents.f_276532_, snd(0.22f), 1.4f); }
            }
            case 4 -> {
                if (phase == 0) { player.m_5496_(SoundEvents.f_12376_, snd(0.55f), 1.4f); }
                else if (phase == 1) { player.m_5496_(SoundEvents.f_11736_, snd(0.45f), 1.6f); }
                else if (phase == 2) { player.m_5496_(SoundEvents.f_12089_, snd(0.85f), 1.0f); player.m_5496_(SoundEvents.f_12521_, snd(0.85f), 1.3f); }
                else if (phase == 3) { player.m_5496_(SoundEvents.f_11913_, snd(0.55f), 1.1f); }
                else if (phase == 4) { player.m_5496_(SoundEvents.f_11736_, snd(0.35f), 1.2f); }
                else if (phase == 5) { player.m_5496_(SoundEvents.f_12521_, snd(0.45f), 1.6f); }
            }
            default -> {}
        }
    }

    /** Per-style secondary particle layers keyed to the choreography phases, plus the phase
     *  sound cue whenever a new phase begins. */
    private static void spawnLayeredFx(Player player, int style, float progress) {
        int phase = phaseIndex(style, progress);
        // Unknown styles give -1 and get neither the layer nor a phase sound. The Glitch default
        // in spawnPhaseParticles still runs for them.
        if (phase < 0) return;
        UUID pid = player.m_20148_();
        Integer prev = lastPhase.get(pid);
        // prev is null on the first active tick, so phase 0's cue plays at once. After that a
        // sound plays only when the band changes, which also happens again if progress moves back
        // into an earlier band.
        if (prev == null || prev != phase) {
            lastPhase.put(pid, phase);
            phaseSound(player, style, phase);
        }

        RandomSource rand = player.m_217043_();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        float h = player.m_20206_();
        // cx and cz repeat the feet position. cy, the body centre, is used only for the single
        // flash particle in style 4.
        double cx = x, cy = y + h * 0.5, cz = z;

        switch (style) {
            case 1 -> {
                // Base layer in every phase; further layers join from phase 1 and phase 2,
                // and one more only in phases 3-4.
                int n = density(2);
                for (int i = 0; i < n; i++)
                    player.m_9236_().m_7106_(ParticleTypes.f_123784_, cx + (rand.m_188500_() - 0.5) * 1.4,
                            y + rand.m_188500_() * h * 1.15, cz + (rand.m_188500_() - 0.5) * 1.4, 0, 0.02, 0);
                // A random float roll under 0.5 gates this layer, so it does not spawn on every
                // tick of its phases.
                if (phase >= 1 && rand.m_188501_() < 0.5f)
                    player.m_9236_().m_7106_(ParticleTypes.f_123790_, cx + (rand.m_188500_() - 0.5) * 1.3,
                            y + rand.m_188500_() * h * 0.7, cz + (rand.m_188500_() - 0.5) * 1.3,
                            (rand.m_188500_() - 0.5) * 0.03, -0.01, (rand.m_188500_() - 0.5) * 0.03);
                if (phase >= 2 && rand.m_188501_() < 0.6f)
                    player.m_9236_().m_7106_(ParticleTypes.f_235900_, cx + (rand.m_188500_() - 0.5) * 1.1,
                            y + h * (0.2 + rand.m_188500_() * 0.8), cz + (rand.m_188500_() - 0.5) * 1.1,
                            (rand.m_188500_() - 0.5) * 0.05, 0.02, (rand.m_188500_() - 0.5) * 0.05);
                // Unlike the >= tests above, this layer exists only in phases 3 and 4 and stops
                // again in phase 5.
                if (phase == 3 || phase == 4)
                    player.m_9236_().m_7106_(ParticleTypes.f_123755_, cx + (rand.m_188500_() - 0.5) * 1.2,
                            y + h * rand.m_188500_(), cz + (rand.m_188500_() - 0.5) * 1.2,
                            (rand.m_188500_() - 0.5) * 0.06, 0.03, (rand.m_188500_() - 0.5) * 0.06);
            }
            case 2 -> {
                // Low base layer and a sparse body layer always; extra layers from phase 2 and 3.
                int n = density(2);
                for (int i = 0; i < n; i++)
                    player.m_9236_().m_7106_(ParticleTypes.f_123789_, cx + (rand.m_188500_() - 0.5) * 1.2,
                            y + rand.m_188500_() * h * 0.35, cz + (rand.m_188500_() - 0.5) * 1.2,
                            (rand.m_188500_() - 0.5) * 0.03, 0.02 + rand.m_188500_() * 0.03, (rand.m_188500_() - 0.5) * 0.03);
                if (rand.m_188501_() < 0.5f)
                    player.m_9236_().m_7106_(ParticleTypes.f_123765_, cx + (rand.m_188500_() - 0.5) * 1.0,
                            y + rand.m_188500_() * h * 0.8, cz + (rand.m_188500_() - 0.5) * 1.0,
                            (rand.m_188500_() - 0.5) * 0.05, -0.01, (rand.m_188500_() - 0.5) * 0.05);
                if (phase >= 2) {
                    // Takes its own density-scaled count. With density 0, this loop spawns
                    // nothing, like the base loop.
                    for (int i = 0, m = density(2); i < m; i++)
                        player.m_9236_().m_7106_(ParticleTypes.f_235898_, cx + (rand.m_188500_() - 0.5) * 1.1,
                                y + h * (0.15 + rand.m_188500_() * 0.9), cz + (rand.m_188500_() - 0.5) * 1.1,
                                (rand.m_188500_() - 0.5) * 0.04, 0.05, (rand.m_188500_() - 0.5) * 0.04);
                }
                if (phase >= 3)
                    player.m_9236_().m_7106_(ParticleTypes.f_123745_, cx + (rand.m_188500_() - 0.5) * 0.9,
                            y + h * (0.3 + rand.m_188500_() * 0.6), cz + (rand.m_188500_() - 0.5) * 0.9,
                            (rand.m_188500_() - 0.5) * 0.02, 0.02, (rand.m_188500_() - 0.5) * 0.02);
            }
            case 3 -> {
                // Falling base layer and a light drifting layer always; one layer in phases 1-2,
                // another from phase 3 on.
                int n = density(2);
                for (int i = 0; i < n; i++)
                    player.m_9236_().m_7106_(ParticleTypes.f_123809_, cx + (rand.m_188500_() - 0.5) * 1.4,
                            y + rand.m_188500_() * h, cz + (rand.m_188500_() - 0.5) * 1.4,
                            (rand.m_188500_() - 0.5) * 0.5, -0.4 - rand.m_188500_() * 0.4, (rand.m_188500_() - 0.5) * 0.5);
                if (rand.m_188501_() < 0.55f)
                    player.m_9236_().m_7106_(ParticleTypes.f_123810_, cx + (rand.m_188500_() - 0.5) * 1.2,
                            y + rand.m_188500_() * h * 1.2, cz + (rand.m_188500_() - 0.5) * 1.2,
                            (rand.m_188500_() - 0.5) * 0.06, rand.m_188500_() * 0.05, (rand.m_188500_() - 0.5) * 0.06);
                // Phases 1 and 2 use this layer and phases 3 and 4 switch to the next one, so the
                // two never spawn together.
                if (phase == 1 || phase == 2)
                    player.m_9236_().m_7106_(ParticleTypes.f_175827_, cx + (rand.m_188500_() - 0.5) * 1.3,
                            y + rand.m_188500_() * h * 1.1, cz + (rand.m_188500_() - 0.5) * 1.3,
                            (rand.m_188500_() - 0.5) * 0.05, -0.02, (rand.m_188500_() - 0.5) * 0.05);
                if (phase >= 3)
                    player.m_9236_().m_7106_(ParticleTypes.f_175833_, cx + (rand.m_188500_() - 0.5) * 1.2,
                            y + rand.m_188500_() * h, cz + (rand.m_188500_() - 0.5) * 1.2,
                            (rand.m_188500_() - 0.5) * 0.03, 0, (rand.m_188500_() - 0.5) * 0.03);
            }
            case 4 -> {
                // Spark field always; a single flash plus an upward burst on phase 2, a wide
                // spread on phase 3, and outer sparks from phase 4 on.
                int n = density(3);
                for (int i = 0; i < n; i++)
                    player.m_9236_().m_7106_(ParticleTypes.f_175830_, cx + (rand.m_188500_() - 0.5) * 1.5,
                            y + rand.m_188500_() * h * 1.1, cz + (rand.m_188500_() - 0.5) * 1.5,
                            (rand.m_188500_() - 0.5) * 0.25, (rand.m_188500_() - 0.5) * 0.25, (rand.m_188500_() - 0.5) * 0.25);
                if (phase == 2) {
                    // The flash spawns once, on the first tick of phase 2. The burst on the next
                    // statement repeats on every tick of that phase.
                    if (oneShot(pid, "flashfx"))
                        player.m_9236_().m_7106_(ParticleTypes.f_123747_, cx, cy, cz, 0, 0, 0);
                    player.m_9236_().m_7106_(ParticleTypes.f_123810_, cx + (rand.m_188500_() - 0.5) * 1.0,
                            y + h * (0.2 + rand.m_188500_() * 0.9), cz + (rand.m_188500_() - 0.5) * 1.0,
                            (rand.m_188500_() - 0.5) * 0.15, 0.1, (rand.m_188500_() - 0.5) * 0.15);
                }
                if (phase == 3)
                    player.m_9236_().m_7106_(ParticleTypes.f_123762_, cx + (rand.m_188500_() - 0.5) * 1.8,
                            y + h * (0.2 + rand.m_188500_() * 0.7), cz + (rand.m_188500_() - 0.5) * 1.8,
                            (rand.m_188500_() - 0.5) * 0.09, 0.05, (rand.m_188500_() - 0.5) * 0.09);
                // A spread width of 2.0, against 1.5 for the base field, places these sparks
                // further from the body.
                if (phase >= 4 && rand.m_188501_() < 0.5f)
                    player.m_9236_().m_7106_(ParticleTypes.f_175830_, cx + (rand.m_188500_() - 0.5) * 2.0,
                            y + rand.m_188500_() * h * 1.2, cz + (rand.m_188500_() - 0.5) * 2.0,
                            (rand.m_188500_() - 0.5) * 0.2, (rand.m_188500_() - 0.5) * 0.2, (rand.m_188500_() - 0.5) * 0.2);
            }
        }
    }

    /**
     * Stage particles for style 1, with thresholds mirroring phaseIndex case 1. The fragment stack
     * is looked up once per tick from the current morph type and reused by every stage that spawns
     * item particles.
     */
    private static void spawnMutation(Player player, float progress) {
        RandomSource rand = player.m_217043_();
        // y is the body centre, so stages that subtract 0.35 of the height start near the feet.
        // Example: a height of 1.8 puts the centre 0.9 above the feet and that start point 0.27
        // above them.
        double x = player.m_20185_(), y = player.m_20186_() + player.m_20206_() * 0.5, z = player.m_20189_();
        ItemStack block = mutationBlock(player);

        // A single if-else ladder on progress selects the stage, so exactly one stage runs per
        // tick.
        if (progress < 0.10f) {
            // Stage 1: dormant pixels drift upward
            for (int i = 0, n = density(3); i < n; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_123784_,
                        x + (rand.m_188500_() - 0.5) * 1.0,
                        y - player.m_20206_() * 0.35 + rand.m_188500_() * 0.4,
                        z + (rand.m_188500_() - 0.5) * 1.0,
                        0, 0.04, 0);
            }
        } else if (progress < 0.35f) {
            // Stage 2: block fragments fly up
            for (int i = 0, n = density(3); i < n; i++) {
                // Vertical velocity 0.15 plus a random share of 0.25 sends these fragments upward.
                // Stage 5 below flips the sign so fragments press down instead.
                player.m_9236_().m_7106_(new ItemParticleOption(ParticleTypes.f_123752_, block),
                        x + (rand.m_188500_() - 0.5) * 0.8,
                        y - player.m_20206_() * 0.35 + rand.m_188500_() * player.m_20206_(),
                        z + (rand.m_188500_() - 0.5) * 0.8,
                        (rand.m_188500_() - 0.5) * 0.15,
                        0.15 + rand.m_188500_() * 0.25,
                        (rand.m_188500_() - 0.5) * 0.15);
            }
            // An extra pixel particle, gated by a random roll under 0.4.
            if (rand.m_188501_() < 0.4f) {
                player.m_9236_().m_7106_(ParticleTypes.f_123784_,
                        x + (rand.m_188500_() - 0.5) * 1.2,
                        y + (rand.m_188500_() - 0.5) * 1.6,
                        z + (rand.m_188500_() - 0.5) * 1.2,
                        0, 0.06, 0);
            }
        } else if (progress < 0.60f) {
            // Stage 3: TRANSFORMATION SHOT — blocks gone, faint pixels remain
            for (int i = 0, n = density(2); i < n; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_123784_,
                        x + (rand.m_188500_() - 0.5) * 1.1,
                        y + (rand.m_188500_() - 0.5) * 1.6,
                        z + (rand.m_188500_() - 0.5) * 1.1,
                        0, 0.02, 0);
            }
        } else if (progress < 0.75f) {
            // Stage 4: block fragments burst outward and up
            for (int i = 0, n = density(5); i < n; i++) {
                player.m_9236_().m_7106_(new ItemParticleOption(ParticleTypes.f_123752_, block),
                        x + (rand.m_188500_() - 0.5) * 1.6,
                        y + (rand.m_188500_() - 0.5) * 1.8,
                        z + (rand.m_188500_() - 0.5) * 1.6,
                        (rand.m_188500_() - 0.5) * 0.5,
                        0.2 + rand.m_188500_() * 0.4,
                        (rand.m_188500_() - 0.5) * 0.5);
            }
        } else if (progress < 0.95f) {
            // Stage 5: LANDING — blocks press downward hard
            for (int i = 0, n = density(3); i < n; i++) {
                player.m_9236_().m_7106_(new ItemParticleOption(ParticleTypes.f_123752_, block),
                        x + (rand.m_188500_() - 0.5) * 1.2,
                        y + (rand.m_188500_() - 0.5) * 1.4,
                        z + (rand.m_188500_() - 0.5) * 1.2,
                        (rand.m_188500_() - 0.5) * 0.2,
                        -0.25 - rand.m_188500_() * 0.2,
                        (rand.m_188500_() - 0.5) * 0.2);
            }
            if (rand.m_188501_() < 0.5f) {
                player.m_9236_().m_7106_(ParticleTypes.f_123810_,
                        x + (rand.m_188500_() - 0.5) * 1.2,
                        y + (rand.m_188500_() - 0.5) * 1.6,
                        z + (rand.m_188500_() - 0.5) * 1.2,
                        (rand.m_188500_() - 0.5) * 0.1, rand.m_188500_() * 0.1, (rand.m_188500_() - 0.5) * 0.1);
            }
        } else {
            // Stage 6: IMPACT — ring outward
            for (int i = 0, n = density(8); i < n; i++) {
                // Random angle around the player, with r = 0.8 + 0.8 × a random draw. The velocity
                // uses the same cos and sin of a, so each fragment moves straight outward from
                // where it appears.
                double a = rand.m_188500_() * Math.PI * 2;
                double r = 0.8 + rand.m_188500_() * 0.8;
                player.m_9236_().m_7106_(new ItemParticleOption(ParticleTypes.f_123752_, block),
                        x + Math.cos(a) * r,
                        y + (rand.m_188500_() - 0.5) * 0.4,
                        z + Math.sin(a) * r,
                        Math.cos(a) * 0.3, 0.05, Math.sin(a) * 0.3);
            }
        }
    }

    /**
     * Stage particles for style 2, with thresholds mirroring phaseIndex case 2. The two morph
     * flags change the sound and particle choices. The cue keys "sstart", "srise" and "swhoom"
     * each fire once per transition through oneShot.
     */
    private static void spawnShadow(Player player, float progress) {
        RandomSource rand = player.m_217043_();
        double x = player.m_20185_(), y = player.m_20186_() + player.m_20206_() * 0.5, z = player.m_20189_();
        EntityType<?> t = currentMorphType(player);
        // Both flags are false when there is no current morph, which selects the default particles
        // and sounds.
        boolean enderman = t == EntityType.f_20566_;
        boolean warden = t == EntityType.f_217015_;

        // The start cue plays once through oneShot. The enderman flag picks both the sound and its
        // pitch (0.9 against 1.0), and also switches the rising particle type.
        if (progress < 0.17f) {
            // Stage 1: start cue, particles rise around the legs
            if (oneShot(player.m_20148_(), "sstart"))
                player.m_5496_(enderman ? SoundEvents.f_11852_ : SoundEvents.f_12325_.m_203334_(), snd(0.8f), enderman ? 0.9f : 1.0f);
            for (int i = 0, n = density(3); i < n; i++) {
                player.m_9236_().m_7106_(enderman ? ParticleTypes.f_123760_ : ParticleTypes.f_123746_,
                        x + (rand.m_188500_() - 0.5) * 1.4,
                        y - player.m_20206_() * 0.30 + rand.m_188500_() * 0.6,
                        z + (rand.m_188500_() - 0.5) * 1.4,
                        0, 0.15, 0);
            }
            if (rand.m_188501_() < 0.5f) {
                player.m_9236_().m_7106_(ParticleTypes.f_123745_,
                        x + (rand.m_188500_() - 0.5) * 1.2,
                        y - player.m_20206_() * 0.25 + rand.m_188500_() * 0.5,
                        z + (rand.m_188500_() - 0.5) * 1.2,
                        0, 0.2, 0);
            }
        } else if (progress < 0.44f) {
            // Stage 2: body-height particles; more for warden morphs, extra scatter for enderman morphs
            for (int i = 0, n = density(warden ? 5 : 3); i < n; i++) {
                player.m_9236_().m_7106_(warden ? ParticleTypes.f_235898_ : ParticleTypes.f_123755_,
                        x + (rand.m_188500_() - 0.5) * 1.0,
                        y + (rand.m_188500_() - 0.5) * 1.2,
                        z + (rand.m_188500_() - 0.5) * 1.0,
                        0, 0.1, 0);
            }
            if (enderman && rand.m_188501_() < 0.4f) {
                player.m_9236_().m_7106_(ParticleTypes.f_123760_,
                        x + (rand.m_188500_() - 0.5) * 1.4,
                        y + (rand.m_188500_() - 0.5) * 1.8,
                        z + (rand.m_188500_() - 0.5) * 1.4,
                        (rand.m_188500_() - 0.5) * 0.2, (rand.m_188500_() - 0.5) * 0.2, (rand.m_188500_() - 0.5) * 0.2);
            }
        } else if (progress < 0.61f) {
            // Stage 3: a spinning ring of particles rising from low
            for (int i = 0, n = density(4); i < n; i++) {
                // The angle advances with progress, so the ring turns over the stage, and i × (2π
                // / n) spaces the n points evenly; with n = 4 they sit π/2 apart. A density of 0
                // gives n = 0, so the loop body and its division never run.
                double a = progress * 30.0 + i * (Math.PI * 2 / n);
                double r = 0.5;
                // Height y − 0.5 + (progress − 0.44) × 1.2 climbs from 0.5 below the centre at
                // progress 0.44 to about 0.3 below it at 0.61. The velocity continues along the
                // angle while rising at 0.12.
                player.m_9236_().m_7106_(ParticleTypes.f_123746_,
                        x + Math.cos(a) * r, y - 0.5 + (progress - 0.44f) * 1.2, z + Math.sin(a) * r,
                        Math.cos(a) * 0.1, 0.12, Math.sin(a) * 0.1);
            }
        } else if (progress < 0.89f) {
            // Stage 4: rise cue, then steady upward particles
            if (progress > 0.61f && progress < 0.63f && oneShot(player.m_20148_(), "srise"))
                player.m_5496_(SoundEvents.f_11860_, snd(0.5f), 1.1f);
            // Runs after the rise cue above. That cue fires only on a tick whose progress lands
            // strictly between 0.61 and 0.63; if no tick falls in that window, the transition
            // plays no rise cue.
            for (int i = 0, n = density(3); i < n; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_123745_,
                        x + (rand.m_188500_() - 0.5) * 1.2,
                        y + (rand.m_188500_() - 0.5) * 1.6,
                        z + (rand.m_188500_() - 0.5) * 1.2,
                        0, 0.1, 0);
            }
        } else {
            // Stage 5: WHOOOOM — circular burst
            if (oneShot(player.m_20148_(), "swhoom"))
                player.m_5496_(SoundEvents.f_11860_, snd(0.6f), 0.7f);
            // After the one-time "swhoom" cue, each particle sits 0.6 from the centre at a random
            // angle and moves outward along that same angle at 0.25.
            for (int i = 0, n = density(6); i < n; i++) {
                double a = rand.m_188500_() * Math.PI * 2;
                player.m_9236_().m_7106_(ParticleTypes.f_123762_,
                        x + Math.cos(a) * 0.6, y + (rand.m_188500_() - 0.5) * 0.4, z + Math.sin(a) * 0.6,
                        Math.cos(a) * 0.25, 0.06, Math.sin(a) * 0.25);
            }
        }
    }

    /**
     * Stage particles for style 3, with thresholds mirroring phaseIndex case 3. This style uses no
     * oneShot cues; its sounds come only from phaseSound.
     */
    private static void spawnAura(Player player, float progress) {
        RandomSource rand = player.m_217043_();
        double x = player.m_20185_(), y = player.m_20186_() + player.m_20206_() * 0.5, z = player.m_20189_();

        if (progress < 0.14f) {
            // Stage 1: first quiet motes around the body
            for (int i = 0, n = density(4); i < n; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_123809_,
                        x + (rand.m_188500_() - 0.5) * 1.4,
                        y + rand.m_188500_() * 1.8,
                        z + (rand.m_188500_() - 0.5) * 1.4,
                        0, -0.1, 0);
            }
            if (rand.m_188501_() < 0.4f) {
                player.m_9236_().m_7106_(ParticleTypes.f_123771_,
                        x + (rand.m_188500_() - 0.5) * 1.2,
                        y + (rand.m_188500_() - 0.5) * 1.6,
                        z + (rand.m_188500_() - 0.5) * 1.2,
                        0, -0.05, 0);
            }
        } else if (progress < 0.43f) {
            // Stage 2: item fragments streaming downward
            for (int i = 0, n = density(3); i < n; i++) {
                // A new ItemStack is built for every particle. The negative vertical velocity,
                // −0.3 minus a random share of 0.3, makes the fragments stream downward.
                player.m_9236_().m_7106_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42248_)),
                        x + (rand.m_188500_() - 0.5) * 1.4,
                        y + (rand.m_188500_() - 0.5) * 1.4,
                        z + (rand.m_188500_() - 0.5) * 1.4,
                        (rand.m_188500_() - 0.5) * 0.2,
                        -0.3 - rand.m_188500_() * 0.3,
                        (rand.m_188500_() - 0.5) * 0.2);
            }
        } else if (progress < 0.64f) {
            // Stage 3: a funnel of fragments wrapping inward as its radius shrinks
            for (int i = 0, n = density(5); i < n; i++) {
                // Same evenly spaced ring as the style 2 stage 3, but it turns faster: 40 radians
                // per unit of progress against 30.
                double a = progress * 40.0 + i * (Math.PI * 2 / n);
                // The radius shrinks linearly across the 0.21-wide band: 0.7 at progress 0.43, 0.5
                // at 0.535 and 0.3 at 0.64.
                double r = 0.7 - 0.4 * ((progress - 0.43) / 0.21);
                // The negated cos and sin send each fragment toward the centre, while the spawn
                // height rises with progress.
                player.m_9236_().m_7106_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42248_)),
                        x + Math.cos(a) * r, y - 0.4 + (progress - 0.43) * 1.2, z + Math.sin(a) * r,
                        -Math.cos(a) * 0.15, 0.02, -Math.sin(a) * 0.15);
            }
        } else if (progress < 0.93f) {
            // Stage 4: TRANSFORMATION — light particle storm
            for (int i = 0, n = density(3); i < n; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_123810_,
                        x + (rand.m_188500_() - 0.5) * 1.2,
                        y + (rand.m_188500_() - 0.5) * 1.6,
                        z + (rand.m_188500_() - 0.5) * 1.2,
                        (rand.m_188500_() - 0.5) * 0.1, rand.m_188500_() * 0.1, (rand.m_188500_() - 0.5) * 0.1);
            }
        } else {
            // Stage 5: wider, drifting dissipation
            for (int i = 0, n = density(4); i < n; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_123810_,
                        x + (rand.m_188500_() - 0.5) * 1.4,
                        y + (rand.m_188500_() - 0.5) * 1.8,
                        z + (rand.m_188500_() - 0.5) * 1.4,
                        (rand.m_188500_() - 0.5) * 0.2, rand.m_188500_() * 0.15, (rand.m_188500_() - 0.5) * 0.2);
            }
        }
    }

    /**
     * Stage particles for style 4, with thresholds mirroring phaseIndex case 4. Sound cues fire
     * once each through the "ostart", "ostrike", "oboom" and "ofinal" keys. The strike stage is
     * also the only writer of screenFlashUntil.
     */
    private static void spawnOvercharge(Player player, float progress) {
        RandomSource rand = player.m_217043_();
        double x = player.m_20185_(), y = player.m_20186_() + player.m_20206_() * 0.5, z = player.m_20189_();

        // The stage 1 cue also requires progress below 0.05, so a transition first seen past 0.05
        // skips it.
        if (progress < 0.125f) {
            // Stage 1: start cue, sparks build around the body
            if (progress < 0.05f && oneShot(player.m_20148_(), "ostart"))
                player.m_5496_(SoundEvents.f_12090_, snd(0.4f), 1.0f);
            for (int i = 0, n = density(3); i < n; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_175830_,
                        x + (rand.m_188500_() - 0.5) * 1.4,
                        y + (rand.m_188500_() - 0.5) * 1.8,
                        z + (rand.m_188500_() - 0.5) * 1.4,
                        (rand.m_188500_() - 0.5) * 0.25, (rand.m_188500_() - 0.5) * 0.25, (rand.m_188500_() - 0.5) * 0.25);
            }
        } else if (progress < 0.25f) {
            // Stage 2: denser, faster sparks
            for (int i = 0, n = density(5); i < n; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_175830_,
                        x + (rand.m_188500_() - 0.5) * 1.6,
                        y + (rand.m_188500_() - 0.5) * 1.8,
                        z + (rand.m_188500_() - 0.5) * 1.6,
                        (rand.m_188500_() - 0.5) * 0.3, (rand.m_188500_() - 0.5) * 0.3, (rand.m_188500_() - 0.5) * 0.3);
            }
            if (rand.m_188501_() < 0.5f) {
                player.m_9236_().m_7106_(ParticleTypes.f_123797_,
                        x + (rand.m_188500_() - 0.5) * 1.0,
                        y + (rand.m_188500_() - 0.5) * 1.6,
                        z + (rand.m_188500_() - 0.5) * 1.0,
                        0, 0.1, 0);
            }
        } else if (progress < 0.33f) {
            // Stage 3: STRIKE — one flash (plus the screen white-out for the local player), rising sparks
            if (oneShot(player.m_20148_(), "ostrike")) {
                // Runs once per transition through the "ostrike" key: a flash particle at the body
                // centre, the strike sound, and, for the local player only, the screen white-out.
                player.m_9236_().m_7106_(ParticleTypes.f_123747_, x, y, z, 0, 0, 0);
                player.m_5496_(SoundEvents.f_12089_, snd(0.7f), 1.0f);
                Minecraft flashMc = Minecraft.m_91087_();
                // Only the client's own player gets a white-out entry; other players' strikes show
                // only the particle and sound. The null checks cover a missing client instance or
                // local player.
                if (flashMc != null && flashMc.f_91074_ != null && flashMc.f_91074_.m_20148_().equals(player.m_20148_())) {
                    // Stores the end tick. Example: a tick count of 100 gives 110, and
                    // renderOverchargeFlash fades the fill out over the ticks in between.
                    screenFlashUntil.put(player.m_20148_(), player.f_19797_ + SCREEN_FLASH_TICKS);
                }
            }
            // Vertical velocity 0.2 plus a random share of 0.3 makes these sparks rise, unlike the
            // symmetric spread of the earlier stages.
            for (int i = 0, n = density(6); i < n; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_175830_,
                        x + (rand.m_188500_() - 0.5) * 1.4,
                        y + rand.m_188500_() * player.m_20206_() * 1.2,
                        z + (rand.m_188500_() - 0.5) * 1.4,
                        (rand.m_188500_() - 0.5) * 0.35, 0.2 + rand.m_188500_() * 0.3, (rand.m_188500_() - 0.5) * 0.35);
            }
        } else if (progress < 0.50f) {
            // Stage 4: SHOCKWAVE — fast ring outward
            if (oneShot(player.m_20148_(), "oboom"))
                player.m_5496_(SoundEvents.f_12090_, snd(0.7f), 0.9f);
            for (int i = 0, n = density(10); i < n; i++) {
                // n points evenly spaced around the player, each nudged by a random jitter scaled
                // by 0.4 radians. At density 1, n = 10 puts the base angles 2π/10 apart.
                double a = i * (Math.PI * 2 / n) + rand.m_188500_() * 0.4;
                player.m_9236_().m_7106_(ParticleTypes.f_175830_,
                        x + Math.cos(a) * 0.5, y + (rand.m_188500_() - 0.5) * 0.6, z + Math.sin(a) * 0.5,
                        Math.cos(a) * 0.45, (rand.m_188500_() - 0.5) * 0.2, Math.sin(a) * 0.45);
            }
        } else if (progress < 0.79f) {
            // Stage 5: LANDING — sparks settle
            for (int i = 0, n = density(3); i < n; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_175830_,
                        x + (rand.m_188500_() - 0.5) * 1.2,
                        y + (rand.m_188500_() - 0.5) * 1.6,
                        z + (rand.m_188500_() - 0.5) * 1.2,
                        (rand.m_188500_() - 0.5) * 0.2, (rand.m_188500_() - 0.5) * 0.2, (rand.m_188500_() - 0.5) * 0.2);
            }
        } else {
            // Stage 6: AFTERGLOW — closing cue and faint shimmer
            if (oneShot(player.m_20148_(), "ofinal"))
                player.m_5496_(SoundEvents.f_12090_, snd(0.5f), 1.2f);
            // Follows the one-time closing cue. Afterglow particles spawn every tick until the
            // transition ends.
            for (int i = 0, n = density(4); i < n; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_123810_,
                        x + (rand.m_188500_() - 0.5) * 1.2,
                        y + (rand.m_188500_() - 0.5) * 1.6,
                        z + (rand.m_188500_() - 0.5) * 1.2,
                        (rand.m_188500_() - 0.5) * 0.1, rand.m_188500_() * 0.1, (rand.m_188500_() - 0.5) * 0.1);
            }
        }
    }

    /**
     * The default style, also used for style 0 and for any style value outside 1–4. It has four
     * stages at 0.2, 0.5 and 0.8, matching the default branch of shakeStrength, and gets no
     * phaseSound cues.
     */
    private static void spawnGlitch(Player player, float progress) {
        RandomSource rand = player.m_217043_();
        double x = player.m_20185_(), y = player.m_20186_() + player.m_20206_() * 0.5, z = player.m_20189_();

        if (progress < 0.20f) {
            // Stage 1: sparks plus occasional floating item fragments
            for (int i = 0; i < 3; i++) {
                // Counts in this method are fixed at 3 and 4 rather than passed through density,
                // so the density setting does not thin Glitch particles.
                player.m_9236_().m_7106_(ParticleTypes.f_175830_,
                        x + (rand.m_188500_() - 0.5) * 1.2,
                        y + (rand.m_188500_() - 0.5) * 1.8,
                        z + (rand.m_188500_() - 0.5) * 1.2,
                        (rand.m_188500_() - 0.5) * 0.15, (rand.m_188500_() - 0.5) * 0.15, (rand.m_188500_() - 0.5) * 0.15);
            }
            if (rand.m_188501_() < 0.5f) {
                player.m_9236_().m_7106_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42248_)),
                        x + (rand.m_188500_() - 0.5) * 1.0,
                        y + (rand.m_188500_() - 0.5) * 1.5,
                        z + (rand.m_188500_() - 0.5) * 1.0,
                        (rand.m_188500_() - 0.5) * 0.3, 0.1 + rand.m_188500_() * 0.2, (rand.m_188500_() - 0.5) * 0.3);
            }
        } else if (progress < 0.50f) {
            // Stage 2: scattered eruption plus rising particles
            for (int i = 0; i < 4; i++) {
                player.m_9236_().m_7106_(ParticleTypes.f_123760_,
                        x + (rand.m_188500_() - 0.5) * 1.6,
                        y + (rand.m_188500_() - 0.5) * 1.8,
                        z + (rand.m_188500_() - 0.5) * 1.6,
                        (rand.m_188500_() - 0.5) * 0.2, (rand.m_188500_() - 0.5) * 0.2, (rand.m_188500_() - 0.5) * 0.2);
            }
            if (rand.m_188501_() < 0.6f) {
                player.m_9236_().m_7106_(ParticleTypes.f_123809_,
                        x + (rand.m_188500_() - 0.5) * 1.4,
                        y + rand.m_188500_() * 1.8,
                        z + (rand.m_188500_() - 0.5) * 1.4,
                        0, 0.1, 0);
            }
        } else if (progress < 0.80f) {
            // Stage 3: TRANSFORMATION SHOT — fragment eruption
            for (int i = 0; i < 4; i++) {
                player.m_9236_().m_7106_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42248_)),
                        x + (rand.m_188500_() - 0.5) * 1.6,
                        y + (rand.m_188500_() - 0.5) * 1.8,
                        z + (rand.m_188500_() - 0.5) * 1.6,
                        (rand.m_188500_() - 0.5) * 0.5, 0.2 + rand.m_188500_() * 0.4, (rand.m_188500_() - 0.5) * 0.5);
            }
            player.m_9236_().m_7106_(ParticleTypes.f_175830_,
                    x + (rand.m_188500_() - 0.5) * 1.2,
                    y + (rand.m_188500_() - 0.5) * 1.6,
                    z + (rand.m_188500_() - 0.5) * 1.2,
                    (rand.m_188500_() - 0.5) * 0.2, (rand.m_188500_() - 0.5) * 0.2, (rand.m_188500_() - 0.5) * 0.2);
        } else {
            // Stage 4: one flash and sound, then sparse residual particles
            if (flashFired.add(player.m_20148_())) {
                // Guarded by flashFired instead of oneShot, and cleared by the tick handler in the
                // same way. The sound volume here is a literal 0.5, not passed through snd.
                player.m_9236_().m_7106_(ParticleTypes.f_123747_, x, y, z, 0, 0, 0);
                player.m_5496_(SoundEvents.f_11736_, 0.5f, 1.4f);
            }
            if (rand.m_188501_() < 0.5f) {
                player.m_9236_().m_7106_(ParticleTypes.f_123810_,
                        x + (rand.m_188500_() - 0.5) * 1.2,
                        y + (rand.m_188500_() - 0.5) * 1.6,
                        z + (rand.m_188500_() - 0.5) * 1.2,
                        (rand.m_188500_() - 0.5) * 0.1, rand.m_188500_() * 0.1, (rand.m_188500_() - 0.5) * 0.1);
            }
        }
    }

    // ---------- Camera shake (yaw/pitch/roll) ----------

    /** Adds camera shake onto the computed camera angles (degrees) while the local player is
     *  transforming. Strength follows the per-style curve from {@link #shakeStrength}; smooth
     *  sine terms vibrate steadily while one random sample per frame adds jitter. */
    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;

        // Shake applies only to the local player, the one whose camera this event computes.
        UUID pid = player.m_20148_();
        if (!MorphTransition.isActive(pid)) return;
        // Requires either a mob morph or a player morph to be set. An absent capability maps to
        // false, and both cases skip the shake.
        boolean stillMorphed = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(cap -> cap.getCurrentMorph() != null || cap.getCurrentPlayerMorph() != null)
                .orElse(false);
        if (!stillMorphed) return;

        int style = MorphTransformStyle.getEffective(pid);
        float progress = MorphTransition.getProgress(pid);
        // Example: style 4 at progress 0.3 falls in its third band and gives full strength 1.0.
        float strength = shakeStrength(style, progress);
        if (strength <= 0.0f) return;

        RandomSource rand = player.m_217043_();
        // The tick count drives the smooth terms, at 2.1 and 1.7 radians per tick for yaw and
        // pitch, so the vibration steps once per tick while the random terms change every frame.
        double t = player.f_19797_;
        // Per-axis amplitudes in degrees at full strength.
        float ampY = 2.6f * strength, ampP = 1.9f * strength, ampR = 2.2f * strength;
        // At strength 1.0, the sine term alone moves yaw by up to 0.55 × 2.6 ≈ 1.43 degrees before
        // the random term is added.
        float yaw = (float) ((Math.sin(t * 2.1) * 0.55 + (rand.m_188500_() - 0.5)) * ampY);
        float pitch = (float) ((Math.cos(t * 1.7) * 0.5 + (rand.m_188500_() - 0.5)) * ampP);
        // Roll has no smooth term and is purely random jitter.
        float roll = (float) ((rand.m_188500_() - 0.5) * ampR);

        // Adds to the angles already in the event instead of replacing them, so changes made by
        // other handlers are kept.
        event.setYaw(event.getYaw() + yaw);
        event.setPitch(event.getPitch() + pitch);
        event.setRoll(event.getRoll() + roll);
    }

    /** Per-style shake amplitude (0..1) using the same phase bands as {@link #phaseIndex}. */
    private static float shakeStrength(int style, float p) {
        switch (style) {
            case 1:   // 6 phases
                // Example: at p = 0.7 style 1 gives 0.8, its peak, while the same p gives 0.45 for
                // style 2.
                return p < 0.10f ? 0.25f : p < 0.35f ? 0.45f : p < 0.60f ? 0.60f
                        : p < 0.75f ? 0.8f : p < 0.95f ? 0.65f : 0.4f;
            case 2:   // 5 phases
                return p < 0.17f ? 0.2f : p < 0.44f ? 0.35f : p < 0.61f ? 0.55f
                        : p < 0.89f ? 0.45f : 0.3f;
            case 3:   // 5 phases
                return p < 0.14f ? 0.12f : p < 0.43f ? 0.28f : p < 0.64f ? 0.42f
                        : p < 0.93f ? 0.22f : 0.14f;
            case 4:   // 6 phases
                return p < 0.125f ? 0.30f : p < 0.25f ? 0.50f : p < 0.33f ? 1.0f
                        : p < 0.50f ? 0.55f : p < 0.79f ? 0.35f : 0.20f;
            default:  // Glitch: three-beat arc
                // Also covers any unknown style, matching the Glitch fallback in
                // spawnPhaseParticles.
                return p < 0.2f ? 0.35f : p < 0.5f ? 0.7f : p < 0.8f ? 1.0f : 0.45f;
        }
    }

    // ---------- Screen-space overlays during the transition ----------

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;

        UUID pid = player.m_20148_();
        if (!MorphTransition.isActive(pid)) return;

        // Reads MorphTransformStyle.get, whereas the tick and camera handlers use getEffective.
        // Style 4 draws only the white-out, style 0 draws the block noise below, and other styles
        // draw nothing.
        int overlayStyle = MorphTransformStyle.get(pid);
        if (overlayStyle == 4) {
            renderOverchargeFlash(event, player, pid);
            return;
        }
        if (overlayStyle != 0) return;

        float progress = MorphTransition.getProgress(pid);
        // Rectangles per frame: 8 before progress 0.2, 16 up to 0.8 and 10 after. Example:
        // progress 0.5 gives 16.
        int intensity = progress < 0.2f ? 8 : progress < 0.8f ? 16 : 10;
        if (intensity <= 0) return;

        RandomSource rand = player.m_217043_();
        GuiGraphics g = event.getGuiGraphics();
        // The window dimensions bound the random positions and serve as the clamp limits below.
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();

        // Random small screen-space blocks — dark purple or black
        for (int i = 0; i < intensity; i++) {
            // Math.min in the fill call clamps each block's right and bottom edges to the window,
            // so blocks near an edge do not extend past it.
            int x = rand.m_188503_(w);
            int y = rand.m_188503_(h);
            int bw = 1 + rand.m_188503_(8);
            int bh = 1 + rand.m_188503_(3);
            int alpha = 10 + rand.m_188503_(25);
            // Alpha goes in the top byte and RGB in the low 24 bits. A random boolean picks the
            // dark purple or the black.
            int color = (alpha << 24) | (rand.m_188499_() ? 0x2A0A3A : 0x000000);
            g.m_280509_(x, y, Math.min(w, x + bw), Math.min(h, y + bh), color);
        }

        // Occasional full-width scanline shimmer
        if (rand.m_188501_() < 0.5f) {
            // A one-pixel-high line across the full width at a random row, drawn on some frames.
            int y = rand.m_188503_(h);
            int a = 14 + rand.m_188503_(18);
            g.m_280509_(0, y, w, Math.min(h, y + 1), (a << 24) | 0x1A0033);
        }
    }

    /** Overcharge's white-out: a full-screen white fill after the strike that fades out over
     *  SCREEN_FLASH_TICKS ticks. */
    private static void renderOverchargeFlash(RenderGuiOverlayEvent.Post event, Player player, UUID pid) {
        // null means either no strike has happened yet or an expired entry was already removed.
        Integer until = screenFlashUntil.get(pid);
        if (until == null) return;
        int remaining = until - player.f_19797_;
        // Removing the expired entry here means later frames stop at the null check above.
        if (remaining <= 0) {
            screenFlashUntil.remove(pid);
            return;
        }
        // Draw only once per frame, on the hotbar overlay's pass. If the overlay id can't be
        // read, draw anyway.
        try {
            // This handler receives a Post event for every overlay each frame. Drawing only when
            // the overlay id's m_135815_() equals "hotbar" keeps the translucent fill from
            // stacking. A null id or any exception falls through, and the fill may then draw on
            // every pass.
            ResourceLocation overlayId = event.getOverlay().id();
            if (overlayId != null && !"hotbar".equals(overlayId.m_135815_())) return;
        } catch (Throwable ignored) {
            // fall through and draw
        }

        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();

        // Example: 10 ticks remaining gives fade 1.0 and alpha 0xE6 (230), 5 gives 115, and 1
        // gives 23. Math.min caps fade at 1.
        float fade = Math.min(1.0f, remaining / (float) SCREEN_FLASH_TICKS);
        int alpha = (int) (fade * 0xE6);
        if (alpha <= 0) return;
        g.m_280509_(0, 0, w, h, (alpha << 24) | 0xFFFFFF);
    }
}
