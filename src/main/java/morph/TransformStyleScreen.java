/*
 * Shows a row of five tiles from which the local player picks one of five transform styles, each
 * tile drawing a looping preview of the player or their current morph. Rendering and click
 * handling repeat the same layout arithmetic built on boxWidth, so a tile's position and its hit
 * area always agree. Each preview poses the entity for the tile and restores its state afterwards.
 * A click stores the style index through MorphTransformStyle and opens MorphMenuScreen. With
 * firstTime set there is no close button, m_6913_ returns false, and m_7379_ refuses to close
 * until MorphTransformStyle.hasChosen reports a choice.
 */
package morph;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Сетка выбора анимации перехода формы.
 * Каждая плашка показывает модель игрока (или его текущей формы)
 * в зацикленном превью своего стиля перехода.
 */
public class TransformStyleScreen extends Screen {

    /**
     * BOX_W is only the target tile width, and boxWidth may shrink it, while BOX_H stays fixed.
     */
    private static final int BOX_W = 84;
    private static final int BOX_H = 118;
    private static final int GAP = 8;
    /**
     * Top part of a tile used for the preview; the label starts at PREVIEW_H + 3 and the selection
     * marker at PREVIEW_H + 22 to + 28.
     */
    private static final int PREVIEW_H = 84;

    private static final int LOOP_TICKS = 40;
    /**
     * Incremented once per tick in m_86600_; render adds partialTick to it so the preview progress
     * moves smoothly between ticks.
     */
    private int animTick = 0;

    /**
     * true — обязательный выбор: закрыть экран без выбора стиля
     * нельзя (Esc тоже).
     */
    private final boolean firstTime;

    private Entity previewEntity;

    /**
     * The default constructor gives the non-mandatory screen, with a close button and closing
     * allowed.
     */
    public TransformStyleScreen() {
        this(false);
    }

    public TransformStyleScreen(boolean firstTime) {
        super(Component.m_237115_("morph.transform.title"));
        this.firstTime = firstTime;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        this.animTick++;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        Minecraft mc = Minecraft.m_91087_();

        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 14, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("morph.transform.hint"),
                this.f_96543_ / 2, 26, 0xFF909090);

        // Same arithmetic as m_6375_. For a screen width of 480, boxWidth gives 81, so totalW = 5
        // * 81 + 4 * 8 = 437 and startX = (480 - 437) / 2 = 21.
        int boxW = boxWidth();
        int totalW = 5 * boxW + 4 * GAP;
        int startX = Math.max(8, (this.f_96543_ - totalW) / 2);
        int startY = 48;

        // Without a local player, style 0 is shown as selected.
        final UUID pid = mc.f_91074_ != null ? mc.f_91074_.m_20148_() : null;
        int selected = pid != null ? MorphTransformStyle.get(pid) : 0;

        for (int i = 0; i < 5; i++) {
            int x = startX + i * (boxW + GAP);
            // The bounds are half-open, so a pixel on the right or bottom edge belongs to the gap
            // rather than the tile.
            boolean hovered = mouseX >= x && mouseX < x + boxW && mouseY >= startY && mouseY < startY + BOX_H;
            boolean isSel = i == selected;

            // Фон плашки и обводка: подсветка при наведении и при выборе
            int bg = hovered ? 0xCC3A3A3A : 0xCC262626;
            graphics.m_280509_(x, startY, x + boxW, startY + BOX_H, bg);
            // The selected border wins over the hover border.
            int border = isSel ? 0xFF44AAFF : hovered ? 0xFF888888 : 0xFF555555;
            graphics.m_280509_(x, startY, x + boxW, startY + 1, border);
            graphics.m_280509_(x, startY + BOX_H - 1, x + boxW, startY + BOX_H, border);
            graphics.m_280509_(x, startY, x + 1, startY + BOX_H, border);
            graphics.m_280509_(x + boxW - 1, startY, x + boxW, startY + BOX_H, border);

            // Превью обрезается рамками плашки, чтобы модель не лезла в соседнюю
            graphics.m_280588_(x + 2, startY + 2, x + boxW - 2, startY + PREVIEW_H);
            // Any Throwable from one preview is swallowed, so the remaining tiles still draw and
            // the clip below is still removed.
            try {
                renderPreview(graphics, i, x + 2, startY + 2, boxW - 4, this.animTick + partialTick);
            } catch (Throwable ignored) {
                // Превью не должно ронять экран
            }
            graphics.m_280618_();

            // Название стиля — переносится на до двух строк и не
            // вылезает за границы плашки
            drawStyleLabel(graphics, i, x + boxW / 2, startY + PREVIEW_H + 3, boxW - 4,
                    isSel ? 0xFF66BBFF : 0xFFCCCCCC);

            // Маркер выбранного стиля
            if (isSel) {
                // A 6x6 square centred under the label.
                graphics.m_280509_(x + boxW / 2 - 3, startY + PREVIEW_H + 22,
                              x + boxW / 2 + 3, startY + PREVIEW_H + 28, 0xFF44FF88);
            }
        }

