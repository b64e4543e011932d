// Stand-in for Minecraft's MoveControl (host, not rebuilt): a wanted position and speed; each tick the mob's motion points at it (speed x movement_speed).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob f_24974_; // mob
    protected double f_24975_, f_24976_, f_24977_; // wantedX, wantedY, wantedZ
    protected double f_24978_; // speedModifier
    private boolean wanted;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    public void m_6849_(double x, double y, double z, double speed) { // setWantedPosition
        f_24975_ = x; f_24976_ = y; f_24977_ = z; f_24978_ = speed;
        wanted = true;
    }

    public boolean m_24995_() { return wanted; } // hasWanted
    public double m_24999_() { return f_24978_; } // getSpeedModifier
    public double m_25000_() { return f_24975_; } // getWantedX
    public double m_25001_() { return f_24976_; } // getWantedY
    public double m_25002_() { return f_24977_; } // getWantedZ

    public void m_8126_() { // tick
        if (!wanted) return;
        wanted = false;
        double dx = f_24975_ - f_24974_.m_20185_(), dz = f_24977_ - f_24974_.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-4 || f_24978_ == 0) return;
        var attr = f_24974_.m_21051_(Attributes.f_22279_);
        double step = Math.min(len, f_24978_ * (attr == null ? 0.1 : attr.m_22135_()));
        f_24974_.m_20334_(dx / len * step, f_24974_.m_20184_().f_82480_, dz / len * step);
        f_24974_.m_146922_((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
    }
}
