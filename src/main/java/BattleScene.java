/*
 * Runs a turn-based fight between a player party and an enemy group as a state machine with three
 * per-tick entry points: onKey reacts to input, update advances logic and draw queues sprites, and
 * a few phases do their timed work inside draw. The byte field state picks the phase, setState
 * records the previous phase, and the static frame counter walks each animated action through
 * numbered steps. Units live in the static playerUnits and enemyUnits arrays, and activeIndex
 * names the acting unit, with values of 10 and above meaning enemyUnits[activeIndex - 10].
 * setupBattle must run before the first update, and finished battles leave through
 * GameScreen.setScreen(14).
 */
import java.util.Vector;

public final class BattleScene {
    /**
     * Static, so the world passed to the most recent constructor is shared by every instance and
     * by the static helpers.
     */
    private static GameWorld game;
    /**
     * Taken from GameScreen.instance at construction; the item list, skill list and attribute help
     * shown during battle all go through it.
     */
    private GameScreen controller;

    /**
     * Static so other classes can read the sides directly; after clearReferences nulls both,
     * update, draw and onKey would dereference null until setupBattle runs again.
     */
    static Fighter[] playerUnits;
    static Fighter[] enemyUnits;
    /**
     * Skill chosen by selectSkill and read by the animation steps; the item path leaves it
     * unchanged and reads selectedItem instead.
     */
    private ItemTemplate skill;
    /**
     * Taken from a learned-skill record, or -1 and 0 for plain attacks, counters, combos and AI
     * picks; bonus type 0 scales damage and healing by bonusValue percent, and types 1 to 6 add
     * statuses at step 7.
     */
    private int bonusType, bonusValue;
    private Item selectedItem;

    /**
     * Static and reused: the command wheel slot in state 2, the intro tick count in state 0 and
     * the slide-in count of result panels; setState and showMessages reset it to 0.
     */
    static int menuIndex = 0;
    /**
     * targetType selects who an action can reach (see selectTargets); state is the current phase,
     * and prevState the one before the last setState, which state 4 reads to tell a skill from an
     * item.
     */
    private byte targetType, state = 0, prevState = 0;
    /**
     * Static step counter of the current phase; updateTurnAnimation treats 0 to 6 as named steps
     * and 7 to 12 as a closing count.
     */
    static int frame = 0;

    /**
     * Recomputed in state 1: -1 when no player unit has hp left, 1 when no enemy has, else 0;
     * defeat takes precedence if both sides fall together.
     */
    static int battleResult;
    /**
     * When true, a defeat shows a message panel in state 27 instead of leaving at once.
     */
    static boolean allowRetry = false;
    /**
     * Makes state 2 issue a plain attack on a random living enemy without waiting for input.
     */
    private static boolean autoMode;
    /**
     * Rounds completed, counted in state 1; aiMode 2 enemies use it to cycle their skill list.
     */
    private static int turnCount;
    /**
     * While set, units keep animating but update skips all phase logic and draw dims the screen.
     */
    static boolean paused;
    /**
     * Set by setupBattle and at each new round so the next turn passes through state 17 before
     * state 6.
     */
    private static boolean roundStart;
    /**
     * Starts at 4 and rises by one each new round, capped at 9.
     */
    private int difficulty;

