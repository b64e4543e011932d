// Stand-in for Minecraft's EntityModel (host, not rebuilt): attack time, riding and young flags, and the animation setup.
package net.minecraft.client.model;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> extends Model {
    public float f_102608_; // attackTime
    public boolean f_102609_; // riding
    public boolean f_102610_ = true; // young

    protected EntityModel() {
        super(RenderType::m_110458_);
    }

    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch); // setupAnim
}
