// Stand-in for Minecraft's AttributeInstance (host, not rebuilt): base value, modifiers by UUID (permanent or transient) and the value they compute.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Attribute m_22099_() { return attribute; } // getAttribute
    public double m_22115_() { return baseValue; } // getBaseValue
    public void m_22100_(double value) { baseValue = value; } // setBaseValue
    public Set<AttributeModifier> m_22122_() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(modifiers.values())); } // getModifiers
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); } // getModifier
    public boolean m_22109_(AttributeModifier modifier) { return modifiers.containsKey(modifier.m_22209_()); } // hasModifier

    private void add(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null)
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }

    public void m_22118_(AttributeModifier modifier) { add(modifier); permanent.add(modifier.m_22209_()); } // addPermanentModifier
    public void m_22125_(AttributeModifier modifier) { add(modifier); } // addTransientModifier
    public void m_22120_(UUID id) { modifiers.remove(id); permanent.remove(id); } // removeModifier(UUID)
    public void m_22130_(AttributeModifier modifier) { m_22120_(modifier.m_22209_()); } // removeModifier
    public boolean m_22127_(UUID id) { boolean had = permanent.remove(id); modifiers.remove(id); return had; } // removePermanentModifier
    public void m_22132_() { modifiers.clear(); permanent.clear(); } // removeModifiers

    public double m_22135_() { // getValue: (base + additions) * (1 + sum of base multipliers) * product of (1 + total multipliers), clamped
        double sum = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) sum += m.m_22218_();
        double value = sum;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) value += sum * m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) value *= 1.0 + m.m_22218_();
        return attribute.m_6740_(value);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", attribute.m_22087_());
        tag.m_128347_("Base", baseValue);
        ListTag list = new ListTag();
        for (UUID id : permanent) {
            AttributeModifier m = modifiers.get(id);
            CompoundTag mt = new CompoundTag();
            mt.m_128362_("UUID", id);
            mt.m_128359_("Name", m.m_22214_());
            mt.m_128347_("Amount", m.m_22218_());
            mt.m_128405_("Operation", m.m_22217_().m_22235_());
            list.add(mt);
        }
        tag.m_128365_("Modifiers", list);
        return tag;
    }

    void load(CompoundTag tag) {
        baseValue = tag.m_128459_("Base");
        for (UUID id : permanent) modifiers.remove(id);
        permanent.clear();
        ListTag list = tag.m_128437_("Modifiers", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag mt = list.m_128728_(i);
            AttributeModifier m = new AttributeModifier(mt.m_128342_("UUID"), mt.m_128461_("Name"), mt.m_128459_("Amount"),
                    AttributeModifier.Operation.m_22236_(mt.m_128451_("Operation")));
            modifiers.remove(m.m_22209_());
            m_22118_(m);
        }
    }
}
