/*
 * Keeps one morph-state NBT tag per player UUID in level saved data and writes all the tags under
 * a single "Players" compound. savePlayerData copies a capability's morph type, variant and
 * player-morph fields into that player's tag. loadPlayerData pushes them back into a capability.
 * get fetches the instance from the level's data storage, either loading it or creating it.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Persists morph data per player for persistent storage across sessions.
 */
public class MorphSavedData extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "morphosof_morph_data";

    /**
     * Keyed by player UUID. Each value is the whole tag last built by savePlayerData or read by
     * load.
     */
    private final Map<UUID, CompoundTag> playerData = new ConcurrentHashMap<>();

    public static MorphSavedData load(CompoundTag tag) {
        MorphSavedData data = new MorphSavedData();
        CompoundTag players = tag.m_128469_("Players");
        // Each key is parsed with UUID.fromString, so keys are expected to be the UUID text that
        // m_7176_ writes.
        for (String key : players.m_128431_()) {
            UUID uuid = UUID.fromString(key);
            data.playerData.put(uuid, players.m_128469_(key));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag players = new CompoundTag();
        for (Map.Entry<UUID, CompoundTag> entry : playerData.entrySet()) {
            // Mirrors load: each player tag is stored under its UUID string.
            players.m_128365_(entry.getKey().toString(), entry.getValue());
        }
        tag.m_128365_("Players", players);
        return tag;
    }

    public void savePlayerData(UUID uuid, IMorphCapability cap) {
        // Each call builds a fresh tag that replaces the earlier one whole. Fields that are null
        // on the capability are left out, so a later load leaves those capability fields
        // untouched.
        CompoundTag tag = new CompoundTag();
        if (cap.getCurrentMorph() != null) {
            tag.m_128359_("MorphType", String.valueOf(EntityType.m_20613_(cap.getCurrentMorph())));
        }
        if (cap.getCurrentVariant() != null) {
            tag.m_128365_("Variant", cap.getCurrentVariant().getNbtData());
        }
        if (cap.getCurrentPlayerMorph() != null) {
            tag.m_128362_("PlayerMorphUUID", cap.getCurrentPlayerMorph().getPlayerUUID());
            tag.m_128359_("PlayerMorphName", cap.getCurrentPlayerMorph().getPlayerName());
        }
        playerData.put(uuid, tag);
        m_77762_();
    }

    public void loadPlayerData(UUID uuid, IMorphCapability cap) {
        CompoundTag tag = playerData.get(uuid);
        if (tag == null) return;

        if (tag.m_128441_("MorphType")) {
            ResourceLocation rl = ResourceLocation.m_135820_(tag.m_128461_("MorphType"));
            // An unparseable MorphType returns before the player-morph fields are read.
            if (rl == null) return;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
            if (type != null) {
                cap.setCurrentMorph(type);
                // Restore variant
                if (tag.m_128441_("Variant")) {
                    // Restoring the variant needs the resolved type, so a stored variant is
                    // ignored when the type is no longer registered.
                    MorphVariant variant = new MorphVariant(type, tag.m_128469_("Variant"));
                    cap.setCurrentVariant(variant);
                }
            }
        }

        // Restored independently of MorphType, so a tag holding only player-morph fields still
        // applies them.
        if (tag.m_128441_("PlayerMorphUUID")) {
            UUID playerUUID = tag.m_128342_("PlayerMorphUUID");
            String name = tag.m_128461_("PlayerMorphName");
            PlayerMorphData data = new PlayerMorphData(playerUUID, name);
            cap.setCurrentPlayerMorph(data);
        }
    }

    public static MorphSavedData get(ServerLevel level) {
        // Passes load for stored data and the no-argument constructor for a new instance, both
        // under DATA_NAME.
        return level.m_8895_().m_164861_(MorphSavedData::load, MorphSavedData::new, DATA_NAME);
    }
}
