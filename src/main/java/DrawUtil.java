import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The screen: an off-screen buffer shown by one full-screen Canvas, the keys latched once per
 * frame, and every box, text and image sheet the game draws into the buffer.
 */
public final class DrawUtil {
    // Key bit masks, as GameState tests them (1 up, 16 down, 64 left, 4 right, 2048 hot key).
    public static final int KEY_UP = 1;
    public static final int KEY_RIGHT = 4;
    public static final int KEY_DOWN = 16;
    public static final int KEY_FIRE = 32;
    public static final int KEY_LEFT = 64;
    public static final int KEY_SOFT_LEFT = 128;
    public static final int KEY_SOFT_RIGHT = 256;
    // The quick-save hot key is the '0' key.
    public static final int KEY_HOT = 2048;

    public static ScreenCanvas canvas;
    public static Graphics graphics;
    public static Font font;
    public static int textColor = 0xFFFFFF;
    // The text palette: [0] the text, [1] the shadow drawn 1 px down-right first.
    public static int[] textColors = {0xFFFFFF, 0x000000};
    public static int highlightColor = 0xFFF600;
    public static Image titleBarImage;

    // Box colour sets: {fill, border, bevel light, bevel dark}.
    private static final int[] PANEL_COLORS = {0x0F3D38, 0x5EC6BA, 0xA2E0D4, 0x496D66};
    private static final int[] CELL_COLORS = {0x1E4F49, 0x6AB5A7, 0xA2E0D4, 0x0F3D38};
    private static final int[] SELECTED_COLORS = {0x3B7F76, 0xA2E0D4, 0xFFFFFF, 0x496D66};
    private static final int[] SELECTION_COLORS = {0x496D66, 0xFFF600, 0xFFFFFF, 0x0F3D38};
    // Lines of wrapped and scrolling text are the font height plus 3 px apart.
    private static final int LINE_GAP = 3;
    // Menu pages lie 5 px inside the screen edge, as BattleScreen's drawTabs lays them.
    private static final int PAGE_MARGIN = 5;

    private static final Object LOCK = new Object();
    private static Image buffer;
    // One row of half-transparent black, as wide as the buffer, for dimScreen.
    private static Image dimRow;
    private static int pendingKeys;
    private static int keys;
    private static boolean backlightOn;
    // No device here swaps its soft keys.
    private static boolean softKeysSwapped;

    private DrawUtil() {
    }

    /** The one Canvas: shows the buffer and collects key presses until the next frame. */
    static class ScreenCanvas extends Canvas {
        protected void paint(Graphics g) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected void keyPressed(int keyCode) {
            synchronized (LOCK) {
                pendingKeys |= toMask(keyCode);
            }
        }

        protected void keyRepeated(int keyCode) {
            keyPressed(keyCode);
        }
    }

    public static void init() {
        if (canvas == null) {
            canvas = new ScreenCanvas();
            canvas.setFullScreenMode(true);
        }
        buffer = Image.createImage(canvas.getWidth(), canvas.getHeight());
        graphics = buffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        final int[] row = new int[getWidth()];
        for (int i = 0; i < row.length; i++) {
            row[i] = 0x80000000;
        }
        dimRow = Image.createRGBImage(row, row.length, 1, true);
    }

