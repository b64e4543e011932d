// Stand-in for Minecraft's Options (host, not rebuilt): the vanilla key mappings the mod reads and F5's (the host cycles the camera with it), camera type, hideGui.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, "key.categories.movement"); // keyUp
    public final KeyMapping f_92086_ = new KeyMapping("key.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, "key.categories.movement"); // keyLeft
    public final KeyMapping f_92087_ = new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, "key.categories.movement"); // keyDown
    public final KeyMapping f_92088_ = new KeyMapping("key.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, "key.categories.movement"); // keyRight
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, "key.categories.movement"); // keyJump
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement"); // keyShift
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay"); // keyUse
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay"); // keyAttack
    public final KeyMapping f_92103_ = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F5, "key.categories.misc"); // keyTogglePerspective
    public final java.util.List<KeyMapping> keyMappings = new java.util.ArrayList<>(java.util.List.of(f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92095_, f_92096_, f_92103_)); // host: the mappings in the options
    public boolean f_92062_; // hideGui
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() { // getCameraType
        return cameraType;
    }

    public void m_92157_(CameraType type) { // setCameraType
        this.cameraType = type;
    }
}
