import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;

/**
 * Starts MyMIDlet in MicroEmulator's headless host, as README.md says, and plays it through the
 * game's own key handling. The game is all statics, so every test class runs in a fresh JVM.
 */
public abstract class GameTestSupport {

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int KEY_0 = Canvas.KEY_NUM0;
    public static final int KEY_5 = Canvas.KEY_NUM5;
    public static final int POUND = Canvas.KEY_POUND;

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
        // it is reading keys (a fixed wait can end before it starts, and the key is lost).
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
        MyMIDlet.messageCanvas.keyPressed(key);
        sleep(300);
    }

    /** Holds a key down until the condition holds. */
    protected static void hold(int key, Condition until) {
        MyMIDlet.mainScreen.keyPressed(key);
        waitFor("key " + key + " to act", until);
        MyMIDlet.mainScreen.keyReleased(key);
        sleep(250);
    }

    /** The left soft key, held until the in-game menu opens; a first press may only end a dialog. */
    protected static void openGameMenu() {
        for (int i = 0; i < 3 && MenuScreen.state < 0; i++) {
            MyMIDlet.mainScreen.keyPressed(SOFT_LEFT);
            for (int wait = 0; wait < 50 && MenuScreen.state < 0; wait++) {
                sleep(40);
            }
            MyMIDlet.mainScreen.keyReleased(SOFT_LEFT);
            sleep(250);
        }
        waitFor("the in-game menu", () -> MenuScreen.state >= 0);
    }

    /** A private static field, read only. */
    protected static Object privateStatic(Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static int number(Class<?> type, String name) {
        return ((Number)privateStatic(type, name)).intValue();
    }

    protected static String[] split(int stringIndex) {
        return GameResources.splitString(GameResources.strings[stringIndex], '\n');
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
