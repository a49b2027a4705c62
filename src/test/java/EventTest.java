/*
 * Checks the stage-0 story events by walking the hero with Phone and reading the shared GameScreen
 * message queue, whose entries are {speaker, text} string pairs. It covers a talk that ends in a
 * yes/no choice, paged story text, a chest that hands out one gift per closed message, a door to
 * stage 1 and back, and a cut scene that must finish once. ResourceLoader.eventFlags record
 * finished events and keep their values across stage changes. Two tests call helpers directly: the
 * private script expression evaluator through reflection, and the trigger box overlap check in
 * ResourceCache.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest {
    /**
     * Returns the text of the oldest message; elementAt throws if the queue is empty.
     */
    private static String shown() {
        return ((String[]) GameScreen.messages.elementAt(0))[1];
    }

    // Left of the start, facing up to the storyteller, and press OK.
    private static void talkToTheStoryteller() {
        Phone.newGame();
        Phone.step(Phone.LEFT);
        Phone.step(Phone.UP);
        Phone.step(Phone.OK);
    }

    @Test
    public void talkingShowsTheSpeakerAndTheAnswerChoosesWhatFollows() {
        talkToTheStoryteller();
        assertEquals("说书人", ((String[]) GameScreen.messages.elementAt(0))[0]);
        // the choice waits behind the conversation box
        Phone.frames(20);
        assertEquals(7, GameScreen.mode);
        Phone.step(Phone.OK);
        assertEquals(11, GameScreen.mode);
        assertEquals("要听故事吗?", GameScreen.dialogTitle);
        // DOWN moves to the second answer, so dialogChoice becomes 1.
        Phone.step(Phone.DOWN);
        Phone.step(Phone.OK);
        assertEquals(1, GameScreen.dialogChoice);
        assertEquals("那就下次再来吧。", shown());
        Phone.step(Phone.OK);
        assertTrue(GameScreen.messages.isEmpty());
    }

    @Test
    public void theStoryIsPagedWithOk() {
        talkToTheStoryteller();
        Phone.step(Phone.OK);
        Phone.step(Phone.OK);
        assertEquals(25, GameScreen.mode);
        assertTrue(GameScreen.textLines.length > 6);
        assertEquals(0, GameScreen.textPage);
        Phone.step(Phone.OK);
        assertEquals(1, GameScreen.textPage);
        // the player cannot walk while the pages are open
        Phone.step(Phone.RIGHT);
        // Column 8 is one left of the start column 9, and RIGHT does not move him while mode 25 is
        // open.
        assertEquals(8, Phone.col());
        Phone.step(Phone.OK);
        assertTrue(GameScreen.textDone);
        assertEquals(7, GameScreen.mode);
    }

    @Test
    public void theChestGivesEachGiftOnceAndEachWaitsForItsMessage() {
        Phone.newGame();
        Phone.step(Phone.RIGHT);
        Phone.step(Phone.UP);
        Phone.step(Phone.OK);
        assertEquals("打开了宝箱！", shown());
        // the item gift waits until the first message is closed
        Phone.frames(20);
        // Nothing is granted yet, because each gift waits for the previous message to close.
        assertEquals(0, GameWorld.itemList.size());
        Phone.step(Phone.OK);
        assertEquals(3, GameWorld.countItem(GameWorld.itemList, 0));
        // Seven more OKs close the rest of the chest's messages, one gift each.
        for (int i = 0; i < 7; i++) {
            Phone.step(Phone.OK);
        }
        assertTrue(GameScreen.messages.isEmpty());
        assertEquals(100, GameWorld.gold);
        assertEquals(1, GameWorld.countItem(GameWorld.itemList, 11));
        assertEquals(5, GameWorld.roles[0].exp);
        assertEquals(1, GameWorld.equipList.size());
        assertEquals(2, GameWorld.countItem(GameWorld.soulList, 0));
        assertEquals(1, GameWorld.countItem(GameWorld.eventItems, 0));
        // Flag 1 marks the chest as opened.
        assertEquals(1, ResourceLoader.eventFlags[1]);
        // talking to the same place again gives nothing more
        Phone.step(Phone.OK);
        assertTrue(GameScreen.messages.isEmpty());
        assertEquals(3, GameWorld.countItem(GameWorld.itemList, 0));
        assertEquals(100, GameWorld.gold);
    }

    @Test
    public void theEastDoorLeadsToStageOneAndBackWithTheFlagsKept() {
        Phone.newGame();
        // Flag 1 is set by hand so the round trip can show that it is kept.
        ResourceLoader.eventFlags[1] = 1;
        Phone.step(Phone.DOWN);
        // Eighty frames of RIGHT along the row below the start reach the east door.
        Phone.hold(Phone.RIGHT, 80);
        Phone.waitMode(7);
        assertEquals(1, GameWorld.stageId);
        assertEquals(1, Phone.col());
        assertEquals(10, Phone.row());
        Phone.hold(Phone.LEFT, 20);
        Phone.waitMode(7);
        assertEquals(0, GameWorld.stageId);
        // Coming back puts the hero at (18,12) beside the door, not at the start.
        assertEquals(18, Phone.col());
        assertEquals(12, Phone.row());
        assertEquals(1, ResourceLoader.eventFlags[1]);
        // the opened chest stays hidden
        assertTrue(!GameWorld.npcs[3].visible);
    }

    @Test
    public void theCutSceneRunsToItsEndOnce() {
        Phone.newGame();
        Phone.step(Phone.LEFT);
        Phone.step(Phone.DOWN);
        // A one-minute cap stops a stuck scene from hanging the run; OK is pressed only while a
        // message is showing.
        long deadline = System.currentTimeMillis() + 60000;
        while (ResourceLoader.eventFlags[2] == 0 && System.currentTimeMillis() < deadline) {
            if (!GameScreen.messages.isEmpty()) {
                Phone.press(Phone.OK);
            }
            Phone.frames(5);
        }
        assertEquals(1, ResourceLoader.eventFlags[2]);
        Phone.frames(10);
        assertTrue(ResourceLoader.controlEnabled);
        assertNotNull(GameWorld.npcs);
        assertTrue(!GameWorld.npcs[4].visible);
        // stepping on the spot again does nothing
        Phone.step(Phone.UP);
        Phone.step(Phone.DOWN);
        Phone.frames(20);
        assertTrue(GameScreen.messages.isEmpty());
        assertTrue(ResourceLoader.controlEnabled);
    }

    // The right side of a script assignment (op 6); '^' is the minus sign.
    private static int evaluate(String expression) throws Exception {
        // Reflection reaches the private evalIntExpr; invoking it with a null target needs the
        // method to be static.
        java.lang.reflect.Method eval = EventScript.class.getDeclaredMethod("evalIntExpr", String.class);
        eval.setAccessible(true);
        return ((Integer) eval.invoke(null, expression)).intValue();
    }

    @Test
    public void assignmentsKeepTheSignWorkLeftToRightAndMultiplyFirst() throws Exception {
        // '^3+5' is -3+5 = 2, and '^(2+3)*4' negates the bracket: 5*4 = 20, so -20.
        assertEquals(2, evaluate("^3+5"));
        assertEquals(-20, evaluate("^(2+3)*4"));
        // Subtraction runs left to right: (10-3)-2 = 5, not 9.
        assertEquals(5, evaluate("10-3-2"));
        // 8/4/2 is (8/4)/2 = 1, not 4, and in 2+3*4 the * comes first, giving 14.
        assertEquals(1, evaluate("8/4/2"));
        assertEquals(10, evaluate("2*3+4"));
        assertEquals(14, evaluate("2+3*4"));
    }

    @Test
    public void triggerBoxesOverlapByTheSizesOfBoth() {
        // boxes stand on their bottom edge: (x, bottom, width, height)
        assertTrue(ResourceCache.overlaps(0, 10, 10, 10, 5, 10, 10, 10));
        // x 6..16 against 5..15 and y 8..18 against 0..10 share a strip, so they overlap.
        assertTrue(ResourceCache.overlaps(6, 18, 10, 10, 5, 10, 10, 10));
        // x 0..4 ends before 5, so there is no overlap.
        assertFalse(ResourceCache.overlaps(0, 10, 4, 10, 5, 10, 10, 10));
        // y 20..30 lies wholly below 0..10, so there is no overlap.
        assertFalse(ResourceCache.overlaps(6, 30, 10, 10, 5, 10, 10, 10));
    }

    @Test
    public void windWeatherDrawsItsParticles() {
        MapRenderer map = new MapRenderer(null, 240, 320);
        MapRenderer.setEffect(3);
        // The shared counter is reset so that one update for effect 3 can be seen to issue 20 draw
        // orders.
        ResourceCache.orderCount = 0;
        map.update(0);
        assertEquals(20, ResourceCache.orderCount);
    }
}
