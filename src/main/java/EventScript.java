/*
 * Runs one scripted event: load turns flat bytecode records into a tree of Vector blocks,
 * parseHeader decodes the trigger, and update tests that trigger and then steps the tree.
 * Sequential blocks move a cursor one command at a time, concurrent blocks start all their
 * commands together, and if, while and else records redirect the cursor. A command either finishes
 * at once or leaves its label index with a callback, and completeLabel later marks that label
 * finished and advances the blocks above it. Operand tokens keep a kind in their top three bits
 * and a pool index or literal in the low 13.
 */
import java.util.Vector;

/**
 * All instances share the static pools, the pending scene change and labelList; each instance owns
 * only its program tree, trigger settings and its triggered, insideArea, rearm and menu flags.
 */
public final class EventScript {

    // Resolve an encoded value reference to an integer
    static int resolveValue(short token) {
        // The top three bits select the kind, and the & 7 keeps just those bits after the signed
        // shift. For example 0xA005 has 101 on top and low part 5, so it is the literal 5, while
        // 0xC005 is -5. Kinds 1, 2, 3 and 7 fall to the default and yield Integer.MAX_VALUE, the
        // same value parseOperand returns for an unknown name.
        switch (token >> 13 & 7) {
            case 4: // data pool integer
                return intPool[token & 0x1fff];
            case 0: // string-encoded integer expression
                // parseValue reads one literal or one named variable such as money or event[3];
                // arithmetic in the pool string is not evaluated on this path.
                return parseValue(stringPool[token & 0x1fff]);
            case 5: // positive inline literal
                return token & 0x1fff;
            case 6: // negative inline literal
                return -(token & 0x1fff);
            default:
                return Integer.MAX_VALUE;
        }
    }

    // Resolve an encoded boolean condition
    static boolean resolveCondition(short token) {
        // Only kinds 1 and 7 give a condition; every other kind, including the integer kinds,
        // reads as false. With kind 7 a low part of 0 means true, so 0xE000 is true and 0xE001 is
        // false.
        switch (token >> 13 & 7) {
            case 1: // boolean expression string
                // The pool string goes to evalBoolExpr as stored, without the space stripping that
                // if and while headers get in execBlock.
                return evalBoolExpr(stringPool[token & 0x1fff]);
            case 7: // inline literal: true for zero, false otherwise
                return (token & 0x1fff) == 0;
            default:
                return false;
        }
    }

    // Resolve an encoded string reference, expanding inline variable tokens
    static String resolveText(short token) {
        int strIdx;
        // Index 0x1fff, all low bits set, means no text and yields the literal word null;
        // parseHeader then treats the trigger as immediate, and opcode 62 treats it as clearing
        // the marker.
        if ((strIdx = token & 0x1fff) == 0x1fff) {
            return "null";
        }
        String pattern = stringPool[strIdx];
        StringBuffer result = new StringBuffer();
        boolean outsideAngle = true; // true = copy chars, false = buffer variable token
        StringBuffer varToken = new StringBuffer();
        // Text outside angle brackets is copied and text between < and > is buffered, then
        // replaced at the >. For example Gold <int money> becomes Gold followed by the value of
        // GameWorld.gold. The brackets themselves are never copied, and a token left open at the
        // end of the pattern is dropped.
        for (int i = 0; i < pattern.length(); i++) {
            char ch;
            if ((ch = pattern.charAt(i)) == 60) { // '<' open variable token
                outsideAngle = false;
            } else if (ch == 62) { // '>' evaluate variable token
                outsideAngle = true;
                String[] parts;
                // The buffered token is split on spaces and an int token appends parseValue of its
                // second word; a token with neither prefix appends nothing.
                if ((parts = splitString(varToken.toString(), " "))[0].equals("int")) {
                    result.append(parseValue(parts[1]));
                } else if (parts[0].equals("str")) {
                    String var = parts[1].trim();
                    result.append("!!!error string!!!");
                }
                // A fresh buffer per token keeps one token's text from running into the next.
                varToken = new StringBuffer();
            } else {
                if (outsideAngle) {
                    result.append(ch);
                    continue; // normal character, copy directly
                }
                varToken.append(ch);
            }
        }
        return result.toString();
    }

    // Resolve an encoded record index to its pool record
    static short[] lookupRecord(short token) {
        int idx;
        // Index 0x1fff means no record and returns null; any other index returns the array stored
        // in recordTable itself, so a change made through the result is seen by every later lookup
        // of that index.
        if ((idx = token & 0x1fff) == 0x1fff) {
            return null;
        }
        return recordTable[idx];
    }

    // Vector of Strings: the label lookup table for control flow targets
    private static Vector labelList = new Vector();

    // the currently loaded event script
    private Vector program;
    /**
     * Index into ResourceLoader.eventFlags for this event; a negative value means no flag, so the
     * early return in update never applies and opcodes 1 and 7 store nothing.
     */
    private int eventSlot;
    /**
     * Text pool read through the low 13 bits of kind 0 and kind 1 tokens and of every text
     * operand; being static, it serves all loaded scripts until reset clears it.
     */
    static String[] stringPool;
    /**
     * Integer pool read by kind 4 tokens in resolveValue.
     */
    static int[] intPool;

    /**
     * Short arrays returned by lookupRecord for party, shop, waypoint and equipment operands.
     */
    static short[][] recordTable;

    /**
     * Written by opcode 9 from its operand; this class only writes it.
     */
    static int waitFrames;

    // scene change queued by a script command, applied when the event finishes
    static boolean pendingMove;
    /**
     * Target of the queued scene change, written by setPending and read by applyPending when
     * opcode 1 or 7 runs; being static, one queue serves every script.
     */
    private static int pendingStage;
    private static int pendingX;
    private static int pendingY;
    private static int pendingFacing;
    private static boolean pendingVisible;
    /**
     * Set by opcode 22 and cleared by opcodes 1 and 7.
     */
    private static boolean battleStarted;
    /**
     * Unlike the pending fields this flag is per instance, so only the script that ran opcode 96
     * sends command 12, and only when that same script later runs opcode 1.
     */
    private boolean menuRequested; // flag set by opcode 96, consumed when the event finishes

    // Clear all label registrations from the previous scene
    static void reset() {
        // labelList is shared by every instance and only grows in addRecord, so clearing it
        // restarts label indices at 0 for the next scene's scripts.
        EventScript.labelList.removeAllElements();
        // With the pools nulled, they have to be set again before load or parseHeader resolves any
        // token.
        EventScript.stringPool = null;
        EventScript.intPool = null;
        EventScript.recordTable = null;
    }

    /**
     * insideArea starts true, so an area event whose bounds already hold the player does not fire
     * until the player has left the bounds and come back in.
     */
    public EventScript() {
        program = new Vector();
        rearmRequested = false;
        menuRequested = false;
        insideArea = true;
    }

    /**
     * Builds the whole program as a sequential block (type 1) with an empty label prefix, so
     * top-level labels read |3, |4 and so on; until load runs, program is an empty Vector.
     */
    public final void load(short[][] bytecode) {
        program = buildBlock(bytecode, 0, bytecode.length, "", 1);
    }

    /**
     * Reads header[1] as the flag slot, header[2] as the trigger text and header[3] as the repeat
     * condition, so the pools must already be set when it runs.
     */
    public final void parseHeader() {
        eventSlot = resolveValue(header[1]);
        String triggerSpec = resolveText(header[2]);
        // Everything after the first space is the trigger; a text with no space gives indexOf -1,
        // so the whole text is used, as with the null text for index 0x1fff.
        String params = triggerSpec.substring(triggerSpec.indexOf(' ') + 1, triggerSpec.length());
        String[] parts;
        String typeName;
        // Example: params area,10,20,32,16 give parts area, 10, 20, 32, 16 and areaBounds {9, 20,
        // 32, 16}, since the first number is reduced by one; the four values are later passed to
        // ResourceCache.overlaps in this order.
        if ((typeName = (parts = splitString(params, ","))[0]).equals("area")) {
            triggerKind = 0; // player entering area
            areaBounds = new int[]{parseValue(parts[1]) - 1, parseValue(parts[2]), parseValue(parts[3]), parseValue(parts[4])};
        } else if (typeName.equals("nextArea")) {
            triggerKind = 3; // player stepping into area ahead
            areaBounds = new int[]{parseValue(parts[1]) - 1, parseValue(parts[2]), parseValue(parts[3]), parseValue(parts[4])};
        } else if (typeName.equals("sprite")) {
            // Every comma-separated value after sprite is an npc index; sprite with no values
            // gives an empty array that the loop in update never matches.
            spriteIds = new int[parts.length - 1];
            for (int i = 0; i < spriteIds.length; i++) {
                spriteIds[i] = parseValue(parts[i + 1]);
            }
            triggerKind = 1; // sprite collision
            repeatable = false;
        } else if (typeName.equals("null")) {
            triggerKind = 2; // triggered immediately
        } else if (typeName.equals("expression")) {
            triggerKind = 4; // expression evaluator
            expression = parts[1];
        } else {
            triggerKind = -1;
        }
        // repeatable comes from header[3] for every trigger kind; for area kinds it decides
        // whether entering the bounds also needs the ok key.
        repeatable = EventScript.resolveCondition(header[3]);
        // Dropping the header lets it be freed, and a second call would fail reading header[1], so
        // parseHeader runs once per header.
        header = null;
    }

