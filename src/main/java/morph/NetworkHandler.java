/*
 * Sets up the one network channel that carries all of the mod's custom packets, and binds each
 * packet class to its encoder, decoder and handler. The channel is built when the class first
 * loads. register must then run once, before any packet is sent, so that every class has a numeric
 * id. Ids come from a shared counter in call order, so the order of the calls is part of the wire
 * format.
 */
package morph;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkHandler {
    /**
     * Each side reports this string, and each accepts the other only if it reports exactly the
     * same one. Changing it makes builds with different values refuse to connect.
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * The channel is named morphosof:main. Both acceptance predicates use plain equality, so a
     * peer that reports any other version string fails the check.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        ResourceLocation.fromNamespaceAndPath("morphosof", "main"),
        () -> PROTOCOL_VERSION,
        version -> PROTOCOL_VERSION.equals(version),
        version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Next free message id. Each registerMessage call uses one, so after register it holds 18 and
     * the ids run from 0 to 17.
     */
    private static int packetId = 0;

    /**
     * Each call takes the current counter value as the packet's id and then increments it.
     * SyncMorphPacket gets 0, ScBreakBlockPacket 8, ScOpenDoorPacket 9 and MutantHeldBlocksPacket
     * 17. Inserting, removing or moving a line renumbers every later packet, so both sides must
     * run the same list.
     */
    public static void register() {
        CHANNEL.registerMessage(packetId++, SyncMorphPacket.class,
            SyncMorphPacket::encode, SyncMorphPacket::decode, SyncMorphPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncUnlockedMorphsPacket.class,
            SyncUnlockedMorphsPacket::encode, SyncUnlockedMorphsPacket::decode, SyncUnlockedMorphsPacket::handle);
        CHANNEL.registerMessage(packetId++, AbilityKeyPressedPacket.class,
            AbilityKeyPressedPacket::encode, AbilityKeyPressedPacket::decode, AbilityKeyPressedPacket::handle);
        CHANNEL.registerMessage(packetId++, MutantActionPacket.class,
            MutantActionPacket::encode, MutantActionPacket::decode, MutantActionPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncFavoritesPacket.class,
            SyncFavoritesPacket::encode, SyncFavoritesPacket::decode, SyncFavoritesPacket::handle);
        CHANNEL.registerMessage(packetId++, ToggleFavoritePacket.class,
            ToggleFavoritePacket::encode, ToggleFavoritePacket::decode, ToggleFavoritePacket::handle);
        CHANNEL.registerMessage(packetId++, SyncBiomassPacket.class,
            SyncBiomassPacket::encode, SyncBiomassPacket::decode, SyncBiomassPacket::handle);
        CHANNEL.registerMessage(packetId++, MorphAbilityFxPacket.class,
            MorphAbilityFxPacket::encode, MorphAbilityFxPacket::decode, MorphAbilityFxPacket::handle);
        CHANNEL.registerMessage(packetId++, ScBreakBlockPacket.class,
            ScBreakBlockPacket::encode, ScBreakBlockPacket::decode, ScBreakBlockPacket::handle);
        CHANNEL.registerMessage(packetId++, ScOpenDoorPacket.class,
            ScOpenDoorPacket::encode, ScOpenDoorPacket::decode, ScOpenDoorPacket::handle);
        CHANNEL.registerMessage(packetId++, DragonGrabDropPacket.class,
            DragonGrabDropPacket::encode, DragonGrabDropPacket::decode, DragonGrabDropPacket::handle);
        CHANNEL.registerMessage(packetId++, DragonGrabAnimPacket.class,
            DragonGrabAnimPacket::encode, DragonGrabAnimPacket::decode, DragonGrabAnimPacket::handle);
        CHANNEL.registerMessage(packetId++, AcBeamPacket.class,
            AcBeamPacket::encode, AcBeamPacket::decode, AcBeamPacket::handle);
        CHANNEL.registerMessage(packetId++, SculptorInputPacket.class,
            SculptorInputPacket::encode, SculptorInputPacket::decode, SculptorInputPacket::handle);
        CHANNEL.registerMessage(packetId++, CarryAttackPacket.class,
            CarryAttackPacket::encode, CarryAttackPacket::decode, CarryAttackPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncShifterPacket.class,
            SyncShifterPacket::encode, SyncShifterPacket::decode, SyncShifterPacket::handle);
        CHANNEL.registerMessage(packetId++, MutantDeathAnimPacket.class,
            MutantDeathAnimPacket::encode, MutantDeathAnimPacket::decode, MutantDeathAnimPacket::handle);
        CHANNEL.registerMessage(packetId++, MutantHeldBlocksPacket.class,
            MutantHeldBlocksPacket::encode, MutantHeldBlocksPacket::decode, MutantHeldBlocksPacket::handle);
    }
}
