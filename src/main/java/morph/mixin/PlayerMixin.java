package morph.mixin;

import morph.MorphCapabilityProvider;
import morph.MorphEyeHeight;
import morph.PlayerMorphData;
import morph.SecurityCraftIdentityStore;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerMixin {

    private static long lastScHeadLog = 0;

    @Inject(method = "getStandingEyeHeight(Lnet/minecraft/world/entity/Pose;Lnet/minecraft/world/entity/EntityDimensions;)F",
            at = @At("HEAD"), cancellable = true)
    private void morphosof$morphStandingEyeHeight(Pose pose, EntityDimensions dims, CallbackInfoReturnable<Float> cir) {
        float morphed = MorphEyeHeight.standingEyeFor((Entity) (Object) this);
        // Morph göz yüksekliği yoksa vanilla değeri kalır.
        if (morphed <= 0.0F) {
            return;
        }
        cir.setReturnValue(MorphEyeHeight.poseEyeHeight(pose, morphed));
    }

    /**
     * Sunucu tarafında kafa yuvası boşken, taklit edilen oyuncunun kafasını
     * (SkullOwner'lı oyuncu kafası) döndürür.
     */
    @Inject(method = "getItemBySlot", at = @At("HEAD"), cancellable = true)
    private void morphosof$scFakeHead(EquipmentSlot slot, CallbackInfoReturnable<ItemStack> cir) {
        if (slot != EquipmentSlot.HEAD) {
            return;
        }
        try {
            Player self = (Player) (Object) this;
            // Yalnızca sunucu tarafı.
            if (!(self instanceof ServerPlayer)) {
                return;
            }
            if (!self.m_150109_().f_35975_.get(3 /* head */).m_41619_()) {
                return;
            }
            // Önce capability, yoksa SecurityCraft kimlik deposu.
            PlayerMorphData data = null;
            try {
                data = self.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve()
                        .map(cap -> cap.getCurrentPlayerMorph()).orElse(null);
            } catch (Throwable ignored) {}
            if (data == null) {
                data = SecurityCraftIdentityStore.getMorphIdentity(self.m_20148_());
            }
            if (data == null || data.getPlayerName() == null) {
                return;
            }
            // A fake head = a PLAYER HEAD item whose SkullOwner is the mimicked player.
            ItemStack head = new ItemStack(Items.f_42680_);
            CompoundTag skull = new CompoundTag();
            skull.m_128359_("Name", data.getPlayerName());
            if (data.getPlayerUUID() != null) skull.m_128362_("Id", data.getPlayerUUID());
            head.m_41784_().m_128365_("SkullOwner", skull);
            cir.setReturnValue(head);

            long now = System.currentTimeMillis();
            if (now - lastScHeadLog > 5000) {
                lastScHeadLog = now;
                LoggerFactory.getLogger("Morphosof")
                        .info("[MorphSC] Kafa kandırması AKTİF: sahte oyuncu kafası verildi -> {}", data.getPlayerName());
            }
        } catch (Throwable ignored) {}
    }
}
