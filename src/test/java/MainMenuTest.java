/*
 * Plays the main menu in a fixed order (methods sorted by name) on one MIDlet that is started once
 * in start. Each test relies on what the one before left behind: the highlighted entry, the sound
 * setting and the game state. The game thread and the test thread share only the game's static
 * fields. Before each key press, menuReady and waitIn make sure the menu loop is idle, so that the
 * key is read. The last test ends the MIDlet and reloads the saved settings to check what exit
 * stored.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu, played in order on one MIDlet; the sound question is answered on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameTestSupport {

    /**
     * The length of the short array kept as element 1 of loadingSet, read once loading has ended;
     * the first test expects 10.
     */
    static int loadingFrames;
    /**
     * A Vector, whose methods are synchronized, because the listener adds to it while the test
     * thread reads and clears it.
     */
    static final Vector<String> requests = new Vector<String>();

    @BeforeClass
    public static void start() {
        // Registered before the MIDlet starts, so no message is missed; only the text is kept,
        // which is where the platform request shows its URL.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> requests.addElement(text));
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "MyMIDlet" });
        // Both loadingSet entries and a progress of -1 are awaited before element 1 is cast,
        // because reading it earlier could find it missing.
        waitFor("the loading animation", () -> GameResources.loadingSet.size() == 2 && GameCanvas.loadingProgress == -1);
        loadingFrames = ((short[]) GameResources.loadingSet.elementAt(1)).length;
        waitFor("the sound question", () -> GameCanvas.gameState == 100);
    }

    /** Waits until the game thread sleeps in the named menu loop, so that a key is not lost. */
    static void waitIn(String loop) {
        // True only when a thread has the named method somewhere on its stack and its top frame is
        // a sleep, which means the loop sits idle between frames, ready for the next key.
        waitFor(loop, () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getMethodName().equals(loop) && stack[0].getMethodName().startsWith("sleep")) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    static void menuReady() {
        // Six entries tell the main list apart from the three-entry start submenu and the
        // seven-entry trick list.
        waitFor("the main menu", () -> GameCanvas.gameState == 101 && GameCanvas.menuItems.length == 6);
        waitIn("runMenu");
    }

    static int highlighted() {
        return number(GameCanvas.class, "highlightedIndex");
    }

    @Test
    public void a_startShowsLoadingThenKeepsTheSoundAnswer() {
        assertEquals(10, loadingFrames);
        assertEquals("开启声音吗？", GameResources.getString(6, 1));
        press(DOWN);
        assertEquals(1, GameCanvas.selectedItem);
        press(UP);
        press(FIRE);
        waitFor("the answer", () -> GameCanvas.gameState == 105);
        assertTrue(GameResources.soundEnabled);
    }

    @Test
    public void b_openingDialogEndsInTheMainMenu() {
        waitFor("the opening dialog", () -> TextDialog.lines != null);
        assertEquals("欢迎来到魔术世界！", String.join("", TextDialog.lines));
        press(KEY_5);
        waitFor("the second line", () -> TextDialog.lines != null && TextDialog.lines[0].startsWith("跟随师父"));
        press(KEY_5);
        menuReady();
        assertArrayEquals(new String[] { "开始游戏", "魔术列表", "游戏帮助", "声音设置", "更多游戏", "退出游戏" },
                GameCanvas.menuItems);
        assertTrue(GameResources.soundEnabled);
    }

    @Test
    public void c_mainMenuMovesOverSixEntriesAndOpensThem() throws Exception {
        // The highlight wraps around: UP from 0 goes to 5, and DOWN from 5 goes back to 0.
        assertEquals(0, highlighted());
        press(UP);
        assertEquals(5, highlighted());
        press(DOWN);
        assertEquals(0, highlighted());
        press(FIRE); // start: new game, continue, back
        waitFor("the start submenu", () -> GameCanvas.menuItems.length == 3);
        waitIn("runMenu");
        assertEquals("新游戏", GameCanvas.menuItems[0]);
        press(SOFT_RIGHT);
        menuReady();
        press(DOWN);
        press(FIRE); // tricks: six and back
        waitFor("the tricks menu", () -> GameCanvas.menuItems.length == 7);
        waitIn("runMenu");
        press(SOFT_RIGHT);
        menuReady();
        // Back keeps the highlight on tricks (1), so the next test's single DOWN lands on help
        // (2).
        assertEquals(1, highlighted());
    }

    @Test
    public void d_helpScrollsAndGoesBack() throws Exception {
        press(DOWN);
        assertEquals(2, highlighted());
        press(FIRE);
        waitFor("help", () -> GameCanvas.gameState == 103);
        waitIn("runMenuLoop");
        String text = String.join("\n", GameCanvas.aboutText);
        assertTrue(text.endsWith("#关于\n版本 1.0\n本游戏仅供娱乐。\n"));
        // The lines beyond one 300-pixel page, plus one. For example, with a font height of 20, 15
        // lines fit, so 30 lines give 16.
        int scrollMax = GameCanvas.aboutText.length + 1 - 300 / GameResources.fontHeight;
        assertTrue("the help text must be longer than the screen", scrollMax > 3);
        // Sums the heights of the last page's lines, from scrollMax - 1 up to the second-to-last
        // line, starting 1 pixel down. The whole page must fit in 300 pixels.
        int bottom = 1; // the last page as TextDialog.paintList lays it out: headings take 2 more
        for (int i = scrollMax - 1; i < GameCanvas.aboutText.length - 1; i++) {
            bottom += GameResources.fontHeight + (GameCanvas.aboutText[i].startsWith("#") ? 2 : 0);
        }
        assertTrue("the note's last line is cut off", bottom <= 300);
        // In help, selectedItem is the scroll position: three DOWN presses give 3, and one UP
        // gives 2.
        pressTimes(DOWN, 3);
        assertEquals(3, GameCanvas.selectedItem);
        press(UP);
        assertEquals(2, GameCanvas.selectedItem);
        press(FIRE); // help is left only by back
        assertEquals(103, GameCanvas.gameState);
        press(SOFT_RIGHT);
        menuReady();
    }

    @Test
    public void e_soundSettingOnOffAndBack() throws Exception {
        press(DOWN);
        assertEquals(3, highlighted());
        press(FIRE);
        waitFor("the sound setting", () -> GameCanvas.gameState == 107);
        waitIn("runMenuLoop");
        // The preselected answer follows the current setting: 0 while sound is on, and 1 once it
        // is off (see below).
        assertEquals(0, GameCanvas.selectedItem); // preselects on
        press(DOWN);
        press(FIRE);
        menuReady();
        assertFalse(GameResources.soundEnabled);
        press(FIRE);
        waitFor("the sound setting", () -> GameCanvas.gameState == 107);
        waitIn("runMenuLoop");
        assertEquals(1, GameCanvas.selectedItem);
        press(UP);
        press(FIRE);
        menuReady();
        assertTrue(GameResources.soundEnabled);
        press(FIRE);
        waitFor("the sound setting", () -> GameCanvas.gameState == 107);
        waitIn("runMenuLoop");
        // The last test relies on this answer, because exit saves the sound as off.
        press(SOFT_RIGHT); // back answers the question "开启声音吗？" with no
        menuReady();
        assertFalse(GameResources.soundEnabled);
    }

    @Test
    public void f_moreGamesRequestsTheSiteOnThisMachine() throws Exception {
        press(DOWN);
        assertEquals(4, highlighted());
        // Cleared so that only a message caused by this FIRE can satisfy the wait.
        requests.clear();
        press(FIRE);
        waitFor("the platform request", () -> !requests.isEmpty());
        assertTrue(requests.firstElement().endsWith("URL: http://localhost/"));
        menuReady();
        // The MIDlet stays alive after the request, and the menu keeps its highlight.
        assertEquals(4, highlighted());
        assertNotNull(MyMIDlet.instance);
    }

    @Test
    public void g_exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        press(DOWN);
        assertEquals(5, highlighted());
        press(FIRE);
        waitFor("the MIDlet to end", () -> MyMIDlet.instance == null);
        assertTrue(GameCanvas.exitRequested);
        // the saved setting is off (the sound-setting test ended on back)
        GameResources.soundEnabled = true;
        assertTrue(SaveManager.loadGame());
        assertFalse(GameResources.soundEnabled);
    }
}
