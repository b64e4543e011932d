// Stand-in for Minecraft's Camera (host, not rebuilt): position and rotation set up from the viewed entity (eye point, 4 blocks back when detached).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private Entity entity;
    private boolean detached;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);

    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) { // setup
        this.entity = entity;
        this.detached = detached;
        m_90572_(entity.f_19859_ + (entity.m_146908_() - entity.f_19859_) * partialTick,
                entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTick);
        m_90581_(entity.m_20299_(partialTick));
        if (detached) {
            if (mirrored) m_90572_(yRot + 180.0F, -xRot);
            m_90568_(-4.0, 0.0, 0.0);
        }
    }

    protected void m_90572_(float yRot, float xRot) { // setRotation
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0, 0, 1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(1, 0, 0).rotate(rotation);
    }

    // Forge: the angles after ViewportEvent.ComputeCameraAngles
    public void setAnglesInternal(float yaw, float pitch) {
        m_90572_(yaw, pitch);
    }

    protected void m_90568_(double forward, double upward, double leftward) { // move
        position = new Vec3(position.f_82479_ + forwards.x() * forward + up.x() * upward + left.x() * leftward,
                position.f_82480_ + forwards.y() * forward + up.y() * upward + left.y() * leftward,
                position.f_82481_ + forwards.z() * forward + up.z() * upward + left.z() * leftward);
    }

    protected void m_90581_(Vec3 pos) { // setPosition
        this.position = pos;
    }

    public Vec3 m_90583_() { // getPosition
        return position;
    }

    public float m_90589_() { // getXRot
        return xRot;
    }

    public float m_90590_() { // getYRot
        return yRot;
    }

    public Vector3f m_253028_() { // getUpVector
        return up;
    }

    public Entity m_90592_() { // getEntity
        return entity;
    }

    public boolean m_90594_() { // isDetached
        return detached;
    }
}