        // In mandatory mode a prompt replaces the close button, so the bottom area has nothing to
        // click.
        if (firstTime) {
            graphics.m_280653_(this.f_96547_,
                    Component.m_237115_("morph.transform.first_choose"),
                    this.f_96543_ / 2, this.f_96544_ - 28, 0xFFFFCC55);
        } else {
            // The button is at most 100 px wide and narrows to the screen width minus 32. The
            // geometry must match the hit test in m_6375_.
            int bw = Math.min(100, this.f_96543_ - 32);
            int bx = (this.f_96543_ - bw) / 2;
            int by = this.f_96544_ - 32;
            boolean bHover = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + 22;
            graphics.m_280509_(bx, by, bx + bw, by + 22, bHover ? 0xCC404040 : 0xCC262626);
            graphics.m_280509_(bx, by, bx + bw, by + 1, 0xFF666666);
            graphics.m_280509_(bx, by + 21, bx + bw, by + 22, 0xFF666666);
            graphics.m_280509_(bx, by, bx + 1, by + 22, 0xFF666666);
            graphics.m_280509_(bx + bw - 1, by, bx + bw, by + 22, 0xFF666666);
            graphics.m_280653_(this.f_96547_,
                    Component.m_237115_("morph.transform.close"),
                    bx + bw / 2, by + 7, 0xFFFFFF);
        }

        // The superclass render runs last, so its widgets draw over the tiles.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Ширина плашки: целевые 84 px, но все 5 плашек должны влезть в ряд,
     * поэтому на узком экране плашки сжимаются (не меньше 48 px).
     */
    private int boxWidth() {
        // Worked examples: at width 300, avail = 260 and (260 - 32) / 5 = 45, which is raised to
        // 48. At width 600, (560 - 32) / 5 = 105, which is capped at 84. At the 48 px floor the
        // row can be wider than the screen, and startX still never drops below 8.
        int avail = this.f_96543_ - 40;
        return Math.max(48, Math.min(BOX_W, (avail - 4 * GAP) / 5));
    }

    /** Название под превью: центрированное, с переносом на вторую строку
     * и принудительной обрезкой, чтобы текст не лез за границы плашки. */
    private void drawStyleLabel(GuiGraphics graphics, int style, int cx, int y, int maxW, int color) {
        // The label text comes from a translation key built from styleKey.
        String name = Component.m_237115_("morph.transform.style." + styleKey(style)).getString();
        // A label that fits is drawn at y + 5, between the two-line positions y + 1 and y + 11.
        if (this.f_96547_.m_92895_(name) <= maxW) {
            graphics.m_280137_(this.f_96547_, name, cx, y + 5, color);
            return;
        }
        // Переносим по пробелу на две строки
        String line1 = null, line2 = null;
        // Greedy wrap. The first word always starts line1 even if it is too wide. Later words join
        // line1 while they fit and line2 is still empty. Once one word does not fit, it and every
        // word after it go to line2. Example: for "A B C" where "A B" fits and "A B C" does not,
        // line1 is "A B" and line2 is "C".
        for (String word : name.split(" ")) {
            if (line1 == null) {
                line1 = word;
            } else if (line2 == null && this.f_96547_.m_92895_(line1 + " " + word) <= maxW) {
                line1 += " " + word;
            } else {
                line2 = line2 == null ? word : line2 + " " + word;
            }
        }
        // Splitting on spaces yields no words when the name consists only of spaces, so the whole
        // name is used.
        if (line1 == null) line1 = name;
        graphics.m_280137_(this.f_96547_, trimToWidth(line1, maxW), cx, y + 1, color);
        if (line2 != null) {
            graphics.m_280137_(this.f_96547_, trimToWidth(line2, maxW), cx, y + 11, color);
        }
    }

    /** Подрезает строку с многоточием, пока реально не влезет в ширину */
    private String trimToWidth(String s, int maxW) {
        if (this.f_96547_.m_92895_(s) <= maxW) return s;
        String out = s;
        // Characters are removed from the end until the text plus ".." fits. The loop stops at one
        // character, so a very narrow maxW can still get a result wider than maxW.
        while (out.length() > 1 && this.f_96547_.m_92895_(out + "..") > maxW) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "..";
    }

