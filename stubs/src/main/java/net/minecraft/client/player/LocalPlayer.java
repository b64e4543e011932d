// Stand-in for Minecraft's LocalPlayer (host, not rebuilt): the client's own player: movement input from the key mappings (MovementInputUpdateEvent), sounds heard locally, abilities sent to the server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft f_108619_; // minecraft
    public Input f_108618_ = new Input(); // input

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.f_108619_ = minecraft;
    }

    @Override
    public boolean m_7578_() { // isLocalPlayer
        return true;
    }

    // Damage is the server's business; the client copy only shows the result.
    @Override
    public boolean m_6469_(DamageSource source, float amount) { // hurt
        return false;
    }

    @Override
    public void m_5496_(SoundEvent sound, float volume, float pitch) { // playSound: heard here only
        m_9236_().m_7785_(m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch, false);
    }

    // The abilities packet: the server takes the flying flag (if it may fly).
    @Override
    public void m_6885_() { // onUpdateAbilities
        ServerPlayer sp = f_108619_.serverPlayer();
        if (sp != null) sp.m_150110_().f_35935_ = m_150110_().f_35935_ && sp.m_150110_().f_35936_;
    }

    // Input from the movement keys, MovementInputUpdateEvent, then the living aiStep moves by it.
    @Override
    public void m_8107_() { // aiStep
        Options o = f_108619_.f_91066_;
        Input in = f_108618_;
        in.f_108568_ = o.f_92085_.m_90857_();
        in.f_108569_ = o.f_92087_.m_90857_();
        in.f_108570_ = o.f_92086_.m_90857_();
        in.f_108571_ = o.f_92088_.m_90857_();
        in.f_108567_ = in.f_108568_ == in.f_108569_ ? 0.0F : in.f_108568_ ? 1.0F : -1.0F;
        in.f_108566_ = in.f_108570_ == in.f_108571_ ? 0.0F : in.f_108570_ ? 1.0F : -1.0F;
        in.f_108572_ = o.f_92089_.m_90857_();
        in.f_108573_ = o.f_92090_.m_90857_();
        if (in.f_108573_) {
            in.f_108566_ *= 0.3F;
            in.f_108567_ *= 0.3F;
        }
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, in));
        m_20260_(in.f_108573_);
        f_20900_ = in.f_108566_;
        f_20902_ = in.f_108567_;
        f_20899_ = in.f_108572_;
        super.m_8107_();
    }
}