    /**
     * True from the check that fires the trigger until the program finishes, or until opcode 1
     * with a positive value or opcode 7 clears it; package-visible.
     */
    boolean triggered;
    /**
     * Remembers whether the probe was inside areaBounds at the last check, so a one-shot area
     * event fires on entry rather than on every check spent inside.
     */
    private boolean insideArea;
    private boolean repeatable;
    /**
     * 0 area, 1 sprite, 2 immediate, 3 area ahead, 4 expression and -1 unknown; -1 matches no case
     * in update and so never fires.
     */
    private int triggerKind;
    private int[] areaBounds;
    private int[] spriteIds;
    private String expression;

    /**
     * Set by opcode 7; update consumes it after stepping the program.
     */
    private boolean rearmRequested;

    public final void update() {
        // With a valid slot whose flag is nonzero the method returns at once, so neither trigger
        // checks nor an unfinished program run. Otherwise the trigger is tested only while
        // ResourceLoader.controlEnabled is set, then the program is stepped if triggered, then a
        // rearm request is handled.
        if (eventSlot >= 0 && ResourceLoader.eventFlags[eventSlot] != 0) {
            return;
        }
        if (!triggered) {
            if (ResourceLoader.controlEnabled) {
                int pcx = GameWorld.npcs[GameWorld.currentNpc].tileX;
                int pcy = GameWorld.npcs[GameWorld.currentNpc].tileY;
                // Triggers are tested only when the current npc's x equals its tileX and its y
                // equals tileY + 1; the probe point starts at (tileX, tileY).
                if (GameWorld.npcs[GameWorld.currentNpc].x == pcx && GameWorld.npcs[GameWorld.currentNpc].y == pcy + 1) {
                    // For sprite and look-ahead triggers, offset by the facing direction
                    if (triggerKind == 1 || triggerKind == 3) {
                        // Sprite and look-ahead triggers move the probe by facing: 0 gives (+8,
                        // -24), 1 gives (+24, -8), 2 gives (+8, +8) and 3 gives (-8, -8), and any
                        // other facing leaves it unchanged. Example: tile point (32, 48) with
                        // facing 0 probes (40, 24).
                        switch (GameWorld.npcs[GameWorld.currentNpc].facing) {
                            case 0:
                                pcx += 8;
                                pcy -= 24;
                                break;
                            case 1:
                                pcx += 24;
                                pcy -= 8;
                                break;
                            case 2:
                                pcx += 8;
                                pcy += 8;
                                break;
                            case 3:
                                pcx -= 8;
                                pcy -= 8;
                                break;
                        }
                    }
                    switch (triggerKind) {
                        case 1: // sprite collision
                            // A sprite event needs both a non-null list and GameScreen.okPressed
                            // set at this check.
                            if (spriteIds == null || !GameScreen.okPressed) {
                                break;
                            }
                            for (int i = 0; i < spriteIds.length; i++) {
                                if (!GameWorld.npcs[spriteIds[i]].visible) {
                                    continue;
                                }
                                // A zero-size probe at (pcx, pcy) is tested against a 16 by 16 box
                                // at each visible listed npc; the first hit fires, stops the
                                // player's walk and ends the loop, and an npc of kind 36 is not
                                // frozen.
                                if (ResourceCache.overlaps(pcx, pcy, 0, 0, GameWorld.npcs[spriteIds[i]].x, GameWorld.npcs[spriteIds[i]].y, 16, 16)) {
                                    triggered = true;
                                    if (GameWorld.npcs[spriteIds[i]].kind != 36) {
                                        GameWorld.npcs[spriteIds[i]].frozen = true;
                                    }
                                    EventScript.stopPlayerWalk();
                                    break;
                                }
                            }
                            break;
                        case 0: // player entering area
                        case 3: // player stepping into area ahead
                            // Edge detection: while insideArea is true nothing fires, and leaving
                            // the bounds clears it so the next entry can fire.
                            if (insideArea) {
                                // already inside: wait until player exits the bounds
                                if (!ResourceCache.overlaps(pcx, pcy, 0, 0, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3])) {
                                    insideArea = false;
                                }
                            } else {
                                // outside: wait until player enters the bounds
                                if (ResourceCache.overlaps(pcx, pcy, 0, 0, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3])) {
                                    // A repeatable area leaves insideArea false, so on any later
                                    // check while the player stands inside and the event is not
                                    // running, pressing ok fires it; a one-shot area sets
                                    // insideArea and fires on entry without the key.
                                    if (repeatable) {
                                        if (GameScreen.okPressed) {
                                            triggered = true;
                                        }
                                    } else {
                                        insideArea = true;
                                        triggered = true;
                                    }
                                }
                            }
                            break;
                        case 2: // triggered immediately
                            // Fires on the first check where control is enabled and the npc is at
                            // a tile point.
                            triggered = true;
                            break;
                        case 4: // expression evaluator
                            // The raw expression, spaces included, is evaluated on every such
                            // check until it turns true.
                            if (EventScript.evalBoolExpr(expression)) {
                                triggered = true;
                            }
                            break;
                    }
                }
            }
        }
        if (triggered) {
            // While triggered, each call steps the tree; a command waiting on a callback keeps the
            // program state below 2 until completeLabel is called with its label.
            execBlock(program); // resume execution from wherever left off
            // Program element 1 becomes 2 only when markFinished finishes the last top-level
            // element.
            if (parseValue((String) program.elementAt(1)) == 2) {
                // done: re-arm the script while its event flag is still clear
                triggered = false;
                // If the event wrote a nonzero flag the tree stays finished and the check at the
                // top stops later runs; otherwise resetting returns every record to state 0 so the
                // event can fire again.
                if (eventSlot < 0 || ResourceLoader.eventFlags[eventSlot] == 0) {
                    resetBlock(program);
                }
                GameWorld.unfreezeNpcs();
            }
        }
        if (rearmRequested) {
            // Handled after the step, so a request made by opcode 7 during this call is applied
            // before update returns; trigger checks, which opcodes 5 and 59 can turn off, are
            // turned back on.
            if (eventSlot < 0 || ResourceLoader.eventFlags[eventSlot] == 0) {
                resetBlock(program);
            }
            // re-enable area detection
            ResourceLoader.controlEnabled = true;
            rearmRequested = false;
        }
    }

    // --- Helpers ---

    // Strip all space characters from a string
    private static String stripSpaces(String s) {
        // Only char 32 is removed; tabs and other whitespace stay. Used on if and while conditions
        // before evalBoolExpr.
        StringBuffer sb = new StringBuffer();
        char ch;
        for (int i = 0; i < s.length(); i++) {
            if ((ch = s.charAt(i)) != 32) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    // Append a record to a block Vector, registering its label first
    private void addRecord(Vector out, short defaultOpcode, String parentLabel, short[] record) {
        // Builds entry = [state, label index, record...], so the opcode lands at entry[2] and
        // operands from entry[3]; the defaultOpcode argument, 0 in both calls, becomes the state.
        // Example: record {8, a, b, c} under label |5 becomes {0, n, 8, a, b, c} with labelList[n]
        // equal to |5.
        short[] entry;
        (entry = new short[record.length + 2])[0] = defaultOpcode;
        labelList.addElement(parentLabel);
        // The label is registered first, so its index is size - 1; it is narrowed to short to fit
        // the entry and later passed back to completeLabel.
        entry[1] = (short) (labelList.size() - 1);
        System.arraycopy(record, 0, entry, 2, record.length);
        out.addElement(entry);
    }

    // Build a Vector block from a range of bytecode records.
    // Block Vector layout: [0]=blockType, [1]=state, [2]=cursor, [3..]=elements
    // Returns the assembled block Vector.
    private Vector buildBlock(short[][] code, int start, int end, String labelPrefix, int blockType) {
        // labelCounter starts at 3 because elements 0 to 2 of every block hold type, state and
        // cursor, so each label's last segment equals its element's index in the block.
        int labelCounter = 3;
        Vector block;
        (block = new Vector()).addElement("" + blockType);
        // Type, state and cursor are kept as decimal Strings and read back with parseValue; state
        // starts at 0 and the cursor at 3, the first element.
        block.addElement("0");
        block.addElement("3");
        // for non-top-level blocks, add the opening record at cursor position 3
        if (start > 0) {
            // A nested block begins with the record that opened it, code[start - 1], at index 3
            // and, since end is one past the matching close, ends with the closing record.
            // Example: for code [A, IF, B, END] the IF block is {1, 0, 3, IF, B, END} with labels
            // |4|3, |4|4 and |4|5, and it sits at index 4 of the top block.
            addRecord(block, (short) 0, labelPrefix + "|" + labelCounter++, code[start - 1]);
        }
        // Each open opcode gathers everything up to its matching close into a child block: 0xef
        // makes a concurrent block (type 0) and 0xfb, 0xfd and 0xff sequential ones (type 1).
        // Setting i to the close index skips the records the child now holds.
        for (int i = start; i < end; i++) {
            String opLabel = labelPrefix + "|" + labelCounter++;
            short type = code[i][0];
            switch (type) {
                case 0xef -> {
                    int blockEnd = findMatchingEnd(code, i, (short) 0xef, (short) 0xee);
                    block.addElement(buildBlock(code, i + 1, blockEnd + 1, opLabel, 0));
                    i = blockEnd;
                }
                case 0xfb -> {
                    int blockEnd = findMatchingEnd(code, i, (short) 0xfb, (short) 0xfa);
                    block.addElement(buildBlock(code, i + 1, blockEnd + 1, opLabel, 1));
                    i = blockEnd;
                }
                case 0xfd -> {
                    int blockEnd = findMatchingEnd(code, i, (short) 0xfd, (short) 0xfc);
                    block.addElement(buildBlock(code, i + 1, blockEnd + 1, opLabel, 1));
                    i = blockEnd;
                }
                case 0xff -> {
                    int blockEnd = findMatchingEnd(code, i, (short) 0xff, (short) 0xfe);
                    block.addElement(buildBlock(code, i + 1, blockEnd + 1, opLabel, 1));
                    i = blockEnd;
                }
                default ->
                    addRecord(block, (short) 0, opLabel, code[i]);
            }
        }
        return block;
    }

    // Scan a block Vector for the else marker, returns its index or -1
    private int findElseIndex(Vector block) {
        // Starts at index 3, the first element after the header fields, and skips child blocks, so
        // only an else at this block's own level is found.
        for (int i = 3; i < block.size(); i++) {
            Object element;
            if (!((element = block.elementAt(i)) instanceof Vector)) {
                short[] record = (short[]) element;
                if (record[2] == 0xed) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Find the matching end-marker index for a block of the given type
    // openOp/closeOp: the open and close opcode pair for the block type being searched
    private int findMatchingEnd(short[][] code, int start, short openOp, short closeOp) {
        // Starts at the opening record, so depth is 1 after the first step; nested pairs of the
        // same kind raise and lower it, other block kinds are not counted, and the close that
        // brings depth back to 0 is returned. Example: open, open, close, close returns the last
        // index; with no match the result is -1.
        int depth = 0;
        for (int i = start; i < code.length; i++) {
            short opcode;
            if ((opcode = code[i][0]) == openOp) {
                // nested open block increases depth
                depth++;
            } else if (opcode == closeOp && --depth == 0) {
                // matching close for our block
                return i;
            }
        }
        return -1;
    }

    /**
     * Entry point for callbacks: the index kept in a record's second field is looked up in the
     * shared labelList and that path is walked from the root.
     */
    public final void completeLabel(int labelIndex) {
        markFinished(program, (String) labelList.elementAt(labelIndex));
    }

    // Mark the element addressed by the label path as finished,
    // returning the block state (2=finished) of the subtree.
    private short markFinished(Vector block, String label) {
        // empty block: treat as complete
        if (block.size() <= 0) {
            return 2;
        }
        // A label is a path like |5|3|4: the digits before the next | name the element in this
        // block and the rest is handed to that child. The search starts at 1 because index 0 is
        // the leading |.
        int pathSep;
        // pathSep: index of first '|' separator after position 0
        if ((pathSep = label.indexOf(124, 1)) == -1) {
            pathSep = label.length();
        }
        int blockType = parseValue((String) block.elementAt(0));
        // cursorValue: block element index to descend into
        int cursorValue = parseValue(label.substring(1, pathSep));
        switch (blockType) {
            // Only elements 4 to size - 2 count, so the opening record at 3 and the closing record
            // at the end never need to finish for a concurrent block to complete. The targeted
            // leaf is set to 2, and any unfinished sibling leaves result at 0.
            case 0 -> {
                // concurrent block: all sub-blocks must be complete for this block to complete
                int result = 2; // assume finished until proven otherwise
                for (int i = 4; i < block.size() - 1; i++) {
                    Object element;
                    if ((element = block.elementAt(i)) instanceof Vector) {
                        Vector child = (Vector) element;
                        if (i == cursorValue) {
                            // recurse into the targeted sub-block
                            if (markFinished(child, label.substring(pathSep, label.length())) != 2) {
                                result = 0;
                            }
                        } else {
                            // check whether the other sub-block is already finished
                            if (parseValue((String) child.elementAt(1)) != 2) {
                                result = 0;
                            }
                        }
                    } else {
                        short[] leaf = (short[]) element;
                        if (i == cursorValue) {
                            // mark this leaf as finished
                            leaf[0] = 2;
                        }
                        if (leaf[0] != 2) {
                            result = 0;
                        }
                    }
                }
                // State is stored even when it is 0 and returned, so the parent decides from it
                // whether to advance.
                block.setElementAt("" + result, 1);
                return (short) result;
            }
            // Sequential: the targeted element is normally the one under the cursor; finishing it
            // moves the cursor on by one, and finishing the element at size - 1 marks the whole
            // block as 2.
            case 1 -> {
                Object element;
                // sequential block: advance cursor after the targeted element completes
                if ((element = block.elementAt(cursorValue)) instanceof Vector) {
                    if (markFinished((Vector) element, label.substring(pathSep, label.length())) != 2) {
                        // sub-block not yet done, stay here
                        return 0;
                    }
                    // Example: in a block of size 6, finishing child 4 moves the cursor from 4 to
                    // 5 and returns 0; only when index 5 finishes does the block report 2.
                    block.setElementAt("" + (parseValue((String) block.elementAt(2)) + 1), 2);
                    if (cursorValue == block.size() - 1) {
                        // last element complete: block is done
                        block.setElementAt("2", 1);
                        return 2;
                    }
                } else {
                    // A finished leaf advances the cursor and gets state 2 however it was run.
                    block.setElementAt("" + (parseValue((String) block.elementAt(2)) + 1), 2);
                    short[] leaf = (short[]) block.elementAt(cursorValue);
                    leaf[0] = 2;
                }
                if (cursorValue == block.size() - 1) {
                    block.setElementAt("2", 1);
                    return 2;
                }
                return 0;
            }
        }
        // Block types other than 0 and 1 report finished.
        return 2;
    }

    // Execute the current block
    private void execBlock(Vector block) {
        // Empty and finished blocks are skipped, so stepping an already finished program does
        // nothing.
        if (block.size() > 0) {
            if (parseValue((String) block.elementAt(1)) == 2) {
                // block already finished, nothing to do
                return;
            }
            switch (parseValue((String) block.elementAt(0))) {
                // Concurrent: every middle element is stepped on each call, and execRecord ignores
                // records whose state is not 0, so each command starts once and the block finishes
                // through markFinished when all have completed.
                case 0 -> {
                    // concurrent block: execute all sub-elements
                    for (int i = 4; i < block.size() - 1; i++) {
                        Object element;
                        if ((element = block.elementAt(i)) instanceof Vector) {
                            // recurse into sub-block
                            execBlock((Vector) element);
                        } else {
                            // execute leaf record
                            execRecord((short[]) element);
                        }
                    }
                }
                case 1 -> {
                    // sequential block: execute the element under the cursor
                    int cursor = parseValue((String) block.elementAt(2));
                    Object element;
                    if ((element = block.elementAt(cursor)) instanceof Vector) {
                        execBlock((Vector) element);
                        return;
                    }
                    short[] leaf = (short[]) element;
                    switch (leaf[2]) {
                        case 0xed -> {
                            // else marker: skip to the block's end record
                            int endIdx;
                            // Reaching the else marker means the then-branch has finished; the
                            // cursor jumps to the closing record, and completing that record
                            // finishes the block without running the else body.
                            block.setElementAt("" + (endIdx = block.size() - 1), 2);
                            completeLabel(((short[]) block.elementAt(endIdx))[1]);
                        }
                        case 0xee, 0xfa, 0xfe -> {
                            // block end record: advance cursor and finish it
                            block.setElementAt("" + (parseValue((String) block.elementAt(2)) + 1), 2);
                            // Completing the closing record, which is the block's last element,
                            // makes markFinished report the block finished and advance its parent.
                            completeLabel(((short[]) element)[1]);
                        }
                        case 0xef, 0xfb -> {
                            // block header: advance cursor past it and continue
                            block.setElementAt("" + (parseValue((String) block.elementAt(2)) + 1), 2);
                            // Stepping over a header runs the next element in the same call.
                            execBlock(block);
                        }
                        case 0xfc -> {
                            // loop end: go back to the loop header
                            block.setElementAt("" + 3, 2);
                            // Index 3 holds the while header, so the loop condition is tested
                            // again at once in the same call.
                            execBlock(block);
                        }
                        case 0xfd -> {
                            // loop header: run the body again while the condition holds
                            String cond = stringPool[leaf[3] & 0x1fff];
                            if (evalBoolExpr(stripSpaces(cond))) {
                                // resetBlock sets every record in the loop block back to 0 and the
                                // cursor to 3 before it moves to 4, so commands that finished on
                                // the last pass, which execRecord would otherwise skip, run again.
                                resetBlock(block);
                                cursor++;
                                block.setElementAt("" + cursor, 2);
                                execBlock(block);
                                break;
                            }
                            int endIdx;
                            // A false condition jumps to the closing record and completes it,
                            // which finishes the loop block and lets its parent move on.
                            block.setElementAt("" + (endIdx = block.size() - 1), 2);
                            completeLabel(((short[]) block.elementAt(endIdx))[1]);
                            return;
                        }
                        case 0xff -> {
                            // if header: check condition expression
                            String cond = stringPool[leaf[3] & 0x1fff];
                            // Example: block {1, 0, 3, IF, B, ELSE, C, END} has IF at 3, ELSE at 5
                            // and END at 7; true runs B at 4 and then meets ELSE, which jumps to
                            // END, while false moves the cursor to 6 and runs C.
                            if (evalBoolExpr(stripSpaces(cond))) {
                                // condition true: advance cursor into the block body
                                cursor++;
                            } else {
                                // With no else the if block ends at once; with one, the cursor
                                // lands just after the marker, so the then-branch is skipped.
                                int elseIdx;
                                // condition false: jump to else branch or end label
                                if ((elseIdx = findElseIndex(block)) == -1) {
                                    int endIdx;
                                    block.setElementAt("" + (endIdx = block.size() - 1), 2);
                                    completeLabel(((short[]) block.elementAt(endIdx))[1]);
                                    return;
                                }
                                cursor = elseIdx + 1;
                            }
                            block.setElementAt("" + cursor, 2);
                            execBlock(block);
                        }
                        default -> {
                            execRecord((short[]) element);
                            return;
                        }
                    }
                }
            }
        }
    }

    // Reset all blocks to their initial incomplete state (re-arm an event for re-firing)
    // Uses index checks to preserve header fields while clearing command records
    private void resetBlock(Vector block) {
        // Index 0, the block type, is kept; 1 and 2 return to state 0 and cursor 3, and from index
        // 3 on child blocks are reset recursively and every leaf, opening and closing records
        // included, gets state 0.
        for (int i = 0; i < block.size(); i++) {
            Object element = block.elementAt(i);
            switch (i) {
                case 1:
                    block.setElementAt("0", 1);
                    break;
                case 2:
                    block.setElementAt("3", 2);
                    break;
                case 0:
                    break;
                default: {
                    if (element instanceof Vector) {
                        resetBlock((Vector) element);
                        break;
                    }
                    // leaf record: mark as not-yet-executed
                    ((short[]) element)[0] = 0;
                    break;
                }
            }
        }
    }

    // Execute a single bytecode record, then mark its label as finished
    private void execRecord(short[] record) {
        // State 0 means not started; any other state means running or done, so repeated calls from
        // concurrent blocks or later updates are ignored. Setting 1 before the switch keeps that
        // true while a callback is pending.
        if (record[0] != 0) {
            return;
        }
        record[0] = 1;
        // record[2] is the opcode and record[3] onward are operand tokens. Commands that break
        // complete at once through completeLabel below; each command that returns early first
        // registers record[1] with an npc, GameScreen, MapRenderer or GameWorld and stays at state
        // 1 until completeLabel is called with it.
        switch (record[2]) {
            case 1: { // store the event flag; clear triggered if value > 0; apply queued state
                // The flag is stored as a byte, so 200 is kept as -56 and read back as 200 through
                // event[...]; with a flag slot, a positive value also clears triggered. Then any
                // queued scene change is applied and the battle flag and menu request are cleared,
                // the menu request by sending command 12.
                int v1 = resolveValue(record[3]);
                if (eventSlot >= 0) {
                    ResourceLoader.eventFlags[eventSlot] = (byte) v1;
                    if (v1 > 0) {
                        triggered = false;
                    }
                }
                if (pendingMove) {
                    applyPending();
                }
                if (battleStarted) {
                    battleStarted = false;
                }
                if (menuRequested) {
                    GameScreen.sendCommand((byte) 12);
                    menuRequested = false;
                }
            }
            break;
            case 5: // enable or disable trigger detection
                // ResourceLoader.controlEnabled gates the trigger checks in update for every
                // script, not only this one.
                ResourceLoader.controlEnabled = EventScript.resolveCondition(record[3]);
                EventScript.stopPlayerWalk();
                break;
            case 6: // assign a script variable
                // Both operands are texts, so the target may be written as event[<int temp>],
                // which resolveText expands to a number; the value text goes to evalIntExpr, which
                // handles + - * / % and parentheses.
                setVariable(EventScript.resolveText(record[3]), EventScript.resolveText(record[4]));
                break;
            case 7: { // store the event flag; clear triggered; re-arm after finishing
                // Unlike opcode 1, triggering always stops here, and rearmRequested makes update
                // reset the tree afterwards while the flag is still 0, so the event can fire
                // again.
                int v1 = resolveValue(record[3]);
                if (eventSlot >= 0) {
                    ResourceLoader.eventFlags[eventSlot] = (byte) v1;
                }
                triggered = false;
                rearmRequested = true;
                if (pendingMove) {
                    applyPending();
                }
                if (battleStarted) {
                    battleStarted = false;
                }
                GameWorld.unfreezeNpcs();
            }
            break;
            case 8: { // move npc: v1 = npc ID, v2/v3 = target
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                int v3 = resolveValue(record[5]);
                // The record stays running until completeLabel is called with record[1], which
                // setOnFinish hands to the npc.
                GameWorld.npcs[v1].walkTo(v2, v3);
                GameWorld.npcs[v1].setOnFinish(this, record[1]);
                return;
            }
            case 9: // wait v1 frames before the scripts run again
                // The resolved count is stored as is; nothing in this class counts it down.
                EventScript.waitFrames = resolveValue(record[3]);
                break;
            case 2: { // queue pending scene change: v1=scene, v2/v3/v4=position and facing, v5=flag
                // Nothing moves yet: the target is only queued and takes effect when opcode 1 or 7
                // later calls applyPending.
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                int v3 = resolveValue(record[5]);
                int v4 = resolveValue(record[6]);
                boolean v5 = resolveCondition(record[7]);
                setPending(v1, v2, v3, v4, v5);
                EventScript.stopPlayerWalk();
            }
            break;
            case 3: { // add (mode 9) or remove items
                // Mode 9 adds and waits for the GameScreen callback; any other mode removes at
                // once and completes in this call.
                boolean add = resolveValue(record[3]) == 9;
                int v1 = resolveValue(record[4]);
                int v2 = resolveValue(record[5]);
                if (add) {
                    GameWorld.addItem(GameWorld.itemList, GameWorld.items, v1, v2, true);
                    GameScreen.setCallback(this, record[1]);
                    return;
                }
                GameWorld.removeItem(GameWorld.itemList, v1, v2);
            }
            break;
            case 4: { // show message box
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                String title = EventScript.resolveText(record[5]);
                String text;
                // When the resolved text equals this one fixed literal no box is shown; either way
                // the walk is stopped and the record completes in this call rather than waiting
                // for the box to close.
                if (!(text = EventScript.resolveText(record[6]))
                        .equals("#B\u3010\u673a\u80fd\u3011#A\u9009\u9879\u4e2d\u7684#B\u8d2d\u4e70\u91d1\u94b1\uff0c\u8fde\u5347\u4e09\u7ea7\uff0c\u4e09\u500d\u7ecf\u9a8c#A\u529f\u80fd\u5df2\u5f00\u542f\uff0c\u8bf7\u73a9\u5bb6\u8fdb\u5165#B\u673a\u80fd#A\u754c\u9762\u540e\u6709\u9009\u62e9\u6027\u7684\u8d2d\u4e70\uff01")) {
                    GameScreen.showMessage((byte) v1, (byte) v2, title, text, false);
                }
                EventScript.stopPlayerWalk();
            }
            break;
            case 10: { // place npc: v1 = npc ID, v2/v3/v4 = position arguments
                int v1 = resolveValue(record[3]);
                // record[4] is not read; setState(-1) runs before the npc is placed with the
                // operands from record[5] to record[7].
                int v2 = resolveValue(record[5]);
                int v3 = resolveValue(record[6]);
                int v4 = resolveValue(record[7]);
                GameWorld.npcs[v1].setState(-1);
                GameWorld.npcs[v1].setPosition(v2, v3, v4);
            }
            break;
            case 11: { // hide npc: v1 = npc ID
                int v1 = resolveValue(record[3]);
                GameWorld.npcs[v1].hide();
            }
            break;
            case 12: { // set npc facing direction: v1 = npc ID, v2 = direction
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                GameWorld.npcs[v1].setDirection(v2);
            }
            break;
            case 13: { // set npc move speed: v1 = npc ID, v2 = speed
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                GameWorld.npcs[v1].setSpeedLevel(v2);
                GameWorld.npcs[v1].setOnFinish(this, record[1]);
                return;
            }
            case 14: { // npc walks v3 tiles: v1=npcId, v2=backwards, v4=use current npc
                int v1 = resolveValue(record[3]);
                boolean v2 = EventScript.resolveCondition(record[4]);
                int v3 = resolveValue(record[5]);
                boolean v4 = EventScript.resolveCondition(record[6]);
                // When v4 is true the walk applies to GameWorld.currentNpc and v1 is ignored.
                int animNpc = v4 ? GameWorld.currentNpc : v1;
                GameWorld.npcs[animNpc].walkSteps(v2, v3);
                GameWorld.npcs[animNpc].setOnFinish(this, record[1]);
                return;
            }
            case 15: { // npc move animation: v1 = npc ID, v2 = index into the animation table
                int v1 = resolveValue(record[3]);
                byte v2 = (byte) resolveValue(record[4]);
                // v2 must be 0 to 4; for example v2 = 1 passes 6 to setPending and v2 = 4 passes
                // -1.
                byte[] dirMap = new byte[]{13, 6, 7, 8, -1};
                GameWorld.npcs[v1].setPending(dirMap[v2]);
                GameWorld.npcs[v1].setOnFinish(this, record[1]);
                return;
            }
            case 16: { // open dialog: v1=flag, v2=dialog text, v3=comma separated options
                boolean v1 = EventScript.resolveCondition(record[3]);
                String v2 = EventScript.resolveText(record[4]);
                String optionStr = EventScript.resolveText(record[5]);
                // splitString drops empty options, so a,,b gives two choices.
                String[] tokens = EventScript.splitString(optionStr, ",");
                GameWorld.openDialog(v2, tokens, v1);
                EventScript.stopPlayerWalk();
            }
            break;
            case 17: { // camera target: "npcId" centers on NPC, "x,y" centers on a point
                // cameraFixed is cleared first, so a one-value text such as 3 leaves it false and
                // sets GameWorld.currentNpc, which the trigger checks and stopPlayerWalk then use;
                // a text such as 120,80 fixes the camera at (120, 80).
                GameWorld.cameraFixed = false;
                String cameraStr = EventScript.resolveText(record[3]);
                String[] parts = EventScript.splitString(cameraStr, ",");
                if (parts.length == 1) {
                    GameWorld.currentNpc = (byte) EventScript.parseValue(parts[0]);
                } else {
                    int v2 = EventScript.parseValue(parts[0]);
                    int v3 = EventScript.parseValue(parts[1]);
                    GameWorld.cameraX = v2;
                    GameWorld.cameraY = v3;
                    GameWorld.cameraFixed = true;
                }
                MapRenderer.setCallback(this, record[1]);
                MapRenderer.callbackPending = true;
                EventScript.stopPlayerWalk();
                return;
            }
            case 18:
                GameWorld.halt();
                break;
            case 19: { // load party from record
                short[] party = EventScript.lookupRecord(record[3]);
                // Each short of the record is cast to a byte id, and the record's length sets the
                // party size.
                GameWorld.playerIds = new byte[party.length];
                for (int i = 0; i < party.length; i++) {
                    GameWorld.playerIds[i] = (byte) party[i];
                }
            }
            break;
            case 20: {
                GameWorld.queueEnemy(resolveValue(record[3]));
            }
            break;
            case 21: {
                boolean v1 = EventScript.resolveCondition(record[3]);
                boolean v2 = EventScript.resolveCondition(record[4]);
                String v3 = EventScript.resolveText(record[5]);
                int v4 = EventScript.resolveValue(record[5]);
                // The battle is started with the two resolved conditions and the record completes
                // in this call.
                GameWorld.startQueuedBattle(v1, v2);
                EventScript.stopPlayerWalk();
            }
            break;
            case 22: // enter battle mode
                // battleResult 1 is what the isWin name in evalNamedFlag reads as a won battle.
                battleStarted = true;
                BattleScene.battleResult = 1;
                break;
            case 23: {
                int v1 = resolveValue(record[3]);
                boolean v2 = resolveCondition(record[4]);
                GameWorld.pushFlag(v1, v2);
            }
            break;
            case 24: {
                int v1 = resolveValue(record[3]);
                boolean v2 = resolveCondition(record[4]);
                GameWorld.popFlag(v1, v2);
            }
            break;
            case 25: { // v1 = 9 adds an effect, other values clear them; v2 = char ID, v3 = effect
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                {
                    int v3 = resolveValue(record[5]);
                    if (v1 == 9) {
                        // v3 is cast to a byte before learnSkill; any v1 other than 9 clears the
                        // role's skills instead.
                        GameWorld.roles[v2].learnSkill((byte) v3);
                    } else {
                        GameWorld.roles[v2].clearSkills();
                    }
                }
            }
            break;
            case 26: { // v1 = 9 adds the equipment v2
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                {
                    int v3 = resolveValue(record[5]);
                    if (v1 == 9) {
                        // The GameScreen callback is set whether or not v1 is 9, so this record
                        // always waits for completeLabel.
                        GameWorld.addEquip(v2, true);
                    }
                    GameScreen.setCallback(this, record[1]);
                    return;
                }
            }
            case 27: { // task items: v1 = 9 adds, other values remove; v2 = item ID, v3 = count
                int v1 = resolveValue(record[3]);
                {
                    int v2 = resolveValue(record[4]);
                    int v3 = resolveValue(record[5]);
                    if (v1 == 9) {
                        // Adding uses GameWorld.others as the second list and waits for a
                        // callback; removing completes in this call.
                        GameWorld.addItem(GameWorld.eventItems, GameWorld.others, v2, v3, true);
                        GameScreen.setCallback(this, record[1]);
                        return;
                    }
                    GameWorld.removeItem(GameWorld.eventItems, v2, v3);
                }
            }
            break;
            case 28: {
                int v1 = resolveValue(record[3]);
                {
                    int v2 = resolveValue(record[4]);
                    int v3 = resolveValue(record[5]);
                    GameScreen.setCallback(this, record[1]);
                    return;
                }
            }
            case 29: {
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                int v3 = resolveValue(record[5]);
                int v4 = resolveValue(record[6]);
                // The soul is always added before waiting on the GameScreen callback.
                GameWorld.addSoul(v1, v2, v3, v4, true);
                GameScreen.setCallback(this, record[1]);
                return;
            }
            case 30: { // give exp to the party: v1 = 9 gives, v3 = exp amount
                int v1 = resolveValue(record[3]);
                {
                    // The amount comes from record[5] and record[4] is not read; with v1 other
                    // than 9 nothing changes and the record completes at once.
                    int v5 = resolveValue(record[5]);
                    if (v1 == 9) {
                        // raise each member's exp, capped at the amount needed
                        for (int i = 0; i < GameWorld.playerIds.length; i++) {
                            Fighter p = GameWorld.roles[GameWorld.playerIds[i]];
                            // Example: exp 90, expNeeded 100 and v5 25 give min(115, 100) = 100.
                            p.exp = Math.min(p.exp + v5, p.expNeeded);
                        }
                        GameScreen.startText("获得经验#B" + v5 + "#A点");
                        GameScreen.setCallback(this, record[1]);
                        return;
                    }
                }
            }
            break;
            case 31: { // add or subtract gold: v1 = 9 earns, other values spend; v2 = amount
                boolean earn = resolveValue(record[3]) == 9;
                {
                    int v5 = resolveValue(record[4]);
                    // Example: spending 50 adds -50 to the gold and the text shows 50, since
                    // Math.abs drops the sign.
                    GameWorld.addGold(earn ? v5 : -v5);
                    GameScreen.startText((earn ? "得到" : "失去") + "金钱" + Math.abs(v5));
                    GameScreen.setCallback(this, record[1]);
                    return;
                }
            }

            case 32: { // spawn effect: v1=id, v2=x, v3=y, v4=style
                int v1 = resolveValue(record[3]);
                // x moves right and y up by half a tile. Example: tileWidth 16, x 100 and y 200
                // give 108 and 192, and the last argument is 192 + 40 = 232; v4 is 0 only for a
                // zero operand, else 1.
                int v2 = resolveValue(record[4]) + MapRenderer.tileWidth / 2;
                int v3 = resolveValue(record[5]) - MapRenderer.tileWidth / 2;
                int v4 = resolveValue(record[6]) == 0 ? 0 : 1;
                EffectManager.addSprite(v2, v3, v1, v4, v3 + 40);
            }
            break;
            case 33: { // spawn effect: v1=id, v2=x, v3=y, v4=style, v5/v6=extra arguments
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]) + MapRenderer.tileWidth / 2;
                int v3 = resolveValue(record[5]) - MapRenderer.tileWidth / 2;
                int v4 = resolveValue(record[6]) == 0 ? 0 : 1;
                int v5 = resolveValue(record[7]);
                int v6 = resolveValue(record[8]);
                EffectManager.addSpriteWithOwner(v2, v3, v1, v4, v3 + 40, v5, v6);
            }
            break;
            case 34: { // set effect type: v1 = effect type ID
                // Removes every sprite whose owner equals the resolved value.
                EffectManager.removeSpritesByOwner(resolveValue(record[3]));
            }
            break;
            case 35: { // assign a random value: v1 = variable, v2 = min, v3 = max
                int v1 = resolveValue(record[4]);
                int v2 = resolveValue(record[5]);
                // randomRange gets the bounds from record[4] and record[5]; the number is turned
                // back into text so setVariable evaluates it like any other right-hand side.
                int v3 = GameWorld.randomRange(v1, v2);
                setVariable(EventScript.resolveText(record[3]), v3 + "");
            }
            break;
            case 36: {
                int v4 = resolveValue(record[3]);
                String v1 = EventScript.resolveText(record[4]);
                GameWorld.openText(v4, v1);
            }
            break;
            case 37: { // show text: v1 = text
                String v1 = EventScript.resolveText(record[3]);
                GameScreen.startText(v1);
                // finish once the text is dismissed
                GameScreen.setCallback(this, record[1]);
                return;
            }
            case 38: { // v1 = npc ID, v2 = cooldown
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                GameWorld.npcs[v1].setCooldown(v2);
            }
            break;
            case 39: { // set npc sprite: v1 = npc ID, v2 = sprite ID
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                GameWorld.npcs[v1].setSprite(v2);
            }
            break;
            case 40: { // shop items from a record table, then open the shop
                short[] v1 = EventScript.lookupRecord(record[3]);
                GameScreen.instance.setShopItems(v1);
                GameScreen.sendCommand((byte) 38);
                EventScript.stopPlayerWalk();
            }
            break;
            case 41: { // add shop items from a record table, then open the shop
                short[] v1 = EventScript.lookupRecord(record[3]);
                GameScreen.instance.addShopItems(v1);
                GameScreen.sendCommand((byte) 38);
                EventScript.stopPlayerWalk();
            }
            break;
            case 43:
                GameScreen.instance.openShop();
                EventScript.stopPlayerWalk();
                break;
            case 42:
                GameScreen.instance.clearShop();
                EventScript.stopPlayerWalk();
                break;
            case 88: { // shop equipment from a record table, then open the shop
                short[] v1 = EventScript.lookupRecord(record[3]);
                GameScreen.instance.setShopEquips(v1);
                GameScreen.sendCommand((byte) 38);
                EventScript.stopPlayerWalk();
            }
            break;
            case 87:
                GameScreen.instance.resetMenuCursor();
                EventScript.stopPlayerWalk();
                break;
            case 44:
                GameWorld.healRoles();
                break;
            case 45:
                GameScreen.sendCommand((byte) 12);
                break;
            case 46: { // set character level: v1 = character ID, v2 = level
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                GameWorld.roles[v1].setLevel(v2);
            }
            break;
            case 47: {
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
            }
            break;
            case 48:
                // Resets the count that point[0] reads back in parseOperand.
                PayPointScreen.smsCounts[0] = 0;
                break;
            case 49:
                GameWorld.showMap = EventScript.resolveCondition(record[3]);
                break;
            case 50:
                GameWorld.showFx = EventScript.resolveCondition(record[3]);
                break;
            case 51: { // set npc state: v1 = npc ID, v2 = state ID
                int v1 = resolveValue(record[3]);
                byte v2 = (byte) resolveValue(record[4]);
                GameWorld.npcs[v1].setState(v2);
            }
            break;
            case 52:
                GameWorld.bombActive = EventScript.resolveCondition(record[3]);
                break;
            case 53: // flash: v2 = 0 for white, other values for red
                GameWorld.startFlash(resolveValue(record[3]), resolveValue(record[4]) == 0 ? 0xffffff : 0xff0000);
                break;
            case 54:
                GameWorld.shakeTicks = resolveValue(record[3]);
                break;
            case 55:
                BattleScene.paused = EventScript.resolveCondition(record[3]);
                break;
            case 56:
                GameWorld.healRoles();
                break;
            case 57: { // set npc frames from a record table
                int v1 = resolveValue(record[3]);
                short[] p = EventScript.lookupRecord(record[4]);
                GameWorld.npcs[v1].setWaypoints(p);
            }
            break;
            case 58: {
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                GameWorld.npcs[v1].setStepLevel(v2);
            }
            break;
            case 59:
                GameWorld.barSpeed = 1;
                ResourceLoader.controlEnabled = false;
                stopPlayerWalk();
                // Trigger checks are turned off and the record waits for the GameWorld callback;
                // opcode 5 or a rearm in update can turn the checks back on.
                GameWorld.setCallback(this, record[1]);
                return;
            case 60:
                GameWorld.barSpeed = -1;
                GameWorld.setCallback(this, record[1]);
                return;
            case 61: { // set npc facing: v1 = npc ID, v2 = index into the facing table
                int v1 = resolveValue(record[3]);
                byte v2 = (byte) resolveValue(record[4]);
                // v2 must be 0 to 5; animState and pendingState get the same table value and the
                // frame restarts at 0.
                byte[] dirMap = new byte[]{0, 8, 6, 7, 10, 13};
                GameWorld.npcs[v1].animState = GameWorld.npcs[v1].pendingState = dirMap[v2];
                GameWorld.npcs[v1].frameIndex = 0;
            }
            break;
            case 62: { // map marker: "null" clears it, otherwise "id,x,y"
                String v1 = EventScript.resolveText(record[3]);
                String[] v2 = EventScript.splitString(v1, ",");
                // Example: 4,10,12 sets marker 4 at (10, 12); null sets the id to -1 and leaves
                // the coordinates as they were.
                if (v2[0].equals("null")) {
                    MapRenderer.markerId = -1;
                } else {
                    MapRenderer.markerId = EventScript.parseValue(v2[0]);
                    MapRenderer.markerX = EventScript.parseValue(v2[1]);
                    MapRenderer.markerY = EventScript.parseValue(v2[2]);
                }
            }
            break;
            case 63:
                // True starts the transition with state 1 and false with -1; the position restarts
                // at 0 and the record waits for the GameWorld callback.
                GameWorld.transitionState = resolveCondition(record[3]) ? 1 : -1;
                GameWorld.transitionPos = 0;
                GameWorld.setCallback(this, record[1]);
                return;
            case 64: {
                int v1 = resolveValue(record[3]);
                int v5 = resolveValue(record[4]);
                GameWorld.npcs[v1].setOnFinish(this, record[1]);
                GameWorld.npcs[v1].startEffect(v5);
                return;
            }
            case 65:
                GameWorld.flashTimer = resolveValue(record[3]);
                GameWorld.flashMode = resolveValue(record[4]);
                break;
            case 66:
                GameScreen.resetBattle();
                GameWorld.initStarfield();
                break;
            case 67:
                MapRenderer.paused = EventScript.resolveCondition(record[3]);
                break;
            case 69: {
                int angle = resolveValue(record[3]);
                GameWorld.setCallback(this, record[1]);
                return;
            }
            case 70:
                MapRenderer.setEffect(resolveValue(record[3]));
                break;
            case 71: {
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                boolean v3 = EventScript.resolveCondition(record[5]);
                break;
            }
            case 73:
                GameWorld.startCircle(resolveValue(record[3]), resolveValue(record[4]), resolveCondition(record[5]));
                GameWorld.setCallback(this, record[1]);
                return;
            case 74: { // set npc phase: v1 = npc ID, v2 = phase
                int v1 = resolveValue(record[3]);
                int v2 = resolveValue(record[4]);
                GameWorld.npcs[v1].aiMode = (byte) v2;
            }
            break;
            case 75:
                // remember the current stage and the current npc's position and facing
                EventScript.savedMap = GameWorld.stageId;
                EventScript.savedX = GameWorld.npcs[GameWorld.currentNpc].x;
                EventScript.savedY = GameWorld.npcs[GameWorld.currentNpc].y;
                EventScript.savedFacing = GameWorld.npcs[GameWorld.currentNpc].facing;
                break;
            case 76:
                // queue a return to the saved stage and position
                setPending(EventScript.savedMap, EventScript.savedX, EventScript.savedY, EventScript.savedFacing, true);
                EventScript.stopPlayerWalk();
                break;
            case 77: { // replace equipment slots: v1 = char ID, v2 = equipment table (-1 leaves a slot)
                short[] indexTable;
                int v1 = resolveValue(record[3]);
                indexTable = EventScript.lookupRecord(record[4]);
                // The table needs at least as many entries as the role has equipment slots, and -1
                // leaves that slot untouched. Each new slot record holds the index, baseStat from
                // GameWorld.equips, four zeros and soulPoints.
                for (int i = 0; i < GameWorld.roles[v1].equipment.length; i++) {
                    short equipIdx;
                    if ((equipIdx = indexTable[i]) != -1) {
                        SkillRecord equip = GameWorld.equips[equipIdx];
                        short[] rec = new short[]{equipIdx, equip.baseStat, 0, 0, 0, 0, equip.soulPoints};
                        GameWorld.roles[v1].setEquip(rec, i);
                    }
                }
            }
            break;
            case 78: {
                // The list cursor and scroll return to 0 before command 60 is sent.
                GameScreen.instance.listCursor = 0;
                GameScreen.instance.listScroll = 0;
                GameScreen.sendCommand((byte) 60);
            }
            break;
            case 79: {
                int v1 = resolveValue(record[3]);
                GameScreen.instance.handleMenuAction(v1);
            }
            break;
            case 80: { // set npc facing: v1 = npc ID, v2 = index into the animation table
                int v1 = resolveValue(record[3]);
                byte v2 = (byte) resolveValue(record[4]);
                byte[] dirMap = new byte[]{13, 6, 7, 8, -1};
                GameWorld.npcs[v1].animState = GameWorld.npcs[v1].pendingState = dirMap[v2];
                GameWorld.npcs[v1].frameIndex = 0;
            }
            break;
            case 81:
                GameWorld.showCamera = EventScript.resolveCondition(record[3]);
                break;
            case 83:
                GameWorld.battleMode = EventScript.resolveCondition(record[3]);
                break;
            case 82:
                GameWorld.lockInput = resolveCondition(record[3]);
                break;
            case 84:
                GameScreen.instance.initParticles();
                // particlesActive is set after initParticles, and the record waits for the
                // GameScreen callback.
                GameScreen.particlesActive = true;
                GameScreen.setCallback(this, record[1]);
                return;
            case 86:
                // Each run toggles the rings: turning on calls initRings and then sets the flag,
                // turning off clears the flag and then releases them.
                if (GameScreen.ringsOn) {
                    GameScreen.ringsOn = false;
                    GameScreen.instance.releaseRings();
                } else {
                    GameScreen.instance.initRings();
                    GameScreen.ringsOn = true;
                }
                break;
            case 89:
                GameWorld.showCursor = !GameWorld.showCursor;
                break;
            case 96:
                // request the field menu: opened when the event finishes (case 1)
                menuRequested = true;
                break;
            default:
                // all other opcodes are no-ops in this engine
                break;
        }
        // Reached only by commands that finish at once; marking the label finishes this record and
        // advances its block.
        completeLabel(record[1]);
    }

    // Stop the player's walk (state -2)
    private static void stopPlayerWalk() {
        // Acts only when the current npc's animState or pendingState is -2; both are then set to
        // -1 and the frame restarts at 0, and any other state is left alone.
        if (GameWorld.npcs[GameWorld.currentNpc].animState == -2 || GameWorld.npcs[GameWorld.currentNpc].pendingState == -2) {
            Creature npc = GameWorld.npcs[GameWorld.currentNpc];
            GameWorld.npcs[GameWorld.currentNpc].pendingState = -1;
            npc.animState = -1;
            GameWorld.npcs[GameWorld.currentNpc].frameIndex = 0;
        }
    }

    // Queue a scene change applied when the event finishes
    private static void setPending(int stage, int x, int y, int facing, boolean visible) {
        // A second call before opcode 1 or 7 overwrites the earlier target, so only the last
        // queued move is applied.
        pendingStage = stage;
        pendingX = x;
        pendingY = y;
        pendingFacing = facing;
        pendingMove = true;
        pendingVisible = visible;
    }

    // Apply the queued scene change
    private static void applyPending() {
        GameWorld.setPendingNpcPos(pendingX, pendingY, pendingFacing, pendingVisible);
        GameWorld.prepareScene(pendingStage);
    }

    /**
     * Written by opcode 75 and read by opcode 76; all start at 0.
     */
    static int savedMap;
    static int savedX;
    static int savedY;
    static int savedFacing;

    // --- String utility ---

    // Split a source string on a delimiter, returning trimmed non-empty segments
    public static String[] splitString(String source, String delimiter) {
        // Walks the source one delimiter at a time; a carriage return just before each delimiter
        // or the end is cut, each piece is trimmed, and empty pieces are dropped. Example: a, b,,c
        // split on a comma gives a, b and c, and an empty source gives an empty array.
        Vector segments = new Vector();
        boolean last = false;
        int cursor = 0;
        do {
            int sep;
            if ((sep = source.indexOf(delimiter, cursor)) == -1) {
                sep = source.length();
                last = true;
            }
            int end = sep;
            if (sep > 0 && source.charAt(sep - 1) == 13) {
                end = sep - 1;
            }
            String segment;
            if (!(segment = source.substring(cursor, end).trim()).equals("")) {
                segments.addElement(segment);
            }
            // Moving one past the delimiter's first character assumes a one-character delimiter;
            // every call in this class passes a comma or a space.
            cursor = sep + 1;
        } while (!last);
        String[] result;
        segments.copyInto(result = new String[segments.size()]);
        return result;
    }

    public final boolean isFinished() {
        String token;
        // The program is stepped once before the check, so asking also advances it; the result is
        // true once program element 1 is 2.
        execBlock(program);
        if (parseValue(token = (String) program.elementAt(1)) == 2) {
            return true;
        }
        return false;
    }

    public static int parseValue(String text) {
        // Reads only a literal or one named variable; arithmetic goes through evalIntExpr.
        return parseOperand(text);
    }

    // Evaluate a single comparison (<, =, >, ~) or a named flag, optionally prefixed by '!'
    private static boolean evalCondition(String expr) {
        boolean yes;
        // The loop does not stop at the first operator, so the last of >, <, = or ~ wins and a=b=c
        // splits into a=b and c; ~ means not equal, so event[3]~0 is true while that flag is
        // nonzero.
        int opPos = -1;
        for (int i = 0; i < expr.length(); i++) {
            char ch;
            if ((ch = expr.charAt(i)) == 62 || ch == 60 || ch == 61 || ch == 126) {
                opPos = i;
            }
        }
        // Without an operator the text is a flag name; with a ! in it the first character is
        // dropped and the result negated, so !KEY_OK is true while ok is not pressed.
        if (opPos == -1) {
            // no operator found: must be a named boolean flag
            if (expr.indexOf(33) != -1) {
                // strip the leading '!' and negate result
                if (!evalNamedFlag(expr.substring(1, expr.length()))) {
                    yes = true;
                } else {
                    yes = false;
                }
            } else {
                yes = evalNamedFlag(expr);
            }
            return yes;
        }
        String left = expr.substring(0, opPos);
        String right = expr.substring(opPos + 1, expr.length());
        boolean result = false;
        // Both sides go through parseValue, so each is a literal or one variable, and an unknown
        // name compares as Integer.MAX_VALUE.
        switch (expr.charAt(opPos)) {
            case '>' ->
                result = parseValue(left) > parseValue(right);
            case '<' ->
                result = parseValue(left) < parseValue(right);
            case '=' ->
                result = parseValue(left) == parseValue(right);
            case '~' ->
                result = parseValue(left) != parseValue(right);
            default -> {
                // unknown operator: result stays false
            }
        }
        return result;
    }

    // evalBoolExpr: recursive infix boolean evaluator
    // Operands are joined by '&' (and) or '@' (or) and split at the first
    // top-level operator. A group in parentheses that spans the whole
    // expression is unwrapped; an odd number of leading '!' negates it.
    private static synchronized boolean evalBoolExpr(String expr) {
        boolean result = false;
        // negatedCond is static and reset on every call, including each recursive one below.
        String working = expr.substring(0, expr.length());
        int startPos = 0;
        negatedCond = false;
        // count leading '!' chars (e.g. "!(A=1&B=2)")
        for (int i = 0; i < working.length() && working.charAt(i) == '!' && i == startPos; startPos++, i++) {
        }
        // startPos now counts the leading ! signs. A group that opens right after them and closes
        // at the last character is unwrapped: with an even count the signs and parentheses go, so
        // !!(A) becomes A; with an odd count only the signs go and negatedCond is set, so !(A&B)
        // becomes (A&B), negated.
        if (working.charAt(startPos) == '(') {
            int depth = 1;
            boolean closed = false;
            for (int i = startPos + 1; i < working.length(); i++) {
                char ch;
                if ((ch = working.charAt(i)) == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                }
                // closed means the first group ends before the last character, as in (A)&(B); the
                // text is then kept whole and split below.
                if (depth == 0 && i < working.length() - 1) {
                    // the group closes before the end of the expression
                    closed = true;
                    break;
                }
            }
            if (!closed) {
                working = (negatedCond = startPos % 2 != 0) ? working.substring(startPos, working.length())
                        : working.substring(startPos + 1,
                        working.length() - 1);
            }
        }
        // Copied now because the recursive calls below reset the static negatedCond.
        boolean negated = negatedCond;
        int depth = 0;
        int splitPos = -1;
        // The first & or @ outside parentheses splits the expression, so there is no precedence
        // and grouping runs to the right: A&B@C means A && (B || C). Index 0 is never a split
        // point.
        for (int scan = 0; scan < working.length(); scan++) {
            char ch;
            if ((ch = working.charAt(scan)) == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            }
            if (scan > 0 && depth == 0 && (ch == '&' || ch == '@')) {
                splitPos = scan;
                break;
            }
        }
        if (splitPos == -1) {
            boolean hasInfixOp = false;
            for (int i = 0; i < working.length(); i++) {
                char ch;
                if ((ch = working.charAt(i)) == '&' || ch == '@' || ch == '(') {
                    hasInfixOp = true;
                    break;
                }
            }
            // A remainder that still holds parentheses, such as (A&B) kept for negation, goes
            // through evalBoolExpr again to be unwrapped.
            if (hasInfixOp) {
                if (negated) {
                    return !evalBoolExpr(working);
                }
                return evalBoolExpr(working);
            }
            if (negated) {
                return !evalCondition(working);
            }
            return evalCondition(working);
        }
        // Both sides are always evaluated before they are combined, so there is no short-circuit.
        boolean left = evalBoolExpr(working.substring(0, splitPos));
        char op = working.charAt(splitPos);
        boolean right = evalBoolExpr(working.substring(splitPos + 1,
                working.length()));
        switch (op) {
            case '@' ->
                result = left || right;
            case '&' ->
                result = left && right;
            default -> {
            }
        }
        return result;
    }

    // Recursive integer expression evaluator; a leading '^' negates the operand
    private static synchronized int evalIntExpr(String expr) {
        int result = 0;
        String working = expr.substring(0, expr.length());
        int startPos = 0;
        // set by the unary '^' loop below when negation applies
        negatedExpr = false;
        int i;
        // Any number of leading ^ signs sets negatedExpr; unlike ! in evalBoolExpr the count does
        // not matter, so ^^5 is still -5.
        for (i = 0; i < working.length() && working.charAt(i) == '^' && i == startPos; startPos++, i++) {
            negatedExpr = true;
        }
        // A group that spans the rest is unwrapped unless negated; a negated group keeps its
        // parentheses for the recursive call below, so ^(2+3) is evaluated as -(5).
        if (working.charAt(startPos) == '(') {
            int depth = 1;
            boolean closed = false;
            for (i = startPos + 1; i < working.length(); i++) {
                char ch;
                if ((ch = working.charAt(i)) == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                }
                if (depth == 0 && i < working.length() - 1) {
                    closed = true;
                    break;
                }
            }
            if (!closed) {
                working = negatedExpr ? working.substring(startPos, working.length()) : working.substring(startPos + 1, working.length() - 1);
            }
        } else if (negatedExpr) {
            working = working.substring(startPos, working.length());
        }

        // Copied now because the recursive calls below reset the static negatedExpr.
        boolean negated = negatedExpr;
        // split at the last top-level '+' or '-', else at the last top-level '*', '/' or '%'
        int depth = 0;
        int splitPos = -1;
        for (int index = 0; index < working.length(); index++) {
            char ch;
            if ((ch = working.charAt(index)) == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            }
            // splitPos ends on the last top-level + or -, or, with none, on the last top-level *,
            // / or %, so * / % bind tighter and each level runs left to right. Example: 2*3+4
            // splits at + into 6 + 4 = 10, and 10-3-2 splits at the second - into 7 - 2 = 5.
            if (depth == 0 && (ch == '+' || ch == '-' || (ch == '*' || ch == '/' || ch == '%')
                    && (splitPos == -1 || working.charAt(splitPos) != '+' && working.charAt(splitPos) != '-'))) {
                splitPos = index;
            }
        }
        if (splitPos == -1) {
            // no top-level arithmetic operator: scan for any remaining operator/paren
            boolean hasArithOp = false;
            for (i = 0; i < working.length(); i++) {
                char ch;
                if ((ch = working.charAt(i)) == '+'
                        || ch == '-'
                        || ch == '*'
                        || ch == '/'
                        || ch == '%'
                        || ch == '^'
                        || ch == '(') {
                    hasArithOp = true;
                    break;
                }
            }
            if (hasArithOp) {
                if (negated) {
                    return -evalIntExpr(working);
                }
                return evalIntExpr(working);
            }
            if (negated) {
                return -parseValue(working);
            }
            return parseValue(working);
        }
        // The ^ is put back on the left part only, so negation covers the first operand: ^5+2 is
        // -5 + 2 = -3.
        int left = evalIntExpr((negated ? "^" : "") + working.substring(0, splitPos));
        char op = working.charAt(splitPos);
        int right = evalIntExpr(working.substring(splitPos + 1,
                working.length()));
        // Division and remainder truncate toward zero as Java int arithmetic does, a zero right
        // side throws ArithmeticException, and overflow wraps.
        switch (op) {
            case '/' ->
                result = left / right;
            case '*' ->
                result = left * right;
            case '-' ->
                result = left - right;
            case '+' ->
                result = left + right;
            case '%' ->
                result = left % right;
            default -> {
            }
        }
        return result;
    }

    // Evaluate a named boolean flag
    private static boolean evalNamedFlag(String name) {
        // Names are trimmed; only true, KEY_OK and isWin can give true, isWin only while
        // battleResult is 1, and any other name is false.
        if ((name = name.trim()).equals("true")) {
            return true;
        }

        if (name.equals("false")) {
            return false;
        }

        if (name.equals("KEY_OK")) {
            // ok button pressed
            return GameScreen.okPressed;
        }

        if (name.equals("isWin")) {
            // battle was won
            if (BattleScene.battleResult == 1) {
                return true;
            }
        }

        return false;
    }

    // Split "name[index]" into its name and index parts, or null without brackets
    private static String[] splitIndexed(String expr) {
        String[] parts;
        int bp;
        // Example: event[12] gives event and 12; the index part may itself be a name such as temp,
        // which parseOperand resolves.
        if ((bp = expr.indexOf("[")) == -1) {
            return null;
        }

        (parts = new String[2])[0] = expr.substring(0, bp);
        parts[1] = expr.substring(bp + 1, expr.indexOf("]"));
        return parts;
    }

    // Look up the count stored for an id in a list of {id, count} records
    private static int findRecordValue(Vector records, int id) {
        // Records are {id, count} and the first matching id wins; a null list or an absent id
        // reads as 0, so item[5]>0 is false for an item not held.
        if (records == null) {
            return 0;
        }
        for (int idx = 0; idx < records.size(); idx++) {
            short[] rec;
            if ((rec = (short[]) records.elementAt(idx))[0] == id) {
                return rec[1];
            }
        }
        return 0;
    }

    // Parse a literal integer or read a named game variable
    private static int parseOperand(String expr) {
        // A plain integer is tried first, then name[index], then a bare name; anything unknown
        // gives Integer.MAX_VALUE, so x<5 is false and x>5 true for an unknown x.
        String trimmed = expr.trim();
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            String[] parts;
            if ((parts = splitIndexed(trimmed)) != null) {
                String store = parts[0];
                String inner = parts[1];
                // The index is parsed the same way, so event[temp] reads the flag numbered by the
                // temp value.
                int idx = parseOperand(inner);
                if (store.equals("event")) {
                    // Flags are read unsigned, so a stored byte -56 reads as 200.
                    return ResourceCache.unsignedByte(ResourceLoader.eventFlags[idx]);
                }
                if (store.equals("level")) {
                    return GameWorld.roles[idx].level;
                }
                if (store.equals("taskItem")) {
                    return findRecordValue(GameWorld.eventItems, idx);
                }
                if (store.equals("item")) {
                    return findRecordValue(GameWorld.itemList, idx);
                }
                if (store.equals("soul")) {
                    return findRecordValue(GameWorld.soulList, idx);
                }
                if (!store.equals("god") && store.equals("point")) {
                    return PayPointScreen.smsCounts[idx];
                }
                return Integer.MAX_VALUE;
            }
            if (trimmed.equals("temp")) {
                return ResourceLoader.tempValue;
            }
            // choice is matched case-insensitively; every other name here is case-sensitive.
            if (trimmed.toLowerCase().equals("choice")) {
                return GameScreen.dialogChoice;
            }

            if (trimmed.equals("battleResult")) {
                return BattleScene.battleResult;
            }
            if (trimmed.equals("money")) {
                return GameWorld.gold;
            }
        }
        return Integer.MAX_VALUE;
    }

    // Assign an evaluated expression to an event flag, the temp value or the mode
    private void setVariable(String lhs, String rhs) {
        String[] parts;
        // event[i] stores the value as a byte, so 300 becomes 44 and reads back as 44; temp and
        // mode keep the full int, and any other name, bracketed or not, is ignored.
        int value = evalIntExpr(rhs);
        if ((parts = splitIndexed(lhs)) != null) {
            String var = parts[0];
            String index = parts[1];
            // The index goes through parseOperand, so event[temp] writes the flag numbered by
            // temp.
            int offset = parseOperand(index);
            if (var.equals("event")) {
                ResourceLoader.eventFlags[offset] = (byte) value;
            }
        } else if (lhs.equals("temp")) {
            ResourceLoader.tempValue = evalIntExpr(rhs);
        } else if (lhs.equals("mode")) {
            GameScreen.costMultiplier = evalIntExpr(rhs);
        }
    }

    /**
     * Scratch flag for evalIntExpr; both evaluators are static synchronized on this class, so one
     * thread at a time uses these flags.
     */
    private static boolean negatedExpr = false;

    /**
     * Raw header tokens set from outside before parseHeader: index 1 is the flag slot, 2 the
     * trigger text and 3 the repeat condition; index 0 is not read in this class.
     */
    short[] header;

    /**
     * Scratch flag for evalBoolExpr, read just after the unwrap step and copied before any
     * recursion.
     */
    private static boolean negatedCond = false;
}
