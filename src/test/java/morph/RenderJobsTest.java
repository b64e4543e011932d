package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Pose;
import org.junit.jupiter.api.Test;

/** Drawing, transformation effects, ambient sound and the ability panel, plus their rules. */
class RenderJobsTest extends GameTest {
    private static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    /** Sets Dev's transformation style; returns the one chosen before (null: none) for {@link #restoreStyle}. */
    @SuppressWarnings("unchecked")
    private static Integer chooseStyle(int style) throws Exception {
        MorphTransformStyle.get(player().m_20148_()); // loads the saved choices first
        Field f = MorphTransformStyle.class.getDeclaredField("CHOSEN");
        f.setAccessible(true);
        Integer before = ((Map<UUID, Integer>) f.get(null)).get(player().m_20148_());
        MorphTransformStyle.set(player().m_20148_(), style);
        return before;
    }

    /** Puts the style back as found, in memory and in the saved file. */
    @SuppressWarnings("unchecked")
    private static void restoreStyle(Integer style) throws Exception {
        if (style != null) MorphTransformStyle.set(player().m_20148_(), style);
        else {
            Field f = MorphTransformStyle.class.getDeclaredField("CHOSEN");
            f.setAccessible(true);
            ((Map<UUID, Integer>) f.get(null)).remove(player().m_20148_());
            Method save = MorphTransformStyle.class.getDeclaredMethod("save");
            save.setAccessible(true);
            save.invoke(null);
        }
    }

    @Test
    void frameWhileMorphedDrawsTheMorphsFakeEntityForThePlayer() {
        try {
            String out = run("/morph transform zombie", "tick 40", "key key.togglePerspective", "frame");
            assertEquals(CameraType.THIRD_PERSON_BACK, mc().f_91066_.m_92176_(), "F5: the player is in view");
            Matcher form = Pattern.compile("\\[draw\\] render minecraft:player #" + mc().f_91074_.m_19879_()
                    + "\n\\[draw\\] render minecraft:zombie #(\\d+)\n").matcher(out);
            assertTrue(form.find(), "the player is drawn as the zombie: " + out);
            assertNull(mc().f_91073_.m_6815_(Integer.parseInt(form.group(1))), "a fake entity");
            assertTrue(out.contains("\n[particle] minecraft:") && out.contains("\n[sound] SoundEvent["), "the transformation's effects");

            out = run("key key.togglePerspective", "/morph clear", "tick 40", "frame");
            assertEquals(CameraType.THIRD_PERSON_FRONT, mc().f_91066_.m_92176_());
            assertTrue(out.contains("[draw] render minecraft:player") && !out.contains("render minecraft:zombie"), out);
            assertFalse(run("frame").contains("[particle]"), "only what came since the last frame");
            run("key key.togglePerspective");
            assertEquals(CameraType.FIRST_PERSON, mc().f_91066_.m_92176_());
        } finally {
            mc().f_91066_.m_92157_(CameraType.FIRST_PERSON);
            run("/morph clear");
        }
    }

    @Test
    void transformationPlaysItsStylesParticlesAndSoundsOverItsTicks() throws Exception {
        Integer style = chooseStyle(0); // Glitch: 20 ticks, sparks and fragments, then one flash with its sound
        try {
            run("tick 1");
            mc().f_91061_.takeCreated();
            mc().m_91106_().takePlayed();
            run("/morph transform creeper");
            int ticks = MorphTransition.getStyleTicks(0);
            List<String> all = new ArrayList<>();
            for (int i = 0; i < ticks; i++) {
                run("tick 1");
                List<String> p = mc().f_91061_.takeCreated();
                if (i < ticks * 0.8 - 1) assertTrue(p.size() >= 3, "tick " + i + ": " + p);
                all.addAll(p);
            }
            assertTrue(all.stream().anyMatch(p -> p.startsWith("particle minecraft:electric_spark")), all.toString());
            assertEquals(1, all.stream().filter(p -> p.startsWith("particle minecraft:flash")).count(), all.toString());
            List<String> sounds = mc().m_91106_().takePlayed();
            assertEquals(1, sounds.stream().filter(s -> s.contains("block.beacon.activate")).count(), sounds.toString());
            run("tick 10");
            assertFalse(MorphTransition.isActive(player().m_20148_()));
            assertTrue(mc().f_91061_.takeCreated().isEmpty(), "nothing once the transition is over");
        } finally {
            restoreStyle(style);
            run("/morph clear");
        }
    }

