/*
 * Keeps a per-player biomass total and three upgrade levels in the morph capability, earned from
 * kills and spent on upgrades. A kill's reward starts in calculateBiomass, which takes a
 * configured base value per entity type and scales it by the entity's m_21233_ value. addBiomass
 * then applies the config multiplier and the absorption bonus. setBiomass clamps the result to the
 * capacity derived from the capacity level and sends the totals to that player's client.
 * purchaseUpgrade deducts the cost through setBiomass before raising a level, then sends the
 * totals again.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Biomass system: biomass is gained from kills and spent on upgrades.
 */
public class BiomassHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String UPGRADE_CAPACITY = "biomass_capacity";
    public static final String UPGRADE_ABSORPTION = "biomass_absorption";
    public static final String UPGRADE_REGEN = "biomass_regen";

    /**
     * Reads the config values on every call; an id that is not one of the three keys gets null,
     * which purchaseUpgrade treats as an unknown upgrade.
     */
    private static Map<String, Double> getUpgradeCosts() {
        return Map.of(
                UPGRADE_CAPACITY, Config.BIOMASS_CAPACITY_COST.get(),
                UPGRADE_ABSORPTION, Config.BIOMASS_ABSORPTION_COST.get(),
                UPGRADE_REGEN, Config.BIOMASS_REGEN_COST.get()
        );
    }

    // ===== Biomass Amount =====

    public static double getBiomass(ServerPlayer player) {
        return player.getCapability(MorphCapabilityProvider.MORPH_CAP).map(cap -> {
            if (cap instanceof IMorphCapability.Impl impl) {
                return impl.getBiomass();
            }
            // A missing capability, or one that is not the Impl, counts as zero biomass.
            return 0.0;
        }).orElse(0.0);
    }

    public static void setBiomass(ServerPlayer player, double amount) {
        // This check is needed because Math.min and Math.max pass NaN through, so without it a NaN
        // would be stored unclamped.
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            LOGGER.warn("Invalid biomass value attempted: {}", amount);
            return;
        }
        // Example: with capacity 150, a request of 200 stores 150 and a request of -5 stores 0.
        double clamped = Math.max(0, Math.min(amount, getMaxCapacity(player)));
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            if (cap instanceof IMorphCapability.Impl impl) {
                impl.setBiomass(clamped);
                syncBiomassToClient(player, impl);
            }
        });
    }

    private static void syncBiomassToClient(ServerPlayer player, IMorphCapability.Impl impl) {
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SyncBiomassPacket(
                        impl.getBiomass(),
                        impl.getUpgradeCapacity(),
                        impl.getUpgradeAbsorption(),
                        impl.getUpgradeRegen()
                ));
    }

    // ===== Max Capacity =====

    public static double getMaxCapacity(ServerPlayer player) {
        return player.getCapability(MorphCapabilityProvider.MORPH_CAP).map(cap -> {
            if (cap instanceof IMorphCapability.Impl impl) {
                return getMaxCapacity(impl);
            }
            // This fallback matches the base of 100 used when there are no capacity upgrades.
            return 100.0;
        }).orElse(100.0);
    }

    public static double getMaxCapacity(IMorphCapability.Impl impl) {
        int upgradeLevel = impl.getUpgradeCapacity();
        double base = 100.0;
        // Each capacity level adds 50, so level 2 gives 100 + 100 = 200.
        double upgradeBonus = upgradeLevel * 50.0;
        return base + upgradeBonus;
    }

    // ===== Add Biomass (Kill) =====

    public static void addBiomass(ServerPlayer player, LivingEntity killed) {
        double amount = calculateBiomass(killed);
        amount *= Config.BIOMASS_MULTIPLIER.get();

        int absorptionLevel = getUpgradeLevel(player, UPGRADE_ABSORPTION);
        if (absorptionLevel > 0) {
            // Each absorption level adds 25%. Example: base 2 with m_21233_ at 40 gives 4, a
            // multiplier of 1 keeps 4, and level 2 scales it by 1.5 to 6.
            amount *= (1.0 + absorptionLevel * 0.25);
        }

        double current = getBiomass(player);
        double max = getMaxCapacity(player);
        double newAmount = Math.min(current + amount, max);
        setBiomass(player, newAmount);

        if (absorptionLevel > 0) {
            int hearts = absorptionLevel;
            // The effect lasts 600 ticks with amplifier level minus one, so level 1 applies
            // amplifier 0; the three false flags turn off the ambient flag, particles and icon.
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19617_,
                    600, hearts - 1, false, false, false));
        }
    }

    // ===== Calculate Biomass from Entity =====

    public static double calculateBiomass(LivingEntity entity) {
        EntityType<?> type = entity.m_6095_();
        double base = getBaseBiomass(type);
        // Dividing by 20 means an entity whose m_21233_ is 20 yields exactly the base value.
        return base * (entity.m_21233_() / 20.0);
    }

    private static double getBaseBiomass(EntityType<?> type) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null) return 1.0;

        String id = key.toString();
        // Entries are "<entity id>:<value>"
        for (String entry : (List<String>) (List) Config.BIOMASS_BASE_VALUES.get()) {
            // Splitting at the last colon keeps a namespaced id such as "minecraft:zombie" whole;
            // idx > 0 skips entries with no colon or one that starts with a colon.
            int idx = entry.lastIndexOf(':');
            if (idx > 0) {
                String entityId = entry.substring(0, idx);
                if (entityId.equals(id)) {
                    try {
                        // If a matching entry's number fails to parse, the loop goes on, so the
                        // first later entry for the same id that parses is used.
                        return Double.parseDouble(entry.substring(idx + 1));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        // Unregistered types and unlisted types both get a base of 1.0.
        return 1.0;
    }

    // ===== Upgrades =====

    public static int getUpgradeLevel(ServerPlayer player, String upgradeId) {
        return player.getCapability(MorphCapabilityProvider.MORPH_CAP).map(cap -> {
            if (cap instanceof IMorphCapability.Impl impl) {
                return switch (upgradeId) {
                    case UPGRADE_CAPACITY -> impl.getUpgradeCapacity();
                    case UPGRADE_ABSORPTION -> impl.getUpgradeAbsorption();
                    case UPGRADE_REGEN -> impl.getUpgradeRegen();
                    // Unknown upgrade ids report level 0.
                    default -> 0;
                };
            }
            return 0;
        }).orElse(0);
    }

    public static int getUpgradeLevel(UUID uuid, String upgradeId) {
        return 0;
    }

    public static boolean purchaseUpgrade(ServerPlayer player, String upgradeId) {
        Double cost = getUpgradeCosts().get(upgradeId);
        if (cost == null) return false;

        double current = getBiomass(player);
        // The player must hold at least the full cost, so nothing is bought on partial funds.
        if (current < cost) return false;

        // The deduction happens before the level rises, so the clamp inside setBiomass still uses
        // the old capacity, which the reduced amount cannot exceed.
        setBiomass(player, current - cost);

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            if (cap instanceof IMorphCapability.Impl impl) {
                switch (upgradeId) {
                    case UPGRADE_CAPACITY -> impl.setUpgradeCapacity(impl.getUpgradeCapacity() + 1);
                    case UPGRADE_ABSORPTION -> impl.setUpgradeAbsorption(impl.getUpgradeAbsorption() + 1);
                    case UPGRADE_REGEN -> impl.setUpgradeRegen(impl.getUpgradeRegen() + 1);
                    default -> {}
                }
                // A second sync is needed because the one sent by setBiomass went out before the
                // level changed.
                syncBiomassToClient(player, impl);
            }
        });
        return true;
    }

    public static void clearPlayer(UUID uuid) {
        // Nothing to clear; biomass lives in the capability
    }
}
