// Stand-in for Minecraft's Minecraft (host, not rebuilt): the client: player, level (copies of the server's entities), options, screen, font, window, renderers, sounds, particles; host-driven ticks, frames and input.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    public static final boolean f_91002_ = false; // ON_OSX
    private static Minecraft instance;
    private static final NamedGuiOverlay HOTBAR = new NamedGuiOverlay(VanillaGuiOverlay.HOTBAR.id());

    public final File f_91069_; // gameDirectory
    public final Options f_91066_ = new Options(); // options
    public final Font f_91062_ = new Font(); // font
    public final GameRenderer f_91063_ = new GameRenderer(); // gameRenderer
    public final MouseHandler f_91067_ = new MouseHandler(); // mouseHandler
    public final KeyboardHandler f_91068_ = new KeyboardHandler(); // keyboardHandler
    public final ParticleEngine f_91061_ = new ParticleEngine(); // particleEngine
    public LocalPlayer f_91074_; // player
    public ClientLevel f_91073_; // level
    public MultiPlayerGameMode f_91072_; // gameMode
    public Screen f_91080_; // screen
    public HitResult f_91077_; // hitResult
    public Entity f_91076_; // crosshairPickEntity

    private final User user;
    private final Window window = new Window();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new RenderTarget(window.m_85443_(), window.m_85444_());
    // The client's resources: the assets on the class path (the mod's own; no other pack is installed).
    private final ResourceManager resourceManager = rl -> {
        java.net.URL url = Minecraft.class.getClassLoader().getResource("assets/" + rl.m_135827_() + "/" + rl.m_135815_());
        return url == null ? java.util.Optional.empty() : java.util.Optional.of(new net.minecraft.server.packs.resources.Resource(url));
    };
    // The sign-in service stand-in: offline, it fills no profile.
    private final MinecraftSessionService sessionService = new MinecraftSessionService();
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private ServerPlayer serverPlayer; // the server's side of the local player
    private Vec3 sentPos; // position and rotation last sent to (or taken from) the server
    private float sentYRot, sentXRot;
    private CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private boolean pause;
    private float partialTick;
    private int frames;
    private final Set<KeyMapping> tapped = new HashSet<>();
    private final Set<KeyMapping> held = new HashSet<>();
    private final List<Integer> releasedKeys = new ArrayList<>();
    private GuiGraphics hudGraphics;
    private GuiGraphics screenGraphics;

    public Minecraft(File gameDirectory, User user) {
        this.f_91069_ = gameDirectory;
        this.user = user;
        instance = this;
    }

    public static Minecraft m_91087_() { // getInstance
        return instance;
    }

    // --- what the mod reads ---
    public Window m_91268_() { return window; } // getWindow
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; } // getEntityRenderDispatcher
    public SoundManager m_91106_() { return soundManager; } // getSoundManager
    public SkinManager m_91109_() { return skinManager; } // getSkinManager
    public MinecraftSessionService m_91108_() { return sessionService; } // getMinecraftSessionService
    public RenderBuffers m_91269_() { return renderBuffers; } // renderBuffers
    public RenderTarget m_91385_() { return mainRenderTarget; } // getMainRenderTarget
    public ResourceManager m_91098_() { return resourceManager; } // getResourceManager
    public User m_91094_() { return user; } // getUser
    public ClientPacketListener m_91403_() { return connection; } // getConnection
    public IntegratedServer m_91092_() { return singleplayerServer; } // getSingleplayerServer
    public boolean m_91091_() { return singleplayerServer != null; } // hasSingleplayerServer
    public boolean m_91104_() { return pause; } // isPaused
    public float m_91296_() { return partialTick; } // getFrameTime
    public Entity m_91288_() { return f_91074_; } // getCameraEntity

    public void m_91152_(Screen screen) { // setScreen
        if ((f_91080_ == null) != (screen == null)) f_91067_.setPos(window.m_85443_() / 2.0, window.m_85444_() / 2.0); // mouse let go or grabbed: centred
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        screenGraphics = null;
        if (screen != null) {
            for (KeyMapping k : KeyMapping.all()) k.release();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
        updatePause();
    }

    private void updatePause() {
        pause = singleplayerServer != null && f_91080_ != null && f_91080_.m_7043_();
    }

    // --- host: start, join, leave ---

    // host: make and start the integrated server (commands registered, ServerStartedEvent posted)
    public IntegratedServer startIntegratedServer() {
        singleplayerServer = new IntegratedServer();
        singleplayerServer.start();
        return singleplayerServer;
    }

    // host: the client joins as this logged-in ServerPlayer: a client level mirroring its level, a LocalPlayer with the same id and UUID,
    // copies of the server's entities, then RegisterClientCommandsEvent for a fresh client command dispatcher
    public LocalPlayer joinWorld(ServerPlayer sp) {
        connection = new ClientPacketListener();
        f_91072_ = new MultiPlayerGameMode(this, connection);
        f_91073_ = new ClientLevel(this, sp.m_284548_());
        bindLocalPlayer(sp, null);
        syncFromServer();
        clientCommands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        return f_91074_;
    }

    // host: the client leaves the world (screen closed, level and player dropped)
    public void leaveWorld() {
        m_91152_(null);
        f_91074_ = null;
        f_91073_ = null;
        f_91072_ = null;
        connection = null;
        serverPlayer = null;
        f_91077_ = null;
        f_91076_ = null;
    }

    // host: the server's side of the local player
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    // A (new) LocalPlayer for the server player: at join, and on respawn (the server made a new ServerPlayer).
    private void bindLocalPlayer(ServerPlayer sp, LocalPlayer old) {
        LocalPlayer p = new LocalPlayer(this, f_91073_, sp.m_36316_());
        p.m_20234_(sp.m_19879_());
        p.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), sp.m_146909_());
        if (old != null) {
            p.f_108618_ = old.f_108618_;
            f_91073_.m_104739_(old.m_19879_(), Entity.RemovalReason.DISCARDED);
        }
        serverPlayer = sp;
        f_91074_ = p;
        sentPos = sp.m_20182_();
        sentYRot = sp.m_146908_();
        sentXRot = sp.m_146909_();
        copyState(sp, p, true);
        f_91073_.m_104627_(sp.m_19879_(), p);
    }

    // --- host: ticks ---

    // host: one client tick: ClientTickEvent START, copies synced from the server, screen tick, F5 (camera view), key-held attack,
    // level tick (LevelTickEvent around every entity's tick; the LocalPlayer reads its input), the local player's move sent, END;
    // keys held by the host are down again while no screen takes the keyboard; keys tapped by the host are released after the tick.
    public void runTick() {
        partialTick = 0.0F;
        if (f_91080_ == null) for (KeyMapping k : held) k.m_7249_(true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91073_ != null) {
            syncFromServer();
            pick();
        }
        if (f_91080_ != null) f_91080_.m_86600_();
        updatePause();
        if (f_91073_ != null && f_91074_ != null) {
            while (f_91066_.f_92103_.m_90859_()) f_91066_.m_92157_(f_91066_.m_92176_().m_90614_()); // F5: the next camera view
            if (f_91080_ == null && f_91066_.f_92096_.m_90857_() && f_91077_ instanceof BlockHitResult bh && bh.m_6662_() == HitResult.Type.BLOCK)
                f_91072_.m_105283_(bh.m_82425_(), bh.m_82434_()); // continueAttack
            if (!pause) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.START, f_91073_));
                f_91073_.tickEntities();
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.END, f_91073_));
                sendPosition();
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        for (KeyMapping k : tapped) k.release();
        tapped.clear();
        for (int key : releasedKeys) keyUp(key);
        releasedKeys.clear();
    }

    // A key's release: to the open screen (keyReleased), then InputEvent.Key.
    private void keyUp(int key) {
        if (f_91080_ != null) f_91080_.m_7920_(key, 0, 0);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, GLFW.GLFW_RELEASE, 0));
    }

    // The server's entities as the client learns them from spawn, move and data packets.
    private void syncFromServer() {
        ServerLevel source = f_91073_.serverLevel();
        ServerPlayer sp = singleplayerServer == null ? null : singleplayerServer.m_6846_().m_11259_(f_91074_.m_20148_());
        if (sp != null && sp != serverPlayer) { // respawned: the packets sent to the new player reach it now
            bindLocalPlayer(sp, f_91074_);
            net.minecraftforge.network.simple.SimpleChannel.deliverPending();
        }
        Map<Integer, Entity> live = new HashMap<>();
        for (Entity e : source.allEntities()) if (!e.m_213877_()) live.put(e.m_19879_(), e);
        for (Entity copy : f_91073_.allEntities())
            if (copy != f_91074_ && !live.containsKey(copy.m_19879_())) f_91073_.m_104739_(copy.m_19879_(), Entity.RemovalReason.DISCARDED);
        for (Entity e : live.values()) {
            if (e == serverPlayer) {
                copyState(e, f_91074_, true);
                continue;
            }
            Entity copy = f_91073_.m_6815_(e.m_19879_());
            if (copy == null || copy.m_6095_() != e.m_6095_()) {
                copy = e instanceof Player p ? new RemotePlayer(f_91073_, p.m_36316_()) : e.m_6095_().m_20615_(f_91073_);
                if (copy == null) continue;
                copy.m_20234_(e.m_19879_());
                copy.m_20084_(e.m_20148_());
                net.minecraft.nbt.CompoundTag tag = e.m_20240_(new net.minecraft.nbt.CompoundTag());
                tag.m_128473_("ForgeCaps"); // capabilities are the mod's to sync
                tag.m_128473_("ForgeData");
                copy.m_20258_(tag);
                copyState(e, copy, false);
                f_91073_.m_104627_(e.m_19879_(), copy);
            } else {
                copyState(e, copy, false);
            }
        }
    }

    // What the packets carry: motion and position (the local player's own only when the server moved it), rotation, pose and flags,
    // then for living entities health, effects, equipment and animation state; for players abilities and game mode.
    private void copyState(Entity from, Entity to, boolean local) {
        boolean teleported = !local || !from.m_20182_().equals(sentPos) || from.m_146908_() != sentYRot || from.m_146909_() != sentXRot;
        if (teleported) {
            to.m_7678_(from.m_20185_(), from.m_20186_(), from.m_20189_(), from.m_146908_(), from.m_146909_());
            if (local) {
                sentPos = from.m_20182_();
                sentYRot = from.m_146908_();
                sentXRot = from.m_146909_();
            }
        }
        to.m_20256_(from.m_20184_());
        to.m_6853_(from.m_20096_());
        if (to.m_20089_() != from.m_20089_()) to.m_20124_(from.m_20089_());
        if (!local) to.m_20260_(from.m_6144_());
        to.m_6858_(from.m_20142_());
        to.m_6842_(from.m_20145_());
        to.m_7311_(from.m_20094_());
        to.m_20301_(from.m_20146_());
        to.m_6593_(from.m_7770_());
        if (to.m_20205_() != from.m_20205_() || to.m_20206_() != from.m_20206_()) to.m_6210_();
        if (from instanceof LivingEntity lf && to instanceof LivingEntity lt) {
            for (AttributeInstance src : lf.m_21204_().instances()) {
                AttributeInstance dst = lt.m_21051_(src.m_22099_());
                if (dst == null) {
                    lt.m_21204_().put(src.m_22099_(), src.m_22115_());
                    dst = lt.m_21051_(src.m_22099_());
                }
                dst.m_22100_(src.m_22115_());
                if (!dst.m_22122_().equals(src.m_22122_())) {
                    dst.m_22132_();
                    for (AttributeModifier m : src.m_22122_()) dst.m_22125_(m);
                }
            }
            lt.m_21153_(lf.m_21223_());
            lt.f_20916_ = lf.f_20916_;
            lt.f_20919_ = lf.f_20919_;
            if (!local) {
                lt.f_20883_ = lf.f_20883_;
                lt.f_20885_ = lf.f_20885_;
                lt.f_20911_ = lf.f_20911_;
                lt.f_20913_ = lf.f_20913_;
                lt.f_20912_ = lf.f_20912_;
            }
            for (MobEffectInstance have : new ArrayList<>(lt.m_21220_()))
                if (!lf.m_21221_().containsKey(have.m_19544_())) lt.m_21195_(have.m_19544_());
            for (MobEffectInstance e : lf.m_21220_()) {
                MobEffectInstance have = lt.m_21221_().get(e.m_19544_());
                if (have == null || have.m_19557_() != e.m_19557_() || have.m_19564_() != e.m_19564_()) {
                    lt.m_21221_().remove(e.m_19544_());
                    lt.m_7292_(new MobEffectInstance(e));
                }
            }
            for (EquipmentSlot slot : EquipmentSlot.values())
                if (!net.minecraft.world.item.ItemStack.m_41728_(lt.m_6844_(slot), lf.m_6844_(slot))) lt.m_8061_(slot, lf.m_6844_(slot).m_41777_());
        }
        if (from instanceof Player pf && to instanceof AbstractClientPlayer pt) {
            pt.m_150110_().f_35934_ = pf.m_150110_().f_35934_;
            pt.m_150110_().f_35935_ = pf.m_150110_().f_35935_;
            pt.m_150110_().f_35936_ = pf.m_150110_().f_35936_;
            pt.m_150110_().f_35937_ = pf.m_150110_().f_35937_;
            pt.setGameMode(pf.m_7500_(), pf.m_5833_());
        }
    }

    // The move packet: the local player's own movement, rotation and sneaking go to the server.
    private void sendPosition() {
        LocalPlayer p = f_91074_;
        if (serverPlayer == null) return;
        if (!p.m_20182_().equals(sentPos) || p.m_146908_() != sentYRot || p.m_146909_() != sentXRot) {
            serverPlayer.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_());
            sentPos = serverPlayer.m_20182_();
            sentYRot = serverPlayer.m_146908_();
            sentXRot = serverPlayer.m_146909_();
        }
        serverPlayer.m_5616_(p.m_6080_());
        serverPlayer.m_20260_(p.m_6144_());
    }

    // What the crosshair is on: the nearest entity within 3 blocks on the look ray, else the block within 4.5.
    private void pick() {
        LocalPlayer p = f_91074_;
        if (p == null) return;
        HitResult block = p.m_19907_(4.5, 1.0F, false);
        Vec3 eye = p.m_20299_(1.0F);
        Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(3.0));
        double best = block.m_6662_() == HitResult.Type.MISS ? 9.0 : Math.min(9.0, eye.m_82557_(block.m_82450_()));
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : f_91073_.m_6249_(p, p.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0), e -> !e.m_5833_())) {
            AABB box = e.m_20191_();
            var clip = box.m_82371_(eye, end);
            Vec3 point = box.m_82390_(eye) ? eye : clip.orElse(null);
            if (point != null && eye.m_82557_(point) < best) {
                best = eye.m_82557_(point);
                hit = e;
                at = point;
            }
        }
        f_91076_ = hit;
        f_91077_ = hit != null ? new EntityHitResult(hit, at) : block;
    }

    // --- host: frames ---

    // host: one frame: RenderTickEvent, the camera (ViewportEvent.ComputeCameraAngles), the level's render stages with every visible entity
    // drawn through the EntityRenderDispatcher (between AFTER_CUTOUT_BLOCKS and AFTER_ENTITIES), the first-person arm (RenderArmEvent),
    // the gui overlay (RenderGuiOverlayEvent.Pre/Post into a fresh GuiGraphics) and the current screen into another.
    public void renderFrame() {
        partialTick = 1.0F;
        frames++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        if (f_91073_ != null && f_91074_ != null) renderLevel();
        int mx = (int) (f_91067_.m_91589_() * window.m_85445_() / window.m_85443_());
        int my = (int) (f_91067_.m_91594_() * window.m_85446_() / window.m_85444_());
        hudGraphics = new GuiGraphics(this, renderBuffers.m_110104_());
        if (f_91074_ != null && (!f_91066_.f_92062_ || f_91080_ != null)) {
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, hudGraphics, partialTick, HOTBAR)))
                MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, hudGraphics, partialTick, HOTBAR));
        }
        if (f_91080_ != null) renderScreen(mx, my);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    private void renderLevel() {
        Camera camera = f_91063_.m_109153_();
        CameraType view = f_91066_.m_92176_();
        camera.m_90575_(f_91073_, f_91074_, !view.m_90612_(), view.m_90613_(), partialTick);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(f_91063_, camera, partialTick,
                camera.m_90590_(), camera.m_90589_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        camera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        PoseStack pose = new PoseStack();
        pose.m_252781_(new Quaternionf().rotationZ(angles.getRoll() * ((float) Math.PI / 180F)));
        pose.m_252781_(new Quaternionf().rotationX(camera.m_90589_() * ((float) Math.PI / 180F)));
        pose.m_252781_(new Quaternionf().rotationY((camera.m_90590_() + 180.0F) * ((float) Math.PI / 180F)));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) window.m_85443_() / window.m_85444_(), 0.05F, 256.0F);
        Vec3 cam = camera.m_90583_();
        int light = LightTexture.m_109885_(15, 15);
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.IN_ORDER) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                for (Entity e : f_91073_.allEntities()) {
                    if (e.m_213877_() || (e == camera.m_90592_() && !camera.m_90594_())) continue;
                    double x = e.f_19854_ + (e.m_20185_() - e.f_19854_) * partialTick - cam.f_82479_;
                    double y = e.f_19855_ + (e.m_20186_() - e.f_19855_) * partialTick - cam.f_82480_;
                    double z = e.f_19856_ + (e.m_20189_() - e.f_19856_) * partialTick - cam.f_82481_;
                    float yaw = e.f_19859_ + (e.m_146908_() - e.f_19859_) * partialTick;
                    entityRenderDispatcher.m_114384_(e, x, y, z, yaw, partialTick, pose, renderBuffers.m_110104_(), light);
                }
                renderBuffers.m_110104_().m_109911_();
            }
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, frames, partialTick, camera));
        }
        if (view.m_90612_() && !f_91066_.f_92062_ && !f_91074_.m_5833_() && f_91074_.m_21205_().m_41619_()) {
            PoseStack hand = new PoseStack();
            MinecraftForge.EVENT_BUS.post(new RenderArmEvent(hand, renderBuffers.m_110104_(), light, f_91074_, f_91074_.m_5737_()));
        }
    }

    private void renderScreen(int mouseX, int mouseY) {
        GuiGraphics g = new GuiGraphics(this, renderBuffers.m_110104_());
        f_91080_.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280262_();
        screenGraphics = g;
    }

    // host: what the last frame's gui overlay drew
    public GuiGraphics hudGraphics() {
        return hudGraphics;
    }

    // host: what the current screen drew last (rendered now if it has not been drawn yet); null without a screen
    public GuiGraphics screenGraphics() {
        if (f_91080_ != null && screenGraphics == null)
            renderScreen((int) (f_91067_.m_91589_() / window.m_85449_()), (int) (f_91067_.m_91594_() / window.m_85449_()));
        return screenGraphics;
    }

    // --- host: input ---

    // host: a tap on a key mapping by name; false if there is no such mapping
    public boolean pressKey(String mappingName) {
        KeyMapping k = KeyMapping.byName(mappingName);
        if (k == null) return false;
        if (k.getKey().m_84868_() == InputConstants.Type.MOUSE) {
            if (f_91080_ == null) tap(k);
        } else {
            pressRawKey(k.getKey().m_84873_());
        }
        return true;
    }

    // host: a tap on a keyboard key (GLFW code), as the keyboard handler gets it: an open screen takes it (keyPressed, then the typed
    // character for printable keys, as GLFW sends it); else Esc opens the pause menu and the mappings on that key are pressed; InputEvent.Key is posted.
    public void pressRawKey(int key) {
        if (f_91080_ != null) {
            f_91080_.m_7933_(key, 0, 0);
            if (f_91080_ != null && key >= 32 && key <= 96) f_91080_.m_5534_(Character.toLowerCase((char) key), 0); // the char event
            screenGraphics = null;
        } else if (key == GLFW.GLFW_KEY_ESCAPE) {
            m_91152_(new PauseScreen(true));
        } else {
            for (KeyMapping k : KeyMapping.byKeyCode(key))
                if (k.getKey().m_84868_() != InputConstants.Type.MOUSE) tap(k);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, GLFW.GLFW_PRESS, 0));
        releasedKeys.add(key);
    }

    // host: a key mapping pressed and held (not released after the tick) until releaseKey; false if there is no such mapping
    public boolean holdKey(String mappingName) {
        if (!pressKey(mappingName)) return false;
        KeyMapping k = KeyMapping.byName(mappingName);
        held.add(k);
        tapped.remove(k);
        releasedKeys.remove((Integer) k.getKey().m_84873_());
        return true;
    }

    // host: a held key mapping let go: up, and its release sent as the keyboard handler does; false if it was not held
    public boolean releaseKey(String mappingName) {
        KeyMapping k = KeyMapping.byName(mappingName);
        if (k == null || !held.remove(k)) return false;
        k.release();
        if (k.getKey().m_84868_() != InputConstants.Type.MOUSE) keyUp(k.getKey().m_84873_());
        screenGraphics = null;
        return true;
    }

    private void tap(KeyMapping k) {
        k.press();
        tapped.add(k);
    }

    // host: types text into the open screen (each character as charTyped: the focused box takes it)
    public void typeText(String text) {
        if (f_91080_ == null) return;
        for (char c : text.toCharArray()) f_91080_.m_5534_(c, 0);
        screenGraphics = null;
    }

    // host: clicks (left button, press and release) the centre of the text the screen drew showing `text`; false if none is drawn
    public boolean clickText(String text) {
        GuiGraphics g = screenGraphics();
        GuiGraphics.Drawn d = g == null ? null : g.findText(text);
        if (d == null) return false;
        double x = d.x() + d.w() / 2.0, y = d.y() + d.h() / 2.0;
        f_91067_.setPos(x * window.m_85449_(), y * window.m_85449_());
        Screen s = f_91080_;
        s.m_6375_(x, y, 0);
        s.m_6348_(x, y, 0);
        screenGraphics = null;
        return true;
    }

    // host: a left click on `target` (null: on the air): InteractionKeyMappingTriggered, then the attack on client and server
    public void clickAttack(Entity target) {
        if (f_91074_ == null) return;
        if (target != null) f_91077_ = new EntityHitResult(target);
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            if (event.shouldSwingHand()) f_91074_.m_6674_(InteractionHand.MAIN_HAND);
            return;
        }
        if (target != null) f_91072_.m_105223_(f_91074_, target);
        f_91074_.m_6674_(InteractionHand.MAIN_HAND);
    }

    // host: a right click on `target` (null: on the air): InteractionKeyMappingTriggered per hand, then the interaction or item use
    public void clickUse(Entity target) {
        if (f_91074_ == null) return;
        if (target != null) f_91077_ = new EntityHitResult(target);
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, hand);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                if (event.shouldSwingHand()) f_91074_.m_6674_(hand);
                return;
            }
            InteractionResult r = target != null ? f_91072_.m_105226_(f_91074_, target, hand) : f_91072_.m_233721_(f_91074_, hand);
            if (r.m_19077_()) {
                if (r == InteractionResult.SUCCESS) f_91074_.m_6674_(hand);
                return;
            }
        }
    }

    // host: runs a chat command on the client if a client command takes it whole; false: it is the server's
    public boolean runClientCommand(String command) {
        if (f_91074_ == null) return false;
        String line = command.startsWith("/") ? command.substring(1) : command;
        CommandSourceStack source = new CommandSourceStack(f_91074_, null,
                singleplayerServer == null ? 0 : singleplayerServer.m_129944_(f_91074_.m_36316_()));
        ParseResults<CommandSourceStack> parse = clientCommands.parse(line, source);
        if (parse.getReader().canRead() || parse.getContext().getCommand() == null) return false;
        Commands.run(clientCommands, source, line);
        return true;
    }
}
