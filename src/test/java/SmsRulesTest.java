/*
 * Calls Controller, MessageCanvas.showDialog and GameResources.requestPayment and purchaseItem
 * directly, counting sent messages by searching captured standard output. The dialog blocks its
 * caller, so dialog() runs it on its own thread while keys are pressed from the test thread, and
 * the FutureTask later gives the dialog's boolean. MessageCanvas.tally is shared static state, so
 * each test that sets it puts it back to 0 for the tests after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the SMS play tests (purchase, invite, in-game menu) rest on: Controller's states, the
 * SMS dialog's keys and tally, the stored tally in requestPayment and what purchaseItem gives per
 * item. A paid purchase here comes only from a tally stored by this test code; the billing
 * stand-in refuses every 106 number.
 */
public class SmsRulesTest extends SmsPlaySupport {

    @BeforeClass
    public static void start() {
        // Only the game is started; these tests need no menu.
        startGame();
    }

    /** Runs call on its own thread (the SMS dialog blocks its caller) and waits for the dialog. */
    private static FutureTask<Boolean> dialog(Callable<Boolean> call) {
        FutureTask<Boolean> task = new FutureTask<Boolean>(call);
        new Thread(task).start();
        // The task is returned only once the dialog is showing, so the presses that follow land on
        // it.
        awaitSmsDialog();
        return task;
    }

    private static int sent(String number) {
        // A split with limit -1 keeps the trailing empty piece, so the count is pieces minus one;
        // two sends give three pieces and a count of 2.
        return printed().split("SMS to " + number + ": ", -1).length - 1;
    }

    @Test
    public void controllerSendsThroughTheSmsServiceAndBillingRefuses() throws Exception {
        Controller controller = Controller.open(0);
        assertEquals(0, Controller.getState());
        // sendMessage returns the end state, 4 on success, and getState reads back the same value.
        assertEquals(4, controller.sendMessage("13900000001", "hello"));
        waitFor("state 4", () -> Controller.getState() == 4);
        assertEquals(1, sent("13900000001"));

        // A 106 number fails with state 5 and prints nothing.
        assertEquals(5, controller.sendMessage("106600000000", "YXBY10"));
        assertEquals(5, Controller.getState());
        assertEquals(0, sent("106600000000"));
        // Opening again resets the state, so a failed send does not leak into the next dialog.
        Controller.open(0);
        assertEquals("a new dialog starts at 0", 0, Controller.getState());
    }

    @Test
    public void dialogTallyCountsEachSentMessageAndClearsOnFullSuccess() throws Exception {
        MessageCanvas.tally = 2;
        // With a repeat count of 3, one confirming 5 sends three messages; full success returns
        // true and clears a tally of 2 to 0.
        FutureTask<Boolean> ok = dialog(() -> MessageCanvas.showDialog(0, "13900000002", "hi", "text", 3));
        pressOnMessage(KEY_5);
        waitFor("three messages", () -> sent("13900000002") == 3);
        assertEquals(4, awaitSmsResult());
        closeSmsDialog();
        assertTrue(ok.get(5, TimeUnit.SECONDS));
        assertEquals(0, MessageCanvas.tally);

        MessageCanvas.tally = 1;
        FutureTask<Boolean> refused = dialog(() -> MessageCanvas.showDialog(0, "106600000000", "pay", "text", 3));
        pressOnMessage(FIRE); // fire confirms too
        assertEquals(5, awaitSmsResult());
        closeSmsDialog();
        assertFalse(refused.get(5, TimeUnit.SECONDS));
        assertEquals("a failure keeps the tally", 1, MessageCanvas.tally);
        MessageCanvas.tally = 0;
    }

