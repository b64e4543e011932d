package morph;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** C1: force a morph or clear it by command. */
class CommandJobsTest extends GameTest {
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
}
