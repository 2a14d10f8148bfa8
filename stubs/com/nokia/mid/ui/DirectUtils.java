/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: the two members the game
 * calls, done with MIDP 2.0 Graphics and mutable images.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if (manipulation == DirectGraphics.FLIP_HORIZONTAL) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y,
                            anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
                } else {
                    g.drawImage(img, x, y, anchor);
                }
            }
        };
    }

    /**
     * A mutable w x h image filled with the colour; MIDP 2.0 mutable images are opaque, so the alpha
     * byte is dropped.
     */
    public static Image createImage(int w, int h, int argb) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return image;
    }
}
