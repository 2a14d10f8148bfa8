/*
 * Draws one tile-sized frame of a sprite sheet and tracks the sprite's position. The constructor
 * derives columns and rows from the image size and fills frame set 0 with the indices 0 to
 * columns*rows-1. nextFrame steps through that set and computes the source offset. paint shifts
 * the whole sheet by that offset under a clip one tile wide, either straight or mirrored with
 * DirectGraphics depending on mode. collidesWith is a box test against a zone image.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledSprite {

    private Image image;
    private short columns;
    private short rows;
    /**
     * Holds up to seven frame sets of tile indices. The constructor fills only set 0.
     */
    private short[][] frames = new short[7][];
    private short frameSet;
    private short frameIndex;
    private boolean visible;
    /**
     * A value of 1 draws the sheet unflipped. Any other value takes the mirrored path in paint.
     */
    private byte mode = 1;
    private short x;
    private short y;
    private short tileWidth;
    private short tileHeight;
    private short drawOffset;
    /**
     * Pixel distance from the sheet's left edge to the current frame's column, set by nextFrame.
     * drawOffset is the matching distance in the flipped sheet, computed in paint.
     */
    private short sourceOffset;

    public TiledSprite(
            Image sprite,
            final int frameWidth,
            final int frameHeight) {
        this.setVisible(true);
        this.image = sprite;
        this.tileWidth = (short) frameWidth;
        this.tileHeight = (short) frameHeight;
        // Integer division drops any partial tile. For example, a 100-pixel-wide sheet with
        // 16-pixel tiles gives 6 columns.
        this.columns = (short) (this.image.getWidth() / this.tileWidth);
        this.rows = (short) (this.image.getHeight() / this.tileHeight);
        this.frameSet = 0;
        this.frames[this.frameSet] =
                new short[this.columns * this.rows];
        for (short i = 0;
                i < this.frames[this.frameSet].length;
                ++i) {
            this.frames[this.frameSet][i] = i;
        }
    }
    public final boolean collidesWith(
            Image zone,
            final int x,
            final int y,
            boolean pixelLevel) {
        // Only the zone's height is read. The sprite's top must lie inside the zone's vertical
        // span, and x must fall in a window. For example, with this.x 50 and tileWidth 30, any x
        // from 30 to 70 passes.
        return this.x + tileWidth - 10 >= x
        && this.x <= x + 20
        && this.y >= y
        && this.y <= y + zone.getHeight();
    }
    public final int getFrameCount ( ) {
        return (this.columns == -1) ? 1 : this.rows * this.columns;
    }
    public final short getX ( ) {
        return this.x;
    }
    public final short getY ( ) {
        return this.y;
    }
    public final void move ( int x, int y ) {
        this.x = (short) (this.x + x);
        this.y = (short) (this.y + y);
    }
    public final void nextFrame ( ) {
        // Wraps to 0 after the last index of the set. The offset uses only the frame's column, so
        // with 4 columns of width 16, frame 5 gives 16 * (5 % 4) = 16.
        this.frameIndex = (short)
                ((this.frameIndex + 1) % this.frames[this.frameSet].length);
        this.sourceOffset = (short)
                (this.tileWidth *
                (this.frames[this.frameSet][this.frameIndex] % this.columns));
    }
    public final void paint ( Graphics graphics ) {
        if(this.visible) {
            // Sprites with x past 200 are not drawn at all.
            if ( this.x <= 200) {
                DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                // The clip covers one tile at the sprite's position, so drawing the whole sheet
                // shifted left shows just the current frame.
                graphics.setClip(x, y, this.tileWidth, this.tileHeight);
                if (this.mode == 1) {
                    // For example, with sourceOffset 32 the sheet is drawn at x - 32, which puts
                    // column 2 under the clip.
                    dg.drawImage(this.image,
                            this.x - this.sourceOffset,
                            this.y, 0, 0);
                } else {
                    if(getFrameCount() > 1) {
                        // Flipping reverses the column order, so column c of an n-column sheet
                        // appears at (n-1-c) tiles. With 3 frames of width 20, frame 0 at offset 0
                        // draws from 40 and frame 2 at offset 40 draws from 0. Indices beyond 2
                        // keep the previous drawOffset.
                        if(getFrameCount() % 2 == 1 ) {
                              switch(this.frameIndex) {
                                case 0:
                                    this.drawOffset =
                                            (short) (sourceOffset
                                            + this.tileWidth * 2);
                                    break;
                                case 1:
                                    this.drawOffset = this.sourceOffset;
                                    break;
                                case 2:
                                    this.drawOffset = (short) (sourceOffset
                                            - this.tileWidth * 2);
                                    break;
                              }
                        } else {
                            // For example, with 4 frames of width 16, frame 2 at offset 32 draws
                            // from 16.
                            if(frameIndex == getFrameCount() / 2) {
                                this.drawOffset = (short) (sourceOffset
                                - tileWidth);
                            } else if(frameIndex == getFrameCount() / 2 - 1 ) {
                                this.drawOffset = (short) (sourceOffset
                                + tileWidth);
                            } else if (frameIndex > getFrameCount() / 2) {
                                // With 4 frames of width 16, frame 3 at offset 48 gives 48 - 16 *
                                // (1 + 2 * 1) = 0.
                                drawOffset =  (short) ( sourceOffset
                                - tileWidth * (1 +
                                        2 * (this.frameIndex - getFrameCount()/2)));
                            } else if (frameIndex < getFrameCount() / 2 -1) {
                                // With 4 frames of width 16, frame 0 at offset 0 gives 0 - 16 *
                                // (-1 + 2 * -1) = 48.
                                drawOffset = (short) (sourceOffset
                                - tileWidth * (-1 +
                                        2 * ((this.frameIndex - (getFrameCount()/2 - 1)))));
                            }
                        }
                    }
                    dg.drawImage(this.image,
                            this.x - drawOffset,
                            this.y, 0, DirectGraphics.FLIP_HORIZONTAL);
                }
                // Resets the clip to a 176 by 208 area so later drawing is not confined to this
                // tile.
                graphics.setClip(0, 0, 176, 208);
            }
        }
    }
    public final void setPosition ( int x, int y ) {
        this.x = (short) x;
        this.y = (short) y;
    }
    public final void setVisible ( final boolean visible ) {
        this.visible = visible;
    }
}
