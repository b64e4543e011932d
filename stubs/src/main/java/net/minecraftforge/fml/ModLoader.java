// Stand-in for Forge's ModLoader (host, not rebuilt): constructs the @Mod class, wires its @EventBusSubscriber classes, loads its configs from <game dir>/config, runs the setup events.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public class ModLoader {
    /**
     * Loads a mod once per process: constructs {@code modClass} (annotated @Mod) with an
     * FMLJavaModLoadingContext, registers every class under {@code packageName} carrying
     * {@code @Mod.EventBusSubscriber} on the bus it names, loads the configs it registered from
     * {@code <game dir>/config}, then posts on the mod bus RegisterEvent
     * (one per registry), FMLCommonSetupEvent and, on the client,
     * FMLClientSetupEvent, RegisterKeyMappingsEvent and EntityRenderersEvent.RegisterRenderers.
     */
    public static synchronized ModContainer loadMod(Class<?> modClass, String packageName) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " has no @Mod");
        ModContainer loaded = ModList.get().getModContainerById(mod.value()).orElse(null);
        if (loaded != null) return loaded;
        Minecraft client = Minecraft.m_91087_();
        if (FMLEnvironment.dist.isClient() && client == null)
            throw new IllegalStateException("the client (Minecraft) must exist before a mod loads on the client");

        String[] info = readModsToml(modClass.getClassLoader(), mod.value());
        ModContainer container = new ModContainer(mod.value(), info[0], info[1]);
        ModList.get().add(container);
        ModLoadingContext.get().setActiveContainer(container);
        try {
            container.setMod(construct(modClass, new FMLJavaModLoadingContext(container)));
            for (Class<?> c : scan(modClass, packageName)) {
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
                if (!sub.modid().isEmpty() && !sub.modid().equals(mod.value())) continue;
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? container.getEventBus() : MinecraftForge.EVENT_BUS).register(c);
            }
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }

        for (ModConfig config : container.getConfigs()) config.load(client.f_91069_.toPath().resolve("config"));
        IEventBus bus = container.getEventBus();
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) bus.post(new RegisterEvent(registry));
        bus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist.isClient()) {
            bus.post(new FMLClientSetupEvent());
            bus.post(new RegisterKeyMappingsEvent(client.f_91066_));
            bus.post(new EntityRenderersEvent.RegisterRenderers());
        }
        return container;
    }

    private static Object construct(Class<?> modClass, FMLJavaModLoadingContext context) {
        try {
            for (Constructor<?> c : modClass.getConstructors())
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == FMLJavaModLoadingContext.class)
                    return c.newInstance(context);
            return modClass.getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new RuntimeException("mod constructor of " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot construct " + modClass.getName(), e);
        }
    }

    /** The classes under the package, from the directory or jar that holds the mod class (loaded, not initialised). */
    private static List<Class<?>> scan(Class<?> modClass, String packageName) {
        String prefix = packageName.replace('.', '/') + "/";
        List<String> names = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                Path dir = root.resolve(prefix);
                if (Files.isDirectory(dir))
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.map(p -> root.relativize(p).toString().replace('\\', '/')).forEach(names::add);
                    }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(JarEntry::getName).filter(n -> n.startsWith(prefix)).forEach(names::add);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot scan " + packageName, e);
        }
        List<Class<?>> classes = new ArrayList<>();
        names.stream().filter(n -> n.endsWith(".class") && !n.endsWith("package-info.class")).sorted().forEach(n -> {
            try {
                classes.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, modClass.getClassLoader()));
            } catch (LinkageError | ClassNotFoundException ignored) {
                // a class whose dependencies are absent here (another mod's API) cannot carry a subscriber we could run
            }
        });
        return classes;
    }

    /** displayName and version of the [[mods]] entry with this modId in META-INF/mods.toml. */
    private static String[] readModsToml(ClassLoader loader, String modId) {
        String[] out = {modId, "0"};
        try (InputStream in = loader.getResourceAsStream("META-INF/mods.toml")) {
            if (in == null) return out;
            Map<String, String> block = null;
            List<Map<String, String>> mods = new ArrayList<>();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.startsWith("[")) {
                    block = line.equals("[[mods]]") ? new HashMap<>() : null;
                    if (block != null) mods.add(block);
                } else if (block != null && line.indexOf('=') > 0) {
                    int eq = line.indexOf('=');
                    block.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().replaceAll("^[\"']+|[\"']+$", ""));
                }
            }
            for (Map<String, String> m : mods)
                if (modId.equals(m.get("modId"))) return new String[]{m.getOrDefault("displayName", modId), m.getOrDefault("version", "0")};
        } catch (IOException e) {
            throw new IllegalStateException("cannot read mods.toml", e);
        }
        return out;
    }
}
