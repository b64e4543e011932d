/*
 * Holds one player's morph state: the active mob morph, player morph or variant, the sets of
 * unlocked mobs, players and variants, favorites, the shifter flags, a Biomass pool and three
 * upgrade tiers. The setters keep the active forms consistent with each other. Choosing a player
 * morph drops the mob morph and the variant. Choosing a variant also sets the mob morph to the
 * variant's type, and choosing a mob morph drops a variant of another type. serializeNBT writes
 * everything under fixed keys, and deserializeNBT resets the collections and active forms before
 * reading them back, skipping mob and variant entries whose id is not a registered entity type.
 */
package morph;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Mob morphs, player morphs and variants share one notion of the current form; the setters in Impl
 * decide which of the three slots get cleared when another is set.
 */
public interface IMorphCapability {

    // --- Mob morphs ---
    EntityType<?> getCurrentMorph();
    void setCurrentMorph(EntityType<?> morph);
    void clearMorph();

    boolean hasUnlocked(EntityType<?> morph);
    void unlock(EntityType<?> morph);
    void clearUnlockedMorphs();
    Set<EntityType<?>> getUnlockedMorphs();
    boolean removeUnlocked(EntityType<?> morph);

    // --- Player morphs ---
    PlayerMorphData getCurrentPlayerMorph();
    void setCurrentPlayerMorph(PlayerMorphData playerMorph);
    void clearPlayerMorph();
    /**
     * This is true only while a player morph is stored; in Impl, setting a non-null mob morph or
     * variant nulls it, so this turns false after such a switch.
     */
    default boolean isPlayerMorph() { return getCurrentPlayerMorph() != null; }

    boolean hasUnlockedPlayer(UUID playerUUID);
    void unlockPlayer(PlayerMorphData playerMorph);
    void clearUnlockedPlayers();
    Set<PlayerMorphData> getUnlockedPlayerMorphs();
    boolean removeUnlockedPlayer(PlayerMorphData playerMorph);

    // --- NBT ---
    CompoundTag serializeNBT();
    void deserializeNBT(CompoundTag nbt);

    // --- Variants ---
    MorphVariant getCurrentVariant();
    void setCurrentVariant(MorphVariant variant);

    boolean hasUnlockedVariant(MorphVariant variant);
    void unlockVariant(MorphVariant variant);
    Set<MorphVariant> getUnlockedVariants();
    boolean removeUnlockedVariant(MorphVariant variant);
    void clearUnlockedVariants();

    // --- Favorites ---
    MorphFavorites.FavoriteResult toggleFavorite(EntityType<?> morph);
    MorphFavorites.FavoriteResult toggleFavorite(PlayerMorphData playerMorph);
    void clearFavorites();

    boolean isFavorite(EntityType<?> morph);
    boolean isFavorite(PlayerMorphData playerMorph);
    Set<ResourceLocation> getFavoriteMobs();
    Set<UUID> getFavoritePlayers();

    /** Add a mob to favorites without checking the cap. Used by the NBT
     *  load path. */
    void addFavoriteUnchecked(EntityType<?> morph);

    /** Add a player to favorites without checking the cap. Used by the NBT
     *  load path. */
    void addFavoriteUnchecked(UUID playerUUID);

    // --- Shifter ---
    // shifterDecided records that the shifter flag has already been settled.

    boolean isShifter();
    void setShifter(boolean value);
    boolean isShifterDecided();
    void setShifterDecided(boolean value);

    /**
     * Default in-memory implementation; the getters for unlocked mobs, players and variants hand
     * out copies, while the favorite getters return whatever MorphFavorites returns.
     */
    class Impl implements IMorphCapability {
        private EntityType<?> currentMorph = null;
        private final Set<EntityType<?>> unlocked = new HashSet<>();

        /**
         * Keyed in practice by the player's UUID: unlockPlayer and removeUnlockedPlayer match on
         * getPlayerUUID rather than on object equality.
         */
        private PlayerMorphData currentPlayerMorph = null;
        private final Set<PlayerMorphData> unlockedPlayers = new HashSet<>();

