/*
 * Freezes the Mowzie walk animation on a fake morph entity at the point it is read for drawing, by
 * passing it to MowzieAnimationBridge and then flagging MowzieWalkState.
 */
package morph;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mowzie yürüme animasyonunu, fake morph entity'si çizilmeden hemen önce (okuma noktasında) dondurur.
 */
public final class MorphWalkReadSite {
    private static final Logger LOGGER =
        LoggerFactory.getLogger("Morphosof");
    /**
     * Makes the first successful freeze log exactly once per session; compareAndSet lets only one
     * caller win, even across threads.
     */
    private static final AtomicBoolean APPLIED_LOGGED = new AtomicBoolean(false);

    private MorphWalkReadSite() {}

    public static void freeze(Entity entity) {
        // Passes a partial tick of 0.
        freeze(entity, 0f);
    }

    public static void freeze(Entity entity, float partialTick) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            Player player = mc != null ? mc.f_91074_ : null;
            // Without a local player there is nothing to measure distance against, so nothing is
            // frozen.
            if (player == null || entity == null) {
                return;
            }
            if (!MowzieWalkState.isFakeMorph(entity)) {
                return;
            }
            if (!(entity instanceof LivingEntity living)) {
                return;
            }
            // Oyuncunun kendisi dışındaki entity'ler yalnız 3 blok içindeyse (kare mesafe 9) dondurulur
            if (entity != player && entity.m_20280_(player) > 9.0) {
                return;
            }
            // When the bridge reports no freeze, the read-site flag is not set and nothing is
            // logged.
            if (!MowzieAnimationBridge.freezeForRender(player, living, partialTick)) {
                return;
            }
            MowzieWalkState.markReadSiteFreeze();
            if (APPLIED_LOGGED.compareAndSet(false, true)) {
                LOGGER.info("[Morph] okuma-noktasi yurume dondurmasi ilk kez calisti (EntityRenderDispatcher#render girisi)");
            }
        } catch (Throwable ignored) {
            // Dondurma yan iş: hangi yol olursa olsun çizimi bozmaz.
        }
    }
}
