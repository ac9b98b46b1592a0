import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story mode, played as one player's session: each test is one part of it and goes on from
 * where the one before it left the game (the game is all statics, one per JVM), so they run in
 * name order. The story is stage 1; its save point comes before the purchase gate (item 13).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryModeTest extends GameTestSupport {

    @BeforeClass
    public static void start() {
        startToMainMenu();
        // The first visit runs the anti-tamper check before the menu reads keys (and drops any).
        waitFor("the main menu to read keys", () -> !(Boolean)privateStatic(GameCanvas.class, "firstRun"));
        sleep(300);
    }

    @Test
    public void a_continueWithoutASaveShowsTheNoSaveMessage() {
        press(FIRE);                                   // start
        choose(1);                                     // continue
        waitForText(GameResources.getString(4, 10));   // "no save"
        press(KEY_5);
        // After the message the game starts a new one: the opening (stage 39) on map 18.
        waitFor("the opening", () -> ScriptRunner.currentStage == 39 && GameScreen.currentScreen == 18);
    }

    @Test
    public void b_storyRunsThroughTheBoardTrickAndBackIntoTheScript() {
        // The opening plays to its end (wt), where only '#' goes on, into the story on map 6.
        waitFor("the end of the opening", () -> ScriptRunner.mode == 2 && TextDialog.lines == null);
        assertTrue(GameResources.letterboxOn);
        hold(POUND, () -> GameScreen.currentScreen == 6);
        assertEquals(1, ScriptRunner.currentStage);
        waitForText("你好，年轻人。你想学魔术吗？");
        assertEquals("师父", TextDialog.title);
        advanceUntil("the choice", () -> TextDialog.mode == 6 && TextDialog.lines != null);
        assertArrayEquals(new String[] { "请师父先表演一个魔术", "我还没想好" }, TextDialog.lines);
        assertFalse(GameResources.letterboxOn);
        advanceUntil("the Board trick", () -> GameScreen.stage == 3 && GameScreen.currentScreen == 3);
        // The trick's last key hands back to chapter 4 (tr3.0.4) on the story map.
        advanceUntil("the boy's line", () -> "太神奇了！".equals(line()));
        assertEquals(-1, GameScreen.stage);
        assertEquals(6, GameScreen.currentScreen);
        assertEquals("少年", TextDialog.title);
        assertEquals(2, edgeStrip(0));                 // ed0.2.1: the master with the sparkle
        assertEquals(1, edgeStrip(GameCanvas.screenWidth));  // ed1.2.0: the boy
        // bs1.2.1 unlocks trick 0; bt on that slot jumps to chapter 5.
        advanceUntil("chapter 5", () -> line() != null && line().startsWith("我把“心灵开关”"));
        assertTrue(GameCanvas.itemRestricted[0]);
    }

    @Test
    public void c_savePointWritesMagic1AndShowsTheSavedMessage() throws Exception {
        advanceUntil("the saved message", () -> GameResources.getLine(GameResources.strings[4], 4, '\n', true).equals(line()));
        RecordStore slot = RecordStore.openRecordStore("magic1", false);
        assertEquals(1, slot.getNumRecords());
        slot.closeRecordStore();
    }

    @Test
    public void d_unpaidPurchaseGateRunsOnToTheClosingScreen() {
        advanceUntil("the purchase of item 13", () -> current() instanceof MessageCanvas);
        // MessageCanvas.run reads the key and then clears it in a loop, so a key landing in
        // between is lost; a player presses again.
        for (int i = 0; i < 5 && current() instanceof MessageCanvas; i++) {
            pressOnMessage(SOFT_RIGHT);
            for (int t = 0; t < 20 && current() instanceof MessageCanvas; t++) {
                sleep(50);
            }
        }
        waitForText("等你准备好了，再来找我吧。");
        advanceUntil("the closing screen", () -> GameScreen.currentScreen == 17 && ScriptRunner.mode == 2);
        assertEquals(105, GameCanvas.gameState);
    }

    @Test
    public void e_poundOnTheClosingScreenReturnsToTheMainMenu() {
        hold(POUND, () -> GameCanvas.gameState == 101);
        assertTrue(GameScreen.stopped);
    }

    @Test
    public void f_continueWithASaveResumesWhereItWasSaved() {
        choose(1);
        waitForText(GameResources.getString(4, 8));    // load confirm
        press(KEY_5);
        // The save point's next lines: the master, then the gate.
        waitForText("接下来的故事，要开启新的篇章。");
        assertEquals(1, ScriptRunner.currentStage);
        assertEquals(6, GameScreen.currentScreen);
    }

    @Test
    public void g_paidPurchaseGateLoadsAndPlaysStage19() {
        MessageCanvas.tally = 2;                       // two messages already paid
        advanceUntil("stage 19", () -> ScriptRunner.currentStage == 19);
        assertEquals(1, GameCanvas.itemCounters[13]);
        waitForText("欢迎来到新的篇章！");
        // Its pl4 plays trick 4 (TileBoardScreen).
        advanceUntil("trick 4", () -> GameScreen.stage == 4 && GameScreen.currentScreen == 4);
    }

    @Test
    public void h_newGameConfirmsTheOverwriteAndPoundSkipsTheOpening() {
        advanceUntil("the trick's first phase", () -> TileBoardScreen.phase == 1);
        hold(SOFT_LEFT, () -> MenuScreen.state == 0);  // in-game menu, quit is its last entry
        while (MenuScreen.menuSelection[0] != 5) {
            press(DOWN);
        }
        press(FIRE);
        waitForText(GameResources.getString(6, 0));
        press(KEY_5);
        waitFor("the menu", () -> GameCanvas.gameState == 101);
        choose(0);                                     // new game
        waitForText(GameResources.getLine(GameResources.strings[4], 0, '\n', true));
        press(KEY_5);
        waitForText("很久以前，有一位想成为魔术师的少年……");
        assertEquals(18, GameScreen.currentScreen);
        press(POUND);                                  // during the fade
        waitFor("the story", () -> ScriptRunner.currentStage == 1 && GameScreen.currentScreen == 6);
    }

    /** Chooses entry index of the start submenu. */
    static void choose(int index) {
        waitFor("the start submenu", () -> GameCanvas.gameState == 101 && GameCanvas.menuItems.length == 3
                && GameCanvas.keyReleaseFlag == 0);
        sleep(300);
        while ((Byte)privateStatic(GameCanvas.class, "subMenuChoice") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The strip the story's character (type 2) at screen x shows, -1 when hidden. */
    static int edgeStrip(int x) {
        for (Object o : GameScreen.objects) {
            Sprite sprite = (Sprite)o;
            if (sprite.frames != null && sprite.state[4] == 2 && sprite.position[0] == x) {
                return sprite.state[5];
            }
        }
        throw new AssertionError("no character at x " + x);
    }

    static String line() {
        String[] lines = TextDialog.lines;
        return lines == null || lines.length == 0 ? null : String.join("", lines);
    }

    static void waitForText(String text) {
        waitFor("\"" + text + "\"", () -> text.equals(line()));
    }

    /** Plays on with '5' through dialogs and the Board trick's waits until the condition holds. */
    static void advanceUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            boolean boardWaits = GameScreen.stage == 3 && (BoardScreen.subState == 3 || BoardScreen.subState == 7);
            if (current() instanceof GameCanvas && (TextDialog.lines != null && TextDialog.mode != 4 || boardWaits)) {
                press(KEY_5);
            } else {
                sleep(50);
            }
        }
    }
}
