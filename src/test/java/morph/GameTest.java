package morph;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import morph.example.SinglePlayerExample;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Boots the mod once per test class the way the example does, and runs the example's verbs. */
public abstract class GameTest {
    protected static SinglePlayerExample game;

    /** Each test class (its own JVM) plays in a fresh game directory: it starts from the default config. */
    @TempDir
    protected static Path gameDir;

    @BeforeAll
    static void boot() {
        if (game == null) game = SinglePlayerExample.boot(gameDir.toFile());
    }

    /** Runs verbs as typed into the example; returns what they printed. */
    protected static String run(String... lines) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) game.handle(line);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        old.print(out);
        return out;
    }

    protected static ServerPlayer player() {
        return game.player();
    }

    protected static IMorphCapability cap() {
        return player().getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }
}