    /**
     * Index 0 and any value outside 1 to 4 both map to "glitch".
     */
    private static String styleKey(int style) {
        switch (style) {
            case 1: return "mutation";
            case 2: return "shadow";
            case 3: return "aura";
            case 4: return "overcharge";
            default: return "glitch";
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        Minecraft mc = Minecraft.m_91087_();
        int boxW = boxWidth();
        int totalW = 5 * boxW + 4 * GAP;
        int startX = Math.max(8, (this.f_96543_ - totalW) / 2);
        int startY = 48;

        for (int i = 0; i < 5; i++) {
            int x = startX + i * (boxW + GAP);
            if (mouseX >= x && mouseX < x + boxW && mouseY >= startY && mouseY < startY + BOX_H) {
                // The style is stored and its name is shown only when a local player exists.
                // MorphMenuScreen is opened either way.
                if (mc.f_91074_ != null) {
                    MorphTransformStyle.set(mc.f_91074_.m_20148_(), i);
                    mc.f_91074_.m_5661_(
                            Component.m_237115_("morph.transform.style." + styleKey(i)), true);
                    if (firstTime) {
                        mc.f_91074_.m_5661_(
                                Component.m_237115_("morph.transform.first_done"), false);
                    }
                }
                // Возвращаемся в меню морфов
                mc.m_91152_(new MorphMenuScreen());
                return true;
            }
        }

        // Кнопка закрытия внизу. При обязательном выборе её нет.
        if (!firstTime) {
            int bw = Math.min(100, this.f_96543_ - 32);
            int bx = (this.f_96543_ - bw) / 2;
            int by = this.f_96544_ - 32;
            if (mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + 22) {
                this.m_7379_();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6913_() {
        // Returns false in mandatory mode.
        return !this.firstTime;
    }

    /**
     * При обязательном выборе закрытие игнорируется, пока стиль не выбран.
     * Иначе экран просто закрывается.
     */
    @Override
    public void m_7379_() {
        Minecraft mc = Minecraft.m_91087_();
        // Closing is refused only in mandatory mode, when a player exists and has no stored
        // choice. Without a player the screen closes.
        if (firstTime && mc.f_91074_ != null && !MorphTransformStyle.hasChosen(mc.f_91074_.m_20148_())) {
            return;
        }
        mc.m_91152_(null);
    }

    // ── Превью формы в сетке ─────────────────────────────────────

    private long previewEntityStamp = -1;

    /**
     * boxIndex and time are unused, so every tile shows the same entity. It is the fake entity
     * from RenderHandler for the current morph when that is a LivingEntity, otherwise the player,
     * and null only when there is no local player.
     */
    private net.minecraft.world.entity.LivingEntity getPreviewEntity(int boxIndex, float time) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return null;
        IMorphCapability data = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        EntityType<?> current = data != null ? data.getCurrentMorph() : null;
        if (current != null) {
            Entity e = RenderHandler.ensureFakeEntity(player, current);
            if (e instanceof net.minecraft.world.entity.LivingEntity le) {
                return le;
            }
        }
        return player;
    }

    /**
     * Рисует превью-фигуру с анимацией перехода выбранного стиля (progress зациклен)
     */
    private void renderPreview(GuiGraphics graphics, int boxIndex, int x, int y, int size, float time) {
        net.minecraft.world.entity.LivingEntity entity = getPreviewEntity(boxIndex, time);
        if (entity == null) return;

        Minecraft mc = Minecraft.m_91087_();

        PoseStack ps = graphics.m_280168_();
        // The matching pop is in the outer finally, so the pose stack stays balanced even if
        // rendering throws.
        ps.m_85836_();
        try {
            // Центр плашки, чуть выше низа; масштаб по размеру сущности.
            ps.m_85837_(x + size / 2.0f, y + size - 4.0f, 100.0);
            // Scale worked example: size 80 and an entity 0.6 wide and 1.8 tall give 44 / 1.8 ≈
            // 24.4. A dimension below 0.15 is treated as 0.15, so tiny entities top out at 44 /
            // 0.15 ≈ 293 for size 80. The result is never below 2.
            float maxDim = Math.max(entity.m_20205_(), entity.m_20206_());
            if (maxDim <= 0) maxDim = 1.0f;
            float scale = (float) (size * 0.55) / Math.max(0.15f, maxDim);
            scale = Math.max(2.0f, scale);
            // The y scale is negated so the model is not drawn upside down in the downward-growing
            // GUI space.
            ps.m_85841_(scale, -scale, scale);

            float yaw = -25.0f;
            float pitch = -5.0f;

            // Сохраняем состояние сущности, чтобы не сломать анимацию в мире
            float oldYaw = entity.m_146908_();
            float oldYawO = entity.f_19859_;
            float oldBody = entity.f_20883_;
            float oldBodyO = entity.f_20884_;
            float oldHead = entity.f_20885_;
            float oldHeadO = entity.f_20886_;
            float oldPitch = entity.m_146909_();
            float oldPitchO = entity.f_19860_;
            int oldSwing = entity.f_20913_;
            float oldAttack = entity.f_20921_;
            entity.f_267362_.m_267756_();
            float oldWalkSpeed = entity.f_267362_.m_267731_();
            ItemStack oldMain  = entity.m_6844_(EquipmentSlot.MAINHAND);
            ItemStack oldOff   = entity.m_6844_(EquipmentSlot.OFFHAND);
            try {
                // Current and previous rotations get the same value, so any interpolation between
                // them yields the fixed preview pose.
                entity.m_146922_(yaw);  entity.f_19859_ = yaw;
                entity.f_20883_ = yaw; entity.f_20884_ = yaw;
                entity.f_20885_ = yaw; entity.f_20886_ = yaw;
                entity.m_146926_(pitch); entity.f_19860_ = pitch;
                entity.f_267362_.m_267771_(0.0f);
                entity.f_267362_.m_267566_(0.0f, 1.0f);
                entity.f_19787_ = 0.0f;
                entity.f_19867_ = 0.0f;
                entity.f_20913_ = 0;
                entity.f_20921_ = 0.0f;
                // Both hand slots are set to ItemStack.f_41583_ for the draw and restored in the
                // finally block.
                entity.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                entity.m_8061_(EquipmentSlot.OFFHAND,  ItemStack.f_41583_);

                EntityRenderDispatcher dispatcher = mc.m_91290_();
                dispatcher.m_114468_(false);
                MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
                int light = LightTexture.m_109885_(15, 15);

                // Прогресс по общему циклу времени экрана
                int styleTicks = MorphTransition.getStyleTicks(boxIndex);
                // Each tile loops over its own style length. For styleTicks = 40 and time = 55.5,
                // progress = 15.5 / 40 = 0.3875, and it runs from 0 up to just under 1.
                float progress = (time % styleTicks) / (float) styleTicks;
                RandomSource rand = entity.m_217043_();
                renderStylePreview(boxIndex, entity, dispatcher, ps, buf, light, progress, rand);

                // The batched geometry is drawn before the dispatcher flag is reset and the entity
                // state is restored.
                buf.m_109911_();
                dispatcher.m_114468_(true);
            } finally {
                // The saved values are written back. f_19787_ and f_19867_ are set to 0 here
                // rather than to saved values.
                entity.m_146922_(oldYaw);      entity.f_19859_ = oldYawO;
                entity.f_20883_ = oldBody;   entity.f_20884_ = oldBodyO;
                entity.f_20885_ = oldHead;   entity.f_20886_ = oldHeadO;
                entity.m_146926_(oldPitch);    entity.f_19860_ = oldPitchO;
                entity.f_20913_ = oldSwing; entity.f_20921_ = oldAttack;
                entity.f_267362_.m_267771_(oldWalkSpeed);
                entity.f_19787_ = 0.0f;
                entity.f_19867_ = 0.0f;
                // An exception while restoring equipment is swallowed, so the pose stack pop still
                // runs.
                try {
                    entity.m_8061_(EquipmentSlot.MAINHAND, oldMain);
                    entity.m_8061_(EquipmentSlot.OFFHAND,  oldOff);
                } catch (Exception ignored) {}
            }
        } finally {
            ps.m_85849_();
        }
    }

    /**
     * Превью рисует тот же переход, что и в игре, через RenderHandler.
     */
    private static void renderStylePreview(int style,
                                              LivingEntity entity,
                                              EntityRenderDispatcher dispatcher,
                                              PoseStack ps,
                                              MultiBufferSource buffer,
                                              int light,
                                              float progress,
                                              RandomSource rand) {
        // The tile index is passed as the style, and the entity appears in both entity positions,
        // so the preview goes through the same RenderHandler path as the in-game transition.
        RenderHandler.renderTransformPhase(style, null, entity, false, entity, progress,
                dispatcher, ps, buffer, light, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f);
    }

}
