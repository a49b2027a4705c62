/*
 * Opens the eighth field-menu entry and picks its third option, triple experience. It then expects
 * the MIDlet to end with no paid flag set, no gold, level 1 and every SMS count left at zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PurchaseTest {
    @Test
    public void buyingAPaidFeatureEndsTheGameAndGrantsNothing() {
        Phone.newGame();
        Phone.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.OK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // triple experience
        Phone.press(Phone.OK);
        assertNull(GameMIDlet.instance);
        assertEquals(false, GameScreen.hasPending);
        assertEquals(false, GameScreen.enabled);
        assertEquals(0, GameWorld.gold);
        assertEquals(1, GameWorld.roles[0].level);
        for (int i = 0; i < PayPointScreen.smsCounts.length; i++) {
            assertEquals(0, PayPointScreen.smsCounts[i]);
        }
    }
}
