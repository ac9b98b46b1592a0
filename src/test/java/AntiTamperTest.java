import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sound question answered off, then the anti-tamper check on the first main-menu visit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AntiTamperTest extends GameTestSupport {

    @Test
    public void a_startKeepsTheOffAnswer() {
        startGame();
        press(DOWN);
        press(FIRE);
        waitFor("the opening dialog", () -> TextDialog.lines != null);
        assertFalse(GameResources.soundEnabled);
    }

    @Test
    public void b_checkRunsOnTheFirstMenuVisitAndStaysInForce() {
        // Its strings name no class, property or memory size of this host or program...
        for (int line : new int[] { 11, 15, 18 }) {
            try {
                Class.forName(GameResources.getString(4, line));
                fail(GameResources.getString(4, line));
            } catch (ClassNotFoundException expected) {
            }
        }
        assertNull(System.getProperty(GameResources.getString(4, 16)));
        assertNotEquals(Long.parseLong(GameResources.getString(4, 19)), Runtime.getRuntime().totalMemory());
        // ...yet it is in force: with the named property set, the first menu visit shows the
        // notice, opens siteUrl and ends the MIDlet.
        System.setProperty(GameResources.getString(4, 16), GameResources.getString(4, 17));
        Vector<String> requests = new Vector<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> requests.addElement(text));
        while (GameCanvas.gameState != 101) {
            if (TextDialog.lines != null) {
                press(KEY_5);
            }
            sleep(100);
        }
        waitFor("the notice", () -> TextDialog.lines != null
                && String.join("", TextDialog.lines).equals(GameResources.getString(4, 20)));
        press(KEY_5);
        waitFor("the MIDlet to end", () -> MyMIDlet.instance == null);
        assertTrue(requests.firstElement().endsWith("URL: http://localhost/"));
        assertTrue(GameCanvas.exitRequested);
    }
}
