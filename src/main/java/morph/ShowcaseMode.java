/*
 * Runs a client-side showcase session that replays a transformation from morph A to morph B under
 * each transform style and saves screenshots at set points of the transition. Chat commands and
 * key presses change shared static session state. The client tick handler then pins the player's
 * position and view to an anchor and drives a step machine that morphs, waits, watches the
 * transition and moves on to the next style. start saves the HUD flag, camera type and current
 * morph, and stop or leaving the world puts them back. Until start runs, the tick, camera and key
 * handlers do nothing.
 */
package morph;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * Animasyon + kamera gösterim (showcase) modu. Client-only.
 *
 * Açıkken: kamera açısını çapalanan bakışa kilitler (isteğe bağlı), oyuncuyu
 * yerinde dondurur ve HUD'u gizler. Boyut değişince kadraj oyuncunun yeni
 * konumuna göre yeniden çapalanır.
 *
 * Otomatik dizi, morph A'dan morph B'ye dönüşümü her stil için oynatır ve
 * dönüşümün %25 / %50 / %75 anlarında kare yakalar. Elle çekim her zaman
 * tetiklenebilir.
 *
 * Config bayrağıyla kapılıdır ("showcaseMode"); bayrak kapalıyken
 * gösterim başlatılamaz.
 *
 * <pre>{@code
 *   /morphadmin showcase start [<0-4>]  (stil verilirse yalnızca o stil oynatılır)
 *   /morphadmin showcase stop         /  next   /  prev   /  replay
 *   /morphadmin showcase shoot
 *   /morphadmin showcase camera back|front|first|free
 *   /morphadmin showcase morphs <a> [<b>]     ("clear" → kendi skinin)
 *   /morphadmin showcase hold <tick>   / freeze on|off   / autoshoot on|off
 *   /morphadmin showcase status
 * }</pre>
 *
 * Elle kontroller (açıkken): G = kare yakala, ←→ stil değiştir, Enter = yeniden
 * oynat, ESC = çıkış. Ekran görüntüleri vanilla ile aynı yere: &lt;oyun dizini&gt;/screenshots/.
 */
@OnlyIn(Dist.CLIENT)
public final class ShowcaseMode {

    private static final Logger LOGGER = LogUtils.getLogger();

    /* ---------- Klavye (açıkken, GLFW tuş kodları) ---------- */
    private static final int KEY_NEXT = GLFW.GLFW_KEY_RIGHT;
    /**
     * These codes are matched in onKeyInput only on a press action with no screen open, so holding
     * an arrow key does not cycle styles on key repeat.
     */
    private static final int KEY_PREV = GLFW.GLFW_KEY_LEFT;
    private static final int KEY_REPLAY = GLFW.GLFW_KEY_ENTER;
    private static final int KEY_SHOOT = GLFW.GLFW_KEY_G;

    /* ---------- Stil slug'ları (kayıt dosya adı) ---------- */
    private static final String[] STYLE_SLUGS = {"glitch", "mutation", "shadow", "aura", "overcharge"};

    /* ---------- Otomatik dizi anları (morph B içindeki ilerleme) ---------- */
    private static final float[] SHOT_POINTS = {0.25f, 0.50f, 0.75f};

    /* ---------- Durum makinesi adımları ---------- */
    private static final int STEP_MORPH_A = 0;
    /**
     * Steps run in this numeric order through runSequencer. STEP_DONE is idle, so nothing happens
     * until start, replay or a style change sets STEP_MORPH_A.
     */
    private static final int STEP_HOLD_A = 1;
    private static final int STEP_MORPH_B = 2;
    private static final int STEP_WATCH = 3;
    private static final int STEP_HOLD_B = 4;
    private static final int STEP_DONE = 5;

    /* ---------- Oturum durumu (istemci ipliği) ---------- */
    private static boolean active = false;
    /**
     * Values captured by start and written back by stop, or by the tick handler when the world is
     * gone.
     */
    private static boolean savedHideGui = false;
    private static CameraType savedCameraType = CameraType.FIRST_PERSON;
    /**
     * The morph the player had when start ran. Null means no entity morph, and stop then passes it
     * to morphTo, which clears back to the player's own skin.
     */
    private static EntityType<?> savedMorph = null;
    /**
     * Pose recorded by anchor. The tick handler pulls the player back to this position and view,
     * and onCameraAngles renders from these angles.
     */
    private static double anchorX, anchorY, anchorZ;
    private static float anchorYaw, anchorPitch;
    /**
     * Compared with the current dimension id on each tick to detect a dimension change.
     */
    private static String lastDimension = "";

