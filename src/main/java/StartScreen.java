/**
 * The opening screen, then the question whether music plays.
 */
public class StartScreen {
    /**
     * The opening stays about two seconds (25 frames of at least 80 ms) or until confirm.
     */
    public void show() {
        final int FRAMES = 25;
        boolean skipped = false;

        for (int i = 0; i < FRAMES && !skipped; i++) {
            GameState.startFrame();
            skipped = DrawUtil.isConfirmPressed();
            DrawUtil.clearScreen(0);
            DrawUtil.drawPanel(0, 0, DrawUtil.getWidth(), DrawUtil.getHeight(), true, false);
            DrawUtil.drawMessage("欢迎", DrawUtil.highlightColor);
            GameState.endFrame();
        }

        GameState.askMusicToggle();
    }
}
