// Stand-in for Minecraft's HumanoidModel (host, not rebuilt): head, body, arms and legs; setupAnim turns the head and swings the limbs.
package net.minecraft.client.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_; // head
    public final ModelPart f_102809_; // hat
    public final ModelPart f_102810_; // body
    public final ModelPart f_102811_; // rightArm
    public final ModelPart f_102812_; // leftArm
    public final ModelPart f_102813_; // rightLeg
    public final ModelPart f_102814_; // leftLeg

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.m_171324_("head");
        f_102809_ = root.m_171324_("hat");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
    }

    // Host: a root part with the humanoid children at their resting offsets (pixels).
    public static ModelPart createRoot() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"})
            parts.put(name, new ModelPart(new LinkedHashMap<>()));
        parts.get("right_arm").f_104200_ = -5.0F;
        parts.get("right_arm").f_104201_ = 2.0F;
        parts.get("left_arm").f_104200_ = 5.0F;
        parts.get("left_arm").f_104201_ = 2.0F;
        parts.get("right_leg").f_104200_ = -1.9F;
        parts.get("right_leg").f_104201_ = 12.0F;
        parts.get("left_leg").f_104200_ = 1.9F;
        parts.get("left_leg").f_104201_ = 12.0F;
        return new ModelPart(parts);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) { // setupAnim
        float rad = (float) Math.PI / 180F;
        f_102808_.f_104204_ = netHeadYaw * rad;
        f_102808_.f_104203_ = headPitch * rad;
        f_102809_.m_104315_(f_102808_);
        float swing = (float) Math.cos(limbSwing * 0.6662F) * limbSwingAmount;
        f_102811_.f_104203_ = swing;
        f_102812_.f_104203_ = -swing;
        f_102813_.f_104203_ = -1.4F * swing;
        f_102814_.f_104203_ = 1.4F * swing;
        if (f_102608_ > 0) f_102811_.f_104203_ -= (float) Math.sin(f_102608_ * Math.PI) * 1.2F;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) { // renderToBuffer
        for (ModelPart part : new ModelPart[] {f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_})
            part.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    }
}