    /* ---------- Ayarlar ---------- */
    private static boolean freezePlayer = true;
    /**
     * When false, neither the per-tick view pin nor the camera angle override applies. Only the
     * free camera command clears it, and only a back, front or first camera command sets it again.
     */
    private static boolean lockCamera = true;
    private static boolean autoShoot = true;
    /**
     * The hold command limits this to 0 to 200. At 20 ticks per second, 20 ticks is one second,
     * and 0 lets a hold step end on its first tick.
     */
    private static int holdTicks = 20; // 1 sn varsayılan bekleme

    /* ---------- Morph'lar ---------- */
    /** A çifti elemanı — {@code null} = oyuncunun KENDİ skini */
    private static EntityType<?> morphA = null;
    /**
     * Looked up once at class load. start retries the lookup if it is null.
     */
    private static EntityType<?> morphB = resolve("minecraft:warden");

    /* ---------- Dizi / stil ---------- */
    private static int styleIndex = 0;
    /**
     * True when start received a valid style, which makes advanceStyle replay that style instead
     * of moving on. next and prev clear it.
     */
    private static boolean singleStyle = false;
    /**
     * Starts idle, so the sequencer does nothing before a session begins.
     */
    private static int step = STEP_DONE;
    /**
     * Counts ticks within the current step. runSequencer increments it before checking it, and
     * each step change resets it to 0.
     */
    private static int stepTicks = 0;
    /**
     * One flag per SHOT_POINTS entry, so each point is captured at most once per transition.
     * resetShots clears them whenever a run restarts.
     */
    private static final boolean[] shotDone = new boolean[SHOT_POINTS.length];
    /**
     * Counts saved frames, both automatic and manual. Only start resets it, and it also numbers
     * the manual shot file names.
     */
    private static int framesShot = 0;

    private ShowcaseMode() {}

