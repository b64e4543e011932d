/*
 * Replaces the first-person arm drawn for a morphed player. onRenderArm reads the morph
 * capability: a player morph goes to renderPlayerMorphArm, a living mob morph from
 * RenderHandler.ensureFakeEntity goes to renderMobArm, and a non-living or absent morph leaves the
 * event untouched. Both render paths first copy the real player's pose onto the fake with syncPose
 * and animate a player model from the real player. They then draw one arm part into the event's
 * pose stack and buffer source with its packed light. Every push on the pose stack is popped
 * before returning, so the caller's transforms are left as they were.
 */
package morph;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Hands the player's morphed arm rendering over to the morph form instead of
 * their own player arms.
 */
public class MorphHandRenderHandler {

    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        // Without a local player there is nothing to draw, and the event proceeds uncanceled.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null)
            return;
        // When m_5833_ reports true the event is left as it is.
        if (player.m_5833_())
            return;

        // One partial-tick value is read here and passed to every later step, so the pose sync,
        // the swing smoothing and the animation age agree within the frame.
        float partialTick = Minecraft.m_91087_().m_91296_();

        // A player morph takes precedence over a mob morph.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(mc -> {
            // A non-null player morph is drawn and the lambda returns, so the mob type below is
            // not consulted in that case.
            PlayerMorphData playerData = mc.getCurrentPlayerMorph();
            if (playerData != null) {
                renderPlayerMorphArm(event, player, playerData, partialTick);
                return;
            }

            EntityType<?> type = mc.getCurrentMorph();
            if (type == null)
                return;

            Entity cached = RenderHandler.ensureFakeEntity(player, type);

