import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu in one run of the game, in stage 17: opening the menu, the party and a
 * member's page, the items, putting arms on, saving, overwriting, loading from the menu and from
 * the title, the settings, and quitting. Pages are told apart by a pixel of the screen buffer that
 * only they paint (the placement comes from BattleScreen's layout numbers on the 176 x 220
 * screen).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    // The menu pages' background, and the colours of the placeholder images and of the boxes.
    private static final int PAGE = 0x0F3D38;
    private static final int HP_BAR = 0xD74F52;
    private static final int ARM_SLOT = 0xB4B4C8;
    private static final int SELECTED_CELL = 0x3B7F76;
    private static final int CELL = 0x1E4F49;
    private static final int GRID_SELECTION = 0xFF0000;
    private static final int DIGIT = 0xFFFFFF;
    private static final int PLAYER = 0xC83C3C;
    // A save record starts with the 120 ints of GameState.flagBits, then x, y and direction.
    private static final int POSITION_OFFSET = 480;

    private static RoleSprite player() {
        return GameState.scene.player;
    }

    private static void waitForColor(String what, int x, int y, int color) throws Exception {
        int[] pixel = new int[1];
        GameDriver.waitFor(what, () -> {
            DrawUtil.getScreenBuffer().getRGB(pixel, 0, 1, x, y, 1, 1);
            return (pixel[0] & 0xFFFFFF) == color;
        });
    }

    private static void waitForStage(Scene old) throws Exception {
        GameDriver.waitFor("a new stage", () -> GameState.scene != null && GameState.scene != old && GameState.scene.running);
        int frame = GameState.getFrameCount();
        GameDriver.waitFor("the stage's frames", () -> GameState.getFrameCount() > frame + 2);
    }

    private static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("p48_record", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    /**
     * Waits out a save: "正在保存.." (10 frames) and "记录保存完成" (30 frames, whose key presses
     * are lost), until the slot screen shows the preview with the player standing in it. The
     * records are read only then: MicroEmulator's record store is one object, and closing it here
     * while the game writes would close it under the game.
     */
    private static void waitForSave() throws Exception {
        final int SAVE_FRAMES = 45;
        int frame = GameState.getFrameCount();
        GameDriver.waitFor("the save's dialogs", () -> GameState.getFrameCount() > frame + SAVE_FRAMES);
        // The 120 x 160 preview is centred, at (28, 30); the player is at (8, 20) in it.
        waitForColor("the preview on the slot screen", 28 + 8, 30 + 20, PLAYER);
    }

    /**
     * The menu on the map, then the system tab's page with option selected.
     */
    private static void openOption(int option) throws Exception {
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.press(Canvas.LEFT);
        GameDriver.confirm();

        for (int i = 0; i < option; i++) {
            GameDriver.press(Canvas.DOWN);
        }
    }

    @Test
    public void a_leftSoftKeyOpensTheMenuAndFireDoesNot() throws Exception {
        GameDriver.toTitle();
        GameDriver.confirm();
        GameDriver.waitFor("stage 17", () -> GameState.scene != null && GameState.scene.player != null && GameState.scene.running);
        RoleSprite.moveMode = 2;
        GameDriver.confirm();
        GameDriver.press(Canvas.DOWN);
        assertEquals(16, player().y);
        GameDriver.key(GameDriver.SOFT_LEFT);
        waitForColor("the menu", 8, 200, PAGE);
        // The menu has the keys: the player stays.
        GameDriver.press(Canvas.DOWN);
        assertEquals(16, player().y);
        GameDriver.back();
        GameDriver.press(Canvas.DOWN);
        assertEquals(32, player().y);
    }

    @Test
    public void b_partyCardsThenAMembersArmsAndSkills() throws Exception {
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.confirm();
        waitForColor("项羽's card in colour", 30, 139, HP_BAR);
        GameDriver.press(Canvas.RIGHT);
        waitForColor("剑侠's card in colour", 82, 139, HP_BAR);
        GameDriver.confirm();
        waitForColor("剑侠's arm slots", 94, 86, ARM_SLOT);
        GameDriver.press(Canvas.DOWN);
        waitForColor("剑侠's one skill, selected", 20, 80, SELECTED_CELL);
        waitForColor("no second skill", 20, 110, PAGE);
        GameDriver.press(Canvas.LEFT);
        waitForColor("项羽's arm slots", 94, 86, ARM_SLOT);
        GameDriver.press(Canvas.DOWN);
        waitForColor("项羽's second skill", 20, 110, CELL);
        GameDriver.back();
        GameDriver.back();
        GameDriver.back();
        GameDriver.press(Canvas.UP);
        assertEquals(16, player().y);
    }

    @Test
    public void c_itemGridWithCountsAndADescription() throws Exception {
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.press(Canvas.RIGHT);
        GameDriver.confirm();
        waitForColor("金创药 selected", 30, 55, GRID_SELECTION);
        waitForColor("回气丹's count", 64, 60, DIGIT);
        GameDriver.press(Canvas.RIGHT);
        GameDriver.confirm();
        waitForColor("the description instead of the grid", 30, 45, PAGE);
        GameDriver.back();
        waitForColor("the grid with 回气丹 selected", 59, 55, GRID_SELECTION);
        GameDriver.back();
        GameDriver.back();
        assertArrayEquals(new int[] {3, 2, 0}, GameState.ownTeam.itemCounts);
    }

    @Test
    public void d_puttingArmsOnChangesAttackAndDefense() throws Exception {
        Role swordsman = GameState.ownTeam.members[1];
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.press(Canvas.RIGHT);
        GameDriver.press(Canvas.RIGHT);
        // 铁剑 (attack +6) on the second member.
        GameDriver.confirm();
        GameDriver.confirm();
        GameDriver.press(Canvas.DOWN);
        GameDriver.confirm();
        assertEquals(14 + 6, swordsman.attack);
        assertEquals(0, swordsman.arms[0]);
        assertArrayEquals(new int[] {0, 1, 1, 0}, GameState.ownTeam.armCounts);
        // A 青铜剑 (attack +12) for the same slot: 铁剑 goes back to the party. 皮甲 and 玉佩 are
        // left, so it is the third cell.
        GameState.ownTeam.armCounts[3] = 1;
        GameDriver.press(Canvas.RIGHT);
        GameDriver.press(Canvas.RIGHT);
        GameDriver.confirm();
        GameDriver.press(Canvas.DOWN);
        GameDriver.confirm();
        assertEquals(14 + 12, swordsman.attack);
        assertEquals(3, swordsman.arms[0]);
        assertArrayEquals(new int[] {1, 1, 1, 0}, GameState.ownTeam.armCounts);
        // 皮甲 (defense +5) on 项羽, the first member the choice offers.
        GameDriver.press(Canvas.LEFT);
        GameDriver.confirm();
        GameDriver.confirm();
        assertEquals(8 + 5, GameState.ownTeam.members[0].defense);
        GameDriver.back();
        GameDriver.back();
    }

    @Test
    public void e_saveOnTheEmptySlot() throws Exception {
        GameState.setFlag(2);
        GameState.flags[7] = 3;
        byte[] empty = record(3);
        assertEquals(1, empty.length);
        openOption(0);
        GameDriver.confirm();
        GameDriver.confirm();
        waitForSave();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(3)));
        assertTrue(in.readUTF().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertEquals("山村 项羽1级", in.readUTF());
        assertEquals(120, in.readInt());
        assertEquals(160, in.readInt());
        // The preview is the stage at save time: the player stands at (0, 16), drawn 24 x 32 with
        // his feet 16 px below that, so over y 0..31 of the preview.
        in.skipBytes(4 * (20 * 120 + 8));
        assertEquals(PLAYER, in.readInt() & 0xFFFFFF);
        // Saving again on this screen asks first; back writes nothing, though the description
        // (项羽's level) would now differ.
        byte[] slot = record(3);
        GameState.ownTeam.members[0].level = 2;
        GameDriver.confirm();
        GameDriver.back();
        int frame = GameState.getFrameCount();
        GameDriver.waitFor("a save that must not come", () -> GameState.getFrameCount() > frame + 45);
        assertArrayEquals(slot, record(3));
        GameState.ownTeam.members[0].level = 1;
        GameDriver.back();
        GameDriver.back();
        GameDriver.back();
    }

    @Test
    public void f_overwriteAsksAndBackKeepsTheSlot() throws Exception {
        GameDriver.press(Canvas.DOWN);
        openOption(0);
        GameDriver.confirm();
        byte[] progress = record(1);
        byte[] slot = record(3);
        GameDriver.confirm();
        GameDriver.back();
        assertArrayEquals(progress, record(1));
        assertArrayEquals(slot, record(3));
        GameDriver.confirm();
        GameDriver.confirm();
        waitForSave();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(1)));
        in.skipBytes(POSITION_OFFSET);
        assertEquals(0, in.readShort());
        assertEquals(32, in.readShort());
        GameDriver.back();
        GameDriver.back();
        GameDriver.back();
    }

    @Test
    public void g_loadFromTheMenuBringsBackStagePositionFlagsAndParty() throws Exception {
        Team team = GameState.ownTeam;
        team.members[0].hp = 1;
        team.members[1].attack = 1;
        team.armCounts[3] = 4;
        GameState.flagBits[GameState.flagBits.length - 6 + 2] = 0;
        GameState.flags[7] = 0;

        // Elsewhere: stage 18, through stage 17's exit at tile (19, 18).
        for (int i = 0; i < 16; i++) {
            GameDriver.press(Canvas.DOWN);
        }

        for (int i = 0; i < 19; i++) {
            GameDriver.press(Canvas.RIGHT);
        }

        GameDriver.waitFor("stage 18", () -> GameState.stageId == 18 && GameState.scene != null && GameState.scene.running);
        Scene old = GameState.scene;
        openOption(1);
        GameDriver.confirm();
        GameDriver.confirm();
        waitForStage(old);
        assertEquals(17, GameState.stageId);
        assertEquals(0, player().x);
        assertEquals(32, player().y);
        assertTrue(GameState.readFlags()[2]);
        assertEquals(3, GameState.flags[7]);
        assertEquals(team.members[0].maxHp, team.members[0].hp);
        assertEquals(14 + 12, team.members[1].attack);
        assertEquals(3, team.members[1].arms[0]);
        assertArrayEquals(new int[] {1, 0, 1, 0}, team.armCounts);
    }

    @Test
    public void h_loadFromTheTitle() throws Exception {
        GameDriver.press(Canvas.DOWN);
        Scene old = GameState.scene;
        // As a lost battle does, back to the title.
        GameState.queueLoad(0, -1, -1, -1);
        waitForStage(old);
        old = GameState.scene;
        GameDriver.press(Canvas.DOWN);
        GameDriver.confirm();
        GameDriver.confirm();
        waitForStage(old);
        assertEquals(17, GameState.stageId);
        assertEquals(32, player().y);
        assertEquals(3, GameState.ownTeam.members[1].arms[0]);
    }

    @Test
    public void i_settingsFromTheMenu() throws Exception {
        openOption(2);
        GameDriver.confirm();
        // The effects switch, off; leaving the settings saves them in record 2.
        GameDriver.press(Canvas.DOWN);
        GameDriver.press(Canvas.LEFT);
        GameDriver.back();
        GameState.effectsOn = true;
        GameState.loadRecord(2);
        assertFalse(GameState.effectsOn);
        // Back on the system page, whose images were reloaded, then on the map.
        GameDriver.back();
        GameDriver.back();
        GameDriver.press(Canvas.DOWN);
        assertEquals(48, player().y);
    }

    @Test
    public void j_quitAsksThenEnds() throws Exception {
        openOption(3);
        GameDriver.confirm();
        GameDriver.back();
        assertTrue(GameState.scene.running);
        GameDriver.confirm();
        GameDriver.confirm();
        GameDriver.waitFor("the end", () -> GameState.scene == null);
    }
}
