// Stand-in for Minecraft's DamageSource (host, not rebuilt): a damage type holder with its direct and causing entities.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public Entity m_7639_() { return causingEntity; } // getEntity()

    public Entity m_7640_() { return directEntity; } // getDirectEntity()

    public Holder<DamageType> m_269150_() { return type; } // typeHolder()

    public String m_19385_() { return type.m_203334_().msgId(); } // getMsgId()

    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); } // is(tag)

    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203565_(key); } // is(key)

    @Override public String toString() {
        return "DamageSource (" + type.m_203543_().map(k -> k.m_135782_().toString()).orElse(m_19385_()) + ")";
    }
}
