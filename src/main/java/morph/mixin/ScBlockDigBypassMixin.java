package morph.mixin;

import java.lang.reflect.Method;

import morph.MorphCapabilityProvider;
import morph.PlayerMorphData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Morph altındayken, sahibi taklit edilen oyuncu olan bir SecurityCraft
 * bloğu kazılırken aynı blokta REQUIRED_TICKS tick dolunca sunucuya
 * STOP_DESTROY_BLOCK paketi gönderir.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class ScBlockDigBypassMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    private static final int REQUIRED_TICKS = 12;

    private static long lastLog = 0;
    private static long digBlockKey = Long.MIN_VALUE;
    private static int digTicks = 0;

    private static Class<?> ioOwnableClass;
    private static Method ownerGetter;

    private static boolean scResolved = false;

    @Inject(method = "continueDestroyBlock", at = @At("HEAD"))
    private void morphosof$bypassScOwnerDig(BlockPos pos, Direction dir, CallbackInfoReturnable<Boolean> cir) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.f_91073_ == null) return;
            Player player = mc.f_91074_;

            // Yalnızca aktif bir oyuncu morph'u varken.
            PlayerMorphData morph = null;
            try {
                morph = player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve()
                        .map(cap -> cap.getCurrentPlayerMorph()).orElse(null);
            } catch (Throwable ignored) {}
            if (morph == null || morph.getPlayerUUID() == null) return;

            BlockEntity be = mc.f_91073_.m_7702_(pos);
            Object owner = getScOwner(be);
            if (owner == null) return;

            if (!scOwnerMatches(owner, morph)) return;

            long key = pos.m_121878_();
            if (key != digBlockKey) {
                digBlockKey = key;
                digTicks = 0;
            }
            digTicks++;

            if (digTicks >= REQUIRED_TICKS) {
                digTicks = 0;
                if (mc.m_91403_() != null) {
                    mc.m_91403_().m_104955_(
                            new ServerboundPlayerActionPacket(
                                    ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                                    pos, dir));
                }
                logOnce("[MorphSC] Reinforced kırma bypass uygulandı -> " + morph.getPlayerName());
            }
        } catch (Throwable ignored) {}
    }

    private static boolean scOwnerMatches(Object owner, PlayerMorphData morph) {
        try {
            String uuid = owner.getClass().getMethod("getUUID").invoke(owner) != null
                    ? String.valueOf(owner.getClass().getMethod("getUUID").invoke(owner)) : null;
            String name = owner.getClass().getMethod("getName").invoke(owner) != null
                    ? String.valueOf(owner.getClass().getMethod("getName").invoke(owner)) : null;

            if (uuid != null && !uuid.isEmpty() && !"ownerUUID".equalsIgnoreCase(uuid)) {
                // gerçek eşleşme
                if (uuid.equalsIgnoreCase(morph.getPlayerUUID().toString())) {
                    return true;
                }
            }
            if (name != null && !name.isEmpty() && morph.getPlayerName() != null) {
                // UUID yoksa ya da yer tutucuysa ada göre eşleştir.
                if (("ownerUUID".equalsIgnoreCase(uuid) || uuid == null || uuid.isEmpty()))
                    return name.equalsIgnoreCase(morph.getPlayerName());
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static Object getScOwner(BlockEntity be) {
        try {
            if (!scResolved) {
                scResolved = true;
                ioOwnableClass = Class.forName("net.geforcemods.securitycraft.api.IOwnable");
                ownerGetter = ioOwnableClass.getMethod("getOwner");
            }
            if (ioOwnableClass == null || ownerGetter == null || be == null) return null;
            if (!ioOwnableClass.isInstance(be)) return null;
            return ownerGetter.invoke(be);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void logOnce(String message) {
        long now = System.currentTimeMillis();
        if (now - lastLog > 5000) {
            lastLog = now;
            LOGGER.info(message);
        }
    }
}
