import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps the MIDlet, its display and the game in static fields so any class can reach them.
 */
public class MermaidMidlet
extends MIDlet {
    public static Display display;
    public static MermaidGame game;
    public static MermaidMidlet instance;
    
    public MermaidMidlet ( ) {
        instance = this;
        this.game = new MermaidGame();
        this.display = Display.getDisplay(this);
    }
    protected final void destroyApp (
            boolean accumulate) {
        MermaidGame.stopMusic();
    }
    /**
     * Only valid once after construction; instance is cleared afterwards, so a second call throws
     * NullPointerException.
     */
    public static final void exitApp ( ) {
        instance.destroyApp(true);
        ((MIDlet)instance).notifyDestroyed();
        instance = null;
    }
    protected final void pauseApp ( ) {
        // Switch the game from state 105 to its paused counterpart 106
        if (MermaidGame.screenState == 105) {
            MermaidGame.screenState = 106;
        }
    }
    protected final void startApp ( ) {
        this.display.setCurrent(this.game);
    }
}
