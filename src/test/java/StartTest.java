/*
 * Runs in name order, so the title test comes first and starts the emulator. The second test
 * starts a new game and checks stage 0, the spawn at column 9, row 11 facing 2, and that there is
 * more than one NPC.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void gameStartsOnItsTitle() {
        Phone.start();
        assertSame(GameScreen.instance, Phone.display().getCurrent());
        assertEquals(0, GameScreen.mode);
        int before = GameScreen.tickCount;
        Phone.frames(3);
        assertTrue(GameScreen.tickCount > before);
    }

    @Test
    public void newGameLoadsStageZeroWithThePlayerWhereTheSceneSetsHim() {
        Phone.newGame();
        assertEquals(7, GameScreen.mode);
        assertEquals(0, GameWorld.stageId);
        assertEquals(9, Phone.col());
        assertEquals(11, Phone.row());
        assertEquals(2, Phone.player().facing);
        assertTrue(GameWorld.npcs.length > 1);
    }
}
