package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Keys, the menu, the style screen and the key hints, plus the rules they rest on. */
class ClientJobsTest extends GameTest {
    private static final List<String> MOBS = List.of("Zombie", "Creeper", "Pig");

    private static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    private static IMorphCapability clientCap() {
        return mc().f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    private static String screen() {
        return mc().f_91080_ == null ? null : mc().f_91080_.getClass().getSimpleName();
    }

    /** The mob names in the menu grid, in drawn order. */
    private static List<String> menuMobs() {
        List<String> out = new ArrayList<>(mc().screenGraphics().texts());
        out.retainAll(MOBS);
        return out.subList(0, Math.min(out.size(), 3));
    }

    /** Esc until no screen is open (an Esc on the world would open the pause menu). */
    private static void closeScreens() {
        for (int i = 0; i < 3 && mc().f_91080_ != null; i++) run("esc");
    }

    /** A key, then a tick: the client skips keys on the tick it first sees a new morph. */
    private static String press(String mapping) {
        return run("key " + mapping, "tick 1");
    }

    /** Forgets Dev's chosen style (a player who never chose one); returns it for {@link #restoreStyle}. */
    @SuppressWarnings("unchecked")
    private static Integer forgetStyle() throws Exception {
        Field f = MorphTransformStyle.class.getDeclaredField("CHOSEN");
        f.setAccessible(true);
        MorphTransformStyle.get(player().m_20148_()); // loads the saved choices first
        return ((Map<UUID, Integer>) f.get(null)).remove(player().m_20148_());
    }

    /** Puts the style back as found, in memory and in the saved file. */
    private static void restoreStyle(Integer style) throws Exception {
        if (style != null) MorphTransformStyle.set(player().m_20148_(), style);
        else {
            forgetStyle();
            Method save = MorphTransformStyle.class.getDeclaredMethod("save");
            save.setAccessible(true);
            save.invoke(null);
        }
    }

    /** Dev has chosen a style already, as after a first menu; the style tests forget it for themselves. */
    @BeforeAll
    static void chooseStyle() {
        MorphTransformStyle.set(player().m_20148_(), 0);
    }

    @Test
    void menuKeyShowsStyleScreenFirstThenMenuAndClickMorphsBothSides() throws Exception {
        Integer style = forgetStyle();
        try {
            run("/morph menu add creeper", "key key.morph.menu");
            assertEquals("TransformStyleScreen", screen());
            run("click Glitch");
            String out = run("screen");
            assertTrue(out.contains("[screen] MorphMenuScreen") && out.contains("[screen] Creeper"), out);
            run("click Creeper", "tick 1");
            assertEquals(EntityType.f_20558_, cap().getCurrentMorph());
            assertEquals(EntityType.f_20558_, clientCap().getCurrentMorph());
        } finally {
            restoreStyle(style);
            closeScreens();
            run("/morph clear");
        }
    }

    @Test
    void styleScreenBlocksEscUntilChosenAndTheChoiceSticks() throws Exception {
        Integer style = forgetStyle();
        try {
            run("key key.morph.menu", "esc");
            assertEquals("TransformStyleScreen", screen(), "first-time screen ignores Esc");
            assertFalse(run("screen").contains("Close"), "no Close button the first time");
            String out = run("click Aura");
            assertTrue(out.contains("Style chosen!"), out);
            assertEquals(3, MorphTransformStyle.get(player().m_20148_()));
            closeScreens();
            run("tick 1", "key key.morph.menu");
            assertEquals("MorphMenuScreen", screen(), "once chosen the menu opens directly");
            mc().f_91080_.m_6375_(406, 16, 0); // the gear button, top right
            assertEquals("TransformStyleScreen", screen());
            run("click Close");
            assertNull(screen(), "later visits can be closed");
            assertEquals(3, MorphTransformStyle.get(player().m_20148_()));
        } finally {
            restoreStyle(style);
            closeScreens();
        }
    }

    @Test
    void nextAndPrevSwitchMorphAndDemorphClears() {
        run("/morph menu add zombie", "/morph menu add creeper");
        try {
            String out = press("key.morph.next");
            assertTrue(out.contains("Morphed into"), out);
            EntityType<?> first = cap().getCurrentMorph();
            assertNotNull(first);
            assertEquals(first, clientCap().getCurrentMorph());
            press("key.morph.prev");
            assertNotEquals(first, cap().getCurrentMorph());
            assertEquals(cap().getCurrentMorph(), clientCap().getCurrentMorph());
            assertTrue(press("key.morph.demorph").contains("Morph cleared"));
            assertNull(cap().getCurrentMorph());
            assertNull(clientCap().getCurrentMorph());
        } finally {
            run("/morph clear");
        }
    }

    @Test
    void nextPrevFollowTheUnlockedOrderWrapAndAreRefusedToNonShifters() {
        run("/morph menu add zombie", "/morph menu add creeper", "/morph menu add pig", "/morph clear", "tick 1");
        List<EntityType<?>> order = new ArrayList<>(clientCap().getUnlockedMorphs());
        int n = order.size();
        try {
            for (int i = 0; i <= n; i++) {
                press("key.morph.next");
                assertEquals(order.get(i % n), cap().getCurrentMorph(), "next #" + i);
            }
            press("key.morph.prev");
            assertEquals(order.get(n - 1), cap().getCurrentMorph(), "prev wraps from the first to the last");
            press("key.morph.prev");
            assertEquals(order.get(n - 2), cap().getCurrentMorph());

            Config.SHIFTER_ONLY.set(true);
            assertFalse(clientCap().isShifter());
            String out = press("key.morph.next");
            assertTrue(out.contains("Only Shifters can morph."), out);
            assertEquals(order.get(n - 2), cap().getCurrentMorph());
            press("key.morph.demorph");
            assertNull(cap().getCurrentMorph(), "demorph is not gated");
        } finally {
            Config.SHIFTER_ONLY.set(false);
            run("/morph clear");
        }
    }

    @Test
    void favoriteKeyTogglesTheCurrentMorphOnServerAndClient() {
        run("/morph menu add zombie", "/morph transform zombie", "tick 1");
        try {
            assertFalse(cap().isFavorite(EntityType.f_20501_));
            assertTrue(press("key.morph.favorite").contains("Added to favorites"));
            assertTrue(cap().isFavorite(EntityType.f_20501_));
            assertTrue(clientCap().isFavorite(EntityType.f_20501_), "SyncFavoritesPacket reached the client");
            press("key.morph.favorite");
            assertFalse(cap().isFavorite(EntityType.f_20501_));
            assertFalse(clientCap().isFavorite(EntityType.f_20501_));
        } finally {
            run("/morph clear");
        }
    }

    @Test
    void holdingFavoriteOpensTheRadialMenuWhereAClickPicksAndAReleaseInTheCentrePicksNothing() {
        run("/morph menu add zombie", "/morph menu add pig", "/morph transform zombie", "tick 1");
        press("key.morph.favorite");
        run("/morph transform pig", "tick 1");
        press("key.morph.favorite");
        try {
            String out = run("/morph clear", "tick 1", "hold key.morph.favorite", "tick 12", "screen");
            assertTrue(out.contains("[screen] FavoriteRadialMenu") && out.contains("[screen] Zombie") && out.contains("[screen] Pig"), out);
            run("click Pig", "tick 1");
            assertEquals(EntityType.f_20510_, clientCap().getCurrentMorph());
            assertEquals(EntityType.f_20510_, cap().getCurrentMorph());
            run("release key.morph.favorite", "/morph clear", "tick 1", "hold key.morph.favorite", "tick 12", "screen");
            assertEquals("FavoriteRadialMenu", screen());
            run("release key.morph.favorite", "tick 1");
            assertNull(screen(), "the release closes it");
            assertNull(cap().getCurrentMorph(), "the cursor is centred when the menu opens: the release picks nothing");
        } finally {
            run("release key.morph.favorite");
            closeScreens();
            run("/morph clear", "tick 1");
            cap().clearFavorites();
            clientCap().clearFavorites();
        }
    }

    @Test
    void favoritesSortFirstInTheMenu() {
        run("/morph menu add zombie", "/morph menu add creeper", "/morph menu add pig", "tick 1", "key key.morph.menu");
        try {
            List<String> before = menuMobs();
            assertEquals(3, before.size(), before.toString());
            String last = before.get(2);
            hoverAndPressFavorite(last);
            List<String> after = menuMobs();
            assertEquals(last, after.get(0), after.toString());
            assertEquals(before.subList(0, 2), after.subList(1, 3), "the others keep their order");
            assertTrue(cap().getFavoriteMobs().stream().anyMatch(id -> id.m_135815_().equals(last.toLowerCase())));
            hoverAndPressFavorite(last);
            assertEquals(before, menuMobs(), "unfavorited: back in place");
        } finally {
            closeScreens();
            run("tick 1");
            cap().clearFavorites();
            clientCap().clearFavorites();
        }
    }

    /** Hovers the grid cell showing the name and presses the favorite key (U) in the menu. */
    private static void hoverAndPressFavorite(String name) {
        GuiGraphics.Drawn d = mc().screenGraphics().findText(name);
        double scale = mc().m_91268_().m_85449_();
        mc().f_91067_.setPos((d.x() + d.w() / 2.0) * scale, (d.y() + d.h() / 2.0) * scale);
        run("key key.morph.favorite", "frame");
    }

    @Test
    void styleChosenOnTheStyleScreenSticksForTheNextTransformation() throws Exception {
        Integer style = forgetStyle();
        MorphTransformStyle.set(player().m_20148_(), 0);
        run("/morph menu add creeper", "key key.morph.menu");
        try {
            mc().f_91080_.m_6375_(406, 16, 0); // gear
            run("click Shadow");
            assertEquals("MorphMenuScreen", screen());
            mc().m_91106_().takePlayed();
            run("click Creeper", "tick 3");
            List<String> sounds = mc().m_91106_().takePlayed();
            assertTrue(sounds.stream().anyMatch(s -> s.contains("soul_sand_valley")), "Shadow's start cue: " + sounds);
            assertEquals(2, MorphTransformStyle.getEffective(player().m_20148_()));
        } finally {
            restoreStyle(style);
            closeScreens();
            run("/morph clear");
        }
    }

    @Test
    void hintsKeyTogglesTheKeyHintPanel() {
        boolean was = Config.SHOW_KEYBIND_HINTS.get();
        try {
            Config.SHOW_KEYBIND_HINTS.set(true);
            assertTrue(run("frame").contains("[hud] Morph menu"));
            assertTrue(press("key.morph.hints").contains("Key hints hidden"));
            assertFalse(run("frame").contains("[hud] Morph menu"));
            assertTrue(press("key.morph.hints").contains("Key hints shown"));
            assertTrue(run("frame").contains("[hud] Morph menu"));
        } finally {
            Config.SHOW_KEYBIND_HINTS.set(was);
        }
    }
}
