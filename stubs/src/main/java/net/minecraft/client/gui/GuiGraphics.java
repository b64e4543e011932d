// Stand-in for Minecraft's GuiGraphics (host, not rebuilt): keeps the text, fills and tooltips drawn, in order, at their posed screen positions.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.joml.Vector4f;

public class GuiGraphics {
    // One drawn item: kind "text", "fill" or "tooltip"; box in gui pixels after the pose.
    public record Drawn(String kind, int x, int y, int w, int h, int color, String text) {
        @Override
        public String toString() {
            return kind.equals("fill")
                    ? String.format("fill %d,%d %dx%d #%08X", x, y, w, h, color)
                    : String.format("%s %d,%d \"%s\"", kind, x, y, text);
        }
    }

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack m_280168_() { // pose
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() { // bufferSource
        return bufferSource;
    }

    public void m_280262_() { // flush
        bufferSource.m_109911_();
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) { // fill
        record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color, null);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) { // drawString
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { // drawString
        if (text == null) return 0;
        record("text", x, y, font.m_92895_(text), font.f_92710_, color, text);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) { // drawCenteredString
        m_280488_(font, text, x - font.m_92895_(text) / 2, y, color);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) { // drawCenteredString
        m_280137_(font, text.getString(), x, y, color);
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) { // renderTooltip
        m_280677_(font, List.of(text), Optional.empty(), mouseX, mouseY);
    }

    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) { // renderTooltip
        int y = mouseY - 12;
        for (Component line : lines) {
            record("tooltip", mouseX + 12, y, font.m_92852_(line), font.f_92710_, 0xFFFFFFFF, line.getString());
            y += 10;
        }
    }

    public void m_280588_(int x1, int y1, int x2, int y2) { // enableScissor
        int[] box = {x1, y1, x2, y2};
        int[] outer = scissors.peekLast();
        if (outer != null)
            box = new int[] {Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        scissors.addLast(box);
    }

    public void m_280618_() { // disableScissor
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    // Position and width go through the current pose; anything wholly outside the scissor box is not visible, so not kept.
    private void record(String kind, int x, int y, int w, int h, int color, String text) {
        Vector4f a = pose.m_85850_().m_252922_().transform(new Vector4f(x, y, 0, 1));
        Vector4f b = pose.m_85850_().m_252922_().transform(new Vector4f(x + w, y + h, 0, 1));
        int x1 = Math.round(Math.min(a.x, b.x)), y1 = Math.round(Math.min(a.y, b.y));
        int x2 = Math.round(Math.max(a.x, b.x)), y2 = Math.round(Math.max(a.y, b.y));
        int[] s = scissors.peekLast();
        if (s != null && (x2 <= s[0] || x1 >= s[2] || y2 <= s[1] || y1 >= s[3])) return;
        drawn.add(new Drawn(kind, x1, y1, x2 - x1, y2 - y1, color, text));
    }

    // Host: everything drawn so far, in order.
    public List<Drawn> drawn() {
        return drawn;
    }

    // Host: the text lines drawn (text and tooltips), in order.
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Drawn d : drawn)
            if (d.text != null) out.add(d.text);
        return out;
    }

    // Host: the drawn text equal to `text`, else the first containing it (case-insensitive); plain text before tooltips; null if none.
    public Drawn findText(String text) {
        String low = text.toLowerCase();
        for (int pass = 0; pass < 4; pass++) {
            for (Drawn d : drawn) {
                if (d.text == null || (pass % 2 == 0) != d.kind.equals("text")) continue;
                if (pass < 2 ? d.text.equals(text) : d.text.toLowerCase().contains(low)) return d;
            }
        }
        return null;
    }
}
