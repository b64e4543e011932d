package morph;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Morph hooks for other mods, posted on MinecraftForge.EVENT_BUS.
 */
public class MorphEvent extends PlayerEvent {

    public MorphEvent(Player player) {
        super(player);
    }

    /** Posted before {@code /morph transform}; cancelling it stops the morph. */
    @Cancelable
    public static class Morph extends MorphEvent {
        private final EntityType<?> morphType;

        public Morph(Player player, EntityType<?> morphType) {
            super(player);
            this.morphType = morphType;
        }

        public EntityType<?> getMorphType() {
            return morphType;
        }
    }

    /** Posted when a player leaves and their morph is dropped. */
    public static class Demorph extends MorphEvent {
        public Demorph(Player player) {
            super(player);
        }
    }
}
