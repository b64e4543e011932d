package morph;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Morph olmuş oyuncuların ve sahte oyuncu varlıklarının isim etiketini gizler.
 */
public class MorphNameTagHandler
{
    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event)
    {
        Entity entity = event.getEntity();
        // Only players are handled, so the fake-player check below also sees players only.
        if (!(entity instanceof Player player)) return;

        // Morph aktifse etiket gizlenir
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            // Either a creature morph or a player morph hides the tag.
            if (cap.getCurrentMorph() != null || cap.getCurrentPlayerMorph() != null)
                event.setResult(Event.Result.DENY);
        });

        // Sahte oyuncu varlıklarının etiketi de gizlenir
        if (RenderHandler.isFakePlayerEntity(entity))
            event.setResult(Event.Result.DENY);
    }
}