    // Soft keys come as MicroEmulator's codes -6 and -7; the rest goes through the game actions.
    static int toMask(int keyCode) {
        if (keyCode == -6) {
            return KEY_SOFT_LEFT;
        }
        if (keyCode == -7) {
            return KEY_SOFT_RIGHT;
        }
        if (keyCode == Canvas.KEY_NUM0) {
            return KEY_HOT;
        }
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return KEY_UP;
            case Canvas.DOWN:
                return KEY_DOWN;
            case Canvas.LEFT:
                return KEY_LEFT;
            case Canvas.RIGHT:
                return KEY_RIGHT;
            case Canvas.FIRE:
                return KEY_FIRE;
            default:
                return 0;
        }
    }

    // ---- frame and keys ----

    /** Takes the keys pressed since the last frame as this frame's keys. */
    public static void beginFrame() {
        synchronized (LOCK) {
            keys = pendingKeys;
            pendingKeys = 0;
        }
    }

    public static boolean isKeyPressed(int mask) {
        return (keys & mask) != 0;
    }

    public static boolean isConfirmPressed() {
        return isKeyPressed(KEY_FIRE | KEY_SOFT_LEFT);
    }

    public static boolean isBackPressed() {
        return isKeyPressed(KEY_SOFT_RIGHT);
    }

    public static void clearKeys() {
        keys = 0;
    }

    public static boolean isSoftKeysSwapped() {
        return softKeysSwapped;
    }

    /** Shows the buffer and waits until it is painted. */
    public static void repaint() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void flush() {
        repaint();
    }

    public static Image getScreenBuffer() {
        return buffer;
    }

    public static boolean isBacklightOn() {
        return backlightOn;
    }

    public static void toggleBacklight() {
        backlightOn = !backlightOn;
        if (GameMIDlet.instance != null) {
            Display.getDisplay(GameMIDlet.instance).flashBacklight(backlightOn ? Integer.MAX_VALUE : 0);
        }
    }

    // ---- sizes ----

    public static int getWidth() {
        return buffer.getWidth();
    }

    public static int getHeight() {
        return buffer.getHeight();
    }

    public static int screenWidth() {
        return getWidth();
    }

    public static int screenHeight() {
        return getHeight();
    }

    public static int pageWidth() {
        return getWidth();
    }

    public static int pageHeight() {
        return getHeight();
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    public static int fontHeight() {
        return getFontHeight();
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    // ---- graphics state ----

    public static void setColor(int color) {
        graphics.setColor(color);
    }

    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void resetClip() {
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /** Moves the origin to (x, y) of the buffer, wherever it was before. */
    public static void translate(int x, int y) {
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    }

    public static void resetGraphics() {
        translate(0, 0);
        resetClip();
        graphics.setFont(font);
    }

    /** Sprite transform for an image mirrored left-right and/or upside down. */
    public static int transform(boolean mirrorX, boolean mirrorY) {
        if (mirrorX && mirrorY) {
            return Sprite.TRANS_ROT180;
        }
        if (mirrorX) {
            return Sprite.TRANS_MIRROR;
        }
        return mirrorY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
    }

    // ---- text ----

    // Every string goes through here: MIDP's drawString takes no VCENTER, so an anchor with it
    // becomes TOP with y moved up by half the font height.
    private static void drawAnchoredString(String str, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= getFontHeight() >> 1;
        }
        graphics.drawString(str, x, y, anchor);
    }

    /** Draws in the current colour. */
    public static void drawString(String str, int x, int y, int anchor) {
        drawAnchoredString(str, x, y, anchor);
    }

    public static void drawString(String str, int x, int y, int anchor, int color) {
        setColor(color);
        drawAnchoredString(str, x, y, anchor);
    }

    public static void drawColoredString(String str, int x, int y, int anchor, int color) {
        drawString(str, x, y, anchor, color);
    }

    /** Draws the shadow palette[1] 1 px down-right, then the text in palette[0]. */
    public static void drawPaletteString(String str, int x, int y, int anchor, int[] palette) {
        drawString(str, x + 1, y + 1, anchor, palette[1]);
        drawString(str, x, y, anchor, palette[0]);
    }

    /** Text centred in the box, with the shadow of a text palette. */
    public static void drawTextInBox(String str, int x, int y, int w, int h, int[] colors) {
        drawPaletteString(str, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER, colors);
    }

    public static void drawTextInBox(String str, int x, int y, int w, int h, int color) {
        drawTextInBoxColored(str, x, y, w, h, color);
    }

    /** Text centred in the box in one colour. */
    public static void drawTextInBoxColored(String str, int x, int y, int w, int h, int color) {
        drawString(str, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER, color);
    }

    /** One line centred on the screen. */
    public static void drawMessage(String msg, int color) {
        drawString(msg, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER, color);
    }

    /**
     * Breaks str on '|' and on the box width less margin on each side, and centres the lines
     * vertically in the box; centered also centres each line, else lines start margin px in.
     */
    public static void drawWrappedText(String str, int x, int y, int w, int h, int[] colors, boolean centered, int margin) {
        final String[] lines = ResourceLoader.splitText(str, '|', w - (margin << 1));
        final int step = getFontHeight() + LINE_GAP;
        final int top = y + ((h - lines.length * step + LINE_GAP) >> 1);
        for (int i = 0; i < lines.length; i++) {
            drawPaletteString(lines[i], centered ? x + (w >> 1) : x + margin, top + i * step,
                    (centered ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP, colors);
        }
    }

    public static void drawScrollingText(String[] lines, int x, int y, int w, int h, int offset, int margin, int interval, int color) {
        drawScrollingLines(lines, x, y, w, h, offset, margin, interval, color, false);
    }

    /**
     * Lines scrolled inside a box: the first line's top is offset px below the box top, lines are
     * the font height plus 3 apart (the callers restart the scroll after lines × that height).
     * Lines start margin px in (or are centred); the clip keeps interval px clear of the box's
     * top and bottom edges and is reset afterwards.
     */
    public static void drawScrollingLines(String[] lines, int x, int y, int w, int h, int offset, int margin, int interval, int color, boolean centered) {
        setClip(x, y + interval, w, h - (interval << 1));
        for (int i = 0; i < lines.length; i++) {
            drawString(lines[i], centered ? x + (w >> 1) : x + margin, y + offset + i * (getFontHeight() + LINE_GAP),
                    (centered ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP, color);
        }
        resetClip();
    }

    // Left label at leftX, right label at rightX, both with the vertical anchor vAnchor at y.
    private static void drawSoftKeyLabels(String left, String right, int leftX, int rightX, int y, int vAnchor) {
        if (isSoftKeysSwapped()) {
            final String swap = left;
            left = right;
            right = swap;
        }
        drawPaletteString(left, leftX, y, Graphics.LEFT | vAnchor, textColors);
        drawPaletteString(right, rightX, y, Graphics.RIGHT | vAnchor, textColors);
    }

    /** The two soft key labels in the bottom corners of the screen. */
    public static void drawSoftKeys(String left, String right) {
        final int MARGIN = 2;
        drawSoftKeyLabels(left, right, MARGIN, getWidth() - MARGIN, getHeight() - MARGIN, Graphics.BOTTOM);
    }

    /**
     * The two soft key labels in the bottom corners of a dialog, on a row 10 px above its bottom
     * edge; anchor gives their vertical anchor on that row (its left/right part is ignored).
     */
    public static void drawDialogSoftKeys(String left, String right, int x, int y, int w, int h, int anchor) {
        final int MARGIN = 8;
        final int ROW_FROM_BOTTOM = 10;
        drawSoftKeyLabels(left, right, x + MARGIN, x + w - MARGIN, y + h - ROW_FROM_BOTTOM,
                anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM));
    }

    /** The loading screen: a bar filled progress percent (0..100), and the tip under it. */
    public static void drawTip(int progress, String text) {
        final int BAR_X = 20;
        final int BAR_W = getWidth() - (BAR_X << 1);
        final int BAR_H = 8;
        final int BAR_Y = getHeight() >> 1;
        final int TIP_GAP = 8;
        clearScreen(0);
        drawRect(BAR_X, BAR_Y, BAR_W, BAR_H, PANEL_COLORS[1]);
        fillRect(BAR_X + 2, BAR_Y + 2, (BAR_W - 4) * progress / 100, BAR_H - 4, PANEL_COLORS[1]);
        drawWrappedText("提示：" + text, 0, BAR_Y + BAR_H + TIP_GAP, getWidth(), getHeight() - BAR_Y - BAR_H - (TIP_GAP << 1),
                textColors, true, BAR_X);
    }

    /**
     * The titles of the four menu tabs, centred in the tabs as BattleScreen.drawTabs lays them
     * (5 px margin, (width - 13) / 4 wide, 24 high, 2 px apart); the selected one in
     * highlightColor. The one caller passes no title and flag false, which change nothing.
     */
    public static void drawTabTitles(String title, String[] titles, int selected, boolean flag) {
        final int TAB_W = (pageWidth() - (PAGE_MARGIN << 1) - 3) / 4;
        final int TAB_H = 24;
        final int TAB_STEP = TAB_W + 2;
        for (int i = 0; i < titles.length; i++) {
            drawString(titles[i], PAGE_MARGIN + i * TAB_STEP + (TAB_W >> 1), PAGE_MARGIN + (TAB_H >> 1),
                    Graphics.HCENTER | Graphics.VCENTER, i == selected ? highlightColor : textColor);
        }
    }

    // ---- boxes ----
    // A box covers exactly w × h pixels. In every box call, "filled" paints the fill colour
    // under the 1 px border (false leaves the inside as it was), and "raised" adds a 3-D bevel:
    // a light inner edge top and left, a dark one bottom and right.

    // The one painter of all boxes; they differ only in their colour set.
    private static void paintBox(int x, int y, int w, int h, int[] colors, boolean filled, boolean raised) {
        if (filled) {
            fillRect(x, y, w, h, colors[0]);
        }
        drawRect(x, y, w, h, colors[1]);
        if (raised) {
            fillRect(x + 1, y + 1, w - 2, 1, colors[2]);
            fillRect(x + 1, y + 1, 1, h - 2, colors[2]);
            fillRect(x + 2, y + h - 2, w - 3, 1, colors[3]);
            fillRect(x + w - 2, y + 2, 1, h - 3, colors[3]);
        }
    }

    public static void drawPanel(int x, int y, int w, int h, boolean filled, boolean raised) {
        paintBox(x, y, w, h, PANEL_COLORS, filled, raised);
    }

    public static void drawPanel(int x, int y, int w, int h, boolean filled) {
        drawPanel(x, y, w, h, filled, false);
    }

    /** A panel or cell that is selected: lighter. */
    public static void drawSelectedPanel(int x, int y, int w, int h, boolean filled, boolean raised) {
        paintBox(x, y, w, h, SELECTED_COLORS, filled, raised);
    }

    public static void drawSelectedCell(int x, int y, int w, int h, boolean filled, boolean raised) {
        drawSelectedPanel(x, y, w, h, filled, raised);
    }

    /** A list or grid cell: a little lighter than a panel. */
    public static void drawCell(int x, int y, int w, int h, boolean filled, boolean raised) {
        paintBox(x, y, w, h, CELL_COLORS, filled, raised);
    }

    public static void drawDialog(int x, int y, int w, int h, boolean filled, boolean raised) {
        drawPanel(x, y, w, h, filled, raised);
    }

    /** The panel along the bottom of the battle screen and of messages: always raised. */
    public static void drawBottomPanel(int x, int y, int w, int h, boolean filled) {
        drawPanel(x, y, w, h, filled, true);
    }

    public static void drawTab(int x, int y, int w, int h) {
        drawCell(x, y, w, h, true, false);
    }

    /** The box of a menu page under its tabs. */
    public static void drawPageFrame(int x, int y, int w, int h) {
        drawPanel(x, y, w, h, false, false);
    }

    /** The selection mark: a highlightColor border, over a lighter fill when filled. */
    public static void drawSelection(int x, int y, int w, int h, boolean filled) {
        paintBox(x, y, w, h, SELECTION_COLORS, filled, false);
    }

    /** A 2 px black drop shadow under the page area (5 px inside the screen edge). */
    public static void drawShade() {
        fillRect(PAGE_MARGIN + 2, PAGE_MARGIN + 2, getWidth() - (PAGE_MARGIN << 1), getHeight() - (PAGE_MARGIN << 1), 0);
    }

    /** The page area (5 px inside the screen edge) in the panel fill. */
    public static void drawPageBackground() {
        fillRect(PAGE_MARGIN, PAGE_MARGIN, getWidth() - (PAGE_MARGIN << 1), getHeight() - (PAGE_MARGIN << 1), PANEL_COLORS[0]);
    }

    /**
     * The frame of a bar: nested borders in colors, outside in, so the last colours stripe the
     * empty bar. style is 1 at every call, the one look there is.
     */
    public static void drawBarFrame(int style, int x, int y, int w, int h, int[] colors) {
        drawBorder(x, y, w, h, colors);
    }

    /** Nested 1 px rectangles, colors[0] outermost, each 1 px inside the one before. */
    public static void drawBorder(int x, int y, int w, int h, int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            drawRect(x + i, y + i, w - (i << 1), h - (i << 1), colors[i]);
        }
    }

    /** A 1 px outline covering w × h pixels. */
    public static void drawRect(int x, int y, int w, int h, int color) {
        setColor(color);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public static void fillRect(int x, int y, int w, int h, int color) {
        setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public static void fillBox(int x, int y, int w, int h, int color) {
        fillRect(x, y, w, h, color);
    }

    public static void clearScreen(int color) {
        fillRect(0, 0, getWidth(), getHeight(), color);
    }

    /**
     * Darkens the whole buffer by half: a half-transparent black row image drawn down every row.
     * (MicroEmulator's drawRGB copies ARGB pixels without blending, so it cannot dim.)
     */
    public static void dimScreen() {
        for (int y = 0; y < getHeight(); y++) {
            drawImage(dimRow, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Lines of length px, one per colour, side by side: stacked down, or left to right when vertical. */
    public static void drawGradientLine(int x, int y, int[] colors, int length, boolean vertical) {
        for (int i = 0; i < colors.length; i++) {
            if (vertical) {
                fillRect(x + i, y, 1, length, colors[i]);
            } else {
                fillRect(x, y + i, length, 1, colors[i]);
            }
        }
    }

    // ---- images ----

    public static void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void drawCenteredImage(Image img) {
        drawImage(img, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void drawImageInBox(Image img, int x, int y, int w, int h) {
        drawImage(img, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Repeats the image over the box, clipped to it. */
    public static void drawTiledImage(Image img, int x, int y, int w, int h) {
        setClip(x, y, w, h);
        for (int tx = x; tx < x + w; tx += img.getWidth()) {
            for (int ty = y; ty < y + h; ty += img.getHeight()) {
                drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        resetClip();
    }

    /** Graphics.drawRegion; anchor 0 is TOP|LEFT. */
    public static void drawRegion(Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        graphics.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
    }

    public static void drawTransformedImage(Image img, int transform, int x, int y, int anchor) {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Cell (col, row) of a sheet split into cols × rows equal cells. */
    public static void drawFrame(Image img, int cols, int rows, int col, int row, int x, int y, int anchor) {
        final int w = img.getWidth() / cols;
        final int h = img.getHeight() / rows;
        drawRegion(img, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * Digits from a number sheet: one row of 11 equal cells "0123456789/", offsets[2] px wide and
     * offsets[1] px high each (so the sheet is 11 × offsets[2] by offsets[1]); glyphs are placed
     * offsets[0] px apart. The anchor applies to the whole string. '-' (in "-/-") leaves its place
     * blank.
     */
    public static void drawNumber(Image img, String digits, int[] offsets, int x, int y, int anchor) {
        final int w = digits.length() * offsets[0];
        x -= (anchor & Graphics.HCENTER) != 0 ? w >> 1 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        y -= (anchor & Graphics.VCENTER) != 0 ? offsets[1] >> 1 : (anchor & Graphics.BOTTOM) != 0 ? offsets[1] : 0;
        for (int i = 0; i < digits.length(); i++) {
            final int cell = "0123456789/".indexOf(digits.charAt(i));
            if (cell >= 0) {
                drawRegion(img, cell * offsets[2], 0, offsets[2], offsets[1], Sprite.TRANS_NONE, x + i * offsets[0], y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * "cur/max" with its '/' (the glyph after splitIndex, the current value's last) centred on x,
     * so the slash stays in place as the numbers change; the anchor's vertical part applies.
     */
    public static void drawSplitNumber(Image img, String digits, int[] offsets, int x, int y, int anchor, int splitIndex) {
        drawNumber(img, digits, offsets, x - (splitIndex + 1) * offsets[0] - (offsets[0] >> 1), y,
                anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT);
    }
}
