// Stand-in for Minecraft's DamageSource (host, not rebuilt): a damage type holder with its direct and causing entities and position.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public Entity m_7639_() { return causingEntity; } // getEntity()

    public Entity m_7640_() { return directEntity; } // getDirectEntity()

    public Holder<DamageType> m_269150_() { return type; } // typeHolder()

    public DamageType m_269415_() { return type.m_203334_(); } // type()

    public String m_19385_() { return type.m_203334_().msgId(); } // getMsgId()

    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); } // is(tag)

    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203565_(key); } // is(key)

    public Vec3 m_7270_() { // getSourcePosition()
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    @Override public String toString() {
        return "DamageSource (" + type.m_203543_().map(k -> k.m_135782_().toString()).orElse(m_19385_()) + ")";
    }
}
