// Stand-in for Minecraft's MobEffectInstance (host, not rebuilt): an effect with duration (-1 = infinite), amplifier and flags; ticks down, merges, saves to NBT.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }

    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public MobEffect m_19544_() { return effect; } // getEffect()

    public int m_19557_() { return duration; } // getDuration()

    public int m_19564_() { return amplifier; } // getAmplifier()

    public boolean m_19571_() { return ambient; } // isAmbient()

    public boolean m_19572_() { return visible; } // isVisible()

    public boolean m_19575_() { return showIcon; } // showIcon()

    /** update(other): takes a stronger amplifier, or a longer duration at the same amplifier; true when changed. */
    public boolean m_19558_(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && longer(other.duration, duration)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    private static boolean longer(int a, int b) { return a == -1 ? b != -1 : b != -1 && a > b; }

    /** tick(entity, onChange): applies the effect's tick action, counts down; false once it has run out. */
    public boolean m_19552_(LivingEntity entity, Runnable onChange) {
        if (duration == -1 || duration > 0) {
            if (effect.m_6584_(duration == -1 ? entity.f_19797_ : duration, amplifier)) effect.m_6742_(entity, amplifier);
            if (duration > 0) duration--;
        }
        return duration == -1 || duration > 0;
    }

    public CompoundTag m_19555_(CompoundTag tag) { // save
        tag.m_128405_("Id", MobEffect.m_19459_(effect));
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.m_7981_(effect);
        if (id != null) tag.m_128359_("forge:id", id.toString());
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    public static MobEffectInstance m_19560_(CompoundTag tag) { // load
        MobEffect effect = tag.m_128425_("forge:id", 8)
                ? BuiltInRegistries.MOB_EFFECT.getValue(ResourceLocation.m_135820_(tag.m_128461_("forge:id")))
                : MobEffect.m_19453_(tag.m_128451_("Id"));
        if (effect == null) return null;
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), Math.max(0, tag.m_128445_("Amplifier")),
                tag.m_128471_("Ambient"), visible, tag.m_128425_("ShowIcon", 1) ? tag.m_128471_("ShowIcon") : visible);
    }

    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(o.duration, duration); }

    @Override public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && m.effect == effect && m.duration == duration && m.amplifier == amplifier
                && m.ambient == ambient && m.visible == visible && m.showIcon == showIcon;
    }

    @Override public int hashCode() { return java.util.Objects.hash(effect, duration, amplifier, ambient); }

    @Override public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + (duration == -1 ? "infinite" : duration);
    }
}