    /* ============================================================
     *  Komutlar  (/morphadmin showcase ...)
     * ============================================================ */

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Builds the showcase subtree. Every action runs on the client and returns 1; failures are
        // reported by chat message rather than as a command error.
        LiteralArgumentBuilder<CommandSourceStack> showcaseNode =
                Commands.m_82127_("showcase")
                        .then(Commands.m_82127_("start")
                                .executes(ctx -> { start(Minecraft.m_91087_(), null); return 1; })
                                .then(Commands.m_82129_("style", IntegerArgumentType.integer(0, 4))
                                        .executes(ctx -> {
                                            // The parser bounds the argument to 0-4, and start
                                            // still checks it with MorphTransformStyle.isValid. A
                                            // valid value makes the session run just that style.
                                            start(Minecraft.m_91087_(),
                                                    IntegerArgumentType.getInteger(ctx, "style"));
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("stop")
                                .executes(ctx -> { stop(Minecraft.m_91087_()); return 1; }))
                        .then(Commands.m_82127_("next")
                                .executes(ctx -> { nextStyle(Minecraft.m_91087_()); return 1; }))
                        .then(Commands.m_82127_("prev")
                                .executes(ctx -> { prevStyle(Minecraft.m_91087_()); return 1; }))
                        .then(Commands.m_82127_("replay")
                                .executes(ctx -> { replay(Minecraft.m_91087_()); return 1; }))
                        .then(Commands.m_82127_("shoot")
                                .executes(ctx -> { shootManual(); return 1; }))
                        .then(Commands.m_82127_("camera")
                                .then(Commands.m_82127_("back")
                                        .executes(ctx -> { setCamera(Minecraft.m_91087_(), CameraType.THIRD_PERSON_BACK); return 1; }))
                                .then(Commands.m_82127_("front")
                                        .executes(ctx -> { setCamera(Minecraft.m_91087_(), CameraType.THIRD_PERSON_FRONT); return 1; }))
                                .then(Commands.m_82127_("first")
                                        .executes(ctx -> { setCamera(Minecraft.m_91087_(), CameraType.FIRST_PERSON); return 1; }))
                                .then(Commands.m_82127_("free")
                                        .executes(ctx -> {
                                            // Only the lock is cleared; the camera type and anchor
                                            // stay as they were.
                                            lockCamera = false;
                                            message(Minecraft.m_91087_(),
                                                    "§eKadraj kilidi KAPALI §7— normal bakış ve ekran sarsıntısı geri geldi (GIF için).");
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("morphs")
                                .then(Commands.m_82129_("a", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> {
                                            // These are suggestions only, and any id is accepted.
                                            // "clear" parses as an id in the minecraft namespace,
                                            // and idArg strips that namespace, so setMorphA sees
                                            // the bare word.
                                            b.suggest("clear");
                                            b.suggest("minecraft:zombie");
                                            b.suggest("minecraft:warden");
                                            b.suggest("minecraft:enderman");
                                            b.suggest("minecraft:ender_dragon");
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            // With only a given, B keeps its previous value.
                                            setMorphA(Minecraft.m_91087_(), idArg(ctx, "a"));
                                            return 1;
                                        })
                                        .then(Commands.m_82129_("b", ResourceLocationArgument.m_106984_())
                                                .executes(ctx -> {
                                                    // A is applied before B and independently of it, so
                                                    // B is still set even if A fails to resolve.
                                                    setMorphA(Minecraft.m_91087_(), idArg(ctx, "a"));
                                                    setMorphB(Minecraft.m_91087_(), idArg(ctx, "b"));
                                                    return 1;
                                                }))))
                        .then(Commands.m_82127_("hold")
                                .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(0, 200))
                                        .executes(ctx -> {
                                            // The echo shows ticks divided by 20; for example, 30
                                            // ticks is shown as 1.5 seconds.
                                            holdTicks = IntegerArgumentType.getInteger(ctx, "ticks");
                                            message(Minecraft.m_91087_(), "§aBekleme: §f" + holdTicks
                                                    + " tick §7(" + (holdTicks / 20.0) + " sn)");
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("freeze")
                                .then(Commands.m_82127_("on").executes(ctx -> {
                                    freezePlayer = true;
                                    message(Minecraft.m_91087_(), "§aDondurma: AÇIK");
                                    return 1;
                                }))
                                .then(Commands.m_82127_("off").executes(ctx -> {
                                    freezePlayer = false;
                                    message(Minecraft.m_91087_(), "§eDondurma: KAPALI");
                                    return 1;
                                })))
                        .then(Commands.m_82127_("autoshoot")
                                .then(Commands.m_82127_("on").executes(ctx -> {
                                    autoShoot = true;
                                    message(Minecraft.m_91087_(), "§aOtomatik kare: AÇIK §7(%25 / %50 / %75)");
                                    return 1;
                                }))
                                .then(Commands.m_82127_("off").executes(ctx -> {
                                    autoShoot = false;
                                    message(Minecraft.m_91087_(), "§eOtomatik kare: KAPALI");
                                    return 1;
                                })))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> { status(Minecraft.m_91087_()); return 1; }));

        // Registered as a client command under a morphadmin literal.
        event.getDispatcher().register(
                Commands.m_82127_("morphadmin").then(showcaseNode));
    }

    /* ============================================================
     *  İstemci tick döngüsü — kadraj kilidi + dondurma + dizi
     * ============================================================ */

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only at the end of each client tick and only while a session is active.
        if (event.phase != TickEvent.Phase.END || !active) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // With no player left, this path restores only the HUD flag and camera; unlike stop, it
        // sends no morph change and clears no style override.
        if (player == null || mc.f_91073_ == null) {
            // Dünyadan çıkıldı — oturumu kapat, HUD ve kamerayı geri yükle.
            active = false;
            step = STEP_DONE;
            mc.f_91066_.f_92062_ = savedHideGui;
            mc.f_91066_.m_92157_(savedCameraType);
            return;
        }

        // HUD gizli; bir ekran açıkken görünür kalır.
        mc.f_91066_.f_92062_ = mc.f_91080_ == null;

        // Esc / oyun menüsü — gösterim kendiliğinden kapansın.
        if (mc.f_91080_ instanceof PauseScreen) {
            // stop restores the HUD, camera and morph. Returning right away keeps the rest of this
            // tick from touching the player.
            stop(mc);
            return;
        }

        // Boyut değişince kadrajı yeni konuma çapala.
        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        // start's anchor call records the current dimension, so this fires only on a real change.
        // The new anchor then takes the player's arrival position and view.
        if (!dim.equals(lastDimension)) {
            lastDimension = dim;
            anchor(mc, player);
            message(mc, "§eBoyut değişti — kadraj yeniden çapalandı.");
        }

        // Pins the player's own rotation on every tick, so the player entity itself faces the
        // anchored direction, not only the rendered camera.
        if (lockCamera) {
            // Bakış açısını çapalanan açıya sabitle.
            player.m_146922_(anchorYaw);
            player.m_146926_(anchorPitch);
        }
        // Holding the player in place also requires mc.m_91091_() to return true.
        if (freezePlayer && mc.m_91091_()) {
            // Hareketi sıfırla ve oyuncuyu çapa konumunda tut.
            player.m_20334_(0.0D, 0.0D, 0.0D);
            player.f_19789_ = 0.0F;
            player.m_6858_(false);
            // Small drift within the threshold is left alone; the position is reset only when the
            // distance measure exceeds 1.0E-4.
            if (player.m_20275_(anchorX, anchorY, anchorZ) > 1.0E-4D) {
                player.m_6034_(anchorX, anchorY, anchorZ);
            }
        }

        // Runs after the pinning above, so each step acts on the anchored player.
        runSequencer(mc, player);
    }

    /** Dizi adımlarını her istemci tick'inde ilerletir. */
    private static void runSequencer(Minecraft mc, LocalPlayer player) {
        // Example with holdTicks 20: STEP_HOLD_A sees stepTicks 1 on its first tick and moves on
        // when it reaches 20.
        stepTicks++;
        UUID pid = player.m_20148_();

        switch (step) {
            // Issues morph A in a single tick. If the player already has A, morphTo does nothing
            // and the hold still runs.
            case STEP_MORPH_A -> {
                // morphA = null → oyuncunun kendi skini
                morphTo(morphA);
                step = STEP_HOLD_A;
                stepTicks = 0;
            }
            case STEP_HOLD_A -> {
                if (stepTicks >= holdTicks) {
                    step = STEP_MORPH_B;
                    stepTicks = 0;
                }
            }
            case STEP_MORPH_B -> {
                // Dönüşüm başlamadan ÖNCE stili uygula.
                MorphTransformStyle.setTemporaryOverride(pid, styleIndex);
                // Shot flags are cleared before the morph call, so the 25/50/75 flags belong to
                // this transition only.
                resetShots();
                morphTo(morphB);
                step = STEP_WATCH;
                stepTicks = 0;
            }
            case STEP_WATCH -> {
                if (autoShoot) {
                    phaseShots(player);
                }
                // Dönüşüm bitince ya da 400 tick sonra beklemeye geç.
                if (!MorphTransition.isActive(pid) || stepTicks > 400) {
                    // 400 ticks is 20 seconds at 20 ticks per second, which caps the watch if the
                    // transition never reports inactive.
                    step = STEP_HOLD_B;
                    stepTicks = 0;
                }
            }
            case STEP_HOLD_B -> {
                if (stepTicks >= holdTicks) {
                    // With holdTicks 20, the finished B morph stays on screen for 20 ticks before
                    // the next run starts again from A.
                    advanceStyle();
                }
            }
            default -> { /* STEP_DONE — kullanıcı dinlenir / stil değiştirir */ }
        }
    }

    /**
     * Called after the B hold. Sends the loop back to STEP_MORPH_A for the same or the next style,
     * or stops at STEP_DONE after the fifth style. Example: at style 4 without singleStyle, 4+1
     * reaches 5, so the session goes idle with the summary message.
     */
    private static void advanceStyle() {
        if (singleStyle) {
            // Sabit stilde aynı stil yeniden oynatılır.
        } else if (styleIndex + 1 >= 5) {
            step = STEP_DONE;
            stepTicks = 0;
            message(Minecraft.m_91087_(), "§aTüm stiller tamamlandı §7(" + framesShot
                    + " kare). §7Elle kare: §fG§7 · Stil değiştir: §f←/→§7 · Çıkış: §fESC§7");
            return;
        } else {
            styleIndex++;
        }
        // Re-applies the override because styleIndex may have changed; STEP_MORPH_B sets it again
        // before the morph.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            MorphTransformStyle.setTemporaryOverride(player.m_20148_(), styleIndex);
        }
        resetShots();
        step = STEP_MORPH_A;
        stepTicks = 0;
        // Shows a 1-based counter, so style 0 appears as [1/5].
        message(Minecraft.m_91087_(), "§7[" + (styleIndex + 1) + "/5] §f" + styleName(styleIndex));
    }

    /* ============================================================
     *  Oturum denetimi
     * ============================================================ */

    public static void start(Minecraft mc, Integer forcedStyle) {
        // The config gate is checked before any state changes, so a refused start leaves a running
        // session as it is.
        if (!Config.SHOWCASE_ENABLED.get()) {
            message(mc, "§cShowcase modu KAPALI. §7config/morphosof-common.toml → [general] showcaseMode = true");
            return;
        }
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            message(mc, "§cShowcase için önce bir dünyaya gir.");
            return;
        }
        // The old session is stopped first, so the user's HUD, camera and morph are restored and
        // then captured again, instead of capturing the showcase's own settings.
        if (active) {
            stop(mc);
        }

        active = true;
        // Captured before the camera switch below, so stop can restore the user's own settings.
        savedHideGui = mc.f_91066_.f_92062_;
        savedCameraType = mc.f_91066_.m_92176_();
        savedMorph = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(IMorphCapability::getCurrentMorph)
                .orElse(null);

        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // The anchor is taken after the switch to rear third-person and holds the player's current
        // position, view and dimension.
        anchor(mc, player);

        // Başlangıç stili: geçerli argüman, yoksa 0.
        styleIndex = (forcedStyle != null && MorphTransformStyle.isValid(forcedStyle)) ? forcedStyle
                : 0;
        // An absent or invalid style starts at 0 and cycles through all five. A valid one, for
        // example 3, both starts there and sets singleStyle.
        singleStyle = forcedStyle != null && MorphTransformStyle.isValid(forcedStyle);
        // The override is keyed by the player's UUID. It is set here and again at each
        // STEP_MORPH_B.
        MorphTransformStyle.setTemporaryOverride(player.m_20148_(), styleIndex);

        resetShots();
        step = STEP_MORPH_A;
        stepTicks = 0;
        // Only start resets the frame counter; replay and style changes keep adding to it.
        framesShot = 0;
        if (morphB == null) {
            morphB = resolve("minecraft:warden");
        }

        message(mc, "§a§lShowcase AÇIK §7— stil: §f" + styleName(styleIndex));
        message(mc, "§7Kare: §fG§7 · Stil: §f← / →§7 · Tekrar: §fEnter§7 · Çıkış: §fESC§7");
        message(mc, "§7Kamera: §f/morphadmin showcase camera back|front|first|free§7 · Morph çifti: §f/morphadmin showcase morphs <a> <b>");
        // Counts how many of A and B the capability reports as not unlocked. A null A (own skin)
        // is skipped. This only warns; the session still runs.
        int locked = 0;
        if (morphA != null && !hasUnlocked(player, morphA)) {
            locked++;
        }
        if (morphB != null && !hasUnlocked(player, morphB)) {
            locked++;
        }
        if (locked > 0) {
            message(mc, "§cUyarı: §7" + locked + " morph menüde kilitli görünüyor — sunucu "
                    + "dönüşümü reddedebilir. Önce §f/morph menu add all §7çalıştır (test dünyası önerilir).");
        }
        LOGGER.info("[Showcase] started (style={}, A={}, B={})", slug(styleIndex), morphA, morphB);
    }

    public static void stop(Minecraft mc) {
        // Calling stop while idle only prints a note, so the restore below runs once per session.
        if (!active) {
            message(mc, "§7Showcase zaten kapalı.");
            return;
        }
        LocalPlayer player = mc.f_91074_;
        active = false;
        step = STEP_DONE;
        stepTicks = 0;
        // Puts back the HUD flag and camera type captured by start.
        mc.f_91066_.f_92062_ = savedHideGui;
        mc.f_91066_.m_92157_(savedCameraType);
        if (player != null) {
            // Geçici stil geçersiz kılmasını kaldır.
            MorphTransformStyle.clearTemporaryOverride(player.m_20148_());
        }
        // Gösterimden önceki morph'a geri dön.
        if (player != null && mc.f_91073_ != null) {
            // A null savedMorph clears back to the player's own skin. If it equals the current
            // morph, morphTo does nothing.
            morphTo(savedMorph);
        }
        message(mc, "§eShowcase kapandı §7— HUD, kamera ve stil geri yüklendi §7(" + framesShot + " kare).");
        LOGGER.info("[Showcase] stopped ({} frames)", framesShot);
    }

    private static void nextStyle(Minecraft mc) {
        if (!requireActive(mc)) return;
        // Wraps 4 to 0. Manual stepping clears singleStyle, so the sequence then continues through
        // the later styles.
        styleIndex = (styleIndex + 1) % 5;
        singleStyle = false;
        applyStyleAndRewind(mc);
    }

    private static void prevStyle(Minecraft mc) {
        if (!requireActive(mc)) return;
        // Adds 5 before subtracting, so index 0 gives 4 instead of a negative remainder.
        styleIndex = (styleIndex + 5 - 1) % 5;
        singleStyle = false;
        applyStyleAndRewind(mc);
    }

    /**
     * Shared by next and prev. It applies the override at once and restarts the run from morph A
     * with fresh shot flags.
     */
    private static void applyStyleAndRewind(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        if (player != null) {
            MorphTransformStyle.setTemporaryOverride(player.m_20148_(), styleIndex);
        }
        resetShots();
        step = STEP_MORPH_A;
        stepTicks = 0;
        message(mc, "§7[" + (styleIndex + 1) + "/5] §f" + styleName(styleIndex));
    }

    /**
     * Reruns the current style from A without changing singleStyle or the frame count.
     */
    private static void replay(Minecraft mc) {
        if (!requireActive(mc)) return;
        resetShots();
        step = STEP_MORPH_A;
        stepTicks = 0;
        message(mc, "§7Tekrar: §f" + styleName(styleIndex));
    }

    private static boolean requireActive(Minecraft mc) {
        if (active) {
            return true;
        }
        message(mc, "§7Showcase kapalı — §f/morphadmin showcase start");
        return false;
    }

    /* ============================================================
     *  Yardımcı komutlar
     * ============================================================ */

    private static void setCamera(Minecraft mc, CameraType type) {
        // Choosing a camera turns the lock back on and re-anchors to the current pose, so a view
        // adjusted in free mode becomes the new locked frame.
        if (!requireActive(mc)) return;
        lockCamera = true;
        mc.f_91066_.m_92157_(type);
        if (mc.f_91074_ != null) {
            anchor(mc, mc.f_91074_); // yeni kamera için kadrajı yeniden çapala
        }
        message(mc, "§aKamera: §f" + type.name().toLowerCase() + " §7(kadraj kilitlendi)");
    }

    private static void setMorphA(Minecraft mc, String id) {
        // Accepts clear, none and player in any letter case to mean the own skin. Any other value
        // must resolve in the entity registry, or the current A stays.
        String s = id == null ? "" : id.trim();
        if (s.equalsIgnoreCase("clear") || s.equalsIgnoreCase("none") || s.equalsIgnoreCase("player")) {
            morphA = null; // oyuncunun kendi skini
            message(mc, "§aMorph A: §fkendi skin (morph clear)");
            return;
        }
        EntityType<?> type = resolve(s);
        if (type == null) {
            message(mc, "§cBilinmeyen mob: §7" + s);
            return;
        }
        morphA = type;
        message(mc, "§aMorph A: §f" + idOf(type));
    }

    /**
     * B has no clear words: it must be a registered entity type, and if lookup fails the previous
     * B stays.
     */
    private static void setMorphB(Minecraft mc, String id) {
        EntityType<?> type = resolve(id);
        if (type == null) {
            message(mc, "§cBilinmeyen mob: §7" + id);
            return;
        }
        morphB = type;
        message(mc, "§aMorph B: §f" + idOf(type));
    }

    /**
     * Only reads settings, so it works whether or not a session is active.
     */
    private static void status(Minecraft mc) {
        message(mc, "§7Showcase: " + (active ? "§aAÇIK" : "§cKAPALI")
                + " §7| stil: §f" + slug(styleIndex) + (singleStyle ? " (sabit)" : "")
                + " §7| A: §f" + (morphA == null ? "clear" : idOf(morphA))
                + " §7| B: §f" + (morphB == null ? "-" : idOf(morphB)));
        message(mc, "§7Kadraj: §f" + (lockCamera ? "kilitli" : "serbest")
                + " §7| Dondurma: §f" + freezePlayer + " §7| Otomatik kare: §f" + autoShoot
                + " §7| Bekleme: §f" + holdTicks + "t §7| Kaydedilen: §f" + framesShot);
    }

    /* ============================================================
     *  Olaylar — kadraj kilidi + kısayollar
     * ============================================================ */

    /** Kilitliyken kamera açısını çapaya sabitler ve ekran sarsıntısını (roll) sıfırlar. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Registered at lowest priority, so it runs after the other listeners and these angles are
        // the ones that remain.
        if (active && lockCamera) {
            // In front view the camera faces the player, so yaw is turned 180 degrees and pitch is
            // negated: anchor yaw 90 and pitch 30 become 270 and -30.
            boolean front = Minecraft.m_91087_().f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT;
            event.setYaw(front ? anchorYaw + 180.0f : anchorYaw);
            event.setPitch(front ? -anchorPitch : anchorPitch);
            event.setRoll(0.0f);
        }
    }

    /** Elle çekim ve stil kısayolları — yalnızca ekran yokken. */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // Only key presses during a session count.
        if (!active || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) {
            return; // kullanıcı sohbet / envanterde yazarken tetiklemesin
        }
        switch (event.getKey()) {
            case KEY_SHOOT -> shootManual();
            case KEY_REPLAY -> replay(mc);
            case KEY_NEXT -> nextStyle(mc);
            case KEY_PREV -> prevStyle(mc);
            default -> { /* başka bir şey yok */ }
        }
    }

