package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

/**
 * Images, keys, sound and the wait screen, with the session and the player's options that the
 * screens share.
 */
public final class ImageUtil {
    public static Prefs options = new Prefs();
    public static GameContext session;
    public static Display display;

    /**
     * Reads a pack: an int count, then for each image an int length and that many bytes of PNG.
     */
    public static Image[] loadPack(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        Image[] images = new Image[data.readInt()];
        for (int i = 0; i < images.length; i++) {
            byte[] bytes = new byte[data.readInt()];
            data.readFully(bytes);
            images[i] = Image.createImage(bytes, 0, bytes.length);
        }
        data.close();
        return images;
    }

    /** Cuts count frames of width by height from the row of the sheet at y. */
    public static Image[] splitRow(Image image, int width, int height, int count, int y) {
        Image[] frames = new Image[count];
        for (int i = 0; i < count; i++) {
            frames[i] = cut(image, i * width, y, width, height);
        }
        return frames;
    }

    /** Cuts a grid of frames, indexed [column][row]. */
    public static Image[][] splitGrid(Image image, int width, int height, int columns, int rows) {
        Image[][] frames = new Image[columns][];
        for (int i = 0; i < columns; i++) {
            frames[i] = new Image[rows];
            for (int j = 0; j < rows; j++) {
                frames[i][j] = cut(image, i * width, j * height, width, height);
            }
        }
        return frames;
    }

    /** A frame that reaches past the sheet's edge is drawn onto a blank one instead. */
    private static Image cut(Image image, int x, int y, int width, int height) {
        if (x + width <= image.getWidth() && y + height <= image.getHeight()) {
            return Image.createImage(image, x, y, width, height, Sprite.TRANS_NONE);
        }
        Image frame = Image.createImage(width, height);
        frame.getGraphics().drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
        return frame;
    }

    /** The host's key codes are the ones the screens switch on. */
    public static int mapKey(int raw) {
        return raw;
    }

    /** Plays tone id (0: the player's turn) when sound is on, and tells whether it could. */
    public static boolean playSound(int id) {
        if (!Prefs.soundEnabled) {
            return false;
        }
        try {
            Manager.playTone(72 + id, 150, 80);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The server's info is name, score and rounds, separated by commas. */
    public static String formatUserInfo(String info, boolean self) {
        if (info == null || info.length() == 0) {
            return "空座";
        }
        int a = info.indexOf(',');
        int b = info.indexOf(',', a + 1);
        return "昵称：" + info.substring(0, a) + (self ? "（本人）" : "")
                + "\n得分：" + info.substring(a + 1, b) + "\n局数：" + info.substring(b + 1);
    }

    public static void showProgress(String text) {
        Form form = new Form("请稍候");
        form.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        form.append(text);
        display.setCurrent(form);
    }
}
