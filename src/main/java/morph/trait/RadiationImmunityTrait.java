/*
 * Cancels damage that MorphNuclear.isNuclearDamage classes as nuclear, judged by the damage type's
 * registry key string together with source.m_19385_(). MorphTraitEventHandler uses the same trait
 * class to deny and sweep blocked effects.
 */
package morph.trait;

import morph.MorphNuclear;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

public class RadiationImmunityTrait implements MorphTrait {

    @Override
    public String getType() {
        return "radiation_immunity";
    }

    @Override
    public boolean onDamage(Player player, DamageSource source, float amount) {
        // Radyasyon/nukleer hasar bagisikligi.
        String typeId = "";
        // When the key is absent or any step throws, typeId keeps its initial value and is passed
        // on unchanged.
        try { typeId = source.m_269150_().m_203543_().map(k -> k.m_135782_().toString()).orElse(""); }
        catch (Throwable ignored) {}
        return MorphNuclear.isNuclearDamage(typeId, source.m_19385_());
    }
}
