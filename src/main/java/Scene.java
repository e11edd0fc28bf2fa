import java.io.DataInputStream;
import java.io.IOException;

/**
 * One stage: a tile map the player walks, with exits to other stages and the monsters met there,
 * or, for a stage without a map (stage 0), the title menu.
 */
public class Scene {
    private static final int TILE = 16;
    private static final int WALL = 1;
    private static final String[] TITLE_ITEMS = {"开始游戏", "继续游戏", "游戏设置", "退出游戏"};

    public RoleSprite player;
    public String text;
    public int cameraX;
    public int cameraY;
    public boolean interactionEnabled = true;
    public boolean running = true;

    private int screenW;
    private int screenH;
    private int cols;
    private int rows;
    private byte[] tiles;
    /**
     * One row per exit: tile x, tile y, target stage, target x, target y (pixels), direction.
     */
    private int[][] exits;
    private short[] monsters;
    private int encounterRate;
    private int battleImage;
    private int selected;

    /**
     * Reads /stageN.dat while the loading screen shows a tip. Layout: UTF name, short cols, short
     * rows (0 and 0 for a stage without a map), cols * rows bytes of tiles (0 floor, 1 wall),
     * byte exit count and per exit short tile x, short tile y, byte stage, short x, short y, byte
     * direction, then byte monster count and that many short monster indices, byte encounter
     * chance per step in percent, byte battle background (1..3).
     */
    public static Scene loadScene(int stageId, int screenW, int screenH) {
        final int STEPS = 10;
        Scene scene = new Scene();
        scene.screenW = screenW;
        scene.screenH = screenH;
        GameState.showTip(0);

        try {
            DataInputStream in = ResourceLoader.openStream("/stage" + stageId + ".dat");
            scene.text = in.readUTF();
            scene.cols = in.readShort();
            scene.rows = in.readShort();
            scene.tiles = new byte[scene.cols * scene.rows];
            in.readFully(scene.tiles);
            scene.exits = new int[in.readByte()][];

            for (int i = 0; i < scene.exits.length; i++) {
                scene.exits[i] = new int[] {in.readShort(), in.readShort(), in.readByte(), in.readShort(), in.readShort(), in.readByte()};
            }

            scene.monsters = new short[in.readByte()];

            for (int i = 0; i < scene.monsters.length; i++) {
                scene.monsters[i] = in.readShort();
            }

            scene.encounterRate = in.readByte();
            scene.battleImage = in.readByte();
            in.close();
        } catch (IOException e) {
            ResourceLoader.logError("Scene.loadScene() error. stage = " + stageId, e);
        }

        if (scene.cols > 0) {
            scene.player = new RoleSprite("/f_role01", 0, true);
        }

        // The tip stays readable while the bar fills, one step a frame.
        for (int i = 1; i <= STEPS; i++) {
            GameState.markFrameStart();
            GameState.showTip(i * 100 / STEPS);
            GameState.limitFrameRate();
        }

        return scene;
    }

    /**
     * Runs the stage frame by frame until something clears running.
     */
    public void play() {
        while (running) {
            GameState.startFrame();

            if (interactionEnabled) {
                if (player == null) {
                    handleTitleKeys();
                } else {
                    handleMapKeys();
                }
            }

            if (running) {
                render();
            }

            GameState.endFrame();
        }
    }

    private void handleTitleKeys() {
        if (DrawUtil.isKeyPressed(DrawUtil.KEY_UP | DrawUtil.KEY_DOWN)) {
            selected = (selected + (DrawUtil.isKeyPressed(DrawUtil.KEY_UP) ? TITLE_ITEMS.length - 1 : 1)) % TITLE_ITEMS.length;
        } else if (DrawUtil.isConfirmPressed()) {
            switch (selected) {
                case 0: {
                    GameState.newGame();
                    break;
                }

                case 1: {
                    GameState.loadSlotAndStart();
                    break;
                }

                case 2: {
                    GameState.runSettingsMenu();
                    break;
                }

                default: {
                    GameState.stopGame();
                    break;
                }
            }
        }
    }

