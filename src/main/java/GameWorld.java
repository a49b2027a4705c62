import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {

    /**
     * Screen manager taken from GameScreen.instance at construction; render() uses it for
     * particles and the overlay.
     */
    GameScreen manager;
    /**
     * The single BattleScene built by the constructor; enterBattle() and load step 1 work through
     * it.
     */
    static BattleScene battle;
    /**
     * Set to the newest instance by the constructor so the static loadNpcs() can hand it to each
     * Creature; a GameWorld must therefore be constructed before loadNpcs() runs.
     */
    private static GameWorld instance;
    /**
     * Equipment table read by loadEquips(); addEquip() indexes it by equipment id and copies its
     * stats into a new equipList entry.
     */
    public static SkillRecord[] equips;
    /**
     * Item table read by loadItems(); giveReward() passes it to addItem() so the gift message can
     * show the item label.
     */
    public static Item[] items;
    /**
     * Soul table read by loadSouls(); addSoul() takes the label for its message from here by id.
     */
    public static Equipment[] souls;
    /**
     * Label and hint records read by loadOthers().
     */
    public static ExtraRecord[] others;
    /**
     * Talent records read by loadTalents().
     */
    public static DataRecord[] talents;
    /**
     * Skill table read by loadSkills(); spendMp() reads mpCost from these records.
     */
    static ItemTemplate[] skills;
    /**
     * One Creature per row given to loadNpcs(); the element at currentNpc is the one the player
     * controls. Load step 1 sets it to null, so code that reads it must run after the next
     * loadNpcs().
     */
    static Creature[] npcs;
    /**
     * Map renderer built for a 240 by 320 area in the constructor.
     */
    public static MapRenderer map;
    /**
     * Shared generator behind randomUpTo(), randomRange() and initStarfield().
     */
    private static Random random = new Random();
    /**
     * Index into npcs of the controlled creature; input, camera, cursor, bombs and pending
     * positions all refer to it. Load step 10 resets it to 0, and resetGame() sets it to
     * playerIds[0].
     */
    public static byte currentNpc;
    /**
     * Stage passed to ResourceLoader.loadScene() by load step 20; stage 26 also makes the opening
     * column transition white.
     */
    static byte stageId = 0;
    public static boolean paused = false;
    /**
     * Money; addGold() clamps it at zero, so spending more than is held leaves 0.
     */
    public static int gold;
    /**
     * Two byte lists grown by pushFlag() and shrunk by popFlag(); null stands for an empty list,
     * and resetGame() sets both back to null.
     */
    static byte[] pendingA;
    static byte[] pendingB;
    /**
     * Equipment owned; addEquip() adds a separate seven-short array on each call, so two copies of
     * one piece are two entries.
     */
    public static Vector equipList = new Vector();
    /**
     * Items owned as {id, count} short arrays; addItem() merges by id.
     */
    public static Vector itemList = new Vector();
    /**
     * Souls owned as {id, count, plus, grade}; addSoul() merges only when id, plus and grade all
     * match.
     */
    public static Vector soulList = new Vector();
    /**
     * Story items, kept in the same {id, count} form as itemList; addItem() shows a different
     * message for this list.
     */
    public static Vector eventItems = new Vector();
    /**
     * Three fighters made by initRoles(); roles[0].level scales the gift amounts and the gift
     * timer length.
     */
    public static Fighter[] roles;
    /**
     * Fighter ids in the party; a one-member party meets one or two enemies on bomb contact, a
     * larger party two or three.
     */
    public static byte[] playerIds = new byte[]{0};
    /**
     * Enemy ids for the next battle, filled on bomb contact in update() or by startQueuedBattle(),
     * then handed to setupBattle() by enterBattle().
     */
    private static byte[] enemyIds;
    public static byte frame = 0;
    static boolean loaded;
    /**
     * When false, render() covers the whole view with a black rectangle at depth 5000.
     */
    static boolean showMap = true;
    /**
     * When false, render() neither paints nor updates the map and fills black at depth 0 instead.
     */
    static boolean showCamera = true;
    static boolean lockInput = false;
    static boolean battleMode = true;
    /**
     * Shows the animated marker above the controlled creature in render().
     */
    static boolean showCursor = false;

    /**
     * Set by findNpcAt() while the controlled creature stands next to a kind 37 NPC, whose index
     * goes into targetNpc; render() decides on the key hint from these two.
     */
    boolean inRange = false;
    private byte targetNpc = -1;

    /**
     * Player position and facing to apply after the next scene load; -1 in any of the three means
     * nothing is pending, and load step 25 then leaves the creature where the scene put it.
     * resetGame() clears them.
     */
    static short pendingX = -1;
    static short pendingY = -1;
    static short pendingDir = -1;

    /**
     * Visibility applied together with the pending position in load step 25.
     */
    static boolean pendingVisible;
    private static boolean flagI;
    /**
     * True when the bomb that started the battle has variant 1; passed to setupBattle().
     * startQueuedBattle() clears it.
     */
    private static boolean soulBattle;
    /**
     * Direction of the letterbox bars; render() moves panelY by five times this per frame and sets
     * it back to 0 when a bar reaches its end.
     */
    static int barSpeed;
    /**
     * How far the letterbox bars have slid in, kept between 0 and 60 by render().
     */
    private int panelY;
    /**
     * Frames of full-screen flashing left in render(); a positive value counts down to 0, while a
     * negative one is not changed there, so that flash goes on until something clears the timer.
     */
    static int flashTimer;
    /**
     * Selects the flash colours: 0 alternates black and white, 1 alternates a normal frame with
     * red, and any other value gives black.
     */
    static int flashMode;
    /**
     * Width in pixels of one column of the column transition.
     */
    private static byte stepWidth = 15;
    /**
     * Frame counter of the column transition; column i starts moving once it reaches i.
     */
    static int transitionPos;
    /**
     * Column transition phase read by render(): -1 closing, 2 held black, 1 opening, 0 off.
     */
    static int transitionState;
    /**
     * Set by prepareScene() so load step 20 loads stageId; load steps 20 and 35 clear it.
     */
    static boolean sceneLoadPending;
    /**
     * When true, render() draws GameScreen's god-light effect every frame.
     */
    static boolean showFx;
    /**
     * Countdown for drawFlash(); it holds twice the number of flashes because only every other
     * count draws.
     */
    private static byte flashTime = 0;
    private static int flashColor = 0;
    /**
     * Point the map follows each frame; updateCamera() recomputes it from the controlled creature
     * unless cameraFixed is true.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Keeps cameraX and cameraY as other code set them instead of tracking the player.
     */
    static boolean cameraFixed = false;
    /**
     * Shows the HUD and gift countdown in update().
     */
    static boolean timerOn = true;
    /**
     * Set once the countdown reads 00:00; drawHud() then shows the gift as ready.
     */
    static boolean timerDone;
    /**
     * Ticks in one gift cycle: 1500 for the first cycle, then 3000 plus 600 for each full ten
     * levels of roles[0].
     */
    private int timerLimit = 1500;
    /**
     * Ticks counted in the current gift cycle, compared with timerLimit.
     */
    int timerTick;
    /**
     * Regions of image 117 for the gift icon, four bytes each; drawHud() places the second half 13
     * or 14 pixels to the right, matching the third byte of entries 0 and 1.
     */
    private byte[][] giftFrames = new byte[][]{{0, 0, 13, 21}, {40, 0, 14, 23}, {14, 0, 25, 23}};
    /**
     * Ticks of camera shake left; shakeCamera() counts a positive value down and leaves a negative
     * one unchanged, which shakes until the value is reset.
     */
    static int shakeTicks;
    /**
     * Pixels the camera moves up or down on each shaking tick.
     */
    private static int shakeAmount = 3;
    /**
     * Position of the stage-name banner in its table of slide offsets in render().
     */
    byte textIndex;
    /**
     * Shows the stage-name banner; render() clears it after the last offset.
     */
    boolean textActive;
    /**
     * Regions of image 30 for the key hint: entry 1 is drawn first, entry 0 over it, and entries 2
     * and 3 as the label for keys 3 and 5.
     */
    private byte[][] keyHintFrames = new byte[][]{{0, 1, 22, 22}, {22, 0, 24, 24}, {46, 10, 10, 14}, {57, 10, 10, 14}};

    /**
     * Current step of loadStep(); each call runs the case for this value, if there is one, and
     * then adds one, except at 40.
     */
    int stateStep = 0;
    private static byte counterB = 0;
    /**
     * Frame count of the running battle animation, set again by the active case of drawScene() or
     * updateScene() on every call.
     */
    private int animLength;
    /**
     * Frame of the running battle animation; queueEffect(), startFlashAt() and the frame checks in
     * each case compare against it.
     */
    int animFrame;
    /**
     * When still true at the end of an animation, advanceTurn() is called; it is set back to true
     * each time an animation ends, so a false value holds back exactly one turn step.
     */
    boolean animDone = true;
    /**
     * Extra offset built up during drawScene() case 16 and cleared when any drawScene() animation
     * ends.
     */
    private int shakeX;
    /**
     * Sway offset for drawScene() case 33.
     */
    private int swayX = 0;
    /**
     * Enemy ids waiting for startQueuedBattle(), each kept as a one-byte array in the order
     * queueEnemy() received them.
     */
    private static Vector queuedEnemies = new Vector();
    /**
     * Hint text for items, taken by item index in loadItems(), so item.dat must list no more than
     * these twelve items.
     */
    private String[] itemHints = new String[]{"单体恢复200点及20%的额外生命值",
            "单体恢复1000点及60%的额外生命值",
            "单体恢复150点及20%的额外灵力值",
            "单体恢复800点及60%的额外灵力值",
            "群体恢复1000点及50%的额外生命值",
            "群体恢复1000点及50%的额外灵力值",
            "单体恢复800点生命值和600点灵力值",
            "单体恢复60%生命值和50%点灵力值",
            "单体解除所有不良状态，完全恢复",
            "复活单体角色，生命，灵力各恢复200点及额外的20%",
            "解除所有不良状态",
            "使用后增加1点潜力"};
    /**
     * One row of eight shorts per bomb, built by loadBombs(): 0 x, 1 y, 2 patrol direction, 3
     * state, 4 patrol step, 5 animation frame from 0 to 2, 6 chase divisor, 7 variant (0 draws
     * image 18, any other value image 19, and 1 marks a soul battle).
     */
    private short[][] bombs;
    /**
     * Turns bomb movement and drawing on; loadBombs() sets it.
     */
    static boolean bombActive;
    /**
     * Size step of the oval effect, 0 to 15; the radius is 1 plus 20 pixels per step.
     */
    private static byte circleStep;
    /**
     * Turns on the oval drawn by render(); startCircle() sets it and load step 10 clears it.
     */
    static boolean effectActive;
    /**
     * Centre of the oval effect.
     */
    private static short effectX;
    private static short effectY;
    /**
     * When true, the oval shrinks from step 15 to 0 and then stops; otherwise it grows to 15 and
     * stays drawn.
     */
    private static boolean effectReverse;
    /**
     * Centre of the starfield projection; twice each value is the screen area that stars may
     * occupy before they are recycled.
     */
    private static int halfWidth = 120;
    private static int halfHeight = 160;
    /**
     * Star positions for drawStarfield(): x and y are offsets from the centre and z is the depth,
     * kept from -31 to 100.
     */
    private static short[] starX;
    private static short[] starY;
    private static short[] starZ;

    static boolean wanted = false;
    /**
     * EventScript resumed by runCallback() when a timed effect ends, with callbackArg as its label
     * argument; null when nothing is waiting.
     */
    private static EventScript pendingCallback;
    private static int callbackArg;

    /**
     * Regions of image 129 for the sword frames used by drawSword().
     */
    private byte[][] swordFrames = new byte[][]{{30, 0, 11, 22},
            {25, 0, 5, 61}, {10, 0, 15, 61}, {0, 0, 10, 61}};
    /**
     * Horizontal scroll of drawScroll(), advanced 30 pixels per call and wrapped at scrollWidth.
     */
    private int offsetX = 0;
    private int scrollWidth = 240;


    /**
     * Registers itself in instance and then builds the map and battle scene, both of which receive
     * this object; GameScreen.instance must already exist for manager to be set.
     */
    public GameWorld() {

        instance = this;
        manager = GameScreen.instance;
        map = new MapRenderer(this, 240, 320);
        battle = new BattleScene(this);

    }

    /**
     * Reads /task.txt into GameData.tasks, one row per line and one cell per space-separated word;
     * the two-cell rows allocated first are replaced by whatever splitString returns, so a row can
     * have any number of cells.
     */
    public static void loadTasks() {
        String script = ResourceLoader.readResource("/task.txt");
        String[] rows = EventScript.splitString(script, "\n");

        GameData.tasks = new String[rows.length][2];
        for (int i = 0; i < rows.length; ++i) {
            GameData.tasks[i] = EventScript.splitString(rows[i], " ");
        }
    }

    /**
     * Appends value to pendingA when flagA is true, otherwise to pendingB; -1 is ignored and
     * duplicates are kept.
     */
    public static void pushFlag(int value, boolean flagA) {

        if (value == -1) {
            return;
        }

        if (flagA) {
            pendingA = appendByte(pendingA, (byte) value);
        } else {
            pendingB = appendByte(pendingB, (byte) value);
        }

    }

    /**
     * Removes every copy of value from the chosen list; the list becomes null when nothing is
     * left.
     */
    public static void popFlag(int value, boolean flagA) {

        if (flagA) {
            pendingA = removeByte(pendingA, (byte) value);
        } else {
            pendingB = removeByte(pendingB, (byte) value);
        }

    }

    /**
     * Switches GameScreen to mode 14 and marks the world paused.
     */
    public static void halt() {
        GameScreen.setMode((byte) (14));
        paused = true;
    }

    /**
     * Key release is passed to the controlled creature so it can stop.
     */
    public static void playerKeyReleased() {
        npcs[currentNpc].requestStop();
    }

    /**
     * Key presses go straight to the controlled creature.
     */
    public static void playerKeyPressed(int key) {

        npcs[currentNpc].handleInput(key);
    }

    /**
     * Returns the index of the first visible, non-passable NPC other than the controlled one whose
     * footprint covers the point (x, y), or -1; with one NPC or fewer it returns -1 at once.
     * Footprints are sets of 16-pixel steps around the NPC's tileX and tileY that depend on its
     * kind, and each test reads as x in one set and y in another. Example: a kind 34 NPC at tileX
     * 64, tileY 96 matches x of 32, 48, 64 or 80 together with y of 96 or 64.
     */
    public final int findNpcAt(int x, int y) {

        if (npcs.length <= 1) {
            return -1;
        }
        int tx;
        int ty;
        for (int i = 0; i < npcs.length; ++i) {
            if (i == currentNpc || !npcs[i].visible || npcs[i].passable) {
                continue;
            }
            switch (npcs[i].kind) {
                case 34: {
                    tx = npcs[i].tileX;
                    ty = npcs[i].tileY;
                    if (!(x != (tx - 32) && x != tx && x != tx - 16 && x != tx + 16 || y != ty && y != ty - 32)) {
                        return i;
                    }
                    break;
                }
                case 37: {
                    // inRange is cleared for every kind 37 NPC examined, so after the loop it
                    // reflects the last such NPC reached; a hit on an earlier NPC returns before
                    // later ones are examined.
                    this.inRange = false;
                    tx = npcs[i].x;
                    ty = npcs[i].y;
                    // Moves the reference point one tile according to the controlled creature's
                    // facing: 2 subtracts 16 from y, 0 adds 16, 3 adds 16 to x and 1 subtracts 16.
                    switch (npcs[currentNpc].facing) {
                        case 2: {
                            ty -= 16;
                            break;
                        }
                        case 0: {
                            ty += 16;
                            break;
                        }
                        case 3: {
                            tx += 16;
                            break;
                        }
                        case 1: {
                            tx -= 16;
                            break;
                        }
                        default: {

                            break;
                        }
                    }

                    // The controlled creature counts as next to the NPC when its x lies from the
                    // shifted x to 16 more and its y from the shifted y to 16 less. Example: an
                    // NPC at 100,200 with facing 0 gives 100,216, so x 100 to 116 and y 200 to 216
                    // are in range.
                    if ((npcs[currentNpc].x >= tx) && (npcs[currentNpc].x <= tx + 16)) {
                        if ((npcs[currentNpc].y <= ty) && (npcs[currentNpc].y >= ty - 16)) {
                            this.inRange = true;
                            this.targetNpc = (byte) i;
                        }
                    }

                    tx = npcs[i].tileX;
                    ty = npcs[i].tileY;
                    // Kind 37 covers two tiles across and two up: x of tileX or tileX+16, y of
                    // tileY or tileY-16.
                    if (!(x != tx && x != tx + 16 || y != ty && y != ty - 16)) {
                        return i;
                    }
                    break;
                }
                case 38: {
                    tx = npcs[i].tileX;
                    ty = npcs[i].tileY;
                    // Kind 38 spans five tiles across, from tileX-32 to tileX+32, and two rows,
                    // tileY and tileY-16.
                    if (!(x != tx + 32 && x != tx && x != tx - 32 && x != tx - 16 && x != tx + 16 || y != ty && y != ty - 16)) {
                        return i;
                    }
                    break;
                }
                case 39: {
                    tx = npcs[i].tileX;
                    ty = npcs[i].tileY;
                    // Kind 39 covers its own tile and the ones to its left, above, and above-left.
                    if (!(x != tx && x != tx - 16 || y != ty && y != ty - 16)) {
                        return i;
                    }
                    break;
                }
                case 43: {
                    tx = npcs[i].tileX;
                    ty = npcs[i].tileY;
                    // Kind 43 spans seven tiles across, from tileX-48 to tileX+48, and three rows
                    // from tileY up to tileY-32.
                    if (!(x != tx + 32 && x != tx && x != tx - 32 && x != tx - 16
                            && x != tx + 16 && x != tx + 32 && x != tx + 48 && x != tx - 48
                            || y != ty && y != ty - 32 && y != ty - 16)) {
                        return i;
                    }
                    break;
                }
                case 45: {
                    tx = npcs[i].tileX;
                    ty = npcs[i].tileY;
                    // Kind 45 spans three tiles across, tileX-16 to tileX+16, and three rows up to
                    // tileY-32.
                    if (!(x != tx && x != tx + 16 && x != tx - 16 || y != ty && y != ty - 32 && y != ty - 16)) {
                        return i;
                    }
                    break;
                }
                case 41:
                case 44:
                    // Kinds 41 and 44 cover a single column two tiles high.
                    if ((x == npcs[i].tileX) && ((y == npcs[i].tileY) || (y == npcs[i].tileY - 16))) {
                        return i;
                    }
                    break;
                default: {
                    // Any other kind occupies only its own tile.
                    if (!(x != npcs[i].tileX || y != npcs[i].tileY)) {
                        return i;
                    }
                    break;
                }
            }
        }

        return -1;
    }

    /**
     * Stores where the controlled creature should appear after the next scene load; load step 25
     * applies it.
     */
    public static void setPendingNpcPos(int cx, int cy, int dir, boolean visible) {
        pendingX = (short) cx;
        pendingY = (short) cy;
        pendingDir = (short) dir;
        pendingVisible = visible;
    }

    /**
     * Builds npcs from one short row per creature, each Creature given the world and its index
     * before init() reads its row. npcs is cleared first, so a null table leaves no NPCs at all.
     */
    public static void loadNpcs(short[][] data) {
        npcs = null;
        if (data == null) {
            System.out.println("Load npc Data Fail");
            return;
        } else {
            npcs = new Creature[data.length];
            for (int i = 0; i < npcs.length; i++) {
                npcs[i] = new Creature(instance, i);
                npcs[i].init(data[i]);
            }
        }
    }

    /**
     * Queues one frame of the field view. A running full-screen flash replaces everything else on
     * the frames it draws; otherwise the order is map, oval effect, NPCs, cursor, bombs, map
     * update, banner or overlay, light effect, letterbox bars, black cover, and column transition,
     * each with its own depth value.
     */
    public final void render(Graphics graphics) {
        if (flashTimer != 0) {
            // A positive timer counts down; a negative one keeps the flash going.
            if (flashTimer > 0) {
                --flashTimer;
            }
            int flash = 0;
            switch (flashMode) {
                case 0: {
                    // Mode 0 gives black on even frames and white on odd ones.
                    flash = (GameMIDlet.frameCount % 2 == 0) ? 0 : 0xFFFFFF;
                    break;
                }
                case 1: {
                    // Mode 1 gives a normal frame on even frames and red on odd ones.
                    flash = (GameMIDlet.frameCount % 2 == 0) ? -1 : 0xFF0000;
                    break;
                }
            }

            // -1 skips the flash on this frame and draws the scene instead
            if (flash != -1) {
                // The flash covers the view at depth 5000 and ends the frame here, so nothing else
                // is queued on frames where it shows.
                ResourceCache.addRect((byte) 1, MapRenderer.cameraX, MapRenderer.cameraY, MapRenderer.screenWidth, MapRenderer.screenHeight, true, 20, flash, 5000);
                return;
            }
        }

        if (showCamera) {
            map.paint(graphics);
        } else {
            drawFade(0, 0);
        }

        if (effectActive) {
            // The radius grows 20 pixels per step, and the oval is twice as wide as it is tall,
            // centred on effectX, effectY. Example: step 15 gives radius 301, an ellipse 1204 by
            // 602.
            int radius = 1 + 20 * Math.max(0, circleStep);
            ResourceCache.addArc((byte) 2, effectX - (radius << 1), effectY - radius, radius << 2, radius << 1, 0, 360, true, 20, 0, 1);
            // While shrinking, reaching step 0 stops the effect and resumes the waiting script.
            if (effectReverse) {
                if (--circleStep <= 0) {
                    effectActive = false;
                    circleStep = 0;
                    runCallback();
                }
            } else if (circleStep < 15 && ++circleStep == 15) {
                runCallback();
            }
        }

        if (npcs != null) {
            for (int i = 0; i < npcs.length; i = i + 1) {
                npcs[i].draw();
            }
        }

        if (GameWorld.showCursor) {
            // The marker sits 8 pixels left of the creature and 84 pixels above it, and its depth
            // is the creature's y so it sorts among the NPCs.
            int cursorX = npcs[currentNpc].x - 8;
            int cursorY = npcs[currentNpc].y - 36 - 48;
            int depth = npcs[currentNpc].y;
            int[][] cursorFrames = new int[][]{{0, 93, 37, 82}, {38, 93, 32, 84}, {71, 93, 36, 78}};
            byte[][] frameOffsets = new byte[][]{{-2, 0}, {0, 0}, {-2, 0}};

            // Each of the three frames shows for two ticks in a six-tick loop; frames 0 and 2 are
            // moved 2 pixels left.
            byte[] step = new byte[]{0, 0, 1, 1, 2, 2};
            byte frameIdx = step[GameMIDlet.frameCount % step.length];
            ResourceCache.addImageArrayRegion(183, cursorX + frameOffsets[frameIdx][0], cursorY + frameOffsets[frameIdx][1], cursorFrames[frameIdx], 20, (byte) 0, depth);
        }

        if (this.bombs != null && bombActive) {
            for (int i = 0; i < this.bombs.length; ++i) {
                // Bombs in state 4 are no longer drawn.
                if (this.bombs[i][3] != 4) {
                    drawShadow(this.bombs[i][0], this.bombs[i][1], 14, 6, 0, 30);
                    // The animation frame selects a source column 20 pixels wide, and depth y+30
                    // places the bomb in the same y ordering as its shadow.
                    int image = this.bombs[i][7] == 0 ? 18 : 19;
                    ResourceCache.addImageRegion(image, this.bombs[i][0] - 8, this.bombs[i][1] - 4, 20 * this.bombs[i][5], 0, 20, 41, 36, (byte) 0, this.bombs[i][1] + 30);
                }
            }
        }

        // The map update is skipped while the map is paused or hidden.
        if (!MapRenderer.paused && showCamera) {
            map.update(2000);
        }

        // Particles take precedence over the menu overlay, which takes precedence over the
        // stage-name banner and the key hint.
        if (GameScreen.particlesActive) {
            manager.updateParticles();
        } else if (GameScreen.menuOpen) {
            manager.drawOverlay();
        } else {
            if (this.textActive) {
                // Vertical offsets for the 34 banner frames: the banner slides down from -30,
                // holds at 0, then slides back up.
                byte[] offsets = new byte[]{-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30};
                String string = EventScript.resolveText(map.nameId);
                byte nameLength = (byte) string.length();
                // The box width allows 20 pixels per character plus 16, and the name is centred in
                // it.
                GameScreen.drawBox((short) 215, GameData.boxCorners, MapRenderer.cameraX, MapRenderer.cameraY + offsets[this.textIndex], nameLength * 20 + 16, 24, 1644825, 5000);
                ResourceCache.addText((byte) 4, string, MapRenderer.cameraX + (nameLength * 20 + 16) / 2, MapRenderer.cameraY + 2 + 10 + offsets[this.textIndex], 33, 16777215, 5000);
                if (++this.textIndex >= offsets.length) {
                    this.textIndex = 0;
                    this.textActive = false;
                }
            }

            // The key hint bobs every sixth frame above the controlled creature while it stands
            // next to the stored NPC and that NPC's kind is -1.
            if (this.inRange && npcs[this.targetNpc].kind == -1) {
                this.drawKeyHint(npcs[currentNpc].tileX - 2, npcs[currentNpc].tileY - 48, (GameMIDlet.frameCount % 6 == 0), 5, 1000);
            }
        }

        if (showFx) {
            GameScreen.drawGodLight();
        }

        // letterbox bars slide in or out until they reach a limit
        this.panelY = this.panelY + GameWorld.barSpeed * 5;

        // Either limit stops the bars and resumes the waiting script. Example: barSpeed 1 from 0
        // reaches 60 in twelve frames; the thirteenth gives 65, which is clamped back to 60.
        // Resting exactly at 0 or 60 with barSpeed 0 triggers nothing.
        if (this.panelY < 0) {
            this.panelY = 0;
            GameWorld.barSpeed = 0;
            runCallback();
        } else if (this.panelY > 60) {
            this.panelY = 60;
            GameWorld.barSpeed = 0;
            runCallback();
        }

        // The two bar images start 73 pixels beyond the top and bottom of the view and move inward
        // by panelY.
        ResourceCache.addImage(17, MapRenderer.cameraX, MapRenderer.cameraY + this.panelY - 73, 20, (byte) 3, 4999);
        ResourceCache.addImage(17, MapRenderer.cameraX, MapRenderer.cameraY + MapRenderer.screenHeight + 73 - this.panelY, 36, (byte) 0, 4999);

        if (!showMap) {
            ResourceCache.addRect((byte) 1, MapRenderer.cameraX, MapRenderer.cameraY, MapRenderer.screenWidth, MapRenderer.screenHeight, true, 20, 0, 5000);
        }

        switch (transitionState) {
            case -1: {
                // columns close to black one after another
                byte columns = (byte) (MapRenderer.screenWidth / stepWidth + 1);
                // Column i widens 3 pixels a frame once transitionPos passes i, capped at
                // stepWidth, so each column starts one frame after its left neighbour. With a
                // 240-pixel screen there are 17 columns; the last is full at transitionPos 21, and
                // the phase ends once transitionPos passes 22, the column count plus stepWidth/3.
                for (int i = 0; i < columns; ++i) {
                    ResourceCache.addRect((byte) 1, MapRenderer.cameraX + i * stepWidth, MapRenderer.cameraY, Math.max(0, Math.min(stepWidth, (transitionPos - i) * 3)), MapRenderer.screenHeight, true, 20, 0, 5000);
                }
                // The transition switches to the held black phase and resumes the script.
                if (++transitionPos > columns + stepWidth / 3) {
                    transitionState = 2;
                    runCallback();
                }
                return;
            }
            case 1: {
                // columns open up again one after another
                byte columns = (byte) (MapRenderer.screenWidth / stepWidth + 1);
                // Stage 26 opens from white rather than from black.
                int color = stageId == 26 ? 16777215 : 0;
                // Column i loses 3 pixels from its left edge each frame once transitionPos reaches
                // i; columns that have not started stay full.
                if (transitionPos <= columns + stepWidth / 3) {
                    for (int i = 0; i < columns; ++i) {
                        if (transitionPos >= i) {
                            ResourceCache.addRect((byte) 1, MapRenderer.cameraX + 3 * (transitionPos - i) + i * stepWidth, MapRenderer.cameraY, Math.max(0, stepWidth - (transitionPos - i) * 3), MapRenderer.screenHeight, true, 20, color, 5000);
                        } else {
                            ResourceCache.addRect((byte) 1, MapRenderer.cameraX + i * stepWidth, MapRenderer.cameraY, stepWidth, MapRenderer.screenHeight, true, 20, color, 5000);
                        }
                    }
                    ++transitionPos;
                    break;
                }
                // After the column count plus stepWidth/3 frames, the transition turns off and the
                // script resumes.
                transitionState = 0;
                runCallback();
                return;
            }
            case 2: {
                // The held phase keeps the view black until another phase is set.
                ResourceCache.addRect((byte) 1, MapRenderer.cameraX, MapRenderer.cameraY, MapRenderer.screenWidth, MapRenderer.screenHeight, true, 20, 0, 5000);
            }
            break;
        }
    }


    /**
     * Returns the count, element 1, of the last entry with this id, or 0 when there is none.
     */
    public static int countItem(Vector list, int id) {
        for (int i = list.size() - 1; i >= 0; --i) {
            short[] item = (short[]) list.elementAt(i);
            if (item[0] == id) {
                return item[1];
            }
        }
        return 0;
    }

    /**
     * Like countItem(), but skips entries whose element 2 is not zero, so the entries must have at
     * least three elements; for soulList entries, element 2 is the plus level.
     */
    public static int countItemPlain(Vector list, int id) {
        for (int i = list.size() - 1; i >= 0; --i) {
            short[] item = (short[]) list.elementAt(i);
            if (item[0] == id) {
                if (item[2] != 0) {
                    continue;
                }
                return item[1];
            }
        }
        return 0;
    }

    /**
     * Adds amount, which may be negative, and clamps the total at 0.
     */
    public static void addGold(int amount) {
        gold += amount;
        gold = Math.max(0, gold);
    }

    /**
     * Requests a scene change: mode 14, a pending load of stage for load step 20, and any pending
     * script move cancelled.
     */
    public static void prepareScene(int stage) {
        GameScreen.setMode((byte) 14);
        sceneLoadPending = true;
        stageId = (byte) stage;
        EventScript.pendingMove = false;
    }

    /**
     * Decrements flashTime on each call and covers the view in flashColor at depth 9000 when the
     * new value is odd. Example: startFlash(3, c) sets 6, giving flashes at 5, 3 and 1, then stops
     * at 0.
     */
    public static void drawFlash() {
        if (flashTime != 0 && --flashTime % 2 != 0) {
            ResourceCache.addRect((byte) 1, MapRenderer.cameraX, MapRenderer.cameraY, MapRenderer.screenWidth, MapRenderer.screenHeight, true, 20, flashColor, 9000);
        }
    }

    static void startFlash(int count, int color) {
        GameWorld.flashTime = (byte) (count << 1);
        GameWorld.flashColor = color;
    }

    /**
     * Runs the per-frame world logic: loader upkeep, bomb movement and contact, NPC and camera
     * update, then the gift timer and HUD.
     */
    public final void update() {
        // The resource loader advances only on frames where GameScreen.animFrame is 0.
        if (GameScreen.animFrame == 0) {
            ResourceLoader.update();
        }

        // bomb states: 0 idle, 1 patrolling, 2 chasing, 3 caught the player, 4 finished
        if (this.bombs != null && GameWorld.bombActive && (ResourceLoader.controlEnabled && !EventScript.pendingMove)) {

            // Bombs move only while player control is enabled and no script move is pending; the
            // player is tested at a point 8 pixels right of and 8 pixels above its position.
            int playerX = npcs[currentNpc].x + 8;
            int playerY = npcs[currentNpc].y - 8;

            for (int index = 0; index < this.bombs.length; ++index) {
                if (this.bombs[index][3] == 4) {
                    continue;
                }

                switch (this.bombs[index][3]) {
                    case 0: {
                        // An idle bomb starts chasing when the player is within 30 pixels on both
                        // axes, with a chase divisor of 10.
                        if (Math.abs(this.bombs[index][0] - playerX) < 31 && Math.abs(this.bombs[index][1] - playerY) < 31) {
                            this.bombs[index][3] = 2;
                            this.bombs[index][6] = 10;
                        }
                        break;
                    }
                    case 1: {
                        // Direction 0 adds 4 to x each frame, 1 subtracts 4, 2 adds 4 to y and 3
                        // subtracts 4. After 13 frames the XOR with 1 reverses it (0 and 1 swap, 2
                        // and 3 swap), so a patrol covers 52 pixels each way.
                        int dx = this.bombs[index][2] == 0 ? 1 : (this.bombs[index][2] == 1 ? -1 : 0);
                        int dy = this.bombs[index][2] == 2 ? 1 : (this.bombs[index][2] == 3 ? -1 : 0);
                        this.bombs[index][0] += dx * 4;
                        this.bombs[index][1] += dy * 4;
                        if (++this.bombs[index][4] > 12) {
                            this.bombs[index][4] = 0;
                            this.bombs[index][2] ^= 1;
                        }
                        if (Math.abs(this.bombs[index][0] - playerX) < 31 && Math.abs(this.bombs[index][1] - playerY) < 31) {
                            this.bombs[index][3] = 2;
                            this.bombs[index][6] = 10;
                        }
                        break;
                    }
                    case 2: {
                        // While the player stays within 30 pixels, the bomb moves 1/divisor of the
                        // remaining distance, and the divisor drops by one per frame down to 1, so
                        // each step is a larger share of the gap. Example: 20 pixels away with
                        // divisor 10 gives a 2-pixel step, then divisor 9. A step that rounds to 0
                        // on both axes becomes 1 on both.
                        if (Math.abs(this.bombs[index][0] - playerX) < 31 && Math.abs(this.bombs[index][1] - playerY) < 31) {
                            short[] step = new short[2];
                            step[0] = (short) ((playerX - this.bombs[index][0]) / this.bombs[index][6]);
                            step[1] = (short) ((playerY - this.bombs[index][1]) / this.bombs[index][6]);
                            if (step[0] == 0 && step[1] == 0) {
                                step[0] = 1;
                                step[1] = 1;
                            }
                            if (this.bombs[index][6] > 1) {
                                this.bombs[index][6]--;
                            }
                            this.bombs[index][0] += step[0];
                            this.bombs[index][1] += step[1];
                            // Contact needs the bomb within 4 pixels on both axes, GameScreen mode
                            // 7, and the player standing exactly on its tile, with x equal to
                            // tileX and y one more than tileY.
                            if (Math.abs(this.bombs[index][0] - playerX) < 5 && Math.abs(this.bombs[index][1] - playerY) < 5 && GameScreen.mode == 7
                                    && npcs[currentNpc].x == npcs[currentNpc].tileX && npcs[currentNpc].y == npcs[currentNpc].tileY + 1) {
                                this.bombs[index][3] = 3;
                                soulBattle = this.bombs[index][7] == 1;
                                enemyIds = null;
                                // Battle size is one or two enemies for a solo party and two or
                                // three otherwise, each taken from the map's enemy pool at a
                                // random index from 0 to the last.
                                int count = playerIds.length == 1 ? randomRange(1, 2) : randomRange(2, 3);
                                enemyIds = new byte[count];
                                short[] pool = EventScript.lookupRecord(map.enemyPoolId);
                                for (int i = 0; i < count; ++i) {
                                    enemyIds[i] = (byte) pool[randomUpTo(pool.length - 1)];
                                }
                                // With three enemies, an adjacent equal pair is split: equal first
                                // two swap the second and third, and equal last two swap the first
                                // and second. This puts the two copies at both ends unless all
                                // three match.
                                if (count == 3) {
                                    if (enemyIds[0] == enemyIds[1]) {
                                        byte by = enemyIds[1];
                                        enemyIds[1] = enemyIds[2];
                                        enemyIds[2] = by;
                                    } else if (enemyIds[1] == enemyIds[2]) {
                                        byte by = enemyIds[0];
                                        enemyIds[0] = enemyIds[1];
                                        enemyIds[1] = by;
                                    }
                                }
                                // Stops the player, disallows retry and unpauses the battle before
                                // switching to mode 20.
                                npcs[currentNpc].setState(-1);
                                BattleScene.allowRetry = false;
                                BattleScene.paused = false;
                                GameScreen.setMode((byte) 20);
                            }
                            break;
                        }
                        // Once the player is beyond 30 pixels, the bomb goes idle at its current
                        // spot rather than returning to its patrol.
                        this.bombs[index][3] = 0;
                        break;
                    }
                    case 3: {
                        // The bomb that started a battle becomes finished on the next update.
                        this.bombs[index][3] = 4;
                        break;
                    }
                }

                // The animation frame cycles 0, 1, 2.
                if (++this.bombs[index][5] >= 3) {
                    this.bombs[index][5] = 0;
                }
            }
        }

        updateCamera();

        // The gift timer runs only while no particles play and the player has control.
        if (!GameScreen.particlesActive && ResourceLoader.controlEnabled) {
            // A tick count above the limit restarts the cycle.
            if (this.timerTick > this.timerLimit) {
                this.timerTick = 0;
            }
            // At the end of a cycle, the next cycle's length is recomputed from roles[0].level.
            // Example: level 25 gives 3000 + 2 * 600 = 4200 ticks.
            if (++this.timerTick == this.timerLimit) {
                this.timerLimit = 3000 + (roles[0].level / 10) * 600;
                this.timerTick = 0;
            }
            if (GameWorld.timerOn) {
                // Remaining ticks are scaled by GameMIDlet.frameDelay and divided by 1000 to get
                // whole seconds, then split into two-digit minute and second strings. Example:
                // 1500 ticks left with a frameDelay of 80 gives 120 seconds, shown as 02 and 00.
                int seconds = (GameMIDlet.frameDelay * (this.timerLimit - this.timerTick)) / 1000;
                String minText = seconds / 60 > 9 ? new StringBuffer().append(seconds / 60).append("").toString() : new StringBuffer().append("0").append(seconds / 60).toString();
                String secText = seconds % 60 > 9 ? new StringBuffer().append(seconds % 60).append("").toString() : new StringBuffer().append("0").append(seconds % 60).toString();
                // The ready message starts only once, on the first frame the display reads 00:00
                // while timerDone is still false.
                if (!GameWorld.timerDone && minText.equals("00") && secText.equals("00")) {
                    GameWorld.timerDone = true;
                    GameScreen.startText("按3号键领取礼物");
                }

                // When the player is more than 20 pixels right of the view centre, the HUD and
                // timer shift 160 pixels left.
                if (npcs[currentNpc].tileX > MapRenderer.cameraX + MapRenderer.screenWidth / 2 + 20) {
                    this.drawHud(MapRenderer.cameraX - 160, MapRenderer.cameraY);
                    if (!GameWorld.timerDone) {
                        drawTimer(seconds, MapRenderer.cameraX + MapRenderer.screenWidth - 48 - 160, MapRenderer.cameraY + 22);
                        return;
                    }
                } else {
                    this.drawHud(MapRenderer.cameraX, MapRenderer.cameraY);
                    if (!GameWorld.timerDone) {
                        drawTimer(seconds, MapRenderer.cameraX + MapRenderer.screenWidth - 48, MapRenderer.cameraY + 22);
                    }
                }
            }
        }
    }

    /**
     * Updates every NPC before reading the controlled creature's draw position, so the camera
     * follows this frame's movement; the shake is applied after the follow, so it offsets the
     * final camera y.
     */
    public final void updateCamera() {

        if (npcs != null) {
            for (int i = 0; i < npcs.length; ++i) {
                npcs[i].update();
            }
        }

        if (!cameraFixed) {
            // The camera target is half a tile right of and half a tile above the creature's draw
            // position.
            cameraX = npcs[currentNpc].drawX + MapRenderer.tileWidth / 2;
            cameraY = npcs[currentNpc].drawY - MapRenderer.tileWidth / 2;
        }

        map.followTarget(cameraX, cameraY);
        shakeCamera();
    }

    /**
     * Queues the HUD panel and gift icon at the top right of the view, offset by cx and cy, all at
     * depth 9999.
     */
    private void drawHud(int cx, int cy) {

        byte[] giftFrameSeq = new byte[]{0, 0, 1, 1};
        ResourceCache.addImageRegion(5, cx + MapRenderer.screenWidth - 88, cy + 3, 0, 0, 88, 26, 20, (byte) 0, 9999);

        // A ready gift shows frame 1 as a pair for 3 frames in every 60; otherwise it shows frame
        // 2 with an overlay cycling through three 36-pixel columns of image 206, plus a bobbing
        // key 3 hint.
        if (GameWorld.timerDone) {
            if (GameMIDlet.frameCount % 60 < 3) {
                ResourceCache.addImageBytesRegion(117, cx + MapRenderer.screenWidth - 69, cy + 30, this.giftFrames[1], 36, (byte) 0, 9999);

                ResourceCache.addImageBytesRegion(117, cx + MapRenderer.screenWidth - 69 + 14, cy + 30, this.giftFrames[1], 36, (byte) 1, 9999);
            } else {
                ResourceCache.addImageBytesRegion(117, cx + MapRenderer.screenWidth - 68, cy + 30, this.giftFrames[2], 36, (byte) 0, 9999);
                ResourceCache.addImageRegion(206, cx + MapRenderer.screenWidth - 71, cy + 28, 36 * (GameMIDlet.frameCount % 3), 0, 33, 28, 36, (byte) 0, 9999);
            }

            drawKeyHint(cx + MapRenderer.screenWidth - 35, cy + 28, (GameMIDlet.frameCount % 2 == 0), 3, 9999);
        } else {
            // A waiting gift alternates frames 0 and 1 every two frames. Each is drawn as two
            // halves, the second with transform 1 placed right of the first by the frame width (13
            // or 14), and frame 1 starts one pixel further left.
            byte giftFrame = giftFrameSeq[GameMIDlet.frameCount % 4];
            ResourceCache.addImageBytesRegion(117, cx + MapRenderer.screenWidth - 68 - (giftFrame == 0 ? 0 : 1), cy + 30, this.giftFrames[giftFrame], 36, (byte) 0, 9999);
            ResourceCache.addImageBytesRegion(117, cx + MapRenderer.screenWidth - 68 - (giftFrame == 0 ? 0 : 1) + (giftFrame == 0 ? 13 : 14), cy + 30, this.giftFrames[giftFrame], 36, (byte) 1, 9999);
        }

    }

    /**
     * Draws seconds as MM:SS from 7 by 10 digit cells in image 144, spaced 8 pixels apart, with
     * the colon from image 149; values under 10 get a leading 0 cell. Example: 125 seconds draws
     * 0, 2, colon, 0, 5, reading digit cells at source x 0, 14, 0 and 35.
     */
    private static void drawTimer(int seconds, int x, int y) {
        if (seconds / 60 > 9) {
            ResourceCache.addImageRegion(144, x + 8, y, seconds / 60 / 10 * 7, 0, 7, 10, 36, (byte) 0, 9999);
            ResourceCache.addImageRegion(144, x + 8 + 8, y, seconds / 60 % 10 * 7, 0, 7, 10, 36, (byte) 0, 9999);
        } else {
            ResourceCache.addImageRegion(144, x + 8, y, 0, 0, 7, 10, 36, (byte) 0, 9999);
            ResourceCache.addImageRegion(144, x + 8 + 8, y, seconds / 60 * 7, 0, 7, 10, 36, (byte) 0, 9999);
        }

        ResourceCache.addImageRegion(149, x + 8 + 8 + 8, y, 26, 4, 4, 9, 36, (byte) 0, 9999);

        if (seconds % 60 > 9) {
            ResourceCache.addImageRegion(144, x + 8 + 8 + 8 + 8, y, seconds % 60 / 10 * 7, 0, 7, 10, 36, (byte) 0, 9999);
            ResourceCache.addImageRegion(144, x + 8 + 8 + 8 + 8 + 8, y, seconds % 60 % 10 * 7, 0, 7, 10, 36, (byte) 0, 9999);
        } else {
            ResourceCache.addImageRegion(144, x + 8 + 8 + 8 + 8, y, 0, 0, 7, 10, 36, (byte) 0, 9999);
            ResourceCache.addImageRegion(144, x + 8 + 8 + 8 + 8 + 8, y, seconds % 60 * 7, 0, 7, 10, 36, (byte) 0, 9999);
        }
    }

    /**
     * Picks a gift with randomUpTo(81), which has 82 outcomes. 0 to 29 gives gold; 30 to 59 gives
     * experience; 60 to 74 gives two of an item chosen by level band; 75 to 77 gives item 10. The
     * rest gives item 11 half the time above level 15, and otherwise item 8 or 9. Gold and
     * experience equal roles[0].level times 10, so a level 12 party gets 120.
     */
    final void giveReward() {
        int roll = randomUpTo(81);
        if (roll < 30) {
            int amount = roles[0].level * 10;
            GameScreen.showNotice(new StringBuffer().append("获得金钱").append(amount).toString());
            addGold(amount);
            return;
        }
        if (roll < 60) {
            int amount = roles[0].level * 10;
            GameScreen.showNotice(new StringBuffer().append("获得经验").append(amount).append("点").toString());
            for (int i = 0; i < roles.length; ++i) {
                // Experience is capped at one below expNeeded, so this gift alone never completes
                // a level.
                roles[i].exp = Math.min(roles[i].expNeeded - 1, roles[i].exp + amount);
            }
            return;
        }
        if (roll < 75) {
            // Below level 10 the item is 0 or 2, below level 20 it is 1 or 3, and otherwise 4 or
            // 5, each with equal chance.
            int id = roles[0].level < 10 ? (ResourceCache.chance(50) ? 0 : 2) : (roles[0].level < 20 ? (ResourceCache.chance(50) ? 1 : 3) : (ResourceCache.chance(50) ? 4 : 5));
            addItem(itemList, items, id, 2, true);
            return;
        }
        if (roll < 78) {
            addItem(itemList, items, 10, 1, true);
            return;
        }
        if (roles[0].level > 15 && ResourceCache.chance(50)) {
            addItem(itemList, items, 11, 1, true);
            return;
        }
        int id = ResourceCache.chance(50) ? 8 : 9;
        addItem(itemList, items, id, 1, true);
    }

    /**
     * Opens the choice dialog in mode 11 with the first option selected.
     */
    static void openDialog(String title, String[] options, boolean flagPop) {

        GameScreen.dialogTitle = title;
        GameScreen.dialogOptions = options;
        GameScreen.dialogSelection = 0;
        GameScreen.setMode((byte) 11);
        GameScreen.dialogFlag = flagPop;

    }

    /**
     * Starts paged text in mode 25. The literal text "null" clears the lines; otherwise style 0
     * wraps at 11 and any other style at 7.
     */
    public static void openText(int style, String text) {
        GameScreen.textDone = false;
        GameScreen.textPage = 0;
        GameScreen.setMode((byte) 25);

        if (text.equals("null")) {
            GameScreen.textLines = null;
        } else {
            GameScreen.textLines = style != 0 ? GameScreen.wrapText(text, 7) : GameScreen.wrapText(text, 11);
        }
        GameScreen.textCursor = -1;
    }

    /**
     * Moves MapRenderer.cameraY 3 pixels up or down on alternate ticks while shakeTicks is
     * nonzero; a positive count is spent one per call.
     */
    public static void shakeCamera() {
        if (shakeTicks == 0) {
            return;
        }
        if (shakeTicks > 0) {
            --shakeTicks;
        }
        int delta = GameScreen.tickCount % 2 == 0 ? shakeAmount : -shakeAmount;
        MapRenderer.cameraY = (MapRenderer.cameraY + delta);
    }

    /**
     * Returns 0 to max inclusive from the shared generator; randomUpTo(12) gives 0 to 12.
     */
    public static int randomUpTo(int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }

    /**
     * Returns a value from low to high inclusive, swapping reversed bounds first; randomRange(2,
     * 3) gives 2 or 3, and equal bounds return that bound.
     */
    public static int randomRange(int low, int high) {
        if (low == high) {
            return low;
        }
        if (low > high) {
            int swap = low;
            low = high;
            high = swap;
        }
        return Math.abs(random.nextInt()) % (high - low + 1) + low;
    }

    /**
     * Draws the key hint at cx, cy: the base region, the key cap over it, and a label for keys 3
     * and 5, while other keys get no label. With raised true, the cap and label sit 2 pixels lower
     * than with false, so toggling it every few frames makes the key bob.
     */
    private void drawKeyHint(int cx, int cy, boolean raised, int key, int depth) {

        if (raised) {
            ResourceCache.addImageBytesRegion(30, cx, cy, this.keyHintFrames[1], 36, (byte) 0, depth);

            ResourceCache.addImageBytesRegion(30, cx + 1, cy - 1, this.keyHintFrames[0], 36, (byte) 0, depth);

            switch (key) {
                case 3: {
                    ResourceCache.addImageBytesRegion(30, cx + 7, cy - 5, this.keyHintFrames[2], 36, (byte) 0, depth);

                    return;
                }
                case 5: {
                    ResourceCache.addImageBytesRegion(30, cx + 7, cy - 5, this.keyHintFrames[3], 36, (byte) 0, depth);
                }
                break;
            }
            return;
        }

        ResourceCache.addImageBytesRegion(30, cx, cy, this.keyHintFrames[1], 36, (byte) 0, depth);

        ResourceCache.addImageBytesRegion(30, cx + 1, cy - 3, this.keyHintFrames[0], 36, (byte) 0, depth);

        switch (key) {
            case 3: {
                ResourceCache.addImageBytesRegion(30, cx + 7, cy - 7, this.keyHintFrames[2], 36, (byte) 0, depth);

                return;
            }
            case 5:
                ResourceCache.addImageBytesRegion(30, cx + 7, cy - 7, this.keyHintFrames[3], 36, (byte) 0, depth);
                break;
        }
    }

    /**
     * Runs one step of a scene load per call and returns true only at step 40, once
     * ResourceLoader.isFinished() does. Steps without a case only advance stateStep, which spreads
     * the work over several frames; step 40 does not advance, so further calls keep polling the
     * loader.
     */
    public final boolean loadStep() {
        switch (this.stateStep) {
            case 1: {
                // Step 1 drops the NPCs, every cached image and map image, the battle references,
                // the map, the loader state and the effect sprites, then requests garbage
                // collection before anything new is loaded.
                npcs = null;
                ResourceCache.releaseImagesExcept(new int[0]);
                ResourceCache.releaseMapImagesExcept(new int[0]);

                enemyIds = null;
                battle.clearReferences();
                map.reset();
                ResourceLoader.unload();
                EffectManager.sprites.removeAllElements();
                System.gc();
                break;
            }
            case 10: {
                // Step 10 resets per-scene flags, the camera and the counters to their defaults.
                effectActive = false;
                GameWorld.barSpeed = 0;
                paused = false;
                MapRenderer.resetCamera(0, 0);
                frame = 0;
                cameraFixed = false;
                BattleScene.allowRetry = false;
                MapRenderer.scrollSpeed = 10;
                GameScreen.tickCount = 0;
                currentNpc = 0;
                loaded = false;
                BattleScene.paused = false;
                showMap = true;
                showCamera = true;
                break;
            }
            case 20: {
                if (sceneLoadPending) {
                    // A failing scene load is printed and the pending flag is still cleared, so
                    // the load is not attempted again.
                    try {
                        ResourceLoader.loadScene(stageId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sceneLoadPending = false;
                }
                break;
            }
            case 25: {

                // Step 25 applies the pending position only when x, y and direction are all set;
                // all four facing fields get the same direction, and syncTile() is called after
                // the position changes.
                if (!(pendingX == -1 || pendingY == -1 || pendingDir == -1)) {

                    npcs[currentNpc].x = pendingX;
                    npcs[currentNpc].y = pendingY;
                    npcs[currentNpc].lastFacing = pendingDir;
                    npcs[currentNpc].nextFacing = pendingDir;
                    npcs[currentNpc].facing = pendingDir;
                    npcs[currentNpc].targetFacing = pendingDir;
                    npcs[currentNpc].visible = pendingVisible;
                    npcs[currentNpc].syncTile();
                }
                map.loadMap();
                break;
            }

            case 30: {
                // Step 30 loads /datPackage.dat and parses three tables for each of 67 sprites and
                // 63 effects, from entries named s<j> or e<j> with the suffixes _c, _f and _m;
                // each entry is removed from the cache as soon as it is parsed.
                ResourceCache.loadCacheFile("/datPackage.dat");
                GameData.spriteClips = new byte[67][][];
                GameData.spriteFrames = new byte[67][][];
                GameData.spriteMotions = new byte[67][][][];

                for (int j = 0; j < 67; ++j) {
                    GameData.spriteClips[j] = GameWorld.readQuads(new StringBuffer().append("s").append(j).append("_c").toString());
                    ResourceCache.removeCached(new StringBuffer().append("s").append(j).append("_c").toString());
                }

                for (int j = 0; j < 67; ++j) {
                    GameData.spriteFrames[j] = GameWorld.readBlocks(new StringBuffer().append("s").append(j).append("_f").toString());
                    ResourceCache.removeCached(new StringBuffer().append("s").append(j).append("_f").toString());
                }

                for (int j = 0; j < 67; ++j) {
                    GameData.spriteMotions[j] = GameWorld.readTriples(new StringBuffer().append("s").append(j).append("_m").toString());
                    ResourceCache.removeCached(new StringBuffer().append("s").append(j).append("_m").toString());
                }

                // These three EffectManager tables are allocated here with 63 empty slots.
                EffectManager.motionData = new short[63][][];
                EffectManager.collisionData = new short[63][][];
                EffectManager.animationData = new short[63][1][][];
                GameData.effectClips = new byte[63][][];
                GameData.effectFrames = new byte[63][][];
                GameData.effectMotions = new byte[63][][][];

                for (int j = 0; j < 63; ++j) {
                    GameData.effectClips[j] = GameWorld.readQuads(new StringBuffer().append("e").append(j).append("_c").toString());
                    ResourceCache.removeCached(new StringBuffer().append("e").append(j).append("_c").toString());
                }

                for (int j = 0; j < 63; ++j) {
                    GameData.effectFrames[j] = GameWorld.readBlocks(new StringBuffer().append("e").append(j).append("_f").toString());
                    ResourceCache.removeCached(new StringBuffer().append("e").append(j).append("_f").toString());
                }

                for (int j = 0; j < 63; ++j) {
                    GameData.effectMotions[j] = GameWorld.readTriples(new StringBuffer().append("e").append(j).append("_m").toString());
                    ResourceCache.removeCached(new StringBuffer().append("e").append(j).append("_m").toString());
                }
                break;
            }
            case 35:
                // back from a battle (GameScreen.setScreen): the bombs keep their state
                if (GameScreen.state != 14) {
                    // Any other GameScreen state rebuilds the bombs from the stage's bomb file,
                    // which resets their states.
                    loadBombs();
                }
                sceneLoadPending = false;
                break;
            case 38:
                System.gc();
                break;
            case 40:
                return ResourceLoader.isFinished();
        }


        ++this.stateStep;
        return false;
    }

    /**
     * Starts a new game: clears pending positions, both byte lists, money, all inventories and the
     * 400 event flags, and sets the party back to fighter 0. initRoles() must have run first,
     * since every role is reset through roles.
     */
    public static void resetGame() {
        pendingX = -1;
        pendingY = -1;
        pendingDir = -1;
        stageId = 0;
        paused = false;
        flagI = false;
        pendingA = null;
        pendingB = null;
        ResourceLoader.eventFlags = new byte[400];
        gold = 0;

        playerIds = new byte[]{0};
        currentNpc = playerIds[0];
        BattleScene.paused = false;

        for (int i = 0; i < roles.length; ++i) {
            roles[i].setKind((byte) i, false);
        }

        itemList.removeAllElements();
        equipList.removeAllElements();
        soulList.removeAllElements();
        eventItems.removeAllElements();
    }

    /**
     * Queues a filled black ellipse centred on x, y.
     */
    public static void drawShadow(int x, int y, int width, int height, int unused, int depth) {
        ResourceCache.addArc((byte) 2, x - width / 2, y - height / 2, width, height, 0, 360, true, 20, 0, depth);
    }

    /**
     * Saves the player's position so load step 25 restores it after the battle, loads the sprites,
     * and hands the party, enemyIds and soulBattle to the battle scene; enemyIds must be filled
     * first.
     */
    public static void enterBattle() {
        GameWorld.setPendingNpcPos(npcs[currentNpc].x, npcs[currentNpc].y, npcs[currentNpc].facing, npcs[currentNpc].visible);
        MapRenderer.loadSprites();
        battle.setupBattle(GameWorld.playerIds, enemyIds, soulBattle);
        BattleScene.frame = 0;
        BattleScene.menuIndex = 0;
        battle.setState((byte) (-1));
    }

    /**
     * Adds amount of index to list, merging into an existing entry with that id and capping the
     * merged count at 99; arr supplies the label for the message. The message is a notice in
     * noticeMode, a story-item line for eventItems, and a line with the amount otherwise.
     */
    public static void addItem(Vector list, BaseRecord[] arr, int index, int amount, boolean flag) {
        boolean pushed = true;
        for (int i = list.size() - 1; i >= 0; --i) {
            short[] cells = (short[]) list.elementAt(i);
            if (cells[0] == index) {
                cells[1] = (short) Math.min(99, cells[1] + amount);
                pushed = false;
                break;
            }
        }
        if (pushed) {
            // A new entry holds the amount as given, without the 99 cap.
            list.addElement(new short[]{(short) index, (short) amount});
        }
        if (GameScreen.noticeMode) {
            GameScreen.showNotice(new StringBuffer().append("获得").append(arr[index].label).append("x").append(amount).toString());
        } else if (list.equals(eventItems)) {
            GameScreen.startText(new StringBuffer().append(" 获得剧情道具#G").append(arr[index].label).toString());
        } else {
            GameScreen.startText(new StringBuffer().append("获得#G").append(arr[index].label).append("#Ax").append(amount).toString());
        }
    }

    /**
     * Takes amount from the entry with id. Returns true when the entry is removed because its
     * count was no more than amount, or when no entry has that id; returns false when a smaller
     * count is left. Example: count 5 minus 2 leaves 3 and returns false, while minus 5 removes
     * the entry and returns true.
     */
    public static boolean removeItem(Vector list, int id, int amount) {
        for (int i = list.size() - 1; i >= 0; --i) {
            short[] item = (short[]) list.elementAt(i);
            if (item[0] == id) {

                if (item[1] <= amount) {
                    list.removeElementAt(i);
                    return true;
                }
                item[1] = (short) Math.max(0, item[1] - amount);
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a new seven-short entry for equipment id: id, baseStat, defense bonus, two zeros,
     * status resist and soulPoints. Only kind 4 carries the defense bonus and status resist, kinds
     * 0 to 3 and 5 store zeros there, and other kinds add no entry although the message still
     * shows.
     */
    public static void addEquip(int id, boolean flag) {
        SkillRecord info = GameWorld.equips[id];

        switch (info.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                GameWorld.equipList.addElement(new short[]{(short) id, info.baseStat, 0, 0, 0, 0, info.soulPoints});
                break;
            case 4:
                GameWorld.equipList.addElement(new short[]{(short) id, info.baseStat, info.defenseBonus, 0, 0, info.statusResist, info.soulPoints});
                break;
        }
        GameScreen.startText(new StringBuffer().append("获得#G").append(info.label).toString());
    }

    /**
     * Adds the given array itself to equipList.
     */
    public static void addEntry(short[] entry) {
        equipList.addElement(entry);
    }

    /**
     * Vector.removeElement compares with equals, which for arrays is identity, so only the same
     * array instance is removed.
     */
    public static void removeEntry(short[] entry) {
        equipList.removeElement(entry);
    }

    /**
     * Adds amount souls, merging into an entry with the same id, plus and grade and capping it at
     * 99. When announce is set, grade picks one of three colour tags, so it must be 0, 1 or 2, and
     * a nonzero plus is shown as +plus after the name.
     */
    public static void addSoul(int id, int plus, int grade, int amount, boolean announce) {
        boolean isNew = true;
        int i = soulList.size() - 1;
        while (i >= 0) {
            short[] entry = (short[]) soulList.elementAt(i);

            if (entry[0] == id && entry[2] == plus && entry[3] == grade) {
                entry[1] = (short) Math.min(99, entry[1] + amount);
                isNew = false;
                break;
            }
            --i;
        }

        if (isNew) {

            soulList.addElement(new short[]{(short) id, (short) amount, (short) plus, (short) grade});
        }

        if (announce) {
            String[] colors = new String[]{"#W", "#G", "#Y"};

            if (plus == 0) {
                GameScreen.startText(new StringBuffer().append("获得#A").append(amount).append("个").append(colors[grade]).append(souls[id].label).toString());
                return;
            }
            GameScreen.startText(new StringBuffer().append("获得#A").append(amount).append("个").append(colors[grade]).append(souls[id].label).append("+").append(plus).toString());
        }

    }

    /**
     * Lowers the count of the entry at this list index, not this soul id; a count of delta or less
     * removes the entry. Example: count 3 with delta 3 removes it.
     */
    public static void reduceSoul(int index, int delta) {
        short[] entry = (short[]) soulList.elementAt(index);
        if (entry[1] > delta) {
            entry[1] = (short) (entry[1] - delta);
            return;
        }
        soulList.removeElementAt(index);
    }

    /**
     * Returns a new array one element longer with value at the end; null input yields a
     * one-element array.
     */
    private static byte[] appendByte(byte[] arr, byte value) {
        byte[] result;
        if (arr == null) {
            result = new byte[1];
            result[0] = value;
        } else {
            int length = arr.length;
            result = new byte[length + 1];
            System.arraycopy(arr, 0, result, 0, length);
            result[length] = value;
        }
        return result;
    }

    /**
     * Returns a new array without any copy of value, or null when nothing remains; null input
     * stays null.
     */
    private static byte[] removeByte(byte[] arr, byte value) {
        if (arr == null) {
            return arr;
        }
        int kept = 0;
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == value) continue;
            ++kept;
        }
        if (kept == 0) {
            return null;
        }
        byte[] result = new byte[kept];
        int pos = 0;
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == value) continue;
            result[pos] = arr[i];
            ++pos;
        }
        return result;
    }

    /**
     * Builds enemyIds from the queued ids in queue order, empties the queue, clears soulBattle and
     * switches to mode 20. Example: queueEnemy(4) then queueEnemy(7) gives {4, 7}, and an empty
     * queue gives an empty array.
     */
    public static void startQueuedBattle(boolean unused, boolean allowRetry) {
        byte count;

        soulBattle = false;
        count = (byte) queuedEnemies.size();
        enemyIds = new byte[count];
        for (int i = 0; i < count; ++i) {
            enemyIds[i] = ((byte[]) queuedEnemies.elementAt(i))[0];
        }
        queuedEnemies.removeAllElements();
        BattleScene.allowRetry = allowRetry;

        GameScreen.setMode((byte) 20);
    }

    /**
     * Creates the three party fighters as kinds 0, 1 and 2; this must run before resetGame().
     */
    public final void initRoles() {
        roles = new Fighter[3];
        for (int i = 0; i < 3; ++i) {
            GameWorld.roles[i] = new Fighter(this);
            GameWorld.roles[i].setKind((byte) i, false);
        }
    }

    /**
     * Covers the whole view with one colour at the given depth.
     */
    static void drawFade(int color, int depth) {
        ResourceCache.addRect((byte) 1, MapRenderer.cameraX, MapRenderer.cameraY, MapRenderer.screenWidth, MapRenderer.screenHeight, true, 20, color, depth);
    }

    /**
     * Plays one frame of the battle animation with the given scene id, then advances animFrame.
     * Each queueEffect call fires only on the frame it names, so each case reads as a timeline,
     * and calling this once per frame queues each sprite once. When animFrame reaches animLength,
     * both reset to 0 and advanceTurn() runs if animDone is set. An id with no case leaves
     * animLength as it was, which is 0 after any finished animation, so the call ends at once.
     */
    public final void updateScene(int scene, int facing) {
        switch (scene) {
            case 13: {
                this.animLength = 70;
                int baseX = MapRenderer.cameraX;
                int baseY = MapRenderer.cameraY + 30;
                // Case 13 lasts 70 frames. The shake starts at frame 60; frames 8 to 34 black out
                // the view at depth 2000 with black and white alternating over it, and frames 33
                // and 34 add white on top at depth 2001.
                if (this.animFrame == 60) {
                    GameWorld.shakeTicks = 4;
                }
                if (this.animFrame > 7 && this.animFrame < 35) {
                    ResourceCache.addRect((byte) 1, MapRenderer.cameraX, MapRenderer.cameraY, MapRenderer.screenWidth, MapRenderer.screenHeight, true, 20, 0, 2000);
                    GameWorld.drawFade(this.animFrame % 2 == 0 ? 0 : 16777215, 2000);
                }

                queueEffect(10, baseX + 150, baseY + 90, 34, facing, 2000);
                queueEffect(11, baseX + 90, baseY + 12, 35, facing, 2000);
                queueEffect(12, baseX + 45, baseY + 50, 35, facing, 2000);
                queueEffect(14, baseX + 135, baseY + 50, 35, facing, 2000);
                queueEffect(15, baseX + 163, baseY + 17, 35, facing, 2000);
                queueEffect(16, baseX + 16, baseY + 20, 35, 1, 2000);
                queueEffect(21, baseX + 135, baseY + 50, 35, facing, 2000);
                queueEffect(22, baseX + 16, baseY + 20, 35, 1, 2000);
                queueEffect(23, baseX + 88, baseY + 12, 35, facing, 2000);
                queueEffect(25, baseX + 70, baseY + 76, 35, facing, 2000);
                queueEffect(27, baseX + 12, baseY + 80, 35, 1, 2000);
                queueEffect(27, baseX + 70, baseY + 58, 35, facing, 2000);
                if (this.animFrame == 33 || this.animFrame == 34) {
                    ResourceCache.addRect((byte) 1, MapRenderer.cameraX, MapRenderer.cameraY, MapRenderer.screenWidth, MapRenderer.screenHeight, true, 20, 16777215, 2001);
                }
                queueEffect(30, baseX, baseY, 37, facing, 2000);
                queueEffect(35, baseX, baseY, 36, facing, 2000);
                break;
            }
            case 17: {
                // Case 17 cycles through three fixed spots relative to the camera, with type 28 up
                // to frame 26 and type 29 from frame 28 to 42.
                this.animLength = 46;
                queueEffect(10, MapRenderer.cameraX + 40, MapRenderer.cameraY + 166, 28, facing, 233);
                queueEffect(12, MapRenderer.cameraX + 70, MapRenderer.cameraY + 190, 28, facing, 233);
                queueEffect(14, MapRenderer.cameraX + 40, MapRenderer.cameraY + 240, 28, facing, 233);
                queueEffect(16, MapRenderer.cameraX + 40, MapRenderer.cameraY + 166, 28, facing, 233);
                queueEffect(18, MapRenderer.cameraX + 70, MapRenderer.cameraY + 190, 28, facing, 233);
                queueEffect(20, MapRenderer.cameraX + 40, MapRenderer.cameraY + 240, 28, facing, 233);
                queueEffect(22, MapRenderer.cameraX + 40, MapRenderer.cameraY + 166, 28, facing, 233);
                queueEffect(24, MapRenderer.cameraX + 70, MapRenderer.cameraY + 190, 28, facing, 233);
                queueEffect(26, MapRenderer.cameraX + 40, MapRenderer.cameraY + 240, 28, facing, 233);
                queueEffect(28, MapRenderer.cameraX + 40, MapRenderer.cameraY + 166, 29, facing, 233);
                queueEffect(29, MapRenderer.cameraX + 70, MapRenderer.cameraY + 190, 29, facing, 233);
                queueEffect(30, MapRenderer.cameraX + 40, MapRenderer.cameraY + 240, 29, facing, 233);
                queueEffect(32, MapRenderer.cameraX + 40, MapRenderer.cameraY + 166, 29, facing, 233);
                queueEffect(33, MapRenderer.cameraX + 70, MapRenderer.cameraY + 190, 29, facing, 233);
                queueEffect(34, MapRenderer.cameraX + 40, MapRenderer.cameraY + 240, 29, facing, 233);
                queueEffect(36, MapRenderer.cameraX + 40, MapRenderer.cameraY + 166, 29, facing, 233);
                queueEffect(37, MapRenderer.cameraX + 70, MapRenderer.cameraY + 190, 29, facing, 233);
                queueEffect(38, MapRenderer.cameraX + 40, MapRenderer.cameraY + 240, 29, facing, 233);
                queueEffect(40, MapRenderer.cameraX + 40, MapRenderer.cameraY + 166, 29, facing, 233);
                queueEffect(41, MapRenderer.cameraX + 70, MapRenderer.cameraY + 190, 29, facing, 233);
                queueEffect(42, MapRenderer.cameraX + 40, MapRenderer.cameraY + 240, 29, facing, 233);
                break;
            }
            case 18: {
                // Case 18 places type 31 once at frame 15, then bursts of types 32 and 33 around
                // two camera-relative areas until frame 55.
                this.animLength = 60;
                queueEffect(15, MapRenderer.cameraX + 56, MapRenderer.cameraY + 188, 31, facing, 233);
                queueEffect(36, MapRenderer.cameraX + 126, MapRenderer.cameraY + 213, 32, facing, 233);
                queueEffect(37, MapRenderer.cameraX + 126 - 33, MapRenderer.cameraY + 213 - 35, 32, facing, 233);
                queueEffect(38, MapRenderer.cameraX + 60, MapRenderer.cameraY + 213, 32, facing, 233);
                queueEffect(38, MapRenderer.cameraX + 152, MapRenderer.cameraY + 213 + 10, 32, facing, 233);
                queueEffect(40, MapRenderer.cameraX + 80, MapRenderer.cameraY + 243, 32, facing, 233);
                queueEffect(43, MapRenderer.cameraX + 100, MapRenderer.cameraY + 210, 32, facing, 233);
                queueEffect(46, MapRenderer.cameraX + 130, MapRenderer.cameraY + 250, 32, facing, 233);
                queueEffect(50, MapRenderer.cameraX + 65, MapRenderer.cameraY + 230, 32, facing, 233);
                queueEffect(40, MapRenderer.cameraX + 80, MapRenderer.cameraY + 10, 33, facing, 233);
                queueEffect(40, MapRenderer.cameraX + 30, MapRenderer.cameraY, 33, facing, 233);
                queueEffect(45, MapRenderer.cameraX + 30, MapRenderer.cameraY - 35, 33, facing, 233);
                queueEffect(50, MapRenderer.cameraX + 55, MapRenderer.cameraY - 20, 33, facing, 233);
                queueEffect(50, MapRenderer.cameraX + 75, MapRenderer.cameraY - 40, 33, facing, 233);
                queueEffect(55, MapRenderer.cameraX + 30, MapRenderer.cameraY, 33, facing, 233);
                queueEffect(55, MapRenderer.cameraX + 10, MapRenderer.cameraY - 40, 33, facing, 233);
                queueEffect(55, MapRenderer.cameraX + 60, MapRenderer.cameraY - 60, 33, facing, 233);
                break;
            }

            case 21: {
                this.animLength = 80;
                // Case 21 darkens the background, mirrors the centre to the right side when facing
                // is 1, and shakes for 58 ticks from frame 21.
                GameWorld.drawFade(0, 20);
                int centerX = facing == 1 ? MapRenderer.screenWidth - 75 : 75;

                if (this.animFrame == 21) {
                    GameWorld.shakeTicks = 58;
                }
                // The loop runs for i of 0 and 30, so the five pairs of effects play twice, 30
                // frames apart.
                for (int i = 0; i < 31; i += 30) {
                    queueEffect(i + 20, centerX - 40, 196, 23, facing, 30);
                    queueEffect(i + 26, centerX - 40, 196, 50, facing, 30);

                    queueEffect(i + 25, centerX, 166, 23, facing, 30);
                    queueEffect(i + 31, centerX, 166, 50, facing, 30);

                    queueEffect(i + 30, centerX - 40, 246, 23, facing, 30);
                    queueEffect(i + 36, centerX - 40, 246, 50, facing, 30);

                    queueEffect(i + 35, centerX, 196, 23, facing, 30);
                    queueEffect(i + 41, centerX, 196, 50, facing, 30);

                    queueEffect(i + 40, centerX - 60, 166, 23, facing, 30);
                    queueEffect(i + 46, centerX - 60, 166, 50, facing, 30);
                }

                break;
            }
            case 32: {
                this.animLength = 60;
                // Case 32 steps through this offset table, relative to x 75, placing effects at
                // each point in turn four frames apart; the last point gets three positions 40
                // pixels apart.
                short[][] points = new short[][]{{-50, 156}, {0, 196}, {50, 246}, {50, 156}, {10, 196}, {-50, 246}, {0, 196}};
                queueEffect(20, 75 + points[0][0], points[0][1], 46, facing, 999);
                queueEffect(24, 75 + points[0][0], points[0][1], 46, facing, 999);
                queueEffect(24, 75 + points[1][0], points[1][1], 46, facing, 999);
                queueEffect(28, 75 + points[1][0], points[1][1], 46, facing, 999);
                queueEffect(28, 75 + points[2][0], points[2][1], 46, facing, 999);
                queueEffect(32, 75 + points[2][0], points[2][1], 46, facing, 999);
                queueEffect(32, 75 + points[3][0], points[3][1], 46, facing, 999);
                queueEffect(36, 75 + points[3][0], points[3][1], 46, facing, 999);
                queueEffect(36, 75 + points[4][0], points[4][1], 46, facing, 999);
                queueEffect(40, 75 + points[4][0], points[4][1], 46, facing, 999);
                queueEffect(40, 75 + points[5][0], points[5][1], 46, facing, 999);
                queueEffect(44, 75 + points[5][0], points[5][1], 46, facing, 999);
                queueEffect(44, 75 + points[6][0] - 40, points[6][1], 46, facing, 999);
                queueEffect(48, 75 + points[6][0] - 40, points[6][1], 46, facing, 999);
                queueEffect(44, 75 + points[6][0], points[6][1], 46, facing, 999);
                queueEffect(48, 75 + points[6][0], points[6][1], 46, facing, 999);
                queueEffect(44, 75 + points[6][0] + 40, points[6][1], 5, facing, 999);
                queueEffect(48, 75 + points[6][0] + 40, points[6][1], 46, facing, 999);
                break;
            }
        }
        if (++this.animFrame >= this.animLength) {
            this.animLength = 0;
            this.animFrame = 0;
            if (this.animDone) {
                GameWorld.advanceTurn();
            }
            this.animDone = true;
        }
    }

    /**
     * Draws a 60-pixel-wide pillar as five filled rectangles that narrow toward a 48-pixel white
     * core.
     */
    public static void drawLightPillar(int x, int y, int height, int depth) {
        ResourceCache.addRect((byte) 1, x, y, 60, height, true, 20, 16306264, depth);
        ResourceCache.addRect((byte) 1, x + 1, y, 58, height, true, 20, 16312464, depth);
        ResourceCache.addRect((byte) 1, x + 2, y, 56, height, true, 20, 16314528, depth);
        ResourceCache.addRect((byte) 1, x + 3, y, 54, height, true, 20, 16316616, depth);
        ResourceCache.addRect((byte) 1, x + 6, y, 48, height, true, 20, 16777215, depth);
    }

    /**
     * Plays one frame of a battle skill animation for every unit in units, using aggressor as the
     * attacker where a case needs one; animFrame advances once per call whatever the unit count.
     * The ending works as in updateScene(), and shakeX is also cleared.
     */
    public final void drawScene(int mode, Fighter[] units, Fighter aggressor, int facing) {
        for (int idx = 0; idx < units.length; ++idx) {
            switch (mode) {
                case 1: {
                    this.animLength = 25;
                    queueEffect(14, units[idx].posX, units[idx].posY - 15, 62, facing, units[idx].posY + 30 + 1);
                    break;
                }
                case 3: {
                    // Case 3 lasts 160 frames. Units slide left 15 pixels a frame from home over
                    // frames 11 to 17, flash and move to x 145 at frames 18 to 20, and slide from
                    // 143 to 75 during frames 37 to 71. They hold at 75 after that and return home
                    // with flashing at frames 150 to 160.
                    this.animLength = 160;
                    queueEffect(0, aggressor.posX + 10, aggressor.posY - 35, 16, 0, aggressor.posY + 30);
                    if (this.animFrame >= 11 && this.animFrame <= 17) {
                        units[idx].setPosition(units[idx].homeX - (this.animFrame - 10) * 15, units[idx].homeY);
                    }
                    int slide = 0;
                    if (this.animFrame >= 36 && this.animFrame <= 71) {
                        // Unary minus binds before the shift, so this is -2 * (animFrame - 36);
                        // frame 71 gives -70.
                        slide = -(this.animFrame - 36) << 1;
                    } else if (this.animFrame > 71) {
                        slide = -70;
                    }
                    if (this.animFrame >= 18 && this.animFrame <= 20) {
                        GameWorld.drawFade(this.animFrame % 2 == 0 ? 0 : 16777215, 9000);
                        BattleScene.resetPositions();
                    }
                    if (this.animFrame == 20) {
                        units[idx].setPosition(185 - (this.animFrame << 1), 196);
                    }
                    if (this.animFrame > 36) {
                        units[idx].setPosition(slide + 145, 196);
                    }
                    if (this.animFrame > 20 && this.animFrame < 25) {
                        GameWorld.drawFade(16777215, 9000);
                    }
                    // Frames 20 to 130 show a dark backdrop with the scrolling strip from
                    // drawScroll().
                    if (this.animFrame >= 20 && this.animFrame <= 130) {
                        GameWorld.drawFade(0, 20);

                        this.drawScroll(MapRenderer.cameraX, MapRenderer.cameraY + 90, 20);
                    }
                    // The loop runs for i of 0 and 5, adding effect type 10 at frames 80 and 85.
                    for (int i = 0; i < 10; i += 5) {
                        queueEffect(i + 80, aggressor.posX, aggressor.posY - 33, 10, 0, aggressor.posY + 30 + 1000);
                    }

                    // A chain of type 16 effects fires at frames 98 to 110, each placed up and to
                    // the left of the one before it.
                    queueEffect(98, aggressor.posX - 21, aggressor.posY - 57, 16, 0, aggressor.posY + 30 + 1000);
                    queueEffect(101, aggressor.posX - 21 - 4, aggressor.posY - 57 - 8, 16, 0, aggressor.posY + 30 + 1000);
                    queueEffect(104, aggressor.posX - 21 - 4 - 2, aggressor.posY - 57 - 8 - 7, 16, 0, aggressor.posY + 30 + 1000);
                    queueEffect(107, aggressor.posX - 21 - 4 - 2 - 2, aggressor.posY - 57 - 8 - 7 - 8, 16, 0, aggressor.posY + 30 + 1000);
                    queueEffect(110, aggressor.posX - 21 - 4 - 2 - 2 - 2, aggressor.posY - 57 - 8 - 7 - 8 - 7, 16, 0, aggressor.posY + 30 + 1000);
                    queueEffect(103, aggressor.posX - 21 - 4 - 2 - 2 - 2 - 2, aggressor.posY - 57 - 8 - 7 - 8 - 7 - 8, 16, 0, aggressor.posY + 30 + 1000);
                    if (this.animFrame == 120) {
                        GameWorld.drawFade(16777215, 9000);
                    }
                    if (this.animFrame > 127 && this.animFrame < 130) {
                        GameWorld.drawFade(this.animFrame % 2 == 0 ? 0 : 16777215, 9000);
                    }
                    if (this.animFrame == 125) {
                        BattleScene.resetUnits();
                    }

                    if (this.animFrame >= 150 && this.animFrame <= 160) {
                        units[idx].setPosition(units[idx].homeX, units[idx].homeY);
                        GameWorld.drawFade(this.animFrame % 2 == 0 ? 0 : 16777215, 9000);
                    }
                    queueEffect(68, units[idx].posX, units[idx].posY - 5, 7, 0, units[idx].posY + 30 + 1);
                    queueEffect(74, units[idx].posX, units[idx].posY - 5, 7, 0, units[idx].posY + 30 + 1);
                    break;
                }
                case 4: {
                    this.animLength = 38;
                    break;
                }
                case 5: {
                    this.animLength = 80;
                    // Case 5 queues effects around the aggressor or at camera-relative spots, but
                    // takes their depth from each unit's y.
                    queueEffect(10, aggressor.posX, aggressor.posY, 38, 0, units[idx].posY + 30);
                    queueEffect(16, aggressor.posX, aggressor.posY, 38, 0, units[idx].posY + 30);
                    queueEffect(22, aggressor.posX, aggressor.posY, 38, 0, units[idx].posY + 30);
                    queueEffect(28, aggressor.posX, aggressor.posY, 38, 0, units[idx].posY + 30);
                    queueEffect(34, aggressor.posX, aggressor.posY, 38, 0, units[idx].posY + 30);
                    queueEffect(16, aggressor.posX, aggressor.posY, 39, 0, units[idx].posY + 30);
                    queueEffect(22, aggressor.posX, aggressor.posY, 39, 0, units[idx].posY + 30);

                    queueEffect(20, aggressor.posX - 25, aggressor.posY + 10, 42, 0, units[idx].posY + 30);
                    queueEffect(30, aggressor.posX - 15, aggressor.posY - 70, 3, 0, units[idx].posY + 30);

                    queueEffect(20, aggressor.posX - 5, aggressor.posY + 46, 42, 0, units[idx].posY + 30);
                    queueEffect(30, aggressor.posX + 5, aggressor.posY + 34, 3, 0, units[idx].posY + 30);

                    queueEffect(20, aggressor.posX + 9, aggressor.posY - 22, 42, 0, units[idx].posY + 30);
                    queueEffect(30, aggressor.posX + 15, aggressor.posY - 92, 3, 0, units[idx].posY + 30);

                    queueEffect(20, aggressor.posX + 29, aggressor.posY + 32, 42, 0, units[idx].posY + 30);
                    queueEffect(30, aggressor.posX + 39, aggressor.posY + 48, 3, 0, units[idx].posY + 30);

                    queueEffect(40, MapRenderer.cameraX + 90 - 80, MapRenderer.cameraY + 165, 43, 0, units[idx].posY + 30);
                    queueEffect(40, MapRenderer.cameraX + 90 + 60 - 80, MapRenderer.cameraY + 165, 43, 0, units[idx].posY + 30);
                    queueEffect(40, MapRenderer.cameraX + 90 + 30 - 80, MapRenderer.cameraY + 165 + 42, 43, 0, units[idx].posY + 30);
                    queueEffect(40, MapRenderer.cameraX + 90 - 80, MapRenderer.cameraY + 165 + 84, 43, 0, units[idx].posY + 30);
                    queueEffect(40, MapRenderer.cameraX + 90 + 60 - 80, MapRenderer.cameraY + 165 + 84, 43, 0, units[idx].posY + 30);

                    queueEffect(46, MapRenderer.cameraX + 120 - 35, MapRenderer.cameraY + 150 + 20, 20, 0, units[idx].posY + 30);
                    queueEffect(47, MapRenderer.cameraX + 120 + 30 - 35, MapRenderer.cameraY + 150 + 20 + 20, 20, 0, units[idx].posY + 30);
                    queueEffect(48, MapRenderer.cameraX + 120 - 35, MapRenderer.cameraY + 150 + 50 + 20, 20, 0, units[idx].posY + 30);
                    queueEffect(49, MapRenderer.cameraX + 120 - 25 - 35, MapRenderer.cameraY + 150 + 30 + 20, 20, 0, units[idx].posY + 30);
                    queueEffect(50, MapRenderer.cameraX + 40 - 35, MapRenderer.cameraY + 190, 20, 0, units[idx].posY + 30);
                    queueEffect(52, MapRenderer.cameraX + 60 - 35, MapRenderer.cameraY + 250, 20, 0, units[idx].posY + 30);
                    queueEffect(54, MapRenderer.cameraX + 100 - 35, MapRenderer.cameraY + 170, 20, 0, units[idx].posY + 30);
                    queueEffect(56, MapRenderer.cameraX + 60 - 35, MapRenderer.cameraY + 95, 20, 0, units[idx].posY + 30);

                    queueEffect(46, MapRenderer.cameraX + 120 - 35, MapRenderer.cameraY + 150 + 20, 30, 0, units[idx].posY + 30);
                    queueEffect(47, MapRenderer.cameraX + 120 + 30 - 35, MapRenderer.cameraY + 150 + 20 + 20, 30, 0, units[idx].posY + 30);
                    queueEffect(48, MapRenderer.cameraX + 120 - 35, MapRenderer.cameraY + 150 + 50 + 20, 30, 0, units[idx].posY + 30);
                    queueEffect(49, MapRenderer.cameraX + 120 - 25 - 35, MapRenderer.cameraY + 150 + 30 + 20, 30, 0, units[idx].posY + 30);
                    queueEffect(50, MapRenderer.cameraX + 40 - 35, MapRenderer.cameraY + 190, 30, 0, units[idx].posY + 30);
                    queueEffect(52, MapRenderer.cameraX + 60 - 35, MapRenderer.cameraY + 250, 30, 0, units[idx].posY + 30);
                    queueEffect(54, MapRenderer.cameraX + 100 - 35, MapRenderer.cameraY + 170, 30, 0, units[idx].posY + 30);
                    queueEffect(56, MapRenderer.cameraX + 60 - 35, MapRenderer.cameraY + 95, 30, 0, units[idx].posY + 30);
                    break;
                }
                case 6: {
                    this.animLength = 30;
                    // Case 6 uses fixed screen positions, so every unit in the list queues the
                    // same six sprites.
                    queueEffect(15, 40, 196, 14, 0, 350);
                    queueEffect(17, 16, 196, 14, 0, 350);
                    queueEffect(15, 99, 166, 14, 0, 350);
                    queueEffect(17, 75, 166, 14, 0, 350);
                    queueEffect(15, 99, 236, 14, 0, 350);
                    queueEffect(17, 75, 236, 14, 0, 350);
                    break;
                }
                case 7: {
                    this.animLength = 40;
                    queueEffect(1, units[idx].posX, units[idx].posY, 16, 0, units[idx].posY + 30 + 1);
                    break;
                }

                case 8: {
                    this.animLength = 30;
                    queueEffect(20, units[idx].posX + 5, units[idx].posY - 20, 36, 0, units[idx].posY + 30 + 200);
                    queueEffect(24, units[idx].posX + 5, units[idx].posY, 37, 0, units[idx].posY + 30 + 20);
                    break;
                }
                case 9: {
                    this.animLength = 55;
                    // Case 9 hides the unit from frame 21, shakes for 22 ticks and flashes red for
                    // 4 frames from frame 26, and repeats two effects every 3 frames from frame 20
                    // to 50.
                    if (this.animFrame > 20) {
                        units[idx].visible = false;
                    }
                    if (this.animFrame == 26) {
                        shakeTicks = 22;
                    }
                    this.startFlashAt(26, 4, 1);
                    for (int i = 0; i < 31; i += 3) {
                        queueEffect(i + 20, units[idx].posX + 8, units[idx].posY - 20, 18, 0, units[idx].posY + 30 + 1000);
                        queueEffect(i + 20, units[idx].posX, units[idx].posY, 17, 0, units[idx].posY + 30 + 1);
                    }
                    break;
                }

                case 10: {
                    this.animLength = 45;
                    queueEffect(20, units[idx].posX, units[idx].posY, 22, 0, units[idx].posY + 30);
                    break;
                }
                case 11: {
                    this.animLength = 60;
                    queueEffect(23, units[idx].posX - 30, units[idx].posY, 45, 0, 20);
                    queueEffect(27, units[idx].posX, units[idx].posY - 30, 48, 0, 20);
                    queueEffect(31, units[idx].posX - 30, units[idx].posY, 45, 0, 20);
                    queueEffect(35, units[idx].posX, units[idx].posY - 40, 46, 0, 20);
                    queueEffect(39, units[idx].posX - 20, units[idx].posY - 40, 48, 0, 20);
                    queueEffect(43, units[idx].posX - 10, units[idx].posY - 40, 47, 0, 20);
                    break;
                }

                case 12: {
                    this.animLength = 80;
                    GameWorld.drawFade(0, 20);
                    int baseX = MapRenderer.cameraX;
                    int baseY = MapRenderer.cameraY;
                    queueEffect(21, baseX + MapRenderer.screenWidth / 2 - 50, baseY + MapRenderer.screenHeight / 2 + 35, 24, 0, 20);
                    this.startFlashAt(105, 2, 1);
                    this.startFlashAt(109, 2, 1);
                    this.startFlashAt(113, 2, 1);
                    this.startFlashAt(117, 2, 1);
                    this.startFlashAt(121, 2, 1);
                    queueEffect(51, baseX + 60, baseY + 160, 25, 0, 2000);
                    queueEffect(51, baseX + 40, baseY + 190, 25, 0, 2000);
                    queueEffect(51, baseX + 80, baseY + 190, 25, 0, 2000);
                    queueEffect(51, baseX + 60, baseY + 220, 25, 0, 2000);
                    queueEffect(56, baseX + 60, baseY + 130, 25, 0, 2000);
                    queueEffect(56, baseX + 60, baseY + 250, 25, 0, 2000);
                    queueEffect(56, baseX + 20, baseY + 160, 25, 0, 2000);
                    queueEffect(56, baseX, baseY + 190, 25, 0, 2000);
                    queueEffect(56, baseX + 20, baseY + 220, 25, 0, 2000);
                    queueEffect(56, baseX + 100, baseY + 160, 25, 0, 2000);
                    queueEffect(56, baseX + 120, baseY + 190, 25, 0, 2000);
                    queueEffect(56, baseX + 100, baseY + 220, 25, 0, 2000);
                    queueEffect(61, baseX + 60, baseY + 160, 25, 0, 2000);
                    queueEffect(61, baseX + 40, baseY + 190, 25, 0, 2000);
                    queueEffect(61, baseX + 80, baseY + 190, 25, 0, 2000);
                    queueEffect(61, baseX + 60, baseY + 220, 25, 0, 2000);
                    queueEffect(66, baseX + 60, baseY + 130, 25, 0, 2000);
                    queueEffect(66, baseX + 60, baseY + 250, 25, 0, 2000);
                    queueEffect(66, baseX + 20, baseY + 160, 25, 0, 2000);
                    queueEffect(66, baseX, baseY + 190, 25, 0, 2000);
                    queueEffect(66, baseX + 20, baseY + 220, 25, 0, 2000);
                    queueEffect(66, baseX + 100, baseY + 160, 25, 0, 2000);
                    queueEffect(66, baseX + 120, baseY + 190, 25, 0, 2000);
                    queueEffect(66, baseX + 100, baseY + 220, 25, 0, 2000);
                    queueEffect(71, baseX + 60, baseY + 160, 25, 0, 2000);
                    queueEffect(71, baseX + 40, baseY + 190, 25, 0, 2000);
                    queueEffect(71, baseX + 80, baseY + 190, 25, 0, 2000);
                    queueEffect(71, baseX + 60, baseY + 220, 25, 0, 2000);
                    break;
                }

                case 14: {
                    this.animLength = 10;
                    queueEffect(1, units[idx].posX - 24, units[idx].posY, 12, 1, units[idx].posY + 30 + 1);
                    queueEffect(3, units[idx].posX, units[idx].posY, 12, 1, units[idx].posY + 30 + 1);
                    queueEffect(5, units[idx].posX + 24, units[idx].posY, 12, 1, units[idx].posY + 30 + 1);
                    // setShake() starts an 8-tick shake on frame 1.
                    this.setShake(1, 8);
                    break;
                }
                case 15: {
                    this.animLength = 11;
                    queueEffect(1, units[idx].posX - 15, units[idx].posY - 10, 14, 0, units[idx].posY + 30 + 1);
                    queueEffect(4, units[idx].posX + 5, units[idx].posY - 5, 14, 0, units[idx].posY + 30 + 1);
                    queueEffect(6, units[idx].posX - 3, units[idx].posY + 2, 14, 0, units[idx].posY + 30 + 1);
                    break;
                }
                case 16: {
                    this.animLength = 65;
                    // Case 16 builds shakeX up by 50 each frame from 35 to 39 and clears it after
                    // frame 46; the loop adds effect type 26 every 3 frames from 41 to 59.
                    if (this.animFrame > 34 && this.animFrame < 40) {
                        this.shakeX += 50;
                    }
                    if (this.animFrame > 46) {
                        this.shakeX = 0;
                    }

                    queueEffect(21, MapRenderer.cameraX + MapRenderer.screenWidth / 2 + 20, MapRenderer.cameraY + MapRenderer.screenHeight / 2 + 35, 24, 0, 20);

                    for (int i = 0; i < 21; i += 3) {
                        queueEffect(i + 41, units[idx].posX + 3, units[idx].posY + 5, 26, 0, units[idx].posY - 20);
                    }
                    break;
                }
                case 19: {
                    // Case 19 lasts 90 frames. A sword bobs 2 pixels above the unit for frames 0
                    // to 7 and spins from 8 to 18; six spinning swords then appear at frame 20 and
                    // spread out at 40 and 42. From frame 60, one sword every 4 frames switches to
                    // its fixed frame, rises 20 pixels for two frames and disappears, and an
                    // impact effect is queued three frames after it starts.
                    this.animLength = 90;
                    if (this.animFrame >= 0 && this.animFrame <= 7) {
                        this.drawSword(units[idx].posX, units[idx].posY - 98 + ((this.animFrame % 2) << 1), units[idx].posY + 30 + 1, 4);
                    }
                    queueEffect(6, units[idx].posX, units[idx].posY - 80, 16, 0, units[idx].posY + 30 + 1);

                    if (this.animFrame >= 8 && this.animFrame <= 18) {
                        this.drawSpinningSword(units[idx].posX, units[idx].posY - 130, units[idx].posY + 30 + 1, true, (byte) 0);
                    }

                    if (this.animFrame >= 18 && this.animFrame <= 20) {
                        GameWorld.drawFade(16777215, 20);
                    }

                    if (this.animFrame >= 20 && this.animFrame < 40) {
                        this.drawSpinningSword(units[idx].posX - 20, units[idx].posY - 150, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 23, units[idx].posY - 150 - 4, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 - 11, units[idx].posY - 150 + 16, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 8, units[idx].posY - 150 + 30, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 40, units[idx].posY - 150 + 11, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 30, units[idx].posY - 150 + 30, units[idx].posY + 30 + 1, true, (byte) 0);
                    }
                    if (this.animFrame >= 40 && this.animFrame < 42) {
                        this.drawSpinningSword(units[idx].posX - 20 - 3, units[idx].posY - 150 - 3, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 23 + 3, units[idx].posY - 150 - 4 - 3, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 - 11 - 6, units[idx].posY - 150 + 16, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 8, units[idx].posY - 150 + 30 + 6, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 40 + 6, units[idx].posY - 150 + 11, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 30, units[idx].posY - 150 + 30 + 6, units[idx].posY + 30 + 1, true, (byte) 0);
                    }
                    if (this.animFrame >= 42 && this.animFrame < 60) {
                        this.drawSpinningSword(units[idx].posX - 20 - 6, units[idx].posY - 150 - 6, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 23 + 6, units[idx].posY - 150 - 4 - 6, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 - 11 - 12, units[idx].posY - 150 + 16, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 8 - 3, units[idx].posY - 150 + 30 + 12, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 40 + 12, units[idx].posY - 150 + 11, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 30 + 3, units[idx].posY - 150 + 30 + 12, units[idx].posY + 30 + 1, true, (byte) 0);
                    }
                    if (this.animFrame >= 60) {
                        GameWorld.drawFade(0, 20);
                    }

                    if (this.animFrame >= 60 && this.animFrame < 64) {
                        this.drawSpinningSword(units[idx].posX - 20 - 6, units[idx].posY - 150 - 6, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 - 11 - 12, units[idx].posY - 150 + 16, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 8 - 3, units[idx].posY - 150 + 30 + 12, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 40 + 12, units[idx].posY - 150 + 11, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 30 + 3, units[idx].posY - 150 + 30 + 12, units[idx].posY + 30 + 1, true, (byte) 0);
                    }

                    if (this.animFrame == 60) {
                        this.drawSpinningSword(units[idx].posX - 20 + 23 + 6, units[idx].posY - 150 - 4 - 6, units[idx].posY + 30 + 1, false, (byte) 1);
                    }
                    if (this.animFrame >= 61 && this.animFrame <= 62) {
                        this.drawSpinningSword(units[idx].posX - 20 + 23 + 6, units[idx].posY - 150 - 4 - 6 - 20, units[idx].posY + 30 + 1, false, (byte) 1);
                    }

                    queueEffect(63, units[idx].posX - 30, units[idx].posY, 45, 0, 20);

                    if (this.animFrame >= 64 && this.animFrame < 68) {
                        this.drawSpinningSword(units[idx].posX - 20 - 6, units[idx].posY - 150 - 6, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 - 11 - 12, units[idx].posY - 150 + 16, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 40 + 12, units[idx].posY - 150 + 11, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 30 + 3, units[idx].posY - 150 + 30 + 12, units[idx].posY + 30 + 1, true, (byte) 0);
                    }

                    if (this.animFrame == 64) {
                        this.drawSpinningSword(units[idx].posX - 20 + 8 - 3, units[idx].posY - 150 + 30 + 12, units[idx].posY + 30 + 1, false, (byte) 1);
                    }
                    if (this.animFrame >= 65 && this.animFrame <= 66) {
                        this.drawSpinningSword(units[idx].posX - 20 + 8 - 3, units[idx].posY - 150 + 30 + 12 - 20, units[idx].posY + 30 + 1, false, (byte) 1);
                    }

                    queueEffect(67, units[idx].posX, units[idx].posY - 30, 48, 0, 20);

                    if (this.animFrame >= 68 && this.animFrame < 72) {
                        this.drawSpinningSword(units[idx].posX - 20 - 6, units[idx].posY - 150 - 6, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 - 11 - 12, units[idx].posY - 150 + 16, units[idx].posY + 30 + 1, false, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 30 + 3, units[idx].posY - 150 + 30 + 12, units[idx].posY + 30 + 1, true, (byte) 0);
                    }
                    if (this.animFrame == 68) {
                        this.drawSpinningSword(units[idx].posX - 20 + 40 + 12, units[idx].posY - 150 + 11, units[idx].posY + 30 + 1, true, (byte) 1);
                    }
                    if (this.animFrame >= 69 && this.animFrame <= 70) {
                        this.drawSpinningSword(units[idx].posX - 20 + 40 + 12, units[idx].posY - 150 + 11 - 20, units[idx].posY + 30 + 1, true, (byte) 1);
                    }

                    queueEffect(71, units[idx].posX - 30, units[idx].posY, 45, 0, 20);

                    if (this.animFrame >= 72 && this.animFrame < 76) {
                        this.drawSpinningSword(units[idx].posX - 20 - 6, units[idx].posY - 150 - 6, units[idx].posY + 30 + 1, true, (byte) 0);
                        this.drawSpinningSword(units[idx].posX - 20 + 30 + 3, units[idx].posY - 150 + 30 + 12, units[idx].posY + 30 + 1, true, (byte) 0);
                    }

                    if (this.animFrame == 72) {
                        this.drawSpinningSword(units[idx].posX - 20 - 11 - 12, units[idx].posY - 150 + 16, units[idx].posY + 30 + 1, false, (byte) 1);
                    }
                    if (this.animFrame >= 73 && this.animFrame <= 74) {
                        this.drawSpinningSword(units[idx].posX - 20 - 11 - 12, units[idx].posY - 150 + 16 - 20, units[idx].posY + 30 + 1, false, (byte) 1);
                    }
                    queueEffect(75, units[idx].posX, units[idx].posY - 40, 46, 0, 20);

                    if (this.animFrame >= 76 && this.animFrame < 80) {
                        this.drawSpinningSword(units[idx].posX - 20 + 30 + 3, units[idx].posY - 150 + 30 + 12, units[idx].posY + 30 + 1, true, (byte) 0);
                    }

                    if (this.animFrame == 76) {
                        this.drawSpinningSword(units[idx].posX - 20 - 6, units[idx].posY - 150 - 6, units[idx].posY + 30 + 1, true, (byte) 1);
                    }
                    if (this.animFrame >= 77 && this.animFrame <= 78) {
                        this.drawSpinningSword(units[idx].posX - 20 - 6, units[idx].posY - 150 - 6 - 20, units[idx].posY + 30 + 1, true, (byte) 1);
                    }

                    queueEffect(79, units[idx].posX - 20, units[idx].posY - 40, 48, 0, 20);

                    if (this.animFrame == 80) {
                        this.drawSpinningSword(units[idx].posX - 20 + 30 + 3, units[idx].posY - 150 + 30 + 12, units[idx].posY + 30 + 1, true, (byte) 1);
                    }
                    if (this.animFrame >= 81 && this.animFrame <= 82) {
                        this.drawSpinningSword(units[idx].posX - 20 + 30 + 3, units[idx].posY - 150 + 30 + 12 - 20, units[idx].posY + 30 + 1, true, (byte) 1);
                    }

                    queueEffect(83, units[idx].posX - 10, units[idx].posY - 40, 47, 0, 20);
                    break;
                }
                case 20: {
                    this.animLength = 60;
                    queueEffect(43, units[idx].posX, units[idx].posY - 25, 27, 0, units[idx].posY + 30 + 1);
                    queueEffect(49, units[idx].posX, units[idx].posY - 25, 27, 0, units[idx].posY + 30 + 1);
                    queueEffect(21, units[idx].posX, units[idx].posY - 25, 22, 0, units[idx].posY + 30 + 1);
                    break;
                }
                case 22: {
                    this.animLength = 40;
                    queueEffect(10, units[idx].posX + 5, units[idx].posY, 60, 0, units[idx].posY + 30 + 200);
                    break;
                }
                case 23: {
                    this.animLength = 45;
                    for (int i = 0; i < 18; i += 3) {
                        queueEffect(i + 20, units[idx].posX, units[idx].posY, 26, 0, units[idx].posY + 30 + 1);
                    }
                    break;
                }
                case 24: {
                    this.animLength = 30;
                    queueEffect(22, units[idx].posX - 36, units[idx].posY, 12, 1, units[idx].posY + 30 + 1);
                    queueEffect(24, units[idx].posX - 18, units[idx].posY, 12, 1, units[idx].posY + 30 + 1);
                    queueEffect(26, units[idx].posX, units[idx].posY, 12, 1, units[idx].posY + 30 + 1);
                    break;
                }
                case 27: {
                    this.animLength = 55;
                    queueEffect(10, units[idx].posX, units[idx].posY - 20, 8, 0, units[idx].posY + 30 + 1);
                    queueEffect(25, units[idx].posX, units[idx].posY - 20, 8, 1, units[idx].posY + 30 + 1);
                    queueEffect(40, units[idx].posX, units[idx].posY - 20, 8, facing, units[idx].posY + 30 + 1);
                    break;
                }

                case 31: {
                    this.animLength = 50;
                    queueEffect(10, units[idx].posX + 5, units[idx].posY - 40, 16, 0, units[idx].posY + 30 + 1);

                    for (int i = 0; i < 24; i += 3) {
                        queueEffect(i + 20, units[idx].posX + 10, units[idx].posY, 26, 0, units[idx].posY + 30 + 1);
                    }
                    break;
                }
                case 33: {
                    this.animLength = 85;
                    GameWorld.drawFade(0, 20);
                    // Case 33 resets swayX at frame 0, raises it 3 a frame up to 30 during the
                    // first 30 frames, and lowers it 5 a frame after frame 78; the loop pairs
                    // effect types 23 and 50 every 6 frames from frame 28 to 76.
                    if (this.animFrame == 0) {
                        this.swayX = 0;
                    }
                    if (this.swayX < 30 && this.animFrame < 30) {
                        this.swayX += 3;
                    }
                    if (this.animFrame > 78) {
                        this.swayX -= 5;
                    }

                    for (int i = 0; i < 43; i += 6) {
                        queueEffect(i + 28, units[idx].posX, units[idx].posY, 23, facing, 2000);
                        queueEffect(i + 34, units[idx].posX, units[idx].posY, 50, facing, 2000);
                    }
                    break;
                }
                case 34: {
                    this.animLength = 50;
                    // Case 34 shakes for 5 ticks from frame 34.
                    if (this.animFrame == 34) {
                        GameWorld.shakeTicks = 5;
                    }

                    queueEffect(28, units[idx].posX, units[idx].posY, 23, facing, 2000);
                    queueEffect(34, units[idx].posX, units[idx].posY, 50, facing, 2000);
                    break;
                }
                case 35: {
                    this.animLength = 55;
                    queueEffect(22, units[idx].posX + 5, units[idx].posY - 10, 25, facing, units[idx].posY + 30 + 1);
                    queueEffect(30, units[idx].posX + 10, units[idx].posY - 10, 22, facing, units[idx].posY + 30 + 1);
                    break;
                }
                case 36: {
                    this.animLength = 25;
                    queueEffect(8, units[idx].posX, units[idx].posY, 45, 0, units[idx].posY + 30 + 1);
                    queueEffect(11, units[idx].posX, units[idx].posY, 46, 1, units[idx].posY + 30 + 1);
                    queueEffect(14, units[idx].posX, units[idx].posY, 47, 0, units[idx].posY + 30 + 1);
                    break;
                }

                case 37: {
                    this.animLength = 35;
                    queueEffect(20, MapRenderer.cameraX + 115, MapRenderer.cameraY + 195, 24, 0, units[idx].posY + 30 + 1);
                    break;
                }
                case 38: {
                    this.animLength = 11;
                    queueEffect(7, units[idx].posX, units[idx].posY, 28, facing, units[idx].posY + 30 + 1);
                    break;
                }
                case 39: {
                    this.animLength = 18;
                    queueEffect(10, units[idx].posX, units[idx].posY, 50, facing, units[idx].posY + 30 + 1);
                    break;
                }
                case 40: {
                    this.animLength = 17;
                    queueEffect(10, units[idx].posX + 5, units[idx].posY, 51, facing, units[idx].posY + 30 + 1);
                    break;
                }
                case 41: {
                    this.animLength = 18;
                    queueEffect(10, units[idx].posX, units[idx].posY, 13, facing, units[idx].posY + 30 + 1);
                    break;
                }
                case 42: {
                    this.animLength = 18;
                    queueEffect(10, units[idx].posX, units[idx].posY, 40, facing, units[idx].posY + 30 + 1);
                    break;
                }
            }
        }

        if (++this.animFrame >= this.animLength) {
            this.animLength = 0;
            this.animFrame = 0;
            this.shakeX = 0;
            if (this.animDone) {
                GameWorld.advanceTurn();
            }
            this.animDone = true;
        }
    }

    /**
     * At frame atFrame, starts a red flash in render() lasting duration frames; the value is cast
     * to byte.
     */
    private void startFlashAt(int atFrame, int duration, int unused) {
        if (this.animFrame == atFrame) {
            GameWorld.flashTimer = (byte) duration;
            GameWorld.flashMode = 1;
        }
    }

    /**
     * Adds the sprite to EffectManager only on frame atFrame, so calling this on every frame of an
     * animation adds it exactly once as animFrame advances.
     */
    private void queueEffect(int atFrame, int x, int y, int type, int facing, int depth) {
        if (this.animFrame == atFrame) {
            EffectManager.addSprite(x, y, type, facing, depth);
        }
    }

    /**
     * Starts an 8-tick shake on frame 1 whatever the arguments.
     */
    private void setShake(int unused, int unusedTicks) {
        if (this.animFrame == 1) {
            GameWorld.shakeTicks = 8;
        }
    }

    /**
     * Moves the battle on by one step when an animation completes.
     */
    static void advanceTurn() {
        BattleScene.frame++;
    }

    /**
     * Wraps the id in a one-byte array for startQueuedBattle().
     */
    public static void queueEnemy(int id) {
        queuedEnemies.addElement(new byte[]{(byte) id});
    }

    /**
     * Restores every role to full hp and mp.
     */
    static void healRoles() {
        for (int i = 0; i < GameWorld.roles.length; ++i) {
            GameWorld.roles[i].hp = GameWorld.roles[i].maxHp;
            GameWorld.roles[i].mp = GameWorld.roles[i].maxMp;
        }
    }

    /**
     * Linear search over ResourceCache.IMAGE_NAMES, returning the index or -1.
     */
    public static short indexOfName(String name) {
        for (int i = 0; i < ResourceCache.IMAGE_NAMES.length; ++i) {
            if (!name.equals(ResourceCache.IMAGE_NAMES[i])) {
                continue;
            }
            return (short) i;
        }
        return -1;
    }

    /**
     * Reads equip.dat, a name resolved against this class's package: a short count, then per
     * record a short length and UTF-8 name, byte cost, byte kind, short baseStat, short
     * defenseBonus, byte statusResist, short price and short soulPoints. A read error only prints
     * a message, leaving the table null or with null records after the failure.
     */
    public final void loadEquips() {
        DataInputStream equipStream = new DataInputStream(this.getClass().getResourceAsStream("equip.dat"));
        try {
            equips = new SkillRecord[equipStream.readShort()];

            for (int i = 0; i < equips.length; ++i) {
                GameWorld.equips[i] = new SkillRecord();
                byte[] nameBytes = new byte[equipStream.readShort()];
                equipStream.readFully(nameBytes);
                GameWorld.equips[i].label = new String(nameBytes, "UTF-8");
                GameWorld.equips[i].cost = equipStream.readByte();
                GameWorld.equips[i].kind = equipStream.readByte();
                GameWorld.equips[i].baseStat = equipStream.readShort();
                GameWorld.equips[i].defenseBonus = equipStream.readShort();
                GameWorld.equips[i].statusResist = equipStream.readByte();
                GameWorld.equips[i].price = equipStream.readShort();
                GameWorld.equips[i].soulPoints = equipStream.readShort();
            }
            equipStream.close();
        } catch (Exception e) {
            System.out.println("equipment data error!");
        }
    }

    /**
     * Reads item.dat: a short count, then per item a name, a second string that is read and
     * dropped, byte kind, byte target type, short hpFlat, byte hpPercent, short mpFlat, byte
     * mpPercent, byte effectKind and short price. The hint comes from itemHints by index instead
     * of from the file.
     */
    public final void loadItems() {
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("item.dat"));
        try {
            items = new Item[dataInputStream.readShort()];
            for (int i = 0; i < items.length; ++i) {
                items[i] = new Item();
                byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(nameBytes);
                items[i].label = new String(nameBytes, "UTF-8");
                byte[] skipped = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(skipped);
                items[i].hint = this.itemHints[i];
                items[i].kind = dataInputStream.readByte();
                items[i].targetType = dataInputStream.readByte();
                items[i].hpFlat = dataInputStream.readShort();

                items[i].hpPercent = dataInputStream.readByte();
                items[i].mpFlat = dataInputStream.readShort();
                items[i].mpPercent = dataInputStream.readByte();
                items[i].effectKind = dataInputStream.readByte();
                items[i].price = dataInputStream.readShort();
            }
            dataInputStream.close();
        } catch (Exception e) {
            System.out.println("item data error!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Reads soul.dat: a short count, then per soul a name, byte attribute, byte power and short
     * price; hints are left empty.
     */
    public final void loadSouls() {
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("soul.dat"));
        try {
            souls = new Equipment[dataInputStream.readShort()];
            for (int i = 0; i < souls.length; ++i) {
                souls[i] = new Equipment();
                byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(nameBytes);
                souls[i].label = new String(nameBytes, "UTF-8");
                souls[i].attribute = dataInputStream.readByte();
                souls[i].power = dataInputStream.readByte();
                souls[i].price = dataInputStream.readShort();
                souls[i].hint = "";
            }
            dataInputStream.close();
        } catch (Exception e) {
            System.out.println("soul data error!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Reads talent.dat: per record a title and a detail string, then statType, slot, bonusPerLevel
     * and attribute bytes, one skipped byte, and a flags byte.
     */
    public final void loadTalents() {
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("talent.dat"));
        try {
            talents = new DataRecord[dataInputStream.readShort()];
            for (int i = 0; i < talents.length; ++i) {
                talents[i] = new DataRecord();
                byte[] titleBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(titleBytes);
                talents[i].title = new String(titleBytes, "UTF-8");
                byte[] detailBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(detailBytes);
                talents[i].detail = new String(detailBytes, "UTF-8");

                talents[i].statType = dataInputStream.readByte();
                talents[i].slot = dataInputStream.readByte();
                talents[i].bonusPerLevel = dataInputStream.readByte();
                talents[i].attribute = dataInputStream.readByte();

                // This byte is read only to keep the stream in step with the record layout.
                dataInputStream.readByte();

                talents[i].flags = dataInputStream.readByte();
            }
            dataInputStream.close();
        } catch (Exception exception) {
            System.out.println("talent data error!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Reads other.dat: a short count, then a label string and a hint string for each record.
     */
    public final void loadOthers() {
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("other.dat"));
        try {
            others = new ExtraRecord[dataInputStream.readShort()];
            for (int i = 0; i < others.length; ++i) {
                others[i] = new ExtraRecord();
                byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(nameBytes);
                others[i].label = new String(nameBytes, "UTF-8");
                byte[] hintBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(hintBytes);
                others[i].hint = new String(hintBytes, "UTF-8");
            }
            dataInputStream.close();
        } catch (Exception exception) {
            System.out.println("other data error!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Reads fighter.dat into the parallel GameData fighter arrays. Each record holds a name,
     * stats[0], a comma-separated skill list or the text null, stats 1 and 2 as bytes, max HP as
     * an int, stats 3 to 5 as shorts and stats 6 to 12 as bytes, so the 13 stat slots mix byte and
     * short fields.
     */
    public final void loadFighters() {
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("fighter.dat"));
        try {
            GameData.fighterNames = new String[dataInputStream.readShort()];
            GameData.fighterMaxHp = new int[GameData.fighterNames.length];
            GameData.fighterStats = new short[GameData.fighterNames.length][13];
            GameData.fighterSkills = new byte[GameData.fighterNames.length][];
            for (int i = 0; i < GameData.fighterNames.length; ++i) {
                byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(nameBytes);
                GameData.fighterNames[i] = new String(nameBytes, "UTF-8");
                GameData.fighterStats[i][0] = dataInputStream.readByte();
                byte[] skillBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(skillBytes);
                String skillText = new String(skillBytes, "UTF-8");
                if (skillText.equals("null")) {
                    GameData.fighterSkills[i] = null;
                } else {
                    String[] parts = EventScript.splitString(skillText, ",");
                    GameData.fighterSkills[i] = new byte[parts.length];
                    for (int j = 0; j < parts.length; ++j) {
                        GameData.fighterSkills[i][j] = (byte) EventScript.parseValue(parts[j]);
                    }
                }

                GameData.fighterStats[i][1] = dataInputStream.readByte();
                GameData.fighterStats[i][2] = dataInputStream.readByte();
                GameData.fighterMaxHp[i] = dataInputStream.readInt();
                GameData.fighterStats[i][3] = dataInputStream.readShort();
                GameData.fighterStats[i][4] = dataInputStream.readShort();
                GameData.fighterStats[i][5] = dataInputStream.readShort();
                GameData.fighterStats[i][6] = dataInputStream.readByte();
                GameData.fighterStats[i][7] = dataInputStream.readByte();
                GameData.fighterStats[i][8] = dataInputStream.readByte();
                GameData.fighterStats[i][9] = dataInputStream.readByte();
                GameData.fighterStats[i][10] = dataInputStream.readByte();
                GameData.fighterStats[i][11] = dataInputStream.readByte();
                GameData.fighterStats[i][12] = dataInputStream.readByte();
            }

            dataInputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("fighter data error!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Reads skill.dat: per skill a name and description, five type bytes, then three comma lists
     * for values, hitTicks and extraValues, each of which may be the text null for none. After
     * these come motionType, sceneId, a short mpCost, hurtTick and cooldown.
     */
    public final void loadSkills() {
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("skill.dat"));
        try {
            skills = new ItemTemplate[dataInputStream.readShort()];
            for (int i = 0; i < skills.length; ++i) {
                skills[i] = new ItemTemplate();
                byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(nameBytes);
                skills[i].name = new String(nameBytes, "UTF-8");
                byte[] descriptionBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(descriptionBytes);
                skills[i].description = new String(descriptionBytes, "UTF-8");
                skills[i].kind = dataInputStream.readByte();
                skills[i].targetType = dataInputStream.readByte();
                skills[i].rangeType = dataInputStream.readByte();
                skills[i].elementType = dataInputStream.readByte();
                skills[i].effectKind = dataInputStream.readByte();
                byte[] valueBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(valueBytes);
                String valueText = new String(valueBytes, "UTF-8");
                if (valueText.equals("null")) {
                    skills[i].values = null;
                } else {
                    String[] parts = EventScript.splitString(valueText, ",");
                    skills[i].values = new short[parts.length];
                    for (int j = 0; j < parts.length; ++j) {
                        skills[i].values[j] = (short) EventScript.parseValue(parts[j]);
                    }
                }
                byte[] hitBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(hitBytes);
                String hitText = new String(hitBytes, "UTF-8");
                if (hitText.equals("null")) {
                    skills[i].hitTicks = null;
                } else {
                    String[] parts = EventScript.splitString(hitText, ",");
                    skills[i].hitTicks = new byte[parts.length];
                    for (int j = 0; j < parts.length; ++j) {
                        skills[i].hitTicks[j] = (byte) EventScript.parseValue(parts[j]);
                    }
                }
                byte[] extraBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(extraBytes);
                String extraText = new String(extraBytes, "UTF-8");
                if (extraText.equals("null")) {
                    skills[i].extraValues = null;
                } else {
                    String[] parts = EventScript.splitString(extraText, ",");
                    skills[i].extraValues = new short[parts.length];
                    for (int j = 0; j < parts.length; ++j) {
                        skills[i].extraValues[j] = (short) EventScript.parseValue(parts[j]);
                    }
                }

                skills[i].motionType = dataInputStream.readByte();
                skills[i].sceneId = dataInputStream.readByte();
                skills[i].mpCost = dataInputStream.readShort();
                skills[i].hurtTick = dataInputStream.readByte();
                skills[i].cooldown = dataInputStream.readByte();
            }
            dataInputStream.close();
        } catch (Exception exception) {
            System.out.println("skill data error!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Deducts the skill's MP cost from source, never going below 0; type 14 lowers the cost by
     * bonus percent, using integer division. Example: cost 50 with bonus 20 takes 40.
     */
    static void spendMp(Fighter source, ItemTemplate skill, int type, int bonus) {
        int percent = 100;
        if (type == 14) {
            percent = 100 - bonus;
        }
        source.mp -= skill.mpCost * percent / 100;
        source.mp = Math.max(0, source.mp);
    }

    /**
     * Applies an item effect to target: 1 resets it, 9 clears status timers, 10 does both, and 11
     * grants one more action; other types do nothing.
     */
    static void applyEffect(byte type, Fighter target) {

        switch (type) {
            case 1: {
                target.reset(false);
                return;
            }
            case 9: {
                // The first field of every status timer is zeroed, except in slots 5 and 6, which
                // are cleared in both fields only when the first is positive and the second
                // negative.
                for (int i = 0; i < target.statusTimers.length; ++i) {
                    switch (i) {
                        case 5:
                        case 6: {
                            if (!((target.statusTimers[i][0]) > 0) || !((target.statusTimers[i][1]) < 0)) {
                                break;
                            }
                            target.statusTimers[i][0] = 0;
                            target.statusTimers[i][1] = 0;
                            break;
                        }
                        default: {
                            target.statusTimers[i][0] = 0;
                        }
                    }
                }
                return;
            }
            case 10: {
                target.reset(false);
                for (int i = 0; i < target.statusTimers.length; ++i) {
                    switch (i) {
                        case 5:
                        case 6: {
                            if (!((target.statusTimers[i][0]) > 0) || !((target.statusTimers[i][1]) < 0)) {
                                break;
                            }
                            target.statusTimers[i][0] = 0;
                            target.statusTimers[i][1] = 0;
                            break;
                        }
                        default: {
                            target.statusTimers[i][0] = 0;
                        }
                    }
                }
                break;
            }

            case 11: {
                target.actionsLeft++;
                return;
            }
        }
    }

    /**
     * Rebuilds bombs from the stage's bomb file, named by map.stageType padded to two digits, so
     * type 7 reads entry 07. Each file row gives the variant, x (shifted 8 right), y, and at index
     * 4 a patrol direction or -1. bombActive is set even when no file is found, which leaves bombs
     * null.
     */
    private void loadBombs() {
        bombActive = true;
        this.bombs = null;

        short[][] arr = GameWorld.readBombFile(new StringBuffer().append(map.stageType < 10 ? "0" : "").append(map.stageType).toString());
        if (arr == null) {
            return;
        }
        this.bombs = new short[arr.length][8];
        for (int i = 0; i < this.bombs.length; ++i) {
            this.bombs[i][7] = arr[i][0];
            this.bombs[i][0] = (short) (arr[i][1] + 8);
            this.bombs[i][1] = arr[i][2];

            // A -1 direction makes a bomb that starts idle with direction 0 and never patrols.
            if (arr[i][4] == -1) {
                this.bombs[i][2] = 0;
                this.bombs[i][3] = 0;
            } else {
                this.bombs[i][2] = arr[i][4];
                this.bombs[i][3] = 1;
                // Patrollers start at a random step from 0 to 12; on directions 0 and 2 they are
                // also moved 4 pixels per step along their path. Example: step 5 on direction 0
                // adds 20 to x.
                this.bombs[i][4] = (short) GameWorld.randomUpTo(12);
                switch (this.bombs[i][2]) {
                    case 0: {
                        this.bombs[i][0] += this.bombs[i][4] << 2;
                        break;
                    }
                    case 2: {
                        this.bombs[i][1] += this.bombs[i][4] << 2;
                        break;
                    }
                }
            }
            // Random starting animation frame from 0 to 2.
            this.bombs[i][5] = (short) GameWorld.randomUpTo(2);
        }
    }

    /**
     * Reads a table entry from /bomb.dat: a short row count, then per row a byte length and that
     * many shorts. A read error prints the trace and returns whatever was built, possibly with
     * null rows.
     */
    private static short[][] readBombFile(String filename) {
        byte[] data = ResourceCache.getMapEntry("/bomb.dat", filename);
        if (data == null) {
            System.out.println("bomb file is null!");
            return null;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);

        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        short[][] table = null;
        try {
            short rowCount = dataInputStream.readShort();
            table = new short[rowCount][];
            for (int i = 0; i < rowCount; ++i) {
                byte rowLength = dataInputStream.readByte();
                table[i] = new short[rowLength];
                for (int j = 0; j < rowLength; ++j) {
                    table[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();

            byteArrayInputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return table;
    }

    /**
     * Same row format as readBombFile(), read from the deck entry of that name; returns null when
     * the entry is missing.
     */
    public static short[][] readShortTable(String filename) {
        byte[] data = ResourceCache.getDeckEntry(filename);
        if (data == null) {
            return null;
        }
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        short[][] table = null;

        try {
            short rowCount = dataInputStream.readShort();
            table = new short[rowCount][];
            for (int i = 0; i < rowCount; ++i) {
                byte rowLength = dataInputStream.readByte();
                table[i] = new short[rowLength];
                for (int j = 0; j < rowLength; ++j) {
                    table[i][j] = dataInputStream.readShort();
                }
            }

            dataInputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return table;
    }

    /**
     * Parses an animation table: a byte record count, then per record a slot byte, a length byte
     * and that many rows of seven bytes. The table always has 15 slots, so each slot must be 0 to
     * 14, and slots not listed stay null.
     */
    private static byte[][][] readTriples(String filename) {
        byte[] data = ResourceCache.getCached(filename);
        if (data == null) {
            return null;
        }
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        byte[][][] table = null;

        try {
            byte count = dataInputStream.readByte();
            table = new byte[15][][];
            for (int i = 0; i < count; ++i) {
                byte slot = dataInputStream.readByte();
                byte length = dataInputStream.readByte();
                table[slot] = new byte[length][7];
                for (int i1 = 0; i1 < length; ++i1) {
                    for (int i2 = 0; i2 < 7; ++i2) {
                        table[slot][i1][i2] = dataInputStream.readByte();
                    }
                }
            }
            dataInputStream.close();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("not find file:").append(filename).toString());
            exception.printStackTrace();
        }
        return table;
    }

    /**
     * Parses a short count followed by four bytes per entry.
     */
    private static byte[][] readQuads(String filename) {
        byte[] data = ResourceCache.getCached(filename);
        if (data == null) {
            return null;
        }
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        byte[][] table = null;
        try {
            short count = dataInputStream.readShort();
            table = new byte[count][4];
            for (int i = 0; i < count; ++i) {
                table[i][0] = dataInputStream.readByte();
                table[i][1] = dataInputStream.readByte();
                table[i][2] = dataInputStream.readByte();
                table[i][3] = dataInputStream.readByte();
            }
            dataInputStream.close();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("not find file:").append(filename).toString());
            exception.printStackTrace();
        }
        return table;
    }


    /**
     * Parses a byte count of blocks, each preceded by its own entry count.
     */
    private static byte[][] readBlocks(String filename) {
        byte[] contents = ResourceCache.getCached(filename);
        if (contents == null) {
            return null;
        }

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(contents));
        byte[][] result = null;

        try {
            byte total = stream.readByte();

            result = new byte[total][];

            for (int i = 0; i < total; ++i) {
                // each block holds five bytes per entry
                int size = stream.readByte() * 5;
                result[i] = new byte[size];
                for (int j = 0; j < size; ++j) {
                    result[i][j] = stream.readByte();
                }
            }

            stream.close();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("not find file:").append(filename).toString());
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Clears frozen on every NPC; npcs must be loaded.
     */
    static void unfreezeNpcs() {
        for (int i = 0; i < npcs.length; ++i) {
            npcs[i].frozen = false;
        }
    }

    /**
     * Starts the oval effect at x, y, growing from step 0, or shrinking from step 15 when reverse
     * is true.
     */
    static void startCircle(int x, int y, boolean reverse) {
        effectReverse = reverse;
        effectActive = true;
        circleStep = (byte) (reverse ? 15 : 0);
        effectX = (short) x;
        effectY = (short) y;
    }

    /**
     * Draws the starfield straight to graphics rather than through ResourceCache. Each star moves
     * 4 closer per call and is projected as offset * 64 / (32 + z) from the centre. Example: x 40
     * at z 0 lands 80 pixels right of the centre.
     */
    public final void drawStarfield(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);

        for (int i = 0; i < 150; ++i) {

            starZ[i] = (short) ((starZ[i]) - 4);
            // Wrapping below -31 back to 100 keeps 32 + z at least 1, so the division stays
            // positive.
            if ((starZ[i]) < -31) {
                starZ[i] = 100;
            }

            int projX = ((starX[i]) << 6) / (32 + (starZ[i]));
            int projY = ((starY[i]) << 6) / (32 + (starZ[i]));
            int screenX = projX + halfWidth;
            int screenY = projY + halfHeight;
            // A star projected outside the screen is sent back to depth 100, but it is still drawn
            // in this call at the computed spot.
            if (screenX < 0 || screenX > halfWidth * 2) {
                starZ[i] = 100;
            }
            if (screenY < 0 || screenY > halfHeight * 2) {
                starZ[i] = 100;
            }
            // Nearer stars are brighter, and with size (100 - z) / 50 they grow to 2 pixels once z
            // is 0 or below; the smallest size is 1.
            if ((starZ[i]) > 50) {
                graphics.setColor(8421504);
            } else if ((starZ[i]) > 25) {
                graphics.setColor(12632256);
            } else {
                graphics.setColor(16777215);
            }
            int size = (100 - (starZ[i])) / 50;
            if (size == 0) {
                size = 1;
            }

            graphics.fillRect(screenX, screenY, size, size);
        }
    }

    /**
     * Places 150 stars at random offsets covering the screen around its centre, at depths 0 to 99;
     * the unsigned shift keeps the random value non-negative before the modulo. A star exactly at
     * the centre would project there at every depth, so it is moved to x 10. This must run before
     * drawStarfield().
     */
    static void initStarfield() {
        starX = new short[150];
        starY = new short[150];
        starZ = new short[150];
        for (int i = 0; i < 150; ++i) {
            starX[i] = (short) ((random.nextInt() >>> 1) % MapRenderer.screenWidth - halfWidth);
            starY[i] = (short) ((random.nextInt() >>> 1) % MapRenderer.screenHeight - halfHeight);
            starZ[i] = (short) ((random.nextInt() >>> 1) % 100);
            if (starX[i] == 0 && starY[i] == 0) {
                starX[i] = 10;
            }
        }
    }

    /**
     * Resumes any script still waiting before storing the new one, so a replaced callback is not
     * lost.
     */
    public static void setCallback(EventScript callback, int arg) {

        runCallback();
        pendingCallback = callback;
        callbackArg = arg;

    }

    /**
     * Resumes the waiting script with callbackArg and then forgets it, so each registration
     * completes once.
     */
    private static void runCallback() {
        if (pendingCallback == null) {
            return;
        }
        pendingCallback.completeLabel(callbackArg);

        pendingCallback = null;
    }

    /**
     * Draws sword frame 0 to 4 at x, y: frame 0 pairs region 3 with a transformed copy beside it,
     * frames 1 to 3 use regions 2 and 1 with different offsets and transforms, and any other value
     * draws region 0.
     */
    private void drawSword(int x, int y, int depth, int frame) {
        switch (frame) {
            case 0: {
                ResourceCache.addImageBytesRegion(129, x - 9, y, this.swordFrames[3], 20, (byte) 0, depth);
                ResourceCache.addImageBytesRegion(129, x, y, this.swordFrames[3], 20, (byte) 1, depth);
                return;
            }
            case 1: {
                ResourceCache.addImageBytesRegion(129, x - 6, y, this.swordFrames[2], 20, (byte) 1, depth);
                return;
            }
            case 2: {
                ResourceCache.addImageBytesRegion(129, x - 1, y, this.swordFrames[1], 20, (byte) 1, depth);
                return;
            }
            case 3: {
                ResourceCache.addImageBytesRegion(129, x - 8, y, this.swordFrames[2], 20, (byte) 0, depth);
                return;
            }
            default: {
                ResourceCache.addImageBytesRegion(129, x - 5, y, this.swordFrames[0], 20, (byte) 0, depth);
                return;
            }
        }
    }

    /**
     * Mode 0 spins through the four frames, two ticks each over an 8-tick cycle, in the order 0 1
     * 2 3 when forward and 0 3 2 1 otherwise; mode 1 holds frame 0.
     */
    private void drawSpinningSword(int x, int y, int depth, boolean forward, byte mode) {
        switch (mode) {
            case 0: {
                byte[] frames;
                if (forward) {
                    frames = new byte[]{0, 1, 2, 3};
                } else {
                    frames = new byte[]{0, 3, 2, 1};
                }
                this.drawSword(x, y, depth, frames[(GameScreen.tickCount % 8) / 2]);
                return;
            }
            case 1: {
                this.drawSword(x, y, depth, 0);
                return;
            }
        }
    }

    /**
     * Animates a three-frame icon from image 148, two ticks per frame, with the third frame one
     * pixel to the left.
     */
    public static void drawIcon(int x, int y, int unused) {
        byte[][] rects = new byte[][]{{0, 0, 9, 9}, {0, 10, 10, 11}, {0, 22, 11, 11}};
        switch ((GameScreen.tickCount % 6) / 2) {
            case 0: {
                ResourceCache.addImageBytesRegion(148, x, y, rects[0], 20, (byte) 0, 9999);
                break;
            }
            case 1: {
                ResourceCache.addImageBytesRegion(148, x, y, rects[1], 20, (byte) 0, 9999);
                break;
            }
            case 2: {
                ResourceCache.addImageBytesRegion(148, x - 1, y, rects[2], 20, (byte) 0, 9999);
                break;
            }
        }
    }

    /**
     * Scrolls image 121 right by 30 pixels per call and draws a second copy scrollWidth to the
     * left, so the strip has no gap. Example: offsetX 90 draws copies at x+90 and x-150.
     */
    private void drawScroll(int x, int y, int unused) {
        this.offsetX += 30;
        if (this.offsetX >= this.scrollWidth) {
            this.offsetX = 0;
        }

        ResourceCache.addImage(121, x + this.offsetX, y, 20, (byte) 0, 20);

        ResourceCache.addImage(121, x - this.scrollWidth + this.offsetX, y, 20, (byte) 0, 20);

    }

}
