package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeConfigSpec;
import org.junit.jupiter.api.Test;

/** Unlocking by kills, death and respawn, relog from the saved NBT. */
class ProgressionJobsTest extends GameTest {
    private static final ResourceLocation ZOMBIE_ID = new ResourceLocation("minecraft:zombie");

    private static IMorphCapability clientCap() {
        return Minecraft.m_91087_().f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    private static IMorphCapability.Impl impl() {
        return (IMorphCapability.Impl) cap();
    }

    private static LivingEntity spawn(String id) {
        return (LivingEntity) game.spawn(new String[] {"spawn", id});
    }

    @SuppressWarnings("unchecked")
    private static <T> ForgeConfigSpec.ConfigValue<T> configValue(String name) {
        return (ForgeConfigSpec.ConfigValue<T>) Config.SPEC.getValues().stream()
                .filter(v -> v.getPath().get(v.getPath().size() - 1).equals(name)).findFirst().orElseThrow();
    }

    /** Dies and respawns; returns the new server player. */
    private static ServerPlayer dieAndRespawn() {
        ServerPlayer before = player();
        run("hurt 100", "tick 1");
        assertNotSame(before, player(), "respawned as a new player");
        assertTrue(player().m_6084_());
        return player();
    }

    @Test
    void killingAZombieUnlocksItAndUpdatesTheClient() {
        String out = run("kill " + spawn("minecraft:zombie").m_19879_());
        assertTrue(out.contains("Morph unlocked: Zombie"), out);
        assertTrue(cap().hasUnlocked(EntityType.f_20501_));
        assertTrue(clientCap().hasUnlocked(EntityType.f_20501_));
    }

    @Test
    void deathKeepsUnlocksAndClearsTheMorphByDefault() {
        run("/morph menu add zombie", "/morph transform zombie");
        assertEquals(EntityType.f_20501_, cap().getCurrentMorph());
        dieAndRespawn();
        assertTrue(cap().hasUnlocked(EntityType.f_20501_));
        assertTrue(clientCap().hasUnlocked(EntityType.f_20501_));
        assertNull(cap().getCurrentMorph());
        assertNull(clientCap().getCurrentMorph());
    }

    @Test
    void relogRestoresMorphUnlocksFavoritesBiomassAndShifterFlag() {
        run("/morph menu add zombie", "/morph transform zombie", "/morphadmin race set Dev shifter");
        if (!cap().isFavorite(EntityType.f_20501_)) run("key key.morph.favorite", "tick 1");
        BiomassHandler.setBiomass(player(), 42.0);
        run("/morph menu add cow", "/morph transform cow", "tick 30", "hurt 4", "relog", "tick 2");
        try {
            assertEquals(EntityType.f_20557_, cap().getCurrentMorph(), "keepMorphOnRelog: the morph comes back");
            assertEquals(EntityType.f_20557_, clientCap().getCurrentMorph());
            assertEquals(10.0, player().m_21233_(), 1e-9, "with the cow's max health");
            assertEquals(6.0, player().m_21223_(), 1e-6, "and the health it had, not healed by the relog");
            assertEquals(0.9, player().m_20205_(), 1e-6, "and its box");
            assertTrue(cap().hasUnlocked(EntityType.f_20501_));
            assertTrue(cap().getFavoriteMobs().contains(ZOMBIE_ID));
            assertEquals(42.0, impl().getBiomass(), 1e-9);
            assertTrue(cap().isShifter() && cap().isShifterDecided());
            assertTrue(clientCap().hasUnlocked(EntityType.f_20501_));
            assertTrue(clientCap().isFavorite(EntityType.f_20501_));

            Config.KEEP_MORPH_ON_RELOG.set(false);
            run("relog", "tick 2");
            assertNull(cap().getCurrentMorph(), "without keepMorphOnRelog the player comes back unmorphed");
            assertNull(clientCap().getCurrentMorph());
            assertEquals(20.0, player().m_21233_(), 1e-9);
            assertEquals(0.1, player().m_21133_(Attributes.f_22279_), 1e-9);
            assertEquals(0.6, player().m_20205_(), 1e-6);
        } finally {
            Config.KEEP_MORPH_ON_RELOG.set(true);
            run("/morph clear");
        }
    }

    @Test
    void deathBranchesFollowTheConfig() {
        run("/morph menu add zombie");
        try {
            Config.KEEP_MORPH_ON_DEATH.set(true);
            run("/morph transform zombie");
            dieAndRespawn();
            assertEquals(EntityType.f_20501_, cap().getCurrentMorph(), "kept on death");

            Config.CLEAR_MORPH_ON_DEATH.set(true);
            dieAndRespawn();
            assertNull(cap().getCurrentMorph(), "clear wins over keep");

            if (!cap().isFavorite(EntityType.f_20501_)) cap().toggleFavorite(EntityType.f_20501_);
            BiomassHandler.setBiomass(player(), 30.0);
            Config.LOSE_MORPHS_ON_DEATH.set(true);
            Config.LOSE_BIOMASS_ON_DEATH.set(true);
            dieAndRespawn();
            assertTrue(cap().getUnlockedMorphs().isEmpty(), "unlocks lost");
            assertTrue(clientCap().getUnlockedMorphs().isEmpty());
            assertTrue(cap().getFavoriteMobs().contains(ZOMBIE_ID), "favorites kept by default");
            assertEquals(0.0, impl().getBiomass(), 1e-9, "biomass lost");

            Config.KEEP_FAVORITES_ON_DEATH.set(false);
            dieAndRespawn();
            assertTrue(cap().getFavoriteMobs().isEmpty(), "favorites lost too");
        } finally {
            Config.KEEP_MORPH_ON_DEATH.set(false);
            Config.CLEAR_MORPH_ON_DEATH.set(false);
            Config.LOSE_MORPHS_ON_DEATH.set(false);
            Config.LOSE_BIOMASS_ON_DEATH.set(false);
            Config.KEEP_FAVORITES_ON_DEATH.set(true);
            run("/morph clear");
        }
    }

    @Test
    void onlyPlayerKillsOfEnabledMobsUnlock() {
        LivingEntity killer = spawn("minecraft:spider");
        LivingEntity pig = spawn("minecraft:pig");
        pig.m_6469_(pig.m_269291_().m_269333_(killer), Float.MAX_VALUE);
        assertFalse(pig.m_6084_());
        assertFalse(cap().hasUnlocked(EntityType.f_20510_), "a mob's kill unlocks nothing");

        ForgeConfigSpec.ConfigValue<List<? extends String>> disabled = configValue("disabledMobs");
        try {
            disabled.set(List.of("minecraft:creeper"));
            String out = run("kill " + spawn("minecraft:creeper").m_19879_());
            assertFalse(out.contains("Morph unlocked"), out);
            assertFalse(cap().hasUnlocked(EntityType.f_20558_), "a disabled mob is not unlocked");
        } finally {
            disabled.set(List.of());
        }
    }

    @Test
    void biomassPerKillIsBaseTimesHealthOver20TimesMultiplier() {
        ForgeConfigSpec.ConfigValue<List<? extends String>> bases = Config.BIOMASS_BASE_VALUES;
        try {
            BiomassHandler.setBiomass(player(), 0.0);
            run("kill " + spawn("minecraft:chicken").m_19879_());
            assertEquals(1.0 * 4 / 20, impl().getBiomass(), 1e-9, "default base 1");

            bases.set(List.of("minecraft:iron_golem:3"));
            Config.BIOMASS_MULTIPLIER.set(2.0);
            BiomassHandler.setBiomass(player(), 0.0);
            run("kill " + spawn("minecraft:iron_golem").m_19879_());
            assertEquals(3.0 * 100 / 20 * 2.0, impl().getBiomass(), 1e-9);
        } finally {
            bases.set(List.of());
            Config.BIOMASS_MULTIPLIER.set(1.0);
        }
    }
}
