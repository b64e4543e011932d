package morph;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class MorphCommonEventHandler {
    private static final Map<UUID, GuardianLaserData> activeLasers = new ConcurrentHashMap<>();

    private static class GuardianLaserData {
        LivingEntity target;
        int ticksRemaining;
        float totalDamage;

        GuardianLaserData(LivingEntity target, int duration) {
            this.target = target;
            this.ticksRemaining = duration;
            this.totalDamage = 0;
        }
    }

    private static void startGuardianLaser(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        LivingEntity target = findLaserTarget(player, 15.0);
        if (target == null) {
            player.m_5661_(Component.m_237115_("morph.ability.guardian.no_target_found"), true);
            return;
        }

        activeLasers.put(player.m_20148_(), new GuardianLaserData(target, 100));
        NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(), target.m_19879_(), 1));
        player.m_5496_(SoundEvents.f_12001_, 1.5F, 1.0F);
        player.m_5661_(Component.m_237110_("morph.ability.guardian.lock_on", target.m_7755_().getString()), true);
    }

    private static void sendGuardianLaserStop(Player player) {
        NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(), -1, 2));
    }

    private static void tickGuardianLaser(Player player) {
        UUID uuid = player.m_20148_();
        GuardianLaserData data = activeLasers.get(uuid);
        if (data == null) return;

        Level level = player.m_9236_();
        if (level.f_46443_) return;

        if (data.target == null || !data.target.m_6084_() || data.target.m_20280_(player) > 400.0) {
            activeLasers.remove(uuid);
            sendGuardianLaserStop(player);
            player.m_5661_(Component.m_237110_("morph.ability.guardian.lost", String.format("%.1f", data.totalDamage)), true);
            return;
        }

        data.ticksRemaining--;
        if (data.ticksRemaining <= 0) {
            activeLasers.remove(uuid);
            sendGuardianLaserStop(player);
            player.m_5661_(Component.m_237110_("morph.ability.guardian.complete", String.format("%.1f", data.totalDamage)), true);
            return;
        }

        // Manually point the player directly at the target (forced lock-on)
        Vec3 targetPos = data.target.m_20182_().m_82520_(0, data.target.m_20206_()/2.0F, 0);
        Vec3 playerPos = player.m_20182_().m_82520_(0, player.m_20192_(), 0);
        Vec3 direction = targetPos.m_82546_(playerPos).m_82541_();

        double horizontalDist = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        float yaw = (float) (Math.atan2(direction.f_82481_, direction.f_82479_) * 180.0 / Math.PI) - 90.0F;
        float pitch = (float) -(Math.atan2(direction.f_82480_, horizontalDist) * 180.0 / Math.PI);

        player.m_146922_(yaw);
        player.m_146926_(pitch);
        player.m_5616_(yaw);
        player.f_19859_ = yaw;
        player.f_19860_ = pitch;
        player.f_20886_ = yaw;

        // Deal damage every 10 ticks
        if (data.ticksRemaining % 10 == 0) {
            float damage = 2.0F;
            data.target.m_6469_(player.m_269291_().m_269333_(player), damage);
            data.totalDamage += damage;
            player.m_5634_(damage * 0.5F);
            data.target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 40, 2, false, false));
        }

        // Draw Laser Beams
        Vec3 eyePos = player.m_20182_().m_82520_(0, player.m_20192_(), 0);
        Vec3 targetCenter = data.target.m_20182_().m_82520_(0, data.target.m_20206_()/2.0F, 0);
        Vec3 laserDir = targetCenter.m_82546_(eyePos);
        double dist = laserDir.m_82553_();
        Vec3 normalized = laserDir.m_82541_();

        for (int i = 0; i < 20; i++) {
            double progress = (double)i / 20.0;
            double x = eyePos.f_82479_ + normalized.f_82479_ * dist * progress;
            double y = eyePos.f_82480_ + normalized.f_82480_ * dist * progress;
            double z = eyePos.f_82481_ + normalized.f_82481_ * dist * progress;
            
            level.m_7106_(ParticleTypes.f_175830_, x, y, z, 0, 0, 0);
            if (i % 3 == 0) {
                level.m_7106_(ParticleTypes.f_123795_, x, y, z, 0, 0, 0);
            }
        }

        if (data.ticksRemaining % 20 == 0) {
            player.m_5496_(SoundEvents.f_12001_, 0.5F, 1.2F);
        }
    }

}
