package morph.trait;

import morph.IMorphCapability;
import morph.MorphCapabilityProvider;
import morph.MorphCommonEventHandler;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Trait: Enderman water teleport - when wet (water or rain) the player blinks away to a
 * dry spot, once a second while it stays wet.
 *
 * <p>The Enderman and Mutant Enderman morphs already get the full water/rain teleport rule
 * (intervals, damage, rain chains) from the morph tick, so the trait leaves those alone and
 * only acts for other morphs that carry it (for example through the innate-traits config).
 */
public class EndermanWaterTeleportTrait implements MorphTrait {

    private static final int TELEPORT_INTERVAL_TICKS = 20;

    @Override
    public String getType() {
        return "enderman_water_teleport";
    }

    @Override
    public void onTick(Player player) {
        if (player.m_9236_().f_46443_ || !player.m_6084_()) return;
        if (player.m_7500_() || player.m_5833_()) return;
        if (!(player.m_20069_() || player.m_20070_())) return;
        if (player.f_19797_ % TELEPORT_INTERVAL_TICKS != 0) return;

        EntityType<?> morph = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(IMorphCapability::getCurrentMorph).orElse(null);
        if (coveredByMorphTick(morph)) return;

        MorphCommonEventHandler.morphEndermanTeleport(player);
    }

    private static boolean coveredByMorphTick(EntityType<?> morph) {
        if (morph == null) return false;
        if (morph == EntityType.f_20566_) return true;
        ResourceLocation key = EntityType.m_20613_(morph);
        return key != null && "mutantmonsters:mutant_enderman".equals(key.toString());
    }
}
