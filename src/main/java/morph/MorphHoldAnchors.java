package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Griffpunkte eines Morph-Modells, an denen ein Opfer gehalten werden kann,
 * je nach Gestalt ({@link Kind}). Jeder Punkt hat eine Stufe, einen Offset
 * relativ zu Breite und Höhe der Form und eine Tragegrenze.
 */
public final class MorphHoldAnchors {

    public static final double MOUTH_LIMIT_FACTOR = 0.6;
    public static final double CLAW_LIMIT_FACTOR = 1.3;

    private MorphHoldAnchors() {}

    public enum Part {
        MOUTH, CLAW_L, CLAW_R, TAIL, HAND_L, HAND_R;

        /** Name der Griffart; beide Seiten eines Paars teilen ihn. */
        public String gripName() {
            // Exhaustive switch expression: a new Part won't compile until it has a grip name.
            return switch (this) {
                case MOUTH -> "MOUTH";
                case CLAW_L, CLAW_R -> "CLAW";
                case TAIL -> "TAIL";
                case HAND_L, HAND_R -> "HAND";
            };
        }

        /** Linke Seite eines Paars; steht bei der Griffwahl für das ganze Paar. */
        public boolean isPairLead() {
            // chooseHold skips non-leads, so CLAW_R and HAND_R are never chosen there; they matter
            // only to the position helpers.
            return this == CLAW_L || this == HAND_L;
        }
    }

    /** Einordnung eines Modells nach Gestalt. */
    public enum Kind {
        /** Maul vorne ({@link MorphMouthHold#preyForward}), Klauen als zweite Stufe. */
        DRAGON,
        /** Klauen tief vor dem Körper, Maul als zweite Stufe. */
        EAGLE,
        /** Klauen vor der Brust, Maul als zweite Stufe. */
        CLAW,
        /** Hände vor der Brust, kein Maul. */
        HAND
    }

    /** Derzeit für jede Gestalt Stufe 0. */
    public static int preferredTier(Kind kind) {
        // A null kind is treated as CLAW here and in anchors.
        switch (kind == null ? Kind.CLAW : kind) {
            case DRAGON: return 0;
            case EAGLE: return 0;
            case CLAW: return 0;
            case HAND: return 0;
            default: return 0;
        }
    }

    /**
     * Ein Griffpunkt.
     *
     * @param tier        Stufe: 0 = bevorzugt, 1 = Ausweichgriff, 2 = Schwanz
     * @param forward     Grundabstand nach vorne
     * @param forwardPrey zusätzlicher Abstand je Opfer-Breite
     * @param up          Grundhöhe über der Basis
     * @param upPrey      Senkung je Opfer-Höhe
     * @param side        seitlicher Versatz
     * @param carryLimit  größte Opfergröße, die dieser Punkt trägt
     */
    public record Anchor(Part part, int tier, double forward, double forwardPrey, double up, double upPrey,
                         double side, double carryLimit) {

        /** Abstand nach vorne für ein Opfer gegebener Breite. */
        public double forwardFor(double preyW) {
            // Negative width counts as 0. Example: forward 0.3, forwardPrey 0.3, width 2 gives
            // 0.9.
            return forward + forwardPrey * Math.max(0.0, preyW);
        }

        /** Höhe über der Basis für ein Opfer gegebener Höhe, mindestens 0.05. */
        public double upFor(double preyH) {
            // Example: up 0.9, upPrey 0.45, height 2 gives 0.0, raised to 0.05.
            return Math.max(0.05, up - upPrey * Math.max(0.0, preyH));
        }
    }

