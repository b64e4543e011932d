/*
 * On the client, after every tick, checks whether the local player's current morph is one specific
 * entity type and, if so, ties one specific mob effect to the level's day cycle. During night the
 * effect is kept on the player, and during day it is removed. Nothing happens when there is no
 * player, no level, no capability, or a different morph.
 */
package morph;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "morphosof", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class MorphNightHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both the START and END phases, so filtering to END runs this
        // logic once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        Player player = mc.f_91074_;
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = ((IMorphCapability) cap).getCurrentMorph();
            if (morphType == null) return;

            if (morphType != EntityType.f_20494_) return;

            // Reduces the running time to a position within one 24000-tick day. For example, 36500
            // becomes 12500, which falls in the night range below.
            long timeOfDay = mc.f_91073_.m_46468_() % 24000;
            boolean isNight = timeOfDay >= 12000 && timeOfDay < 24000;

            if (isNight) {
                MobEffectInstance current = player.m_21124_(MobEffects.f_19609_);
                // Refresh only when the effect is missing or about to run out.
                if (current == null || current.m_19557_() <= 2) {
                    // The instance lasts 20000 ticks at amplifier 0, with both ambient and
                    // particle flags false.
                    player.m_7292_(new MobEffectInstance(
                            MobEffects.f_19609_,
                            20000,
                            0,
                            false,
                            false
                    ));
                }
            } else {
                // This removes the effect whatever applied it, on every non-night tick while this
                // morph is active.
                player.m_21195_(MobEffects.f_19609_);
            }
        });
    }
}
