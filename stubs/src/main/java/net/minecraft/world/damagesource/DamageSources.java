// Stand-in for Minecraft's DamageSources (host, not rebuilt): makes DamageSources of the registered vanilla damage types.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess access) {
        this.damageTypes = access.m_175515_(Registries.f_268580_);
    }

    /** Host side: a source of the type with this key (e.g. for a "hurt" of a given type id). */
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(damageTypes.m_246971_(key), direct, causing);
    }

    public DamageSource m_269264_() { return source(DamageTypes.GENERIC, null, null); } // generic()

    public DamageSource m_269425_() { return source(DamageTypes.f_268515_, null, null); } // magic()

    public DamageSource m_269063_() { return source(DamageTypes.f_268722_, null, null); } // drown()

    public DamageSource m_269549_() { return source(DamageTypes.f_268468_, null, null); } // onFire()

    public DamageSource m_268989_() { return source(DamageTypes.f_268671_, null, null); } // fall()

    public DamageSource m_269251_() { return source(DamageTypes.WITHER, null, null); } // wither()

    public DamageSource m_287172_() { return source(DamageTypes.GENERIC_KILL, null, null); } // genericKill()

    public DamageSource m_269075_(Player attacker) { return source(DamageTypes.PLAYER_ATTACK, attacker, attacker); } // playerAttack()

    public DamageSource m_269333_(LivingEntity attacker) { return source(DamageTypes.MOB_ATTACK, attacker, attacker); } // mobAttack()

    public DamageSource m_269390_(Entity projectile, Entity thrower) { return source(DamageTypes.THROWN, projectile, thrower); } // thrown()

    public DamageSource m_269104_(Entity direct, Entity causing) { return source(DamageTypes.f_268530_, direct, causing); } // indirectMagic()

    public DamageSource m_269285_(Entity attacker) { return source(DamageTypes.SONIC_BOOM, attacker, attacker); } // sonicBoom()

    public DamageSource m_269036_(Entity direct, Entity causing) { // explosion()
        return source(causing != null && direct != null ? DamageTypes.f_268448_ : DamageTypes.f_268565_, direct, causing);
    }
}
