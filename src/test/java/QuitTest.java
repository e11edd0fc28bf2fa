import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuitTest {
    /**
     * No music this time; 退出游戏, the last title entry, ends the game loop and the MIDlet.
     */
    @Test
    public void quitFromTheTitleEndsTheGame() throws Exception {
        GameDriver.toTitle();
        assertFalse(GameState.musicOn);
        GameDriver.press(Canvas.UP);
        DrawUtil.canvas.keyPressed(DrawUtil.canvas.getKeyCode(Canvas.FIRE));
        GameDriver.waitFor("the game loop to end", () -> GameState.scene == null);
        int frame = GameState.getFrameCount();
        Thread.sleep(500);
        assertEquals(frame, GameState.getFrameCount());
        assertNull(GameState.scene);
    }
}
