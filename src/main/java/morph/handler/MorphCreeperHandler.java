package morph.handler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.IMorphCapability;
import morph.MorphCapabilityProvider;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles charged Creeper effects when a morphed Creeper is struck by lightning.
 * <p>
 * Detects when a player morphed as a Creeper takes lightning damage
 * and marks the player for enhanced explosion effects. Uses thread-safe storage
 * to track charged status across events.
 * </p>
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MorphCreeperHandler {
    // Key: Player UUID, Value: Charged status
    private static final Map<UUID, Boolean> creeperCharged = new ConcurrentHashMap<>();

    /**
     * Flags a player whose current morph matches the checked type when any attack of the checked
     * source type hits them. The flag stays set until clearPlayer removes it, and a repeat hit
     * just stores true again.
     */
    @SubscribeEvent
    public static void onLivingAttack_ChargedCreeper(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Check if damage is from lightning using modern DamageTypes API
        if (!event.getSource().m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268450_)) return;
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morph = cap.getCurrentMorph();
            if (morph == EntityType.f_20558_) {
                creeperCharged.put(player.m_20148_(), true);
                // Play a sound to signal the charged state
                player.m_9236_().m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_11836_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });
    }

    // Accessor for other systems
    public static boolean isCharged(UUID uuid) {
        // A UUID that was never flagged or has been cleared reads as false, so callers need no
        // null check.
        return creeperCharged.getOrDefault(uuid, false);
    }

    // Clears the charged status of a player
    public static void clearPlayer(UUID uuid) {
        // Removing a UUID that is not present changes nothing.
        creeperCharged.remove(uuid);
    }
}
