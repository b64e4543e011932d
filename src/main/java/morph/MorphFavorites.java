package morph;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A player's favorite morphs (mobs by id, player forms by UUID), capped at MAX_FAVORITES in all.
 */
public class MorphFavorites {
    private static final int MAX_FAVORITES = 8;

    private final Set<ResourceLocation> favoriteMobs = new LinkedHashSet<>();
    private final Set<UUID> favoritePlayers = new LinkedHashSet<>();

    public enum FavoriteResult { ADDED, REMOVED, LIMIT_REACHED }

    public FavoriteResult toggleFavorite(EntityType<?> type) {
        ResourceLocation rl = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (rl == null) return FavoriteResult.LIMIT_REACHED;
        if (favoriteMobs.remove(rl)) return FavoriteResult.REMOVED;
        if (isFull()) return FavoriteResult.LIMIT_REACHED;
        favoriteMobs.add(rl);
        return FavoriteResult.ADDED;
    }

    public FavoriteResult toggleFavorite(PlayerMorphData playerMorph) {
        if (playerMorph == null) return FavoriteResult.LIMIT_REACHED;
        UUID id = playerMorph.getPlayerUUID();
        if (favoritePlayers.remove(id)) return FavoriteResult.REMOVED;
        if (isFull()) return FavoriteResult.LIMIT_REACHED;
        favoritePlayers.add(id);
        return FavoriteResult.ADDED;
    }

    public boolean isFavorite(EntityType<?> type) {
        ResourceLocation rl = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
        return rl != null && favoriteMobs.contains(rl);
    }

    public boolean isFavorite(PlayerMorphData playerMorph) {
        return playerMorph != null && favoritePlayers.contains(playerMorph.getPlayerUUID());
    }

    public Set<ResourceLocation> getFavoriteMobs() {
        return new LinkedHashSet<>(favoriteMobs);
    }

    public Set<UUID> getFavoritePlayers() {
        return new LinkedHashSet<>(favoritePlayers);
    }

    /** Adds without the cap (NBT load). */
    public void addFavoriteUnchecked(EntityType<?> type) {
        ResourceLocation rl = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (rl != null) favoriteMobs.add(rl);
    }

    /** Adds without the cap (NBT load). */
    public void addFavoriteUnchecked(UUID playerUUID) {
        if (playerUUID != null) favoritePlayers.add(playerUUID);
    }

    public void clearFavorites() {
        favoriteMobs.clear();
        favoritePlayers.clear();
    }

    private boolean isFull() {
        return favoriteMobs.size() + favoritePlayers.size() >= MAX_FAVORITES;
    }
}
