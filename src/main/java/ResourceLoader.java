import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static helpers: resources (streams, images, music), small maths and text splitting.
 */
public class ResourceLoader {
    private static final Random random = new Random();
    private static Player musicPlayer;
    private static int musicVolume = 0;

    private ResourceLoader() {
    }

    /**
     * Loads the UI images every screen shares and starts the music when the player asked for it.
     */
    public static void init() {
        DrawUtil.titleBarImage = loadImage("/ui_titlebar.png");

        // Music starts at the middle of the three volume steps (小/中/大).
        if (GameState.musicOn) {
            playMusic(2);
        }
    }

    public static DataInputStream openStream(String path) {
        return new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
    }

    /**
     * Reads a PNG from the class path. Image.createImage(String) needs a running MIDlet, a stream
     * does not. A missing or broken image is logged and gives null.
     */
    public static Image loadImage(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            Image image = Image.createImage(in);
            in.close();
            return image;
        } catch (Exception e) {
            logError("loadImage() error. path = " + path, e);
            return null;
        }
    }

    /**
     * Variant 1 is a grey copy of the same size, used for unselected role cards; variant 0 is the
     * image itself.
     */
    public static Image loadImageVariant(String path, int variant) {
        Image image = loadImage(path);

        if (variant != 1) {
            return image;
        }

        int[] argb = pixels(image);

        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            int grey = (((p >> 16) & 0xFF) + ((p >> 8) & 0xFF) + (p & 0xFF)) / 3;
            argb[i] = (p & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
        }

        return createImage(argb, image.getWidth(), image.getHeight(), true);
    }

    /**
     * The file is path + index + ".png", so ("/b_bat", 1) reads "/b_bat1.png".
     */
    public static Image loadIndexedImage(String path, int index) {
        return loadImage(path + index + ".png");
    }

    /**
     * The colour channels are rotated palette times (R to G to B), then every channel is scaled by
     * level / steps. The alpha of each pixel is scaled by alphaLevel / steps.
     */
    public static Image loadPalettedImage(String path, int palette, int level, int steps, int alphaLevel) {
        Image image = loadImage(path);
        int[] argb = pixels(image);

        for (int i = 0; i < argb.length; i++) {
            int r = (argb[i] >> 16) & 0xFF;
            int g = (argb[i] >> 8) & 0xFF;
            int b = argb[i] & 0xFF;

            for (int k = 0; k < palette % 3; k++) {
                int tmp = b;
                b = g;
                g = r;
                r = tmp;
            }

            int a = limit(((argb[i] >>> 24) * alphaLevel) / steps, 0, 255);
            argb[i] = (a << 24) | (limit(r * level / steps, 0, 255) << 16) | (limit(g * level / steps, 0, 255) << 8) | limit(b * level / steps, 0, 255);
        }

        return createImage(argb, image.getWidth(), image.getHeight(), true);
    }

    /**
     * Every pixel whose RGB equals from[i] becomes to[i], keeping its alpha.
     */
    public static Image loadRecoloredImage(String path, int[] from, int[] to) {
        Image image = loadImage(path);
        int[] argb = pixels(image);

        for (int i = 0; i < argb.length; i++) {
            for (int k = 0; k < from.length; k++) {
                if ((argb[i] & 0xFFFFFF) == (from[k] & 0xFFFFFF)) {
                    argb[i] = (argb[i] & 0xFF000000) | (to[k] & 0xFFFFFF);
                    break;
                }
            }
        }

        return createImage(argb, image.getWidth(), image.getHeight(), true);
    }

    private static int[] pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    public static Image createImage(int[] argb, int w, int h, boolean alpha) {
        return Image.createRGBImage(argb, w, h, alpha);
    }

    public static void logError(String msg, Throwable t) {
        System.out.println(msg);

        if (t != null) {
            t.printStackTrace();
        }
    }

    public static int limit(int value, int min, int max) {
        if (value < min) {
            return min;
        }

        return value > max ? max : value;
    }

    public static int clamp(int value, int min, int max) {
        return limit(value, min, max);
    }

    public static boolean contains(short value, short[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Degrees in, fixed point out: 4096 stands for 1.0, so cos(0) is 4096 and cos(90) is 0.
     */
    public static int cos(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 4096 + 0.5);
    }

    public static int sin(int degrees) {
        return cos(90 - degrees);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * steps colours from one RGB colour to the other, both ends included, each channel moving in
     * equal steps.
     */
    public static int[] makeGradient(int steps, int from, int to) {
        int[] colors = new int[steps];

        for (int i = 0; i < steps; i++) {
            int color = 0;

            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xFF;
                int b = (to >> shift) & 0xFF;
                color |= (a + (b - a) * i / (steps - 1)) << shift;
            }

            colors[i] = color;
        }

        return colors;
    }

    /**
     * Breaks text into lines at each separator and wherever the next character would pass width
     * pixels in the current font.
     */
    public static String[] splitText(String text, char separator, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == separator) {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }

            if (line.length() > 0 && DrawUtil.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }

            line.append(c);
        }

        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Both bounds are included.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static boolean toFlag(int n) {
        return n != 0;
    }

    public static int toIndex(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Plays the looping MIDI theme at level 1..3 (小/中/大), a third of full volume per level. A
     * player that cannot be made or started is logged and the volume reads 0.
     */
    public static void playMusic(int level) {
        try {
            if (musicPlayer == null) {
                musicPlayer = Manager.createPlayer(ResourceLoader.class.getResourceAsStream("/music.mid"), "audio/midi");
                musicPlayer.realize();
                musicPlayer.setLoopCount(-1);
            }

            VolumeControl volume = (VolumeControl) musicPlayer.getControl("VolumeControl");

            if (volume != null) {
                volume.setLevel(level * 100 / 3);
            }

            musicPlayer.start();
            musicVolume = level;
        } catch (Exception e) {
            logError("playMusic() error.", e);
            stopMusic();
        }
    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }

        musicVolume = 0;
    }

    public static int getMusicVolume() {
        return musicVolume;
    }

    /**
     * The quick-save hot key opens the save slot screen.
     */
    public static void handleHotKey() {
        GameState.chooseSaveSlot(true);
    }
}