    /**
     * An arrow turns the player and steps one tile unless a wall or the map's edge is there.
     * Stepping on an exit loads its stage. The left soft key opens the menu.
     */
    private void handleMapKeys() {
        final int[] KEYS = {DrawUtil.KEY_DOWN, DrawUtil.KEY_LEFT, DrawUtil.KEY_RIGHT, DrawUtil.KEY_UP};
        final int[] DX = {0, -1, 1, 0};
        final int[] DY = {1, 0, 0, -1};

        if (DrawUtil.isKeyPressed(DrawUtil.KEY_SOFT_LEFT)) {
            MainGameScreen.openMenu();
            return;
        }

        for (int dir = 0; dir < KEYS.length; dir++) {
            if (!DrawUtil.isKeyPressed(KEYS[dir])) {
                continue;
            }

            player.setDirection(dir, false);
            int tx = player.x / TILE + DX[dir];
            int ty = player.y / TILE + DY[dir];

            if (tx >= 0 && ty >= 0 && tx < cols && ty < rows && tiles[ty * cols + tx] != WALL) {
                player.x = tx * TILE;
                player.y = ty * TILE;
                player.nextFrame();

                if (!enterTile(tx, ty)) {
                    meetMonsters();
                }
            }

            return;
        }
    }

    private boolean enterTile(int tx, int ty) {
        for (int i = 0; i < exits.length; i++) {
            if (exits[i][0] == tx && exits[i][1] == ty) {
                GameState.queueLoad(exits[i][2], exits[i][3], exits[i][4], exits[i][5]);
                return true;
            }
        }

        return false;
    }

    /**
     * Each step on foot may meet the stage's monsters at its encounter chance; flying meets none.
     * A lost battle returns to the title.
     */
    private void meetMonsters() {
        if (RoleSprite.moveMode != 2 && monsters.length > 0 && ResourceLoader.randomInt(1, 100) <= encounterRate) {
            if (GameMain.fight(monsters, battleImage) == GameMain.DEFEAT) {
                GameState.queueLoad(0, -1, -1, -1);
            }
        }
    }

    public void render() {
        render(true);
    }

    /**
     * withHud adds the soft key label over the stage; menus drawn over the stage leave it out.
     */
    public void render(boolean withHud) {
        paintBackground();
        paint();

        if (withHud && player != null) {
            DrawUtil.drawSoftKeys("菜单", "");
        }
    }

    /**
     * The map's tiles, with the camera keeping the player in the middle of the screen as far as
     * the map's edges allow. The title has a plain panel.
     */
    public void paintBackground() {
        final int FLOOR = 0x4E7A3C;
        final int WALL_COLOR = 0x5A4632;
        final int EXIT_COLOR = 0xC9A640;

        if (player == null) {
            DrawUtil.clearScreen(0);
            DrawUtil.drawPanel(0, 0, screenW, screenH, true, false);
            return;
        }

        cameraX = ResourceLoader.limit(player.x + TILE / 2 - screenW / 2, 0, cols * TILE - screenW);
        cameraY = ResourceLoader.limit(player.y + TILE / 2 - screenH / 2, 0, rows * TILE - screenH);
        DrawUtil.clearScreen(0);

        for (int ty = 0; ty < rows; ty++) {
            for (int tx = 0; tx < cols; tx++) {
                DrawUtil.fillRect(tx * TILE - cameraX, ty * TILE - cameraY, TILE, TILE, tiles[ty * cols + tx] == WALL ? WALL_COLOR : FLOOR);
            }
        }

        for (int i = 0; i < exits.length; i++) {
            DrawUtil.fillRect(exits[i][0] * TILE - cameraX, exits[i][1] * TILE - cameraY, TILE, TILE, EXIT_COLOR);
        }
    }

    /**
     * The player standing on his tile, or the title menu.
     */
    public void paint() {
        final int ITEM_W = 100;
        final int ITEM_H = 24;
        final int ITEM_GAP = 6;

        if (player != null) {
            player.draw(cameraX - TILE / 2, cameraY - TILE);
            return;
        }

        int x = (screenW - ITEM_W) >> 1;
        int y = (screenH - TITLE_ITEMS.length * (ITEM_H + ITEM_GAP)) >> 1;

        for (int i = 0; i < TITLE_ITEMS.length; i++) {
            if (i == selected) {
                DrawUtil.drawSelectedCell(x, y + i * (ITEM_H + ITEM_GAP), ITEM_W, ITEM_H, true, true);
            } else {
                DrawUtil.drawCell(x, y + i * (ITEM_H + ITEM_GAP), ITEM_W, ITEM_H, true, true);
            }

            DrawUtil.drawTextInBox(TITLE_ITEMS[i], x, y + i * (ITEM_H + ITEM_GAP), ITEM_W, ITEM_H, DrawUtil.textColors);
        }
    }
}
