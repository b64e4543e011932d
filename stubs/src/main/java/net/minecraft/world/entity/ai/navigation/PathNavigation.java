// Stand-in for Minecraft's PathNavigation (host, not rebuilt): a target point and speed that the mob's move control walks toward (straight line, no path search).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathNavigation {
    protected final Mob f_26494_; // mob
    protected final Level f_26495_; // level
    private double x, y, z, speed;
    private boolean active;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public boolean m_26519_(double x, double y, double z, double speed) { // moveTo
        this.x = x; this.y = y; this.z = z; this.speed = speed;
        active = true;
        return true;
    }

    public void m_26573_() { active = false; } // stop
    public boolean m_26571_() { return !active; } // isDone
    public boolean m_26572_() { return active; } // isInProgress

    public void m_7638_() { // tick: hand the target to the move control until reached
        if (!active) return;
        double dx = x - f_26494_.m_20185_(), dz = z - f_26494_.m_20189_();
        if (dx * dx + dz * dz < 0.25) { active = false; return; }
        f_26494_.m_21566_().m_6849_(x, y, z, speed);
    }
}
