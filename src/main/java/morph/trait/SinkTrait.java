package morph.trait;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class SinkTrait implements MorphTrait {

    @Override
    public String getType() {
        return "sink";
    }

    @Override
    public void onTick(Player player) {
        if (player.m_9236_().f_46443_) return;

        if (player.m_20069_() && !player.m_6144_()) {
            // Suda dikey hiz kucukken oyuncuyu hafifce asagi cek.
            Vec3 motion = player.m_20184_();
            // The push only applies while vertical speed is in (-0.08, 0.05]. For example, 0.0
            // becomes -0.02. At -0.08 or below, this trait adds nothing more.
            if (motion.f_82480_ > -0.08 && motion.f_82480_ <= 0.05) {
                player.m_20334_(motion.f_82479_, motion.f_82480_ - 0.02, motion.f_82481_);
                player.f_19864_ = true; // sync the new velocity to the client
            }
        }
    }
}
