/*
 * Opens the field menu with the right soft key, moves up once onto exit, and expects
 * GameMIDlet.instance to be cleared.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitFromTheFieldMenuEndsTheMidlet() {
        Phone.newGame();
        assertNotNull(GameMIDlet.instance);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        assertNull(GameMIDlet.instance);
    }
}
