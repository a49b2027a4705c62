/*
 * Runs a game canvas, a background repaint loop and outbound phone-browser requests. The
 * constructor shows nothing: it makes the canvas and starts a thread that repaints it about every
 * frameDelay milliseconds. startApp then puts the canvas on screen. openPurchasePage builds a
 * request address from the "Term" application property and a product table, shutting the MIDlet
 * down first through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    static short frameDelay = 30;
    static GameMIDlet instance;
    private GameScreen canvas;
    Thread gameThread;
    /**
     * Slot 0 holds the Term property, slot 1 a brand string, slots 2 to 6 product ids, so purchase
     * index 0 to 4 reads slot index+2.
     */
    private static String[] configValues = new String[8];
    private char termCode = 0;
    static int frameCount;

    public GameMIDlet() {
        instance = this;
        canvas = new GameScreen();
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void openHomePage() {
        try {
            platformRequest("\n\n\nhttp://wap.portal.example/?from=game");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openPurchasePage(int index) {
        configValues[0] = getAppProperty("Term");
        configValues[2] = "PRODUCT_ID_1";
        configValues[3] = "PRODUCT_ID_2";
        configValues[4] = "PRODUCT_ID_3";
        configValues[5] = "PRODUCT_ID_4";
        configValues[6] = "PRODUCT_ID_5";
        // Only Term's first character selects the brand. If no branch matches, slot 1 keeps its
        // earlier value, null on a first call.
        termCode = configValues[0].charAt(0);
        if (termCode == 'N') {
            configValues[1] = "Nokia";
        } else if (termCode == 'E' || termCode == 'C' || termCode == 'L' || termCode == 'V') {
            configValues[1] = "Moto";
        } else if (configValues[0].endsWith("K1")) {
            configValues[1] = "Moto";
        } else if (termCode == 'K' || termCode == 'S') {
            configValues[1] = "Sonyericsson";
        }
        try {
            shutdown();
            platformRequest(new StringBuffer().append("\n\n\nhttp://wap.portal.example/?from=game").append(configValues[index + 2]).append("&chargeMethod=S&feeType=F&brand=").append(configValues[1]).append("&series=").append(configValues[0]).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Acts on the instance set by the constructor and clears it afterwards.
     */
    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void run() {
        // The loop never ends, and any exception is swallowed so the next frame still runs. A 30
        // ms delay gives at most about 33 repaints per second.
        while (true) {
            try {
                frameCount++;
                Thread.sleep(frameDelay);
                canvas.repaint();
            } catch (Exception e) {
            }
        }
    }
}
