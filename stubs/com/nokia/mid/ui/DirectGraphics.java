/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves it). Only the member the game
 * calls: drawImage with a manipulation, drawn for real by DirectUtils through MIDP 2.0 drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * manipulation: 90, 180 or 270 rotates counter-clockwise by that many degrees, 8192 flips
     * horizontally and 16384 flips vertically.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