    @Test
    void ambientSoundOfTheMorphPlaysAtItsInterval() {
        run("/morph transform silverfish");
        try {
            mc().m_91106_().takePlayed();
            List<Integer> at = new ArrayList<>();
            for (int t = 0; t < 4000; t++) {
                run("tick 1");
                if (mc().m_91106_().takePlayed().stream().anyMatch(s -> s.contains("entity.silverfish.ambient"))) at.add(t);
            }
            assertFalse(at.isEmpty(), "the ambient sound plays");
            assertTrue(at.get(0) >= 100, "not before the first interval: " + at);
            for (int i = 1; i < at.size(); i++) assertTrue(at.get(i) - at.get(i - 1) >= 100, "interval >= 100 ticks: " + at);

            Config.AMBIENT_SOUND_LOOP.set(false);
            run("tick 1000");
            assertTrue(mc().m_91106_().takePlayed().stream().noneMatch(s -> s.contains("silverfish.ambient")), "loop off");
        } finally {
            Config.AMBIENT_SOUND_LOOP.set(true);
            run("/morph clear");
        }
    }

    @Test
    void cooldownShowsTheAbilityPanelWithSecondsLeft() {
        run("/morph transform wither_skeleton", "tick 1");
        try {
            String out = run("key key.morph.ability", "tick 2", "frame");
            assertTrue(out.contains("[hud] Wither Skeleton"), out);
            assertTrue(out.matches("(?s).*\\[hud\\] (1\\.0|0\\.\\d)s\\n.*"), out);
        } finally {
            run("/morph clear");
        }
    }

    @Test
    void cooldownSecondsGoAwayWhenTheCooldownEndsOnPanelAndFallbackText() throws Exception {
        run("/morph transform wither_skeleton", "tick 1", "key key.morph.ability", "tick 2");
        try {
            awaitCooldownEnd();
            String out = run("frame");
            assertTrue(out.contains("[hud] Ready") && !out.matches("(?s).*\\[hud\\] \\d\\.\\ds\\n.*"), out);

            Config.ABILITY_HUD.set(false);
            out = run("key key.morph.ability", "tick 2", "frame");
            assertTrue(out.contains("[hud] Ability cooldown: 1 s") && !out.contains("[hud] Wither Skeleton"), out);
            awaitCooldownEnd();
            assertFalse(run("frame").contains("Ability cooldown"));
        } finally {
            Config.ABILITY_HUD.set(true);
            run("/morph clear");
        }
    }

    private static void awaitCooldownEnd() throws InterruptedException {
        long left = MorphManager.getAbilityCooldownRemaining(player().m_20148_());
        assertTrue(left > 0, "a cooldown runs");
        Thread.sleep(left + 50); // the cooldowns run on the wall clock
    }

    @Test
    void cameraDistanceAndEyeHeightFollowTheMorphsSize() {
        try {
            assertEquals(1.0, MorphCameraDistance.scale(), 1e-9, "no morph");
            run("/morph transform iron_golem", "tick 1");
            assertEquals(2.7 / 1.8, MorphCameraDistance.scale(), 1e-6, "largest side over the player's 1.8");
            assertEquals(2.295f, MorphEyeHeight.standingEyeFor(player()), 1e-6);
            player().m_20124_(Pose.CROUCHING);
            run("tick 1");
            assertEquals(2.295f * 1.27f / 1.62f, player().m_20192_(), 1e-4, "crouching lowers the eye as a player's");
            player().m_20124_(Pose.STANDING);

            Config.THIRD_PERSON_DISTANCE_OVERRIDES.set(List.of("minecraft:iron_golem=3"));
            assertEquals(3.0, MorphCameraDistance.scale(), 1e-9, "override capped by the max scale");
            Config.THIRD_PERSON_DISTANCE_SCALE.set(2.0);
            assertEquals(6.0, MorphCameraDistance.scale(), 1e-9, "master scale on top");

            run("/morph transform silverfish", "tick 1");
            assertEquals(2.0 * 0.5, MorphCameraDistance.scale(), 1e-9, "small morphs floor at 0.5");
        } finally {
            player().m_20124_(Pose.STANDING);
            Config.THIRD_PERSON_DISTANCE_OVERRIDES.set(List.of());
            Config.THIRD_PERSON_DISTANCE_SCALE.set(1.0);
            run("/morph clear");
        }
    }
}
