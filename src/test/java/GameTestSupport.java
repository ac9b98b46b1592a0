import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;

/**
 * Starts MyMIDlet in MicroEmulator's headless host, as DESIGN.md says, and plays it through the
 * game's own key handling. The game is all statics, so every test class runs in a fresh JVM.
 */
public abstract class GameTestSupport {

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int KEY_0 = 48;
    public static final int KEY_5 = 53;
    public static final int POUND = 35;

    /** Starts the MIDlet and waits for the sound question (state 100). */
    protected static void startGame() {
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "MyMIDlet" });
        waitFor("the sound question", () -> GameCanvas.gameState == 100);
    }

    /** Answers the sound question with on and lets the opening (stage 38) play to the main menu. */
    protected static void startToMainMenu() {
        startGame();
        press(FIRE);
        waitFor("the opening dialog", () -> TextDialog.lines != null);
        while (GameCanvas.gameState != 101) {
            if (TextDialog.lines != null) {
                press(KEY_5);
            }
            sleep(100);
        }
        waitForMenuStage0();
    }

    protected static void waitForMenuStage0() {
        waitFor("the main menu", () -> GameCanvas.gameState == 101 && GameCanvas.menuItems != null
                && GameCanvas.menuItems.length == 6 && GameCanvas.keyReleaseFlag == 0);
        // runMenu clears the keys when it starts and then counts a frame per pass: two frames on,
        // it is reading keys (a fixed 300 ms sometimes ended before it started, losing a key).
        int frame = GameCanvas.frameCounter;
        waitFor("the main menu loop", () -> GameCanvas.frameCounter >= frame + 2);
    }

    /** A key pressed and released on the game canvas; returns once the game has polled it. */
    protected static void press(int key) {
        MyMIDlet.mainScreen.keyPressed(key);
        MyMIDlet.mainScreen.keyReleased(key);
        waitFor("key " + key + " to be read", () -> GameCanvas.keyReleaseFlag == 0);
        sleep(250);
    }

    protected static void pressTimes(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** A key on the SMS dialog (MessageCanvas). */
    protected static void pressOnMessage(int key) {
        MyMIDlet.engine.keyPressed(key);
        sleep(300);
    }

    protected static Displayable current() {
        return Display.getDisplay(MyMIDlet.instance).getCurrent();
    }

    protected static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    protected interface Condition {
        boolean holds();
    }
}