    /* ============================================================
     *  Morph sürme
     * ============================================================ */

    private static void morphTo(EntityType<?> type) {
        // Starts a transition from whatever the player currently shows, updates the capability,
        // clears the render cache and sends the new morph to the server. Does nothing if there is
        // no player or no capability.
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            UUID pid = player.m_20148_();
            EntityType<?> current = cap.getCurrentMorph();
            MorphVariant currentVariant = cap.getCurrentVariant();
            PlayerMorphData currentPlayer = cap.getCurrentPlayerMorph();
            // A null target always goes ahead, so clearing is repeated even when the player is
            // already unmorphed. A non-null target equal to the current morph is skipped.
            if (type != null && current == type) {
                return; // zaten bu morph'tayız
            }

            // With neither a current morph nor a player morph, no transition starts and the
            // capability is simply cleared.
            if (type == null) {
                if (current != null) {
                    MorphTransition.start(pid, current, currentVariant);
                } else if (currentPlayer != null) {
                    MorphTransition.start(pid, currentPlayer);
                }
                cap.clearMorph();
                RenderHandler.resetCache();
                // Unless one of these two player checks holds, two ability flags are set to false
                // and m_6885_ is called.
                if (!player.m_150110_().f_35937_ && !player.m_5833_()) {
                    player.m_150110_().f_35936_ = false;
                    player.m_150110_().f_35935_ = false;
                    player.m_6885_();
                }
                // The cast selects the SyncMorphPacket constructor that takes an EntityType, so
                // null is sent as the target.
                NetworkHandler.CHANNEL.sendToServer(
                        new SyncMorphPacket(player.m_19879_(), pid, (EntityType<?>) null));
            } else {
                if (current != null) {
                    MorphTransition.start(pid, current, currentVariant);
                } else if (currentPlayer != null) {
                    MorphTransition.start(pid, currentPlayer);
                } else {
                    // When the player has no morph of either kind, the transition source is a
                    // PlayerMorphData built from the player's UUID and profile name.
                    MorphTransition.start(pid, new PlayerMorphData(pid, player.m_36316_().getName()));
                }
                // The capability is changed locally before the packet is sent, so the client shows
                // the new morph right away.
                cap.setCurrentMorph(type);
                RenderHandler.resetCache();
                NetworkHandler.CHANNEL.sendToServer(
                        new SyncMorphPacket(player.m_19879_(), pid, type));
            }
        });
    }

    /* ============================================================
     *  Kilit kontrolü
     * ============================================================ */

    private static boolean hasUnlocked(LocalPlayer player, EntityType<?> type) {
        // A missing capability counts as locked, so start then warns about that morph.
        return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(cap -> cap.hasUnlocked(type))
                .orElse(false);
    }

    /* ============================================================
     *  Ekran görüntüsü çekimi
     * ============================================================ */

    private static void resetShots() {
        for (int i = 0; i < shotDone.length; i++) {
            shotDone[i] = false;
        }
    }

    /**
     * Checks every point on each call, so a jump in progress takes all the points it passed in one
     * tick. For example, under style 0, progress moving from 0.2 to 0.6 saves showcase_glitch_25
     * and showcase_glitch_50 together.
     */
    private static void phaseShots(LocalPlayer player) {
        float progress = MorphTransition.getProgress(player.m_20148_());
        for (int i = 0; i < SHOT_POINTS.length; i++) {
            if (!shotDone[i] && progress >= SHOT_POINTS[i]) {
                shotDone[i] = true;
                // (int)(0.25f * 100) is 25, giving the suffixes 25, 50 and 75.
                shoot("showcase_" + slug(styleIndex) + "_" + (int) (SHOT_POINTS[i] * 100));
            }
        }
    }

    private static void shootManual() {
        if (!active) {
            message(Minecraft.m_91087_(), "§7Showcase kapalı — §f/morphadmin showcase start");
            return;
        }
        // The number is framesShot + 1, so under style 0 the first manual shot of a fresh session
        // is showcase_glitch_manual_1.
        shoot("showcase_" + slug(styleIndex) + "_manual_" + (framesShot + 1));
    }

    /**
     * Makes sure the screenshots folder under the game directory exists, then passes the name to
     * Screenshot. framesShot counts the call rather than a confirmed write, because the result
     * callback is empty.
     */
    private static void shoot(String name) {
        Minecraft mc = Minecraft.m_91087_();
        try {
            File dir = new File(mc.f_91069_, "screenshots");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                LOGGER.warn("[Showcase] screenshots klasörü oluşturulamadı: {}", dir);
                return;
            }
            // Vanilla ekran görüntüsü yolu; sonuç mesajı yok sayılır.
            Screenshot.m_92295_(mc.f_91069_, name + ".png", mc.m_91385_(), c -> {});
            framesShot++;
            LOGGER.info("[Showcase] kare kaydedildi: screenshots/{}.png", name);
        } catch (Throwable t) {
            // Any Throwable is logged and swallowed, so a failed capture does not end the session
            // or the tick.
            LOGGER.warn("[Showcase] kare kaydedilemedi: {}", t.toString());
        }
    }

    /* ============================================================
     *  Kadraj ankrajı (anlık bakış + konum + boyut)
     * ============================================================ */

    private static void anchor(Minecraft mc, LocalPlayer player) {
        // Called by start, setCamera and the dimension-change check. Records the position and
        // angles that freezing and the camera lock restore, plus the dimension id, so the tick
        // handler does not re-anchor in the same dimension.
        anchorX = player.m_20185_();
        anchorY = player.m_20186_();
        anchorZ = player.m_20189_();
        anchorYaw = player.m_146908_();
        anchorPitch = player.m_146909_();
        lastDimension = mc.f_91073_ != null ? mc.f_91073_.m_46472_().m_135782_().toString() : "";
    }

    /* ============================================================
     *  Yardımcılar
     * ============================================================ */

    private static String idOf(EntityType<?> type) {
        // Returns "?" when the type has no registry key.
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return rl != null ? rl.toString() : "?";
    }

    private static String slug(int style) {
        // An out-of-range index prints as "style" plus the number; for example, 7 becomes style7.
        return style >= 0 && style < STYLE_SLUGS.length ? STYLE_SLUGS[style] : "style" + style;
    }

    private static String styleName(int style) {
        // Index 0 and any unknown index fall through to the default glitch name.
        return switch (style) {
            case 1 -> "Biyolojik Mutasyon (Organic Mutation)";
            case 2 -> "Gölge & Ruh (Shadow & Soul)";
            case 3 -> "Büyülü Dökülme (Aura Dissolve)";
            case 4 -> "Şimşek / Enerji (Lightning Overcharge)";
            default -> "Gerçeklik Glitch (Reality Glitch)";
        };
    }

    /**
     * Returns null for null, blank, unparsable or unregistered ids instead of throwing. The
     * containsKey check makes an unknown id yield null rather than whatever getValue would return.
     */
    private static EntityType<?> resolve(String rawId) {
        if (rawId == null) {
            return null;
        }
        String s = rawId.trim();
        if (s.isEmpty()) {
            return null;
        }
        ResourceLocation rl = ResourceLocation.m_135820_(s);
        // Only an id without a colon is retried with the minecraft namespace.
        if (rl == null && !s.contains(":")) {
            rl = ResourceLocation.m_135820_("minecraft:" + s);
        }
        if (rl == null) {
            return null;
        }
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
            return null;
        }
        return ForgeRegistries.ENTITY_TYPES.getValue(rl);
    }

    private static String idArg(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        ResourceLocation rl = ResourceLocationArgument.m_107011_(ctx, name);
        // Drops the minecraft namespace, so minecraft:warden becomes warden while mymod:thing
        // stays whole. resolve adds the namespace back when the first parse fails.
        return "minecraft".equals(rl.m_135827_()) ? rl.m_135815_() : rl.toString();
    }

    /**
     * Drops the text without notice when there is no player, such as after leaving the world.
     */
    private static void message(Minecraft mc, String text) {
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237113_(text), false);
        }
    }
}
