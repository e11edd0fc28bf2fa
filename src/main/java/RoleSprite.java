import javax.microedition.lcdui.Image;

/**
 * An animated figure drawn from a sheet of equal frames: one row per direction (0 down, 1 left,
 * 2 right, 3 up), one column per animation frame. (x, y) is where its feet stand.
 */
public class RoleSprite {
    private static final int FRAME_COLUMNS = 4;
    private static final int DIRECTIONS = 4;

    /**
     * 0 walking; 2 flying, which shows action 8 and meets no monsters.
     */
    public static int moveMode = 0;

    public int x;
    public int y;
    public int direction;
    public int action;
    public int actionFrame;
    private Image sheet;
    private boolean loop;

    /**
     * Loads path + ".png"; variant 1 is the grey copy. With loop set the animation wraps round,
     * otherwise it stops on its last frame.
     */
    public RoleSprite(String path, int variant, boolean loop) {
        this(ResourceLoader.loadImageVariant(path + ".png", variant), loop);
    }

    private RoleSprite(Image sheet, boolean loop) {
        this.sheet = sheet;
        this.loop = loop;
    }

    /**
     * A second sprite on the same sheet, standing where this one stands.
     */
    public RoleSprite copy() {
        RoleSprite sprite = new RoleSprite(sheet, loop);
        sprite.x = x;
        sprite.y = y;
        sprite.direction = direction;
        return sprite;
    }

    public void release() {
        sheet = null;
    }

    public void nextFrame() {
        if (actionFrame < FRAME_COLUMNS - 1) {
            actionFrame++;
        } else if (loop) {
            actionFrame = 0;
        }
    }

    /**
     * Draws the current frame with its bottom centre at (x, y), less the offset (a camera
     * position).
     */
    public void draw(int offsetX, int offsetY) {
        final int BOTTOM_HCENTER = 33;
        DrawUtil.drawFrame(sheet, FRAME_COLUMNS, DIRECTIONS, actionFrame, direction, x - offsetX, y - offsetY, BOTTOM_HCENTER);
    }

    /**
     * With restart set the animation also goes back to its first frame.
     */
    public void setDirection(int dir, boolean restart) {
        direction = dir;

        if (restart) {
            actionFrame = 0;
        }
    }

    public void resetAction() {
        action = 0;
        actionFrame = 0;
    }
}
