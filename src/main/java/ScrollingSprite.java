/*
 * TiledSprite that is placed at a start position when created and is scrolled horizontally by
 * advance, which changes x only.
 */
import javax.microedition.lcdui.Image;

public final class ScrollingSprite
        extends TiledSprite
    {

        public ScrollingSprite(Image image, int w, int h,
                int x, int y)
        {
            super(image, w, h);
            setPosition(x, y);
        }

        public final void advance( int offset ) {
            this.move(offset, 0);
        }

    }
