// Stand-in for Forge's NetworkHooks (host, not rebuilt): the spawn packet of a modded entity, keeping what the client needs to make its copy.
package net.minecraftforge.network;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class NetworkHooks {
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity.m_6095_(), entity.m_19879_(), entity.m_20148_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    /** The spawn message: type, network id, UUID and position of the entity. */
    public record SpawnEntity(EntityType<?> type, int id, UUID uuid, double x, double y, double z) implements Packet<ClientGamePacketListener> {
        @Override
        public void m_5797_(ClientGamePacketListener listener) {
            // Not sent: the stand-in's client level copies each server entity itself (see ClientLevel).
        }
    }
}
