import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The in-game menu during a trick (strings[1]) and while the story waits (strings[10]). */
public class InGameMenuTest extends SmsPlaySupport {

    /** Chooses quit, entry index of the in-game menu, and confirms it. */
    private static void quit(int index) {
        select("quit", () -> MenuScreen.menuSelection[0], index);
        press(FIRE);
        waitFor("the quit confirm", () -> TextDialog.lines != null
                && TextDialog.lines[0].equals(GameResources.getString(6, 0)));
        press(KEY_5);
    }

    @Test
    public void inGameMenuDuringATrickAndWhileTheStoryWaits() {
        startToMainMenu();
        // The story: new game, '#' past the opening, then the menu on the first story dialog.
        pressUntil("the start submenu", FIRE, () -> GameCanvas.menuItems.length == 3);
        pressUntil("the opening", FIRE, () -> GameScreen.currentScreen == 18);
        // The first '#' may only end an opening caption.
        pressUntil("the story", POUND, () -> ScriptRunner.currentStage == 1);
        waitFor("a story dialog", () -> ScriptRunner.currentStage == 1 && TextDialog.lines != null);
        openGameMenu();
        assertArrayEquals(split(10), MenuScreen.menuItems);
        quit(4);
        waitFor("the main menu", () -> GameCanvas.gameState == 101);

        // A trick: quit, then again: resume, help, sound, the tricks submenu.
        pressUntil("the main list", SOFT_RIGHT, () -> GameCanvas.menuItems.length == 6);
        enterTrick();
        openGameMenu();
        assertArrayEquals(split(1), MenuScreen.menuItems);
        quit(5);
        waitFor("the trick submenu of the main menu", () -> GameCanvas.gameState == 101
                && GameCanvas.menuItems.length == 3);
        pressUntil("the trick", FIRE, () -> GameCanvas.gameState == 105 && GameScreen.stage == 4);

        openGameMenu();
        press(FIRE);
        waitFor("the trick to resume", () -> MenuScreen.state == -1 && GameScreen.accessState(0, 0, false) == 4);

        // A tap, pressed and released between two frames, opens it too.
        press(SOFT_LEFT);
        waitFor("the in-game menu on a tap", () -> MenuScreen.state == 0);
        press(DOWN);
        press(FIRE);
        waitFor("the help", () -> GameCanvas.gameState == 103);
        press(SOFT_RIGHT);
        waitFor("the menu again", () -> GameCanvas.gameState == 105 && MenuScreen.state == 0);

        press(DOWN);
        press(FIRE);
        waitFor("the sound question", () -> GameCanvas.gameState == 107);
        press(DOWN);
        press(FIRE);
        waitFor("the menu again", () -> GameCanvas.gameState == 105 && MenuScreen.state == 0);
        assertFalse(GameResources.soundEnabled);

        press(DOWN);
        press(FIRE);
        assertArrayEquals(split(7), MenuScreen.menuItems);
        press(DOWN);
        press(FIRE);
        assertEquals("the list starts on the trick being played", 4, MenuScreen.menuSelection[2]);
        press(FIRE);
        waitFor("the trick's secret", () -> MenuScreen.state == -1
                && ScriptRunner.currentStage == ScriptRunner.stageOrder[4] && TextDialog.lines != null);
    }
}
