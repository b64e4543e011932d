// Stand-in for Minecraft's Projectile (host, not rebuilt): owner, shooting, and a tick that moves by the motion and hits the first living entity (or block) on the way.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private static final int MAX_FLIGHT_TICKS = 1200; // the stand-in drops a projectile that flies on for a minute
    private UUID ownerUUID;
    private Entity cachedOwner;
    private int flightTicks;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void m_5602_(Entity owner) { // setOwner
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.m_20148_();
    }

    public Entity m_19749_() { // getOwner
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null && m_9236_() != null) cachedOwner = m_9236_().getEntityByUuid(ownerUUID);
        return cachedOwner;
    }

    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) { // shoot: along (x, y, z), spread by inaccuracy
        Vec3 dir = new Vec3(x, y, z).m_82541_();
        double spread = 0.0075 * inaccuracy;
        dir = dir.m_82520_(m_217043_().m_188583_() * spread, m_217043_().m_188583_() * spread, m_217043_().m_188583_() * spread);
        Vec3 motion = dir.m_82490_(velocity);
        m_20256_(motion);
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        m_146922_((float) (Math.atan2(motion.f_82479_, motion.f_82481_) * 180.0 / Math.PI));
        m_146926_((float) (Math.atan2(motion.f_82480_, horizontal) * 180.0 / Math.PI));
    }

    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) { // shootFromRotation
        float r = (float) Math.PI / 180F;
        double x = -Math.sin(yRot * r) * Math.cos(xRot * r);
        double y = -Math.sin((xRot + roll) * r);
        double z = Math.cos(yRot * r) * Math.cos(xRot * r);
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 carried = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(carried.f_82479_, shooter.m_20096_() ? 0.0 : carried.f_82480_, carried.f_82481_));
    }

    protected boolean m_5603_(Entity target) { // canHitEntity: a living, present entity that is not the owner
        Entity owner = m_19749_();
        return target instanceof LivingEntity && target.m_6084_() && !target.m_5833_() && target != owner
                && (owner == null || !owner.m_20363_(target) && target.m_20202_() != owner);
    }

    protected void m_5790_(EntityHitResult hit) {} // onHitEntity
    protected void m_8060_(BlockHitResult hit) {} // onHitBlock

    // host: the downward pull per tick (none for fireballs)
    protected double gravity() { return 0.0; }

    @Override
    public void m_8119_() { // tick
        super.m_8119_();
        Vec3 from = m_20182_(), motion = m_20184_(), to = from.m_82549_(motion);
        if (!m_9236_().f_46443_) {
            BlockHitResult blockHit = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (blockHit.m_6662_() != HitResult.Type.MISS) to = blockHit.m_82450_();
            EntityHitResult entityHit = ProjectileUtil.firstHit(m_9236_(), this, from, to, m_20191_().m_82369_(motion).m_82400_(1.0), this::m_5603_);
            if (entityHit != null) {
                m_5790_(entityHit);
                if (!m_213877_()) m_146870_();
            } else if (blockHit.m_6662_() != HitResult.Type.MISS) {
                m_8060_(blockHit);
                if (!m_213877_()) m_146870_();
            }
        }
        if (m_213877_()) return;
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        if (!m_20068_() && gravity() > 0) m_20256_(m_20184_().m_82520_(0.0, -gravity(), 0.0));
        if (++flightTicks > MAX_FLIGHT_TICKS) m_146870_();
    }

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128403_("Owner")) { ownerUUID = tag.m_128342_("Owner"); cachedOwner = null; } }
}
