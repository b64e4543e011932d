package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * A server-start probe switched on by its -Dmorphosof.* property (own JVM). PER_CLASS makes JUnit create the
 * instance, and so run the static initializer below, before GameTest's @BeforeAll boot.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProbeJobsTest extends GameTest {
    private static final ByteArrayOutputStream BOOT_LOG = new ByteArrayOutputStream();

    static {
        System.setProperty("morphosof.cameraDebug", "true");
        System.setProperty("org.slf4j.simpleLogger.log.Morphosof", "info"); // the probes' logger; the rest stays at warn
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                BOOT_LOG.write(b);
                console.write(b);
            }
        }, true, StandardCharsets.UTF_8));
    }

    @Test
    void cameraProbeReportsAtServerStart() {
        String log = BOOT_LOG.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("[MorphCam] === F5 kamera ölçümü (vanilya mesafe 4.00 blok"), log);
        assertTrue(log.contains("[MorphCam] minecraft:zombie [morph verisi] boyut 0.60x1.95"), log);
        assertTrue(log.contains("[MorphCam] === ölçüm bitti ==="), log);
    }
}
