/*
 * Plays tricks 0, 1 and 2 after unlocking every trick, starting each through performFirst, which
 * waits for its script stage, answers two dialogs with 5 and waits for the scene to run. The
 * checks read the strip (state[5]) of sprites found by type, along with static fields of
 * SwitchScene, PinPuzzle and EventScene. The game is one session shared by all tests, and each
 * test starts again from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tricks 0-2, each started from the menu by its first-performance script (35-37). */
public class ScriptedTrickScenesTest extends TrickTestSupport {

    @BeforeClass
    public static void start() {
        startToMainMenu();
        // Needs the main menu from the line above, because unlockAllTricks starts from it and
        // returns there.
        unlockAllTricks();
    }

    private static void performFirst(int k) {
        startTrick(k, 0);
        // The first-performance script of trick k runs as stage 35 + k, so trick 1 waits for stage
        // 36.
        waitFor("stage " + (35 + k), () -> ScriptRunner.currentStage == 35 + k);
        answer(KEY_5);
        answer(KEY_5);
        waitForStage(k);
    }

    /** The switch phases run 00, 01, 11, 10 and choose pictures 20-23. */
    private static int phase() {
        // Strips 24 and 25 act as two bits, mapped in the order 00, 01, 11, 10; for example strips
        // 1 and 0 give index 2, which is phase 3 and picture 23.
        return new int[] { 0, 1, 3, 2 }[strip(24) * 2 + strip(25)];
    }

    private static void waitForNextPhase() {
        int now = phase();
        // The phase is read once before the wait, so the condition compares against the phase at
        // the time of the call.
        waitFor("the switches to change", () -> phase() != now);
    }

    @Test
    public void switchSceneLocksAPhaseAndRevealsItsPicture() {
        performFirst(0);
        waitForNextPhase();
        press(KEY_0);
        int chosen = 20 + phase();
        // Once locked, all four picture sprites show strip 1 until the reveal.
        assertFalse(SwitchScene.awaitingChoice);
        for (int type = 20; type <= 23; type++) {
            assertEquals(1, strip(type));
        }
        // a second 0 in the round, at another phase, changes nothing
        waitForNextPhase();
        press(KEY_0);
        waitFor("the reveal", () -> strip(chosen) == 2);
        for (int type = 20; type <= 23; type++) {
            assertEquals(type == chosen ? 2 : 1, strip(type));
        }
        // A new round is awaiting a choice again, with the chosen picture back at strip 0.
        waitFor("a new round", () -> SwitchScene.awaitingChoice && strip(chosen) == 0);
        press(KEY_0);
        assertFalse(SwitchScene.awaitingChoice);
        assertEquals(1, strip(chosen));
    }

    @Test
    public void pinPuzzleMovesThePinToTheSlotOfItsKey() {
        performFirst(1);
        // Pairs of key and slot: slot sprites are types 26 to 28 and the pin is type 29, so KEY_0
        // sends the pin to slot 2 (type 28).
        int[][] keySlots = { { KEY_0, 2 }, { SOFT_RIGHT, 0 }, { FIRE, 1 } };
        for (int[] keySlot : keySlots) {
            int slot = keySlot[1];
            press(keySlot[0]);
            waitFor("the pin in slot " + slot, () -> PinPuzzle.phase == 3 && strip(26 + slot) == 1);
            assertEquals(PinPuzzle.slotPositions[slot][0], sprite(29).position[0]);
            press(KEY_5);
            waitFor("the pin back", () -> PinPuzzle.phase == 0 && strip(26 + slot) == 0);
            assertEquals(PinPuzzle.centerX, sprite(29).position[0]);
        }
    }

    @Test
    public void eventSceneDrawsPicksAndEndsWhenIdle() {
        performFirst(2);
        int last = strip(30);
        for (int i = 0; i < 2; i++) {
            press(KEY_5);
            // Result strips run from 8 to 11, so the pick is strip minus 8; a strip of 10 gives
            // pick 2, which the next choice then shows as strip 2.
            waitFor("the result", () -> strip(30) >= 8 && strip(30) <= 11);
            int pick = strip(30) - 8;
            waitFor("the next choice", () -> EventScene.choosing);
            assertEquals(pick, strip(30));
            assertNotEquals(last, pick);
            last = pick;
        }
        // a fresh scene (paid from a stored tally) left idle ends by itself
        quitTrick();
        MessageCanvas.tally = 2;
        // FIRE on the menu that quitTrick leaves starts trick 2 again.
        press(FIRE);
        waitForStage(2);
        EventScene.phaseStartTime = GameCanvas.frameCounter - 290; // stands in for 29 s of idling
        waitFor("the idle ending", () -> EventScene.finished && strip(31) >= 0);
        press(KEY_5);
        // The idle ending gives way to a new choice with strip 30 in the range 0 to 3.
        assertTrue(EventScene.choosing);
        assertTrue(strip(30) <= 3);
    }
}
