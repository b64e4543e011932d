package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The /morph and /morphadmin commands, the diagnostic ones included, and the rules they rest on. */
class CommandJobsTest extends GameTest {
    private static IMorphCapability.Impl impl() {
        return (IMorphCapability.Impl) cap();
    }

    private static IMorphCapability.Impl clientImpl() {
        return (IMorphCapability.Impl) Minecraft.m_91087_().f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    private static void killNew(String id) {
        LivingEntity e = (LivingEntity) game.spawn(new String[] {"spawn", id});
        run("kill " + e.m_19879_());
    }

    @SuppressWarnings("unchecked")
    private static ForgeConfigSpec.ConfigValue<List<? extends String>> disabledMobs() {
        return (ForgeConfigSpec.ConfigValue<List<? extends String>>) Config.SPEC.getValues().stream()
                .filter(v -> v.getPath().contains("disabledMobs")).findFirst().orElseThrow();
    }

    /** Back to a normal, undecided player with shifter mode off (the state a fresh login has). */
    private static void resetRace() {
        Config.SHIFTER_ONLY.set(false);
        cap().setShifter(false);
        cap().setShifterDecided(false);
        ShifterGate.syncTo(player(), cap());
        run("/morph clear");
    }

    @Test
    void transformTakesTheMobsFormAndClearEndsIt() {
        run("/morph transform zombie");
        assertEquals(EntityType.f_20501_, cap().getCurrentMorph());
        assertEquals(2.0, player().m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_), 1e-9);

        String out = run("/morph transform no_such_mob");
        assertTrue(out.contains("Invalid mob ID"), out);
        assertEquals(EntityType.f_20501_, cap().getCurrentMorph());

        run("/morph transform player Dev");
        assertNotNull(cap().getCurrentPlayerMorph());

        run("/morph clear");
        assertNull(cap().getCurrentMorph());
        assertNull(cap().getCurrentPlayerMorph());
    }

    @Test
    void transformIsRefusedWithoutPermissionOrForADisabledMob() {
        ForgeConfigSpec.ConfigValue<List<? extends String>> disabled = disabledMobs();
        try {
            player().m_20194_().m_6846_().setPermissionLevel(player().m_20148_(), 1);
            String out = run("/morph transform zombie");
            assertTrue(out.contains("Unknown command") && run("/morphadmin biomass").contains("Unknown command"), out);
            assertNull(cap().getCurrentMorph(), "level 1 may not use /morph");

            player().m_20194_().m_6846_().setPermissionLevel(player().m_20148_(), 4);
            disabled.set(List.of("minecraft:creeper"));
            out = run("/morph transform creeper");
            assertTrue(out.contains("disabled for morphing"), out);
            assertNull(cap().getCurrentMorph());
        } finally {
            player().m_20194_().m_6846_().setPermissionLevel(player().m_20148_(), 4);
            disabled.set(List.of());
        }
    }

    @Test
    void menuAddListDelAndAddAllVanilla() {
        try {
            assertTrue(run("/morph menu add creeper").contains("Added creeper"));
            assertTrue(cap().hasUnlocked(EntityType.f_20558_));
            assertTrue(run("/morph menu list").contains("Creeper §7(minecraft:creeper)"));

            run("/morph menu del creeper");
            assertFalse(cap().hasUnlocked(EntityType.f_20558_));
            assertFalse(run("/morph menu list").contains("minecraft:creeper"));
            run("/morph menu add player Dev");
            assertTrue(cap().hasUnlockedPlayer(player().m_20148_()), "an online player's form");
            run("/morph menu del player Dev");
            assertFalse(cap().hasUnlockedPlayer(player().m_20148_()));

            assertTrue(run("/morph menu add all minecraft").contains("minecraft: added"));
            ForgeRegistries.ENTITY_TYPES.forEach(type -> {
                if (!ForgeRegistries.ENTITY_TYPES.getKey(type).m_135827_().equals("minecraft")
                        || type == EntityType.f_20532_ || MorphVariant.normalizeMorphType(type) != type
                        || MorphDataCache.getData(type, player().m_9236_()) == null) return;
                assertTrue(cap().hasUnlocked(type), type.toString());
            });
            assertFalse(cap().hasUnlocked(EntityType.f_20532_));
            assertEquals(cap().getUnlockedMorphs(), clientImpl().getUnlockedMorphs(), "client list follows");
        } finally {
            run("/morph menu del all");
        }
    }

    @Test
    void shifterModeRefusesCommandAndMenuKeyUntilShifter() {
        Minecraft mc = Minecraft.m_91087_();
        try {
            run("/morphadmin race mode on", "/morphadmin race set Dev normal");
            String out = run("/morph transform zombie", "key key.morph.menu");
            assertTrue(out.contains("Only Shifters can morph"), out);
            assertNull(cap().getCurrentMorph());
            assertNull(mc.f_91080_, "no menu for a normal player");
            assertTrue(run("/morphadmin race status").contains("Dev: §enormal §c(morph kullanamaz)"));

            run("/morphadmin race set Dev shifter", "/morph transform zombie", "key key.morph.menu");
            assertEquals(EntityType.f_20501_, cap().getCurrentMorph());
            assertNotNull(mc.f_91080_, "a shifter gets the menu");
        } finally {
            mc.m_91152_(null);
            resetRace();
        }
    }

