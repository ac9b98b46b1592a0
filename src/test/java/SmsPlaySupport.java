import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.IntSupplier;

/**
 * Steps shared by the in-game menu, purchase and invite tests: reach a trick, open the in-game
 * menu, watch the SMS dialog (MessageCanvas) and what the SMS service stand-in prints.
 */
public abstract class SmsPlaySupport extends GameTestSupport {

    /** Everything printed on standard output, where the SMS stand-in delivers. */
    protected static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        final PrintStream original = System.out;
        System.setOut(tee(new java.io.OutputStream() {
            public void write(int b) {
                write(new byte[] { (byte)b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                synchronized (printed) {
                    printed.write(b, off, len);
                }
            }
        }));
    }

    private static PrintStream tee(java.io.OutputStream out) {
        try {
            return new PrintStream(out, true, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** From the main menu: trick list, the five-card trick (the one open at the start), perform. */
    protected static void enterTrick() {
        select("the tricks", () -> cursor("highlightedIndex"), 1);
        pressUntil("the trick list", FIRE, () -> GameCanvas.menuItems.length == 7);
        select("the five-card trick", () -> cursor("subMenuChoice"), 4);
        pressUntil("the trick submenu", FIRE, () -> GameCanvas.menuItems.length == 3);
        pressUntil("the trick", FIRE, () -> GameCanvas.gameState == 105);
        waitFor("the trick to run", () -> GameScreen.stage == 4 && GameScreen.accessState(0, 0, false) == 4);
    }

    /** Moves a menu cursor down to target (a press a menu dropped on entry is pressed again). */
    protected static void select(String what, IntSupplier cursor, int target) {
        for (int i = 0; i < 12 && cursor.getAsInt() != target; i++) {
            press(DOWN);
        }
        waitFor(what, () -> cursor.getAsInt() == target);
    }

    /** A cursor of GameCanvas's own menus: highlightedIndex, subMenuChoice, subSubMenuChoice. */
    protected static int cursor(String name) {
        return number(GameCanvas.class, name);
    }

    /** Presses key again while a screen change swallowed it (each screen drops held keys). */
    protected static void pressUntil(String what, int key, Condition condition) {
        for (int i = 0; i < 4 && !condition.holds(); i++) {
            press(key);
            for (int wait = 0; wait < 50 && !condition.holds(); wait++) {
                sleep(40);
            }
        }
        waitFor(what, condition);
    }

    protected static void awaitSmsDialog() {
        waitFor("the SMS dialog", () -> MessageCanvas.active && MessageCanvas.visibleLines > 0
                && current() == MyMIDlet.messageCanvas);
    }

    /** Waits for the dialog's end state (4 sent, 5 failed) and returns it. */
    protected static int awaitSmsResult() {
        waitFor("the SMS result", () -> !MessageCanvas.busy && Controller.getState() >= 4);
        return Controller.getState();
    }

    protected static void closeSmsDialog() {
        pressOnMessage(KEY_0);
        waitFor("the dialog to close", () -> !MessageCanvas.active && MessageCanvas.lines == null);
    }

    protected static String hint() {
        return (String)privateStatic(MessageCanvas.class, "hintText");
    }
}
