package morph.trait;

import java.util.List;

import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;

/**
 * Trait: Cat scare - creepers near the player drop it as a target and run away,
 * as they do from cats and ocelots.
 */
public class CatScareCreeperTrait implements MorphTrait {

    private static final double SCARE_RANGE = 6.0;
    private static final double FLEE_DISTANCE = 8.0;
    private static final double FLEE_SPEED = 1.2;

    @Override
    public String getType() {
        return "cat_scare_creeper";
    }

    @Override
    public void onTick(Player player) {
        if (player.m_9236_().f_46443_) return;
        if (player.f_19797_ % 10 != 0) return;

        List<Creeper> creepers = player.m_9236_().m_6443_(Creeper.class,
                player.m_20191_().m_82400_(SCARE_RANGE), e -> e.m_6084_());
        for (Creeper creeper : creepers) {
            if (creeper.m_5448_() == player) creeper.m_6710_(null);

            double dx = creeper.m_20185_() - player.m_20185_();
            double dz = creeper.m_20189_() - player.m_20189_();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len < 1.0E-4) {
                dx = 1.0;
                dz = 0.0;
                len = 1.0;
            }
            creeper.m_21573_().m_26519_(
                    creeper.m_20185_() + dx / len * FLEE_DISTANCE,
                    creeper.m_20186_(),
                    creeper.m_20189_() + dz / len * FLEE_DISTANCE,
                    FLEE_SPEED);
        }
    }
}
