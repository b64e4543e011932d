package morph.trait;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

/**
 * Trait: Float - the morph flutters down slowly instead of dropping (chicken-style).
 * While falling, a short Slow Falling effect is kept up and the fall distance is reset.
 */
public class FloatTrait implements MorphTrait {

    private static final int FLOAT_EFFECT_TICKS = 20;

    @Override
    public String getType() {
        return "float";
    }

    @Override
    public void onTick(Player player) {
        if (player.m_9236_().f_46443_) return;

        boolean falling = player.m_20184_().f_82480_ < 0 && !player.m_20096_();
        if (!falling || player.m_6144_() || player.m_20069_() || player.m_150110_().f_35935_) return;

        MobEffectInstance current = player.m_21124_(MobEffects.f_19591_);
        if (current == null || current.m_19557_() < FLOAT_EFFECT_TICKS / 2) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, FLOAT_EFFECT_TICKS, 0, false, false, false));
        }
        player.m_183634_();
    }
}