            if (cached instanceof LivingEntity livingFake) {
                // Only living morphs replace the arm; others keep the vanilla one.
                event.setCanceled(true);
                renderMobArm(event, player, livingFake, type, partialTick);
                return;
            }
        });
    }

    // --- Player morph: arm drawn from the fake player's model ---

    private static void renderPlayerMorphArm(RenderArmEvent event, Player realPlayer,
                                             PlayerMorphData morphData, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        RenderHandler.FakePlayerMorph fake =
                RenderHandler.ensureFakePlayer(realPlayer, morphData);
        // A null fake means the event stays uncanceled and the vanilla arm is drawn.
        if (fake == null)
            return;
        AbstractClientPlayer fakePlayer = fake.fakePlayer;

        event.setCanceled(true);

        EntityRenderer<? super AbstractClientPlayer> raw =
                mc.m_91290_().m_114382_(fakePlayer);
        // The PlayerModel cast below relies on this check, and this return comes before the pose
        // stack is pushed.
        if (!(raw instanceof PlayerRenderer playerRenderer))
            return;
        PlayerModel<AbstractClientPlayer> model =
                (PlayerModel<AbstractClientPlayer>) playerRenderer.m_7200_();

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource bufferSource = event.getMultiBufferSource();
        int packedLight = event.getPackedLight();
        HumanoidArm arm = event.getArm();

        poseStack.m_85836_();

        // syncPose runs first because the f_20921_ value copied into the model just below is the
        // smoothed swing it writes.
        syncPose(realPlayer, fakePlayer, partialTick);
        // The m_6973_ animation call is made only for an AbstractClientPlayer; other Player types
        // leave the model with its previous pose.
        if (realPlayer instanceof AbstractClientPlayer acp) {
            // Animate with the real player's age, head yaw and pitch.
            model.m_6973_(acp, 0.0F, 0.0F, acp.f_19797_ + partialTick,
                    acp.f_20885_, acp.m_146909_());
        }
        model.f_102608_ = fakePlayer.f_20921_;

        // The render type is built from the fake player, not the real one.
        RenderType rt = model.m_103119_(fakePlayer.m_108560_());
        VertexConsumer vc = bufferSource.m_6299_(rt);
        // RIGHT selects the f_102811_ part, and any other arm value draws f_102812_. The overlay
        // comes from LivingEntityRenderer.m_115338_ on the fake with a zero second argument.
        if (arm == HumanoidArm.RIGHT) {
            model.f_102811_.m_104306_(poseStack, vc, packedLight,
                    LivingEntityRenderer.m_115338_(fakePlayer, 0.0F),
                    1.0F, 1.0F, 1.0F, 1.0F);
        } else {
            model.f_102812_.m_104306_(poseStack, vc, packedLight,
                    LivingEntityRenderer.m_115338_(fakePlayer, 0.0F),
                    1.0F, 1.0F, 1.0F, 1.0F);
        }

        poseStack.m_85849_();
    }

    // --- Mob morph: arm drawn from the mob's humanoid model ---

    private static void renderMobArm(RenderArmEvent event, Player realPlayer,
                                     LivingEntity fakeEntity, EntityType<?> morphType,
                                     float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();

        // The real player's model supplies the animated arm pose.
        EntityRenderer<?> rRaw = dispatcher.m_114382_(realPlayer);
        // The PlayerModel cast below relies on this check.
        if (!(rRaw instanceof PlayerRenderer pr))
            return;
        PlayerModel<AbstractClientPlayer> pModel =
                (PlayerModel<AbstractClientPlayer>) pr.m_7200_();

        // The fake mob renderer's model is the one that gets drawn.
        EntityRenderer<? super LivingEntity> mRaw = dispatcher.m_114382_(fakeEntity);
        if (!(mRaw instanceof LivingEntityRenderer<?, ?> lr))
            return;

        // Only humanoid models have arms to draw.
        Object rawModel = lr.m_7200_();
        if (!(rawModel instanceof HumanoidModel<?> hModel))
            return;

        // Per-type hand settings supply whether player arm parts are copied, the six offset values
        // written below and the scale.
        HandInfoLoader.HandInfoData hi = HandInfoLoader.get(morphType);

        PoseStack ps = event.getPoseStack();
        MultiBufferSource bs = event.getMultiBufferSource();
        int pl = event.getPackedLight();
        HumanoidArm arm = event.getArm();

        ps.m_85836_();

        // As in the player path, the sync comes before the fake's f_20921_ is read into hModel.
        syncPose(realPlayer, fakeEntity, partialTick);
        if (realPlayer instanceof AbstractClientPlayer acp) {
            // Animate with the real player's age, head yaw and pitch.
            pModel.m_6973_(acp, 0.0F, 0.0F, acp.f_19797_ + partialTick,
                    acp.f_20885_, acp.m_146909_());
        }

        hModel.f_102608_ = fakeEntity.f_20921_;

        // The copy happens after pModel was animated, so the mob arms take this frame's player
        // pose. The offsets from hi are then written over both arm parts whether or not they were
        // copied.
        if (hi.useHumanoidArms) {
            hModel.f_102811_.m_104315_(pModel.f_102811_);
            hModel.f_102812_.m_104315_(pModel.f_102812_);
        }
        hModel.f_102811_.f_104200_ = hi.rightArmX;
        hModel.f_102811_.f_104201_ = hi.rightArmY;
        hModel.f_102811_.f_104202_ = hi.rightArmZ;
        hModel.f_102812_.f_104200_ = hi.leftArmX;
        hModel.f_102812_.f_104201_ = hi.leftArmY;
        hModel.f_102812_.f_104202_ = hi.leftArmZ;
        hModel.f_102610_ = false;

        // This inner push scopes the scale, so the first pop below undoes it and the second
        // balances the push taken before syncPose.
        ps.m_85836_();
        // Arms not copied from the player use the morph's configured scale.
        if (!hi.useHumanoidArms) {
            // The scale is uniform on all three axes: for example, 0.5 halves the arm in every
            // direction around the current origin.
            ps.m_85841_(hi.scale, hi.scale, hi.scale);
        }

        // The render type comes from the mob renderer applied to the fake entity, not from the
        // player renderer.
        RenderType rt = hModel.m_103119_(mRaw.m_5478_(fakeEntity));
        VertexConsumer vc = bs.m_6299_(rt);
        if (arm == HumanoidArm.RIGHT) {
            hModel.f_102811_.m_104306_(ps, vc, pl,
                    LivingEntityRenderer.m_115338_(fakeEntity, 0.0F),
                    1.0F, 1.0F, 1.0F, 1.0F);
        } else {
            hModel.f_102812_.m_104306_(ps, vc, pl,
                    LivingEntityRenderer.m_115338_(fakeEntity, 0.0F),
                    1.0F, 1.0F, 1.0F, 1.0F);
        }

        ps.m_85849_();
        ps.m_85849_();
    }

    // --- Helpers ---

    /**
     * Copies the player's position, rotation, movement flags, swing and
     * item-use state onto the morph entity.
     */
    private static void syncPose(Player player, LivingEntity target, float pt) {
        // Each value is read from the real player at call time and written onto the target in
        // place, so the fake holds the state of the latest frame that called this.
        target.m_20359_(player);
        target.m_146922_(player.m_146908_());
        target.m_146926_(player.m_146909_());
        target.f_20885_ = player.f_20885_;
        target.f_20883_ = player.f_20883_;
        target.f_20884_ = player.f_20884_;
        target.f_20886_ = player.f_20886_;
        target.f_19860_ = player.f_19860_;
        target.f_19859_ = player.f_19859_;
        target.m_6853_(player.m_20096_());
        target.m_20260_(player.m_6144_());
        target.m_6858_(player.m_20142_());
        // The swing is smoothed with the partial tick rather than copied raw, and both render
        // paths feed this value into the model's f_102608_.
        target.f_20921_ = RenderUtils.getSmoothAttackAnim(player, pt);
        target.f_20913_ = player.f_20913_;
        target.f_20911_ = player.f_20911_;
        target.f_20912_ = player.f_20912_;

        // While m_6117_ is true, the item in the player's m_7655_ hand is put into the same hand
        // of the target and m_6672_ is called with that hand; otherwise m_5810_ is called on the
        // target.
        if (player.m_6117_()) {
            InteractionHand hand = player.m_7655_();
            target.m_21008_(hand, player.m_21120_(hand));
            target.m_6672_(hand);
        } else {
            target.m_5810_();
        }
    }

}
