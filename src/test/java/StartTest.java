import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, played in one run of the game: the music question, the title, the
 * settings, a new game walking stage 17 and its exit, continuing with no save, and quitting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_musicQuestionThenTitle() throws Exception {
        GameDriver.start();
        GameDriver.waitFor("the opening", () -> GameState.getFrameCount() > 3);
        GameDriver.confirm();
        Thread.sleep(300);
        GameDriver.confirm();
        GameDriver.waitFor("the title", () -> GameState.scene != null && GameState.scene.running);
        assertTrue(GameState.musicOn);
        assertEquals(null, GameState.scene.player);
        assertEquals(0, GameState.stageId);
    }

    @Test
    public void b_settingsChangeAndAreSaved() throws Exception {
        // 游戏设置 is the third title entry; the second row is the effects switch.
        GameDriver.press(Canvas.DOWN);
        GameDriver.press(Canvas.DOWN);
        GameDriver.confirm();
        GameDriver.press(Canvas.DOWN);
        GameDriver.press(Canvas.LEFT);
        assertFalse(GameState.effectsOn);
        GameDriver.press(Canvas.RIGHT);
        assertTrue(GameState.effectsOn);
        GameDriver.press(Canvas.LEFT);
        GameDriver.back();
        // Leaving saved record 2: the next start reads effects off from it.
        GameState.effectsOn = true;
        GameState.loadRecord(2);
        assertFalse(GameState.effectsOn);
    }

    @Test
    public void c_continueWithoutSaveStaysOnSlots() throws Exception {
        GameDriver.press(Canvas.UP);
        GameDriver.confirm();
        GameDriver.confirm();
        GameDriver.confirm();
        assertEquals(0, GameState.stageId);
        GameDriver.back();
        int frame = GameState.getFrameCount();
        GameDriver.waitFor("the title again", () -> GameState.getFrameCount() > frame + 2);
        assertEquals(0, GameState.stageId);
        assertTrue(GameState.scene.running);
    }

    @Test
    public void d_newGameWalksAndTakesExits() throws Exception {
        GameDriver.press(Canvas.UP);
        GameDriver.confirm();
        GameDriver.waitFor("stage 17", () -> GameState.scene != null && GameState.scene.player != null);
        // Flying meets no monsters, so the walk is not broken by a battle.
        RoleSprite.moveMode = 2;
        RoleSprite player = GameState.scene.player;
        assertEquals(17, GameState.stageId);
        assertEquals(0, player.x);
        assertEquals(0, player.y);
        GameDriver.press(Canvas.UP);
        assertEquals(0, player.y);

        for (int i = 0; i < 18; i++) {
            GameDriver.press(Canvas.DOWN);
        }

        assertEquals(18 * 16, player.y);
        assertTrue(GameState.scene.cameraY > 0);

        for (int i = 0; i < 19; i++) {
            GameDriver.press(Canvas.RIGHT);
        }

        GameDriver.waitFor("stage 18", () -> GameState.stageId == 18 && GameState.scene != null && GameState.scene.player != null);
        RoleSprite next = GameState.scene.player;
        assertEquals(16, next.x);
        assertEquals(16, next.y);
        // A wall stands above the entry.
        GameDriver.press(Canvas.UP);
        assertEquals(16, next.y);
        GameDriver.press(Canvas.LEFT);
        GameDriver.waitFor("stage 17 again", () -> GameState.stageId == 17 && GameState.scene != null && GameState.scene.player != null);
        assertEquals(288, GameState.scene.player.x);
        assertEquals(288, GameState.scene.player.y);
    }
}