    @Test
    void shifterRevocationLoginRollAndBadValues() {
        try {
            run("/morphadmin race mode off", "/morph transform zombie");
            assertEquals(EntityType.f_20501_, cap().getCurrentMorph(), "mode off: anyone morphs");

            run("/morphadmin race set Dev normal");
            assertNull(cap().getCurrentMorph(), "revoking clears the morph");
            assertTrue(run("/morphadmin race set Dev maybe").contains("gecersiz deger"));
            assertFalse(cap().isShifter());

            run("/morphadmin race mode on", "/morphadmin race auto on", "/morphadmin race chance 1");
            cap().setShifterDecided(false);
            run("relog");
            assertTrue(cap().isShifter() && cap().isShifterDecided(), "an undecided player is rolled at login");
        } finally {
            Config.SHIFTER_RANDOM_CHANCE.set(0.25);
            resetRace();
        }
    }

    @Test
    void killsGrowBiomassAndAnUpgradeNeedsEnoughOfIt() {
        try {
            BiomassHandler.setBiomass(player(), 0.0);
            killNew("minecraft:iron_golem");
            assertEquals(5.0, impl().getBiomass(), 1e-9);
            assertTrue(run("/morphadmin biomass").contains("Biomass: §a5.0 §7/ §e100.0"));

            String out = run("/morphadmin upgrade capacity");
            assertTrue(out.contains("Not enough biomass: you have 5.0, the upgrade costs 50.0"), out);
            assertEquals(0, impl().getUpgradeCapacity());
        } finally {
            BiomassHandler.setBiomass(player(), 0.0);
        }
    }

    @Test
    void upgradePurchaseSpendsBiomassAndRaisesTheTier() {
        try {
            BiomassHandler.setBiomass(player(), 80.0);
            assertTrue(run("/morphadmin upgrade capacity").contains("Upgrade bought: capacity"));
            assertEquals(30.0, impl().getBiomass(), 1e-9);
            assertEquals(150.0, BiomassHandler.getMaxCapacity(player()), 1e-9);
            assertEquals(1, clientImpl().getUpgradeCapacity(), "client gets SyncBiomassPacket");
            assertTrue(run("/morphadmin upgrade wings").contains("Unknown upgrade: wings"));

            BiomassHandler.setBiomass(player(), 75.0);
            run("/morphadmin upgrade absorption");
            killNew("minecraft:iron_golem");
            assertEquals(5.0 * 1.25, impl().getBiomass(), 1e-9, "absorption adds 25% per level");
            assertTrue(player().m_21023_(MobEffects.f_19617_), "and grants absorption on a kill");
        } finally {
            impl().setUpgradeCapacity(0);
            impl().setUpgradeAbsorption(0);
            player().m_21195_(MobEffects.f_19617_);
            BiomassHandler.setBiomass(player(), 0.0);
        }
    }

    @Test
    void mcaCommandsSayMcaIsNotInstalled() {
        assertTrue(run("/morphadmin mca status").contains("(MCA) kurulu degil"));
        assertTrue(run("/morphadmin mca add").contains("(MCA) kurulu degil"));
    }

    @Test
    void showcaseRunsOnlyWhenEnabledAndStopRestoresHudAndCamera() {
        Minecraft mc = Minecraft.m_91087_();
        assertTrue(run("/morphadmin showcase status").contains("Showcase: §cKAPALI"));
        assertTrue(run("/morphadmin showcase start").contains("Showcase modu KAPALI"));
        assertTrue(run("/morphadmin showcase status").contains("Showcase: §cKAPALI"));
        CameraType camera = mc.f_91066_.m_92176_();
        try {
            Config.SHOWCASE_ENABLED.set(true);
            run("/morph menu add warden");
            assertTrue(run("/morphadmin showcase morphs clear minecraft:warden").contains("Morph B: §fminecraft:warden"));
            assertTrue(run("/morphadmin showcase start").contains("Showcase AÇIK"));
            run("tick 30");
            assertEquals(CameraType.THIRD_PERSON_BACK, mc.f_91066_.m_92176_());
            assertTrue(mc.f_91066_.f_92062_, "HUD hidden");
            assertEquals(EntityType.f_217015_, cap().getCurrentMorph(), "morph B reached the server");

            assertTrue(run("/morphadmin showcase stop").contains("Showcase kapandı"));
            assertNull(cap().getCurrentMorph(), "back in the player's own skin");
            assertEquals(camera, mc.f_91066_.m_92176_());
            assertFalse(mc.f_91066_.f_92062_);
        } finally {
            run("/morphadmin showcase stop");
            Config.SHOWCASE_ENABLED.set(false);
            run("/morph clear", "/morph menu del warden");
        }
    }

    @Test
    void diagnosticCommandsAnswer() {
        try {
            assertTrue(run("/morphadmin version").contains("Morph of PKG §7| §fmorphosof"));
            run("/morph transform zombie");
            assertTrue(run("/morphadmin camdebug").contains("[MorphCam]"));
            assertTrue(run("/morphadmin speeddebug").contains("[atk-hiz/SUNUCU] §fmorph: §eminecraft:zombie"));
            assertTrue(run("/morphadmin sculptordebug").contains("[Tongbi] tanı satırı AÇIK"));
            assertTrue(run("/morphadmin sculptordebug").contains("[Tongbi] tanı satırı KAPALI"));
        } finally {
            run("/morph clear");
        }
    }
}
