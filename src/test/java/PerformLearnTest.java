import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Perform and learn from a trick's submenu. */
public class PerformLearnTest extends TrickTestSupport {

    @BeforeClass
    public static void start() {
        startToMainMenu();
    }

    @Test
    public void performFirstIsFreeLaterTakesACountOrOffersAPurchase() {
        // trick 4 loads its map straight away: no script, no count taken
        startTrick(4, 0);
        waitForStage(4);
        assertEquals(2, ScriptRunner.mode);
        assertEquals(1, GameCanvas.itemCounters[4]);
        quitTrick();
        toMainMenu();
        unlockAllTricks();
        // trick 0 first plays its stage 35 script, which starts the scene
        startTrick(0, 0);
        waitFor("stage 35", () -> ScriptRunner.currentStage == 35);
        assertTrue(dialogText().contains(line(2, 0)));
        answer(KEY_5);
        answer(KEY_5);
        waitForStage(0);
        assertEquals(0, GameCanvas.itemCounters[0]);
        quitTrick();
        // no count left: item 0 is offered; paid, it gives 11 counts and the performance takes one
        press(FIRE);
        cancelPurchase(0);
        MessageCanvas.tally = 2;
        press(FIRE);
        waitForStage(0);
        assertEquals(2, ScriptRunner.mode);
        assertEquals(10, GameCanvas.itemCounters[0]);
        quitTrick();
    }

    @Test
    public void learnPlaysTheTricksScriptOrOffersAPurchase() {
        startTrick(4, 1);
        waitFor("stage 32", () -> ScriptRunner.currentStage == ScriptRunner.stageOrder[4]);
        assertTrue(dialogText().startsWith(line(2, 4)));
        answer(KEY_5);
        answer(KEY_5);
        waitFor("the trick submenu", () -> GameCanvas.gameState == 101);
        settle();
        assertTrue(isMenu(7));
        assertEquals(1, GameCanvas.itemCounters[4]);
        // trick 1 has no count: learning it offers item 1
        toMainMenu();
        unlockAllTricks();
        startTrick(1, 1);
        cancelPurchase(1);
        assertTrue(isMenu(7));
    }
}
