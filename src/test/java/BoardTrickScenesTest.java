/*
 * Plays tricks 3, 4 and 5 through key presses on a running game and checks the screens' static
 * state after each step. All tests share the one game started in start(). Each test opens a trick
 * with perform and leaves through quitTrick, directly or through endConfirm. The helpers toBoard,
 * toMarking and toMoves replay the fixed opening dialogs so that a test begins at the step it
 * checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tricks 3-5, whose maps load straight from the menu, and the rules they rest on. */
public class BoardTrickScenesTest extends TrickTestSupport {

    /**
     * Runs once for the whole class, so every test must leave the trick it opened before the next
     * one starts.
     */
    @BeforeClass
    public static void start() {
        startToMainMenu();
        unlockAllTricks();
    }

    private static void answerText(int textIndex) {
        // Spaces are removed on both sides, so only the characters are compared.
        assertEquals(GameScreen.strings[textIndex].replace(" ", ""), dialogText().replace(" ", ""));
        answer(KEY_5);
    }

    /**
     * The end: after a performance started straight from the trick list (startedFromTrickList) the
     * confirm asks for 5, which opens the in-game trick menu; otherwise it points at the left soft
     * key.
     */
    private static void endConfirm(boolean acquired) {
        press(KEY_5);
        // Text 16 is the confirm after a performance started from the trick list, and 15 is the
        // other one.
        answerText(acquired ? 16 : 15);
        settle();
        press(KEY_5);
        if (acquired) {
            waitFor("the trick menu", () -> MenuScreen.state == 1);
            assertArrayEquals(split(7), MenuScreen.menuItems);
        } else {
            settle();
            assertEquals(-1, MenuScreen.state);
            openGameMenu();
        }
        quitTrick();
    }

    private static int scroll() {
        // The board window's first item, which moves in steps of 4, one row.
        return number(BoardScreen.class, "scrollOffset");
    }

    private static boolean toBoard() {
        perform(3);
        // Read before the dialogs, right after perform, for endConfirm to choose its branch.
        boolean acquired = GameCanvas.startedFromTrickList;
        for (int textIndex = 0; textIndex < 3; textIndex++) {
            answerText(textIndex);
        }
        waitFor("the board", () -> BoardScreen.subState == 3);
        return acquired;
    }

    @Test
    public void boardScreenScrollsAndShowsTheBonusSymbol() {
        boolean acquired = toBoard();
        press(DOWN);
        // One DOWN moves the window a row of four, from 0 to 4.
        assertEquals(4, scroll());
        press(UP);
        assertEquals(0, scroll());
        press(KEY_5);
        answerText(3);
        waitFor("the crystal ball", () -> strip(33) == 0);
        waitFor("the bonus symbol", () -> BoardScreen.subState == 6);
        assertNotNull(GameResources.measureSprite(null, GameResources.listSets, 0, 0, 1, number(BoardScreen.class, "bonusValue")));
        answerText(4);
        waitFor("the last step", () -> BoardScreen.subState == 7);
        endConfirm(acquired);
    }

    /** Four rows of four: the window stops at 0 and at 84, whose last row holds 97-99. */
    @Test
    public void boardScrollStopsAtBothEnds() {
        toBoard();
        press(UP);
        assertEquals(0, scroll());
        // 22 presses is more than the 21 rows to 84, so the last press shows that the window stays
        // at 84.
        pressTimes(DOWN, 22);
        assertEquals(84, scroll());
        press(UP);
        // One UP from the bottom goes back a single row: 84 - 4 = 80.
        assertEquals(80, scroll());
        quitTrick();
    }

    private static void toMarking() {
        perform(4);
        answerText(5);
        waitFor("the shuffle hint", () -> TileBoardScreen.phase == 1);
        // Pressing 0 at the shuffle hint goes straight to text 6 and skips the spell and the
        // spread.
        press(KEY_0);
        answerText(6);
        waitFor("marking", () -> TileBoardScreen.phase == 7);
    }

