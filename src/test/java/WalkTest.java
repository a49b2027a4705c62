/*
 * Each test starts a fresh game, presses or holds a key through Phone, runs 20 more frames, then
 * asserts the player's tile. Together the asserts imply a start at column 9, row 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void aShortPressWalksOneTile() {
        Phone.newGame();
        Phone.press(Phone.LEFT);
        Phone.frames(20);
        // One left press moves column 9 to 8, with the row unchanged.
        assertEquals(8, Phone.col());
        assertEquals(11, Phone.row());
        assertEquals(3, Phone.player().facing);
    }

    @Test
    public void aWallStopsHimAndTheCameraFollows() {
        Phone.newGame();
        int cameraY = MapRenderer.cameraY;
        // straight up to the wall along the top of the map
        Phone.hold(Phone.UP, 120);
        Phone.frames(20);
        assertEquals(9, Phone.col());
        assertEquals(1, Phone.row());
        // Moving up lowers cameraY below its value at the start.
        assertTrue(MapRenderer.cameraY < cameraY);
    }

    @Test
    public void anNpcStopsHim() {
        Phone.newGame();
        // the village chief stands at column 11
        Phone.hold(Phone.RIGHT, 60);
        Phone.frames(20);
        // He halts at column 10, one tile short of the chief at 11.
        assertEquals(10, Phone.col());
        assertEquals(11, Phone.row());
    }
}
