import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextDialog {

    private static int fadeColor = 0x000000;	// text colour of the fading message (mode 4)
    public static String [] lines = null;		// this is the whole text wrapped into lines
    public static String [][] wrappedLines = null;	// each choice item wrapped into lines
    public static String title = "";		// caption drawn above the text
    public static byte selectedIndex;			// currently selected choice item
    public static byte mode = 0;		// 0 = MESSAGE, 1 = SHORT MESSAGE, 2 = SCROLL UP, 3 = SCROLL UP AND LEAVE SCREEN, 4 = FADE IN/OUT, 5 = NO DRAWING, 6 = ITEM LIST
    public static short originY;	// where to paint text for modes that move boxes

    private static byte maxLines = 4;	// maximum lines to be shown on a screen
    private static String [] displayLines = null;	// contains the current text being handled (to track &[n] formatting codes)
    private static int firstIndex = 0;	// index into displayLines of first line shown in the message box (used to track page currently being shown)
    private static short totalChars = 0;		// total characters of the lines laid out so far
    private static short pending;				// set while the lines are being laid out

    private static byte align = 0;			// 0 = LEFT, 1 = CENTER, 2 = RIGHT
    private static short width;						// the width that wrapped lines are allowed to be (less than screen width if they have a border)
    private static short contentHeight;		// height of the visible text area
    private static short boxHeight ;	// height of dialog boxes, text boxes, and message pages
    private static byte flags;						// flags passed to runDialog


    /**
     * Adjusts the number of lines per page (to take up the full screen)
     */
    public static void adjustMaxLines(boolean add, int availableHeight) {
        // if in full-screen text mode, fill the screen with text
        if (add) {
            // Takes off 8 pixels of border and rounds to the nearest whole line. For example, with
            // fontHeight 12, availableHeight 76 leaves 68, which is 5 lines and 8 pixels; 8 > 6,
            // so 6 lines. maxLines only ever grows here, and passing false puts it back to 4.
            int value = 0;
            availableHeight -= 8;
            value = availableHeight / GameResources.fontHeight;
            if ((availableHeight % GameResources.fontHeight) > (GameResources.fontHeight / 2)) {
                value++;
            }
            if (value > maxLines) {
                maxLines = (byte)value;
            }
        } else {
            maxLines = 4;
        }
    }	

    /**
     * Resets text-related variables and clears associated object references.
     */
    public static void clearText() {
        wrappedLines = null;
        lines = null;
        displayLines = null;		
    }

    /** Shows a message in the given mode and alignment. */
    public static void showMessage(String msg, int textMode, int textAlign) {
        runDialog(msg, 8, 0, null, textMode, textAlign);
    }

    /** Shows a message and returns true if the dialog ended with return code 1. */
    public static boolean showConfirm(String msg, int textMode, int textAlign) {
        return runDialog(msg, 11, 0, null, textMode, textAlign) == 1;
    }

    /** 
	 * Shows a list of items and allows the user to pick one of them.
	 * 
	 * @param	label
	 * 			Text passed to the dialog.
	 * @param	items
	 * 			Items to choose from.
	 * @return	Index of the item picked, or -1 if none was picked.
	 */
    public static int showChoice(String label, String [] items) {
        int result = runDialog(label, 9, 0, items, 6, 0);
        if ((result & 0xFF) != 1) {
            return -1;
        }	
        return result >> 8;
    }

    /**
     * Returns a code in the low byte: 1 from the select keys when flag bit 1 is set, 2 from the
     * back keys with bit 2, and 4 from any handled key with bit 4 or with no key bits. Bit 8
     * forces a full redraw on exit. The choice index is added at bit 8.
     */
    public static int runDialog(String text, int flags, int timeout, String [] option, int textMode, int align) {
        mode = (byte)textMode;
        TextDialog.align = (byte)align;
        width = (short)(GameCanvas.screenWidth - 16);
        TextDialog.flags = (byte)flags;
        switch (textMode) {
        case 0:	// message box
            boxHeight = (short)(GameResources.fontHeight * maxLines);
            width = (short)(GameCanvas.screenWidth - 32);
            // wrap lines 		
            lines = GameResources.wrapText(text, width, true, 0, true);
            // The text area is at least the page height, even for short text. The extra 8 pixels
            // on boxHeight are the border.
            contentHeight = (short)(Math.max((lines.length * GameResources.fontHeight), boxHeight));
            boxHeight += 8;
            break;
                        
        case 1:	// two-line message box
            // set sizes
            boxHeight = (short)(GameResources.fontHeight*2);
            width = (short)(GameCanvas.screenWidth - 32);
            // wrap lines 		
            lines = GameResources.wrapText(text, width, true, 0, true);
            contentHeight = (short)(Math.max((lines.length * GameResources.fontHeight), boxHeight));			
            boxHeight += 8;										
            break;
                        
        case 2:			// full-screen text scrolling up
            // set sizes
            width = (short)(GameCanvas.screenWidth - 36);
            // wrap lines 		
            lines = GameResources.wrapText(text, width, true, 0, true);				
            boxHeight = GameCanvas.screenHeight;				
            contentHeight = (short)(Math.max((lines.length * GameResources.fontHeight), boxHeight));
            break;
                        
        case 3:		// full-screen text scrolling up, then leaving the screen
            // set sizes
            width = (short)(GameCanvas.screenWidth - 36);
            // wrap lines 		
            lines = GameResources.wrapText(text, width, true, 0, true);
            boxHeight = GameCanvas.screenHeight;				
            contentHeight = (short)(lines.length * GameResources.fontHeight);
            break;
                        
        case 4:			// fades in the message, waits, and then fades it out (no user input required)
            // set sizes
            boxHeight = (short)(GameResources.fontHeight*2);
            width = (short)(GameCanvas.screenWidth - 32);
            // wrap lines 		
            lines = GameResources.wrapText(text, width, true, 0, true);
            contentHeight = (short)(Math.max((lines.length * GameResources.fontHeight), boxHeight));													
            break;
                        
        case 5:
            // set sizes
            width = (short)(GameCanvas.screenWidth - 36);
            // wrap lines 		
            lines = GameResources.wrapText(text, width, true, 0, true);				
            boxHeight = (short)(lines.length * GameResources.fontHeight);				
            contentHeight = (short)(Math.max((lines.length * GameResources.fontHeight), boxHeight));
            boxHeight += 8;
            break;
                        
        case 6:	// item list box
            // set sizes
            boxHeight = (short)(GameResources.fontHeight * maxLines);
            width = (short)(GameCanvas.screenWidth - 32);
            lines = option;
            // now we have to calculate the total lines needed (to figure out it's size)
            wrappedLines = new String [option.length][];
            int lineTotal = 0;
            for (int i = 0; i < option.length; ++i) {
                wrappedLines[i] = GameResources.wrapText(option[i], width, true, 0, true);
                lineTotal += wrappedLines[i].length;
            }
            contentHeight = (short)(Math.max((lineTotal * GameResources.fontHeight), boxHeight));
            // The list box grows to hold all rows. The scroll cap below still limits the painted
            // area.
            if (boxHeight < contentHeight) {
                boxHeight = contentHeight;
            }
            boxHeight += 8;
            // done
            break;
        }
        // leave room below the text when any of the key flags is set
        if ((flags & 7) != 0) {
            // Half a line of room under the text when a key bit is set.
            contentHeight += GameResources.fontHeight/2;
        }
        // The full-screen modes 2 and 3 scroll the whole text past the top, so only the boxes are
        // capped.
        if (textMode != 2 && textMode != 3 && contentHeight > (GameCanvas.screenHeight - 24)) {		// the text MUST be scrollable
            // Counts how many whole lines do not fit once the box is capped at screenHeight - 24.
            // For example, with screenHeight 208, fontHeight 12 and contentHeight 220, (220 - 208
            // + 24) / 12 = 3. Two more rows are allowed when a key bit is set.
            GameCanvas.scrollPosition = (contentHeight - GameCanvas.screenHeight + 24)/GameResources.fontHeight;
            contentHeight = (short)(GameCanvas.screenHeight - 24);
            if ((flags & 7) != 0) 
                GameCanvas.scrollPosition+=2;
        } else {
            GameCanvas.scrollPosition = 0;
        }
		
        int returnCode = 0, keyCode = 0;
        selectedIndex = 0;
		
        // lay out the text and place the box
        int scrollStep = 4;
        // Default position near the bottom. Modes 5 and 6 keep it.
        originY = (short)(GameCanvas.screenHeight - contentHeight - 4);
        // determine initial location of text box
        switch (textMode) {
        case 0:			// message box
            originY = (short)(GameCanvas.screenHeight - boxHeight + 4);
            // Mode 0 lays out against boxHeight (which already includes the border), so
            // contentHeight is replaced by the page height.
            layoutText(lines, boxHeight, false, width, originY, textMode);
            break;
        case 1:	// two-line message box
            originY = (short)(GameCanvas.screenHeight/2 - boxHeight/2);
            layoutText(lines, contentHeight, false, width, originY, textMode);
            break;
        case 2:
            // scroll the text up until it has left the top; '#' skips
            originY = GameCanvas.screenHeight;
            // boxHeight equals screenHeight here, so the loop stops at originY <= -contentHeight,
            // when the last line has passed the top. It moves 4 pixels every 100 ms, and '#' (35)
            // stops it early.
            while (originY > GameCanvas.screenHeight - boxHeight - contentHeight) {
                originY -= scrollStep;
                GameResources.repaintScreen();
                GameResources.sleep(100);
                if (GameCanvas.pollKeyCode() == Canvas.KEY_POUND) {
                    break;
                }
            }
            returnCode = 1;
            break;
        case 3:
            originY = GameCanvas.screenHeight;
            // The same scroll as mode 2, but it cannot be skipped. It then unloads the current map,
            // ends play and blocks the script.
            while (originY > GameCanvas.screenHeight - boxHeight - contentHeight) {
                originY -= scrollStep;
                GameResources.repaintScreen();
                GameResources.sleep(100);
            }
            GameResources.releaseSets();
            GameResources.unloadMap(GameScreen.currentScreen);	// unload the current map
            GameScreen.stopped = true;	// end play; the main loop returns to the main menu
            ScriptRunner.mode = 2;	// block the script (runScript does nothing while mode is 2)
            returnCode = 1;
            break;
        case 4:
            originY = (short)(GameCanvas.screenHeight - boxHeight - GameResources.fontHeight);
            fadeColor = 0x000000;  
            // Hold time at full brightness, in frames of about 100 ms.
            int holdFrames = 10;
            while ((returnCode == 0) && (fadeColor < 0xFFFFFF)) {
                // check for key presses
                keyCode = GameCanvas.pollKeyCode();
                // '#' cuts the fade short only while the screen waits for input and no key is
                // already stored in pendingKey. The key code is kept in pendingKey.
                if (GameScreen.waitingInput && GameScreen.pendingKey == 0 && keyCode == Canvas.KEY_POUND) {
                    GameScreen.pendingKey = (byte)keyCode;
                    returnCode = 2;
                    break;
                }
                // 0x111111 * 15 = 0xFFFFFF, so the fade in and the fade out each take exactly 15
                // frames of 100 ms. The clamps only matter if the step changes.
                fadeColor += 0x111111;
                if (fadeColor > 0xFFFFFF) {
                    fadeColor = 0xFFFFFF;
                }
                // next fade frame.
                GameResources.repaintScreen();
                GameResources.sleep(100);
            }
            // allow message to be drawn for a certain amount of time, then fade out
            fadeColor = 0xFFFFFF;
            
            while ((returnCode == 0) && (holdFrames > 0)) {
                // check for key presses
                keyCode = GameCanvas.pollKeyCode();
                if (GameScreen.waitingInput && GameScreen.pendingKey == 0 && keyCode == Canvas.KEY_POUND) {
                    GameScreen.pendingKey = (byte)keyCode;
                    returnCode = 2;
                    break;
                }
                holdFrames--;
                // next hold frame.
                GameResources.repaintScreen();
                GameResources.sleep(100);
            }
            
            // fade back to screen
            while ((returnCode == 0) && (fadeColor > 0)) {
                // check for key presses
                keyCode = GameCanvas.pollKeyCode();
                if (GameScreen.waitingInput && GameScreen.pendingKey == 0 && keyCode == Canvas.KEY_POUND) {
                    GameScreen.pendingKey = (byte)keyCode;
                    returnCode = 2;
                    break;
                }
                fadeColor -= 0x111111;
                if (fadeColor < 0) {
                    fadeColor = 0;
                }
                // next fade frame.
                GameResources.repaintScreen();
                GameResources.sleep(100);
            }
            fadeColor = 0;
            // The mode ends here after the fade; it does not wait for a key.
            returnCode = 1;
            break;
        }
		
        // wait for player to cancel or press key
        int count = 0;
        // Drops keys pressed during the animation so they do not close the dialog at once.
        GameCanvas.resetKeyState();
        while (returnCode == 0) {
            // check for key presses
            keyCode = GameCanvas.pollKeyCode();
            if (keyCode != 0) {
                // move the choice selection, otherwise scroll the text
                if (option != null) {
                    selectedIndex = (byte)GameResources.moveSelection(selectedIndex, option.length, keyCode, 6);
                    // check if we should scroll the text
                    if (GameCanvas.scrollPosition > 0 && (option.length - selectedIndex) > (GameCanvas.scrollPosition - GameCanvas.selectedItem)) {
                        GameCanvas.selectedItem++;
                    }
                } else if (GameCanvas.scrollPosition > 0) {
                    GameCanvas.selectedItem = GameResources.moveSelection(GameCanvas.selectedItem, GameCanvas.scrollPosition, keyCode, 2);
                }
                // if waiting for input in a message box
                if (GameScreen.waitingInput && textMode == 0 && GameScreen.pendingKey == 0) {
                    // In a message box that is waiting for input, a soft key ends the dialog with
                    // code 2 and stores the key in pendingKey before the flag rules below apply.
                    if (keyCode == -6 || keyCode == -7) {	// soft keys
                        GameScreen.pendingKey = (byte)keyCode;
                        returnCode = 2;
                        break;
                    }
                }
                switch (keyCode) {
                case -8:
                case -7:
                    // The checks run in order and later ones win. With bit 2, these keys return 2
                    // and skip the bit 4 check. Without bit 2, bit 4 gives 4.
                    if ((flags & 7) == 0) {
                        returnCode = 4;
                    }
                    if ((flags & 2) == 2) {
                        returnCode = 2;
                        break;
                    }
                    if ((flags & 4) == 4) {
                        returnCode = 4;
                    }
                    break;
                case -6:
                case -5:
                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM5:
                    if ((flags & 7) == 0) {
                        returnCode = 4;
                    }
                    // Bit 4 overrides bit 1, so with both set these keys return 4.
                    if ((flags & 1) == 1) {	
                        returnCode = 1;
                    }
                    if ((flags & 4) == 4) {
                        returnCode = 4;
                    }
                    break;
                }
            }
            // Clears the key state each frame so one press acts only once.
            GameCanvas.resetKeyState();
            GameScreen.dirtyFlags |= 1;
            GameScreen.packedState[0]++;
            GameResources.repaintScreen();
            GameResources.sleep(100);
            count++;
            GameCanvas.frameCounter++;
            // The timeout counts 100 ms frames. It applies only with key bit 4 or when no flags
            // were passed at all.
            if (timeout > 0 && count > timeout && ((flags & 4) == 4 || TextDialog.flags == 0)) {
                returnCode = 1;
            }
        }
        // reset keys
        GameCanvas.resetKeyState();
        // set the return code
        if (wrappedLines != null) {	// choice dialog
            // Packs the choice index above the return code, e.g. item 3 confirmed gives (3 << 8) |
            // 1 = 769; showChoice splits it back apart. selectedIndex is a byte, so lists can hold
            // at most 128 items.
            returnCode |= (selectedIndex << 8);
        }
        // clear the text
        clearText();
        // The caption holds for one dialog only and must be set again before the next.
        title = "";
        // redraw the whole screen
        if ((flags & 8) != 0) {
            GameScreen.dirtyFlags = 127;
            GameResources.repaintScreen();
        }
        return returnCode;	
    }

    /**
     * Sets up to scroll through the specified text, waiting for a key press before each new page.
     */
    public static void layoutText(String [] textLines, int textHeight, boolean fullWidth, int width, int top, int layoutMode) {
        resetLayout();

        GameCanvas.resetKeyState();
        contentHeight = (short)textHeight;
        TextDialog.width = (short)width;
        TextDialog.originY = (short)top;
		
        // set the first line to draw
        displayLines = new String [textLines.length];
        // Throws on an empty textLines. Outside modes 0 and 1, every entry but this one stays
        // null, and paintLines stops at the first null.
        displayLines[0] = "";
		
        switch (layoutMode) {
        case 0:
        case 1:
            // copy lines
            for (int i = 0; i < textLines.length; i++) {
                displayLines[i] = textLines[i];
            }
            // now for each line, make sure the previous line had enable tags, if so
            // take the next tag
            for (int i = 0; i < textLines.length; i++) {
                boolean hasBrush = false;
                int brushIndex = 0;
                for (int c = 0; c < displayLines[i].length(); ++c) {
                    if (displayLines[i].charAt(c) == '&') {
                        hasBrush = true;
                        brushIndex = c + 1;
                    }
                    // check for reset
                    if (hasBrush && displayLines[i].charAt(c) == '*') {
                        hasBrush = false;						
                    }
                }
                // if there was a brush color, add the tag to the next line
                if (hasBrush && i + 1 < textLines.length) {
                    // Carries the colour tag into the next line so wrapped coloured text keeps its
                    // colour. The next line is scanned in turn, so a colour with no '*' flows on
                    // through every later line. The character after the last '&' must exist, or
                    // charAt throws.
                    displayLines[i + 1] = "&" + displayLines[i].charAt(brushIndex) + displayLines[i + 1];
                }					
            }
        }
		
        // lines per page
        int maxLines = TextDialog.maxLines;
        switch (layoutMode) {
        case 0:
            maxLines = TextDialog.maxLines;
            break;
		
        case 1:
            maxLines = 2;
            break;
        }
		
        // The title takes one of the page's lines, but a page always has at least one text line.
        if (title != null && title.length() != 0) {
            maxLines--;
        }
		
        if (maxLines <= 0) {
            maxLines = 1;
        }
		
        for (int i = 0; i < displayLines.length; ++i) {
            pending = 1;
            // if the next line will begin a new screen, wait for '5' or fire
            if ((i % maxLines) == 0 && i>0) {
                while (true) {
                    // Read once: a second poll would read 0 after a tap of fire.
                    int key = GameCanvas.pollKeyCode();
                    if (key == Canvas.KEY_NUM5 || key == -5) {
                        break;
                    }
                    GameCanvas.frameCounter++;
                    GameScreen.packedState[0]++;
                    GameScreen.dirtyFlags |= 1;
                    GameResources.repaintScreen();
                    GameResources.sleep(100);
                }
                GameCanvas.resetKeyState();
                // set the next line index
                firstIndex = i;
            }
			
            switch (layoutMode) {
            case 0:
            case 1:
                GameCanvas.frameCounter++;
                // Counts one extra character per line, as a line break.
                totalChars += displayLines[i].length() + 1;
                break;
            }			
        }		
        GameCanvas.resetKeyState();
    }

    /**
     * Resets variables related to scrolling through text.
     */
    public static void resetLayout() {
        firstIndex = 0;
        pending = 0;
        totalChars = 0;
        displayLines = null;
    }	

    /**
     * Paints the title and the current page of laid-out lines, applying &[n] colour tags.
     */
    public static void paintLines(Graphics g, int left, int top, int maxCount, int textColor) {
        int x = left, y = top;
		
        switch (mode) { 
        case 0:
            // paint the title
            if (title != null && title.length() != 0) {
                g.setColor(0xFFD875);
                switch (align) {
                case 0:
                    x = left;
                    break;
                case 1:
                    // The mode 0 title is drawn with a trailing ':' and is measured with it, so
                    // centring includes the colon.
                    x = GameCanvas.screenWidth/2 - GameResources.font.stringWidth(title + ":")/2;
                    break;
                case 2:
                    x = GameCanvas.screenWidth - left - GameResources.font.stringWidth(title + ":");
                    break;
                }					
                g.drawString(title + ":", x, y, 0);
                y += GameResources.fontHeight;
            }				
            break;			

        case 1:
            // paint the title
            if (title != null && title.length() != 0) {
                g.setColor(0xFFD875);
                switch (align) {
                case 0:
                    x = left;
                    break;
                case 1:
                    x = GameCanvas.screenWidth/2 - GameResources.font.stringWidth(title)/2;
                    break;
                case 2:
                    x = GameCanvas.screenWidth - left - GameResources.font.stringWidth(title);
                    break;
                }					
                g.drawString(title, x, y, 0);
                y += GameResources.fontHeight;
            }				
            // A single line of text is moved down half a line to sit near the middle of the
            // two-line box.
            if (displayLines.length == 1) {
                y += GameResources.fontHeight / 2;
            }
            break;			
        }
        g.setClip(left, top, GameCanvas.screenWidth, contentHeight);

        int count = displayLines.length;
        if (count > maxCount) {
            count = maxCount;
        }
	
        int firstLine = firstIndex;
        if (firstLine < 0) {
            firstLine = 0;
        }
		
        byte brushColor = 0;
        for (int i = 0; i < count; ++i) {
            int line = i + firstLine;
            if (line >= displayLines.length) {
                break;
            }
            if (displayLines[line] == null) {
                break;
            }

            // check for brush code and/or
            int charX = 0;
            for (int charIndex = 0; charIndex < displayLines[line].length(); ++charIndex) {
                if (displayLines[line].charAt(charIndex) == '&') {
                    // Only the single character after '&' is read as the colour, so codes run 0-9.
                    // A non-digit there makes parseInt throw. The colour stays set for the
                    // following visible lines until a '*'.
                    brushColor = (byte)Integer.parseInt(displayLines[line].substring(charIndex + 1, charIndex + 2));
                } else if (displayLines[line].charAt(charIndex) == '*') {
                    brushColor = 0;
                } else if (charIndex <= 0 || displayLines[line].charAt(charIndex - 1) != '&') {	// skip the digit after a '&'
                    // if the previous line ended with color codes, add them to the beginning of this line					
                    if (charIndex == 0 && i != 0 && line != (displayLines.length - 1) && brushColor != 0) {
                        // Writes the active tag into the stored line so later paints of this page
                        // start in the right colour.
                        displayLines[line] = "&" + brushColor + displayLines[line];
                    } else {
                        switch (brushColor) {
                        case 1:
                            g.setColor(0x00FF00);
                            break;

                        default:
                            g.setColor(textColor);
                            break;
                        }
					
                        switch (align) {
                        case 0:
                            x = 0;
                            break;

                        case 1:
                            // Alignment uses the width of the whole line, tag characters included,
                            // and each character is then placed after the previous one.
                            x = width/2 - GameResources.stringWidth(displayLines[line])/2;
                            break;

                        case 2:
                            x = width - GameResources.stringWidth(displayLines[line]);
                            break;
                        }
                        // Text is drawn one character at a time so the colour can change within a
                        // line.
                        g.drawString(String.valueOf(displayLines[line].charAt(charIndex)), left + 1 + charX + x, y, 0);
                        charX += GameResources.font.stringWidth("" + displayLines[line].charAt(charIndex));
                    }
                }				
            }			
            y += GameResources.fontHeight;
        }
        g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }

    /**
     * Paints the visible part of a list of lines; lines starting with '#' are drawn as headings.
     */
    public static void paintList(Graphics g, int left, int top, int listWidth, int listHeight, String [] items, int first) {
        int offset = 0;
        if (first < 0) {
            first = 0;
        }
        g.setClip(left, top, listWidth, listHeight);
        int y = top + 1;
        int visible = listHeight / GameResources.fontHeight;
        for (int i = 0; i < visible; i++) {
            int index = i + first;
            if (index >= items.length) {
                break;
            }
            // A leading '#' marks a heading. The marker is not drawn, and headings get one extra
            // pixel above and below.
            if (items[index].length() > 0 && items[index].charAt(0) == '#') {
                y++;
                GameResources.drawShadowText(items[index].substring(1), left + offset + 1, y, g, 0xFA404E, 0);
                y++;
            } else {
                GameResources.drawShadowText(items[index], offset + left + 1, y, g, 0xAE8D8D, 0);
            }
            y += GameResources.fontHeight;
        }
        g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }

    /**
     * Paints the dialog for the current mode.
     */
    public static void paint(Graphics g) {
        int left = (GameCanvas.screenWidth - width) / 2;
        int y = originY;
        int bottom = y + contentHeight;
        switch (mode) {
        case 0:
        case 1:
            GameResources.drawBox(g, 0, originY - 4, GameCanvas.screenWidth, boxHeight, 0, 1, 0, 0);
            if (displayLines != null) {
                int count = lines.length;
                int maxLines = TextDialog.maxLines;
                switch (mode) {
                case 0:
                    maxLines = TextDialog.maxLines;
                    break;
                case 1:
                    maxLines = 2;
                    break;
                }
                if (title != null && title.length() != 0) {
                    maxLines--;
                }
                // The same page size as layoutText, so a page holds the same lines that it waited
                // on.
                if (count > maxLines) {
                    count = maxLines;
                }
                paintLines(g, left, y, count, 0xFFFEAB);
            }
            break;

        case 2:
        case 3:
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xFFFFFF);
            // Only the bottom boxHeight pixels show text. Lines are drawn centred whatever the
            // alignment, and one line above the band is still drawn so it can slide in partly
            // visible.
            g.setClip(0, GameCanvas.screenHeight - boxHeight, GameCanvas.screenWidth, boxHeight);
            for (int i = 0; i < lines.length; i++) {
                int lineY = y + i * GameResources.fontHeight;
                if (lineY <= GameCanvas.screenHeight && lineY >= GameCanvas.screenHeight - boxHeight - GameResources.fontHeight) {
                    GameResources.drawShadowText(lines[i], GameCanvas.screenWidth / 2 - GameResources.font.stringWidth(lines[i]) / 2, lineY, g, 0xFFFFFF, 0);
                }
            }
            break;

        case 4:
            {
                g.setColor(0);
                // A black band behind two lines, so fadeColor rising from black makes the text
                // appear and falling makes it fade.
                g.fillRect(0, y, GameCanvas.screenWidth, GameResources.fontHeight * 2);
                g.setColor(fadeColor);
                int x = 0;
                for (int i = 0; i < 2 && i < lines.length; i++) {
                    switch (align) {
                    case 0:
                        x = 0;
                        break;
                    case 1:
                        x = width / 2 - GameResources.stringWidth(lines[i]) / 2;
                        break;
                    case 2:
                        x = width - GameResources.stringWidth(lines[i]);
                        break;
                    }
                    g.drawString(lines[i], left + x, y + i * GameResources.fontHeight, 0);
                }
                break;
            }

        case 6:
            // selectedItem is used as the first visible row, so it works as the scroll offset.
            paintList(g, left + 4, y + 2, width, contentHeight, lines, GameCanvas.selectedItem);
            break;
        }
        g.setClip(left, y, width, contentHeight);
        if (wrappedLines != null) {
            GameResources.drawBox(g, 0, originY - 4, GameCanvas.screenWidth, boxHeight, 0, 1, 0, 0);
            int x = 0;
            for (int item = 0; item < wrappedLines.length; item++) {
                // Rows are drawn until the box bottom. Rows below it are skipped, not clipped
                // partway.
                for (int row = 0; row < wrappedLines[item].length && y < bottom; y += GameResources.fontHeight, row++) {
                    int halfWidth = GameResources.font.stringWidth(wrappedLines[item][row]) / 2;
                    switch (align) {
                    case 0:
                        x = 0;
                        break;
                    case 1:
                        x = width / 2 - halfWidth;
                        break;
                    case 2:
                        x = width - 2 * halfWidth;
                        break;
                    }
                    // highlight the selected item
                    if (item == selectedIndex && row == 0) {
                        g.setColor(0xE53826);
                        // The highlight spans the first row's width and the height of all the
                        // item's rows.
                        g.fillRect(left, y, 2 * halfWidth, GameResources.fontHeight * wrappedLines[item].length);
                    }
                    GameResources.drawShadowText(wrappedLines[item][row], left + x, y, g, item == selectedIndex ? 0xFFFFFF : 0xDCCC98, 0);
                }
            }
        }
        g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }
}
