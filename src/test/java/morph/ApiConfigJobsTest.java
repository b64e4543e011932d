package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import morph.trait.MorphTrait;
import morph.trait.MorphTraitHandler;
import morph.trait.MorphTraitRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

/** The hooks offered to other mods, the config, and the capability's saved NBT. */
class ApiConfigJobsTest extends GameTest {
    /** A trait another mod might register: counts ticks and blocks all damage. */
    static class GuardTrait implements MorphTrait {
        static int ticks;

        @Override
        public String getType() {
            return "test_guard";
        }

        @Override
        public void onTick(Player player) {
            ticks++;
        }

        @Override
        public boolean onDamage(Player player, DamageSource source, float amount) {
            return true;
        }
    }

    private static <E extends net.minecraftforge.eventbus.api.Event> Consumer<E> listen(Class<E> type, Consumer<E> body) {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, body);
        return body;
    }

    @Test
    void cancelledMorphEventStopsTransformAndOthersReadTheCapability() {
        List<EntityType<?>> seen = new ArrayList<>();
        Consumer<MorphEvent.Morph> veto = listen(MorphEvent.Morph.class, e -> {
            seen.add(e.getMorphType());
            e.setCanceled(true);
        });
        try {
            run("/morph transform pig");
            assertEquals(List.of(EntityType.f_20510_), seen);
            assertNull(cap().getCurrentMorph(), "cancelled");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(veto);
        }
        run("/morph transform pig");
        EntityType<?> read = player().getCapability(MorphCapabilityProvider.MORPH_CAP).map(IMorphCapability::getCurrentMorph).orElse(null);
        assertEquals(EntityType.f_20510_, read);

        List<Player> left = new ArrayList<>();
        Consumer<MorphEvent.Demorph> onDemorph = listen(MorphEvent.Demorph.class, e -> left.add(e.getEntity()));
        try {
            run("relog");
            assertEquals(1, left.size(), "Demorph posted on logout");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(onDemorph);
            run("/morph clear");
        }
    }

    @Test
    void traitRegisteredThroughTheRegistryApplies() {
        MorphTraitRegistry.register("test_guard", GuardTrait::new);
        try {
            Config.INNATE_TRAITS.set(List.of("minecraft:pig=test_guard"));
            run("/morph transform pig", "tick 2");
            assertTrue(MorphTraitHandler.playerHasTrait(player(), GuardTrait.class));
            assertTrue(GuardTrait.ticks > 0, "ticked");
            float health = player().m_21223_();
            run("hurt 4");
            assertEquals(health, player().m_21223_(), 1e-6, "its onDamage cancels the hurt");
        } finally {
            Config.INNATE_TRAITS.set(List.of());
            run("/morph clear");
        }
        assertFalse(MorphTraitHandler.playerHasTrait(player(), GuardTrait.class));
    }

    @Test
    void capabilityNbtRoundTripKeepsUnlocksFavoritesBiomassAndShifter() {
        MorphCapabilityProvider saved = new MorphCapabilityProvider();
        IMorphCapability.Impl a = (IMorphCapability.Impl) saved.getCapability(MorphCapabilityProvider.MORPH_CAP, null).orElse(null);
        UUID notch = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
        a.unlock(EntityType.f_20501_);
        a.unlock(EntityType.f_20558_);
        a.unlockPlayer(new PlayerMorphData(notch, "Notch"));
        a.setCurrentMorph(EntityType.f_20558_);
        a.toggleFavorite(EntityType.f_20501_);
        a.addFavoriteUnchecked(notch);
        a.setBiomass(42.5);
        a.setUpgradeCapacity(2);
        a.setUpgradeRegen(1);
        ShifterGate.setShifter(a, true);

        MorphCapabilityProvider loaded = new MorphCapabilityProvider();
        loaded.deserializeNBT(saved.serializeNBT());
        IMorphCapability.Impl b = (IMorphCapability.Impl) loaded.getCapability(MorphCapabilityProvider.MORPH_CAP, null).orElse(null);
        assertEquals(a.getUnlockedMorphs(), b.getUnlockedMorphs());
        assertTrue(b.hasUnlockedPlayer(notch));
        assertEquals(EntityType.f_20558_, b.getCurrentMorph());
        assertEquals(a.getFavoriteMobs(), b.getFavoriteMobs());
        assertEquals(a.getFavoritePlayers(), b.getFavoritePlayers());
        assertEquals(42.5, b.getBiomass(), 1e-9);
        assertEquals(2, b.getUpgradeCapacity());
        assertEquals(1, b.getUpgradeRegen());
        assertTrue(b.isShifter() && b.isShifterDecided());

        b.deserializeNBT(new CompoundTag());
        assertTrue(b.getUnlockedMorphs().isEmpty() && !b.isShifterDecided());
        assertEquals(42.5, b.getBiomass(), 1e-9, "an old save without biomass keeps the pool");
    }

    @Test
    void everyConfigValueIsInTheSpecAndStartsAtItsDefault() throws IllegalAccessException {
        int fields = 0;
        for (Field f : Config.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !ForgeConfigSpec.ConfigValue.class.isAssignableFrom(f.getType())) continue;
            fields++;
            assertTrue(Config.SPEC.getValues().contains(f.get(null)), f.getName() + " is in the spec");
        }
        assertEquals(141, fields);
        for (ForgeConfigSpec.ConfigValue<?> v : Config.SPEC.getValues()) {
            assertNotNull(v.getDefault(), v.getPath().toString());
            assertEquals(v.getDefault(), v.get(), v.getPath().toString());
        }
        assertEquals(MorphMode.CLASSIC, Config.getCurrentMode());
        assertFalse(Config.isMobDisabled("minecraft:zombie"));
        // the fallbacks the readers use when the config cannot be read
        assertEquals(ShifterPolicy.DEFAULT_CHANCE, Config.SHIFTER_RANDOM_CHANCE.get());
        assertEquals(10, Config.CARRY_GRAB_GRACE_TICKS.get());
        assertEquals(75, Config.MORPH_NECK_LIMIT_DEG.get());
        assertEquals(12, Config.ENDERMAN_RAIN_RETRY_INTERVAL.get());
        assertEquals(List.of(50.0, 75.0, 100.0), List.of(Config.BIOMASS_CAPACITY_COST.get(),
                Config.BIOMASS_ABSORPTION_COST.get(), Config.BIOMASS_REGEN_COST.get()));
    }

    @Test
    void saveKeepsAChangedValue() {
        int saves = Config.SPEC.saveCount();
        try {
            run("/morphadmin race chance 0.6");
            assertEquals(0.6, Config.SHIFTER_RANDOM_CHANCE.get(), 1e-9);
            assertTrue(Config.SPEC.saveCount() > saves, "the race command saved the config");

            Config.BIOMASS_MULTIPLIER.set(3.0);
            Config.save();
            assertEquals(3.0, Config.BIOMASS_MULTIPLIER.get(), 1e-9);
        } finally {
            Config.SHIFTER_RANDOM_CHANCE.set(0.25);
            Config.BIOMASS_MULTIPLIER.set(1.0);
        }
    }

    @Test
    void theConfigFileIsReadAtLoadCorrectedAndWrittenOnSave() throws IOException {
        Path dir = gameDir.resolve("config"), file = dir.resolve("morphosof-common.toml");
        ModConfig config = ModList.get().getModContainerById("morphosof").orElseThrow().getConfigs().get(0);
        assertTrue(Files.readString(file).contains("showcaseMode = false"), "written with the defaults at load");
        try {
            Files.writeString(file, "[general]\nshowcaseMode = true\nshifterRandomChance = 2.0\n"
                    + "[carry]\nextraGrabMobs = [\"minecraft:iron_golem\", 3]\ncarryCapacityBase = 4\n");
            config.load(dir);
            assertTrue(Config.SHOWCASE_ENABLED.get());
            assertEquals(4, Config.CARRY_CAPACITY_BASE.get());
            assertEquals(0.25, Config.SHIFTER_RANDOM_CHANCE.get(), "out of range: the default");
            assertEquals(List.of(), Config.EXTRA_GRAB_MOBS.get(), "an entry failing the validator: the default");
            run("/morphadmin race mode on");
            String text = Files.readString(file);
            assertTrue(text.contains("shifterOnly = true") && text.contains("shifterRandomChance = 0.25"), text);
        } finally {
            Files.delete(file);
            config.load(dir);
        }
    }
}