        private MorphVariant currentVariant = null;
        private final Set<MorphVariant> unlockedVariants = new HashSet<>();

        /**
         * Every favorite call on this class forwards to this object; it is emptied at the start of
         * deserializeNBT and refilled from the saved lists.
         */
        private final MorphFavorites favorites = new MorphFavorites();

        private boolean shifter = false;
        private boolean shifterDecided = false;

        /**
         * Starts at zero; setBiomass clamps negatives, but the upgrade levels below are stored as
         * given with no range check.
         */
        private double biomass = 0D;
        private int upgradeCapacity = 0;
        private int upgradeAbsorption = 0;
        private int upgradeRegen = 0;

        @Override public boolean isShifter() { return shifter; }
        @Override public void setShifter(boolean value) { this.shifter = value; }
        @Override public boolean isShifterDecided() { return shifterDecided; }
        @Override public void setShifterDecided(boolean value) { this.shifterDecided = value; }

        /** Current Biomass pool; never negative. */
        public double getBiomass() { return biomass; }
        /**
         * Clamps at zero, e.g. setBiomass(-3.5) stores 0.0 while setBiomass(12.0) stores 12.0.
         */
        public void setBiomass(double amount) { this.biomass = Math.max(0D, amount); }

        public int getUpgradeCapacity() { return upgradeCapacity; }
        /**
         * The level is stored unchecked and saved as an int under "upgradeCapacity"; the two tiers
         * below follow the same pattern.
         */
        public void setUpgradeCapacity(int level) { this.upgradeCapacity = level; }

        public int getUpgradeAbsorption() { return upgradeAbsorption; }
        public void setUpgradeAbsorption(int level) { this.upgradeAbsorption = level; }

        public int getUpgradeRegen() { return upgradeRegen; }
        public void setUpgradeRegen(int level) { this.upgradeRegen = level; }

        @Override
        public EntityType<?> getCurrentMorph() { return currentMorph; }

        @Override
        public void setCurrentMorph(EntityType<?> morph) {
            this.currentMorph = morph;
            if (morph != null) {
                this.currentPlayerMorph = null;
                // Invalidate stale variant
                if (currentVariant != null && currentVariant.getType() != morph) {
                    currentVariant = null;
                }
            }
        }

        @Override
        public void clearMorph() {
            // Unlike clearPlayerMorph, this resets all three active slots at once.
            this.currentMorph = null;
            this.currentPlayerMorph = null;
            this.currentVariant = null;
        }

        @Override
        public boolean hasUnlocked(EntityType<?> morph) { return unlocked.contains(morph); }

        @Override
        public void unlock(EntityType<?> morph) { unlocked.add(morph); }

        @Override
        public void clearUnlockedMorphs() { unlocked.clear(); }

        /**
         * Returns a copy, so callers may iterate and modify it without touching the stored set.
         */
        @Override
        public Set<EntityType<?>> getUnlockedMorphs() { return new HashSet<>(unlocked); }

        /**
         * Returns true only if the type was present; unlocked variants of that type are left in
         * place.
         */
        @Override
        public boolean removeUnlocked(EntityType<?> morph) { return unlocked.remove(morph); }

        @Override
        public PlayerMorphData getCurrentPlayerMorph() { return currentPlayerMorph; }

        @Override
        public void setCurrentPlayerMorph(PlayerMorphData playerMorph) {
            // A non-null player morph clears both the mob morph and the variant; passing null
            // clears only the player slot.
            this.currentPlayerMorph = playerMorph;
            if (playerMorph != null) {
                this.currentMorph = null;
                this.currentVariant = null;
            }
        }

        @Override
        public void clearPlayerMorph() { this.currentPlayerMorph = null; }

        @Override
        public boolean hasUnlockedPlayer(UUID playerUUID) {
            // A linear scan, because the set holds PlayerMorphData objects rather than UUIDs.
            return unlockedPlayers.stream().anyMatch(p -> p.getPlayerUUID().equals(playerUUID));
        }

