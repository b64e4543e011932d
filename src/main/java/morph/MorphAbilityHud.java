/*
 * Draws a client-side panel of ability rows for the player's current morph, once per frame after
 * the hotbar overlay. onRenderGuiOverlay reads the morph entity type from the player's capability
 * and classifies its registry id through DragonMorphPolicy. It then picks a layout: two rows for
 * Pokemon, one merged cooldown row for other non-dragon morphs, or up to four dragon rows. Each
 * row helper draws a key badge, a truncated name, right-aligned tail text and a bar, then returns
 * the y where the next row starts. That value is threaded from call to call, so rows stack without
 * sharing any other state.
 */
package morph;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

@OnlyIn(Dist.CLIENT)
public class MorphAbilityHud {
    /**
     * PANEL_X is used both as the left edge and as the top margin above the keybind panel.
     */
    public static final int PANEL_X = 4;
    public static final int PANEL_W = 150;
    public static final int ROW_H = 11;
    public static final int PAD = 2;
    public static final int BAR_H = 2;
    public static final int BADGE_W = 18;
    /**
     * Colors are packed ARGB ints as taken by the text and fill calls; negative values only mean
     * the top alpha bit is set.
     */
    public static final int NAME_COLOR = -1513240;
    public static final int KEY_COLOR = -10402;
    public static final int READY_COLOR = -8592501;
    public static final int COOL_COLOR = -20673;
    public static final int BAR_TRACK = 855638016;
    public static final int CHARGE_H = 4;
    public static final int CHARGE_COLOR = -10565377;
    public static final int CHARGE_FULL_COLOR = -5761;
    public static final int SHOTS_COLOR = -8592501;
    /**
     * Translation keys are resolved through Component translatables; KEY_NEXT and KEY_SHOTS are
     * formatted with arguments at draw time.
     */
    public static final String KEY_READY = "morph.hud.ready";
    public static final String KEY_CHARGE = "morph.hud.charge";
    public static final String KEY_SERIES = "morph.hud.series";
    public static final String KEY_SHOTS = "morph.hud.shots";
    public static final String KEY_NEXT = "morph.hud.next";
    public static final String KEY_AURA = "morph.hud.aura";
    public static final String KEY_AURA_FIRE = "morph.hud.aura.fire";
    public static final int AURA_COLOR = -30148;

    private MorphAbilityHud() {}

    /**
     * Returns a fixed 30 that is not derived from rowCount or from how many rows are actually
     * drawn.
     */
    public static int panelHeight() {
        return 30;
    }

    /** Fraction of the cooldown still left, clamped to [0, 1]. */
    public static float barFill(long remainingMillis, int totalSeconds) {
        // A zero or negative total returns an empty bar, so the division below never runs on a
        // zero total.
        if (totalSeconds <= 0) return 0.0F;
        if (remainingMillis <= 0L) return 0.0F;
        // The fill shrinks as the cooldown runs down: for example, 2500 ms left of a 5 s total
        // gives 2500 / 5000 = 0.5.
        float f = remainingMillis / (totalSeconds * 1000.0F);
        return Math.max(0.0F, Math.min(1.0F, f));
    }

    /** Fraction of the series cooldown already elapsed, clamped to [0, 1]. */
    public static float seriesFill(long remainingMillis) {
        // Math.max(1, 15) is always 15, so the series total is a constant 15000 ms. The fill grows
        // as time passes: 6000 ms left gives 1 - 0.4 = 0.6. Negative remaining time clamps to 0,
        // which gives a full bar.
        long total = Math.max(1, 15) * 1000L;
        float f = 1.0F - (float) Math.max(0L, remainingMillis) / total;
        return Math.max(0.0F, Math.min(1.0F, f));
    }

    public static float shotsFill(String species, int shotsLeft) {
        // The allowance is floored at 1 so the ratio never divides by zero. For example, 2 shots
        // left of 4 gives 0.5, and a shot count above the allowance clamps to 1.
        int allowance = Math.max(1, DragonMorphPolicy.berkShotAllowance(species));
        return Math.max(0.0F, Math.min(1.0F, (float) shotsLeft / allowance));
    }

