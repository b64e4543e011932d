/*
 * Decides when a clip that keeps playing should be cleared: each tick the caller passes the clip
 * name, its clip tick and the Trace returned last time. CLEAR comes once the clip tick stays
 * unchanged for 60 calls, or the same clip has counted 400 ticks.
 */
package morph;

public final class MorphStuckClipPolicy {
    public static final int FROZEN_LIMIT = 60;

    public static final int RUNAWAY_LIMIT = 400;

    public record Trace(int lastTick, int sameTicks, int frozenTicks, int lastClipTick, String clip) {
    }

    public enum Verdict {
        WAIT, CLEAR
    }

    public record Decision(Verdict verdict, Trace trace) {
    }

    private MorphStuckClipPolicy() {
    }

    public static Decision decide(Trace last, int nowTick, String clip, int clipTick) {
        if (last == null || !clip.equals(last.clip()))
            return new Decision(Verdict.WAIT, new Trace(nowTick, 1, 0, clipTick, clip));

        // A repeated call within one tick returns the old trace, so nothing counts twice.
        if (nowTick <= last.lastTick()) {
            return new Decision(Verdict.WAIT, last);
        }

        int sameTicks = last.sameTicks() + 1;
        // A moved clipTick resets the freeze count; from 0, 60 calls with an unchanged clipTick
        // reach FROZEN_LIMIT.
        int frozenTicks = clipTick == last.lastClipTick() ? last.frozenTicks() + 1 : 0;
        Trace trace = new Trace(nowTick, sameTicks, frozenTicks, clipTick, clip);

        if (frozenTicks >= FROZEN_LIMIT || sameTicks >= RUNAWAY_LIMIT) {
            return new Decision(Verdict.CLEAR, trace);
        }
        return new Decision(Verdict.WAIT, trace);
    }

    public static String reason(Trace trace) {
        if (trace == null)
            return "--";
        if (trace.frozenTicks() >= FROZEN_LIMIT) {
            return "klip tick ilerlemedi (" + trace.frozenTicks() + ")";
        }
        return "klip hic bitmedi (" + trace.sameTicks() + ")";
    }
}
