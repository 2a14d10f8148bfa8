/*
 * MIDlet entry point that creates one MermaidGame, shows it when the platform starts the app,
 * switches play to the pause menu on pause, and stops music on destroy. The static fields give
 * other code access to the game, the display and the running MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MermaidMidlet
extends MIDlet {
    public static Display display;
    public static MermaidGame game;
    public static MermaidMidlet instance;
    
    public MermaidMidlet ( ) {
        instance = this;
        game = new MermaidGame();
        display = Display.getDisplay(this);
    }
    protected final void destroyApp (
            boolean unconditional) {
        MermaidGame.stopMusic();
    }
    /**
     * Runs destroyApp before notifyDestroyed so the music is stopped before the platform tears the
     * MIDlet down.
     */
    public static final void exitApp ( ) {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    protected final void pauseApp ( ) {
        // Switch the game from play to the pause menu
        if (MermaidGame.screenState == MermaidGame.SCREEN_PLAY_GAME) {
            MermaidGame.screenState = MermaidGame.SCREEN_PAUSE_MENU;
        }
    }
    protected final void startApp ( ) {
        display.setCurrent(game);
    }
}
