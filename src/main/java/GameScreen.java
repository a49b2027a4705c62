/*
 * The game canvas: each paint call runs one frame, chosen by mode (0 title, 14 loading, 20 battle,
 * anything else the map). After the frame it draws overlays, and once no message is queued and no
 * particle burst runs, it resumes a waiting event script. Key presses go through keyPressed, where
 * an open message takes every key before the current mode sees it. Map and battle drawing is
 * queued in ResourceCache and flushed in depth order. The field menu is a small state machine
 * (menuScreen, menuStep, menuCursor, member, picked), and menuRows supplies the rows that both
 * drawing and cursor wrapping depend on.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布：主循环、各画面与按键
 */
public final class GameScreen extends Canvas {
    /**
     * Assigned in the constructor; the static helpers such as setMode, sendCommand and
     * drawStarfield reach the canvas through it, so they need a GameScreen to exist first.
     */
    static GameScreen instance;
    /**
     * Alternates 0 and 1 on every paint; mapFrame uses it to clear okPressed on every other map
     * update.
     */
    static int animFrame;
    static int tickCount;
    /**
     * Known values: 0 title, 7 walking on the map, 11 choice dialog, 14 loading, 20 battle, 25
     * paged text, 30 field menu; paint sends any value other than 0, 14 and 20 to mapFrame.
     */
    static byte mode;
    /**
     * Set to 7 when loading finishes and to the mode argument by setScreen.
     */
    static byte state;
    static int tutorialStep;
    /**
     * While true, paint keeps holding back the waiting script callback; updateParticles clears it
     * once every particle has used up its life.
     */
    static boolean particlesActive;
    static boolean menuOpen;
    static boolean ringsOn;
    static boolean okPressed;
    /**
     * Receives dialogSelection when a choice is confirmed in mode 11, just as the mode returns to
     * 7.
     */
    static int dialogChoice;
    static int costMultiplier;
    static int offsetY;
    static int fontHeight;
    static boolean hasPending;
    static boolean enabled;
    static boolean noticeMode;
    static String dialogTitle;
    static String[] dialogOptions;
    static int dialogSelection;
    static boolean dialogFlag;
    static String[] textLines;
    /**
     * Zero-based page of textLines shown in mode 25; each page holds PAGE_LINES lines.
     */
    static int textPage;
    static int textCursor;
    /**
     * Set when the last page of textLines is confirmed, in the same step that returns to mode 7.
     */
    static boolean textDone;

    /**
     * Holds short[] {item id, count} entries after setEntries but plain name Strings after
     * setAttributeList, so it must be drawn by the method that matches how it was last filled.
     */
    Vector itemList;
    int listCursor;
    int listScroll;
    int cursor2;
    /**
     * Index into the actor's learnedSkills; drawSkillList highlights it and reads its description
     * without a range check.
     */
    int skillCursor;
    /**
     * One-shot page requests; drawAttributeHelp acts on them and then clears both on every call.
     */
    boolean nextPage;
    boolean previousPage;

    // 标题菜单
    private static final String[] TITLE_MENU = {"新游戏", "更多游戏", "退出"};
    // 每页文字行数
    private static final int PAGE_LINES = 6;
    // 排队的消息框，每项为 {说话人, 正文}，说话人为 null 时是普通消息
    static Vector messages = new Vector();
    /**
     * A script waiting for the current text to close, and the label it resumes from; null means
     * nothing is waiting.
     */
    private static EventScript callbackScript;
    private static int callbackLabel;
    private static String notice;
    /**
     * Frames left to show the notice; drawOverlays counts it down once per paint.
     */
    private static int noticeTicks;
    private static String caption;
    private static String toast;
    private static int toastTicks;
    /**
     * Set by setMode(20) so that GameWorld.enterBattle runs at the start of the next battle frame
     * instead of inside the caller.
     */
    private static boolean battleStarting;
    // 野外菜单
    private static final byte MENU = 30;
    /**
     * Row i opens menuScreen i + 1, so the order fixes the screen numbers: 1 status, 2 items, 3
     * skills, 4 equipment, 5 souls, 6 talents, 7 tasks, 8 purchases; rows 8 and 9 act directly in
     * menuKey instead of opening a screen.
     */
    private static final String[] FIELD_MENU = {"状态", "物品", "技能", "装备", "蕴灵", "天赋", "任务", "机能", "更多游戏", "退出"};
    /**
     * Kept above the screen numbers that FIELD_MENU rows open; drawMenu gives it its own title
     * because FIELD_MENU[SHOP - 1] would be out of range.
     */
    private static final int SHOP = 11;
    // 机能：五项计费商品，对应 GameMIDlet 的 PRODUCT_ID_1..5
    private static final String[] PRODUCTS = {"购买金钱", "连升三级", "三倍经验", "三倍金钱", "全部开启"};
    /**
     * Four equipment slots; slots 2 and 3 are both accessories, which fitsSlot treats as the same
     * slot type.
     */
    private static final String[] SLOT_NAMES = {"武器", "防具", "饰品", "饰品"};
    // 蕴灵属性（Equipment.attribute）在武器、防具、饰品记录中所加的列，-1 为不适用
    private static final byte[][] SOUL_COLUMNS = {
        {1, -1, -1, -1, 2, -1, 3, 4, 5, -1, -1},
        {-1, 1, 3, 4, -1, 2, -1, -1, -1, 5, -1},
        {1, 2, -1, -1, 3, 4, -1, -1, -1, -1, 5}};
    /**
     * menuScreen is the open page (0 main menu); menuStep 0 picks a row on it, and menuStep 1
     * picks a target for that row.
     */
    private int menuScreen;
    private int menuStep;
    private int menuCursor;
    /**
     * Index into GameWorld.playerIds of the party member the page shows; it is changed with left
     * and right at step 0.
     */
    private int member;
    /**
     * The row confirmed at step 0; backing out of step 1 and finishing an action both return the
     * cursor to it.
     */
    private int picked;
    /**
     * Step-1 candidates for the equipment and soul screens; entries are the same short[] arrays
     * held in the equipment lists and worn slots, so inlay changes them in place.
     */
    private Vector targets = new Vector();
    /**
     * True when the menu was opened straight onto a sub-screen; then backing out closes the menu
     * instead of returning to the main menu.
     */
    private boolean menuDirect;
    /**
     * Shop rows list goods first and equipGoods after them; buy depends on that order to turn a
     * row back into an id.
     */
    private short[] goods;
    private short[] equipGoods;
    /**
     * Each particle is {x, y, dx, dy, frames left}.
     */
    private short[][] particles;
    /**
     * -1 means the rings are off; from 0 it counts frames and sets the ring radii.
     */
    private int ringTick = -1;
    /**
     * Shared by every listHint call and advanced only while a hint too wide for its box is drawn;
     * resetScroll starts it over.
     */
    private static int scrollTicks;
    // 属性说明（指令1的列表）
    private static final String[] ATTRIBUTE_HELP = {
        "普通攻击与物理技能的伤害。",
        "减少受到的伤害。",
        "生命为零即倒下，不能再行动。",
        "施放技能消耗灵力。",
        "攻击时有此几率造成暴击，伤害加倍。",
        "受到攻击时有此几率闪避。",
        "攻击后有此几率再攻击一次。",
        "按造成伤害的此比例恢复生命。",
        "受到攻击后有此几率反击。",
        "把受到伤害的此比例反弹给攻击者。",
        "抵抗中毒、昏睡、昏迷等不良状态的几率。"};
    // 教学战斗的提示
    private static final String[] TUTORIAL = {
        "方向键选择指令，#B5键#A确认：右边是#G物品#A，左边是#G技能#A。",
        "选择#G物品#A可以在战斗中恢复生命和灵力。",
        "选择#G技能#A消耗灵力施放法术，#B0键#A切换自动战斗。"};
    /**
     * Item definitions indexed by the first value of each itemList entry.
     */
    private Item[] itemDefs;
    private String[] detailLines;
    private int detailPage;

