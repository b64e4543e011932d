// Stand-in for Minecraft's MobEffect (host, not rebuilt): an effect kind with its category and numeric id; regeneration, poison and wither act on ticks.
package net.minecraft.world.effect;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private static final Map<Integer, MobEffect> BY_ID = new HashMap<>();
    private final MobEffectCategory category;
    private int numericId = -1;

    protected MobEffect(MobEffectCategory category) { this.category = category; }

    /** Host side: gives the effect its vanilla numeric id (from MobEffects). */
    MobEffect withNumericId(int id) {
        numericId = id;
        BY_ID.put(id, this);
        return this;
    }

    public static int m_19459_(MobEffect effect) { return effect.numericId; } // getId

    public static MobEffect m_19453_(int id) { return MobEffects.byNumericId(id); } // byId

    static MobEffect registered(int id) { return BY_ID.get(id); }

    public boolean m_6584_(int duration, int amplifier) { // isDurationEffectTick
        int interval = this == MobEffects.f_19605_ ? 50 : this == MobEffects.f_19614_ ? 25 : this == MobEffects.f_19615_ ? 40 : 0;
        if (interval == 0) return false;
        interval >>= amplifier;
        return interval <= 0 || duration % interval == 0;
    }

    public void m_6742_(LivingEntity entity, int amplifier) { // applyEffectTick
        if (this == MobEffects.f_19605_) {
            if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0f);
        } else if (this == MobEffects.f_19614_) {
            if (entity.m_21223_() > 1.0f) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0f);
        } else if (this == MobEffects.f_19615_) {
            entity.m_6469_(entity.m_269291_().m_269251_(), 1.0f);
        }
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.MOB_EFFECT.m_7981_(this)); }
}
