// Stand-in for Minecraft's ThrownPotion (host, not rebuilt): a splash potion; where it lands the living entities around get its custom effects ("CustomPotionEffects"), less with distance.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) { super(type, level); }
    public ThrownPotion(Level level, LivingEntity thrower) { super(EntityType.POTION, thrower, level); }

    @Override protected double gravity() { return 0.05; }
    @Override protected void m_5790_(EntityHitResult hit) { splash(hit.m_82443_()); } // onHitEntity
    @Override protected void m_8060_(BlockHitResult hit) { splash(null); } // onHitBlock

    private void splash(Entity direct) {
        List<MobEffectInstance> effects = new ArrayList<>();
        CompoundTag tag = item().m_41783_();
        if (tag != null) {
            ListTag list = tag.m_128437_("CustomPotionEffects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance e = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (e != null) effects.add(e);
            }
        }
        if (effects.isEmpty()) return;
        for (LivingEntity target : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82377_(4.0, 2.0, 4.0))) {
            double distSqr = m_20280_(target);
            if (distSqr >= 16.0) continue;
            double scale = target == direct ? 1.0 : 1.0 - Math.sqrt(distSqr) / 4.0;
            for (MobEffectInstance e : effects) {
                int duration = Math.max(1, (int) (scale * e.m_19557_() + 0.5));
                target.m_7292_(new MobEffectInstance(e.m_19544_(), duration, e.m_19564_()));
            }
        }
    }
}
