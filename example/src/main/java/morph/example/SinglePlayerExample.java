package morph.example;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.UUID;
import morph.IMorphCapability;
import morph.MorphCapabilityProvider;
import morph.MorphosofThePKGMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/**
 * The start: does the host's part, as Forge would, and no more. Loads the mod, starts the integrated server with the
 * player {@code Dev} (permission level 4), joins the client, then reads verbs from standard input until {@code quit}.
 */
public final class SinglePlayerExample {
    /** Dev's account UUID: a signed-in player's, not the offline-mode one derived from the name. */
    public static final UUID DEV_UUID = UUID.fromString("3c5d8a1e-7f42-4b6a-9e0d-2a1f6c8b4d73");
    public static final GameProfile DEV = new GameProfile(DEV_UUID, "Dev");

    static {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out"); // the mod's log lines go to standard output
    }

    public final Minecraft client;
    public final IntegratedServer server;

    private SinglePlayerExample(Minecraft client, IntegratedServer server) {
        this.client = client;
        this.server = server;
    }

    /** Loads the mod, starts the server (commands registered, ServerStartedEvent) and logs Dev in on both sides. */
    public static SinglePlayerExample boot() {
        return boot(new File("run"));
    }

    /** As {@link #boot()}, with another game directory (the config file is read from its config/). */
    public static SinglePlayerExample boot(File gameDir) {
        Minecraft client = new Minecraft(gameDir, new User(DEV.getName(), DEV_UUID));
        ModLoader.loadMod(MorphosofThePKGMod.class, "morph");
        IntegratedServer server = client.startIntegratedServer();
        server.m_6846_().setPermissionLevel(DEV_UUID, 4);
        SinglePlayerExample game = new SinglePlayerExample(client, server);
        game.login(null);
        return game;
    }

    public static void main(String[] args) throws Exception {
        SinglePlayerExample game = boot();
        System.out.println("Morphos of the PKG: logged in as Dev. Verbs: /command, tick [n], frame, spawn <id> [x y z], "
                + "attack|kill <n|nearest>, use [n|nearest], hurt <amount> [damage type], key|hold|release <mapping>, screen, click <text>, "
                + "type <text>, esc, relog, status, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            if (!game.handle(line.trim())) break;
        }
        game.server.stop();
    }

    /** The server's side of the player. */
    public ServerPlayer player() {
        return client.serverPlayer();
    }

