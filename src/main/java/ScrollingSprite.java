import javax.microedition.lcdui.Image;

public final class ScrollingSprite
        extends TiledSprite
    {

        /**
         * x and y are not used, so the sprite starts at 0,0.
         */
        public ScrollingSprite(Image image, int w, int h,
                int x, int y)
        {
            super(image, w, h);
        }

        public final void advance( int offset ) {
            this.move(offset, 0);
            setPosition(this.getX(), this.getY());
        }

    }
