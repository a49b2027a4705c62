import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's headless device, as a phone runs it
 * (GameMIDlet, its repaint thread and the emulator's event queue), and presses its keys.
 */
public class Phone implements Runnable {
    /**
     * The emulator reports the directional, OK and soft keys as negative codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() {
        // The emulator is started once per JVM. Later tests reuse the same static game state.
        if (GameScreen.instance == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "game.jad", "GameMIDlet"});
        }
        frames(2);
    }

    static Display display() {
        return Display.getDisplay(GameMIDlet.instance);
    }

    private static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Press and release a key, then let a few frames run.
    static void press(int key) {
        DisplayAccess keys = keys();
        keys.keyPressed(key);
        // No frame passes between press and release, so the game has to catch the key on the
        // press.
        keys.keyReleased(key);
        frames(3);
    }

    // Hold a key down for some frames.
    static void hold(int key, int count) {
        keys().keyPressed(key);
        frames(count);
        keys().keyReleased(key);
        frames(3);
    }

    static void frames(int count) {
        // This waits on game ticks, not time. The 20-second deadline and a null instance (the
        // MIDlet destroyed on exit) keep a stopped game from hanging the test.
        int end = GameScreen.tickCount + count;
        long deadline = System.currentTimeMillis() + 20000;
        while (GameScreen.tickCount < end && GameMIDlet.instance != null && System.currentTimeMillis() < deadline) {
            sleep();
        }
    }

    // Let frames run until the screen is in the given mode.
    static boolean waitMode(int mode) {
        long deadline = System.currentTimeMillis() + 20000;
        while (GameScreen.mode != mode && System.currentTimeMillis() < deadline) {
            sleep();
        }
        frames(2);
        // A timeout returns false instead of failing, so callers assert the state themselves.
        return GameScreen.mode == mode;
    }

    // Back to the title (the game's halt), then "new game": stage 0 loaded and walkable.
    static void newGame() {
        start();
        if (GameScreen.mode != 0) {
            // The halt runs on the event thread through callSerially, so it never lands in the
            // middle of a frame.
            display().callSerially(new Phone());
            waitMode(0);
        }
        press(OK);
        waitMode(7);
    }

    // Walk from the start (9,11) into the soul-avatar bomb that waits at (15,20).
    static void meetTheBomb() {
        hold(DOWN, 40);
        hold(RIGHT, 20);
        waitMode(20);
    }

    // From the start to the trainer (12,13): he teaches, then asks; OK answers "yes" and the battle starts.
    static void sparWithTheTrainer() {
        learnFromTheTrainer();
        step(OK);
        waitMode(20);
    }

    // To the trainer, whose talk teaches the hero two skills and then asks whether to spar.
    static void learnFromTheTrainer() {
        step(DOWN);
        step(DOWN);
        step(RIGHT);
        step(RIGHT);
        step(RIGHT);
        step(OK);
        step(OK);
    }

    static void step(int key) {
        // Twenty frames are enough to finish one tile's move, so each step moves the player by at
        // most one tile.
        press(key);
        frames(20);
    }

    // The battle's own state (BattleScene keeps it private): 2 = the player's command ring.
    static int battleState() {
        return privateNumber(GameWorld.battle, "state");
    }

    // Which field-menu entry is open (GameScreen keeps it private): 7 = tasks.
    static int menuScreen() {
        return privateNumber(GameScreen.instance, "menuScreen");
    }

    // The rings around the player (GameScreen keeps them private): -1 = off, else their frame.
    static int ringTick() {
        return privateNumber(GameScreen.instance, "ringTick");
    }

    private static int privateNumber(Object owner, String name) {
        try {
            // getDeclaredField looks only at fields declared by the runtime class itself, not by
            // its superclasses.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return ((Number) field.get(owner)).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitBattleState(int state) {
        long deadline = System.currentTimeMillis() + 30000;
        while (battleState() != state && System.currentTimeMillis() < deadline) {
            frames(1);
        }
    }

    // Close every message box until the map is walkable again.
    static void closeMessages() {
        long deadline = System.currentTimeMillis() + 30000;
        while ((GameScreen.mode != 7 || !GameScreen.messages.isEmpty()) && System.currentTimeMillis() < deadline) {
            if (!GameScreen.messages.isEmpty()) {
                press(OK);
            }
            frames(2);
        }
    }

    // Close the message boxes that are open, whatever screen is under them.
    static void closeMessagesOnly() {
        // No deadline: this loops until every box is closed.
        while (!GameScreen.messages.isEmpty()) {
            press(OK);
        }
    }

    // Keep choosing "attack" on the first living enemy until the battle is over.
    static void fight() {
        long deadline = System.currentTimeMillis() + 120000;
        while (GameScreen.mode == 20 && System.currentTimeMillis() < deadline) {
            // OK chooses "attack" each round. The loop ends once the battle leaves mode 20.
            press(OK);
            frames(5);
        }
        waitMode(7);
    }

    // On the game's event thread, between two frames.
    public void run() {
        GameWorld.halt();
    }

    static Creature player() {
        return GameWorld.npcs[GameWorld.currentNpc];
    }

    static int col() {
        // Tiles are 16 pixels wide.
        return player().x / 16;
    }

    static int row() {
        // y is the bottom edge, so it is one tile below the row: y = 192 gives 12 - 1 = 11.
        return player().y / 16 - 1;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