        @Override
        public void unlockPlayer(PlayerMorphData playerMorph) {
            // Removing every entry with the same UUID first keeps at most one snapshot per player.
            // For example, unlocking player X twice leaves only the newer data, even when the two
            // objects are not equal.
            unlockedPlayers.removeIf(p -> p.getPlayerUUID().equals(playerMorph.getPlayerUUID()));
            unlockedPlayers.add(playerMorph);
        }

        @Override
        public void clearUnlockedPlayers() { unlockedPlayers.clear(); }

        @Override
        public Set<PlayerMorphData> getUnlockedPlayerMorphs() { return new HashSet<>(unlockedPlayers); }

        @Override
        public boolean removeUnlockedPlayer(PlayerMorphData playerMorph) {
            // Matching by UUID lets an older snapshot of the same player still remove the stored
            // one.
            return unlockedPlayers.removeIf(p -> p.getPlayerUUID().equals(playerMorph.getPlayerUUID()));
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            // Any exception is printed and the partly filled tag is still returned, so keys after
            // the failing step are absent from the save.
            try {
                if (currentMorph != null) {
                    ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(currentMorph);
                    // A type without a registry key is simply not written, and the same holds for
                    // each unlocked entry below.
                    if (rl != null) tag.m_128359_("current", rl.toString());
                }
                ListTag list = new ListTag();
                for (EntityType<?> type : unlocked) {
                    ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
                    if (rl != null) list.add(StringTag.m_129297_(rl.toString()));
                }
                tag.m_128365_("unlocked", list);

                if (currentPlayerMorph != null) {
                    // The player morph is written with its own serializeNBT, which deserializeNBT
                    // reads back through PlayerMorphData.deserializeNBT.
                    tag.m_128365_("currentPlayer", currentPlayerMorph.serializeNBT());
                }
                ListTag playerList = new ListTag();
                for (PlayerMorphData data : unlockedPlayers) {
                    playerList.add(data.serializeNBT());
                }
                tag.m_128365_("unlockedPlayers", playerList);

                // Each variant is saved as a compound with a "type" registry id and an "nbt"
                // compound; list entries use the same layout, which is the shape deserializeNBT
                // expects.
                if (currentVariant != null) {
                    CompoundTag varTag = new CompoundTag();
                    varTag.m_128359_("type", ForgeRegistries.ENTITY_TYPES.getKey(currentVariant.getType()).toString());
                    varTag.m_128365_("nbt", currentVariant.getNbtData());
                    tag.m_128365_("currentVariant", varTag);
                }
                ListTag varList = new ListTag();
                for (MorphVariant var : unlockedVariants) {
                    CompoundTag varTag = new CompoundTag();
                    varTag.m_128359_("type", ForgeRegistries.ENTITY_TYPES.getKey(var.getType()).toString());
                    varTag.m_128365_("nbt", var.getNbtData());
                    varList.add(varTag);
                }
                tag.m_128365_("unlockedVariants", varList);

                // Favorites
                ListTag favMobList = new ListTag();
                // Favorites are saved as id strings and UUID strings, not as full morph data.
                for (ResourceLocation rl : favorites.getFavoriteMobs()) {
                    favMobList.add(StringTag.m_129297_(rl.toString()));
                }
                tag.m_128365_("favoriteMobs", favMobList);

                ListTag favPlayerList = new ListTag();
                for (UUID uuid : favorites.getFavoritePlayers()) {
                    favPlayerList.add(StringTag.m_129297_(uuid.toString()));
                }
                tag.m_128365_("favoritePlayers", favPlayerList);

                // Shifter flags + Biomass pool + upgrade tiers.
                tag.m_128379_("shifter", shifter);
                // Every scalar is written unconditionally, so a save from this method always
                // carries all six keys.
                tag.m_128379_("shifterDecided", shifterDecided);
                tag.m_128347_("biomass", biomass);
                tag.m_128405_("upgradeCapacity", upgradeCapacity);
                tag.m_128405_("upgradeAbsorption", upgradeAbsorption);
                tag.m_128405_("upgradeRegen", upgradeRegen);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            // Clearing first makes a load replace the state rather than merge into it; Biomass and
            // the upgrade tiers are not reset here.
            unlocked.clear();
            unlockedPlayers.clear();
            unlockedVariants.clear();
            favorites.clearFavorites();
            currentMorph = null;
            currentPlayerMorph = null;
            currentVariant = null;

            // The outer catch stops the load at the first top-level failure but keeps what was
            // read so far, while the per-entry catches in the loops skip only the bad entry.
            try {
                // The morph is restored only if the stored id is a registered entity type;
                // otherwise it stays null.
                if (nbt.m_128425_("current", 8)) {
                    ResourceLocation rl = ResourceLocation.m_135820_(nbt.m_128461_("current"));
                    if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                        currentMorph = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                    }
                }
                // Entries that fail to parse or name an unknown type are skipped one by one.
                if (nbt.m_128425_("unlocked", 9)) {
                    ListTag list = nbt.m_128437_("unlocked", 8);
                    for (int i = 0; i < list.size(); i++) {
                        try {
                            ResourceLocation rl = ResourceLocation.m_135820_(list.m_128778_(i));
                            if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                                if (type != null) unlocked.add(type);
                            }
                        } catch (Exception ignored) {}
                    }
                }

                if (nbt.m_128425_("currentPlayer", 10)) {
                    // A failure in PlayerMorphData.deserializeNBT here falls to the outer catch
                    // and ends the load.
                    currentPlayerMorph = PlayerMorphData.deserializeNBT(nbt.m_128469_("currentPlayer"));
                }
                if (nbt.m_128425_("unlockedPlayers", 9)) {
                    ListTag playerList = nbt.m_128437_("unlockedPlayers", 10);
                    for (int i = 0; i < playerList.size(); i++) {
                        try {
                            // Entries are added directly, bypassing the UUID replacement that
                            // unlockPlayer performs.
                            PlayerMorphData data = PlayerMorphData.deserializeNBT(playerList.m_128728_(i));
                            unlockedPlayers.add(data);
                        } catch (Exception ignored) {}
                    }
                }

                // The variant is assigned directly rather than through setCurrentVariant, so
                // currentMorph keeps whatever was read from "current".
                if (nbt.m_128425_("currentVariant", 10)) {
                    CompoundTag varTag = nbt.m_128469_("currentVariant");
                    ResourceLocation varRl = ResourceLocation.m_135820_(varTag.m_128461_("type"));
                    if (varRl != null && ForgeRegistries.ENTITY_TYPES.containsKey(varRl)) {
                        currentVariant = new MorphVariant(ForgeRegistries.ENTITY_TYPES.getValue(varRl), varTag.m_128469_("nbt"));
                    }
                }
                // Loaded variants do not add their type to unlocked as unlockVariant does; that
                // set comes only from the "unlocked" list.
                if (nbt.m_128425_("unlockedVariants", 9)) {
                    ListTag varList = nbt.m_128437_("unlockedVariants", 10);
                    for (int i = 0; i < varList.size(); i++) {
                        try {
                            CompoundTag varTag = varList.m_128728_(i);
                            ResourceLocation varRl = ResourceLocation.m_135820_(varTag.m_128461_("type"));
                            if (varRl != null && ForgeRegistries.ENTITY_TYPES.containsKey(varRl)) {
                                unlockedVariants.add(new MorphVariant(ForgeRegistries.ENTITY_TYPES.getValue(varRl), varTag.m_128469_("nbt")));
                            }
                        } catch (Exception ignored) {}
                    }
                }

                // Favorites — use the *Unchecked variants so every saved
                // entry is kept rather than being limited by the cap.
                if (nbt.m_128425_("favoriteMobs", 9)) {
                    ListTag favMobList = nbt.m_128437_("favoriteMobs", 8);
                    for (int i = 0; i < favMobList.size(); i++) {
                        try {
                            ResourceLocation rl = ResourceLocation.m_135820_(favMobList.m_128778_(i));
                            if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                                if (type != null) favorites.addFavoriteUnchecked(type);
                            }
                        } catch (Exception ignored) {}
                    }
                }
                if (nbt.m_128425_("favoritePlayers", 9)) {
                    ListTag favPlayerList = nbt.m_128437_("favoritePlayers", 8);
                    for (int i = 0; i < favPlayerList.size(); i++) {
                        try {
                            // A malformed string makes UUID.fromString throw
                            // IllegalArgumentException, which is caught, so only that entry is
                            // dropped.
                            UUID uuid = UUID.fromString(favPlayerList.m_128778_(i));
                            favorites.addFavoriteUnchecked(uuid);
                        } catch (Exception ignored) {}
                    }
                }

