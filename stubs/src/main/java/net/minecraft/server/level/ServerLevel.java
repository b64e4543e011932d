// Stand-in for Minecraft's ServerLevel (host, not rebuilt): the server's level; its tick posts LevelTickEvent and ticks every entity; SavedData storage.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; } // getServer
    public DimensionDataStorage m_8895_() { return dataStorage; } // getDataStorage
    public ServerChunkCache m_7726_() { return chunkSource; } // getChunkSource
    public Entity m_8791_(UUID uuid) { return getEntityByUuid(uuid); } // getEntity(UUID)
    public Iterable<Entity> m_8583_() { return allEntities(); } // getAllEntities

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> m_6907_() { return (List<ServerPlayer>) super.m_6907_(); } // players

    // sendParticles: the particles reach the clients; recorded here like addParticle
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        m_7106_(particle, x, y, z, dx, dy, dz);
        return count;
    }

    // host: a new entity of this type at (x, y, z), a mob finalized as a command spawn, added (null if the type makes none or the join is cancelled)
    public Entity spawn(EntityType<?> type, double x, double y, double z) {
        Entity e = type.m_20615_(this);
        if (e == null) return null;
        e.m_7678_(x, y, z, f_46441_.m_188501_() * 360.0F, 0.0F);
        if (e instanceof Mob mob) mob.m_6518_(this, m_6436_(e.m_20183_()), MobSpawnType.COMMAND, null, null);
        return m_7967_(e) ? e : null;
    }

    // host: one game tick of this level
    public void runTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, this));
        advanceTime();
        for (Entity e : allEntities()) {
            if (!e.m_213877_()) e.m_8119_();
        }
        sweepRemoved();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, this));
    }
}
