// Stand-in for Minecraft's Screenshot (host, not rebuilt): there are no pixels to save; reports the file it would have written.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> callback) { // grab
        File file = new File(new File(gameDirectory, "screenshots"), name);
        callback.accept(Component.m_237113_("Screenshot not taken (no pixels in the stand-in): " + file.getPath()
                + " (" + target.f_83915_ + "x" + target.f_83916_ + ")"));
    }
}