    public static String cooldownText(long remainingMillis) {
        // Zero or negative time shows the localized ready text instead of a number.
        if (remainingMillis <= 0L) {
            return Component.m_237115_(KEY_READY).getString();
        }
        // Locale.ROOT keeps '.' as the decimal point in every client locale; 1234 ms renders as
        // "1.2s".
        return String.format(Locale.ROOT, "%.1fs", remainingMillis / 1000.0F);
    }

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        // The Post event fires for every overlay, so filtering to the hotbar draws the panel once
        // per frame, after the hotbar.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        if (!Config.ABILITY_HUD.get()) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // Player, level and font can all be null before a world is loaded, so the method bails out
        // before touching them.
        if (player == null || mc.f_91073_ == null || mc.f_91062_ == null) return;

        EntityType<?> type = currentMorphType(mc, player);
        // A null type means there is no capability, no current morph, or the lookup threw.
        if (type == null) return;
        var id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (id == null) return;
        // The kind is decided by the id's namespace, while the path is used as the species
        // everywhere below.
        DragonMorphPolicy.Kind kind = DragonMorphPolicy.kindOf(id.m_135827_());
        String species = id.m_135815_();
        // Only draw the panel when the morph actually has something to show.
        if (!drawsFor(id.m_135827_(), species)) return;

        boolean dragon = kind != DragonMorphPolicy.Kind.NONE;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int x = PANEL_X;
        // The panel starts just below the keybind panel, whose height depends on the font.
        int y = PANEL_X + KeybindHudHandler.panelHeight(font);
        int w = PANEL_W;

        String keyI = KeyBindings.ABILITY_KEY.m_90863_().getString();
        String keyShift = "\u21E7" + keyI;

        if (!dragon) {
            if (MorphAbilityRouting.isPokemon(id.m_135827_(), species)) {
                // Pokemon species get two rows: the signature move (I) and
                // the special skill (shift+I).
                String pokemonSpecies = CobblemonSupport.activeSpecies(player);
                // The same species yields two cooldown keys; the true flag selects the special
                // skill's key.
                String moveKey = MorphAbilityRouting.pokemonCooldownKey(pokemonSpecies);
                String skillKey = MorphAbilityRouting.pokemonCooldownKey(pokemonSpecies, true);
                int textY = y + PAD;
                // Each row's bar total comes from the stored cooldown length, converted by
                // cooldownSecondsOf.
                textY = drawRow(g, font, x, textY, w, keyI,
                        CobblemonSupport.signatureMoveComponent(pokemonSpecies).getString(),
                        MorphManager.getAbilityCooldownRemaining(player.m_20148_(), moveKey),
                        cooldownSecondsOf(player.m_20148_(), moveKey));
                drawRow(g, font, x, textY, w, keyShift,
                        CobblemonSupport.specialSkillComponent(pokemonSpecies).getString(),
                        MorphManager.getAbilityCooldownRemaining(player.m_20148_(), skillKey),
                        cooldownSecondsOf(player.m_20148_(), skillKey));
            } else {
                // All of the species' cooldown keys are merged into one row. It shows the largest
                // remaining time and the largest total, which may come from different keys. For
                // example, keys with 3000 ms and 8000 ms left show "8.0s".
                List<String> cdKeys = MorphAbilityRouting.cooldownKeys(species);
                long remaining = 0L;
                long totalMillis = 0L;
                for (String cdKey : cdKeys) {
                    remaining = Math.max(remaining, MorphManager.getAbilityCooldownRemaining(player.m_20148_(), cdKey));
                    totalMillis = Math.max(totalMillis, MorphManager.getAbilityCooldownTotalMillis(player.m_20148_(), cdKey));
                }
                drawRow(g, font, x, y + PAD, w, keyI,
                        type.m_20676_().getString(),
                        remaining, (int) Math.max(1, totalMillis / 1000));
            }
            // Returning here keeps non-dragon morphs out of the dragon layout below.
            return;
        }

        int rowY = y + PAD;
        boolean breath = DragonMorphPolicy.hasBreathAbility(id.m_135827_(), species);
        boolean primary = DragonMorphPolicy.hasSecondaryAbility(id.m_135827_(), species);
        // Chargeability is tested on the entity type here, not on the species name.
        boolean chargeable = BerkChargeSpecies.of(type) != null;

        // Nothing to draw for this dragon.
        if (!breath && !primary && !chargeable) return;

