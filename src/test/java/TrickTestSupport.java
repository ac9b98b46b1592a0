import java.util.Arrays;

/**
 * Moves through the trick list, the trick submenu, dialogs and the in-game menu as a player does.
 * The menu and dialog loops clear the keys when they start and count a frame per pass, so a key is
 * pressed only after two more frames (settle).
 */
public abstract class TrickTestSupport extends GameTestSupport {

    /** Every trick test starts from the main menu. */
    @org.junit.Before
    public void atMainMenu() {
        toMainMenu();
    }

    protected static final int LEFT = -3;
    protected static final int RIGHT = -4;

    protected static void settle() {
        int frame = GameCanvas.frameCounter;
        waitFor("two frames", () -> GameCanvas.frameCounter >= frame + 2);
    }

    /** Answers the open text dialog. */
    protected static void answer(int key) {
        waitFor("a dialog", () -> TextDialog.lines != null);
        settle();
        press(key);
    }

    protected static String dialogText() {
        waitFor("a dialog", () -> TextDialog.lines != null);
        return String.join("", TextDialog.lines);
    }

    protected static String line(int stringIndex, int line) {
        return GameResources.getLine(GameResources.strings[stringIndex], line, '\n', true);
    }

    /** From the main menu, the trick list with trick k chosen. */
    protected static void chooseTrick(int k) {
        pressTimes(DOWN, (7 - number(GameCanvas.class, "highlightedIndex")) % 6);
        press(FIRE);
        settle();
        pressTimes(DOWN, k);
        press(FIRE);
    }

    /** From the main menu: trick k's submenu, then perform (0) or learn (1). */
    protected static void startTrick(int k, int entry) {
        chooseTrick(k);
        settle();
        pressTimes(DOWN, entry);
        press(FIRE);
    }

    /** Buys item 12 (every trick) with a stored tally, the code's own way of a paid purchase. */
    protected static void unlockAllTricks() {
        if (GameCanvas.itemRestricted[0]) {
            return;
        }
        MessageCanvas.tally = 2;
        chooseTrick(0);
        waitFor("every trick", () -> GameCanvas.itemRestricted[0] && GameCanvas.itemRestricted[5]);
        toMainMenu();
    }

    /** Waits for the SMS dialog, checks its text and cancels it with the right soft key. */
    protected static void cancelPurchase(int item) {
        waitFor("the SMS dialog", () -> current() instanceof MessageCanvas && MessageCanvas.lines != null);
        org.junit.Assert.assertEquals(GameCanvas.secondaryNames[item], String.join("", MessageCanvas.lines));
        pressOnMessage(SOFT_RIGHT);
        waitFor("the game screen", () -> current() == MyMIDlet.mainScreen);
        settle();
    }

    /** Ends the trick through the in-game menu (quit, confirm) and waits for the menu loop. */
    protected static void quitTrick() {
        openGameMenu();
        if (MenuScreen.state == 1) {
            press(UP); // back to the first list
            press(FIRE);
        }
        press(UP); // wraps to the last entry, quit
        press(FIRE);
        answer(KEY_5);
        waitFor("the menu", () -> GameCanvas.gameState == 101);
        settle();
    }

    protected static void toMainMenu() {
        if (GameCanvas.gameState == 105) {
            quitTrick();
        }
        while (GameCanvas.menuItems.length != 6) {
            press(SOFT_RIGHT);
            settle();
        }
    }

    /**
     * Waits for trick k's scene to run (update phase 4). A script's "tr" sets the stage before
     * loadLevel resets the phase, so a sprite of the new map or scene is waited for as well.
     */
    protected static void waitForStage(int k) {
        int type = new int[] { 24, 29, 31, 32, 34, 35 }[k];
        waitFor("stage " + k, () -> GameCanvas.gameState == 105 && GameScreen.stage == k
                && GameScreen.accessState(0, 0, false) == 4 && has(type));
    }

    /** Performs trick k from the main menu, paying with a stored tally when GameCanvas asks to. */
    protected static void perform(int k) {
        boolean asks = GameCanvas.itemUnlocked[k] && GameCanvas.itemCounters[6 + k] <= 0 && GameCanvas.itemCounters[k] <= 1;
        MessageCanvas.tally = (byte)(asks ? 2 : 0);
        startTrick(k, 0);
        waitForStage(k);
    }

    /** The first sprite of a type, or null; read from a copy, as the game thread fills the list. */
    protected static Sprite find(int type) {
        for (Object o : GameScreen.objects.toArray()) {
            Sprite s = (Sprite)o;
            if (s.frames != null && s.state[4] == type) {
                return s;
            }
        }
        return null;
    }

    protected static boolean has(int type) {
        return find(type) != null;
    }

    protected static Sprite sprite(int type) {
        Sprite s = find(type);
        if (s == null) {
            throw new AssertionError("no sprite of type " + type);
        }
        return s;
    }

    protected static int strip(int type) {
        return sprite(type).state[5];
    }

    protected static boolean isMenu(int stringIndex) {
        return Arrays.equals(split(stringIndex), GameCanvas.menuItems);
    }
}
