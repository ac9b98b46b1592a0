/*
 * Opens the trick list from the main menu, where the first entry shows the locked label, and buys
 * item 12 from it through the SMS dialog. The flags and counters are snapshotted first, to show
 * that neither a refused send nor a cancel changes them. Three paths are played in turn: billing
 * refuses the send (result 5), the right soft key cancels, and a stored tally of 2 pays at once,
 * with no dialog, unlocking all six tricks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A locked trick in the trick list offers item 12 ("all tricks") through the SMS dialog. */
public class PurchaseTest extends SmsPlaySupport {

    @Test
    public void purchaseOfALockedTrick() throws Exception {
        startToMainMenu();
        // Moves the main menu highlight, read through the private field highlightedIndex, to entry
        // 1 before choosing it.
        select("the tricks", () -> cursor("highlightedIndex"), 1);
        pressUntil("the trick list", FIRE, () -> GameCanvas.menuItems.length == 7);
        String locked = GameResources.getString(6, 4);
        assertEquals(locked, GameCanvas.menuItems[0]);
        // Clones, so that the later comparisons check against copies and not against the same
        // arrays the game changes.
        boolean[] restricted = GameCanvas.itemRestricted.clone();
        byte[] counters = GameCanvas.itemCounters.clone();

        pressUntil("the SMS dialog", FIRE, () -> MessageCanvas.active);
        awaitSmsDialog();
        assertEquals(GameCanvas.secondaryNames[12], String.join("", MessageCanvas.lines));
        assertTrue("the charge is shown", GameCanvas.secondaryNames[12].contains("2条短信，每条1元"));
        assertEquals(GameResources.servicePhone, MessageCanvas.title);
        assertTrue(MessageCanvas.footer.endsWith(GameCanvas.primaryNames[12]));
        // Two repeats, matching the two messages named in the charge text.
        assertEquals(2, MessageCanvas.repeatCount);
        pressOnMessage(DOWN);
        pressOnMessage(UP);
        assertEquals("the text fits, so it does not scroll", 0, MessageCanvas.scrollOffset);

        // The confirm key starts the send; the result is awaited, not read at once.
        pressOnMessage(KEY_5);
        assertEquals("refused by billing", 5, awaitSmsResult());
        assertEquals("==操作失败==", hint());
        closeSmsDialog();
        waitFor("the trick list", () -> current() == MyMIDlet.mainScreen);
        assertFalse(printed().contains("SMS to " + GameResources.servicePhone));
        assertArrayEquals("nothing unlocked", restricted, GameCanvas.itemRestricted);
        assertArrayEquals("no count given", counters, GameCanvas.itemCounters);
        assertEquals(0, MessageCanvas.tally);
        assertEquals(locked, GameCanvas.menuItems[0]);

        // The right soft key cancels without sending.
        pressUntil("the SMS dialog again", FIRE, () -> MessageCanvas.active);
        awaitSmsDialog();
        pressOnMessage(SOFT_RIGHT);
        waitFor("the dialog to close", () -> !MessageCanvas.active && current() == MyMIDlet.mainScreen);
        // Cancelling leaves the controller in state 0.
        assertEquals(0, Controller.getState());
        assertArrayEquals(restricted, GameCanvas.itemRestricted);

        // A stored tally (set here by test code) pays first: no dialog, every trick opens.
        MessageCanvas.tally = 2;
        // FIRE is pressed until entry 0 is relabelled with the unlocked name. This uses up the
        // tally, which falls from 2 to 0.
        pressUntil("the list relabelled", FIRE, () -> GameCanvas.menuItems[0].equals(GameResources.getString(2, 0)));
        assertFalse(MessageCanvas.active);
        assertEquals(0, MessageCanvas.tally);
        assertArrayEquals(new boolean[] { true, true, true, true, true, true }, GameCanvas.itemRestricted);
    }
}