    /** Runs one verb; false on {@code quit}. */
    public boolean handle(String line) {
        String[] w = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        try {
            switch (w[0]) {
                case "quit" -> { return false; }
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "frame" -> frame();
                case "spawn" -> spawn(w);
                case "attack" -> client.clickAttack(clientCopy(target(w[1])));
                case "kill" -> kill(target(w[1]));
                case "use" -> client.clickUse(w.length > 1 ? clientCopy(target(w[1])) : null);
                case "hurt" -> hurt(Float.parseFloat(w[1]), w.length > 2 ? w[2] : "minecraft:generic");
                case "key" -> key(w[1]);
                case "hold" -> { if (!client.holdKey(w[1])) System.out.println("No key mapping " + w[1]); }
                case "release" -> { if (!client.releaseKey(w[1])) System.out.println("Not held: " + w[1]); }
                case "screen" -> printScreen();
                case "click" -> { if (!client.clickText(rest)) System.out.println("Nothing on screen shows \"" + rest + "\""); }
                case "type" -> client.typeText(rest);
                case "esc" -> client.pressRawKey(GLFW.GLFW_KEY_ESCAPE);
                case "relog" -> relog();
                case "status" -> status();
                default -> {
                    if (line.startsWith("/")) command(line);
                    else System.out.println("Unknown verb: " + w[0]);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
        }
        return true;
    }

    /** A chat command as the player: client commands first, then the server's. */
    public void command(String line) {
        if (client.runClientCommand(line)) return;
        server.m_129892_().performPrefixedCommand(new CommandSourceStack(player(), server, server.m_129944_(DEV)), line);
    }

    /** n game ticks, on the server and then the client. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            if (!client.m_91104_()) server.runTick(); // a paused single-player game stops the server
            client.runTick();
        }
    }

    /** One render frame; prints what the HUD drew (text, then fills), the entities drawn, and the particles and sounds since the last frame. */
    public void frame() {
        client.renderFrame();
        GuiGraphics hud = client.hudGraphics();
        if (hud != null) for (String text : hud.texts()) System.out.println("[hud] " + text);
        if (hud != null) for (GuiGraphics.Drawn d : hud.drawn()) if (d.text() == null) System.out.println("[hud] " + d);
        for (String line : client.m_91290_().takeDrawn()) System.out.println("[draw] " + line);
        for (String line : client.f_91061_.takeCreated()) System.out.println(line.replaceFirst("^particle ", "[particle] "));
        for (String line : client.m_91106_().takePlayed()) System.out.println(line.replaceFirst("^sound ", "[sound] "));
    }

    /** A key mapping pressed by name, then the tick in which the client reads it. */
    public void key(String mapping) {
        if (!client.pressKey(mapping)) {
            System.out.println("No key mapping " + mapping);
            return;
        }
        tick(1);
    }

    public Entity spawn(String[] w) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(w[1]));
        if (type == null) {
            System.out.println("Unknown entity " + w[1]);
            return null;
        }
        ServerPlayer p = player();
        Vec3 at = w.length > 4
                ? new Vec3(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]))
                : p.m_20182_().m_82549_(p.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(3.0));
        Entity e = p.m_284548_().spawn(type, at.f_82479_, at.f_82480_, at.f_82481_);
        System.out.println("Spawned " + w[1] + " as #" + e.m_19879_());
        client.runTick();
        return e;
    }

    /** The player kills the entity. */
    public void kill(Entity target) {
        target.m_6469_(player().m_269291_().m_269075_(player()), Float.MAX_VALUE);
    }

    /** Hurts the player with damage of the given type. */
    public void hurt(float amount, String damageType) {
        ServerPlayer p = player();
        p.m_6469_(p.m_269291_().source(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(damageType)), null, null), amount);
    }

    /** An entity of the server level by number (its id) or the nearest living one that is not a player. */
    public Entity target(String which) {
        ServerPlayer p = player();
        if (which.equals("nearest")) {
            return p.m_284548_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(64.0), e -> !(e instanceof Player) && e.m_6084_())
                    .stream().min(Comparator.comparingDouble(e -> e.m_20280_(p)))
                    .orElseThrow(() -> new IllegalArgumentException("no mob nearby"));
        }
        Entity e = p.m_284548_().m_6815_(Integer.parseInt(which));
        if (e == null) throw new IllegalArgumentException("no entity #" + which);
        return e;
    }

    private Entity clientCopy(Entity serverEntity) {
        Entity copy = client.f_91073_.m_6815_(serverEntity.m_19879_());
        return copy != null ? copy : serverEntity;
    }

    public void printScreen() {
        if (client.f_91080_ == null) {
            System.out.println("No screen open");
            return;
        }
        System.out.println("[screen] " + client.f_91080_.getClass().getSimpleName());
        for (String text : client.screenGraphics().texts()) System.out.println("[screen] " + text);
    }

    /** Saves the player to NBT, logs out, and logs back in from that NBT. */
    public void relog() {
        CompoundTag saved = server.m_6846_().logout(player());
        client.leaveWorld();
        login(saved);
        System.out.println("Relogged");
    }

    private void login(CompoundTag saved) {
        ServerPlayer p = server.m_6846_().login(DEV, saved);
        client.joinWorld(p);
        tick(1);
    }

    public void status() {
        ServerPlayer p = player();
        IMorphCapability cap = p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        EntityType<?> morph = cap == null ? null : cap.getCurrentMorph();
        System.out.println("Morph: " + (morph == null ? "none" : ForgeRegistries.ENTITY_TYPES.getKey(morph))
                + (cap != null && cap.getCurrentPlayerMorph() != null ? " (player " + cap.getCurrentPlayerMorph() + ")" : ""));
        System.out.println("Health: " + p.m_21223_() + " / " + p.m_21233_());
        for (MobEffectInstance effect : p.m_21220_())
            System.out.println("Effect: " + ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_()) + " " + effect.m_19564_() + " for " + effect.m_19557_());
        for (AttributeInstance a : p.m_21204_().instances())
            System.out.println("Attribute: " + ForgeRegistries.ATTRIBUTES.getKey(a.m_22099_()) + " = " + a.m_22135_());
    }
}
