/*
 * Handles a player trying to sleep in a bed: if the player is currently morphed into an entity
 * type outside a fixed allowed set, it sets a BedSleepingProblem on the event and sends the player
 * a translated message.
 */
package morph;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "morphosof", bus = Mod.EventBusSubscriber.Bus.FORGE)

public class MorphSleepHandler {

    @SubscribeEvent
    public static void onPlayerSleep(PlayerSleepInBedEvent event) {
        
        Player player = event.getEntity(); 

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(capability -> {         // Oyuncunun Morph olup olmadığını kontrol et
            IMorphCapability cap = (IMorphCapability)capability;
            EntityType<?> morphType = cap.getCurrentMorph();
            // Players with no current morph, or without the capability at all, keep the event
            // untouched and sleep normally.
            if (morphType == null) return; 

            if (!canSleepAsMorph(morphType)) {
                
                event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);         // Uyku isteğini reddet
                
                player.m_5661_(Component.m_237115_("morph.message.sleep.generic"), true);          // Mesaj göster (Çeviri dosyasından)
            }
        });
    }
    
    private static boolean canSleepAsMorph(EntityType<?> type) {          // Yalnızca izin verilen morph türleri yatabilir
        
        // Only these three EntityType constants, compared by identity, may sleep; every other
        // morph type is refused.
        return type == EntityType.f_20532_ || 
               type == EntityType.f_20492_ || 
               type == EntityType.f_20494_;
    }
}
