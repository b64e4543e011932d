/*
 * Answers the family entry, UUID and gender getters of PlayerSaveData from a borrowed identity.
 * Each hook reads the save data's world and player UUID through McaSupport and stops if a needed
 * value is missing. It then asks McaSupport for a replacement and sets it only when non-null.
 * Every hook catches Throwable, so any failure leaves the original getter to run.
 */
package morph.mixin;

import java.util.UUID;

import morph.McaSupport;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "forge.net.conczin.mca.server.world.data.PlayerSaveData")
public abstract class McaPlayerSaveDataMixin {

    @Inject(method = "getFamilyEntry", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void morphosof$borrowedFamilyEntry(CallbackInfoReturnable<Object> cir) {
        try {
            // this is held as Object because the mixin is not the target type at compile time.
            // McaSupport takes the raw object.
            Object self = this;
            ServerLevel world = McaSupport.saveDataWorld(self);
            UUID playerUuid = McaSupport.saveDataUuid(self);
            // Without both a world and a UUID no lookup is made, and the original getFamilyEntry
            // runs.
            if (world == null || playerUuid == null) return;

            Object node = McaSupport.identityFamilyNode(world, playerUuid);
            if (node != null) {
                cir.setReturnValue(node);
            }
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "getUUID", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void morphosof$borrowedUuid(CallbackInfoReturnable<UUID> cir) {
        try {
            // This getter needs only the player UUID, not the world.
            UUID playerUuid = McaSupport.saveDataUuid(this);
            if (playerUuid == null) return;
            // A null identity means none is borrowed for this player, so the stored UUID is
            // returned as usual.
            UUID identity = McaSupport.identityOf(playerUuid);
            if (identity != null) {
                cir.setReturnValue(identity);
            }
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "getGender", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void morphosof$borrowedGender(CallbackInfoReturnable<Object> cir) {
        try {
            Object self = this;
            ServerLevel world = McaSupport.saveDataWorld(self);
            UUID playerUuid = McaSupport.saveDataUuid(self);
            // The same guard as getFamilyEntry applies: both values must be present before asking
            // for a gender.
            if (world == null || playerUuid == null) return;
            Object gender = McaSupport.identityGender(world, playerUuid);
            if (gender != null) {
                cir.setReturnValue(gender);
            }
        } catch (Throwable ignored) {
        }
    }
}