        // Dragon rows, top to bottom:
        //
        //   [I]            breath cooldown bar
        //   [shift+I]      secondary ability cooldown bar
        //   [I]            Berk burst charge / shots gauge
        //   [shift+I]      Berk sustained ability: active countdown OR the
        //                  leftover cooldown after it drops
        if (breath)
            rowY = drawRow(g, font, x, rowY, w, keyI,
                    DragonMorphPolicy.abilityLabel(id.m_135827_(), species, false),
                    MorphManager.getAbilityCooldownRemaining(player.m_20148_(),
                            DragonMorphPolicy.abilityCooldownKey(species, false)),
                    DragonMorphPolicy.breathCooldownSeconds(kind));
        if (primary)
            rowY = drawRow(g, font, x, rowY, w, keyShift,
                    DragonMorphPolicy.abilityLabel(id.m_135827_(), species, true),
                    MorphManager.getAbilityCooldownRemaining(player.m_20148_(),
                            DragonMorphPolicy.abilityCooldownKey(species, true)),
                    DragonMorphPolicy.secondaryCooldownSeconds(kind));
        if (chargeable) {
            String chargeSpecies = BerkChargeSpecies.of(type);
            // The charge species is looked up again and checked for null before the charge row is
            // drawn.
            if (chargeSpecies != null)
                rowY = drawChargeRow(g, font, x, rowY, w, keyI, chargeSpecies, player.m_20148_(),
                        player.f_19797_);
        }

