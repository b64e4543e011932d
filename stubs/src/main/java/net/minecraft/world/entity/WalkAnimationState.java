// Stand-in for Minecraft's WalkAnimationState (host, not rebuilt): limb-swing speed and position, eased toward the movement each tick.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float f_267406_; // speedOld
    private float f_267371_; // speed
    private float f_267358_; // position

    public void m_267771_(float speed) { f_267371_ = speed; } // setSpeed
    public void m_267566_(float target, float factor) { f_267406_ = f_267371_; f_267371_ += (target - f_267371_) * factor; f_267358_ += f_267371_; } // update
    public float m_267731_() { return f_267371_; } // speed
    public float m_267711_(float partial) { return f_267406_ + (f_267371_ - f_267406_) * partial; } // speed(partialTick)
    public float m_267756_() { return f_267358_; } // position
    public float m_267590_(float partial) { return f_267358_ - f_267371_ * (1.0F - partial); } // position(partialTick)
    public boolean m_267780_() { return f_267371_ > 1.0E-5F; } // isMoving
}