    @Test
    public void tileBoardRunsFromTheOpeningToTheEndConfirm() {
        perform(4);
        boolean acquired = GameCanvas.startedFromTrickList;
        answerText(5);
        waitFor("the shuffle hint", () -> TileBoardScreen.phase == 1);
        press(KEY_5);
        waitFor("the spell", () -> strip(34) == 0);
        waitFor("the spread", () -> TileBoardScreen.phase == 5);
        press(KEY_0);
        answerText(6);
        waitFor("marking", () -> TileBoardScreen.phase == 7);
        for (int i = 0; i < 5; i++) {
            // The first pass adds no move, so tiles 0 to 4 of row 0 are marked in turn.
            pressTimes(RIGHT, i == 0 ? 0 : 1);
            press(KEY_5);
            // 53 is a marked tile's value here, and 52 an unmarked one's.
            assertEquals(53, TileBoardScreen.cells[0][i][2]);
        }
        answerText(7);
        press(KEY_5);
        answerText(8);
        waitFor("the turned cards", () -> TileBoardScreen.phase == 16);
        endConfirm(acquired);
    }

    /** 5 marks and unmarks; the cursor wraps in its row and column (left of tile 0 is tile 4). */
    @Test
    public void tileBoardMarksUnmarksAndWrapsTheCursor() {
        toMarking();
        press(LEFT);
        // LEFT from tile 0 wraps to the end of its row, tile 4.
        assertEquals(4, TileBoardScreen.cursor);
        press(KEY_5);
        assertEquals(53, TileBoardScreen.cells[0][4][2]);
        press(KEY_5);
        assertEquals(52, TileBoardScreen.cells[0][4][2]);
        press(RIGHT);
        assertEquals(0, TileBoardScreen.cursor);
        press(UP);
        // UP from tile 0 wraps in its column to tile 5, and DOWN comes back to 0.
        assertEquals(5, TileBoardScreen.cursor);
        press(DOWN);
        assertEquals(0, TileBoardScreen.cursor);
        for (int i = 0; i < 4; i++) {
            pressTimes(RIGHT, i == 0 ? 0 : 1);
            press(KEY_5);
        }
        // Four marks keep marking open, and the fifth mark below moves the phase to 8.
        assertEquals(7, TileBoardScreen.phase);
        press(RIGHT);
        press(KEY_5);
        assertEquals(8, TileBoardScreen.phase);
        quitTrick();
    }

    private static void toMoves() {
        for (int textIndex = 9; textIndex <= 12; textIndex++) {
            answerText(textIndex);
        }
        // One more 5 after text 12 before the moves begin.
        answer(KEY_5);
        waitFor("the moves", () -> ShuffleScene.state == 5);
    }

    @Test
    public void shuffleSceneExplainsMovesAndSettles() {
        perform(5);
        boolean acquired = GameCanvas.startedFromTrickList;
        for (int textIndex = 9; textIndex <= 12; textIndex++) {
            answerText(textIndex);
        }
        // Strings 13 and 14 are shown as a single dialog.
        assertEquals(GameScreen.strings[13] + GameScreen.strings[14], dialogText());
        answer(DOWN);
        press(KEY_5);
        toMoves();
        // 19 further moves leave the scene in state 5 until the next 5.
        pressTimes(KEY_5, 19);
        assertEquals(5, ShuffleScene.state);
        press(KEY_5);
        waitFor("the turned card", () -> ShuffleScene.state == 6 && strip(35) == 0);
        waitFor("the end", () -> ShuffleScene.state == 7);
        endConfirm(acquired);
    }

    /** Moves never stay on a cell; 0 settles the turned card on the cursor's cell at once. */
    @Test
    public void shuffleZeroSettlesOnTheCursor() {
        perform(5);
        toMoves();
        int last = -1;
        for (int i = 0; i < 3; i++) {
            press(KEY_5);
            int cell = number(ShuffleScene.class, "lastIndex");
            // Each move lands on a different cell from the previous one.
            assertNotEquals(last, cell);
            last = cell;
        }
        press(KEY_0);
        waitFor("the turned card", () -> ShuffleScene.state >= 6);
        int cell = number(ShuffleScene.class, "lastIndex");
        // The card's x is its column's centre. With a width of 240, cell 4 is column 1: 80 + 40 =
        // 120.
        assertEquals(GameCanvas.screenWidth / 3 * (cell % 3) + GameCanvas.screenWidth / 6, sprite(35).position[0]);
        quitTrick();
    }
}
