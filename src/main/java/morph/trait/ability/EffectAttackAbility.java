/*
 * Applies a configurable status effect to a living target when the player attacks it, choosing the
 * effect by matching effectId against four fixed names. The effect id, duration and amplifier are
 * set through chained setters, written into the tag by serialize and read back by deserialize, so
 * a saved trait restores the same configuration.
 */
package morph.trait.ability;

import morph.trait.MorphTrait;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Deals a status effect on attacks.
 */
public class EffectAttackAbility implements MorphTrait {

    /**
     * Unless a setter or a stored tag changes them, these defaults give poison for 100 ticks at
     * amplifier 0.
     */
    private String effectId = "poison";
    private int duration = 100;
    private int amplifier = 0;

    @Override public String getType() { return "effect_attack"; }

    @Override
    public void onAttack(Player player, Entity target) {
        // Non-living targets are ignored, and the pattern binding supplies the cast variable
        // living used in the switch.
        if (!(target instanceof LivingEntity living)) return;
        // Returns without effect whenever player.m_9236_().f_46443_ is true, so the effect is
        // added only when that flag is false.
        if (player.m_9236_().f_46443_) return;

        // Any effectId other than the four cases below matches nothing, and the attack then adds
        // no effect.
        switch (effectId) {
            case "poison" -> living.m_7292_(new MobEffectInstance(MobEffects.f_19614_, duration, amplifier));
            case "wither" -> living.m_7292_(new MobEffectInstance(MobEffects.f_19615_, duration, amplifier));
            case "slowness" -> living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, amplifier));
            case "weakness" -> living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, amplifier));
        }
    }

    @Override
    public CompoundTag serialize() {
        CompoundTag tag = MorphTrait.super.serialize();
        tag.m_128359_("effect", effectId);
        tag.m_128405_("duration", duration);
        tag.m_128405_("amplifier", amplifier);
        return tag;
    }

    @Override
    public void deserialize(CompoundTag tag) {
        // Each key is read only if present, so a tag missing one of them keeps the current value
        // for that field.
        if (tag.m_128441_("effect")) effectId = tag.m_128461_("effect");
        if (tag.m_128441_("duration")) duration = tag.m_128451_("duration");
        if (tag.m_128441_("amplifier")) amplifier = tag.m_128451_("amplifier");
    }

    // Config setters
    public EffectAttackAbility setEffect(String effect) { this.effectId = effect; return this; }
    public EffectAttackAbility setDuration(int d) { this.duration = d; return this; }
    public EffectAttackAbility setAmplifier(int a) { this.amplifier = a; return this; }
}