    /**
     * The player unit that last had targets built; selectTargets sets it only when a player acts,
     * so during an enemy turn it still holds the last player unit.
     */
    private Fighter activeUnit;
    /**
     * Built by selectTargets; element 0 is the unit that reflect, counter and marker logic use.
     */
    private Fighter[] targets;
    /**
     * Copy of the skill's motionType, or 1 for items; picks the branch taken in
     * updateTurnAnimation.
     */
    private int motionType;
    /**
     * Passed to setKind for each enemy and turns on item drops after a victory.
     */
    private boolean soulBattle;
    /**
     * Set by onKey in state 26 and consumed by the next draw, which clears it again.
     */
    private boolean resultConfirmed;
    /**
     * endFrame is the tick at which drawEffects stops and clears its sprites; barWidth is the
     * current height of the light pillars.
     */
    private int endFrame = 26, barWidth;
    private int selectedIndex;
    /**
     * Counts ticks within a hit sequence; applySkill compares it with hurtTick and hitTicks, and
     * it is set to 0 before each reflect, counter or combo so those sequences start from tick 0.
     */
    private int hitCounter;
    /**
     * Reset to true at each new round and at the start of each exchange, and cleared once reflect
     * or a counter happens so the same exchange cannot also grant a combo.
     */
    static boolean comboAllowed;
    /**
     * When false, a motion-1 action ends in place with advanceTurn instead of playing action 6;
     * set back to true after that use.
     */
    private boolean runBack = true;
    /**
     * Id of the current skill, or of the item when one is used from the list; several branches
     * special-case ids such as 1, 3, 5, 9 and 34.
     */
    private byte skillId;
    /**
     * While showMarker is set, the action is held for 12 ticks of markerTicks so a counter or
     * combo marker can show.
     */
    private boolean showMarker;
    private byte markerTicks;
    /**
     * Eight-step paths for floating effects: row 0 is the horizontal offset and row 1 the vertical
     * rise; draw removes an effect after effectOffsets[0].length steps.
     */
    private byte[][] effectOffsets = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0}, {-20, -32, -40, -46, -50, -52, -52, -52}};
    /**
     * Path for type 4 numbers: row 0 is a sideways drift from 0 to 28 pixels multiplied by the
     * effect's direction value, row 1 an arc that rises and falls back to 0.
     */
    private byte[][] floatOffsets = new byte[][]{{0, 4, 8, 12, 16, 20, 24, 28}, {-35, -43, -47, -43, -35, -23, -3, 0}};
    /**
     * Pending floating numbers and markers as int[6] records, filled by addEffect and drained by
     * draw.
     */
    private static Vector effects = new Vector();
    /**
     * Offsets from the wheel centre for command slots 0 to 4: centre, then 44 pixels above, right,
     * below and left; slot 3 is neither drawn nor reached by keys.
     */
    private byte[][] menuPositions = new byte[][]{{0, 0}, {0, -44}, {44, 0}, {0, 44}, {-44, 0}};

    /**
     * Index of the acting unit: 0 to 9 for playerUnits, 10 and above for enemyUnits[activeIndex -
     * 10].
     */
    private byte activeIndex = 0;
    /**
     * Latched by onKey in states 22 and 23 and consumed by the handlers that draw runs for those
     * states.
     */
    private boolean confirmPressed;
    private int countdown;
    /**
     * Number of damage-panel rows shown per tick of timer: timer 5 gives 1 row, timer 8 gives 3
     * and timer 10 or more gives 5.
     */
    private byte[] delayTable = new byte[]{0, 0, 0, 0, 1, 1, 1, 3, 3, 3, 5};
    private int counter;
    private byte[] spare = new byte[4];
    /**
     * Decimal digits of the damage dealt in state 23, least significant first.
     */
    private byte[] damageDigits = new byte[4];
    private int timer;
    /**
     * State 24 steps through one of these two sequences, one entry per draw; A is chosen with 70%
     * chance and leads to skill 46, B to skill 22.
     */
    private byte[] sequenceA = new byte[]{0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 2, 2, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3};
    private byte[] sequenceB = new byte[]{0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 2, 2, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    private int sequenceIndex;
    private boolean useSequenceA;
    private byte[] currentSequence;
    /**
     * Lines of the current result panel, replaced by showMessages.
     */
    private static String[] messages;

    /**
     * Percent chance per enemy of a drop in a soul battle; at 100 every enemy drops.
     */
    private int dropChance = 100;
    /**
     * rewardShown keeps drops from being rolled and shown again once they have been; rewardLines
     * holds the panel lines.
     */
    private boolean rewardShown;
    private Vector rewardLines = new Vector();

    /**
     * Stores the world statically and takes the current GameScreen; units come later from
     * setupBattle.
     */
    public BattleScene(GameWorld world) {
        game = world;
        controller = GameScreen.instance;
    }

    /**
     * Drops the unit arrays and current selections; setupBattle must run again before update, draw
     * or onKey touch the units.
     */
    public final void clearReferences() {
        playerUnits = null;
        enemyUnits = null;
        skill = null;
        selectedItem = null;
    }

    /**
     * Builds both sides for a new fight and resets per-battle state; a player id of 3 or less
     * reuses the persistent GameWorld.roles entry, so that unit keeps its current hp and stats,
     * while larger ids get a fresh Fighter.
     */
    public final void setupBattle(byte[] playerIds, byte[] enemyIds, boolean soulBattle) {
        byte[] order = playerIds;
        // The player order is rewritten: two ids become {1,0} when both 0 and 1 are present, {0,2}
        // when 0 is present without 1, and {1,2} otherwise; three ids always become {1,0,2}; other
        // lengths keep the given order. For example {0,1} yields {1,0}.
        switch (playerIds.length) {
            case 2:
                if (playerIds[0] == 0 || playerIds[1] == 0) {
                    if (playerIds[0] == 1 || playerIds[1] == 1) {
                        order = new byte[]{1, 0};
                    } else {
                        order = new byte[]{0, 2};
                    }
                } else {
                    order = new byte[]{1, 2};
                }
                break;
            case 3:
                order = new byte[]{1, 0, 2};
            default:
                break;
        }

        difficulty = 4;
        rewardShown = false;
        rewardLines.removeAllElements();
        this.soulBattle = soulBattle;
        roundStart = true;
        comboAllowed = true;
        state = 0;
        prevState = 0;
        battleResult = 0;
        autoMode = false;
        GameWorld.loaded = true;
        turnCount = 0;

        playerUnits = new Fighter[order.length];
        for (int i = 0; i < order.length; i++) {
            if (order[i] <= 3) {
                playerUnits[i] = GameWorld.roles[order[i]];
            } else {
                playerUnits[i] = new Fighter(game);
                playerUnits[i].setKind(order[i], false);
            }
            // team 1 marks the player side; the motion code reads team to pick which side of a
            // target to stand on.
            playerUnits[i].team = 1;
            // Element [1] of each learned-skill record is its remaining cooldown in rounds,
            // cleared so every skill is ready when the battle starts.
            if (playerUnits[i].learnedSkills != null) {
                for (int j = 0; j < playerUnits[i].learnedSkills.length; j++) {
                    playerUnits[i].learnedSkills[j][1] = 0;
                }
            }
        }

        enemyUnits = new Fighter[enemyIds.length];
        for (int i = 0; i < enemyIds.length; i++) {
            enemyUnits[i] = new Fighter(game);
            enemyUnits[i].setKind(enemyIds[i], soulBattle);
            enemyUnits[i].team = 0;
        }

        // Enemies stand on the left at x 40 or 75 and players mirror them from the right edge; a
        // single unit stands forward at y 196, two use y 166 and 236, and three use all three
        // spots.
        switch (enemyUnits.length) {
            case 1:
                enemyUnits[0].setPosition(40, 196);
                break;
            case 2:
                enemyUnits[0].setPosition(40, 166);
                enemyUnits[1].setPosition(40, 236);
                break;
            case 3:
                enemyUnits[0].setPosition(40, 166);
                enemyUnits[1].setPosition(75, 196);
                enemyUnits[2].setPosition(40, 236);
        }

        switch (playerUnits.length) {
            case 1:
                playerUnits[0].setPosition(MapRenderer.screenWidth - 75, 196);
                break;
            case 2:
                playerUnits[0].setPosition(MapRenderer.screenWidth - 40, 166);
                playerUnits[1].setPosition(MapRenderer.screenWidth - 40, 236);
                break;
            case 3:
                playerUnits[0].setPosition(MapRenderer.screenWidth - 40, 166);
                playerUnits[1].setPosition(MapRenderer.screenWidth - 75, 196);
                playerUnits[2].setPosition(MapRenderer.screenWidth - 40, 236);
        }
    }

    /**
     * Routes one key press by phase: list and menu states move cursors or confirm, state 4 aims
     * and commits an action, result states confirm, and animation states ignore input. Keys are
     * compared as raw codes, with pairs such as 56 and -2 handled alike.
     */
    public final void onKey(int key) {
        // This clear runs before the switch, so in state 2 the toggle below always turns auto mode
        // on, while in any other state key 48 turns it off.
        if (key == 48) {
            autoMode = false;
        }

        switch (state) {
            case 7:
                switch (key) {
                    case -2:
                    case 56:
                        // Four rows are visible, so the scroll offset follows once the cursor
                        // passes the fourth visible row.
                        if (controller.listCursor + 1 < controller.itemList.size()) {
                            controller.listCursor++;
                            if (controller.listCursor >= controller.listScroll + 4) {
                                controller.listScroll++;
                            }
                            GameScreen.resetScroll();
                        }
                        break;
                    case 53:
                    case -5:
                    case -6: {
                        // An empty inventory ignores confirm so elementAt is never called with a
                        // cursor outside the list.
                        if (GameWorld.itemList.size() == 0) {
                            return;
                        }
                        short[] itemRec = (short[]) GameWorld.itemList.elementAt(controller.listCursor);
                        // Items of kind 1 are refused with a toast and the state stays 7.
                        if (GameWorld.items[itemRec[0]].kind == 1) {
                            GameScreen.showToast("\u6218\u6597\u4e2d\u65e0\u6cd5\u4f7f\u7528\uff01");
                            return;
                        }
                        short itemId = itemRec[0];
                        selectedItem = GameWorld.items[itemId];
                        targetType = selectedItem.targetType;
                        // Items reuse the skill targeting path: motionType 1 and skillId set to
                        // the item id, so state 4 can check canUseItem and removeItem with it.
                        motionType = 1;
                        skillId = (byte) itemId;
                        resetSelection();
                        setState((byte) 4);
                        break;
                    }
                    case 50:
                    case -1:
                        if (controller.listCursor - 1 >= 0) {
                            controller.listCursor--;
                            if (controller.listCursor < controller.listScroll) {
                                controller.listScroll--;
                            }
                            GameScreen.resetScroll();
                        }
                        break;
                    case -11:
                    case -7:
                        setState((byte) 2);
                }
                break;
            case 10: {
                // Skill list of the acting player; with no learned skills size stays 0 and the
                // cursor cannot move.
                Fighter actor = playerUnits[activeIndex];
                int size = 0;
                if (actor.learnedSkills != null) {
                    size = actor.learnedSkills.length;
                }
                switch (key) {
                    case 56:
                    case -2:
                        if (controller.skillCursor + 1 < size) {
                            controller.skillCursor++;
                            // Three rows are visible here, against four in the item list.
                            if (controller.skillCursor >= controller.listScroll + 3) {
                                controller.listScroll++;
                            }
                            GameScreen.resetScroll();
                        }
                        break;
                    case 53:
                    case -5:
                    case -6: {
                        if (actor.learnedSkills == null) {
                            return;
                        }
                        byte[] effect = actor.learnedSkills[controller.skillCursor];
                        // A nonzero element [1] means the skill is still cooling down; the toast
                        // shows the rounds left.
                        if (effect[1] != 0) {
                            GameScreen.showToast("\u5269\u4f59#B" + effect[1] + "#A\u56de\u5408\uff01");
                            return;
                        }
                        // Bonus type 14 lowers the cost by element [3] percent: a 40 MP skill with
                        // 25 costs 40 * 75 / 100 = 30.
                        int cost = GameWorld.skills[effect[0]].mpCost;
                        if (effect[2] == 14) {
                            cost = cost * (100 - effect[3]) / 100;
                        }
                        if (actor.mp < cost) {
                            GameScreen.showToast("#B\u7075\u529b\u4e0d\u8db3\uff01");
                            return;
                        }
                        // Order matters: selectSkill sets targetType before resetSelection reads
                        // it, and setState then records 10 as prevState for state 4.
                        selectSkill(effect[0], effect[2], effect[3]);
                        resetSelection();
                        setState((byte) 4);
                        break;
                    }
                    case 50:
                    case -1:
                        if (controller.skillCursor - 1 >= 0) {
                            controller.skillCursor--;
                            if (controller.skillCursor < controller.listScroll) {
                                controller.listScroll--;
                            }
                            GameScreen.resetScroll();
                        }
                        break;
                    case -11:
                    case -7:
                        setState((byte) 2);
                }
                break;
            }
            case 2:
                switch (key) {
                    case 53:
                    case -5:
                    case -6:
                        // Wheel slots: 0 attacks with the unit's default skill, 1 opens the
                        // attribute list, 2 the items, 4 the skills; slot 3 does nothing.
                        switch (menuIndex) {
                            case 0:
                                selectSkill(playerUnits[activeIndex].attackSkill, -1, 0);
                                setState((byte) 4);
                                resetSelection();
                                break;
                            case 1:
                                controller.setAttributeList(new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
                                setState((byte) 12);
                                break;
                            case 2:
                                controller.cursor2 = 0;
                                controller.setEntries(GameWorld.itemList, GameWorld.items);
                                GameScreen.resetScroll();
                                setState((byte) 7);
                                break;
                            case 3:
                                break;
                            case 4:
                                // Status slot 4 locks the skill menu, just as it limits enemies to
                                // their first AI skill.
                                if (playerUnits[activeIndex].statusTimers[4][0] > 0) {
                                    GameScreen.showToast("#B\u65e0\u6cd5\u4f7f\u7528\uff01");
                                    return;
                                }
                                setState((byte) 10);
                                controller.skillCursor = 0;
                                controller.listScroll = 0;
                                GameScreen.resetScroll();
                        }
                        break;
                    // Sideways keys move between the centre and the side slots: this one returns
                    // to 0 from slot 4 and otherwise goes to 2, the next mirrors it; the vertical
                    // keys jump to 0 or 1.
                    case -4:
                    case 54:
                        menuIndex = menuIndex == 4 ? 0 : 2;
                        break;
                    case -3:
                    case 52:
                        menuIndex = menuIndex == 2 ? 0 : 4;
                        break;
                    case -2:
                    case 56:
                        menuIndex = 0;
                        break;
                    case -1:
                    case 50:
                        menuIndex = 1;
                        break;
                    case 48:
                        autoMode = !autoMode;
                }
                break;
            case 4:
                switch (key) {
                    case -11:
                    case -7:
                        // Back returns to the menu or list that opened targeting, since prevState
                        // still holds it here.
                        setState(prevState);
                        break;
                    case 53:
                    case -5:
                    case -6:
                        // prevState 2 or 10 means a skill (default attack or learned) is being
                        // aimed; 7 means an item.
                        switch (prevState) {
                            case 2:
                            case 10: {
                                selectTargets(targetType);
                                // For one or all own-side targets, at least one must accept the
                                // skill through isUsable, else a toast stops the commit.
                                if (targetType == 1 || targetType == 2) {
                                    boolean canUse = false;
                                    for (int i = 0; i < targets.length; i++) {
                                        if (targets[i].isUsable(skillId)) {
                                            canUse = true;
                                        }
                                    }
                                    if (!canUse) {
                                        GameScreen.showToast("#B\u751f\u547d\u5df2\u6ee1\uff01");
                                        return;
                                    }
                                }
                                setState((byte) 5);
                                frame = 0;
                                GameWorld.spendMp(playerUnits[activeIndex], skill, bonusType, bonusValue);
                                // The cooldown starts only when findSkill returns an index other
                                // than -1, copying the skill's cooldown into that record's element
                                // [1].
                                int eIdx = playerUnits[activeIndex].findSkill(skillId);
                                if (eIdx != -1) {
                                    byte[] effect = playerUnits[activeIndex].learnedSkills[eIdx];
                                    effect[1] = GameWorld.skills[effect[0]].cooldown;
                                }
                                break;
                            }
                            case 7: {
                                selectTargets(targetType);
                                boolean canUse = false;
                                for (int k = 0; k < targets.length; k++) {
                                    // One target accepting the item is enough; the item is removed
                                    // only after this check passes.
                                    if (targets[k].canUseItem(skillId)) {
                                        canUse = true;
                                    }
                                }
                                if (!canUse) {
                                    GameScreen.showToast("#B\u72b6\u6001\u5df2\u6ee1\uff01");
                                    return;
                                }
                                frame = 0;
                                GameWorld.removeItem(GameWorld.itemList, skillId, 1);
                                setState((byte) 9);
                            }
                        }
                        break;
                    case 56:
                    case -2: {
                        // Next target: types 1 and 3 walk forward with wraparound to the next
                        // living player or enemy and stay put if none; type 5 steps to the next
                        // player whatever its hp; other types do not move. E.g. 3 players, cursor
                        // 2, player 0 dead: candidate 0 is skipped and the cursor lands on 1.
                        int current = selectedIndex;
                        int cursor;
                        nextTarget: {
                            switch (targetType) {
                                case 1: {
                                    int playerCount = playerUnits.length;
                                    for (int index = 1; index < playerCount; index++) {
                                        int candidate = (current + index) % playerCount;
                                        if (playerUnits[candidate].hp > 0) {
                                            cursor = candidate;
                                            break nextTarget;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    int enemyCount = enemyUnits.length;
                                    for (int index = 1; index < enemyCount; index++) {
                                        int candidate = (current + index) % enemyCount;
                                        if (enemyUnits[candidate].hp > 0) {
                                            cursor = candidate;
                                            break nextTarget;
                                        }
                                    }
                                    break;
                                }
                                case 5:
                                    cursor = (current + 1) % playerUnits.length;
                                    break nextTarget;
                                default:
                                    break;
                            }
                            // Reached only when the switch falls out without a match, keeping the
                            // current target.
                            cursor = current;
                        }

                        selectedIndex = cursor;
                        break;
                    }
                    case 50:
                    case -1: {
                        // Mirror of the forward search; adding the count before subtracting keeps
                        // the modulo non-negative, e.g. cursor 0 of 3 moves to (0 + 3 - 1) % 3 =
                        // 2.
                        int current = selectedIndex;
                        int cursor;
                        previousTarget: {
                            switch (targetType) {
                                case 1: {
                                    int playerCount = playerUnits.length;
                                    for (int index = 1; index < playerCount; index++) {
                                        int candidate = (current + playerCount - index) % playerCount;
                                        if (playerUnits[candidate].hp > 0) {
                                            cursor = candidate;
                                            break previousTarget;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    int enemyCount = enemyUnits.length;
                                    for (int index = 1; index < enemyUnits.length; index++) {
                                        int candidate = (current + enemyCount - index) % enemyCount;
                                        if (enemyUnits[candidate].hp > 0) {
                                            cursor = candidate;
                                            break previousTarget;
                                        }
                                    }
                                    break;
                                }
                                case 5: {
                                    int playerCount = playerUnits.length;
                                    cursor = (current + playerCount - 1) % playerCount;
                                    break previousTarget;
                                }
                                default:
                                    break;
                            }
                            cursor = current;
                        }

                        selectedIndex = cursor;
                    }
                }
                break;
            case 12:
                switch (key) {
                    case 56:
                    case -2:
                        if (controller.listCursor + 1 < controller.itemList.size()) {
                            controller.listCursor++;
                            // The attribute list shows five rows.
                            if (controller.listCursor >= controller.listScroll + 5) {
                                controller.listScroll++;
                            }
                        }
                        break;
                    case 53:
                    case -5:
                    case -6:
                        // Opens help for the highlighted attribute and moves to state 13.
                        controller.openAttributeHelp(controller.listCursor);
                        setState((byte) 13);
                        break;
                    case 50:
                    case -1:
                        if (controller.listCursor - 1 >= 0) {
                            controller.listCursor--;
                            if (controller.listCursor < controller.listScroll) {
                                controller.listScroll--;
                            }
                        }
                        break;
                    case -11:
                    case -7:
                        setState((byte) 2);
                }
                break;
            case 13:
                // In help, 56/-2 and 50/-1 only flag a page turn and return; confirm closes the
                // help and -7 simply leaves, both reaching the setState below; other keys are
                // ignored.
                switch (key) {
                    case -7:
                        break;
                    case 56:
                    case -2:
                        controller.nextPage = true;
                        return;
                    case 53:
                    case -5:
                    case -6:
                        controller.closeAttributeHelp(125);
                        break;
                    case 50:
                    case -1:
                        controller.previousPage = true;
                        return;
                    default:
                        return;
                }

                setState((byte) 12);
                break;
            case 14:
                return;
            case 1:
            case 3:
            case 5:
            case 6:
            case 8:
            case 11:
            case 15:
            case 17:
            case 20:
            case 21:
            case 24:
            default:
                return;
            // States 22 and 23 only latch a confirm here; the handlers run from draw consume it.
            case 22:
            case 23:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        confirmPressed = true;
                        break;
                    default:
                        return;
                }
                break;
            case 26:
                // A confirm counts only once the panel has slid fully in, at menuIndex 3.
                if (menuIndex >= 3) {
                    resultConfirmed = true;
                    return;
                }
                break;
            case 27:
                // A lost battle with retry allowed leaves for screen 14 on any key.
                GameScreen.setScreen((byte) 14);
                break;
        }
    }

    /**
     * Per-tick logic: screen flash, camera shake and unit updates run even while paused, then one
     * step of the current phase. Animated phases keep their step in frame and return to state 1
     * through finishAction.
     */
    public final void update() {
        if (GameWorld.flashTimer != 0) {
            // Only positive timers count down; a negative flashTimer keeps the flash going until
            // something sets it to 0.
            if (GameWorld.flashTimer > 0) {
                GameWorld.flashTimer -= 1;
            }

            int color = 0;
            // Mode 0 alternates two colours every frame; mode 1 alternates one colour with -1,
            // which the check below skips, so it draws every other frame only.
            switch (GameWorld.flashMode) {
                case 0:
                    color = GameMIDlet.frameCount % 2 == 0 ? 0 : 16777215;
                    break;
                case 1:
                    color = GameMIDlet.frameCount % 2 == 0 ? -1 : 16711680;
                    break;
                default:
                    break;
            }

            if (color != -1) {
                ResourceCache.addRect((byte) 1, MapRenderer.cameraX, MapRenderer.cameraY, MapRenderer.screenWidth, MapRenderer.screenHeight, true, 20, color, 5000);
            }
        }

        GameWorld.shakeCamera();

        for (int i = 0; i < playerUnits.length; ++i) {
            playerUnits[i].update();
        }

        for (int j = 0; j < enemyUnits.length; ++j) {
            enemyUnits[j].update();
        }

        if (paused) {
            return;
        }

        switch (state) {
            case 0:
                // The intro lasts 10 ticks, counted in menuIndex, which setState reset on entry.
                if (++menuIndex >= 10) {
                    setState((byte) 1);
                }
                return;
            case 1: {
                // Judges the battle each time an action ends; losing every player unit takes
                // precedence over defeating every enemy.
                battleResult = 0;
                boolean enemyDead = true;
                boolean playerDead = true;

                for (int i = 0; i < enemyUnits.length; ++i) {
                    if (enemyUnits[i].hp > 0) {
                        enemyDead = false;
                        break;
                    }
                }

                for (int i = 0; i < playerUnits.length; ++i) {
                    if (playerUnits[i].hp > 0) {
                        playerDead = false;
                        break;
                    }
                }

                if (playerDead) {
                    battleResult = -1;
                } else if (enemyDead) {
                    battleResult = 1;
                }

                switch (battleResult) {
                    case -1:
                        // allowRetry chooses between a message panel in state 27 and leaving at
                        // once.
                        if (allowRetry) {
                            setState((byte) 27);
                            showMessages(new String[]{"战斗失败！"});
                        } else {
                            GameScreen.setScreen((byte) 14);
                        }

                        return;
                    case 0: {
                        // A round ends when no living unit on either side has actions left.
                        boolean anyoneToAct = false;

                        for (int i = 0; i < playerUnits.length; ++i) {
                            if (playerUnits[i].actionsLeft > 0 && playerUnits[i].hp > 0) {
                                anyoneToAct = true;
                                break;
                            }
                        }

                        for (int i = 0; i < enemyUnits.length; ++i) {
                            if (enemyUnits[i].actionsLeft > 0 && enemyUnits[i].hp > 0) {
                                anyoneToAct = true;
                                break;
                            }
                        }

                        if (!anyoneToAct) {
                            // new round: tick down skill cooldowns
                            for (int i = 0; i < playerUnits.length; ++i) {
                                if (playerUnits[i].learnedSkills != null) {
                                    for (int k = 0; k < playerUnits[i].learnedSkills.length; ++k) {
                                        if (playerUnits[i].learnedSkills[k][1] > 0) {
                                            playerUnits[i].learnedSkills[k][1]--;
                                        }
                                    }
                                }
                            }
                            turnCount++;
                            roundStart = true;
                            comboAllowed = true;
                            if (difficulty < 9) {
                                difficulty++;
                            }
                        }

                        // Every unit, alive or not, gets one action for the new round; the dead
                        // are filtered out when the actor is chosen.
                        if (!anyoneToAct) {
                            for (int i = 0; i < playerUnits.length; ++i) {
                                playerUnits[i].actionsLeft = 1;
                            }

                            for (int i = 0; i < enemyUnits.length; ++i) {
                                enemyUnits[i].actionsLeft = 1;
                            }
                        }

                        // The next actor starts in state 6 to resolve statuses, passing through
                        // state 17 on the first turn of a round.
                        if (roundStart) {
                            roundStart = false;
                            setState((byte) 17);
                        } else {
                            setState((byte) 6);
                        }

                        // Chooses the living unit with actions left and the highest initiative;
                        // comparisons are strict, so ties go to the earlier player and a player
                        // beats an enemy with equal initiative. Enemies are encoded as i + 10, and
                        // initiative below 0 never wins since the best starts at -1.
                        byte bestActor = 0;
                        byte bestInitiative = -1;

                        for (int i = 0; i < playerUnits.length; ++i) {
                            if (playerUnits[i].actionsLeft > 0 && playerUnits[i].hp > 0 && playerUnits[i].initiative > bestInitiative) {
                                bestInitiative = playerUnits[i].initiative;
                                bestActor = (byte) i;
                            }
                        }

                        for (int i = 0; i < enemyUnits.length; ++i) {
                            if (enemyUnits[i].actionsLeft > 0 && enemyUnits[i].hp > 0 && enemyUnits[i].initiative > bestInitiative) {
                                bestInitiative = enemyUnits[i].initiative;
                                bestActor = (byte) (i + 10);
                            }
                        }

                        MapRenderer.resetCamera(0, 0);
                        activeIndex = bestActor;
                        break;
                    }
                    case 1:
                        setState((byte) 26);
                        // calcExp and calcGold grant the rewards while building the message, so
                        // this runs once per victory and the phase moves to 26.
                        showMessages(new String[]{"\u6218\u6597\u80dc\u5229", "\u7ecf\u9a8c\u5956\u52b1\uff1a" + calcExp(), "\u91d1\u94b1\u5956\u52b1\uff1a" + calcGold()});
                        return;
                    default:
                        break;
                }
                frame = 0;
                return;
            }
            case 2:
                // Auto mode commits the default attack without targeting input; pickLivingEnemy
                // finds a target because state 1 only starts a turn while some enemy is alive.
                if (autoMode) {
                    selectSkill(playerUnits[activeIndex].attackSkill, -1, 0);
                    selectedIndex = pickLivingEnemy();
                    selectTargets(targetType);
                    setState((byte) 5);
                    frame = 0;
                }
                return;
            case 3: {
                // Enemy turn: aiMode 1 picks a random entry of aiSkills, aiMode 2 cycles by
                // turnCount (3 skills in round 4 gives index 1); with status slot 4 active both
                // fall back to aiSkills[0], and other modes use the default attack.
                Fighter enemy = enemyUnits[activeIndex - 10];
                byte enemySkill = enemy.attackSkill;
                switch (enemy.aiMode) {
                    case 1:
                        if (enemy.statusTimers[4][0] == 0) {
                            enemySkill = enemy.aiSkills[GameWorld.randomUpTo(enemy.aiSkills.length - 1)];
                            break;
                        }
                        enemySkill = enemy.aiSkills[0];
                        break;
                    case 2: {
                        byte scripted = enemy.aiSkills[turnCount % enemy.aiSkills.length];
                        if (enemy.statusTimers[4][0] == 0) {
                            enemySkill = scripted;
                            break;
                        }
                        enemySkill = enemy.aiSkills[0];
                        break;
                    }
                    default:
                        break;
                }
                selectSkill(enemySkill, -1, 0);
                // pickTarget sets selectedIndex from the enemy's side before selectTargets builds
                // the array.
                selectedIndex = pickTarget(targetType);
                selectTargets(targetType);
                frame = 0;
                setState((byte) 5);
                return;
            }
            case 5:
                updateTurnAnimation(activeIndex < 10 ? playerUnits[activeIndex] : enemyUnits[activeIndex - 10]);
                return;
            case 6:
                updateStatus(activeIndex < 10 ? playerUnits[activeIndex] : enemyUnits[activeIndex - 10]);
                return;
            case 9:
                updateItemUse(playerUnits[activeIndex]);
                return;
            case 16: {
                Fighter actor = playerUnits[activeIndex];
                GameScreen.showText("逃跑");
                // Escape: the flee action starts on the first tick and the screen switches at tick
                // 5.
                if (frame == 0) {
                    setActionType(actor, (byte) 7);
                }

                if (frame == 5) {
                    actor.setState((byte) 0);
                    GameScreen.setScreen((byte) 14);
                }

                ++frame;
                if (frame >= 26) {
                    finishAction(actor);
                }
                return;
            }
            case 17:
                // Because frame is set to 16 before the increment, the check passes on this tick
                // and state 6 begins at once.
                frame = 16;
                ++frame;
                if (frame >= 16) {
                    setState((byte) 6);
                    frame = 0;
                }
                return;
            case 18:
                // Runs the light-pillar effect over the player side for 30 ticks, then moves to
                // state 19.
                GameScreen.showText("法宝");
                if (frame == 0) {
                    game.animFrame = 0;
                }

                drawEffects(playerUnits, frame);
                ++frame;
                if (frame == 30) {
                    setState((byte) 19);
                    frame = 0;
                }
                return;
            case 25:
                // Skill phase entered from state 24; updateItemPhase does not advance frame
                // itself.
                updateItemPhase(playerUnits[activeIndex]);
                break;
            default:
                break;
        }
    }

    /**
     * Draws light pillars over each unit for one tick of a 26-tick effect: the bar grows by 50
     * pixels on each of ticks 13 to 17 (250 from 0), a rectangle flashes on ticks 19, 21 and 23,
     * the bar drops to 0 after tick 24, and from tick 26 the sprites are cleared. Height is capped
     * at posY + 5 so a pillar stops at its unit.
     */
    private void drawEffects(Fighter[] actors, int frameTick) {
        if (frameTick >= endFrame) {
            EffectManager.sprites.removeAllElements();
            return;
        } else {
            if (frameTick > 12 && frameTick < 18) {
                barWidth += 50;
            }

            for (int i = 0; i < actors.length; ++i) {
                if (frameTick > 24) {
                    barWidth = 0;
                }

                if (frameTick == 19 || frameTick == 21 || frameTick == 23) {
                    ResourceCache.addRect((byte) 1, actors[i].posX - 30 + 3, MapRenderer.cameraY, 60, Math.min(actors[i].posY + 5, barWidth), true, 20, 7876608, actors[i].posY + 31);
                }

                GameWorld.drawLightPillar(actors[i].posX + 3 - 30, MapRenderer.cameraY, Math.min(actors[i].posY + 5, barWidth), actors[i].posY + 30);
                if (frameTick == 0) {
                    EffectManager.addSprite(actors[i].posX + 3, actors[i].posY + 5, 24, 0, actors[i].posY - 20);
                }
            }
        }
    }

    /**
     * Resolves statuses before a unit acts, in steps of frame: ticks 0 to 14 apply damage over
     * time from slot 0, ticks 15 to 21 show a message for slot 2 or slot 1, and at tick 22 every
     * nonzero slot counts down. An active slot 1 or 2 at that point costs the turn through
     * finishAction; otherwise a player goes to state 2 and an enemy to state 3.
     */
    private void updateStatus(Fighter actor) {
        if (frame < 15) {
            // Slot 0 row [0] serves both as rounds left and as the percent of current hp lost.
            if (actor.statusTimers[0][0] == 0) {
                frame = 15;
            } else {
                GameScreen.showText(actor.kindName + "\u6bd2\u53d1");
                if (frame == 4) {
                    // Damage is at least 1: hp 200 with 4 rounds left loses 8, hp 20 loses max(1,
                    // 0) = 1. Taking it also clears slot 1's rounds.
                    short poisonDamage = (short) Math.max(1, actor.hp * actor.statusTimers[0][0] / 100);
                    actor.hp -= poisonDamage;
                    addEffect(poisonDamage, 0, actor.posX, actor.posY, 0);
                    setActionType(actor, (byte) 2);
                    actor.statusTimers[1][0] = 0;
                    actor.statusTimers[0][0]--;
                    // A unit killed here is knocked back and its action ends at once.
                    if (actor.hp <= 0) {
                        actor.setTarget(GameWorld.randomRange(10, 12), GameWorld.randomUpTo(20) * (GameWorld.randomUpTo(1) == 0 ? -1 : 1));
                        setActionType(actor, (byte) 4);
                        actor.hp = 0;
                        finishAction(actor);
                    } else {
                        setActionType(actor, (byte) 2);
                    }
                }
            }
        } else if (frame >= 15) {
            if (actor.statusTimers[2][0] > 0) {
                GameScreen.showText(actor.kindName + "\u660f\u8ff7\u4e2d");
            } else if (actor.statusTimers[1][0] > 0) {
                GameScreen.showText(actor.kindName + "\u7761\u7720\u4e2d");
            } else {
                // No turn-skipping status: jump straight to the countdown tick.
                frame = 22;
            }
        }

        if (frame >= 22) {
            boolean canAct = true;
            int i = 0;

            while (true) {
                if (i >= actor.statusTimers.length) {
                    resetStatus(actor);
                    if (!canAct) {
                        finishAction(actor);
                    } else {
                        setState(activeIndex >= 10 ? (byte) 3 : (byte) 2);
                        frame = 0;
                    }

                    return;
                }

                // Every slot counts down here, not only the turn-skipping ones; any slot reaching
                // 0 has its value cleared by resetStatus.
                if (actor.statusTimers[i][0] > 0) {
                    actor.statusTimers[i][0]--;
                    if (i == 2 || i == 1) {
                        canAct = false;
                    }
                }

                ++i;
            }
        } else {
            ++frame;
        }
    }

    /**
     * Clears the value column of every status slot whose rounds have run out, so an expired slot
     * reads as fully inactive.
     */
    private static void resetStatus(Fighter actor) {
        for (int i = 0; i < actor.statusTimers.length; ++i) {
            if (actor.statusTimers[i][0] == 0) {
                actor.statusTimers[i][1] = 0;
            }
        }
    }

    /**
     * Ends the current action: spends one of the unit's actions and returns to state 1, which
     * judges the battle and picks the next actor.
     */
    private void finishAction(Fighter actor) {
        actor.actionsLeft--;
        setState((byte) 1);
        hitCounter = 0;
        frame = 0;
    }

    // Decides whether the exchange continues with reflect damage, a counter or a combo.
    private void decideAction(Fighter attacker, Fighter defender) {
        // Moves frame to the next step of an exchange: 2 reflect, 3 counter, 5 combo, 6 return, 7
        // finish. Each check is guarded by frame below its step, so a call after a reflect goes on
        // to the counter check. A dead attacker skips to 7; a dead defender or a skill of kind
        // other than 1 ends at 6.
        if (attacker.hp <= 0) {
            frame = 7;
            return;
        }

        if (defender.hp <= 0) {
            frame = 6;
            return;
        }

        if (skill.kind != 1) {
            frame = 6;
            return;
        }

        // Reflect applies when the defender lost hp on the last hit and has a reflect percent; it
        // also rules out a combo in this exchange.
        if (frame < 2) {
            comboAllowed = true;
            frame = 2;
            if (defender.lastDamage > 0 && defender.reflectPercent > 0) {
                comboAllowed = false;
                return;
            }
        }

        // Only skills with motionType 0, which bring the attacker next to the target, can be
        // countered, and only if the defender can act and wins its counterRate roll.
        if (frame < 3 && skill.motionType == 0) {
            frame = 3;
            if (ResourceCache.chance(defender.counterRate) && defender.canAct()) {
                comboAllowed = false;
                showMarker = true;
                return;
            }
        }

        // A combo needs comboAllowed, still true only if neither reflect nor counter happened.
        if (frame < 5) {
            frame = 5;
            if (comboAllowed && ResourceCache.chance(attacker.comboRate)) {
                showMarker = true;
                return;
            }
        }

        frame = 6;
    }

    /**
     * Plays one tick of an action from motionType and the step in frame. Motion 0 moves next to
     * the target, motion 1 mostly acts where the unit stands, 2 and 3 act in place, and 7 moves to
     * the centre mark; steps 1 to 6 share reflect, counter and combo handling through
     * decideAction. From step 7 statuses apply once and frame counts up to 12, where finishAction
     * ends the turn.
     */
    private void updateTurnAnimation(Fighter actor) {
        // While a marker shows, the whole action is held: the marker is queued on its first tick
        // and the step resumes after 12 ticks.
        if (showMarker) {
            if (markerTicks == 0) {
                // Step 3 (counter) marks the defender with effect type 7; step 5 (combo) marks the
                // attacker with type 6.
                if (frame == 3) {
                    addEffect(0, 7, targets[0].posX + 19, targets[0].posY, 0);
                    EffectManager.addSprite(targets[0].posX, targets[0].posY - 25, 7, 0, 999);
                }

                if (frame == 5) {
                    addEffect(0, 6, actor.posX + 19, actor.posY, 0);
                    EffectManager.addSprite(actor.posX, actor.posY - 25, 7, 0, 999);
                }
            }

            ++markerTicks;
            if (markerTicks < 12) {
                return;
            }

            showMarker = false;
            markerTicks = 0;
        }

        switch (motionType) {
            case 0:
                switch (frame) {
                    case 0:
                        // Stands 40 pixels in front of the target: +40 for team 0 targets, which
                        // stand on the left, -40 for team 1.
                        actor.setTarget(targets[0].homeX + (targets[0].team == 0 ? 40 : -40), targets[0].homeY);
                        if (skillId == 3) {
                            setActionType(actor, (byte) 11);
                        } else if (skillId == 7) {
                            setActionType(actor, (byte) 9);
                        } else if (skillId == 5 || skillId == 34) {
                            setActionType(actor, (byte) 9);
                            game.drawScene(skill.sceneId, targets, activeUnit, actor.team == 0 ? 1 : 0);
                        } else {
                            setActionType(actor, (byte) 13);
                        }

                        // Runs on each tick while the step is 0; applySkill counts hitCounter up
                        // and lands hits on the ticks listed in skill.hitTicks.
                        applySkill(actor, targets, skill, -1, 0);
                        GameScreen.showText(skill.name);
                        break;
                    case 1:
                        // Waits until the target is back in state 0 or 4 before deciding the
                        // follow-up.
                        if (targets[0].state == 0 || targets[0].state == 4) {
                            hitCounter = 0;
                            decideAction(actor, targets[0]);
                        }
                        break;
                    case 2:
                        // Reflect damage is dealt once, on the first tick: lastDamage *
                        // reflectPercent / 100, so 80 at 25% returns 20. The step then holds for 6
                        // ticks before deciding again.
                        if (hitCounter == 0) {
                            actor.takeDamage(targets[0].lastDamage * targets[0].reflectPercent / 100);
                        }

                        ++hitCounter;
                        if (hitCounter >= 6) {
                            hitCounter = 0;
                            decideAction(actor, targets[0]);
                        }

                        GameScreen.showText("\u53cd\u5f39\u4f24\u5bb3");
                        break;
                    case 3:
                        setActionType(targets[0], (byte) 5);
                        // Counter: the defender strikes back with skill 38 at the attacker alone,
                        // with no bonus.
                        applySkill(targets[0], new Fighter[]{actor}, GameWorld.skills[38], -1, 0);
                        GameScreen.showText("\u53cd\u51fb");
                        break;
                    case 4:
                        if (actor.state == 0 || actor.state == 4) {
                            hitCounter = 0;
                            decideAction(actor, targets[0]);
                        }
                        break;
                    case 5:
                        setActionType(actor, (byte) 5);
                        applySkill(actor, targets, GameWorld.skills[38], -1, 0);
                        GameScreen.showText("\u8fde\u51fb");
                        break;
                    case 6:
                        // Skills 5 and 34 finish where they stand and advance the turn; the others
                        // play action 6.
                        if (skillId != 5 && skillId != 34) {
                            setActionType(actor, (byte) 6);
                        } else {
                            actor.drawX = actor.posX;
                            actor.drawY = actor.posY;
                            actor.pendingReturn = true;
                            setActionType(actor, (byte) 0);
                            GameWorld.advanceTurn();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (frame) {
                    case 0:
                        // Ids other than 1 and 39 to 43 are chosen per id: 9 and the default play
                        // pose 8 and 4 plays pose 14, each only when animFrame is 0 and staying in
                        // place with runBack false; 6 and 5 move to the centre mark at x 115 or
                        // screenWidth - 115, y 196, and only 5 sets runBack.
                        if (skillId != 1 && (skillId > 43 || skillId < 39)) {
                            if (skillId == 9) {
                                runBack = false;
                                if (game.animFrame == 0) {
                                    setActionType(actor, (byte) 8);
                                }
                            } else if (skillId == 4) {
                                runBack = false;
                                if (game.animFrame == 0) {
                                    setActionType(actor, (byte) 14);
                                }
                            } else if (skillId == 6) {
                                actor.setTarget(actor.team == 0 ? 115 : MapRenderer.screenWidth - 75 - 40, 196);
                                setActionType(actor, (byte) 10);
                            } else if (skillId == 5) {
                                runBack = true;
                                actor.setTarget(actor.team == 0 ? 115 : MapRenderer.screenWidth - 75 - 40, 196);
                                setActionType(actor, (byte) 9);
                            } else {
                                runBack = false;
                                if (game.animFrame == 0) {
                                    setActionType(actor, (byte) 8);
                                }
                            }
                        } else {
                            runBack = false;
                            if (actor.state != 12) {
                                setActionType(actor, (byte) 14);
                            }
                        }

                        // Unlike motion 0, the scene is drawn on every tick of step 0 and the
                        // learned-skill bonus is passed on.
                        applySkill(actor, targets, skill, bonusType, bonusValue);
                        game.drawScene(skill.sceneId, targets, activeUnit, actor.team == 0 ? 1 : 0);
                        GameScreen.showText(skill.name);
                        break;
                    case 1:
                        // State 12 also counts as finished here, matching the pose given to skills
                        // 1 and 39 to 43.
                        if (targets[0].state == 0 || targets[0].state == 12 || targets[0].state == 4) {
                            hitCounter = 0;
                            decideAction(actor, targets[0]);
                        }
                        break;
                    case 2:
                        if (hitCounter == 0) {
                            actor.takeDamage(targets[0].lastDamage * targets[0].reflectPercent / 100);
                        }

                        ++hitCounter;
                        if (hitCounter >= 6) {
                            hitCounter = 0;
                            decideAction(actor, targets[0]);
                        }

                        GameScreen.showText("\u53cd\u5f39\u4f24\u5bb3");
                        break;
                    case 3:
                        setActionType(targets[0], (byte) 5);
                        applySkill(targets[0], new Fighter[]{actor}, GameWorld.skills[38], -1, 0);
                        GameScreen.showText("\u53cd\u51fb");
                        break;
                    case 4:
                        if (actor.state == 0 || actor.state == 4) {
                            hitCounter = 0;
                            decideAction(actor, targets[0]);
                        }
                        break;
                    case 5:
                        setActionType(actor, (byte) 5);
                        applySkill(actor, targets, GameWorld.skills[38], -1, 0);
                        GameScreen.showText("\u8fde\u51fb");
                        break;
                    case 6:
                        // runBack decides between playing action 6 and stopping in place with
                        // advanceTurn; it is set back to true for the next action.
                        actor.pendingReturn = true;
                        if (runBack) {
                            setActionType(actor, (byte) 6);
                        } else {
                            setActionType(actor, (byte) 0);
                            GameWorld.advanceTurn();
                            runBack = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
                // In-place skills: step 0 animates and applies the skill, and step 1 jumps to 7,
                // skipping reflect, counter and combo.
                if (frame == 0) {
                    if (game.animFrame == 0) {
                        setActionType(actor, (byte) 8);
                    }

                    if (skill.sceneId != 0) {
                        game.updateScene(skill.sceneId, actor.team == 0 ? 1 : 0);
                    }

                    applySkill(actor, targets, skill, bonusType, bonusValue);
                    GameScreen.showText(skill.name);
                    break;
                }

                if (frame == 1) {
                    frame = 7;
                    setActionType(actor, (byte) 0);
                }
                break;
            case 7:
                if (frame == 0) {
                    // Motion 7 moves to the centre mark and applies the skill without a bonus;
                    // step 1 jumps to 7 and plays action 6.
                    actor.setTarget(actor.team == 0 ? 115 : MapRenderer.screenWidth - 75 - 40, 196);
                    setActionType(actor, (byte) 13);
                    applySkill(actor, targets, skill, -1, 0);
                    GameScreen.showText(skill.name);
                    break;
                }

                if (frame == 1) {
                    frame = 7;
                    setActionType(actor, (byte) 6);
                }
                break;
            default:
                break;
        }

        if (frame >= 7) {
            if (frame == 7) {
                // Step 7 gives statuses to each target once; living targets receive them when
                // their statusResist roll fails, and skills 9 and 31 ignore resistance.
                for (int index = 0; index < targets.length; ++index) {
                    Fighter target = targets[index];
                    if (target.hp > 0 && (!ResourceCache.chance(target.statusResist) || skillId == 9 || skillId == 31)) {
                        // extraValues holds groups of four: [0] is the slot plus 2, [2] the value
                        // and [3] the rounds; one roll on extraValues[1] decides, and on success
                        // every group applies. E.g. {3, 40, 10, 2} gives slot 1 two rounds of
                        // value 10 with 40% chance.
                        boolean badEffect = skill.extraValues != null && ResourceCache.chance(skill.extraValues[1]);
                        if (badEffect) {
                            int pos = skill.extraValues.length;

                            for (int j = 0; j < pos; j += 4) {
                                target.statusTimers[skill.extraValues[j] - 2][0] = skill.extraValues[j + 3];
                                target.statusTimers[skill.extraValues[j] - 2][1] = skill.extraValues[j + 2];
                            }
                        }

                        // Learned-skill bonuses: types 1 to 4 roll bonusValue percent to set slot
                        // 0 (4 rounds, value level * 5), slot 1 (3 rounds), slot 2 (2) or slot 4
                        // (3); types 5 and 6 always set slot 5 or 6 to 4 rounds of -30.
                        switch (bonusType) {
                            case 1:
                                if (ResourceCache.chance(bonusValue)) {
                                    target.statusTimers[0][0] = 4;
                                    target.statusTimers[0][1] = (short) (target.level * 5);
                                }
                                break;
                            case 2:
                                if (ResourceCache.chance(bonusValue)) {
                                    target.statusTimers[1][0] = 3;
                                }
                                break;
                            case 3:
                                if (ResourceCache.chance(bonusValue)) {
                                    target.statusTimers[2][0] = 2;
                                }
                                break;
                            case 4:
                                if (ResourceCache.chance(bonusValue)) {
                                    target.statusTimers[4][0] = 3;
                                }
                                break;
                            case 5:
                                target.statusTimers[5][0] = 4;
                                target.statusTimers[5][1] = -30;
                                break;
                            case 6:
                                target.statusTimers[6][0] = 4;
                                target.statusTimers[6][1] = -30;
                        }
                    }

                    // Runs for every target, including dead or resisting ones.
                    GameWorld.applyEffect(skill.effectKind, targets[index]);
                }
            }

            // frame counts up from 7; at 12 the action ends, five ticks after statuses were
            // applied.
            ++frame;
        }

        if (frame >= 12) {
            finishAction(actor);
        }
    }

    /**
     * Applies one tick of a skill: hitCounter is compared with skill.hurtTick, which puts targets
     * in their hit pose, and with each hitTicks entry, where entry i deals hit i from
     * skill.values[i]. Only the last entry is flagged as final in receiveHit. hitCounter rises on
     * every call, so from 0 a skill with hitTicks {2, 5} lands on the 3rd and 6th calls.
     */
    private void applySkill(Fighter actor, Fighter[] targets, ItemTemplate skill, int bonusType, int bonusValue) {
        // A hurtTick of 0 means no hit pose.
        if (skill.hurtTick != 0 && skill.hurtTick == hitCounter) {
            for (int j = 0; j < targets.length; ++j) {
                setActionType(targets[j], (byte) 2);
            }
        }

        for (int i = 0; i < skill.hitTicks.length; ++i) {
            if (hitCounter == skill.hitTicks[i]) {
                // Skills of kind below 4 other than ids 0 and 1 make the camera shake for at least
                // 2 ticks.
                if (GameWorld.shakeTicks < 2 && skillId != 0 && skillId != 1 && skill.kind < 4) {
                    GameWorld.shakeTicks = 2;
                }

                // Skill 11 also flashes the screen in mode 0 for 2 ticks.
                if (skillId == 11) {
                    GameWorld.flashTimer = 2;
                    GameWorld.flashMode = 0;
                }

                for (int j = 0; j < targets.length; ++j) {
                    int attackPower;
                    switch (skill.kind) {
                        case 1:
                            // Physical hit: percent of attack, cut by the target's damage
                            // reduction, then varied by 90 to 110 percent, with integer division
                            // at each step. E.g. values 120, attack 50, reduction 20, roll 100:
                            // 60, then 48, then 48. Life steal returns lifestealPercent of the
                            // damage actually taken.
                            attackPower = skill.values[i] * actor.getAttack() / 100 * (100 - targets[j].getDamageReduction()) / 100 * GameWorld.randomRange(90, 110) / 100;
                            targets[j].receiveHit(attackPower, ResourceCache.chance(actor.critRate), true, i == skill.hitTicks.length - 1);
                            if (targets[j].lastDamage > 0) {
                                actor.applyGain(targets[j].lastDamage * actor.lifestealPercent / 100, 0, 0, 0, false);
                            }
                            break;
                        case 2:
                            attackPower = skill.values[i] * actor.getAttack() / 100 * (100 - targets[j].getDamageReduction()) / 100 * GameWorld.randomRange(90, 110) / 100;
                            // Bonus type 0 scales spell damage by bonusValue percent: 48 with 20
                            // becomes 48 * 120 / 100 = 57.
                            if (bonusType == 0) {
                                attackPower = attackPower * (bonusValue + 100) / 100;
                            }

                            targets[j].receiveHit(attackPower, ResourceCache.chance(actor.spellCritRate), false, i == skill.hitTicks.length - 1);
                            break;
                        case 3:
                            // Fixed damage ignores attack and reduction and never crits.
                            short fixedDamage = skill.values[i];
                            targets[j].receiveHit(fixedDamage, false, false, i == skill.hitTicks.length - 1);
                            break;
                        case 4:
                            // Healing scales with the caster's attack only: values 150 with attack
                            // 40 heal 60.
                            int healAmount = skill.values[i] * actor.getAttack() / 100;
                            if (bonusType == 0) {
                                healAmount = healAmount * (bonusValue + 100) / 100;
                            }

                            targets[j].applyGain(healAmount, 0, 0, 0, false);
                            break;
                        case 6:
                            // The value, plus bonusValue for bonus type 0, goes in as the second
                            // applyGain argument, the slot updateItemUse fills from
                            // selectedItem.hpPercent.
                            attackPower = skill.values[i];
                            if (bonusType == 0) {
                                attackPower += bonusValue;
                            }

                            targets[j].applyGain(0, attackPower, 0, 0, false);
                            break;
                        case 7:
                            // Scales with the level of playerUnits[0], whoever the caster is.
                            attackPower = skill.values[i] * playerUnits[0].level;
                            targets[j].receiveHit(attackPower, false, false, i == skill.hitTicks.length - 1);
                            break;
                        case 8:
                            // Percent of the target's current hp, capped at actor level * 100
                            // split over the hits, plus 10 per level. E.g. 20% of 5000 is 1000;
                            // level 10 with 2 hits caps it at 500, giving 600.
                            attackPower = skill.values[i] * targets[j].hp / 100;
                            int capped = Math.min(actor.level * 100 / skill.hitTicks.length, attackPower) + 10 * actor.level;
                            targets[j].receiveHit(capped, false, false, i == skill.hitTicks.length - 1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        ++hitCounter;
    }

    /**
     * Plays the skill chosen in state 24: step 0 draws or updates its scene by motionType and
     * applies the skill each tick; step 1 ends the action and marks every player unit
     * pendingReturn.
     */
    private void updateItemPhase(Fighter actor) {
        if (frame == 0) {
            if (skill.sceneId != 0) {
                if (skill.motionType == 1) {
                    game.drawScene(skill.sceneId, targets, activeUnit, actor.team == 0 ? 1 : 0);
                } else {
                    game.updateScene(skill.sceneId, actor.team == 0 ? 1 : 0);
                }
            }

            applySkill(actor, targets, skill, bonusType, bonusValue);
            return;
        }

        if (frame == 1) {
            finishAction(actor);

            for (int i = 0; i < playerUnits.length; ++i) {
                playerUnits[i].pendingReturn = true;
            }
        }
    }

    /**
     * Animates an item over 26 ticks: sprites on each target at tick 5, the item's flat and
     * percent hp and mp gains plus its effect at tick 14, then finishAction.
     */
    private void updateItemUse(Fighter actor) {
        if (frame == 5) {
            for (int i = 0; i < targets.length; ++i) {
                EffectManager.addSprite(targets[i].posX, targets[i].posY, 16, 0, targets[i].posY + 31);
            }
        }

        if (frame == 14) {
            for (int i = 0; i < targets.length; ++i) {
                targets[i].applyGain(selectedItem.hpFlat, selectedItem.hpPercent, selectedItem.mpFlat, selectedItem.mpPercent, false);
                GameWorld.applyEffect(selectedItem.effectKind, targets[i]);
            }
        }

        ++frame;
        if (frame >= 26) {
            finishAction(actor);
        }
    }

    /**
     * Changes a unit's action without restarting it, so callers can request an action every tick:
     * a repeat of the current action is ignored, except that a repeated action 2 is stored in
     * nextState instead.
     */
    private static void setActionType(Fighter actor, byte type) {
        if (actor.state == 2 && type == 2) {
            actor.nextState = 2;
        } else if (actor.state != type) {
            actor.waitTicks = 0;
            actor.setState(type);
        }
    }

    /**
     * Queues a floating number or marker at (x, y) with its animation step at 0; direction scales
     * the sideways drift of type 4.
     */
    static void addEffect(int value, int type, int x, int y, int direction) {
        effects.addElement(new int[]{value, type, x, y, 0, direction});
    }

    /**
     * Switches phase, moving the old phase into prevState and resetting menuIndex. Entering state
     * 2 also drives the tutorial: step 1 shows tip 2 and moves to step 2, step 2 shows tip 3 and
     * step 3 shows tip 4, both ending the tutorial at -1; steps 0 and -1 show nothing.
     */
    public final void setState(byte nextState) {
        menuIndex = 0;
        prevState = state;
        state = nextState;
        if (state == 2) {
            if (GameScreen.tutorialStep == 0) {
                return;
            }

            if (GameScreen.tutorialStep == 1) {
                controller.showTutorialTip(2);
                GameScreen.tutorialStep = 2;
                return;
            }

            if (GameScreen.tutorialStep == 2) {
                controller.showTutorialTip(3);
                GameScreen.tutorialStep = -1;
                return;
            }

            if (GameScreen.tutorialStep == 3) {
                controller.showTutorialTip(4);
                GameScreen.tutorialStep = -1;
            }
        }
    }

    /**
     * Queues the battle frame: background and bottom panel, unit gauges, units, floating effects,
     * then the overlay of the current phase. States 22 to 24, 26 and 27 also change game state
     * here, so they advance once per draw rather than per update.
     */
    public final void draw() {
        int x = MapRenderer.cameraX;
        int y = MapRenderer.cameraY;
        GameWorld.drawFade(0, 10);

        // The ground strip is hidden in states 18 to 20 and 22 to 25, and drawn only at effect
        // level 0 or 1.
        if (state != 18 && state != 19 && state != 22 && state != 24 && state != 23 && state != 20 && state != 25) {
            switch (MapRenderer.effectLevel) {
                case 0:
                case 1:
                    ResourceCache.addImage(16, x, y + MapRenderer.screenHeight - 50, 36, (byte) 0, 10);
                    ResourceCache.addImage(16, x + 120, y + MapRenderer.screenHeight - 50, 36, (byte) 1, 10);
                    break;
                default:
                    break;
            }
        }

        ResourceCache.addImage(17, x, y + MapRenderer.screenHeight, 36, (byte) 0, 2000);
        int baseY = y + MapRenderer.screenHeight;
        // When the scene held by GameWorld.battle is in state 2, the panel shows only the acting
        // unit with 62-pixel bars: hp 75 of 100 fills 62 * 75 / 100 = 46 pixels. Otherwise every
        // player gets 47-pixel bars, 56 pixels apart.
        if (GameWorld.battle.state == 2) {
            Fighter actor = playerUnits[activeIndex];
            ResourceCache.addImageRegion(11, x + 68, baseY - 1, 17 * actor.kind, 0, 17, 49, 36, (byte) 0, 2000);
            int barX = x + 95;
            int barY = baseY - 27;

            for (int k = 0; k < 2; ++k) {
                ResourceCache.addImageArrayRegion(23, barX, barY + k * 15, GameData.gaugeFrames[3], 20, (byte) 0, 2000);
            }

            ResourceCache.addImageRegion(23, barX + 2 + 1, barY + 2 + 1, 0, 27, 62 * actor.hp / actor.maxHp, 4, 20, (byte) 0, 2000);
            ResourceCache.addImageRegion(23, barX + 2 + 1, barY + 2 + 1 + 15, 0, 31, 62 * actor.mp / actor.maxMp, 4, 20, (byte) 0, 2000);
            ResourceCache.drawNumberCentered(actor.hp, actor.maxHp, 25, barX + 34, barY, 0, 2000);
            ResourceCache.drawNumberCentered(actor.mp, actor.maxMp, 25, barX + 34, barY + 15, 0, 2000);
        } else {
            for (int i = 0; i < playerUnits.length; ++i) {
                Fighter actor = playerUnits[i];
                int barX = x + 5 + i * 56;
                int barY = baseY - 27;

                for (int k = 0; k < 2; ++k) {
                    ResourceCache.addImageArrayRegion(23, barX, barY + k * 15, GameData.gaugeFrames[0], 20, (byte) 0, 2000);
                }

                ResourceCache.addImageRegion(23, barX + 2, barY + 2, 0, 8, 47 * actor.hp / actor.maxHp, 4, 20, (byte) 0, 2000);
                ResourceCache.addImageRegion(23, barX + 2, barY + 2 + 15, 0, 12, 47 * actor.mp / actor.maxMp, 4, 20, (byte) 0, 2000);
                ResourceCache.drawNumberRow(actor.hp, 25, barX + 26 - ResourceCache.digitCount(actor.hp) * 7 / 2, barY, 6, 7, 1, true, 2000);
                ResourceCache.drawNumberRow(actor.mp, 25, barX + 26 - ResourceCache.digitCount(actor.mp) * 7 / 2, barY + 15, 6, 7, 1, true, 2000);
                ResourceCache.addImageRegion(12, barX + 1, barY - 25, 0, actor.kind * 17, 48, 17, 20, (byte) 0, 2000);
            }
        }

        // The auto label blinks, shown on 3 frames out of every 6.
        if (!paused && autoMode && GameScreen.animFrame % 6 < 3) {
            ResourceCache.addText((byte) 4, "自动", x + 120, y + 50, 33, 16711680, 9999);
        }

        for (int i = 0; i < enemyUnits.length; ++i) {
            // The side whose turn it is renders with argument 1, the other side with 0.
            enemyUnits[i].render(activeIndex < 10 ? 0 : 1);
        }

        for (int i = 0; i < playerUnits.length; ++i) {
            playerUnits[i].render(activeIndex < 10 ? 1 : 0);
        }

        // floating numbers and hit markers: {value, type, x, y, frame, direction}
        for (int i = 0; i < effects.size(); ++i) {
            int[] effect = (int[]) effects.elementAt(i);
            int digitWidth = 14;
            int digitHeight = 19;
            int resId = 0;
            switch (effect[1]) {
                case 0:
                    resId = 26;
                    digitWidth = 14;
                    digitHeight = 14;
                    break;
                case 1:
                    resId = 27;
                    digitWidth = 13;
                    digitHeight = 14;
                    break;
                case 2:
                    resId = 28;
                    digitWidth = 13;
                    digitHeight = 14;
                    break;
                case 3:
                    resId = 37;
                    digitWidth = 18;
                    digitHeight = 19;
                    break;
                case 4:
                    resId = 26;
                    digitWidth = 14;
                    digitHeight = 14;
                    break;
                default:
                    break;
            }

            // Values are capped at 99999; width is digits * digitWidth plus one pixel between
            // digits, so 1234 in type 0 is 4 * 14 + 3 = 59 wide and starts 29 pixels left of x.
            effect[0] = Math.min(99999, effect[0]);
            byte digits = (byte) ResourceCache.digitCount(effect[0]);
            int textWidth = digitWidth * digits + (digits - 1);
            int depth = effect[3] + 51;
            // Type 4 follows floatOffsets with drift scaled by direction; types 5, 6 and 7 draw a
            // marker image instead of digits; the rest rise along effectOffsets.
            if (effect[1] == 4) {
                ResourceCache.drawNumberSprites(effect[0], resId, 0, effect[2] - textWidth / 2 + floatOffsets[0][effect[4]] * effect[5], effect[3] + floatOffsets[1][effect[4]], digitWidth, digitHeight, 0, 3, depth);
            } else if (effect[1] == 6) {
                ResourceCache.addImage(126, effect[2] - 15, effect[3] + effectOffsets[1][effect[4]], 3, (byte) 0, depth);
            } else if (effect[1] == 7) {
                ResourceCache.addImage(127, effect[2] - 15, effect[3] + effectOffsets[1][effect[4]], 3, (byte) 0, depth);
            } else if (effect[1] == 5) {
                ResourceCache.addImage(140, effect[2] - 15, effect[3] + effectOffsets[1][effect[4]], 3, (byte) 0, depth);
            } else {
                ResourceCache.drawNumberSprites(effect[0], resId, 0, effect[2] - textWidth / 2 + effectOffsets[0][effect[4]], effect[3] + effectOffsets[1][effect[4]], digitWidth, digitHeight, 0, 3, depth);
            }

            // Each draw advances the step; after the eighth the record is removed and i steps back
            // so the next record is not skipped.
            if (++effect[4] >= effectOffsets[0].length) {
                effects.removeElementAt(i);
                --i;
            }
        }

        if (paused) {
            GameWorld.drawFade(0, 1);
        }

        switch (state) {
            case 0:
                if (!paused) {
                    GameScreen.showText("\u6218\u6597\u5373\u5c06\u5f00\u59cb\uff01");
                }

                return;
            case 2:
                if (!autoMode) {
                    // The cursor sits over the unit's head, with the horizontal offset mirrored
                    // for flipped units.
                    int offsetX = (playerUnits[activeIndex].flipped ? -1 : 1) * GameData.headOffsets[playerUnits[activeIndex].category][0];
                    byte offsetY = GameData.headOffsets[playerUnits[activeIndex].category][1];
                    drawCursor(playerUnits[activeIndex].posX + offsetX, playerUnits[activeIndex].posY - offsetY);
                    drawMenu(MapRenderer.cameraX, MapRenderer.cameraY, 620);
                    GameScreen.showText(playerUnits[activeIndex].kindName + "\u884c\u52a8\u4e2d");
                }

                return;
            case 4:
                // Target cursors are drawn only when targeting was opened from the menu, the item
                // list, the skill list or state 14.
                switch (prevState) {
                    case 2:
                    case 7:
                    case 10:
                    case 14:
                        drawTargetCursors(targetType);
                        return;
                    default:
                        return;
                }
            case 7:
                controller.drawList(MapRenderer.cameraX, MapRenderer.cameraY - 20, 800);
                return;
            case 10:
                controller.drawSkillList(playerUnits[activeIndex], MapRenderer.cameraX, MapRenderer.cameraY - 20, 800, true);
                return;
            case 12:
                controller.drawAttributeList(MapRenderer.cameraX, MapRenderer.cameraY - 20, 800, 125);
                return;
            case 13:
                controller.drawAttributeHelp(MapRenderer.cameraX, MapRenderer.cameraY - 20, 800, 125);
                return;
            case 14:
                return;
            case 19:
                return;
            case 22:
                // Handled in draw: each latched confirm deals one hit until countdown runs out.
                updateFollowUp(playerUnits[activeIndex], targets[0]);
                return;
            case 23:
                drawDamageNumbers(playerUnits[activeIndex], MapRenderer.cameraX + MapRenderer.screenWidth / 2, MapRenderer.cameraY + 100);
                return;
            case 24:
                // The sequence is chosen once, while the index is 0, then advanced one entry per
                // draw; at its end the matching skill (46 for A, 22 for B) is selected for state
                // 25.
                if (sequenceIndex == 0) {
                    useSequenceA = ResourceCache.chance(70);
                    currentSequence = useSequenceA ? sequenceA : sequenceB;
                }

                ++sequenceIndex;
                if (sequenceIndex >= currentSequence.length) {
                    setState((byte) 25);
                    selectSkill(useSequenceA ? 46 : 22, -1, 0);
                    resetSelection();
                    frame = 0;
                }
                break;
            case 26:
            case 27: {
                int centerX = MapRenderer.cameraX + 120;
                int centerY = MapRenderer.cameraY + 160;
                // A confirm first rolls soul drops once in a soul battle, then handles level-ups
                // one unit per confirm, and leaves for screen 14 when nothing more is shown.
                if (resultConfirmed) {
                    boolean dropsShown = false;
                    if (soulBattle && !rewardShown) {
                        rewardLines.removeAllElements();
                        rewardLines.addElement("获得物品");

                        for (int i = 0; i < enemyUnits.length; ++i) {
                            // Drop rank follows enemy level: below 10 rank 0, below 30 rank 1 or 0
                            // at even odds, otherwise rank 2 with 20% chance, else 1.
                            if (ResourceCache.chance(dropChance)) {
                                int soulId = GameWorld.randomUpTo(10);
                                int dropRank;
                                if (enemyUnits[i].level < 10) {
                                    dropRank = 0;
                                } else if (enemyUnits[i].level < 30) {
                                    if (ResourceCache.chance(50)) {
                                        dropRank = 1;
                                    } else {
                                        dropRank = 0;
                                    }
                                } else if (ResourceCache.chance(20)) {
                                    dropRank = 2;
                                } else {
                                    dropRank = 1;
                                }

                                rewardLines.addElement(GameWorld.souls[soulId].label + "x1");
                                GameWorld.addSoul(soulId, dropRank, 0, 1, false);
                            }
                        }

                        // Only the header line means nothing dropped, so no drop panel is shown
                        // and the level-up check runs instead.
                        if (rewardLines.size() == 1) {
                            rewardLines.removeAllElements();
                        } else {
                            String[] rewardArray = new String[rewardLines.size()];
                            rewardLines.copyInto(rewardArray);
                            showMessages(rewardArray);
                            rewardShown = true;
                            dropsShown = true;
                        }
                    }

                    // checkLevelUp shows at most one level-up per call and returns true when it
                    // does, so each confirm handles the next unit.
                    if (!dropsShown && !checkLevelUp()) {
                        GameScreen.setScreen((byte) 14);
                    }
                }

                int panelHeight = messages.length * 25;
                // Slide-in: the panel starts 180 pixels left at menuIndex 0, moves 60 per draw and
                // rests in place from menuIndex 3, the point at which onKey accepts a confirm.
                int left = centerX - Math.max(0, 3 - menuIndex) * 60;
                int top = centerY - panelHeight / 2;
                GameScreen.drawBox((short) 108, GameData.boxCorners, left - 98, top, 196, panelHeight + 10, 0, 800);

                for (int i = 0; i < messages.length; ++i) {
                    // Each line is centred vertically in its own 25-pixel row.
                    ResourceCache.addText((byte) 4, messages[i], left, top + 5 + 12 - GameScreen.fontHeight / 2 + i * 25, 17, 16777215, 800);
                }

                if (menuIndex < 30) {
                    ++menuIndex;
                }

                // The confirm is consumed on every draw, so one key press acts once.
                resultConfirmed = false;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Puts the target cursor on a default for targetType: the actor for 0, the first living player
     * for 1, the first living enemy for 3, the first fallen player for 5; other types, or no
     * match, leave it at 0.
     */
    private void resetSelection() {
        selectedIndex = 0;
        int count;
        switch (targetType) {
            case 0:
                selectedIndex = activeIndex;
                break;
            case 1:
                count = playerUnits.length;

                for (int index = 0; index < count; ++index) {
                    if (playerUnits[index].hp > 0) {
                        selectedIndex = index;
                        return;
                    }
                }
                break;
            case 3:
                count = enemyUnits.length;

                for (int index = 0; index < count; ++index) {
                    if (enemyUnits[index].hp > 0) {
                        selectedIndex = index;
                        return;
                    }
                }
                break;
            case 5:
                count = playerUnits.length;

                for (int index = 0; index < count; ++index) {
                    if (playerUnits[index].hp <= 0) {
                        selectedIndex = index;
                        return;
                    }
                }
        }
    }

    /**
     * Loads a skill from GameWorld.skills and copies its targeting and motion; selectedIndex must
     * be set afterwards through resetSelection or pickTarget, since targetType changes here. It
     * also restarts the scene animation at animFrame 0.
     */
    private void selectSkill(int skillId, int bonusType, int bonusValue) {
        skill = GameWorld.skills[skillId];
        targetType = skill.targetType;
        motionType = skill.motionType;
        this.bonusType = bonusType;
        this.bonusValue = bonusValue;
        this.skillId = (byte) skillId;
        game.animFrame = 0;
    }

    /**
     * Draws cursors from the player's side: types 0, 1 and 5 mark selectedIndex among players and
     * 3 among enemies, 2 and 4 mark every living player or enemy, and 6 marks all players. Enemy
     * names show their level, or ?? above 99.
     */
    private void drawTargetCursors(int targetType) {
        int offsetX;
        byte offsetY;
        switch (targetType) {
            case 0:
            case 1:
            case 5:
                GameScreen.showText(playerUnits[selectedIndex].kindName);
                offsetX = (playerUnits[selectedIndex].flipped ? -1 : 1) * GameData.headOffsets[playerUnits[selectedIndex].category][0];
                offsetY = GameData.headOffsets[playerUnits[selectedIndex].category][1];
                drawCursor(playerUnits[selectedIndex].posX + offsetX, playerUnits[selectedIndex].posY - offsetY);
                return;
            case 2:
                GameScreen.showText("\u6211\u65b9\u5168\u4f53");

                for (int i = 0; i < playerUnits.length; ++i) {
                    if (playerUnits[i].hp > 0) {
                        offsetX = (playerUnits[i].flipped ? -1 : 1) * GameData.headOffsets[playerUnits[i].category][0];
                        offsetY = GameData.headOffsets[playerUnits[i].category][1];
                        drawCursor(playerUnits[i].posX + offsetX, playerUnits[i].posY - offsetY);
                    }
                }
                return;
            case 3:
                GameScreen.showText(enemyUnits[selectedIndex].kindName + " " + (enemyUnits[selectedIndex].level > 99 ? "??" : "" + enemyUnits[selectedIndex].level) + "\u7ea7");
                offsetX = (enemyUnits[selectedIndex].flipped ? -1 : 1) * GameData.headOffsets[enemyUnits[selectedIndex].category][0];
                offsetY = GameData.headOffsets[enemyUnits[selectedIndex].category][1];
                drawCursor(enemyUnits[selectedIndex].posX + offsetX, enemyUnits[selectedIndex].posY - offsetY);
                return;
            case 4:
                GameScreen.showText("\u654c\u65b9\u5168\u4f53");

                for (int i = 0; i < enemyUnits.length; ++i) {
                    if (enemyUnits[i].hp > 0) {
                        offsetX = (enemyUnits[i].flipped ? -1 : 1) * GameData.headOffsets[enemyUnits[i].category][0];
                        offsetY = GameData.headOffsets[enemyUnits[i].category][1];
                        drawCursor(enemyUnits[i].posX + offsetX, enemyUnits[i].posY - offsetY);
                    }
                }
                return;
            case 6:
                GameScreen.showText("\u6211\u65b9\u5168\u4f53");

                for (int i = 0; i < playerUnits.length; ++i) {
                    offsetX = (playerUnits[i].flipped ? -1 : 1) * GameData.headOffsets[playerUnits[i].category][0];
                    offsetY = GameData.headOffsets[playerUnits[i].category][1];
                    drawCursor(playerUnits[i].posX + offsetX, playerUnits[i].posY - offsetY);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds targets relative to the actor's side: 0, 1 and 5 take selectedIndex on the actor's
     * side and 3 on the other side, 2 and 4 every living unit of the own or other side, 6 all
     * players and 7 every unit; other types leave it null.
     */
    private void selectTargets(int targetType) {
        targets = null;
        if (activeIndex < 10) {
            activeUnit = playerUnits[activeIndex];
        }

        byte index;
        switch (targetType) {
            case 0:
            case 1:
            case 5:
                targets = new Fighter[1];
                targets[0] = activeIndex < 10 ? playerUnits[selectedIndex] : enemyUnits[selectedIndex];
                return;
            case 2:
                // Packs living units in order, with index counting the dead skipped so far. E.g.
                // hp {0, 50, 30}: slot 0 skips unit 0 and takes unit 1, then slot 1 starts at 1 +
                // 1 = 2 and takes unit 2.
                targets = new Fighter[countAlive(activeIndex < 10 ? playerUnits : enemyUnits)];
                if (activeIndex < 10) {
                    index = 0;

                    for (int i = 0; i < targets.length; ++i) {
                        for (int j = i + index; j < playerUnits.length; ++j) {
                            if (playerUnits[j].hp > 0) {
                                targets[i] = playerUnits[j];
                                break;
                            }

                            ++index;
                        }
                    }
                    return;
                }

                index = 0;

                for (int i = 0; i < targets.length; ++i) {
                    for (int j = i + index; j < enemyUnits.length; ++j) {
                        if (enemyUnits[j].hp > 0) {
                            targets[i] = enemyUnits[j];
                            break;
                        }

                        ++index;
                    }
                }
                return;
            case 3:
                targets = new Fighter[1];
                targets[0] = activeIndex < 10 ? enemyUnits[selectedIndex] : playerUnits[selectedIndex];
                return;
            case 4:
                targets = new Fighter[countAlive(activeIndex < 10 ? enemyUnits : playerUnits)];
                if (activeIndex < 10) {
                    index = 0;

                    for (int i = 0; i < targets.length; ++i) {
                        for (int j = i + index; j < enemyUnits.length; ++j) {
                            if (enemyUnits[j].hp > 0) {
                                targets[i] = enemyUnits[j];
                                break;
                            }

                            ++index;
                        }
                    }
                    return;
                }

                index = 0;

                for (int i = 0; i < targets.length; ++i) {
                    for (int j = i + index; j < playerUnits.length; ++j) {
                        if (playerUnits[j].hp > 0) {
                            targets[i] = playerUnits[j];
                            break;
                        }

                        ++index;
                    }
                }
                return;
            case 6:
                targets = new Fighter[playerUnits.length];

                for (int i = 0; i < playerUnits.length; ++i) {
                    targets[i] = playerUnits[i];
                }
                break;
            case 7:
                targets = new Fighter[playerUnits.length + enemyUnits.length];

                for (int i = 0; i < playerUnits.length; ++i) {
                    targets[i] = playerUnits[i];
                }

                for (int i = playerUnits.length; i < targets.length; ++i) {
                    targets[i] = enemyUnits[i - playerUnits.length];
                }
                return;
            default:
                break;
        }
    }

    /**
     * Counts units with hp above 0, sizing the arrays for all-living targeting.
     */
    private static byte countAlive(Fighter[] units) {
        byte aliveCount = 0;

        for (int i = 0; i < units.length; ++i) {
            if (units[i].hp > 0) {
                ++aliveCount;
            }
        }

        return aliveCount;
    }

    /**
     * Draws the command wheel centred at (x + 120, y + 150): the backdrop, a frame for each slot
     * except 3, the highlight under menuIndex cycling three 43-pixel frames two ticks each, then
     * the icons at a higher depth.
     */
    private void drawMenu(int x, int y, int unused) {
        x += 120;
        y += 150;
        ResourceCache.addImage(8, x - 62 + 6, y - 63 + 7, 20, (byte) 1, 619);

        for (int i = 1; i < menuPositions.length; ++i) {
            if (i != 3) {
                ResourceCache.addImage(7, x + menuPositions[i][0] - 30, y + menuPositions[i][1] - 24, 20, (byte) 0, 619);
            }
        }

        ResourceCache.addImageRegion(101, x + menuPositions[menuIndex][0] - 23, y + menuPositions[menuIndex][1] - 50 + 5, 43 * (GameMIDlet.frameCount % 6 / 2), 0, 43, 63, 20, (byte) 0, 619);

        for (int i = 0; i < 5; ++i) {
            if (i != 3) {
                ResourceCache.addImageRegion(24, x + menuPositions[i][0] - 14, y + menuPositions[i][1] - 12, i * 28, 0, 28, 24, 20, (byte) 0, 620);
            }
        }
    }

    /**
     * Bobbing pointer: frameCount % 8 / 2 walks poses 0, 1, 2, 1, each held two frames, and the
     * fourth step passes 1 instead of 0 as the byte argument. Depth follows the cursor's y.
     */
    private static void drawCursor(int cursorX, int cursorY) {
        byte[] frames = new byte[]{0, 1, 2, 1};
        byte[] alphas = new byte[]{0, 0, 0, 1};
        int p = GameMIDlet.frameCount % (frames.length << 1) / 2;
        ResourceCache.addImageRegion(21, cursorX - 8, cursorY - 3, frames[p] * 17, 0, 17, 28, 36, alphas[p], cursorY + 30 + 16 + 50);
    }

    /**
     * Totals and grants victory experience: an enemy below level 50 more than 5 levels under
     * playerUnits[0] gives a fifth less per extra level, at least 1. E.g. exp 100, enemy level 10,
     * leader 17: 100 - 100 * 2 / 5 = 60. The total is tripled when GameScreen.hasPending is set
     * and added to living players only.
     */
    private static int calcExp() {
        int expEarned = 0;

        for (int i = 0; i < enemyUnits.length; ++i) {
            if (enemyUnits[i].level < 50 && playerUnits[0].level > enemyUnits[i].level + 5) {
                expEarned += Math.max(1, enemyUnits[i].exp - enemyUnits[i].exp * (playerUnits[0].level - enemyUnits[i].level - 5) / 5);
            } else {
                expEarned += enemyUnits[i].exp;
            }
        }

        int totalExp = expEarned * (GameScreen.hasPending ? 3 : 1);

        for (int i = 0; i < playerUnits.length; ++i) {
            if (playerUnits[i].hp > 0) {
                playerUnits[i].exp += totalExp;
            }
        }

        return totalExp;
    }

    /**
     * Adds all enemies' gold to GameWorld.gold, tripled when GameScreen.enabled is set, and
     * returns the amount; it pays out as it reports, so it is called once per victory.
     */
    private static int calcGold() {
        int baseGold = 0;

        for (int i = 0; i < enemyUnits.length; ++i) {
            baseGold += enemyUnits[i].gold;
        }

        int enabledGold = baseGold * (GameScreen.enabled ? 3 : 1);
        GameWorld.gold += enabledGold;
        return enabledGold;
    }

    /**
     * Draws random indices until one lands on a living enemy, so at least one enemy must be alive.
     */
    private static byte pickLivingEnemy() {
        byte index;
        for (index = (byte) GameWorld.randomUpTo(enemyUnits.length - 1); enemyUnits[index].hp <= 0; index = (byte) GameWorld.randomUpTo(enemyUnits.length - 1)) {
        }

        return index;
    }

    /**
     * Enemy AI target: itself for 0, a random living enemy for 1, a random living player for 3,
     * and 0 for the group types and any other type.
     */
    private byte pickTarget(byte targetType) {
        byte target = 0;
        switch (targetType) {
            case 0:
                target = (byte) (activeIndex - 10);
                break;
            case 1:
                for (target = (byte) GameWorld.randomUpTo(enemyUnits.length - 1); enemyUnits[target].hp <= 0; target = (byte) GameWorld.randomUpTo(enemyUnits.length - 1)) {
                }
                break;
            case 2:
            case 4:
            case 7:
                target = 0;
                break;
            case 3:
                for (target = (byte) GameWorld.randomUpTo(playerUnits.length - 1); playerUnits[target].hp <= 0; target = (byte) GameWorld.randomUpTo(playerUnits.length - 1)) {
                }
                break;
            default:
                break;
        }

        return target;
    }

    /**
     * Follow-up hits: each latched confirm deals actor.level damage, final when countdown is 1;
     * countdown drops every draw, and at 0 the action ends, players are reset to state 0 and
     * marked pendingReturn, and a target with no hp left is put in state 4.
     */
    private void updateFollowUp(Fighter actor, Fighter target) {
        if (confirmPressed) {
            confirmPressed = false;
            target.receiveHit(actor.level, false, false, countdown == 1);
        }

        if (--countdown <= 0) {
            finishAction(actor);

            for (int i = 0; i < playerUnits.length; ++i) {
                playerUnits[i].pendingReturn = true;
                playerUnits[i].setState((byte) 0);
            }

            if (target.hp <= 0) {
                target.setState((byte) 4);
            }
        }
    }

    /**
     * Damage panel: rows open per delayTable as timer climbs; once timer exceeds 11 the first
     * confirm starts a count from step 2, and at step 20 damageDigits is read as a decimal number,
     * {5, 2, 1, 0} giving 125, and dealt to every target.
     */
    private void drawDamageNumbers(Fighter actor, int x, int y) {
        int delayIndex = Math.min(delayTable.length - 1, timer);
        byte displayCount = delayTable[delayIndex];

        for (int i = 0; i < displayCount; ++i) {
            ResourceCache.addImageRegion(198, x - 34, y - displayCount * 15 / 2 + i * 15, 0, 15, 68, 15, 20, (byte) 0, 300);
        }

        ResourceCache.addImageRegion(198, x - 34, y - displayCount * 15 / 2 - 15, 0, 0, 68, 15, 20, (byte) 0, 300);
        ResourceCache.addImageRegion(198, x - 34, y + displayCount * 15 / 2, 0, 0, 68, 15, 20, (byte) 2, 300);
        ++timer;
        if (timer > delayTable.length && frame == 0) {
            frame = 1;
        }

        if (frame == 1 && confirmPressed) {
            confirmPressed = false;
            ++counter;
            if (counter >= 0) {
                frame = 2;
            }
        }

        if (frame >= 2) {
            ++frame;
            if (frame == 20) {
                int finalDamage = damageDigits[0] + 10 * damageDigits[1] + 100 * damageDigits[2] + 1000 * damageDigits[3];

                for (int index = 0; index < targets.length; ++index) {
                    targets[index].receiveHit(finalDamage, false, false, true);
                }

                finishAction(actor);
            }
        }
    }

    /**
     * Replaces the panel text and restarts its slide-in by zeroing menuIndex.
     */
    private static void showMessages(String[] lines) {
        menuIndex = 0;
        messages = lines;
    }

    /**
     * Checks the party's own roles (kind 3 or less) in order; the first with exp at or above
     * expNeeded levels up and returns true with a message, so one level-up is handled per call. A
     * unit at or above MAX_LEVEL holding experience has it set to 0.
     */
    private static boolean checkLevelUp() {
        for (int i = 0; i < playerUnits.length; ++i) {
            if (playerUnits[i].kind <= 3) {
                if (playerUnits[i].level >= Fighter.MAX_LEVEL && playerUnits[i].exp > 0) {
                    playerUnits[i].exp = 0;
                    if (playerUnits[i].level < Fighter.MAX_LEVEL) {
                        showMessages(new String[]{playerUnits[i].kindName + "\u7b49\u7ea7\u5df2\u8fbe\u4e0a\u9650", "\u65e0\u6cd5\u83b7\u5f97\u7ecf\u9a8c"});
                        return true;
                    }
                } else if (playerUnits[i].exp >= playerUnits[i].expNeeded) {
                    playerUnits[i].levelUp();
                    showMessages(new String[]{playerUnits[i].kindName + "\u5347\u5230" + playerUnits[i].level + "\u7ea7"});
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves every unit off screen to (-200, -200).
     */
    public static void resetPositions() {
        for (int i = 0; i < enemyUnits.length; ++i) {
            enemyUnits[i].setPosition(-200, -200);
        }

        for (int i = 0; i < playerUnits.length; ++i) {
            playerUnits[i].setPosition(-200, -200);
        }
    }

    /**
     * Recalculates every unit's stats and marks each one pendingReturn.
     */
    public static void resetUnits() {
        for (int i = 0; i < enemyUnits.length; ++i) {
            enemyUnits[i].recalcStats();
            enemyUnits[i].pendingReturn = true;
        }

        for (int i = 0; i < playerUnits.length; ++i) {
            playerUnits[i].recalcStats();
            playerUnits[i].pendingReturn = true;
        }
    }
}
