package morph.trait;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Trait: Warden-style sniffing - periodic detection ability with cooldown.
 * 
 * Mechanic:
 * - A sniff starts automatically every 8 seconds
 * - Sniff emits particles in a circle around the player
 * - At the end of the sniff, nearby entities get the Glowing effect
 * - Shows player all living entities within 30 blocks for 5 seconds
 */
public class WardenSniffingTrait implements MorphTrait {
    
    /**
     * Measured start to start, because tickCounter keeps counting while sniffing. A sniff starting
     * at tick 0 detects at tick 60, and the next one starts at tick 160.
     */
    private static final int SNIFF_COOLDOWN = 160; // 8 seconds between sniffs
    private static final int SNIFF_DURATION = 60; // 3 seconds of actual sniffing animation
    private static final double SNIFF_RANGE = 30.0; // 30 block detection range
    private static final int GLOW_DURATION = 100; // 5 seconds of glow detection
    
    private int tickCounter = 0;
    private int sniffingTimer = 0;
    private boolean isSniffing = false;
    
    @Override
    public String getType() {
        return "warden_sniffing";
    }
    
    @Override
    public void onTick(Player player) {
        // Timers advance only when f_46443_ is false, so the cycle is counted in one place.
        if (player.m_9236_().f_46443_) {
            return;
        }
        
        tickCounter++;
        
        // While sniffing, the cooldown check below is skipped, but tickCounter has already been
        // incremented above.
        if (isSniffing) {
            sniffingTimer++;
            
            // Emit particles during sniffing animation
            if (sniffingTimer % 5 == 0) {
                spawnSniffParticles(player);
            }
            
            // End sniffing and apply effects
            if (sniffingTimer >= SNIFF_DURATION) {
                isSniffing = false;
                sniffingTimer = 0;
                detectAndMarkEntities(player);
            }
            return;
        }
        
        // Check cooldown for next sniff
        if (tickCounter >= SNIFF_COOLDOWN) {
            tickCounter = 0;
            startSniffing(player);
        }
    }
    
    /**
     * Start a sniff animation and effect.
     */
    private void startSniffing(Player player) {
        isSniffing = true;
        sniffingTimer = 0;
        
        // Play Warden sniff sound
        player.m_5496_(SoundEvents.f_215770_, 1.5F, 1.0F);
        
        // Apply brief visual effect
        player.m_7292_(new MobEffectInstance(
            MobEffects.f_216964_,
            SNIFF_DURATION,
            0,
            false,
            false,
            false
        ));
        
        // Send feedback
        if (player.m_9236_() instanceof ServerLevel) {
            player.m_5661_(
                Component.m_237115_("morph.ability.warden.sniff"),
                true
            );
        }
    }
    
    /**
     * Spawn sniff particles around the player.
     */
    private void spawnSniffParticles(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        
        // Spawn particles in a circle around the player
        double radius = 10.0;
        int particleCount = 8;
        
        for (int i = 0; i < particleCount; i++) {
            // Eight points at 45-degree steps on a ring of radius 10, with 2 particles at each
            // point.
            double angle = (i / (double) particleCount) * Math.PI * 2.0;
            double x = player.m_20185_() + Math.cos(angle) * radius;
            double y = player.m_20186_() + player.m_20192_();
            double z = player.m_20189_() + Math.sin(angle) * radius;
            
            serverLevel.m_8767_(
                ParticleTypes.f_235898_,
                x, y, z,
                2,
                0.2, 0.2, 0.2,
                0.02
            );
        }
    }
    
    /**
     * Detect nearby entities and mark them with glow effect.
     */
    private void detectAndMarkEntities(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        
        // Find all living entities within range
        AABB searchBox = player.m_20191_().m_82400_(SNIFF_RANGE);
        
        List<LivingEntity> nearbyEntities = serverLevel.m_6443_(
            LivingEntity.class,
            searchBox,
            entity -> entity != player && entity.m_6084_() && !entity.m_5833_()
        );
        
        // When nothing is found, the sound and the player's effect below are skipped.
        if (nearbyEntities.isEmpty()) {
            player.m_5661_(
                Component.m_237115_("morph.ability.warden.sniff_none"),
                true
            );
            return;
        }
        
        // Mark all nearby entities with glow
        int markedCount = 0;
        for (LivingEntity entity : nearbyEntities) {
            entity.m_7292_(new MobEffectInstance(
                MobEffects.f_19619_,
                GLOW_DURATION,
                0,
                false,
                false,
                true
            ));
            
            // Spawn marker particles at the entity's mid-height
            serverLevel.m_8767_(
                ParticleTypes.f_235902_,
                entity.m_20185_(),
                entity.m_20186_() + entity.m_20206_() / 2.0F,
                entity.m_20189_(),
                3,
                0.3, 0.5, 0.3,
                0.0
            );
            
            markedCount++;
        }
        
        // Play detection completion sound
        player.m_5496_(SoundEvents.f_215775_, 1.0F, 1.2F);
        
        // Apply awareness effect on player
        player.m_7292_(new MobEffectInstance(
            MobEffects.f_19596_,
            SNIFF_COOLDOWN,
            1,
            false,
            true,
            true
        ));
        
        // Send feedback
        player.m_5661_(
            Component.m_237110_(
                markedCount == 1 ? "morph.ability.warden.detected_one" : "morph.ability.warden.detected_many",
                markedCount
            ),
            true
        );
    }
    
    /**
     * Resets all three fields, so a re-apply waits a full 160 ticks before sniffing.
     */
    @Override
    public void onApply(Player player) {
        // Reset any state
        tickCounter = 0;
        sniffingTimer = 0;
        isSniffing = false;
    }
    
    /**
     * Removing the trait mid-sniff drops that sniff without running detection.
     */
    @Override
    public void onRemove(Player player) {
        // Clean up state
        tickCounter = 0;
        sniffingTimer = 0;
        isSniffing = false;
    }
}
