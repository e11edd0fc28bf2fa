import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game as a player does, GameMIDlet in MicroEmulator (headless, records
 * in memory), and presses the phone's keys on DrawUtil's canvas. Each test class runs in a JVM of
 * its own (see pom.xml), so each starts the MIDlet once.
 */
public class GameDriver {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        waitFor("the canvas", () -> DrawUtil.canvas != null);
    }

    /**
     * A game action key (Canvas.UP, FIRE, ...) pressed once; it returns after the game has run two
     * frames, so the press has been seen.
     */
    public static void press(int gameAction) throws Exception {
        key(DrawUtil.canvas.getKeyCode(gameAction));
    }

    public static void key(int keyCode) throws Exception {
        int frame = GameState.getFrameCount();
        DrawUtil.canvas.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 1000;

        while (GameState.getFrameCount() < frame + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    public static void confirm() throws Exception {
        press(Canvas.FIRE);
    }

    public static void back() throws Exception {
        key(SOFT_RIGHT);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;

        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }

            Thread.sleep(20);
        }
    }

    /**
     * From the start: the opening, then the music question answered with back (no music), then
     * the title.
     */
    public static void toTitle() throws Exception {
        start();
        waitFor("the music question", () -> GameState.getFrameCount() > 3);
        confirm();
        Thread.sleep(300);
        back();
        waitFor("the title", () -> GameState.scene != null && GameState.scene.player == null && GameState.scene.running);
    }
}
