// Stand-in for Minecraft's ModelPart (host, not rebuilt): a part's offset, rotation, visibility and children; rendering walks the pose, draws nothing.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

public final class ModelPart {
    public float f_104200_; // x
    public float f_104201_; // y
    public float f_104202_; // z
    public float f_104203_; // xRot
    public float f_104204_; // yRot
    public float f_104205_; // zRot
    public boolean f_104207_ = true; // visible
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = children;
    }

    public ModelPart m_171324_(String name) { // getChild
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void m_104315_(ModelPart other) { // copyFrom
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
    }

    public void m_104299_(PoseStack pose) { // translateAndRotate
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0)
            pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
    }

    public void m_104306_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) { // render
        if (!f_104207_) return;
        pose.m_85836_();
        m_104299_(pose);
        for (ModelPart child : children.values())
            child.m_104306_(pose, buffer, light, overlay, r, g, b, a);
        pose.m_85849_();
    }
}
