package morph;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders transient visual FX for morph abilities by consuming
 * {@link MorphAbilityFxPacket} messages received from the server.
 *
 * <ul>
 *   <li><b>Sonic Boom</b>: a "soundwave" travels from the shooter toward the
 *       target (or straight forward) over {@link #SONIC_BOOM_ANIM_TICKS}
 *       ticks, bursting with particles and a sound when it arrives.</li>
 *   <li><b>Guardian Beam</b>: while active, forces the casting player to
 *       look directly at their target and renders a quad laser
 *       stretching from the shooter's eyes to the target.</li>
 * </ul>
 */
public class MorphAbilityFxHandler {

    /**
     * Maps shooter entity id to the target entity id for every currently
     * active Guardian Beam FX.  Populated when a start packet arrives and
     * cleared when the matching stop packet arrives.
     */
    private static final Map<Integer, Integer> ACTIVE_LASER_TARGETS = new ConcurrentHashMap<>();

    /**
     * 12 ticks is about 0.6 s at 20 ticks per second. That is how long the wave takes to reach its
     * end point, whatever the distance.
     */
    private static final int SONIC_BOOM_ANIM_TICKS = 12;
    /**
     * Distance the wave travels along the shooter's look direction when there is no usable target.
     */
    private static final double SONIC_BOOM_NO_TARGET_RANGE = 24.0;

    /**
     * A travelling sonic-boom wave: interpolates from {@link #start} to
     * {@link #end} over {@link #SONIC_BOOM_ANIM_TICKS} ticks, then bursts.
     */
    private static final class SonicBoomFx {
        final Vec3 start;
        final Vec3 end;
        final Vec3 dir;
        final double dist;
        int age;

        SonicBoomFx(Vec3 start, Vec3 end) {
            this.start = start;
            this.end = end;
            Vec3 d = end.m_82546_(start);
            this.dist = d.m_82553_();
            // Coinciding start and end points get a zero direction instead of a normalised
            // near-zero vector, so the wave stays at its start and still bursts on schedule.
            this.dir = dist > 0.001 ? d.m_82541_() : new Vec3(0, 0, 0);
        }
    }

    /** Active sonic-boom wave FX keyed by shooter entity id. */
    private static final Map<Integer, SonicBoomFx> ACTIVE_SONIC_BOOMS = new ConcurrentHashMap<>();

    /**
     * Entry point called by {@link MorphAbilityFxPacket#handle} on the
     * client thread.
     */
    public static void onFxPacket(MorphAbilityFxPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Packets that arrive with no client level loaded are dropped, not queued.
        if (mc.f_91073_ == null) return;

        switch (msg.fxType) {
            case MorphAbilityFxPacket.FX_SONIC_BOOM -> spawnSonicBoomFx(mc, msg.shooterId, msg.targetId);
            case MorphAbilityFxPacket.FX_GUARDIAN_LASER_START ->
                    ACTIVE_LASER_TARGETS.put(msg.shooterId, msg.targetId);
            case MorphAbilityFxPacket.FX_GUARDIAN_LASER_STOP ->
                    ACTIVE_LASER_TARGETS.remove(msg.shooterId);
            default -> { /* unknown FX type — ignore */ }
        }
    }

    private static void spawnSonicBoomFx(Minecraft mc, int shooterId, int targetId) {
        Level level = mc.f_91073_;
        if (level == null) return;
        Entity shooter = level.m_6815_(shooterId);
        // Shooters that are missing or not alive produce no wave, sound or particles.
        if (!(shooter instanceof LivingEntity le) || !le.m_6084_()) return;

        Vec3 chest = le.m_20299_(1.0f).m_82492_(0, le.m_20192_() * 0.4, 0);
        // A negative target id skips the lookup and falls through to the straight-ahead end point.
        Entity target = targetId >= 0 ? level.m_6815_(targetId) : null;
        Vec3 end;
        if (target != null && target.m_6084_()) {
            end = target.m_20191_().m_82399_();
        } else {
            Vec3 look = le.m_20154_();
            end = chest.m_82549_(look.m_82490_(SONIC_BOOM_NO_TARGET_RANGE));
        }

        // A new boom from the same shooter replaces one still in flight, and the replaced wave
        // never bursts.
        ACTIVE_SONIC_BOOMS.put(shooterId, new SonicBoomFx(chest, end));

        // Launch-side sound.
        level.m_7785_(chest.f_82479_, chest.f_82480_, chest.f_82481_,
                SoundEvents.f_215771_, SoundSource.PLAYERS, 1.5f, 0.8f, false);
        // Tight ring at the launch point.
        for (int i = 0; i < 26; i++) {
            double x = chest.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 1.4;
            double y = chest.f_82480_ + (level.f_46441_.m_188500_() - 0.5) * 1.0;
            double z = chest.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 1.4;
            level.m_7106_(ParticleTypes.f_235902_, x, y, z, 0, 0, 0);
            level.m_7106_(ParticleTypes.f_235898_, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.08,
                    (level.f_46441_.m_188500_() - 0.5) * 0.08,
                    (level.f_46441_.m_188500_() - 0.5) * 0.08);
        }
    }

    /** Advances every active sonic-boom wave by one tick and emits a small head particle cluster. */
    private static void tickSonicBooms(Minecraft mc, Level level) {
        if (ACTIVE_SONIC_BOOMS.isEmpty()) return;
        // Age is incremented before the check, so the burst fires on the 12th tick and progress
        // runs only from 1/12 to 11/12. At age 6 the front is exactly halfway.
        ACTIVE_SONIC_BOOMS.entrySet().removeIf(entry -> {
            SonicBoomFx fx = entry.getValue();
            fx.age++;
            if (fx.age >= SONIC_BOOM_ANIM_TICKS) {
                burstAt(mc, fx.end);
                return true;
            }
            double progress = fx.age / (double) SONIC_BOOM_ANIM_TICKS;
            // Front of the wave, plus a small trailing wisp behind it.
            Vec3 front = fx.start.m_82549_(fx.dir.m_82490_(fx.dist * progress));
            // Bright head cluster.
            for (int i = 0; i < 3; i++) {
                // Head particles sit at the front and 1.3 and 2.6 blocks behind it along the
                // travel direction.
                Vec3 p = front.m_82546_(fx.dir.m_82490_(i * 1.3));
                level.m_7106_(ParticleTypes.f_235902_,
                        p.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 0.7,
                        p.f_82480_ + (level.f_46441_.m_188500_() - 0.5) * 0.7,
                        p.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 0.7, 0, 0, 0);
            }
            // Occasional trailing spark for flavor.
            if (level.f_46441_.m_188503_(3) == 0) {
                Vec3 s = front.m_82549_(new Vec3(
                        (level.f_46441_.m_188500_() - 0.5) * 1.2,
                        (level.f_46441_.m_188500_() - 0.5) * 1.2,
                        (level.f_46441_.m_188500_() - 0.5) * 1.2));
                level.m_7106_(ParticleTypes.f_235898_, s.f_82479_, s.f_82480_, s.f_82481_, 0, 0, 0);
            }
            return false;
        });
    }

    /** Big arrival explosion at the wave's end point, accompanied by a thump sound. */
    private static void burstAt(Minecraft mc, Vec3 p) {
        Level level = mc.f_91073_;
        if (level == null) return;
        for (int i = 0; i < 30; i++) {
            double x = p.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 2.2;
            double y = p.f_82480_ + (level.f_46441_.m_188500_() - 0.5) * 2.2;
            double z = p.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 2.2;
            level.m_7106_(ParticleTypes.f_235902_, x, y, z, 0, 0, 0);
            level.m_7106_(ParticleTypes.f_235898_, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.1,
                    (level.f_46441_.m_188500_() - 0.5) * 0.1,
                    (level.f_46441_.m_188500_() - 0.5) * 0.1);
        }
        level.m_7106_(ParticleTypes.f_123813_, p.f_82479_, p.f_82480_, p.f_82481_, 0, 0, 0);
        level.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.4f, 1.1f, false);
    }

    // ── Client tick: spawn per-tick particles + steer laser casters ──────────
    //
    // While the local player is channeling the Guardian Beam they are
    // rotated to look at their target. Here we additionally spawn a modest
    // tracer on every tick along the beam.

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so waves age once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        Level level = mc.f_91073_;
        if (player == null || level == null) return;
        // While paused nothing advances, so waves freeze mid-flight and the view is not steered.
        if (mc.m_91104_()) return;

        // Waves advance before the beam checks below, so they keep moving when the local player
        // has no beam.
        tickSonicBooms(mc, level);

        // Only the local player's own beam steers the view. Other shooters' beams are just drawn
        // in the render pass.
        Integer targetId = ACTIVE_LASER_TARGETS.get(player.m_19879_());
        if (targetId == null) return;

        Entity target = level.m_6815_(targetId);
        if (!(target instanceof LivingEntity lt) || !lt.m_6084_()) {
            // A missing or dead target clears the local entry without waiting for a stop packet.
            ACTIVE_LASER_TARGETS.remove(player.m_19879_());
            return;
        }

        Vec3 targetPos = lt.m_20191_().m_82399_();
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 dir = targetPos.m_82546_(eyePos);
        double horiz = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        // A target straight above or below leaves the yaw undefined, so rotation is left
        // unchanged.
        if (horiz > 0.001) {
            // Target along +z: atan2(1, 0) = 90°, minus 90 gives yaw 0. Target along −x: 180 − 90
            // = 90.
            float yaw   = (float) (Math.atan2(dir.f_82481_, dir.f_82479_) * (180.0 / Math.PI)) - 90f;
            // Negated, so a target above gives negative pitch. With dy equal to horiz the pitch is
            // −45.
            float pitch = (float) (-(Math.atan2(dir.f_82480_, horiz) * (180.0 / Math.PI)));
            player.m_146922_(yaw);
            player.m_146926_(pitch);
            // The same angles go into the remaining rotation fields, so every copy agrees this
            // tick.
            player.f_19859_ = yaw;
            player.f_19860_ = pitch;
            player.f_20883_ = yaw;
            player.f_20884_ = yaw;
            player.f_20885_ = yaw;
            player.f_20886_ = yaw;
        }

        // A small stream of particles along the casting line keeps the
        // beam visibly "alive".
        double dist = dir.m_82553_();
        Vec3 n = dir.m_82541_();
        for (int i = 0; i < 14; i++) {
            // Particles sit at 0/14 through 13/14 of the way; the target end gets its own sparks
            // below.
            double progress = i / 14.0;
            level.m_7106_(ParticleTypes.f_175830_,
                    eyePos.f_82479_ + n.f_82479_ * dist * progress,
                    eyePos.f_82480_ + n.f_82480_ * dist * progress,
                    eyePos.f_82481_ + n.f_82481_ * dist * progress, 0, 0, 0);
        }
        // Sparks at the impact point.
        if ((player.f_19797_ % 3) == 0) {
            level.m_7106_(ParticleTypes.f_175830_, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, 0, 0, 0);
        }
    }

    // ── Render: per-frame 3D laser quad between the caster and their target ──
    //
    // A quad is built directly each frame between the caster's eyes and the
    // target and drawn as QUADS.  Transparency comes from the shader colour
    // (setShaderColor with alpha), so no per-vertex colour is written.

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // Render state is left untouched when no beam is active.
        if (ACTIVE_LASER_TARGETS.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Only the shooter's eye is interpolated with partialTick; the target centre uses its
        // current position.
        float partialTick = event.getPartialTick();
        Camera camera = event.getCamera();
        Vec3 camPos = camera.m_90583_();

        // World-space "up" of the camera.
        Vector3f upF = camera.m_253028_();
        Vec3 up = new Vec3(upF.x, upF.y, upF.z);

        PoseStack ps = new PoseStack();
        // The pose carries camera rotation only. Translation is handled by making vertices
        // camera-relative below, which keeps float precision far from the world origin.
        ps.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        ps.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180F));
        Matrix4f matrix = ps.m_85850_().m_252922_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172808_);
        // The vertex format has position only, so this colour and alpha tint every beam in the
        // batch.
        RenderSystem.setShaderColor(0.25f, 0.85f, 1.0f, 0.55f);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // All beams share one buffer and are drawn together at the end of the loop.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);

        for (Map.Entry<Integer, Integer> entry : ACTIVE_LASER_TARGETS.entrySet()) {
            Entity shooter = mc.f_91073_.m_6815_(entry.getKey());
            Entity target  = mc.f_91073_.m_6815_(entry.getValue());
            if (!(shooter instanceof LivingEntity le)) continue;
            if (!(target  instanceof LivingEntity lt))  continue;
            if (!shooter.m_6084_() || !target.m_6084_()) continue;

            Vec3 eye       = le.m_20299_(partialTick);
            Vec3 targetPos = lt.m_20191_().m_82399_();
            Vec3 dir       = targetPos.m_82546_(eye);
            double len     = dir.m_82553_();
            // Beams shorter than 0.01 are skipped, since they give no usable direction.
            if (len < 0.01) continue;

            // Beam cross-section, orthogonal to the caster→target direction
            // AND to the camera→beam vector so the belt faces the viewer
            // (camera up is used when the beam points along the view).
            Vec3 view = eye.m_82549_(targetPos).m_82490_(0.5).m_82546_(camPos);
            // The cross product of the beam direction and the view direction gives a width axis
            // facing the camera.
            Vec3 right = dir.m_82541_().m_82537_(view.m_82541_());
            // If the view runs almost along the beam, the camera up vector is used instead.
            if (right.m_82556_() < 1.0e-4) right = dir.m_82541_().m_82537_(up);
            // Half-width 0.12, so the beam is 0.24 blocks wide.
            right = right.m_82541_().m_82490_(0.12);
            // Still degenerate when the beam is also parallel to camera up, so that beam is
            // skipped.
            if (right.m_82556_() < 1.0e-8) continue;

            // Double-sided quad — camera relative, tessellated directly.
            float ex = (float) (eye.f_82479_ - camPos.f_82479_),       ey = (float) (eye.f_82480_ - camPos.f_82480_),       ez = (float) (eye.f_82481_ - camPos.f_82481_);
            float tx = (float) (targetPos.f_82479_ - camPos.f_82479_), ty = (float) (targetPos.f_82480_ - camPos.f_82480_), tz = (float) (targetPos.f_82481_ - camPos.f_82481_);
            float rx = (float) right.f_82479_,                         ry = (float) right.f_82480_,                         rz = (float) right.f_82481_;

            // Vertices run around the quad: eye +r, eye −r, target −r, target +r. Cull is
            // disabled, so both faces show.
            buffer.m_252986_(matrix, ex + rx, ey + ry, ez + rz).m_5752_();
            buffer.m_252986_(matrix, ex - rx, ey - ry, ez - rz).m_5752_();
            buffer.m_252986_(matrix, tx - rx, ty - ry, tz - rz).m_5752_();
            buffer.m_252986_(matrix, tx + rx, ty + ry, tz + rz).m_5752_();
        }

        tesselator.m_85914_();

        // Restore global render state so subsequent layers aren't affected.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
