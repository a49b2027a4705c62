import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布：主循环、各画面与按键
 */
public final class GameScreen extends Canvas {
    static GameScreen instance;
    static int animFrame;
    static int tickCount;
    static byte mode;
    static byte state;
    static int nextState;
    static boolean needsRedraw;
    static boolean showOverlay;
    static boolean paused;
    static boolean active2;
    static int counter2;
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
    static int textPage;
    static int textCursor;
    static boolean textDone;

    Vector itemList;
    int count2;
    int scrollOffset2;
    int cursor2;
    int detailIndex;
    boolean changed;
    boolean fireHeld;

    public GameScreen() {
        instance = this;
    }

    protected void paint(Graphics g) {
    }

    static void setMode(byte m) {
        mode = m;
    }

    static void setScreen(byte s) {
        state = s;
    }

    static void sendCommand(byte c) {
    }

    static void setCallback(EventScript script, int label) {
    }

    static void startText(String s) {
    }

    static void showNotice(String s) {
    }

    static void showMessage(String s) {
    }

    static void showMessage(byte a, byte b, String title, String text, boolean flag) {
    }

    static void showText(String s) {
    }

    static String[] wrapText(String text, int charsPerLine) {
        return new String[]{text};
    }

    static void drawBox(short imageId, byte[][] rects, int x, int y, int w, int h, int color, int depth) {
    }

    static void renderScreen(Graphics g, int a) {
    }

    static void resetBattle() {
    }

    static void drawEffects() {
    }

    static void resetScroll() {
    }

    void redraw() {
    }

    void drawOverlay() {
    }

    void initParticles() {
    }

    void initRings() {
    }

    void releaseRings() {
    }

    void setOptions(short[] ids) {
    }

    void addOptions(short[] ids) {
    }

    void setOptionList(short[] ids) {
    }

    void clearOptions() {
    }

    void showOptions() {
    }

    void refreshOptions() {
    }

    void handleMenuAction(int id) {
    }

    void setEntries(Vector list, Item[] defs) {
        itemList = list;
    }

    void drawList(int x, int y, int depth) {
    }

    void drawSpriteRow(Fighter actor, int x, int y, int depth, boolean inBattle) {
    }

    void setMenuOptions(short[] entries) {
    }

    void drawShopItems(int x, int y, int depth, int p) {
    }

    void openStore(int index) {
    }

    void drawTutorialText(int x, int y, int depth, int p) {
    }

    void closeStore(int p) {
    }

    void setListTab(int tab) {
    }
}
