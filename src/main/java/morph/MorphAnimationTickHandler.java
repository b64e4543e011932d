/*
 * Keeps the fake entities that RenderHandler builds for morphed players in step with those players
 * on every client tick. onClientTick runs at the END phase, walks the level's players and, through
 * the morph capability, takes one of two paths: a fake player for a player morph, or a
 * LivingEntity fake for an entity-type morph. Each path copies swing, item-use, pose, flags,
 * equipment and rotation. The entity path then calls tickLivingForAnimation, which runs the fake's
 * own tick, writes swing and walk values back afterwards, and then hands off to the bridge and
 * support classes. Walk-animation fields are reached through lazily cached reflective Field
 * objects shared by all entities, and per-player swing state stays in maps keyed by entity id
 * until clearPlayer drops it.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

public class MorphAnimationTickHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Entity types that have already logged a tick exception. Both catch blocks in
     * tickLivingForAnimation consult this set, so each type warns at most once for the life of the
     * class.
     */
    private static final Set<EntityType<?>> warnedTypes = new HashSet<>();

    /**
     * Last attack-animation value written to each player's fake, keyed by the player's entity id.
     * The entity path reads it back as the start of its easing step, and getPrevAttackAnim exposes
     * it; entries stay until clearPlayer removes them.
     */
    private static final Map<Integer, Float> prevAttackAnim = new ConcurrentHashMap<>();
    /**
     * Player swing time recorded next to prevAttackAnim each tick and read by getPrevSwingTime.
     */
    private static final Map<Integer, Integer> prevSwingTime = new ConcurrentHashMap<>();

    /**
     * Each cached Field pairs with a flag that is set even when the lookup fails, so a missing
     * field is searched for once and then treated as absent.
     */
    private static Field walkPosField = null;
    private static boolean walkPosFieldResolved = false;
    private static Field walkSpeedField = null;
    private static boolean walkSpeedFieldResolved = false;

    /**
     * On the first call the field is looked up on the runtime class of entity.f_267362_, first as
     * f_267358_ and then as position, and cached for every later entity. Returns 0.0f when the
     * field was not found or the read throws, so callers always get a number.
     */
    private static float getWalkPosition(LivingEntity entity) {
        if (!walkPosFieldResolved) {
            try { walkPosField = entity.f_267362_.getClass().getDeclaredField("f_267358_"); walkPosField.setAccessible(true); }
            catch (NoSuchFieldException e) {
                try { walkPosField = entity.f_267362_.getClass().getDeclaredField("position"); walkPosField.setAccessible(true); }
                catch (NoSuchFieldException e2) { walkPosField = null; LOGGER.warn("[Morph] WalkAnimationState.position field not found (SRG + mapped fallback failed)"); }
            }
            walkPosFieldResolved = true;
        }
        if (walkPosField == null) return 0.0f;
        try { return walkPosField.getFloat(entity.f_267362_); }
        catch (Exception e) { return 0.0f; }
    }

    /**
     * Does nothing until getWalkPosition has resolved the field, because only the getter performs
     * the lookup. Every caller reads from the source before it writes. Write failures are
     * swallowed.
     */
    private static void setWalkPosition(LivingEntity entity, float pos) {
        if (walkPosField == null) return;
        try { walkPosField.setFloat(entity.f_267362_, pos); }
        catch (Exception e) { /* ignore */ }
    }

    /**
     * Same lazy lookup as getWalkPosition, with the names f_267371_ and then speed. Unlike the
     * position lookup, a miss here logs nothing.
     */
    private static float getWalkSpeed(LivingEntity entity) {
        if (!walkSpeedFieldResolved) {
            try { walkSpeedField = entity.f_267362_.getClass().getDeclaredField("f_267371_"); walkSpeedField.setAccessible(true); }
            catch (NoSuchFieldException e) {
                try { walkSpeedField = entity.f_267362_.getClass().getDeclaredField("speed"); walkSpeedField.setAccessible(true); }
                catch (NoSuchFieldException e2) { walkSpeedField = null; }
            }
            walkSpeedFieldResolved = true;
        }
        if (walkSpeedField == null) return 0.0f;
        try { return walkSpeedField.getFloat(entity.f_267362_); }
        catch (Exception e) { return 0.0f; }
    }

    /**
     * Depends on getWalkSpeed having run first, as setWalkPosition does on its getter.
     */
    private static void setWalkSpeed(LivingEntity entity, float speed) {
        if (walkSpeedField == null) return;
        try { walkSpeedField.setFloat(entity.f_267362_, speed); }
        catch (Exception e) { /* ignore */ }
    }

    private static Field walkSpeedOldField = null;
    private static boolean walkSpeedOldFieldResolved = false;

    /**
     * Third field of the same object, looked up as f_267406_ and then speedOld, again only once
     * and without logging.
     */
    private static float getWalkSpeedOld(LivingEntity entity) {
        if (!walkSpeedOldFieldResolved) {
            try { walkSpeedOldField = entity.f_267362_.getClass().getDeclaredField("f_267406_"); walkSpeedOldField.setAccessible(true); }
            catch (NoSuchFieldException e) {
                try { walkSpeedOldField = entity.f_267362_.getClass().getDeclaredField("speedOld"); walkSpeedOldField.setAccessible(true); }
                catch (NoSuchFieldException e2) { walkSpeedOldField = null; }
            }
            walkSpeedOldFieldResolved = true;
        }
        if (walkSpeedOldField == null) return 0.0f;
        try { return walkSpeedOldField.getFloat(entity.f_267362_); }
        catch (Exception e) { return 0.0f; }
    }

    private static void setWalkSpeedOld(LivingEntity entity, float speedOld) {
        if (walkSpeedOldField == null) return;
        try { walkSpeedOldField.setFloat(entity.f_267362_, speedOld); }
        catch (Exception e) { /* ignore */ }
    }

    /**
     * Copies all three walk values in get-then-set order, so each field is resolved before its
     * setter runs. If a field is missing, its getter returns 0.0f and its setter does nothing, and
     * the target keeps its own value for that field.
     */
    private static void syncWalkAnimation(LivingEntity source, LivingEntity target) {
        setWalkPosition(target, getWalkPosition(source));
        setWalkSpeed(target, getWalkSpeed(source));
        setWalkSpeedOld(target, getWalkSpeedOld(source));
    }

    /**
     * Called only while the player's m_6117_() is true, after the fake has been given the same
     * hand and item.
     */
    private static void syncUseItemRemaining(LivingEntity source, LivingEntity target) {
        MorphUseItemAccess.copyRemaining(source, target);
    }

    /**
     * Passes the player's bed position to m_21250_ and logs it at debug level. Any exception is
     * logged as a warning with the entity type and swallowed, so one entity cannot stop the
     * per-player loop.
     */
    private static void setSleepingPosReflect(LivingEntity target, BlockPos bedPos) {
        try {
            target.m_21250_(bedPos);
            LOGGER.debug("[Morph] Set sleepingPos to {} for entity type {}", bedPos, target.m_6095_());
        }
        catch (Exception e) {
            LOGGER.warn("[Morph] Failed to set sleepingPos for entity {}: {}", target.m_6095_(), e.getMessage());
        }
    }

    /**
     * Runs only in the END phase, and only when the client level exists and mc.m_91104_() is
     * false; it then handles every player in that level.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (mc.m_91104_()) return;

        for (Player player : mc.f_91073_.m_6907_()) {

            int playerId = player.m_19879_();

            // A return inside this lambda skips the rest of the current player only; the loop goes
            // on with the next player.
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {

                // A player morph takes precedence: the entity-type branch runs only when
                // getCurrentPlayerMorph is null.
                PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
                if (playerMorph != null) {
                    RenderHandler.FakePlayerMorph fakeMorph = RenderHandler.ensureFakePlayer(player, playerMorph);
                    // ensureFakePlayer may return null, and then nothing is synced for this player
                    // this tick.
                    if (fakeMorph == null) return;

                    AbstractClientPlayer fakePlayer = fakeMorph.fakePlayer;

                    syncWalkAnimation(player, fakePlayer);

                    // Swing fields are copied straight across. The fake player gets the player's
                    // f_20921_ unchanged, unlike the eased value used on the entity path.
                    fakePlayer.f_20911_ = player.f_20911_;
                    fakePlayer.f_20913_ = player.f_20913_;
                    fakePlayer.f_20912_ = player.f_20912_;

                    fakePlayer.f_20920_ = player.f_20920_;
                    fakePlayer.f_20921_ = player.f_20921_;

                    // Both paths share these maps under the same id, so a later switch to an
                    // entity morph eases from the value stored here.
                    prevAttackAnim.put(playerId, fakePlayer.f_20921_);
                    prevSwingTime.put(playerId, player.f_20913_);

                    // Item use is restarted only when it differs. The fake is given a copy of the
                    // player's stack and begins using it when it is not using the same hand or its
                    // item fails the m_41728_ comparison, so an ongoing use is not restarted every
                    // tick. The remaining count is copied every tick. A fake still using an item
                    // after the player has stopped has its use ended.
                    if (player.m_6117_()) {
                        InteractionHand hand = player.m_7655_();
                        ItemStack playerStack = player.m_21120_(hand);
                        ItemStack fakeStack = fakePlayer.m_21120_(hand);
                        boolean sameHand = fakePlayer.m_6117_() && fakePlayer.m_7655_() == hand;
                        boolean sameItem = sameHand && ItemStack.m_41728_(playerStack, fakeStack);
                        if (!sameHand || !sameItem) {
                            fakePlayer.m_21008_(hand, playerStack.m_41777_());
                            fakePlayer.m_6672_(hand);
                        }
                        syncUseItemRemaining(player, fakePlayer);
                    } else if (fakePlayer.m_6117_()) {
                        fakePlayer.m_5810_();
                    }

                    fakePlayer.m_20124_(player.m_20089_());
                    // When m_5803_() is true and a bed position is present, the fake is placed
                    // there through setSleepingPosReflect; otherwise m_21258_ runs on every tick.
                    if (player.m_5803_() && player.m_21257_().isPresent()) {
                        setSleepingPosReflect(fakePlayer, player.m_21257_().get());
                    } else {
                        fakePlayer.m_21258_();
                    }
                    fakePlayer.m_20260_(player.m_6144_());
                    fakePlayer.m_6858_(player.m_20142_());
                    fakePlayer.m_20282_(player.m_6069_());
                    fakePlayer.m_6853_(player.m_20096_());

                    fakePlayer.m_8061_(EquipmentSlot.MAINHAND, player.m_21120_(InteractionHand.MAIN_HAND));
                    fakePlayer.m_8061_(EquipmentSlot.OFFHAND, player.m_21120_(InteractionHand.OFF_HAND));
                    {
                        // Mirror the head slot, except for one item that is left off the fake player.
                        ItemStack headItem = player.m_6844_(EquipmentSlot.HEAD);
                        if (headItem.m_41720_() == net.minecraft.world.item.Items.f_42680_) {
                            fakePlayer.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
                        } else {
                            fakePlayer.m_8061_(EquipmentSlot.HEAD, headItem);
                        }
                    }
                    // Chest, legs and feet are mirrored without the head slot's item filter.
                    fakePlayer.m_8061_(EquipmentSlot.CHEST, player.m_6844_(EquipmentSlot.CHEST));
                    fakePlayer.m_8061_(EquipmentSlot.LEGS, player.m_6844_(EquipmentSlot.LEGS));
                    fakePlayer.m_8061_(EquipmentSlot.FEET, player.m_6844_(EquipmentSlot.FEET));

                    // The tick counter is copied and m_146867_ runs; f_19859_, f_19860_, f_20884_
                    // and f_20886_ are copied after that call, so these four end the tick equal to
                    // the player's values whatever m_146867_ did to them.
                    fakePlayer.f_19797_ = player.f_19797_;
                    fakePlayer.m_146867_();

                    fakePlayer.f_19859_ = player.f_19859_;
                    fakePlayer.f_19860_ = player.f_19860_;
                    fakePlayer.f_20884_ = player.f_20884_;
                    fakePlayer.f_20886_ = player.f_20886_;
                } else if (cap.getCurrentMorph() != null) {
                    // For an entity-type morph the fake must be a LivingEntity; any other kind, or
                    // null, skips the player.
                    Entity fake = RenderHandler.ensureFakeEntity(player, cap.getCurrentMorph());
                    if (!(fake instanceof LivingEntity livingFake)) return;

                    EntityType<?> morphType = cap.getCurrentMorph();
                    MorphVariant variant = cap.getCurrentVariant();
                    // Variant NBT is applied every tick, but only when the stored variant belongs
                    // to the current morph type, so a variant left over from another type is
                    // ignored.
                    if (variant != null && variant.getType() == morphType) {
                        MorphVariantHandler.applyVariantToEntity(livingFake, morphType, variant.getNbtData());
                    }
                    livingFake.f_20911_ = player.f_20911_;
                    livingFake.f_20913_ = player.f_20913_;
                    livingFake.f_20912_ = player.f_20912_;
                    // Eases the fake's attack animation halfway toward swing time divided by 6 on
                    // each tick. Example: a previous value of 0.2 and a swing time of 3 give a
                    // target of 0.5 and a new value of 0.2 + 0.3 * 0.5 = 0.35. When the player is
                    // not swinging, the value drops straight to 0. The eased value is the one
                    // stored, though tickLivingForAnimation later sets f_20921_ to the target
                    // without easing.
                    if (player.f_20911_ && player.f_20913_ > 0) {
                        float prev = prevAttackAnim.getOrDefault(playerId, 0.0f);
                        float target = (float) player.f_20913_ / 6.0f;
                        livingFake.f_20921_ = prev + (target - prev) * 0.5f;
                    } else {
                        livingFake.f_20921_ = 0.0f;
                    }
                    prevAttackAnim.put(playerId, livingFake.f_20921_);
                    prevSwingTime.put(playerId, player.f_20913_);

                    // Same item-use mirroring as in the fake-player branch.
                    if (player.m_6117_()) {
                        InteractionHand hand = player.m_7655_();
                        ItemStack playerStack = player.m_21120_(hand);
                        ItemStack fakeStack = livingFake.m_21120_(hand);
                        boolean sameHand = livingFake.m_6117_() && livingFake.m_7655_() == hand;
                        boolean sameItem = sameHand && ItemStack.m_41728_(playerStack, fakeStack);
                        if (!sameHand || !sameItem) {
                            livingFake.m_21008_(hand, playerStack.m_41777_());
                            livingFake.m_6672_(hand);
                        }
                        syncUseItemRemaining(player, livingFake);
                    } else if (livingFake.m_6117_()) {
                        livingFake.m_5810_();
                    }

                    // The pose comes from RenderHandler.morphRenderPose, not from the player's own
                    // pose as on the fake-player path.
                    livingFake.m_20124_(RenderHandler.morphRenderPose(player));
                    if (player.m_5803_() && player.m_21257_().isPresent()) {
                        setSleepingPosReflect(livingFake, player.m_21257_().get());
                    } else {
                        livingFake.m_21258_();
                    }
                    livingFake.m_20260_(player.m_6144_());
                    livingFake.m_6858_(player.m_20142_());
                    livingFake.m_20282_(player.m_6069_());
                    livingFake.m_6853_(player.m_20096_());
                    // For camels, the player's m_6144_() flag chooses between m_245138_ and
                    // m_246761_ on every tick.
                    if (morphType == EntityType.f_243976_ && livingFake instanceof Camel camelFake) {
                        if (player.m_6144_()) {
                            camelFake.m_245138_();
                        } else {
                            camelFake.m_246761_();
                        }
                    }
                    livingFake.f_19797_ = player.f_19797_;

                    // Yaw-type fields get the MorphFacing offset added, and pitch fields are
                    // multiplied by its sign. Example: a player yaw of 30 with an offset of 180
                    // gives 210, and a pitch of 20 with a sign of -1 gives -20.
                    float yawOff = MorphFacing.worldOffset(livingFake);
                    float pitchSign = MorphFacing.pitchSign(livingFake);
                    livingFake.m_146922_(player.m_146908_() + yawOff);
                    livingFake.m_146926_(player.m_146909_() * pitchSign);
                    livingFake.f_20883_ = player.f_20883_ + yawOff;
                    livingFake.f_20885_ = player.f_20885_ + yawOff;
                    livingFake.f_20884_ = player.f_20884_ + yawOff;
                    livingFake.f_20886_ = player.f_20886_ + yawOff;
                    livingFake.f_19859_ = player.f_19859_ + yawOff;
                    livingFake.f_19860_ = player.f_19860_ * pitchSign;
                    livingFake.m_146867_();

                    syncMobDefaultEquipment(player, livingFake);
                    RenderHandler.syncEndermanCarriedBlock(player, livingFake);
                    // The species id comes from the variant NBT, or is an empty string when there
                    // is no variant. It is computed again for the state animations below.
                    if (CobblemonSupport.isCobblemonType(morphType)) {
                        String cobbleSpecies = variant != null
                                ? CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData()) : "";
                        CobblemonSupport.syncMovementToFake(player, livingFake, cobbleSpecies);
                    }
                    // Runs after equipment, carried block and Cobblemon movement are synced, so
                    // the fake's own tick sees them.
                    tickLivingForAnimation(player, livingFake);

                    McaSupport.syncPanic(player, livingFake);

                    // Water state is updated before isWaterState is read below, so WaterAnimal
                    // fakes see the state of this tick.
                    RenderHandler.updateWaterState(player);

                    if (livingFake instanceof WaterAnimal) {
                        RenderHandler.applyWaterStateToFake(livingFake, RenderHandler.isWaterState(player.m_20148_()));
                    }
                    // The puff target is 2 when a Monster passing m_6084_() and not m_5833_() has
                    // m_20280_ below 16.0, searched in the player's box grown by 4.0. It is 1 when
                    // any other non-player LivingEntity passing m_6084_() has m_20280_ below 42.0
                    // within a box grown by 6.5, and 0 otherwise. The state moves one step per
                    // tick: from 0 with a target of 2 it reads 1 now and 2 on the next tick.
                    if (morphType == EntityType.f_20516_ && livingFake instanceof Pufferfish puf) {
                        boolean hostileNear = !player.m_9236_().m_6443_(Monster.class,
                                player.m_20191_().m_82400_(4.0), e -> e.m_6084_() && !e.m_5833_() && e.m_20280_(player) < 16.0).isEmpty();
                        boolean anyNear = !player.m_9236_().m_6443_(LivingEntity.class,
                                player.m_20191_().m_82400_(6.5), e -> e.m_6084_() && e != player && !(e instanceof Player) && e.m_20280_(player) < 42.0).isEmpty();
                        int target = hostileNear ? 2 : (anyNear ? 1 : 0);
                        if (puf.m_29631_() < target) {
                            puf.m_29618_(Math.min(target, puf.m_29631_() + 1));
                        } else if (puf.m_29631_() > target) {
                            puf.m_29618_(Math.max(target, puf.m_29631_() - 1));
                        }
                    }

                    if (CobblemonSupport.isCobblemonType(morphType)) {
                        String cobbleSpecies = variant != null
                                ? CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData()) : "";
                        CobblemonSupport.syncStateAnimations(player, livingFake, cobbleSpecies);
                    }

                    // The mod bridges run after the vanilla sync and the entity tick, and each
                    // gets the player and the fake.
                    ModdedMorphAnimationBridge.onTick(player, livingFake);

                    MutantMonsterBridge.onTick(player, livingFake);

                    AzureLibAnimationBridge.onTick(player, livingFake);

                    AlexsMobsSupport.syncHeadless(player, livingFake);
            // Mowzie animation bridge and its diagnostics.
            MowzieAnimationBridge.onTick(player, livingFake);
            MowzieAnimationBridge.checkPinRan(player, livingFake);
            MowzieAnimationBridge.autoWalkDiagnostics(player, livingFake);
                }
            });
        }
    }

    /**
     * Runs the fake's own tick while keeping the player's animation values in control. It
     * positions the fake, copies walk animation and motion, and runs m_8119_ between
     * MorphHeldStill begin and end. It then restores swing state and rewrites walk values. Any
     * throwable is caught and logged once per type, and the result is reported as tickOk to
     * ModdedMorphAnimationBridge.markTickOk.
     */
    private static void tickLivingForAnimation(Player player, LivingEntity livingFake) {
        boolean tickOk = true;
        try {
            // Sync fake position to player
            livingFake.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());

            // Airborne Mowzie morphs only keep the walk cycle when shouldWalkCycle allows it.
            boolean morphAirborne = MowzieWalkState.isAirborne(player)
                    && MowzieAnimationBridge.isMowzieMorph(livingFake);
            // For an airborne Mowzie morph, walk values are copied only when shouldWalkCycle
            // allows. The same pair of flags gates the final walk write below and triggers
            // neutralizeApparentMovement before the tick.
            boolean airWalking = morphAirborne && MowzieWalkState.shouldWalkCycle(player);
            if (!morphAirborne || airWalking) {
                syncWalkAnimation(player, livingFake);
            }
            // Copy the player's motion; when standing still only the vertical part is kept
            Vec3 playerDelta = player.m_20184_();
            // playerMoving also decides later whether walk speeds are zeroed and the fake is
            // pinned back to the player.
            boolean playerMoving = MowzieWalkState.isMoving(playerDelta);
            livingFake.m_20256_(playerMoving ? playerDelta : new Vec3(0, playerDelta.f_82480_, 0));
            // Clear AI movement intent every tick; hold the movement controller when the fake should stay still.
            MowzieWalkState.clearAiIntent(livingFake);
            if (MowzieWalkState.shouldHoldNav(livingFake, player)) {
                MowzieWalkState.holdMovementController(livingFake);
            }

            {
                // Swing state is saved here because AcBeamClient.drive and m_8119_ both run before
                // it is restored.
                int savedSwingTime = player.f_20913_;
                boolean savedSwinging = player.f_20911_;
                float savedAttackAnim = livingFake.f_20921_;
                // Errors from AcBeamClient are ignored so they cannot prevent the entity tick.
                try { AcBeamClient.drive(livingFake, player); } catch (Throwable ignored) {}
                if (morphAirborne && !airWalking) {
                    MowzieWalkState.neutralizeApparentMovement(livingFake);
                }
                // shouldHoldNav is called again instead of reusing the earlier result, and this
                // value alone decides whether MorphHeldStill.end runs in the finally block.
                boolean heldStill = MowzieWalkState.shouldHoldNav(livingFake, player);
                MorphHeldStill.begin(livingFake, player.m_20148_(), heldStill);
                try {
                    // Catching here keeps the restore steps below running after a failed entity
                    // tick; tickOk becomes false and the type is warned about once.
                    livingFake.m_8119_();
                } catch (Throwable t) {
                    tickOk = false;
                    if (!warnedTypes.contains(livingFake.m_6095_())) {
                        LOGGER.warn("[Morph] entity tick exception ({}): {}", livingFake.m_6095_().m_147048_(), t.getMessage());
                        warnedTypes.add(livingFake.m_6095_());
                    }
                } finally {
                    if (heldStill) {
                        MorphHeldStill.end(livingFake);
                    }
                }
                MorphSlideWatch.tick(player, livingFake);
                // The species is read again from the capability; a missing capability or variant
                // gives an empty string.
                if (CobblemonSupport.isCobblemonType(livingFake.m_6095_())) {
                    String species = player.getCapability(
                            MorphCapabilityProvider.MORPH_CAP)
                        .map(c -> {
                            return c.getCurrentVariant() != null
                                    ? CobblemonSupport.speciesIdFromEntityNbt(
                                            c.getCurrentVariant().getNbtData())
                                    : "";
                        }).orElse("");
                    CobblemonSupport.applyAnimationTimeScale(player, livingFake,
                            CobblemonSupport.walkAnimSpeedScale(species));
                    CobblemonSupport.playCryOnSpeciesChange(player, species);
                }
                // Hydra: force its breath animation fields while the ability key is held.
                if (livingFake.getClass().getName().contains("EntityHydra")
                        && MorphEventHandler.isAbilityKeyHeld(player.m_20148_())) {
                    // Public fields are looked up by name, and each is expected to hold an array
                    // whose first element is set. A missing field throws and ends the block
                    // through the ignored catch, and a value of another type is skipped.
                    try {
                        Field fBreath = livingFake.getClass().getField("isBreathing");
                        Object breathArr = fBreath.get(livingFake);
                        if (breathArr instanceof boolean[] ba && ba.length > 0) ba[0] = true;
                        Field fProg = livingFake.getClass().getField("breathProgress");
                        Object progArr = fProg.get(livingFake);
                        if (progArr instanceof float[] fa && fa.length > 0) fa[0] = 1.0f;
                        Field fPrev = livingFake.getClass().getField("prevBreathProgress");
                        Object prevArr = fPrev.get(livingFake);
                        if (prevArr instanceof float[] fa2 && fa2.length > 0) fa2[0] = 1.0f;
                    } catch (Throwable ignored) {}
                }
                // Restore the swing state from the player after the entity tick.
                livingFake.f_20913_ = savedSwingTime;
                livingFake.f_20911_ = savedSwinging;
                livingFake.f_20912_ = player.f_20912_;
                // Same swing time / 6 target as the entity path, but without easing: a swing time
                // of 3 gives 0.5.
                if (player.f_20911_ && player.f_20913_ > 0) {
                    livingFake.f_20921_ = (float) player.f_20913_ / 6.0f;
                } else {
                    livingFake.f_20921_ = 0.0f;
                }

            EntityType<?> walkType = livingFake.m_6095_();
            // A walk-speed multiplier per entity type, multiplied further for Cobblemon species.
            // The phase scale stays 1 for every other type.
            float walkSpeedMult = AnimationMasterFix.getAnimSpeedMult(walkType);
                // Cobblemon species scale the walk speed and phase.
                float walkPhaseScale = 1.0f;
                if (CobblemonSupport.isCobblemonType(walkType)) {
                    String walkSpecies = player.getCapability(
                            MorphCapabilityProvider.MORPH_CAP)
                        .map(c -> {
                            return c.getCurrentVariant() != null
                                    ? CobblemonSupport.speciesIdFromEntityNbt(
                                            c.getCurrentVariant().getNbtData())
                                    : "";
                        }).orElse("");
                    walkSpeedMult *= CobblemonSupport.animationSpeedMultiplier(walkSpecies);
                    walkPhaseScale = CobblemonSupport.walkAnimPhaseScale(walkSpecies);
                }
                // Speeds are the player's walk values times the multiplier: a speed of 0.4 with a
                // multiplier of 1.5 gives 0.6. Both are forced to 0 when the player is not moving.
                float walkSpeed = getWalkSpeed(player) * walkSpeedMult;
                float walkSpeedOld = getWalkSpeedOld(player) * walkSpeedMult;
                if (!playerMoving) {
                    walkSpeed = 0.0f;
                    walkSpeedOld = 0.0f;
                }
                // For a player standing still, the fake is pinned back to the player's position
                // after its own tick. Its motion is zeroed with m_20334_, old-position data is
                // refreshed, and f_19867_ is set from f_19787_.
                if (!playerMoving) {
                    livingFake.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                    livingFake.m_20334_(0.0, 0.0, 0.0);
            MowzieWalkState.refreshOldPosition(livingFake);
                    livingFake.f_19867_ = livingFake.f_19787_;
                }
                if (!morphAirborne || airWalking) {
                    // Walk position is multiplied by the phase scale: a position of 10 with a
                    // scale of 0.5 becomes 5.
                    setWalkPosition(livingFake, getWalkPosition(player) * walkPhaseScale);
                    setWalkSpeed(livingFake, walkSpeed);
                    setWalkSpeedOld(livingFake, walkSpeedOld);
                }

                MorphRabbitHop.apply(livingFake, playerMoving);
            }
        } catch (Throwable t) {
            tickOk = false;
            if (!warnedTypes.contains(livingFake.m_6095_())) {
                LOGGER.warn("[Morph] tickLivingForAnimation exception ({}): {}", livingFake.m_6095_().m_147048_(), t.getMessage());
                warnedTypes.add(livingFake.m_6095_());
            }
        }
        // Reported on every call; true only when neither the entity tick nor the rest of this
        // method threw.
        ModdedMorphAnimationBridge.markTickOk(player.m_19879_(), tickOk);
    }

    /**
     * Sets hand slots by rule. If both player hands are empty, the listed types get a fixed
     * main-hand item and an empty off hand, and every other type gets both hands empty. If either
     * hand holds something, both slots are copied from the player, so an empty hand stays empty.
     * Armor slots always follow the player.
     */
    private static void syncMobDefaultEquipment(Player player, LivingEntity livingFake) {
        ItemStack playerMain = player.m_21120_(InteractionHand.MAIN_HAND);
        ItemStack playerOff = player.m_21120_(InteractionHand.OFF_HAND);

        EntityType<?> type = livingFake.m_6095_();
        if (type == null) return;

        boolean playerHasMain = !playerMain.m_41619_();
        boolean playerHasOff = !playerOff.m_41619_();

        if (!playerHasMain && !playerHasOff) {
            // Player is unarmed: show the mob's default weapon.
            if (type == EntityType.f_20524_ || type == EntityType.f_20481_) {
                livingFake.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(net.minecraft.world.item.Items.f_42411_));
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else if (type == EntityType.f_20497_) {
                livingFake.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(net.minecraft.world.item.Items.f_42425_));
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else if (type == EntityType.f_20511_ || type == EntityType.f_20512_) {
                livingFake.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(net.minecraft.world.item.Items.f_42430_));
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else if (type == EntityType.f_20513_) {
                livingFake.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(net.minecraft.world.item.Items.f_42717_));
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else if (type == EntityType.f_20493_) {
                livingFake.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(net.minecraft.world.item.Items.f_42386_));
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else {
                livingFake.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            }
        } else {
            // Player holds an item: mirror copies of the player's stacks.
            livingFake.m_8061_(EquipmentSlot.MAINHAND, playerMain.m_41777_());
            livingFake.m_8061_(EquipmentSlot.OFFHAND, playerOff.m_41777_());
        }

        livingFake.m_8061_(EquipmentSlot.HEAD, player.m_6844_(EquipmentSlot.HEAD));
        livingFake.m_8061_(EquipmentSlot.CHEST, player.m_6844_(EquipmentSlot.CHEST));
        livingFake.m_8061_(EquipmentSlot.LEGS, player.m_6844_(EquipmentSlot.LEGS));
        livingFake.m_8061_(EquipmentSlot.FEET, player.m_6844_(EquipmentSlot.FEET));
    }

    /**
     * Both accessors return 0 for a player with no entry, such as one never synced or already
     * cleared.
     */
    public static float getPrevAttackAnim(int playerId) { return prevAttackAnim.getOrDefault(playerId, 0.0f); }
    public static int getPrevSwingTime(int playerId) { return prevSwingTime.getOrDefault(playerId, 0); }

    /**
     * Drops all per-player state held here and in AzureLibAnimationBridge and CobblemonSupport for
     * one entity id. Entries stay in the maps for any id that is never passed here.
     */
    public static void clearPlayer(int entityId) {
        prevAttackAnim.remove(entityId);
        prevSwingTime.remove(entityId);
        AzureLibAnimationBridge.clearPlayer(entityId);
        CobblemonSupport.clearAnimScale(entityId);
        CobblemonSupport.clearStateAnimations(entityId);
        CobblemonSupport.clearPassiveTicks(entityId);
    }
}
