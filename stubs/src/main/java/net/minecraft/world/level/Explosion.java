// Stand-in for Minecraft's Explosion (host, not rebuilt): centre, radius and source; hurts the entities in range after ExplosionEvent.Detonate (no blocks broken, no fire placed).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final Level.ExplosionInteraction interaction;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z;
        this.radius = radius; this.fire = fire; this.interaction = interaction;
    }

    // explode: the entities within twice the radius, filtered by Detonate, take damage falling off with distance
    public void m_46061_() {
        double reach = radius * 2.0;
        List<Entity> affected = new ArrayList<>(level.m_45933_(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach)));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, affected));
        DamageSource damage = level.m_269111_().m_269036_(source, source instanceof net.minecraft.world.entity.projectile.Projectile p ? p.m_19749_() : source);
        for (Entity e : affected) {
            double dist = Math.sqrt(e.m_20275_(x, y, z)) / reach;
            if (dist > 1.0) continue;
            double impact = 1.0 - dist;
            e.m_6469_(damage, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            if (e instanceof LivingEntity) {
                Vec3 push = e.m_20182_().m_82492_(x, y, z).m_82541_().m_82490_(impact);
                e.m_20256_(e.m_20184_().m_82549_(push));
            }
        }
    }
}
