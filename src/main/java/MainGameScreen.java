import javax.microedition.lcdui.Image;

/**
 * The state of the in-game screens that BattleScreen draws from, and the dialogs GameState shows.
 */
public class MainGameScreen {
    public static final String[] CHARACTER_MENU_ITEMS = {"人物", "物品", "装备", "系统"};
    public static final String[] tabTitles = CHARACTER_MENU_ITEMS;
    /**
     * The battle ring's actions, one slot each; the ring has five slots.
     */
    public static final String[] BATTLE_ACTIONS = {"攻击", "技能", "物品", "防御", "逃跑"};

    /**
     * The action at the ring's top.
     */
    public static int battleMode = 0;
    /**
     * -1, or the step 0..5 of the ring's turn; mirrored turns it the other way.
     */
    public static int pendingAction = -1;
    public static boolean mirrored = false;
    /**
     * The acting member's frame in the ring's centre image.
     */
    public static int selectedSlot = 0;
    public static String promptText = "";
    public static String[] hintLines = new String[0];

    private MainGameScreen() {
    }

    /**
     * Asks msg until confirm (true) or back (false).
     */
    public static boolean confirmDialog(String msg) {
        while (true) {
            GameState.startFrame();
            BattleScreen.drawConfirmDialog(new String[] {msg});

            if (DrawUtil.isConfirmPressed()) {
                GameState.endFrame();
                return true;
            }

            if (DrawUtil.isBackPressed()) {
                GameState.endFrame();
                return false;
            }

            GameState.endFrame();
        }
    }

    /**
     * Shows msg in a box rows text lines high for that many frames, over the stage or battle when
     * background is set.
     */
    public static void showDialog(String msg, int rows, int frames, boolean background, boolean threeD) {
        final int BOX_W = 140;
        final int PADDING = 8;

        for (int i = 0; i < frames; i++) {
            GameState.startFrame();
            BattleScreen.drawBoxWithText(msg, DrawUtil.screenWidth(), DrawUtil.screenHeight(), BOX_W, rows * DrawUtil.fontHeight() + PADDING * 2, threeD, background);
            GameState.endFrameQuick();
        }
    }

    /**
     * The index before i among count entries; below 0 it wraps to the last, or stays at 0.
     */
    public static int stepIndexUp(int i, int count, boolean wrap) {
        if (i > 0) {
            return i - 1;
        }

        return wrap ? count - 1 : 0;
    }

    /**
     * The portrait of the party member with that name, or null when no member has it.
     */
    public static Image loadPortrait(String name) {
        for (int i = 0; i < GameState.ownTeam.memberCount; i++) {
            if (GameState.ownTeam.members[i].name.equals(name)) {
                return GameState.loadCachedImageIndexed("/ui_smallhead_", GameState.ownTeam.members[i].type);
            }
        }

        return null;
    }
}