    GameWorld world;
    private Font font;
    private int titleIndex;

    public GameScreen() {
        instance = this;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // fontHeight sizes every text row, panel and menu line spacing in this class.
        fontHeight = font.getHeight();
        // All game tables are loaded here, once, in the constructor, before the canvas is painted.
        world = new GameWorld();
        world.loadEquips();
        world.loadItems();
        world.loadSouls();
        world.loadOthers();
        world.loadFighters();
        world.loadSkills();
        GameWorld.loadTasks();
        world.initRoles();
    }

    // 主循环：每次重绘执行一帧
    protected void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
        // Counts every paint, including title frames; drawGodLight derives its sweep position from
        // it.
        tickCount++;
        animFrame = (animFrame + 1) % 2;
        // The title screen returns early and skips overlays and callbacks; the loading, battle and
        // map frames all go on to them.
        switch (mode) {
            case 0:
                drawTitle(g);
                return;
            case 14:
                loadFrame(g);
                break;
            case 20:
                battleFrame(g);
                break;
            default:
                mapFrame(g);
                break;
        }
        drawOverlays(g);
        // Resuming only when the message queue is empty and no burst runs means the script's next
        // label starts after all its text has been dismissed.
        if (callbackScript != null && messages.isEmpty() && !particlesActive) {
            fireCallback();
        }
    }

    private void drawTitle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
        ResourceCache.drawSprite(g, 212, 0, 0, 0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight, 20, 0);
        for (int i = 0; i < TITLE_MENU.length; i++) {
            g.setColor(i == titleIndex ? 0xffff00 : 0xffffff);
            // Options are centred on x 120 from y 200, spaced fontHeight + 6 apart, with the
            // current choice in yellow.
            g.drawString(TITLE_MENU[i], 120, 200 + i * (fontHeight + 6), Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 载入场景：每帧执行一步 loadStep
    private void loadFrame(Graphics g) {
        // A paused world sends the game back to the title instead of loading.
        if (GameWorld.paused) {
            mode = 0;
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
        g.setColor(0xffffff);
        g.drawString("载入中...", 120, 150, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(40, 180, 160, 8);
        // The bar fills in 40 steps: at stateStep 10 it is 160 * 10 / 40 = 40 px wide, and any
        // step beyond 40 keeps it full.
        g.fillRect(40, 180, 160 * Math.min(world.stateStep, 40) / 40, 8);
        // loadStep does one slice of loading per frame and returns true when done, which switches
        // to walking mode and starts the scene text at index 0.
        if (world.loadStep()) {
            mode = 7;
            state = 7;
            world.textIndex = 0;
            world.textActive = true;
        }
    }

    private void mapFrame(Graphics g) {
        // The world advances only while walking and with no message open, so open messages freeze
        // the map.
        if (mode == 7 && messages.isEmpty()) {
            // A confirm press stays set through an odd frame and is cleared after the next
            // even-frame update, so update can see one press on two frames.
            boolean scripts = animFrame == 0;
            world.update();
            if (scripts) {
                okPressed = false;
            }
        }
        // update can switch to loading, battle or title; the queued draw items are then dropped
        // and nothing more is drawn this frame.
        if (mode == 14 || mode == 20 || mode == 0) {
            ResourceCache.orderCount = 0;
            return;
        }
        menuOpen = mode == MENU;
        if (ringTick >= 0) {
            drawRings();
        }
        // The world, flash and sprites are queued and drawn by flush first; dialog, text pages and
        // menu are then drawn directly on top of them.
        world.render(g);
        GameWorld.drawFlash();
        EffectManager.updateSprites();
        flush(g);
        if (mode == 11) {
            drawDialog(g);
        } else if (mode == 25) {
            drawPages(g);
        } else if (mode == MENU) {
            drawMenu(g);
        }
    }

    private void battleFrame(Graphics g) {
        // The first battle frame after setMode(20) builds the battle and puts it in state 0.
        if (battleStarting) {
            battleStarting = false;
            GameWorld.enterBattle();
            GameWorld.battle.setState((byte) 0);
        }
        g.setColor(0);
        g.fillRect(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
        GameWorld.battle.update();
        // The battle update may end the battle, in which case its queued items are discarded
        // undrawn.
        if (mode != 20) {
            ResourceCache.orderCount = 0;
            return;
        }
        GameWorld.battle.draw();
        EffectManager.updateSprites();
        flush(g);
    }

    // 按深度排序并绘制绘画队列
    private static void flush(Graphics g) {
        // Insertion sort by ResourceCache.depth; it is stable, so items of equal depth keep queue
        // order and later ones draw on top. Depths [5000, 20, 4000] are drawn as 20, 4000, 5000.
        int[] order = ResourceCache.drawOrder;
        int n = ResourceCache.orderCount;
        for (int i = 1; i < n; i++) {
            int item = order[i];
            int j = i - 1;
            while (j >= 0 && ResourceCache.depth[order[j]] > ResourceCache.depth[item]) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = item;
        }
        for (int i = 0; i < n; i++) {
            ResourceCache.drawItem(g, order[i]);
        }
        // Emptying the queue and restoring the full-screen clip leaves the next frame and the
        // overlays drawn after this a clean start.
        ResourceCache.orderCount = 0;
        g.setClip(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
    }

    private void drawOverlays(Graphics g) {
        // The caption lasts a single frame and is cleared after drawing, so showText has to be
        // called every frame to keep it visible.
        if (caption != null) {
            drawPanel(g, 0, 0, 240, fontHeight + 6);
            drawColored(g, caption, 120 - stripWidth(caption) / 2, 3);
            caption = null;
        }
        // Toast (30 frames, at y 140) and notice (40 frames, at y 40) count down independently and
        // can show together.
        if (toastTicks > 0) {
            toastTicks--;
            drawNote(g, toast, 140);
        }
        if (noticeTicks > 0) {
            noticeTicks--;
            drawNote(g, notice, 40);
        }
        // Only the oldest queued message is shown, wrapped at 13 characters per line, in a panel
        // whose bottom stays at y 316.
        if (!messages.isEmpty()) {
            String[] message = (String[]) messages.elementAt(0);
            String[] lines = wrapText(message[1], 13);
            // The panel grows upward with the line count plus a speaker line: with 3 lines, a
            // speaker and fontHeight 16, top = 316 - 4 * 18 - 8 = 236.
            int top = 316 - (lines.length + (message[0] == null ? 0 : 1)) * (fontHeight + 2) - 8;
            drawPanel(g, 4, top, 232, 316 - top);
            int y = top + 4;
            if (message[0] != null) {
                drawColored(g, "#Y" + message[0] + "：", 10, y);
                y += fontHeight + 2;
            }
            for (int i = 0; i < lines.length; i++) {
                drawColored(g, lines[i], 10, y);
                y += fontHeight + 2;
            }
        }
    }

    // 居中的一行提示
    private void drawNote(Graphics g, String text, int y) {
        // A 200-px panel from x 20, with the text centred on x 120 by its width without colour
        // codes.
        drawPanel(g, 20, y, 200, fontHeight + 8);
        drawColored(g, text, 120 - stripWidth(text) / 2, y + 4);
    }

    private void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x191919);
        g.fillRect(x, y, w, h);
        g.setColor(0xc0a060);
        g.drawRect(x, y, w - 1, h - 1);
    }

    private void drawDialog(Graphics g) {
        // One row for the title plus one per option, centred on y 160: 3 options with fontHeight
        // 16 give h = 4 * 20 + 8 = 88 and top = 116.
        int h = (dialogOptions.length + 1) * (fontHeight + 4) + 8;
        int top = 160 - h / 2;
        drawPanel(g, 30, top, 180, h);
        drawColored(g, dialogTitle, 36, top + 4);
        for (int i = 0; i < dialogOptions.length; i++) {
            drawColored(g, (i == dialogSelection ? "#Y> " : "#A  ") + dialogOptions[i], 36, top + 4 + (i + 1) * (fontHeight + 4));
        }
    }

    private void drawPages(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
        if (textLines == null) {
            return;
        }
        // Page p shows lines p * 6 to p * 6 + 5, stopping early on the last page.
        for (int i = 0; i < PAGE_LINES && textPage * PAGE_LINES + i < textLines.length; i++) {
            drawColored(g, textLines[textPage * PAGE_LINES + i], 20, 60 + i * (fontHeight + 8));
        }
        g.setColor(0xffffff);
        g.drawString("按5键继续", 230, 314, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // 绘制带颜色码（#A #B #G #W #Y）的一行文字
    private void drawColored(Graphics g, String s, int x, int y) {
        g.setColor(0xffffff);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '#' followed by a known code changes the colour and is not drawn; a '#' followed
            // by anything else, or at the end of the string, is drawn as a character.
            if (c == '#' && i + 1 < s.length() && colorOf(s.charAt(i + 1)) >= 0) {
                g.setColor(colorOf(s.charAt(++i)));
                continue;
            }
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(c);
        }
    }

    /**
     * Returns -1 for characters that are not colour codes; A and W both give white.
     */
    private static int colorOf(char code) {
        switch (code) {
            case 'A':
            case 'W':
                return 0xffffff;
            case 'B':
                return 0x40a0ff;
            case 'G':
                return 0x40ff40;
            case 'Y':
                return 0xffff00;
            default:
                return -1;
        }
    }

    /**
     * Measures the text as drawColored renders it, skipping colour codes, so centring ignores
     * them.
     */
    private int stripWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '#' && i + 1 < s.length() && colorOf(s.charAt(i + 1)) >= 0) {
                i++;
            } else {
                w += font.charWidth(s.charAt(i));
            }
        }
        return w;
    }

    private static boolean isOk(int key) {
        // 53 is Canvas.KEY_NUM5; -5 and -6 are accepted as confirm as well.
        return key == 53 || key == -5 || key == -6;
    }

    private static boolean isDirection(int key) {
        return key == -1 || key == -2 || key == -3 || key == -4 || key == 50 || key == 52 || key == 54 || key == 56;
    }

    private static int vertical(int key) {
        // Up (-1 or the 2 key) gives -1, down (-2 or the 8 key) gives +1, and every other key 0,
        // so adding it to a cursor leaves it in place for other keys.
        return key == -1 || key == 50 ? -1 : (key == -2 || key == 56 ? 1 : 0);
    }

    protected void keyPressed(int key) {
        switch (mode) {
            case 0:
                // Adding the length before the modulo keeps the index non-negative: up from 0
                // gives (0 - 1 + 3) % 3 = 2.
                titleIndex = (titleIndex + vertical(key) + TITLE_MENU.length) % TITLE_MENU.length;
                if (isOk(key)) {
                    chooseTitle();
                }
                return;
            // Loading ignores keys unless a message is open; then it falls through so the key can
            // dismiss it.
            case 14:
                if (messages.isEmpty()) {
                    return;
                }
        }
        // An open message takes every key, and only a confirm key removes it from the queue.
        if (!messages.isEmpty()) {
            if (isOk(key)) {
                messages.removeElementAt(0);
            }
            return;
        }
        switch (mode) {
            case 20:
                GameWorld.battle.onKey(key);
                return;
            case 11:
                dialogSelection = (dialogSelection + vertical(key) + dialogOptions.length) % dialogOptions.length;
                if (isOk(key)) {
                    dialogChoice = dialogSelection;
                    mode = 7;
                }
                return;
            case 25:
                if (isOk(key)) {
                    // textPage is advanced first; the text ends when the next page would start
                    // past the last line. With 10 lines, the first confirm moves to page 1 (6 <
                    // 10) and the second ends it (12 >= 10).
                    if (textLines == null || ++textPage * PAGE_LINES >= textLines.length) {
                        textDone = true;
                        mode = 7;
                    }
                }
                return;
            case MENU:
                menuKey(key);
                return;
            case 7:
                // While walking, -7 opens the main menu and the 3 key (51) claims the gift once
                // its timer has finished; every other key goes to player movement.
                if (key == -7) {
                    openMenu(0);
                } else if (isOk(key)) {
                    okPressed = true;
                } else if (key == 51 && GameWorld.timerDone) {
                    // noticeMode is true only for the duration of giveReward, then the gift timer
                    // starts over.
                    noticeMode = true;
                    world.giveReward();
                    noticeMode = false;
                    restartGiftTimer();
                } else {
                    GameWorld.playerKeyPressed(key);
                }
                return;
        }
    }

    protected void keyReleased(int key) {
        // Direction releases reach the player only on map modes and only once the npc array
        // exists.
        if (mode != 0 && mode != 14 && mode != 20 && GameWorld.npcs != null && isDirection(key)) {
            GameWorld.playerKeyReleased();
        }
    }

    // 礼物计时重新开始
    private void restartGiftTimer() {
        world.timerTick = 0;
        GameWorld.timerDone = false;
    }

    private void chooseTitle() {
        switch (titleIndex) {
            case 0:
                // Clearing messages and any waiting script keeps a previous game's callback from
                // firing in the new one.
                messages.removeAllElements();
                callbackScript = null;
                // 新游戏的第一场战斗在前两个回合提示指令
                tutorialStep = 1;
                restartGiftTimer();
                GameWorld.resetGame();
                GameWorld.prepareScene(0);
                break;
            case 1:
                GameMIDlet.instance.openHomePage();
                break;
            default:
                GameMIDlet.shutdown();
                break;
        }
    }

    static void setMode(byte m) {
        mode = m;
        // Entering loading restarts the step counter and progress bar; entering battle defers
        // setup to the next battleFrame.
        if (m == 14) {
            instance.world.stateStep = 0;
        } else if (m == 20) {
            battleStarting = true;
        }
    }

    // 离开战斗：重新载入当前场景，主角回到进入战斗时的位置
    static void setScreen(byte s) {
        state = s;
        // The pending flag is set before the mode changes, so the scene is reloaded when the frame
        // for the new mode runs.
        GameWorld.sceneLoadPending = true;
        setMode(s);
    }

    private static void fireCallback() {
        EventScript script = callbackScript;
        // The field is cleared before completeLabel so the script can register a new callback from
        // inside it without that callback being overwritten.
        callbackScript = null;
        script.completeLabel(callbackLabel);
    }

    // 脚本打开的画面：12 菜单，38 商店，60 物品
    static void sendCommand(byte c) {
        // Codes other than 12, 38 and 60 do nothing.
        switch (c) {
            case 12:
                instance.openMenu(0);
                break;
            case 38:
                instance.openMenu(SHOP);
                break;
            case 60:
                instance.openMenu(2);
                break;
        }
    }

    // 等该指令产生的文字都关闭后，脚本再从 label 继续
    static void setCallback(EventScript script, int label) {
        // A callback still waiting is fired at once before being replaced, so its label is not
        // skipped.
        if (callbackScript != null) {
            fireCallback();
        }
        callbackScript = script;
        callbackLabel = label;
    }

    static void startText(String s) {
        // Queued behind any earlier messages, with no speaker line.
        messages.addElement(new String[]{null, s});
    }

    static void showNotice(String s) {
        notice = s;
        // Replaces any notice still showing and restarts its 40-frame count.
        noticeTicks = 40;
    }

    static void showToast(String s) {
        toast = s;
        toastTicks = 30;
    }

    // 人物对话框
    static void showMessage(byte a, byte b, String title, String text, boolean flag) {
        // Queued behind earlier messages; title becomes the yellow speaker line above the text.
        messages.addElement(new String[]{title, text});
    }

    static void showText(String s) {
        caption = s;
    }

    // 按字数折行，颜色码不计字数，折行后沿用当前颜色
    static String[] wrapText(String text, int charsPerLine) {
        // A colour code is copied into the line without counting and is remembered, so each new
        // line starts with the last colour. With 2 characters per line, "#Gabc" becomes "#Gab" and
        // "#Gc". A newline right at a full line breaks only once, and empty text gives one empty
        // line.
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        String color = "";
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '#' && i + 1 < text.length() && colorOf(text.charAt(i + 1)) >= 0) {
                color = text.substring(i, i + 2);
                line.append(color);
                i++;
                continue;
            }
            if (c == '\n' || count == charsPerLine) {
                lines.addElement(line.toString());
                line = new StringBuffer(color);
                count = 0;
                if (c == '\n') {
                    continue;
                }
            }
            line.append(c);
            count++;
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // 九宫格边框：先填充底色，再画四个角
    static void drawBox(short imageId, byte[][] rects, int x, int y, int w, int h, int color, int depth) {
        // The fill is queued before the corners at the same depth, and flush keeps that order, so
        // the corners draw over it; each corner is anchored to its own corner of the box.
        ResourceCache.addRect((byte) 1, x, y, w, h, true, 20, color, depth);
        ResourceCache.addImageBytesRegion(imageId, x, y, rects[0], Graphics.TOP | Graphics.LEFT, (byte) 0, depth);
        ResourceCache.addImageBytesRegion(imageId, x + w, y, rects[1], Graphics.TOP | Graphics.RIGHT, (byte) 0, depth);
        ResourceCache.addImageBytesRegion(imageId, x, y + h, rects[2], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, depth);
        ResourceCache.addImageBytesRegion(imageId, x + w, y + h, rects[3], Graphics.BOTTOM | Graphics.RIGHT, (byte) 0, depth);
    }

    // 场景类型13、14：星空代替地图
    static void drawStarfield(Graphics g, int a) {
        instance.world.drawStarfield(g);
    }

    // 星空由 GameWorld.initStarfield 重置，画布这边没有要重置的
    static void resetBattle() {
    }

    // 脚本开启的神光：光带自上而下扫过画面
    static void drawGodLight() {
        // tickCount * 6 % 352 cycles through 0..350, and the 32-px upward shift makes the band
        // enter from above the top edge before it restarts.
        ResourceCache.addImage(121, MapRenderer.cameraX, MapRenderer.cameraY + tickCount * 6 % 352 - 32, 20, (byte) 0, 4000);
    }

    // 选中条目的说明文字从头开始滚动
    static void resetScroll() {
        scrollTicks = 0;
    }

    // 粒子从主角脚下向四周飞散，全部消失后脚本继续
    void updateParticles() {
        boolean alive = false;
        for (int i = 0; i < particles.length; i++) {
            short[] p = particles[i];
            // Velocity is applied before dy grows by 1, so a particle starting at dy -9 rises 9,
            // 8, 7 px and so on and then falls; it is drawn at depth 5000 until its life runs out.
            if (p[4] > 0) {
                p[4]--;
                p[0] += p[2];
                p[1] += p[3];
                p[3]++;
                ResourceCache.addRect((byte) 1, p[0], p[1], 3, 3, true, 20, 0xffff80, 5000);
                alive = true;
            }
        }
        if (!alive) {
            particlesActive = false;
        }
    }

    // 菜单、商店打开时遮暗地图
    void drawOverlay() {
        ResourceCache.addRect((byte) 1, MapRenderer.cameraX, MapRenderer.cameraY, MapRenderer.screenWidth, MapRenderer.screenHeight, true, 20, 0, 4900);
    }

    void initParticles() {
        // 24 particles start at the player's x + 8, y - 12 with dx from randomRange(-4, 4), dy
        // from randomRange(-9, -3) and a life from randomRange(20, 40) frames; updateParticles
        // needs this to have run first.
        Creature player = GameWorld.npcs[GameWorld.currentNpc];
        particles = new short[24][];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new short[]{(short) (player.x + 8), (short) (player.y - 12),
                (short) GameWorld.randomRange(-4, 4), (short) GameWorld.randomRange(-9, -3), (short) GameWorld.randomRange(20, 40)};
        }
    }

    // 光环：以主角为中心不断扩大的圆圈，直到脚本再次关闭
    void initRings() {
        ringTick = 0;
    }

    void releaseRings() {
        ringTick = -1;
    }

    private void drawRings() {
        Creature player = GameWorld.npcs[GameWorld.currentNpc];
        ringTick++;
        for (int i = 0; i < 3; i++) {
            // Three rings are staggered by 12 ticks and their radius grows from 0 to 70 in steps
            // of 2 before wrapping; each ellipse is twice as wide as it is tall. At tick 30 the
            // radii are 60, 12 and 36.
            int r = (ringTick + i * 12) % 36 * 2;
            ResourceCache.addArc((byte) 2, player.x + 8 - r, player.y - 8 - r / 2, 2 * r, r, 0, 360, false, 20, 0x80c0ff, 4000);
        }
    }

    // 商店货物：物品编号与装备编号
    void setShopItems(short[] ids) {
        goods = ids;
    }

    void addShopItems(short[] ids) {
        // Appends after any goods already set, and also works when none were set.
        short[] joined = new short[goods == null ? ids.length : goods.length + ids.length];
        if (goods != null) {
            System.arraycopy(goods, 0, joined, 0, goods.length);
        }
        System.arraycopy(ids, 0, joined, joined.length - ids.length, ids.length);
        goods = joined;
    }

    void setShopEquips(short[] ids) {
        equipGoods = ids;
    }

    void clearShop() {
        goods = null;
        equipGoods = null;
    }

    void openShop() {
        openMenu(SHOP);
    }

    void resetMenuCursor() {
        menuCursor = 0;
    }

    // 脚本代为选择菜单中的一项
    void handleMenuAction(int id) {
        // Accepts ids 1 to FIELD_MENU.length (10); 0 and the shop screen cannot be opened this
        // way.
        if (id > 0 && id <= FIELD_MENU.length) {
            openMenu(id);
        }
    }

    private void openMenu(int screen) {
        mode = MENU;
        menuScreen = screen;
        menuStep = 0;
        menuCursor = 0;
        member = 0;
        // openMenu marks every sub-screen as direct; menuKey clears the flag when the screen is
        // entered from the main menu.
        menuDirect = screen != 0;
    }

    // 战斗物品列表：itemList 中的 {物品编号, 数量}
    void setEntries(Vector list, Item[] defs) {
        itemList = list;
        itemDefs = defs;
        listCursor = 0;
        listScroll = 0;
    }

    void drawList(int x, int y, int depth) {
        drawListPanel(x, y, 4, depth);
        if (itemList.size() == 0) {
            ResourceCache.addText((byte) 4, "没有物品", x + 120, y + 70, Graphics.TOP | Graphics.HCENTER, 0xffffff, depth);
            return;
        }
        // Shows up to 4 rows from listScroll; the hint below reads listCursor, which must index a
        // real entry in the non-empty list.
        for (int i = listScroll; i < itemList.size() && i < listScroll + 4; i++) {
            short[] entry = (short[]) itemList.elementAt(i);
            listRow(x, y, i - listScroll, i == listCursor, itemDefs[entry[0]].label, "x" + entry[1], depth);
        }
        short[] selected = (short[]) itemList.elementAt(listCursor);
        listHint(x, y, 4, itemDefs[selected[0]].hint, depth);
    }

    // 技能列表：名称、灵力消耗、冷却回合
    void drawSkillList(Fighter actor, int x, int y, int depth, boolean inBattle) {
        drawListPanel(x, y, 3, depth);
        if (actor.learnedSkills == null) {
            ResourceCache.addText((byte) 4, "没有技能", x + 120, y + 70, Graphics.TOP | Graphics.HCENTER, 0xffffff, depth);
            return;
        }
        for (int i = listScroll; i < actor.learnedSkills.length && i < listScroll + 3; i++) {
            byte[] effect = actor.learnedSkills[i];
            int cost = GameWorld.skills[effect[0]].mpCost;
            // effect is {skill id, cooldown, modifier type, modifier value}; type 14 cuts the cost
            // by the value as a percent with integer division, so cost 33 with 10 gives 33 * 90 /
            // 100 = 29.
            if (effect[2] == 14) {
                cost = cost * (100 - effect[3]) / 100;
            }
            listRow(x, y, i - listScroll, i == skillCursor, GameWorld.skills[effect[0]].name,
                    "灵" + cost + (effect[1] > 0 ? " 冷" + effect[1] : ""), depth);
        }
        listHint(x, y, 3, GameWorld.skills[actor.learnedSkills[skillCursor][0]].description, depth);
    }

    // 指令1的11项列表：各项属性的说明
    void setAttributeList(short[] entries) {
        itemList = new Vector();
        for (int i = 0; i < entries.length; i++) {
            // Stores attribute name strings, not {id, count} entries, so only drawAttributeList
            // can draw the list afterwards.
            itemList.addElement(Equipment.attributeNames[entries[i]]);
        }
        listCursor = 0;
        listScroll = 0;
    }

    void drawAttributeList(int x, int y, int depth, int p) {
        drawListPanel(x, y, 5, depth);
        for (int i = listScroll; i < itemList.size() && i < listScroll + 5; i++) {
            listRow(x, y, i - listScroll, i == listCursor, (String) itemList.elementAt(i), "", depth);
        }
    }

    void openAttributeHelp(int index) {
        // Wrapped at 12 characters per line and shown 5 lines per page, starting at page 0.
        detailLines = wrapText(Equipment.attributeNames[index] + "：" + ATTRIBUTE_HELP[index], 12);
        detailPage = 0;
    }

    // 说明分页显示：nextPage 下一页，previousPage 上一页
    void drawAttributeHelp(int x, int y, int depth, int p) {
        // Pages round up: 7 lines give (7 + 4) / 5 = 2. A request is ignored at the first or last
        // page, and both flags are consumed on every call.
        int pages = (detailLines.length + 4) / 5;
        if (nextPage && detailPage + 1 < pages) {
            detailPage++;
        }
        if (previousPage && detailPage > 0) {
            detailPage--;
        }
        nextPage = false;
        previousPage = false;
        drawListPanel(x, y, 5, depth);
        for (int i = 0; i < 5 && detailPage * 5 + i < detailLines.length; i++) {
            ResourceCache.addText((byte) 4, detailLines[detailPage * 5 + i], x + 28, y + 44 + i * (fontHeight + 4), Graphics.TOP | Graphics.LEFT, 0xffffff, depth);
        }
        ResourceCache.addText((byte) 4, (detailPage + 1) + "/" + pages, x + 212, y + 44 + 5 * (fontHeight + 4), Graphics.TOP | Graphics.RIGHT, 0xffff00, depth);
    }

    void closeAttributeHelp(int p) {
        detailLines = null;
    }

    // 教学战斗：依次提示各项指令
    void showTutorialTip(int tab) {
        // Tab 2, 3 and 4 show TUTORIAL[0], [1] and [2]; other values fall outside the array.
        startText(TUTORIAL[tab - 2]);
    }

    private void drawListPanel(int x, int y, int rows, int depth) {
        // Height covers the rows plus two more rows and padding: 4 rows with fontHeight 16 give 6
        // * 20 + 8 = 128 px, with room for the hint line under the rows.
        drawBox((short) 108, GameData.boxCorners, x + 20, y + 40, 200, (rows + 2) * (fontHeight + 4) + 8, 0x191919, depth);
    }

    private void listRow(int x, int y, int row, boolean selected, String name, String value, int depth) {
        // Row r starts at y + 44 + r * (fontHeight + 4); the name is left-aligned at x + 28 and
        // the value right-aligned at x + 212.
        int top = y + 44 + row * (fontHeight + 4);
        if (selected) {
            ResourceCache.addRect((byte) 1, x + 24, top, 192, fontHeight + 2, true, 20, 0x604020, depth);
        }
        ResourceCache.addText((byte) 4, name, x + 28, top, Graphics.TOP | Graphics.LEFT, selected ? 0xffff00 : 0xffffff, depth);
        ResourceCache.addText((byte) 4, value, x + 212, top, Graphics.TOP | Graphics.RIGHT, 0xffffff, depth);
    }

    // 说明文字超出时横向滚动
    private void listHint(int x, int y, int rows, String hint, int depth) {
        int top = y + 48 + rows * (fontHeight + 4);
        int width = font.stringWidth(hint);
        // Hints wider than the 184-px box scroll 2 px per call, and the cycle length is width +
        // 40, so a gap passes before the text repeats; shorter hints stay put.
        int shift = width > 184 ? scrollTicks++ * 2 % (width + 40) : 0;
        ResourceCache.addClippedText((byte) 7, hint, x + 28 - shift, top, x + 28, top, 184, fontHeight + 2, Graphics.TOP | Graphics.LEFT, 0x40ff40, depth);
    }

    private Fighter partyMember(int i) {
        // Maps a party slot to its role through playerIds.
        return GameWorld.roles[GameWorld.playerIds[i]];
    }

    private static int slotType(int equipId) {
        int kind = GameWorld.equips[equipId].kind;
        // Equipment kind 4 counts as an accessory (2), kind 1 as armor (1), and every other kind
        // as a weapon (0).
        return kind == 4 ? 2 : (kind == 1 ? 1 : 0);
    }

    private static boolean fitsSlot(short[] entry, int slot) {
        // Slots 2 and 3 both take accessories.
        return slotType(entry[0]) == (slot > 2 ? 2 : slot);
    }

    // 当前菜单页的各行
    private String[] menuRows() {
        // menuKey wraps the cursor by the length of this array, so it must hold exactly the rows
        // drawMenu shows for the same menuScreen and menuStep.
        Fighter f = partyMember(member);
        Vector rows = new Vector();
        switch (menuScreen) {
            case 0:
                return FIELD_MENU;
            case 1:
                rows.addElement(f.kindName + "  等级" + f.level + "  潜力" + f.talentPoints);
                rows.addElement("经验 " + f.exp + "/" + f.expNeeded);
                rows.addElement("生命 " + f.hp + "/" + f.maxHp + "  灵力 " + f.mp + "/" + f.maxMp);
                rows.addElement("攻击 " + f.attack + "  防御 " + f.defense);
                rows.addElement("暴击 " + f.critRate + "  回避 " + f.dodgeRate + "  连击 " + f.comboRate);
                rows.addElement("吸血 " + f.lifestealPercent + "  反击 " + f.counterRate + "  反弹 " + f.reflectPercent);
                rows.addElement("抗性 " + f.statusResist + "  金钱 " + GameWorld.gold);
                break;
            case 2:
                // At step 1 the item and skill screens list party members as targets instead.
                if (menuStep == 1) {
                    return partyRows();
                }
                for (int i = 0; i < GameWorld.itemList.size(); i++) {
                    short[] entry = (short[]) GameWorld.itemList.elementAt(i);
                    rows.addElement(GameWorld.items[entry[0]].label + " x" + entry[1]);
                }
                break;
            case 3:
                if (menuStep == 1) {
                    return partyRows();
                }
                for (int i = 0; f.learnedSkills != null && i < f.learnedSkills.length; i++) {
                    ItemTemplate skill = GameWorld.skills[f.learnedSkills[i][0]];
                    rows.addElement(skill.name + "  灵力" + skill.mpCost);
                }
                break;
            case 4:
                if (menuStep == 1) {
                    // The first target is the unequip option (id -1) when the slot is filled; the
                    // others are backpack entries that fit the slot.
                    for (int i = 0; i < targets.size(); i++) {
                        short[] entry = (short[]) targets.elementAt(i);
                        rows.addElement(entry[0] == -1 ? "卸下" : GameWorld.equips[entry[0]].label + " +" + entry[1]);
                    }
                    break;
                }
                // Four slot rows and a summary row; menuChoose ignores the summary row, index 4.
                for (int i = 0; i < 4; i++) {
                    rows.addElement(SLOT_NAMES[i] + "：" + (f.equipment[i][0] == -1 ? "无" : GameWorld.equips[f.equipment[i][0]].label));
                }
                rows.addElement("攻击 " + f.attack + "  防御 " + f.defense + "  生命 " + f.maxHp);
                break;
            case 5:
                if (menuStep == 1) {
                    for (int i = 0; i < targets.size(); i++) {
                        short[] entry = (short[]) targets.elementAt(i);
                        // Index 6 of an equipment entry is the soul capacity it has left, which
                        // inlay spends.
                        rows.addElement(GameWorld.equips[entry[0]].label + "  蕴灵" + entry[6]);
                    }
                    break;
                }
                for (int i = 0; i < GameWorld.soulList.size(); i++) {
                    short[] entry = (short[]) GameWorld.soulList.elementAt(i);
                    rows.addElement(GameWorld.souls[entry[0]].label + (entry[2] == 0 ? "" : "+" + entry[2]) + " x" + entry[1]);
                }
                break;
            case 6:
                for (int i = 0; i < f.talentLevels.length; i++) {
                    rows.addElement(GameWorld.talents[f.talentLevels[i][0]].title + "  " + f.talentLevels[i][1] + "级");
                }
                break;
            case 8:
                return PRODUCTS;
            case SHOP:
                // Items are listed before equipment with their price and the count already owned;
                // buy maps rows back in the same order.
                for (int i = 0; goods != null && i < goods.length; i++) {
                    Item item = GameWorld.items[goods[i]];
                    rows.addElement(item.label + "  " + item.price + "  有" + GameWorld.countItem(GameWorld.itemList, goods[i]));
                }
                for (int i = 0; equipGoods != null && i < equipGoods.length; i++) {
                    SkillRecord equip = GameWorld.equips[equipGoods[i]];
                    rows.addElement(equip.label + "  " + equip.price);
                }
                break;
            default:
                // Screen 7 and any other number not handled above list the task titles.
                for (int i = 0; i < GameData.tasks.length; i++) {
                    rows.addElement(GameData.tasks[i][0]);
                }
                break;
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    private String[] partyRows() {
        // One row per playerIds entry, in party order; at step 1 the cursor picks the member by
        // this index.
        String[] rows = new String[GameWorld.playerIds.length];
        for (int i = 0; i < rows.length; i++) {
            Fighter f = partyMember(i);
            rows[i] = f.kindName + " 生命" + f.hp + "/" + f.maxHp + " 灵力" + f.mp;
        }
        return rows;
    }

    // 选中行的说明
    private String menuHint() {
        Fighter f = partyMember(member);
        // Item, skill and soul descriptions appear only at step 0 and only while the cursor is
        // within their lists.
        if (menuStep == 0 && menuScreen == 2 && menuCursor < GameWorld.itemList.size()) {
            return GameWorld.items[((short[]) GameWorld.itemList.elementAt(menuCursor))[0]].hint;
        }
        if (menuStep == 0 && menuScreen == 3 && f.learnedSkills != null && menuCursor < f.learnedSkills.length) {
            return GameWorld.skills[f.learnedSkills[menuCursor][0]].description;
        }
        if (menuStep == 0 && menuScreen == 5 && menuCursor < GameWorld.soulList.size()) {
            short[] entry = (short[]) GameWorld.soulList.elementAt(menuCursor);
            return Equipment.describe(GameWorld.souls[entry[0]], entry[2], entry[3]);
        }
        if (menuScreen == 7 && GameData.tasks[menuCursor].length > 1) {
            return GameData.tasks[menuCursor][1];
        }
        if (menuScreen == 6) {
            return GameWorld.talents[f.talentLevels[menuCursor][0]].detail + " 潜力" + f.talentPoints;
        }
        return null;
    }

    private void drawMenu(Graphics g) {
        String[] rows = menuRows();
        // The shop's title shows the current gold and does not read FIELD_MENU.
        String title = menuScreen == 0 ? "菜单" : (menuScreen == SHOP ? "商店  金钱" + GameWorld.gold : FIELD_MENU[menuScreen - 1]);
        if (menuScreen == 1 || menuScreen == 3 || menuScreen == 4 || menuScreen == 6) {
            title = title + "  < " + partyMember(member).kindName + " >";
        }
        drawPanel(g, 4, 4, 232, 312);
        drawColored(g, "#Y" + title, 12, 8);
        // Keeps the cursor within the 12 visible rows: with the cursor at 15, rows 4 to 15 are
        // shown.
        int first = Math.max(0, menuCursor - 11);
        for (int i = first; i < rows.length && i < first + 12; i++) {
            // Status rows are never highlighted because they cannot be chosen.
            boolean selected = i == menuCursor && menuScreen != 1;
            drawColored(g, (selected ? "#Y> " : "#A  ") + rows[i], 12, 12 + (i - first + 1) * (fontHeight + 4));
        }
        if (rows.length == 0) {
            drawColored(g, "  (空)", 12, 12 + fontHeight + 4);
        }
        String hint = menuHint();
        if (hint != null) {
            String[] lines = wrapText(hint, 13);
            for (int i = 0; i < lines.length && i < 3; i++) {
                // Up to three hint lines, drawn in green above y 312.
                drawColored(g, "#G" + lines[i], 12, 312 - (3 - i) * (fontHeight + 2));
            }
        }
    }

    private void menuKey(int key) {
        // -6 closes the menu from any depth; -7 and -11 go back one level: from step 1 to step 0,
        // from a sub-screen to the main menu, or out of the menu.
        if (key == -6) {
            mode = 7;
            return;
        }
        if (key == -7 || key == -11) {
            if (menuStep > 0) {
                menuStep = 0;
                // Backing out of step 1 puts the cursor back on the row that was confirmed.
                menuCursor = picked;
            } else if (menuScreen > 0 && !menuDirect) {
                menuCursor = menuScreen - 1;
                menuScreen = 0;
            } else {
                mode = 7;
            }
            return;
        }
        // The row count comes from the current screen and step, before the cursor moves.
        int rows = menuRows().length;
        if (rows > 0) {
            menuCursor = (menuCursor + vertical(key) + rows) % rows;
        }
        if (menuStep == 0 && (key == -3 || key == 52 || key == -4 || key == 54)) {
            int n = GameWorld.playerIds.length;
            // Left and right cycle the shown party member at step 0: with 3 members, left from 0
            // gives (0 + 2) % 3 = 2. The cursor returns to the top.
            member = (member + (key == -3 || key == 52 ? n - 1 : 1)) % n;
            menuCursor = 0;
        }
        // Only 53 and -5 confirm inside the menu, since -6 has already closed it.
        if (key != 53 && key != -5) {
            return;
        }
        if (menuScreen == 0 && menuCursor == 8) {
            GameMIDlet.instance.openHomePage();
        } else if (menuScreen == 0 && menuCursor == 9) {
            GameMIDlet.shutdown();
        } else if (menuScreen == 0) {
            openMenu(menuCursor + 1);
            // Screens opened from the main menu return to it when backing out.
            menuDirect = false;
        } else if (rows > 0) {
            menuChoose();
        }
    }

    private void menuChoose() {
        Fighter f = partyMember(member);
        // Purchase rows pass their index 0..4 straight to the purchase page.
        if (menuScreen == 8) {
            GameMIDlet.instance.openPurchasePage(menuCursor);
            return;
        }
        if (menuScreen == SHOP) {
            buy(menuCursor);
            return;
        }
        // On the item, skill, equipment and soul screens the first confirm records the row and
        // moves to target choice; status, talent and task screens act, if at all, at step 0.
        if (menuStep == 0 && menuScreen != 1 && menuScreen != 6 && menuScreen != 7) {
            picked = menuCursor;
            targets.removeAllElements();
            if (menuScreen == 4) {
                if (picked > 3) {
                    return;
                }
                if (f.equipment[picked][0] != -1) {
                    targets.addElement(new short[]{-1});
                }
                for (int i = 0; i < GameWorld.equipList.size(); i++) {
                    short[] entry = (short[]) GameWorld.equipList.elementAt(i);
                    if (fitsSlot(entry, picked)) {
                        targets.addElement(entry);
                    }
                }
            } else if (menuScreen == 5) {
                collectInlayTargets(GameWorld.souls[((short[]) GameWorld.soulList.elementAt(picked))[0]].attribute);
                if (targets.isEmpty()) {
                    showToast("#B没有适用的装备！");
                    return;
                }
            } else if (menuScreen == 3 && !isHealing(f.learnedSkills[picked][0])) {
                showToast("#B无法使用！");
                return;
            }
            menuStep = 1;
            menuCursor = 0;
            return;
        }
        switch (menuScreen) {
            case 2:
                // At step 1 the cursor indexes the party, so it picks who receives the item or
                // skill.
                useItem(((short[]) GameWorld.itemList.elementAt(picked))[0], partyMember(menuCursor));
                break;
            case 3:
                castSkill(f, f.learnedSkills[picked], partyMember(menuCursor));
                break;
            case 4:
                short[] entry = (short[]) targets.elementAt(menuCursor);
                if (entry[0] == -1) {
                    f.removeEquip(picked);
                } else {
                    f.setEquip(entry, picked);
                }
                break;
            case 5:
                inlay(picked, (short[]) targets.elementAt(menuCursor));
                break;
            case 6:
                // Spending a point raises the talent one level and recalculates stats; the menu
                // stays on this screen at step 0.
                if (f.talentPoints <= 0) {
                    showToast("#B没有潜力点！");
                    return;
                }
                f.talentPoints--;
                f.talentLevels[menuCursor][1]++;
                f.recalcStats();
                return;
            default:
                return;
        }
        menuStep = 0;
        // The cursor returns to the picked row, clamped because the list may have shrunk: picked 3
        // with 3 rows left gives 2.
        menuCursor = Math.min(picked, Math.max(0, menuRows().length - 1));
    }

    private void useItem(int itemId, Fighter target) {
        Item item = GameWorld.items[itemId];
        // Items with targetType 2 apply to every member who can use them, otherwise only to
        // target; target is set to null after any success to record it.
        for (int i = 0; i < GameWorld.playerIds.length; i++) {
            Fighter f = partyMember(i);
            if ((f == target || item.targetType == 2) && f.canUseItem(itemId)) {
                f.useItem(itemId);
                target = null;
            }
        }
        if (target != null) {
            showToast("#B无法使用！");
            return;
        }
        // One item is removed however many members it was applied to.
        GameWorld.removeItem(GameWorld.itemList, itemId, 1);
        showToast("使用了#G" + item.label);
    }

    private static boolean isHealing(int skillId) {
        return GameWorld.skills[skillId].kind == 4 || GameWorld.skills[skillId].kind == 6;
    }

    private void castSkill(Fighter caster, byte[] effect, Fighter target) {
        ItemTemplate skill = GameWorld.skills[effect[0]];
        int percent = effect[2] == 14 ? 100 - effect[3] : 100;
        // The MP check uses the discounted cost; GameWorld.spendMp receives the modifier type and
        // value along with the skill.
        if (caster.mp < skill.mpCost * percent / 100) {
            showToast("#B灵力不足！");
        } else if (target.hp <= 0 || !target.isUsable(effect[0])) {
            showToast("#B生命已满！");
        } else {
            target.useSkill(caster, effect[0]);
            GameWorld.spendMp(caster, skill, effect[2], effect[3]);
        }
    }

    // 可镶嵌某属性蕴灵的装备：队员身上的与背包里的
    private void collectInlayTargets(int attribute) {
        // Worn equipment comes first, then the backpack; empty slots (-1) and slot types whose
        // SOUL_COLUMNS entry is -1 are skipped.
        for (int i = 0; i < GameWorld.playerIds.length; i++) {
            short[][] worn = partyMember(i).equipment;
            for (int slot = 0; slot < worn.length; slot++) {
                if (worn[slot][0] != -1 && SOUL_COLUMNS[slotType(worn[slot][0])][attribute] >= 0) {
                    targets.addElement(worn[slot]);
                }
            }
        }
        for (int i = 0; i < GameWorld.equipList.size(); i++) {
            short[] entry = (short[]) GameWorld.equipList.elementAt(i);
            if (SOUL_COLUMNS[slotType(entry[0])][attribute] >= 0) {
                targets.addElement(entry);
            }
        }
    }

    // 镶嵌：按蕴灵的级数加到装备对应属性，按品质消耗装备的蕴灵
    private void inlay(int index, short[] equip) {
        short[] soul = (short[]) GameWorld.soulList.elementAt(index);
        Equipment record = GameWorld.souls[soul[0]];
        // The cost depends on the soul's quality (index 3) and is paid from the equipment's
        // remaining capacity at index 6.
        int cost = Equipment.soulCost(soul[3]);
        if (equip[6] < cost) {
            showToast("#B蕴灵不足！");
            return;
        }
        // The soul's level (index 2) sets the bonus, which is added to the column for this slot
        // type and attribute; for example an attribute 1 soul on armor raises index 1.
        equip[SOUL_COLUMNS[slotType(equip[0])][record.attribute]] += Equipment.bonus(record, soul[2]);
        equip[6] -= cost;
        GameWorld.reduceSoul(index, 1);
        // Every member is recalculated, because the equipment changed may be worn by any of them
        // or by none.
        for (int i = 0; i < GameWorld.playerIds.length; i++) {
            partyMember(i).recalcStats();
        }
        showToast("镶嵌了#G" + record.label);
    }

    // 用金钱购买商店中的物品或装备
    private void buy(int row) {
        int items = goods == null ? 0 : goods.length;
        // Rows below goods.length are items, the rest index equipGoods: with 3 goods, row 4 is
        // equipGoods[1].
        int price = row < items ? GameWorld.items[goods[row]].price : GameWorld.equips[equipGoods[row - items]].price;
        if (GameWorld.gold < price) {
            showToast("#B金钱不足！");
            return;
        }
        // Gold is taken before the goods are added, so an item or equipment is given only after
        // payment.
        GameWorld.addGold(-price);
        if (row < items) {
            GameWorld.addItem(GameWorld.itemList, GameWorld.items, goods[row], 1, true);
        } else {
            GameWorld.addEquip(equipGoods[row - items], true);
        }
    }
}
