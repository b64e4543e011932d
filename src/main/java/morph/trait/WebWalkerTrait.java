package morph.trait;

import net.minecraft.world.entity.player.Player;

/**
 * Trait: Web walker - walk on cobwebs without slowdown.
 */
public class WebWalkerTrait implements MorphTrait {
    
    @Override
    public String getType() {
        // Matches the "web_walker" key used in VanillaTraitRegistry.
        return "web_walker";
    }
    
    @Override
    public void onTick(Player player) {
        // No per-tick behaviour
    }
}
