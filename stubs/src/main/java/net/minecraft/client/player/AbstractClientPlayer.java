// Stand-in for Minecraft's AbstractClientPlayer (host, not rebuilt): a player on the client; skin and model from its profile's textures (else the default skin), game mode as the server reports it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    boolean creative; // as the server reports it (host sync)
    boolean spectator;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
    }

    @Override
    public boolean m_5833_() { // isSpectator
        return spectator;
    }

    @Override
    public boolean m_7500_() { // isCreative
        return creative;
    }

    // host: the game mode the server reports for this player
    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }

    public ResourceLocation m_108560_() { // getSkinTextureLocation
        return Minecraft.m_91087_().m_91109_().m_240306_(m_36316_());
    }

    public String m_108564_() { // getModelName
        MinecraftProfileTexture skin = Minecraft.m_91087_().m_91109_().m_118815_(m_36316_()).get(MinecraftProfileTexture.Type.SKIN);
        if (skin == null) return DefaultPlayerSkin.m_118629_(m_20148_());
        return "slim".equals(skin.getMetadata("model")) ? "slim" : "default";
    }
}