    /**
     * Alle Griffpunkte für die Gestalt; Maße relativ zu Breite und Höhe der
     * Form (jeweils mindestens 0.2). Das Drachenmaul kommt aus
     * {@link MorphMouthHold}.
     */
    public static List<Anchor> anchors(Kind kind, double width, double height, double renderSize,
                                       double preyWidth, double preyHeight, boolean airborne,
                                       double speedFactor, double flightStretch) {
        // Floors keep offsets nonzero for tiny forms; R is resolved from the unfloored width and
        // height.
        double W = Math.max(0.2, width), H = Math.max(0.2, height);
        double R = MorphMouthHold.resolveRenderSize(renderSize, width, height);
        // Room for the largest case of four anchors.
        List<Anchor> a = new ArrayList<>(5);
        switch (kind == null ? Kind.CLAW : kind) {
            case DRAGON:
                // Prey size is already folded into the base values, so forwardPrey and upPrey are
                // 0.
                a.add(new Anchor(Part.MOUTH, 0, MorphMouthHold.preyForward(R, preyWidth, airborne, speedFactor, flightStretch), 0.0,
                        MorphMouthHold.preyCenterUp(R, preyHeight, airborne), 0.0, 0.0, 0.6 * W));
                // Example with W=1, H=2: forward 0.3 plus 0.3 per prey width, up 0.6 minus 0.45
                // per prey height, side ±0.32, limit 1.3.
                a.add(new Anchor(Part.CLAW_L,  1, 0.30 * W, 0.3, 0.30 * H, 0.45,  0.32 * W, 1.3 * W));
                a.add(new Anchor(Part.CLAW_R,  1, 0.30 * W, 0.3, 0.30 * H, 0.45, -0.32 * W, 1.3 * W));
                // Negative forward puts the tail behind the base.
                a.add(new Anchor(Part.TAIL, 2, -0.35 * W, 0.25, 0.26 * H, 0.4, 0.0, 1.3 * W));
                break;
            case EAGLE:
                // The fixed 0.20 is not scaled by W; at the 0.2 floor forward is 0.22.
                a.add(new Anchor(Part.CLAW_L, 0, 0.20 + 0.10 * W, 0.3, 0.45 * H, 0.45,  0.22 * W, 0.75 * W));
                a.add(new Anchor(Part.CLAW_R, 0, 0.20 + 0.10 * W, 0.3, 0.45 * H, 0.45, -0.22 * W, 0.75 * W));
                a.add(new Anchor(Part.MOUTH,  1, 0.55 * W, 0.0, 0.90 * H, 0.0, 0.0, 0.6 * W));
                a.add(new Anchor(Part.TAIL,   2, -0.45 * W, 0.25, 0.35 * H, 0.4, 0.0, 1.3 * W));
                break;
            case CLAW:
                a.add(new Anchor(Part.CLAW_L, 0, 0.45 * W, 0.35, 0.52 * H, 0.4,  0.35 * W, 0.75 * W));
                a.add(new Anchor(Part.CLAW_R, 0, 0.45 * W, 0.35, 0.52 * H, 0.4, -0.35 * W, 0.75 * W));
                a.add(new Anchor(Part.MOUTH,  1, 0.60 * W, 0.0, 0.80 * H, 0.0, 0.0, 0.6 * W));
                a.add(new Anchor(Part.TAIL,   2, -0.40 * W, 0.25, 0.30 * H, 0.4, 0.0, 1.3 * W));
                break;
            case HAND:
                // HAND has no mouth, so chooseHold only ever sees HAND_L.
                a.add(new Anchor(Part.HAND_L, 0, 0.40 * W, 0.35, 0.60 * H, 0.45,  0.40 * W, 0.85 * W));
                a.add(new Anchor(Part.HAND_R, 0, 0.40 * W, 0.35, 0.60 * H, 0.45, -0.40 * W, 0.85 * W));
                a.add(new Anchor(Part.TAIL, 2, -0.40 * W, 0.25, 0.30 * H, 0.4, 0.0, 1.3 * W));
                break;
        }
        return a;
    }

    /** Beim Drachen hält das Maul. */
    public static Anchor chooseDragonHold(List<Anchor> list) {
        // Ignores prey size and carry limit; null when the list has no mouth, e.g. HAND.
        return first(list, Part.MOUTH);
    }

    /** Erster Anker des Teils, sonst null. */
    private static Anchor first(List<Anchor> list, Part part) {
        if (list == null) {
            return null;
        }
        for (Anchor a : list) {
            if (a.part() == part) {
                return a;
            }
        }
        return null;
    }

    /**
     * Wählt unter Maul und Paar-Anführern den Griff der niedrigsten Stufe ab
     * {@code preferredTier}, der das Opfer trägt. Trägt keiner, den Griff mit
     * der größten Tragegrenze.
     */
    public static Anchor chooseHold(List<Anchor> list, double preySize, int preferredTier) {
        if (list == null || list.isEmpty()) return null;
        // Negative sizes count as 0.
        double packSize = Math.max(0.0, preySize);
        Anchor best = null;
        for (Anchor p : list) {
            if (!isHoldPoint(p.part()) || (!p.part().isPairLead() && p.part() != Part.MOUTH)) continue;
            // Tiers below preferredTier are skipped, as is any tier not lower than the current
            // best, so the first anchor of the lowest fitting tier wins. Example for CLAW, W=1,
            // size 0.7: CLAW_L (tier 0, limit 0.75) beats MOUTH.
            if (p.tier() < preferredTier || best != null && p.tier() >= best.tier()) continue;
            // Negated test, so a NaN size or limit counts as not fitting.
            if (!(p.carryLimit() >= packSize)) continue;
            best = p;
        }
        if (best != null) return best;
        // Kein Griff trägt das Opfer: der stärkste Griff gewinnt.
        for (Anchor p : list) {
            // Fallback ignores tier, including preferredTier; ties keep the earlier anchor.
            // Example for CLAW, W=1, size 1.0: CLAW_L with 0.75 beats MOUTH with 0.6.
            if (!isHoldPoint(p.part()) || (!p.part().isPairLead() && p.part() != Part.MOUTH)) continue;
            if (best != null && !(p.carryLimit() > best.carryLimit())) continue;
            best = p;
        }
        return best;
    }