    @Test
    public void dialogScrollsLongTextWithinItsBoundsTakesEveryKeyAndCancelSendsNothing() throws Exception {
        // The number of lines that fit the dialog's text area; two rows more than that leave
        // exactly two lines to scroll.
        int fit = (MessageCanvas.screenHeight - 20) / GameResources.fontHeight;
        String[] rows = new String[fit + 2];
        Arrays.fill(rows, "行");
        FutureTask<Boolean> cancelled = dialog(() -> MessageCanvas.showDialog(0, "13900000003", "x",
                String.join("\n", rows), 1));
        assertEquals(fit, MessageCanvas.visibleLines);
        pressOnMessage(UP);
        // UP at the top keeps the offset at 0.
        assertEquals(0, MessageCanvas.scrollOffset);
        pressOnMessage(DOWN);
        pressOnMessage(DOWN);
        pressOnMessage(DOWN);
        assertEquals("stops at the last page", 2, MessageCanvas.scrollOffset);
        pressOnMessage(UP);
        assertEquals(1, MessageCanvas.scrollOffset);
        for (int i = 0; i < 8; i++) { // no key is lost while the dialog's loop runs
            pressOnMessage(DOWN);
            assertEquals(2, MessageCanvas.scrollOffset);
            pressOnMessage(UP);
            assertEquals(1, MessageCanvas.scrollOffset);
        }
        // The right soft key cancels: the dialog returns false and sends nothing.
        pressOnMessage(SOFT_RIGHT);
        assertFalse(cancelled.get(5, TimeUnit.SECONDS));
        assertEquals(0, sent("13900000003"));
    }

    @Test
    public void storedTallyPaysFirstAndAShortTallyAsksOnlyForTheRest() throws Exception {
        MessageCanvas.tally = 3;
        // A tally of 3 covers the 2 messages needed and leaves 1, without opening a dialog.
        assertTrue(GameResources.requestPayment(12, 2));
        assertEquals(1, MessageCanvas.tally);
        assertFalse("no dialog", MessageCanvas.active);

        // With 1 stored, the second call asks only for the missing message: repeatCount is 1 and
        // the text puts the count 1 between strings 27, 28 and 29.
        FutureTask<Boolean> rest = dialog(() -> GameResources.requestPayment(12, 2));
        assertEquals(1, MessageCanvas.repeatCount);
        assertEquals(GameResources.getString(4, 27) + "1" + GameResources.getString(4, 28) + "1"
                + GameResources.getString(4, 29), String.join("", MessageCanvas.lines));
        assertEquals(GameResources.servicePhone, MessageCanvas.title);
        pressOnMessage(KEY_5);
        assertEquals(5, awaitSmsResult());
        closeSmsDialog();
        // The refused send returns false and keeps the stored 1.
        assertFalse(rest.get(5, TimeUnit.SECONDS));
        assertEquals(1, MessageCanvas.tally);
        MessageCanvas.tally = 0;
    }

    @Test
    public void purchaseItemGivesEachKindOfItem() {
        // Expected arrays start from the same zeroed state as the fresh game arrays, and each
        // purchase below updates them by what it should change.
        byte[] counters = new byte[14];
        boolean[] open = new boolean[6];
        GameCanvas.itemCounters = new byte[14];
        GameCanvas.itemRestricted = new boolean[6];

        // At 2 messages per purchase, a tally of 8 pays for exactly four.
        MessageCanvas.tally = 8; // four purchases paid by this test
        assertTrue(GameResources.purchaseItem(3, 2)); // a trick: 10 more uses, opened
        counters[3] = 11;
        open[3] = true;
        assertTrue(GameResources.purchaseItem(8, 2)); // a trick's continuation: opens trick 2
        counters[8] = 1;
        open[2] = true;
        assertTrue(GameResources.purchaseItem(13, 2)); // the new chapter: its count only
        counters[13] = 1;
        assertArrayEquals(counters, GameCanvas.itemCounters);
        assertArrayEquals(open, GameCanvas.itemRestricted);
        assertTrue(GameResources.purchaseItem(12, 2)); // all tricks
        assertArrayEquals(new boolean[] { true, true, true, true, true, true }, GameCanvas.itemRestricted);
        assertEquals(1, GameCanvas.itemCounters[12]);

        MessageCanvas.tally = 2;
        // Items 14 and -1 fall outside 0 to 13 and are refused.
        assertFalse(GameResources.purchaseItem(14, 2));
        assertFalse(GameResources.purchaseItem(-1, 2));
        assertEquals("nothing charged outside 0-13", 2, MessageCanvas.tally);
        MessageCanvas.tally = 0;
    }
}
