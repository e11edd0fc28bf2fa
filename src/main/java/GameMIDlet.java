import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the host creates this MIDlet, which shows DrawUtil's canvas and runs the game loop
 * (GameState.run) on its own thread.
 */
public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;

    protected void startApp() {
        // startApp runs again after every pause; only the first call starts the game.
        if (instance == null) {
            instance = this;
            DrawUtil.init();
            Display.getDisplay(this).setCurrent(DrawUtil.canvas);
            new Thread(GameState.getInstance()).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        ResourceLoader.stopMusic();
    }

    /**
     * Ends the MIDlet once the game loop is over.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
