/*
 * Routes Forge events for players into MorphTraitHandler. Each END-phase player tick runs the
 * active traits' ticks and a periodic sweep of blocked effects. Detonations drop players with
 * ExplosionImmunityTrait from the affected list, and blocked effects are denied to players with
 * RadiationImmunityTrait. A hurt is canceled when an active trait claims it, and attacks whose
 * source's m_7639_ is a player are forwarded to that player's traits. Most handlers return early
 * when the player's m_9236_().f_46443_ flag is set, and three of them run at HIGH priority.
 */
package morph.trait;

import com.mojang.logging.LogUtils;

import java.util.List;

import morph.MorphNuclear;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class MorphTraitEventHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both START and END phases, so filtering to END makes traits
        // tick once per game tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        if (!player.m_9236_().f_46443_) {
            MorphTraitHandler.tickTraits(player);
            sweepBlockedEffects(player);
        }
    }

    /**
     * Radyasyon bagisikligi varken yasakli efektleri her 20 tickte bir siler.
     * Efekt listesi {@link MorphNuclear#BLOCKED_EFFECT_IDS} ile saglanir.
     */
    private static void sweepBlockedEffects(Player player) {
        // The sweep runs only when f_19797_ is a multiple of 20: at 40 it runs, from 41 to 59 it
        // returns. A blocked effect gained at 41 can therefore last until 60.
        if (player.f_19797_ % 20 != 0) return;
        // The trait lookup comes after the modulo test, so getActiveTraits is built only on sweep
        // ticks.
        if (!MorphTraitHandler.playerHasTrait(player, RadiationImmunityTrait.class)) return;
        // Any Throwable from parsing, the registry or the id list ends the sweep quietly, and ids
        // later in the list wait for the next sweep tick.
        try {
            for (String effectId : MorphNuclear.BLOCKED_EFFECT_IDS) {
                ResourceLocation rl = ResourceLocation.m_135820_(effectId);
                // An id that m_135820_ cannot turn into a location is skipped rather than ending
                // the loop.
                if (rl == null) continue;
                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(rl);
                if (effect != null && player.m_21023_(effect)) {
                    player.m_21195_(effect);
                    LOGGER.info("[MorphTrait] yasakli efekt silindi: {} ({})", effectId,
                            player.m_7755_().getString());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Patlama bagisikligi olan oyunculari etkilenen varliklar listesinden cikarir.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        List<Entity> affected = event.getAffectedEntities();
        // A null or empty list leaves nothing to filter.
        if (affected == null || affected.isEmpty()) return;
        // The loop walks backwards so that remove(i) only shifts entries already visited. With
        // three entries and index 1 removed, index 0 is still the next one read. The list must be
        // mutable.
        for (int i = affected.size() - 1; i >= 0; i--) {
            Entity e = affected.get(i);
            if (e instanceof Player player
                    && MorphTraitHandler.playerHasTrait(player, ExplosionImmunityTrait.class)) {
                // remove(int) removes by index, not by object.
                affected.remove(i);
            }
        }
    }

    /** Radyasyon bagisikligi: yasakli efektler uygulanmadan once reddedilir. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
        // Without an effect instance there is no effect whose id could be checked.
        if (event.getEffectInstance() == null) return;
        if (!MorphTraitHandler.playerHasTrait(player, RadiationImmunityTrait.class)) return;
        try {
            // An effect with no registry key gets a null id and is left allowed.
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_());
            if (id != null && MorphNuclear.isBlockedEffect(id.toString())) {
                // Only blocked ids get DENY; every other effect keeps its default result, and a
                // Throwable here also leaves it untouched.
                event.setResult(Event.Result.DENY);
            }
        } catch (Throwable ignored) { }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        // MorphTraitHandler.onDamage stops at the first trait that returns true, and that single
        // answer cancels the whole hurt.
        if (MorphTraitHandler.onDamage(player, event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            LOGGER.debug("Trait blocked damage for player {}", player.m_7755_().getString());
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // The attacker comes from the damage source's m_7639_, while event.getEntity() is the
        // target; sources without a player attacker are ignored.
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        MorphTraitHandler.onAttack(player, event.getEntity());
    }
}