                // Shifter flags + Biomass + upgrade tiers. The numeric fields
                // are only read when present, so a missing tag keeps the
                // current value.
                shifter = nbt.m_128471_("shifter");
                shifterDecided = nbt.m_128471_("shifterDecided");
                // A missing key leaves the value untouched; the fields are not cleared at the
                // start of this method, so it keeps the value this object already held.
                if (nbt.m_128441_("biomass")) {
                    biomass = nbt.m_128459_("biomass");
                }
                if (nbt.m_128441_("upgradeCapacity")) {
                    upgradeCapacity = nbt.m_128451_("upgradeCapacity");
                }
                if (nbt.m_128441_("upgradeAbsorption")) {
                    upgradeAbsorption = nbt.m_128451_("upgradeAbsorption");
                }
                if (nbt.m_128441_("upgradeRegen")) {
                    upgradeRegen = nbt.m_128451_("upgradeRegen");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // --- Variants ---

        @Override
        public MorphVariant getCurrentVariant() { return currentVariant; }

        @Override
        public void setCurrentVariant(MorphVariant variant) {
            // A non-null variant also becomes the mob morph via its type and clears the player
            // morph; null clears only the variant slot.
            this.currentVariant = variant;
            if (variant != null) {
                currentMorph = variant.getType();
                currentPlayerMorph = null;
            }
        }

        @Override
        public boolean hasUnlockedVariant(MorphVariant variant) { return unlockedVariants.contains(variant); }

        @Override
        public void unlockVariant(MorphVariant variant) {
            // HashSet.add keeps an existing equal element, so the old entry is removed first to
            // store the instance passed in.
            unlockedVariants.removeIf(v -> v.equals(variant));
            unlockedVariants.add(variant);
            // Unlocking any variant also unlocks its mob type, so hasUnlocked(type) is true
            // afterwards.
            if (!unlocked.contains(variant.getType())) {
                unlocked.add(variant.getType());
            }
        }

        @Override
        public Set<MorphVariant> getUnlockedVariants() { return new HashSet<>(unlockedVariants); }

        @Override
        public boolean removeUnlockedVariant(MorphVariant variant) { return unlockedVariants.remove(variant); }

        @Override
        public void clearUnlockedVariants() { unlockedVariants.clear(); }

        // --- Favorites ---

        @Override
        public MorphFavorites.FavoriteResult toggleFavorite(EntityType<?> morph) { return favorites.toggleFavorite(morph); }

        @Override
        public MorphFavorites.FavoriteResult toggleFavorite(PlayerMorphData playerMorph) { return favorites.toggleFavorite(playerMorph); }

        /**
         * Empties both favorite mobs and favorite players in the delegate.
         */
        @Override
        public void clearFavorites() { favorites.clearFavorites(); }

        @Override
        public boolean isFavorite(EntityType<?> morph) { return favorites.isFavorite(morph); }

        @Override
        public boolean isFavorite(PlayerMorphData playerMorph) { return favorites.isFavorite(playerMorph); }

        @Override
        public Set<ResourceLocation> getFavoriteMobs() { return favorites.getFavoriteMobs(); }

        @Override
        public Set<UUID> getFavoritePlayers() { return favorites.getFavoritePlayers(); }

        /**
         * These skip the cap that the toggle path applies; deserializeNBT calls the delegate
         * directly rather than going through these methods.
         */
        @Override
        public void addFavoriteUnchecked(EntityType<?> morph) { favorites.addFavoriteUnchecked(morph); }

        @Override
        public void addFavoriteUnchecked(UUID uuid) { favorites.addFavoriteUnchecked(uuid); }
    }
}
