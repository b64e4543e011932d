// Stand-in for Minecraft's AttributeMap (host, not rebuilt): the attribute instances an entity has, saved to and loaded from NBT.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public void put(Attribute attribute, double base) { instances.put(attribute, new AttributeInstance(attribute, base)); } // host: give the entity this attribute

    public AttributeInstance m_22146_(Attribute attribute) { return instances.get(attribute); } // getInstance
    public boolean m_22171_(Attribute attribute) { return instances.containsKey(attribute); } // hasAttribute
    public double m_22181_(Attribute attribute) { return instances.get(attribute).m_22135_(); } // getValue
    public double m_22185_(Attribute attribute) { return instances.get(attribute).m_22115_(); } // getBaseValue
    public Collection<AttributeInstance> instances() { return instances.values(); } // host: every instance

    public ListTag m_22180_() { // save
        ListTag list = new ListTag();
        for (AttributeInstance i : instances.values()) list.add(i.save());
        return list;
    }

    public void m_22168_(ListTag list) { // load
        for (int n = 0; n < list.size(); n++) {
            CompoundTag tag = list.m_128728_(n);
            String name = tag.m_128461_("Name");
            for (AttributeInstance i : instances.values()) if (i.m_22099_().m_22087_().equals(name)) i.load(tag);
        }
    }
}
