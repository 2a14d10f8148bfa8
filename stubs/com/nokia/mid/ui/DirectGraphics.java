/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image drawing
 * that the game calls. DirectUtils hands it on to MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;

    /**
     * manipulation is 0 (as is) or FLIP_HORIZONTAL; anchor 0 means top-left.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
