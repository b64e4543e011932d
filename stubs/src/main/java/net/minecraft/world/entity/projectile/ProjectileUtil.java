// Stand-in for Minecraft's ProjectileUtil (host, not rebuilt): the nearest entity whose box a line segment crosses.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    // getEntityHitResult: among the shooter's level entities in `box` passing `filter`, the nearest (within maxDistSqr) hit by start -> end
    public static EntityHitResult m_37287_(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        EntityHitResult result = null;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            AABB bb = e.m_20191_();
            Vec3 at = bb.m_82390_(start) ? start : clip(bb, start, end);
            if (at == null) continue;
            double d = start.m_82557_(at);
            if (d < best || best == 0.0 && result == null) {
                best = d;
                result = new EntityHitResult(e, at);
            }
        }
        return result;
    }

    // host: the first entity a flying projectile hits between `from` and `to`
    static EntityHitResult firstHit(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        EntityHitResult result = null;
        for (Entity e : level.m_6249_(projectile, box, filter)) {
            AABB bb = e.m_20191_().m_82400_(0.3);
            Vec3 at = bb.m_82390_(from) ? from : clip(bb, from, to);
            if (at == null) continue;
            double d = from.m_82557_(at);
            if (d < best) { best = d; result = new EntityHitResult(e, at); }
        }
        return result;
    }

    // where the segment a -> b first enters the box, or null (slab test)
    private static Vec3 clip(AABB bb, Vec3 a, Vec3 b) {
        double[] lo = {bb.f_82288_, bb.f_82289_, bb.f_82290_}, hi = {bb.f_82291_, bb.f_82292_, bb.f_82293_};
        double[] o = {a.f_82479_, a.f_82480_, a.f_82481_}, d = {b.f_82479_ - a.f_82479_, b.f_82480_ - a.f_82480_, b.f_82481_ - a.f_82481_};
        double tMin = 0.0, tMax = 1.0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-9) {
                if (o[i] < lo[i] || o[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return null;
        }
        return new Vec3(o[0] + d[0] * tMin, o[1] + d[1] * tMin, o[2] + d[2] * tMin);
    }
}
