/*
 * Defines the mod's client-only key mappings, each with a translation key, a default GLFW key and
 * one shared category, and registers all seven when Forge fires the key-mapping registration
 * event. KeybindHudHandler reads the current bound key names from these same static fields for its
 * hint panel, so rebinds show up there.
 */
package morph;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class KeyBindings {
    /**
     * All mappings share this category key, so the controls menu groups them under one heading.
     */
    public static final String CATEGORY = "key.categories.morph";

    /**
     * The GLFW constant is only the default; players can rebind it, so code should read the
     * mapping rather than assume this key.
     */
    public static final KeyMapping MORPH_KEY = new KeyMapping(
        "key.morph.menu",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_N,
        CATEGORY
    );

    public static final KeyMapping DEMORPH_KEY = new KeyMapping(
        "key.morph.demorph",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_BACKSPACE,
        CATEGORY
    );

    public static final KeyMapping NEXT_MORPH_KEY = new KeyMapping(
        "key.morph.next",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_RIGHT_BRACKET,
        CATEGORY
    );

    public static final KeyMapping PREV_MORPH_KEY = new KeyMapping(
        "key.morph.prev",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_LEFT_BRACKET,
        CATEGORY
    );

    public static final KeyMapping ABILITY_KEY = new KeyMapping(
        "key.morph.ability",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_I,
        CATEGORY
    );

    public static final KeyMapping FAVORITE_KEY = new KeyMapping(
        "key.morph.favorite",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_U,
        CATEGORY
    );

    /** Toggles the small on-screen reminder panel for the morph keys. */
    public static final KeyMapping HINTS_KEY = new KeyMapping(
        "key.morph.hints",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_MINUS,
        CATEGORY
    );

    /**
     * A mapping left out of this method does not appear in the controls menu, and this method must
     * run on the registration event.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(MORPH_KEY);
        event.register(DEMORPH_KEY);
        event.register(NEXT_MORPH_KEY);
        event.register(PREV_MORPH_KEY);
        event.register(ABILITY_KEY);
        event.register(FAVORITE_KEY);
        event.register(HINTS_KEY);
    }
}
