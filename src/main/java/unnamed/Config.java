package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Screen settings shared by the canvas and its layout: the font and its line height.
 */
public final class Config {
    public static Font font;
    public static int fontHeight;

    public static void setup(Canvas canvas, boolean fullScreen) {
        canvas.setFullScreenMode(fullScreen);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
    }
}
