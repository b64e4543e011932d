/*
 * Entry point of the mod. The constructor hooks `commonSetup` onto the mod event bus, has
 * `MorphEntities` register on that bus, and registers a list of static handler classes on Forge's
 * global bus. It adds further handlers, plus the client-setup, key-mapping and renderer listeners,
 * only on the physical client. Finally it registers the COMMON config. The mod-bus listeners run
 * later in loading, each doing its own bootstrapping step.
 */
package morph;

import com.mojang.logging.LogUtils;

import morph.trait.MorphTraitEventHandler;
import morph.trait.VanillaTraitRegistry;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(MorphosofThePKGMod.MOD_ID)
public class MorphosofThePKGMod {
    public static final String MOD_ID = "morphosof";
    /**
     * Second name for the same id string, so `MODID` and `MOD_ID` always hold equal values.
     */
    public static final String MODID = MOD_ID;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Forge builds this instance and passes in the loading context. The mod event bus taken from
     * it carries lifecycle and registry events, not gameplay events.
     */
    public MorphosofThePKGMod(FMLJavaModLoadingContext context)
    {
        IEventBus modEventBus = context.getModEventBus();

        // Common setup
        modEventBus.addListener(this::commonSetup);

        // Register entities
        MorphEntities.register(modEventBus);

        // Register Forge event handlers
        MinecraftForge.EVENT_BUS.register(TempOwnerProbe.class);
        // Passing a Class rather than an instance means Forge subscribes only that class's static
        // event methods.
        MinecraftForge.EVENT_BUS.register(WebDebugProbe.class);
        MinecraftForge.EVENT_BUS.register(AcBeamProbe.class);
        MinecraftForge.EVENT_BUS.register(MowzieWalkProbe.class);
        MinecraftForge.EVENT_BUS.register(MorphAutoMorph.class);
        MinecraftForge.EVENT_BUS.register(EndermanWaterProbe.class);
        MinecraftForge.EVENT_BUS.register(SculptorGeomancyProbe.class);
        MinecraftForge.EVENT_BUS.register(CarryGrabProbe.class);
        MinecraftForge.EVENT_BUS.register(MorphAnimProbe.class);
        MinecraftForge.EVENT_BUS.register(MorphRenderScaleProbe.class);
        MinecraftForge.EVENT_BUS.register(SoundDebugProbe.class);
        MinecraftForge.EVENT_BUS.register(CameraDebugProbe.class);
        MinecraftForge.EVENT_BUS.register(MorphAbilityHandler.class);
        MinecraftForge.EVENT_BUS.register(MorphCommonEventHandler.class);
        MinecraftForge.EVENT_BUS.register(CapabilityEvents.class);
        MinecraftForge.EVENT_BUS.register(MorphAttributeHandler.class);
        MinecraftForge.EVENT_BUS.register(MorphTraitEventHandler.class);
        MinecraftForge.EVENT_BUS.register(ScOwnerHandler.class);

        // Client-only events
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MinecraftForge.EVENT_BUS.register(ScOwnerClientHandler.class);
            MinecraftForge.EVENT_BUS.register(RenderHandler.class);
            MinecraftForge.EVENT_BUS.register(MorphEventHandler.class);
            MinecraftForge.EVENT_BUS.register(MorphHandRenderHandler.class);
            MinecraftForge.EVENT_BUS.register(MorphAnimationTickHandler.class);
            MinecraftForge.EVENT_BUS.register(MorphNameTagHandler.class);
            MinecraftForge.EVENT_BUS.register(AbilityCooldownOverlay.class);
            MinecraftForge.EVENT_BUS.register(DryingBubbleOverlay.class);
            MinecraftForge.EVENT_BUS.register(MorphAbilityFxHandler.class);
            MinecraftForge.EVENT_BUS.register(GlitchFxHandler.class);
            MinecraftForge.EVENT_BUS.register(KeybindHudHandler.class);
            MinecraftForge.EVENT_BUS.register(MorphAbilityHud.class);
            MinecraftForge.EVENT_BUS.register(ShowcaseMode.class);
            MinecraftForge.EVENT_BUS.register(SyncMorphPacket.class);
            MinecraftForge.EVENT_BUS.register(MorphWalkSelfTest.class);
            // These listeners do not run now; they fire later, when the mod loader posts the
            // matching events.
            modEventBus.addListener(this::onClientSetup);
            modEventBus.addListener(this::onRegisterKeyMappings);

            // Entity renderer registration
            modEventBus.addListener(this::onRegisterRenderers);
        }

        // Register configs
        ModLoadingContext ignoredCtx = ModLoadingContext.get();
        // `Config.SPEC` is registered as the COMMON config type, so the same settings apply on
        // both client and server.
        ignoredCtx.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    private void commonSetup(final FMLCommonSetupEvent event)
    {
        // The setup steps run in the listed order within the common-setup event.
        NetworkHandler.register();
        HandInfoLoader.loadAll();
        // The boolean returned here is not used by this method.
        FirstAidSupport.isPresent();
        VanillaTraitRegistry.register();
        CobblemonSupport.init();
        MorphHookReport.reportCommon();

        LOGGER.info("Morphosof mod loaded!");
    }

    /**
     * Client initialization — any client-only bootstrapping.
     */
    private void onClientSetup(final FMLClientSetupEvent event) {
        MorphClientHookReport.report();

        LOGGER.info("Morphosof client setup completed!");
    }

    /**
     * Register entity renderers.
     */
    private void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Register morph part renderer
        if (MorphEntities.MORPH_PART.isPresent()) {
            // The renderer is registered only when the `MORPH_PART` registry object resolved;
            // otherwise no renderer is bound.
            event.registerEntityRenderer(MorphEntities.MORPH_PART.get(), MorphPartRenderer::new);
        }
    }

    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        KeyBindings.registerKeyMappings(event);
        // The logged count is the fixed literal 7, not a value read back from `KeyBindings`.
        LOGGER.info("Registered {} keybindings", 7);
    }
}
