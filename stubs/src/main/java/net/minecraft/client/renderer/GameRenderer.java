// Stand-in for Minecraft's GameRenderer (host, not rebuilt): the main camera and the shaders the mod names.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_SHADER = new ShaderInstance("position");
    private final Camera mainCamera = new Camera();

    public static ShaderInstance m_172808_() { // getPositionShader
        return POSITION_SHADER;
    }

    public Camera m_109153_() { // getMainCamera
        return mainCamera;
    }
}
