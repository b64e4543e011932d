/*
 * Controls which creatures target a player: an ally never targets its owner, and a morphed player
 * is spared by creatures paired with their morph type. Both Forge handlers read the player's morph
 * capability and compare the morph type with the other creature's m_6095_() value, using five
 * fixed type sets and the same rules in the same order. onLivingSetTarget cancels the targeting
 * event when a rule matches, while onLivingHurtDostDusman skips its retaliation. When
 * Config.HOSTILE_MODE is on, the helper predicates widen the hostile check beyond HOSTILE_GROUP.
 */
package morph;

import java.util.Set;

import morph.handler.MutantMorphHandler;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "morphosof", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MorphHostileHandler {

    /**
     * Set.of builds immutable sets and throws on a duplicate element within one call, so no list
     * may repeat a type, although one type may appear in several sets.
     */
    private static final Set<EntityType<?>> HOSTILE_GROUP = Set.of(
            EntityType.f_20501_, EntityType.f_20530_, EntityType.f_20458_, EntityType.f_20562_,
            EntityType.f_20531_, EntityType.f_20524_, EntityType.f_20481_, EntityType.f_20497_,
            EntityType.f_20558_, EntityType.f_20566_, EntityType.f_20551_, EntityType.f_20479_,
            EntityType.f_20554_, EntityType.f_20495_, EntityType.f_20511_, EntityType.f_20512_,
            EntityType.f_20456_, EntityType.f_20568_, EntityType.f_20493_, EntityType.f_20513_,
            EntityType.f_20509_, EntityType.f_20491_, EntityType.f_217015_, EntityType.f_20521_,
            EntityType.f_20453_, EntityType.f_20468_, EntityType.f_20526_, EntityType.f_20459_,
            EntityType.f_20518_, EntityType.f_20563_, EntityType.f_20455_, EntityType.f_20496_,
            EntityType.f_20565_, EntityType.f_20500_, EntityType.f_20523_, EntityType.f_20567_);

    /**
     * Together with HOSTILE_GROUP this set forms a one-way rule: a morph from here is not targeted
     * by HOSTILE_GROUP attackers, but a HOSTILE_GROUP morph gets no protection from these
     * attackers.
     */
    private static final Set<EntityType<?>> IRON_GOLEM_GROUP = Set.of(
            EntityType.f_20460_,
            EntityType.f_20528_);

    /**
     * The passive, neutral and fish sets protect only within themselves: a morph in one of them is
     * spared by attackers whose type is in that same set.
     */
    private static final Set<EntityType<?>> PASSIVE_ANIMALS = Set.of(
            EntityType.f_20557_, EntityType.f_20504_, EntityType.f_20520_, EntityType.f_20510_,
            EntityType.f_20555_, EntityType.f_20517_, EntityType.f_20452_, EntityType.f_20553_,
            EntityType.f_20505_, EntityType.f_20457_, EntityType.f_20560_, EntityType.f_20503_,
            EntityType.f_20525_, EntityType.f_20502_, EntityType.f_20466_, EntityType.f_20488_,
            EntityType.f_20550_, EntityType.f_20508_, EntityType.f_20549_, EntityType.f_20490_,
            EntityType.f_20559_, EntityType.f_147039_, EntityType.f_217012_, EntityType.f_20482_,
            EntityType.f_271264_, EntityType.f_243976_, EntityType.f_20492_, EntityType.f_20494_,
            EntityType.f_217014_);

    private static final Set<EntityType<?>> NEUTRAL_ANIMALS = Set.of(
            EntityType.f_20499_, EntityType.f_20514_, EntityType.f_20507_,
            EntityType.f_147035_, EntityType.f_20531_);

    private static final Set<EntityType<?>> FISH_GROUP = Set.of(
            EntityType.f_20556_, EntityType.f_20519_, EntityType.f_20489_,
            EntityType.f_20516_, EntityType.f_20480_, EntityType.f_147034_);

    /**
     * A null type is never hostile. Otherwise, membership in HOSTILE_GROUP counts, or an
     * m_20674_() category equal to MobCategory.MONSTER; any throwable from that lookup yields
     * false.
     */
    private static boolean isHostileType(EntityType<?> type) {
        if (type == null) {
            return false;
        }
        if (HOSTILE_GROUP.contains(type)) {
            return true;
        }
        try {
            MobCategory category = type.m_20674_();
            return category == MobCategory.MONSTER;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Judges the live entity rather than its type: membership of its m_6095_() value in
     * HOSTILE_GROUP, or implementing Enemy, which can cover creatures outside the fixed set.
     */
    private static boolean isHostileEntity(LivingEntity e) {
        if (e == null) {
            return false;
        }
        if (HOSTILE_GROUP.contains(e.m_6095_())) {
            return true;
        }
        return e instanceof Enemy;
    }

    /**
     * Bir canlının oyuncuyu hedef almasını engeller: oyuncunun müttefiki sahibini hedeflemez,
     * morph'lu oyuncu ise kendi türü ve dost gruplarındaki canlılar tarafından hedeflenmez.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onLivingSetTarget(net.minecraftforge.event.entity.living.LivingChangeTargetEvent event) {
        // Runs before the morph rules and needs no capability. When allyOwnerOf returns a player
        // whose m_20148_() equals that of the new target, the ally's targeting is cancelled.
        net.minecraft.world.entity.LivingEntity possibleAlly = event.getEntity();
        if (possibleAlly != null
                && event.getNewTarget() instanceof net.minecraft.world.entity.player.Player allyTarget) {
            net.minecraft.world.entity.player.Player allyOwner = MutantMorphHandler.allyOwnerOf(possibleAlly);
            if (allyOwner != null && allyOwner.m_20148_().equals(allyTarget.m_20148_())) {
                event.setCanceled(true);
                return;
            }
        }
        // A target that is not a player, including a null new target, leaves the event untouched.
        if (!(event.getNewTarget() instanceof net.minecraft.world.entity.player.Player player)) {
            return;
        }
        net.minecraft.world.entity.LivingEntity attacker = event.getEntity();
        if (attacker == null) {
            return;
        }
        // Players without the capability or with no current morph are not shielded by the rules
        // below. The rules run in order and the first match decides, because every cancel is
        // followed by return.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(capability -> {
            EntityType<?> morphType = capability.getCurrentMorph();
            if (morphType == null) {
                return;
            }
            // Compares the attacker's m_6095_() with the morph type by reference. For example, a
            // player morphed into type X is never targeted by a creature of type X.
            if (attacker.m_6095_() == morphType) {
                event.setCanceled(true);
                return;
            }
            // Only with Config.HOSTILE_MODE on is a hostile morph spared by every attacker that
            // isHostileEntity accepts, not just those in HOSTILE_GROUP.
            if (Config.HOSTILE_MODE.get()) {
                if (isHostileType(morphType) && isHostileEntity(attacker)) {
                    event.setCanceled(true);
                    return;
                }
            }
            if (IRON_GOLEM_GROUP.contains(morphType)) {
                if (HOSTILE_GROUP.contains(attacker.m_6095_())) {
                    event.setCanceled(true);
                    return;
                }
            }
            // A HOSTILE_GROUP morph targeted by an IRON_GOLEM_GROUP creature returns without
            // cancelling, so the golem keeps its target and the later group checks are skipped.
            if (HOSTILE_GROUP.contains(morphType)) {
                if (IRON_GOLEM_GROUP.contains(attacker.m_6095_())) {
                    return;
                }
            }
            if (PASSIVE_ANIMALS.contains(morphType)) {
                if (PASSIVE_ANIMALS.contains(attacker.m_6095_())) {
                    event.setCanceled(true);
                    return;
                }
            }
            if (NEUTRAL_ANIMALS.contains(morphType)) {
                if (NEUTRAL_ANIMALS.contains(attacker.m_6095_())) {
                    event.setCanceled(true);
                    return;
                }
            }
            if (FISH_GROUP.contains(morphType)) {
                if (FISH_GROUP.contains(attacker.m_6095_())) {
                    event.setCanceled(true);
                    return;
                }
            }
            // Reached only with a non-null morphType. If the capability also holds a player morph,
            // targeting by any player is cancelled, whatever groups morphType is in.
            if (capability.getCurrentPlayerMorph() != null) {
                if (attacker instanceof net.minecraft.world.entity.player.Player) {
                    event.setCanceled(true);
                }
            }
        });
    }

    /** Morph'lu oyuncunun vurduğu canlı, dost grubunda değilse oyuncuyu hedef alır. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onLivingHurtDostDusman(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        // Only hits whose m_7639_() is a player count. The hurt creature must be a Mob, and zero
        // or negative damage never provokes it.
        if (!(event.getSource().m_7639_() instanceof net.minecraft.world.entity.player.Player player)) {
            return;
        }
        if (!(event.getEntity() instanceof net.minecraft.world.entity.Mob mob)) {
            return;
        }
        if (event.getAmount() <= 0) {
            return;
        }
        // Mirrors onLivingSetTarget in the same order, but a match here means no retaliation and
        // there is no player-morph rule. A creature whose m_5448_() is already the player is left
        // alone.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(capability -> {
            EntityType<?> morphType = capability.getCurrentMorph();
            if (morphType == null) {
                return;
            }
            if (mob.m_6095_() == morphType) {
                return;
            }
            if (mob.m_5448_() == player) {
                return;
            }
            if (Config.HOSTILE_MODE.get()) {
                if (isHostileType(morphType) && isHostileEntity(mob)) {
                    return;
                }
            }
            if (IRON_GOLEM_GROUP.contains(morphType)) {
                if (HOSTILE_GROUP.contains(mob.m_6095_())) {
                    return;
                }
            }
            if (HOSTILE_GROUP.contains(morphType)) {
                // Unlike onLivingSetTarget, where this pairing only skips cancellation, here it
                // also skips retaliation: a golem hit by a player with a HOSTILE_GROUP morph is
                // not made to target them.
                if (IRON_GOLEM_GROUP.contains(mob.m_6095_())) {
                    return;
                }
            }
            if (PASSIVE_ANIMALS.contains(morphType)) {
                if (PASSIVE_ANIMALS.contains(mob.m_6095_())) {
                    return;
                }
            }
            if (NEUTRAL_ANIMALS.contains(morphType)) {
                if (NEUTRAL_ANIMALS.contains(mob.m_6095_())) {
                    return;
                }
            }
            if (FISH_GROUP.contains(morphType)) {
                if (FISH_GROUP.contains(mob.m_6095_())) {
                    return;
                }
            }
            // Reached only when no pairing matched. For example, with HOSTILE_MODE off, a player
            // with a FISH_GROUP morph who hits a HOSTILE_GROUP mob not yet targeting them gets
            // m_6710_(player) called on that mob.
            mob.m_6710_(player);
        });
    }
}
