import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trick list on a fresh save, and GameCanvas's entry rule for use counts on trick 4, the one
 * unlocked.
 */
public class TrickListTest extends TrickTestSupport {

    @BeforeClass
    public static void start() {
        startToMainMenu();
    }

    @Test
    public void trickListShowsLockedTricksAndOffersPurchase12() {
        chooseTrick(0);
        cancelPurchase(12);
        for (int k = 0; k < 6; k++) {
            assertEquals(k == 4 ? line(2, 4) : line(6, 4), GameCanvas.menuItems[k]);
        }
        assertFalse(GameCanvas.itemRestricted[0]);
        pressTimes(DOWN, 4);
        press(FIRE);
        settle();
        assertTrue(isMenu(7));
    }

    /** Counts 4 and 10 (spare) of trick 4 after a fresh start are 1 and 1. */
    @Test
    public void performEntryRuleForUseCounts() {
        startTrick(4, 0);
        waitForStage(4);
        quitTrick();
        // a spare count plays without taking a count
        press(FIRE);
        waitForStage(4);
        assertEquals(1, GameCanvas.itemCounters[4]);
        quitTrick();
        // the last count and no spare: item 10 (continue) is offered; cancelled, nothing is taken
        GameCanvas.itemCounters[10] = 0;
        press(FIRE);
        cancelPurchase(10);
        assertTrue(isMenu(7));
        assertEquals(1, GameCanvas.itemCounters[4]);
        // paid: the spare it gives is checked before charging, so the count stays
        MessageCanvas.tally = 2;
        press(FIRE);
        waitForStage(4);
        assertEquals(1, GameCanvas.itemCounters[10]);
        assertEquals(1, GameCanvas.itemCounters[4]);
        quitTrick();
        // counts left and no spare: one is taken
        GameCanvas.itemCounters[10] = 0;
        GameCanvas.itemCounters[4] = 3;
        press(FIRE);
        waitForStage(4);
        assertEquals(2, GameCanvas.itemCounters[4]);
        quitTrick();
    }
}
