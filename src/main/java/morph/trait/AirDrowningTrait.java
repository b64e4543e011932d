package morph.trait;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.IMorphCapability;
import morph.MorphCapabilityProvider;
import morph.MorphCommonEventHandler;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Trait: Air drowning - a water creature runs out of air on land and then drowns,
 * as fish do. In water the air supply stays full.
 *
 * <p>Morphs that {@link MorphCommonEventHandler#isWaterMob} names are already dried out by the
 * aquatic rule of the morph tick (with its own HUD), so the trait leaves those alone and only
 * acts for other morphs that carry it (for example through the innate-traits config).
 */
public class AirDrowningTrait implements MorphTrait {

    private static final float DROWN_DAMAGE = 2.0F;

    /** Per player: {ticks spent on land, tick count of the last update}. */
    private static final Map<UUID, int[]> LAND_TICKS = new ConcurrentHashMap<>();

    @Override
    public String getType() {
        return "air_drowning";
    }

    @Override
    public void onTick(Player player) {
        if (player.m_9236_().f_46443_) return;
        UUID id = player.m_20148_();

        EntityType<?> morph = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(IMorphCapability::getCurrentMorph).orElse(null);
        if (morph != null && MorphCommonEventHandler.isWaterMob(morph)) {
            LAND_TICKS.remove(id);
            return;
        }

        int maxAir = player.m_6062_();
        if (player.m_20069_() || player.m_5833_() || player.m_150110_().f_35937_) {
            if (LAND_TICKS.remove(id) != null) player.m_20301_(maxAir);
            return;
        }

        int now = player.f_19797_;
        int[] state = LAND_TICKS.get(id);
        // A gap in the updates (trait was off) starts a fresh count.
        if (state == null || now - state[1] > 1 || now < state[1]) state = new int[] {0, now};
        state[0]++;
        state[1] = now;
        LAND_TICKS.put(id, state);

        int ticks = state[0];
        player.m_20301_(Math.max(0, maxAir - ticks));
        if (ticks >= maxAir && (ticks - maxAir) % 20 == 0) {
            player.m_6469_(player.m_269291_().m_269063_(), DROWN_DAMAGE);
        }
    }

    @Override
    public void onRemove(Player player) {
        if (LAND_TICKS.remove(player.m_20148_()) != null) player.m_20301_(player.m_6062_());
    }
}