    /** Opfergröße: die größere der beiden Achsen, nicht die Diagonale. */
    public static double preySize(double width, double height) {
        // Example: 0.6 wide, 1.8 high gives 1.8.
        return Math.max(Math.max(0.0, width), Math.max(0.0, height));
    }

    /**
     * Weltposition des Ankers: vorne entlang der Blickrichtung, seitlich
     * entlang der Rechts-Richtung.
     */
    public static double[] world(Anchor a, double baseX, double baseY, double baseZ,
                                 double lookX, double lookZ, double rightX, double rightZ,
                                 double preyWidth, double preyHeight) {
        double fwd = a.forwardFor(preyWidth);
        double side = a.side();
        // Look and right vectors are used as given, so their length scales the offsets; height
        // ignores them.
        return new double[] {
                baseX + lookX * fwd + rightX * side,
                baseY + a.upFor(preyHeight),
                baseZ + lookZ * fwd + rightZ * side
        };
    }

    /** Der dem Ziel nächste Anker innerhalb von {@code reach}, sonst {@code null}. */
    public static Anchor nearestReachable(List<Anchor> list, double baseX, double baseY, double baseZ,
                                          double lookX, double lookZ, double rightX, double rightZ,
                                          double tx, double ty, double tz,
                                          double preyWidth, double preyHeight, double reach) {
        if (list == null || list.isEmpty()) return null;
        Anchor best = null;
        double bestD = Double.MAX_VALUE;
        // Every anchor is considered, the tail included.
        for (Anchor a : list) {
            double[] w = world(a, baseX, baseY, baseZ, lookX, lookZ, rightX, rightZ, preyWidth, preyHeight);
            double dx = w[0] - tx, dy = w[1] - ty, dz = w[2] - tz;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Strict < keeps the earlier anchor on an equal distance.
            if (d <= reach && d < bestD) {
                bestD = d;
                best = a;
            }
        }
        return best;
    }

    /** Kleinster Abstand eines Ankers zum Ziel innerhalb von {@code reach}, sonst NaN. */
    public static double minDistance(List<Anchor> list,
                                     double baseX, double baseY, double baseZ,
                                     double lookX, double lookZ, double rightX, double rightZ,
                                     double tx, double ty, double tz,
                                     double preyWidth, double preyHeight, double reach) {
        if (list == null || list.isEmpty()) return Double.NaN;
        double best = Double.MAX_VALUE;
        for (Anchor a : list) {
            double[] w = world(a, baseX, baseY, baseZ, lookX, lookZ, rightX, rightZ, preyWidth, preyHeight);
            double dx = w[0] - tx, dy = w[1] - ty, dz = w[2] - tz;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d <= reach && d < best) best = d;
        }
        // NaN means nothing in reach; it compares false with everything, so test it with isNaN.
        return best == Double.MAX_VALUE ? Double.NaN : best;
    }

    /** Kurzbeschreibung aller Anker für Debug-Ausgaben. */
    public static String describe(List<Anchor> list, double pw, double ph) {
        if (list == null || list.isEmpty()) return "-";
        StringBuilder sb = new StringBuilder();
        for (Anchor a : list) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(a.part().name())
                    .append(": one=").append(fmt(a.forwardFor(pw)))
                    .append(" yukari=").append(fmt(a.upFor(ph)))
                    .append(" yan=").append(fmt(a.side()))
                    .append(" sinir=").append(fmt(a.carryLimit()));
        }
        return sb.toString();
    }

    /** Alles außer dem Schwanz kann ein Opfer halten. */
    public static boolean isHoldPoint(Part p) {
        // The tail still yields positions but never holds.
        return p != Part.TAIL;
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