        boolean sustainedAbility = DragonMorphPolicy.berkSustainsAbility(species);
        // Read every frame, even for species without a sustained ability, against the player's
        // current tick count.
        int shieldRemaining = BerkAbilityState.mirrorRemainingTicks(player.m_20148_(), player.f_19797_);
        // While the ability is active its countdown takes the slot. The leftover cooldown is shown
        // only once it has dropped, and nothing is drawn when neither is running.
        if (sustainedAbility && shieldRemaining > 0) {
            // Active aura: how much longer the ability stays up.
            int total = Math.max(1, DragonMorphPolicy.berkSustainedTicks(species));
            rowY = drawAuraRow(g, font, x, rowY, w, keyShift,
                    DragonMorphPolicy.abilityLabel(id.m_135827_(), species, true),
                    shieldRemaining, (float) shieldRemaining / total, AURA_COLOR);
        } else if (sustainedAbility) {
            int coolRemaining = BerkAbilityState.mirrorCooldownRemainingTicks(
                    player.m_20148_(), species, player.f_19797_);
            if (coolRemaining > 0) {
                // Seconds are converted to ticks at 20 per second: a 30 s cooldown is 600 ticks,
                // so 150 ticks left fills a quarter of the bar.
                int total = Math.max(1, DragonMorphPolicy.berkSustainedCooldownSeconds(species) * 20);
                rowY = drawAuraRow(g, font, x, rowY, w, keyShift,
                        DragonMorphPolicy.abilityLabel(id.m_135827_(), species, true),
                        coolRemaining, (float) coolRemaining / total, COOL_COLOR);
            }
        }
    }

    /**
     * Draws a sustained-ability countdown row: the {@code shift+I} key badge,
     * the ability name, a {@code 1.6s} tail tinted with {@code color}, and a
     * bar filled to {@code fill}.
     *
     * @param remainingTicks remaining duration in ticks, for the tail text.
     * @param fill           {@code remainingTicks} over the full active
     *                       duration or full cooldown length.
     * @param color          bar + tail text color.
     */
    private static int drawAuraRow(GuiGraphics g, Font font, int x, int y, int w, String key,
            String name, int remainingTicks, float fill, int color) {
        int textY = y;
        g.m_280056_(font, key, x + PAD, textY, KEY_COLOR, true);

        int nameX = x + PAD + BADGE_W;
        int right = x + w - PAD;
        // Ticks become seconds at 20 per tick-second, so 32 ticks renders as "1.6s". Negative tick
        // counts clamp to 0.0s.
        String tail = String.format(Locale.ROOT, "%.1fs", Math.max(0, remainingTicks) / 20.0F);
        int tailW = font.m_92895_(tail);
        String shown = name;
        // The name gets the space between its start and the tail, less a 6 px gap.
        int nameMax = right - tailW - 6 - nameX;
        // Truncation happens only when there are more than 8 px to work with. It drops characters
        // until the name plus an ellipsis fits, keeping at least one character. With 8 px or less
        // the full name is drawn unchanged.
        if (nameMax > 8 && font.m_92895_(shown) > nameMax) {
            while (shown.length() > 1 && font.m_92895_(shown + "\u2026") > nameMax)
                shown = shown.substring(0, shown.length() - 1);
            shown = shown + "\u2026";
        }
        g.m_280056_(font, shown, nameX, textY, NAME_COLOR, true);
        g.m_280056_(font, tail, right - tailW, textY, color, true);

        // The bar sits one pixel below the font's line height.
        int barY = textY + font.f_92713_ + 1;
        int barLeft = x + PAD;
        g.m_280509_(barLeft, barY, right, barY + CHARGE_H, BAR_TRACK);
        // The fill is clamped to [0, 1] and rounded to whole pixels; a zero width skips the second
        // fill call.
        int fillW = Math.round((right - barLeft) * Math.max(0F, Math.min(1F, fill)));
        if (fillW > 0) g.m_280509_(barLeft, barY, barLeft + fillW, barY + CHARGE_H, color);
        // The returned y includes the bar height and a PAD gap, so the next row starts clear of
        // this bar.
        return barY + CHARGE_H + PAD;
    }

    /**
     * Draws the Berk burst-breath row: the series cooldown while no shots are
     * available, the charge gauge while I is held, otherwise the remaining
     * shots.
     */
    private static int drawChargeRow(GuiGraphics g, Font font, int x, int y, int w, String key,
            String species, java.util.UUID id, int tickCount) {
        int textY = y;
        g.m_280056_(font, key, x + PAD, textY, KEY_COLOR, true);

        // The tail and the bar both apply the same precedence: series lock first, then an active
        // hold, then the shot count.
        long noShot = BerkChargeState.mirrorRegenRemaining(id);
        boolean locked = BerkChargeState.mirrorOnSeriesCooldown(id, species);
        int pending = BerkChargeState.mirrorRegenPending(id, species);
        int held = BerkChargeState.holdTicks(id, tickCount);
        int left = BerkChargeState.mirrorShotsLeft(id, species);
        int allowance = Math.max(1, DragonMorphPolicy.berkShotAllowance(species));

        // While locked, the row title switches from the charge label to the series label.
        Component name = Component.m_237115_(locked ? KEY_SERIES : KEY_CHARGE);
        String nameStr = name.getString();
        int nameX = x + PAD + BADGE_W;
        int right = x + w - PAD;

        // nextText is built on every call, but it appears only in the locked tail and the pending
        // tail.
        String nextText = Component.m_237110_(KEY_NEXT, cooldownText(noShot)).getString();
        String tail;
        if (locked) tail = nextText;
        else if (held > 0) {
            // The charge ratio is shown as a rounded percent, so 0.734 renders as "73%".
            int pct = Math.round(BerkChargeState.chargeRatio(held) * 100F);
            tail = pct + "%"; // a bigger, short burst is loading
        } else if (pending > 0)
            tail = Component.m_237110_(KEY_SHOTS, left, allowance).getString()
                    + " \u00b7 " + nextText;
        else tail = Component.m_237110_(KEY_SHOTS, left, allowance).getString();
        int tailW = font.m_92895_(tail);
        String shown = nameStr;
        int nameMax = right - tailW - 6 - nameX;
        if (nameMax > 8 && font.m_92895_(shown) > nameMax) {
            while (shown.length() > 1 && font.m_92895_(shown + "\u2026") > nameMax)
                shown = shown.substring(0, shown.length() - 1);
            shown = shown + "\u2026";
        }
        g.m_280056_(font, shown, nameX, textY, NAME_COLOR, true);
        // The tail is tinted cooldown while locked, charge while holding, and ready otherwise.
        g.m_280056_(font, tail, right - tailW, textY, locked ? COOL_COLOR
                : held > 0 ? CHARGE_COLOR : READY_COLOR, true);

        int barY = textY + font.f_92713_ + 1;
        int barLeft = x + PAD;
        g.m_280509_(barLeft, barY, right, barY + CHARGE_H, BAR_TRACK);
        int fillW;
        int barColor;
        if (locked) {
            // While locked, the bar grows toward full as the fixed 15 s series cooldown elapses.
            fillW = Math.round((right - barLeft) * seriesFill(noShot));
            barColor = COOL_COLOR;
        } else if (held > 0) {
            // Charge gauge: switches color once fully charged.
            float fill = BerkChargeState.chargeFill(held);
            fillW = Math.round((right - barLeft) * fill);
            // The gauge switches to the full-charge color once the fill reaches 1.
            barColor = fill >= 1F ? CHARGE_FULL_COLOR : CHARGE_COLOR;
        } else {
            // Otherwise the bar shows the shots left as a share of the allowance.
            fillW = Math.round((right - barLeft) * shotsFill(species, left));
            barColor = SHOTS_COLOR;
        }
        if (fillW > 0) g.m_280509_(barLeft, barY, barLeft + fillW, barY + CHARGE_H, barColor);
        return barY + CHARGE_H + PAD;
    }

    private static int cooldownSecondsOf(UUID id, String cdKey) {
        // Integer division truncates, then the result is floored at 1: 2500 ms gives 2, and 500 ms
        // or a missing total gives 1.
        return (int) Math.max(1L, MorphManager.getAbilityCooldownTotalMillis(id, cdKey) / 1000L);
    }

    /**
     * Rows are counted from registry names alone, so no player state is needed. Every dragon-only
     * flag is forced false for non-dragon kinds before being handed to
     * MorphAbilityRouting.hudRowCount.
     */
    public static int rowCount(String namespace, String species) {
        DragonMorphPolicy.Kind kind = DragonMorphPolicy.kindOf(namespace);
        boolean dragon = kind != DragonMorphPolicy.Kind.NONE;
        // Unlike the drawing path, chargeability here depends on both the BERK kind and the
        // species name.
        boolean chargeable = kind == DragonMorphPolicy.Kind.BERK && DragonMorphPolicy.berkChargeable(species);
        return MorphAbilityRouting.hudRowCount(namespace, species, dragon,
                dragon && DragonMorphPolicy.hasBreathAbility(namespace, species),
                dragon && DragonMorphPolicy.hasSecondaryAbility(namespace, species), dragon && chargeable);
    }

    public static boolean drawsFor(String namespace, String species) {
        return rowCount(namespace, species) > 0;
    }

    /** Draws a cooldown row with a thin bar; returns the y of the next row. */
    private static int drawRow(GuiGraphics g, Font font, int x, int y, int w, String key,
            String name, long remaining, int totalSeconds) {
        int textY = y;
        g.m_280056_(font, key, x + PAD, textY, KEY_COLOR, true);
        // A cooldown counts as ready at zero or below, matching the threshold in cooldownText.
        boolean ready = remaining <= 0L;

        int nameX = x + PAD + BADGE_W;
        int right = x + w - PAD;
        String tail = cooldownText(remaining);
        int tailW = font.m_92895_(tail);
        String shown = name;
        int nameMax = right - tailW - 6 - nameX;
        if (nameMax > 8 && font.m_92895_(shown) > nameMax) {
            while (shown.length() > 1 && font.m_92895_(shown + "\u2026") > nameMax)
                shown = shown.substring(0, shown.length() - 1);
            shown = shown + "\u2026";
        }
        g.m_280056_(font, shown, nameX, textY, NAME_COLOR, true);
        g.m_280056_(font, tail, right - tailW, textY, ready ? READY_COLOR : COOL_COLOR, true);

        int barY = textY + font.f_92713_ + 1;
        int barLeft = x + PAD;
        g.m_280509_(barLeft, barY, right, barY + BAR_H, BAR_TRACK);
        // When ready, the whole bar gets a translucent tint. Otherwise the remaining fraction is
        // drawn, so this bar shrinks as time passes while the series bar grows.
        if (ready) {
            // Translucent ready tint across the whole bar.
            g.m_280509_(barLeft, barY, right, barY + BAR_H, 1434248075);
        } else {
            float fill = barFill(remaining, totalSeconds);
            int fillW = Math.round((right - barLeft) * fill);
            if (fillW > 0) g.m_280509_(barLeft, barY, barLeft + fillW, barY + BAR_H, COOL_COLOR);
        }
        return barY + BAR_H + PAD;
    }

    private static EntityType<?> currentMorphType(Minecraft mc, Player player) {
        // The capability value is cast to an entity type; an absent capability or morph yields
        // null.
        try {
            return (EntityType<?>) player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> cap.getCurrentMorph()).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
