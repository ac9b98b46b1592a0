/*
 * Runs an in-game menu as a state machine over three list levels: 0 is the top list, 1 a sub-list
 * and 2 an item list whose rows start levels or script stages, while -1 means closed. handleKey
 * routes each key by level, either moving that level's cursor in menuSelection or acting on the
 * chosen row, which may swap menuItems, change level, start play or close the menu; it then clears
 * key state and marks the screen dirty. paint draws menuItems through paintList. reset has to run
 * first, because both entry points do nothing while state is negative.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    /**
     * Current level, which also indexes menuSelection and is read by paintList to pick row
     * colours; -1 keeps handleKey and paint idle.
     */
    public static byte state = -1;

    /**
     * Labels of the level now shown; each level change loads a new array, and cursor moves are
     * bounded by its length.
     */
    public static String[] menuItems = null;

    /**
     * One cursor per level, indexed by state. Entry 1 is read again at level 2, where the sub-list
     * choice (0 or 1) decides what a chosen item does.
     */
    public static byte[] menuSelection = new byte[3];


    /**
     * Opens the menu at level 0; the new array puts all three cursors back to row 0.
     */
    public static void reset() {
        state = 0;
        menuSelection = new byte[3];
        // The top list comes from string 10 when waitingInput is set and string 1 otherwise, which
        // is why rows 3 to 5 act differently in the two cases.
        menuItems = GameResources.splitString(GameResources.strings[GameScreen.waitingInput ? 10 : 1], '\n');
    }


    /**
     * KEY_NUM2, KEY_NUM8, -1 and -2 move the current level's cursor; KEY_NUM5, -5 and -6 act on
     * the chosen row; -7 goes back a level or closes. Other codes change nothing but still reach
     * the reset and repaint at the end.
     */
    public static void handleKey(int code) {
        if (state < 0) {
            return;
        }

        switch (state) {
            case 0:
                switch (code) {
                    case -7:
                        exitMenu();
                        break;

                    case Canvas.KEY_NUM5:
                    case -6:
                    case -5:
                        switch (menuSelection[state]) {
                            case 0:
                                exitMenu();
                                break;

                            case 1:
                                GameCanvas.previousState = GameCanvas.gameState;
                                GameCanvas.gameState = 103;
                                break;

                            case 2:
                                GameCanvas.previousState = GameCanvas.gameState;
                                GameCanvas.gameState = 107;
                                GameCanvas.selectedItem = GameResources.soundEnabled ? 0 : 1;
                                break;

                            case 3:
                                if (GameScreen.waitingInput) {
                                    InviteFriendScreen.show();
                                    break;
                                }
                                menuItems = GameResources.splitString(GameResources.strings[7], '\n');
                                state = 1;
                                break;

                            case 4:
                                if (GameScreen.waitingInput) {
                                    // The menu closes only when the quit is confirmed; otherwise
                                    // it stays open.
                                    if (GameScreen.confirmQuitLevel()) {
                                        exitMenu();
                                        GameScreen.stopped = true;
                                    }
                                    break;
                                }
                                InviteFriendScreen.show();
                                break;

                            case 5:
                                if (!GameScreen.waitingInput &&
                                        GameScreen.confirmQuitLevel()) {
                                    exitMenu();
                                    GameScreen.stopped = true;
                                }
                                break;
                        }
                        break;

                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM8:
                    case -1:
                    case -2:
                        menuSelection[state] = (byte)GameResources.moveSelection(menuSelection[state], menuItems.length, code, 6);
                        break;
                }


                // An invite started from row 3 or 4 leaves its number in inviteNumber. The first
                // dialog text joins strings 23 and 24 of group 4, the second puts the number
                // between 25 and 26; clearing the field shows the dialog once.
                if (InviteFriendScreen.inviteNumber != null) {
                    MessageCanvas.showDialog(0, InviteFriendScreen.inviteNumber, new StringBuffer()
                            .append(GameResources.getString(4, 23))
                            .append(GameResources.getString(4, 24)).toString(), new StringBuffer()
                            .append(GameResources.getString(4, 25))
                            .append(InviteFriendScreen.inviteNumber)
                            .append(GameResources.getString(4, 26)).toString(), 1);
                    InviteFriendScreen.inviteNumber = null;
                }

                break;

            case 1:
                switch (code) {
                    case -7:
                        // Back from level 1 closes the menu when waitingInput is set and returns
                        // to the top list otherwise; on that path waitingInput is false, so string
                        // 1 is loaded.
                        if (GameScreen.waitingInput) {
                            exitMenu();
                            break;
                        }
                        menuItems = GameResources.splitString(GameResources.strings[GameScreen.waitingInput ? 10 : 1], '\n');
                        state = 0;
                        break;

                    case Canvas.KEY_NUM5:
                    case -6:
                    case -5:
                        // Rows 0 and 1 both open the item list; which one was chosen stays in
                        // menuSelection[1] and steers level 2.
                        switch (menuSelection[state]) {
                            case 0:
                            case 1:
                                menuItems = loadMenuItems();
                                // The item cursor starts on the running entry: the first of stage,
                                // subStage and pendingStage that is 0 or more, modulo the list
                                // length. With seven items and stage 9 it lands on row 2; if all
                                // are negative the old cursor stays.
                                if (GameScreen.stage >= 0) {
                                    menuSelection[2] = (byte)(GameScreen.stage % menuItems.length);
                                } else if (GameScreen.subStage >= 0) {
                                    menuSelection[2] = (byte)(GameScreen.subStage % menuItems.length);
                                } else if (GameScreen.pendingStage >= 0) {
                                    menuSelection[2] = (byte)(GameScreen.pendingStage % menuItems.length);
                                }
                                state = 2;
                                break;

                            case 2:
                                if (GameScreen.waitingInput) {
                                    exitMenu();
                                    break;
                                }
                                menuItems = GameResources.splitString(GameResources.strings[GameScreen.waitingInput ? 10 : 1], '\n');
                                state = 0;
                                break;
                        }
                        break;

                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM8:
                    case -1:
                    case -2:
                        menuSelection[state] = (byte)GameResources.moveSelection(menuSelection[state], menuItems.length, code, 6);
                        break;
                }
                break;

            case 2:
                switch (code) {
                    case -7:
                        menuItems = GameResources.splitString(GameResources.strings[7], '\n');
                        state = 1;
                        break;

                    case Canvas.KEY_NUM5:
                    case -6:
                    case -5:
                        // Rows 0 to 5 are items and row 6 returns to level 1; any other row value
                        // does nothing.
                        switch (menuSelection[state]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                // The modulo keeps the flag index in range. A set flag lets the
                                // row act; a clear flag instead tries purchaseItem(12, 2) and on
                                // success reloads labels, since loadMenuItems relabels clear-flag
                                // rows.
                                if (GameCanvas.itemRestricted[menuSelection[state] % GameCanvas.itemRestricted.length]) {
                                    switch (menuSelection[1]) {
                                        case 0:
                                            // The first time a row is chosen with sub-list choice
                                            // 0, itemUnlocked is marked and the row starts with no
                                            // counter spent; later choices take the counter path
                                            // below.
                                            if (!GameCanvas.itemUnlocked[menuSelection[state] % GameCanvas.itemUnlocked.length]) {
                                                GameCanvas.itemUnlocked[menuSelection[state] % GameCanvas.itemUnlocked.length] = true;

                                                switch (menuSelection[state]) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                        // Items 0, 1 and 2 map to stages 35, 36 and 37.
                                                        byte stageId = 35;
                                                        switch (menuSelection[state]) {
                                                            case 0:
                                                                stageId = 35;
                                                                break;

                                                            case 1:
                                                                stageId = 36;
                                                                break;

                                                            case 2:
                                                                stageId = 37;
                                                                break;
                                                        }

                                                        // Writes 4 into the same accessState field that
                                                        // exitMenu and loadSlot write.
                                                        GameScreen.accessState(0, 4, true);
                                                        ScriptRunner.loadStage(stageId);
                                                        ScriptRunner.mode = 0;
                                                        GameScreen.waitingInput = false;
                                                        // Only subStage is left non-negative, so paintList
                                                        // highlights this row and the next opening of level
                                                        // 2 puts the cursor on it.
                                                        GameScreen.subStage = (byte)(menuSelection[state] % GameCanvas.itemUnlocked.length);
                                                        GameScreen.stage = -1;
                                                        GameScreen.pendingStage = -1;
                                                        // Closing by state -1 alone skips exitMenu, so
                                                        // resumePhase is not written; the key reset still
                                                        // happens at the end of handleKey.
                                                        state = -1;
                                                        break;

                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                        GameCanvas.startedFromTrickList = true;
                                                        // sequence maps a row to the level to load; the
                                                        // modulo keeps the index inside it.
                                                        GameScreen.stage = GameScreen.sequence[menuSelection[state] % GameScreen.sequence.length];
                                                        GameScreen.subStage = -1;
                                                        GameScreen.pendingStage = -1;
                                                        GameScreen.loadLevel(GameScreen.stage);
                                                        GameScreen.waitingInput = false;
                                                        ScriptRunner.mode = 2;
                                                        state = -1;
                                                        break;
                                                }

                                                break;
                                            }


                                            // Proceed when a spare counter is left, otherwise try to buy the item
                                            if (GameCanvas.itemCounters[6 + menuSelection[state] % 6] >  0 ||
                                                    ((GameCanvas.itemCounters[menuSelection[state] % 6] > 0) ? (GameCanvas.itemCounters[menuSelection[state] % 6] != 1 || GameResources.purchaseItem(6 + menuSelection[state] % 6, 2)) : GameResources.purchaseItem(menuSelection[state] % 6, 2))) {
                                                // With r the row, the test passes when spare counter
                                                // 6+r is positive, counter r is above 1, counter r
                                                // is exactly 1 and purchaseItem(6+r, 2) succeeds, or
                                                // counter r is 0 or less and purchaseItem(r, 2)
                                                // succeeds. Row 2 with itemCounters[8] = 0 and
                                                // itemCounters[2] = 3 passes without a purchase.
                                                if (BoardScreen.subState != 0) {
                                                    BoardScreen.subState = 0;
                                                }

                                                GameScreen.stage = GameScreen.sequence[menuSelection[state] % GameScreen.sequence.length];
                                                GameScreen.loadLevel(GameScreen.stage);
                                                GameScreen.waitingInput = false;
                                                GameScreen.subStage = -1;
                                                GameScreen.pendingStage = -1;
                                                ScriptRunner.mode = 2;
                                                // A row counter is spent only when spare slot 6+r
                                                // holds none, read after any purchase above: in that
                                                // example itemCounters[2] drops from 3 to 2.
                                                if (GameCanvas.itemCounters[6 + menuSelection[state] % 6] <= 0) {
                                                    GameCanvas.itemCounters[menuSelection[state] % 6] = (byte)(GameCanvas.itemCounters[menuSelection[state] % 6] -  1);
                                                }
                                                state = -1;
                                            }
                                            break;

                                        case 1:
                                            // Choice 1 needs a positive counter r or a successful
                                            // purchaseItem(r, 2), then loads the script stage
                                            // stageOrder gives for the row.
                                            if (GameCanvas.itemCounters[menuSelection[state] % 6] > 0 ||
                                                    GameResources.purchaseItem(menuSelection[state] % 6, 2)) {
                                                ScriptRunner.currentStage = 0;
                                                ScriptRunner.loadStage(ScriptRunner.stageOrder[menuSelection[state] % ScriptRunner.stageOrder.length]);
                                                ScriptRunner.mode = 0;
                                                GameScreen.pendingStage = (byte)(menuSelection[state] % ScriptRunner.stageOrder.length);
                                                GameScreen.stage = -1;
                                                GameScreen.subStage = -1;
                                                exitMenu();
                                                // exitMenu has just written resumePhase through
                                                // accessState; this call writes 4 over it, so 4 is
                                                // the value left.
                                                GameScreen.accessState(0, 4, true);
                                            }
                                            break;
                                    }
                                    break;
                                }
                                if (GameResources.purchaseItem(12, 2)) {
                                    menuItems = loadMenuItems();
                                }
                                break;

                            case 6:
                                menuItems = GameResources.splitString(GameResources.strings[7], '\n');
                                state = 1;
                                break;
                        }
                        break;

                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM8:
                    case -1:
                    case -2:
                        menuSelection[state] = (byte)GameResources.moveSelection(menuSelection[state], menuItems.length, code, 6);
                        break;
                }
                break;
        }

        // Every key handled while open ends here, matched or not, setting bit 0 of dirtyFlags.
        GameCanvas.resetKeyState();
        GameScreen.dirtyFlags |= 0x1;
    }


    /**
     * x and y of -1 centre the list, it is at least half the screen wide, zero sizes take their
     * minimums, and half the screen height limits the visible rows.
     */
    public static void paint(Graphics g) {
        if (state < 0) {
            return;
        }

        paintList(g, menuItems, menuSelection[state], -1, -1, GameCanvas.screenWidth >> 1, 0, 0, 0, GameCanvas.screenHeight >> 1, true, GameCanvas.frameCounter);
    }


    private static void exitMenu() {
        state = -1;
        // Closing the menu passes resumePhase to accessState.
        GameScreen.accessState(0, GameScreen.resumePhase, true);
        GameCanvas.resetKeyState();
    }


    /**
     * Draws the soft-key hints in the bottom corners; a negative index leaves that corner empty.
     */
    public static void paintSoftKeys(Graphics g, int leftKey, int rightKey) {
        if (leftKey >= 0) {
            GameResources.drawSpriteFromSet(g, GameResources.spriteSets, 17, GameCanvas.screenHeight - 2 - 7, 3, leftKey, null);
        }
        if (rightKey >= 0) {
            GameResources.drawSpriteFromSet(g, GameResources.spriteSets, GameCanvas.screenWidth - 2 - 15, GameCanvas.screenHeight - 2 - 7, 3, rightKey, null);
        }
    }


    /**
     * Sizes have lower limits: width at least the widest label plus 16, row height at least font
     * height plus 4, pitch at least row height plus 2. A 12-pixel font gives 16-pixel rows at an
     * 18-pixel pitch; seven items in 120 pixels need 126, so six rows show and the list is 108
     * high.
     */
    public static void paintList(Graphics g, String[] items, int selected, int x, int y, int itemWidth, int rowHeight, int itemHeight, int displayRows, int areaHeight, boolean drawBg, int frame) {
        int[] stringWidths = new int[items.length];

        int listWidth = GameResources.maxStringWidth(items, stringWidths) + 16;
        if (itemWidth <= 0 || itemWidth < listWidth) {
            itemWidth = listWidth;
        }

        if (rowHeight <= 0 || rowHeight < GameResources.font.getHeight() + 4) {
            rowHeight = GameResources.font.getHeight() + 4;
        }

        if (itemHeight <= 0 || itemHeight < rowHeight + 2) {
            itemHeight = rowHeight + 2;
        }

        if (displayRows <= 0) {
            displayRows = items.length;
        }

        if (itemHeight * displayRows > areaHeight) {
            // Integer division: an area shorter than one pitch shows no rows.
            displayRows = areaHeight / itemHeight;
        }

        int listHeight = itemHeight * displayRows;
        if (x < 0) {
            x = (GameCanvas.screenWidth - itemWidth) >> 1;
        }
        if (y < 0) {
            y = (GameCanvas.screenHeight - listHeight) >> 1;
        }

        if (drawBg) {
            // The box leaves a 10-pixel margin and grows 5 pixels wider when a scrollbar is drawn.
            GameResources.drawBox(g, x - 10, y - 10, (displayRows < items.length) ? (itemWidth + 25) : (itemWidth + 20), listHeight + 20, 0, 1, 1, 0);
        }

        // The window scrolls only once the cursor passes the last visible row, keeping it on the
        // bottom row: cursor 8 with six rows gives offset 3, showing rows 3 to 8.
        int scrollOffset = selected - displayRows + 1;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        int rowY = y + (itemHeight - rowHeight) / 2;

        for (int i = 0; i < displayRows; i++) {
            // When displayRows is at most the item count and the cursor is in range, the last
            // index shown is the cursor, so the modulo does not wrap.
            int idx = (i + scrollOffset) % items.length;


            if (idx == selected) {
                g.setColor(8155498);
                g.fillRect(x, rowY, itemWidth, rowHeight);
            }

            // Labels are centred both ways. At level 2 the row matching stage, subStage or
            // pendingStage gets the highlight colour; since this reads MenuScreen.state, other
            // callers get it only while the menu is at level 2.
            GameResources.drawShadowText(items[idx], x + (itemWidth - stringWidths[idx]) / 2, rowY + (rowHeight - GameResources.font.getHeight()) / 2, g, (state == 2 && (idx == GameScreen.stage || idx == GameScreen.subStage || idx == GameScreen.pendingStage)) ? 16767093 : 16777215, 0);

            rowY += itemHeight;
        }

        if (displayRows < items.length) {
            paintScrollbar(g, x + itemWidth + 5, y, x + itemWidth + 5, y + listHeight, selected, items.length);
        }
    }


    private static void paintScrollbar(Graphics g, int x1, int y1, int x2, int y2, int selected, int total) {
        int barWidth = 2;
        int thumbHeight = 10;
        int arrowHeight = 3;
        int gap = 2;
        // The track is the height less two 3-pixel arrows, the 10-pixel thumb and two 2-pixel
        // gaps, so height minus 20; a 108-pixel list gives 88.
        int trackLength = y2 - y1 - arrowHeight * 2 - thumbHeight - gap * 2;
        g.setColor(1183092);
        g.fillRect(x1 - 3, y1 + arrowHeight + gap, barWidth, trackLength + thumbHeight);

        GameResources.drawSpriteFromSet(g, GameResources.spriteSets, x1, y1, 2, 0, null);
        GameResources.drawSpriteFromSet(g, GameResources.spriteSets, x2, y2, 2, 1, null);

        // One item or fewer keeps the thumb at the top and avoids dividing by zero. Otherwise it
        // moves proportionally: cursor 3 of 7 on an 88-pixel track sits 44 pixels down, and the
        // last item reaches the bottom.
        if (total <= 1) {
            GameResources.drawSpriteFromSet(g, GameResources.spriteSets, x1, y1 + arrowHeight + gap, 2, 3, null);
        } else {
            GameResources.drawSpriteFromSet(g, GameResources.spriteSets, x1, y1 + arrowHeight + gap + trackLength * selected / (total - 1), 2, 3, null);
        }
    }


    public static String[] loadMenuItems() {
        String[] items = GameResources.splitString(GameResources.strings[2], '\n');

        for (int i = 0; i < items.length && i < GameCanvas.itemRestricted.length; i++) {
            if (!GameCanvas.itemRestricted[i]) {
                items[i] = GameResources.getLine(GameResources.strings[6], 4, '\n', true);
            }
        }

        return items;
    }
}
