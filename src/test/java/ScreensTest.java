/*
 * Exercises screens that scripts open on the map: a merchant's shop on stage 1, an altar that runs
 * particles, light rings and an effect flag, and the chief's task list on stage 0. Mode 11 is a
 * choice dialog, 30 is the menu screen used for both shop and tasks, and 7 is the walkable map.
 * Each test checks that the script resumes only after its screen closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest {
    // Through the east door to the mountain road, two steps on to (3,10), between the merchant and the altar.
    private static void toTheMountainRoad() {
        Phone.newGame();
        Phone.step(Phone.DOWN);
        Phone.hold(Phone.RIGHT, 80);
        Phone.waitMode(7);
        Phone.step(Phone.RIGHT);
        Phone.step(Phone.RIGHT);
        assertEquals(1, GameWorld.stageId);
        assertEquals(3, Phone.col());
    }

    @Test
    public void theMerchantSellsForGoldAndRefusesWhenItIsShort() {
        toTheMountainRoad();
        Phone.step(Phone.UP);
        Phone.step(Phone.OK);
        assertEquals(11, GameScreen.mode);
        Phone.step(Phone.OK);
        assertEquals(30, GameScreen.mode);
        int price = GameWorld.items[0].price;
        // Gold is set to exactly one price, so the first purchase leaves 0 and the second is
        // refused.
        GameWorld.gold = price;
        Phone.press(Phone.OK);
        Phone.closeMessagesOnly();
        assertEquals(0, GameWorld.gold);
        assertEquals(1, GameWorld.countItem(GameWorld.itemList, 0));
        Phone.press(Phone.OK);
        assertEquals(0, GameWorld.gold);
        assertEquals(1, GameWorld.countItem(GameWorld.itemList, 0));
        // the script waits until the shop is closed
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, GameScreen.mode);
    }

    @Test
    public void theAltarsSparksLetItsScriptGoOnToTheRingsAndLight() {
        toTheMountainRoad();
        Phone.step(Phone.DOWN);
        Phone.press(Phone.OK);
        assertTrue(GameScreen.particlesActive);
        Phone.frames(60);
        assertTrue(!GameScreen.particlesActive);
        assertEquals("祭坛上灵光四射！", ((String[]) GameScreen.messages.elementAt(0))[1]);
        Phone.step(Phone.OK);
        assertTrue(GameScreen.ringsOn);
        assertTrue(GameWorld.showFx);
        Phone.step(Phone.OK);
        assertTrue(!GameScreen.ringsOn);
        assertTrue(!GameWorld.showFx);
        // the rings go by their own start and stop, not by the script's toggle flag
        GameScreen.instance.initRings();
        Phone.frames(5);
        assertTrue(Phone.ringTick() > 0);
        GameScreen.instance.releaseRings();
        Phone.frames(5);
        assertEquals(-1, Phone.ringTick());
    }

    @Test
    public void theChiefOpensTheTaskListAndGoesOnOnceItIsClosed() {
        Phone.newGame();
        Phone.step(Phone.RIGHT);
        Phone.step(Phone.RIGHT);
        Phone.step(Phone.OK);
        Phone.step(Phone.OK);
        assertEquals(30, GameScreen.mode);
        // Menu screen 7 is the task list.
        assertEquals(7, Phone.menuScreen());
        Phone.step(Phone.SOFT_RIGHT);
        assertEquals(7, GameScreen.mode);
        assertEquals("村长：山道上的事就拜托你了。", ((String[]) GameScreen.messages.elementAt(0))[1]);
    }
}
