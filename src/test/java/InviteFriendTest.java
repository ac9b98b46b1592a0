import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Invite a friend from the in-game menu; the SMS goes out through the SMS stand-in. */
public class InviteFriendTest extends SmsPlaySupport {

    @Test
    public void inviteAFriendFromTheInGameMenu() throws Exception {
        startToMainMenu();
        enterTrick();
        openGameMenu();
        select("invite", () -> MenuScreen.menuSelection[0], 4);
        assertEquals(GameResources.getString(1, 4), MenuScreen.menuItems[4]);

        // Back clears the number: no dialog, nothing sent.
        form("13800138000", "backCommand");
        assertNull(InviteFriendScreen.inviteNumber);
        sleep(500);
        assertFalse(MessageCanvas.active);

        // Send keeps it: back in the game the SMS dialog shows the invite text.
        form("13800138000", "sendCommand");
        awaitSmsDialog();
        assertEquals(GameResources.getString(4, 25) + "13800138000" + GameResources.getString(4, 26),
                String.join("", MessageCanvas.lines));
        String text = GameResources.getString(4, 23) + GameResources.getString(4, 24);
        pressOnMessage(KEY_5);
        assertEquals("sent", 4, awaitSmsResult());
        assertTrue(printed().contains("SMS to 13800138000: " + text));
        assertEquals("==操作成功==", hint());
        closeSmsDialog();
        waitFor("the game again", () -> current() == MyMIDlet.mainScreen && MenuScreen.state == 0);
        assertNull(InviteFriendScreen.inviteNumber);

        // An empty number sends nothing.
        form("", "sendCommand");
        assertNull(InviteFriendScreen.inviteNumber);
        sleep(500);
        assertFalse(MessageCanvas.active);
        assertEquals(1, printed().split("SMS to ", -1).length - 1);
    }

    /** Opens the invite Form from the menu (empty each time), types number, gives the command. */
    private static void form(String number, String command) throws Exception {
        pressUntil("the invite Form", FIRE, () -> current() instanceof Form);
        Form form = (Form)current();
        TextField field = (TextField)privateStatic(InviteFriendScreen.class, "phoneField");
        assertEquals("", field.getString());
        field.setString(number);
        InviteFriendScreen screen = (InviteFriendScreen)privateStatic(InviteFriendScreen.class, "instance");
        screen.commandAction((Command)privateStatic(InviteFriendScreen.class, command), form);
        waitFor("the Form to close", () -> current() != form);
    }
}
