// Stand-in for Minecraft's ClientLevel (host, not rebuilt): the client's level (isClientSide); blocks as the server's level has them, sounds and particles to the client's sound manager and particle engine.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final ServerLevel source; // the chunk and block data the client has received

    public ClientLevel(Minecraft minecraft, ServerLevel source) {
        super(source.m_46472_(), true);
        this.minecraft = minecraft;
        this.source = source;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AbstractClientPlayer> m_6907_() { // players
        return (List<AbstractClientPlayer>) super.m_6907_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { // getBlockState
        return source.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { // getBlockEntity
        return source.m_7702_(pos);
    }

    // The client spawns nothing by itself; entities come from the server (addEntity).
    @Override
    public boolean m_7967_(Entity entity) { // addFreshEntity
        return false;
    }

    // An entity the server told the client about: EntityJoinLevelEvent may cancel it.
    public void m_104627_(int id, Entity entity) { // addEntity
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return;
        Entity old = m_6815_(id);
        if (old != null && old != entity) m_104739_(id, Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        addEntity(entity);
    }

    public void m_104739_(int id, Entity.RemovalReason reason) { // removeEntity
        Entity e = m_6815_(id);
        if (e == null) return;
        e.m_142687_(reason);
        removeEntity(e);
    }

    // host: one client level tick (time, then each entity)
    public void tickEntities() {
        advanceTime();
        for (Entity e : allEntities())
            if (!e.m_213877_()) e.m_8119_();
    }

    @Override
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { // playSound
        if (player == minecraft.f_91074_) m_7785_(x, y, z, sound, source, volume, pitch, false);
    }

    @Override
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { // playSound
        m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delay) { // playLocalSound
        super.m_7785_(x, y, z, sound, source, volume, pitch, delay);
        minecraft.m_91106_().play(sound, x, y, z, volume, pitch);
    }

    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { // addParticle
        super.m_7106_(particle, x, y, z, dx, dy, dz);
        minecraft.f_91061_.create(particle, x, y, z, dx, dy, dz);
    }

    public ServerLevel serverLevel() { // host: the level this client level mirrors
        return source;
    }
}
